/*
 * Pairs the Bluetooth and audio-jack modes with the same int ids DevizeMode uses; getDevizeMode
 * returns null for any unknown id.
 */
package com.lansavex.bramelin.mobile.utils.vo;

public enum MeDevizeMode {
	// 蓝牙
	BLUETOOTH(61203),
	// 音频
	AUDIOJACK(63094);
	
	private final int id;
	private MeDevizeMode(int id) { this.id = id; }
	
	public int getValue() { return id; }
	
	public static MeDevizeMode getDevizeMode(int id) {
		MeDevizeMode mode = null;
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
