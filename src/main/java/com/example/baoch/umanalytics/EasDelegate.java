/*
 * Hooks the analytics SDK into the application lifecycle. At app creation it reads the app key and
 * channel from the "umAnalytics" feature config and initialises the SDK. Activity resume and pause
 * are forwarded to MobclickAgent using the base context, not the activity itself.
 */
package com.example.baoch.umanalytics;

import android.app.Activity;
import android.content.Context;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.uzmap.pkg.uzcore.uzmodule.AppInfo;
import com.uzmap.pkg.uzcore.uzmodule.ApplicationDelegate;
import com.uzmap.pkg.uzkit.UZUtility;

public class EasDelegate extends ApplicationDelegate {
    @Override
    public void onApplicationCreate(Context context, AppInfo app) {
        String app_key = app.getFeatureValue("umAnalytics", "android_appkey");
        String app_channel = app.getFeatureValue("umAnalytics", "android_channel");
        // An empty channel is turned into null so init receives null rather than an empty string.
        if (app_channel == null || app_channel.isEmpty()) {
            app_channel = null;
        }
        UMConfigure.init(context, app_key, app_channel, UMConfigure.DEVICE_TYPE_PHONE, null);
        // init runs even without a key, but encryption, crash capture and disabling automatic
        // activity-duration tracking are applied only when a key is configured.
        if (app_key != null && !app_key.isEmpty()) {
            MobclickAgent.enableEncrypt(true);
            MobclickAgent.openActivityDurationTrack(false);
            MobclickAgent.setCatchUncaughtExceptions(true);
        }
    }

    @Override
    public void onActivityResume(Activity activity, AppInfo app) {
        MobclickAgent.onResume(UZUtility.getBaseContext());
    }

    @Override
    public void onActivityPause(Activity activity, AppInfo app) {
        MobclickAgent.onPause(UZUtility.getBaseContext());
    }

    @Override
    public void onActivityFinish(Activity activity, AppInfo app) {
    }
}
