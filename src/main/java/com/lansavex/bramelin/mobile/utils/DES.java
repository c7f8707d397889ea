package com.lansavex.bramelin.mobile.utils;

/**
 * DES 加密，同主版本的 DES
 */
public class DES extends com.bramelin.mobile.utils.DES {
}
