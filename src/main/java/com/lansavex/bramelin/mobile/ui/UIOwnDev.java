/*
 * Fetches a device list for the customer number in AppContext and shows it in a pull-to-refresh
 * list. loadData runs the post and the parsing on a background thread and passes an OwnDevResult
 * or a WSError to the handler on the main thread. isSending is set before the thread starts and
 * cleared only in the handler, so the first load and later pulls never overlap. An empty result
 * hides the list and shows a tips text instead.
 */
package com.lansavex.bramelin.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.adptr.OwnDevAdapter;
import com.bramelin.mobile.client.bean.lefut.OwnDevResult;
import com.bramelin.mobile.client.bean.lefut.OwnDeviceVO;
import com.lansavex.bramelin.mobile.client.message.LefuTMsgParser;
import com.lansavex.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UIOwnDev extends Activity implements View.OnClickListener,
		SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Holds OwnDeviceVO rows despite its name. It is the list given to OwnDevAdapter and is
	 * refilled in place.
	 */
	private List<OwnDeviceVO> noticeList = new ArrayList<OwnDeviceVO>();
	private ListView lvNotice;
	private OwnDevAdapter adapter; 
	private SwipeRefreshLayout mSwipeLayout;
	private TextView devVoidTips;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_own_dev_main);
		initViews();
		loadData();
	}

	/**
	 * Touched only on the main thread: set in loadData, cleared in the handler.
	 */
	private boolean isSending = false;

	private void loadData() {
		// With no network only the spinner is stopped, since a pull may have started it; no
		// request is sent.
		if (!MeTools.isNetAvail(this)) {
			MeTools.showToast(this, getString(R.string.no_net_conn));
			mSwipeLayout.setRefreshing(false);
		} else if (!isSending) {
			MeTools.showDialog(this);
			isSending = true;
			new Thread() {
				public void run() {
					try {
						Map<String, String> params = new HashMap<String, String>();
						// The customer number is the only parameter and is sent together with the
						// login key; the reply is parsed before message 816 is posted.
						params.put("customerNo", AppContext.getCustomerNo());
						String rev = Caller.doPost1(params,
								AppContext.getLtLoginKey(), "https://v.pay.example/customerapp/pos/getshopposinfo");
						OwnDevResult result = LefuTMsgParser
								.parseOwnDevData(rev);
						UIHelper.sendMsgToHandler(handler, 816, result);
					} catch (WSError e) {
						UIHelper.sendMsgToHandler(handler,
								MeA.HANDLE_ERR, e);
					} catch (Exception e) {
						MeA.e("final err,", e);
						UIHelper.sendMsgToHandler(handler,
								MeA.HANDLE_ERR,
								new WSError(MeA.FINAL_ERR));
					}
				}
			}.start();
		}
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

	@Override
	public void onRefresh() {
		// While a request is running a pull does nothing; the reply's handler stops the spinner.
		if (!isSending) {
			loadData();
		}
	}

	/** 初始化组件 */
	private void initViews() {
		TextView main_head_title = (TextView) (findViewById(R.id.main_head_title));
		main_head_title.setText(R.string.od_own_dev_title);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		// Shown in place of the list when the server returns no devices.
		devVoidTips = (TextView)(findViewById(R.id.own_dev_void_tips));
		
		mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_ly_005);
		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setColorScheme(R.color.gray_bg, R.color.white,
				R.color.gray_bg, R.color.white);

		adapter = new OwnDevAdapter(this, noticeList, R.layout.me_own_dev_listitem);
		lvNotice = (ListView) findViewById(R.id.own_dev_list_listview);
		lvNotice.setAdapter(adapter);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Reset before the switch so a failed load still allows another pull.
			isSending = false;
			MeTools.closeDialog();
			mSwipeLayout.setRefreshing(false);
			switch (msg.what) {
			case 816:
				OwnDevResult result=(OwnDevResult)msg.obj;
				// On an empty result the old rows stay in noticeList but the list view is hidden,
				// so they are not seen; the next non-empty result clears and replaces them.
				if(result.devList.isEmpty()){
					devVoidTips.setVisibility(View.VISIBLE);
					lvNotice.setVisibility(View.GONE);
				}else{
					devVoidTips.setVisibility(View.GONE);
					lvNotice.setVisibility(View.VISIBLE);
					noticeList.clear();
					noticeList.addAll(result.devList);
					adapter.notifyDataSetChanged();
				}
				break;
			case MeA.HANDLE_ERR:
				WSError err = (WSError) msg.obj;
				// Error code 817 goes to UIHelper.commErrProcess. Other errors try showCommonErr
				// and fall back to a toast when it returns false.
				if (err.getErrCode() == 817) {
					UIHelper.commErrProcess(UIOwnDev.this, err);
				} else {
					if (!MeTools.showCommonErr(UIOwnDev.this, err)) {
						MeTools.showToast(UIOwnDev.this, err.getMessage());
					}
				}
				break;
			default:
				break;
			}
		}
	};
}
