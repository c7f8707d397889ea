/*
 * Describes one device by the type and connection mode given to the constructor, plus public name
 * and id fields the constructor leaves null.
 */
package com.lansavex.bramelin.mobile.utils.vo;

public class MeDevizeInfo {
	public MeDevizeType devizeType;
	public MeDevizeMode devizeMode;
	public String name;
	public String id;

	public MeDevizeInfo(MeDevizeType devizeType, MeDevizeMode devizeMode) {
		this.devizeType = devizeType;
		this.devizeMode = devizeMode;
	}
}
