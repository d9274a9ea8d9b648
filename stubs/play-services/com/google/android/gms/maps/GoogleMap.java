/* Stand-in for Google Play services (not served for this app): only the members the app calls. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/** Keeps the markers and the camera; it draws nothing (no renderer here). */
public class GoogleMap {
    private final List<Marker> marcadores = new ArrayList<>();
    private CameraPosition camara;

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        marcadores.add(marker);
        return marker;
    }

    public void clear() {
        marcadores.clear();
    }

    public void moveCamera(CameraUpdate update) {
        camara = update.posicion;
    }
}
