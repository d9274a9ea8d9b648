/*
 * Shows an order to the user and lets them accept or reject it. onCreate reads the order id from
 * the private file pedidoId, and pedidoInfoUsuario fetches that order from the server. Its result
 * fills the address, distance and price views, draws the stops on the Google map and stores their
 * coordinates in locationsGeneral. Accepting runs confirmacionTask, which on success opens
 * PedidoActivity with the fetched data and writes the confirmado file; rejecting or a failed fetch
 * deletes pedidoId and confirmado. Both tasks share the respuesta field, and a broadcast receiver
 * registered in onCreate and removed in onDestroy can close the screen.
 */
package ar.com.nortatix.moto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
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
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AceptacionActivity extends AppCompatActivity implements View.OnClickListener{
    ActionBar actionBar;
	Button btnAceptar;
	Button btnRechazar;
	/**
	 * Holds the last server reply, shared by both tasks: pedidoInfoUsuario stores the order JSON
	 * here, and confirmacionTask later overwrites it with the confirmation reply.
	 */
	JSONObject respuesta;
	TextView txtDistancia;
	TextView txtPrecio;
	/**
	 * Id read from the pedidoId file in onCreate and sent as a query parameter by both tasks.
	 */
	String pedidoId ="";
	String tag;
	TextView markerRojo;	//Marcador rojo de partida
	//Marcadores de looping del overview
	TextView markerInt1;
	TextView markerInt2;
	TextView markerInt3;
	TextView banderaLlegada;
	double latitudPartida;
	double longitudPartida;
	/**
	 * Order fields copied from the order JSON in pedidoInfoUsuario.onPostExecute; they stay null
	 * until that succeeds and are forwarded as extras to PedidoActivity.
	 */
	String calleEntrega;
	String numeroEntrega;
	String pisoEntrega;
	String callePartida;
	String numeroPartida;
	String pisoPartida;
	String precio;
    String nombre;
    String apellido;
	/**
	 * Zero means no known position; setUpMap adds the own-position marker only when both values
	 * are non-zero.
	 */
	double miLatitud = 0;
	double miLongitud= 0;
	/**
	 * Markers drawn for the route; cleared together with the map before each redraw.
	 */
	ArrayList<Marker> markers = new ArrayList<Marker>();
	/**
	 * Stop coordinates in the order they are added: intermediate stops first, then the last
	 * location (destination), then the first one (start). PedidoActivity receives this list as the
	 * "locations" extra.
	 */
	ArrayList<Location> locationsGeneral = new ArrayList<Location>();
	TextView txtDescripcionPartida;
	TextView txtDireccionPartida;
	TextView txtDescripcionEntrega;
	TextView txtDireccionEntrega;
    TextView txtDescripcionInt1;
    TextView txtDireccionInt1;
    TextView txtDescripcionInt2;
    TextView txtDireccionInt2;
    TextView txtDescripcionInt3;
    TextView txtDireccionInt3;
	String userId;
    private GoogleMap mMap;
    private BroadcastReceiver receiver; 	// Broadcast receiver para cerrar la activity cuando se recibe el broadcast "FINALIZAR ACTIVITY"
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aceptacion);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Tag used for this activity's log lines.
        tag = "AceptacionActivity";
        // Icon font applied to the marker and flag TextViews below.
        Typeface fontAwesome = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
		
		btnAceptar = (Button) findViewById(R.id.btnAceptar);
		btnRechazar = (Button) findViewById(R.id.btnRechazar);
		txtDistancia = (TextView) findViewById(R.id.txtDistancia);
		txtPrecio = (TextView) findViewById(R.id.txtPrecio);
		markerRojo = (TextView) findViewById(R.id.markerRojo);
		markerInt1 = (TextView) findViewById(R.id.markerInt1);
		markerInt2 = (TextView) findViewById(R.id.markerInt2);
		markerInt3 = (TextView) findViewById(R.id.markerInt3);
		banderaLlegada = (TextView) findViewById(R.id.banderaLlegada);
		txtDireccionEntrega = (TextView) findViewById(R.id.txtDireccionEntrega);
		txtDireccionPartida = (TextView) findViewById(R.id.txtDireccionPartida);
		txtDescripcionEntrega = (TextView) findViewById(R.id.txtDescripcionEntrega);
		txtDescripcionPartida = (TextView) findViewById(R.id.txtDescripcionPartida);
        txtDireccionInt1 = (TextView) findViewById(R.id.txtDireccionIntermedia1);
        txtDescripcionInt1 = (TextView) findViewById(R.id.txtDescripcionIntermedia1);
        txtDireccionInt2 = (TextView) findViewById(R.id.txtDireccionIntermedia2);
        txtDescripcionInt2 = (TextView) findViewById(R.id.txtDescripcionIntermedia2);
        txtDireccionInt3 = (TextView) findViewById(R.id.txtDireccionIntermedia3);
        txtDescripcionInt3 = (TextView) findViewById(R.id.txtDescripcionIntermedia3);
		
		btnAceptar.setOnClickListener(this);
		btnRechazar.setOnClickListener(this);
		
		// Last known position from the best available provider, used only to place the
		// own-position marker on the map.
		Location loc = getLatestLocation(getApplicationContext());
		// Sin posicion conocida se dejan las coordenadas en 0
		if (loc != null) {
			miLatitud = loc.getLatitude();
			miLongitud = loc.getLongitude();
		}
		
		//Chequeo de pedidoId en files
		try{
			// The first line of the file is the order id. An empty file makes readLine return
			// null, and the exception that follows takes the same catch path as a missing file.
			BufferedReader fis = new BufferedReader(new InputStreamReader(openFileInput("pedidoId")));
			pedidoId = fis.readLine();
			if (pedidoId.equals("")){
				Log.i(tag, "Pedido ID esta en blanco");
				Intent j = new Intent(AceptacionActivity.this, MainActivity.class);	//Vuelvo al MainActivity
				startActivity(j);
				// finish() does not return from onCreate, so the icons, the map and the receiver
				// below are still set up before the activity closes.
				finish();
			} else {
				Log.i(tag, "Pedido ID NO esta en blanco");
				// The task runs in the background; its onPostExecute runs on the main thread only
				// after onCreate returns, so mMap is already set by setUpMapIfNeeded further down.
				new pedidoInfoUsuario().execute();
			}
			fis.close();
		}catch(Exception e){
			Log.i(tag, "File \"pedidoId\" no existe");
			Intent j = new Intent(AceptacionActivity.this, MainActivity.class);	//Vuelvo al MainActivity
			startActivity(j);
			finish();
		}
		
		// Each marker TextView gets its text and then the icon font, so it is drawn as a glyph
		// instead of a plain character.
		markerRojo.setText("");
		markerRojo.setTypeface(fontAwesome);
		banderaLlegada.setText("");
		banderaLlegada.setTypeface(fontAwesome);
		markerInt1.setText("");
		markerInt1.setTypeface(fontAwesome);
		markerInt2.setText("");
		markerInt2.setTypeface(fontAwesome);
		markerInt3.setText("");
		markerInt3.setTypeface(fontAwesome);
		
		//Chequeo del estado del mapa para setearlo
		setUpMapIfNeeded();
		
		// The receiver is kept in a field so onDestroy can unregister it.
		setearBroadcasts();
	}
		
	/** USE for onClick BUTTON */
	@Override
    public void onClick(View v) {
			    	switch (v.getId()) {
						case R.id.btnAceptar:
							// Accepting sends the confirmation; the files are cleaned up or
							// written later in onPostExecute, depending on the reply.
							new confirmacionTask().execute();
					    	break;
						case R.id.btnRechazar:
							// Rejecting deletes both state files, so the order is dropped.
							deleteFile("confirmado");
							deleteFile("pedidoId");
							finish();
					    	break;
					    default:
							break;
				    }		    
	}
	
	@Override
	  public void onBackPressed() {
	   super.onBackPressed();
	  }
	
	@Override
	protected void onDestroy() {
		try{
			// unregisterReceiver throws when the receiver was never registered, for example if
			// registration in setearBroadcasts failed; the catch keeps onDestroy going.
			unregisterReceiver(receiver);
		}catch(Exception e){
			Log.d("DIEGO", "Corregir esto");
		}
		super.onDestroy();
	}
	   
    /** Nueva clase para mandar confirmacion de pedido */ 
    private class confirmacionTask extends AsyncTask<String, Void, Void>{
		@Override
		protected void onPreExecute() {
			//display toast here
		    Toast.makeText(getApplicationContext(), "Mandando confirmacion...", Toast.LENGTH_SHORT).show();
		}
    	
		@Override
		protected Void doInBackground(String... params) {			
			// Sin respuesta de la confirmacion no queda la del pedido
			respuesta = null;
			try {
				try {
					// The user id is the first line of the tokenid file. Read errors are ignored,
					// and userId keeps its earlier value.
					BufferedReader fis = new BufferedReader(new InputStreamReader(openFileInput("tokenid")));
					userId = fis.readLine();
					fis.close();
				} catch (Exception e) {
					
				}

		        JSONObject jsonObject = new JSONObject();
		        jsonObject.accumulate("user", "Tomas");
		        jsonObject.accumulate("type", "12345");
		        jsonObject.accumulate("token", "1234567");
	            // Order and user ids go in the query string; the result of Endpoint.push is stored
	            // as the reply that onPostExecute inspects.
	            URL url = new URL ("https://servidor.example:3000/confirmacion?pedidoId=" + pedidoId + "&userId=" + userId );
	            respuesta = new Endpoint(url.toString()).push(new JSONObject());				
	            Log.i("Torji.LocationService", "Mandando confirmacion con pedidoId: " + pedidoId + " y userId: " + userId);
		        return null;
			} catch (IOException e) {
		        // An IOException or JSONException leaves respuesta null, which onPostExecute
		        // reports as a connection error.
		        Log.e("Tomas", e.getMessage());
			} catch (JSONException e) {
				e.printStackTrace();
			} 
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			try {
				// Three outcomes: no reply, a reply whose "estado" is "Error", or any other reply,
				// which counts as accepted. A reply without "estado" throws JSONException, which
				// is only logged, and the screen stays open.
				if (respuesta == null) {
					Toast.makeText(getApplicationContext(), "No se ha podido contactar con el servidor", Toast.LENGTH_SHORT).show();
				} else if (respuesta.getString("estado").equals("Error")){
					Log.i(tag, "Ya fue confirmado");
					// The server's "informe" text is shown; then the user goes back to
					// MainActivity and both state files are deleted.
					Toast.makeText(getApplicationContext(), respuesta.getString("informe"), Toast.LENGTH_SHORT).show();
					Intent j = new Intent(AceptacionActivity.this, MainActivity.class);		//Vuelvo al MainActivity
					startActivity(j);
					deleteFile("pedidoId");
					deleteFile("confirmado");
					finish();	/** Finalizo la activity*/
				} else {
					//Abrimos la nueva activity de pedido
					Intent k = new Intent(AceptacionActivity.this, PedidoActivity.class);	
					k.putExtra("calleEntrega", calleEntrega);
					k.putExtra("numeroEntrega", numeroEntrega);
					k.putExtra("pisoEntrega", pisoEntrega);
	                k.putExtra("callePartida", callePartida);
					k.putExtra("numeroPartida", numeroPartida);
					k.putExtra("pisoPartida", pisoPartida);
	                k.putExtra("precio", precio);
	                k.putExtra("latitudPartida", latitudPartida);
	                k.putExtra("longitudPartida", longitudPartida);
	                k.putExtra("nombre", nombre);
	                k.putExtra("apellido", apellido);
					k.putExtra("pedidoId", pedidoId);
					// Location is Parcelable, so the stop list can travel as an extra.
					k.putParcelableArrayListExtra("locations", locationsGeneral);	//Arrays para marcadores del mapa (solo en la activity actual)
	                startActivity(k);   // Inicia la nueva Activity
	                // finish() only schedules the close, so the confirmado file below is still
	                // written.
	                finish();	/** Finalizo la activity*/
					
					// Creo file "confirmado" para indicar que ya aacepte el pedido
					try{
						// The file's content is empty; only its existence marks the order as
						// accepted.
						FileOutputStream fos = openFileOutput("confirmado", Context.MODE_PRIVATE);
						fos.write("".getBytes());
						fos.close();
						Log.i("FileOutputStream","Pude escribir en mensajesFile");
					} catch (Exception e){
						e.printStackTrace();
				    }	
					
				}
				Log.d("Se ejecuto Post", "Tomas");
		    } catch (JSONException e) {
				e.printStackTrace();
		    }

		}
    }
	    	
    /** Funcion Async para obtener la informacion del pedido */ 
    private class pedidoInfoUsuario extends AsyncTask<String, Void, Void>{
    	@Override
		protected void onPreExecute() {
		}
    	
		@Override
		protected Void doInBackground(String... params) {
			
			try {

		        JSONObject jsonObject = new JSONObject();
		        jsonObject.accumulate("user", "Tomas");
		        jsonObject.accumulate("type", "12345");
		        jsonObject.accumulate("token", "1234567");

	            URL url = new URL ("https://servidor.example:3000/pedido?pedidoId=" + pedidoId );

	            // Sends the same JSON body as confirmacionTask builds, but over a direct POST with
	            // the order id in the query string.
	            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
	            urlConnection.setDoOutput(true);
	            // Zero asks for the default chunk size, so the body is streamed without a known
	            // length.
	            urlConnection.setChunkedStreamingMode(0);
	            urlConnection.setRequestMethod("POST");
	            // Reads that wait longer than 15 seconds throw an IOException, which leaves
	            // respuesta unset.
	            urlConnection.setReadTimeout(15000);// Milliseconds
	            urlConnection.connect();
	            OutputStream out = new BufferedOutputStream( urlConnection.getOutputStream() );
	            out.write(jsonObject.toString().getBytes());
	            out.flush();
	            out.close();
	            
	            //obtener respuesta      
	    	    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
	    	    StringBuilder sb = new StringBuilder();
	    	    String line = null;
	    	    while ((line = reader.readLine()) != null)
	    	    {
	    	        // Lines are joined again with newlines; the JSON parser treats them as
	    	        // whitespace.
	    	        sb.append(line + "\n");
	    	    }
	    	    reader.close();

	    	  //cerrar conexion
	    		urlConnection.disconnect();
	    		String resultado = sb.toString();
	    		// A non-JSON body throws JSONException and leaves respuesta as it was before.
	    		respuesta = new JSONObject(resultado);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			return null;
		}
        
    	@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			/** OBTENGO DATOS DE JSON */
			if (respuesta == null){
				// With no order data the order is dropped: both state files are removed and the
				// user returns to MainActivity.
				deleteFile("confirmado");
				deleteFile("pedidoId");
				Intent l = new Intent (AceptacionActivity.this, MainActivity.class);
				startActivity(l);
				finish();
			} else{
				try {
					// direccionesFinales lists the start address first, the delivery address last,
					// and up to three intermediate stops at indexes 1 to 3. Example: 4 addresses
					// pass the >2 and >3 checks but not >4, so indexes 1 and 2 are shown, block 3
					// is hidden, and index 3 is the delivery address.
					int contadorFinales = respuesta.getJSONArray("direccionesFinales").length();
					/** IMPRIMO DIRECCIONES INTERMEDIAS */
                    if ( contadorFinales > 2 ) {
                        // Intermediate address text is street plus number, with the "piso" field
                        // as its description.
                        txtDireccionInt1.setText(((JSONObject) respuesta.getJSONArray("direccionesFinales").get(1)).getString("calle") + " " + ((JSONObject) respuesta.getJSONArray("direccionesFinales").get(1)).getString("numero"));
                        txtDescripcionInt1.setText(((JSONObject) respuesta.getJSONArray("direccionesFinales").get(1)).getString("piso"));
                        if ( contadorFinales > 3 ) {
                            txtDireccionInt2.setText(((JSONObject) respuesta.getJSONArray("direccionesFinales").get(2)).getString("calle") + " " + ((JSONObject) respuesta.getJSONArray("direccionesFinales").get(2)).getString("numero"));
                            txtDescripcionInt2.setText(((JSONObject) respuesta.getJSONArray("direccionesFinales").get(2)).getString("piso"));
                            if ( contadorFinales > 4 ) {
                                txtDireccionInt3.setText(((JSONObject) respuesta.getJSONArray("direccionesFinales").get(3)).getString("calle") + " " + ((JSONObject) respuesta.getJSONArray("direccionesFinales").get(3)).getString("numero"));
                                txtDescripcionInt3.setText(((JSONObject) respuesta.getJSONArray("direccionesFinales").get(3)).getString("piso"));
                            } else {
                                // Hides both the row container and its two TextViews.
                                LinearLayout layout = (LinearLayout) findViewById(R.id.intermedio3);
                                layout.setVisibility(View.GONE);    //Solo muestro 2 intermedias
                                txtDireccionInt3.setVisibility(View.GONE);
                                txtDescripcionInt3.setVisibility(View.GONE);
                            }
                        }else {
                            LinearLayout layout = (LinearLayout) findViewById(R.id.intermedio2);
                            layout.setVisibility(View.GONE);    //Solo muestro 1 intermedias
                            layout = (LinearLayout) findViewById(R.id.intermedio3);
                            layout.setVisibility(View.GONE);    //Solo muestro 1 intermedias
                            txtDireccionInt2.setVisibility(View.GONE);
                            txtDescripcionInt2.setVisibility(View.GONE);
                            txtDireccionInt3.setVisibility(View.GONE);
                            txtDescripcionInt3.setVisibility(View.GONE);
                        }
                    } else {    // Oculto todas las intermedias porque no hay
                        LinearLayout layout = (LinearLayout) findViewById(R.id.intermedio1);
                        layout.setVisibility(View.GONE);
                        layout = (LinearLayout) findViewById(R.id.intermedio2);
                        layout.setVisibility(View.GONE);
                        layout = (LinearLayout) findViewById(R.id.intermedio3);
                        layout.setVisibility(View.GONE);
                        txtDireccionInt1.setVisibility(View.GONE);
                        txtDescripcionInt1.setVisibility(View.GONE);
                        txtDireccionInt2.setVisibility(View.GONE);
                        txtDescripcionInt2.setVisibility(View.GONE);
                        txtDireccionInt3.setVisibility(View.GONE);
                        txtDescripcionInt3.setVisibility(View.GONE);
                    }

					/********* */
					txtDireccionPartida.setText(((JSONObject) respuesta.getJSONArray("direccionesFinales").get(0)).getString("calle") + " " + ((JSONObject) respuesta.getJSONArray("direccionesFinales").get(0)).getString("numero"));
					txtDescripcionPartida.setText(((JSONObject) respuesta.getJSONArray("direccionesFinales").get(0)).getString("piso"));
					txtDireccionEntrega.setText(((JSONObject) respuesta.getJSONArray("direccionesFinales").get(contadorFinales-1)).getString("calle") + " " + ((JSONObject) respuesta.getJSONArray("direccionesFinales").get(contadorFinales-1)).getString("numero"));
					txtDescripcionEntrega.setText(((JSONObject) respuesta.getJSONArray("direccionesFinales").get(contadorFinales-1)).getString("piso"));
					// Distance is shown as sent by the server.
					txtDistancia.setText(respuesta.getString("distancia"));
					// The screen shows the amount with a leading "$"; the copy passed to
					// PedidoActivity has it trailing. Example: importe "150" shows "$150" and
					// passes "150$".
					txtPrecio.setText("$" + respuesta.getString("importe"));					
					// These fields come from top-level keys, separate from the direccionesFinales
					// entries used for the views above.
					calleEntrega = respuesta.getString("calleEntrega");
					numeroEntrega = respuesta.getString("numeroEntrega");
					pisoEntrega = respuesta.getString("pisoEntrega");
					callePartida = respuesta.getString("callePartida");
					numeroPartida = respuesta.getString("numeroPartida");
					pisoPartida = respuesta.getString("pisoPartida");
					precio = respuesta.getString("importe");
					precio = precio + "$";
		            nombre = respuesta.getString("nombre");
		            apellido = respuesta.getString("apellido");
		            /********* */
					
					/** RUTA PARA MARCADORES */
					
					try {
						// The map and marker list are cleared before drawing, and setUpMap
						// re-centres the camera and adds the own-position marker again.
						mMap.clear();
                        markers.clear();
                        setUpMap();	// Vuelve a marcar mi posicion
						Double lat;
						Double lon;
						// The locations array uses the same layout as the addresses: first entry
						// start, last entry destination, entries in between intermediate stops.
						JSONArray locations = respuesta.getJSONArray("locations");
						
						int contador = 0;
						// Only the entries between the first and the last are walked here;
						// latitude and longitude arrive as strings and are parsed.
						for (int i = 1; i < locations.length()-1; i++){	
							lat = Double.parseDouble(locations.getJSONObject(i).getString("latitud"));
							lon = Double.parseDouble(locations.getJSONObject(i).getString("longitud"));
							
							// contador numbers the markers in drawing order and becomes each
							// marker's title.
							contador++;
							
							Location location = new Location("");
							location.setLatitude(lat);
							location.setLongitude(lon);

							locationsGeneral.add(location);
							
							// The pin icon depends on the stop index: i=1 uses pinmulti2, i=2
							// pinmulti3, i=3 pinmulti4. Stops at index 4 or higher are still added
							// to locationsGeneral but get no marker.
							switch (i) {
							case 0:
							{Marker marker = mMap.addMarker(new MarkerOptions()
							.position(new LatLng(lat, lon))
							.title(String.valueOf(contador))
							.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.ic_pinmulti1)));
							markers.add(marker);
							}
								break;
							case 1:
							{Marker marker = mMap.addMarker(new MarkerOptions()
								.position(new LatLng(lat, lon))
								.title(String.valueOf(contador))
								.icon(BitmapDescriptorFactory
										.fromResource(R.drawable.ic_pinmulti2)));
							markers.add(marker);
							}
							
								break;
							case 2:
							{Marker marker = mMap.addMarker(new MarkerOptions()
								.position(new LatLng(lat, lon))
								.title(String.valueOf(contador))
								.icon(BitmapDescriptorFactory
										.fromResource(R.drawable.ic_pinmulti3)));
							markers.add(marker);
							}
							
								break;
							case 3:
							{Marker marker = mMap.addMarker(new MarkerOptions()
								.position(new LatLng(lat, lon))
								.title(String.valueOf(contador))
								.icon(BitmapDescriptorFactory
										.fromResource(R.drawable.ic_pinmulti4)));
							markers.add(marker);
							}
							
								break;
							default:
								break;
							}
						}									
						// The destination is drawn after the intermediate stops with the arrival
						// flag icon. Example: with 5 locations the stops get titles 1 to 3, the
						// destination 4 and the start 5.
						lat = Double.parseDouble(locations.getJSONObject( locations.length() - 1 ).getString("latitud"));
						lon = Double.parseDouble(locations.getJSONObject( locations.length() - 1 ).getString("longitud"));
						contador++;
						Location location = new Location("");
						location.setLatitude(lat);
						location.setLongitude(lon);
						locationsGeneral.add(location);
						{
						Marker marker = mMap.addMarker(new MarkerOptions()
						.position(new LatLng(lat, lon))
						.title(String.valueOf(contador))
						.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.ic_bandera_llegada)));		
						markers.add(marker);
						}
						
						// The start point is added last, to the list and the map.
						lat = Double.parseDouble(locations.getJSONObject(0).getString("latitud"));
						lon = Double.parseDouble(locations.getJSONObject(0).getString("longitud"));
						contador++;
						Location locationPartida = new Location("");
						locationPartida.setLatitude(lat);
						locationPartida.setLongitude(lon);
						locationsGeneral.add(locationPartida);
						{
						Marker marker = mMap.addMarker(new MarkerOptions()
						.position(new LatLng(lat, lon))
						.title(String.valueOf(contador))
						.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.ic_pinmulti1)));		
						markers.add(marker);
						}						
						
							
					} catch (Exception e) { }
					/** RUTA PARA MARCADORES */
					
				} catch (JSONException e) {
					
					// Missing keys in the order JSON drop the order: both files are deleted and
					// the screen closes, without opening MainActivity.
					e.printStackTrace();
		            deleteFile("confirmado");
		            deleteFile("pedidoId");
					finish();
		            
		        	}
			}
		}
    }
    
	/** USE for setUpMap */
    private void setUpMap() {
    	//Posicionar mapa
   	 	CameraPosition camPos = new CameraPosition.Builder()
	       .zoom(Float.parseFloat("11.6"))
	       .target(new LatLng(-34.607735, -58.445711))
	       .build();
   	    CameraUpdate camUpdate = CameraUpdateFactory.newCameraPosition(camPos);
   	 
       mMap.moveCamera(camUpdate);
       
       // Both coordinates must be non-zero, so a position with either value exactly 0 also gets no
       // marker.
       if (miLatitud != 0 && miLongitud!= 0){
    	   mMap.addMarker(new MarkerOptions().position(new LatLng(miLatitud, miLongitud)).title("Mi posicion")
      			.icon(BitmapDescriptorFactory
      					.fromResource(R.drawable.ic_marker_persona)));   	   
       }
    }
    
	/** USE for setupMap */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                    .getMap();
            setUpMap();
        }
    }
    
    /** Obtengo la mejor posicion reciente desde GPS o WiFi */
    private static Location getLatest(Location gps, Location network) {
        if(gps == null) {
            return network;
        } else if(network == null) {
            return gps;
        } else  if(gps.getTime() >= network.getTime()) {
            return gps;
        } else {
            return network;
        }
    }

    /**
     * Starts from the last fix of the best enabled fine-accuracy provider, then compares it in
     * turn with the GPS, network and passive last fixes and keeps the newest. Returns null when no
     * provider has a fix.
     */
    public static Location getLatestLocation(Context context) {
    	// Acquire a reference to the system Location Manager
    	LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
 
    		// Available criteria
    	Criteria criteria = new Criteria();
    	criteria.setAccuracy(Criteria.ACCURACY_FINE);
    	// The true argument limits the choice to enabled providers, and the result can be null.
    	String provider = locationManager.getBestProvider(criteria, true);
    	Location location = provider != null ? locationManager.getLastKnownLocation(provider) : null;
    	location = getLatest( location, locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));		
    	location = getLatest( location, locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
    	location = getLatest( location, locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER));
    	return location;
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_aceptacion, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean resultado;
        switch (item.getItemId()) {
            // The up arrow just closes this screen.
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_FAQ:
			Intent i = new Intent(AceptacionActivity.this, FAQActivity.class);
			startActivity(i);
			resultado = true;
            break;
			case R.id.action_TerminosYCondiciones:
			Intent j = new Intent(AceptacionActivity.this, CondicionesActivity.class);
			startActivity(j);
			resultado = true;
            break;
			case R.id.action_LogOut:
            // Logging out deletes the userYPass file and opens LoginActivity; this screen is not
            // finished.
            deleteFile("userYPass");
			Intent l = new Intent(AceptacionActivity.this, LoginActivity.class);
			startActivity(l);
			resultado = true;
            break;
		default:
            // Items not handled here go to the default handling.
            resultado = super.onOptionsItemSelected(item);
            break;
        }
		return resultado;
	}
	
    /**
     * Builds a receiver that calls finish() when it gets an intent with action "FINALIZAR
     * ACTIVITY", then registers it. The action is checked again inside onReceive, and registration
     * errors are only logged.
     */
    private void setearBroadcasts(){
		IntentFilter filter1 = new IntentFilter();
		filter1.addAction("FINALIZAR ACTIVITY");
		receiver = new BroadcastReceiver() {						
			@Override
		  	public void onReceive(Context context, Intent intent) {
				if (intent.getAction() != null) {
					if (intent.getAction().equals("FINALIZAR ACTIVITY")){
						finish();
					}
				}
			}
		};
		
		try{
			registerReceiver(receiver, filter1);
		}catch(Exception e){
			Log.d("DIEGO", "Corregir esto");
		}
	}
}
