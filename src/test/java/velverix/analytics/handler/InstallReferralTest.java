/*
 * Robolectric tests that send the install referrer broadcast through the running application, then
 * check what the SDK stores and what a second receiver in the app is handed. setUp resets the SDK
 * and registers AppReceiver for the same action in the shadow package manager, so every broadcast
 * reaches it beside the SDK's receiver. broadcast idles the main looper so all onReceive calls
 * have finished before the assertions read the stored custom variables through var.
 */
package velverix.analytics.handler;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import velverix.TestSupport;
import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;

/** Job 16: the INSTALL_REFERRER broadcast. */
@RunWith(RobolectricTestRunner.class)
public class InstallReferralTest {

    private static final String ACTION = "com.android.vending.INSTALL_REFERRER";

    /** The app's own install referrer receiver, beside the SDK's. */
    public static class AppReceiver extends BroadcastReceiver {
        /**
         * Static so the instance the framework creates and the test share one list; it outlives
         * each test, which is why setUp clears it.
         */
        static final List<String> received = new ArrayList<>();

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent.getStringExtra("referrer"));
        }
    }

    private Application app;

    @Before
    public void setUp() {
        TestSupport.resetSdk();
        AppReceiver.received.clear();
        app = RuntimeEnvironment.getApplication();
        ComponentName other = new ComponentName(app.getPackageName(), AppReceiver.class.getName());
        // Adding the component and then its filter is what lets app.sendBroadcast deliver the
        // action to AppReceiver; without both, received stays empty.
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(other);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(other, new IntentFilter(ACTION));
    }

    private void broadcast(String referrer) {
        Intent intent = new Intent(ACTION);
        // A null referrer sends the intent with no extra at all, the case the second test uses.
        if (referrer != null)
            intent.putExtra("referrer", referrer);
        app.sendBroadcast(intent);
        // Receivers run on the main looper, so idling it delivers the broadcast before this method
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String var(String key) {
        return (String) ContextSdk.getCustomVariable(key, app);
    }

    @Test
    public void referrerStoredOnceAndHandedToTheAppsReceiver() {
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        String referrer = "utm_source=partner&utm_medium=cpc&clickId%3Dchild-42";

        broadcast(referrer);
        // Only the first delivery counts: this repeat and the one after the installer changes
        // replace neither _ref nor _installer and don't reach AppReceiver, which is why received
        // holds a single entry.
        broadcast(referrer); // sent again: nothing more happens
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.other.store");
        broadcast(referrer);

        assertEquals(referrer, var("_ref"));
        assertEquals("com.android.vending", var("_installer"));
        // The child id is read from the percent-encoded part of the referrer: clickId%3Dchild-42
        // is clickId=child-42, giving child-42.
        assertEquals("child-42", ContextSdk.getChildId(app));
        assertEquals(List.of(referrer), AppReceiver.received);
    }

    @Test
    public void referrerReplacesOnlyAnotherStoredOne() {
        Api.setDefaultInstallRef(app); // what startContext stores: "self", no installer known

        // With no referrer extra, the stored default "self" stays and the app's receiver is not
        // called.
        broadcast(null);
        assertEquals("self", var("_ref"));
        assertEquals(List.of(), AppReceiver.received);

        // A real referrer replaces the default, while _installer stays "self" because no installer
        // package was set, and with no clickId the child id is empty.
        broadcast("utm_source=store");
        assertEquals("utm_source=store", var("_ref"));
        assertEquals("self", var("_installer"));
        assertEquals("", ContextSdk.getChildId(app));
        assertEquals(1, AppReceiver.received.size());
    }
}
