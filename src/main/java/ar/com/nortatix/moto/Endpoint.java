/*
 * Sends one JSON object to a fixed URL by HTTP POST and returns the whole reply parsed as a JSON
 * object. The URL is fixed at construction, so each instance talks to one endpoint, and push is
 * the only call.
 */
package ar.com.nortatix.moto;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Llamada al servidor: manda el JSON por POST y devuelve la respuesta entera como JSON.
 */
public class Endpoint {
    /**
     * Full address requested on every push; it is passed to new URL as given, so a malformed value
     * fails there with an IOException.
     */
    private final String url;

    public Endpoint(String url) {
        this.url = url;
    }

    /**
     * Blocks until the whole reply is read, so it must run off the main thread. A reply that is
     * empty or not a JSON object throws JSONException.
     */
    public JSONObject push(JSONObject jsonObject) throws IOException, JSONException {
        Log.i("App.Endpoint", "POST " + url);
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
        try {
            urlConnection.setDoOutput(true);
            // A chunk length of 0 lets HttpURLConnection pick its default chunk size, so the body
            // is streamed without a Content-Length.
            urlConnection.setChunkedStreamingMode(0);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            // Only reading is limited, to 15000 ms (15 s).
            urlConnection.setReadTimeout(15000);
            urlConnection.connect();
            OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
            out.write(jsonObject.toString().getBytes());
            out.flush();
            // For an HTTP error status getInputStream throws IOException, so only successful
            // replies reach the parser.
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Adding the newline back keeps line breaks inside the text; JSON parsing ignores
                // them as whitespace.
                sb.append(line + "\n");
            }
            reader.close();
            Log.d("App.Endpoint", "JSONObject " + sb);
            return new JSONObject(sb.toString());
        } finally {
            // Runs even when writing, reading or parsing throws, so the connection is released in
            // every case.
            urlConnection.disconnect();
        }
    }
}
