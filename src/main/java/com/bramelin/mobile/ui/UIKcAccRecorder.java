/*
 * Lists past 卡卡转账 records page by page in an AutoRefreshListView that calls onRefresh and
 * onLoadMore. Each request runs fetchOrdersData on a new thread and posts the rows, or a WSError,
 * to the handler from getLvHandler. That handler clears isSending, merges the rows into orderList
 * through handleLvData and tells the adapter to redraw. isSending allows one request at a time.
 * pageIndex is the page being asked for, and page is the last page index worked out from the
 * server's total, which blocks requests past the end.
 */
package com.bramelin.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.adptr.KcAccountAdapter;
import com.bramelin.mobile.client.bean.lefut.CCPBVO;
import com.bramelin.mobile.client.bean.lefut.KcRecorderResult;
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

/**
 * 查询卡卡转账的历史记录
 */
public class UIKcAccRecorder extends Activity implements View.OnClickListener, AutoRefreshListView.IAutoListListener {
	private KcAccountAdapter kcAdapter;
	private AutoRefreshListView listview;
	private List<CCPBVO> orderList = new ArrayList<CCPBVO>();
	private Handler listDataHandler;
	private boolean isSending = false; // 防止不停点击刷新或加载更多重复发送请求。
	/**
	 * Counts pages from 0 and is changed only on the main thread, by onRefresh, onLoadMore and the
	 * error branch of the handler.
	 */
	private int pageIndex=0;
	private String page = "0";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kc_recorder);
		initViews();
	}
	private void initViews() {
		((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.kc_history_title));
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		
		findViewById(R.id.kc_recroder_ima).setOnClickListener(this);
		findViewById(R.id.kc_recroder_delete).setOnClickListener(this);

		findViewById(R.id.kc_recorder_lay876).setVisibility(View.GONE);

		kcAdapter = new KcAccountAdapter(this, orderList, R.layout.ccpb_listitem);
		
		listview=(AutoRefreshListView) findViewById(R.id.kc_recorder_listview);
		listview.enablePullLoad(true);
		listview.setAdapter(kcAdapter);
		listview.setPageSize(10);
		listview.setAutoListListener(this);
		// The handler is built here on the main thread, so handleMessage runs there and orderList
		// is changed only on that thread.
		listDataHandler = getLvHandler(listview, kcAdapter, 10);
		if (orderList.isEmpty())
			listview.startRefresh(false); // 第一次加载不要转圈，若要转圈就改成true
	}
	// A.LISTVIEW_ACTION_INIT: 默认加载, A.LISTVIEW_ACTION_REFRESH: 刷新, A.LISTVIEW_ACTION_SCROLL: 加载更多
		private void loadLvData(final String indexId, final Handler handler, final int action) {
			// A call made while a request is in flight is dropped with no reply. onRefresh and
			// onLoadMore check isSending first, so they do not move their page counters for a
			// request that never runs.
			if (!isSending) {
				isSending = true;
				new Thread() {
					public void run() {
						// Only codes A.LISTVIEW_ACTION_INIT to A.LISTVIEW_ACTION_SCROLL post a result. Any
						// other code would leave isSending stuck at true.
						if (action == A.LISTVIEW_ACTION_REFRESH || action == A.LISTVIEW_ACTION_SCROLL
								|| action == A.LISTVIEW_ACTION_INIT) {
							try {
								// 1031 carries the fetched list and HANDLE_ERR carries a WSError. In
								// both, arg1 holds the action so handleLvData knows whether to
								// replace or append.
								UIHelper.sendMsgToHandler(handler, 1031, action, fetchOrdersData(indexId));
							} catch (WSError e) {
								UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, action, e);
							} catch (Exception err) {
								A.e("final err,", err);
								UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, action, new WSError(A.FINAL_ERR));
							}
						}
					};
				}.start();
			}
		}
	private android.os.Handler getLvHandler(final AutoRefreshListView lv, final BaseAdapter adapter, 
			final int pageSize) {
		return new Handler() {
			public void handleMessage(Message msg) {
				// Cleared first, so a new refresh or load-more can start once this result is
				// handled, whether it succeeded or failed.
				isSending = false;
				if (msg.what == 1031) {
					int newDataSum = handleLvData(msg.obj, msg.arg1);
					listview.setResultSize(newDataSum);
					lv.stopLoadMore(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
				} else if (msg.what == A.HANDLE_ERR) {
					if (msg.arg1 == A.LISTVIEW_ACTION_SCROLL) {
						// Undoes the increment from onLoadMore, so the next load-more asks for the
						// same page again. A failed refresh needs no rollback because it always
						// asks for page 0.
						pageIndex = pageIndex - 1;
					}
					listview.setResultSize(-1);
					WSError err = (WSError) msg.obj;
					// Code 786 goes to UIHelper.commErrProcess. Otherwise Tools.showCommonErr is
					// tried, and a toast with the error message appears only when it returns
					// false.
					if (err.getErrCode()==786) {
						UIHelper.commErrProcess(UIKcAccRecorder.this, err);
					}else if(!Tools.showCommonErr(UIKcAccRecorder.this, err)){
						Tools.showToast(UIKcAccRecorder.this, err.getMessage());
					}
				}
				lv.stopRefresh();
				adapter.notifyDataSetChanged();
			}
		};
	}
	private int handleLvData(Object obj, int actiontype) {
		List<CCPBVO> newOrderList = (List<CCPBVO>) obj;
		int sum = 0;
		// A refresh clears the old rows even when it returns no rows; other empty results change
		// nothing. It returns 0.
		if (!newOrderList.isEmpty()) {
			sum = newOrderList.size();
			switch (actiontype) {
			case A.LISTVIEW_ACTION_REFRESH:
				orderList.clear();
				orderList.addAll(newOrderList);
				break;
			case A.LISTVIEW_ACTION_INIT:
				orderList.clear();
				orderList.addAll(newOrderList);
				break;
			case A.LISTVIEW_ACTION_SCROLL:
				orderList.addAll(newOrderList);
				break;
			}
		} else if (actiontype == A.LISTVIEW_ACTION_REFRESH) {
			orderList.clear();
		}
		return sum;
	}
		private ArrayList<CCPBVO> fetchOrdersData(String pagedex) throws WSError {
			KcRecorderResult kcRecorderResut = new KcRecorderResult();
			if (!Tools.isNetAvail(this)) {
				// This check runs before the page guard, so a request past the last page still
				// fails with NET_UNAVAILABLE when offline.
				throw new WSError(A.NET_UNAVAILABLE);
			}
			ArrayList<CCPBVO> orders = new ArrayList<CCPBVO>();
			// page holds the last page index from the previous totalNum ("0" when the total was
			// empty or not a number).
			double page1=Double.parseDouble(String.valueOf(page));
			double pageIndex2=Double.parseDouble(String.valueOf(pagedex));
			// A page past the last one returns an empty list without a request. For example, a
			// total of 25 makes page "2", so pageIndex 3 gets no call and handleLvData adds
			// nothing.
			if(pageIndex2<=page1){
			Map<String, String> params = new HashMap<String, String>();
			params.put("customerNo", AppContext.getCustomerNo());
			params.put("page", pagedex);
			String rev = Caller.doPost1(params, AppContext.getLtLoginKey(),
					"https://merchant.example/customerapp/vas/getmerchantchargehistory");

			kcRecorderResut = LefuTMsgParser.parseCCPBResultKCA(rev);
			page=Conversion(kcRecorderResut.totalNum);
			orders = kcRecorderResut.ccpbList;
			}
			return orders;
		}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:// 头部title返回
			this.finish();
			break;
		}

	}
	@Override
	public void onRefresh() {
		if (isSending) {
			return;
		}
		pageIndex=0;
		page="0";
		loadLvData(String.valueOf(pageIndex), listDataHandler, A.LISTVIEW_ACTION_REFRESH);
	}
	@Override
	public void onLoadMore() {
		// Incremented before the request; rolled back on failure but not on an empty page.
		if (isSending) {
			return;
		}
		pageIndex=pageIndex+1;
		loadLvData(String.valueOf(pageIndex), listDataHandler, A.LISTVIEW_ACTION_SCROLL);
	}
	// 由总条数算出最后一页的页码(每页10条, 从0开始)
	private String Conversion(String msg) {
		String page="0";
		if(!TextUtils.isEmpty(msg)){
			try {
				// With a total of 25, 25/10 is 2 with a remainder, giving "2" (pages 0 to 2). A
				// total of 20 divides evenly, giving 2 - 1 = "1". A total of 0 gives "-1", after
				// which only a refresh, which resets page to "0", can fetch again. Text that is
				// not a number is caught and leaves "0".
				int a = Integer.parseInt(msg);
				if (a%10==0) {
					int cc=(int) Math.floor(a/10);
					page = String.valueOf(cc-1);
				} else {
					int cc=(int) Math.floor(a/10);
					page = String.valueOf(cc);
				}
			} catch (Exception e) {

			}
		}
		return page;
	}
	}
