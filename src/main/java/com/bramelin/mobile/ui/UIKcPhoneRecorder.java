/*
 * Shows the paged history of phone charges for one mobile number the user enters. A search click,
 * onRefresh or onLoadMore calls loadLvData, which fetches one page on a worker thread through
 * fetchOrdersData and posts the outcome to the handler built by getLvHandler. That handler runs on
 * the main thread, merges rows through handleLvData and stops the list's refresh and load-more
 * spinners. The steps share isSending, pageIndex, page and phoneNumS: pageIndex is the page asked
 * for, page is the last page the server reports, and isSending lets only one request run at a
 * time.
 */
package com.bramelin.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.R;
import com.bramelin.mobile.adptr.KcPhoneAdapter;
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

public class UIKcPhoneRecorder extends Activity implements View.OnClickListener, AutoRefreshListView.IAutoListListener {

	private EditText phoneNum;

	/**
	 * Rows behind kcAdapter; changed only in handleLvData, which runs from the handler on the main
	 * thread just before notifyDataSetChanged.
	 */
	private List<CCPBVO> orderList = new ArrayList<CCPBVO>();
	private KcPhoneAdapter kcAdapter;
	private AutoRefreshListView listview;
	private Handler listDataHandler;

	/**
	 * True from the start of a request until the handler gets its reply or error; while set,
	 * loadLvData, onRefresh and onLoadMore start nothing.
	 */
	private boolean isSending = false;
	/**
	 * Zero-based page being requested; onLoadMore raises it before the request, and the handler
	 * lowers it again if that load-more fails.
	 */
	private int pageIndex = 0;
	/**
	 * Last page index the server reports, as text from Conversion; reset to "0" on each search or
	 * refresh so page 0 always passes the bound in fetchOrdersData.
	 */
	private String page = "0";
	/**
	 * Number sent as "phone" with every query; taken from the field on search and cleared when the
	 * field is emptied or the delete button is used.
	 */
	private String phoneNumS;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kc_recorder);
		initViews();

	}

	private void initViews() {
		((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.kc_history_ph_title));
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.kc_recroder_ima).setOnClickListener(this);
		findViewById(R.id.kc_recroder_delete).setOnClickListener(this);
		phoneNum = ((EditText) findViewById(R.id.kc_recorder_edi));
		phoneNum.addTextChangedListener(new ContentTextWatcher(phoneNum));

		kcAdapter = new KcPhoneAdapter(this, orderList, R.layout.ccpb_listitem);
		listview = (AutoRefreshListView) findViewById(R.id.kc_recorder_listview);
		listview.enablePullLoad(true);
		listview.setAdapter(kcAdapter);
		listview.setPageSize(10);
		listview.setAutoListListener(this);

		// Built here on the main thread, so messages posted from worker threads are handled there.
		listDataHandler = getLvHandler(listview, kcAdapter, pageIndex);

		if (orderList.isEmpty()) {
			listview.startRefresh(false);
		}

	}

	// action: A.LISTVIEW_ACTION_INIT init, A.LISTVIEW_ACTION_REFRESH refresh or new search,
	// A.LISTVIEW_ACTION_SCROLL load next page
	private void loadLvData(final String indexId, final Handler handler, final int action) {
		// A call made while a request runs is dropped, not queued; a search clicked during a load
		// still resets pageIndex, page and phoneNumS but sends nothing.
		if (!isSending) {
			isSending = true;
			new Thread() {
				public void run() {
					if (action == A.LISTVIEW_ACTION_REFRESH || action == A.LISTVIEW_ACTION_SCROLL || action == A.LISTVIEW_ACTION_INIT) {
						try {
							// Success posts 1093 with the action in arg1, so handleLvData knows
							// whether to replace or append. Failures post HANDLE_ERR with a WSError;
							// unexpected exceptions are wrapped as code FINAL_ERR.
							UIHelper.sendMsgToHandler(handler, 1093, action, fetchOrdersData(indexId));
						} catch (WSError e) {
							UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, action, e);
						} catch (Exception e) {
							LefuLogger.error("final err,", e);
							UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, action, new WSError(A.FINAL_ERR));
						}
					}
				}
			}.start();
		}
	}

	private Handler getLvHandler(final AutoRefreshListView lv, final BaseAdapter adapter, final int pageSize) {
		return new Handler() {
			public void handleMessage(Message msg) {
				// Cleared for every message, reply or error, so the next refresh or load-more can
				// start.
				isSending = false;
				if (msg.what == 1093) {
					int newDataSum = handleLvData(msg.obj, msg.arg1);
					// Count of rows received; an error passes -1 instead.
					listview.setResultSize(newDataSum);
					lv.stopLoadMore(getString(R.string.ptr_last_update_time) + new Date().toLocaleString());
				} else if (msg.what == A.HANDLE_ERR) {
					listview.setResultSize(-1);
					if (msg.arg1 == A.LISTVIEW_ACTION_SCROLL) {
						// Undo the increment from onLoadMore so the same page is asked for again
						// next time.
						pageIndex--;
					}
					WSError err = ((WSError) msg.obj);
					// Error code 1094 goes to UIHelper.commErrProcess; other errors go to
					// Tools.showCommonErr, or to a toast with the error message when that returns
					// false.
					if (err.getErrCode() == 1094) {
						UIHelper.commErrProcess(UIKcPhoneRecorder.this, err);
					} else if (!Tools.showCommonErr(UIKcPhoneRecorder.this, err)) {
						Tools.showToast(UIKcPhoneRecorder.this, err.getMessage());
					}
				}
				lv.stopRefresh();
				adapter.notifyDataSetChanged();
			}

		};
	}

	/**
	 * Returns the number of rows received, 0 for an empty reply.
	 */
	private int handleLvData(Object obj, int actiontype) {
		int sum = 0;
		@SuppressWarnings("unchecked")
		List<CCPBVO> newOrderList = (List<CCPBVO>) obj;
		// An empty load-more result leaves orderList untouched; a refresh or new search that
		// finds nothing clears the old rows.
		if (!newOrderList.isEmpty() || actiontype != A.LISTVIEW_ACTION_SCROLL) {
			sum = newOrderList.size();
			switch (actiontype) {
			// A.LISTVIEW_ACTION_INIT and A.LISTVIEW_ACTION_REFRESH replace the rows;
			// A.LISTVIEW_ACTION_SCROLL appends the next page.
			case A.LISTVIEW_ACTION_INIT:
			case A.LISTVIEW_ACTION_REFRESH:
				orderList.clear();// 先清除原有数据
				orderList.addAll(newOrderList);
				break;
			case A.LISTVIEW_ACTION_SCROLL:
				for (CCPBVO newOrder : newOrderList) {
					orderList.add(newOrder);
				}
				break;
			default:
				break;
			}

		}
		return sum;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.kc_recroder_ima:
			if (!TextUtils.isEmpty(phoneNum.getText().toString())) {
				if (Tools.isMobileNo(phoneNum.getText().toString())) {
					pageIndex = 0;
					page = "0";
					phoneNumS = phoneNum.getText().toString();
					// The first page goes out as the text "0".
					loadLvData(String.valueOf(pageIndex), listDataHandler, A.LISTVIEW_ACTION_REFRESH);
					findViewById(R.id.kc_recroder_delete).setVisibility(View.VISIBLE);

				} else {
					Tools.showToast(UIKcPhoneRecorder.this, getString(R.string.regist_phone_num_rules));
				}

			} else {
				Tools.showToast(UIKcPhoneRecorder.this, getString(R.string.kc_toos1));
			}
			break;
		case R.id.kc_recroder_delete:
			// Emptying the field also fires ContentTextWatcher, which clears phoneNumS and hides
			// this button too.
			phoneNum.setText("");
			phoneNumS="";
			findViewById(R.id.kc_recroder_delete).setVisibility(View.GONE);
			break;
		case R.id.main_head_back:
			this.finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Runs on the worker thread; the argument is the page index as text and is sent as "page".
	 * Example: after a reply with totalNum 25, page is "2", so pageIndex 3 fails the bound and an
	 * empty list comes back without a request. No network throws WSError NET_UNAVAILABLE, which
	 * loadLvData posts as HANDLE_ERR.
	 */
	private List<CCPBVO> fetchOrdersData(String lastOrderId) throws WSError {
		List<CCPBVO> ccpbList = null;
		if (!Tools.isNetAvail(this)) {
			throw new WSError(A.NET_UNAVAILABLE);
		}
		final double pageNum = Double.parseDouble(String.valueOf(page));
		final double currentIndex = Double.parseDouble(String.valueOf(pageIndex));
		if (currentIndex <= pageNum) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("customerNo", AppContext.getCustomerNo());
			params.put("page", lastOrderId);
			params.put("phone", phoneNumS);
			String rev = Caller.doPost1(params, AppContext.getLtLoginKey(), "https://v.example/customerapp/vas/getphonechargehistory");
			KcRecorderResult result = LefuTMsgParser.parseCCPBResultKCP(rev);
			// Each reply updates the bound, so a total that changes between pages moves the last
			// page.
			page = Conversion(result.totalNum);
			LefuLogger.info("PAGE----totalnum--" + page);
			ccpbList = result.ccpbList;

		} else {
			ccpbList = new ArrayList<CCPBVO>();
		}

		return ccpbList;
	}

	private class ContentTextWatcher implements TextWatcher {
		private EditText et;

		public ContentTextWatcher(EditText edi) {
			et = edi;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Only an empty field resets the stored number; typing another number keeps the old
			// one until the next search.
			if (TextUtils.isEmpty(s.toString())) {
				phoneNumS = "";
				findViewById(R.id.kc_recroder_delete).setVisibility(View.GONE);
			}

		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}

	@Override
	public void onRefresh() {
		if (isSending) {
			return;
		}
		// A refresh reloads from page 0 for the current phoneNumS.
		pageIndex = 0;
		page = "0";
		loadLvData(String.valueOf(pageIndex), listDataHandler, A.LISTVIEW_ACTION_REFRESH);
	}

	@Override
	public void onLoadMore() {
		if (isSending) {
			return;
		}
		// Raised before the request; on failure the handler rolls it back.
		pageIndex++;
		loadLvData(String.valueOf(pageIndex), listDataHandler, A.LISTVIEW_ACTION_SCROLL);
	}

	// Turns the total record count into the last zero-based page index (10 records per page)
	private String Conversion(String msg) {
		// Local result, separate from the field page; the caller stores it.
		String page = "0";
		if (!TextUtils.isEmpty(msg)) {
			try {
				int total = Integer.parseInt(msg);
				// Examples: total 30 gives "2" (pages 0 to 2), total 25 gives "2", and total 0
				// gives "-1", so no page passes the bound. Empty input gives "0"; unparseable
				// input is logged and gives "0".
				if (total % 10 == 0) {
					int pageCount = (int) Math.floor(total / 10);
					page = String.valueOf(pageCount - 1);
				} else {
					int pageCount = (int) Math.floor(total / 10);
					page = String.valueOf(pageCount);
				}
			} catch (Exception e) {
				LefuLogger.error("Conversion :" + e);
			}
		}
		return page;
	}

}
