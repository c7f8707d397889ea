package com.bramelin.mobile.client.bean.lefut;

/**
 * @ClassName: TransDetailResult
 * @Description: 交易详情查询结果
 */
public class TransDetailResult {

	/**
	 * 交易金额
	 */
	public String amount;
	/**
	 * 卡号
	 */
	public String pan;
	/**
	 * 交易时间
	 */
	public String createTime;
	/**
	 * 交易状态
	 */
	public String status;
	/**
	 * 商户编号
	 */
	public String customerNo;
	/**
	 * 交易类型
	 */
	public String transType;
	/**
	 * 发卡机构
	 */
	public String issuer;
	/**
	 * 终端号
	 */
	public String posCati;
	/**
	 * 批次号
	 */
	public String posBatch;
	/**
	 * 卡类型
	 */
	public String cardType;
	/**
	 * 参考号
	 */
	public String externalId;
	/**
	 * 商户订单号
	 */
	public String customerOrderCode;
	/**
	 * 凭证号
	 */
	public String posRequestId;
	/**
	 * 信用状态
	 */
	public String creditStatus;
	/**
	 * 是否有签名
	 */
	public String haveSignPic;
	/**
	 * 是否需要上传签名 FALSE不需要
	 */
	public String uploadSignPicType;
	/**
	 * 单笔交易手续费
	 */
	public String fee;
	/**
	 * 应答码
	 */
	public String responseCode;
	/**
	 * 应答描述
	 */
	public String responseMessage;
	/**
	 * 授权码
	 */
	public String authorizationCode;
}
