package com.bramelin.mobile.iso8583.utils;

/**
 * TLV解析时length的值及其后value的起始位置
 */
public class LPositonModel {

	/* length的值 */
	private int vl;
	/* value的起始位置 */
	private int position;

	public LPositonModel(int vl, int position) {
		this.vl = vl;
		this.position = position;
	}

	public int getVl() {
		return vl;
	}

	public int getPosition() {
		return position;
	}
}
