/*
 * Asks Command for the terminal's version record and keeps the serial number parsed from it in
 * posSN.
 */
package com.dralero.cardmpos;

import com.dralero.command.Command;
import com.dralero.command.MPOSVersion;

public class MPOSManage{
	private Command command = new Command();
	private static String TAG = "MPOSManage";
	private String serialNumber; // 产品序列号
	private String posProgramVersion; // 程序版本号
	private String terminalTime;  // 终端时间
	private String secretKeyUpdateTime;  // 密钥更新时间
	private String posSN;   // MPOS SN
	private String terminalNumber; // 终端号TID
	private String merchantNumber; // 商户号MID
	private String merchantName; // 商户名
	private Byte commandNumber;
	private Byte commandType;
	private int recordSize;
	private int effectiveRecordNumber;
	private int remainSpaceRecordNumber;
	private String responseCode;
	
	/**
	 * Returns null in every case, so its only effect is on posSN, which stays unchanged if Command
	 * returns no version. Any exception from the query is rethrown wrapped in a RuntimeException.
	 */
	public byte[] EquipmentInitializationUplink(){
		MPOSVersion mposVersion = null;

		try {
			mposVersion = command.getMPOSVerion();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		if(mposVersion != null){
			posSN = mposVersion.getCMPOSSN();
		}
				
		return null;
	}
	
}
