package com.bramelin.mobile.client.bean.lefut;

import java.util.ArrayList;

/**
 * @ClassName: MainScreenResult
 * @Description: 主界面返回数据结果对象
 * 
 */
public class MainScreenResult {

	/**
	 * 姓名
	 */
	public String customerNo;
	/**
	 * 1 客户公司商户名
	 */
	public String customerShortName;
	/**
	 * 1.交易总金额
	 */
	public String totalAmount;
	/**
	 * 2交易金额
	 */
	public String transAmount;
	/**
	 * 2交易笔数
	 */
	public String transNum;
	
	/**
	 * 2预留域订单列表
	 */
	public ArrayList<TransOrderVO> orderList;
	
	/**
	 * 1预估金额
	 */
	public String orderAmount;
	/**
	 * 1预估手续费
	 */
	public String lsyFeeAmount;
	/**
	 * 1预估未结算金额
	 */
	public String unsettledAmount;
	/**
	 * 1创建时间
	 */
	public String createTime;
	/**
	 * 1状态码
	 */
	public String status;
	
	/**
	 * 1结算日期
	 */
	public String settleDate;
	/**
	 * 1结算信息
	 */
	public String settleInfo;
	
}
