/*
 * Tests how RuleSyncTask stores a sync response's campaigns, at-risk and funnel entries, each type
 * in its own AnalyticsDatabase table. setUp starts the SDK against sync-a.json and waits until the
 * funnel table holds funnel-1, the sign that the first sync was stored. stored() renders a table
 * as a sorted list of ids, optional titles and a star for status 1, so the tests compare whole
 * tables as strings. The second test serves sync-b.json and checks what the next sync replaces,
 * deletes and keeps.
 */
package velverix.ruleengine.campaign;

import static org.junit.Assert.assertEquals;
import static velverix.context.rules.AnalyticsDatabase.TableType.*;

import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;

import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import velverix.TestSupport;
import velverix.context.counthandler.DataSyncReceiver;
import velverix.context.rules.*;
import velverix.context.rules.AnalyticsDatabase.TableType;
import velverix.context.utility.PreferenceStore;

/** Job 9: the sync's campaigns, at-risk and funnel campaigns stored by RuleSyncTask. */
@RunWith(RobolectricTestRunner.class)
public class CampaignSyncTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSdk();
        TestSupport.startSynced("src/test/resources/sync-a.json", 90);
        TestSupport.runUntil(() -> stored(EAppFunnelCmpTbl).equals("[funnel-1]"), 30000);
    }

    /** Per record: _id, title if any, * for status 1. */
    private String stored(TableType t) {
        List<String> s = new ArrayList<>();
        for (CampaignRecord r : AnalyticsDatabase.getInstance(app).getRecords(t, 0, "")) {
            var c = TestSupport.json(r.getData());
            // Only records whose payload has a data object add their nt field as a title.
            String nt = c.has("data") ? " " + c.optJSONObject("data").optString("nt") : "";
            s.add(c.optString("_id") + nt + (r.getStatus() == 1 ? "*" : ""));
        }
        // Sorted so the string does not depend on the database's row order.
        Collections.sort(s);
        return s.toString();
    }

    @Test
    public void syncStoresEachTypeInItsTableAndReportsReceived() throws Exception {
        // a-kept meets its who-rule on the app version, a-excluded fails it; the entry without _id is skipped, its st 95 unused
        TestSupport.runUntil(() -> (stored(EAppPushCmpTbl) + stored(EAppInAppCmpTbl) + stored(EAppRatingCmpTbl) + stored(
                EAppSurveyCmpTbl) + stored(EAppFeedbackCmpTbl) + stored(EAppAtRiskCmpTbl)).equals(
                "[a-kept*, a-push First*][a-inapp*][a-rating*][a-survey*][xxxxx Feedback*][risk-1, risk-2]"), 30000);
        // The sync alarm uploads the received reports for the stored entries.
        TestSupport.fireAlarm(DataSyncReceiver.class);
        // Strips the event label and null fields to leave the set of reported ids, funnel and
        // at-risk ones included.
        TestSupport.runUntil(() -> new TreeSet<>(TestSupport.uploaded("received")).toString().replace("received ", "")
                .replace(" null", "").equals("[a-inapp, a-kept, a-push, a-rating, a-survey, funnel-1, risk-1, risk-2]"), 30000);
    }

    @Test
    public void nextSyncReplacesAndDeletesByIdKeepsOneFormAndReplacesRiskTables() throws Exception {
        TestSupport.startServer("src/test/resources/sync-b.json");
        // A task run while the device is unregistered does nothing and does not block the next one.
        PreferenceStore.putBoolean("deviceFirstRegister", false, app);
        // get() waits for the unregistered run to finish before registration is switched back on.
        new RuleSyncTask(null, app).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
        PreferenceStore.putBoolean("deviceFirstRegister", true, app);
        // This run is not awaited; the wait below polls for the pull time and the replaced risk
        // and funnel tables from sync-b.json.
        new RuleSyncTask(new Intent().putExtra("Forced", "true"), app).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        TestSupport.runUntil(() -> PreferenceStore.getLong("lastCampaignPullTime", app) == 120
                && stored(EAppAtRiskCmpTbl).equals("[risk-3]") && stored(EAppFunnelCmpTbl).equals("[]"), 30000);
        // a replaced copy, and b-gender whose who-operand is no device one, are kept without status 1
        assertEquals("[a-kept*, a-push Second, b-gender] [] [xxxxx Feedback*]",
                stored(EAppPushCmpTbl) + " " + stored(EAppInAppCmpTbl) + " " + stored(EAppFeedbackCmpTbl));
    }
}
