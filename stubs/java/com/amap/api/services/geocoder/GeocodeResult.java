package com.amap.api.services.geocoder;

/**
 * Stand-in for the AMap search SDK's GeocodeResult (address to position). The app never geocodes
 * forward, so the stand-in never produces one and it holds nothing.
 */
public class GeocodeResult {
}
