/*
 * Responds to an instance id token refresh by restoring SDK state and forcing a new registration,
 * so the replacement token is fetched, stored and reported.
 */
package velverix.ruleengine.pushmanager;

import android.content.Context;

import com.google.android.gms.iid.InstanceIDListenerService;

import velverix.activitysdk.Api;
import velverix.context.utility.Logger;

// Re-registers for push whenever the instance id token is refreshed
public class SdkGcmIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        try {
            Api.handlePhoneRestartState(getApplicationContext());
        }
        catch (Exception e){}

        Logger.log("Appice - gcm token referesh Listener service");
        try {
            // Passing true bypasses the stored-token check.
            PushRegistrar.getInstance(getApplicationContext()).register(true);
        }
        catch (Exception e){}

    }

    /**
     * Runs the same steps for callers that supply their own context instead of the service's
     * application context.
     */
    public void onTokenRefresh(Context context) {
        try {
            Api.handlePhoneRestartState(context);
        }
        catch (Exception e){}
        Logger.log("Appice - gcm onToken referesh Listener service");
        try {
            PushRegistrar.getInstance(context).register(true);
        }
        catch (Exception e){}

    }
}
