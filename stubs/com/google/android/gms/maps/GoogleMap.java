/*
 * Stand-in for com.google.android.gms.maps.GoogleMap: Google Maps is a renderer backed by Google
 * Play services, which can't run here. This map draws nothing; it keeps the markers and the camera
 * position it is given.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public final List<MarkerOptions> markers = new ArrayList<>();
    public CameraUpdate camera;

    GoogleMap() {
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
    }
}
