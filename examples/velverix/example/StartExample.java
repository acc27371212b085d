/*
 * Drives the SDK's startup end to end under Robolectric. It builds a config, calls
 * Api.startContext, then creates and starts the service intent that call queued, because
 * Robolectric records started services without running them. It then pumps the main looper until
 * the device is registered, a campaign pull time is stored and a notification is posted, or until
 * a minute passes. Finally it prints the ids, the stored campaigns and the posted notifications.
 */
package velverix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import velverix.activitysdk.Api;
import velverix.activitysdk.SdkConfig;
import velverix.context.rules.AnalyticsDatabase;
import velverix.context.rules.CampaignRecord;
import velverix.context.utility.PreferenceStore;

/**
 * The host's part and no more: Robolectric plays Android. The app (the manifest's application)
 * calls Api.startContext, Android creates and starts the Api service, and the loopers and
 * background tasks run until the device is registered and the first sync is applied.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SdkConfig config = new SdkConfig();
        config.setAnalyticsTrackingAllowedState(true);
        config.setRuleEngineEventStateAllowed(true);
        config.setDebuggingStateAllowed(true);
        config.setGcmSenderId("1234567890");
        Api.startContext(app, config);

        // startContext only records the intent; building and starting the service here is what
        // runs Api's onCreate and onStartCommand.
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(Api.class, started).create().startCommand(0, 1);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The deadline caps the wait at 60000 ms, so a run that never registers still ends and
        // prints whatever state it reached.
        long end = System.currentTimeMillis() + 60000;
        // The wait ends early only when all three hold; a lastCampaignPullTime of -1 counts as no
        // pull yet.
        while (System.currentTimeMillis() < end
                && !(Api.isDeviceRegistered(app) && PreferenceStore.getLong("lastCampaignPullTime", app) != -1
                && shadowOf(nm).getAllNotifications().size() > 0)) {
            // Idling runs work posted to the main looper, such as AsyncTask completions; the 50 ms
            // sleep gives background threads time between passes.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        System.out.println("device id: " + Api.getDeviceId(app));
        System.out.println("user id: " + Api.getUserId(app));
        System.out.println("registered: " + Api.isDeviceRegistered(app));
        for (CampaignRecord rec : AnalyticsDatabase.getInstance(app).getAllCampaigns()) {
            // Each record's data is campaign JSON; optString yields "" when "_id" or "t" is
            // absent.
            JSONObject campaign = new JSONObject(rec.getData());
            System.out.println("campaign stored: " + campaign.optString("_id") + " " + campaign.optString("t")
                    + " (" + rec.getTableName() + ")");
        }
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("notification posted: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " - " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }
}
