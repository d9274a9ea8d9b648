/*
 * Shows the current delivery order with its addresses, price, contact and a map, and lets the user
 * report it as outside, delivered or cancelled. onCreate reads the order id from the private file
 * "pedidoId", restores button state from the "puerta" and "cancelado" files, and starts
 * pedidoInfoUsuario, whose onPostExecute fills the texts and redraws the map. Confirmed button
 * clicks run cancelarPedidoTask or setEstadoPedidoTask, which on success delete order files and
 * return to MainActivity. All three tasks share the field respuesta, and estadoAfuera must be set
 * before setEstadoPedidoTask starts.
 */
package ar.com.nortatix.moto;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own button clicks through onClick, and keeps server replies, route points and map
 * markers in fields so the background tasks and the map methods can share them.
 */
public class PedidoActivity extends AppCompatActivity implements View.OnClickListener{
    /**
     * Obtained lazily in setUpMapIfNeeded; setUpMap, setearMarkers and the reply handler call it
     * directly and need it to be non-null.
     */
    private GoogleMap mMap;
    Button btnAfuera, btnEntregado, btnCancelar;
    String pedidoId;
    String nombre, apellido;
    String calleEntrega, numeroEntrega, pisoEntrega;
    String callePartida, numeroPartida, pisoPartida;
    String precio;
    TextView txtApellido, txtNombre, txtDireccionEntrega, txtDescripcionEntrega, txtPrecio, txtDireccionPartida, txtDescripcionPartida, txtDireccionInt1, txtDescripcionInt1, txtDescripcionInt2, txtDireccionInt2, txtDescripcionInt3, txtDireccionInt3;
    TextView markerRojo, markerRojo2, markerInt1, markerInt2, markerInt3;
    /**
     * Status code sent by setEstadoPedidoTask; the confirmation dialogs set it to AFUERA or
     * ENTREGADO just before starting the task, and the task's onPostExecute checks it again to
     * choose between ending the order and staying on screen.
     */
    int estadoAfuera;
    String tag = "PedidoActivity";
    ImageButton imgTelefono;
    String telefono;
    /**
     * Codes put into the estado query parameter of setEstadoPedidoTask; only ENTREGADO selects the
     * branch that deletes the order files.
     */
    final int AFUERA = 7;
    final int ENTREGADO = 4;
    /**
     * Device position for the "Mi posicion" marker; it starts with latitude and longitude 0, which
     * setUpMap treats as unknown and does not mark.
     */
    Location location = new Location("");
    /**
     * Last parsed server reply, written on background threads by all three tasks and read in their
     * onPostExecute; null means no reply has been stored yet.
     */
    JSONObject respuesta = null;
    /**
     * Listens for the "BAJA PEDIDO" action; registered at the end of onCreate and unregistered in
     * onDestroy, so both calls must stay paired.
     */
    private BroadcastReceiver receiver;
    ListView listaDeDirecciones;
    /**
     * Route points parsed from the order reply; setUpMap draws a numbered marker for each and
     * setearMarkers a hidden one, so every entry added here is drawn by both.
     */
    ArrayList<Location> locationsGeneral = new ArrayList<Location>();
    /**
     * Every marker added to the map, cleared together with the map before the order reply redraws
     * it.
     */
    ArrayList<Marker> markers = new ArrayList<Marker>();
    ActionBar actionBar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pedido);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The icon font loaded here is applied to the five marker labels below; the asset must
        // exist or createFromAsset throws and onCreate fails.
        Typeface font = Typeface.createFromAsset( getAssets(), "fontawesome-webfont.ttf" );

        btnEntregado = (Button)findViewById(R.id.btnEntregado);
        btnCancelar = (Button)findViewById(R.id.btnCancelar);
        btnAfuera = (Button)findViewById(R.id.btnAfuera);

        txtDireccionEntrega = (TextView)findViewById(R.id.txtDireccionEntrega);
        txtDescripcionEntrega = (TextView)findViewById(R.id.txtDescripcionEntrega);
        txtDireccionPartida = (TextView)findViewById(R.id.txtDireccionPartida);
        txtDescripcionPartida = (TextView)findViewById(R.id.txtDescripcionPartida);
        txtDireccionInt1 = (TextView)findViewById(R.id.txtDireccionInt1);
        txtDescripcionInt1 = (TextView)findViewById(R.id.txtDescripcionIntermedia1);
        txtDireccionInt2 = (TextView)findViewById(R.id.txtDireccionInt2);
        txtDescripcionInt2 = (TextView)findViewById(R.id.txtDescripcionIntermedia2);
        txtDireccionInt3 = (TextView)findViewById(R.id.txtDireccionInt3);
        txtDescripcionInt3 = (TextView)findViewById(R.id.txtDescripcionIntermedia3);

        txtNombre = (TextView)findViewById(R.id.txtNombre);
        txtPrecio = (TextView)findViewById(R.id.txtPrecio);
        imgTelefono = (ImageButton)findViewById(R.id.imgTelefono);
        // Kept hidden until the order reply supplies telefono, so the call action is never offered
        // before there is a number.
        imgTelefono.setVisibility(View.GONE);

        markerRojo = (TextView)findViewById(R.id.markerRojo);
        markerRojo2 = (TextView)findViewById(R.id.markerRojo2);
        markerInt1 = (TextView)findViewById(R.id.markerInt1);
        markerInt2 = (TextView)findViewById(R.id.markerInt2);
        markerInt3 = (TextView)findViewById(R.id.markerInt3);


        // All four clickable views share onClick, which tells them apart by view id.
        btnEntregado.setOnClickListener(this);
        btnCancelar.setOnClickListener(this);
        btnAfuera.setOnClickListener(this);
        imgTelefono.setOnClickListener(this);

        // Each marker label gets its text and the icon font, so the labels in the list match the
        // map pins.
        markerRojo.setText(new String(new char[]{}));
        markerRojo.setTypeface(font);

        markerRojo2.setText(new String(new char[]{}));
        markerRojo2.setTypeface(font);

        markerInt1.setText(new String(new char[]{}));
        markerInt1.setTypeface(font);

        markerInt2.setText(new String(new char[]{}));
        markerInt2.setTypeface(font);

        markerInt3.setText(new String(new char[]{}));
        markerInt3.setTypeface(font);
        try {
            // Only the first line of "pedidoId" is read; a missing file throws and an empty file
            // yields null, whose equals call throws, so both land in the catch that returns to
            // MainActivity.
            BufferedReader fis = new BufferedReader(new InputStreamReader(openFileInput("pedidoId")));
            pedidoId = fis.readLine();
            fis.close();
            // finish does not end onCreate, so the steps below still run even when the activity is
            // about to close.
            if(pedidoId.equals("")){
                Log.i(tag, "PedidoId esta en blanco");
                startActivity(new Intent(this, MainActivity.class));
                finish();
            }else{
                // The order details are fetched only when an id was read; the task reads pedidoId
                // from the field.
                new pedidoInfoUsuario().execute();
            }
        }catch (Exception e){
            Log.e(tag, "File \"pedidoId\" no encontrado");
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
        try{
            // A non-blank first line in "puerta" means the user already reported being outside, so
            // only the delivered button stays visible; a missing or empty file throws and the
            // default buttons remain.
            BufferedReader fis = new BufferedReader(new InputStreamReader(openFileInput("puerta")));
            if(fis.readLine().equals("")){
                Log.i(tag, "Archivo esta vacio");
            }else {
                btnAfuera.setVisibility(View.GONE);
                btnEntregado.setVisibility(View.VISIBLE);
                btnCancelar.setVisibility(View.GONE);
            }
            fis.close();
        }catch (Exception e){
            Log.i(tag,"Estado previo no es puerta");
        }
        try{
            // A non-blank "cancelado" file shows the cancellation dialog, whose button deletes the
            // order files and returns to MainActivity; a blank file is simply deleted.
            BufferedReader fis = new BufferedReader(new InputStreamReader(openFileInput("cancelado")));
            if(fis.readLine().equals("")){
                Log.i(tag, "Archivo esta vacio");
                deleteFile("cancelado");
            }else {
                new AlertDialog.Builder(this).setTitle("").setMessage("Su pedido ha sido cancelado").setNeutralButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteFile("pedidoId");
                        deleteFile("confirmado");
                        deleteFile("cancelado");
                        startActivity(new Intent(PedidoActivity.this, MainActivity.class));
                        finish();
                    }
                }).show();
            }
            fis.close();
        }catch (Exception e){
            Log.i(tag,"Estado previo no es puerta");
        }
        // Sent on every creation to any receiver listening for the "FINALIZAR ACTIVITY" action.
        Intent j = new Intent("FINALIZAR ACTIVITY");
        sendBroadcast(j);

        // Sin posicion conocida queda la posicion vacia, que setUpMap no marca
        Location ultima = getLatestLocation(getApplicationContext());
        // getLatestLocation returns null when no provider has a last fix, and the field then keeps
        // its zero position.
        if (ultima != null) {
            location = ultima;
        }

        //Broadcast que informa la baja del pedido
        IntentFilter filter = new IntentFilter();
        filter.addAction("BAJA PEDIDO");
        // Shows the same dialog as the "cancelado" file path, and its button clears the same three
        // files before leaving.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                new AlertDialog.Builder(PedidoActivity.this).setTitle("").setMessage("Su pedido ha sido cancelado").setNeutralButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteFile("pedidoId");
                        deleteFile("confirmado");
                        deleteFile("cancelado");
                        startActivity(new Intent(PedidoActivity.this, MainActivity.class));
                        finish();
                    }
                }).show();
            }
        };
        // Registered late in onCreate, so a cancellation broadcast sent while the earlier steps
        // run is not received.
        registerReceiver(receiver, filter);
    }

    /**
     * Adds a hidden, draggable marker for every point in locationsGeneral and appends it to
     * markers; after the reply handler has drawn the visible pins, each point therefore has one
     * visible and one hidden marker.
     */
    void setearMarkers(){
        for(Location location : locationsGeneral){
            final Marker marker = mMap.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_moto))
                    .position(new LatLng(location.getLatitude(), location.getLongitude()))
                    .draggable(true).visible(false)
            );
            markers.add(marker);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setUpMapIfNeeded();
    }

    @Override
    protected void onDestroy() {
        // Must match the registerReceiver call in onCreate before the activity is torn down.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Runs setUpMap only on the call that first assigns mMap, so later calls, including the one
     * from the reply handler, add nothing.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                    .getMap();
            setUpMap();
        }
    }
    /**
     * Draws the position marker, then one marker per entry of locationsGeneral titled by a
     * counter, then moves the camera to a fixed view. With three stored points the titles are "1",
     * "2" and "3".
     */
    private void setUpMap() {
        int contador=0;
        // Both coordinates must be non-zero, so the initial empty Location produces no marker.
        if(this.location.getLatitude()!=0 && this.location.getLongitude()!=0){
            Marker marker = mMap.addMarker(new MarkerOptions().position(new LatLng(this.location.getLatitude(), this.location.getLongitude())).title("Mi posicion").icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_persona)));
            markers.add(marker);
        }
        for(Location location : locationsGeneral){
            contador++;
            Marker marker = mMap.addMarker(new MarkerOptions().position(new LatLng(location.getLatitude(), location.getLongitude())).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_moto)).title(String.valueOf(contador)));
            markers.add(marker);
        }
        // The camera does not follow the markers: it always goes to the same target at zoom 11,
        // parsed from the string "11".
        CameraPosition.Builder builder = new CameraPosition.Builder();
        builder.zoom(Float.parseFloat("11")).target(new LatLng(-34.607735, -58.445711));

        CameraPosition camPos = builder.build();
        CameraUpdate camUpdate = CameraUpdateFactory.newCameraPosition(camPos);
        mMap.moveCamera(camUpdate);

    }

    @Override
    public void onClick(View v) {
        // Every action except the phone button asks for confirmation first, and the negative
        // buttons do nothing, so dismissing a dialog leaves all state unchanged.
        switch (v.getId()){
            case R.id.btnEntregado:
                new AlertDialog.Builder(this).setTitle("").setMessage("Esta seguro que el paquete ha sido entregado?").setPositiveButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The field has to be set before execute because setEstadoPedidoTask reads
                        // estadoAfuera rather than its parameters, and execute is given none.
                        estadoAfuera = ENTREGADO;
                        new setEstadoPedidoTask().execute();
                    }
                }).setNegativeButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Do nothing
                    }
                }).show();
                break;
            case R.id.btnCancelar:
                new AlertDialog.Builder(this).setTitle("").setMessage("Está seguro que quiere cancelar el pedido?").setPositiveButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs the cancellation request only after the user confirms it.
                        new cancelarPedidoTask().execute();
                    }
                }).setNegativeButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Do nothing
                    }
                }).show();
                break;
            case R.id.imgTelefono:
                try{
                    // The number comes from the order reply; the button is hidden until then.
                    // ACTION_CALL needs the call permission, so a refusal ends in the catch and is
                    // only logged.
                    Intent i = new Intent(Intent.ACTION_CALL, Uri.parse(""+ telefono));
                    startActivity(i);
                }catch (Exception e){
                    Log.e("Error en llamada", e.getMessage());
                }
                break;
            case R.id.btnAfuera:
                new AlertDialog.Builder(this).setTitle("").setMessage("Realmente se encuentra afuera?").setPositiveButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Same ordering rule as the delivered case: the code is stored before the
                        // task starts.
                        estadoAfuera = AFUERA;
                        new setEstadoPedidoTask().execute();
                    }
                }).setNegativeButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Do nothing
                    }
                }).show();
                break;
            default:
                break;
        }
    }
    @Override
    public void onBackPressed() {
        // Plain delegation to the default back behaviour, which finishes the activity.
        super.onBackPressed();
    }

    /**
     * Consulta al WebServer la informacion del pedido actual.
     */
    private class pedidoInfoUsuario extends AsyncTask<String, Void, Void> {
        //This is executed in the event-dispatching thread
        @Override
        protected void onPreExecute() {
        }

        //This runs in a background thread
        @Override
        protected Void doInBackground(final String... args) {
            // Posts a small JSON body to the order endpoint with pedidoId in the query, reads the
            // whole reply joining its lines with "\n", and parses it into respuesta; any failure
            // is only printed, leaving respuesta as it was.
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate("user", "Tomas");
                jsonObject.accumulate("type", "12345");
                jsonObject.accumulate("token", "TOKEN_PLACEHOLDER");
                URL url = new URL("https://servidor.example:3000/pedido?pedidoId="+pedidoId);
                Log.i("Torji.LocationService", "Pidiendo informacion del pedidoId: "+pedidoId);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoOutput(true);
                // A chunk length of 0 lets HttpURLConnection pick its default chunk size, so the
                // body length need not be known in advance.
                urlConnection.setChunkedStreamingMode(0);
                urlConnection.setRequestMethod("POST");
                // The read timeout is 15000 ms, so a stalled server ends in the catch after about
                // fifteen seconds of waiting.
                urlConnection.setReadTimeout(15000);
                urlConnection.connect();
                Log.d("Torji.LocationService", "OutputStream");
                OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
                out.write(jsonObject.toString().getBytes());
                out.flush();
                out.close();
                Log.d("Torji.LocationService", "InputStreamReader");
                // Reading the input stream performs the request and waits for the reply; an HTTP
                // error status makes getInputStream throw and skips parsing.
                BufferedReader reader = new BufferedReader( new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder stringBuilder = new StringBuilder();
                String s;
                while((s=reader.readLine())!=null) {
                    stringBuilder.append(s + "\n");
                }
                reader.close();
                Log.d("Torji.ChatActivity", "disconnect");
                // Close connection
                urlConnection.disconnect();
                Log.d("Torji.ChatActivity", "JSONObject " +stringBuilder);
                // Convert server json string to json object.

                respuesta = new JSONObject(stringBuilder.toString());
                Log.i("Torji.ChatActivity", respuesta.toString());

            } catch (final Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        //This method runs in UI thread
        @Override
        protected void onPostExecute(final Void unused) {
            super.onPostExecute(unused);
            Log.d("Se ejecuto Post", "Tomas");
            // With no stored reply the user sees a toast and the screen keeps its layout defaults.
            if (respuesta == null) {
                Toast.makeText(getApplicationContext(), "No se ha podido contactar con el servidor", Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                // In direccionesFinales, index 0 is the start, the last index is the delivery
                // point, and indexes 1 to 3 fill the intermediate rows. With length 4, rows 1 and
                // 2 use indexes 1 and 2, row 3 is hidden, and delivery uses index 3; with length 2
                // all three rows are hidden.
                int length = respuesta.getJSONArray("direccionesFinales").length();
                if(length > 2) {
                    txtDireccionInt1.setText(((JSONObject)respuesta.getJSONArray("direccionesFinales").get(1)).getString("calle") + " " + ((JSONObject) respuesta.getJSONArray("direccionesFinales").get(1)).getString("numero"));
                    txtDescripcionInt1.setText(((JSONObject)respuesta.getJSONArray("direccionesFinales").get(1)).getString("piso"));
                    if(length > 3){
                        txtDireccionInt2.setText(((JSONObject)respuesta.getJSONArray("direccionesFinales").get(2)).getString("calle") + " " + ((JSONObject) respuesta.getJSONArray("direccionesFinales").get(2)).getString("numero"));
                        txtDescripcionInt2.setText(((JSONObject)respuesta.getJSONArray("direccionesFinales").get(2)).getString("piso"));
                        if(length > 4){
                            txtDireccionInt3.setText(((JSONObject)respuesta.getJSONArray("direccionesFinales").get(3)).getString("calle") + " " + ((JSONObject) respuesta.getJSONArray("direccionesFinales").get(3)).getString("numero"));
                            txtDescripcionInt3.setText(((JSONObject)respuesta.getJSONArray("direccionesFinales").get(3)).getString("piso"));
                        }else{
                            LinearLayout linearInt3 = (LinearLayout)findViewById(R.id.linearInt3);
                            linearInt3.setVisibility(View.GONE);
                            LinearLayout linearDirInt3 = (LinearLayout)findViewById(R.id.linearDirInt3);
                            linearDirInt3.setVisibility(View.GONE);
                            LinearLayout linearDescInt3 = (LinearLayout)findViewById(R.id.linearDescInt3);
                            linearDescInt3.setVisibility(View.GONE);
                        }
                    }else{
                        LinearLayout linearInt2 = (LinearLayout)findViewById(R.id.linearInt2);
                        linearInt2.setVisibility(View.GONE);
                        LinearLayout linearDirInt2 = (LinearLayout)findViewById(R.id.linearDirInt2);
                        linearDirInt2.setVisibility(View.GONE);
                        LinearLayout linearDescInt2 = (LinearLayout)findViewById(R.id.linearDescInt2);
                        linearDescInt2.setVisibility(View.GONE);

                        LinearLayout linearInt3 = (LinearLayout)findViewById(R.id.linearInt3);
                        linearInt3.setVisibility(View.GONE);
                        LinearLayout linearDirInt3 = (LinearLayout)findViewById(R.id.linearDirInt3);
                        linearDirInt3.setVisibility(View.GONE);
                        LinearLayout linearDescInt3 = (LinearLayout)findViewById(R.id.linearDescInt3);
                        linearDescInt3.setVisibility(View.GONE);
                    }
                }else{
                    LinearLayout linearInt1 = (LinearLayout)findViewById(R.id.linearInt1);
                    linearInt1.setVisibility(View.GONE);
                    LinearLayout linearDirInt1 = (LinearLayout)findViewById(R.id.linearDirInt1);
                    linearDirInt1.setVisibility(View.GONE);
                    LinearLayout linearDescInt1 = (LinearLayout)findViewById(R.id.linearDescInt1);
                    linearDescInt1.setVisibility(View.GONE);

                    LinearLayout linearInt2 = (LinearLayout)findViewById(R.id.linearInt2);
                    linearInt2.setVisibility(View.GONE);
                    LinearLayout linearDirInt2 = (LinearLayout)findViewById(R.id.linearDirInt2);
                    linearDirInt2.setVisibility(View.GONE);
                    LinearLayout linearDescInt2 = (LinearLayout)findViewById(R.id.linearDescInt2);
                    linearDescInt2.setVisibility(View.GONE);

                    LinearLayout linearInt3 = (LinearLayout)findViewById(R.id.linearInt3);
                    linearInt3.setVisibility(View.GONE);
                    LinearLayout linearDirInt3 = (LinearLayout)findViewById(R.id.linearDirInt3);
                    linearDirInt3.setVisibility(View.GONE);
                    LinearLayout linearDescInt3 = (LinearLayout)findViewById(R.id.linearDescInt3);
                    linearDescInt3.setVisibility(View.GONE);
                }
                // An empty array makes get(0) throw JSONException, which skips everything below
                // including the map; with length 1, start and delivery both show index 0.
                txtDireccionPartida.setText(((JSONObject)respuesta.getJSONArray("direccionesFinales").get(0)).getString("calle") + " " + ((JSONObject) respuesta.getJSONArray("direccionesFinales").get(0)).getString("numero"));
                txtDescripcionPartida.setText(((JSONObject)respuesta.getJSONArray("direccionesFinales").get(0)).getString("piso"));
                txtDireccionEntrega.setText(((JSONObject)respuesta.getJSONArray("direccionesFinales").get(length-1)).getString("calle") + " " + ((JSONObject) respuesta.getJSONArray("direccionesFinales").get(length-1)).getString("numero"));
                txtDescripcionEntrega.setText(((JSONObject)respuesta.getJSONArray("direccionesFinales").get(length-1)).getString("piso"));
                // The price shows with a "$" prefix here, while the precio field stores it with a
                // "$" suffix.
                txtPrecio.setText("$"+respuesta.getString("importe"));
                // getString throws when a key is missing, so a reply without any of these fields
                // stops here and leaves the phone button hidden and the map not redrawn.
                calleEntrega = respuesta.getString("calleEntrega");
                numeroEntrega = respuesta.getString("numeroEntrega");
                pisoEntrega = respuesta.getString("pisoEntrega");
                callePartida = respuesta.getString("callePartida");
                numeroPartida = respuesta.getString("numeroPartida");
                pisoPartida = respuesta.getString("pisoPartida");
                precio = respuesta.getString("importe") + "$";
                nombre = respuesta.getString("nombre") + " " + respuesta.getString("apellido");
                telefono = respuesta.getString("telefono");
                // The phone button is shown only after telefono has been read.
                imgTelefono.setVisibility(View.VISIBLE);
                txtNombre.setText(nombre);
                int contador=0;
                try{
                    // Clearing the map and the list first avoids stacking markers; setUpMap then
                    // redraws the position marker plus one marker for each point already in
                    // locationsGeneral. A null map throws here and the inner catch skips the whole
                    // redraw.
                    mMap.clear();
                    markers.clear();
                    setUpMap(); // Vuelve a marcar mi posicion
                    JSONArray locations = respuesta.getJSONArray("locations");
                    // Only interior points are handled here, i from 1 to length-2: i 1, 2 and 3
                    // get the pinmulti2, pinmulti3 and pinmulti4 icons, and larger indexes are
                    // stored but get no marker in this loop. contador numbers the titles in
                    // drawing order.
                    for(int i=1; i<locations.length()-1;i++){
                        String latitudAsString = locations.getJSONObject(i).getString("latitud");
                        Double latitud = Double.parseDouble(latitudAsString);
                        String longitudAsString = locations.getJSONObject(i).getString("longitud");
                        Double longitud = Double.parseDouble(longitudAsString);
                        Marker marker;
                        contador++;
                        Location location = new Location("");//provider name is unecessary
                        location.setLatitude(latitud);
                        location.setLongitude(longitud);
                        locationsGeneral.add(location);
                        switch (i){
                            case 0:
                                marker = mMap.addMarker(new MarkerOptions().position(new LatLng(latitud, longitud)).title(String.valueOf(contador)).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pinmulti1)));
                                markers.add(marker);
                                break;
                            case 1:
                                marker = mMap.addMarker(new MarkerOptions().position(new LatLng(latitud, longitud)).title(String.valueOf(contador)).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pinmulti2)));
                                markers.add(marker);
                                break;
                            case 2:
                                marker = mMap.addMarker(new MarkerOptions().position(new LatLng(latitud, longitud)).title(String.valueOf(contador)).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pinmulti3)));
                                markers.add(marker);
                                break;
                            case 3:
                                marker = mMap.addMarker(new MarkerOptions().position(new LatLng(latitud, longitud)).title(String.valueOf(contador)).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pinmulti4)));
                                markers.add(marker);
                                break;
                        }
                    }
                    // The last point is drawn with the arrival flag. With five locations the
                    // interior pins are titled "1" to "3", the flag "4", and the start pin below
                    // "5".
                    String latitudAsString = locations.getJSONObject(locations.length()-1).getString("latitud");
                    Double latitud = Double.parseDouble(latitudAsString);
                    String longitudAsString = locations.getJSONObject(locations.length()-1).getString("longitud");
                    Double longitud = Double.parseDouble(longitudAsString);
                    contador++;
                    Location location = new Location("");//provider name is unecessary
                    location.setLatitude(latitud);
                    location.setLongitude(longitud);
                    locationsGeneral.add(location);
                    Marker marker = mMap.addMarker(new MarkerOptions().position(new LatLng(latitud, longitud)).title(String.valueOf(contador)).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_bandera_llegada)));
                    markers.add(marker);
                    // The first point is drawn last with the pinmulti1 icon; with a single
                    // location the loop is skipped and index 0 is used for both the flag and this
                    // pin, and an empty array throws at the flag lookup.
                    latitudAsString = locations.getJSONObject(0).getString("latitud");
                    latitud = Double.parseDouble(latitudAsString);
                    longitudAsString = locations.getJSONObject(0).getString("longitud");
                    longitud = Double.parseDouble(longitudAsString);
                    contador++;
                    location = new Location("");//provider name is unecessary
                    location.setLatitude(latitud);
                    location.setLongitude(longitud);
                    locationsGeneral.add(location);
                    marker = mMap.addMarker(new MarkerOptions().position(new LatLng(latitud, longitud)).title(String.valueOf(contador)).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pinmulti1)));
                    markers.add(marker);
                }catch (Exception e){
                    e.printStackTrace();
                }
                // mMap is already set here, so this call adds nothing; setearMarkers then adds the
                // hidden markers for every stored point.
                setUpMapIfNeeded();
                setearMarkers();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    private class cancelarPedidoTask extends AsyncTask<String, Void, Boolean> {
        //This is executed in the event-dispatching thread
        @Override
        protected void onPreExecute() {
        }

        //This runs in a background thread
        @Override
        protected Boolean doInBackground(final String... args) {
            // Sin respuesta de la baja no queda la del pedido
            respuesta = null;
            // The baja request carries pedidoId and a fixed usuario in the query and an empty JSON
            // body, and its parsed reply replaces respuesta.
            try {
                Log.i("Torji.LocationService", "Iniciando servicio redya");
                URL serverUrl = new URL("https://servidor.example:3000/nortatix/baja?pedidoId="+pedidoId+"&usuario="+"motoFlyer");
                respuesta = new Endpoint(serverUrl.toString()).push(new JSONObject());
                // Success depends only on the estado field of the reply; a missing field throws
                // JSONException and the method returns false.
                if (respuesta.getString("estado").equals("")) {
                    return true;
                } else {
                    return false;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }

        //This method runs in UI thread
        @Override
        protected void onPostExecute(final Boolean result) {
            super.onPostExecute(result);
            Log.d("Se ejecuto Post", "Tomas");
            // On success the confirmation and order-id files are removed, so the next onCreate
            // sends the user back to MainActivity as well.
            if(result==true){
                deleteFile("confirmado");
                deleteFile("pedidoId");
                startActivity(new Intent(PedidoActivity.this, MainActivity.class));
                finish();
            }else{
                // El pedido sigue en curso: se avisa y se queda en la pantalla
                try {
                    // The toast shows the server's estado text; when respuesta is null or lacks
                    // that field the exception path shows a generic message instead.
                    Toast.makeText(getApplicationContext(), respuesta.getString("estado"), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "No se ha podido contactar con el servidor", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
    /**
     * Sends estadoAfuera for the current pedidoId; doInBackground ignores its Integer parameters,
     * so the caller must set the field first.
     */
    private class setEstadoPedidoTask extends AsyncTask<Integer, Void, Boolean> {
        //This is executed in the event-dispatching thread
        @Override
        protected void onPreExecute() {
        }

        //This runs in a background thread
        @Override
        protected Boolean doInBackground(final Integer... estado) {
            try {
                Log.i("Torji.LocationService", "Iniciando servicio redya");
                URL serverUrl = new URL("https://servidor.example:3000/nortatix/setEstadoPedido?pedidoId="+pedidoId+"&estado="+estadoAfuera);
                respuesta = new Endpoint(serverUrl.toString()).push(new JSONObject());
                // As in the cancellation task, any exception, including a reply without estado,
                // ends with false.
                if (respuesta.getString("estado").equals("")) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        //This method runs in UI thread
        @Override
        protected void onPostExecute(final Boolean result) {
            super.onPostExecute(result);
            Log.d("Nortatix","estadoAfuera" + estadoAfuera);
            if(result==true){
                // A delivered order removes all three order files and returns to MainActivity.
                if(estadoAfuera==ENTREGADO) {
                    deleteFile("pedidoId");
                    deleteFile("confirmado");
                    deleteFile("puerta");
                    startActivity(new Intent(PedidoActivity.this, MainActivity.class));
                    finish();
                }else{
                    FileOutputStream fos;
                    try {
                        // For the outside state the "puerta" file is written and the buttons
                        // switch to the delivered-only layout; a failed write is only logged and
                        // the buttons still change.
                        fos = openFileOutput("puerta", Context.MODE_PRIVATE);
                        fos.write("".getBytes());
                        fos.close();
                        Log.i("Motoflyer", "Cambio de estado correcto");
                    } catch (Exception e) {
                        Log.e("Motoflyer", "No pude cambiar estado");
                    }
                    btnAfuera.setVisibility(View.GONE);
                    btnEntregado.setVisibility(View.VISIBLE);
                    btnCancelar.setVisibility(View.GONE);
                }
            }else{
                try {
                    // Any false result, whether a network failure or an unexpected estado, shows
                    // this same message.
                    Toast.makeText(getApplicationContext(), "Ha sucedido un error intentando contactar con el servidor", Toast.LENGTH_SHORT).show();
                }catch (Exception e){
                    Toast.makeText(getApplicationContext(), "No se ha podido contactar con el servidor", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
    /**
     * Returns the newer of two fixes by getTime, treating null as absent; equal times keep a. With
     * a at time 1000 and b at 2000, b is returned; with both null, null is returned.
     */
    private static Location getLatest(final Location a, final Location b) {
        if (a == null)
            return b;
        if (b == null)
            return a;
        if (b.getTime() > a.getTime())
            return b;
        else
            return a;
    }
    /**
     * Starts from the last fix of the best enabled provider for fine accuracy, then compares it
     * with the last fixes of the GPS, network and passive providers and keeps the newest, so the
     * result is null only when none has a fix.
     */
    public static Location getLatestLocation(Context context) {
        LocationManager mgr = (LocationManager) context.getSystemService(LOCATION_SERVICE);
        Location result = null;
        Criteria searchCriteria = new Criteria();
        searchCriteria.setAccuracy(Criteria.ACCURACY_FINE);
        String providerName = mgr.getBestProvider(searchCriteria, true);
        if (providerName != null) {
            result = mgr.getLastKnownLocation(providerName);
        }
        result = getLatest(result, mgr.getLastKnownLocation(LocationManager.GPS_PROVIDER));
        result = getLatest(result, mgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
        result = getLatest(result, mgr.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER));
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_pedido, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.action_FAQ:
                Intent j = new Intent(this,FAQActivity.class);
                startActivity(j);
                return true;
            case R.id.action_TerminosYCondiciones:
                Intent i = new Intent(this,CondicionesActivity.class);
                startActivity(i);
                return true;
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_LogOut:
                deleteFile("userYPass");
                Intent l = new Intent(this,LoginActivity.class);
                startActivity(l);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
