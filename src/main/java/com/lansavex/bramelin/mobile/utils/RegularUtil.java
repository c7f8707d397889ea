package com.lansavex.bramelin.mobile.utils;

/**
 * 正则校验，同主版本的 RegularUtil
 */
public class RegularUtil extends com.bramelin.mobile.utils.RegularUtil {
}
