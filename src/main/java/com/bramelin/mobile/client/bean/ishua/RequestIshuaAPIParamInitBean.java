/*
 * Holds the terminal serial number and update flag and writes them as request field 4 in the form
 * sn|updateFlag.
 */
package com.bramelin.mobile.client.bean.ishua;

import com.bramelin.mobile.client.frame.RequestBean;

/**
 * @ClassName: RequestIshuaAPIParamInitBean
 * @Description: 爱刷宝API参数初始化，请求报文体
 */
public class RequestIshuaAPIParamInitBean extends RequestBean {

	/**
	 * 数据域
	 */
	private String sn; // 终端爱刷序列号
	
	private String updateFlag; // 参数更新标示（注：0-不要更新  ；  1- 需要更新  ） 如果等于1时，需要重新计算macKey
	
	/**
	 * @see com.bramelin.mobile.client.frame.RequestBean#generateField4Data()
	 */
	@Override
	public byte[] generateField4Data() {
		// For sn "A1" and flag "1" this yields the bytes of A1|1; an unset field is appended as
		// the text null.
		StringBuffer sb = new StringBuffer();
		sb.append(sn)
		.append("|")
		.append(updateFlag);
		// getBytes uses the platform default charset.
		return sb.toString().getBytes();
	}

	public void setData(String sn, String updateFlag) {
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
