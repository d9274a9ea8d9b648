/*
 * Tests application start-up and MainActivity's routing of a launch. The first test needs no
 * files. The others show that a missing tokenid file sends the user to LoginActivity. With a
 * tokenid present, MainActivity stays open and starts LocationService, and with an unconfirmed
 * pedidoId it opens AceptacionActivity instead.
 */
package ar.com.nortatix.moto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The application starts with ACRA, and MainActivity routes the launch. */
@RunWith(RobolectricTestRunner.class)
public class ArranqueTest {

    @Test
    public void laAplicacionIniciaAcra() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric builds the application class declared in the manifest, so this proves
        // MotoApplication is the one registered.
        assertTrue(app instanceof MotoApplication);
        assertNotNull(ACRA.getErrorReporter());
        // The crash toast text must come from the string resource toast_crash.
        assertEquals(R.string.toast_crash, ACRA.getConfig().resToastText());
    }

    @Test
    public void sinTokenAbreLogin() {
        // No tokenid file has been written, so the app sees no session.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent siguiente = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), siguiente.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void conTokenQuedaYArrancaElServicio() throws Exception {
        Archivos.escribir("tokenid", "7\n");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(main.isFinishing());
        // With a session, setup alone starts the location service.
        Intent servicio = shadowOf(main).getNextStartedService();
        assertEquals(LocationService.class.getName(), servicio.getComponent().getClassName());
        // The switch label reads "Activo" right after start, before any server reply is processed.
        assertEquals("Activo", main.txtSwitch.getText().toString());
    }

    @Test
    public void conPedidoSinConfirmarAbreAceptacion() throws Exception {
        Archivos.escribir("tokenid", "7\n");
        // A pedidoId without a confirmado file is an offer not yet answered, so launch goes
        // straight to the offer screen.
        Archivos.escribir("pedidoId", "15");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent siguiente = shadowOf(main).getNextStartedActivity();
        assertEquals(AceptacionActivity.class.getName(), siguiente.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
