/*
 * Lists settlement accounts in a ListView inside a SwipeRefreshLayout. onCreate builds the views
 * and then loads the accounts, and each swipe calls loadAccounts again. loadAccounts checks the
 * network, shows a progress indicator and fetches on a background thread. It posts the bean or an
 * ApiException to the handler, which hides the progress, stops the spinner and replaces the
 * contents of accountList, which the adapter shares. initViews must run before loadAccounts,
 * because both the no-network branch and the handler use refreshLayout.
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
import com.bramelin.mobile.R;
import com.bramelin.mobile.LogUtil;
import com.bramelin.mobile.core.net.ApiException;
import com.bramelin.mobile.core.net.RequestBuilder;
import com.bramelin.mobile.adptr.SettleCardAdapter;
import com.bramelin.mobile.util.NetworkUtil;
import com.bramelin.mobile.util.HandlerUtil;
import com.bramelin.mobile.client.bean.lefut.SettleAccountListBean;
import com.bramelin.mobile.client.bean.lefut.SettleCardVO;
import com.bramelin.mobile.client.api.ApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UISettleCard extends Activity implements SwipeRefreshLayout.OnRefreshListener,
		View.OnClickListener {
	private SwipeRefreshLayout refreshLayout;
	private SettleCardAdapter adapter;
	private ListView listView;
	private List<SettleCardVO> accountList = new ArrayList<SettleCardVO>();

	private boolean loading = false;
	/**
	 * Every message first clears loading, dismisses the progress indicator and stops the swipe
	 * spinner, whether the result is success or failure.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			loading = false;
			NetworkUtil.dismissProgress();
			refreshLayout.setRefreshing(false);
			// GET_SETTLE_CARD_SUCCESS: accounts loaded, HANDLE_ERR: request failed
			switch (msg.what) {
			case A.GET_SETTLE_CARD_SUCCESS:
				SettleAccountListBean allRet = (SettleAccountListBean) msg.obj;
				// clear plus addAll keeps the list instance the adapter was built with, so
				// notifyDataSetChanged shows the new accounts.
				accountList.clear();
				accountList.addAll(allRet.accounts);
				adapter.notifyDataSetChanged();
				break;
			case A.HANDLE_ERR:
				ApiException ae = (ApiException) msg.obj;
				// Code 805 goes to HandlerUtil.handleApiError. Any other error shows a known
				// message if possible, and otherwise a toast with the exception text.
				if (ae.getCode() == 805) {
					HandlerUtil.handleApiError(UISettleCard.this, ae);
				} else if (!NetworkUtil.showKnownError(UISettleCard.this, ae)) {
					NetworkUtil.showToast(UISettleCard.this, ae.getMessage());
				}

				break;
			}
		}
	};

	/**
	 * While a load is running, a second call does nothing. The spinner from that swipe is then
	 * stopped when the running request's message arrives.
	 */
	private void loadAccounts() {
		if (NetworkUtil.isNetworkAvailable(this)) {
			if (!loading) {
				NetworkUtil.showProgress(this);
				loading = true;
				new Thread() {
					@Override
					public void run() {
						try {
							Map<String, String> paramMap = new HashMap<String, String>();
							paramMap.put("customerNo", AppContext.getCustomerNo());
							String url = "https://api.merchant.example/customerapp/settle/getsettleaccountinfolist";
							SettleAccountListBean allRet = ApiClient
									.parseSettleAccounts(RequestBuilder.build(paramMap,
											AppContext.getToken(), url));
							HandlerUtil.sendMessage(handler,
									A.GET_SETTLE_CARD_SUCCESS, allRet);
						} catch (final ApiException ae) {
							HandlerUtil.sendMessage(handler,
									A.HANDLE_ERR, ae);
						} catch (Exception e) {
							LogUtil.error("final err,", e);
							// Any other exception becomes code FINAL_ERR, so the handler's cast to
							// ApiException holds.
							HandlerUtil.sendMessage(handler,
									A.HANDLE_ERR,
									new ApiException(A.FINAL_ERR));
						}
					}
				}.start();
			}
		} else {
			// With no network no request is made and loading is left unchanged. Only the spinner
			// has to be stopped here.
			NetworkUtil.showToast(this, getString(R.string.no_net_conn));
			refreshLayout.setRefreshing(false);
		}
	}

	private void initViews() {
		((TextView) findViewById(R.id.main_head_title))
				.setText(R.string.sd_settle_title);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_ly_004);
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setColorScheme(R.color.gray_bg, R.color.white,
				R.color.gray_bg, R.color.white);
		adapter = new SettleCardAdapter(this, accountList,
				R.layout.settle_card_listitem);
		listView = (ListView) findViewById(R.id.settle_card_list_listview);
		listView.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The header back button closes the activity.
		case R.id.main_head_back:
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settle_card_main);
		initViews();
		loadAccounts();
	}

	@Override
	public void onRefresh() {
		loadAccounts();
	}
}
