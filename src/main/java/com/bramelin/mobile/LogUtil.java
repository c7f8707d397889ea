package com.bramelin.mobile;

/**
 * 日志工具：同 LefuLogger（i/info、e/error）
 */
public class LogUtil extends LefuLogger {
}
