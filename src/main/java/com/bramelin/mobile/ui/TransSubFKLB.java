/*
 * Shows a paged list of settlement bills in an AutoRefreshListView. Pull-to-refresh (onRefresh)
 * and load-more (onLoadMore) both go through loadBills, which runs fetchBills on a background
 * thread and posts either the page or an ApiException to the handler built by createHandler. That
 * handler runs on the thread that created it in setupList, clears the loading flag, merges the
 * page into billList through updateList and notifies the adapter that was built over billList.
 * onActivityCreated assigns activity before setupList, because the adapter and the handler both
 * use it.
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
import com.bramelin.mobile.LogUtil;
import com.bramelin.mobile.adptr.PayListAdapter;
import com.bramelin.mobile.core.net.ApiException;
import com.bramelin.mobile.core.net.RequestBuilder;
import com.bramelin.mobile.util.NetworkUtil;
import com.bramelin.mobile.util.HandlerUtil;
import com.bramelin.mobile.client.bean.lefut.SettleBillBean;
import com.bramelin.mobile.client.api.ApiClient;
import com.bramelin.mobile.widget.AutoRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransSubFKLB extends Fragment implements AutoRefreshListView.OnLoadListener {
	private Activity activity;
	private AutoRefreshListView listView;
	private PayListAdapter adapter;
	private List<SettleBillBean> billList = new ArrayList<SettleBillBean>();

	private boolean loading = false;
	private Handler handler;

	/**
	 * The listView parameter and the listView field are the same object, because setupList passes
	 * the field in. On success the size of the received page goes to onLoadComplete; on failure -1
	 * goes instead.
	 */
	private Handler createHandler(final AutoRefreshListView listView,
			final BaseAdapter adapter, int dataType) {
		return new Handler() {
			public void handleMessage(Message msg) {
				loading = false;
				// 787: bills loaded, HANDLE_ERR: request failed
				if (msg.what == 787) {
					int objLen = updateList(msg.obj, msg.arg1);
					TransSubFKLB.this.listView.onLoadComplete(objLen);
					listView
							.setUpdateTime(activity.getString(R.string.ptr_last_update_time)
									+ new Date().toLocaleString());
				} else if (msg.what == A.HANDLE_ERR) {
					TransSubFKLB.this.listView.onLoadComplete(-1);
					ApiException ae = (ApiException) msg.obj;
					// Code 788 goes to HandlerUtil.handleApiError. Any other error shows a known
					// message if showKnownError handles it, and otherwise shows the exception text
					// as a toast.
					if (ae.getCode() == 788) {
						HandlerUtil.handleApiError(activity, ae);
					} else if (!NetworkUtil.showKnownError(activity, ae)) {
						NetworkUtil.showToast(activity, ae.getMessage());
					}
				}
				// These two calls run after success and failure alike, so the list view always
				// leaves its refreshing state.
				listView.onRefreshComplete();
				adapter.notifyDataSetChanged();
			}
		};
	}

	// type A.LISTVIEW_ACTION_INIT/A.LISTVIEW_ACTION_REFRESH replace the list, A.LISTVIEW_ACTION_SCROLL
	// appends bills not yet present
	private int updateList(Object obj, int type) {
		@SuppressWarnings("unchecked")
		List<SettleBillBean> list = (List<SettleBillBean>) obj;
		int len = 0;
		// An empty page returns 0; it clears billList on refresh and leaves it untouched on load-more.
		if (!list.isEmpty()) {
			// len is the size of the received page, not the number of bills actually added to
			// billList.
			len = list.size();
			switch (type) {
			case A.LISTVIEW_ACTION_INIT:
				billList.clear();
				billList.addAll(list);
				break;
			case A.LISTVIEW_ACTION_REFRESH:
				billList.clear();
				billList.addAll(list);
				break;
			case A.LISTVIEW_ACTION_SCROLL:
				// Each incoming bill is compared by settleId against every current bill. For
				// example, if billList holds ids 1..10 and the page holds 9..18, only 11..18 are
				// appended, but 10 is still returned.
				if (billList.size() > 0) {
					for (SettleBillBean stab : list) {
						boolean isHaved = false;
						for (SettleBillBean sta : billList) {
							if (sta.settleId.equals(stab.settleId)) {
								isHaved = true;
								break;
							}
						}
						if (!isHaved) {
							billList.add(stab);
						}
					}
				} else {
					billList = list;
				}
				break;
			default:
				break;
			}
		} else if (type == A.LISTVIEW_ACTION_INIT || type == A.LISTVIEW_ACTION_REFRESH) {
			billList.clear();
		}
		return len;
	}

	/**
	 * The page size is fixed at 10. lastId acts as a cursor: onRefresh passes "-1" to ask for the
	 * first page, so no settleId is sent in that case.
	 */
	private List<SettleBillBean> fetchBills(String lastId) throws ApiException {
		if (NetworkUtil.isNetworkAvailable(activity)) {
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("customerNo", AppContext.getCustomerNo());
			paramMap.put("length", String.valueOf(10));
			if (!"-1".equals(lastId)) {
				paramMap.put("settleId", lastId);
			}
			String url = "https://api.merchant.example/customerapp/settle/getsettlebilllist";
			// RequestBuilder.build combines the parameters, token and URL.
			// ApiClient.parseSettleBills turns the result into a bean whose list is returned.
			String reqJson = RequestBuilder.build(paramMap, AppContext.getToken(), url);
			return ApiClient.parseSettleBills(reqJson).list;
		} else {
			// With no network, code NET_UNAVAILABLE reaches the handler through the same HANDLE_ERR failure path.
			throw new ApiException(A.NET_UNAVAILABLE);
		}
	}

	/**
	 * loading is set here and cleared only in the handler. A call made while a request is in
	 * flight is dropped and gets no callback.
	 */
	private void loadBills(final String lastId, final Handler handler,
			final int type) {
		if (!loading) {
			loading = true;
			new Thread() {
				@Override
				public void run() {
					if (type == A.LISTVIEW_ACTION_REFRESH
							|| type == A.LISTVIEW_ACTION_SCROLL
							|| type == A.LISTVIEW_ACTION_INIT) {
						try {
							List<SettleBillBean> trans = fetchBills(lastId);
							HandlerUtil.sendMessage(handler,
									787, type, trans);
						} catch (final ApiException ae) {
							HandlerUtil
									.sendMessage(handler, A.HANDLE_ERR, type, ae);
						} catch (Exception e) {
							LogUtil.error("final err,", e);
							HandlerUtil
									.sendMessage(handler, A.HANDLE_ERR, type,
											new ApiException(A.FINAL_ERR));
						}
					}
				}
			}.start();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.sub_pay, null);
	}

	private void setupList() {
		adapter = new PayListAdapter(activity, billList,
				R.layout.sub_pay_listitem);
		listView = (AutoRefreshListView) getView().findViewById(
				R.id.sub_pay_list_listview);
		listView.setLoadMoreEnabled(true);
		listView.setAdapter(adapter);
		listView.setOnLoadListener(this);
		listView.setPageSize(10);
		handler = this.createHandler(listView, adapter, 10);
		// A refresh starts on its own only when no bills are held yet.
		if (billList.isEmpty()) {
			listView.startRefresh(false);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = getActivity();
		setupList();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		handler = null;
	}

	@Override
	public void onLoadMore() {
		// Load-more uses the settleId of the last bill as the cursor. When the list is empty,
		// nothing is requested.
		if (billList.size() > 0) {
			loadBills(billList.get(billList.size() - 1).settleId, handler,
					A.LISTVIEW_ACTION_SCROLL);
		}
	}

	@Override
	public void onRefresh() {
		loadBills("-1", handler, A.LISTVIEW_ACTION_REFRESH);
	}
}
