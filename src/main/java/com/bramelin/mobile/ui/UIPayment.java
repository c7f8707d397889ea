/*
 * Shows the user's settlement bills in a paged list that supports refresh and load-more. onRefresh
 * and onLoadMore call loadLvData, which fetches a page of 10 on a worker thread through
 * fetchPayData and posts either the rows or a WSError to the handler built by getLvHandler. On the
 * main thread, that handler merges the rows into payList through handleLvData, reports the fetched
 * count to the list, stops the refresh and redraws. payList backs the adapter, and isSending,
 * shared by worker and handler, keeps requests one at a time.
 */
package com.bramelin.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bramelin.mobile.A;
import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.adptr.PayOrdersAdapter;
import com.bramelin.mobile.client.bean.lefut.PaymentVO;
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

public class UIPayment extends Activity implements AutoRefreshListView.IAutoListListener,
		View.OnClickListener {

	/**
	 * Backing list handed to PayOrdersAdapter. A refresh clears and refills it in place, and
	 * load-more appends to it.
	 */
	private List<PaymentVO> payList = new ArrayList<PaymentVO>();
	private PayOrdersAdapter lvPayAdapter;
	private AutoRefreshListView lvPayOrders;

	private Handler listDataHandler;
	private boolean isSending = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sub_pay);

		initViews();
		initListView();
	}

	private void initViews() {
		((TextView) findViewById(R.id.main_head_title))
				.setText(R.string.tab_title_pay);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
	}

	private void initListView() {
		lvPayAdapter = new PayOrdersAdapter(this, payList,
				R.layout.sub_pay_listitem);

		lvPayOrders = (AutoRefreshListView) findViewById(R.id.sub_pay_list_listview);
		lvPayOrders.enablePullLoad(true);
		lvPayOrders.setAdapter(lvPayAdapter);
		lvPayOrders.setAutoListListener(this);
		// The same 10 is passed to getLvHandler and sent as the length parameter by fetchPayData.
		lvPayOrders.setPageSize(10);
		listDataHandler = getLvHandler(lvPayOrders, lvPayAdapter,
				10);

		if (payList.isEmpty()) {
			lvPayOrders.startRefresh(false); // is init start
		}
	}

	/**
	 * isSending allows only one request at a time. The handler clears it when any result arrives.
	 * Only actions A.LISTVIEW_ACTION_INIT, A.LISTVIEW_ACTION_REFRESH and A.LISTVIEW_ACTION_SCROLL
	 * fetch data.
	 */
	private void loadLvData(final String indexId, final Handler handler,
			final int action) {
		if (isSending)
			return;

		isSending = true;
		new Thread() {
			public void run() {
				if (action == A.LISTVIEW_ACTION_REFRESH
						|| action == A.LISTVIEW_ACTION_SCROLL
						|| action == A.LISTVIEW_ACTION_INIT) {
					try {
						// fetchPayData runs before the message is built, so a success message
						// carries the action in arg1 and the rows in obj.
						UIHelper.sendMsgToHandler(handler,
								A.LOAD_PAY_ORDER_SUCCESS, action,
								fetchPayData(indexId));

					} catch (WSError e) {
						UIHelper.sendMsgToHandler(handler,
								A.HANDLE_ERR, action, e);
					} catch (Exception e) {
						LefuLogger.error("final err,", e);
						// Every non-WSError failure is wrapped as WSError(FINAL_ERR), so a HANDLE_ERR message
						// always carries a WSError.
						UIHelper.sendMsgToHandler(handler,
								A.HANDLE_ERR, action, new WSError(
										A.FINAL_ERR));
					}
				}
			}
		}.start();
	}

	private Handler getLvHandler(final AutoRefreshListView lv,
			final BaseAdapter adapter, final int pageSize) {
		// Created with the no-argument constructor from initListView, so it runs on the main
		// thread that may touch lv, adapter and payList.
		return new Handler() {
			public void handleMessage(Message msg) {
				isSending = false;

				// LOAD_PAY_ORDER_SUCCESS carries the fetched list with the action in arg1. The HANDLE_ERR error path sets
				// result size -1, and both paths stop the refresh and redraw.
				if (msg.what == A.LOAD_PAY_ORDER_SUCCESS) {
					int newDataSum = handleLvData(msg.obj, msg.arg1);
					lvPayOrders.setResultSize(newDataSum);
					lv.stopLoadMore(getString(R.string.ptr_last_update_time)
							+ new Date().toLocaleString());
				} else if (msg.what == A.HANDLE_ERR) {
					lvPayOrders.setResultSize(-1);
					WSError err = (WSError) msg.obj;
					// Error code 788 goes to UIHelper.commErrProcess. Otherwise
					// Tools.showCommonErr is tried first, and the error's message is toasted only
					// if it returns false.
					if (err.getErrCode() == 788) {
						UIHelper.commErrProcess(UIPayment.this, err);
					} else if (!Tools.showCommonErr(UIPayment.this, err)) {
						Tools.showToast(UIPayment.this, err.getMessage());
					}
				}
				lv.stopRefresh();
				adapter.notifyDataSetChanged();
			}
		};
	}

	/**
	 * Returns the number of rows fetched, not the number added, so duplicates skipped on load-more
	 * still count. An empty fetch returns 0; it clears payList on refresh and leaves it on load-more.
	 */
	private int handleLvData(Object obj, int actiontype) {
		int sum = 0;
		List<PaymentVO> newOrderList = (List<PaymentVO>) obj;
		if (actiontype == A.LISTVIEW_ACTION_INIT || actiontype == A.LISTVIEW_ACTION_REFRESH) {
			payList.clear();
		}
		if (!newOrderList.isEmpty()) {
			sum = newOrderList.size();
			switch (actiontype) {
			case A.LISTVIEW_ACTION_INIT:
			case A.LISTVIEW_ACTION_REFRESH:
				payList.addAll(newOrderList);
				break;
			case A.LISTVIEW_ACTION_SCROLL:
				// Load-more skips any fetched row whose settleId already appears in payList,
				// comparing each new row against every shown row. For example, with 10 rows shown
				// and a page of 10 that repeats 2, 8 rows are added but 10 is still returned.
				if (payList.size() > 0) {
					boolean exist = false;
					for (PaymentVO newOrder : newOrderList) {
						exist = false;
						for (PaymentVO order : payList) {
							if (order.settleId.equals(newOrder.settleId)) {
								exist = true;
								break;
							}
						}
						if (!exist) {
							payList.add(newOrder);
						}
					}
				} else {
					payList = newOrderList;
				}
				break;
			}
		}
		return sum;
	}

	private List<PaymentVO> fetchPayData(String lastOrderId) throws WSError {
		// With no network, fails with WSError(NET_UNAVAILABLE) before any request is made.
		if (!Tools.isNetAvail(this)) {
			throw new WSError(A.NET_UNAVAILABLE);
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("customerNo", AppContext.getCustomerNo());
		params.put("length", String.valueOf(10));
		// "-1" requests the newest page
		if (!"-1".equals(lastOrderId)) {
			params.put("settleId", lastOrderId);
		}

		String rev = Caller.doPost1(params, AppContext.getLtLoginKey(),
				"https://app.example/customerapp/settle/getsettlebilllist");
		// Only the orderList of the parsed reply is used.
		return LefuTMsgParser.parsePayOrderData(rev).orderList;
	}

	@Override
	public void onLoadMore() {
		// The settleId of the last shown row is the cursor for the next page. With no rows loaded,
		// load-more sends no request.
		if (payList.size() > 0) {
			String lastOrderId = payList.get(payList.size() - 1).settleId;
			loadLvData(lastOrderId, listDataHandler,
					A.LISTVIEW_ACTION_SCROLL);
		}
	}

	@Override
	public void onRefresh() {
		// Refresh always asks for the newest page with the "-1" cursor, and the handler then
		// replaces the contents of payList.
		loadLvData("-1", listDataHandler,
				A.LISTVIEW_ACTION_REFRESH);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			this.finish();
			break;

		default:
			break;
		}
	}

}
