/*
 * Converts JSON text taken from responses into response and list beans. Each method builds its
 * result object first, then fills it from a fresh JSONObject or JSONArray. On a JSONException the
 * stack trace is printed and whatever was filled so far is returned. The login parser is the
 * exception: it returns null instead. No state is shared between calls; every method is static and
 * works only on its argument.
 */
package com.lansavex.bramelin.mobile.client.message;

import com.lansavex.bramelin.mobile.client.bean.ishua.CreditCardBean;
import com.lansavex.bramelin.mobile.client.bean.ishua.MRHistoryBean;
import com.lansavex.bramelin.mobile.client.bean.ishua.Order;
import com.lansavex.bramelin.mobile.client.bean.ishua.OrderListBean;
import com.lansavex.bramelin.mobile.client.bean.ishua.OrderSettleListBean;
import com.lansavex.bramelin.mobile.client.bean.ishua.RepayHistoryBean;
import com.lansavex.bramelin.mobile.client.bean.ishua.StateInfo;
import com.lansavex.bramelin.mobile.client.bean.ishua.SubBankInfo;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseLefuTongLoginBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonParser {
    
    /**
     * cn:客户号
     * oc:操作员
     * ilk:loginKey
     * llk:乐富通loginKey
     * mk:macKey
     * @param field4
     * @return
     */
    public static ResponseLefuTongLoginBean getLefuTongLogin(String field4){
    	// Every key is read with getString, so one missing key aborts the whole parse and the
    	// caller gets null, not a partly filled bean.
    	ResponseLefuTongLoginBean responseLefuTongLoginBean = new ResponseLefuTongLoginBean();
        try {
			JSONObject jsObj = new JSONObject(field4);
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
     * 查看充值历史
     * @param field4
     * @return
     */
    public static List<MRHistoryBean> getMRHistoryList(String field4){
    	// Returned even when parsing fails part way. It then holds only the entries read before
    	// the failing element; for unparsable input it is empty.
    	List<MRHistoryBean> mRHistoryBeans = new ArrayList<MRHistoryBean>();
        try {
        	JSONArray topObj = new JSONArray(field4);
        	for (int i = 0; i < topObj.length(); i++) {
				JSONObject jobj = (JSONObject) topObj.opt(i);
				MRHistoryBean bean = new MRHistoryBean();
				// Each array element must be an object with all four keys. A missing key ends the
				// loop and drops that element and all later ones.
				bean.chargeStatus = jobj.getString("chargeStatus");
				bean.phoneNo = jobj.getString("phoneNo");
				bean.createTime = jobj.getString("createTime");
				bean.rechargeAmount = jobj.getString("rechargeAmount");
				mRHistoryBeans.add(bean);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
        return mRHistoryBeans;
    }
    
    /**
     * Expects an array of two-element arrays, each holding a code and then a name, and hands the
     * resulting map to SubBankInfo.input.
     */
    public static SubBankInfo getSubBank(String jsonStr){
    	SubBankInfo subBankInfo = new SubBankInfo();
		HashMap<String,String> subBankCodeNameMap = new HashMap<String,String>();
        try {
			JSONArray topObj = new JSONArray(jsonStr);
			for (int i = 0; i < topObj.length(); i++) {
				JSONArray subArray = (JSONArray) topObj.opt(i);
				// optString gives an empty string for a missing position instead of throwing. A
				// repeated code keeps the name from its last occurrence; for example,
				// [["01","A"],["01","B"]] maps "01" to "B".
				subBankCodeNameMap.put(subArray.optString(0), subArray.optString(1));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
        // Runs even after a parse error, so SubBankInfo always receives a map, possibly empty or
        // partial.
        subBankInfo.input(subBankCodeNameMap);
    	return subBankInfo;
    }
    
    /**
     * Builds a code-to-name map from an array of objects with "code" and "name" keys. The map is
     * assigned directly to the StateInfo field after construction.
     */
    public static StateInfo getStateList(String jsonStr) {
    	StateInfo stateInfo = new StateInfo(null);
    	HashMap<String,String> stateCodeNameMap = new HashMap<String, String>();
        try {
			JSONArray topObj = new JSONArray(jsonStr);
			for (int i = 0; i < topObj.length(); i++) {
				// Each element is fetched twice with opt(i), once for the code and once for the
				// name. A repeated code keeps the last name read.
				stateCodeNameMap.put(((JSONObject) topObj.opt(i)).getString("code"), ((JSONObject) topObj.opt(i)).getString("name"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
        stateInfo.stateCodeNameMap = stateCodeNameMap;
    	return stateInfo;
    }
    
    /**
     * Reads the day's summary figures and the full order list, with ten fields per order.
     */
    public static OrderListBean getOrderList(String jsonStr) {
    	OrderListBean orderListBean = new OrderListBean();
    	List<Order> orders = new ArrayList<Order>();
    	try {
			JSONObject topObject = new JSONObject(jsonStr);
			// The summary strings are set one by one, so a failure on a later key leaves the
			// earlier ones already set.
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
				orders.add(order);
			}
			// Assigned only after every order parses. If any order fails, this method leaves
			// orderList unset.
			orderListBean.orderList = orders;
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return orderListBean;
    }
    
    /**
     * Like getOrderList, but reads the waiting-settlement totals and only five fields per order.
     * The key "watiSettleSum" must match the server's spelling exactly.
     */
    public static OrderSettleListBean getOrderSettleList(String jsonStr) {
    	OrderSettleListBean orderSettleListBean = new OrderSettleListBean();
    	List<Order> orders = new ArrayList<Order>();
    	try {
			JSONObject topObject = new JSONObject(jsonStr);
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
				orders.add(order);
			}
			// Set only when the whole order array parses.
			orderSettleListBean.orderList = orders;
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return orderSettleListBean;
    }
    
    /**
     * Reads just the "orderList" array of a paging response and ignores any summary fields. Each
     * order gets the ten fields that getOrderList reads.
     */
    public static List<Order> getOrderMoreList(String jsonStr) {
    	List<Order> orders = new ArrayList<Order>();
    	try {
			JSONObject topObject = new JSONObject(jsonStr);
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
				orders.add(order);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return orders;
    }
    
    public static List<CreditCardBean> getCreditCardBeanList(String field4){
    	// Each element contributes its bankName and cardNo. Elements after the first failing one
    	// are dropped.
    	List<CreditCardBean> creditCardBeanList = new ArrayList<CreditCardBean>();
        try {
        	JSONArray jsonArray = new JSONArray(field4);
        	JSONObject jsonObject;
        	for(int i=0;i<jsonArray.length();i++){
        		jsonObject = (JSONObject) jsonArray.opt(i);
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
     * Collects createTime, payBackAmount and status from each element of a top-level array.
     */
    public static List<RepayHistoryBean> getRepayHistoryList(String field4){
    	List<RepayHistoryBean> creditCardBeanList = new ArrayList<RepayHistoryBean>();
        try {
        	JSONArray jsonArray = new JSONArray(field4);
        	JSONObject jsonObject;
        	for(int i=0;i<jsonArray.length();i++){
        		jsonObject = (JSONObject) jsonArray.opt(i);
        		RepayHistoryBean repayHistoryBean = new RepayHistoryBean();
        		repayHistoryBean.createTime = jsonObject.getString("createTime");
        		repayHistoryBean.payBackAmount = jsonObject.getString("payBackAmount");
        		repayHistoryBean.status = jsonObject.getString("status");
        		creditCardBeanList.add(repayHistoryBean);
        	}
		} catch (JSONException e) {
			e.printStackTrace();
		}
        return creditCardBeanList;
    }
    
}
