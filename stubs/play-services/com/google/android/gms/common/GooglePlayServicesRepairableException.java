// Plain stand-in for the Google Play services client class GooglePlayServicesRepairableException
// (the real client library binds to the Play services app, absent here).
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {

    public GooglePlayServicesRepairableException(int connectionStatusCode) {
        // The code is kept only in the message; Play services also offers
        // getConnectionStatusCode().
        super("Google Play services needs repair: " + connectionStatusCode);
    }
}
