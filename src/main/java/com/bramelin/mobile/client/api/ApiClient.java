package com.bramelin.mobile.client.api;

import com.bramelin.mobile.A;
import com.bramelin.mobile.client.bean.lefut.SettleAccountBean;
import com.bramelin.mobile.client.bean.lefut.SettleAccountListBean;
import com.bramelin.mobile.client.bean.lefut.SettleBillBean;
import com.bramelin.mobile.core.net.ApiException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 结算相关应答的解析。应答带errCode时抛出ApiException（账单788，结算账户805，信息为errCode），
 * 不是JSON时抛出ApiException(A.SERVER_ERR, "E000")。
 */
public class ApiClient {

	/**
	 * 结算账单列表
	 */
	public static class SettleBillList {
		public List<SettleBillBean> list = new ArrayList<SettleBillBean>();
	}

	public static SettleBillList parseSettleBills(String msg) throws ApiException {
		SettleBillList result = new SettleBillList();
		try {
			JSONArray array = checkMsg(msg, 788).getJSONArray("settleList");
			for (int i = 0; i < array.length(); i++) {
				SettleBillBean bill = new SettleBillBean();
				bill.settleId = array.getJSONObject(i).getString("settleId");
				result.list.add(bill);
			}
		} catch (JSONException e) {
			throw new ApiException(A.SERVER_ERR, "E000");
		}
		return result;
	}

	public static SettleAccountListBean parseSettleAccounts(String msg) throws ApiException {
		SettleAccountListBean result = new SettleAccountListBean();
		result.accounts = new ArrayList<SettleAccountBean>();
		try {
			JSONArray array = checkMsg(msg, 805).getJSONArray("settleAccountList");
			for (int i = 0; i < array.length(); i++) {
				result.accounts.add(new SettleAccountBean());
			}
		} catch (JSONException e) {
			throw new ApiException(A.SERVER_ERR, "E000");
		}
		return result;
	}

	private static JSONObject checkMsg(String msg, int errCode) throws ApiException, JSONException {
		JSONObject obj;
		try {
			obj = new JSONObject(msg);
		} catch (JSONException e) {
			throw new ApiException(A.SERVER_ERR, "E000");
		}
		if (obj.has("errCode")) {
			throw new ApiException(errCode, obj.getString("errCode"));
		}
		return obj;
	}
}
