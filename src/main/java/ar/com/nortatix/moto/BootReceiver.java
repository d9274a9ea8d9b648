/*
 * On any broadcast it receives, starts LocationService, looked up by class name, with an
 * "interval" extra of 1000. If the class is missing, the error is only printed.
 */
package ar.com.nortatix.moto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
	public void onReceive(Context context, Intent intent) {
		try {
			Class<?> myService = Class.forName("ar.com.nortatix.moto.LocationService");
			Intent SIntent = new Intent(context, myService);
			SIntent.putExtra("interval", 1000L);
			context.startService(SIntent);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
}
