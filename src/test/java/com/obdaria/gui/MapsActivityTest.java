package com.obdaria.gui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.obdaria.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {
    @Test
    public void coorExtraPutsOneMarkerThere() {
        Intent i = new Intent(Screens.app(), MapsActivity.class).putExtra("com.obdaria.gui.coor", "-12.5--45.2");
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, i).setup().get();
        GoogleMap[] map = {null};
        ((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        assertEquals(1, map[0].markers.size());
        LatLng at = map[0].markers.get(0).getPosition();
        assertEquals(-12.5, at.latitude, 1e-9);
        assertEquals(-45.2, at.longitude, 1e-9);
    }
}
