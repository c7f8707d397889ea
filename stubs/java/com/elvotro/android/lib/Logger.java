package com.elvotro.android.lib;

import android.util.Log;

/**
 * Stand-in for the I21B reader SDK (not available here): its log, one tag for each class; debug
 * lines are written once setDebug(true) was called.
 */
public class Logger {
    private static boolean debug;
    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger getInstance(Class<?> cls) {
        return new Logger(cls.getSimpleName());
    }

    public void setDebug(boolean on) {
        debug = on;
    }

    public void debug(String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }

    public void error(String msg) {
        Log.e(tag, msg);
    }
}
