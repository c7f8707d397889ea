package com.bramelin.mobile.client.bean.ishua;

import com.lansavex.bramelin.mobile.client.frame.ResponseBean;

/**
 * @ClassName: ResponseIshuaAPIParamInitBean
 * @Description: 爱刷宝API参数初始化，返回报文体
 */
public class ResponseIshuaAPIParamInitBean extends ResponseBean {

	/**
	 * 签到响应
	 * @return code:00
	 * 终端号：terminalCode
	 * 商户号：shopCode
	 * 商户名称：customerName
	 * 工作密钥：masterKeyValue
	 * @return code:01
	 * 错误信息提示：msg
	 */
	public String terminalCode;
	/**
	 * These four fields are set only when the response code is "00"; on failure only errorMsg is
	 * filled.
	 */
	public String shopCode;
	public String customerName;
	public String masterKeyValue;

	@Override
	public String toString() {
		return "ResponseIshuaAPIParamInitBean [terminalCode=" + terminalCode
				+ ", shopCode=" + shopCode + ", customerName=" + customerName
				+ ", masterKeyValue=" + masterKeyValue + "]";
	}
	
}
