// Plain stand-in for the Google Play services client class InstanceIDListenerService (the real one is
// woken by the Play services app, absent here, when the instance id token must be refreshed).
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Never woken here, unlike in Play services; tests call onTokenRefresh themselves.
 */
public abstract class InstanceIDListenerService extends Service {

    /** Called when the token must be fetched again. */
    public abstract void onTokenRefresh();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
