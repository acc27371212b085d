// Plain stand-in for the Google Play services client class GooglePlayServicesNotAvailableException
// (the real client library binds to the Play services app, absent here).
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {

    public GooglePlayServicesNotAvailableException(int errorCode) {
        // The code is kept only in the message; Play services also stores it in errorCode.
        super("Google Play services not available: " + errorCode);
    }
}
