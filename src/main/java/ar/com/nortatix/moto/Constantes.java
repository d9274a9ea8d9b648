package ar.com.nortatix.moto;

public class Constantes {
    public static final String SERVIDOR_URL = "http://api.example:3000/";
}
