/*
 * Request payload that joins a serial value and an update flag into one pipe-separated string,
 * then returns it as bytes for field 4.
 */
package com.lansavex.bramelin.mobile.client.bean.request;

public class LsyRequestIshuaAPIParamInitBean extends com.lansavex.bramelin.mobile.client.frame.RequestBean {

	// [设备标识号|参数位图]
	private String sn;
	private String updateFlag;

	@Override
	public byte[] generateField4Data() {
		StringBuffer sb = new StringBuffer();
		sb.append(sn);
		sb.append("|");
		sb.append(updateFlag);
		return sb.toString().getBytes();
	}

	/**
	 * Must run before generateField4Data, otherwise both parts come out as "null".
	 */
	public void setData(String sn, String updateFlag) {
		this.sn = sn;
		this.updateFlag = updateFlag;
	}

	@Override
	public String toString() {
		return "RequestUpdateParamBean [sn=" + sn + ", updateFlag="
				+ updateFlag + ", field5=" + field5 + ", operatorCode="
				+ operatorCode + ", loginKey=" + loginKey + ", macKey=" + macKey
				+ "]";
	}
}
