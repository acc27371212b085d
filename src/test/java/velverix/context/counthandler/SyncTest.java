/*
 * Robolectric tests of the sync against a local server seeded from sync.json: native module
 * versions through ConnectorManager, the upload alarm that puts tracked events and downloads when
 * due, and profile handling in SyncResponseHandler. setUp resets the SDK, starts the server and
 * fixes the device id; tearDown settles so background work ends before the next test resets state.
 * Assertions read preferences and database rows through str, num, value and rows. Tests that need
 * a failing request point velverix.server at a dead server and restore serverUrl in finally, so
 * later tests reach the live one.
 */
package velverix.context.counthandler;

import static org.junit.Assert.*;
import static velverix.TestSupport.*;
import static velverix.context.rules.AnalyticsDatabase.TableType.*;

import android.app.Application;
import java.io.File;
import java.util.List;
import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import velverix.activitysdk.Api;
import velverix.analytics.handler.*;
import velverix.context.rules.*;
import velverix.context.utility.*;
import velverix.jni.connector.ConnectorManager;
import velverix.logging.*;

/** Jobs 6 (native module versions), 7 (periodic sync) and 8 (profile sync), with src/test/resources/sync.json. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private static final long HOUR = 3600000L;
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Waits out background work so it can't write into the next test's freshly reset state.
        settle();
    }

    @Before
    public void setUp() throws Exception {
        resetSdk();
        startServer("src/test/resources/sync.json");
        // Set before start so the requests carry this id; profileRules relies on it to pick the
        // sync-device profile out of several.
        PreferenceStore.putString("sdkDeviceId", "sync-device", app);
    }

    private String str(String key) {
        return PreferenceStore.getString(key, app);
    }

    private int num(String key) {
        return PreferenceStore.getInt(key, app);
    }

    private String value(AnalyticsDatabase.TableType type) {
        // Reads the first row only; tests that expect more than one row check the count through
        // rows separately.
        return rows(type).get(0).getValue();
    }

    private Api start() {
        Api api = startSdk(config());
        // Registration and the count handler both arrive from asynchronous start-up, so both are
        // awaited before the Api is returned.
        runUntil(() -> Api.isDeviceRegistered(app) && api.getCountHandler() != null, 30000);
        return api;
    }

    @Test
    public void syncStoresModuleVersionsAndDropsTheOlderFile() throws Exception {
        // An older places library, v2, is recorded and its file created, so the sync, which stores
        // v3, can be seen to delete the older file.
        PreferenceStore.putString("placesLibSoName", "libplaces_v2", app);
        PreferenceStore.putInt("placesLibSoVersion", 2, app);
        File old = app.getFileStreamPath("libplaces_v2.so");
        assertTrue(old.createNewFile());
        start();
        // interestLibSoVersion reaching 2 marks the module list as processed; settle then lets the
        // remaining file work finish.
        runUntil(() -> num("interestLibSoVersion") == 2, 30000);
        settle();
        assertEquals("libplaces_v3", str("placesLibSoName"));
        assertEquals(3, num("placesLibSoVersion"));
        assertEquals("libinterest_v2", str("interestLibSoName"));
        assertFalse(old.exists());
        // The Security entry has no url: skipped.
        assertEquals("", str("securityLibSoName"));
        assertFalse(ConnectorManager.getInstance(app).setupPlacesLib());
    }

    @Test
    public void moduleListRules() throws Exception {
        // A check time of now keeps getInstance from issuing its own module GET, so only the
        // direct processSoModules calls below change the stored modules.
        PreferenceStore.putLong("soLibLastCheckTime", System.currentTimeMillis(), app);
        ConnectorManager connector = ConnectorManager.getInstance(app);
        PreferenceStore.putString("placesLibSoName", "libplaces_v5", app);
        PreferenceStore.putInt("placesLibSoVersion", 5, app);
        // A listed version 4 is below the stored 5, so the stored name stays libplaces_v5.
        connector.processSoModules("[{\"name\":\"Places\",\"version\":\"4\",\"url\":\"u\",\"filename\":\"libplaces_v4\"}]");
        assertEquals("libplaces_v5", str("placesLibSoName"));

        File lib = app.getFileStreamPath("libplaces_v5.so");
        assertTrue(lib.createNewFile());
        PreferenceStore.putString("interestLibSoName", "libinterest_v2", app);
        PreferenceStore.putString("attributionLibSoName", "libattribution_v1", app);
        PreferenceStore.putInt("attributionLibSoVersion", 1, app);
        // An empty list clears every module: the stored library file is deleted, names become ""
        // and versions -1.
        connector.processSoModules("[]");
        assertFalse(lib.exists());
        assertEquals("", str("placesLibSoName") + str("interestLibSoName") + str("attributionLibSoName"));
        assertEquals(-1, num("placesLibSoVersion"));
        assertEquals(-1, num("attributionLibSoVersion"));
    }

    @Test
    public void startUpCallbackFiresWhenTheGetFailsOrIsNotDue() throws Exception {
        // Pointing at a dead server makes the module GET fail; the callback is still expected to
        // fire.
        System.setProperty("velverix.server", deadServer());
        try {
            boolean[] fired = new boolean[2];
            ConnectorManager.getInstance(app, () -> fired[0] = true);
            runUntil(() -> fired[0], 30000);
            // Checked less than 3 hours ago: no GET, the libraries load at once.
            resetSdk();
            ConnectorManager.getInstance(app, () -> fired[1] = true);
            // Asserted at once with no wait, since this call makes no request and calls back
            // directly.
            assertTrue(fired[1]);
        } finally {
            System.setProperty("velverix.server", serverUrl);
        }
    }

    @Test
    public void uploadAlarmPutsTrackedEventsAndGetsWhenDue() throws Exception {
        PreferenceStore.putString("sdkDeviceId", "tick-device", app);
        start();
        EventTracker.trackEvent("add_to_cart", "sku-1", "{\"qty\":2}", app);
        EventTracker.trackEvent("purchase", "", null, app);
        // A row whose data is not JSON is stored among the tracked events; the upload is still
        // expected to empty the table.
        CampaignRecord broken = new CampaignRecord();
        broken.setTableName(ETrackedEventsTbl.toString());
        broken.setData("not json");
        AnalyticsDatabase.getInstance(app).insert(broken);
        // The last download is 3 hours and a minute back, just past the 3-hour limit uploadRules
        // checks, so this alarm also downloads.
        long due = System.currentTimeMillis() - 3 * HOUR - 60000;
        PreferenceStore.putLong("appLastDataDownloadTime", due, app);

        fireUploadAlarm();
        // Both must hold: the events gone and the download time moved past due.
        runUntil(() -> rows(ETrackedEventsTbl).isEmpty()
                && PreferenceStore.getLong("appLastDataDownloadTime", app) > due, 30000);
        settle();
        JSONObject onServer = new JSONObject(serverState("tick-device"));
        JSONArray events = onServer.getJSONArray("events");
        // Only the two tracked events reach the server; the unreadable row is not among them.
        assertEquals(events.toString(), 2, events.length());
        assertEquals("{\"qty\":2}", events.getJSONObject(0).getString("data"));
        assertEquals("purchase", events.getJSONObject(1).getString("key"));
        // The upload also carries the push token stored under lastGCMRegisterId.
        assertEquals(str("lastGCMRegisterId"), onServer.getString("token"));
        assertEquals(0, AnalyticsConfig.analyticsKeys.length());
        assertTrue(PreferenceStore.getLong("appLastTickedTime", app) > due);
    }

    @Test
    public void uploadRules() throws Exception {
        SyncResponseHandler handler = new SyncResponseHandler(app);
        // With no download time stored, a download is due; one hour ago is not due, and 3 hours
        // and a second ago is.
        assertTrue(handler.isDownloadDue());
        PreferenceStore.putLong("appLastDataDownloadTime", System.currentTimeMillis() - HOUR, app);
        assertFalse(handler.isDownloadDue());
        PreferenceStore.putLong("appLastDataDownloadTime", System.currentTimeMillis() - 3 * HOUR - 1000, app);
        assertTrue(handler.isDownloadDue());

        StringBuffer lines = new StringBuffer();
        LogWriter writer = new LogWriter();
        // Collecting log messages lets the test wait for the line the failed put writes.
        writer.addOutput((level, tag, message) -> lines.append(message));
        LogDispatcher.configure(writer, 0);
        Logger.setDebugEnabled(true);
        EventTracker.trackEvent("kept", "", null, app);
        System.setProperty("velverix.server", deadServer());
        try {
            DataSyncReceiver.doCombinePutRequest(app);
            // The test waits for the put result the log reports against the dead server, -1.
            runUntil(() -> lines.toString().contains("Combined put : -1"), 30000);
        } finally {
            System.setProperty("velverix.server", serverUrl);
        }
        // A failed put keeps both the tracked row and its pending key in analyticsKeys.
        assertEquals(1, rows(ETrackedEventsTbl).size());
        assertEquals(1, AnalyticsConfig.analyticsKeys.length());
    }

    @Test
    public void syncStoresThisDevicesProfile() throws Exception {
        Api api = startSdk(config());
        List<String> votes = recordVotes(api);
        // Waits for an INTEREST vote, then settles before reading the profile tables.
        runUntil(() -> votes.contains("INTEREST"), 30000);
        settle();
        assertEquals(1, rows(EUserProfileTbl).size());
        // The stored profile's did is upper case although the device id was set in lower case.
        assertEquals("SYNC-DEVICE", new JSONObject(value(EUserProfileTbl)).getString("did"));
        assertEquals("female", value(EGenderFrequentTbl));
        assertEquals("Berlin", new JSONObject(value(EGeoFrequentTbl)).getString("city"));
        assertEquals(2, rows(EWifiFrequentTbl).size());
        assertEquals(2, rows(ELocationFrequentTbl).size());
        assertTrue(value(EInterestFrequentTbl).contains("travel"));
        assertEquals(600000L, PreferenceStore.getLong("pushGlobalDiffTime", app));
        // A negative delay is not stored.
        assertEquals(-1L, PreferenceStore.getLong("delaySessionInterval", app));
        assertEquals("spring_launch", str("profileAttributionInfo"));
    }

    @Test
    public void profileRules() throws Exception {
        SyncResponseHandler handler = new SyncResponseHandler(app);
        // Of two profiles only sync-device's fields are stored, including its attribution, the y
        // channel.
        handler.processProfiles("[{\"did\":\"other\",\"attribution\":{\"x\":\"1\"}},{\"did\":\"sync-device\",\"gender\":\"male\","
                + "\"wifihulls\":[{\"ssid\":\"a\"}],\"Interests\":[{\"name\":\"golf\"}],\"delaySInterval\":30,"
                + "\"attribution\":{\"y\":\"2\"}}]");
        // The stored profile row has time 0.
        assertEquals(0, rows(EUserProfileTbl).get(0).getTime());
        assertEquals("{\"y\":\"2\"}", str("profile3rdAttrChannels")); // this device's channels only
        // delaySInterval is read as seconds: 30 is stored as 30000 ms.
        assertEquals(30000L, PreferenceStore.getLong("delaySessionInterval", app));
        // Another device's profile, or none readable: nothing changes but the download time.
        PreferenceStore.putLong("appLastDataDownloadTime", 1, app);
        handler.processProfiles("[{\"did\":\"other\",\"gender\":\"female\"}]");
        handler.processProfiles("{not json");
        assertEquals("male", value(EGenderFrequentTbl));
        assertTrue(PreferenceStore.getLong("appLastDataDownloadTime", app) > 1);
        // Missing gender and empty wifi clear theirs; empty interests keep the old ones.
        handler.processProfiles("[{\"did\":\"sync-device\",\"wifihulls\":[],\"Interests\":[]}]");
        assertTrue(rows(EGenderFrequentTbl).isEmpty());
        assertTrue(rows(EWifiFrequentTbl).isEmpty());
        assertTrue(value(EInterestFrequentTbl).contains("golf"));
    }
}
