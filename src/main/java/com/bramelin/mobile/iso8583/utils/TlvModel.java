package com.bramelin.mobile.iso8583.utils;

/**
 * 一个TLV数据项（十六进制字符串形式）
 */
public class TlvModel {

	/* tag */
	private String tag;
	/* value的字节长度 */
	private int vl;
	/* value */
	private String value;

	public TlvModel(String tag, int vl, String value) {
		this.tag = tag;
		this.vl = vl;
		this.value = value;
	}

	public String getTag() {
		return tag;
	}

	public int getVl() {
		return vl;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return tag + "[" + vl + "]" + value;
	}
}
