package com.amap.api.maps;

/**
 * Stand-in for the AMap map SDK's UiSettings. The stand-in map has no zoom or locate buttons, so
 * the switches are only accepted.
 */
public class UiSettings {

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
