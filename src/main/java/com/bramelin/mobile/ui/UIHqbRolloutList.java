/*
 * Shows a paged list of roll-out orders in a pull-to-refresh list view whose adapter reads
 * orderList. The list view's refresh and load-more callbacks call loadLvData, which runs
 * fetchOrdersData on a background thread and posts either the parsed page or a WSError to the
 * handler built by getLvHandler. That handler runs on the main thread: it clears isSending, then
 * either merges rows through handleLvData or shows the error, and finally stops the list's loading
 * state and notifies the adapter. Only one request runs at a time, because calls made while
 * isSending is set are dropped rather than queued.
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
import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.adptr.HqbRollOutListAdapter;
import com.bramelin.mobile.client.bean.lefut.HqbRollOutVO;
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

public class UIHqbRolloutList extends Fragment implements AutoRefreshListView.IAutoListListener {
	/**
	 * Rows the adapter was built with; handleLvData adds to it or clears it on the main thread,
	 * and onLoadMore reads its last orderCode as the paging cursor.
	 */
	private List<HqbRollOutVO> orderList = new ArrayList<HqbRollOutVO>();
	private AutoRefreshListView lvDepositOrders;
	private HqbRollOutListAdapter rolloutAdapter;
	private Activity activity;
	/**
	 * Set when a request thread starts and cleared by the handler on any result, so a refresh or
	 * load-more that arrives in between is ignored.
	 */
	private boolean isSending = false;

	private Handler listDataHandler;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.hqb_fragment_rollout, null);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = this.getActivity();
		initListViews();
	}

	private void initListViews() {
		rolloutAdapter = new HqbRollOutListAdapter(activity, orderList,
				R.layout.hqb_frg_rollout_listitem);
		lvDepositOrders = (AutoRefreshListView) this.getView().findViewById(
				R.id.huoqibao_rollout_listview);
		lvDepositOrders.setAdapter(rolloutAdapter);
		lvDepositOrders.enablePullLoad(true);
		lvDepositOrders.setAutoListListener(this);
		// The page size of 10 matches the length parameter that fetchOrdersData sends, so the two
		// must change together.
		lvDepositOrders.setPageSize(10);
		listDataHandler = getLvHandler(lvDepositOrders, rolloutAdapter,
				10);
		// The list loads by itself only when it holds no rows; if the fragment's view is rebuilt
		// while orderList still has rows, they are shown again without a fetch.
		if (orderList.isEmpty()) {
			lvDepositOrders.startRefresh(false);
		}
	}

	// action: A.LISTVIEW_ACTION_INIT fill, A.LISTVIEW_ACTION_REFRESH refresh, A.LISTVIEW_ACTION_SCROLL load more
	private void loadLvData(final String indexId, final Handler handler,
			final int action) {
		if (!isSending) {
			isSending = true;
			// The network call runs off the main thread, and results come back only as handler
			// messages, with arg1 carrying the action.
			new Thread() {
				public void run() {
					if (action == A.LISTVIEW_ACTION_REFRESH
							|| action == A.LISTVIEW_ACTION_SCROLL
							|| action == A.LISTVIEW_ACTION_INIT) {
						try {
							UIHelper.sendMsgToHandler(handler, A.HQB_ROLL_OUT_LIST_SUCCESS,
									action,
									fetchOrdersData(indexId));
						} catch (WSError e) {
							UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR,
									action, e);
						} catch (Exception e) {
							// Any other failure is wrapped as WSError FINAL_ERR, so the handler's cast
							// on HANDLE_ERR always receives a WSError.
							LefuLogger.error("final err,", e);
							UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR,
									action, new WSError(A.FINAL_ERR));
						}
					}
				}
			}.start();
		}
	}

	// HQB_ROLL_OUT_LIST_SUCCESS: data loaded, HANDLE_ERR: error
	private Handler getLvHandler(final AutoRefreshListView lv,
			final BaseAdapter adapter, final int pageSize) {
		return new Handler() {
			public void handleMessage(Message msg) {
				// Cleared first so that both success and error free the list for the next request.
				isSending = false;
				if (msg.what == A.HQB_ROLL_OUT_LIST_SUCCESS) {
					// arg1 carries the action (A.LISTVIEW_ACTION_INIT, A.LISTVIEW_ACTION_REFRESH or
					// A.LISTVIEW_ACTION_SCROLL), which decides whether rows replace or extend the list.
					int newDataSum = handleLvData(msg.obj, msg.arg1);
					lvDepositOrders.setResultSize(newDataSum);
					lv.stopLoadMore(activity.getString(R.string.ptr_last_update_time)
							+ new Date().toLocaleString());
				} else if (msg.what == A.HANDLE_ERR) {
					// On error the list view is given -1, whereas on success it gets the page's
					// row count, which may be 0.
					lvDepositOrders.setResultSize(-1);
					WSError err = (WSError) msg.obj;
					// Error code 786 is passed to UIHelper.commErrProcess; other errors go to
					// Tools.showCommonErr, with a toast of the message when that returns false.
					if(err.getErrCode() == 786){
						UIHelper.commErrProcess(activity, err);
					}else if(!Tools.showCommonErr(activity, err)){
						Tools.showToast(activity, err.getMessage());	
					}
				}
				// Runs for every message, so the refresh indicator is stopped after both success
				// and error.
				lv.stopRefresh();
				adapter.notifyDataSetChanged();
			}
		};
	}

	/**
	 * Returns the number of orders received, not the number added. An empty page returns 0; it
	 * clears the list on refresh and leaves it on load-more.
	 */
	private int handleLvData(Object obj, int actiontype) {
		List<HqbRollOutVO> newOrderList = (List<HqbRollOutVO>) obj;
		int sum = 0;
		// Init and refresh replace the list, so it is cleared even when the new page is empty.
		if (actiontype == A.LISTVIEW_ACTION_INIT || actiontype == A.LISTVIEW_ACTION_REFRESH) {
			orderList.clear();
		}
		if (!newOrderList.isEmpty()) {
			sum = newOrderList.size();
			switch (actiontype) {
			case A.LISTVIEW_ACTION_INIT:
				orderList.addAll(newOrderList);
				break;
			// Refresh has no break, so it continues into the merge loop; each order just added
			// already matches itself by orderCode, so that pass adds nothing.
			case A.LISTVIEW_ACTION_REFRESH:
				orderList.addAll(newOrderList);
			case A.LISTVIEW_ACTION_SCROLL:
				// merge, skipping orders already in the list
				if (orderList.size() > 0) {
					for (HqbRollOutVO newOrder : newOrderList) {
						boolean exist = false;
						for (HqbRollOutVO order : orderList) {
							if (order.orderCode
									.equals(newOrder.orderCode)) {
								exist = true;
								break;
							}
						}
						if (!exist) {
							orderList.add(newOrder);
						}
					}
				} else {
					// When the list is empty, the received list itself becomes orderList.
					orderList = newOrderList;
				}
				break;
				default:
					break;
			}
		}
		return sum;
	}

	@Override
	public void onRefresh() {
		loadLvData("-1", listDataHandler, A.LISTVIEW_ACTION_REFRESH);
	}

	@Override
	public void onLoadMore() {
		// With no rows there is no cursor, so no request is made and no handler message follows.
		if (orderList.size() > 0) {
			// The last row's orderCode is the cursor: if the list ends with code C, the next
			// request sends sellOrderCode=C.
			String lastOrderId = orderList
					.get(orderList.size() - 1).orderCode;
			loadLvData(lastOrderId, listDataHandler,
					A.LISTVIEW_ACTION_SCROLL);
		}
	}

	private List<HqbRollOutVO> fetchOrdersData(
			final String lastOrderId) throws WSError {
		// A missing network is thrown as WSError NET_UNAVAILABLE, so it reaches the handler
		// through HANDLE_ERR like a server error.
		if(!Tools.isNetAvail(getActivity())){
			throw new WSError(A.NET_UNAVAILABLE);
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("customerNo", AppContext.getCustomerNo());
		params.put("length", String.valueOf(10));
		// "-1" is the first-page marker that onRefresh passes, and it sends no cursor; any other
		// id is sent as sellOrderCode.
		if(!"-1".equals(lastOrderId)){
			params.put("sellOrderCode", lastOrderId);
		}
		String rev = Caller.doPost1(params, AppContext.getLtLoginKey(), "https://v.pay.example/customerapp/fund/getselllist");
		return LefuTMsgParser.praseHQBRollOutlist(rev).orderList;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Messages already posted still go to the Handler object that the worker thread captured
		// as its parameter.
		listDataHandler = null;
	}
}
