/*
 * Tests MainActivity with session "7". On opening it asks the server for the version and may show
 * an update dialog or a notice. The switch logs the moto out of or back into service and stops or
 * starts LocationService. The tests also check that its broadcast receivers are released on
 * destroy.
 */
package ar.com.nortatix.moto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The version check and the duty switch of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ConServidor {

    @Before
    public void conSesion() throws Exception {
        // Every test starts with a session, so MainActivity stays open instead of sending the user
        // to login.
        Archivos.escribir("tokenid", "7\n");
    }

    private MainActivity abrir() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        correrTareas();
        return main;
    }

    @Test
    public void versionViejaOfreceActualizar() {
        // The server reports version 2 with no message; the dialog text must show that number in
        // parentheses.
        servidor.setVersion(2, "");
        MainActivity main = abrir();
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialogo).getMessage().toString().contains("(2)"));
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        correrTareas();
        Intent tienda = shadowOf(main).getNextStartedActivity();
        // Setup also starts other intents, so the queue is read until the first ACTION_VIEW.
        while (!Intent.ACTION_VIEW.equals(tienda.getAction())) {
            tienda = shadowOf(main).getNextStartedActivity();
        }
        // The positive button opens this app's page through a market: link.
        assertEquals("market://details?id=ar.com.nortatix.moto", tienda.getDataString());
    }

    @Test
    public void avisoSinActualizarMuestraOk() {
        // Version 1 with a message shows that message alone, with an OK button.
        servidor.setVersion(1, "Mañana no hay servicio");
        abrir();
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Mañana no hay servicio", shadowOf(dialogo).getMessage().toString());
        assertEquals("OK", dialogo.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void sinServidorAvisaElError() {
        // The version request fails, so the network error toast must appear.
        servidor.detener();
        abrir();
        assertEquals("No hemos podido contactarnos, por favor revise su internet",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void elSwitchSaleYEntraDeServicio() throws Exception {
        // The moto starts in service on the server, so switching off must change the flag to
        // false.
        servidor.moto("7").put("enServicio", true);
        MainActivity main = abrir();
        // Drains the services started at setup, so the next stopped and started checks see only
        // the switch's effects.
        while (shadowOf(main).getNextStartedService() != null) { }

        main.switchMain.setChecked(false);
        correrTareas();
        assertEquals("Inactivo", main.txtSwitch.getText().toString());
        assertEquals(LocationService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
        // Besides stopping the service directly, the app broadcasts PARAR_SERVICIO.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "PARAR_SERVICIO".equals(i.getAction())));
        assertFalse(servidor.moto("7").getBoolean("enServicio"));

        // Turning on needs no task run: the label and the service start happen within the click.
        main.switchMain.setChecked(true);
        assertEquals("Activo", main.txtSwitch.getText().toString());
        assertEquals(LocationService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void alCerrarseSueltaSusReceptores() {
        // No correrTareas here; the test checks only that both receivers are gone after destroy.
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent("NUEVO PEDIDO")));
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent("FINALIZAR ACTIVITY")));
    }

    @Test
    public void logoutRechazadoAvisa() throws Exception {
        // Session 99 is unknown to the server, so the logout sent when the switch goes off is
        // refused.
        Archivos.escribir("tokenid", "99\n");
        MainActivity main = abrir();
        main.switchMain.setChecked(false);
        correrTareas();
        assertEquals("No se ha podido detener el servicio", ShadowToast.getTextOfLatestToast());
    }
}
