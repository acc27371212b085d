package velverix.activitysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import velverix.TestSupport;
import velverix.context.utility.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class ApiStartTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSdk();
        TestSupport.startServer("stubs/server/data.json");
    }

    @Test
    public void startedServiceRegistersDeviceAndCreatesModules() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Api api = TestSupport.startSdk(TestSupport.config());
        TestSupport.runUntil(() -> api.getContextChangeHandler() != null, 30000);

        assertFalse(Api.getDeviceId(app).isEmpty());
        assertTrue(Api.isDeviceRegistered(app));
        assertFalse(PreferenceStore.getString("deviceServerUserId", app).isEmpty());
        assertNotNull(api.getDeviceRegistrar());
        assertNotNull(api.getPushManager());
        assertNotNull(api.getCountHandler());
        assertNotNull(api.getRuleEngine());
        assertNotNull(api.getAnalyticsHandler());
        assertEquals("self", ContextSdk.getCustomVariable("_ref", app));
        assertEquals("1234567890", Api.getSdkConfigInfo(app).getGcmSenderId());
    }
}
