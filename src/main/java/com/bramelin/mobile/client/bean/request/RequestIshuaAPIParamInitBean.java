/*
 * Request bean whose field-4 payload is sn and updateFlag joined by a pipe; setData's flag
 * argument becomes updateFlag.
 */
package com.bramelin.mobile.client.bean.request;

public class RequestIshuaAPIParamInitBean extends com.bramelin.mobile.client.frame.RequestBean{

	private String sn;
	private String updateFlag;
	@Override
	public byte[] generateField4Data() {
		StringBuffer sb = new StringBuffer();
		// Chained appends give the same layout, e.g. sn "S9" and flag "0" yield "S9|0".
		sb.append(sn).append("|").append(updateFlag);
		return sb.toString().getBytes();
	}
	public void setData(String sn,String flag){
		this.sn=sn;
		this.updateFlag=flag;
	}
	@Override
	public String toString() {
		return "RequestUpdateParamBean [sn=" + sn + ", updateFlag=" + updateFlag + ", field5=" + field5 + ", operatorCode=" + operatorCode + ", loginKey=" + loginKey + ", macKey=" + macKey + "]";
	}
}
