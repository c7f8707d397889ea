/*
 * Plain holder of seven public reversal fields, all strings with no checks; toString lists every
 * one.
 */
package com.bramelin.mobile.client.bean.ishua;

/**
 * @ClassName: ReversalInfo
 * @Description: 消费冲正类
 */

public class ReversalInfo {

	public String batchNo; // 批次号(凭证号）

	public String systemtTrackNo; // 系统跟踪号(流水号)

	/**
	 * amount is a string; no unit or format is enforced here.
	 */
	public String amount; // 消费金额

	public String terminalCode; // 终端号

	public String shopNo; // 商户号

	public String posEntryModeCode; // POS输入模式码

	public String reverseCode; // 冲正码
	
	@Override
	public String toString() {
		return "ReversalInfo [batchNo=" + batchNo + ", systemtTrackNo="
				+ systemtTrackNo + ", amount=" + amount + ", terminalCode="
				+ terminalCode + ", shopNo=" + shopNo + ", posEntryModeCode="
				+ posEntryModeCode + ", reverseCode=" + reverseCode + "]";
	}
}
