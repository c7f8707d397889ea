/*
 * Turns on quick payment after the user accepts a terms page. The page is read from a bundled HTML
 * asset into a WebView. When the box is ticked and OK is pressed, openKjsk posts the customer
 * number on a background thread. The reply is sent back through handler, which runs on the thread
 * that created it. Handler closes the progress dialog, clears isSending, opens UIkjfkMain when the
 * result is "00", and otherwise shows a toast. isSending keeps a second request from starting
 * while one is running.
 */
package com.lansavex.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.client.message.LefuTMsgParser;
import com.lansavex.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 开通快捷付款页面
 */
public class UIKjfkXY extends Activity implements OnClickListener {
	private WebView webView;
	private CheckBox box;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_kjsk_xy);
		initViews();
		loadData();
	}

	private void loadData() {
		// If reading the asset fails, the exception is logged and this empty string is loaded,
		// giving a blank page rather than a crash.
		String data = "";
		try {
			data = MeTools.readData(this.getAssets().open("kjsk_xy.html"), "UTF-8");
		} catch (IOException e) {
			MeA.e("", e);
		}
		// The asset folder is used as the base URL, so relative links and images inside the HTML
		// resolve to bundled assets.
		webView.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "utf-8", null);
	}

	private void initViews() {
		((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.kjsk_kt_kjsk));
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		webView = (WebView) findViewById(R.id.kjsk_product_introduce_webview);
		box = (CheckBox) findViewById(R.id.kjsk_open_checkbox);
		findViewById(R.id.kjsk_open_ok).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.kjsk_open_ok:
			if (box.isChecked()) {
				openKjsk();
			} else {
				MeTools.showToast(UIKjfkXY.this, getString(R.string.kjsk_select_box));
			}
			break;

		case R.id.main_head_back:
			finish();
			break;
		}
	}

	/**
	 * These message codes are kept distinct from MeA.HANDLE_ERR, because all three outcomes share
	 * one handler switch.
	 */
	private static final int OPEN_SUCCESS = 25120;
	private static final int OPEN_FAIL = 25121;
	/**
	 * Set in openKjsk and cleared in handleMessage, both on the main thread, so the flag always
	 * resets when any reply arrives.
	 */
	private boolean isSending = false; // 是否正在网络请求
	/**
	 * The Handler is built during activity construction, so handleMessage runs on the UI thread
	 * and may touch views and start activities.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			MeTools.closeDialog();
			isSending = false;
			switch (msg.what) {
			case MeA.HANDLE_ERR: // 接口返回错误
				WSError error = (WSError) msg.obj;
				// Error code 1088 goes to UIHelper.commErrProcess. Other errors first try
				// MeTools.showCommonErr, and fall back to a toast of the message only when that
				// returns false.
				if (error.getErrCode() == 1088) {
					UIHelper.commErrProcess(UIKjfkXY.this, error);
				} else if (!MeTools.showCommonErr(UIKjfkXY.this, error)) {
					MeTools.showToast(UIKjfkXY.this, error.getMessage());
				}
				break;
			case OPEN_FAIL:
				MeTools.showToast(UIKjfkXY.this, getString(R.string.hqb_at_open_fail));
				break;
			case OPEN_SUCCESS:
				String result = (String) msg.obj;
				// Only the exact result "00" counts as opened; any other value shows a failure
				// toast and leaves the user on this page.
				if ("00".equals(result)) {
					Intent intent = new Intent(UIKjfkXY.this, UIkjfkMain.class);
					startActivity(intent);
					finish();
				} else {
					MeTools.showToast(UIKjfkXY.this, "开通失败");
				}
				break;
			}
		};
	};

	private void openKjsk() {
		if (!MeTools.isNetAvail(UIKjfkXY.this)) {
			MeTools.showToast(UIKjfkXY.this, getString(R.string.network_not_connected));
		} else {
			// The dialog is shown before the busy check. A tap during a running request starts no
			// thread, and the dialog is closed by that request's reply.
			MeTools.showDialog(UIKjfkXY.this);
			if (!isSending) {
				isSending = true;
				new Thread() {
					public void run() {
						try {
							Map<String, String> pambundle = new HashMap<String, String>();
							pambundle.put("customerNo", AppContext.getCustomerNo());
							String rev = Caller.doPost1(pambundle, AppContext.getLtLoginKey(),
									"http://v.paydemo.example/customerapp/fastPay/openFastPay");
							// Only the "result" field of the response is used; it is forwarded as
							// the message object to OPEN_SUCCESS.
							String result = LefuTMsgParser.paraseObjectKey(rev, "result");
							UIHelper.sendMsgToHandler(handler, OPEN_SUCCESS, result);
						} catch (WSError e) {
							UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, e);
						} catch (Exception e) {
							UIHelper.sendMsgToHandler(handler, OPEN_FAIL);
						}
					};
				}.start();
			}
		}
	}
}
