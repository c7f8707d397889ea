/*
 * Shows a server page in a WebView, chosen by the launching intent's "type", "title", "url" and
 * "isNotification" extras, and sends the login key as a cookie and as a LOGINKEY request header.
 * onCreate picks one of six branches that set up the header bar and load the first URL.
 * MyWebViewClient then stores the first page's host in homeHost and reloads later same-host
 * http(s) links with the header. In the non-notification announcement branch, position indexes
 * mGongaoData and the right header button steps to the next entry. Each entry shown that way is
 * reported read through readMCCenter, while back and close open UINavi first when isNotification
 * is set.
 */
package com.bramelin.mobile.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bramelin.mobile.AppLogger;
import com.bramelin.mobile.AppConfig;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.db.DBManager;
import com.bramelin.mobile.utils.MyWebChromeClient;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.okhttp.JsonGenericsSerializator;
import com.bramelin.okhttp.OkHttpUtils;
import com.bramelin.okhttp.callback.GenericsCallback;
import com.bramelin.okhttp.responseBean.MsgCenterGroupUnreadBean;
import com.bramelin.okhttp.responseBean.MsgCenterListVO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import com.bramelin.mobile.http.facade.ServerAddress;

public class UIWebShow extends Activity implements View.OnClickListener{
	private WebView webView;
	private ProgressBar progressbar;
	private String title = "";
	private String url = "";
	
	private boolean isNotification;
	private int position;
	private List<MsgCenterListVO> mGongaoData;
	private String homeHost;
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_show);
		// The cookie is set and synced before any load, so the bulletin request carries LOGINKEY
		// from its first request; the log that follows only reports whether it can be read back.
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.setCookie("http://mobile.example/customerapp/notice/getbulletininfo", "LOGINKEY="
				+ AppContext.getLtLoginKey());
		CookieSyncManager.getInstance().sync();
		AppLogger.info("LOGINKEY present:"+!TextUtils.isEmpty(getLoginKey("http://mobile.example/customerapp/notice/getbulletininfo")));
		webView = (WebView) findViewById(R.id.ui_wv_001);
		this.findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		this.findViewById(R.id.main_head_back).setOnClickListener(this);
		((TextView) this.findViewById(R.id.main_head_close)).setTextColor(this.getResources().getColor(R.color._333333));
		progressbar = (ProgressBar) findViewById(R.id.wv_main_progressbar);
		WebSettings setting = webView.getSettings();
		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		setting.setDefaultTextEncodingName("UTF-8");
		Intent intent = getIntent();
		String type = intent.getStringExtra("type");
		title = intent.getStringExtra("title");
		url = intent.getStringExtra("url");
		isNotification = intent.getBooleanExtra("isNotification", false);
		webView.getSettings().setJavaScriptEnabled(true);
		// One MyWebViewClient instance handles downloads and a second handles navigation; both
		// read and write the activity's homeHost, so they share one host.
		webView.setDownloadListener(new MyWebViewClient());
		webView.setWebViewClient(new MyWebViewClient());
		webView.setWebChromeClient(new MyWebChromeClient(this,progressbar));
		// Sent with the first load in most branches; the two notification branches load without
		// them and rely on the cookie alone.
		Map<String, String> extraHeaders = new HashMap<String, String>();
		extraHeaders.put("LOGINKEY", AppContext.getLtLoginKey());
		// Branches are tested in order, so a "notice_detail" type wins over any title; the rest
		// match the exact title text together with isNotification, and anything else falls to the
		// last branch.
		if ("notice_detail".equals(type)) {
			((TextView) this.findViewById(R.id.main_head_title)).setText(R.string.mg_notice_detail_title);
			// This is the only branch that passes its URL through ServerAddress.url; the others
			// load the given url as it is.
			webView.loadUrl(ServerAddress.url("http://mobile.example/customerapp/notice/getbulletininfo" + "?customerNo="+ AppContext.getCustomerNo() + "&bulletinId="+ intent.getStringExtra("notice_id")),extraHeaders);
		} else if ("二维码收款".equals(title)) {
			((TextView) this.findViewById(R.id.main_head_title)).setText(title);
			// The login key is sent twice here, in the query string and in the header.
			webView.loadUrl(url+"?customerNo=" + AppContext.getCustomerNo() +"&loginKey="+AppContext.getLtLoginKey(), extraHeaders);
		}else if(isNotification == false && "公告详情".equals(title)){
			((TextView) this.findViewById(R.id.main_head_title)).setText(title);
			findViewById(R.id.main_head_right_text).setVisibility(View.VISIBLE);
			((TextView) this.findViewById(R.id.main_head_right_text)).setText(getString(R.string.msg_center_next_msg));
			((TextView) this.findViewById(R.id.main_head_right_text)).setTextColor(this.getResources().getColor(R.color._333333));
			findViewById(R.id.main_head_right_text).setOnClickListener(this);
			// When the list is null or empty, no page is loaded at all.
			mGongaoData = (List<MsgCenterListVO>) intent.getSerializableExtra("mGongaoData");
			if(mGongaoData !=null && mGongaoData.size()>0){
				try{
					// position arrives as a string extra; a missing or non-numeric value, or an
					// index outside the list, throws here and is only logged, so no page is shown.
					position = Integer.valueOf(intent.getStringExtra("position"));
					MsgCenterListVO i = mGongaoData.get(position);
					webView.loadUrl(i.url+"&userNo="+AppContext.getCustomerNo()+"&app=LFT",extraHeaders);
					// The entry is reported read as soon as its page is requested, not when it
					// finishes loading.
					readMCCenter(i);
				}catch(Exception e){
					AppLogger.error("gongao next fail"+e);
				}
			}
		}else if(isNotification == true && "公告详情".equals(title)){
			((TextView) this.findViewById(R.id.main_head_title)).setText("公告");
			findViewById(R.id.main_head_close).setVisibility(View.VISIBLE);
			((TextView) this.findViewById(R.id.main_head_close)).setText(getString(R.string.msg_center_close));
			findViewById(R.id.main_head_back).setVisibility(View.GONE);
			findViewById(R.id.main_head_close).setOnClickListener(this);
			((TextView) this.findViewById(R.id.main_head_close)).setTextColor(this.getResources().getColor(R.color._333333));
			findViewById(R.id.main_head_right_text).setVisibility(View.INVISIBLE);
			((TextView) this.findViewById(R.id.main_head_right_text)).setTextColor(this.getResources().getColor(R.color._333333));
			webView.loadUrl(url+"&userNo="+AppContext.getCustomerNo()+"&app=LFT");
		}else if(isNotification == true && "活动通知".equals(title)){
			((TextView) this.findViewById(R.id.main_head_title)).setText("活动");
			findViewById(R.id.main_head_close).setVisibility(View.VISIBLE);
			((TextView) this.findViewById(R.id.main_head_close)).setText(getString(R.string.msg_center_close));
			((TextView) this.findViewById(R.id.main_head_close)).setText(getString(R.string.msg_center_close));
			((TextView) this.findViewById(R.id.main_head_close)).setTextColor(this.getResources().getColor(R.color._333333));
			findViewById(R.id.main_head_back).setVisibility(View.GONE);
			findViewById(R.id.main_head_close).setOnClickListener(this);
			findViewById(R.id.main_head_right_text).setVisibility(View.INVISIBLE);
			((TextView) this.findViewById(R.id.main_head_right_text)).setTextColor(this.getResources().getColor(R.color._333333));
			webView.loadUrl(url);
		}else {
			((TextView) this.findViewById(R.id.main_head_title)).setText(title);
			AppLogger.info("title------------->" + title);
			webView.loadUrl(url + "customerNo=" + AppContext.getCustomerNo(), extraHeaders);
		}
	}
	
	/**
	 * Returns the 32 characters that follow "LOGINKEY=" in the cookie for url, or "" when there is
	 * no cookie or it has no LOGINKEY. If fewer than 32 characters follow, substring throws and
	 * the catch also leaves "".
	 */
	public String getLoginKey(String url) {
		String logink = "";
		try {
			CookieManager cookie = CookieManager.getInstance();
			String cookieStr = cookie.getCookie(url);
			AppLogger.info("getLoginKey,cookie found:" + (cookieStr != null));
			if (cookieStr != null && cookieStr.indexOf("LOGINKEY") != -1) {
				// skip "LOGINKEY=" and take the 32-character key
				int start = cookieStr.indexOf("LOGINKEY") + 9;
				logink = cookieStr.substring(start, start + 32);
			}
		} catch (Exception e) {
			AppLogger.error("get loginkey error,", e);
		}
		return logink;
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.main_head_back:
				this.finish();
				break;
			// Close is only made visible in the notification branches; there it opens UINavi
			// before finishing, otherwise it just finishes.
			case R.id.main_head_close:
				if(isNotification == true){
					Intent i = new Intent(UIWebShow.this,UINavi.class);
					startActivity(i);
					finish();
				}else{
					finish();
				}
				break;
			case R.id.main_head_right_text:
				try{
					if(mGongaoData !=null && mGongaoData.size()>0){
						int s = mGongaoData.size();
						// position is raised before the bounds check. Example: with three entries
						// at position 1, a tap makes it 2 and loads that entry; the next tap makes
						// it 3, fails the check and shows the last-message toast, and further taps
						// keep raising it.
						position ++;
						if(Integer.valueOf(position)<s){
							AppLogger.info("gonggao current position"+position);
							MsgCenterListVO i = mGongaoData.get(position);
							AppLogger.info("gonggao current position url"+i.url);
							// Unlike the first announcement load, this request carries no LOGINKEY
							// header.
							webView.loadUrl(i.url+"&userNo="+AppContext.getCustomerNo()+"&app=LFT");
							readMCCenter(i);
						}else{
							Tools.showToast(UIWebShow.this, getString(R.string.msg_center_last_msg));
						}
					}
				}catch(Exception e){
					AppLogger.error("gonggao next step exception"+e);
				}
				break;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys return true without reaching super, so the default handling in super is
		// skipped for them.
		boolean ret = true;
		if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || 
		keyCode == KeyEvent.KEYCODE_VOLUME_UP){
			return ret;
		}
		// Back always leaves the activity instead of stepping through the WebView history.
		if(KeyEvent.KEYCODE_BACK == keyCode){
			if(isNotification == true){
				Intent i = new Intent(UIWebShow.this,UINavi.class);
				startActivity(i);
				finish();
			}else{
				finish();
			}
		}else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	private class MyWebViewClient extends WebViewClient implements DownloadListener {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			AppLogger.info("onPageStarted----------url+" + url);
			// Only the first page start sets homeHost, so the host of the first loaded URL is the
			// one later navigations are compared with.
			if (homeHost == null && url != null) {
				homeHost = Uri.parse(url).getHost();
			}
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			AppLogger.info("shouldOverrideUrlLoading----------url+" + url);
			Uri target = Uri.parse(url);
			String scheme = target.getScheme();
			if (!("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
					|| homeHost == null || !homeHost.equalsIgnoreCase(target.getHost())) {
				return false;
			}
			Map<String, String> extraHeaders = new HashMap<String, String>();
			extraHeaders.put("LOGINKEY", AppContext.getLtLoginKey());
			view.loadUrl(url,extraHeaders);
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Any reported load error, including one on the first page, replaces the view with the
			// configured error page.
			webView.loadUrl(AppConfig.INIT_ERROR_INDIDE_PAGE_PATH);
		}

		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}
	
	/**
	 * Tells the server that item was read, and on a "0000" reply for an item whose userRead is 0
	 * also updates the local database. With no network it only shows a toast, with no customer
	 * number it does nothing, and failures are logged without retry.
	 */
	private void readMCCenter(MsgCenterListVO item){
		if (!Tools.isNetAvail(this)) {
			Tools.toastNoNetWork(this);
		}else{
			if(!TextUtils.isEmpty(AppContext.getCustomerNo())){
				AppLogger.info("CustomerNo"+AppContext.getCustomerNo());
				if(!TextUtils.isEmpty(item.id+"")){
					AppLogger.info("msgId"+item.id);
					try{
						String url = "http://mobile.example/customerapp/mc/readMsg";
						// The reply is handled in the callback below, which captures item, so the
						// id and userRead it uses are those of the entry shown when the request
						// was sent.
						OkHttpUtils.get().url(url+"?user_no=" + AppContext.getCustomerNo() +"&app=LFT&&msg_id="+item.id+"&loginKey="+AppContext.getLoginKey()).build().execute(new GenericsCallback<MsgCenterGroupUnreadBean>(new JsonGenericsSerializator()) {
							@Override
							public void onError(Call call, Exception e, int id) {
								if (!TextUtils.isEmpty(e.toString())){
									AppLogger.error("msg center read xiaoxi fail:", e);
								}
							}
							@Override
							public void onResponse(MsgCenterGroupUnreadBean response, int id) {
								if(null != response && !TextUtils.isEmpty(response.code)){
									if (TextUtils.equals(response.code, "0000")){
										AppLogger.info("msg center read xiaoxi success");
										if(TextUtils.equals("0", item.userRead+"")){
											DBManager db = new DBManager(UIWebShow.this);
											try{
												// Writes 1 for item.id, matching the check against
												// "0" above; a database error is only logged.
												db.updateUserRead2GongGao(1, item.id);
											}catch(Exception e){
												AppLogger.error("user read gonggao exception"+e);
											}
										}
									}else {
										if(!TextUtils.isEmpty(response.msg)){
											AppLogger.error("msg center read xiaoxi fail" + response.msg);
										}else{
											AppLogger.error("msg center read xiaoxi fail");
										}
									}
								}
							}
						});
					}catch(Exception e){
						AppLogger.error("msg center read xiaoxi exception"+e);
					}
				}
			}
		}
	}
}
