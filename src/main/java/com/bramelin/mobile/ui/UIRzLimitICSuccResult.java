/*
 * Shows the result after IC credit card verification, with the expected product name and limit
 * loaded for the current customer. onCreate calls closeT0 on AppManager, builds the header, and
 * calls getBaseInfo. getBaseInfo checks the customer number, the network and the isRzing flag,
 * then posts on a background thread. The parsed CreditRzFirstData, or a WSError on failure, goes
 * to mHandler, which fills two text views or shows the error.
 */
package com.bramelin.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.AppManager;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.ishua.CreditRzFirstData;
import com.bramelin.mobile.client.message.LefuTMsgParser;
import com.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;

import java.util.HashMap;
import java.util.Map;

public class UIRzLimitICSuccResult extends Activity implements
		OnClickListener{

	private TextView tv_pro_name;
	private TextView tv_pro_limit;
	/**
	 * Set just before the request starts and cleared in the worker's catch blocks. While it is
	 * true, getBaseInfo only shows a toast.
	 */
	private boolean isRzing = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rz_limit_result);
		AppManager.getInstance().closeT0();
		initView();
		getBaseInfo();
	}

	private void initView() {

		((TextView) findViewById(R.id.main_head_title))
				.setText(R.string.xinyong_card_title);
		tv_pro_name = (TextView) findViewById(R.id.tv_pro_name);
		tv_pro_limit = (TextView) findViewById(R.id.tv_pro_limit);
		
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.main_head_back:
				finish();
				break;
		}
	}
	
	/* 查询商户基本信息 */
	private void getBaseInfo() {

		if (!checkParam()) {
			return;
		}

		if (!Tools.isNetAvail(this)) {
			Tools.showToastLong(this,
					getString(R.string.no_net_conn));
			return;
		}
		
		if(isRzing){
			Tools.showToast(this, "正在处理上一次请求");
			return;
		}
		
		isRzing = true;
		Tools.showDialog(this);
		new Thread() {			
			@Override
			public void run() {

				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("customerNo", AppContext.getCustomerNo());
					String rev = Caller.doPost1(params, null, "https://service.example/customerapp//getBaseInfo");
					CreditRzFirstData r = LefuTMsgParser.parseCreditRzFirstData(rev);
					UIHelper.sendMsgToHandler(mHandler, A.CREDIT_CARD_FIRST_DATA,
							r);
				} catch (WSError e) {
					isRzing = false;
					UIHelper.sendMsgToHandler(mHandler,
							A.HANDLE_ERR, e);
				} catch (Exception e) {
					isRzing = false;
					A.e("final err,", e);
					UIHelper.sendMsgToHandler(mHandler,
							A.HANDLE_ERR, new WSError(
									A.FINAL_ERR));
				}
			}
		}.start();
	}
	
	/**
	 * Returns false after a toast when there is no customer number, so getBaseInfo sends no
	 * request.
	 */
	private boolean checkParam() {

		boolean bRet = true;
		
		if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
			Tools.showToastLong(this,getResources().getString(
					R.string.xinyong_card_rz_customer_no_empty));
			bRet = false;
			return bRet;
		}
		return bRet;
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case A.CREDIT_CARD_FIRST_DATA:
				Tools.closeDialog();
				CreditRzFirstData cData = (CreditRzFirstData)msg.obj;
				// A null parse result closes the dialog and leaves the views unchanged.
				if (cData != null) {
					processData(cData);
				}
				break;
			case A.HANDLE_ERR:
				Tools.closeDialog();
				WSError err = (WSError) msg.obj;
				// Error code 784 goes to commErrProcess. Other errors go to showCommonErr first,
				// and the raw message is shown only when it returns false.
				if (err.getErrCode() == 784) {
					UIHelper.commErrProcess(UIRzLimitICSuccResult.this,
							err);
				} else {
					if (!Tools.showCommonErr(UIRzLimitICSuccResult.this, err)) {
						Tools.showToastLong(UIRzLimitICSuccResult.this, err.getMessage());
					}
				}
				break;
			}
		};
	};
	
	/**
	 * On code "00" it saves the card number and fills each view only when its value is non-null.
	 * Any other code shows the server message.
	 */
	protected void processData(CreditRzFirstData cData) {

		if (TextUtils.equals("00", cData.code)) {
				AppContext.setRzCardNo(this, cData.cardNo);
				if (tv_pro_name != null && cData.expectProName != null) {
					tv_pro_name.setText(cData.expectProName);
				}
				if (tv_pro_limit != null && cData.amount2 != null) {
					tv_pro_limit.setText(cData.amount2);
				}
		} else {
			Tools.showToastLong(this, cData.msg);
		}
	}

}
