/*
 * Shows the opening agreement in a web view. Once the user has ticked the checkbox and pressed
 * confirm, it sends an open request on a background thread. The worker posts either a parsed
 * result or a WSError to the main-thread handler. The handler closes the progress dialog, clears
 * isSending, and then either moves on to the profit screen or shows a toast. isSending keeps a
 * second tap from starting another request while one is pending.
 */
package com.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.lefut.HqbProtocolResult;
import com.bramelin.mobile.client.message.LefuTMsgParser;
import com.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;

import java.util.HashMap;
import java.util.Map;
import com.bramelin.mobile.http.facade.ServerAddress;

/**
 * hqb协议
 */
public class UIHqbProtocol extends Activity implements View.OnClickListener{
	
	private boolean isSending = false;
	/**
	 * Written by the worker thread before it posts HQB_OPEN__SUCCESS, and read by the handler on that message.
	 */
	private HqbProtocolResult result = null;
	private WebView webView; 
	private CheckBox box;
	/** 覆盖Activity类的onCreate(Bundle savedInstanceState)方法. **/
	@Override		
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); // 调用父类的onCreate()方法
		setContentView(R.layout.hqb_protocol); // 加载hqb_protocol布局
		initViews();
	}
	
	private void initViews(){
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.hqb_open);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.hqb_open_ok).setVisibility(View.VISIBLE);
		findViewById(R.id.hqb_open_ok).setOnClickListener(this);
		box = (CheckBox) findViewById(R.id.hqb_open_checkbox);
		webView = (WebView) findViewById(R.id.product_introduce_00);
		webView.loadUrl(ServerAddress.url("http://app.example/customerapp/assets/lixibao_open_state.html"));
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back: // 当点击返回按钮.
			UIHqbProtocol.this.finish(); // 返回
			break;
		case R.id.hqb_open_ok:
			// A WSError here is only printed; request failures reach the user through the handler
			// instead.
			try {
				checkAndJump();
			} catch (WSError e) {
				e.printStackTrace();
			}
			break;
		}
	}
	
	private void checkAndJump() throws WSError{
		// An unticked checkbox shows a reminder toast and sends nothing.
		if (box.isChecked()) {
			open();			
		}else {
			Tools.showToast(this, getString(R.string.hqb_open_checks));
		}
	}
	
	private void open(){
		// The network is checked before isSending, so an offline tap shows a notice without
		// setting the flag or opening the dialog.
		if (!Tools.isNetAvail(this)) {
			Tools.showNetUnavailable(this);
		} else if (!isSending) {
			isSending = true;
			Tools.showDialog(this);
			new Thread() {
				public void run() {
					Map<String, String> params = new HashMap<String, String>();
					params.put("customerNo", AppContext.getCustomerNo());
					try {
						String rev = Caller.doPost1(params, AppContext.getLtLoginKey(),"https://app.example/customerapp/fund/open");
						result = LefuTMsgParser.praseHqbProtocolResult(rev);
						UIHelper.sendMsgToHandler(handler,A.HQB_OPEN__SUCCESS, result);
					} catch (WSError e) {
						UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, e);
					}catch (Exception e) {
						LefuLogger.e("final err,", e);
						UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, new WSError(
								A.FINAL_ERR));
					}
				}
			}.start();
		}
	}	
	/**
	 * Built with the no-argument constructor while the activity is constructed, so it runs on the
	 * main looper, where touching views and starting activities is allowed.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// The dialog and the flag are reset before dispatch, so every reply, success or error,
			// re-enables the confirm button.
			Tools.closeDialog();
			isSending = false;
			switch (msg.what) {
			case A.HANDLE_ERR:
				WSError err = (WSError) msg.obj;
				if (err.getErrCode() == 1043) {// 需要登录
					UIHelper.commErrProcess(UIHqbProtocol.this, err);
				} else if (!Tools.showCommonErr(UIHqbProtocol.this, err)) {
					Tools.showToast(UIHqbProtocol.this,
							err.getMessage());
				}
				break;
			case A.HQB_OPEN__SUCCESS:
				// Only the strings SUCCESS and ERROR are acted on; any other result value leaves
				// the screen unchanged.
				if ("SUCCESS".equals(result.result)) {
					Intent intent = new Intent(UIHqbProtocol.this,
							UIHQBProfit.class);
					// UIHQBProfit receives the extra from=true, and this screen finishes so that
					// back does not return to the agreement.
					intent.putExtra("from", true);
					startActivity(intent);
					finish();
				} else if ("ERROR".equals(result.result)) {
					// A null or empty reason falls back to the generic failure string.
					if (result.reason != null && !"".equals(result.reason)) {
						Tools.showToast(UIHqbProtocol.this, result.reason);
					} else {
						Tools.showToast(UIHqbProtocol.this,
								getString(R.string.hqb_open_failure));
					}

				}
				break;
			}
		}
	};
	
}
