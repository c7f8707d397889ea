package com.lansavex.bramelin.mobile.http.facade;

/**
 * 应答数据处理工具，与主版本共用com.bramelin.mobile.http.facade.LefuTUtils。
 */
public class LefuTUtils extends com.bramelin.mobile.http.facade.LefuTUtils {
}
