/*
 * Main screen for a logged-in rider. onCreate reads private files to choose where to go: with no
 * usable tokenid it opens LoginActivity, and with a stored pedidoId it opens AceptacionActivity or
 * PedidoActivity. Otherwise it starts LocationService and sets up an on/off switch that starts or
 * stops that service. Two broadcasts drive it from outside: "NUEVO PEDIDO" opens acceptance and
 * "FINALIZAR ACTIVITY" closes this screen. Two background tasks talk to the server: mainTask sends
 * the app version code and may show an update dialog, and logoutTask runs when the switch is
 * turned off.
 */
package ar.com.nortatix.moto;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    ActionBar actionBar;
    Switch switchMain;
    TextView txtSwitch;
    PackageInfo pInfo;
    String version;
    private BroadcastReceiver receiver;
    private BroadcastReceiver receiverFinalizar;
    /**
     * First line of the pedidoId file; non-blank means an order is pending when the screen opens.
     */
    String pedidoId ;
    String tag = "MainActivity";
    /**
     * First line of the confirmado file, read only when a pedidoId is present, to choose between
     * PedidoActivity and AceptacionActivity.
     */
    String confirmado = null;
    String tokenId = null;
    /**
     * Server reply written by mainTask on its background thread and read in onPostExecute; null
     * until a request succeeds.
     */
    JSONObject respuesta = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before setContentView, because the window rejects feature requests once content
        // has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LocationManager lm = (LocationManager)getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        // Any failure while querying the provider leaves gps_enabled false, so the rider still
        // sees the warning toast.
        try{
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }catch(Exception ex){}

        if(!gps_enabled){
            Toast.makeText(getApplicationContext(), "Active el GPS", Toast.LENGTH_SHORT).show();
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        actionBar = getSupportActionBar();

        switchMain = (Switch)findViewById(R.id.switchMain);
        txtSwitch = (TextView)findViewById(R.id.txtSwitch);

        // The switch is checked before its listener is attached, so this initial state does not
        // start or stop anything.
        switchMain.setChecked(true);
        try {
            // The token is the file's first line. Both a blank token and a missing file, which
            // throws into the catch, open LoginActivity and return, so none of the setup below
            // runs.
            BufferedReader fis = new BufferedReader(new InputStreamReader(openFileInput("tokenid")));
            tokenId = fis.readLine();
            fis.close();
            if (tokenId.equals("")) {
                Log.i(tag, "Token id en blanco");
                startActivity(new Intent(this, LoginActivity.class));
                finish();
                return;
            } else {
                Log.i(tag, "Token id presente");
                // The location service starts here only once a non-blank token has been read.
                startService(new Intent(this, LocationService.class));
            }
        }catch(Exception ex){
            Log.i(tag, "File \"tokenid\" no existe");
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        // A non-blank pedidoId routes to PedidoActivity when confirmado is non-blank, and to
        // AceptacionActivity when confirmado is blank or missing. Unlike the token checks, these
        // branches do not return, so the listener, receivers and mainTask below are still set up
        // while the activity finishes.
        try {
            BufferedReader fis = new BufferedReader(new InputStreamReader(openFileInput("pedidoId")));
            pedidoId = fis.readLine();
            fis.close();
            if (!pedidoId.equals("")) {
                Log.i(tag, "Pedido detectado: "+pedidoId);
                try {
                    BufferedReader fis2 = new BufferedReader(new InputStreamReader(openFileInput("confirmado")));
                    confirmado = fis2.readLine();
                    fis2.close();
                    if (!confirmado.equals("")) {
                        Log.i("AceptacionActivity", "PedidoId esta en blanco");
                        startActivity(new Intent(this, PedidoActivity.class));
                        finish();
                    } else {
                        Log.e(tag, "File \"confirmado\" vacio");
                        startActivity(new Intent(this, AceptacionActivity.class));
                        finish();
                    }
                }catch(Exception ex){
                    Log.i(tag, "File \"confirmado\" no existe");
                    startActivity(new Intent(this, AceptacionActivity.class));
                    finish();
                }
            }
        }catch(Exception ex){
            // A missing pedidoId file is the no-order case; the rider stays on this screen.
            Log.i(tag, "File \"pedidoId\" no existe");
        }


        // Turning the switch off stops LocationService, broadcasts "PARAR_SERVICIO" and runs
        // logoutTask. Turning it on only warns when GPS is off and starts the service either way.
        switchMain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.e("Rapidrider", "onCheckedChanged");
                if (!isChecked) {
                    stopService(new Intent(MainActivity.this, LocationService.class));
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("PARAR_SERVICIO");
                    getApplicationContext().sendBroadcast(broadcastIntent);
                    txtSwitch.setText("Inactivo");
                    new logoutTask().execute();
                } else {
                    LocationManager lm = (LocationManager)getApplicationContext()
                            .getSystemService(Context.LOCATION_SERVICE);
                    boolean gps_enabled = false;
                    Log.e("llegue","Llegue");
                    try{
                        gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                        if(!gps_enabled){
                            Log.e("No conectado GPS","Llegue dana");
                        }
                    }catch(Exception ex){}

                    if(!gps_enabled){
                        Log.e("No conectado","Llegue");
                        Toast.makeText(getApplicationContext(), "Active el GPS", Toast.LENGTH_SHORT).show();
                    }
                    startService(new Intent(MainActivity.this, LocationService.class));
                    txtSwitch.setText("Activo");
                }
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction("NUEVO PEDIDO");

        // MyGcmListenerService sends "NUEVO PEDIDO" for a pending order. While it is registered,
        // this receiver brings up AceptacionActivity on top of this screen.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                startActivity(new Intent(MainActivity.this, AceptacionActivity.class));
            }
        };
        // unregisterReceiver throws for a receiver that is not registered; swallowing that makes
        // the call harmless for this freshly created receiver.
        try {
            this.unregisterReceiver(receiver);
        }catch(Exception ex){}
        try {
            this.registerReceiver(receiver, filter);
        }catch(Exception ex){}
        setearBroadcasts();
        switchMain.setVisibility(View.VISIBLE);
        txtSwitch.setVisibility(View.VISIBLE);

        // Runs on every onCreate that gets past the token check, so the version check repeats each
        // time the screen is recreated.
        new mainTask().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            // action with ID action_FAQ was selected
            case R.id.action_FAQ:
                Intent i = new Intent(this, FAQActivity.class);
                startActivity(i);
                break;
            case R.id.action_TerminosYCondiciones:
                Intent j = new Intent(this, CondicionesActivity.class);
                startActivity(j);
                break;
            // Logging out here deletes only the userYPass file, then opens LoginActivity without
            // finishing this activity.
            case R.id.action_LogOut:
                deleteFile("userYPass");
                Intent l = new Intent(this, LoginActivity.class);
                startActivity(l);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    // ***********************************
    // Seteo broadcasts
    // ***********************************
    private void setearBroadcasts(){
        IntentFilter filter1 = new IntentFilter();
        filter1.addAction("FINALIZAR ACTIVITY");
        receiverFinalizar = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction() != null){
                    if(intent.getAction().equals("FINALIZAR ACTIVITY")) {
                        finish();
                    }
                }
            }
        };
        // Same guard as for the order receiver: removing an unregistered receiver throws, and that
        // exception is ignored.
        try {
            this.unregisterReceiver(receiverFinalizar);
        }catch(Exception ex){}
        try {
            this.registerReceiver(receiverFinalizar, filter1);
        }catch(Exception ex){}
    }

    @Override
    protected void onDestroy() {
        // Both receivers are released in one try, so if the first call throws, the second is not
        // attempted.
        try {
            this.unregisterReceiver(receiver);
            this.unregisterReceiver(receiverFinalizar);
        }catch(Exception ex){}
        super.onDestroy();
    }

    /**
     * Fetches the server's start-up message for this app version. doInBackground stores the reply
     * in the outer respuesta field, or a user-facing text in error on failure, and onPostExecute
     * acts on whichever was set.
     */
    private class mainTask extends AsyncTask<String, Void, Boolean> {

        Exception exception;
        String error = "";

        @Override
        protected  void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(String... params) {
            URL serverUrl;
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                int verCode = pInfo.versionCode;
                // The version code travels in the query string, so the server decides per version
                // whether to send a message or ask for an update.
                serverUrl = new URL("https://rapidride.example:3000/initMotoflyer?version="
                        + verCode);
                respuesta = new Endpoint(serverUrl.toString()).push(new JSONObject());
                return true;
            } catch (ConnectException e) {
                error = "No hemos podido contactarnos, por favor revise su internet";
                e.printStackTrace();
                exception = e;
            } catch (Exception e) {
                e.printStackTrace();
                error = "Ha ocrrido un error, por favor reintente en un rato";
                exception = e;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                try {
                    // A dialog appears only when mensaje is present and non-empty. With actualizar
                    // false it is an OK-only notice, with actualizar true it is a SI/NO update
                    // prompt, and without actualizar nothing is shown. Example: {"mensaje":"Nueva
                    // version","actualizar":true} gives the update prompt.
                    if (respuesta.has("mensaje") && !respuesta.getString("mensaje").equals("")) {
                        if (respuesta.has("actualizar") && !respuesta.getBoolean("actualizar")) {
                            new AlertDialog.Builder(MainActivity.this)
                                    .setTitle("RapidRider")
                                    .setMessage(respuesta.getString("mensaje"))
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    }).show();
                        }else if (respuesta.has("actualizar")) {
                            new AlertDialog.Builder(MainActivity.this)
                                    .setTitle("RapidRide")
                                    .setMessage(respuesta.getString("mensaje"))
                                    .setPositiveButton("SI", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            String appPackageName = getPackageName();
                                            // The market: scheme opens the store app; when no app
                                            // handles it, ActivityNotFoundException falls back to
                                            // the store's web page for the same package.
                                            try {
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                            } catch (ActivityNotFoundException anfe) {
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                            }
                                        }
                                    }).setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).show();

                        }
                    }
                } catch (Exception e) {
                    // JSON errors while reading the reply are only printed, so a malformed reply
                    // shows no dialog.
                    e.printStackTrace();
                }
            }else {
                try {
                    // Either catch in doInBackground sets error, so the toast has text whenever
                    // the result is false.
                    Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // *****************************************
    // Logout task
    // *****************************************
    private class logoutTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected  void onPreExecute() {
        }

        /**
         * Sends the first line of the tokenid file as userId to the logout endpoint. A reply whose
         * estado is "Error" yields false, and onPostExecute then warns that the service could not
         * be stopped.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            URL serverUrl;
            try{

                Log.i("Kiro.LocationService", "Haciendo Logout");

                BufferedReader fis = new BufferedReader(
                        new InputStreamReader(openFileInput("tokenid")));

                serverUrl = new URL("https://rapidride.example:3000/nortatix/logout?userId=" +
                        fis.readLine());
                fis.close();
                JSONObject respuesta = new Endpoint(serverUrl.toString()).push(new JSONObject());
                if (respuesta.getString("estado").equals("Error")) {
                    return false;
                }else {
                    return true;
                }
            }catch(JSONException | IOException e){
                // On a JSON or I/O failure, this opens LoginActivity from the background thread
                // and reports false.
                startActivity(new Intent(MainActivity.this,LoginActivity.class));
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            Log.d("Se ejecuto Post","Lucas");
            if (!result) {
                Toast.makeText(getApplicationContext(), "No se ha podido detener el servicio",Toast.LENGTH_SHORT).show();
            }
        }
    }
}
