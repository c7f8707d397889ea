package com.bramelin.mobile.client.bean.lefut;

import java.util.ArrayList;

/**
 * @ClassName: SettleCardResult
 * @Description: 结算卡列表查询结果
 */
public class SettleCardResult {

	/**
	 * 结算卡列表
	 */
	public ArrayList<SettleCardVO> cardList;
}
