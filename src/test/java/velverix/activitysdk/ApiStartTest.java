/*
 * Covers SDK start, a repeated start, destroy and stop, plus the logging path, against the stub
 * started with data.json. Each test resets the SDK's statics first and settles background work
 * afterwards, so nothing leaks into the next test. alarms() reads AlarmManager's schedule to see
 * the alarm that the start sets and the stop cancels.
 */
package velverix.activitysdk;

import static org.junit.Assert.*;
import static velverix.TestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.ConnectivityManager;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import velverix.context.utility.*;
import velverix.logging.RotatingLogFile;

/** Jobs 1 (start), 2 (stop) and 26 (logging). */
@RunWith(RobolectricTestRunner.class)
public class ApiStartTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Used to check whether the SDK's connectivity receiver is registered.
     */
    private final Intent connectivity = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);

    @After
    public void tearDown() {
        // Lets this test's background tasks end before the next test resets the statics.
        settle();
    }

    @Before
    public void setUp() throws Exception {
        resetSdk();
        startServer("stubs/server/data.json");
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void startRegistersAndCreatesModulesThenStopCancelsAndStops() throws Exception {
        // Set before the start, so the referrer check below sees a value stored before the SDK
        // existed.
        ContextSdk.setCustomVariable("_ref", "utm_source=mail", app);
        Api api = startSdk(config());
        // A non-null context handler together with a scheduled alarm marks the start as complete.
        runUntil(() -> api.getContextChangeHandler() != null && !alarms().isEmpty(), 30000);
        // The app starting it again keeps the modules it made.
        Object registration = api.getDeviceRegistrar();
        // Start id 2 follows the id 1 that startSdk used.
        api.onStartCommand(null, 0, 2);
        api.registerDevice();
        assertSame(registration, api.getDeviceRegistrar());

        // The user id the server assigned must match the one the SDK stored.
        JSONObject onServer = new JSONObject(serverState(Api.getDeviceId(app)));
        assertEquals(onServer.getString("user_id"), PreferenceStore.getString("deviceServerUserId", app));
        assertTrue(Api.isDeviceRegistered(app));
        assertNotNull(api.getPushManager());
        assertNotNull(api.getCountHandler());
        assertNotNull(api.getRuleEngine());
        assertNotNull(api.getAnalyticsHandler());
        assertEquals("utm_source=mail", ContextSdk.getReferrer(app));
        // The start records _installer, which reads "self" under Robolectric.
        assertEquals("self", ContextSdk.getCustomVariable("_installer", app));
        // Exactly one alarm, so the repeated start did not schedule a second one.
        assertEquals(1, alarms().size());
        assertTrue(shadowOf(app).hasReceiverForIntent(connectivity));

        // Stopping must cancel the alarm, stop the service itself, clear isDevRunActive and
        // unregister the connectivity receiver.
        Api.stopContext(app);
        assertTrue(alarms().isEmpty());
        assertTrue(shadowOf(api).isStoppedBySelf());
        assertFalse(PreferenceStore.getBoolean("isDevRunActive", app));
        assertFalse(shadowOf(app).hasReceiverForIntent(connectivity));
    }

    @Test
    public void destroyWhileTheAppRunsKeepsTheModules() throws Exception {
        Api api = startSdk(config());
        runUntil(() -> api.getContextChangeHandler() != null && !alarms().isEmpty(), 30000);
        // Destroy without stopContext leaves the alarm in place and does not call stopSelf.
        api.onDestroy();
        assertEquals(1, alarms().size());
        assertFalse(shadowOf(api).isStoppedBySelf());
    }

    @Test
    public void debugLinesReachTheRotatingLogFile() throws Exception {
        Api api = startSdk(config());
        runUntil(() -> api.getContextChangeHandler() != null, 30000);
        Logger.debug("first line");
        Logger.log("second line");
        String text = logText();
        // The SDK's own start line shows it logs to this file, next to both direct Logger calls.
        assertTrue(text, text.contains("AppICE load modules") && text.contains("first line") && text.contains("second line"));
    }

    @Test
    public void loggingRules() throws Exception {
        SdkConfig quiet = config();
        // With debugging off, Logger writes nothing to the file.
        quiet.setDebuggingStateAllowed(false);
        Api api = startSdk(quiet);
        runUntil(() -> api.getContextChangeHandler() != null, 30000);
        Logger.debug("not written");
        assertFalse(logText().contains("not written"));

        File dir = new File(app.getFilesDir(), "rot");
        RotatingLogFile file = new RotatingLogFile(dir.getPath(), "l.txt");
        file.setUseInternalStorage(true);
        // With a 10-byte limit, the first line (about 40 bytes with its timestamp) exceeds it, so
        // the second write first renames the file to l.txt.1.
        file.setMaxFileSize(10);
        file.write(3, "t", "older line");
        file.write(3, "t", "newer line");
        assertTrue(read(new File(dir, "l.txt.1")).contains("older line"));
        assertFalse(read(new File(dir, "l.txt")).contains("older"));
        // Robolectric reports no mounted external storage, so this write returns early and l.txt
        // keeps only the newer line.
        file.setUseInternalStorage(false);
        file.write(3, "t", "no storage");
        assertFalse(read(new File(dir, "l.txt")).contains("no storage"));
    }
}
