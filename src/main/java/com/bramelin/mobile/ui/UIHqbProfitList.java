/*
 * Shows a paged list of profit entries in a pull-to-refresh list. Listener callbacks call
 * loadLvData, which fetches one page on a background thread and posts the outcome to a main-thread
 * Handler. That handler merges the page into orderList through handleLvData, updates the list
 * footer and redraws the adapter. The isSending flag lets only one fetch run at a time, and only
 * the handler clears it. Paging uses the last entry's incomeDate as the start date of the next
 * request.
 */
package com.bramelin.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.bramelin.mobile.A;
import com.bramelin.mobile.AppConfig;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.R;
import com.bramelin.mobile.adptr.HqbProfitListAdapter;
import com.bramelin.mobile.client.bean.lefut.HqbProfitVO;
import com.bramelin.mobile.client.message.LefuTMsgParser;
import com.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.bramelin.mobile.widget.AutoRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UIHqbProfitList extends Fragment implements
		AutoRefreshListView.IAutoListListener{

	/**
	 * Backing data for the adapter; entries are told apart by incomeDate when pages are merged.
	 */
	private List<HqbProfitVO> orderList = new ArrayList<HqbProfitVO>();
	private HqbProfitListAdapter profityAdapter;
	private Activity activity;
	/**
	 * Set before a fetch thread starts and cleared by the handler, so a request made while one is
	 * pending is dropped rather than queued.
	 */
	private boolean isSending = false;
	private Handler listDataHandler;
	private AutoRefreshListView lvhisOrders;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.hqb_fragment_history, null);
	    return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		activity = getActivity();
		initListViews();
	}
	private void initListViews(){
		profityAdapter = new HqbProfitListAdapter(this, orderList,
				R.layout.hqb_frg_history_item);
		lvhisOrders = (AutoRefreshListView) getView()
				.findViewById(R.id.huoqibao_history_listview);
		lvhisOrders.setAdapter(profityAdapter);
		lvhisOrders.enablePullLoad(true);
		lvhisOrders.setAutoListListener(this);
		// The list's page size of 10 matches the length parameter that fetchOrdersData sends.
		lvhisOrders.setPageSize(10);
		listDataHandler = getLvHandler(lvhisOrders, profityAdapter, 10);
		// A refresh starts only when no entries are loaded yet.
		if (orderList.isEmpty()) {
			lvhisOrders.startRefresh(false);
		}
	}
	private void loadLvData(final String indexId, final Handler handler,
			final int action) {
		if (!isSending) {
			isSending = true;
			new Thread() {
				public void run() {
					// A.LISTVIEW_ACTION_INIT, A.LISTVIEW_ACTION_REFRESH and A.LISTVIEW_ACTION_SCROLL are
					// the only actions that post a message back.
					if (action == A.LISTVIEW_ACTION_REFRESH
							|| action == A.LISTVIEW_ACTION_SCROLL
							|| action == A.LISTVIEW_ACTION_INIT) {
						try {
							// fetchOrdersData runs on this worker thread; the action travels as
							// arg1 so the handler knows how to merge the page.
							UIHelper.sendMsgToHandler(handler, A.HQB_PROFIT_LIST_SUCCESS,
									action, fetchOrdersData(indexId));
						} catch (WSError e) {
							UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, action, e);
						} catch (Exception e) {
							LefuLogger.e("final err,", e);
							UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, action,
									new WSError(A.FINAL_ERR));
						}
					}
				}
			}.start();
		}
	}
	private Handler getLvHandler(final AutoRefreshListView lv,
			final BaseAdapter adapter, final int pageSize) {
		return new Handler() {
			public void handleMessage(Message msg) {
				isSending = false;
				if (msg.what == A.HQB_PROFIT_LIST_SUCCESS) {
					int newDataSum = handleLvData(msg.obj, msg.arg1);
					// The value passed is the number of entries fetched, not the number appended;
					// errors pass -1.
					lvhisOrders.setResultSize(newDataSum);
					lv.stopLoadMore(activity.getString(R.string.ptr_last_update_time)
							+ new Date().toLocaleString());
				} else if (msg.what == A.HANDLE_ERR) {
					lvhisOrders.setResultSize(-1);
					WSError err = (WSError) msg.obj;
					if (err.getErrCode() == 1042) {// 需要登录
						UIHelper.commErrProcess(activity, err);
					} else if (!Tools.showCommonErr(activity, err)) {
						Tools.showToast(activity, err.getMessage());
					}
				}
				// These run for every message, success or error, so the refresh indicator stops
				// once any reply arrives.
				lv.stopRefresh();
				adapter.notifyDataSetChanged();
			}
		};
	}
	/**
	 * Returns how many entries the server sent. INIT and REFRESH replace the contents, and an
	 * unknown action ignores the page. Example: with existing dates d1,d2 and a scroll page d2,d3,
	 * d3 is appended and 2 is returned; an empty page changes nothing and returns 0.
	 */
	private int handleLvData(Object obj, int actionType) {
		List<HqbProfitVO> newOrders = (List<HqbProfitVO>) obj;
		int sum = 0;
		if (!newOrders.isEmpty()) {
			sum = newOrders.size();
			switch (actionType) {
			case A.LISTVIEW_ACTION_INIT:
				orderList.clear();
				orderList.addAll(newOrders);
				return sum;
			case A.LISTVIEW_ACTION_REFRESH:
				orderList.clear();
				orderList.addAll(newOrders);
				break;
			case A.LISTVIEW_ACTION_SCROLL:
				break;
			default:
				return sum;
			}
			if (orderList.size() > 0) {
				for (HqbProfitVO o : newOrders) {
					boolean exist = false;
					for (HqbProfitVO _o : orderList) {
						if (_o.incomeDate.equals(o.incomeDate)) {
							exist = true;
							break;
						}
					}
					if (!exist) {
						orderList.add(o);
					}
				}
			} else {
				// With nothing loaded yet, the fetched list object itself becomes the backing
				// list.
				orderList = newOrders;
			}
		}
		return sum;
	}
	@Override
	public void onRefresh() {
		loadLvData("-1", listDataHandler,
				A.LISTVIEW_ACTION_REFRESH);
	}

	@Override
	public void onLoadMore() {
		// An empty list gives no date to page from, so no request is made.
		if (orderList.size() > 0) {
			HqbProfitVO oi = orderList.get(orderList.size() - 1);
			String lastOrderId = oi.incomeDate; // 以日期为标识查找分页数据
			loadLvData(lastOrderId, listDataHandler,
					A.LISTVIEW_ACTION_SCROLL);
		}
	}
	private List<HqbProfitVO> fetchOrdersData(String lastOrderId)
			throws WSError {
		if (!Tools.isNetAvail(activity)) {
			throw new WSError(A.NET_UNAVAILABLE);
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("customerNo", AppContext.getCustomerNo());
		params.put("length", String.valueOf(10));
		params.put("productCode", AppConfig.productCode);
		// The "-1" sentinel from onRefresh omits startDate, asking for the first page.
		if (!"-1".equals(lastOrderId)) {
			params.put("startDate", lastOrderId);
		}
		String rev = Caller.doPost1(params, AppContext.getLtLoginKey(),"https://app.example/customerapp/fund/userprofitlist");
		return LefuTMsgParser.praseHqbProfitListResult(rev).orderList;

	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		listDataHandler = null;
	}
	
}
