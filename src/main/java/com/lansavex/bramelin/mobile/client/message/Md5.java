package com.lansavex.bramelin.mobile.client.message;

/**
 * 报文MAC用的MD5计算，与主版本共用com.bramelin.mobile.client.message.Md5。
 */
public class Md5 extends com.bramelin.mobile.client.message.Md5 {
}
