/*
 * Request bean that carries sn and updateFlag and encodes them as the field 4 bytes of the
 * message.
 */
package com.lansavex.bramelin.mobile.client.bean.ishua;

import com.lansavex.bramelin.mobile.client.frame.RequestBean;

public class RequestIshuaAPIParamInitBean extends RequestBean {
	private String sn;
	private String updateFlag;
	
	@Override
	public byte[] generateField4Data() {
		StringBuffer sb = new StringBuffer();

		sb.append(sn);
		sb.append("|");
		sb.append(updateFlag);
		return sb.toString()
				.getBytes();
	}
	public void setData(String sn,String updateFlag){
		this.sn = sn;
		this.updateFlag = updateFlag;
	}
	@Override
	public String toString() {
		return "RequestUpdateParamBean [sn=" + sn + ", updateFlag="
				+ updateFlag + ", field5=" + field5 + ", operatorCode="
				+ operatorCode + ", loginKey=" + loginKey + ", macKey="
				+ macKey + "]";
	}

	
}
