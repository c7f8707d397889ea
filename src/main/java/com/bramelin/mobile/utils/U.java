package com.bramelin.mobile.utils;

/**
 * 消息中心页面用的简写名，方法见 DataCleaner
 */
public class U extends DataCleaner {
}
