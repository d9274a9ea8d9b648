/* Stand-in for Google Play services (not served for this app): only the members the app calls. */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

/** This app instance's token: made once, kept in the app's own preferences, the same on every call. */
public class InstanceID {
    private final SharedPreferences preferencias;

    private InstanceID(Context context) {
        preferencias = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        String token = preferencias.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferencias.edit().putString("token", token).commit();
        }
        return token;
    }
}
