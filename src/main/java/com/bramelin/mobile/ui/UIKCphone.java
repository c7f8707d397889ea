/*
 * Collects a mobile number, checks its format locally, and submits it with the customer number to
 * open a service, moving to UIKcSuccessOrFail on success. The request runs on a background thread
 * and reports through the handler, which closes the progress dialog and clears isSending before
 * acting on the message code.
 */
package com.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.response.ResponseKcBean;
import com.bramelin.mobile.client.message.LefuTMsgParser;
import com.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UIKCphone extends Activity implements View.OnClickListener {
	private EditText cellPhone;
	private boolean isSending = false;
	/**
	 * Private message codes for the handler; A.HANDLE_ERR carries a WSError instead.
	 */
	private static final int OPEN_SUCCESS = 25376;
	private static final int OPEN_FAIL = 25377;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kc_phone);
		initViews();
	}

	private void initViews() {
		TextView mainHeadTitle = (TextView) findViewById(R.id.main_head_title);
		mainHeadTitle.setText(getString(R.string.kc_title));
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.kc_xy_cell_btn).setOnClickListener(this);
		cellPhone = (EditText) findViewById(R.id.kc_xy_cellphones);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.kc_xy_cell_btn:
			// Empty input and a badly formed number get different toasts; only a number that
			// passes isMobileNO is submitted.
			if (TextUtils.isEmpty(cellPhone.getText().toString())) {
				Tools.showToast(this,
						getString(R.string.kjsk_check_cellphone));
			} else {
				if (isMobileNO(cellPhone.getText().toString())) {
					openKC();
				} else {
					Tools.showToast(
							this,
							getString(R.string.kjsk_check_cellphone_type));
				}
			}

			break;
		case R.id.main_head_back:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Requires exactly 11 digits starting with 1: "13812345678" matches, while "12812345678"
	 * (second digit 2) and "1381234567" (10 digits) do not, and spaces or a country prefix are
	 * rejected.
	 */
	public static boolean isMobileNO(String mobiles) {
		String telRegex = "^[1][345789][0-9]{9}$";// 第1位为1，第2位为字符类[345789]中的一个，后面是9位数字
		Pattern p = Pattern.compile(telRegex);
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}

	private void openKC() {
		if (!Tools.isNetAvail(this)) {
			Tools.showToast(this, getString(R.string.network_not_connected));
		} else {
			// The dialog opens before the isSending check, so a second tap during a request shows
			// it again without starting a thread, and the first request's message closes it.
			Tools.showDialog(this);
			if (!isSending) {
				isSending = true;
				new Thread() {
					public void run() {
						try {
							Map<String, String> params = new HashMap<String, String>();
							params.put("customerNo", AppContext.getCustomerNo());
							params.put("phone", cellPhone.getText().toString());	
							String rev = Caller.doPost1(params,
									AppContext.getLtLoginKey(),
									"https://v.pay.example/customerapp/vas/openvasforapp");
							ResponseKcBean result = LefuTMsgParser
									.parseResponseKcBean(rev);
							UIHelper.sendMsgToHandler(handler, OPEN_SUCCESS,
									result);
						} catch (WSError e) {
							UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, e);
						} catch (Exception e) {
							// Failures other than WSError attach nothing, and the handler shows a
							// fixed failure text with an "E0" suffix.
							UIHelper.sendMsgToHandler(handler, OPEN_FAIL);
						}
					};
				}.start();
			}
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Tools.closeDialog();
			isSending = false;
			switch (msg.what) {
			case OPEN_SUCCESS:
				ResponseKcBean result = (ResponseKcBean) msg.obj;
				// resultCode "0" moves to the result screen with state "open_kc", "1" shows
				// resultMsg in a toast, and any other code only closes the dialog.
				if ("0".equals(result.resultCode)) {
					Intent intent = new Intent(UIKCphone.this,
							UIKcSuccessOrFail.class);
					intent.putExtra("state", "open_kc");
					startActivity(intent);
					finish();
				} else if ("1".equals(result.resultCode)) {
					Tools.showToast(UIKCphone.this, "" + result.resultMsg);
				}
				break;
			case OPEN_FAIL:
				Tools.showToast(UIKCphone.this,
						getString(R.string.hqb_at_open_fail) + "E0");
				break;
			case A.HANDLE_ERR:
				WSError err = (WSError) msg.obj;
				if (err!=null) {
					// Error code 1104 goes to UIHelper.commErrProcess; other errors go to
					// Tools.showCommonErr, with a toast of the message when that returns false.
					if(err.getErrCode() == 1104){
						UIHelper.commErrProcess(UIKCphone.this, err);
					}else if(!Tools.showCommonErr(UIKCphone.this, err)){
						Tools.showToast(UIKCphone.this, err.getMessage());
					}
				}
				break;
			}
		};
	};
}
