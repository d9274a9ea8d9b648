/* Stand-in for Google Play services (not served for this app): only the members the app calls. */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands the requests on to the device's LocationManager (GPS provider, the request's interval).
 * Like Play services, it refuses a client that is not connected.
 */
public class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> registrados = new ConcurrentHashMap<>();

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        conectado(client);
        android.location.LocationListener delegado = registrados.get(listener);
        if (delegado == null) {
            delegado = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            registrados.put(listener, delegado);
        }
        // Updates always arrive on the main looper here. The Play services three-argument call
        // delivers them on the calling thread's looper and returns a PendingResult, where this
        // returns nothing.
        gestor(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0f,
                delegado, Looper.getMainLooper());
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        conectado(client);
        android.location.LocationListener delegado = registrados.remove(listener);
        if (delegado != null) {
            gestor(client).removeUpdates(delegado);
        }
    }

    private static void conectado(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }

    private static LocationManager gestor(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
