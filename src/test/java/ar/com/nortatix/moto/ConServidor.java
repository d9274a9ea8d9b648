/*
 * Base class for tests that need the app's server. Before each test it starts a ServidorMoto on
 * port 3000 with moto "ana"/"clave"/"7", and routes every AsyncTask to a paused executor so
 * background work runs only when correrTareas is called. After each test it stops both. The static
 * helpers wait for app threads, read the last started screen, set a known position and build order
 * JSON in the shape the server holds.
 */
package ar.com.nortatix.moto;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import ar.com.nortatix.servidor.ServidorMoto;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Starts the backend stand-in on port 3000 of this machine and runs the app's AsyncTasks on demand. */
public abstract class ConServidor {
    /**
     * Created fresh before each test, so orders and motos added in one test never reach another.
     */
    ServidorMoto servidor;
    /**
     * Holds AsyncTask work until correrTareas runs it; shut down after each test.
     */
    private PausedExecutorService tareas;

    @Before
    public void iniciarServidor() throws Exception {
        // Port 3000 must be the port the app's endpoint URLs point at, or the tests reach no
        // server.
        servidor = new ServidorMoto(3000);
        servidor.iniciar();
        // User "ana" with password "clave" gets id "7", the value subclasses write to tokenid.
        servidor.agregarMoto("ana", "clave", "7");
        tareas = new PausedExecutorService();
        // Replaces the AsyncTask executor, so executing a task only queues it and nothing runs in
        // the background by itself.
        ShadowPausedAsyncTask.overrideExecutor(tareas);
    }

    @After
    public void detenerServidor() {
        servidor.detener();
        // shutdownNow drops tasks that never ran, so none reach the next test.
        tareas.shutdownNow();
    }

    /** Runs the queued background work, then the main looper, until nothing is left. */
    void correrTareas() {
        // A task's result is delivered on the main looper and may start more tasks, so the loop
        // repeats until a round runs none. The last idle then delivers what the final round
        // posted.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (tareas.runAll() > 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the app's own background threads (services, Play services stand-in) have ended. */
    static void esperarHilos() throws InterruptedException {
        // Gives up after 10000 ms (10 s) rather than hanging the test run.
        long limite = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            // Idling the main looper before and after the wait lets threads that post to it
            // finish, or start new ones that the outer loop then waits for.
            while (hilosDeLaApp()) {
                if (System.currentTimeMillis() > limite) {
                    throw new AssertionError("the app's threads did not end");
                }
                Thread.sleep(20);
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (hilosDeLaApp());
    }

    private static boolean hilosDeLaApp() {
        // Matches threads by the class name prefix of the app or of com.google.android.gms, so
        // plain java.lang.Thread instances are never counted.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(h -> h.isAlive()
                && (h.getClass().getName().startsWith("ar.com.nortatix.moto.")
                || h.getClass().getName().startsWith("com.google.android.gms.")));
    }

    /** The screen that the activity opened last. */
    static String abiertaPor(android.app.Activity a) {
        // Takes the next started intent off the queue, so a second call sees the following one;
        // with none queued it throws NullPointerException.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    /** The device's last known position. */
    static void ubicacionConocida(double latitud, double longitud) {
        Location aqui = new Location(LocationManager.GPS_PROVIDER);
        aqui.setLatitude(latitud);
        aqui.setLongitude(longitud);
        // The current time is set so the fix counts as recent.
        aqui.setTime(System.currentTimeMillis());
        shadowOf(gestorDeUbicacion()).setLastKnownLocation(LocationManager.GPS_PROVIDER, aqui);
    }

    static LocationManager gestorDeUbicacion() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** A pending order with the given number of stops between start and end. */
    static JSONObject pedido(String pedidoId, String uuid, int paradas) throws Exception {
        JSONArray direcciones = new JSONArray();
        JSONArray locations = new JSONArray();
        // Loops paradas + 2 times, for start, stops and end. For paradas 1 it makes Calle0 to
        // Calle2, numbers 100 to 102 and latitudes -34.60, -34.61, -34.62.
        for (int i = 0; i < paradas + 2; i++) {
            direcciones.put(new JSONObject().put("calle", "Calle" + i).put("numero", String.valueOf(100 + i))
                    .put("piso", "Piso " + i));
            locations.put(new JSONObject().put("latitud", String.valueOf(-34.60 - i / 100.0))
                    .put("longitud", String.valueOf(-58.40 - i / 100.0)));
        }
        // The delivery fields repeat the last address: paradas 2 gives calleEntrega "Calle3",
        // numeroEntrega "103" and pisoEntrega "Piso 3". The start always repeats Calle0 100.
        return new JSONObject().put("pedidoId", pedidoId).put("uuid", uuid).put("estado", ServidorMoto.PENDIENTE)
                .put("direccionesFinales", direcciones).put("locations", locations)
                .put("distancia", "3 km").put("importe", "250").put("nombre", "Juan").put("apellido", "Perez")
                .put("telefono", "1145678900")
                .put("callePartida", "Calle0").put("numeroPartida", "100").put("pisoPartida", "Piso 0")
                .put("calleEntrega", "Calle" + (paradas + 1)).put("numeroEntrega", String.valueOf(101 + paradas))
                .put("pisoEntrega", "Piso " + (paradas + 1));
    }
}
