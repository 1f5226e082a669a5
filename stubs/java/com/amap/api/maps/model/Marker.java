package com.amap.api.maps.model;

import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the AMap map SDK's Marker. It is shown as its icon view, a child of the MapView that
 * carries this marker as its tag.
 */
public class Marker {
    private final MarkerOptions options;
    private final View view;

    public Marker(MarkerOptions options, View view) {
        this.options = options;
        this.view = view;
    }

    public String getTitle() {
        return options.getTitle();
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    /**
     * Removes the marker from the map; the MapView then also closes its info window.
     */
    public void destroy() {
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
    }
}
