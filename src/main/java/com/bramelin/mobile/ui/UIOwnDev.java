/*
 * Lists the devices returned for the current customer number. onCreate wires the views and loads
 * once, and pull-to-refresh reloads. Each load runs on a background thread and sends the customer
 * number and login key to the device endpoint. The main-thread handler resets the busy state and
 * then either reports a WSError or shows the devices, switching to an empty-state message when
 * none come back.
 */
package com.bramelin.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.AppLog;
import com.bramelin.mobile.R;
import com.bramelin.mobile.adptr.OwnDevAdapter;
import com.bramelin.mobile.client.bean.lefut.OwnDevResult;
import com.bramelin.mobile.client.bean.lefut.OwnDeviceVO;
import com.bramelin.mobile.client.message.LefuTMsgParser;
import com.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UIOwnDev extends Activity implements View.OnClickListener,
		SwipeRefreshLayout.OnRefreshListener {
	private SwipeRefreshLayout mSwipeLayout;
	private ListView lvNotice;
	private TextView devVoidTips;
	/**
	 * This list is handed to OwnDevAdapter, so new results are copied into it in place rather than
	 * replacing it.
	 */
	private List<OwnDeviceVO> noticeList = new ArrayList<OwnDeviceVO>();
	private OwnDevAdapter adapter;
	private boolean isSending = false;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Reset on every message so that a success, an empty result or an error all stop the
			// dialog and spinner and allow the next load.
			isSending = false;
			Tools.closeDialog();
			mSwipeLayout.setRefreshing(false);
			switch (msg.what) {
			case A.HANDLE_ERR: {
				WSError err = (WSError) msg.obj;
				// Code 817 goes to UIHelper.commErrProcess. Other errors are toasted only when
				// Tools.showCommonErr does not handle them.
				if (err.getErrCode() == 817) {
					UIHelper.commErrProcess(UIOwnDev.this, err);
				} else if (!Tools.showCommonErr(UIOwnDev.this, err)) {
					Tools.showToast(UIOwnDev.this, err.getMessage());
				}
			}
				break;
			case A.GET_OWN_DEV_SUCCESS:
				OwnDevResult result = (OwnDevResult) msg.obj;
				// An empty result hides the list, shows devVoidTips and returns before noticeList
				// is cleared, so the previous rows stay in the adapter while the list is hidden.
				if (result.devList.isEmpty()) {
					devVoidTips.setVisibility(View.VISIBLE);
					lvNotice.setVisibility(View.GONE);
					return;
				}
				devVoidTips.setVisibility(View.GONE);
				lvNotice.setVisibility(View.VISIBLE);
				noticeList.clear();
				noticeList.addAll(result.devList);
				adapter.notifyDataSetChanged();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.own_dev_main);

		initViews();
		loadData();
	}

	private void loadData() {
		// With no network, isSending is left false and the spinner stopped, so the user can pull
		// to retry.
		if (!Tools.isNetAvail(this)) {
			Tools.showToast(this, getString(R.string.no_net_conn));
			mSwipeLayout.setRefreshing(false);
			return;
		}

		// Also blocks overlap for the first load from onCreate, which does not go through
		// onRefresh.
		if (isSending) {
			return;
		}
		Tools.showDialog(this);
		isSending = true;

		new Thread() {
			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					// The customer number from AppContext selects whose devices the endpoint
					// returns.
					params.put("customerNo", AppContext.getCustomerNo());
					String rev = Caller.doPost1(params,
							AppContext.getLtLoginKey(),
							"https://api.shop.example/mes/pos/getshopposinfo");
					OwnDevResult result = LefuTMsgParser.parseOwnDevData(rev);
					UIHelper.sendMsgToHandler(handler,
							A.GET_OWN_DEV_SUCCESS, result);
				} catch (WSError e) {
					UIHelper.sendMsgToHandler(handler,
							A.HANDLE_ERR, e);
				} catch (Exception e) {
					// Any non-WSError failure, including a parse error, is reported as a WSError
					// built from A.FINAL_ERR.
					AppLog.e("final err,", e);
					UIHelper.sendMsgToHandler(handler,
							A.HANDLE_ERR, new WSError(
									A.FINAL_ERR));
				}
			}
		}.start();
	}

	private void initViews() {
		((TextView) findViewById(R.id.main_head_title))
				.setText(R.string.od_own_dev_title);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		devVoidTips = (TextView) findViewById(R.id.own_dev_void_tips);

		mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_ly_005);
		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setColorScheme(R.color.gray_bg, R.color.white,
				R.color.gray_bg, R.color.white);

		adapter = new OwnDevAdapter(this, noticeList, R.layout.own_dev_listitem);

		lvNotice = (ListView) findViewById(R.id.own_dev_list_listview);
		lvNotice.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		}
	}

	@Override
	public void onRefresh() {
		if (!isSending) {
			loadData();
		}
	}
}
