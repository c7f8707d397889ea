package com.bramelin.mobile.client.bean.lefut;

import java.util.ArrayList;

/**
 * @ClassName: TransOrderResult
 * @Description: 交易订单查询返回结果
 */
public class TransOrderResult {

	/**
	 *1 订单信息列表
	 */
	public ArrayList<TransOrderVO> orderList;
	
}
