/*
 * Request bean whose field-4 payload is terminal code and batch number joined by a pipe.
 */
package com.bramelin.mobile.client.bean.request;

public class RequestOrderSettleListBean extends com.bramelin.mobile.client.frame.RequestBean{

	private String terminalCode;
	private String batchNo;
	
	@Override
	public byte[] generateField4Data() {
		StringBuffer sb= new StringBuffer();
		// Terminal code leads, so "T1" with batch "000123" yields "T1|000123"; unset values print
		// as "null".
		sb.append(terminalCode);
		sb.append("|");
		sb.append(batchNo);
		return sb.toString().getBytes();
	}

	public void setData(String terminalCode,String batchNo){
		this.terminalCode = terminalCode;
		this.batchNo = batchNo;
	}

	@Override
	public String toString() {
		return "RequestOrderSettleListBean [terminalCode=" + terminalCode + ", batchNo=" + batchNo + ", field5=" + field5 + ", operatorCode=" + operatorCode + ", loginKey=" + loginKey + ", macKey=" + macKey + "]";
	}
	
}
