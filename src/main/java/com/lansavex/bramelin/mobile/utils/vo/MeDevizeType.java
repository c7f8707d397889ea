/*
 * Lists reader device types, each with a fixed int id; getDevizeType maps an id back to its type
 * through a switch.
 */
package com.lansavex.bramelin.mobile.utils.vo;

public enum MeDevizeType {
	//类型
	NULL(99999),
	N38(87986),//银联R31议程
	M35(69838),//随行付
	C821(70923),//得理C821
	ME30(52360),
	M188(265431),//金易
	TY(8374090),//同业读卡器
	MF(8375000),//民付读卡器
	IC(8374091),//同业接触卡
	
	Qpos(882352),//Qpos
	LD18(8375001),//乐刷
	DL(8376000);//得理
	private final int id;
	private MeDevizeType(int id) { this.id = id; }
	
	public int getValue() { return id; }
	
	/**
	 * An id with no case, such as 12345, returns null rather than the NULL constant, which is
	 * returned only for 99999.
	 */
	public static MeDevizeType getDevizeType(int id) {
		MeDevizeType type = null;
		switch (id) {

		case 52360:
			type = ME30;
			break;
		case 69838:
			type = M35;
			break;
		case 70923:
			type = C821;
			break;
		case 87986:
			type = N38;
			break;
		case 265431:
			type = M188;
			break;

		case 882352:
			type = Qpos;
			break;
		case 99999:
			type = NULL;
			break;
		case 8374090:
			type = TY;
			break;
		case 8374091:
			type = IC;
			break;
		case 8375001:
			type = LD18;
			break;
		case 8375000:
			type = MF;
			break;
		case 8376000:
			type = DL;
			break;
		}
		return type;
	}
}
