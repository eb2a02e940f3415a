/*
 * Stand-in for Google Play services' connection result (a sign-in service): a status code, and no
 * resolution to start.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_DISABLED = 3;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public boolean isSuccess() {
        return errorCode == SUCCESS;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean hasResolution() {
        // Always false, unlike Play services, which reports a resolution it carries.
        return false;
    }
}
