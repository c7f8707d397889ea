/*
 * Shows the product list page for the customer, using the token UIPlugMain passed in the intent,
 * with caching turned off. If the page fails to load, it is replaced by a local error page. The
 * page can close this screen through a "LocalDevice.invoke" call with func "A09", checked by the
 * same trusted-page rule as UIPlugMain. The back key is swallowed, so the page decides when the
 * screen closes. A progress dialog follows page loading.
 */
package com.bramelin.mobile.ui.plug;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.plug.TokenBean;

import java.net.URLDecoder;

import org.json.JSONObject;
import com.bramelin.mobile.http.facade.ServerAddress;

public class UIPlugProduct extends Activity {
	private ProgressDialog waitingDialog;
	private WebView mWvMain;
	/**
	 * Read from the intent in initViews; it must be present, or building the URL throws.
	 */
	private TokenBean token;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plug_webview);

		initViews();
	}

	@Override
	protected void onDestroy() {
		if (waitingDialog != null && waitingDialog.isShowing()) {
			waitingDialog.dismiss();
		}
		super.onDestroy();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initViews() {
		mWvMain = (WebView) findViewById(R.id.wv_main);
		mWvMain.setWebChromeClient(new MyClient());
		WebSettings settings = mWvMain.getSettings();
		// LOAD_NO_CACHE makes every load fetch the list from the network instead of the WebView
		// cache.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setJavaScriptEnabled(true);
		mWvMain.setWebViewClient(new MyWebViewClient());
		token = (TokenBean) getIntent().getSerializableExtra("token");
		// Example: customer "123" and token "abc" give ".../product/productList?u=123&t=abc",
		// passed through ServerAddress.url; neither value is URL-encoded here.
		mWvMain.loadUrl(ServerAddress.url("https://fin.finance.example/fp-plug//product/productList?u=" + AppContext.getCustomerNo()
				+ "&t=" + token.getToken()));
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			}
		}
	};

	// -----------------------------------------加载webpage时自定义---------------------
	class MyWebViewClient extends WebViewClient {
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Any load error, whatever the failing URL, replaces the page with the local error
			// page.
			mWvMain.loadUrl("file:///android_asset/plug/net_error.html");
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

		// Handles calls the page makes through LocalDevice.invoke(...) URLs
		@Override
		public void onLoadResource(WebView view, String url) {
			// Same marker parsing as UIPlugMain, but here only "A09" is acted on.
			if (url.contains("LocalDevice.invoke") && isPlugPage(view.getUrl())) {
				String s = url.split("LocalDevice.invoke")[1].replace("(", "").replace(")", "");
				try {
					String answer = URLDecoder.decode(s, "UTF-8");
					JSONObject jo = new JSONObject(answer);
					String func = jo.optString("func");
					// 关闭当前页面
					if ("A09".equals(func)) {
						// UIPlugMain, which started this screen, reloads its index page in
						// onResume when it returns to the front.
						finish();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			super.onLoadResource(view, url);
		}
	}

	// ---------------------------------------------辅助------------------------------------------------------
	private boolean isPlugPage(String pageUrl) {
		if (pageUrl == null) {
			return false;
		}
		if (pageUrl.startsWith("file:///android_asset/")) {
			return true;
		}
		Uri uri = Uri.parse(pageUrl);
		// Trusted pages are local assets or https pages on this one host, compared
		// case-insensitively.
		return "https".equalsIgnoreCase(uri.getScheme()) && "fin.finance.example".equalsIgnoreCase(uri.getHost());
	}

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
			// Scaled from 0..100 to the activity's 0..10000 range.
			UIPlugProduct.this.setProgress(newProgress * 100);
			if (waitingDialog == null) {
				getWaitingDialog(UIPlugProduct.this);
				waitingDialog.show();
			}
			// At 100 the dialog is cancelled and cleared, so the next load creates a new one.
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Returning false without calling super skips the activity's default back handling, so
			// back does not finish the screen.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
