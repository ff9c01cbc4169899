// Plain stand-in for the app engine's utilities.
package com.uzmap.pkg.uzkit;

import android.content.Context;
import android.content.res.Resources;

public class UZUtility {
    public static Context baseContext;

    public static Context getBaseContext() {
        return baseContext;
    }

    public static int dipToPix(int dip) {
        return (int) (dip * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
