package com.bramelin.mobile.client.bean.lefut;

/**
 * @ClassName: TransOrderVO
 * @Description: 交易返回订信息列表
 */
public class TransOrderVO {

	/**
	 * 1序列号
	 */
	public String externalId;
	/**
	 * 1交易时间
	 */
	public String createTime;
	/**
	 * 1卡号
	 */
	public String pan;
	/**
	 * 1拓展编号
	 */
	public String customerNo;
	/**
	 * 1交易金额
	 */
	public String amount;
	/**
	 * 1机构
	 */
	public String issuer;
	/**
	 * 1交易错误提示
	 */
	public String status;
	/**
	 * 2订单Id
	 */
	public String orderId;
	
	/**
	 * 1是否有签名
	 */
	public boolean haveSignPic;

	
}
