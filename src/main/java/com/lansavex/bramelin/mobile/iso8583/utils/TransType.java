package com.lansavex.bramelin.mobile.iso8583.utils;

/**
 * 交易类型定义
 * 
 */
public enum TransType {
	/**
	 * 签到
	 */
	SIGN_IN,
	/**
	 * 消费
	 */
	PURCHASE,
	/**
	 * 撤销
	 */
	PURCHASE_VOID,
	/**
	 * 结算
	 */
	SETTLE,
	/**
	 * 签名
	 */
	SIGNATURE,
	/**
	 * 余额查询
	 */
	BALANCE,
	/**
	 * 信用卡还款
	 */
	CREDIT_CARD_PAY,
	/**
	 * PK密钥查询
	 */
	IC_PK_PARAM_QUERY,
	/**
	 * PK密钥下载
	 */
	IC_PK_PARAM_DOWNLOAD,
	/**
	 * 参数下载完成
	 */
	IC_PK_PARAM_FINISH,
	/**
	 * 手机充值
	 */
	MOBILE_CHARGE,
	/*
	 * 身份识别
	 */
	ID_RECOGNIZE
}
