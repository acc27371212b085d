/*
 * Tests custom variables, the saved config and context-change votes. Votes are captured by
 * swapping the started SDK's rule engine for a recorder, so each test sees which vote types reach
 * CampaignManager without any real pass running. Every test starts from reset statics and the
 * sync.json stub, and settles background work at the end.
 */
package velverix.activitysdk;

import static org.junit.Assert.*;
import static velverix.TestSupport.*;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** Jobs 27 (custom variables), 28 (config) and 31 (context changes). */
@RunWith(RobolectricTestRunner.class)
public class ContextTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        settle();
    }

    @Before
    public void setUp() throws Exception {
        resetSdk();
        startServer("src/test/resources/sync.json");
    }

    private List<String> startAndRecordVotes() throws Exception {
        Api api = startSdk(config());
        // The swap happens only after the context handler exists, so the start is complete by
        // then.
        runUntil(() -> api.getContextChangeHandler() != null, 30000);
        return recordVotes(api);
    }

    @Test
    public void customVariablesAreStoredReadAndVotedOnChange() throws Exception {
        List<String> votes = startAndRecordVotes();
        ContextSdk.setCustomVariable("plan", "gold", app);
        // An Integer is stored and comes back as the Integer 3.
        ContextSdk.setCustomVariable("visits", 3, app);
        // Setting the same value again is no change: no vote.
        ContextSdk.setCustomVariable("plan", "gold", app);
        assertEquals("gold", ContextSdk.getCustomVariable("plan", app));
        assertEquals(3, ContextSdk.getCustomVariable("visits", app));
        // A fresh ContextSdk reads the stored variables, so they outlive the setter call.
        Map<String, Object> seen = new ContextSdk(app).getCurrentContext().getVariablesData();
        assertEquals("gold", seen.get("plan"));
        // Two real changes give two VARIABLES votes; the repeated "gold" set added none.
        assertEquals(Arrays.asList("VARIABLES", "VARIABLES"), votes);
    }

    @Test
    public void customVariableRules() {
        // With no start and no set, an unknown variable is null and the referrer is empty.
        assertNull(ContextSdk.getCustomVariable("plan", app));
        assertEquals("", ContextSdk.getReferrer(app));
    }

    @Test
    public void configSavedByStartIsReadBack() {
        SdkConfig config = config();
        config.setAnalyticsTrackingAllowedState(false);
        // No service is built here; only the saved preferences are checked.
        Api.startContext(app, config);
        // A start without a config keeps the saved one.
        Api.startContext(app, null);
        SdkConfig saved = Api.getSdkConfigInfo(app);
        assertFalse(saved.getAnalyticsTrackingStateAllowed());
        assertTrue(saved.getRuleEngineEventAllowedState() && saved.getDebuggingStateAllowed());
        assertEquals("1234567890", saved.getGcmSenderId());
    }

    @Test
    public void connectivityChangeVotesLocation() throws Exception {
        List<String> votes = startAndRecordVotes();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Each broadcast gives exactly one LOCATION vote; waiting for the first before sending the
        // second keeps the two apart.
        runUntil(() -> votes.size() == 1, 30000);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        runUntil(() -> votes.size() == 2, 30000);
        assertEquals(Collections.nCopies(2, "LOCATION"), votes);
    }
}
