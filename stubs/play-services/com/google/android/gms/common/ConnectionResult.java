/* Stand-in for Google Play services (not served for this app): only the members the app calls. */
package com.google.android.gms.common;

/** Why a connection failed; the stand-in's client never fails to connect. */
public class ConnectionResult {
}
