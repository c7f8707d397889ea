/*
 * Shows the savings opening agreement in a WebView and opens the product when confirm is pressed
 * with the agreement box checked. The open request runs on a worker thread under a progress
 * dialog. The worker keeps the parsed reply in the result field and posts a message to the
 * handler, which closes the dialog, clears isSending and reads result on the main thread. A
 * SUCCESS result moves to UIHQBProfit and closes this screen; ERROR shows the server's reason or a
 * default message.
 */
package com.lansavex.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.bramelin.mobile.client.bean.lefut.HqbProtocolResult;
import com.lansavex.bramelin.mobile.client.message.LefuTMsgParser;
import com.lansavex.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;

import java.util.HashMap;
import java.util.Map;
import com.bramelin.mobile.http.facade.ServerAddress;

/**
 * 
 * 类描述：活期宝开通协议
 *
 */
public class UIHqbProtocol extends Activity implements View.OnClickListener {
	/**
	 * Written by the worker thread before it posts code 1044, so the handler reads the reply to
	 * the request it is reacting to.
	 */
	private HqbProtocolResult result = null;
	private CheckBox box;
	private boolean isSending = false;
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			// Every reply, success or error, closes the dialog opened in open() and allows a new
			// request.
			MeTools.closeDialog();
			isSending=false;
			switch (msg.what) {
			case MeA.HANDLE_ERR:
				WSError err = (WSError) msg.obj;
				// Error code 1043 goes to UIHelper's shared handling; other errors show the common
				// message or a toast of the error text.
				if (err.getErrCode() == 1043) {
					UIHelper.commErrProcess(UIHqbProtocol.this, err);
				}else {	
					if (!MeTools.showCommonErr(UIHqbProtocol.this, err)) {
						MeTools.showToast(UIHqbProtocol.this, err.getMessage());
					}
					
				}				
				break;
			case 1044:
				if("SUCCESS".equals(result.result)){
					Intent intent = new Intent(UIHqbProtocol.this, UIHQBProfit.class); 	
					intent.putExtra("from", true);
					startActivity(intent);
					finish();
				}else{
					// A result other than SUCCESS or ERROR shows nothing.
					if("ERROR".equals(result.result)){
						// A missing or empty reason falls back to the hqb_open_failure string.
						if(result.reason!=null&&!"".equals(result.reason)){
							MeTools.showToast(UIHqbProtocol.this,
									result.reason);
						}else {
							MeTools.showToast(UIHqbProtocol.this,
									getString(R.string.hqb_open_failure));
						}
						
					}
				}
				break;
			}
			
			
		};
		
	};
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_hqb_protocol);
		initViews();
	}

	private void initViews() {
		((TextView) findViewById(R.id.main_head_title))
				.setText(R.string.hqb_open);
		((ImageView) findViewById(R.id.main_head_back))
				.setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.main_head_back))
				.setOnClickListener(this);
		findViewById(R.id.hqb_open_ok).setVisibility(View.VISIBLE);
		findViewById(R.id.hqb_open_ok).setOnClickListener(this);
		
		box = (CheckBox) findViewById(R.id.hqb_open_checkbox);
		webView = (WebView) findViewById(R.id.product_introduce_00);
		webView.loadUrl(ServerAddress.url("http://v.payapp.example/customerapp/assets/lixibao_open_state.html"));//协议的网页
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.hqb_open_ok: {
			// 确定
			try {
				checkAndJump();
			} catch (WSError e) {
				e.printStackTrace();
			}
		}
			break;
		case R.id.main_head_back:
			finish();
			break;
		}

	}

	private void checkAndJump() throws WSError {
		// If the agreement box is unchecked, only a reminder toast is shown and no request is
		// made.
		if (box.isChecked()) {
			open();
		} else {
			MeTools.showToast(this, getString(R.string.hqb_open_checks));
		}
	}

	/**
	 * 开通活期宝
	 */
	private void open() {
		// With no network a notice is shown instead of a request; while a request is pending,
		// further taps are ignored.
		if (!MeTools.isNetAvail(this)) {
			MeTools.showNetUnavailable(this);
		} else {
			if (!isSending) {
				isSending = true;
				MeTools.showDialog(this);
				new Thread() {
					public void run() {
						Map<String, String> params = new HashMap<String, String>();
						// Only the customer number is sent as a parameter; the login key goes to
						// doPost1 separately.
						params.put("customerNo", AppContext.getCustomerNo());

						try {
							String rev = Caller.doPost1(params, AppContext.getLtLoginKey(),
									"http://v.payapp.example/customerapp/fund/open");
							result = LefuTMsgParser
									.praseHqbProtocolResult(rev);
							UIHelper.sendMsgToHandler(handler,
									1044, result);
						} catch (WSError e) {
							UIHelper.sendMsgToHandler(handler,
									MeA.HANDLE_ERR, e);
						} catch (Exception e) {
							MeA.e("final err,", e);
							UIHelper.sendMsgToHandler(handler,
									MeA.HANDLE_ERR, new WSError(MeA.FINAL_ERR));
						}
					}
				}.start();			
			}
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen directly, as the header arrow does.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
		}

		return super.onKeyDown(keyCode, event);
	}
}
