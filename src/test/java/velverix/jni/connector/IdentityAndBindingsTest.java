/*
 * Tests installation-id creation and migration, token hashing, the advertising-id client and the
 * native-module bindings under Robolectric. InstallationId and InstallationIdProvider each keep
 * the id in a static field; newProcess clears both, so later calls must read what was stored in
 * shared preferences, which storedId reads directly. The hashing tests check TokenHasher and
 * Sha1Hasher against the same expected digests. The ad-id tests run the client on a worker thread
 * to get past its calling-thread check. The binding test checks that missing modules give false
 * and that nothing escapes as an uncaught exception.
 */
package velverix.jni.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import velverix.TestSupport;
import velverix.context.utility.PreferenceStore;
import velverix.identity.InstallationId;
import velverix.identity.TokenHasher;

/** Jobs 21 (installation id), 22 (token hashing), 24 (advertising id client), 25 (native bindings). */
@RunWith(RobolectricTestRunner.class)
public class IdentityAndBindingsTest {

    private Application app;

    @Before
    public void setUp() {
        TestSupport.resetSdk();
        TestSupport.countBackgroundTasks();
        app = RuntimeEnvironment.getApplication();
    }

    /** A new process: the in-memory ids forgotten, what is stored kept. */
    private static void newProcess() {
        // Sets the private static caches by reflection, so these field names must match the two
        // classes.
        TestSupport.setStatic(InstallationId.class, "cachedId", null);
        TestSupport.setStatic(InstallationIdProvider.class, "cachedId", null);
    }

    private static String storedId(Context context) {
        // Reading the preference directly shows the id was persisted, not just held in a static
        // field.
        return context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE).getString("AF_INSTALLATION", null);
    }

    // ---- 21: installation id ----

    @Test
    public void installationIdMigratedFromTheOldFileOncePerInstall() throws Exception {
        File old = new File(app.getFilesDir(), "AF_INSTALLATION");
        // An id in the legacy file; the first lookup adopts it unchanged and deletes the file.
        Files.writeString(old.toPath(), "1500000000000-77");

        assertEquals("1500000000000-77", InstallationId.getInstallationId(app));
        assertFalse(old.exists());
        Files.writeString(old.toPath(), "left-by-another-sdk"); // a stray file later is not read
        newProcess();
        // With the static fields cleared, both classes return the migrated id from preferences and
        // ignore the new stray file.
        assertEquals("1500000000000-77", InstallationIdProvider.getInstallationId(app));
        assertEquals("1500000000000-77", InstallationId.getInstallationId(app));
        assertEquals("1500000000000-77", storedId(app));
    }

    @Test
    public void newInstallationIdIsInstallTimeAndRandomNumberKept() throws Exception {
        // firstInstallTime from the package manager is the prefix of a newly made id.
        long installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).firstInstallTime;
        String id = InstallationIdProvider.getInstallationId(app);

        // The id doubles as the failure message; the pattern is the install time, a dash, then
        // digits.
        assertTrue(id, id.matches(installed + "-\\d+"));
        newProcess();
        // After the simulated restart the same id comes back from storage, so the random part is
        // chosen once and kept.
        assertEquals(id, InstallationId.getInstallationId(app));
        assertEquals(id, storedId(app));
    }

    // ---- 22: token hashing ----

    @Test
    public void tokenIsSha1HexOfSevenCharactersOfEachPart() {
        // First seven of key and uid, last seven of the timestamp: "abcdefg" + "hijklmn" + "opqrstu".
        String expected = "eca986b95d587f34d71ca7752a4e0010bfb5c6f4";
        // TokenHasher takes the parts from a map by name, Sha1Hasher takes key, timestamp and uid
        // in that order; both must give the same digest.
        assertEquals(expected, new TokenHasher().generateToken(
                Map.of("appsflyerKey", "abcdefgKEY", "uid", "hijklmn-123", "af_timestamp", "17000opqrstu")));
        assertEquals(expected, new Sha1Hasher().combineAndHash("abcdefgKEY", "17000opqrstu", "hijklmn-123"));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", TokenHasher.sha1("abc"));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Sha1Hasher.sha1Hex("abc"));
    }

    @Test
    public void tooShortPartsThrowAndNullHashesToNull() {
        // A key shorter than seven characters fails on the substring with an unchecked exception.
        assertThrows(StringIndexOutOfBoundsException.class, () -> new TokenHasher().generateToken(
                Map.of("appsflyerKey", "short", "uid", "hijklmn-123", "af_timestamp", "17000opqrstu")));
        // With the key absent from the map, the null part makes generation throw
        // NullPointerException.
        assertThrows(NullPointerException.class, () -> new TokenHasher().generateToken(Map.of("uid", "hijklmn-123")));
        // The timestamp's last seven characters are taken, so a three-character timestamp is out
        // of range too.
        assertThrows(StringIndexOutOfBoundsException.class,
                () -> new Sha1Hasher().combineAndHash("abcdefgKEY", "123", "hijklmn-123"));
        // A null input hashes to null in both helpers rather than throwing.
        assertNull(TokenHasher.sha1(null));
        assertNull(Sha1Hasher.sha1Hex(null));
    }

    // ---- 24: advertising id client ----

    private Throwable adIdFailure() throws Exception {
        // Runs on a worker thread because on the calling thread the client throws
        // IllegalStateException, as the test asserts; the real failure arrives wrapped in
        // ExecutionException.
        try {
            Executors.newSingleThreadExecutor().submit(() -> new GoogleAdIdClient().getAdvertisingIdInfo(app))
                    .get(30, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            return e.getCause();
        }
        // Reaching here means the call returned normally, which counts as a failure.
        throw new AssertionError("advertising id returned without Play services");
    }

    @Test
    public void advertisingIdClientFailsWithoutPlayServices() throws Exception {
        assertThrows(IllegalStateException.class, () -> new GoogleAdIdClient().getAdvertisingIdInfo(app));
        // With no Play Store package installed, the package lookup fails with
        // NameNotFoundException.
        assertTrue(adIdFailure() instanceof PackageManager.NameNotFoundException);

        // Installing a package under the Play Store's name gets past that lookup, so the failure
        // moves to binding the service.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(store);
        // Play services itself absent: nothing answers the advertising id service's action.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        Throwable failure = adIdFailure();
        assertTrue(String.valueOf(failure), failure instanceof IOException);
    }

    // ---- 25: native bindings ----

    @Test
    public void nativeBindingsFailCleanlyWithoutTheirModules() {
        // The module files a sync named; none is on the device.
        PreferenceStore.putString("placesLibSoName", "libplaces_v3", app);
        PreferenceStore.putString("securityLibSoName", "libsecurity_v1", app);
        PreferenceStore.putString("attributionLibSoName", "libattribution_v1", app);
        // The running SDK's connector; each setup call returns false when its module cannot be
        // loaded.
        ConnectorManager connector = TestSupport.connectorOfRunningSdk();
        assertFalse(connector.setupPlacesLib());
        assertFalse(connector.setupAttributionLib());
        assertFalse(connector.isSecurityModuleLoaded());
        new PlacesHandler(app); // asks the missing module which database to use

        // The attribution module's Java side, for two channels.
        PreferenceStore.putString("profile3rdAttrChannels", "{\"appsflyer\":\"exampleDevKey2024\",\"adjust\":\"adjustKey2024\"}", app);
        // Collects exceptions escaping any thread, since the attribution work runs in the
        // background, where a crash would not fail the test by itself.
        List<Throwable> uncaught = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        try {
            new AttributionHandler(app).start3rdPartyAttributionProcess();
            TestSupport.runUntilBackgroundIdle();
        } finally {
            // Restored so later tests run with the runner's own handler.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertNotNull(storedId(app)); // it got as far as the module's call
        // Comparing with an empty list prints any collected exceptions on failure.
        assertEquals(List.of(), uncaught);
    }
}
