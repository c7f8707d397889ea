package com.dornenex.pos;

/**
 * 刷卡交易或检测刷卡，相关联的卡类
 */
public enum CardType {

	/**
	 * 磁卡
	 */
	MAGNETIC_CARD,
	/**
	 * IC卡
	 */
	IC_CARD;
}
