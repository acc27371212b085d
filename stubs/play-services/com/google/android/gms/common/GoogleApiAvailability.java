// Plain stand-in for the Google Play services client class GoogleApiAvailability (the real one asks
// the Play services app, absent here). Answers SUCCESS unless a test sets another code.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability instance = new GoogleApiAvailability();
    private static volatile int resultCode = ConnectionResult.SUCCESS;

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    /** Sets the code that isGooglePlayServicesAvailable answers from now on (SUCCESS restores it). */
    public static void setResultCodeForTesting(int code) {
        resultCode = code;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        // Ignores the context and returns the code that was set, unlike Play services, which
        // checks the installed Play services app.
        return resultCode;
    }

    /** The errors a user can mend: install, update, enable or reinstall Play services. */
    public boolean isUserResolvableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED
                || errorCode == ConnectionResult.SERVICE_INVALID;
    }
}
