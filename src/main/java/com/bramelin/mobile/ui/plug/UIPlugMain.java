/*
 * Shows a WebView with the plug index page, or a local error page when offline, and reloads it on
 * every resume. The page asks for native actions by loading a resource whose URL holds
 * "LocalDevice.invoke" and URL-encoded JSON. onLoadResource acts on these only for trusted pages:
 * "A07" opens UIHQBProfit and "A08" starts gotoLefuFinance. gotoLefuFinance fetches a token on a
 * worker thread. The handler then clears isSending and opens UIPlugProduct with that token, or
 * shows a toast if the fetch failed. MyClient shows a progress dialog while a page loads and drops
 * it at 100 percent.
 */
package com.bramelin.mobile.ui.plug;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.plug.TokenBean;
import com.bramelin.mobile.client.message.LefuTMsgParser;
import com.bramelin.mobile.http.facade.Caller;
import com.bramelin.mobile.ui.UIHQBProfit;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import com.bramelin.mobile.http.facade.ServerAddress;

public class UIPlugMain extends Activity {
	/**
	 * what codes posted from the token thread to handler; any other value is ignored there.
	 */
	private static final int CHECK_LEFU_TOKEN_SUCC = 0;
	private static final int CHECK_LEFU_TOKEN_FAIL = 1;
	private WebView mWvMain;

	private ProgressDialog waitingDialog;

	/**
	 * True while a token request is running; set before the thread starts and cleared by handler
	 * on any result, so taps during a request start no second thread.
	 */
	private boolean isSending;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plug_webview);
		initViews();
	}

	@Override
	protected void onDestroy() {
		// Dismissed here so the dialog window is not left attached to the destroyed activity.
		if (waitingDialog != null && waitingDialog.isShowing()) {
			waitingDialog.dismiss();
		}
		super.onDestroy();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initViews() {
		mWvMain = (WebView) findViewById(R.id.wv_main);
		mWvMain.getSettings().setJavaScriptEnabled(true);
		// MyWebViewClient handles navigation and page calls, while MyClient drives the progress
		// dialog.
		mWvMain.setWebViewClient(new MyWebViewClient());
		mWvMain.setWebChromeClient(new MyClient());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so coming back from UIPlugProduct or UIHQBProfit reloads the index
		// page.
		if (Tools.isNetAvail(getApplicationContext())) {
			mWvMain.loadUrl(ServerAddress.url("https://fin.finance.example/fp-plug//user/index"));
		} else {
			mWvMain.loadUrl("file:///android_asset/plug/net_error2.html");
		}
	}

	// Handles the result of the token request
	private Handler handler = new Handler() {
		// handler is built on the main thread, so this runs on the UI thread even though messages
		// come from the worker.
		@Override
		public void handleMessage(Message msg) {
			// Cleared before the switch so success and failure both allow a new request.
			isSending = false;
			Tools.closeDialog();
			switch (msg.what) {
			case CHECK_LEFU_TOKEN_SUCC:
				TokenBean token = (TokenBean) msg.obj;
				Intent intent = new Intent(UIPlugMain.this, UIPlugProduct.class);
				// UIPlugProduct reads this back with getSerializableExtra under the same "token"
				// key.
				intent.putExtra("token", token);
				startActivity(intent);
				break;
			case CHECK_LEFU_TOKEN_FAIL:
				Tools.closeDialog();
				Tools.showToast(UIPlugMain.this, "\u8bf7\u6c42\u5b9a\u671f\u4ea7\u54c1\u4fe1\u606f\u9519\u8bef");
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Requests a user token and opens UIPlugProduct with it.
	 * 
	 * @throws Exception
	 */
	public void gotoLefuFinance() throws Exception {
		// 1.检测网络是否连接
		if (!Tools.isNetAvail(UIPlugMain.this)) {
			// Offline: only a toast, no request, and isSending stays as it was.
			Tools.showToast(UIPlugMain.this, this.getString(R.string.network_not_connected));
		} else {
			Tools.showDialog(this);
			if (!isSending) {
				isSending = true;
				// 2.请求用户token
				new Thread() {
					@Override
					public void run() {
						try {
							Map<String, String> params = new HashMap<String, String>();
							params.put("customerNo", AppContext.getCustomerNo());
							params.put("source", "4");
							// Sends the customer number and source with the login key to the token
							// endpoint; the reply text is parsed into a TokenBean.
							String rev = Caller.doPost1(params, AppContext.getLtLoginKey(),
									"https://v.finance.example/customerapp/plug/getUserToken");
							TokenBean token = LefuTMsgParser.parseToken(rev);
							// Only code "00" counts as success; any other code, including null, is
							// reported as a failure.
							if(!"00".equals(token.getCode())) {
								UIHelper.sendMsgToHandler(handler, CHECK_LEFU_TOKEN_FAIL);
							} else {
								UIHelper.sendMsgToHandler(handler, CHECK_LEFU_TOKEN_SUCC, token);
							}
						} catch (Exception e) {
							// Parse or network errors also post a failure, so the handler still
							// clears isSending and closes the dialog.
							UIHelper.sendMsgToHandler(handler, CHECK_LEFU_TOKEN_FAIL);
						}
					}
				}.start();
			}
		}
	}

	// -----------------------------------------加载webpage时自定义---------------------
	class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every link loads inside this same WebView; returning true tells WebView the load is
			// already handled here.
			view.loadUrl(url);
			return true;
		}

		// Handles calls the page makes through LocalDevice.invoke(...) URLs
		@Override
		public void onLoadResource(WebView view, String url) {
			// Example: ".../LocalDevice.invoke(%7B%22func%22%3A%22A08%22%7D)" keeps the text after
			// the marker, strips every parenthesis, decodes to {"func":"A08"} and calls
			// gotoLefuFinance.
			if (url.contains("LocalDevice.invoke") && isPlugPage(view.getUrl())) {
				String s = url.split("LocalDevice.invoke")[1].replace("(", "").replace(")", "");
				try {
					String answer = URLDecoder.decode(s, "UTF-8");
					JSONObject jo = new JSONObject(answer);
					// optString gives "" when "func" is missing, so neither branch runs.
					String func = jo.optString("func");

					if ("A07".equals(func)) {
						Intent toHqbProfit = new Intent(UIPlugMain.this, UIHQBProfit.class);
						toHqbProfit.putExtra("from", true);
						startActivity(toHqbProfit);
					} else if ("A08".equals(func)) {
						gotoLefuFinance();
					}

				} catch (Exception e) {
					// Bad encoding or JSON is only logged; the resource still loads below.
					e.printStackTrace();
				}
			}
			super.onLoadResource(view, url);
		}
	}

	// ---------------------------------------------辅助------------------------------------------------------
	private boolean isPlugPage(String pageUrl) {
		// No page loaded yet, so nothing is trusted.
		if (pageUrl == null) {
			return false;
		}
		if (pageUrl.startsWith("file:///android_asset/")) {
			return true;
		}
		Uri uri = Uri.parse(pageUrl);
		return "https".equalsIgnoreCase(uri.getScheme()) && "fin.finance.example".equalsIgnoreCase(uri.getHost());
	}

	/**
	 * Always makes a new dialog and stores it in waitingDialog; back can cancel it, but a touch
	 * outside cannot.
	 */
	private ProgressDialog getWaitingDialog(Activity act) {
		if (waitingDialog != null) {
			waitingDialog = null;
		}
		waitingDialog = new ProgressDialog(act);
		waitingDialog.setMessage(act.getString(R.string.waiting));
		waitingDialog.setIndeterminate(false);
		waitingDialog.setCancelable(true);
		waitingDialog.setCanceledOnTouchOutside(false);
		return waitingDialog;

	}

	class MyClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, final int newProgress) {
			// Activity progress runs from 0 to 10000, so a WebView value of 45 becomes 4500.
			UIPlugMain.this.setProgress(newProgress * 100);
			// A dialog is created on the first progress event while none exists; at 100 it is
			// cancelled and nulled, so the next page load shows a fresh one.
			if (waitingDialog == null) {
				getWaitingDialog(UIPlugMain.this);
				waitingDialog.show();
			}
			if (newProgress == 100) {
				if (waitingDialog != null) {
					if (waitingDialog.isShowing()) {
						waitingDialog.cancel();
					}
					waitingDialog = null;
				}
			}
		}
	}
}
