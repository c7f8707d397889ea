package com.lansavex.bramelin.okhttp.responseBean;

/**
 * 检查用户emReserve 返回信息
 */
public class CheckCustomerBean extends BaseResponseBean{
	
	/** 当日可提现交易金额  */
	public String cashAvailable;
	
}
