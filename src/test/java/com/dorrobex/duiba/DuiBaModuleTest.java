/*
 * Tests DuiBaModule together with CreditActivity. open starts the page, which the test builds from
 * the started intent because Robolectric does not launch it; then it checks the nav bar's styling,
 * the title, the bridge events sent back to open's callback, and that reload targets only the
 * topmost page.
 */
package com.dorrobex.duiba;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.AppInfo;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DuiBaModuleTest {
    private Activity activity;
    private UZWebView webView;
    private DuiBaModule module;
    /**
     * Each callback's ret in arrival order; bridge events land here, so open's context stays the
     * page's listener.
     */
    private final List<Object> answers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        webView = new UZWebView(activity, new AppInfo(new File("example/widget")));
        module = new DuiBaModule(webView);
    }

    private CreditActivity open(String link) throws Exception {
        module.jsmethod_open(new UZModuleContext("{duibaLinkUrl: '" + link + "', naviBarBgColor: '#112233',"
                + " titleColor: '#FFEEDD', titleSize: 20, navHeight: 50}", webView, (ret, err) -> answers.add(ret)));
        // Building with the started intent hands the page open's extras.
        return Robolectric.buildActivity(CreditActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    @Test
    public void openShowsTheStyledPageAndPassesItsEventsBack() throws Exception {
        CreditActivity page = open("https://mall.example.com/index");
        assertEquals("https://mall.example.com/index", shadowOf(page.getWebView()).getLastLoadedUrl());

        // The WebView's parent is the root layout, whose first child is the nav bar.
        ViewGroup navBar = (ViewGroup) ((ViewGroup) page.getWebView().getParent()).getChildAt(0);
        assertEquals(0xFF112233, ((ColorDrawable) navBar.getBackground()).getColor());
        // At Robolectric's default density one dp is one pixel, so 50 dp gives 50 px.
        assertEquals(50, navBar.getLayoutParams().height);
        assertEquals("返回", ((Button) navBar.getChildAt(0)).getText().toString());
        TextView title = (TextView) navBar.getChildAt(1);
        assertEquals(0xFFFFEEDD, title.getCurrentTextColor());
        // getTextSize gives pixels, which equal the 20 sp here.
        assertEquals(20f, title.getTextSize(), 0.01f);
        // Robolectric's WebView loads no page, so the title callback is called by hand.
        shadowOf(page.getWebView()).getWebChromeClient().onReceivedTitle(page.getWebView(), "Mall");
        assertEquals("Mall", title.getText().toString());

        Object bridge = shadowOf(page.getWebView()).getJavascriptInterface("duiba");
        // The test runs on the main thread, where runOnUiThread runs the listener at once, so
        // answers can be checked straight after.
        bridge.getClass().getMethod("login").invoke(bridge);
        Method share = bridge.getClass().getMethod("share", String.class, String.class, String.class, String.class);
        share.invoke(bridge, "https://mall.example.com/item/7", "Item 7", "https://mall.example.com/7.png", "A gift");
        assertEquals("needLogin", ((JSONObject) answers.get(0)).getString("eventType"));
        JSONObject shared = (JSONObject) answers.get(1);
        assertEquals("share", shared.getString("eventType"));
        // JSONObject.toString writes each slash as \/.
        assertEquals("{\"shareUrl\":\"https:\\/\\/mall.example.com\\/item\\/7\",\"shareTitle\":\"Item 7\","
                + "\"shareThumbnail\":\"https:\\/\\/mall.example.com\\/7.png\",\"shareSubtitle\":\"A gift\"}",
                shared.getJSONObject("payload").toString());

        // With a single URL loaded there is no history, so the back button finishes the page.
        navBar.getChildAt(0).performClick();
        assertEquals(true, page.isFinishing());
    }

    @Test
    public void reloadLoadsTheUrlInTheTopmostPage() throws Exception {
        // Clears pages that other tests may have left in the static list.
        CreditActivity.activityStack.clear();
        // With no page open, reload must not fail.
        module.jsmethod_reload(new UZModuleContext("{url: 'https://mall.example.com/none'}", null, null));
        CreditActivity first = open("https://mall.example.com/a");
        CreditActivity top = open("https://mall.example.com/b");
        module.jsmethod_reload(new UZModuleContext("{url: 'https://mall.example.com/c'}", null, null));
        // Only the last page opened gets the new URL; the first keeps its own.
        assertEquals("https://mall.example.com/c", shadowOf(top.getWebView()).getLastLoadedUrl());
        assertEquals("https://mall.example.com/a", shadowOf(first.getWebView()).getLastLoadedUrl());
    }
}
