/*
 * Plain holder of the values for one reversal: batch, trace number, amount, reverse code,
 * terminal, shop and entry mode.
 */
package com.lansavex.bramelin.mobile.client.bean.ishua;

public class ReversalInfo {
	public String batchNo;
	public String systemtTrackNo;
	public String amount;
	public String reverseCode;
	public String terminalCode;
	public String shopNo;
	public String posEntryModeCode;

	/**
	 * Prints reverseCode last, after posEntryModeCode, not in field order.
	 */
	@Override
	public String toString() {
		return "ReversalInfo [batchNo=" + batchNo + ", systemtTrackNo="
				+ systemtTrackNo + ", amount=" + amount + ", terminalCode="
				+ terminalCode + ", shopNo=" + shopNo + ", posEntryModeCode="
				+ posEntryModeCode + ", reverseCode=" + reverseCode
				+ "]";
	}
}
