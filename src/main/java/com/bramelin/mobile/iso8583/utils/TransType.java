package com.bramelin.mobile.iso8583.utils;

/**
 * 交易类型
 * 
 * 
 */
public enum TransType {
	/* 签到 */
	SIGN_IN,
	/* 消费 */
	PURCHASE,
	/* 消费撤销 */
	PURCHASE_VOID,
	/* 结算 */
	SETTLE,
	/* 签名 */
	SIGNATURE,
	/* 查询余额 */
	BALANCE,
	/* 还款 */
	CREDIT_CARD_PAY,
	/* IC参数查询 */
	IC_PK_PARAM_QUERY,
	/* IC公钥参数下载 */
	IC_PK_PARAM_DOWNLOAD,
	/* IC卡参数结束 */
	IC_PK_PARAM_FINISH,
	/* 手机充值 */
	MOBILE_CHARGE,
	/* 身份证识别 */
	ID_RECOGNIZE,
}
