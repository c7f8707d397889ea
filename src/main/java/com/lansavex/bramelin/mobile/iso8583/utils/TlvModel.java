package com.lansavex.bramelin.mobile.iso8583.utils;

/**
 * 一个TLV数据项（十六进制字符串形式）
 */
public class TlvModel extends com.bramelin.mobile.iso8583.utils.TlvModel {

	public TlvModel(String tag, int vl, String value) {
		super(tag, vl, value);
	}
}
