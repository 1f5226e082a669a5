package com.amap.api.maps.model;

/**
 * Stand-in for the AMap map SDK's MarkerOptions: position, title and icon of a marker to add.
 */
public class MarkerOptions {
    private LatLng position;
    private String title;
    private BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    /** Accepted only: the stand-in map is flat. */
    public MarkerOptions perspective(boolean perspective) {
        return this;
    }

    /** Accepted only: markers of the stand-in map cannot be dragged. */
    public MarkerOptions draggable(boolean draggable) {
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
