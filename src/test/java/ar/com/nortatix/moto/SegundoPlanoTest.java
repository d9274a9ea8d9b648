/*
 * Drives LocationService, the boot path and MyInstanceIDListenerService under Robolectric, then
 * checks notifications, files, started activities and services, and what the server stored for the
 * rider. Before each test, conSesion writes user id 7 into tokenid and adds order 15, uuid u-15,
 * to the server. iniciarServicio creates and starts the service. reportar then feeds one GPS fix
 * through the shadow LocationManager. Intervals are read back from the requests the service made
 * to that manager, so they show what the system was asked for.
 */
package ar.com.nortatix.moto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.iid.InstanceID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Position tracking, the boot receiver and the token refresh. */
@RunWith(RobolectricTestRunner.class)
public class SegundoPlanoTest extends ConServidor {
    private Application app;

    @Before
    public void conSesion() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The service reports as this user: the tests below find the position under
        // servidor.moto("7"). sinUsuarioElServicioNoQuedaCorriendo deletes this file to run
        // without a session.
        Archivos.escribir("tokenid", "7\n");
        servidor.agregarPedido(pedido("15", "u-15", 0));
    }

    private ServiceController<LocationService> iniciarServicio() throws Exception {
        // Flags 0 and startId 1 are what a first start by the system would pass.
        ServiceController<LocationService> servicio = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        esperarHilos();
        return servicio;
    }

    private void reportar(double latitud, double longitud) throws Exception {
        // Moves the main looper's clock five minutes ahead and runs whatever falls due, so
        // anything the service posted or delayed has run before the fix arrives. Five minutes is
        // longer than any interval these tests set (two minutes at most).
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(5));
        Location posicion = new Location(LocationManager.GPS_PROVIDER);
        posicion.setLatitude(latitud);
        posicion.setLongitude(longitud);
        posicion.setTime(System.currentTimeMillis());
        posicion.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(gestorDeUbicacion()).simulateLocation(posicion);
        esperarHilos();
    }

    private long intervaloPedido() {
        // get(0) throws if the service has requested no updates. The fused stub reuses one
        // delegate per listener, so a repeated request replaces the earlier one rather than adding
        // a second.
        return shadowOf(gestorDeUbicacion()).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis();
    }

    @Test
    public void laPosicionLlegaAlServidorYTraeElPedido() throws Exception {
        iniciarServicio();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 200 is checked right after the start and id 123 after the order arrives, so each id
        // ties to one of those two events.
        assertNotNull(shadowOf(nm).getNotification(200));
        // The stub InstanceID keeps one token in preferences and returns it on every call, so this
        // matches what the service stored.
        String token = InstanceID.getInstance(app).getToken("", "GCM", null);
        assertEquals(token, Archivos.leer("googleToken"));

        reportar(-34.6, -58.4);
        // The server keeps the query values as text, so the latitude is compared as the string
        // "-34.6".
        assertEquals("-34.6", servidor.moto("7").getString("latitud"));
        assertEquals(token, servidor.moto("7").getString("regId"));
        assertEquals("15", Archivos.leer("pedidoId"));
        assertTrue(Archivos.leer("mostrados").contains("u-15"));
        assertEquals(DialogActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(shadowOf(nm).getNotification(123));
    }

    @Test
    public void unIntervaloNuevoSePideYElMismoPedidoNoSeMuestraDosVeces() throws Exception {
        iniciarServicio();
        reportar(-34.6, -58.4);
        // Before the interval changes, the request still holds 1000 ms, the same value the boot
        // test finds in the interval extra.
        assertEquals(1000, intervaloPedido());
        // Drains every activity started so far, so the null check at the end sees only what the
        // second report started.
        while (shadowOf(app).getNextStartedActivity() != null) { }

        // Two minutes should reach the location request as 2 * 60 * 1000 = 120000 ms.
        servidor.setIntervalo("2");
        reportar(-34.7, -58.5);
        assertEquals("-34.7", servidor.moto("7").getString("latitud"));
        assertEquals(2 * 60 * 1000, intervaloPedido());
        // The server answers again with order 15, so null here shows the service does not show an
        // order already recorded in mostrados.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void pararServicioDetieneElSeguimiento() throws Exception {
        LocationService servicio = iniciarServicio().get();
        assertFalse(shadowOf(gestorDeUbicacion()).getLocationUpdateListeners().isEmpty());
        // One broadcast must both stop the service and unregister its listener; both are asserted
        // below.
        app.sendBroadcast(new Intent("PARAR_SERVICIO"));
        esperarHilos();
        assertTrue(shadowOf(servicio).isStoppedBySelf());
        assertTrue(shadowOf(gestorDeUbicacion()).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void sinUsuarioElServicioNoQuedaCorriendo() throws Exception {
        // Without tokenid there is no user id, so the service must stop itself and leave no
        // listener registered.
        app.deleteFile("tokenid");
        LocationService servicio = iniciarServicio().get();
        assertTrue(shadowOf(servicio).isStoppedBySelf());
        assertTrue(shadowOf(gestorDeUbicacion()).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void alEncenderArrancaElServicio() {
        // setPackage limits the boot broadcast to this app's receivers.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        // The receiver runs on the main looper, so it has to be idled before the started service
        // can be looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent servicio = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), servicio.getComponent().getClassName());
        // Default 0 makes a missing extra fail the assertion instead of matching.
        assertEquals(1000L, servicio.getLongExtra("interval", 0));
    }

    @Test
    public void tokenNuevoArrancaElServicio() {
        // The stub listener service calls onTokenRefresh straight from onStartCommand, so the
        // service it starts is visible without idling.
        Robolectric.buildService(MyInstanceIDListenerService.class).create().startCommand(0, 1);
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
