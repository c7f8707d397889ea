/*
 * Holds a recharge result with order, supplier and mobile details plus a list of RechargeItemBean
 * entries.
 */
package com.lansavex.bramelin.okhttp.responseBean;

import java.util.List;

public class RechargeDataBean {
	public String resultCode;
	public String resultMsg;
	public String orderNo;
	public String supplier;
	public String mobile;
	public String showWord;
	public List<RechargeItemBean> list;


}
