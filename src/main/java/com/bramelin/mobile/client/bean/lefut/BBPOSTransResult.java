package com.bramelin.mobile.client.bean.lefut;

/**
 * @ClassName: BBPOSTransResult
 * @Description: BBPOSDevice交易之后请求服务器返回结果
 */
public class BBPOSTransResult {

	/**
	 * 返回码
	 */
	public String responseCode;
	/**
	 * 交互返回的TLV数据
	 */
	public String TLV;
	/**
	 * 外部编号
	 */
	public String externalId;
	/**
	 * 额外的返回码
	 */
	public String exCode;
	
/**
	 * 预留域
	 */
	public String resultcode;
	/**
	 * 错误描述
	 */
	public String errMsg;
	
	/**
	 * All fields are public Strings that stay null until the response is filled in.
	 */
	public String resultMsg;
	
	public String dateSettlement;
	
}
