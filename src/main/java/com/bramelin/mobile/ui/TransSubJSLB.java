/*
 * Shows a paged list of PaymentVO records in a pull-to-refresh list, fetched ten at a time by
 * POSTing the customer number and an optional settleId cursor. onRefresh and onLoadMore call
 * loadLvData, which runs fetchPayData on a new thread and posts either the fetched list or a
 * WSError to the Handler built by getLvHandler. On the main thread that handler merges rows
 * through handleLvData, passes the row count to the list and redraws the adapter. The isSending
 * flag is set before the thread starts and cleared in the handler, so only one request runs at a
 * time.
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

public class TransSubJSLB extends Fragment implements AutoRefreshListView.IAutoListListener {

	private Activity activity;

	private PayOrdersAdapter lvPayAdapter;

	/**
	 * Shared with the adapter; init and refresh clear and refill this same list in place, so
	 * notifyDataSetChanged shows the new rows.
	 */
	private List<PaymentVO> payList = new ArrayList<PaymentVO>();

	private AutoRefreshListView lvPayOrders;

	private Handler listDataHandler;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.sub_pay, null);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = getActivity();
		initListView();

	}

	/**
	 * Runs from onActivityCreated, after onCreateView, because getView() must already return the
	 * inflated layout to find the list.
	 */
	private void initListView() {
		lvPayAdapter = new PayOrdersAdapter(activity, payList,
				R.layout.sub_pay_listitem);
		lvPayOrders = (AutoRefreshListView) getView().findViewById(
				R.id.sub_pay_list_listview);

		lvPayOrders.enablePullLoad(true);

		lvPayOrders.setAdapter(lvPayAdapter);

		lvPayOrders
				.setAutoListListener(this);

		// Both this page size and the length sent by fetchPayData are 10.
		lvPayOrders.setPageSize(10);
		listDataHandler = getLvHandler(lvPayOrders, lvPayAdapter,
				10);

		// An initial load is started only when no rows are held yet.
		if (payList.isEmpty()) {
			lvPayOrders.startRefresh(false);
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

		// A request made while another is in flight is dropped, not queued; isSending is reset
		// only when the handler receives a message.
		if (!isSending) {
			isSending = true;

			new Thread() {
				@Override
				public void run() {

					if (action == A.LISTVIEW_ACTION_REFRESH
							|| action == A.LISTVIEW_ACTION_SCROLL
							|| action == A.LISTVIEW_ACTION_INIT) {

						// The action code travels in arg1 so the handler knows how to merge; obj
						// carries the fetched list, the thrown WSError, or a WSError built from
						// A.FINAL_ERR for any other exception.
						try {
							UIHelper.sendMsgToHandler(handler,
									787, action,
									fetchPayData(indexId));
						} catch (WSError e) {

							UIHelper.sendMsgToHandler(handler,
									A.HANDLE_ERR, action, e);
						} catch (Exception e) {
							A.e("final err,", e);
							UIHelper.sendMsgToHandler(handler,
									A.HANDLE_ERR, action,new WSError(A.FINAL_ERR));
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
				// Cleared first, so the next pull can start after a success or an error alike.
				isSending = false;

				int pageNum = 0;

				// 787 is the same what value that loadLvData sends on success, so the two must
				// change together.
				if (msg.what == 787) {
					pageNum = handleLvData(msg.obj, msg.arg1);
					lvPayOrders.setResultSize(pageNum);
					lv.stopLoadMore(activity.getString(R.string.ptr_last_update_time)
							+ new Date().toLocaleString());
				}

				else if (msg.what == A.HANDLE_ERR) {
					// An error reports -1 to the list instead of a row count.
					lvPayOrders.setResultSize(-1);
					WSError err = (WSError) msg.obj;
					// Errors with code 788 go to commErrProcess; others go to showCommonErr, and a
					// toast of the message is shown only when that returns false.
					if (err.getErrCode() == 788) {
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

		// Returns the number of fetched rows, not the number added: with payList holding ids A and
		// B and a scroll page of B and C, only C is appended but 2 is returned.
		List<PaymentVO> newOrderList = (List<PaymentVO>) obj;
		int sum = 0;

		if (!newOrderList.isEmpty()) {

			sum = newOrderList.size();
			boolean found = false;

			switch (actiontype) {
			case A.LISTVIEW_ACTION_INIT:
				payList.clear();
				payList.addAll(newOrderList);
				break;

			case A.LISTVIEW_ACTION_REFRESH:
				payList.clear();
				payList.addAll(newOrderList);
				break;

			case A.LISTVIEW_ACTION_SCROLL:
				if (payList.size() > 0) {
					for (PaymentVO pvo : newOrderList) {
						found = false;
						for (PaymentVO pvo1 : payList) {
							// Rows are matched by settleId, comparing each fetched row against
							// every held row.
							if (pvo1.settleId.equals(pvo.settleId)) {
								found = true;
								break;
							}
						}

						if (!found) {
							payList.add(pvo);
						}
					}
				} else {
					payList = newOrderList;
				}

				break;

			default:
				break;
			}

		} else if (actiontype == A.LISTVIEW_ACTION_INIT || actiontype == A.LISTVIEW_ACTION_REFRESH) {
			payList.clear();
		}

		return sum;
	}

	private boolean isSending = false;

	private List<PaymentVO> fetchPayData(final String lastOrderId)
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
			// Any value other than "-1", such as the last row's settleId from onLoadMore, is sent
			// as the cursor for the next page.
			params.put("settleId", lastOrderId);
		}

		String rev = Caller
				.doPost1(params, AppContext.getLtLoginKey(),
						"https://api.pay.example/customerapp/settle/getsettlebilllist");

		return LefuTMsgParser.parsePayOrderData(rev).orderList;
	}

	@Override
	public void onLoadMore() {
		if (payList.size() > 0) {
			// The last held row's settleId is the cursor; with no rows held, nothing is loaded.
			String lastOrderId = payList.get(payList.size() - 1).settleId;
			loadLvData(lastOrderId, listDataHandler,
					A.LISTVIEW_ACTION_SCROLL);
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
