/*
 * Turns the RegistData stored by setData into a JSON request body through JsonPackager, and logs
 * that JSON before returning it.
 */
package com.lansavex.bramelin.mobile.client.bean.request;

import com.lansavex.bramelin.mobile.AppResultCodes;
import com.bramelin.mobile.client.bean.ishua.RegistData;
import com.lansavex.bramelin.mobile.client.frame.RequestBean;
import com.lansavex.bramelin.mobile.client.message.JsonPackager;

public class RequestUserRegistBean extends RequestBean{

	public RegistData	registData;

	@Override
	public byte[] generateField4Data()
	{
		// generateRegistData runs twice, once for this log line and once for the returned bytes,
		// and each call reads registData as it is at that moment.
		AppResultCodes.logInfo("regist data:" + JsonPackager.generateRegistData(registData).toString());
		return JsonPackager.generateRegistData(registData).toString().getBytes();
	}
	
	public void setData(RegistData registData)
	{
		this.registData = registData;
	}

	@Override
	public String toString()
	{
		return "RequestUserRegistBean [registData=" + registData
				+ ", field5=" + field5 + ", operatorCode=" + operatorCode
				+ ", loginKey=" + loginKey + ", macKey=" + macKey + "]";
	}

}
