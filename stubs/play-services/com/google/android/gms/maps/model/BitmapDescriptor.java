/* Stand-in for Google Play services (not served for this app): only the members the app calls. */
package com.google.android.gms.maps.model;

/** An icon for a marker, by its drawable resource. */
public final class BitmapDescriptor {
    final int recurso;

    BitmapDescriptor(int recurso) {
        this.recurso = recurso;
    }
}
