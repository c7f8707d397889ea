/*
 * Turns JSON response text into beans and lists using org.json. Every method builds its result as
 * it goes and catches JSONException. getLefuTongLogin returns null on such an error. The other
 * methods return what they had filled in before the error, often an empty list or a bean with some
 * fields still unset. Errors of other types, such as a failed cast of an array element, are not
 * caught.
 */
package com.bramelin.mobile.client.message;

import com.lansavex.bramelin.mobile.client.bean.ishua.CreditCardBean;
import com.lansavex.bramelin.mobile.client.bean.ishua.MRHistoryBean;
import com.lansavex.bramelin.mobile.client.bean.ishua.Order;
import com.lansavex.bramelin.mobile.client.bean.ishua.OrderListBean;
import com.lansavex.bramelin.mobile.client.bean.ishua.OrderSettleListBean;
import com.lansavex.bramelin.mobile.client.bean.ishua.RepayHistoryBean;
import com.bramelin.mobile.client.bean.ishua.StateInfo;
import com.bramelin.mobile.client.bean.ishua.SubBankInfo;
import com.bramelin.mobile.client.bean.response.ResponseLefuTongLoginBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonParser {


	/**
	 * Reads five required short keys from one object. A missing key or bad JSON makes the method
	 * return null rather than a partly filled bean.
	 */
	public static ResponseLefuTongLoginBean getLefuTongLogin(String data) {
		ResponseLefuTongLoginBean responseLefuTongLoginBean = new ResponseLefuTongLoginBean();
		try {
			JSONObject jsObj = new JSONObject(data);
			responseLefuTongLoginBean.customerNo = jsObj.getString("cn");
			responseLefuTongLoginBean.operatorCode = jsObj.getString("oc");
			responseLefuTongLoginBean.loginKey = jsObj.getString("ilk");
			responseLefuTongLoginBean.lefuTongLoginKey = jsObj.getString("llk");
			responseLefuTongLoginBean.macKey = jsObj.getString("mk");

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		
		return responseLefuTongLoginBean;
	}
	
	/**
	 * Expects a top-level array of objects. If element 3 is missing a key, elements 0 to 2 are
	 * still returned.
	 */
	public static List<MRHistoryBean> getMRHistoryList(String data){
		List<MRHistoryBean> list = new ArrayList<MRHistoryBean>();
		try {
			JSONArray topObj = new JSONArray(data);
			for(int i = 0; i< topObj.length(); i++) {
				JSONObject jobj = (JSONObject)topObj.opt(i);
				MRHistoryBean bean = new MRHistoryBean();
				bean.chargeStatus= jobj.getString("chargeStatus");
				bean.phoneNo= jobj.getString("phoneNo");
				bean.createTime= jobj.getString("createTime");
				bean.rechargeAmount= jobj.getString("rechargeAmount");
				list.add(bean);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * Each element must itself be an array of the form [code, name]. optString gives an empty
	 * string for a missing position, and a repeated code keeps the last name. input runs even
	 * after a parse error, with whatever pairs were collected.
	 */
	public static SubBankInfo getSubBank(String data) {
		SubBankInfo subBankInfo = new SubBankInfo();
		HashMap<String, String> subBankCodeNameMap = new HashMap<String, String>();
		try {
			JSONArray topObj = new JSONArray(data);
			for(int i = 0; i< topObj.length(); i++) {
				JSONArray subArray = (JSONArray)topObj.opt(i);
				subBankCodeNameMap.put(subArray.optString(0), subArray.optString(1));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		subBankInfo.input(subBankCodeNameMap);
		return subBankInfo;
	}
	
	/**
	 * Expects an array of {code, name} objects. The map is assigned even after a parse error, so
	 * it can hold only the leading entries.
	 */
	public static StateInfo getStateList(String data) {
		StateInfo stateInfo = new StateInfo(null);
		HashMap<String, String> stateCodeNameMap = new HashMap<String, String>();
		try {
			JSONArray topObj = new JSONArray(data);
			for(int i = 0; i< topObj.length(); i++) {
				stateCodeNameMap.put(((JSONObject)topObj.opt(i)).getString("code"), ((JSONObject)topObj.opt(i)).getString("name"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		stateInfo.stateCodeNameMap = stateCodeNameMap;
		return stateInfo;
	}
	
	
	/**
	 * Reads the four summary fields first, then the orders. orderList is assigned only after every
	 * order has parsed, so one bad order leaves that field unset while the summary fields stay
	 * filled.
	 */
	public static OrderListBean getOrderList(String data) {
		
		OrderListBean orderListBean = new OrderListBean();
		List<Order> list = new ArrayList<Order>();
		try {
			JSONObject topObject = new JSONObject(data);
			orderListBean.todayCount = topObject.getString("todayCount");
			orderListBean.todaySum = topObject.getString("todaySum");
			orderListBean.creditDayLeft = topObject.getString("creditDayLeft");
			orderListBean.creditMonthLeft = topObject.getString("creditMonthLeft");

			JSONArray childObject = topObject.getJSONArray("orderList");

			for (int i = 0; i < childObject.length(); i++) {
				JSONObject orderObj = (JSONObject) childObject.opt(i);
				Order order = new Order();
				order.cardNo = orderObj.getString("cardNo");
				order.orderId = orderObj.getString("orderId");
				order.amount = orderObj.getString("amount");
				order.orderNo = orderObj.getString("orderNo");
				order.orderTime = orderObj.getString("orderTime");
				order.orderStatus = orderObj.getString("orderStatus");
				order.batchNo = orderObj.getString("batchNo");
				order.traceNo = orderObj.getString("traceNo");
				order.realCardNo = orderObj.getString("realCardNo");
				order.signStatus = orderObj.getString("signStatus");
				list.add(order);
			}
			
			orderListBean.orderList = list;
			

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return orderListBean;
	}
	
	
	/**
	 * Same shape as getOrderList, with two summary fields and five fields per order. The JSON key
	 * watiSettleSum is spelled as the server sends it.
	 */
	public static OrderSettleListBean getOrderSettleList(String data) {
		
		OrderSettleListBean orderSettleListBean = new OrderSettleListBean();
		List<Order> list = new ArrayList<Order>();
		try {
			JSONObject topObject = new JSONObject(data);
			orderSettleListBean.waitSettleCount = topObject.getString("waitSettleCount");
			orderSettleListBean.watiSettleSum = topObject.getString("watiSettleSum");
			
			JSONArray childObject = topObject.getJSONArray("orderList");

			for (int i = 0; i < childObject.length(); i++) {
				JSONObject orderObj = (JSONObject) childObject.opt(i);
				Order order = new Order();
				order.cardNo = orderObj.getString("cardNo");
				order.amount = orderObj.getString("amount");
				order.orderNo = orderObj.getString("orderNo");
				order.orderTime = orderObj.getString("orderTime");
				order.orderStatus = orderObj.getString("orderStatus");
				list.add(order);
			}
			
			orderSettleListBean.orderList = list;
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return orderSettleListBean;
	}
	
	
	/**
	 * Reads the same ten order fields as getOrderList but ignores the summary. Orders parsed
	 * before an error are kept.
	 */
	public static List<Order> getOrderMoreList(String data) {
		List<Order> list = new ArrayList<Order>();
		try {
			JSONObject topObject = new JSONObject(data);
			JSONArray childObject = topObject.getJSONArray("orderList");
			for (int i = 0; i < childObject.length(); i++) {
				JSONObject orderObj = (JSONObject) childObject.opt(i);
				Order order = new Order();
				order.orderId = orderObj.getString("orderId");
				order.cardNo = orderObj.getString("cardNo");
				order.amount = orderObj.getString("amount");
				order.orderNo = orderObj.getString("orderNo");
				order.orderTime = orderObj.getString("orderTime");
				order.orderStatus = orderObj.getString("orderStatus");
				order.batchNo = orderObj.getString("batchNo");
				order.traceNo = orderObj.getString("traceNo");
				order.realCardNo = orderObj.getString("realCardNo");
				order.signStatus = orderObj.getString("signStatus");
				list.add(order);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * Expects an array of {bankName, cardNo} objects. An error keeps the cards parsed before it.
	 */
	public static List<CreditCardBean> getCreditCardBeanList(String data) {
		List<CreditCardBean> creditCardBeanList = new ArrayList<CreditCardBean>();
		try {
			JSONArray jsonArray =  new JSONArray(data);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
				CreditCardBean creditCardBean = new CreditCardBean();
				creditCardBean.bankName = jsonObject.getString("bankName");
				creditCardBean.cardNo = jsonObject.getString("cardNo");
				creditCardBeanList.add(creditCardBean);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return creditCardBeanList;
	}
	
	/**
	 * Expects an array of objects with createTime, payBackAmount and status. A failure keeps the
	 * entries already added.
	 */
	public static List<RepayHistoryBean> getRepayHistoryList(String data) {
		List<RepayHistoryBean> repayHistoryList = new ArrayList<RepayHistoryBean>();
		try {
			JSONArray jsonArray =  new JSONArray(data);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
				RepayHistoryBean repayHistoryBean = new RepayHistoryBean();
				repayHistoryBean.createTime = jsonObject.getString("createTime");
				repayHistoryBean.payBackAmount = jsonObject.getString("payBackAmount");
				repayHistoryBean.status = jsonObject.getString("status");
				repayHistoryList.add(repayHistoryBean);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return repayHistoryList;
	}
}
