package com.bramelin.mobile.client.bean.lefut;

import java.io.Serializable;

/**
 * @ClassName: HqbMainScreenResult
 * @Description: 华钱包主界面返回结果
 */
public class HqbMainScreenResult implements Serializable {
	
	/**
	 * 序列号
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 1错误码
	 */
	public String errCode;
	/**
	 * 1错误描述
	 */
	public String errMsg;
	/**
	 * 1 账户总资产
	 */
	public String totalAmount;
	/**
	 * 1转入余额
	 */
	public String transitBalance;
	/**
	 * 1昨日收益
	 */
	public String yestodayInterest;
	/**
	 * 1下期昨日收益发放时间
	 */
	public String earningsTime;
	
	/**
	 * 2 昨日万份收益
	 */
	public String tenThousandToday;
	/**
	 * 2 近七日总收益
	 */
	public String totalInterest;
	/**
	 * 1 是否开启自动转入（注：0-关闭，1-开启）
	 */
	public String autoStatus;
	/**
	 * 1 2 理财入口开关（注：1-开启  0 关闭 2-存管开启）
	 */
	public String depositStatus;
	/**
	 * 1- 投资本金
	 */
	public String investAmount;
	/**
	 * 1本月收益
	 */
	public String incomeThisMonth;
	/**
	 * 1本周收益
	 */
	public String incomeThisWeek;
	
	
}
