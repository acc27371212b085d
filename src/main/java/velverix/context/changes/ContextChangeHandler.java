/*
 * Registers a connectivity receiver on start and removes it on stop; the receiver field makes both
 * idempotent. Each broadcast runs a background task. When the places library sets up, the task
 * turns the last wifi scan results into a place type for ContextSdk. It then always dispatches a
 * context-change event with the LOCATION vote.
 */
package velverix.context.changes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;

import java.util.List;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.common.model.types.VotingTypes.VoteType;
import velverix.jni.connector.ConnectorManager;
import velverix.jni.connector.PlacesHandler;

/**
 * The context module Api starts: on each connectivity change it updates the location type (through
 * the places module, when it loads) and votes LOCATION.
 */
public class ContextChangeHandler {

    private Context context = null;
    private boolean skipDelay = false;
    private BroadcastReceiver receiver = null;

    public ContextChangeHandler(Context context) {
        this.context = context;
    }

    public void setSkipDelay(boolean skipDelay) {
        this.skipDelay = skipDelay;
    }

    public void start() {
        try {
            // The null check keeps a second start from registering a second receiver.
            if (receiver == null) {
                receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context ctx, Intent intent) {
                        onContextChanged();
                    }
                };
                context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        } catch (Exception e) {
        }
    }

    public void stop() {
        try {
            if (receiver != null) {
                context.unregisterReceiver(receiver);
                // Cleared so start can register again after a stop.
                receiver = null;
            }
        } catch (Exception e) {
        }
    }

    private void onContextChanged() {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Without the places library the location type keeps its last value, but the
                    // vote below still goes out.
                    if (ConnectorManager.getInstance(context).setupPlacesLib()) {
                        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        // These are the results of the last scan, which may be empty; no new scan
                        // is requested here.
                        List<ScanResult> scans = wifiManager.getScanResults();
                        if (scans != null) {
                            String locationType = new PlacesHandler(context).processWifiData(scans.toArray(new ScanResult[0]));
                            ContextSdk.setLocationType(locationType);
                        }
                    }
                } catch (Exception e) {
                }
                // The dispatch has its own try, so a failure in the places step cannot skip the
                // vote.
                try {
                    Api.getInstance().dispatchEvent("rulemgr_context_change_event", "", VoteType.LOCATION.toString());
                } catch (Exception e) {
                }
                return null;
            }
        };
        // The work runs on the thread pool, off the main thread that delivers the broadcast,
        // because it does wifi and native calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            task.execute();
    }
}
