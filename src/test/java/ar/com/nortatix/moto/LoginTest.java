/*
 * Tests LoginActivity against the server's login. ingresar fills both fields, clicks the login
 * button and runs the request task. A correct login must store the session id and remember the
 * credentials. Each wrong password or unknown user must show its own toast and leave no tokenid
 * file.
 */
package ar.com.nortatix.moto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Login against the backend, and the errors it answers. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends ConServidor {

    /**
     * Returns after the reply has been handled, so callers can check files, toasts and started
     * screens at once.
     */
    private LoginActivity ingresar(String usuario, String contrasena) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txtUsuario)).setText(usuario);
        ((EditText) login.findViewById(R.id.txtContrasena)).setText(contrasena);
        // The click only queues the login task; correrTareas runs it and delivers the reply.
        login.findViewById(R.id.btnLoginIngresar).performClick();
        correrTareas();
        return login;
    }

    @Test
    public void ingresaGuardaElUsuarioYAbreLaPantallaPrincipal() throws Exception {
        LoginActivity login = ingresar("ana", "clave");
        // Id "7" is the one ConServidor registers for "ana".
        assertEquals("7", Archivos.leer("tokenid"));
        assertEquals(MainActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        // A fresh login screen comes up prefilled, so a successful login must also save user and
        // password.
        LoginActivity otra = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("ana", ((EditText) otra.findViewById(R.id.txtUsuario)).getText().toString());
        assertEquals("clave", ((EditText) otra.findViewById(R.id.txtContrasena)).getText().toString());
    }

    @Test
    public void contrasenaIncorrecta() {
        // Known user with a wrong password, so the error must differ from the unknown-user case
        // below.
        ingresar("ana", "otra");
        assertEquals("Por favor verifique su contraseña", ShadowToast.getTextOfLatestToast());
        assertFalse(Archivos.existe("tokenid"));
    }

    @Test
    public void usuarioDesconocido() {
        ingresar("beto", "clave");
        assertEquals("El Correo ingresado es incorrecto o no esta registrado", ShadowToast.getTextOfLatestToast());
        assertFalse(Archivos.existe("tokenid"));
    }
}
