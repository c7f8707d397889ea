package com.bramelin.mobile;

/**
 * 日志工具：与 A 共用 TAG 和 LOG_LEVEL 等级开关，info 为信息级，error 为错误级
 */
public class LefuLogger extends A {

	public static void info(String msg) {
		i(msg);
	}

	public static void error(String msg) {
		e(msg);
	}

	/**
	 * The throwable's stack trace is logged with the message.
	 */
	public static void error(String msg, Throwable ex) {
		e(msg, ex);
	}
}
