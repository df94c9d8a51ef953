/*
 * Stand-in for com.google.android.gms.maps.model.LatLng of Google Maps, a renderer backed by Google
 * Play services, which can't run here.
 */
package com.google.android.gms.maps.model;

public class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
