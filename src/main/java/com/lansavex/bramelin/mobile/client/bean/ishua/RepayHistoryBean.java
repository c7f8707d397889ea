/*
 * Serializable record of one repayment: amount, creation time and status code.
 */
package com.lansavex.bramelin.mobile.client.bean.ishua;

import java.io.Serializable;

public class RepayHistoryBean implements Serializable {
	public String payBackAmount;
	public String createTime;
	//1：成功2,失败,0:代收中
	public String status;
}
