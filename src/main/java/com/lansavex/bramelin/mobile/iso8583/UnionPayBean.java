package com.lansavex.bramelin.mobile.iso8583;

/**
 * 银联8583报文各域的值，与主版本共用com.bramelin.mobile.iso8583.UnionPayBean的域和方法。
 */
public class UnionPayBean extends com.bramelin.mobile.iso8583.UnionPayBean {
}
