/*
 * Reads and writes the app's private files through the Robolectric application context, so tests
 * can set up and inspect the same state the app keeps on disk.
 */
package ar.com.nortatix.moto;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

/** The app's private files, as the tests set them up and read them back. */
final class Archivos {
    private Archivos() {
    }

    static void escribir(String nombre, String contenido) throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        try (FileOutputStream out = c.openFileOutput(nombre, Context.MODE_PRIVATE)) {
            // Writes exactly the given text with no newline added, so callers add "\n" where the
            // app expects one.
            out.write(contenido.getBytes());
        }
    }

    static String leer(String nombre) throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(c.openFileInput(nombre)))) {
            // Only the first line is returned, so "7\n" reads back as "7".
            return in.readLine();
        }
    }

    static boolean existe(String nombre) {
        Context c = RuntimeEnvironment.getApplication();
        // Checks for the file without opening it, so a missing file gives false and not an
        // exception.
        return c.getFileStreamPath(nombre).exists();
    }
}
