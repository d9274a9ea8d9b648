package ar.com.nortatix.moto;

public final class Manifest {
    public static final class permission {
        /** Permission for registering and receiving messages from GCM. */
        public static final java.lang.String C2D_MESSAGE = "ar.com.nortatix.moto.permission.C2D_MESSAGE";
        public static final java.lang.String MAPS_RECEIVE = "ar.com.nortatix.moto.permission.MAPS_RECEIVE";
    }
}
