package com.lansavex.bramelin.mobile;

/**
 * 日志工具：同 MeA，另有 logInfo（信息级）和 logError（错误级）
 */
public class AppResultCodes extends MeA {

    public static void logInfo(String msg) {
        i(msg);
    }

    public static void logError(String msg) {
        e(msg);
    }

    public static void logError(String msg, Throwable tr) {
        e(msg, tr);
    }
}
