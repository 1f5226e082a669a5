package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

/**
 * Stand-in for the AMap search SDK's GeocodeSearch, a remote service. Reverse geocoding answers on
 * the main looper with rCode 0 and the address of the nearest place in a small table of Beijing
 * places.
 */
public class GeocodeSearch {
    /** Coordinate type of AMap (GCJ-02) positions. */
    public static final String AMAP = "autonavi";

    private static final Place[] PLACES = {
            new Place(39.9087, 116.3975, "东城区", "北京市东城区东长安街"),
            new Place(39.9140, 116.4105, "东城区", "北京市东城区王府井大街"),
            new Place(39.9405, 116.4255, "东城区", "北京市东城区东直门内大街"),
            new Place(39.9120, 116.3740, "西城区", "北京市西城区西单北大街"),
            new Place(39.9150, 116.3570, "西城区", "北京市西城区金融大街"),
            new Place(39.9550, 116.3780, "西城区", "北京市西城区德胜门外大街"),
            new Place(39.9088, 116.4590, "朝阳区", "北京市朝阳区建国门外大街"),
            new Place(39.9335, 116.4545, "朝阳区", "北京市朝阳区三里屯路"),
            new Place(39.9370, 116.4800, "朝阳区", "北京市朝阳区朝阳公园南路"),
            new Place(39.9830, 116.3160, "海淀区", "北京市海淀区中关村大街"),
            new Place(39.9765, 116.3400, "海淀区", "北京市海淀区知春路"),
            new Place(39.9460, 116.3150, "海淀区", "北京市海淀区紫竹院路"),
    };

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationAsyn(RegeocodeQuery query) {
        final RegeocodeResult result = new RegeocodeResult(nearest(query.getPoint()).address);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    // This stub always reports success, with the nearest table place however far
                    // away the point lies. The real remote service can report a failure code
                    // instead, for example when the network fails.
                    listener.onRegeocodeSearched(result, 0);
                }
            }
        });
    }

    private static Place nearest(LatLonPoint point) {
        // Flat distance, longitude shrunk by the cosine of the latitude; good enough within a city.
        double cos = Math.cos(Math.toRadians(point.getLatitude()));
        Place best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Place place : PLACES) {
            double dLat = place.latitude - point.getLatitude();
            double dLon = (place.longitude - point.getLongitude()) * cos;
            double distance = dLat * dLat + dLon * dLon;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = place;
            }
        }
        return best;
    }

    private static class Place {
        final double latitude;
        final double longitude;
        final RegeocodeAddress address;

        Place(double latitude, double longitude, String district, String formatAddress) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.address = new RegeocodeAddress(formatAddress, district);
        }
    }

    public interface OnGeocodeSearchListener {
        void onGeocodeSearched(GeocodeResult result, int rCode);

        void onRegeocodeSearched(RegeocodeResult result, int rCode);
    }
}
