/*
 * Obtains a GCM registration token in the background, stores it with the app version code in
 * preferences, and subscribes the device to an app-wide topic and a version-specific topic. On
 * success it triggers a combined put request. A single shared instance keeps the most recent
 * context, which every later step uses. Registration first checks Google Play Services. If the
 * stored token is missing, belongs to an older app version, or a refresh is forced, the new token
 * is always stored; otherwise it is stored only when it changed. A failed fetch schedules a new
 * attempt later.
 */
package velverix.ruleengine.pushmanager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;

import java.util.Timer;
import java.util.TimerTask;

import velverix.activitysdk.ContextSdk;
import velverix.context.counthandler.DataSyncReceiver;
import velverix.context.utility.Logger;
import velverix.context.utility.PreferenceStore;

public class PushRegistrar  {

    /**
     * Overwritten by every getInstance call, so tasks started later read whichever context was
     * passed last.
     */
    private Context context = null;

    private ConnectivityManager connectivityManager = null;
    private static PushRegistrar instance = null;
    /**
     * Fallback sender id, used only when no gcmsenderid preference is stored.
     */
    public static String senderId = "YOUR_GCM_SENDER_ID";

    public static boolean playServiceErrorSent = false;
    public static boolean forceRegister = false;

    private PushRegistrar(){
    }

    /**
     * Lazily creates the single instance and replaces its context on every call, including calls
     * made after creation.
     */
    public static PushRegistrar getInstance(Context ctx) {

        if(instance == null)
            instance = new PushRegistrar();
        instance.context = ctx;

        return instance;
    }

    public void init() {
    }

    public void setForceRegister(boolean val){
        PushRegistrar.forceRegister = val;
    }


    public void register(boolean forceRefresh) {
        try {
            registerInBackground(forceRefresh);
        } catch (Exception e){}
    }

    /**
     * Returns true on success and false for any other result code, but true again if the
     * availability check itself throws, so registration is still attempted in that case.
     */
    private boolean isPlayServicesAvailable() {

        try {
            GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
            int errorCode = apiAvailability.isGooglePlayServicesAvailable(context);

            if(errorCode == ConnectionResult.SUCCESS)
                return true;


            Logger.log("PlayService error : " + errorCode + " , " + apiAvailability.isUserResolvableError(errorCode));

            // Only user-resolvable errors are considered, and of those only the four codes below
            // are mapped to an error type for the host app.
            if(apiAvailability.isUserResolvableError(errorCode)) {

                boolean sendInfo = false;

                String errType = "";

                if (errorCode == ConnectionResult.SERVICE_MISSING) { errType = "InstallRequired"; sendInfo = true; }
                else if (errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) { errType = "UpdateRequired"; sendInfo = true; }
                else if (errorCode == ConnectionResult.SERVICE_DISABLED) { errType = "EnableRequired"; sendInfo = true; }
                else if (errorCode == ConnectionResult.SERVICE_INVALID) { errType = "ReInstallRequired"; sendInfo = true; }


                // Report the Play Services error to the host app only once
                if(sendInfo && !PushRegistrar.playServiceErrorSent) {
                    PushRegistrar.playServiceErrorSent = true;

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    broadcastIntent.setAction("com.velverix.ErrorEvent");
                    broadcastIntent.putExtra("EventType", "PlayService");
                    broadcastIntent.putExtra("EventVal", errType);
                    context.sendBroadcast(broadcastIntent);
                }
            }

            return false;
        }
        catch (Exception e){}
        return true;

    }

    /**
     * Returns 0 when the package info cannot be found.
     */
    private static int getAppVersionCode(Context context) {

        int code = 0;
        try {
            code = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {}


        return code;
    }
    /**
     * Returns the stored token only while the app version code matches the one saved with it.
     * After an app update, for example from code 11 to 12, it returns an empty string so that a
     * fresh token is requested and saved.
     */
    private String getStoredRegistrationId(Context context) {

        String gcmRegisterId = "";
        try {
            gcmRegisterId = PreferenceStore.getString("lastGCMRegisterId", this.context);
            if (gcmRegisterId.isEmpty()) {
                return "";
            }

            int lastAppVersion = PreferenceStore.getInt("lastPushAppVersion", this.context);
            int newAppVersion = PushRegistrar.getAppVersionCode(context);
            if (lastAppVersion != newAppVersion)
                return "";
        }
        catch (Exception e){ }

        return gcmRegisterId;
    }

    private void registerInBackground(boolean forceRefresh) {
        try
        {
            if(isPlayServicesAvailable()) {

                //Register GCM
                String gcmRegisterId = getStoredRegistrationId(context);
                // Both branches fetch a token; the second passes storeOnlyIfChanged, so an
                // unchanged token skips the preference writes but still leads to the put request.
                if (gcmRegisterId.isEmpty() || forceRefresh) {
                    RegisterTask registerTask = new RegisterTask("GCM");
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                        registerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    else
                        registerTask.execute();
                } else {
                    RegisterTask registerTask = new RegisterTask("GCM", true);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                        registerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    else
                        registerTask.execute();
                }
            }
        }
        catch (Exception e){}
    }

    //########## PushRegistrar - CLASS - RegisterTask ##########
    class RegisterTask extends AsyncTask<String, Void, String> {

        /**
         * Only the value GCM makes registerDevice do any work.
         */
        private String senderType = "";
        /**
         * When true, the fetched token is written only if it differs from the stored one.
         */
        private boolean storeOnlyIfChanged = false;
        public RegisterTask(String _senderType){
            senderType = _senderType;
        }
        public RegisterTask(String _senderType, boolean storeOnlyIfChanged){
            senderType = _senderType;
            this.storeOnlyIfChanged = storeOnlyIfChanged;
        }

        @Override
        protected String doInBackground(String... params) {
            return registerDevice(params);
        }

        @Override
        protected void onPostExecute(String msg) {
            handleResult(msg);
        }

        /**
         * Runs on the background thread because getToken is a blocking network call. The
         * gcmsenderid preference overrides the static senderId, and any failure yields an empty
         * string.
         */
        private String fetchToken() {

            String gcmToken = "";
            try
            {
                String effectiveSenderId = PreferenceStore.getString("gcmsenderid", context);
                if (effectiveSenderId == null || effectiveSenderId.length() <= 0)
                    effectiveSenderId = PushRegistrar.senderId;

                InstanceID instanceID = InstanceID.getInstance(context);
                gcmToken = instanceID.getToken(effectiveSenderId, "GCM", null);

                Logger.log("GCM senderId : " + effectiveSenderId + " , token received : " + (gcmToken != null && !gcmToken.isEmpty()));
            }
            catch(Exception e){}
            return gcmToken;
        }

        /**
         * Writes the token and the version code together, since getStoredRegistrationId treats a
         * token as valid only alongside the matching version.
         */
        private void storeRegistration(Context context, String gcmToken) {
            try {

                final int appVersionCode = getAppVersionCode(context);

                PreferenceStore.putString("lastGCMRegisterId", gcmToken, PushRegistrar.this.context);
                PreferenceStore.putInt("lastPushAppVersion", appVersionCode, PushRegistrar.this.context);
            }
            catch (Exception e)
            {
            }
        }

        /**
         * Subscribes to two topics built from the app id, one for all installs and one for this
         * version; with version code 12 the second is /topics/<appId>/12.
         */
        private void subscribeTopics(String gcmToken){
            try {

                GcmPubSub pubSub = GcmPubSub.getInstance(context);
                pubSub.subscribe(gcmToken, "/topics/" + new ContextSdk(context).getAppId(), null);
                pubSub.subscribe(gcmToken, "/topics/" + new ContextSdk(context).getAppId() + "/" + PushRegistrar.getAppVersionCode(context), null);
            }
            catch(Exception e){}
        }

        /**
         * A token that could not be fetched yields an error string, so handleResult retries
         * instead of running the put request. Subscription failures are swallowed.
         */
        protected String registerDevice(String... params) {

            String msg;
            try {
                msg = "Device registered";

                // Non-GCM sender types report success without fetching a token, which still
                // triggers the put request.
                if(!senderType.equalsIgnoreCase("GCM"))
                    return msg;
            }
            catch(Exception e) {
                return "gcm Error :" + e.getMessage();
            }

            try {
                String gcmToken = fetchToken();
                if (gcmToken != null && !gcmToken.isEmpty()) {

                    subscribeTopics(gcmToken);

                    //Store token
                    if(storeOnlyIfChanged) {
                        // The comparison ignores case. After an app update the stored id reads as
                        // empty, so the new version code is saved even when the token itself is
                        // unchanged.
                        if (!gcmToken.equalsIgnoreCase(getStoredRegistrationId(context)))
                            storeRegistration(context, gcmToken);
                    }
                    else
                        storeRegistration(context, gcmToken);
                }
                else
                    msg = "gcm Error :no token";
            }
            catch(Exception e) {}

            return msg;
        }

        /**
         * Runs on the main thread from onPostExecute; both error strings from registerDevice
         * contain "Error :", which selects the retry branch.
         */
        protected void handleResult(String msg) {

            try
            {
                if(msg.contains("Error :"))
                {
                    // Retry registration after five minutes
                    Timer timer = new Timer();
                    // 5 * 60 * 1000 is 300000 ms. The retry task is built without
                    // storeOnlyIfChanged, so a token obtained then is always stored.
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run()
                        {
                            RegisterTask registerTask = new RegisterTask(senderType);
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                                registerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            else
                                registerTask.execute();
                        }
                    }, 5 * 60 * 1000);

                }
                else
                {
                    // Only a successful registration triggers the combined put request.
                    DataSyncReceiver.doCombinePutRequest(context);
                }
            }
            catch (Exception e){}
        }

    }


}
