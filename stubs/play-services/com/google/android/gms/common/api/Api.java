/* Stand-in for Google Play services (not served for this app): only the members the app calls. */
package com.google.android.gms.common.api;

/** An API that a GoogleApiClient is built with. */
public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
