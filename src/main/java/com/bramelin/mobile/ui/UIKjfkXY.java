/*
 * Shows an agreement page read from the app's assets. Once the user ticks the checkbox and taps
 * confirm, it asks the server to open the service for the current customer. The request runs on a
 * background thread and reports back through the handler with OPEN_SUCCESS, OPEN_FAIL or
 * A.HANDLE_ERR. The handler closes the progress dialog and clears isSending; on a "00" result it
 * opens UIkjfkMain and finishes.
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
import com.bramelin.mobile.AppLogger;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.message.LefuTMsgParser;
import com.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class UIKjfkXY extends Activity implements View.OnClickListener {

	private WebView webView;
	private CheckBox box;
	private static final int OPEN_SUCCESS = 25120;
	private static final int OPEN_FAIL = 25121;
	/**
	 * Blocks a second request while one is pending. It is set in openKjsk and cleared only in the
	 * handler, so it is read and written on the main thread.
	 */
	private boolean isSending = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kjsk_xy);
		initViews();
		loadData();
	}

	private void loadData() {
		String xyData = "";
		try{
			xyData = Tools.readData(getAssets().open("kjsk_xy.html"), "UTF-8");
		}catch(IOException e) {
			AppLogger.error("", e);
		}
		
		// The asset base URL lets relative links, images and styles in the page resolve against
		// the assets folder. If reading failed, the error is logged and xyData keeps its initial
		// value, which is loaded instead.
		webView.loadDataWithBaseURL("file:///android_asset/", xyData,
				"text/html",

			    "utf-8", null);
	}

	private void initViews() {
		((TextView) findViewById(R.id.main_head_title))
				.setText(getString(R.string.kjsk_kt_kjsk));
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		webView = (WebView) findViewById(R.id.kjsk_product_introduce_webview);
		box = (CheckBox) findViewById(R.id.kjsk_open_checkbox);
		findViewById(R.id.kjsk_open_ok).setOnClickListener(this);
	}

	/**
	 * Created with the activity on the main thread, so messages posted from the request thread are
	 * handled where views and toasts can be touched.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Tools.closeDialog();
			isSending = false;
			switch (msg.what) {
			case OPEN_SUCCESS:
				String state = (String) msg.obj;
				if ("00".equals(state)) {
					Intent it = new Intent(UIKjfkXY.this, UIkjfkMain.class);
					startActivity(it);
					finish();
				} else {
					Tools.showToast(UIKjfkXY.this, "开通失败");
				}

				break;

			case OPEN_FAIL:
				Tools.showToast(UIKjfkXY.this,
						getString(R.string.hqb_at_open_fail));
				break;
			case A.HANDLE_ERR:
				WSError ews = (WSError) msg.obj;
				// Code 1088 goes to UIHelper.commErrProcess. Any other error is first offered to
				// Tools.showCommonErr, and its message is toasted only if that returns false.
				if (ews.getErrCode() == 1088) {
					UIHelper.commErrProcess(UIKjfkXY.this, ews);
				} else if (!Tools.showCommonErr(UIKjfkXY.this, ews)) {
					Tools.showToast(UIKjfkXY.this, ews.getMessage());
				}
				break;
			default:
				break;
			}
		}
	};

	private void openKjsk() {
		if (!Tools.isNetAvail(UIKjfkXY.this)) {
			Tools.showToast(UIKjfkXY.this,
					getString(R.string.network_not_connected));
			return;
		} else {
			Tools.showDialog(UIKjfkXY.this);
		}
		if (!isSending) {
			isSending = true;
		} else {
			return;
		}
		new Thread() {
			public void run() {
				try {
					Map<String, String> parS = new HashMap<String, String>();
					parS.put("customerNo", AppContext.getCustomerNo());
					String msg = Caller.doPost1(parS, AppContext
							.getLtLoginKey(), "http://v.payapp.example/customerapp/fastPay/openFastPay");
					// Only the "result" field of the reply is passed on, and the handler compares
					// it to "00". Any other exception, including a parse failure, becomes
					// OPEN_FAIL.
					String result = LefuTMsgParser.paraseObjectKey(msg, "result");
					UIHelper.sendMsgToHandler(handler, OPEN_SUCCESS, result);
				} catch (WSError ews) {
					UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR,
							ews);
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, OPEN_FAIL);
				}
			}
		}.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.kjsk_open_ok:
			if (box.isChecked()) {
				openKjsk();
			} else {
				Tools.showToast(UIKjfkXY.this,
						getString(R.string.kjsk_select_box));
			}
			break;

		default:
			break;
		}
	}

}
