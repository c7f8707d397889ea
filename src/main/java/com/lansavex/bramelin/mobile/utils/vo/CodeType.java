package com.lansavex.bramelin.mobile.utils.vo;

/**
 * Reordering these constants changes their ordinal() values.
 */
public enum CodeType {
	BALANCE, // 可用余额
	CCPB, // 信用卡还款
	NL, // 快速转账
	RCG, // 话费充值
	ST, // 快速结算
	TRANS, // 服务费转账
	LT, // 理财
	ORDER_STATUS
	;
}
