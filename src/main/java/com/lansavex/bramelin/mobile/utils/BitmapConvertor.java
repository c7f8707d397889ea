package com.lansavex.bramelin.mobile.utils;

/**
 * 位图转单色BMP：与主版本共用com.bramelin.mobile.utils.BitmapConvertor
 */
public class BitmapConvertor extends com.bramelin.mobile.utils.BitmapConvertor {
}
