/*
 * Tests UzUmAnalytics and EasDelegate with the analytics SDK under Robolectric, reading the app
 * key and channel from example/widget's config. args() clears the last answer and its callback
 * stores the next one, which the asserts read right after the call. Failures answer with status
 * false and a numeric error code.
 */
package com.example.baoch.umanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.umeng.commonsdk.UMConfigure;
import com.umeng.commonsdk.utils.UMUtils;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.AppInfo;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UzUmAnalyticsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity activity;
    private AppInfo app;
    private UzUmAnalytics module;
    /**
     * The last answer; both stay null if a call never answers.
     */
    private Object ret;
    private JSONObject err;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        app = new AppInfo(new File("example/widget"));
        module = new UzUmAnalytics(new UZWebView(activity, app));
    }

    private UZModuleContext args(String json) throws Exception {
        ret = null;
        err = null;
        // The context gets no web view.
        return new UZModuleContext(json, null, (r, e) -> {
            ret = r;
            err = e;
        });
    }

    /**
     * Success means no error and status true.
     */
    private void assertStatusTrue() throws Exception {
        assertNull(err);
        assertTrue(((JSONObject) ret).getBoolean("status"));
    }

    /**
     * Failure means status false in ret and the code in err.
     */
    private void assertCode(int code) throws Exception {
        assertEquals(false, ((JSONObject) ret).getBoolean("status"));
        assertEquals(code, err.getInt("code"));
    }

    @Test
    public void appStartInitialisesTheSdkFromConfig() {
        EasDelegate delegate = new EasDelegate();
        delegate.onApplicationCreate(activity.getApplicationContext(), app);
        delegate.onActivityResume(activity, app);
        delegate.onActivityPause(activity, app);
        assertTrue(UMConfigure.getInitStatus());
        // The expected key and channel are the values in example/widget's config.
        assertEquals("5f281b55d2260b6df670afd9", UMUtils.getAppkey(activity));
        assertEquals("example", UMUtils.getChannel(activity));
    }

    @Test
    public void initWithConfiguredKey() throws Exception {
        module.jsmethod_init(args("{debugMode: true}"));
        assertStatusTrue();
    }

    @Test
    public void onEventTakesEachForm() throws Exception {
        // The event forms are an id alone, an id with attributes, and an id with attributes and a
        // counter given as text.
        module.jsmethod_onEvent(args("{eventId: 'open'}"));
        assertStatusTrue();
        module.jsmethod_onEvent(args("{eventId: 'buy', attributes: {item: 'book'}}"));
        assertStatusTrue();
        module.jsmethod_onEvent(args("{eventId: 'pay', attributes: {item: 'book'}, counter: '12'}"));
        assertStatusTrue();
    }

    @Test
    public void pagesStartAndEnd() throws Exception {
        module.jsmethod_onPageStart(args("{pageName: 'home'}"));
        assertStatusTrue();
        module.jsmethod_onPageEnd(args("{pageName: 'home'}"));
        assertStatusTrue();
    }

    @Test
    public void profileSignsInAndOff() throws Exception {
        module.jsmethod_profileSignInWithPUID(args("{userID: 'u1'}"));
        assertStatusTrue();
        module.jsmethod_profileSignInWithPUID(args("{userID: 'u1', provider: 'WB'}"));
        assertStatusTrue();
        module.jsmethod_profileSignOff(args("{}"));
        assertStatusTrue();
    }

    @Test
    public void testDeviceIdAnswersTheMacOrCode5() throws Exception {
        module.jsmethod_testDeviceID(args("{}"));
        File wlan = new File("/sys/class/net/wlan0/address");
        File eth = new File("/sys/class/net/eth0/address");
        // The answer depends on the machine running the test: with a wlan0 or eth0 address, ret is
        // a JSON string whose mac and device_id both equal that file's first line; without one the
        // call fails with code 5.
        if (wlan.exists() || eth.exists()) {
            String mac = Files.readAllLines((wlan.exists() ? wlan : eth).toPath()).get(0);
            JSONObject answer = new JSONObject((String) ret);
            assertEquals(mac, answer.getString("mac"));
            assertEquals(mac, answer.getString("device_id"));
        } else {
            assertCode(5);
        }
    }

    @Test
    public void demoShowsAToast() throws Exception {
        module.jsmethod_demo(args("{}"));
        assertEquals("通", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingOrBadArgumentsGiveTheirCodes() throws Exception {
        module.jsmethod_onPageStart(args("{}"));
        // A pageName that is missing or empty gives code 2.
        assertCode(2);
        module.jsmethod_onPageEnd(args("{pageName: ''}"));
        assertCode(2);
        module.jsmethod_onEvent(args("{attributes: {item: 'book'}}"));
        // A missing eventId gives code 3, and empty or missing attributes give code 4, even when a
        // counter is given.
        assertCode(3);
        module.jsmethod_onEvent(args("{eventId: 'buy', attributes: {}}"));
        assertCode(4);
        module.jsmethod_onEvent(args("{eventId: 'buy', counter: '3'}"));
        assertCode(4);
        module.jsmethod_onEvent(args("{eventId: 'pay', attributes: {item: 'book'}, counter: '2.5'}"));
        // A counter that is not a whole number gives -1.
        assertCode(-1);
        module.jsmethod_profileSignInWithPUID(args("{provider: 'WB'}"));
        // A missing userID gives code 6.
        assertCode(6);

        // A config with no features, so the app key cannot be found and init answers with code 1.
        Files.write(new File(folder.getRoot(), "config.xml").toPath(), "<widget/>".getBytes());
        new UzUmAnalytics(new UZWebView(activity, new AppInfo(folder.getRoot()))).jsmethod_init(args("{}"));
        assertCode(1);
    }
}
