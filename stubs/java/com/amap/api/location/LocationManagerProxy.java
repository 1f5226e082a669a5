package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AMap location SDK's LocationManagerProxy, which asks the phone for its position.
 * Each requestLocationUpdates delivers one fix on the main looper, at the position set by the Java
 * system properties amap.stub.lat, amap.stub.lon and amap.stub.district (default: 39.9087,
 * 116.3975, 东城区 in central Beijing).
 */
public class LocationManagerProxy {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AMapLocationListener> listeners = new ArrayList<AMapLocationListener>();

    private LocationManagerProxy() {
    }

    public static LocationManagerProxy getInstance(Context context) {
        return new LocationManagerProxy();
    }

    /** Accepted only: the stand-in has one fixed position whatever the provider. */
    public void setGpsEnable(boolean enable) {
    }

    /**
     * minTime and minDistance are ignored in this stub, whereas the AMap SDK uses them to space
     * repeated updates.
     */
    public void requestLocationUpdates(final String provider, long minTime, float minDistance, final AMapLocationListener listener) {
        listeners.add(listener);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Dropped if removeUpdates or destory came first.
                if (listeners.contains(listener)) {
                    listener.onLocationChanged(currentFix(provider));
                }
            }
        });
    }

    public void removeUpdates(AMapLocationListener listener) {
        listeners.remove(listener);
    }

    public void destory() {
        listeners.clear();
        handler.removeCallbacksAndMessages(null);
    }

    private static AMapLocation currentFix(String provider) {
        AMapLocation location = new AMapLocation(provider);
        location.setLatitude(Double.parseDouble(System.getProperty("amap.stub.lat", "39.9087")));
        location.setLongitude(Double.parseDouble(System.getProperty("amap.stub.lon", "116.3975")));
        location.setDistrict(System.getProperty("amap.stub.district", "东城区"));
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
