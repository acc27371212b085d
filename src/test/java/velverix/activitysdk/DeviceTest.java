/*
 * Tests how the SDK picks its device, Android and user ids, and how it registers with the stub
 * server. Further cases cover caching and replaying a failed registration, registering again on
 * changed metadata, and restarting its service. The Android id comes from Settings.Secure. Play
 * Services results are switched through the GoogleApiAvailability and AdvertisingIdClient testing
 * setters, and the server's answers are read back through serverState.
 */
package velverix.activitysdk;

import static org.junit.Assert.*;
import static velverix.TestSupport.*;
import static org.robolectric.Shadows.shadowOf;
import static velverix.context.rules.AnalyticsDatabase.TableType.*;

import android.app.*;
import android.content.*;
import android.os.Looper;
import android.provider.Settings;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.*;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import velverix.context.counthandler.DataSyncReceiver;
import velverix.context.rules.*;
import velverix.context.utility.PreferenceStore;

/** Jobs 3 (identity), 4 (registration) and 5 (restart). */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        settle();
    }

    @Before
    public void setUp() throws Exception {
        resetSdk();
        startServer("src/test/resources/sync.json");
        // A known ANDROID_ID, so the fallback and registration values can be asserted.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5");
    }

    private String pref(String key) {
        return PreferenceStore.getString(key, app);
    }

    @Test
    public void identityComesFromPlayServicesAndRegistration() throws Exception {
        // resetSdk doesn't cover this setting, so it is turned off again at the end of the test.
        AdvertisingIdClient.setLimitAdTrackingForTesting(true);
        // isLimitedTrackingFound isn't among resetSdk's fields, so this test clears it itself.
        setStatic(Api.class, "isLimitedTrackingFound", false);
        // Empty before registration, because the user id comes from the server.
        assertEquals("", Api.getUserId(app));
        startSdk(config());
        runUntil(() -> !pref("deviceServerUserId").isEmpty(), 30000);
        // Fetched off the main thread, since Play Services' advertising id call refuses to run on
        // it.
        String adId = CompletableFuture.supplyAsync(() -> {
            try {
                return AdvertisingIdClient.getAdvertisingIdInfo(app).getId();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }).get();

        assertEquals(adId, Api.getDeviceId(app));
        assertEquals(adId, pref("sdkDeviceId"));
        assertEquals("a1b2c3d4e5", Api.getAndroidId(app));
        assertEquals("a1b2c3d4e5", pref("sdkAndroidId"));
        assertEquals(new JSONObject(serverState(adId)).getString("user_id"), Api.getUserId(app));
        // The first call starts the lookup; once the flag is set, a second call returns the stored
        // true.
        Api.getIsLimitedTracking(app);
        runUntil(() -> Api.isLimitedTrackingFound, 30000);
        assertTrue(Api.getIsLimitedTracking(app));
        AdvertisingIdClient.setLimitAdTrackingForTesting(false);
    }

    @Test
    public void deviceIdFallsBackToAndroidIdWhenPlayServicesFail() {
        // With SERVICE_MISSING the SDK falls back to ANDROID_ID, which it stores asynchronously.
        GoogleApiAvailability.setResultCodeForTesting(ConnectionResult.SERVICE_MISSING);
        Api.getDeviceId(app);
        runUntil(() -> !pref("sdkDeviceId").isEmpty(), 30000);
        assertEquals("a1b2c3d4e5", pref("sdkDeviceId"));
        assertEquals("a1b2c3d4e5", Api.getDeviceId(app));
        assertFalse(Api.isPlayServiceWorking);
    }

    @Test
    public void failedRegistrationIsCachedOnceAndReplayedByTheNextPut() throws Exception {
        // A port where nothing listens, so every request fails until the finally block restores
        // the live server.
        System.setProperty("velverix.server", deadServer());
        GoogleApiAvailability.setResultCodeForTesting(ConnectionResult.SERVICE_MISSING);
        // An empty ANDROID_ID with Play Services missing leaves the SDK with no device id at
        // first.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        try {
            Api api = startSdk(config());
            // No device id at first: registration waits for it, then the real request is cached.
            runUntil(() -> logText().contains("register end : false"), 30000);
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5");
            // Once the id appears, the registration is cached as one row; a non-null count handler
            // marks the start as done.
            runUntil(() -> rows(ECachedApiCallsTbl).size() == 1 && api.getCountHandler() != null, 30000);
            // The cached call carries the device id that appeared later.
            assertTrue(rows(ECachedApiCallsTbl).get(0).getData().contains("&device_id=a1b2c3d4e5&"));
            // No retry storm: a few seconds of idling add at most two failed registrations.
            int failed = logText().split("register end : false").length;
            long end = System.currentTimeMillis() + 3000;
            runUntil(() -> System.currentTimeMillis() > end, 30000);
            assertTrue(logText().split("register end : false").length - failed <= 2);
            assertEquals(1, rows(ECachedApiCallsTbl).size());
            // lastUsed holds the endpoint code, and 1 is the registration call, which cache()
            // below also uses.
            assertEquals(1, rows(ECachedApiCallsTbl).get(0).getLastUsed());
            assertFalse(Api.isDeviceRegistered(app));
        } finally {
            // Restored even if an assertion fails, so the rest of the test and later tests reach
            // the live stub.
            System.setProperty("velverix.server", serverUrl);
        }
        // The upload alarm replays the cached registration against the live server, which empties
        // the cache.
        fireUploadAlarm();
        runUntil(() -> rows(ECachedApiCallsTbl).isEmpty() && !pref("deviceServerUserId").isEmpty(), 30000);
        assertTrue(Api.isDeviceRegistered(app));
        assertEquals(new JSONObject(serverState(Api.getDeviceId(app))).getString("user_id"), pref("deviceServerUserId"));
    }

    @Test
    public void registrarMadeToSyncStartsTheModulesAndSyncs() throws Exception {
        Api api = startSdk(config());
        runUntil(() -> api.getCountHandler() != null && Api.isDeviceRegistered(app), 30000);
        // Settling first makes sure the start's own sync is already counted.
        settle();
        long gets = serverLogLines("GET /i/V1/sync");
        // A registrar made with true must cause one more sync request once it runs.
        new DeviceRegistrar(true, app).executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
        runUntil(() -> serverLogLines("GET /i/V1/sync") > gets, 30000);
    }

    /**
     * Inserts a cached call directly: lastUsed is the endpoint code and data is the request body.
     */
    private void cache(int endpoint, String data) {
        CampaignRecord rec = new CampaignRecord();
        rec.setTableName(ECachedApiCallsTbl.toString());
        rec.setLastUsed(endpoint);
        rec.setData(data);
        AnalyticsDatabase.getInstance(app).insert(rec);
    }

    @Test
    public void replayKeepsRefusedAndUnknownCallsAndStoresTheUserId() throws Exception {
        // Has no device_id; the server is expected to refuse it, so it stays cached.
        cache(1, "app_key=k&inittime=1");
        // Endpoint 77 is unknown and is kept untouched.
        cache(77, "device_id=dev-x");
        cache(1, "app_key=k&device_id=dev-replayed");
        // Replays every cached call. Only the third succeeds and is removed, and the server's
        // answer to it stores the user id.
        DataSyncReceiver.doCombinePutRequest(app);
        runUntil(() -> !pref("deviceServerUserId").isEmpty() && rows(ECachedApiCallsTbl).size() == 2, 30000);
        // The remaining rows keep their insertion order.
        assertEquals("app_key=k&inittime=1", rows(ECachedApiCallsTbl).get(0).getData());
        assertEquals(77, rows(ECachedApiCallsTbl).get(1).getLastUsed());
        assertEquals(new JSONObject(serverState("dev-replayed")).getString("user_id"), pref("deviceServerUserId"));
    }

    @Test
    public void registeredDeviceWithChangedMetadataRegistersAgain() throws Exception {
        // Simulates an earlier registration under "moved-device" with metadata that differs from
        // this device's.
        PreferenceStore.putBoolean("deviceFirstRegister", true, app);
        PreferenceStore.putString("sdkDeviceId", "moved-device", app);
        PreferenceStore.putString("lastDeviceMetaDataSaved", "{\"os_version\":\"4.4\"}", app);
        startSdk(config());
        runUntil(() -> !pref("deviceServerUserId").isEmpty(), 30000);
        // The new registration uses the stored device id.
        assertEquals(new JSONObject(serverState("moved-device")).getString("user_id"), pref("deviceServerUserId"));
        // Afterwards the saved metadata is this device's, so it contains its Build.MODEL.
        runUntil(() -> pref("lastDeviceMetaDataSaved").contains(android.os.Build.MODEL), 30000);
    }

    @Test
    public void resolutionStaysTheSameWhenTheDeviceTurns() throws Exception {
        // The value under "r" must stay the same after switching to landscape.
        String upright = velverix.analytics.handler.DeviceInfo.getMetaData(app).getString("r");
        RuntimeEnvironment.setQualifiers("+land");
        assertEquals(upright, velverix.analytics.handler.DeviceInfo.getMetaData(app).getString("r"));
    }

    @Test
    public void restartStartsTheSdkOnlyWhenItsServiceIsNotRunning() {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName("com.other.app", Api.class.getName());
        // The listed service runs in another package, so it doesn't count as this app's SDK
        // running.
        shadowOf(am).setServices(Collections.singletonList(running));
        Api.handlePhoneRestartState(app);
        // getNextStartedService removes what it returns, so the later null means there was no
        // second start.
        assertEquals(Api.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(PreferenceStore.getBoolean("isDevRunActive", app));

        // The same class in the app's own package means the SDK is running, so nothing is started.
        running.service = new ComponentName(app.getPackageName(), Api.class.getName());
        Api.handlePhoneRestartState(app);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void removedTaskSetsARestartAlarm() throws Exception {
        // Created but never started, so onTaskRemoved alone must schedule the restart.
        Api api = Robolectric.buildService(Api.class).create().get();
        api.onTaskRemoved(new Intent());
        ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // ELAPSED_REALTIME is a non-waking alarm timed from boot.
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
        // Firing the alarm must start the Api service again.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Api.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
