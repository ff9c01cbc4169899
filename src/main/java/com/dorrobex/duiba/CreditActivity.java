/*
 * Shows a web page under a nav bar built in code and styled from the intent's extras, with a back
 * button that steps through page history before finishing. Every instance sits in the static
 * activityStack from onCreate to onDestroy, so code elsewhere can reach the topmost page's
 * WebView. The page's script calls the Bridge, which forwards each request to the one static
 * creditsListener, so that listener must be set before the page calls it.
 */
package com.dorrobex.duiba;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.uzmap.pkg.uzkit.UZUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The points-mall page: a nav bar styled by the extras that DuiBaModule.open puts, over a WebView
 * on duibaLinkUrl. The page reaches the app through the "duiba" JavaScript object.
 */
public class CreditActivity extends Activity {

	/**
	 * Each method also gets this page's WebView, so the handler can load into it or answer it.
	 */
	public interface CreditsListener {
		void onLoginClick(WebView webView, String url);

		void onShareClick(WebView webView, String shareUrl, String shareTitle,
				String shareThumbnail, String shareSubtitle);

		void onCopyCode(WebView webView, String code);

		void onLocalRefresh(WebView webView, String credits);
	}

	/**
	 * One listener shared by all instances.
	 */
	public static CreditsListener creditsListener;
	/**
	 * Pages in creation order; the last element is the topmost.
	 */
	public static final List<CreditActivity> activityStack = new ArrayList<>();

	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityStack.add(this);

		String naviBarBgColor = getIntent().getStringExtra("naviBarBgColor");
		String titleColor = getIntent().getStringExtra("titleColor");
		// 0 when the extra is absent, which later picks 18.
		int titleSize = getIntent().getIntExtra("titleSize", 0);
		String backBtnBg = getIntent().getStringExtra("backBtnBg");

		LinearLayout navBar = new LinearLayout(this);
		navBar.setGravity(Gravity.CENTER_VERTICAL);
		// Color.parseColor takes forms such as #RRGGBB and throws IllegalArgumentException on
		// other text; for example #112233 gives 0xFF112233.
		navBar.setBackgroundColor(TextUtils.isEmpty(naviBarBgColor) ? Color.WHITE : Color.parseColor(naviBarBgColor));

		View back;
		// The image button is used only when backBtnBg names an existing file; otherwise a text
		// button is shown.
		if (!TextUtils.isEmpty(backBtnBg) && new File(backBtnBg).isFile()) {
			ImageButton image = new ImageButton(this);
			image.setImageBitmap(BitmapFactory.decodeFile(backBtnBg));
			image.setBackgroundColor(Color.TRANSPARENT);
			back = image;
		} else {
			Button button = new Button(this);
			button.setText("返回");
			back = button;
		}
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		navBar.addView(back);

		final TextView title = new TextView(this);
		title.setTextColor(TextUtils.isEmpty(titleColor) ? Color.BLACK : Color.parseColor(titleColor));
		// The size is in sp; 0 or less gives 18.
		title.setTextSize(titleSize > 0 ? titleSize : 18);
		title.setGravity(Gravity.CENTER);
		title.setSingleLine(true);
		// Width 0 with weight 1 gives the title all the width the back button leaves.
		navBar.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));

		mWebView = new WebView(this);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Setting a WebViewClient keeps links loading in this WebView instead of another app.
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String text) {
				title.setText(text);
			}
		});
		// Exposed to the page as the global object duiba; only @JavascriptInterface methods can be
		// called from script.
		mWebView.addJavascriptInterface(new Bridge(), "duiba");
		mWebView.loadUrl(getIntent().getStringExtra("duibaLinkUrl"));

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		// navHeight is in dp, 44 when absent, and converted to pixels.
		root.addView(navBar, LinearLayout.LayoutParams.MATCH_PARENT, UZUtility.dipToPix(getIntent().getIntExtra("navHeight", 44)));
		root.addView(mWebView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		setContentView(root);
	}

	public WebView getWebView() {
		return mWebView;
	}

	/**
	 * Both the nav bar's button and the system back key go through here.
	 */
	@Override
	public void onBackPressed() {
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// Removed here, so the stack holds only pages not yet destroyed.
		activityStack.remove(this);
		super.onDestroy();
	}

	/** Called by the page's script on a background thread; the listener is called on the UI thread. */
	class Bridge {
		@JavascriptInterface
		public void login() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Passes the URL the page shows at the time of the call.
					creditsListener.onLoginClick(mWebView, mWebView.getUrl());
				}
			});
		}

		@JavascriptInterface
		public void share(final String shareUrl, final String shareTitle, final String shareThumbnail,
				final String shareSubtitle) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					creditsListener.onShareClick(mWebView, shareUrl, shareTitle, shareThumbnail, shareSubtitle);
				}
			});
		}

		@JavascriptInterface
		public void copyCode(final String code) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					creditsListener.onCopyCode(mWebView, code);
				}
			});
		}

		@JavascriptInterface
		public void localRefresh(final String credits) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					creditsListener.onLocalRefresh(mWebView, credits);
				}
			});
		}
	}
}
