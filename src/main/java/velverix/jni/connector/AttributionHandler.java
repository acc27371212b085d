/*
 * A background AsyncTask gathers the advertising id, the limit-ad-tracking flag, the installation
 * id and one timestamp. It then calls the native processAttribution once for each channel stored
 * under profile3rdAttrChannels, passing that channel's dev key and a token built from the key, the
 * timestamp and the installation id. The Context given to the constructor is used from the
 * background thread.
 */
package velverix.jni.connector;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import org.json.JSONObject;

import java.util.Iterator;

import velverix.context.utility.Logger;
import velverix.context.utility.PreferenceStore;

/**
 * Java side of the native attribution module (loaded by ConnectorManager.setupAttributionLib).
 * For each attribution channel of the profile ("profile3rdAttrChannels": channel -> dev key) it
 * hands the module the advertising id, the installation id and the request token.
 */
public class AttributionHandler {

    private Context context = null;

    public AttributionHandler(Context context) {
        this.context = context;
    }

    /**
     * Implemented in the native library. Calling it before that library is loaded throws
     * UnsatisfiedLinkError, which the loop catches per channel.
     */
    public static native void processAttribution(String channel, String devKey, String advertisingId,
            boolean limitAdTracking, String installationId, String timestamp, String token);

    /** Runs off the main thread: the advertising id lookup blocks on the Play services binding. */
    public void start3rdPartyAttributionProcess() {
        AsyncTask<Void, Void, Void> attributionTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Without Play services the advertising id stays empty; the module still gets the rest.
                String advertisingId = "";
                // Stays false, together with the empty id, when the advertising id lookup fails.
                boolean limitAdTracking = false;
                try {
                    GoogleAdIdClient.AdInfo adInfo = new GoogleAdIdClient().getAdvertisingIdInfo(context);
                    advertisingId = adInfo.getId();
                    limitAdTracking = adInfo.isLimitAdTrackingEnabled();
                } catch (Exception e) {
                }
                try {
                    String installationId = InstallationIdProvider.getInstallationId(context);
                    // All channels share this one timestamp, in both their token and their call.
                    String timestamp = Long.toString(System.currentTimeMillis());
                    // A missing setting reads as "", which is not a JSON object, so the
                    // constructor throws and no channel is processed. Example: {"x":"k1","y":"k2"}
                    // calls processAttribution twice.
                    JSONObject channels = new JSONObject(PreferenceStore.getString("profile3rdAttrChannels", context));
                    Iterator<String> keys = channels.keys();
                    while (keys.hasNext()) {
                        String channel = keys.next();
                        String devKey = channels.optString(channel);
                        // Each channel has its own try, so a failing channel is logged or skipped
                        // and the rest still run.
                        try {
                            // Same token as TokenHasher: key, installation id and timestamp parts.
                            String token = new Sha1Hasher().combineAndHash(devKey, timestamp, installationId);
                            processAttribution(channel, devKey, advertisingId, limitAdTracking, installationId, timestamp, token);
                        } catch (UnsatisfiedLinkError e) {
                            Logger.log("Attribution module not loaded: " + e.getMessage());
                        } catch (Exception e) {
                        }
                    }
                } catch (Exception e) {
                }
                return null;
            }
        };
        // On API 11+, execute would queue this task behind other AsyncTasks on the serial
        // executor, so the thread pool lets it run in parallel. Older versions only offer execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            attributionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            attributionTask.execute();
        }
    }
}
