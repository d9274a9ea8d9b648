/*
 * Tests the shared options menu through CondicionesActivity, since each screen handles the menu
 * the same way, and tests PendientesAdapter by itself. elegir opens the screen and clicks one
 * item, requiring the item to be handled. The adapter test checks the count follows its list and
 * rows are reused. No server is started, so these paths must not need one.
 */
package ar.com.nortatix.moto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.FrameLayout;

import ar.com.nortatix.moto.adapter.PendientesAdapter;
import ar.com.nortatix.moto.model.Pedido;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** FAQ, terms and log out through the terms screen's menu (every screen handles it alike), and the pending-orders adapter. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    private CondicionesActivity elegir(int opcion) {
        CondicionesActivity pantalla = Robolectric.buildActivity(CondicionesActivity.class).setup().get();
        // clickMenuItem returns whether the activity handled the item, so an unhandled id fails
        // here.
        assertTrue(shadowOf(pantalla).clickMenuItem(opcion));
        return pantalla;
    }

    @Test
    public void preguntasFrecuentes() {
        assertEquals(FAQActivity.class.getName(), ConServidor.abiertaPor(elegir(R.id.action_FAQ)));
        // Only checks that the FAQ screen builds and inflates its layout without throwing.
        Robolectric.buildActivity(FAQActivity.class).setup();
    }

    @Test
    public void terminosYCondiciones() {
        assertEquals(CondicionesActivity.class.getName(), ConServidor.abiertaPor(elegir(R.id.action_TerminosYCondiciones)));
    }

    @Test
    public void cerrarSesionYVolver() throws Exception {
        // Stored credentials that logging out must delete.
        Archivos.escribir("userYPass", "ana\nclave\n");
        assertEquals(LoginActivity.class.getName(), ConServidor.abiertaPor(elegir(R.id.action_LogOut)));
        assertFalse(Archivos.existe("userYPass"));
        // The home button closes the screen instead of opening another one.
        assertTrue(elegir(android.R.id.home).isFinishing());
    }

    @Test
    public void pendientesSigueLaListaYReusaLasFilas() {
        ArrayList<Pedido> pedidos = new ArrayList<>();
        PendientesAdapter adapter = new PendientesAdapter(RuntimeEnvironment.getApplication(), pedidos);
        assertEquals(0, adapter.getCount());
        // Items are added after the adapter was built; the count follows, so the adapter reads the
        // same list.
        pedidos.add(new Pedido());
        pedidos.add(new Pedido());
        assertEquals(2, adapter.getCount());
        FrameLayout padre = new FrameLayout(RuntimeEnvironment.getApplication());
        View fila = adapter.getView(0, null, padre);
        // A new row carries a tag, which getView keeps for reuse.
        assertTrue(fila.getTag() != null);
        // Passing an existing row back must return that same view, filled for the new position.
        assertTrue(adapter.getView(1, fila, padre) == fila);
    }
}
