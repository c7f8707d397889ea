/*
 * Collects a mobile number and asks the server to open a value-added service for the customer. The
 * next button checks that the field is non-empty and passes isMobileNO, then openKC posts
 * customerNo and phone on a worker thread. The Handler maps the reply. resultCode "0" opens
 * UIKcSuccessOrFail with state "open_kc" and finishes, and "1" toasts resultMsg. OPEN_FAIL and
 * WSError replies show error toasts. isSending keeps one request in flight.
 */
package com.lansavex.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseKcBean;
import com.lansavex.bramelin.mobile.client.message.LefuTMsgParser;
import com.lansavex.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UIKCphone extends Activity implements View.OnClickListener{

	private EditText cellPhone;
	
	private static final int OPEN_SUCCESS = 25376;
	private static final int OPEN_FAIL = 25377;
	
	/**
	 * Set when openKC starts a thread and cleared by the Handler on any reply; while it is set,
	 * taps only show the dialog.
	 */
	private boolean isSending = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_kc_phone);
		initViews();
		
	}
	
	private void initViews(){
		((TextView) findViewById(R.id.main_head_title))
		.setText(getString(R.string.kc_title));
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.kc_xy_cell_btn).setOnClickListener(this);
		
		cellPhone = (EditText) findViewById(R.id.kc_xy_cellphones);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.kc_xy_cell_btn://下一步
			if (!TextUtils.isEmpty(cellPhone.getText().toString())) {
				if (isMobileNO(cellPhone.getText().toString()) == true) {
					openKC();
				} else {
					MeTools.showToast(this,getString(R.string.kjsk_check_cellphone_type));
				}
			} else {
				MeTools.showToast(this,getString(R.string.kjsk_check_cellphone));
			}
			break;
		case R.id.main_head_back:
			finish();
			break;

		default:
			break;
		}
	}
	
	// 11 digits starting with 13, 14, 15 or 18
	public static boolean isMobileNO(String mobiles) {
		// Requires exactly 11 digits: a 1, then one of 3, 4, 5, 7, 8 or 9, then nine more digits.
		// "13900000000" matches; "12900000000" fails on the second digit, and "1390000000" is one
		// digit short.
		Pattern p = Pattern.compile("^[1][345789][0-9]{9}$");  
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}
	
	private void openKC(){
		if (!MeTools.isNetAvail(UIKCphone.this)) {
			MeTools.showToast(UIKCphone.this,getString(R.string.network_not_connected));
			return ;
		}
		// The dialog is shown even when a request is pending; that request's reply closes it.
		MeTools.showDialog(this);
		if(!isSending){
			isSending = true;
			new Thread(){
				public void run() {
					try {
						Map<String,String> params=new HashMap<String,String>();
						params.put("customerNo", AppContext.getCustomerNo());
						params.put("phone", cellPhone.getText().toString());
						String rev=Caller.doPost1(params,AppContext.getLtLoginKey(),"https://api.service.example/customerapp/vas/openvasforapp");
						ResponseKcBean result=LefuTMsgParser.parseResponseKcBean(rev);
						UIHelper.sendMsgToHandler(handler, OPEN_SUCCESS, result);	
					} catch (WSError e) {
						UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, e);	
					} catch (Exception e) {
						UIHelper.sendMsgToHandler(handler, OPEN_FAIL);
					}
				}
			}.start();
		}
	}
	
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			MeTools.closeDialog();
			isSending = false;
			switch (msg.what) {
			case OPEN_SUCCESS://0 为已开通  1 失败
				ResponseKcBean result = (ResponseKcBean) msg.obj;
				// Any resultCode other than "0" or "1" only closes the dialog, with no message.
				if ("0".equals(result.resultCode)) {
					Intent intent = new Intent(UIKCphone.this, UIKcSuccessOrFail.class);
					intent.putExtra("state", "open_kc");
					startActivity(intent);
					finish();
				}else if ("1".equals(result.resultCode)) {
					MeTools.showToast(UIKCphone.this, ""+result.resultMsg);
				}
				break;
			case OPEN_FAIL:
				String HQB_status_tip = getString(R.string.hqb_at_open_fail);
				// The "E0" suffix marks failures that were not a WSError, such as an exception
				// while parsing the reply.
				MeTools.showToast(UIKCphone.this, HQB_status_tip+"E0");
				break;
			case MeA.HANDLE_ERR:
				WSError err = (WSError) msg.obj;
				if (err != null) {
					// Code 1104 goes to UIHelper.commErrProcess; other errors try
					// MeTools.showCommonErr and fall back to a toast of the message.
					if(err.getErrCode() == 1104){
						UIHelper.commErrProcess(UIKCphone.this, err);
					}else{
						if (!MeTools.showCommonErr(UIKCphone.this, err)) {
							MeTools.showToast(UIKCphone.this, err.getMessage());
						}
					}
				}
				break;
			default:
				break;
			}
		};
	};

}
