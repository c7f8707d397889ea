/*
 * Holds a nowStr value and two OrderTodayInfo summaries, each with todaySum, todayCount,
 * creditMonthLeft, creditDayLeft and an OrderList list. Every value, counts and amounts included,
 * is a string.
 */
package com.bramelin.okhttp.responseBean;

import java.io.Serializable;
import java.util.ArrayList;

public class queryOrdersDealerBan extends BaseResponseBean implements Serializable {

	private static final long serialVersionUID = 1L;
	public String nowStr;
	public OrderTodayInfo orderTodayInfo;
	/**
	 * Same type as orderTodayInfo, so both fields share one shape; each is null until assigned.
	 */
	public OrderTodayInfo orderTodayMoreInfo;

	public class OrderList implements Serializable{

		private static final long serialVersionUID = 1L;

		public String batchNo;
		public String cardNo;
		public String orderTime;
		public String signStatus;
		public String amount;
		public String orderStatus;
		public String traceNo;
		public String businessType;
		public String isIC;
		public String orderId;
		public String orderNo;
		public String realCardNo;
		public String icData;
	}
	
	public class OrderTodayInfo implements Serializable{

		private static final long serialVersionUID = 1L;
		public String todaySum;
		public String todayCount;
		public String creditMonthLeft;
		public String creditDayLeft;
		/**
		 * Starts empty, so a summary built without orders iterates over zero entries.
		 */
		public ArrayList<OrderList> orderList = new ArrayList<queryOrdersDealerBan.OrderList>();
	}


}
