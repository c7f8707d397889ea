/*
 * Pages through bulletin ids passed in the intent and shows each one in a WebView loaded from the
 * server. The login key goes with each load as both a cookie and a header. Next and Previous move
 * through the list, and at the last id Next becomes Close. Pressing Close, or Back at any page,
 * stores the viewed ids in shared preferences and finishes. An id counts as viewed when it is
 * shown first or reached with Next.
 */
package com.bramelin.mobile.ui;

import android.app.Activity;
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

import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.utils.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.bramelin.mobile.http.facade.ServerAddress;

public class UIAppGongGaoMessageShow extends Activity implements View.OnClickListener{

	/**
	 * Used for the page request, for the cookie and as the host that links are checked against
	 * before the login key is added.
	 */
	private static final String BULLETIN_URL = "https://v.payserver.example/customerapp/notice/getbulletininfo";

	private WebView webView;

	private Button next;
	private Button thelast;

	/**
	 * Ids from the "huancun" extra; onCreate reads index 0, so the list must be present and
	 * non-empty.
	 */
	private List<String> list;

	/**
	 * Ids viewed in this session, kept unique by addReadMsgId and written out only when the screen
	 * closes.
	 */
	private  List<String> saveList = new ArrayList<String>();

	/**
	 * Index into list of the bulletin shown; it stays within 0..size-1.
	 */
	private int page = 0;
	/**
	 * True once Next has reached the last id; the button then reads Close, and the next tap saves
	 * and finishes.
	 */
	private boolean isEnd = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gonggao);

		list = this.getIntent().getStringArrayListExtra("huancun");

		setviews();

		//加载指定消息id,并做本地记录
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
		A.i("request bulletinId:" + bulletinId);
		// The login key goes both into a cookie for BULLETIN_URL and into an extra header on this
		// load.
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.setCookie(BULLETIN_URL, "LOGINKEY=" + AppContext.getLtLoginKey());
		CookieSyncManager.getInstance().sync();
		
        Map<String, String> extraHeaders = new HashMap<String, String>();
	    extraHeaders.put("LOGINKEY", AppContext.getLtLoginKey());
	    webView.getSettings().setDefaultTextEncodingName("UTF-8");
		webView.loadUrl(ServerAddress.url(BULLETIN_URL + "?bulletinId=" + bulletinId
				+ "&customerNo=" + AppContext.getCustomerNo()), extraHeaders);
		// A new client is set on each load; it keeps link taps inside this WebView.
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

	/**
	 * Compares hosts ignoring case, so links to other hosts are loaded without the LOGINKEY
	 * header.
	 */
	private static boolean isBulletinHost(String url) {
		if (url == null) {
			return false;
		}
		String host = Uri.parse(url).getHost();
		return host != null && host.equalsIgnoreCase(Uri.parse(BULLETIN_URL).getHost());
	}

	private void saveReadMsgList() {
		// Stores each id as both key and value in config-info; commit writes synchronously.
		SharedPreferences sp = getSharedPreferences("config-info", MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		for (String index : saveList) {
			editor.putString(index, index);
		}
		editor.commit();
	}

	private void addReadMsgId(String id) {
		if(!saveList.contains(id))
		{
			saveList.add(id);
		}
	}

	//上一页
	private void thelast() {
		// Going back from page n reloads page n-1, and since page is then below size, Next always
		// replaces Close.
		if(page>0){
			page--;

			String msgId = list.get(page);
			loadwebview(msgId);

			if(page<list.size()){
				next.setText(R.string.gonggao_next);
				isEnd = false;
			}
		}else {
			Tools.showNotify(UIAppGongGaoMessageShow.this, getString(R.string.gonggao_first_end));

			// At the first page, Next is restored only when there is another id to move to.
			if(list.size()>1){
				next.setText(R.string.gonggao_next);
				isEnd = false;
			}
		}
	}

	//下一页
	private void next() {
		if (isEnd) {
			//保存已读公告
			saveReadMsgList();
			finish();
		} else {
			// E.g. with 3 ids, Next moves 0→1→2; the tap at 2 only switches the button to Close,
			// and one more tap saves and finishes.
			if (page < list.size() - 1) {
				page++;

				//加载指定消息id,并做本地记录
				String index = list.get(page);
				addReadMsgId(index);
				loadwebview(index);
			} else {
				Tools.showNotify(UIAppGongGaoMessageShow.this, getString(R.string.gonggao_last_end));
				next.setText(R.string.gonggao_close);
				isEnd = true;
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back saves the viewed ids and finishes from any page, without going through the
		// WebView's history.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			//保存已读公告
			saveReadMsgList();
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private class MyWebViewClients extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (isBulletinHost(url)) {
				Map<String, String> extraHeaders = new HashMap<String, String>();
				extraHeaders.put("LOGINKEY", AppContext.getLtLoginKey());
				view.loadUrl(url, extraHeaders);
			} else {
				view.loadUrl(url);
			}
			// Returning true after loading the URL here keeps every navigation in this WebView.
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
									String description, String failingUrl) {
			// Any load error shows the same no-connection notice, whatever the error code.
			Tools.showNotify(UIAppGongGaoMessageShow.this, getString(R.string.no_net_conn));
		}

	}

}
