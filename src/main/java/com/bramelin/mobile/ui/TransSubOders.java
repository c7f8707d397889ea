/*
 * Lists TransOrderVO records in a pull-to-refresh list, ten per page, and opens UITransDetail with
 * the tapped order's externalId. Refresh and load-more call loadLvData, which fetches on a new
 * thread and posts the list or a WSError to the handler from getLvHandler. That handler merges
 * rows through handleLvData on the main thread, reports the row count to the list and redraws the
 * adapter. isSending, set before the thread starts and cleared in the handler, keeps only one
 * request in flight.
 */
package com.bramelin.mobile.ui;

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

import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.adptr.TransOrdersAdapter;
import com.bramelin.mobile.client.bean.lefut.TransOrderVO;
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

public class TransSubOders extends Fragment implements View.OnClickListener,
		AutoRefreshListView.IAutoListListener {

	private Activity activity;

	private TransOrdersAdapter lvTransAdapter;

	private List<TransOrderVO> orderList = new ArrayList<TransOrderVO>();

	private AutoRefreshListView lvTransOrders;

	private Handler listDataHandler;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.trans_orders, null);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = getActivity();
		initListView();

		
	}

	private void initListView() {
		lvTransAdapter = new TransOrdersAdapter(activity, orderList,
				R.layout.trans_orders_listitem);
		// getView() works here only because initListView runs from onActivityCreated, after the
		// layout is inflated.
		lvTransOrders = (AutoRefreshListView) getView().findViewById(
				R.id.trans_order_list_listview);

		lvTransOrders.enablePullLoad(true);

		lvTransOrders.setAdapter(lvTransAdapter);

		 lvTransOrders.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 第 0 项是列表头
				if (position != 0) {
					// Because the header takes position 0, position 3 opens orderList.get(2).
					TransOrderVO order = orderList.get(position - 1);

					if (order != null) {
						A.i("order:" + order.externalId
								+ "position:" + position);
						Intent intent = new Intent(activity, UITransDetail.class);
						// Only the externalId is handed to the detail screen.
						intent.putExtra("externalId", order.externalId);
						startActivity(intent);
					}
				}
			}
		}); 

		lvTransOrders
				.setAutoListListener(this);

		lvTransOrders.setPageSize(10);
		listDataHandler = getLvHandler(lvTransOrders, lvTransAdapter,
				10);

		// An initial load is started only when no orders are held yet.
		if (orderList.isEmpty()) {
			lvTransOrders.startRefresh(false);
		}
	}

	/**
	 * lv加载数据的通用方法
	 * 
	 * @param indexId
	 *            最后一条数据ID
	 */
	private void loadLvData(final String indexId, final Handler handler,
			final int action) {

		// A request made while another is pending is dropped; only the handler clears isSending.
		if (!isSending) {
			isSending = true;

			new Thread() {
				@Override
				public void run() {

					if (action == A.LISTVIEW_ACTION_REFRESH
							|| action == A.LISTVIEW_ACTION_SCROLL
							|| action == A.LISTVIEW_ACTION_INIT) {

						try {
							// Success is tagged LOAD_TRANS_ORDER_SUCCESS and carries the action in
							// arg1, so handleLvData knows whether to replace or append.
							UIHelper.sendMsgToHandler(handler,
									A.LOAD_TRANS_ORDER_SUCCESS, action,
									fetchOrdersData(indexId));
						} catch (WSError e) {

							UIHelper.sendMsgToHandler(handler,
									A.HANDLE_ERR, action, e);
						} catch (Exception e) {
							A.e("final err,", e);
							UIHelper.sendMsgToHandler(handler,
									A.HANDLE_ERR, action,new WSError(
											A.FINAL_ERR));
						}
					}
				}
			}.start();
		}
	}

	private Handler getLvHandler(final AutoRefreshListView lv,
			final BaseAdapter adapter, final int pageSize) {
		return new Handler() {
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				// Reset before anything else so the next pull can start even after an error.
				isSending = false;

				int pageNum = 0;

				if (msg.what == A.LOAD_TRANS_ORDER_SUCCESS) {
					pageNum = handleLvData(msg.obj, msg.arg1);
					// The list receives the number of fetched rows, or -1 on error.
					lvTransOrders.setResultSize(pageNum);
					lv.stopLoadMore(activity.getString(R.string.ptr_last_update_time)
							+ new Date().toLocaleString());
				}

				else if (msg.what == A.HANDLE_ERR) {
					lvTransOrders.setResultSize(-1);
					WSError err = (WSError) msg.obj;
					// Errors with code 786 go to commErrProcess; others go to showCommonErr, with
					// a toast of the message only when that returns false.
					if (err.getErrCode() == 786) {
						UIHelper.commErrProcess(activity, err);
					} else if (!Tools.showCommonErr(activity, err)) {
						Tools.showToast(activity, err.getMessage());
					}
				}

				// Both outcomes end the refresh indicator and redraw the list.
				lv.stopRefresh();
				adapter.notifyDataSetChanged();
			}
		};
	}

	/**
	 * 把新数据合并到列表，返回新数据条数
	 */
	@SuppressWarnings("unchecked")
	private int handleLvData(Object obj, int actiontype) {

		List<TransOrderVO> newOrderList = (List<TransOrderVO>) obj;
		int sum = 0;
		// Clearing happens before the empty check, so a first page or refresh that returns no rows
		// leaves the list empty.
		if (actiontype == A.LISTVIEW_ACTION_INIT || actiontype == A.LISTVIEW_ACTION_REFRESH) {
			orderList.clear();
		}

		if (!newOrderList.isEmpty()) {

			sum = newOrderList.size();
			A.i("newOrderList.size()---------->"+sum);
			
			boolean found = false;
			switch (actiontype) {
			case A.LISTVIEW_ACTION_INIT:
			case A.LISTVIEW_ACTION_REFRESH:
				orderList.addAll(newOrderList);
				break;

			case A.LISTVIEW_ACTION_SCROLL:
				if (orderList.size() > 0) {
					for (TransOrderVO order1 : newOrderList) {
						found = false;
						for (TransOrderVO order : orderList) {
							// Rows are matched by externalId: held X and Y plus a page of Y and Z
							// appends only Z, yet the method returns 2, the fetched count.
							if (order.externalId.equals(order1.externalId)) {
								found = true;
								break;
							}
						}

						if (!found) {
							orderList.add(order1);
						}
					}
				} else {
					orderList = newOrderList;
				}
				break;

			default:
				break;
			}

		}

		return sum;
	}

	private boolean isSending = false;

	private List<TransOrderVO> fetchOrdersData(final String lastOrderId)
			throws WSError {
		if (!Tools.isNetAvail(activity)) {
			throw new WSError(A.NET_UNAVAILABLE);
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("customerNo",
				AppContext.getCustomerNo());
		params.put("length",
				String.valueOf(10));
		// "-1" 表示取第一页
		if (!"-1".equals(lastOrderId)) {
			params.put("orderId", lastOrderId);
		}

		String rev = Caller
				.doPost1(params, AppContext.getLtLoginKey(),
						"https://api.pay.example/mes/order/getorderlist");

		A.i("order list" + rev);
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
		if (orderList.size() > 0) {
			// The cursor is the last row's orderId; with no rows held, nothing loads.
			String lastOrderId =  orderList.get(orderList.size() - 1).orderId;
			loadLvData(lastOrderId, listDataHandler,A.LISTVIEW_ACTION_SCROLL);
		}

	}

	@Override
	public void onRefresh() {
		loadLvData("-1", listDataHandler,
				A.LISTVIEW_ACTION_REFRESH);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		listDataHandler = null;
	}

}
