/*
 * Handles incoming GCM messages by their tipoPush value: "0" is ignored, "1" announces an order
 * and "2" cancels one. For an order, it asks the server for the order's state and acts only when
 * that state is "0". It then shows DialogActivity once per message uuid, broadcasts "NUEVO PEDIDO"
 * for MainActivity, stores pedidoId in the file MainActivity reads on start, posts a notification
 * and reports receipt to the server. A cancel broadcasts "BAJA PEDIDO", writes the cancelado file
 * and posts a notification that opens MainActivity. The pedidoId, tipoPush and informe fields keep
 * the last message's values between calls.
 */
package ar.com.nortatix.moto;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class MyGcmListenerService extends GcmListenerService{

    String tag = "MyGcmListenerService";
    String pedidoId;
    String tipoPush;
    String message;

    String informe = "";


    //This method will be called on every new message received
    @Override
    public void onMessageReceived(String from, Bundle data) {
        //Getting the message from the bundle
        try{
            Log.i(tag, "Notificacion");
            tipoPush = data.getString("tipoPush");
            pedidoId = data.getString("pedidoId");
            Log.i(tag, "Tipo de push: "+tipoPush);

            // A switch on a null String throws NullPointerException, which the outer catch logs,
            // so a message without tipoPush is dropped. Values other than "0", "1" and "2" match
            // no case.
            switch(tipoPush){
                case "0": break;
                case "1":
                    try {

                        Log.i(tag, "Buscando estado previo");

                        // These fixed values form the POST body of the order-state request; only
                        // the reply's estado is used below.
                        JSONObject jsonObject   = new JSONObject();
                        jsonObject.accumulate("user", "Lucas");
                        jsonObject.accumulate("type", "12345");
                        jsonObject.accumulate("token", "1234567");


                        URL serverUrl = new URL("https://rapidride.example:3000/pedido?pedidoId=" +
                                pedidoId);

                        Log.i("Kiro.LocationService", "Pidiendo informacion del pedidoId: " + pedidoId);
                        HttpURLConnection urlConnection = (HttpURLConnection)serverUrl.openConnection();
                        urlConnection.setDoOutput(true);
                        // A chunk length of 0 selects the default chunk size, so the body is
                        // streamed without a declared length. The 15000 ms read timeout makes a
                        // stalled reply throw after 15 seconds, which skips the rest of this case.
                        urlConnection.setChunkedStreamingMode(0);
                        urlConnection.setRequestMethod("POST");
                        urlConnection.setReadTimeout(15000);
                        urlConnection.connect();

                        Log.d("Kiro.LocationService", "OutputStream");

                        OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
                        out.write(jsonObject.toString().getBytes());
                        out.flush();
                        out.close();


                        Log.d("Kiro.LocationService", "InputStreamReader");

                        // The reply lines are joined with "\n" and parsed as a single JSON object;
                        // a non-JSON reply throws and the whole case is skipped.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        StringBuilder stringBuilder = new StringBuilder();
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            stringBuilder.append(line + "\n");
                        }

                        reader.close();

                        Log.d("Kiro.ChatActivity", "disconnect");
                        urlConnection.disconnect();
                        Log.d("Kiro.ChatActivity", "JSONObject " + stringBuilder);
                        JSONObject respuesta = new JSONObject(stringBuilder.toString());
                        // Only estado "0" goes on. Any other value logs and breaks out of the
                        // switch, so no popup, broadcast, file write or notification happens.
                        if (respuesta.getString("estado").equals("0")) {
                            try {
                                String mostrados = "";
                                // mostrados holds the uuids already shown, each preceded by ";". A
                                // missing file leaves it empty. Example: with ";u1" stored and
                                // uuid "u2" arriving, "u2" is not found, the file becomes ";u1;u2"
                                // and the popup opens; a second "u2" is skipped. The check is
                                // contains, so it matches substrings.
                                try {
                                    BufferedReader fis = new BufferedReader(
                                            new InputStreamReader(openFileInput("mostrados")));
                                    mostrados = fis.readLine();
                                    fis.close();
                                }catch(Exception ex){}
                                if(!mostrados.contains(data.getString("uuid"))){
                                    // The uuid is recorded before the popup starts, so it counts
                                    // as shown even if starting DialogActivity fails.
                                    FileOutputStream fus = openFileOutput("mostrados",Context.MODE_PRIVATE);
                                    fus.write((mostrados + ";" + data.getString("uuid")).getBytes());
                                    fus.close();
                                    Log.i(tag, "Mostrando popup");

                                    Intent dialogIntent = new Intent(this, DialogActivity.class);
                                    // A service is not an Activity, so starting an activity from
                                    // it needs FLAG_ACTIVITY_NEW_TASK.
                                    dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(dialogIntent);
                                }else{
                                    Log.i(tag, "Mostrados contains");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }



                            try {
                                Intent j = new Intent("NUEVO PEDIDO");
                                sendBroadcast(j);

                                try {
                                    // MODE_PRIVATE replaces the file's contents, so it holds only
                                    // the latest pedidoId. MainActivity reads it on start to route
                                    // to acceptance.
                                    FileOutputStream fus = openFileOutput("pedidoId", Context.MODE_PRIVATE);
                                    fus.write(data.getString("pedidoId").getBytes());
                                    fus.close();
                                    this.pedidoId = data.getString("pedidoId");
                                    Log.i("FileOutputStream", "Pude escribir en mensajesFile " + data.getString("pedidoId"));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                informe = data.getString("informe");
                            }catch(Exception ex){
                                // The catch repeats the broadcast, the pedidoId write and the
                                // informe read, so these are attempted again when the block above
                                // throws partway.
                                Intent j = new Intent("NUEVO PEDIDO");
                                sendBroadcast(j);
                                try {
                                    FileOutputStream fus = openFileOutput("pedidoId", Context.MODE_PRIVATE);
                                    fus.write(data.getString("pedidoId").getBytes());
                                    fus.close();
                                    Log.i("FileOutputStream", "Pude escribir en mensajesFile " + data.getString("pedidoId"));
                                } catch (Exception ex2) {
                                    ex2.printStackTrace();
                                }
                                informe = data.getString("informe");
                                ex.printStackTrace();
                            }
                            // The registration id comes from the googleToken file; if that file
                            // cannot be read, regId stays null and the URL carries the text
                            // "null".
                            String regId = null;
                            try{
                                BufferedReader fis = new BufferedReader(
                                        new InputStreamReader(openFileInput("googleToken")));
                                regId = fis.readLine();
                                fis.close();
                            }catch(Exception ex){
                                Log.e("Kiro.LocationService", ex.getMessage());
                            }
                            notificacion(informe, AceptacionActivity.class);
                            Log.i("ListenerService", "DANA");
                            // Only informe is URL-encoded, as UTF-8 form data; for example "Nuevo
                            // pedido" becomes "Nuevo+pedido". pedidoId and regId are concatenated
                            // as they are.
                            serverUrl = new URL(
                                    "https://rapidride.example:3000/nortatix/pushReceived?" +
                                            "pedidoId=" + pedidoId+
                                            "&regId=" + regId +
                                            "&informe=" + URLEncoder.encode(informe, "UTF-8"));
                            new Endpoint(serverUrl.toString()).push(new JSONObject());
                        } else {
                            Log.i(tag, "Llega pedido por algo no pendiente??????");
                            break;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case "2":
                    Intent j = new Intent("BAJA PEDIDO");
                    sendBroadcast(j);

                    // Replaces the contents of the cancelado file. Failures in this case are not
                    // caught locally and reach the outer catch.
                    FileOutputStream fus = openFileOutput("cancelado", Context.MODE_PRIVATE);
                    fus.write("cancelado".getBytes());
                    fus.close();

                    informe = data.getString("informe");
                    notificacion(informe, MainActivity.class);
                    break;
            }

        }catch (Exception e) {
            Log.e("ListenerService", e.toString());
            Log.e("ListenerService", "Fallo el listener");
        }

        // These logs run after every message, including those whose handling failed.
        Log.d("Lucas", "From: " + from);
        Log.d("Lucas", "Message: " + pedidoId);
    }

    //This method is generating a notification and displaying the notification
    private void notificacion(String mensaje, Class activity){
        // Posts a notification showing mensaje that opens the given activity when tapped.
        // setAutoCancel dismisses it on tap. The PendingIntent uses request code 0 and no flags.
        Intent i = new Intent(this, activity);
        i.putExtra("notificationID", 123);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 , i, 0);
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Notification noti = new NotificationCompat.Builder(this)
                .setContentIntent(pendingIntent)
                .setTicker(mensaje)
                .setContentTitle("RapidRider")
                .setContentText(mensaje)
                .setAutoCancel(true)
                .setSound(alarmSound)
                .setSmallIcon(R.drawable.ic_stat_motonotificationicon)
                .setVibrate(new long[]{0, 1000, 100, 1000, 1000})
                .build();
        // Every notification uses ID 123, so a new order or cancel notification replaces the one
        // still showing.
        nm.notify(123, noti);
    }
}
