// Plain stand-in for the app engine's module base class.
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {
    protected Context mContext;
    private final UZWebView webView;

    public UZModule(UZWebView webView) {
        this.webView = webView;
        this.mContext = webView.getContext();
    }

    public Context context() {
        return mContext;
    }

    public String getFeatureValue(String feature, String param) {
        return webView.appInfo.getFeatureValue(feature, param);
    }
}
