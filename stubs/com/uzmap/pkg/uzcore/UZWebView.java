// Plain stand-in for the app engine's web view: it only carries the context and the app's
// config to the modules created with it.
package com.uzmap.pkg.uzcore;

import android.content.Context;

import com.uzmap.pkg.uzcore.uzmodule.AppInfo;
import com.uzmap.pkg.uzkit.UZUtility;

public class UZWebView {
    private final Context context;
    public final AppInfo appInfo;

    public UZWebView(Context context, AppInfo appInfo) {
        this.context = context;
        this.appInfo = appInfo;
        UZUtility.baseContext = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }
}
