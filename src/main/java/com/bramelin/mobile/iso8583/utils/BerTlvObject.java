package com.bramelin.mobile.iso8583.utils;

/**
 * BER-TLV数据项，tag为十六进制字符串（如"DF52"），value为原始字节。
 */
public class BerTlvObject {

	private String tag;
	private byte[] value;

	public BerTlvObject(String tag, byte[] value) {
		this.tag = tag;
		this.value = value;
	}

	public String getTag() {
		return tag;
	}

	public byte[] getByteValue() {
		return value;
	}
}
