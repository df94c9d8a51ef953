/*
 * Stand-in for com.google.android.gms.maps.model.MarkerOptions of Google Maps, a renderer backed by
 * Google Play services, which can't run here: the position and title of a marker.
 */
package com.google.android.gms.maps.model;

public class MarkerOptions {
    private LatLng position;
    private String title;

    public MarkerOptions position(LatLng latLng) {
        position = latLng;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }
}
