/*
 * Joins a terminal code and a batch number, in that order, as "terminalCode|batchNo" for field 4.
 */
package com.lansavex.bramelin.mobile.client.bean.request;

public class RequestOrderSettleListBean extends com.lansavex.bramelin.mobile.client.frame.RequestBean {

	private String terminalCode;
	private String batchNo;

	@Override
	public byte[] generateField4Data() {
		StringBuffer sb = new StringBuffer();
		sb.append(terminalCode);
		sb.append("|");
		sb.append(batchNo);
		return sb.toString().getBytes();
	}

	public void setData(String terminalCode, String batchNo) {
		this.terminalCode = terminalCode;
		this.batchNo = batchNo;
	}

	@Override
	public String toString() {
		return "RequestOrderSettleListBean [terminalCode=" + terminalCode
				+ ", batchNo=" + batchNo + ", field5=" + field5
				+ ", operatorCode=" + operatorCode + ", loginKey=" + loginKey
				+ ", macKey=" + macKey + "]";
	}
}
