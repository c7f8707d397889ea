/*
 * Shows the customer's roll-out orders in a pull-to-refresh list that loads ten rows per page.
 * Refresh asks for the first page, and load-more sends the last row's orderCode as a cursor.
 * loadLvData fetches on a worker thread and posts either the rows or a WSError to the Handler
 * built by getLvHandler. On the main thread that Handler merges the rows into orderList through
 * handleLvData, clears isSending, stops the list's spinners and redraws the adapter. Only one
 * request runs at a time: calls made while isSending is set are dropped, not queued.
 */
package com.lansavex.bramelin.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.adptr.HqbRollOutListAdapter;
import com.bramelin.mobile.client.bean.lefut.HqbRollOutVO;
import com.lansavex.bramelin.mobile.client.message.LefuTMsgParser;
import com.lansavex.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.widget.AutoRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UIHqbRolloutList extends Fragment implements AutoRefreshListView.IAutoListListener{
	
	private Activity activity;
	private AutoRefreshListView lvDepositOrders;                             //存款记录
	/**
	 * The adapter is built over this list in initListViews, so rows merged here appear after
	 * notifyDataSetChanged.
	 */
	private List<HqbRollOutVO> orderList = new ArrayList<HqbRollOutVO>();    //存款记录数据集合
	private HqbRollOutListAdapter rolloutAdapter;
	
	private Handler listDataHandler;  // listview更新数据   
	
	/**
	 * Set by loadLvData and cleared by the Handler on every reply, success or error; while it is
	 * set, further refresh or load-more calls do nothing.
	 */
	private boolean isSending = false;   //判断是否在发送请求
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		return inflater.inflate(R.layout.me_hqb_fragment_rollout, null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		activity = getActivity();
		// Needs getView(), which returns the inflated layout only after onCreateView has run.
		initListViews();
	}
	
	//初始化listview
	private void initListViews(){
		rolloutAdapter = new HqbRollOutListAdapter(activity, orderList, R.layout.me_hqb_frg_rollout_listitem);
		lvDepositOrders =  (AutoRefreshListView)getView().findViewById(R.id.huoqibao_rollout_listview);
		lvDepositOrders.setAdapter(rolloutAdapter);
		lvDepositOrders.enablePullLoad(true);
		lvDepositOrders.setAutoListListener(this);
		// 10 matches the "length" parameter sent in fetchOrdersData and the pageSize given to
		// getLvHandler.
		lvDepositOrders.setPageSize(10);
		listDataHandler = getLvHandler(lvDepositOrders,rolloutAdapter, 10);
		// Starts the first load only when no rows are held yet.
		if(orderList.isEmpty()){
			lvDepositOrders.startRefresh(false);
		}
	}
	
	//加载listview 数据
	private void loadLvData(final String indexId, final Handler handler,final int action){
		if (!isSending) {
			isSending = true;
			new Thread() { 
				@Override
				public void run() {
					if (action == MeA.LISTVIEW_ACTION_REFRESH 
							|| action == MeA.LISTVIEW_ACTION_SCROLL
							|| action == MeA.LISTVIEW_ACTION_INIT) {
						try {
							// indexId "-1" fetches the first page; any other value is sent as the
							// sellOrderCode cursor.
							List<HqbRollOutVO> depositOrders = fetchOrdersData(indexId);   //联网获取数据
							UIHelper.sendMsgToHandler(handler,
											1033,
											action,depositOrders);
						} catch (WSError e) {
							UIHelper.sendMsgToHandler(handler,MeA.HANDLE_ERR,action, e);
						} catch (Exception e) {
							MeA.e("final err,",e);
							// Failures other than WSError are wrapped as a WSError, so the handler
							// can always cast the HANDLE_ERR payload.
							UIHelper.sendMsgToHandler(handler,MeA.HANDLE_ERR,action,new WSError(MeA.FINAL_ERR));
						}
					}
				}
			}.start();
		}
	}
	
	//listview 处理程序
	private Handler getLvHandler(final AutoRefreshListView lv, 
			final BaseAdapter adapter, final int pageSize) {
		return new Handler() {
			public void handleMessage(Message msg) {
				isSending = false;
				if (msg.what == 1033) {
					int newDataSum = handleLvData(msg.obj,msg.arg1);
					// newDataSum counts the page as received, before duplicates are dropped: a
					// 10-row page with 3 rows already shown still reports 10, and an error reports
					// -1.
					lvDepositOrders.setResultSize(newDataSum);
					lv.stopLoadMore(activity.getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
				}else if (msg.what == MeA.HANDLE_ERR) {
					lvDepositOrders.setResultSize(-1);
					WSError err = (WSError) msg.obj;
					// Code 786 goes to UIHelper.commErrProcess; any other error tries
					// MeTools.showCommonErr and falls back to a toast of the message when that
					// returns false.
					if(err.getErrCode() == 786){
						UIHelper.commErrProcess(activity, err);
					}else{
						if (!MeTools.showCommonErr(activity, err)) {
							MeTools.showToast(activity, err.getMessage());
						}
					}
				}
				// Runs after both success and error, so the list's refresh indicator stops in
				// either case.
				lv.stopRefresh();    // 下拉刷新
				adapter.notifyDataSetChanged();
			}
		};
	}
	
	/**
	 * Merges a fetched page into orderList by orderCode and returns the page size. Example: rows
	 * A, B, C are shown and a load-more returns C, D; C matches an existing orderCode and is
	 * skipped, D is appended, and 2 is returned.
	 */
	private int handleLvData(Object obj, final int actiontype){
		List<HqbRollOutVO> newOrderList = (List<HqbRollOutVO>)obj;
		boolean existTheOrder;
		int sum = 0;
		// An empty page reports 0; it clears the rows on refresh and leaves them on load-more.
		if (actiontype == MeA.LISTVIEW_ACTION_INIT || actiontype == MeA.LISTVIEW_ACTION_REFRESH) {
			orderList.clear();
		}
		if (!newOrderList.isEmpty()) {
			sum = newOrderList.size();
			switch (actiontype) {
			case MeA.LISTVIEW_ACTION_INIT:
				orderList.addAll(newOrderList);
				break;
			case MeA.LISTVIEW_ACTION_REFRESH:
				orderList.addAll(newOrderList);
			// MeA.LISTVIEW_ACTION_REFRESH falls through here after refilling; every new order then
			// matches itself, so nothing is added twice.
			case MeA.LISTVIEW_ACTION_SCROLL:
				// Each new order is compared against every held row, so a page of m orders costs m
				// times the list length in comparisons.
				if (orderList.size() > 0) {
					for (HqbRollOutVO newOrder : newOrderList) {
						existTheOrder = false;
						for (HqbRollOutVO order: orderList) {
							if (order.orderCode.equals(newOrder.orderCode)) {
								existTheOrder = true;
								break;
							}
						}
						if (!existTheOrder) {
							orderList.add(newOrder);
						}
					}
				} else {
					orderList = newOrderList;
				}
				break;
			}
		}
		return sum;
	}

	// 刷新
	@Override
	public void onRefresh() {
		loadLvData("-1", listDataHandler,MeA.LISTVIEW_ACTION_REFRESH);
	}

	// 加载更多
	@Override
	public void onLoadMore() {
		if(orderList.size()>0){
			// The last row's orderCode becomes the cursor for the next page; with no rows,
			// load-more does nothing.
			String lastOrderId = orderList.get(orderList.size() - 1).orderCode;    //returns the last order id.
			loadLvData(lastOrderId, listDataHandler, MeA.LISTVIEW_ACTION_SCROLL);
		}
	}
	
	////联网获取数据
	private List<HqbRollOutVO> fetchOrdersData(final String lastOrderId) throws WSError{
		
		// Thrown WSErrors are caught in loadLvData and reach the Handler as MeA.HANDLE_ERR.
		if (!MeTools.isNetAvail(getActivity())) {
			throw new WSError(MeA.NET_UNAVAILABLE);
		}
		Map<String, String> params = new HashMap<String,String>();
		params.put("customerNo", AppContext.getCustomerNo());
		params.put("length", String.valueOf(10));
		if(!"-1".equals(lastOrderId)){
			params.put("sellOrderCode", lastOrderId);
		}
		String rev = Caller.doPost1(params, AppContext.getLtLoginKey(), "https://api.service.example/customerapp/fund/getselllist");
		return LefuTMsgParser.praseHQBRollOutlist(rev).orderList;	
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		listDataHandler = null;
	}
	
}
