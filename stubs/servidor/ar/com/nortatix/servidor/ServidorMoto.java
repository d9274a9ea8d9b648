/*
 * Stand-in for the app's backend (https://api.example:3000/, rapidride.example, servidor.example),
 * which can't be had here. One small HTTPS server on the JDK's com.sun.net.httpserver that serves
 * only what the app calls, computed from the riders, orders and settings its caller hands it and
 * from what earlier calls changed. The host names reach it through stubs/hosts, and its certificate
 * is the JVM's default key and trust store, stubs/servidor.p12 (both in surefire's argLine).
 */
package ar.com.nortatix.servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import javax.net.ssl.SSLContext;

public class ServidorMoto {
    /** Estados del pedido: "0" pendiente, "4" entregado y "7" en la puerta los usa la app. */
    public static final String PENDIENTE = "0";
    public static final String TOMADO = "1";
    public static final String CANCELADO = "5";

    private final HttpServer http;
    private final Map<String, JSONObject> motos = new LinkedHashMap<>();
    private final Map<String, JSONObject> pedidos = new LinkedHashMap<>();
    private final List<Map<String, String>> recibos = new ArrayList<>();
    private String intervalo = "1";
    private int versionActual = 1;
    private String aviso = "";

    public ServidorMoto(int puerto) throws IOException, GeneralSecurityException {
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        http = https;
        http.createContext("/", this::atender);
    }

    public void iniciar() {
        http.start();
    }

    public void detener() {
        http.stop(0);
    }

    public synchronized void agregarMoto(String usuario, String contrasena, String userId) throws JSONException {
        motos.put(userId, new JSONObject().put("usuario", usuario).put("contrasena", contrasena)
                .put("userId", userId).put("enServicio", false));
    }

    /** El pedido como lo guarda el servidor: pedidoId, uuid, estado, direccionesFinales, locations... */
    public synchronized void agregarPedido(JSONObject pedido) throws JSONException {
        pedidos.put(pedido.getString("pedidoId"), new JSONObject(pedido.toString()));
    }

    public synchronized void quitarPedido(String pedidoId) {
        pedidos.remove(pedidoId);
    }

    public synchronized void setIntervalo(String minutos) {
        intervalo = minutos;
    }

    public synchronized void setVersion(int versionCode, String aviso) {
        versionActual = versionCode;
        this.aviso = aviso;
    }

    public synchronized JSONObject pedido(String pedidoId) {
        return pedidos.get(pedidoId);
    }

    public synchronized JSONObject moto(String userId) {
        return motos.get(userId);
    }

    public synchronized List<Map<String, String>> recibos() {
        return new ArrayList<>(recibos);
    }

    private void atender(HttpExchange intercambio) throws IOException {
        String peticion = new String(intercambio.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String ruta = intercambio.getRequestURI().getPath();
        Map<String, String> p = parametros(intercambio.getRequestURI().getRawQuery());
        JSONObject respuesta;
        try {
            respuesta = responder(ruta, p, peticion);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] cuerpo = respuesta == null ? new byte[0] : respuesta.toString().getBytes(StandardCharsets.UTF_8);
        intercambio.getResponseHeaders().set("Content-Type", "application/json");
        intercambio.sendResponseHeaders(respuesta == null ? 404 : 200, respuesta == null ? -1 : cuerpo.length);
        try (OutputStream out = intercambio.getResponseBody()) {
            out.write(cuerpo);
        }
    }

    private synchronized JSONObject responder(String ruta, Map<String, String> p, String cuerpo) throws JSONException {
        switch (ruta) {
            case "/login":
                // La contrasena llega en el cuerpo JSON, nunca en la URL
                return login(p.get("usuario"), new JSONObject(cuerpo).optString("contrasena"));
            case "/posicion": {
                JSONObject moto = motos.get(p.get("userId"));
                if (moto == null) {
                    return estado("Error");
                }
                moto.put("latitud", p.get("latitud")).put("longitud", p.get("longitud"))
                        .put("regId", p.get("regId")).put("enServicio", true);
                JSONObject r = estado("OK").put("intervalo", intervalo);
                for (JSONObject pedido : pedidos.values()) {
                    if (PENDIENTE.equals(pedido.getString("estado"))) {
                        r.put("pedido", new JSONObject().put("pedidoId", pedido.getString("pedidoId"))
                                .put("nombre", pedido.optString("nombre")).put("uuid", pedido.getString("uuid")));
                        break;
                    }
                }
                return r;
            }
            case "/pedido": {
                JSONObject pedido = pedidos.get(p.get("pedidoId"));
                return pedido == null ? null : new JSONObject(pedido.toString());
            }
            case "/confirmacion": {
                JSONObject pedido = pedidos.get(p.get("pedidoId"));
                if (pedido == null) {
                    return estado("Error").put("informe", "El pedido no existe");
                }
                if (!PENDIENTE.equals(pedido.getString("estado"))) {
                    return estado("Error").put("informe", "El pedido ya fue tomado por otra moto");
                }
                pedido.put("estado", TOMADO).put("userId", p.get("userId"));
                return estado("OK");
            }
            case "/nortatix/setEstadoPedido":
                return cambiarEstado(p.get("pedidoId"), p.get("estado"));
            case "/nortatix/baja":
                return cambiarEstado(p.get("pedidoId"), CANCELADO);
            case "/nortatix/logout": {
                JSONObject moto = motos.get(p.get("userId"));
                if (moto == null) {
                    return estado("Error");
                }
                moto.put("enServicio", false);
                return estado("OK");
            }
            case "/initMotoflyer": {
                int version = Integer.parseInt(p.get("version"));
                if (version < versionActual) {
                    return new JSONObject().put("actualizar", true).put("mensaje",
                            "Hay una nueva version (" + versionActual + "), desea actualizar? " + aviso);
                }
                if (!aviso.isEmpty()) {
                    return new JSONObject().put("actualizar", false).put("mensaje", aviso);
                }
                return new JSONObject().put("mensaje", "");
            }
            case "/nortatix/pushReceived":
                recibos.add(p);
                return estado("OK");
            default:
                return null;
        }
    }

    private JSONObject login(String usuario, String contrasena) throws JSONException {
        for (JSONObject moto : motos.values()) {
            if (moto.getString("usuario").equals(usuario)) {
                if (!moto.getString("contrasena").equals(contrasena)) {
                    return estado("ContrasenaError");
                }
                return estado("OK").put("userId", moto.getString("userId"));
            }
        }
        return estado("Error");
    }

    /** Exito es estado "" como lo espera la app; un pedido desconocido trae el motivo en estado. */
    private JSONObject cambiarEstado(String pedidoId, String nuevo) throws JSONException {
        JSONObject pedido = pedidos.get(pedidoId);
        if (pedido == null) {
            return estado("El pedido " + pedidoId + " no existe");
        }
        pedido.put("estado", nuevo);
        return estado("");
    }

    private static JSONObject estado(String estado) throws JSONException {
        return new JSONObject().put("estado", estado);
    }

    private static Map<String, String> parametros(String query) {
        Map<String, String> p = new HashMap<>();
        if (query != null) {
            for (String par : query.split("&")) {
                int i = par.indexOf('=');
                String clave = i < 0 ? par : par.substring(0, i);
                String valor = i < 0 ? "" : par.substring(i + 1);
                p.put(URLDecoder.decode(clave, StandardCharsets.UTF_8), URLDecoder.decode(valor, StandardCharsets.UTF_8));
            }
        }
        return p;
    }
}
