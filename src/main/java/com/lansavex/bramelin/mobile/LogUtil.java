package com.lansavex.bramelin.mobile;

/**
 * 日志工具：同 MeA（按 MeA.LOG_LEVEL 输出）
 */
public class LogUtil extends MeA {
}
