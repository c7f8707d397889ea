package com.bramelin.mobile.client.bean.lefut;

import java.util.ArrayList;

/**
 * @ClassName: PayResult
 * @Description: 进帐列表查询返回结果
 */
public class PayResult {

	/**
	 *1 订单信息列表
	 */
	public ArrayList<PaymentVO> orderList;
	
}
