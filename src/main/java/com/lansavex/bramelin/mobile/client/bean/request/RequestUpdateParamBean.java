/*
 * Builds the update-parameter request body as two values joined by a pipe, and setData must run
 * before generateField4Data.
 */
package com.lansavex.bramelin.mobile.client.bean.request;

import com.lansavex.bramelin.mobile.client.frame.RequestBean;

public class RequestUpdateParamBean extends RequestBean{
	
	private String sn;			//设备ID
	private String updateFlag;	//更新标识
	
	@Override
	public byte[] generateField4Data()
	{
		// A null value is appended as the text null, so sn "A1" with flag "1" gives A1|1, and an
		// unset flag gives A1|null.
		StringBuffer sb = new StringBuffer();
		sb.append(sn);
		sb.append("|");
		sb.append(updateFlag);
		return sb.toString().getBytes();
	}
		
	public void setData(String sn, String updateFlag)
	{
		this.sn = sn;
		this.updateFlag = updateFlag;
	}

	@Override
	public String toString()
	{
		return "RequestUpdateParamBean [sn=" + sn + ", updateFlag="
				+ updateFlag + ", field5=" + field5 + ", operatorCode="
				+ operatorCode + ", loginKey=" + loginKey + ", macKey="
				+ macKey + "]";
	}
}
