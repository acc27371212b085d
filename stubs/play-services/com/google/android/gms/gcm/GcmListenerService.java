// Plain stand-in for the Google Play services client class GcmListenerService (the real one is handed
// push messages by the Play services app, absent here).
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Messages never arrive here by themselves, unlike in Play services; tests call onMessageReceived
 * themselves.
 */
public abstract class GcmListenerService extends Service {

    /** Called with the sender and the message's data pairs. */
    public abstract void onMessageReceived(String from, Bundle data);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
