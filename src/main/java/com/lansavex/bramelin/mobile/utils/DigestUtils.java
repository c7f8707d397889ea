package com.lansavex.bramelin.mobile.utils;

/**
 * 摘要工具，同主版本的 DigestUtils
 */
public class DigestUtils extends com.bramelin.mobile.utils.DigestUtils {
}
