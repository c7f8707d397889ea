/*
 * Gives each request transaction type a four-digit code string, looked up by enum constant.
 */
package com.bramelin.mobile.iso8583.utils;

import java.util.HashMap;

/**
 * 交易类型
 * 
 * 
 */
public class TransTypeMapping {
	/**
	 * 请求交易请求
	 */
	public static final HashMap<TransType, String> transTypesReq;

	static {

		// Codes repeat: five types share 0200 and three share 0800, so the map cannot be inverted.
		// ID_RECOGNIZE has no entry, and get returns null for it.
		transTypesReq = new HashMap<TransType, String>();
		transTypesReq.put(TransType.PURCHASE, "0200");
		transTypesReq.put(TransType.BALANCE, "0200");
		transTypesReq.put(TransType.SIGN_IN, "0800");
		transTypesReq.put(TransType.SIGNATURE, "0900");
		transTypesReq.put(TransType.SETTLE, "0500");
		transTypesReq.put(TransType.PURCHASE_VOID, "0200");
		transTypesReq.put(TransType.CREDIT_CARD_PAY, "0200");
		/* 参数下载 */
		transTypesReq.put(TransType.IC_PK_PARAM_QUERY, "0820");
		transTypesReq.put(TransType.IC_PK_PARAM_DOWNLOAD, "0800");
		transTypesReq.put(TransType.IC_PK_PARAM_FINISH, "0800");
		/** 手机充值 */
		transTypesReq.put(TransType.MOBILE_CHARGE, "0200");

	}
}
