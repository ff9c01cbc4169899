/*
 * Bridges a script call to a native credits page. jsmethod_open copies the styling options and the
 * link into an Intent and starts CreditActivity. It then installs a static CreditActivity listener
 * that turns login and share clicks into JSON events on the caller's module context. Because that
 * listener is static, each open call replaces it, so events always reach the most recent caller.
 * jsmethod_reload works on the static CreditActivity stack and does nothing until at least one
 * page is open.
 */
package com.dorrobex.duiba;

import android.content.Intent;
import android.webkit.WebView;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

public class DuiBaModule extends UZModule {

	public DuiBaModule(UZWebView webView) {
		super(webView);
	}

	public void jsmethod_open(final UZModuleContext uzContext) {

		// 兑吧参数
		String naviBarBgColor = uzContext.optString("naviBarBgColor"); // 导航背景色
		String titleColor = uzContext.optString("titleColor"); // 导航标题颜色
		int titleSize = uzContext.optInt("titleSize"); // 导航标题大小
		// The nav bar height defaults to 44 when the script omits it; title size has no explicit
		// default.
		int navHeight = uzContext.optInt("navHeight", 44); // 导航栏高度
		// The back-button image path is resolved through makeRealPath before it is handed to the
		// activity, which only receives the resolved path.
		String backBtnBg = uzContext.makeRealPath(uzContext
				.optString("backBtnBg")); // 返回按钮图片地址
		
		String duibaLinkUrl = uzContext.optString("duibaLinkUrl"); // 兑吧链接

		Intent intent = new Intent(mContext, CreditActivity.class);
		intent.putExtra("naviBarBgColor", naviBarBgColor);
		intent.putExtra("titleColor", titleColor);
		intent.putExtra("titleSize", titleSize);
		intent.putExtra("navHeight", navHeight);
		intent.putExtra("backBtnBg", backBtnBg);
		intent.putExtra("duibaLinkUrl", duibaLinkUrl);
		mContext.startActivity(intent);

		// 兑吧页面事件回调（登录、分享）
		CreditActivity.creditsListener = new CreditActivity.CreditsListener() {

			@Override
			public void onLoginClick(WebView webView, String url) {
				callbackForLogin(uzContext);
			}

			@Override
			public void onShareClick(WebView webView, String shareUrl,
					String shareTitle, String shareThumbnail,
					String shareSubtitle) {
				callbackForShare(uzContext, shareUrl, shareTitle,
						shareThumbnail, shareSubtitle);
			}

			@Override
			public void onCopyCode(WebView webView, String code) {

			}

			@Override
			public void onLocalRefresh(WebView webView, String credits) {

			}
		};

	}

	public void callbackForShare(UZModuleContext uzContext, String shareUrl,
			String shareTitle, String shareThumbnail, String shareSubtitle) {
		// Reports {"eventType":"share","payload":{...}} with the four share fields unchanged. A
		// JSON failure is only logged, so no callback fires in that case.
		JSONObject ret = new JSONObject();
		try {
			ret.put("eventType", "share");
			JSONObject payLoad = new JSONObject();
			payLoad.put("shareUrl", shareUrl);
			payLoad.put("shareTitle", shareTitle);
			payLoad.put("shareThumbnail", shareThumbnail);
			payLoad.put("shareSubtitle", shareSubtitle);
			ret.put("payload", payLoad);
			uzContext.success(ret, false);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public void callbackForLogin(UZModuleContext uzContext) {
		JSONObject ret = new JSONObject();
		try {
			ret.put("eventType", "needLogin");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// success is called outside the try, so the script still gets a callback even if the
		// eventType could not be added.
		uzContext.success(ret, false);
	}

	public void jsmethod_reload(final UZModuleContext uzContext) {
		String url = uzContext.optString("url");
		int stackSize = CreditActivity.activityStack.size();
		// With no CreditActivity open there is nothing to reload; otherwise the topmost entry is
		// reloaded.
		if (stackSize == 0) {
			return;
		}
		CreditActivity activity = CreditActivity.activityStack.get(stackSize -1);
		activity.getWebView().loadUrl(url);
	}
}
