package com.lansavex.bramelin.mobile.iso8583.utils;

/**
 * ISO8583报文处理工具类，与主版本共用com.bramelin.mobile.iso8583.utils.ISO8583Utile。
 */
public class ISO8583Utile extends com.bramelin.mobile.iso8583.utils.ISO8583Utile {
}
