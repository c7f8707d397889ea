/*
 * Activity that steps through the announcement ids passed in the "huancun" intent extra and shows
 * each announcement from the server in a WebView. page indexes the current id, and each id shown
 * by onCreate or next is recorded in saveList. When the user closes from the last page or presses
 * back, every recorded id is written to the config-info preferences with the id as both key and
 * value. Requests carry the login key both as a cookie and as a LOGINKEY header.
 */
package com.lansavex.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.utils.MeTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import com.bramelin.mobile.http.facade.ServerAddress;

/**
 * 公告 显示
 */
public class UIAppGongGaoMessageShow extends Activity implements View.OnClickListener {
	private Button next, thelast;
	private List<String> list;
	private WebView webView;
	private List<String> saveList = new ArrayList<String>();
	/**
	 * isEnd is set once next has reached the last id; the next press of that button then saves and
	 * closes.
	 */
	private int page = 0;
	private boolean isEnd = false;

	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.me_gonggao);
		// onCreate reads index 0 of this list, so the caller must pass at least one id.
		list = getIntent().getStringArrayListExtra("huancun");
		setviews();

		String theFirstMsgId = list.get(page);
		loadwebview(theFirstMsgId);
		addReadMsgId(theFirstMsgId);
	}

	private void setviews() {
		webView = (WebView) findViewById(R.id.gonggao_webview);
		next = (Button) findViewById(R.id.gonggao_next);
		thelast = (Button) findViewById(R.id.gonggao_thelast);
		next.setOnClickListener(this);
		thelast.setOnClickListener(this);
	}

	private void loadwebview(String bulletinId) {
		MeA.i("request bulletinId:" + bulletinId);
		// The cookie is set and synced before loadUrl, so the first request already carries it.
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.setCookie("https://v.company.example/customerapp/notice/getbulletininfo", "LOGINKEY=" + AppContext.getLtLoginKey());

		CookieSyncManager.getInstance().sync();
		Map<String, String> extraHeaders = new HashMap<String, String>();
		extraHeaders.put("LOGINKEY", AppContext.getLtLoginKey());
		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		webView.loadUrl(ServerAddress.url("https://v.company.example/customerapp/notice/getbulletininfo" + "?bulletinId=" + bulletinId + "&" + "customerNo=" + AppContext.getCustomerNo()), extraHeaders);
		webView.setWebViewClient(new MyWebViewClients());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.gonggao_thelast:
			thelast();
			break;
		case R.id.gonggao_next:
			next();
			break;
		}
	}

	private void saveReadMsgList() {
		SharedPreferences sp = getSharedPreferences("config-info", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		Iterator<String> iter = saveList.iterator();
		while (iter.hasNext()) {
			String index = iter.next();
			editor.putString(index, index);
		}
		editor.commit();
	}

	private void addReadMsgId(String id) {
		// Prevents duplicates when the user moves back and forward over the same id.
		if (!saveList.contains(id)) {
			saveList.add(id);
		}
	}

	private void thelast() {
		// Going back records no id, because every earlier id was already recorded on the way
		// forward.
		if (page > 0) {
			page--;
			String msgId = list.get(page);
			loadwebview(msgId);
			if (page < list.size()) {
				next.setText(R.string.gonggao_next);
				isEnd = false;
			}
		} else {
			MeTools.showToast(UIAppGongGaoMessageShow.this, getString(R.string.gonggao_first_end));
			// At the first id, the close label is undone only when there is more than one id; with
			// a single id the button stays as close.
			if (list.size() > 1) {
				next.setText(R.string.gonggao_next);
				isEnd = false;
			}
		}
	}

	private void next() {
		if (isEnd) {
			saveReadMsgList();
			finish();
		} else {
			// With three ids, two presses move page from 0 to 2, the third shows the last-page
			// toast and relabels the button to close, and the fourth saves and finishes.
			if (page < list.size() - 1) {
				page++;
				String index = list.get(page);
				addReadMsgId(index);
				loadwebview(index);

			} else {
				MeTools.showToast(UIAppGongGaoMessageShow.this, getString(R.string.gonggao_last_end));
				next.setText(R.string.gonggao_close);
				isEnd = true;
			}
		}
	}


	/**
	 * 拦截按键
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back键监听
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back saves the read ids before finishing, even if the last page was never reached.
			saveReadMsgList();
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private class MyWebViewClients extends WebViewClient {

		// 页面开始加载时调用
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Only links on the bulletin host get the LOGINKEY header; returning true keeps every
			// link inside this WebView.
			if (isBulletinHost(url)) {
				Map<String, String> extraHeaders = new HashMap<String, String>();
				extraHeaders.put("LOGINKEY", AppContext.getLtLoginKey());
				view.loadUrl(url, extraHeaders);
			} else {
				view.loadUrl(url);
			}
			return true;
		}

		private boolean isBulletinHost(String url) {
			String host = Uri.parse(url).getHost();
			String bulletinHost = Uri.parse("http://v.company.example/customerapp/notice/getbulletininfo").getHost();
			// Hosts are compared case-insensitively, and a URL with no host returns false.
			return host != null && host.equalsIgnoreCase(bulletinHost);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Any load error shows a no-connection toast.
			MeTools.showToast(UIAppGongGaoMessageShow.this, getString(R.string.no_net_conn));
		}
	}
}
