package com.amap.api.location;

import android.location.Location;

/**
 * Stand-in for the AMap location SDK's AMapLocation: a Location that also names its district.
 */
public class AMapLocation extends Location {
    private String district;

    public AMapLocation(String provider) {
        super(provider);
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }
}
