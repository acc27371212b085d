/*
 * Tests third-party attribution and its on-disk request cache under Robolectric, against a stub
 * server that setUp starts with canned attribution data. Each test resets the SDK first, so
 * preferences, the cache and the server log start empty. answered() counts the server's 200
 * replies for this installation, and attributed() reads the stored done flag. The attribution
 * tests drive the flow through the started SDK, through a SyncResponseHandler fed profiles, or
 * through AttributionManager directly; the cache tests call RequestCache on its own.
 */
package velverix.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.net.ServerSocket;
import java.util.Comparator;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import velverix.TestSupport;
import velverix.activitysdk.ContextSdk;
import velverix.context.counthandler.SyncResponseHandler;
import velverix.context.utility.PreferenceStore;
import velverix.identity.cache.CachedRequest;
import velverix.identity.cache.RequestCache;

/** Jobs 20 (third-party attribution) and 23 (request cache). */
@RunWith(RobolectricTestRunner.class)
public class AttributionTest {

    private static final String KEY = "exampleDevKey2024";
    private static final String URL = "https://api.attribution.example/i/V1/attribution?";
    private Application app;
    private final RequestCache cache = RequestCache.getInstance();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSdk();
        TestSupport.countBackgroundTasks();
        // The stub answers from this JSON file and logs each request, which answered() reads back.
        TestSupport.startServer("src/test/resources/attribution-data.json");
        app = RuntimeEnvironment.getApplication();
    }

    /** Attribution requests the stub server answered 200 for this install. */
    private long answered() {
        // Only log lines for this exact request, uid and 200 status count, so a request for
        // another installation id or one that failed adds nothing.
        return TestSupport.serverLogLines("POST /i/V1/attribution device=uid:" + InstallationId.getInstallationId(app) + " -> 200");
    }

    private boolean attributed() {
        return PreferenceStore.getBoolean("AttrState_appsflyer", app);
    }

    /**
     * Busy-waits until the clock reading changes, so the next save sees a later millisecond than
     * the previous one; the cache tests rely on this to get a distinct file per save.
     */
    private static void nextMillisecond() {
        long now = System.currentTimeMillis();
        while (System.currentTimeMillis() == now) {
            Thread.onSpinWait();
        }
    }

    // ---- 20: attribution ----

    @Test
    public void syncedChannelBringsConversionData() {
        // Play's referrer of an organic install: "utm" but "(not set)", so attribution still runs.
        ContextSdk.setCustomVariable("_ref", "utm_source=(not set)&utm_medium=(not set)", app);

        TestSupport.startSdk(TestSupport.config());
        // Waits up to 30 seconds for the conversion data to appear in the custom variable the
        // attribution result is written to.
        TestSupport.runUntil(() -> ContextSdk.getCustomVariable("Attribution_sdk_appsflyer", app) != null, 30000);

        String data = (String) ContextSdk.getCustomVariable("Attribution_sdk_appsflyer", app);
        // The data string is the failure message, so a mismatch prints what actually came back.
        assertTrue(data, data.contains("media_source=partner_net") && data.contains("campaign=autumn")
                && data.contains("af_status=Non-organic"));
        assertTrue(attributed());
        // The stub must also have answered; settling afterwards keeps background work from running
        // into the next test.
        TestSupport.runUntil(() -> answered() >= 1, 10000);
        TestSupport.runUntilSdkSettled();
    }

    @Test
    public void referrerAndStateDecideWhetherAttributionRuns() {
        TestSupport.connectorOfRunningSdk(); // else startThirdPartyAttribution() makes the connector, which syncs at once
        PreferenceStore.putString("sdkDeviceId", "attr-device", app);
        // One profile for the stored device id, naming a channel and its key; processProfiles
        // keeps it for the handler's later startThirdPartyAttribution calls.
        String profiles = "[{\"did\":\"attr-device\",\"attribution\":{\"appsflyer\":\"" + KEY + "\"}}]";
        SyncResponseHandler handler = new SyncResponseHandler(app);
        handler.processProfiles(profiles);

        // A paid-campaign referrer: attribution is skipped, so no flag is stored and no request
        // reaches the server.
        ContextSdk.setCustomVariable("_ref", "utm_source=google&utm_medium=cpc", app);
        handler.startThirdPartyAttribution();
        TestSupport.runUntilBackgroundIdle();
        assertFalse(attributed());
        assertEquals(0, answered());

        // With a referrer of "self" the same handler does run, and exactly one request is
        // answered.
        ContextSdk.setCustomVariable("_ref", "self", app);
        handler.startThirdPartyAttribution();
        TestSupport.runUntil(() -> attributed() && answered() == 1, 30000);

        // Done once: the next sync does not ask again; nor does a handler that saw no profiles.
        SyncResponseHandler next = new SyncResponseHandler(app);
        next.processProfiles(profiles);
        next.startThirdPartyAttribution();
        new SyncResponseHandler(app).startThirdPartyAttribution();
        TestSupport.runUntilBackgroundIdle();
        // Still one: neither the handler that saw the profiles again nor the one that saw none
        // sent another request.
        assertEquals(1, answered());
    }

    @Test
    public void failedRequestIsCachedAndSentOnNextStart() throws Exception {
        AttributionManager manager = AttributionManager.getInstance();
        manager.setTrackingEnabled(true);
        // Kept so the finally block can restore the server address for the later calls.
        String server = System.getProperty("velverix.server");
        // Binds a free port and closes it at once, leaving a port with nothing listening, so the
        // first startTracking cannot reach a server.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("velverix.server", "http://127.0.0.1:" + closed.getLocalPort());
        }
        try {
            manager.startTracking(app, KEY);
        } finally {
            System.setProperty("velverix.server", server);
        }
        // The failed request was written to the cache with the attribution URL and a body carrying
        // this install's uid.
        List<CachedRequest> cached = cache.loadAllRequests(app);
        assertEquals(1, cached.size());
        assertEquals(URL, cached.get(0).getUrl());
        assertTrue(cached.get(0).getData().contains("&uid=" + InstallationId.getInstallationId(app) + "&"));
        assertFalse(attributed());

        // The second start, with the real server back, sends the cached request as well as its
        // own: the cache empties, the flag is set and the server logs two answered requests.
        manager.startTracking(app, KEY);

        assertEquals(0, cache.loadAllRequests(app).size());
        assertTrue(attributed());
        TestSupport.runUntil(() -> answered() == 2, 10000);
    }

    // ---- 23: request cache ----

    @Test
    public void requestsAreSavedLoadedAndDeleted() {
        // Made first, since saveRequest without the directory drops the request, as the next test
        // shows.
        cache.ensureCacheDir(app);
        cache.saveRequest(new CachedRequest(URL, "dev_key=a&uid=1", "SDK_v2.2.2"), app);
        nextMillisecond();
        cache.saveRequest(new CachedRequest(URL, "dev_key=b&uid=2", "SDK_v2.2.2"), app);
        // Deleting a name with no file is ignored; both saved requests remain.
        cache.deleteRequest("1234", app); // no such file

        List<CachedRequest> all = cache.loadAllRequests(app);
        // Sorting by file name puts the first save at index 0, which the assertions below expect;
        // the saves were a millisecond apart.
        all.sort(Comparator.comparing(CachedRequest::getFileName));
        assertEquals(2, all.size());
        assertEquals("SDK_v2.2.2", all.get(0).getVersion());
        assertEquals(URL, all.get(0).getUrl());
        assertEquals("dev_key=a&uid=1", all.get(0).getData());

        cache.deleteRequest(all.get(0).getFileName(), app);
        List<CachedRequest> left = cache.loadAllRequests(app);
        assertEquals(1, left.size());
        assertEquals("dev_key=b&uid=2", left.get(0).getData());
    }

    @Test
    public void saveNeedsTheDirectoryAndStopsPastFortyFiles() throws Exception {
        File dir = new File(app.getFilesDir(), "AFRequestCache");
        CachedRequest request = new CachedRequest(URL, "uid=1", "SDK_v2.2.2");
        cache.saveRequest(request, app); // no directory yet: made, the request dropped
        assertTrue(dir.isDirectory());
        assertEquals(0, dir.list().length);

        // Forty unrelated files bring the directory to forty entries.
        for (int i = 0; i < 40; i++) {
            assertTrue(new File(dir, "old" + i).createNewFile());
        }
        // At forty files one more save still goes in, making 41; at 41 the next save is refused,
        // so the count stays 41.
        cache.saveRequest(request, app);
        assertEquals(41, dir.list().length);
        nextMillisecond();
        cache.saveRequest(request, app);
        assertEquals(41, dir.list().length);
    }
}
