/*
 * Shows a paged list of settlement payments that fills itself on first display and supports
 * pull-to-refresh and load-more. AutoRefreshListView calls onRefresh or onLoadMore, which pass a
 * cursor and an action to loadLvData. Its background thread fetches a page through fetchPayData
 * and posts either the page or a WSError to the handler from getLvHandler. The handler merges the
 * page into payList with handleLvData, stops the list's loading state and notifies the adapter,
 * which shares payList. The isSending flag allows one request at a time, and any arriving message
 * clears it.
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
import com.lansavex.bramelin.mobile.adptr.PayOrdersAdapter;
import com.bramelin.mobile.client.bean.lefut.PaymentVO;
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

public class TransSubJSLB extends Fragment implements AutoRefreshListView.IAutoListListener {

	private Activity activity;
	private PayOrdersAdapter lvPayAdapter;
	private AutoRefreshListView lvPayOrders;
	/**
	 * Handed by reference to lvPayAdapter, so changes here show after notifyDataSetChanged;
	 * handleLvData, run from the handler, is the only place that changes it.
	 */
	private List<PaymentVO> payList = new ArrayList<>();
	private Handler listDataHandler;
	/**
	 * Set when a fetch thread starts and cleared by the handler on any result or error, so a
	 * refresh or load-more asked for meanwhile is dropped rather than queued.
	 */
	private boolean isSending = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){			
			return inflater.inflate(R.layout.me_sub_pay, null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Used for the adapter, string lookups and toasts, and by fetchPayData on the fetch thread
		// for the network check.
		activity = this.getActivity();
		
		initListView();
	}
	
	
	private void initListView(){
		lvPayAdapter = new PayOrdersAdapter(activity, payList, R.layout.me_sub_pay_listitem);
		lvPayOrders = (AutoRefreshListView) getView().findViewById(R.id.sub_pay_list_listview);
    	lvPayOrders.enablePullLoad(true);
    	lvPayOrders.setAdapter(lvPayAdapter);
    	lvPayOrders.setAutoListListener(this);
    	// 10 matches the length that fetchPayData requests per page.
    	lvPayOrders.setPageSize(10);
    	
    	// Built here on the main thread, so handleMessage and every list update it makes run on
    	// that thread.
    	listDataHandler = getLvHandler(lvPayOrders, lvPayAdapter, 10);
    	
    	// Only an empty list starts a refresh, so a fragment that already holds rows keeps them.
    	if(payList.isEmpty())
    		lvPayOrders.startRefresh(false);
	}
	
	private void loadLvData(final String indexId, final Handler handler, final int action) {
		// A call while a fetch is running does nothing; the handler resets the flag.
		if(!isSending){			
			isSending = true;
			new Thread() {
				@Override
				public void run() {
					// MeA.LISTVIEW_ACTION_REFRESH refreshes the list, MeA.LISTVIEW_ACTION_SCROLL loads the next page
					switch (action) {
							
						case MeA.LISTVIEW_ACTION_INIT:
						case MeA.LISTVIEW_ACTION_REFRESH:
						case MeA.LISTVIEW_ACTION_SCROLL:{
							try {								
								// Code 787 marks a successful page; the action travels as arg1 so
								// the handler knows whether to replace or append.
								UIHelper.sendMsgToHandler(handler,787,action,fetchPayData(indexId));
							} catch (WSError wsErr) {
								UIHelper.sendMsgToHandler(handler,MeA.HANDLE_ERR, action, wsErr);							
							} catch (Exception e) {
								// Any other exception is wrapped in a WSError, so the handler's
								// cast of msg.obj to WSError holds for every HANDLE_ERR message.
								MeA.e("final err,", e);
								UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR,action, new WSError(MeA.FINAL_ERR));
							}
							break;
						}
						default: break;
					}
				}
			}.start();
		}
	}
	
	private Handler getLvHandler(final AutoRefreshListView lv,final BaseAdapter adapter,final int pageSize) {
		return new Handler() {
			public void handleMessage(Message msg) {
				// Cleared first so a new request can start after either outcome.
				isSending = false;
				if (msg.what == 787) {
					int newDataSum = handleLvData(msg.obj,
							msg.arg1);
					// The received page size goes to the list, and an error passes -1 instead.
					lvPayOrders.setResultSize(newDataSum);
					lv.stopLoadMore(activity.getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
					
				} else if (msg.what == MeA.HANDLE_ERR) {
					lvPayOrders.setResultSize(-1);
					WSError err = (WSError) msg.obj;
					// Error code 788 goes to UIHelper.commErrProcess; any other first tries
					// MeTools.showCommonErr and falls back to a toast of its message when that
					// returns false.
					if(err.getErrCode() == 788){
						UIHelper.commErrProcess(activity, err);
					}else{						
						if(!MeTools.showCommonErr(activity, err)){
							MeTools.showToast(activity, err.getMessage());						
						}
					}
				}
				// Both outcomes end the pull-to-refresh state and redraw the rows from payList.
				lv.stopRefresh();
				adapter.notifyDataSetChanged();
			}
		};
	}
	
	/**
	 * Returns the size of the received page, not the number of rows added. An empty page returns 0;
	 * it clears the list on refresh and leaves it untouched on load-more. MeA.LISTVIEW_ACTION_INIT
	 * and MeA.LISTVIEW_ACTION_REFRESH replace the list. MeA.LISTVIEW_ACTION_SCROLL appends only
	 * entries whose settleId is not yet listed: listed {A,B} and page {B,C} append C and return 2.
	 */
	private int handleLvData(Object obj, int actiontype) {
		List<PaymentVO> newOrderList = (List<PaymentVO>) obj;
		int sum = 0;
		if (!newOrderList.isEmpty()) {
			sum = newOrderList.size();
			switch (actiontype) {
			case MeA.LISTVIEW_ACTION_INIT:
				payList.clear();
				payList.addAll(newOrderList);
				break;
			case MeA.LISTVIEW_ACTION_REFRESH:
				payList.clear();
				payList.addAll(newOrderList);
				break;
			case MeA.LISTVIEW_ACTION_SCROLL:
				if(payList.size()>0){
		    		for(PaymentVO newOrder:newOrderList){
		    			boolean exist = false;
		    			for(PaymentVO order:payList){
		    				// Linear scan for each new entry: a page of 10 against 50 listed rows
		    				// takes up to 500 comparisons.
		    				if(order.settleId.equals(newOrder.settleId)){
		    					exist = true;
		    					break;
		    				}
		    			}
		    			if(!exist)
		    				payList.add(newOrder);
		    		}
		    	}else
		    		payList = newOrderList;
				break;
			default:
				break;
			}
		} else if (actiontype == MeA.LISTVIEW_ACTION_INIT || actiontype == MeA.LISTVIEW_ACTION_REFRESH) {
			payList.clear();
		}
		return sum;
	}
	
	/**
	 * Throws NET_UNAVAILABLE before building any request when the network is unavailable. "-1" sends no
	 * settleId, so the first page is requested. Otherwise the last listed settleId is the cursor.
	 * The length of 10 matches the list's page size.
	 */
	private List<PaymentVO> fetchPayData(String lastOrderId) throws WSError {
    	if(! MeTools.isNetAvail(activity))
    		throw new WSError(MeA.NET_UNAVAILABLE);
    	
        Map<String, String> params = new HashMap<String, String>();
        params.put("customerNo", AppContext.getCustomerNo());
        params.put("length", String.valueOf(10));
        if(!"-1".equals(lastOrderId))
        	params.put("settleId", lastOrderId);
    	String rev = Caller.doPost1(params,
				    			AppContext.getLtLoginKey(),
								"https://api.merchant.example/customerapp/settle/getsettlebilllist");
    	return LefuTMsgParser.parsePayOrderData(rev).orderList;
    }
	
	@Override
	public void onLoadMore() {
		// With nothing listed there is no cursor, so load-more does nothing and the first page has
		// to come from onRefresh.
		if(payList.size() >0){
			// The last row's settleId becomes the cursor that fetchPayData sends.
			String lastOrderId = payList.get(payList.size()-1).settleId;
			loadLvData(lastOrderId, listDataHandler, MeA.LISTVIEW_ACTION_SCROLL);
		}
	}

	@Override
	public void onRefresh() {
		// Refresh always starts again from the first page, and handleLvData then replaces the
		// list.
		loadLvData("-1", listDataHandler, MeA.LISTVIEW_ACTION_REFRESH);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		listDataHandler = null;
	}
}
