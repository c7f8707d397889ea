package com.lansavex.bramelin.mobile.iso8583.utils;

/**
 * BER-TLV数据项，tag为十六进制字符串（如"DF52"），value为原始字节。
 */
public class BerTlvObject extends com.bramelin.mobile.iso8583.utils.BerTlvObject {

	public BerTlvObject(String tag, byte[] value) {
		super(tag, value);
	}
}
