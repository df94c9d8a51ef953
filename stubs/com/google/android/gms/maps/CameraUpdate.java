/*
 * Stand-in for com.google.android.gms.maps.CameraUpdate of Google Maps (a renderer backed by Google
 * Play services, which can't run here): the position and zoom the camera is moved to.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdate {
    public final LatLng target;
    public final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
