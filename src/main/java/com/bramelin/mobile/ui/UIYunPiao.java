/*
 * Loads a page under the customerapp path in a WebView and lets that page start a QR scan.
 * MyWebChromeClient receives mHandler; a message whose what is 819 opens CaptureActivity, and its
 * result comes back to onActivityResult, which calls the page's getDataQR with a status code and
 * the escaped text. The page path comes from the "url" extra and is also stored in
 * AppContext.yunpiao_url, with the login key sent as cookie, query and header. Back walks the web
 * history first, and same-host links are reloaded with the LOGINKEY header.
 */
package com.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.bramelin.mobile.AppLogger;
import com.bramelin.mobile.AppConfig;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.http.facade.ServerAddress;
import com.bramelin.mobile.utils.MyWebChromeClient;
import com.bramelin.mobile.zxing.CaptureActivity;

import java.util.HashMap;
import java.util.Map;

public class UIYunPiao extends Activity{
	
	private WebView webView;
	private ProgressBar progressbar;
	/**
	 * onActivityResult matches the literal 0x52 rather than this field, so the two must stay
	 * equal.
	 */
	private static int REQUEST_SCAN_CODE = 0x52;
	private String url;
	private boolean tohome;
	/**
	 * Given to MyWebChromeClient in initState; a message with what 819 opens the scanner for a
	 * result.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (819 == msg.what) {//扫描二维码
				Intent scanIntent = new Intent(UIYunPiao.this, CaptureActivity.class);
				startActivityForResult(scanIntent, REQUEST_SCAN_CODE);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actions_yunpiao);
		initState();
	}
	/**
	 * Holds the last scanned text after the scan result is handled.
	 */
	private String urlYun = "";
	private void initState() {
		AppLogger.error("--------------------onCreate");
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.setCookie("http://mobile.example/customerapp/", "LOGINKEY="+ AppContext.getLtLoginKey());
		webView = (WebView) findViewById(R.id.ui_wv_yunpiao);
		progressbar = (ProgressBar) findViewById(R.id.wv_main_progressbar);
		WebSettings setting = webView.getSettings();
		setting.setDefaultTextEncodingName("UTF-8");
		setting.setJavaScriptEnabled(true);
		setting.setCacheMode(WebSettings.LOAD_DEFAULT);
		// App cache is capped at 1024 * 1024 bytes, that is 1 MiB.
		setting.setAppCacheEnabled(true);
		setting.setAppCacheMaxSize(1024 * 1024);
		setting.setSavePassword(false);
		webView.setDownloadListener(new MyWebViewClient());
		webView.setWebChromeClient(new MyWebChromeClient(this,progressbar,mHandler));
		webView.setWebViewClient(new MyWebViewClient());
		Intent intent = getIntent();
		url = intent.getStringExtra("url");
		tohome = intent.getBooleanExtra("tohome", false);
		// The load below builds its URL from this shared AppContext value, not from the local
		// field.
		AppContext.yunpiao_url = url;
		Map<String, String> extraHeaders = new HashMap<String, String>();
		extraHeaders.put("LOGINKEY", AppContext.getLtLoginKey());
		AppLogger.error("AppContext.yunpiao_url----------"+AppContext.yunpiao_url);
		webView.loadUrl(ServerAddress.url("http://mobile.example/customerapp/" + AppContext.yunpiao_url+"?loginKey="+AppContext.getLoginKey()+"&customer="+AppContext.getCustomerNo()) ,extraHeaders);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled scan leaves resultCode other than RESULT_OK, so the page is not called at
		// all.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 0x52:// 扫二维码回调
				urlYun = data.getExtras().getString("result");
				AppLogger.info("云票扫描地址----"+urlYun);
				// The text is escaped before being placed inside the javascript: URL, so quotes in
				// the scan cannot end the string literal.
				String u = escapeJs(urlYun);
				// Status "00" goes with non-empty scan text and "01" with empty text; the escaped
				// text is passed as the second argument in both cases.
				if(!TextUtils.isEmpty(urlYun)){//00正常
					String code = "00";
					webView.loadUrl("javascript:getDataQR('"+code+"','"+u+"')");
				}else{//01为不正常 
					String code = "01";
					webView.loadUrl("javascript:getDataQR('"+code+"','"+u+"')");
				}
				break;
    		}
		}
	}

	// Escapes scanned text for use inside a single-quoted JavaScript string literal.
	private static String escapeJs(String s) {
		// null becomes the text null, so the page receives the string 'null', not a JavaScript
		// null.
		if (s == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c < 128 && Character.isLetterOrDigit(c)) || ".:/?=&_-".indexOf(c) != -1) {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}
	
	//回退
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Leaves the activity only when the WebView has no page to go back to.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()){
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	private class MyWebViewClient extends WebViewClient implements DownloadListener {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			String host = Uri.parse(url).getHost();
			// Compared with the host that ServerAddress.url gives for the base path; links to
			// other hosts, or with no host, return false and load without the header.
			String appHost = Uri.parse(ServerAddress.url("http://mobile.example/customerapp/")).getHost();
			if (host == null || !host.equalsIgnoreCase(appHost)) {
				return false;
			}
			Map<String, String> extraHeaders = new HashMap<String, String>();
			extraHeaders.put("LOGINKEY", AppContext.getLtLoginKey());
			view.loadUrl(url,extraHeaders);
			AppLogger.info("url------------>"+url);
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Any reported load error replaces the view with the configured error page.
			webView.loadUrl(AppConfig.INIT_ERROR_PAGE_PATH);
		}

		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
			// Nothing is saved in the app; the URL goes to whatever activity handles ACTION_VIEW
			// for it.
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}
}
