/*
 * Shows a paged, pull-to-refresh list of repayment records fetched from a server. The list view
 * calls onRefresh or onLoadMore, and loadLvData then runs fetchCCPBData on a worker thread. That
 * thread posts the rows, or a WSError, to the handler built by getLvHandler. The handler merges
 * rows through handleLvData, stops the list's loading indicators and notifies the adapter. The
 * isSending flag is set before the thread starts and cleared in the handler, so a second request
 * made meanwhile is dropped, not queued.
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
import com.bramelin.mobile.adptr.CCPBAdapter;
import com.bramelin.mobile.client.bean.lefut.CCPBVO;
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

public class TransSubXYKHK extends Fragment implements AutoRefreshListView.IAutoListListener{

	private Activity activity;

	//还款列表
	private AutoRefreshListView lvCCPB;
	/**
	 * Backing list handed to the adapter; handleLvData clears it or adds to it on the handler's
	 * thread.
	 */
	private List<CCPBVO> ccpbList = new ArrayList<CCPBVO>();
	private CCPBAdapter lvCCPBAdapter;
	private Handler listDataHandler;
	
	/**
	 * True from the start of a fetch thread until its reply reaches the handler, which is the only
	 * place that clears it.
	 */
	private boolean isSending = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ccpb_main, null);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = getActivity();
		initListView();
	}

	private void initListView() {
		
		lvCCPBAdapter = new CCPBAdapter(activity, ccpbList, R.layout.ccpb_listitem);
		// Runs after onCreateView, so getView() here returns the inflated ccpb_main layout.
		lvCCPB = (AutoRefreshListView) getView().findViewById(R.id.ccpb_list_listview);
		lvCCPB.enablePullLoad(true);
		lvCCPB.setAdapter(lvCCPBAdapter);
		lvCCPB.setAutoListListener(this);
		// The page size of 10 matches the length parameter sent by fetchCCPBData and the pageSize
		// passed to the handler.
		lvCCPB.setPageSize(10);
		// List数据加载处理
		listDataHandler = getLvHandler(lvCCPB, lvCCPBAdapter, 10);

		// A first load starts only when no rows are held; otherwise the rows already in ccpbList
		// are shown as they are.
		if (ccpbList.isEmpty()) {
			lvCCPB.startRefresh(false);
		}
	}
	
	/**
	 * 异步加载加载更多或者刷新数据
	 * @param indexId
	 * @param handler
	 * @param action
	 */
	private void loadLvData(final String indexId, final Handler handler, final int action) {
		// A call made while a fetch is in flight is ignored, so a refresh requested during a
		// load-more is lost.
		if (!isSending) {
			isSending = true;
			new Thread() {
				public void run() {
					if (action == A.LISTVIEW_ACTION_REFRESH
							|| action == A.LISTVIEW_ACTION_SCROLL
							|| action == A.LISTVIEW_ACTION_INIT) {
						try {
							// Success is posted as what=787, with the action in arg1, which
							// handleLvData uses to choose between replacing and appending rows.
							UIHelper.sendMsgToHandler(handler, 787, action, fetchCCPBData(indexId));
						} catch (WSError e) {
							UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, action, e);
						} catch (Exception e) {
							// Unexpected exceptions are logged and wrapped in a generic WSError,
							// so the handler's error branch can always cast msg.obj to WSError.
							A.e("final err,", e);
							UIHelper.sendMsgToHandler(handler,
									A.HANDLE_ERR, action,
									new WSError(A.FINAL_ERR));
						}
					}
				}
			}.start();
		}
	}

	/**
	 * 异步加载更多UI显示更新
	 * @param lv
	 * @param adapter
	 * @param pageSize
	 * @return Handler
	 */
	@SuppressWarnings("rawtypes")
	private Handler getLvHandler(final AutoRefreshListView lv,final BaseAdapter adapter, final int pageSize) {
		return new Handler() {
			public void handleMessage(Message msg) {
				// Cleared first, so a new request may start whichever branch runs below.
				isSending = false;

				if (msg.what == 787) {// CCPB结果集
					int newDataSum = handleLvData(msg.obj, msg.arg1);
					// Passes the number of rows received, not the number added after
					// de-duplication; the error branch passes -1 instead.
					lvCCPB.setResultSize(newDataSum);
					lv.stopLoadMore(activity.getString(R.string.ptr_last_update_time)
							+ new Date().toLocaleString());
				} else if (msg.what == A.HANDLE_ERR) {// 异常
					lvCCPB.setResultSize(-1);
					WSError err = ((WSError) msg.obj);
					// Code 788 goes to the shared error routine; other errors try the common error
					// display and fall back to a toast with the message.
					if (err.getErrCode() == 788) {
						UIHelper.commErrProcess(activity, err);
					} else {
						if (!Tools.showCommonErr(activity, err)) {
							Tools.showToast(activity, err.getMessage());
						}
					}
				}
				//不管成功还是失败，都要进行执行下面操作
				lv.stopRefresh();
				// Runs for both outcomes, so the pull indicator always closes and the view shows
				// the current ccpbList.
				adapter.notifyDataSetChanged();
			}
		};
	}
	
	/**
     * 加载和刷新信息展示数据展示
     * @param obj
     * @param actiontype
     * @return int
	 */
	@SuppressWarnings("unchecked")
	private int handleLvData(Object obj, int actiontype) {
		List<CCPBVO> newOrderList = (List<CCPBVO>) obj;
		int sum = 0;
		// Init and refresh clear the list even when the response is empty, so an empty reply
		// empties the view.
		if (actiontype == A.LISTVIEW_ACTION_INIT || actiontype == A.LISTVIEW_ACTION_REFRESH) {
			ccpbList.clear();
		}
		if(!newOrderList.isEmpty()){
			sum = newOrderList.size();
			// UI更新
			switch (actiontype) {
			case A.LISTVIEW_ACTION_INIT:
			case A.LISTVIEW_ACTION_REFRESH:// 刷新
				ccpbList.addAll(newOrderList);
				break;
			case A.LISTVIEW_ACTION_SCROLL:// 加载更多
				// Load-more appends only rows whose id is not held yet; e.g. holding ids 1..10 and
				// receiving 10..19 appends 11..19. Each new row is checked by a linear scan of the
				// held rows.
				if (ccpbList.size() > 0) {
					for (CCPBVO newOrder : newOrderList) {
						boolean ccpbFlag = false;
						for(CCPBVO order : ccpbList){
							if(order.id.equals(newOrder.id)){
								ccpbFlag = true;
								break;
							}
						}
						if(!ccpbFlag){
							ccpbList.add(newOrder);
						}
					}
				} else {
					ccpbList = newOrderList;
				}
				break;
			default:
				break;
			}
		}
		// Returns the count of rows received, or 0 for an empty response.
		return sum;
	}
	
	/** 调用接口获取信息列表信息
     *
	 * @param indexId
	 * @return
	 */
	private List<CCPBVO> fetchCCPBData(String indexId) throws WSError{
		// Fails with NET_UNAVAILABLE before any request is built.
		if(!Tools.isNetAvail(activity)){
			throw new WSError(A.NET_UNAVAILABLE);
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("customerNo", AppContext.getCustomerNo());
		params.put("length", String.valueOf(10));
		// The value "-1" asks for the newest rows with no id; onLoadMore passes the last held
		// row's id to get the page after it.
		if (!"-1".equals(indexId)) {
			params.put("id", indexId);
		}
		String rev = Caller.doPost1(params,AppContext.getLtLoginKey(),"https://v.payserver.example/customerapp/payback/paybacklist");
		return LefuTMsgParser.parseCCPBData(rev).ccpbList;

	}

	/**
	 * 监听加载更多和刷新
	 */
	@Override
	public void onLoadMore() {
		// With no rows held there is no id to page from, so no load-more request is sent.
		if (ccpbList.size() > 0) {
			String lastOrderId = ccpbList.get(ccpbList.size()-1).id;
			loadLvData(lastOrderId, listDataHandler, A.LISTVIEW_ACTION_SCROLL);
		}
	}

	@Override
	public void onRefresh() {
		// 重新获取最新的数据
		loadLvData("-1", listDataHandler,A.LISTVIEW_ACTION_REFRESH);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only the field is dropped; a fetch already running posts to the handler captured when
		// loadLvData was called.
		listDataHandler = null;
	}
	

}
