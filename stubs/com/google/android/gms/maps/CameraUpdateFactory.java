/*
 * Stand-in for com.google.android.gms.maps.CameraUpdateFactory of Google Maps, a renderer backed by
 * Google Play services, which can't run here.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdateFactory {

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }
}
