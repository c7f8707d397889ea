/*
 * Request bean whose field-4 payload is sn and updateFlag joined by a pipe and encoded in the
 * platform default charset; setData fills both values.
 */
package com.bramelin.mobile.client.bean.request;

public class LsyRequestIshuaAPIParamInitBean extends com.bramelin.mobile.client.frame.RequestBean{

	private String sn;	
	private String updateFlag;
	@Override
	public byte[] generateField4Data() {		
		StringBuffer sb= new StringBuffer();
		sb.append(sn);
		sb.append("|");
		sb.append(updateFlag);
		return sb.toString().getBytes();
	}
	/**
	 * The second argument becomes updateFlag, so setData("A1", "1") yields the payload "A1|1".
	 */
	public void setData(String sn,String createType){
		this.sn = sn;
		this.updateFlag = createType;
	}
	@Override
	public String toString() {
		return "RequestUpdateParamBean [sn=" + sn + ", updateFlag=" + updateFlag + ", field5=" + field5 + ", operatorCode=" + operatorCode + ", loginKey=" + loginKey + ", macKey=" + macKey + "]";
	}
}
