/*
 * Plain holder for a recharge result: order number, result code and message, mobile, supplier,
 * display word and a list of RechargeItemBean options.
 */
package com.bramelin.okhttp.responseBean;

import java.util.List;

public class RechargeDataBean {

	public String orderNo;
	public String resultMsg;
	public String mobile;
	public String showWord;
	public String resultCode;
	public String supplier;
	public List<RechargeItemBean> list;

}
