/*
 * Maps the two connection modes to fixed int ids; getDevizeMode converts an id back and returns
 * null for any other id.
 */
package com.lansavex.bramelin.mobile.utils.vo;

public enum DevizeMode {
	// 蓝牙
	BLUETOOTH(61203),
	// 音频
	AUDIOJACK(63094);
	
	private final int id;
	private DevizeMode(int id) { this.id = id; }
	
	public int getValue() { return id; }
	
	public static DevizeMode getDevizeMode(int id) {
		DevizeMode mode = null;
		switch (id) {
		case 61203:
			mode = BLUETOOTH;
			break;
		case 63094:
			mode = AUDIOJACK;
			break;
		}
		return mode;
	}
}
