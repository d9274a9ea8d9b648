/*
 * Reacts to each instance ID token refresh only by starting LocationService, with no extras in the
 * intent.
 */
package ar.com.nortatix.moto;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, LocationService.class);
        startService(intent);
    }
}
