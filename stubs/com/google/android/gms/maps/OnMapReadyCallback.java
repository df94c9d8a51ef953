/*
 * Stand-in for com.google.android.gms.maps.OnMapReadyCallback of Google Maps, a renderer backed by
 * Google Play services, which can't run here.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
