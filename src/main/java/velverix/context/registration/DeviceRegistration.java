package velverix.context.registration;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import velverix.activitysdk.Api;
import velverix.activitysdk.DeviceRegistrar;
import velverix.analytics.handler.DeviceInfo;
import velverix.context.utility.Logger;
import velverix.context.utility.PreferenceStore;

/**
 * The voting manager: passes each vote type on to the rule engine, and registers the device again
 * when its metadata changed since the last registration.
 */
public class DeviceRegistration {

    private Context context = null;
    private boolean skipDelay = false;
    private boolean running = false;

    public DeviceRegistration(Context context) {
        this.context = context;
    }

    public void setSkipDelay(boolean skipDelay) {
        this.skipDelay = skipDelay;
    }

    public void start() {
        running = true;
        try {
            String saved = PreferenceStore.getString("lastDeviceMetaDataSaved", context);
            String current = DeviceInfo.getMetaData(context).toString();
            // An empty saved value means the device never registered; that first registration is
            // Api's own.
            if (saved != null && saved.length() > 0 && !saved.equals(current)) {
                Logger.debug("Device metadata changed, registering again");
                DeviceRegistrar registrar = new DeviceRegistrar(false, context);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    registrar.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    registrar.execute();
            }
        } catch (Exception e) {
        }
    }

    /** Votes are passed on only between start() and stop(). */
    public void stop() {
        running = false;
    }

    public void startVoting(String type) {
        vote(type);
    }

    public void markAlreadyVoted(String type) {
        vote(type);
    }

    private void vote(String type) {
        try {
            if (running) {
                Api.getInstance().dispatchEvent("rulemgr_context_change_event", "", type);
            }
        } catch (Exception e) {
        }
    }
}
