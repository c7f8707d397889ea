package com.lansavex.bramelin.mobile.utils;

/**
 * 一个 TLV 数据项，同主版本的 Tlv
 */
public class Tlv extends com.bramelin.mobile.utils.Tlv {

	public Tlv(String tag, int length, String value) {
		super(tag, length, value);
	}

}
