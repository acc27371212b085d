/*
 * One shared instance sends this install's attribution request and replays earlier unanswered
 * ones. startTracking works through RequestCache first, then builds the current request from the
 * dev key, installation id, a timestamp and a token. send posts each request and, on a 200 JSON
 * answer, passes the flattened data to onConversionData. The latest data and the listener are
 * shared between the network thread and registerConversionListener, guarded by the instance lock.
 * Nothing is sent until setTrackingEnabled(true) and nothing is logged until
 * setLoggingEnabled(true).
 */
package velverix.identity;

import android.app.Application;
import android.content.Context;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import velverix.context.utility.PreferenceStore;
import velverix.identity.cache.CachedRequest;
import velverix.identity.cache.RequestCache;
import velverix.network.http.HttpClient;

/**
 * Asks the attribution server where this install came from. A request that does not get its answer
 * is kept in RequestCache and sent again on the next start. The conversion data goes to the listener
 * (also when it registers after the data came) and marks the channel done ("AttrState_appsflyer").
 */
public class AttributionManager {

    private static final String ATTRIBUTION_URL = "https://api.attribution.example/i/V1/attribution?";
    /**
     * Stored in each CachedRequest that startTracking writes, recording which SDK version built
     * the request.
     */
    private static final String SDK_VERSION = "SDK_v2.2.2";
    private static final AttributionManager instance = new AttributionManager();

    private boolean loggingEnabled = false;
    private boolean trackingEnabled = false;
    private AttributionListener listener = null;
    /**
     * Holds the most recent answer, so a listener registered later still receives it; it stays
     * null until the first answered send.
     */
    private Map<String, String> conversionData = null;

    private AttributionManager() {
    }

    public static AttributionManager getInstance() {
        return instance;
    }

    public void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    public void setTrackingEnabled(boolean enabled) {
        trackingEnabled = enabled;
    }

    /**
     * Sends the cached requests again (deleting each one the server answers), then this install's
     * request; it is cached when it gets no answer. Blocks on the network: callers run it off the
     * main thread.
     */
    public void startTracking(Application application, String devKey) {
        if (!trackingEnabled) {
            log("tracking disabled, nothing sent");
            return;
        }
        try {
            RequestCache cache = RequestCache.getInstance();
            cache.ensureCacheDir(application);
            // Cached requests go first. Each one the server answers is deleted, while a failed one
            // stays on disk for the next call. Answers to cached requests also reach the listener.
            for (CachedRequest request : cache.loadAllRequests(application)) {
                // Unreadable cache files come back as null entries.
                if (request == null)
                    continue;
                log("sending cached request " + request.getFileName());
                if (send(application, request.getUrl(), request.getData()))
                    cache.deleteRequest(request.getFileName(), application);
            }

            String uid = InstallationId.getInstallationId(application);
            String timestamp = Long.toString(System.currentTimeMillis());
            Map<String, String> tokenParts = new HashMap<String, String>();
            tokenParts.put("appsflyerKey", devKey);
            tokenParts.put("uid", uid);
            tokenParts.put("af_timestamp", timestamp);
            // The token comes from the dev key, the installation id and the same timestamp string
            // that goes into af_timestamp below, so both must use this one value.
            String token = new TokenHasher().generateToken(tokenParts);

            // The timestamp and token are appended without URL encoding; the other values are
            // encoded as UTF-8.
            String params = "dev_key=" + URLEncoder.encode(devKey, "UTF-8")
                    + "&app_id=" + URLEncoder.encode(application.getPackageName(), "UTF-8")
                    + "&uid=" + URLEncoder.encode(uid, "UTF-8")
                    + "&af_timestamp=" + timestamp
                    + "&token=" + token;
            if (!send(application, ATTRIBUTION_URL, params)) {
                log("request failed, cached for the next start");
                // The saved body is the one just built, so a later resend carries this call's
                // original timestamp and token.
                cache.saveRequest(new CachedRequest(ATTRIBUTION_URL, params, SDK_VERSION), application);
            }
        } catch (Exception e) {
            // An exception anywhere ends the whole call, including one thrown while resending
            // cached requests. In that case this install's request is neither sent nor cached.
            log("tracking failed: " + e);
        }
    }

    /** Data that came before the listener registered is handed to it at once. */
    public void registerConversionListener(Application application, AttributionListener conversionListener) {
        Map<String, String> data;
        // Swapping the listener and reading the data under the lock that onConversionData also
        // uses means a concurrently arriving answer is delivered either there or here, never
        // missed. Passing null removes the listener.
        synchronized (this) {
            listener = conversionListener;
            data = conversionData;
        }
        // The callback runs outside the lock, on the caller's thread.
        if (data != null && conversionListener != null)
            conversionListener.onConversionDataLoaded(data);
    }

    /** POSTs the body; true when the server answered 200 with a JSON object, which is then handled. */
    private boolean send(Context context, String url, String params) {
        Map<String, String> data = null;
        try {
            HttpClient httpClient = new HttpClient(context);
            String body = httpClient.sendRequest(url, params, true);
            int code = httpClient.getResponseCode();
            log("server answered " + code);
            // Only a 200 with a non-null body is parsed; any other code leaves data null and
            // returns false. A body that is not a JSON object throws and also returns false.
            if (code == HttpURLConnection.HTTP_OK && body != null) {
                JSONObject json = new JSONObject(body);
                data = new HashMap<String, String>();
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // optString turns numbers, booleans and nested objects into their string form,
                    // so the listener only ever sees strings. Example: {"a":1,"b":{"c":2}} becomes
                    // a="1" and b="{"c":2}".
                    data.put(key, json.optString(key));
                }
            }
        } catch (Exception e) {
            log("bad answer: " + e);
        }
        // An empty JSON object still yields a non-null, empty map, which counts as answered.
        if (data == null)
            return false;
        onConversionData(context, data);
        return true;
    }

    private void onConversionData(Context context, Map<String, String> data) {
        AttributionListener current;
        synchronized (this) {
            conversionData = data;
            current = listener;
        }
        // The channel's done flag is written on every answered request, cached ones included. The
        // listener is then called on the sending thread.
        PreferenceStore.putBoolean("AttrState_appsflyer", true, context);
        if (current != null)
            current.onConversionDataLoaded(data);
    }

    private void log(String message) {
        if (loggingEnabled)
            AttributionLogger.log(message);
    }
}
