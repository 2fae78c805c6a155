package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' connection result: the code for "services available".
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
}
