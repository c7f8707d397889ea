/*
 * Shows a remote web page in a WebView and sends the login key as a LOGINKEY request header, both
 * on the first load and on each link followed within the same host. The intent extra "flag" picks
 * the mode. With "xy_show" the checkbox, next button and its text are hidden, so the page is only
 * viewed. Otherwise the next button opens UIKCphone once the checkbox is ticked.
 */
package com.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.utils.Tools;

import java.util.HashMap;
import java.util.Map;
import com.bramelin.mobile.http.facade.ServerAddress;

public class UIKcXy extends Activity implements View.OnClickListener {

	private WebView webView;
	private CheckBox box;
	private String flag;
	/**
	 * Host of the start URL. It is set before the first load because shouldOverrideUrlLoading
	 * compares each clicked link against it.
	 */
	private String homeHost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kjsk_xy);
		flag = getIntent().getStringExtra("flag");
		// Cookies are enabled and synced before initViews loads the page, so cookies the page sets
		// can be stored.
		CookieSyncManager.createInstance(this);
		CookieManager.getInstance().setAcceptCookie(true);
		CookieSyncManager.getInstance().sync();
		initViews();
	}

	private void initViews() {
		((TextView) findViewById(R.id.main_head_title))
				.setText(getString(R.string.kc_title));
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		webView = (WebView) findViewById(R.id.kjsk_product_introduce_webview);
		 box = (CheckBox) findViewById(R.id.kjsk_open_checkbox);
		findViewById(R.id.kjsk_open_ok).setOnClickListener(this);
		((Button)findViewById(R.id.kjsk_open_ok)).setText("下一步");
		if("xy_show".equals(flag)) {
			box.setVisibility(View.GONE);
			findViewById(R.id.kjsk_open_ok).setVisibility(View.GONE);
			findViewById(R.id.kcsk_open_text).setVisibility(View.GONE);
		}

		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		getIntent().getStringExtra("type");
		webView.getSettings().setJavaScriptEnabled(true);

		webView.setDownloadListener(new MyWebViewClient());
		webView.setWebViewClient(new MyWebViewClient());
		Map<String, String> header = new HashMap<String, String>();
		header.put("LOGINKEY", AppContext.getLtLoginKey());
		String homeUrl = ServerAddress.url("http://v.payapp.example/customerapp/assets/zengzhi_recharge.html");
		homeHost = Uri.parse(homeUrl).getHost();
		webView.loadUrl(homeUrl, header);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.kjsk_open_ok:
			// The user can only move on with the checkbox ticked. This screen finishes, so back
			// does not return to it.
			if(box.isChecked()) {
				Intent intent = new Intent(UIKcXy.this, UIKCphone.class);
				startActivity(intent);
				finish();
				
			} else {
				Tools.showToast(UIKcXy.this,getString(R.string.kjsk_select_box));
			}
			break;

		default:
			break;
		}
	}

	private class MyWebViewClient extends WebViewClient implements
			DownloadListener {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			String host = Uri.parse(url).getHost();
			// Links without a host, or on another host, return false, so the WebView loads them
			// itself without the header. Links on the home host (compared ignoring case) are
			// reloaded here with the header, and returning true stops the default load.
			if (host == null || !host.equalsIgnoreCase(homeHost)) {
				return false;
			}
			Map<String, String> header = new HashMap<String, String>();
			header.put("LOGINKEY", AppContext.getLtLoginKey());
			view.loadUrl(url, header);
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			Tools.showToast(UIKcXy.this,
					getString(R.string.no_net_conn));

		}

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// Downloads are not saved here; the URL is handed to whatever app handles ACTION_VIEW
			// for it.
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}
}
