/*
 * Plays the app engine's part against the modules, running the JSON array of calls in order with
 * one activity and one web view. Each module class is built once by reflection and kept in the
 * map, so state from earlier calls carries into later ones. After each call it runs the activity
 * the call started, waits for answers, and prints new toasts and page loads. The delegate is
 * paused and the server stopped only after the last call.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.dorrobex.duiba.CreditActivity;
import com.example.baoch.umanalytics.EasDelegate;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.AppInfo;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.mockwebserver.MockWebServer;
import ossstub.OssServer;

/**
 * Does the engine's part: loads example/widget as the app, calls EasDelegate, creates each module
 * with one web view, and makes each call of the calls file (-Dcalls=..., default
 * example/calls.json; "$OSS" in it stands for the OSS stand-in, key pair demo-id/demo-secret),
 * printing every callback as one line.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Time of the latest callback or call start; volatile because callbacks can write it from
     * other threads while the wait loop reads it.
     */
    private volatile long lastCallback;

    @Test
    public void run() throws Exception {
        Logger serverLog = Logger.getLogger(MockWebServer.class.getName());
        // Keeps the server's info messages out of the printed answers.
        serverLog.setLevel(Level.WARNING);
        OssServer oss = new OssServer(0, "demo-id", "demo-secret");
        AppInfo app = new AppInfo(new File("example/widget"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UZWebView webView = new UZWebView(activity, app);
        EasDelegate delegate = new EasDelegate();
        delegate.onApplicationCreate(activity.getApplicationContext(), app);
        delegate.onActivityResume(activity, app);

        String text = new String(Files.readAllBytes(Paths.get(System.getProperty("calls", "example/calls.json"))), "UTF-8");
        // The replacement works on the raw text, so $OSS may stand inside any string value.
        JSONArray calls = new JSONArray(text.replace("$OSS", oss.url()));
        Map<String, Object> modules = new HashMap<>();
        String page = null;
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            String name = call.getString("module");
            // For example, module com.dorrobex.aliyunoss.AliyunOSS with method upload gives the
            // label AliyunOSS.upload.
            String label = name.substring(name.lastIndexOf('.') + 1) + "." + call.getString("method");
            if (!modules.containsKey(name)) {
                modules.put(name, Class.forName(name).getConstructor(UZWebView.class).newInstance(webView));
            }
            Object module = modules.get(name);
            UZModuleContext context = new UZModuleContext(call.optJSONObject("args").toString(), webView, (ret, err) -> {
                System.out.println(label + " ret=" + ret + " err=" + err);
                lastCallback = System.currentTimeMillis();
            });
            // Counted before the call, so only a toast this call shows gets printed.
            int toasts = ShadowToast.shownToastCount();
            // Reset before the call, so the quiet second starts now even if no callback ever
            // comes.
            lastCallback = System.currentTimeMillis();
            module.getClass().getMethod("jsmethod_" + call.getString("method"), UZModuleContext.class).invoke(module, context);
            // Robolectric only records started activities; the intent is taken here and its
            // activity built and set up, so the page's onCreate runs.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
            }
            // Each callback pushes lastCallback forward, so the wait ends one second after the
            // last answer; idling the main looper runs work posted to the UI thread.
            while (System.currentTimeMillis() - lastCallback < 1000) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            if (ShadowToast.shownToastCount() > toasts) {
                System.out.println(label + " toast: " + ShadowToast.getTextOfLatestToast());
            }
            if (!CreditActivity.activityStack.isEmpty()) {
                String url = shadowOf(CreditActivity.activityStack.get(CreditActivity.activityStack.size() - 1).getWebView()).getLastLoadedUrl();
                // page holds the last URL printed, so a page is reported once until the topmost
                // page shows another URL.
                if (!url.equals(page)) {
                    System.out.println(label + " page loaded: " + (page = url));
                }
            }
        }
        delegate.onActivityPause(activity, app);
        oss.server.shutdown();
    }
}
