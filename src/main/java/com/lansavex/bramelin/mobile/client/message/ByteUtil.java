package com.lansavex.bramelin.mobile.client.message;

/**
 * 报文组包用的字节工具，与主版本共用com.bramelin.mobile.client.message.ByteUtil。
 */
public class ByteUtil extends com.bramelin.mobile.client.message.ByteUtil {
}
