package com.amap.api.maps.model;

/**
 * Stand-in for the AMap map SDK's BitmapDescriptor: an icon, here kept as a drawable resource id.
 */
public class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** The drawable the stand-in map shows for this icon. */
    public int getResourceId() {
        return resourceId;
    }
}
