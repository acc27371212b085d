/*
 * Drives SDK tests under Robolectric against a stub HTTP server that runs as a separate JVM.
 * startServer launches the stub and sets velverix.server, which HttpClient.resolve reads, so every
 * SDK request goes to the stub; serverState, serverLogLines and fromServer then inspect what the
 * stub received. resetSdk clears the SDK's statics before each test, startSdk starts the service
 * the way Android would, and the runUntil family pumps the main looper while background AsyncTasks
 * finish. Every wait polls with a timeout and fails with AssertionError rather than hanging.
 */
package velverix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import velverix.activitysdk.Api;
import velverix.activitysdk.SdkConfig;

/**
 * Runs the SDK as an app does: the stub server of stubs/server on a free port with velverix.server
 * pointing at it, Api.startContext, then the Api service that Android was asked to start.
 */
public final class TestSupport {

    /**
     * The running stub process; together with serverData, the data file it was started with, it
     * decides whether startServer can reuse it.
     */
    private static Process server;
    /**
     * Base URL of the live stub. Tests that point velverix.server elsewhere also use it to restore
     * the setting.
     */
    public static String serverUrl;

    private TestSupport() {
    }

    /** Starts stubs/server with the given data file (once per data file and JVM). */
    public static synchronized void startServer(String dataFile) throws Exception {
        // Reuse keeps the stub's stored state across tests that use the same data file;
        // startSynced calls stopServer first to force a fresh stub.
        if (server != null && server.isAlive() && dataFile.equals(serverData)) {
            return;
        }
        stopServer();
        int port;
        // Binds port 0 to get a free port number and releases it right away, so the stub can bind
        // the same number.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Runs the stub with the test JVM's own java binary; the stub is a single source file
        // started by the source launcher, with the port and data file as arguments.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Stdout and stderr both go to target/stub-server.log, whose lines serverLogLines counts.
        server = new ProcessBuilder(java, "stubs/server/StubServer.java", String.valueOf(port), dataFile)
                .redirectErrorStream(true).redirectOutput(new File("target/stub-server.log")).start();
        serverData = dataFile;
        serverUrl = "http://127.0.0.1:" + port;
        // Tries a TCP connect every 100 ms for up to 60 s. If the process has died, the wait fails
        // at once instead of running out the timeout.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            // The connect succeeds only once the stub listens; the socket is closed again
            // immediately.
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end || !server.isAlive()) {
                    throw new IllegalStateException("stub server did not start");
                }
                Thread.sleep(100);
            }
        }
        // Set only after the stub accepts connections, so no SDK request is redirected to a port
        // that isn't listening yet.
        System.setProperty("velverix.server", serverUrl);
        // A new hook is added on every real start; stopServer does nothing once the process
        // reference has been cleared.
        Runtime.getRuntime().addShutdownHook(new Thread(TestSupport::stopServer));
    }

    private static String serverData;

    /**
     * Synchronized like startServer; the shutdown hooks also call it at JVM exit.
     */
    public static synchronized void stopServer() {
        if (server != null) {
            // Nulled so that the next startServer sees no live server and launches a new one.
            server.destroy();
            server = null;
        }
    }

    /** What the stub server stored for a device, as JSON text. */
    public static String serverState(String deviceId) throws Exception {
        // Reads the stub's /_state endpoint for one device; fromServer and the tests parse the
        // JSON it returns.
        HttpURLConnection c = (HttpURLConnection) new URL(serverUrl + "/_state?device_id=" + deviceId).openConnection();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /** Runs the main looper and waits for background tasks until the condition holds. */
    public static void runUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Idling first delivers main-thread messages posted by background work, so the
            // condition sees their effects.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so a condition that holds on the last pass still
            // succeeds.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in " + timeoutMs + " ms");
            }
            try {
                // The short sleep gives real background threads time to progress between looper
                // passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Api.startContext, then the Api service created and started as Android does. */
    public static Api startSdk(SdkConfig config) {
        Application app = RuntimeEnvironment.getApplication();
        // startContext only asks Android to start the service; Robolectric records the Intent
        // without running the service.
        Api.startContext(app, config);
        Intent started = shadowOf(app).getNextStartedService();
        // Builds the service from the recorded Intent and runs onCreate, then onStartCommand with
        // flags 0 and start id 1.
        return Robolectric.buildService(Api.class, started).create().startCommand(0, 1).get();
    }

    public static SdkConfig config() {
        // Tracking, rule engine and debugging are all on. Debugging is what lets Logger lines
        // reach the file that logText reads; ApiStartTest checks the case where it is off.
        SdkConfig config = new SdkConfig();
        config.setAnalyticsTrackingAllowedState(true);
        config.setRuleEngineEventStateAllowed(true);
        config.setDebuggingStateAllowed(true);
        config.setGcmSenderId("1234567890");
        return config;
    }

    /**
     * Puts the SDK's statics back to a new process's values, so each test starts from a fresh
     * app. Each test class runs in its own JVM (surefire reuseForks=false).
     */
    public static void resetSdk() {
        // Each name must match a static field declared directly on that class; renaming one makes
        // every test fail through setStatic's AssertionError.
        setStatic(velverix.activitysdk.Api.class, "instance", null);
        setStatic(velverix.activitysdk.Api.class, "appContext", null);
        setStatic(velverix.activitysdk.Api.class, "deviceIdVal", "");
        setStatic(velverix.activitysdk.Api.class, "androidIdVal", "");
        setStatic(velverix.activitysdk.Api.class, "userIdVal", "");
        // True marks the service as not running, as in a new process.
        setStatic(velverix.activitysdk.Api.class, "isApiServiceStopped", true);
        setStatic(velverix.jni.connector.ConnectorManager.class, "instance", null);
        setStatic(velverix.jni.connector.ConnectorManager.class, "callback", null);
        setStatic(velverix.ruleengine.pushmanager.PushRegistrar.class, "instance", null);
        setStatic(velverix.ruleengine.pushmanager.PushRegistrar.class, "playServiceErrorSent", false);
        setStatic(velverix.ruleengine.pushmanager.PushRegistrar.class, "forceRegister", false);
        setStatic(velverix.ruleengine.campaign.CampaignManager.class, "sRunning", false);
        setStatic(velverix.ruleengine.campaign.RuleSyncTask.class, "running", false);
        setStatic(velverix.context.counthandler.TimeTickReceiver.class, "receiver", null);
        setStatic(velverix.context.utility.UIEeventsHandler.class, "isCmpgVisible", false);
        setStatic(velverix.analytics.handler.AnalyticsConfig.class, "appInForeground", false);
        setStatic(velverix.analytics.handler.AnalyticsConfig.class, "inAppShownCount", 0);
        setStatic(velverix.analytics.handler.AnalyticsConfig.class, "lastPushRuleId", "");
        setStatic(velverix.analytics.handler.AnalyticsConfig.class, "analyticsKeys", new org.json.JSONArray());
        setStatic(velverix.analytics.handler.AnalyticsConfig.class, "sessionHandler", null);
        setStatic(velverix.analytics.handler.EventTracker.class, "lastEventName", "");
        setStatic(velverix.analytics.handler.EventTracker.class, "lastEventData", null);
        setStatic(velverix.identity.InstallationId.class, "cachedId", null);
        // Looked up by name through forName, which turns a missing class into an AssertionError.
        setStatic(forName("velverix.jni.connector.InstallationIdProvider"), "cachedId", null);
        // Tests switch this result to SERVICE_MISSING, so every test starts again from SUCCESS.
        com.google.android.gms.common.GoogleApiAvailability.setResultCodeForTesting(
                com.google.android.gms.common.ConnectionResult.SUCCESS);
    }

    private static Class<?> forName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Clears a static field, so each test starts from a fresh SDK as a new process would. */
    public static void setStatic(Class<?> type, String field, Object value) {
        try {
            // getDeclaredField finds only fields declared on the class itself, not inherited ones;
            // setAccessible lets private statics be written.
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            // Field.set with a null target writes a static field.
            f.set(null, value);
        } catch (Exception e) {
            // Any reflection failure fails the test instead of leaving stale state behind.
            throw new AssertionError(e);
        }
    }

    /** The rows of one SDK table. */
    public static java.util.List<velverix.context.rules.CampaignRecord> rows(
            velverix.context.rules.AnalyticsDatabase.TableType type) {
        // Reads through the SDK's database singleton for the Robolectric application.
        return velverix.context.rules.AnalyticsDatabase.getInstance(RuntimeEnvironment.getApplication()).getRecords(type, 0, "");
    }

    /** An http URL of a free local port, where nothing answers. */
    public static String deadServer() throws Exception {
        // The socket is closed on return, so nothing listens on that port and connections to it
        // are refused.
        try (ServerSocket s = new ServerSocket(0)) {
            return "http://127.0.0.1:" + s.getLocalPort();
        }
    }

    /** Fires the upload alarm that CountHandler scheduled, as AlarmManager does. */
    public static void fireUploadAlarm() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Takes the first scheduled alarm, which must be the upload alarm. Sending its
        // PendingIntent and then idling the looper runs the receiver.
        shadowOf((android.app.AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE))
                .peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What Logger wrote to the SDK's log file (internal storage: Robolectric has no external one). */
    public static String logText() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            // A missing file reads as an empty string, so runUntil can poll before the first line
            // exists.
            return new String(java.nio.file.Files.readAllBytes(new File(app.getFilesDir(),
                    "appice_log_fld/appicesdk_" + app.getPackageName() + ".txt").toPath()), "UTF-8");
        } catch (java.io.IOException e) {
            return "";
        }
    }

    /** Puts a rule engine that records the vote types it is handed in place of the started SDK's. */
    public static java.util.List<String> recordVotes(Api api) throws Exception {
        // Synchronized because processCampaign may be called on another thread while the test
        // reads the list.
        java.util.List<String> votes = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
        Field f = Api.class.getDeclaredField("ruleEngine");
        f.setAccessible(true);
        // Replaces the private ruleEngine field of this Api instance. The subclass only records
        // the vote type and skips the real pass, so no campaign work runs afterwards.
        f.set(api, new velverix.ruleengine.campaign.CampaignManager(api) {
            @Override
            public void processCampaign(String type) {
                votes.add(type);
            }
        });
        return votes;
    }

    /** Lets the SDK's background tasks and their main-thread ends finish, so none reaches the next test. */
    public static void settle() {
        // AsyncTask's shared pool is a ThreadPoolExecutor, whose active count and queue show the
        // pending work.
        java.util.concurrent.ThreadPoolExecutor pool =
                (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        // Also requires the main looper to be idle, so main-thread completions have run too.
        runUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                && shadowOf(Looper.getMainLooper()).isIdle(), 30000);
    }

    /**
     * Counts AsyncTasks that went through the override below and have not finished yet; it is
     * static, so the count is shared across the tests in this JVM.
     */
    private static final java.util.concurrent.atomic.AtomicInteger backgroundTasks = new java.util.concurrent.atomic.AtomicInteger();

    /** From now on in this test, every AsyncTask runs on the thread pool and is counted till it ends. */
    public static void countBackgroundTasks() {
        // Every AsyncTask goes through this executor. The count rises before the task is queued,
        // so a queued task that hasn't started already counts, and it falls in finally even if the
        // task throws.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(task -> {
            backgroundTasks.incrementAndGet();
            android.os.AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    backgroundTasks.decrementAndGet();
                }
            });
        });
    }

    /** Runs the main looper until the counted AsyncTasks have all ended and their results are handed on. */
    public static void runUntilBackgroundIdle() {
        // Loops because delivering results on the main looper can start new tasks; it ends only
        // when the count is still zero after an idle pass.
        do {
            runUntil(() -> backgroundTasks.get() == 0, 30000);
            shadowOf(Looper.getMainLooper()).idle();
        } while (backgroundTasks.get() > 0);
    }

    /**
     * Waits until a started SDK is registered, has its push token and runs nothing in the background,
     * so that none of its work reaches the next test of the class (with countBackgroundTasks on).
     */
    public static void runUntilSdkSettled() {
        Application app = RuntimeEnvironment.getApplication();
        // The test waits on two things: that the device is registered, and that a push token is
        // stored under lastGCMRegisterId. Only then does it drain the background work.
        runUntil(() -> Api.isDeviceRegistered(app)
                && !velverix.context.utility.PreferenceStore.getString("lastGCMRegisterId", app).isEmpty(), 30000);
        runUntilBackgroundIdle();
    }

    /** Lines of the stub server's log (one a request) that contain the text. */
    public static long serverLogLines(String text) {
        try {
            // The stub logs one line per request, so counting matching lines counts requests; -1
            // means the log could not be read.
            return java.nio.file.Files.readAllLines(java.nio.file.Paths.get("target/stub-server.log")).stream()
                    .filter(l -> l.contains(text)).count();
        } catch (java.io.IOException e) {
            return -1;
        }
    }

    /** The connector of a running SDK: made with its module check just done, so making it syncs nothing. */
    public static velverix.jni.connector.ConnectorManager connectorOfRunningSdk() {
        Application app = RuntimeEnvironment.getApplication();
        // Stamping the check time as now makes getInstance treat the module check as just done.
        velverix.context.utility.PreferenceStore.putLong("soLibLastCheckTime", System.currentTimeMillis(), app);
        return velverix.jni.connector.ConnectorManager.getInstance(app);
    }

    /** Starts the server with dataFile and the SDK; waits until the sync stored the campaigns (largest st). */
    public static void startSynced(String dataFile, long pullTime) throws Exception {
        // Stopping first forces a new stub even for the same data file, so the stub's stored state
        // starts empty.
        stopServer();
        startServer(dataFile);
        Api api = startSdk(config());
        // pullTime must be the largest st value among the data file's campaigns; the sync stores
        // that value as lastCampaignPullTime.
        runUntil(() -> api.getContextChangeHandler() != null && velverix.context.utility.PreferenceStore.getLong(
                "lastCampaignPullTime", RuntimeEnvironment.getApplication()) == pullTime, 30000);
    }

    /** A vote through Api.dispatchEvent; waits until CampaignManager's pass ended. */
    public static void runPass(String voteType) {
        // Waits for any earlier pass to end before voting, then waits until CampaignManager's
        // sRunning flag is clear again.
        runUntil(() -> !campaignPassRunning(), 30000);
        Api.getInstance().dispatchEvent("rulemgr_context_change_event", "", voteType);
        runUntil(() -> !campaignPassRunning(), 30000);
    }

    public static boolean campaignPassRunning() {
        try {
            // sRunning is a private static and is read reflectively; any reflection failure fails
            // the test.
            Field f = velverix.ruleengine.campaign.CampaignManager.class.getDeclaredField("sRunning");
            f.setAccessible(true);
            return f.getBoolean(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Fires the scheduled alarm whose PendingIntent targets the receiver, as AlarmManager does. */
    public static void fireAlarm(Class<?> receiver) throws Exception {
        // Matches each alarm by the component class name of its saved Intent and fires only the
        // first match.
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm a : shadowOf(RuntimeEnvironment.getApplication()
                .getSystemService(android.app.AlarmManager.class)).getScheduledAlarms()) {
            if (receiver.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) {
                a.operation.send();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Thrown when no scheduled alarm targets the receiver.
        throw new AssertionError("no alarm for " + receiver.getName());
    }

    public static org.json.JSONObject json(String text) {
        try {
            // Wraps JSONException as an AssertionError, so this can be used inside lambdas without
            // a throws clause.
            return new org.json.JSONObject(text);
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The bulk responses the server stored for this device, "campid qid value" each, sorted. */
    public static String responses() {
        // List.toString gives, for example, "[c1 2 yes]" for a single stored response.
        return fromServer(null).toString();
    }

    /** The events with these keys the server stored for this device, "key id data" each, sorted. */
    public static java.util.List<String> uploaded(String... keys) {
        return fromServer(java.util.Arrays.asList(keys));
    }

    /**
     * keys null selects the "responses" array and flattens each entry's data into "campid qid
     * value" lines. Otherwise, entries of "events" whose key is listed become "key id data", with
     * an empty data field when there is none. For example, a response entry with data [{campid:c1,
     * response:[{qid:2, value:yes}]}] gives "c1 2 yes".
     */
    private static java.util.List<String> fromServer(java.util.List<String> keys) {
        java.util.List<String> out = new java.util.ArrayList<>();
        try {
            org.json.JSONArray a = json(serverState(Api.getDeviceId(RuntimeEnvironment.getApplication())))
                    .getJSONArray(keys == null ? "responses" : "events");
            for (int i = 0; i < a.length(); i++) {
                org.json.JSONObject e = a.getJSONObject(i);
                if (keys != null && keys.contains(e.getString("key"))) {
                    out.add(e.getString("key") + " " + e.getString("id") + " " + e.optString("data"));
                }
                // The keys == null test in the loop condition skips this inner walk for events.
                for (int j = 0; keys == null && j < e.getJSONArray("data").length(); j++) {
                    org.json.JSONObject r = e.getJSONArray("data").getJSONObject(j);
                    org.json.JSONArray v = r.getJSONArray("response");
                    for (int k = 0; k < v.length(); k++) {
                        out.add(r.getString("campid") + " " + v.getJSONObject(k).get("qid") + " " + v.getJSONObject(k).get("value"));
                    }
                }
            }
        } catch (Exception e) {
            // A failure becomes an entry in the result, so the comparing assertion shows it
            // instead of the test throwing.
            out.add(e.toString());
        }
        // Sorted, so the order in which the server received the items doesn't matter.
        java.util.Collections.sort(out);
        return out;
    }

    public static java.util.TreeMap<String, android.app.Notification> posted() {
        // Keyed and ordered by EXTRA_TITLE; when several notifications share a title, only the
        // last one seen is kept.
        java.util.TreeMap<String, android.app.Notification> m = new java.util.TreeMap<>();
        for (android.app.Notification n : shadowOf(RuntimeEnvironment.getApplication()
                .getSystemService(android.app.NotificationManager.class)).getAllNotifications()) {
            m.put(n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString(), n);
        }
        return m;
    }
}
