package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

/**
 * Stand-in for the AMap map SDK's MapView, whose map is drawn by native libraries. This one is a
 * plain coloured frame: each marker is an ImageView child (tag: its Marker) placed by its position
 * relative to the camera, the open info window is one more child above its marker, and dragging
 * the frame moves the camera.
 */
public class MapView extends FrameLayout {
    private static final int MAP_COLOR = 0xFFE8E4D8;

    private final AMap map;
    private final int touchSlop;
    private boolean shown = false;

    private View infoWindow;
    private View infoAnchor;

    private float downX;
    private float downY;
    private LatLng downTarget;
    private boolean dragging;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(MAP_COLOR);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        map = new AMap(this);
    }

    public AMap getMap() {
        return map;
    }

    /**
     * Empty in this stub, so the map works without this call; the AMap SDK's MapView creates its
     * map in onCreate.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    /**
     * Empty in this stub; the SDK's MapView resumes drawing the map here.
     */
    public void onResume() {
    }

    /**
     * Empty in this stub; the SDK's MapView pauses drawing the map here.
     */
    public void onPause() {
    }

    /**
     * Nothing is saved in this stub, while the SDK's MapView saves its map state here.
     */
    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
        map.destroy();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!shown) {
            shown = true;
            map.mapShown();
        }
    }

    Marker addMarker(MarkerOptions options) {
        ImageView icon = new ImageView(getContext());
        if (options.getIcon() != null) {
            icon.setImageResource(options.getIcon().getResourceId());
        }
        final Marker marker = new Marker(options, icon);
        icon.setTag(marker);
        icon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                map.markerTapped(marker);
            }
        });
        // Below an open info window.
        int index = infoWindow != null ? indexOfChild(infoWindow) : -1;
        addView(icon, index, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return marker;
    }

    void showInfoWindow(final Marker marker, View window) {
        hideInfoWindow();
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getTag() == marker) {
                infoAnchor = getChildAt(i);
            }
        }
        if (infoAnchor == null) {
            return;
        }
        infoWindow = window;
        infoWindow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                map.infoWindowTapped(marker);
            }
        });
        addView(infoWindow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    private void hideInfoWindow() {
        View window = infoWindow;
        infoWindow = null;
        infoAnchor = null;
        if (window != null) {
            removeView(window);
        }
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        // A destroyed marker takes its info window along.
        if (child == infoAnchor) {
            hideInfoWindow();
        }
    }

    /**
     * Trivial projection: a fixed number of pixels per degree for latitude and longitude alike,
     * doubling with each zoom level.
     */
    private double pixelsPerDegree() {
        return 256 * Math.pow(2, map.getCameraPosition().zoom) / 360;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        LatLng center = map.getCameraPosition().target;
        double scale = pixelsPerDegree();
        int width = right - left;
        int height = bottom - top;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getTag() instanceof Marker) {
                LatLng position = ((Marker) child.getTag()).getPosition();
                int x = width / 2 + (int) Math.round((position.longitude - center.longitude) * scale);
                int y = height / 2 - (int) Math.round((position.latitude - center.latitude) * scale);
                // The bottom centre of the icon points at the position.
                int w = child.getMeasuredWidth();
                int h = child.getMeasuredHeight();
                child.layout(x - w / 2, y - h, x - w / 2 + w, y);
            }
        }
        if (infoWindow != null) {
            int x = (infoAnchor.getLeft() + infoAnchor.getRight()) / 2;
            int y = infoAnchor.getTop();
            int w = infoWindow.getMeasuredWidth();
            int h = infoWindow.getMeasuredHeight();
            infoWindow.layout(x - w / 2, y - h, x - w / 2 + w, y);
        }
    }

    /**
     * down-move-up drags the map: the camera follows the finger with onCameraChange, and lifting it
     * gives onCameraChangeFinish.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downX = event.getX();
            downY = event.getY();
            downTarget = map.getCameraPosition().target;
            dragging = false;
            return true;
        case MotionEvent.ACTION_MOVE:
            if (downTarget != null) {
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                if (dragging || Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                    dragging = true;
                    double scale = pixelsPerDegree();
                    LatLng target = new LatLng(downTarget.latitude + dy / scale, downTarget.longitude - dx / scale);
                    map.dragCamera(CameraPosition.fromLatLngZoom(target, map.getCameraPosition().zoom));
                }
            }
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (dragging) {
                map.dragFinished();
            }
            downTarget = null;
            dragging = false;
            return true;
        // Other actions, such as a second finger going down, go to FrameLayout, so this stub has
        // no pinch zoom, which the SDK's map handles.
        default:
            return super.onTouchEvent(event);
        }
    }
}
