package com.dralero.mpos.util;

/**
 * Stand-in for the C821 reader SDK's logger (the SDK is not available here): writes to the
 * Android log.
 */
public class Log {
    private static final String TAG = "mpos";

    public static void d(String msg) {
        android.util.Log.d(TAG, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void d(Class<?> cls, String msg) {
        android.util.Log.d(cls.getSimpleName(), String.valueOf(msg));
    }

    public static void i(String msg) {
        android.util.Log.i(TAG, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, String.valueOf(msg));
    }
}
