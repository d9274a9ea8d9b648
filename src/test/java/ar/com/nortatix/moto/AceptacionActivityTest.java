/*
 * Tests the order offer screen against the local ServidorMoto on port 3000. Each test has session
 * id "7" and order "15" with two stops on the server, then opens AceptacionActivity through the
 * pedidoId file and runs its background fetch with correrTareas. The tests check what the screen
 * shows and what accepting or rejecting leaves behind: files, the server's order state, the next
 * screen and the toast.
 */
package ar.com.nortatix.moto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import ar.com.nortatix.servidor.ServidorMoto;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The order offer, accepting it and rejecting it. */
@RunWith(RobolectricTestRunner.class)
public class AceptacionActivityTest extends ConServidor {

    @Before
    public void conPedido() throws Exception {
        // The trailing newline matches what the app stores; Archivos.leer drops it. Id "7" is the
        // moto registered by ConServidor, which the accept test later finds as the order's userId.
        Archivos.escribir("tokenid", "7\n");
        // Two stops give four addresses (Calle0 to Calle3) and four locations.
        servidor.agregarPedido(pedido("15", "u-15", 2));
    }

    private AceptacionActivity abrir() throws Exception {
        // The screen finds the order only through this file; without it, setup redirects at once,
        // as the next test shows.
        Archivos.escribir("pedidoId", "15");
        AceptacionActivity oferta = Robolectric.buildActivity(AceptacionActivity.class).setup().get();
        correrTareas();
        return oferta;
    }

    @Test
    public void muestraLaOferta() throws Exception {
        AceptacionActivity oferta = abrir();
        assertEquals("Calle0 100", oferta.txtDireccionPartida.getText().toString());
        assertEquals("Calle1 101", oferta.txtDireccionInt1.getText().toString());
        // The second stop is checked by its piso text ("Piso 2") and not by its address.
        assertEquals("Piso 2", oferta.txtDescripcionInt2.getText().toString());
        // The order has only two stops, so the third stop row is hidden.
        assertEquals(View.GONE, oferta.findViewById(R.id.intermedio3).getVisibility());
        assertEquals("Calle3 103", oferta.txtDireccionEntrega.getText().toString());
        assertEquals("3 km", oferta.txtDistancia.getText().toString());
        assertEquals("$250", oferta.txtPrecio.getText().toString());
        // One marker per location: start, two stops and end make 4.
        assertEquals(4, oferta.markers.size());
    }

    @Test
    public void sinPedidoVuelveAlPrincipal() {
        // No pedidoId file exists, so the redirect to MainActivity happens inside setup without
        // running any task.
        AceptacionActivity oferta = Robolectric.buildActivity(AceptacionActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), abiertaPor(oferta));
        assertTrue(oferta.isFinishing());
    }

    @Test
    public void sinRespuestaBorraElPedido() throws Exception {
        // Order 99 is not on the server, so the fetch gets no usable reply and the stored id is
        // deleted.
        Archivos.escribir("pedidoId", "99");
        AceptacionActivity oferta = Robolectric.buildActivity(AceptacionActivity.class).setup().get();
        correrTareas();
        assertFalse(Archivos.existe("pedidoId"));
        assertEquals(MainActivity.class.getName(), abiertaPor(oferta));
    }

    @Test
    public void aceptarAbreElPedido() throws Exception {
        AceptacionActivity oferta = abrir();
        oferta.btnAceptar.performClick();
        correrTareas();
        Intent pedido = shadowOf(oferta).getNextStartedActivity();
        assertEquals(PedidoActivity.class.getName(), pedido.getComponent().getClassName());
        assertEquals("15", pedido.getStringExtra("pedidoId"));
        assertEquals("Calle3", pedido.getStringExtra("calleEntrega"));
        // The price extra has the form "250$", while the screen shows "$250".
        assertEquals("250$", pedido.getStringExtra("precio"));
        assertEquals(4, pedido.getParcelableArrayListExtra("locations").size());
        assertTrue(Archivos.existe("confirmado"));
        assertEquals(ServidorMoto.TOMADO, servidor.pedido("15").getString("estado"));
        assertEquals("7", servidor.pedido("15").getString("userId"));
    }

    @Test
    public void sinRespuestaDeLaConfirmacionSigueLaOferta() throws Exception {
        AceptacionActivity oferta = abrir();
        // Stopping the server after the offer has loaded makes only the confirmation call fail.
        servidor.detener();
        oferta.btnAceptar.performClick();
        correrTareas();
        assertEquals("No se ha podido contactar con el servidor", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(oferta).getNextStartedActivity());
        assertTrue(Archivos.existe("pedidoId"));
        assertFalse(Archivos.existe("confirmado"));
    }

    @Test
    public void pedidoYaTomado() throws Exception {
        AceptacionActivity oferta = abrir();
        // Changing the server's copy after the offer loaded means another moto took the order
        // between viewing and accepting.
        servidor.pedido("15").put("estado", ServidorMoto.TOMADO);
        oferta.btnAceptar.performClick();
        correrTareas();
        assertEquals("El pedido ya fue tomado por otra moto", ShadowToast.getTextOfLatestToast());
        assertFalse(Archivos.existe("pedidoId"));
        assertEquals(MainActivity.class.getName(), abiertaPor(oferta));
    }

    @Test
    public void rechazarBorraElPedido() throws Exception {
        AceptacionActivity oferta = abrir();
        // Written first so the test can prove that rejecting also removes the confirmation file.
        Archivos.escribir("confirmado", "");
        // Rejecting makes no server call; no tasks are run and its effects are already visible.
        oferta.btnRechazar.performClick();
        assertFalse(Archivos.existe("pedidoId"));
        assertFalse(Archivos.existe("confirmado"));
        assertTrue(oferta.isFinishing());
    }
}
