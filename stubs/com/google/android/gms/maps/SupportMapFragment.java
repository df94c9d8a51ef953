/*
 * Stand-in for com.google.android.gms.maps.SupportMapFragment: Google Maps is a renderer backed by
 * Google Play services, which can't run here. An androidx Fragment with a blank view and one
 * GoogleMap stand-in; getMapAsync hands that map to its callback once the fragment is resumed.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> pending = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(inflater.getContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        for (OnMapReadyCallback callback : pending)
            callback.onMapReady(map);
        pending.clear();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (isResumed())
            callback.onMapReady(map);
        else
            pending.add(callback);
    }
}
