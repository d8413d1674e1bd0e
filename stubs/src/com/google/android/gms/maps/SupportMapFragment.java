// Stand-in for Google Maps' SupportMapFragment: a support-library fragment showing an empty FrameLayout, holding one GoogleMap.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    // The app asks only once this fragment's view exists, so the map is handed over at once.
    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(map);
    }
}
