/*
 * Plain holder for a result code and message, POS type, product and customer names, amount limits,
 * available amount and supported banks.
 */
package com.lansavex.bramelin.mobile.client.bean.ishua;

import java.util.List;

public class CreditRzFirstData {
	public String code;
	public String msg;
	public String posType;
	public String expectProName;
	public String customerName;
	//警戒线 临界值
	public String amount0;
	//最小值
	public String amount1;
	//最大值
	public String amount2;
	//可用额度
	public String availableAmount;
	//支持的银行
	public List<String> supportBank;
}
