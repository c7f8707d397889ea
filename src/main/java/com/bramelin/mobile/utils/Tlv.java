package com.bramelin.mobile.utils;

/**
 * 一个 TLV 数据项，标签和值都是十六进制字符串
 */
public class Tlv {

	private String tag;
	private int length;
	private String value;

	public Tlv(String tag, int length, String value) {
		this.tag = tag;
		this.length = length;
		this.value = value;
	}

	public String getTag() {
		return tag;
	}

	public int getLength() {
		return length;
	}

	public String getValue() {
		return value;
	}

}
