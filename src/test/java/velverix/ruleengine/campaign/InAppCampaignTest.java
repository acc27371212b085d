/*
 * Tests in-app campaign screens from inapp.json: which CampaignDisplay intents the SDK starts,
 * what they show, and the click and answer reports they post. The host activity is resumed before
 * the SDK starts so a screen can be launched. Each test pulls started intents from the shadow
 * application, builds the CampaignDisplay from them and walks its view tree to read texts or find
 * a view to tap. newSession moves the host to the background, ends the session by alarm and brings
 * it back, and each test shows one screen per session. Reports are checked in the stub server's
 * response log, or in the cached-calls rows when posting fails.
 */
package velverix.ruleengine.campaign;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.view.*;
import android.widget.*;

import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

import velverix.TestSupport;
import velverix.analytics.handler.*;
import velverix.common.model.types.ApiConstants.ApiEndpoint;
import velverix.context.counthandler.DataSyncReceiver;
import velverix.context.rules.*;
import velverix.context.utility.*;

/** In-app screens (job 10), their clicks and answers posted or cached (job 11), the feedback form (job 29). */
@RunWith(RobolectricTestRunner.class)
public class InAppCampaignTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Activity> host;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSdk();
        host = Robolectric.buildActivity(Activity.class).setup(); // the app's activity, up before the SDK starts
        TestSupport.startSynced("src/test/resources/inapp.json", 700);
        // The first TIME pass is what starts the full-screen intent the first test reads.
        TestSupport.runPass("TIME");
    }

    private Intent screen() {
        // Runs another pass and returns the intent it started, or null if none.
        TestSupport.runPass("TIME");
        return shadowOf(app).getNextStartedActivity();
    }

    /** To the background (nothing shows), SessionReceiver ends the session, back to the front. */
    private void newSession() throws Exception {
        host.pause().stop();
        // While the host is in the background, a pass starts no screen.
        assertNull(screen());
        TestSupport.fireAlarm(SessionReceiver.class);
        TestSupport.runUntil(() -> !TestSupport.campaignPassRunning(), 30000); // the end is an event
        host.restart().resume();
    }

    private static List<View> views(View v, List<View> out) {
        out.add(v);
        // Depth-first with the parent before its children, so find returns the outermost match and
        // texts reads views in tree order.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            views(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    private static String texts(ActivityController<CampaignDisplay> d) {
        String s = "";
        for (View v : views(d.get().getWindow().getDecorView(), new ArrayList<>())) {
            // Each TextView's text is followed by a bar, so an empty field shows as an extra bar.
            s += v instanceof TextView ? ((TextView) v).getText() + "|" : "";
        }
        return s;
    }

    /** The first view of this class, or the text view with this text. */
    private static View find(ActivityController<CampaignDisplay> d, Object what) {
        for (View v : views(d.get().getWindow().getDecorView(), new ArrayList<>())) {
            if (what instanceof Class ? ((Class<?>) what).isInstance(v) : v instanceof TextView && ((TextView) v).getText().equals(what)) {
                return v;
            }
        }
        throw new AssertionError(what + " missing");
    }

    private static ActivityController<CampaignDisplay> show(Intent i, String modeAndId) {
        // The intent's mode and RuleId extras must name the expected screen before the activity is
        // built from it.
        assertEquals(modeAndId, i.getStringExtra("mode") + " " + i.getStringExtra("RuleId"));
        return Robolectric.buildActivity(CampaignDisplay.class, i).setup();
    }

    /** Taps the view, which finishes the screen, and closes it. */
    private static void tap(ActivityController<CampaignDisplay> d, Object what) {
        find(d, what).performClick();
        // A tap must finish the screen; after destroy the shared visible flag is expected to be
        // false again.
        assertTrue(d.get().isFinishing());
        d.pause().stop().destroy();
        assertFalse(UIEeventsHandler.isCmpgVisible);
    }

    @Test
    public void screensShowInTheForegroundOneAtATimeAndPostTheirAnswers() throws Exception {
        // Only the full screen was started by the first pass; the queue is empty after it.
        Intent full = shadowOf(app).getNextStartedActivity();
        assertNull(shadowOf(app).getNextStartedActivity());
        newSession();
        assertNull(screen()); // the full screen is still up
        var d = show(full, "Fullscreen inapp-full");
        assertNotNull(((ImageView) find(d, ImageView.class)).getDrawable());
        tap(d, ImageView.class);
        // Tapping the image opens the campaign's link in a view intent.
        assertEquals("https://shop.example/new", shadowOf(app).getNextStartedActivity().getDataString());
        newSession();
        d = show(screen(), "Mini inapp-mini");
        assertEquals("Free delivery|\u2715|", texts(d));
        tap(d, "\u2715");
        newSession();
        d = show(screen(), "Rating rating");
        assertNotNull(((ImageView) find(d, ImageView.class)).getDrawable());
        assertEquals("Enjoying the app?|Later|Submit|", texts(d));
        ((RatingBar) find(d, RatingBar.class)).setRating(4);
        tap(d, "Submit");
        newSession();
        d = show(screen(), "Survey survey");
        assertEquals("Quick question|How did you find us?|A friend|An ad|Anything else?||Later|Submit|", texts(d));
        find(d, "An ad").performClick();
        tap(d, "Submit"); // "Anything else?" left empty: not sent
        newSession();
        assertNull(screen()); // each one shown its one time
        TestSupport.runUntil(() -> TestSupport.responses().matches(
                ".*inapp-full 3 clicked.*rating 1000 4.*survey source An ad.*"), 30000);
        assertFalse(TestSupport.responses().contains("survey more"));
    }

    /** The cached calls kept for the bulk response endpoint. */
    private List<CampaignRecord> cached() {
        // Cached calls are rows named ECachedApiCallsTbl whose lastused column holds the report
        // endpoint's id.
        return AnalyticsDatabase.getInstance(app).query("name = ? AND lastused = ?",
                new String[] {"ECachedApiCallsTbl", "" + ApiEndpoint.CMP_REPORTAPI.getId()}, null);
    }

    @Test
    public void unregisteredOrFailedResponsesAreCachedThenReplayedByThePut() throws Exception {
        // The full screen's received and viewed reports come first, before posting is broken.
        TestSupport.runUntil(() -> TestSupport.responses().equals("[inapp-full 1 received, inapp-full 2 viewed]"), 30000);
        System.setProperty("velverix.server", "http://127.0.0.1:1"); // unreachable: posts and replays fail
        PreferenceStore.putBoolean("deviceFirstRegister", false, app);
        // While unregistered, the click is cached instead of posted.
        EventTracker.trackCampaignEvent(3, "inapp-mini", null, app);
        TestSupport.runUntil(() -> cached().size() == 1, 30000);
        PreferenceStore.putBoolean("deviceFirstRegister", true, app);
        // Registered but unreachable: this failed post is cached too, making two rows.
        EventTracker.trackCampaignEvent(4, "inapp-mini", null, app);
        TestSupport.runUntil(() -> cached().size() == 2, 30000);
        System.setProperty("velverix.server", TestSupport.serverUrl);
        // With the server restored, the sync alarm replays both cached calls and the rows are
        // removed.
        TestSupport.fireAlarm(DataSyncReceiver.class);
        TestSupport.runUntil(() -> cached().isEmpty(), 30000);
        assertEquals("[inapp-full 1 received, inapp-full 2 viewed, inapp-mini 3 clicked, inapp-mini 4 deleted]",
                TestSupport.responses());
    }

    @Test
    public void feedbackFormShowsTheStoredForm() {
        // Drains the started activities so the form's intent is the next one.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        FeedbackReceiver.showFeedbackForm(app);
        assertEquals("Your feedback|What do you like?|Prices|Choice|Later|Submit|",
                texts(show(shadowOf(app).getNextStartedActivity(), "Survey xxxxx")));
    }
}
