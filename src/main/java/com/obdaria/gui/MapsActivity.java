/*
 * Displays a map with one marker whose position is parsed from an extra of the launching intent.
 * onCreate requests the map asynchronously, onResume parses the coordinates into the lat and lng
 * fields, and onMapReady places the marker and zooms in using whatever those fields hold when the
 * callback arrives.
 */
package com.obdaria.gui;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.obdaria.R;

/**
 * Shows a single marker at coordinates passed in the "com.obdaria.gui.coor" extra, formatted as
 * "lat-lng" with optional minus signs, e.g. "-12.5--45.2".
 */
public class MapsActivity extends FragmentActivity implements OnMapReadyCallback {

    private GoogleMap mMap;
    /**
     * Start at 0,0, which is also the position used when no coordinate extra is supplied.
     */
    private double lat = 0 , lng = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lat = 0;
        lng = 0;
        Intent intent = getIntent();
        Bundle bundle = null;
        if (intent != null) {
            bundle = intent.getExtras();
            // Clearing the intent means later resumes find no extras, so the position stays at the
            // reset 0,0.
            setIntent(null);
        }
        if (bundle != null) {
            String coor = bundle.getString("com.obdaria.gui.coor");
            String sign = "";
            // A leading minus belongs to the latitude; stripping it here leaves the remaining
            // dashes as the separator and the longitude's sign.
            if(coor.startsWith("-")){
                sign = "-";
                coor = coor.replaceFirst("-","");
            }

            String[] sub;
            // A double dash means separator plus negative longitude, e.g. "-12.5--45.2" becomes
            // "12.5--45.2", splits into 12.5 and 45.2, and gives lng -45.2 and lat -12.5.
            if(coor.indexOf("--") != -1){
                sub = coor.split("--");
                lng = Double.valueOf("-" + sub[1]);
            }else {
                sub = coor.split("-");
                lng =  Double.valueOf(sub[1]);
            }
            lat =  Double.valueOf(sign + sub[0]);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // Add a marker at the given position and move the camera
        LatLng position = new LatLng(lat, lng);
        mMap.addMarker(new MarkerOptions().position(position).title("Position"));
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position,16));
    }
}
