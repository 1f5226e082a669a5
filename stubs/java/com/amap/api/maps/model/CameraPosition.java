package com.amap.api.maps.model;

/**
 * Stand-in for the AMap map SDK's CameraPosition: the map centre and zoom level. The stand-in map
 * never rotates, so bearing is always 0.
 */
public class CameraPosition {
    public final LatLng target;
    public final float zoom;
    /**
     * The SDK's CameraPosition also has a tilt field, which fromLatLngZoom sets to 0. This stub
     * has no tilt.
     */
    public final float bearing;

    private CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
        this.bearing = 0f;
    }

    public static CameraPosition fromLatLngZoom(LatLng target, float zoom) {
        return new CameraPosition(target, zoom);
    }
}
