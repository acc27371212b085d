/*
 * Tests push campaigns from push.json: which notifications a campaign pass posts, how shown
 * counts, display times and the daily history are stored, and what notification taps, buttons and
 * dismissals report. shown() renders every push campaign as its shown count plus a + or - for a
 * stored display time, in table order. Taps are checked through the activities started in the
 * shadow application and the reports in the stub server's log. addLauncher registers a launcher
 * activity and returns the shadow package manager so a test can add a receiver later.
 */
package velverix.ruleengine.campaign;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowPackageManager;

import velverix.TestSupport;
import velverix.context.rules.*;
import velverix.context.rules.AnalyticsDatabase.TableType;
import velverix.context.utility.UIEeventsHandler;

/** Push campaigns shown by a vote (job 10) or a time tick (job 30); their taps and dismissals (job 12). */
@RunWith(RobolectricTestRunner.class)
public class PushCampaignTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSdk();
        TestSupport.startSynced("src/test/resources/push.json", 400);
    }

    /** Per push campaign: times shown, + if a display time is stored. */
    private String shown() {
        String s = "";
        for (CampaignRecord r : AnalyticsDatabase.getInstance(app).getRecords(TableType.EAppPushCmpTbl, 0, "")) {
            s += r.getShownCount() + (r.getLastDisplayTime() > 0 ? "+" : "-");
        }
        return s;
    }

    @Test
    public void votedPassPostsMatchingPushesCountsAndReportsThem() {
        TestSupport.runPass("TIME");
        // push-broken's image is missing (404) and push-later's hours never come: both held back
        var n = TestSupport.posted();
        // Notifications are keyed by title; only the two matching pushes were posted.
        assertEquals("[Sale, Welcome back]", n.keySet().toString());
        Notification a = n.get("Welcome back");
        assertEquals("Picks ready", a.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The expanded picture was attached, so the image download worked for this push.
        assertNotNull(a.extras.get(Notification.EXTRA_PICTURE));
        assertEquals("Shop now Later", a.actions[0].title + " " + a.actions[1].title);
        assertEquals(3, n.get("Sale").actions.length);
        // The two posted pushes shown once with a time stored, the two held back never shown.
        assertEquals("1+1+0-0-", shown());
        String today = AnalyticsDatabase.getInstance(app).getRecords(TableType.ECampaignHistoryTbl, 0, "").get(0).getData();
        // One history row with a single entry of 2, one per push shown in this pass.
        assertTrue(today, today.matches("\\{\"\\d+\":2\\}"));
        String expected = "[push-a 1 received, push-a 2 viewed, push-b 1 received, push-b 2 viewed]";
        TestSupport.runUntil(() -> TestSupport.responses().equals(expected), 30000);
    }

    @Test
    public void notShownAgainInsideTheIntervalThenTheTimeTickShowsItAgain() {
        TestSupport.runPass("TIME");
        // A second pass with another trigger posts nothing more, since both pushes are still
        // inside their interval.
        TestSupport.runPass("LOCATION");
        assertEquals("1+1+0-0-", shown());
        CampaignRecord a = AnalyticsDatabase.getInstance(app).getRecords(TableType.EAppPushCmpTbl, 1, "").get(0);
        // 660000 ms is eleven minutes, just past push-a's ten-minute interval.
        a.setLastDisplayTime(a.getLastDisplayTime() - 660000); // push-a's 10 minutes have passed
        AnalyticsDatabase.getInstance(app).update(a);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        // Only push-a is shown again, so its count goes to 2 and push-b stays at 1.
        TestSupport.runUntil(() -> shown().equals("2+1+0-0-") && !TestSupport.campaignPassRunning(), 30000);
    }

    private Intent started() {
        TestSupport.runUntil(() -> true, 1000);
        return shadowOf(app).getNextStartedActivity();
    }

    private void assertLauncher() {
        assertEquals("velverix.Host", started().getComponent().getClassName());
    }

    /** The app's launcher activity. */
    private ShadowPackageManager addLauncher() {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName host = new ComponentName(app, "velverix.Host");
        pm.addActivityIfNotPresent(host);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(host, launcher);
        return pm;
    }

    @Test
    public void tapsButtonsAndDismissalsReachTheClickHandler() throws Exception {
        TestSupport.runPass("TIME");
        ShadowPackageManager pm = addLauncher();
        Notification a = TestSupport.posted().get("Welcome back"), b = TestSupport.posted().get("Sale");
        app.sendBroadcast(new Intent(app, UIEeventsHandler.class)); // no "For": ignored
        assertNull(started());
        // The content tap opens the launcher and removes the notification.
        a.contentIntent.send();
        assertLauncher();
        assertFalse(TestSupport.posted().containsKey("Welcome back"));
        a.actions[0].actionIntent.send();
        assertEquals("https://shop.example/picks", started().getDataString());
        b.actions[0].actionIntent.send();
        assertEquals("shop://sale", started().getDataString());
        b.actions[1].actionIntent.send(); // expand: nothing to open
        assertNull(started());
        b.actions[2].actionIntent.send();
        assertLauncher();
        // "promo/42" is no URL to view: offered as a CampaignEvent, else the launcher
        b.contentIntent.send();
        assertLauncher();
        ComponentName receiver = new ComponentName(app, "velverix.HostReceiver");
        pm.addReceiverIfNotPresent(receiver);
        pm.addIntentFilterForReceiver(receiver, new IntentFilter("com.velverix.CampaignEvent"));
        // With a receiver for CampaignEvent present, the same tap broadcasts the event and starts
        // no activity.
        b.contentIntent.send();
        assertNull(started());
        Intent event = null;
        // Keeps the last matching broadcast, which belongs to the tap just made.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            event = "com.velverix.CampaignEvent".equals(i.getAction()) ? i : event;
        }
        assertEquals("True promo/42", event.getStringExtra("Clicked") + " " + event.getStringExtra("Exturl"));
        b.deleteIntent.send();
        // Each button reports 2000 plus its position with its title, then a click: push-b's three
        // buttons and two content taps make five clicks, and the dismissal reports 4 deleted.
        TestSupport.runUntil(() -> TestSupport.responses().matches(".*push-a 2001 Shop now, push-a 3 clicked, push-a 3 clicked,"
                + ".*push-b 2001 Open, push-b 2002 Remind me, push-b 2003 No thanks, (push-b 3 clicked, ){5}push-b 4 deleted]"), 30000);
    }
}
