/*
 * Shows a paged list of transfer records in a pull-to-refresh list. Pull-down and scroll-to-end
 * callbacks set the page counter and call loadLvData, which fetches one page on a worker thread.
 * The worker posts the rows, or a WSError, to the handler built by getLvHandler. On the main
 * thread that handler clears isSending, merges rows through handleLvData or reports the error, and
 * stops the list's spinners. The fields pageindex and page decide in fetchOrdersData whether a
 * request is sent at all.
 */
package com.lansavex.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.adptr.KKMyAdapter;
import com.bramelin.mobile.client.bean.lefut.HistoryBean;
import com.bramelin.mobile.client.bean.lefut.HistorylistResult;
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

public class UIHistoryActivity extends Activity implements View.OnClickListener, AutoRefreshListView.IAutoListListener {

	protected static final int IMPOART_SUCCESS = 0;
	protected static final int IMPOART_FAIL = 0;
	private  KKMyAdapter adapter; 
	
	private ImageView main_head_back; 
	private TextView main_head_title;
	
	private AutoRefreshListView xListView;
	/**
	 * True from the start of a request until the handler receives its reply; while it is set, new
	 * refresh and load-more calls are dropped, so only one request runs at a time.
	 */
	private boolean isSending = false;
	/**
	 * Backing list shared with the adapter; only the handler, on the main thread, changes it
	 * through handleLvData.
	 */
	private List<HistoryBean> historylist = new ArrayList<HistoryBean>();
	/**
	 * Zero-based page number of the latest request; load-more increments it before sending.
	 */
	private int pageindex = 0; //默认0页
	/**
	 * Index of the last page, held as a string and set by Conversion from the server's total
	 * count; refresh resets it to "0" so that page 0 always passes the check in fetchOrdersData.
	 */
	private String page = "0";
	
	private Handler handler; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_activity_history);
		
		main_head_title = (TextView) findViewById(R.id.main_head_title);
		main_head_title.setVisibility(View.VISIBLE);
		main_head_title.setText("转账记录"); 
		main_head_back = (ImageView) findViewById(R.id.main_head_back);
		main_head_back.setVisibility(View.VISIBLE);
		main_head_back.setOnClickListener(this);
		
		xListView = (AutoRefreshListView) findViewById(R.id.xListView);
		adapter = new KKMyAdapter(this, historylist);
		setListView();
		
		
	} 
	

	/**
	 * 设置lv 的各种值和监听器
	 */
	private void setListView() {
		xListView.setAdapter(adapter);
		xListView.enablePullLoad(true);
		xListView.setPageSize(10);
		xListView.setAutoListListener(this);
		// Built before any load starts, since loadLvData hands this field to the worker thread.
		handler = getLvHandler(xListView, adapter, pageindex);
		if (historylist.isEmpty()) {
			xListView.startRefresh(false);
		}
		
	}

	/**
	 * 下拉刷新动作
	 */
	public void onRefresh() {
		if (isSending) {
			return;
		}
		// Refresh always restarts at page 0 and resets the last-page bound along with it.
		pageindex =0;
		page = "0";
		loadLvData(String.valueOf(pageindex), handler, MeA.LISTVIEW_ACTION_REFRESH); 
	}

	/**
	 * 上来加载更多动作
	 */
	public void onLoadMore() {
		if (isSending) {
			return;
		}
		pageindex = pageindex + 1;
		loadLvData(String.valueOf(pageindex), handler, MeA.LISTVIEW_ACTION_SCROLL);
	}
	
	
	/**
	 * 从网络端获取数据
	 * 
	 * @param indexId
	 * @param handler
	 * @param action
	 */
	private void loadLvData(final String indexId, final Handler handler,
			final int action) {
		if (!isSending) {
			isSending = true;
			new Thread() {
				@Override
				public void run() {
					if (action == MeA.LISTVIEW_ACTION_REFRESH
							|| action == MeA.LISTVIEW_ACTION_SCROLL
							|| action == MeA.LISTVIEW_ACTION_INIT) {
						try {							
							// On success the rows are posted with code 1033 and the action in
							// arg1, so handleLvData knows whether to replace or append.
							UIHelper.sendMsgToHandler(handler,
									1033, action, fetchOrdersData(indexId));
						} catch (WSError e) {
							UIHelper.sendMsgToHandler(handler,
									MeA.HANDLE_ERR, action, e);
						} catch (Exception e) {
							MeA.e("final err,", e);
							UIHelper.sendMsgToHandler(handler,
									MeA.HANDLE_ERR, action, new WSError(MeA.FINAL_ERR));
						}
					} 
				}
			}.start();
		}
	}
	
	
	/**
	 * 处理返回数据
	 * 
	 * @param lv
	 * @param adapter
	 * @param pageSize
	 * @return
	 */
	private Handler getLvHandler(final AutoRefreshListView lv,
			final BaseAdapter adapter, final int pageSize) {
		return new Handler() {

			public void handleMessage(Message msg) {
				// After onDestroy sets the field to null, replies from a thread still running are
				// dropped here instead of touching a finished activity.
				if (UIHistoryActivity.this.handler == null) {
					return;
				}
				// Cleared for success and error alike, which lets the next pull or scroll start a
				// request.
				isSending = false;
				if (msg.what == 1033) {
					int newDataSum = handleLvData(msg.obj, msg.arg1);
					xListView.setResultSize(newDataSum);
					lv.stopLoadMore(getString(R.string.ptr_last_update_time)
							+ new Date().toLocaleString());

				} else if (msg.what == MeA.HANDLE_ERR) {
					// The list view gets the row count of the page on success and -1 on error.
					xListView.setResultSize(-1);
					if (msg.arg1 == MeA.LISTVIEW_ACTION_SCROLL) {
						// Undoes the increment from onLoadMore, so the failed page is requested
						// again on the next scroll.
						pageindex--;
					}
					WSError err = (WSError) msg.obj;
					// Error code 786 goes to the shared UIHelper.commErrProcess handling; other
					// errors show the common message, or a toast with the error text if
					// showCommonErr returns false.
					if (err.getErrCode() == 786) {
						UIHelper.commErrProcess(UIHistoryActivity.this, err);
					} else {
						if (!MeTools.showCommonErr(UIHistoryActivity.this, err)) {
							MeTools.showToast(UIHistoryActivity.this, err.getMessage());
						}

					}
				}
				lv.stopRefresh();
				adapter.notifyDataSetChanged();
			}

		};
	}
	
	/*
	 * 接收成功回调函数
	 */
	@SuppressWarnings("unchecked")
	private int handleLvData(Object obj, int actiontype) {
		// Returns the number of rows received; an empty page returns 0 and leaves the list
		// unchanged, even on refresh.
		int sum = 0;
		List<HistoryBean> newOrderList = (List<HistoryBean>) obj;

		if (!newOrderList.isEmpty()) {
			sum = newOrderList.size();
			switch (actiontype) {
			case MeA.LISTVIEW_ACTION_INIT:
				historylist.clear();
				historylist.addAll(newOrderList);
				break;
			case MeA.LISTVIEW_ACTION_REFRESH:
				historylist.clear();
				historylist.addAll(newOrderList);
				break;
			case MeA.LISTVIEW_ACTION_SCROLL:
				// Load-more appends the new page after the rows already shown.
				for (HistoryBean history : newOrderList) {
					historylist.add(history);
				}
				break;
			default:
				break;
			}
		}

		return sum;
	}
	
	
	/**
	 * 向服务器请求数据
	 * 
	 * @param lastOrderId
	 * @return
	 * @throws WSError
	 */
	private List<HistoryBean> fetchOrdersData(String lastOrderId)
			throws WSError {
		if (!MeTools.isNetAvail(UIHistoryActivity.this)) {
			throw new WSError(MeA.NET_UNAVAILABLE);
		}

		// A load-more past the last page returns an empty list without a network call. For
		// example, totalNum 25 sets page to "2", so a request for pageindex 3 is skipped.
		double pageValue = Double.parseDouble(String.valueOf(page));
		double requestedPageIndex = Double.parseDouble(String
				.valueOf(pageindex));

		List<HistoryBean> historylist;
		if (requestedPageIndex <= pageValue) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("customerNo", AppContext.getCustomerNo());
			// The page number is sent as pageNo; lastOrderId carries pageindex as a string.
			params.put("pageNo", lastOrderId);
			String rev = Caller.doPost1(params, AppContext.getLtLoginKey(),
					"https://v.payapp.example/customerapp/transferHistory");
			HistorylistResult result = LefuTMsgParser.historyResponseYHlstype(rev);
			// Each response updates the last-page bound from its totalNum.
			page = Conversion(result.totalNum);
			historylist = result.historylist;
		} else {
			historylist = new ArrayList<HistoryBean>();
		}

		return historylist;

	}
	
	
	
	/**
	 * 根据总条数计算最后一页的页码（每页10条，页码从0开始）
	 */
	 private String Conversion(String msg){
		   // If totalNum is empty or not a number, the bound falls back to the next page index, so
		   // one more load-more request is allowed.
		   String page=String.valueOf(pageindex + 1);
		   if (!TextUtils.isEmpty(msg)) {
			   try {
				   int total=Integer.parseInt(msg);
				 // Examples: 20 rows fill pages 0 and 1, giving "1"; 25 rows give "2" for the
				 // partial third page; 0 rows give "-1".
				 if (total%10==0) {
					int pages =(int) Math.floor(total/10);
					page=String.valueOf(pages-1);
				 }else {
					int pages= (int) Math.floor(total/10);
					page=String.valueOf(pages);
				 }
			} catch (Exception e) {
				MeA.e("Conversion :" + e);
			}
		   }
		return page;
		    
	   }
	
	@Override
	public void onDestroy() {
		MeTools.closeDialog();
		// Clearing pending messages and nulling the field makes any late reply hit the null check
		// in handleMessage.
		handler.removeCallbacksAndMessages(null);
		handler.removeCallbacksAndMessages(null);
		handler = null;
		super.onDestroy();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			// Back, from the header arrow or the hardware key, opens UIImportCodeActivity and
			// closes this screen.
			Intent intent = new Intent(this, UIImportCodeActivity.class);
			startActivity(intent);
			finish();
			break;

		default:
			break;
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press triggers the jump; auto-repeat events do not.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			Intent intent = new Intent(this, UIImportCodeActivity.class);
			startActivity(intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
