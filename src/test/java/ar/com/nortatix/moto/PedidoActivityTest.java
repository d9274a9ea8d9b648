/*
 * Tests PedidoActivity for an order already taken by moto "7". Before each test the server holds
 * order "15" with one stop in state TOMADO, and the files record the session, order and
 * confirmation. A known position lets the map draw. abrir loads the order through correrTareas.
 * confirmar clicks an action, accepts its dialog and runs the state change, and the tests check
 * the server's state, files, buttons, toasts and the screen left open.
 */
package ar.com.nortatix.moto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;

import ar.com.nortatix.servidor.ServidorMoto;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The order in progress, at the door, delivered, cancelled, and the call to the customer. */
@RunWith(RobolectricTestRunner.class)
public class PedidoActivityTest extends ConServidor {

    @Before
    public void conPedidoConfirmado() throws Exception {
        // One stop gives three addresses: Calle0 start, Calle1 stop and Calle2 delivery.
        servidor.agregarPedido(pedido("15", "u-15", 1).put("estado", ServidorMoto.TOMADO));
        Archivos.escribir("tokenid", "7\n");
        Archivos.escribir("pedidoId", "15");
        // An empty confirmado file marks the order as accepted; only its existence is checked.
        Archivos.escribir("confirmado", "");
        // The position is set before the activity opens so the map can use it.
        ubicacionConocida(-34.61, -58.43);
    }

    private PedidoActivity abrir() {
        PedidoActivity pedido = Robolectric.buildActivity(PedidoActivity.class).setup().get();
        correrTareas();
        return pedido;
    }

    private void confirmar(View boton) {
        boton.performClick();
        // Each action asks first; only the positive button starts the server call.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        correrTareas();
    }

    @Test
    public void muestraElPedidoEnCurso() {
        PedidoActivity pedido = abrir();
        assertEquals("Calle0 100", pedido.txtDireccionPartida.getText().toString());
        assertEquals("Calle1 101", pedido.txtDireccionInt1.getText().toString());
        // With a single stop the second stop row is hidden.
        assertEquals(View.GONE, pedido.findViewById(R.id.linearInt2).getVisibility());
        assertEquals("Calle2 102", pedido.txtDireccionEntrega.getText().toString());
        assertEquals("$250", pedido.txtPrecio.getText().toString());
        assertEquals("Juan Perez", pedido.txtNombre.getText().toString());
        assertEquals(View.VISIBLE, pedido.imgTelefono.getVisibility());
        // Markers must exist once the order and position are loaded.
        assertFalse(pedido.markers.isEmpty());
        // Opening the order broadcasts FINALIZAR ACTIVITY, one of the actions MainActivity
        // registers a receiver for.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "FINALIZAR ACTIVITY".equals(i.getAction())));
    }

    @Test
    public void sinPosicionConocidaMuestraElPedido() {
        // With no known position the order must still load and show its data.
        shadowOf(gestorDeUbicacion()).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        PedidoActivity pedido = abrir();
        assertEquals("Juan Perez", pedido.txtNombre.getText().toString());
    }

    @Test
    public void sinRespuestaDelPedidoAvisaYLoConserva() {
        // Removing the order before opening makes the fetch fail; the id is kept and the screen
        // stays open.
        servidor.quitarPedido("15");
        PedidoActivity pedido = abrir();
        assertEquals("No se ha podido contactar con el servidor", ShadowToast.getTextOfLatestToast());
        assertTrue(Archivos.existe("pedidoId"));
        assertFalse(pedido.isFinishing());
    }

    @Test
    public void alCerrarseSueltaElReceptorDeBaja() {
        // Destroy must unregister the BAJA PEDIDO receiver.
        Robolectric.buildActivity(PedidoActivity.class).setup().destroy();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent("BAJA PEDIDO")));
    }

    @Test
    public void pedidoCanceladoVuelveAlPrincipal() throws Exception {
        // A cancelado file present at opening makes the screen show the cancellation dialog.
        Archivos.escribir("cancelado", "cancelado");
        PedidoActivity pedido = abrir();
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Su pedido ha sido cancelado", shadowOf(dialogo).getMessage().toString());
        // The cancellation dialog is closed with its neutral button, which clears the files and
        // goes back.
        dialogo.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        correrTareas();
        assertFalse(Archivos.existe("pedidoId"));
        assertFalse(Archivos.existe("cancelado"));
        assertEquals(MainActivity.class.getName(), abiertaPor(pedido));
    }

    @Test
    public void enLaPuertaDejaSoloEntregado() throws Exception {
        PedidoActivity pedido = abrir();
        confirmar(pedido.btnAfuera);
        // The server must store state "7" for the at-the-door step.
        assertEquals("7", servidor.pedido("15").getString("estado"));
        assertTrue(Archivos.existe("puerta"));
        // After that step the at-the-door and cancel buttons are hidden and only the delivered
        // button stays.
        assertEquals(View.GONE, pedido.btnAfuera.getVisibility());
        assertEquals(View.GONE, pedido.btnCancelar.getVisibility());
        assertEquals(View.VISIBLE, pedido.btnEntregado.getVisibility());
    }

    @Test
    public void cambioDeEstadoRechazado() {
        PedidoActivity pedido = abrir();
        // Removing the order after it loaded makes only the state change fail, so nothing on
        // screen or disk changes.
        servidor.quitarPedido("15");
        confirmar(pedido.btnAfuera);
        assertEquals("Ha sucedido un error intentando contactar con el servidor", ShadowToast.getTextOfLatestToast());
        assertFalse(Archivos.existe("puerta"));
        assertEquals(View.VISIBLE, pedido.btnAfuera.getVisibility());
    }

    @Test
    public void entregadoTerminaElPedido() throws Exception {
        // A puerta file at opening shows the delivered button without a new server call.
        Archivos.escribir("puerta", "puerta");
        PedidoActivity pedido = abrir();
        assertEquals(View.VISIBLE, pedido.btnEntregado.getVisibility());
        confirmar(pedido.btnEntregado);
        // Delivery stores state "4" and clears every order file.
        assertEquals("4", servidor.pedido("15").getString("estado"));
        assertFalse(Archivos.existe("pedidoId"));
        assertFalse(Archivos.existe("confirmado"));
        assertFalse(Archivos.existe("puerta"));
        assertEquals(MainActivity.class.getName(), abiertaPor(pedido));
    }

    @Test
    public void cancelarDaDeBajaElPedido() throws Exception {
        PedidoActivity pedido = abrir();
        confirmar(pedido.btnCancelar);
        assertEquals(ServidorMoto.CANCELADO, servidor.pedido("15").getString("estado"));
        assertFalse(Archivos.existe("pedidoId"));
        assertFalse(Archivos.existe("confirmado"));
        assertEquals(MainActivity.class.getName(), abiertaPor(pedido));
    }

    @Test
    public void bajaRechazadaConservaElPedido() {
        PedidoActivity pedido = abrir();
        servidor.quitarPedido("15");
        confirmar(pedido.btnCancelar);
        // The refusal message has the missing order's id in it, and the order stays open on the
        // device.
        assertEquals("El pedido 15 no existe", ShadowToast.getTextOfLatestToast());
        assertTrue(Archivos.existe("pedidoId"));
        assertTrue(Archivos.existe("confirmado"));
        assertFalse(pedido.isFinishing());
    }

    @Test
    public void llamaAlCliente() {
        PedidoActivity pedido = abrir();
        pedido.imgTelefono.performClick();
        Intent llamada = shadowOf(pedido).getNextStartedActivity();
        // Other intents may be queued first, so the queue is read until the ACTION_CALL intent.
        while (!Intent.ACTION_CALL.equals(llamada.getAction())) {
            llamada = shadowOf(pedido).getNextStartedActivity();
        }
        assertTrue(llamada.getDataString().endsWith("1145678900"));
    }
}
