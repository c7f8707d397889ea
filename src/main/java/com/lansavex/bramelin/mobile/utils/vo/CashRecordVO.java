/*
 * Holds one cash record's state, amount, fee and date as strings, and toString prints all four.
 */
package com.lansavex.bramelin.mobile.utils.vo;

public class CashRecordVO {
	public String state;
	public String amount;
	public String fee;
	public String date;
	
	@Override
	public String toString() {
		return "CashRecordVO [state=" + state + ", amount=" + amount + ", fee="
				+ fee + ", date=" + date + "]";
	}
	
	
}
