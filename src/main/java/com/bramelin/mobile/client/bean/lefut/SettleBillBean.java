package com.bramelin.mobile.client.bean.lefut;

/**
 * @ClassName: SettleBillBean
 * @Description: 结算账单
 */
public class SettleBillBean {

	/**
	 * 结算Id
	 */
	public String settleId;
}
