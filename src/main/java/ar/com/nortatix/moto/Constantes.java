/*
 * Base server URL. Request paths such as login and posicion are appended directly to it, so it
 * must keep its trailing slash.
 */
package ar.com.nortatix.moto;

public class Constantes {
    public static final String SERVIDOR_URL = "https://api.example:3000/";
}
