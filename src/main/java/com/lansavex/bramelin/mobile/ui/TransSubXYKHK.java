/*
 * Fragment showing a paged, pull-to-refresh list of CCPBVO records fetched by a POST carrying the
 * customer number and login key. A pull-down calls onRefresh for the first page, and a pull-up
 * calls onLoadMore, which uses the id of the last shown record as a cursor. loadLvData fetches on
 * a background thread and posts either the list or a WSError to the handler built by getLvHandler.
 * That handler merges the data through handleLvData, updates the list footer and redraws.
 * isSending is set before each request and cleared only when the handler gets its message, so
 * overlapping loads are dropped.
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
import com.lansavex.bramelin.mobile.adptr.CCPBAdapter;
import com.bramelin.mobile.client.bean.lefut.CCPBVO;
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
 * 功能: 信用卡还款
 */
public class TransSubXYKHK extends Fragment implements AutoRefreshListView.IAutoListListener {

	private Activity activity;
	/**
	 * Backing list handed to the adapter; handleLvData fills it and the handler then calls
	 * notifyDataSetChanged.
	 */
	private List<CCPBVO> ccpbList = new ArrayList<CCPBVO>();
	private boolean isSending = false;
	private AutoRefreshListView lvCCPB;
	private CCPBAdapter lvCCPBAdapter;
	private Handler listDataHandler;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.me_ccpb_main, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.activity = getActivity();
		initListView();
	}
	
	private void initListView() {
		lvCCPBAdapter = new CCPBAdapter(activity,ccpbList, R.layout.me_ccpb_listitem);
		lvCCPB = (AutoRefreshListView) getView().findViewById(R.id.ccpb_list_listview);
		lvCCPB.enablePullLoad(true);
		lvCCPB.setAdapter(lvCCPBAdapter);
		lvCCPB.setAutoListListener(this);//监听下拉刷新和上拉加载
		lvCCPB.setPageSize(10);
		// Built only after the adapter and list view exist, because the handler captures both.
		listDataHandler = getLvHandler(lvCCPB, lvCCPBAdapter, 10);

		// A first display with no data yet starts a refresh on the list view.
		if(ccpbList.isEmpty()){
			lvCCPB.startRefresh(false);
		}

	}


	private void loadLvData(final String indexId, final Handler handler,
			final int action) {
		// A call made while a request is in flight returns without queuing, so a quick second pull
		// does nothing.
		if (!isSending) {
			isSending = true;
			new Thread() {
				public void run() {
					// MeA.LISTVIEW_ACTION_REFRESH: 刷新, MeA.LISTVIEW_ACTION_SCROLL: 加载更多, MeA.LISTVIEW_ACTION_INIT: 初始化
					if (action == MeA.LISTVIEW_ACTION_REFRESH
							|| action == MeA.LISTVIEW_ACTION_SCROLL
							|| action == MeA.LISTVIEW_ACTION_INIT) {
						try {
							List<CCPBVO> newList = fetchCCPBData(indexId);
							// 787 is the success code the handler tests for; arg1 carries the
							// action so handleLvData knows whether to replace or append.
							UIHelper.sendMsgToHandler(handler,
									787, action,
									newList);
							
						} catch (WSError e) {
							UIHelper.sendMsgToHandler(handler,
									MeA.HANDLE_ERR, action, e);
						}catch (Exception e) {
							// Non-WSError failures are logged and wrapped in a WSError with
							// MeA.FINAL_ERR, so the handler can always cast msg.obj to WSError.
							MeA.e("final err,", e);
							UIHelper.sendMsgToHandler(handler,
									MeA.HANDLE_ERR, action,  new WSError(MeA.FINAL_ERR));
						}
					}
				}
			}.start();
		}
	}

	// UI数据显示 Handler
	private Handler getLvHandler(final AutoRefreshListView lv,
			final BaseAdapter adapter, final int pageSize) {
		return new Handler() {
			public void handleMessage(Message msg) {
				isSending = false;
				if (msg.what == 787) {
					int newDataSum = handleLvData(msg.obj, msg.arg1);
					lvCCPB.setResultSize(newDataSum);
					lv.stopLoadMore(activity.getString(R.string.ptr_last_update_time)
							+ new Date().toLocaleString());

				} else if (msg.what == MeA.HANDLE_ERR) {	
					lvCCPB.setResultSize(-1);
					WSError err =(WSError)msg.obj;
					// Code 788 goes to UIHelper.commErrProcess; other codes are offered to
					// MeTools.showCommonErr, with a toast of the message when that returns false.
					if(err.getErrCode()==788){
						UIHelper.commErrProcess(activity, err);	
					}else if(!MeTools.showCommonErr(activity, err)){
						MeTools.showToast(activity, err.getMessage());
					}
				}

				// Runs for both outcomes, so the refresh indicator stops and the adapter redraws
				// even after an error.
				lv.stopRefresh();
				adapter.notifyDataSetChanged();
			}
		};
	}

	private int handleLvData(Object obj, int actiontype) {
		List<CCPBVO> list = (List<CCPBVO>) obj;
		int sum = 0;
		// Initial and refresh loads clear the list before adding, so a refresh that returns
		// nothing leaves the list empty.
		if (actiontype == MeA.LISTVIEW_ACTION_INIT || actiontype == MeA.LISTVIEW_ACTION_REFRESH) {
			ccpbList.clear();
		}
		if (!list.isEmpty()) {
			// sum is the fetched count, not the added count: if ids a,b are shown and a scroll
			// fetches b,c, only c is appended yet 2 is returned.
			sum = list.size();
			// 更新、加载
			switch (actiontype) {
			case MeA.LISTVIEW_ACTION_INIT:
			case MeA.LISTVIEW_ACTION_REFRESH:
				ccpbList.addAll(list);
				break;
			case MeA.LISTVIEW_ACTION_SCROLL:
				if (ccpbList.size() > 0) {
					for (CCPBVO d : list) {
						boolean b = false;
						for (CCPBVO temp : ccpbList) {
							// Records are matched by id, so a record already shown is skipped
							// instead of duplicated.
							if (temp.id.equals(d.id) ) {
								b = true;
								break;
							}
						}
						if (!b)
							ccpbList.add(d);
					}
				} else {
					ccpbList = list;
				}
				break;
			}
		}
		return sum;
	}

	private List<CCPBVO> fetchCCPBData(final String lastOrderId)
			throws WSError {
		if (!MeTools.isNetAvail(activity)) {
			throw new WSError(MeA.NET_UNAVAILABLE);
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("customerNo", AppContext.getCustomerNo());
		params.put("length", String.valueOf(10));
		// "-1" is the first-page marker from onRefresh, and no id parameter is sent for it; any
		// other value is sent as id, and the page length is fixed at 10 to match the list's page
		// size.
		if (!"-1".equals(lastOrderId)) {
			params.put("id", lastOrderId);
		}
		String rev = Caller.doPost1(params, AppContext.getLtLoginKey(), "https://v.company.example/customerapp/payback/paybacklist");
		return LefuTMsgParser.parseCCPBData(rev).ccpbList;
	}

	@Override
	public void onLoadMore() {
		// With nothing shown there is no cursor, so load-more does nothing.
		if (ccpbList.size() > 0) {
			String lastOrderId = ccpbList.get(ccpbList.size() - 1).id;
			loadLvData(lastOrderId, listDataHandler,
					MeA.LISTVIEW_ACTION_SCROLL);
		}
	}

	@Override
	public void onRefresh() {
		loadLvData("-1", listDataHandler, MeA.LISTVIEW_ACTION_REFRESH);
	}	

	
	@Override
	public void onDestroy() {
		super.onDestroy();
		listDataHandler = null;
	}

}
