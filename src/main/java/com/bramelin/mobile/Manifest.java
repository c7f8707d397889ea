/*
 * Exposes the custom JPush message permission string as Manifest.permission.JPUSH_MESSAGE.
 */
package com.bramelin.mobile;

public final class Manifest {

    public static final class permission {
        public static final String JPUSH_MESSAGE ="com.bramelin.mobile.permission.JPUSH_MESSAGE";
    }

}
