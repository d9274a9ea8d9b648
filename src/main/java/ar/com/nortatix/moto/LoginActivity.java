/*
 * Login screen that sends the typed username and password to the server's login path. On success,
 * it saves them and the returned user id to private files and opens MainActivity. Saved
 * credentials are loaded into the fields when the screen opens. The background step reads the
 * usuario and contrasena fields, so onClick must set them before starting the task. Failure
 * messages reach the main thread through the task's textAMostrar field.
 */
package ar.com.nortatix.moto;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    ActionBar actionBar;
    Button btnLoginIngresar;
    String usuario = "";
    String contrasena = "";
    /**
     * Set from the login reply and written to tokenid, where LocationService reads it.
     */
    String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        btnLoginIngresar = (Button) findViewById( R.id.btnLoginIngresar );
        btnLoginIngresar.setOnClickListener(this);

        try{
            // userYPass holds the username on its first line and the password on its second. If
            // the file is absent, the read throws, the error is logged and the fields stay empty.
            BufferedReader fis = new BufferedReader(new InputStreamReader(openFileInput ("userYPass")));
            usuario = fis.readLine();
            contrasena = fis.readLine();
            fis.close();
            EditText txtUsuario = (EditText) findViewById( R.id.txtUsuario );
            txtUsuario.setText(usuario);
            EditText txtContrasena = (EditText) findViewById( R.id.txtContrasena );
            txtContrasena.setText(contrasena);
        }catch(Exception e){
            Log.e( "RegistroActivity", e.getMessage());
        }
    }
    @Override
    public void onClick(View v) {

        switch(v.getId()) {
            case R.id.btnLoginIngresar:
                EditText txtUsuario = (EditText) findViewById( R.id.txtUsuario );
                usuario = txtUsuario.getText().toString();
                EditText txtContrasena = (EditText) findViewById( R.id.txtContrasena );
                contrasena = txtContrasena.getText().toString();
                // A new task is created on each click, because an AsyncTask instance can run only
                // once.
                new confirmacionRegistroTask().execute();
                break;
        }
    }
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_login, menu);
        return true;
    }
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch(item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                break;
            case R.id.action_FAQ:
                Intent i = new Intent(this, FAQActivity.class);
                startActivity(i);
                break;
            case R.id.action_TerminosYCondiciones:
                Intent j = new Intent(this, CondicionesActivity.class);
                startActivity(j);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
    private class confirmacionRegistroTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Shown for any failure that is not one of the two server-reported errors, such as an
         * exception.
         */
        private String textAMostrar = "No se ha podido contactar con el servidor";

        @Override
        protected void onPreExecute() {
            Toast toast1 = Toast.makeText(getApplicationContext(),
                    "Pidiendo confirmacion de registro", Toast.LENGTH_SHORT);
            toast1.show();
        }
        @Override
        protected Boolean doInBackground(String... params) {
            try {
                Log.i("App.LocationService", "Iniciando servicio redya");
                // Only the username goes in the query, URL-encoded as UTF-8, so "a b@x" becomes
                // "a+b%40x". The password travels in the JSON body.
                final URL serverUrl = new URL(Constantes.SERVIDOR_URL+"login?usuario="+URLEncoder.encode(usuario, "UTF-8"));
                JSONObject respuesta = new Endpoint( serverUrl.toString() ).push( new JSONObject().put("contrasena", contrasena) );
                // A reply without estado makes getString throw JSONException. That lands in the
                // catch below and returns false with the default message.
                String estado = respuesta.getString("estado");
                if( estado.equals("Error") ){
                    textAMostrar = "El Correo ingresado es incorrecto o no esta registrado";
                    return false;
                }
                else if( estado.equals("ContrasenaError") ){
                    textAMostrar = "Por favor verifique su contraseña";
                    return false;
                }
                // Any other estado counts as success and must come with userId. Without it, the
                // JSONException path reports failure before anything is saved.
                userId = respuesta.getString("userId");
                Log.i("App.LocationService", "Obtenido usuario id: " + userId );
                // One value per line, matching how onCreate reads them back.
                FileOutputStream fosUser = openFileOutput("userYPass", MODE_PRIVATE);
                fosUser.write((usuario+"\n").getBytes());
                fosUser.write((contrasena+"\n").getBytes());
                fosUser.close();
                try {
                    // If writing tokenid fails, the login still reports success.
                    FileOutputStream fos = openFileOutput("tokenid", MODE_PRIVATE);
                    fos.write((userId + "\n").getBytes());
                    fos.close();
                }
                catch( Exception r){
                }
                return true;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            Log.d("Se ejecuto Post", "Lucas");
            if(result){
                Toast toast1 = Toast.makeText(getApplicationContext(),
                        "Registrado correctamente", Toast.LENGTH_SHORT);
                toast1.show();
                finish();
                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                startActivity(intent);
            }
            else{
                Toast toast1 = Toast.makeText(getApplicationContext(),
                        textAMostrar, Toast.LENGTH_SHORT);
                toast1.show();
            }

        }
    }
}
