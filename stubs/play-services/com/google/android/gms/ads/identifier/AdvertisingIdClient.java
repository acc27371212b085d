// Plain stand-in for the Google Play services client class AdvertisingIdClient (the real one binds to
// the Play services app, absent here). It hands out one advertising id per process, and fails the way
// the real one does when GoogleApiAvailability reports Play services missing or broken.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {

    /**
     * A random id made once per process, unlike Play services, where the id stays with the device
     * until the user resets it.
     */
    private static final String advertisingId = UUID.randomUUID().toString();
    private static volatile boolean limitAdTracking = false;

    /** The user's "opt out of ads personalisation" setting (off unless a test turns it on). */
    public static void setLimitAdTrackingForTesting(boolean limit) {
        limitAdTracking = limit;
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException, IllegalStateException,
            GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        if (Looper.myLooper() == Looper.getMainLooper())
            throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int code = availability.isGooglePlayServicesAvailable(context);
        if (code != ConnectionResult.SUCCESS) {
            if (availability.isUserResolvableError(code))
                throw new GooglePlayServicesRepairableException(code);
            throw new GooglePlayServicesNotAvailableException(code);
        }
        return new Info(advertisingId, limitAdTracking);
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
