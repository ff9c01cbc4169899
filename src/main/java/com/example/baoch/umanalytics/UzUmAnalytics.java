/*
 * Exposes analytics calls to scripts. Each jsmethod_ reads its options from the module context,
 * checks the required ones and calls MobclickAgent. It answers with success {"status":true} or
 * with error {"status":false} plus {"code","msg"}. The codes are 1 for no app key, 2 for no
 * pageName, 3 for no eventId, 4 for bad attributes, 5 for device-ID failure, 6 for no userID and
 * -1 otherwise. SDK initialisation itself happens in EasDelegate; jsmethod_init only checks the
 * same configured key and sets debug mode.
 */
package com.example.baoch.umanalytics;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class UzUmAnalytics extends UZModule {
    public UzUmAnalytics(UZWebView webView) {
        super(webView);
    }

    public void jsmethod_demo(UZModuleContext moduleContext) {
        Toast.makeText(context(), "通", Toast.LENGTH_SHORT).show();
    }

    public void jsmethod_init(UZModuleContext moduleContext) {
        // Reads the same feature value that EasDelegate passes to UMConfigure.init, so a missing
        // key here means the SDK was started without one.
        String app_key = getFeatureValue("umAnalytics", "android_appkey");
        if (app_key == null || app_key.isEmpty()) {
            JSONObject args0 = new JSONObject();
            JSONObject args1 = new JSONObject();
            try {
                args0.put("status", false);
                args1.put("code", 1);
                args1.put("msg", "初始化失败，请配置 config.xml 文件");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            moduleContext.error(args0, args1, false);
            return;
        }
        boolean debugMode = moduleContext.optBoolean("debugMode", false);
        MobclickAgent.setDebugMode(debugMode);
        JSONObject args0 = new JSONObject();
        try {
            args0.put("status", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(args0, false);
    }

    public void jsmethod_onEvent(UZModuleContext moduleContext) {
        String eventId = moduleContext.optString("eventId", "");
        JSONObject attributes = moduleContext.optJSONObject("attributes");
        String counter = moduleContext.optString("counter", "");
        if (eventId.length() <= 0) {
            JSONObject args0 = new JSONObject();
            JSONObject args1 = new JSONObject();
            try {
                args0.put("status", false);
                args1.put("code", 3);
                args1.put("msg", "请设置 eventId");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            moduleContext.error(args0, args1, false);
            return;
        }
        // Each attribute value is read with getString, which coerces numbers to text; a key whose
        // value cannot be read is stored as "". For example, {"type":"book","n":3} becomes
        // {type="book", n="3"}.
        HashMap<String, String> attributeMap = new HashMap<>();
        if (attributes != null) {
            Iterator<String> keys = attributes.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = "";
                try {
                    value = attributes.getString(key);
                } catch (JSONException e) {
                }
                attributeMap.put(key, value);
            }
        }
        // The branches choose the event type from the attributes and counter. Attributes given but
        // empty ({}) fail with code 4. No attributes and no counter give a plain count. Attributes
        // without a counter give an attribute count. Attributes with counter "12" send value 12. A
        // counter without attributes fails with code 4.
        if (attributeMap.isEmpty() && attributes != null) {
            Log.d("TingV", "1、请设置 attributes");
            JSONObject args0 = new JSONObject();
            JSONObject args1 = new JSONObject();
            try {
                args0.put("status", false);
                args1.put("code", 4);
                args1.put("msg", "请设置 attributes");
            } catch (JSONException e) {
            }
            moduleContext.error(args0, args1, false);
        } else if (attributeMap.isEmpty() && counter.length() <= 0) {
            Log.d("TingV", "计数事件：统计发生次数");
            MobclickAgent.onEvent(UZUtility.getBaseContext(), eventId);
            JSONObject args0 = new JSONObject();
            try {
                args0.put("status", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            moduleContext.success(args0, false);
        } else if (!attributeMap.isEmpty() && counter.length() <= 0) {
            Log.d("TingV", "计数事件：统计点击行为各属性被触发的次数");
            MobclickAgent.onEvent(UZUtility.getBaseContext(), eventId, attributeMap);
            JSONObject args0 = new JSONObject();
            try {
                args0.put("status", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            moduleContext.success(args0, false);
        } else if (!attributeMap.isEmpty() && counter.length() > 0) {
            Log.d("TingV", "计算事件：统计数值型变量的值的分布");
            // A counter that is not an integer is rejected with code -1.
            int value;
            try {
                // For example, "1.5" or "abc" fail here, while "-3" parses to -3.
                value = Integer.parseInt(counter);
            } catch (NumberFormatException e) {
                JSONObject args0 = new JSONObject();
                JSONObject args1 = new JSONObject();
                try {
                    args0.put("status", false);
                    args1.put("code", -1);
                    args1.put("msg", "counter 须为整数");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                moduleContext.error(args0, args1, false);
                return;
            }
            MobclickAgent.onEventValue(UZUtility.getBaseContext(), eventId, attributeMap, value);
            JSONObject args0 = new JSONObject();
            try {
                args0.put("status", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            moduleContext.success(args0, false);
        } else if (attributes == null && counter.length() > 0) {
            Log.d("TingV", "2、请设置 attributes");
            JSONObject args0 = new JSONObject();
            JSONObject args1 = new JSONObject();
            try {
                args0.put("status", false);
                args1.put("code", 4);
                args1.put("msg", "请设置 attributes");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            moduleContext.error(args0, args1, false);
        } else {
            Log.d("TingV", "未知错误");
            JSONObject args0 = new JSONObject();
            JSONObject args1 = new JSONObject();
            try {
                args0.put("status", false);
                args1.put("code", -1);
                args1.put("msg", "未知错误");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            moduleContext.error(args0, args1, false);
        }
    }

    public void jsmethod_onPageStart(UZModuleContext moduleContext) {
        String pageName = moduleContext.optString("pageName", "");
        Log.d("TingV", "开始页面：" + pageName);
        // An empty or missing pageName is rejected with code 2 before the SDK is called; onPageEnd
        // applies the same check.
        if (pageName.length() <= 0) {
            JSONObject args0 = new JSONObject();
            JSONObject args1 = new JSONObject();
            try {
                args0.put("status", false);
                args1.put("code", 2);
                args1.put("msg", "请设置 pageName");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            moduleContext.error(args0, args1, false);
            return;
        }
        MobclickAgent.onPageStart(pageName);
        JSONObject args0 = new JSONObject();
        try {
            args0.put("status", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(args0, false);
    }

    public void jsmethod_onPageEnd(UZModuleContext moduleContext) {
        String pageName = moduleContext.optString("pageName", "");
        Log.d("TingV", "结束页面：" + pageName);
        if (pageName.length() <= 0) {
            JSONObject args0 = new JSONObject();
            JSONObject args1 = new JSONObject();
            try {
                args0.put("status", false);
                args1.put("code", 2);
                args1.put("msg", "请设置 pageName");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            moduleContext.error(args0, args1, false);
            return;
        }
        MobclickAgent.onPageEnd(pageName);
        JSONObject args0 = new JSONObject();
        try {
            args0.put("status", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(args0, false);
    }

    public void jsmethod_profileSignInWithPUID(UZModuleContext moduleContext) {
        String uid = moduleContext.optString("userID", "");
        String source = moduleContext.optString("provider", "");
        Log.d("TingV", "账号统计：登录");
        if (uid.length() <= 0) {
            JSONObject args0 = new JSONObject();
            JSONObject args1 = new JSONObject();
            try {
                args0.put("status", false);
                args1.put("code", 6);
                args1.put("msg", "请设置 uid");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            moduleContext.error(args0, args1, false);
            return;
        }
        // With no provider the single-argument sign-in is used; otherwise the provider is passed
        // first and the user ID second.
        if (source.length() <= 0) {
            MobclickAgent.onProfileSignIn(uid);
        } else {
            MobclickAgent.onProfileSignIn(source, uid);
        }
        JSONObject args0 = new JSONObject();
        try {
            args0.put("status", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(args0, false);
    }

    public void jsmethod_profileSignOff(UZModuleContext moduleContext) {
        Log.d("TingV", "账号统计：退出");
        MobclickAgent.onProfileSignOff();
        JSONObject args0 = new JSONObject();
        try {
            args0.put("status", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(args0, false);
    }

    public void jsmethod_testDeviceID(UZModuleContext moduleContext) {
        // Returns the JSON text from getDeviceInfo as-is; a null result, from any exception while
        // collecting IDs, becomes error code 5.
        String deviceInfo = getDeviceInfo(this.mContext);
        if (deviceInfo != null) {
            Log.d("TingV", "测试ID：" + deviceInfo);
            moduleContext.success(deviceInfo, false, false);
            return;
        }
        JSONObject args0 = new JSONObject();
        JSONObject args1 = new JSONObject();
        try {
            args0.put("status", false);
            args1.put("code", 5);
            args1.put("msg", "deviceID获取失败");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.error(args0, args1, false);
    }

    // 测试设备信息：device_id 依次取 IMEI、MAC 地址、ANDROID_ID
    public static String getDeviceInfo(Context context) {
        // Any exception in the body makes the whole method return null rather than a partial JSON
        // string.
        try {
            JSONObject json = new JSONObject();
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String device_id = null;
            // The IMEI is read only when checkPermission reports READ_PHONE_STATE as granted;
            // otherwise device_id stays null and falls through to the later sources.
            if (checkPermission(context, "android.permission.READ_PHONE_STATE")) {
                device_id = tm.getDeviceId();
            }
            String mac = null;
            FileReader fstream;
            // wlan0 is tried first and eth0 second. If eth0 is also missing, that
            // FileNotFoundException reaches the outer catch and the method returns null.
            try {
                fstream = new FileReader("/sys/class/net/wlan0/address");
            } catch (FileNotFoundException e) {
                fstream = new FileReader("/sys/class/net/eth0/address");
            }
            BufferedReader in = null;
            if (fstream != null) {
                try {
                    in = new BufferedReader(fstream, 1024);
                    // Only the first line of the address file is taken as the MAC; a read error
                    // leaves mac null.
                    mac = in.readLine();
                } catch (IOException e) {
                } finally {
                    if (fstream != null) {
                        try {
                            fstream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Putting a null value removes the key in org.json, so the result has no "mac" field
            // when no address was read.
            json.put("mac", mac);
            if (TextUtils.isEmpty(device_id)) {
                device_id = mac;
            }
            if (TextUtils.isEmpty(device_id)) {
                device_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            json.put("device_id", device_id);
            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * From Android M on, the result comes from Context.checkSelfPermission called by reflection,
     * and any reflection or unboxing failure yields false. Below M the permission is treated as
     * granted without a check.
     */
    public static boolean checkPermission(Context context, String permission) {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = false;
            try {
                Class<?> clazz = Class.forName("android.content.Context");
                Method method = clazz.getMethod("checkSelfPermission", String.class);
                int grantResult = (Integer) method.invoke(context, permission);
                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    result = true;
                }
            } catch (Exception e) {
            }
        } else {
            result = true;
        }
        return result;
    }
}
