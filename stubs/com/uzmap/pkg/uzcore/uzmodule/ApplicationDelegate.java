// Plain stand-in for the app engine's delegate, which the engine calls at app start and on each
// activity's resume, pause and finish.
package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.content.Context;

public abstract class ApplicationDelegate {
    public abstract void onApplicationCreate(Context context, AppInfo app);

    public abstract void onActivityResume(Activity activity, AppInfo app);

    public abstract void onActivityPause(Activity activity, AppInfo app);

    public abstract void onActivityFinish(Activity activity, AppInfo app);
}
