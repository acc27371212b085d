/*
 * Robolectric tests for the SDK's push handling: registering a token, acting on received push
 * messages and refreshing the token. Each test begins with setUp, which resets the SDK and starts
 * the stub server with a data file. The tests then drive PushRegistrar, SdkGcmListenerService,
 * SdkGcmIDListenerService or GcmMessageHandler directly. Results are checked through
 * PreferenceStore keys, the stub server's stored device state and its log of successful syncs, and
 * Robolectric shadows for notifications and started services. Expected tokens are rebuilt with the
 * stubbed InstanceID, which is one per process, so they equal the token the SDK got for the same
 * sender.
 */
package velverix.ruleengine.pushmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import velverix.TestSupport;
import velverix.activitysdk.Api;
import velverix.context.utility.PreferenceStore;

/** Jobs 13 (push registration), 14 (push messages), 15 (token refresh). */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSdk();
        TestSupport.countBackgroundTasks();
        TestSupport.startServer("stubs/server/data.json");
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * The stubbed InstanceID gives the instance id, a colon and the sender, and ignores scope and
     * extras. Calling it again therefore rebuilds exactly the token the SDK obtained for this
     * sender.
     */
    private String token(String sender) throws Exception {
        return InstanceID.getInstance(app).getToken(sender, "GCM", null);
    }

    /**
     * Matches the exact "token":"value" pair because the stub server's JSON writer puts no spaces
     * in its output. Any exception while reading the state counts as false, so a device the server
     * has not stored yet reads as not registered and the polling goes on.
     */
    private static boolean serverHasToken(String device, String token) {
        try {
            return TestSupport.serverState(device).contains("\"token\":\"" + token + "\"");
        } catch (Exception e) {
            return false;
        }
    }

    /** Combined GETs the stub server answered for the device. */
    private static long syncs(String device) {
        // Counts only log lines that StubServer.reply prints for a 200 answer to this device's
        // sync, so a refused sync is never counted.
        return TestSupport.serverLogLines("GET /i/V1/sync device=" + device + " -> 200");
    }

    /** An app that ran before: its device id stored and its module check just done. */
    private void appThatRan(String device) {
        PreferenceStore.putString("sdkDeviceId", device, app);
        TestSupport.connectorOfRunningSdk();
    }

    /**
     * Every test text goes under the single key "message"; otherMessagesDoNothing also sends a
     * bundle without that key.
     */
    private static Bundle message(String text) {
        Bundle b = new Bundle();
        b.putString("message", text);
        return b;
    }

    // ---- 13: registration ----

    @Test
    public void startedSdkRegistersTokenOfThisAppVersion() throws Exception {
        // Left from an older app version: must not be reused.
        PreferenceStore.putString("lastGCMRegisterId", "token-of-version-0", app);
        // Version 0 differs from the version 1 asserted below, so the stored token is stale and
        // must be replaced rather than reused.
        PreferenceStore.putInt("lastPushAppVersion", 0, app);
        // The GcmPubSub stub keeps recording topics for the whole process, so only the topics
        // added after this count are compared.
        int topicsBefore = GcmPubSub.getSubscribedTopics().size();

        TestSupport.startSdk(TestSupport.config());
        String expected = token("1234567890");
        TestSupport.runUntil(() -> serverHasToken(Api.getDeviceId(app), expected), 30000);

        assertEquals(expected, PreferenceStore.getString("lastGCMRegisterId", app));
        assertEquals(1, PreferenceStore.getInt("lastPushAppVersion", app));
        List<String> topics = GcmPubSub.getSubscribedTopics();
        // Exactly two subscriptions, in this order: the app-wide topic, then the same topic
        // followed by the app version 1.
        assertEquals(List.of("/topics/velverix-sample-app", "/topics/velverix-sample-app/1"),
                topics.subList(topicsBefore, topics.size()));
        TestSupport.runUntilSdkSettled();
    }

    @Test
    public void unavailablePlayServicesBroadcastsOneErrorAndRegistersNothing() {
        List<Intent> errors = new ArrayList<>();
        // The receiver is registered before any register call, so a broadcast sent during those
        // calls is collected.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent);
            }
        }, new IntentFilter("com.velverix.ErrorEvent"));
        PushRegistrar registrar = PushRegistrar.getInstance(app);

        GoogleApiAvailability.setResultCodeForTesting(7); // not resolvable by the user: no broadcast
        registrar.register(false);
        // With a user-resolvable code, register runs twice, first unforced and then forced, yet
        // only one error broadcast is expected across all three calls.
        GoogleApiAvailability.setResultCodeForTesting(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED);
        registrar.register(false);
        registrar.register(true);
        TestSupport.runUntilBackgroundIdle();

        assertEquals(1, errors.size());
        assertEquals("PlayService", errors.get(0).getStringExtra("EventType"));
        assertEquals("UpdateRequired", errors.get(0).getStringExtra("EventVal"));
        // None of the three calls may have stored a token.
        assertEquals("", PreferenceStore.getString("lastGCMRegisterId", app));
    }

    // ---- 15: token refresh ----

    @Test
    public void tokenRefreshRestartsSdkAndForcesRegistration() throws Exception {
        // A device that ran before; no sender id stored, so the default one is asked for.
        PreferenceStore.putString("sdkDeviceId", "refresh-device", app);
        PreferenceStore.putString("lastGCMRegisterId", "old-token", app);
        // Version 1 already matches the app, so only the forced registration that follows
        // onTokenRefresh can replace old-token.
        PreferenceStore.putInt("lastPushAppVersion", 1, app);

        // The service is created through Robolectric and onTokenRefresh is called by hand, because
        // the stubbed listener service is never woken otherwise.
        Robolectric.buildService(SdkGcmIDListenerService.class).create().get().onTokenRefresh();
        String expected = token(PushRegistrar.senderId);
        TestSupport.runUntil(() -> serverHasToken("refresh-device", expected), 30000);

        // The refresh is expected to restart the SDK by starting the Api service, which the
        // application shadow reports as the next started service.
        assertEquals(Api.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(expected, PreferenceStore.getString("lastGCMRegisterId", app));
    }

    // ---- 14: push messages ----

    @Test
    public void pushMessagesSyncAndNotify() {
        appThatRan("push-device");
        SdkGcmListenerService service = Robolectric.buildService(SdkGcmListenerService.class).create().get();

        // Three messages go in: an empty text, the campaign update command and a direct push whose
        // nt and nm fields should become the notification's title and text.
        service.onMessageReceived("gcm", message(""));
        service.onMessageReceived("gcm", message("#CAMPAIGNUPDATE"));
        service.onMessageReceived("gcm", message("{\"pushtype\":\"direct\",\"content\":{\"nt\":\"Flash sale\",\"nm\":\"Two hours\"}}"));
        TestSupport.runUntil(() -> PreferenceStore.getLong("lastCampaignPullTime", app) > 0, 30000);

        // Exactly one successful sync is expected, so the other two messages must not start a sync
        // of their own.
        TestSupport.runUntil(() -> syncs("push-device") == 1, 10000);
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // Only the direct push may post a notification.
        assertEquals(1, posted.size());
        assertEquals("Flash sale", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Two hours", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void everyRuleCommandRunsASync() {
        appThatRan("command-device");
        SdkGcmListenerService service = Robolectric.buildService(SdkGcmListenerService.class).create().get();
        // Each command must add exactly one successful sync. The count is read inside the loop, so
        // each lambda captures its own effectively final value.
        for (String command : new String[] {"#getallrules#update#7", "#getallrules#delete#7", "#ATRISK#", "#FUNNEL#"}) {
            long before = syncs("command-device");
            service.onMessageReceived("gcm", message(command));
            TestSupport.runUntil(() -> syncs("command-device") == before + 1, 30000);
        }
        // The receiver-style entry point hands on only c2dm RECEIVE intents.
        long before = syncs("command-device");
        // The lower-case spelling is expected to start a sync through this entry point as well.
        Intent received = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "#campaignupdate");
        service.onReceive(app, received);
        TestSupport.runUntil(() -> syncs("command-device") == before + 1, 30000);
    }

    @Test
    public void moduleUpdateForcesTheModuleCheck() {
        appThatRan("module-device");

        // The handler is called directly, without going through the listener service.
        new GcmMessageHandler().handleMessage("#MODULEUPDATE", app);
        // The forced module check is expected to store these library values from the libs in the
        // sync answer.
        TestSupport.runUntil(() -> PreferenceStore.getInt("placesLibSoVersion", app) == 3, 30000);

        assertEquals("libattribution_v1", PreferenceStore.getString("attributionLibSoName", app));
        TestSupport.runUntil(() -> syncs("module-device") == 1, 10000);
    }

    @Test
    public void otherMessagesDoNothing() {
        appThatRan("quiet-device");
        SdkGcmListenerService service = Robolectric.buildService(SdkGcmListenerService.class).create().get();
        // Every input here must be ignored: a bundle with no message, plain text, a push type
        // other than direct, a rule command with an extra suffix, and a c2dm REGISTRATION intent
        // carrying a command that would otherwise update campaigns.
        service.onMessageReceived("gcm", new Bundle());
        service.onMessageReceived("gcm", message("please update"));
        service.onMessageReceived("gcm", message("{\"pushtype\":\"silent\",\"content\":{\"nt\":\"x\"}}"));
        service.onMessageReceived("gcm", message("#atrisk#1"));
        service.onReceive(app, new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("message", "#CAMPAIGNUPDATE"));
        TestSupport.runUntilBackgroundIdle();

        // No download time may have been stored; the test expects -1 for a time that was never
        // stored.
        assertEquals(-1, PreferenceStore.getLong("appLastDataDownloadTime", app));
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }
}
