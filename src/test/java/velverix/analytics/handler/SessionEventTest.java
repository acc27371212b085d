/*
 * Robolectric tests for foreground state and sessions driven by activities, and for tracked events
 * through storage, campaign passes and upload. Each test resets the SDK, starts it synced against
 * events.json, then drives it with activity controllers, fired alarms and EventTracker.trackEvent.
 * Results are read from AnalyticsConfig statics, from the tracked-events table, and from what
 * TestSupport reports as uploaded or posted. track waits for any campaign pass before and after an
 * event, so the titles it returns belong to the pass that event started.
 */
package velverix.analytics.handler;

import static org.junit.Assert.*;

import android.app.*;

import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

import velverix.TestSupport;
import velverix.context.counthandler.DataSyncReceiver;
import velverix.context.rules.*;

/** Sessions and the foreground state (job 17); tracked events stored, uploaded and matched (job 18). */
@RunWith(RobolectricTestRunner.class)
public class SessionEventTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.resetSdk();
    }

    @Test
    public void activitiesKeepTheForegroundAndTheSessionEndIsRecorded() throws Exception {
        // This activity is set up before the SDK starts, yet the assertion after startSynced
        // expects the app already in the foreground.
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        TestSupport.startSynced("src/test/resources/events.json", 20);
        assertTrue(AnalyticsConfig.appInForeground && AnalyticsConfig.sessionHandler.sessionRunning);
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        // The foreground holds while any activity is started: stopping the first leaves the
        // second, and only stopping both clears it.
        first.pause().stop();
        assertTrue(AnalyticsConfig.appInForeground);
        second.pause().stop();
        assertFalse(AnalyticsConfig.appInForeground);
        // Firing the session alarm while in the background ends the session; restarting an
        // activity later starts a new one.
        TestSupport.fireAlarm(SessionReceiver.class);
        assertFalse(AnalyticsConfig.sessionHandler.sessionRunning);
        TestSupport.fireAlarm(SessionReceiver.class); // a second end records nothing
        second.restart().resume();
        assertTrue(AnalyticsConfig.appInForeground && AnalyticsConfig.sessionHandler.sessionRunning);

        TestSupport.fireAlarm(DataSyncReceiver.class);
        TestSupport.runUntil(() -> TestSupport.uploaded("_session_end").size() == 1, 30000);
        // An upload line is the key, a space, the empty id, a space, then JSON data that begins
        // with numeric start and length.
        assertTrue(TestSupport.uploaded("_session_end").get(0).matches("_session_end  \\{\"start\":\\d+,\"length\":\\d+,.*"));
    }

    private List<String> stored() {
        List<String> keys = new ArrayList<>();
        for (CampaignRecord r : AnalyticsDatabase.getInstance(app).getRecords(AnalyticsDatabase.TableType.ETrackedEventsTbl, 0, "")) {
            keys.add(TestSupport.json(r.getData()).optString("key"));
        }
        // Rows keyed "received" are dropped so only the events the test tracks are compared.
        keys.removeIf("received"::equals);
        return keys;
    }

    /** Tracks the event, waits for the pass it votes, returns the titles posted. */
    private String track(String event, String id, String data) {
        // Waiting first keeps a pass already under way from being mistaken for the one this event
        // starts.
        TestSupport.runUntil(() -> !TestSupport.campaignPassRunning(), 30000);
        EventTracker.trackEvent(event, id, data, app);
        TestSupport.runUntil(() -> !TestSupport.campaignPassRunning(), 30000);
        return TestSupport.posted().keySet().toString();
    }

    @Test
    public void aCampaignSyncBetweenAnEventAndItsPassLeavesTheEventToThePass() throws Exception {
        TestSupport.startSynced("src/test/resources/events.json", 20);
        TestSupport.runPass("TIME");
        // With sRunning set, the event's vote sees a pass in progress and starts none, so the
        // event is still pending when the empty campaign list is saved.
        TestSupport.setStatic(velverix.ruleengine.campaign.CampaignManager.class, "sRunning", true); // its vote finds a pass running
        EventTracker.trackEvent("purchase", "", null, app);
        // Saving an empty campaign list here is a campaign sync between the event and its pass;
        // the rest of the test checks the event is left for that pass.
        new velverix.ruleengine.campaign.RuleSyncTask(null, app).saveCampaigns("[]", "", "", "");
        TestSupport.setStatic(velverix.ruleengine.campaign.CampaignManager.class, "sRunning", false);
        TestSupport.runPass("EVENTS");
        assertEquals("[]", TestSupport.posted().keySet().toString()); // a pass without its event matches every what-rule
        assertEquals("[Thanks for coming back]", track("purchase", "", null));
    }

    @Test
    public void trackedEventsAreStoredMatchWhatConditionsAndAreUploaded() throws Exception {
        TestSupport.startSynced("src/test/resources/events.json", 20);
        TestSupport.runPass("TIME");
        assertEquals("[]", track("purchase", null, null)); // buy-twice needs two; no id: ""
        TestSupport.runPass("TIME"); // passes without a new event count none
        TestSupport.runPass("TIME");
        assertEquals("[Your cart]", track("add_to_cart", "sku-1", "{\"qty\":2}"));
        // The second purchase brings the count to two and meets buy-twice; posted() keeps titles
        // from earlier passes, so Your cart stays listed.
        assertEquals("[Thanks for coming back, Your cart]", track("purchase", "", null));
        TestSupport.fireAlarm(DataSyncReceiver.class);
        // Upload empties the tracked-events table, so an empty stored() marks the upload as done.
        TestSupport.runUntil(() -> stored().isEmpty(), 30000);
        // Each uploaded line joins key, id and data with single spaces: an empty id leaves two
        // spaces and null data prints as null.
        assertEquals("[add_to_cart sku-1 {\"qty\":2}, purchase  null, purchase  null]",
                TestSupport.uploaded("purchase", "add_to_cart").toString());
        // Once uploaded, the pending keys in analyticsKeys are cleared.
        assertEquals(0, AnalyticsConfig.analyticsKeys.length());
    }
}
