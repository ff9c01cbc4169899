// Plain stand-in for the app engine's call context: the script call's arguments, read with
// org.json's opt* methods, and the script's callback, handed every result as (ret, err).
package com.uzmap.pkg.uzcore.uzmodule;

import com.uzmap.pkg.uzcore.UZWebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

public class UZModuleContext extends JSONObject {
    public interface Callback {
        void call(Object ret, JSONObject err);
    }

    private final UZWebView webView;
    private final Callback callback;

    public UZModuleContext(String args, UZWebView webView, Callback callback) throws JSONException {
        super(args);
        this.webView = webView;
        this.callback = callback;
    }

    /** fs:// is the app's own storage and widget:// the app's package; other paths stay. */
    public String makeRealPath(String path) {
        if (path.startsWith("fs://")) {
            return new File(webView.getContext().getFilesDir(), path.substring(5)).getPath();
        }
        if (path.startsWith("widget://")) {
            return new File(webView.appInfo.widgetDir, path.substring(9)).getPath();
        }
        return path;
    }

    public void success(JSONObject ret, boolean delete) {
        callback.call(ret, null);
    }

    public void success(String ret, boolean isJson, boolean delete) {
        callback.call(ret, null);
    }

    public void error(JSONObject ret, JSONObject err, boolean delete) {
        callback.call(ret, err);
    }
}
