/*
 * Shows a paged list of transaction orders with pull-to-refresh and load-more, and opens an
 * order's details when its row is tapped. AutoRefreshListView calls onRefresh or onLoadMore, which
 * pass a cursor and an action to loadLvData. Its background thread fetches a page with
 * fetchOrdersData and posts either the page or a WSError to the handler built in getLvHandler. The
 * handler merges the page into orderList through handleLvData, updates the list's result size and
 * loading state, and notifies the adapter, which shares orderList. The isSending flag keeps a
 * single request in flight.
 */
package com.lansavex.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.adptr.TransOrdersAdapter;
import com.bramelin.mobile.client.bean.lefut.TransOrderVO;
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

public class TransSubOders extends Fragment implements View.OnClickListener, AutoRefreshListView.IAutoListListener {
	
	private Activity activity;
	private TransOrdersAdapter lvTransAdapter;
	private AutoRefreshListView lvTransOrders;
	/**
	 * Shared with lvTransAdapter, so row positions in the list view map onto this list.
	 */
	private List<TransOrderVO> orderList = new ArrayList<>();
	private Handler listDataHandler;
	/**
	 * Set when a fetch thread starts and cleared by the handler on any message; requests made in
	 * between are dropped.
	 */
	private boolean isSending = false;
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){			
			return inflater.inflate(R.layout.me_trans_orders, null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = this.getActivity();

		
		initListView();
	}

	
	private void initListView(){
		lvTransAdapter = new TransOrdersAdapter(activity, orderList, R.layout.me_trans_orders_listitem);
		lvTransOrders = (AutoRefreshListView) getView().findViewById(R.id.trans_order_list_listview);
		lvTransOrders.enablePullLoad(true);
		lvTransOrders.setAdapter(lvTransAdapter);	
		lvTransOrders.setOnItemClickListener(new AdapterView.OnItemClickListener() {            		  
			@Override  
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {		
			// ignore head position	==0 
				if (position != 0) {
					// Rows start at position 1 because of the header, so position 3 is orderList
					// index 2.
					final TransOrderVO order = orderList.get(position - 1);
					if (order != null) {
						MeA.i("order:" + order.externalId + "position:"+ position);
						Intent intent = new Intent(activity, UITransDetail.class);
						// UITransDetail receives only the order's externalId.
						intent.putExtra("externalId",order.externalId);
						startActivity(intent);
					}
				}
			}  
		});
		lvTransOrders.setAutoListListener(this);
		// 10 matches the length that fetchOrdersData requests.
		lvTransOrders.setPageSize(10);
		
    	// Constructed on the main thread, where handleMessage and its list updates then run.
    	listDataHandler = getLvHandler(lvTransOrders, lvTransAdapter, 10);
    	
    	// A first display triggers a refresh only when no orders are listed yet.
    	if(orderList.isEmpty())
    		lvTransOrders.startRefresh(false);
	}

	private void loadLvData(final String indexId, final Handler handler, final int action) {
		// A request while one is running is dropped; the handler resets the flag.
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
								// Code 785 marks a page, and arg1 carries the action for
								// handleLvData.
								UIHelper.sendMsgToHandler(handler,785,action,fetchOrdersData(indexId));
							} catch (WSError wsErr) {
								UIHelper.sendMsgToHandler(handler,MeA.HANDLE_ERR, action, wsErr);							
							} catch (Exception e) {
								MeA.e("final err,", e);
								// Wrapped so that every HANDLE_ERR message carries a WSError for the
								// handler's cast.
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
				// Cleared on every message so the next pull can start.
				isSending = false;
				if (msg.what == 785) {
					int newDataSum = handleLvData(msg.obj,
							msg.arg1);
					// The page size on success, and -1 on error.
					lvTransOrders.setResultSize(newDataSum);
					lv.stopLoadMore(activity.getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
					
				} else if (msg.what == MeA.HANDLE_ERR) {
					lvTransOrders.setResultSize(-1);
					WSError err = (WSError) msg.obj;
					// Error code 786 goes to UIHelper.commErrProcess; others try
					// MeTools.showCommonErr and fall back to a toast of the message.
					if(err.getErrCode() == 786){
						UIHelper.commErrProcess(activity, err);
					}else{						
						if(!MeTools.showCommonErr(activity, err)){
							MeTools.showToast(activity, err.getMessage());						
						}
					}
				}
				lv.stopRefresh();
				adapter.notifyDataSetChanged();
			}
		};
	}

	/**
	 * Returns the received page size. An empty page changes nothing and returns 0.
	 * MeA.LISTVIEW_ACTION_INIT and MeA.LISTVIEW_ACTION_REFRESH replace the list.
	 * MeA.LISTVIEW_ACTION_SCROLL appends only orders whose externalId is not already listed: listed
	 * {A,B} and page {B,C} append C and return 2.
	 */
	private int handleLvData(Object obj, int actiontype) {
		List<TransOrderVO> newOrderList = (List<TransOrderVO>) obj;
		int sum = 0;
		// The clear comes before the emptiness check, so a refresh that returns no orders leaves
		// the list empty.
		if (actiontype == MeA.LISTVIEW_ACTION_INIT || actiontype == MeA.LISTVIEW_ACTION_REFRESH) {
			orderList.clear();
		}
		if (!newOrderList.isEmpty()) {
			sum = newOrderList.size();
			MeA.i("newOrderList.size()---------->" + sum);
			switch (actiontype) {
			case MeA.LISTVIEW_ACTION_INIT:
			case MeA.LISTVIEW_ACTION_REFRESH:
				orderList.addAll(newOrderList);
				break;
			case MeA.LISTVIEW_ACTION_SCROLL:
				if(orderList.size()>0){
		    		for(TransOrderVO newOrder:newOrderList){
		    			boolean exist = false;
		    			for(TransOrderVO order:orderList){
		    				// Duplicates are recognised by externalId, while the load-more cursor
		    				// is orderId.
		    				if(order.externalId.equals(newOrder.externalId)){
		    					exist = true;
		    					break;
		    				}
		    			}
		    			if(!exist)
		    				orderList.add(newOrder);
		    		}
		    	}else
		    		orderList = newOrderList;
				break;
			default:
				break;
			}
		}
		return sum;
	}

	/**
	 * Throws NET_UNAVAILABLE with no network. Without a cursor the first 10 orders are requested; otherwise
	 * orderId marks where the next page starts.
	 */
	private List<TransOrderVO> fetchOrdersData(String lastOrderId) throws WSError {
    	if(! MeTools.isNetAvail(activity))
    		throw new WSError(MeA.NET_UNAVAILABLE);
    	
        Map<String, String> params = new HashMap<String, String>();
        params.put("customerNo", AppContext.getCustomerNo());
        params.put("length", String.valueOf(10));
        if(!"-1".equals(lastOrderId))
        	params.put("orderId", lastOrderId);
    	String rev = Caller.doPost1(params,
				    			AppContext.getLtLoginKey(),
								"https://api.merchant.example/customerapp//order/getorderlist");
    	return LefuTMsgParser.parseTransOrderData(rev).orderList;
    }
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}
	}

	@Override
	public void onLoadMore() {
		// Load-more needs a last row for its cursor, so with an empty list it does nothing.
		if(orderList.size() >0){
			// The last row's orderId becomes the cursor for fetchOrdersData.
			String lastOrderId = orderList.get(orderList.size()-1).orderId;
			loadLvData(lastOrderId, listDataHandler, MeA.LISTVIEW_ACTION_SCROLL);
		}
	}

	@Override
	public void onRefresh() {
		// "-1" is the no-cursor value, so the first page is requested and handleLvData replaces
		// the list.
		loadLvData("-1", listDataHandler, MeA.LISTVIEW_ACTION_REFRESH);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		listDataHandler = null;
	}
}
