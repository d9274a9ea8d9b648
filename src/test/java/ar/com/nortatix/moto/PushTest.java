/*
 * Tests MyGcmListenerService on order pushes, and the new-order popup. Each test has session "7",
 * registration token "reg-7" and pending order "15" with no stops. push builds a message, starts
 * the service by hand and waits in esperarHilos for the app's threads to finish. The tests then
 * check broadcasts, started screens, notification 123, files and the receipts the server recorded.
 */
package ar.com.nortatix.moto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import ar.com.nortatix.servidor.ServidorMoto;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Pushes for a new and a withdrawn order, and the new-order popup. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends ConServidor {
    /**
     * Application context, where broadcasts and activities started outside an activity are
     * recorded.
     */
    private Application app;

    @Before
    public void conSesion() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Archivos.escribir("tokenid", "7\n");
        // The receipt the app sends must carry this token as regId.
        Archivos.escribir("googleToken", "reg-7");
        servidor.agregarPedido(pedido("15", "u-15", 0));
    }

    private void push(String tipoPush) throws Exception {
        // Each push names order "15" and uuid "u-15". In these tests tipoPush "1" is a new order
        // and "2" an order withdrawn.
        Intent mensaje = new Intent().putExtra("from", "000000000000").putExtra("tipoPush", tipoPush)
                .putExtra("pedidoId", "15").putExtra("uuid", "u-15").putExtra("informe", "Pedido en Calle0");
        Robolectric.buildService(MyGcmListenerService.class, mensaje).create().startCommand(0, 1);
        // The service does its work on its own threads, so the assertions must wait for them.
        esperarHilos();
    }

    private String abiertaA(Notification notificacion) {
        return shadowOf(notificacion.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    private Notification notificacion() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service posts its notification with id 123.
        return shadowOf(nm).getNotification(123);
    }

    private boolean difundido(String accion) {
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> accion.equals(i.getAction()));
    }

    @Test
    public void pedidoNuevoAvisaYLoMuestra() throws Exception {
        // An open MainActivity is the receiver for NUEVO PEDIDO. The loop drains the screens it
        // started so only the push's screens remain.
        Robolectric.buildActivity(MainActivity.class).setup();
        while (shadowOf(app).getNextStartedActivity() != null) { }
        push("1");
        assertTrue(difundido("NUEVO PEDIDO"));
        Set<String> abiertas = new HashSet<>();
        // Collects every screen the push started; their order is not checked.
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
            abiertas.add(i.getComponent().getClassName());
        }
        assertEquals(Set.of(DialogActivity.class.getName(), AceptacionActivity.class.getName()), abiertas);
        assertEquals("15", Archivos.leer("pedidoId"));
        assertEquals(AceptacionActivity.class.getName(), abiertaA(notificacion()));
        // The first receipt must hold the order id, the token and the informe text from the push.
        Map<String, String> recibo = servidor.recibos().get(0);
        assertEquals("15", recibo.get("pedidoId"));
        assertEquals("reg-7", recibo.get("regId"));
        assertEquals("Pedido en Calle0", recibo.get("informe"));
    }

    @Test
    public void pedidoYaMostradoNoAbreOtroPopup() throws Exception {
        // uuid "u-15" is already in mostrados, so no popup opens, though the order id is still
        // saved.
        Archivos.escribir("mostrados", ";u-15");
        push("1");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("15", Archivos.leer("pedidoId"));
    }

    @Test
    public void pedidoQueYaNoEstaPendienteNoSeAvisa() throws Exception {
        // Once the order is taken, the push must produce nothing: no screen, broadcast, file or
        // receipt.
        servidor.pedido("15").put("estado", ServidorMoto.TOMADO);
        push("1");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(difundido("NUEVO PEDIDO"));
        assertFalse(Archivos.existe("pedidoId"));
        assertTrue(servidor.recibos().isEmpty());
    }

    @Test
    public void pedidoDadoDeBajaCancelaElPedidoAbierto() throws Exception {
        Archivos.escribir("pedidoId", "15");
        ubicacionConocida(-34.61, -58.43);
        // The order screen is open and loaded, so it receives the BAJA PEDIDO broadcast sent by
        // the push.
        Robolectric.buildActivity(PedidoActivity.class).setup();
        correrTareas();
        push("2");
        assertTrue(difundido("BAJA PEDIDO"));
        // The push stores the cancellation, and the open screen shows the cancellation dialog.
        assertEquals("cancelado", Archivos.leer("cancelado"));
        // The withdrawal notification opens MainActivity rather than the order.
        assertEquals(MainActivity.class.getName(), abiertaA(notificacion()));
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Su pedido ha sido cancelado", shadowOf(dialogo).getMessage().toString());
    }

    @Test
    public void elPopupAbreLaOferta() {
        // The popup opens with no extras and its ver button leads to the offer screen and closes
        // the popup.
        DialogActivity popup = Robolectric.buildActivity(DialogActivity.class).setup().get();
        popup.findViewById(R.id.buttonVer).performClick();
        assertEquals(AceptacionActivity.class.getName(), shadowOf(popup).getNextStartedActivity().getComponent().getClassName());
        assertTrue(popup.isFinishing());
    }
}
