/* Stand-in for Google Play services (not served for this app): only the members the app calls. */
package com.google.android.gms.maps.model;

/** A marker as added to the map, from its options. */
public final class Marker {
    private final LatLng position;
    private final String title;
    private final BitmapDescriptor icon;
    private final boolean draggable;
    private final boolean visible;

    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
        icon = options.icon;
        draggable = options.draggable;
        visible = options.visible;
    }
}
