/*
 * Shows a paged list of settlement orders ten at a time. AutoRefreshListView calls onRefresh and
 * onLoadMore, and loadLvData then fetches a page on a background thread through fetchPayData. The
 * handler from getLvHandler runs on the main thread: it merges the page into payList through
 * handleLvData, reports the page size to the list, stops its indicators and notifies the adapter.
 * isSending keeps at most one fetch running and is cleared on every handler message.
 */
package com.lansavex.bramelin.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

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

/**
 * 订单列表主体页
 * 
 * 
 */
public class UIPayment extends Activity implements AutoRefreshListView.IAutoListListener,
		View.OnClickListener {

	private Handler listDataHandler;
	private boolean isSending = false;

	private PayOrdersAdapter lvPayAdapter;
	 private AutoRefreshListView lvPayOrders;

	 /**
	  * The list the adapter displays; only handleLvData changes it, on the main thread.
	  */
	 private  List<PaymentVO> payList = new ArrayList<PaymentVO>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_sub_pay);

		initViews();
		initListView();
	}

	private void initViews() {
		// 初始化标题和返回按钮
		((TextView) findViewById(R.id.main_head_title))
				.setText(R.string.tab_title_pay);
		((ImageView) findViewById(R.id.main_head_back)).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.main_head_back)).setOnClickListener(this);
	}

	private void initListView() {
		lvPayAdapter = new PayOrdersAdapter(this, payList,
				R.layout.me_sub_pay_listitem);
		lvPayOrders = (AutoRefreshListView) findViewById(R.id.sub_pay_list_listview);
		lvPayOrders.enablePullLoad(true);
		lvPayOrders.setAdapter(lvPayAdapter);
		lvPayOrders.setAutoListListener(this);
		lvPayOrders.setPageSize(10);
		listDataHandler = getLvHandler(lvPayOrders, lvPayAdapter,
				10);
		// payList starts empty, so a new activity always starts a refresh here.
		if (payList.isEmpty()) {
			lvPayOrders.startRefresh(false);
		}
	}

	private void loadLvData(final String indexId, final Handler handler,
							final int action) {
		// A call made while a fetch is running is dropped, not queued.
		if (!isSending) {
			isSending = true;
			new Thread() {
				@Override
				public void run() {
					if (action == MeA.LISTVIEW_ACTION_REFRESH
							|| action == MeA.LISTVIEW_ACTION_SCROLL
							|| action == MeA.LISTVIEW_ACTION_INIT) {
						try {
							// A page is sent with what 787 and the action in arg1; non-WSError
							// exceptions are wrapped in WSError(MeA.FINAL_ERR), so the error
							// branch of the handler always receives a WSError.
							List<PaymentVO> payList = fetchPayData(indexId);
							UIHelper.sendMsgToHandler(
									handler,
									787,
									action, payList);

						} catch (WSError e) {
							UIHelper.sendMsgToHandler(handler,
									MeA.HANDLE_ERR, action, e);
						} catch (Exception e) {
							MeA.e("final err,", e);
							UIHelper.sendMsgToHandler(handler,
									MeA.HANDLE_ERR, action,
									new WSError(MeA.FINAL_ERR));
						}
					}
				}
			}.start();
		}
	}

	private Handler getLvHandler(final AutoRefreshListView lv,
			final BaseAdapter adapter, final int pageSize) {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				isSending = false;
				// On success the list is given the number of items received; on error it is given
				// -1, and error code 788 goes to UIHelper.commErrProcess.
				if (msg.what == 787) {
					int newDataSum = handleLvData(msg.obj, msg.arg1);
					lvPayOrders.setResultSize(newDataSum);
					lv.stopLoadMore(getString(R.string.ptr_last_update_time)
							+ new Date().toLocaleString());
				} else if (msg.what == MeA.HANDLE_ERR) {
					lvPayOrders.setResultSize(-1);
					WSError err = (WSError) msg.obj;
					if (err.getErrCode() == 788) {
						UIHelper.commErrProcess(UIPayment.this, err);
					} else {
						if (!MeTools.showCommonErr(UIPayment.this, err)) {
							MeTools.showToast(UIPayment.this, err.getMessage());
						}
					}
				}
				lv.stopRefresh();
				adapter.notifyDataSetChanged();
			}
		};
	}

	/**
	 * Returns the size of the page received, not the number actually added to payList.
	 */
	private int handleLvData(Object obj, int actiontype) {
		int sum = 0;
		List<PaymentVO> newOrderList = (List<PaymentVO>) obj;
		if (actiontype == MeA.LISTVIEW_ACTION_INIT || actiontype == MeA.LISTVIEW_ACTION_REFRESH) {
			// Init and refresh clear the list before checking the page, so an empty refresh leaves
			// an empty list.
			payList.clear();
		}
		if (!newOrderList.isEmpty()) {
			sum = newOrderList.size();
			switch (actiontype) {
			case MeA.LISTVIEW_ACTION_INIT:
			case MeA.LISTVIEW_ACTION_REFRESH:
				payList.addAll(newOrderList);
				break;
			// On scroll, items whose settleId is already listed are skipped: with A and B listed,
			// a page of B and C adds only C; when the list is empty, the received list itself
			// becomes payList.
			case MeA.LISTVIEW_ACTION_SCROLL:
				if (payList.size() > 0) {
					for (PaymentVO newOrder : newOrderList) {
						boolean exist = false;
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


	/**
	 * Throws WSError(MeA.NET_UNAVAILABLE) before any request when there is no network; "-1" asks
	 * for the first page, and any other id is sent as settleId to continue after that order.
	 */
	private List<PaymentVO> fetchPayData(String lastOrderId) throws WSError {
		if (!MeTools.isNetAvail(this)) {
			throw new WSError(MeA.NET_UNAVAILABLE);
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("customerNo", AppContext.getCustomerNo());
		params.put("length", String.valueOf(10));
		if (!"-1".equals(lastOrderId))
			params.put("settleId", lastOrderId);

		String rev = Caller.doPost1(params,
				AppContext.getLtLoginKey(),"https://merchant-api.example/customerapp/settle/getsettlebilllist");

		return LefuTMsgParser.parsePayOrderData(rev).orderList;
	}

	@Override
	public void onLoadMore() {
		// Continues from the settleId of the last loaded order, and does nothing when nothing is
		// loaded yet.
		if (payList.size() > 0) {
			String lastOrderId = payList.get(payList.size() - 1).settleId;
			loadLvData(lastOrderId, listDataHandler,
					MeA.LISTVIEW_ACTION_SCROLL);
		}
	}

	@Override
	public void onRefresh() {
		// "-1" makes fetchPayData omit settleId, so the first page is reloaded.
		loadLvData("-1", listDataHandler, MeA.LISTVIEW_ACTION_REFRESH);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		default:
			break;
		}
	}


}
