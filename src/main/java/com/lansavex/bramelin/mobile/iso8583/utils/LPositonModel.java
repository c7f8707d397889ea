package com.lansavex.bramelin.mobile.iso8583.utils;

/**
 * TLV解析时length的值及其后value的起始位置
 */
public class LPositonModel extends com.bramelin.mobile.iso8583.utils.LPositonModel {

	public LPositonModel(int vl, int position) {
		super(vl, position);
	}
}
