/*
 * Shows the user's quick-charge balance and opens the related screens. The balance is fetched on a
 * worker thread by a POST carrying the customer number and login key; the reply is parsed into a
 * ResponseKcBean and handed to the main-thread handler, which updates the view. A load starts in
 * onCreate, on every pull-to-refresh, and on resume while AppContext.KCisNeedLoad is true. The
 * phone-recharge entry works only after a balance has been loaded.
 */
package com.lansavex.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.lefu.mobile.flowrecharge.RechargeFlowActivity;
import com.lansavex.bramelin.mobile.AppManager;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseKcBean;
import com.lansavex.bramelin.mobile.client.message.LefuTMsgParser;
import com.lansavex.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;

import java.util.HashMap;
import java.util.Map;

public class UIKcMain extends Activity implements View.OnClickListener,SwipeRefreshLayout.OnRefreshListener{
	
	private TextView money;//余额
	private SwipeRefreshLayout mSwipeLayout;
	/**
	 * Balance text from the last successful load; null until then, which blocks the phone-recharge
	 * entry.
	 */
	private String balance;
	
	private static final int LOAD_SUCCESS = 0x2300;
	private static final int LOAD_FAIL = 0x2301;
	
	/**
	 * Set while a request is in flight so that refresh, resume and create cannot start a second
	 * one; cleared by every handler message.
	 */
	private boolean isSending = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppManager.getInstance().putActivity(this);
		setContentView(R.layout.me_kc_main);
		initViews();
		loadata();
	}
	
	//初始化界面
	private void initViews(){
		((TextView) findViewById(R.id.main_head_title))
		.setText(getString(R.string.kc_title));
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		
		money= (TextView) findViewById(R.id.kc_main_money);
		findViewById(R.id.kc_main_xy).setOnClickListener(this);
		
		mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.kc_main_sw);
		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setColorScheme(R.color.gray_bg, R.color.white,
				R.color.gray_bg, R.color.white);
		
		findViewById(R.id.kc_main_zh_set).setOnClickListener(this);
		findViewById(R.id.kc_main_yezc).setOnClickListener(this);
		findViewById(R.id.kc_main_sjcz).setOnClickListener(this);
		findViewById(R.id.kc_main_qbcz).setOnClickListener(this);
		findViewById(R.id.kc_main_more).setOnClickListener(this);
		
	}
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Whatever the outcome, the progress dialog, the sending flag and the refresh spinner
			// are reset first.
			MeTools.closeDialog();// 关闭对话框

			isSending = false;

			mSwipeLayout.setRefreshing(false);

			switch (msg.what) {
			case LOAD_SUCCESS:
				ResponseKcBean result=(ResponseKcBean) msg.obj;
				// "0" means success and clears KCisNeedLoad, so later resumes skip the reload; "1"
				// shows the server's own message, and any other code shows a generic failure with
				// the suffix "E0".
				if("0".equals(result.resultCode)){
					AppContext.KCisNeedLoad=false;
					balance=result.resultValue;
					MeA.i("balance--快充余额---"+balance);
					money.setText(balance);
				}else if("1".equals(result.resultCode)){
					MeTools.showToast(UIKcMain.this,result.resultMsg);
				}else{
					MeTools.showToast(UIKcMain.this, getString(R.string.hqb_getmsg_failed)+"E0");
				}
				
				break;
			case LOAD_FAIL:
				MeTools.showToast(UIKcMain.this, getString(R.string.kc_err1));
				break;
			case MeA.HANDLE_ERR:

				WSError err = (WSError) msg.obj;

				// Error 1104 goes to the shared handler in UIHelper; other errors first try
				// MeTools' common messages and fall back to the raw error text.
				if (err.getErrCode() == 1104) {
					UIHelper.commErrProcess(UIKcMain.this, err);
				} else {

					if (!MeTools.showCommonErr(UIKcMain.this, err)) {

						MeTools.showToast(UIKcMain.this, err.getMessage());

					}
				}
				break;

			default:
				break;

			}
		}
	};
	
	private void loadata(){
		if (!MeTools.isNetAvail(UIKcMain.this)) {

			MeTools.showToast(UIKcMain.this,
					getString(R.string.network_not_connected));
			mSwipeLayout.setRefreshing(false);
		} else {
			MeTools.showDialog(UIKcMain.this);

			// The dialog is shown before this check, and only the handler closes it.
			if (!isSending) {
				isSending = true;
				new Thread() {

					@Override
					public void run() {
						
							try {
							Map<String, String> params = new HashMap<String, String>();
							params.put("customerNo", AppContext.getCustomerNo());
							String rev = Caller
									.doPost1(
											params,
											AppContext.getLtLoginKey(),
											"https://api.merchant.example/customerapp/vas/getbalancebycustomerno");
							
							ResponseKcBean result = LefuTMsgParser.parseResponseKcBean(rev);
								// Any exception in the request or in parsing is sent as LOAD_FAIL
								// instead.
								UIHelper.sendMsgToHandler(handler,LOAD_SUCCESS,result);
							
							} catch (Exception e) {
								
								UIHelper.sendMsgToHandler(handler,LOAD_FAIL);
								
							}
						
						
					}
				}.start();
			}
		}
	}
	
	@Override
	protected void onResume() {
		// Reloads on resume only while the flag is still set; a successful load clears it in the
		// handler.
		if(AppContext.KCisNeedLoad){
			loadata();
		}
		super.onResume();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.kc_main_xy: {
			Intent intent2 = new Intent(UIKcMain.this, UIKcXy.class);
			intent2.putExtra("flag", "xy_show");
			startActivity(intent2);
			break;
		}
		case R.id.kc_main_zh_set:
			Intent intent=new Intent(UIKcMain.this,UIKcAccount.class);
			startActivity(intent);
			
			break;
		case R.id.kc_main_yezc:
			Intent intent3=new Intent(UIKcMain.this,UIKCyezc.class);
			startActivity(intent3);
			
			break;
		case R.id.kc_main_sjcz:
			if(!TextUtils.isEmpty(balance)){
				// The balance may contain thousands separators, so "1,234.50" is turned into
				// 1234.5 before it is passed on as a double.
				String s=balance.replace(",", "");
				double money = Double.parseDouble(s);
				Intent intent2=new Intent(UIKcMain.this,UIKcRechargePhone.class);
				intent2.putExtra("balance", money);
				startActivity(intent2);
			}else{
				MeTools.showToast(this,getString(R.string.kc_err1));
			}
			
			break;
		case R.id.kc_main_qbcz:
			Intent intent4=new Intent(UIKcMain.this,RechargeFlowActivity.class);
			startActivity(intent4);
			
			break;
		case R.id.kc_main_more:
			MeTools.showToast(this,getString(R.string.kc_main_jqqd ));
			break;

		default:
			break;
		}
		
	}

	@Override
	public void onRefresh() {
		loadata();		
	}
	 
	
}
