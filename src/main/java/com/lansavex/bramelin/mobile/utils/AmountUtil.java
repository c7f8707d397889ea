package com.lansavex.bramelin.mobile.utils;

/**
 * 金额运算，同主版本的 AmountUtil
 */
public class AmountUtil extends com.bramelin.mobile.utils.AmountUtil {
}
