// Stand-in for the Google Play services client library (no Play services app on these machines).
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0, SERVICE_MISSING = 1, SERVICE_VERSION_UPDATE_REQUIRED = 2, SERVICE_DISABLED = 3;
    private final int statusCode;

    public ConnectionResult(int statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + statusCode + "}";
    }
}
