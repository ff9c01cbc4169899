/*
 * Holds permission names as string constants: one system permission and one package-specific
 * push-message permission.
 */
package com.belvitro.lyj;

public final class Manifest {

    public static final class permission {
        public static final String INTERACT_ACROSS_USERS_FULL = "android.permission.INTERACT_ACROSS_USERS_FULL";
        public static final String JPUSH_MESSAGE = "com.belvitro.lyj.permission.JPUSH_MESSAGE";
    }
}
