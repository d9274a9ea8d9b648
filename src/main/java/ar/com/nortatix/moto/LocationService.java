/*
 * Background service that reports the device position to the server once a logged-in user id and a
 * GCM registration token are available. onCreate posts an ongoing notification, builds the Google
 * API client and registers a receiver for the PARAR_SERVICIO broadcast, which stops tracking.
 * onStartCommand runs onHandleIntent on a new thread; it loads the user id, fetches and stores the
 * token and connects the client, after which onConnected requests fused location updates. Each
 * onLocationChanged sends the position on its own thread, adjusts the update interval from the
 * reply and, when the reply carries a pending order not yet shown, opens DialogActivity and posts
 * a notification. userId, token, intervalo, objeto and first are shared by these threads.
 */
package ar.com.nortatix.moto;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class LocationService extends IntentService implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    /**
     * Read from the tokenid file that LoginActivity writes. It is sent as userId in every position
     * report.
     */
    String userId;
    String token;
    JSONObject objeto = new JSONObject();
    /**
     * Update interval in minutes, as text, taken from the last server reply. It stays empty until
     * the first reply, which makes onConnected use one second.
     */
    String intervalo = new String();
    /**
     * Stays true until the first reply after an interval has been recorded, which triggers one
     * extra onConnected.
     */
    Boolean first = true;
    private GoogleApiClient mGoogleApiClient;
    private BroadcastReceiver receiver;
    Notification noti;
    NotificationManager notificationManager;
    int contador = 0;
    String tag = "LocationService";

    public LocationService() {
        super("Location service");
    }
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("App.LocationService", "Creando servicio");
        Intent intentDeAct = new Intent(this, MainActivity.class);
        intentDeAct.putExtra("notificationID", 123);
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intentDeAct, 0);
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        noti = new NotificationCompat.Builder(this)
                .setContentIntent(pIntent)
                .setContentTitle("MotoFlyer")
                .setContentText("La aplicación Moto está trackeando su posición")
                .setPriority(Notification.PRIORITY_MAX)
                .setOnlyAlertOnce(true)
                .setOngoing(true) //Solo se puede cerrar por código
                .setSmallIcon(R.drawable.ic_stat_motonotificationicon)
                .build();
        // Id 200 keeps this notification separate from the pedido notifications posted under 123,
        // so those never replace it.
        nm.notify(200, noti);
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        IntentFilter filter = new IntentFilter();
        filter.addAction("PARAR_SERVICIO");

        // Runs when any component sends PARAR_SERVICIO. It stops the service and detaches the
        // listener and callbacks from the client.
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                stopSelf();
                LocationServices.FusedLocationApi.removeLocationUpdates(
                        mGoogleApiClient, LocationService.this);
                mGoogleApiClient.disconnect();
                mGoogleApiClient.unregisterConnectionCallbacks( LocationService.this );
                mGoogleApiClient.unregisterConnectionFailedListener( LocationService.this );

            }
        };
        // Registered here and unregistered in onDestroy. The two calls must stay paired, or
        // unregisterReceiver throws.
        registerReceiver(receiver, filter);
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int idArranque){
        performOnBackgroundThread();
        return START_STICKY;
    }

    @Override
    protected void onHandleIntent(Intent intent){
        try{
            // Only the first line of tokenid is read, which is where LoginActivity writes the user
            // id.
            BufferedReader fis = new BufferedReader(new InputStreamReader(openFileInput ("tokenid")));
            userId = fis.readLine();
            fis.close();
            Log.i("App.LocationService","Creo");
            InstanceID instanceID = InstanceID.getInstance(this);
            // getToken blocks on the network, which is why this method runs on the thread from
            // performOnBackgroundThread.
            token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    "GCM", null);
            FileOutputStream fos = openFileOutput("googleToken", MODE_PRIVATE);
            fos.write(token.getBytes());
            fos.close();
            mGoogleApiClient.connect();
        } catch (Exception e) {
            e.printStackTrace();
            // Sin usuario o sin token no hay seguimiento: el servicio no queda corriendo
            stopSelf();
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        NotificationManager notifManager= (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification this app has shown, including a pending pedido notification,
        // not only the tracking one.
        notifManager.cancelAll();
        this.unregisterReceiver(this.receiver);
        this.stopSelf();
        // Updates are removed only while the client is connected, since the PARAR_SERVICIO path
        // may already have disconnected it.
        if (mGoogleApiClient.isConnected())
        {
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    mGoogleApiClient, this);
            mGoogleApiClient.unregisterConnectionCallbacks( this );
            mGoogleApiClient.unregisterConnectionFailedListener( this );
            mGoogleApiClient.disconnect();
        }
    }
    public Thread performOnBackgroundThread(){
        final Thread t = new Thread() {
            @Override
            public void run() {
                onHandleIntent(null);
            }

        };
        t.start();
        return t;
    }
    @Override
    public void onLocationChanged(Location location) {
        try {
            // Example: userId 42 at -34.6, -58.4 gives
            // posicion?userId=42&latitud=-34.6&longitud=-58.4&regId= followed by the token.
            final URL serverUrl = new URL(Constantes.SERVIDOR_URL + "posicion?userId=" + userId + "&latitud=" + location.getLatitude() + "&longitud=" + location.getLongitude() + "&regId=" + token);
            Thread t = new Thread() {
                @Override
                public void run() {
                    try {
                        objeto = new Endpoint(serverUrl.toString()).push(new JSONObject());
                        try {
                            // After the first reply, intervalo is still empty, so this block is
                            // skipped and the assignment below only records the value. On the next
                            // reply, first causes one onConnected. From then on, onConnected runs
                            // again only when the value changes, e.g. "5" then "10" re-requests at
                            // 10 minutes. A reply without intervalo makes getString throw, which
                            // also skips the pedido part.
                            if( objeto.getString("intervalo") != null && !intervalo.equals("") ){
                                String intervalo2 = objeto.getString("intervalo");
                                if( first ){
                                    first = false;
                                    // Calling onConnected directly re-requests updates. Requesting
                                    // again with the same listener replaces the earlier request.
                                    onConnected(new Bundle());
                                }
                                if (!intervalo.equals(intervalo2)) {
                                    intervalo = intervalo2;
                                    onConnected(new Bundle());
                                }
                            }
                            intervalo = objeto.getString("intervalo");
                            //Notificacion
                            if( objeto.has("pedido") ){
                                String pedidoIdPendiente = objeto.getJSONObject("pedido").getString("pedidoId");
                                objeto.getJSONObject("pedido").getString("nombre");
                                String uuid = objeto.getJSONObject("pedido").getString("uuid");
                                JSONObject objetoPedido = new JSONObject();
                                objetoPedido.accumulate("user", "Lucas");
                                objetoPedido.accumulate("type", "12345");
                                objetoPedido.accumulate("token", "1234567");
                                final URL urlPedido = new URL(Constantes.SERVIDOR_URL + "pedido?pedidoId="+pedidoIdPendiente);
                                Log.i("App.LocationService","Pidiendo informacion del pedidoId: "+pedidoIdPendiente);
                                HttpURLConnection urlConnection = (HttpURLConnection) urlPedido.openConnection();
                                urlConnection.setDoOutput(true);
                                // A value of 0 selects the default chunk size, so the body length
                                // need not be known beforehand.
                                urlConnection.setChunkedStreamingMode(0);
                                urlConnection.setRequestMethod("POST");
                                urlConnection.setReadTimeout(15000);
                                urlConnection.connect();

                                Log.d("App.LocationService", "OutputStream");
                                OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
                                out.write(objetoPedido.toString().getBytes());
                                out.flush();
                                out.close();
                                Log.d("App.LocationService","InputStreamReader");
                                BufferedReader reader = new BufferedReader(
                                        new InputStreamReader(urlConnection.getInputStream()));
                                StringBuilder sb = new StringBuilder();

                                String line;
                                while ((line = reader.readLine()) != null) {
                                    sb.append(line + "\n");
                                }
                                reader.close();
                                Log.d("App.ChatActivity", "disconnect");
                                urlConnection.disconnect();
                                Log.d("App.ChatActivity","JSONObject " + sb);
                                JSONObject respuesta = new JSONObject(sb.toString());
                                String estado = respuesta.getString("estado");
                                // Only estado "0" leads to showing the order.
                                if( estado.equals( "0" ) ){
                                    // UUIDs de pedidos ya mostrados, separados por ';'
                                    String mostrados = null;
                                    try {
                                        // Set to empty first so that, when no mostrados file
                                        // exists yet, the failed read leaves an empty list and any
                                        // uuid counts as new.
                                        mostrados = "";
                                        BufferedReader fis = new BufferedReader(new InputStreamReader(openFileInput ("mostrados")));
                                        mostrados = fis.readLine();
                                        fis.close();
                                    } catch (Exception e) {
                                    }
                                    try {
                                        System.out.println("MOSTRADOS  "+ mostrados);
                                        // Plain substring test on the joined list. For example,
                                        // ";a1;b2" contains "b2", so b2 is not shown twice.
                                        if (!mostrados.contains(uuid)) {
                                            Log.i(tag, "Se encontro pedidos pendientes en el post " + pedidoIdPendiente);
                                            FileOutputStream fus = openFileOutput("pedidoId", MODE_PRIVATE);
                                            fus.write(pedidoIdPendiente.getBytes());
                                            fus.close();
                                            try{
                                                Log.i("ListenerService", "ANA");
                                                Intent dialogIntent = new Intent(LocationService.this, DialogActivity.class);
                                                // Starting an activity from a Service context
                                                // requires FLAG_ACTIVITY_NEW_TASK; without it,
                                                // startActivity throws.
                                                dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(dialogIntent);
                                            }
                                            catch (Exception e){
                                                e.printStackTrace();
                                            }

                                            // Appends ";" and the uuid, so "" becomes ";a1" and
                                            // then ";a1;b2".
                                            fus = openFileOutput("mostrados", MODE_PRIVATE);
                                            fus.write((mostrados+";"+uuid).getBytes());
                                            fus.close();
                                            notificacion("Nuevo Pedido", AceptacionActivity.class);
                                        }
                                    }
                                    catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            t.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onProviderDisabled(String provider) {
        Log.i("App.LocationService","Disabled "+provider);
    }

    public void onProviderEnabled(String provider) {
        Log.i("App.LocationService","Enable "+provider);
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.i("App.LocationService","onStatusChanged "+provider);
    }

    @Override
    public void onConnected(Bundle bundle) {
        LocationRequest mLocationRequest = new LocationRequest();
        if( intervalo == null || intervalo.equals("") || intervalo == "" ){
            mLocationRequest.setInterval(1000);
        }
        else{
            // intervalo is in minutes: "5" gives 5*60*1000 = 300000 ms. A non-numeric value makes
            // parseInt throw NumberFormatException.
            mLocationRequest.setInterval(Integer.parseInt(intervalo)*60*1000);
        }
        // Updates are delivered no more often than once every 30000 ms.
        mLocationRequest.setFastestInterval(30000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        LocationServices.FusedLocationApi.requestLocationUpdates(
                mGoogleApiClient, mLocationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.e("App.LocationService","onConnectionSuspended "+ i);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e("App.LocationService","onConnectionFailed "+ connectionResult);
    }
    /**
     * Posts a notification with sound and vibration that opens the given activity with the extra
     * notificationID 123. The notification is auto-cancelled when tapped.
     */
    private void notificacion(String mensaje, Class activity){
        Intent intentDeAct = new Intent(this, activity);
        intentDeAct.putExtra("notificationID", 123);
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intentDeAct, 0);
        NotificationManager nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Notification noti = new NotificationCompat.Builder(this)
                .setContentIntent(pIntent)
                .setTicker(mensaje)
                .setContentTitle("MotoFlyer")
                .setContentText(mensaje)
                .setAutoCancel(true)
                .setSound(alarmSound)
                .setSmallIcon(R.drawable.ic_stat_motonotificationicon)
                .setVibrate(new long[]{0, 1000, 100, 1000, 1000})
                .build();
        // Id 123 means a newer pedido notification replaces an older one instead of stacking.
        nm.notify(123, noti);
    }
}
