/* Stand-in for Google Play services (not served for this app): only the members the app calls. */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** A plain view where the map would be drawn; getMap() gives the map's markers and camera. */
public class SupportMapFragment extends Fragment {
    private GoogleMap mapa;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public GoogleMap getMap() {
        if (mapa == null) {
            mapa = new GoogleMap();
        }
        return mapa;
    }
}
