/*
 * Shows web pages inside the app, choosing the page, header buttons and login credentials from the
 * extras of the launching Intent. onCreate sets a login cookie, configures the WebView and takes
 * one of several branches keyed on the "type" extra, the title and the isNotification flag.
 * MyWebViewClient keeps links inside the WebView and adds the login header only for same-origin
 * targets. For the bulletin list case, mGongaoData and position are shared between onCreate and
 * the "next" button, and readMCCenter marks each shown item as read on the server and in the local
 * database.
 */
package com.lansavex.bramelin.mobile.ui;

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

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.AppConfig;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.db.DBManager;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.MyWebChromeClient;
import com.lansavex.bramelin.okhttp.JsonGenericsSerializator;
import com.lansavex.bramelin.okhttp.OkHttpUtils;
import com.lansavex.bramelin.okhttp.callback.GenericsCallback;
import com.lansavex.bramelin.okhttp.responseBean.MsgCenterGroupUnreadBean;
import com.lansavex.bramelin.okhttp.responseBean.MsgCenterListVO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import com.bramelin.mobile.http.facade.ServerAddress;

/**
 * 
 * 网页show页面
 * 
 * ClassName UIWebShow.java <br>
 *
 */

public class UIWebShow extends Activity implements View.OnClickListener {

	private ProgressBar progressbar;
	private WebView webView;
	private String title = "";
	private String url = "";
	/**
	 * Bulletin list passed in by the caller; it stays null unless the non-notification bulletin
	 * branch runs, and the "next" button uses it.
	 */
	private List<MsgCenterListVO> mGongaoData;
	/**
	 * Index into mGongaoData of the item on screen; onCreate parses it and the "next" button
	 * advances it.
	 */
	private int position;
	/**
	 * When true, closing or going back opens MeUINavi before finishing instead of only finishing.
	 */
	private boolean isNotification;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_web_show);
		
		//cookie
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
	    cookieManager.setAcceptCookie(true);
	    // The login key goes in as a cookie scoped to the bulletin URL, so pages under it receive
	    // it even when a load passes no header.
	    cookieManager.setCookie("http://v.payment-app.example/customerapp/notice/getbulletininfo", "LOGINKEY="+AppContext.getLtLoginKey());
	    CookieSyncManager.getInstance().sync(); 
	    
	    // Reads the cookie back through getLoginKey, so the line records only whether the cookie
	    // took effect, not the key itself.
	    MeA.i("LOGINKEY set:"+!TextUtils.isEmpty(getLoginKey("http://v.payment-app.example/customerapp/notice/getbulletininfo")));
		
		webView = (WebView) findViewById(R.id.ui_wv_001);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		progressbar = (ProgressBar) findViewById(R.id.wv_main_progressbar);
		WebSettings setting = webView.getSettings();
		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		setting.setDefaultTextEncodingName("UTF-8");
		
		getIntent(); 
		Intent intent = getIntent();
		String type = intent.getStringExtra("type");
		title = intent.getStringExtra("title");
		url = intent.getStringExtra("url");
		isNotification = intent.getBooleanExtra("isNotification", false);
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setDownloadListener(new MyWebViewClient());
		webView.setWebViewClient(new MyWebViewClient());
		webView.setWebChromeClient(new MyWebChromeClient(this,progressbar));
		
		Map<String, String> extraHeaders = new HashMap<String, String>();
		// Only the branches that pass this map send the login key as a request header; the
		// notification bulletin and activity branches load without it.
		extraHeaders.put("LOGINKEY", AppContext.getLtLoginKey());
		// 公告详情
		if ("notice_detail".equals(type)) {
			((TextView) findViewById(R.id.main_head_title)).setText(R.string.mg_notice_detail_title);
			// Builds the bulletin detail address from the customer number and the "notice_id"
			// extra before passing it through ServerAddress.url.
			webView.loadUrl(ServerAddress.url("http://v.payment-app.example/customerapp/notice/getbulletininfo" + "?customerNo=" + AppContext.getCustomerNo() + "&bulletinId=" + intent.getStringExtra("notice_id")),extraHeaders);
		} else if ("二维码收款".equals(title)){
			((TextView) findViewById(R.id.main_head_title)).setText(title);
			webView.loadUrl(url+"?customerNo=" + AppContext.getCustomerNo()+"&loginKey="+AppContext.getLtLoginKey(),extraHeaders);
		}else if (!isNotification && "公告详情".equals(title)) {
			((TextView) findViewById(R.id.main_head_title)).setText(title);
			((TextView) findViewById(R.id.main_head_right_text)).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.main_head_right_text)).setText(getString(R.string.msg_center_next_msg));
			((TextView) findViewById(R.id.main_head_right_text)).setOnClickListener(this);
			
			mGongaoData = (List<MsgCenterListVO>) intent
					.getSerializableExtra("mGongaoData");
			// With no list nothing is loaded, so the page stays blank apart from the header.
			if (mGongaoData == null || mGongaoData.size() <= 0) {
				return;
			} 
			try {
				// A non-numeric "position" extra or an index past the list end throws here; the
				// catch below handles it, and the page is left unloaded.
				position = Integer.valueOf(intent.getStringExtra("position"));
				MsgCenterListVO item = mGongaoData.get(position);				
				webView.loadUrl(item.url + "&userNo="
						+ AppContext.getCustomerNo() + "&app=LFT",extraHeaders);
				// Each bulletin shown counts as read, so the server and local read state are
				// updated as soon as it loads.
				readMCCenter(item);
			} catch (Exception e) {
				MeA.e("gongao next fail" + e);
			}

		} else if (isNotification && "公告详情".equals(title)) {
			((TextView) findViewById(R.id.main_head_title)).setText("公告");
			((TextView) findViewById(R.id.main_head_close)).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.main_head_close)).setText(getString(R.string.msg_center_close));

			findViewById(R.id.main_head_back).setVisibility(View.GONE);
			((TextView) findViewById(R.id.main_head_close)).setOnClickListener(this);
			((TextView) findViewById(R.id.main_head_right_text)).setVisibility(View.INVISIBLE);			
			webView.loadUrl(url + "&userNo="
					+ AppContext.getCustomerNo() + "&app=LFT");
		} else if (isNotification && "活动通知".equals(title)) {
			((TextView) findViewById(R.id.main_head_title)).setText("活动");
			((TextView) findViewById(R.id.main_head_close)).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.main_head_close)).setText(getString(R.string.msg_center_close));

			findViewById(R.id.main_head_back).setVisibility(View.GONE);
			((TextView) findViewById(R.id.main_head_close)).setOnClickListener(this);
			((TextView) findViewById(R.id.main_head_right_text)).setVisibility(View.INVISIBLE);			
			webView.loadUrl(url);
		} else {
			((TextView) findViewById(R.id.main_head_title)).setText(title);
			MeA.i("title------------->" + title);
			webView.loadUrl(url + "customerNo=" + AppContext.getCustomerNo(),extraHeaders);
		}
	}
	
	 /**
	  * Returns the 32 characters that follow "LOGINKEY=" in the cookie for the given URL, or ""
	  * when there is no cookie or no LOGINKEY in it.
	  */
	 public String getLoginKey(String url)
	    {
	        String logink="";
	        try {
	            String cookie = CookieManager.getInstance().getCookie(url);
	            MeA.i("getLoginKey,cookie found:"+ (cookie != null));  
	            if(cookie==null || cookie.indexOf("LOGINKEY")==-1)return "";
	            // Skips the name and its "=" sign; for "a=b; LOGINKEY=..." the name starts at 5,
	            // so pos1 is 5+8+1 = 14.
	            int pos1= cookie.indexOf("LOGINKEY")+"LOGINKEY".length()+1;
	            // A value shorter than 32 characters makes substring throw; the catch leaves
	            // logink as "".
	            logink=cookie.substring(pos1, pos1+32);
	        } catch (Exception e) {
	        	MeA.e("get loginkey error,", e);
	        }
	        return logink;
	    }

	/**
	 * One class handles both page events and downloads; onCreate registers a separate instance for
	 * each role.
	 */
	private class MyWebViewClient extends WebViewClient implements
			DownloadListener {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			MeA.i("onPageStarted----------url+"+ url);
			super.onPageStarted(view, url, favicon);
		}

		/**
		 * Always returns true, so the WebView itself never follows a link; each navigation is
		 * reissued through loadUrl.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			MeA.i("shouldOverrideUrlLoading----------url+"+ url);
			// Links to another host or scheme are loaded without the login header, so the key is
			// not sent off-site.
			if (!isSameOrigin(view.getUrl(), url)) {
				view.loadUrl(url);
				return true;
			}
			Map<String, String> extraHeaders = new HashMap<String, String>();
			extraHeaders.put("LOGINKEY", AppContext.getLtLoginKey());
			view.loadUrl(url,extraHeaders);
			return true;
		}

		private boolean isSameOrigin(String currentUrl, String targetUrl) {
			if (currentUrl == null || targetUrl == null) {
				return false;
			}
			Uri current = Uri.parse(currentUrl);
			Uri target = Uri.parse(targetUrl);
			return current.getHost() != null
					&& current.getHost().equalsIgnoreCase(target.getHost())
					&& current.getScheme() != null
					&& current.getScheme().equalsIgnoreCase(target.getScheme());
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
                 String description, String failingUrl) {
			// Any load error swaps the content for the app's local error page, using the
			// activity's WebView field rather than the view argument.
			webView.loadUrl(AppConfig.INIT_ERROR_INDIDE_PAGE_PATH);
		}
		/**
		 * Downloads are not saved here; the URL is handed to whatever app handles ACTION_VIEW for
		 * it.
		 */
		public void onDownloadStart(String url, String userAgent,String contentDisposition, String mimetype,long contentLength) {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;

		case R.id.main_head_close:
			// A notification launch may have no screen behind it, so closing opens MeUINavi first.
			if (isNotification) {
				Intent i = new Intent(UIWebShow.this,
						MeUINavi.class);
				startActivity(i);
				finish();
			} else {
				finish();
			}
			break;

		case R.id.main_head_right_text:
			try {

				if (mGongaoData == null || mGongaoData.size() <= 0) {
					return;
				} else { // 下一条

					int s = mGongaoData.size();
					// The index grows before the bounds check, so at the end it stays past the
					// last item; with 3 items and position 2 it becomes 3, and the toast shows
					// again on each later press.
					position++;
					if (Integer.valueOf(position) < s) {
						MeA.i("gonggao current position"+ position);

						MsgCenterListVO i = mGongaoData.get(position);
						MeA.i("gonggao current position url"
								+ i.url);
						// Unlike the first bulletin, later ones load without the login header map.
						webView.loadUrl(i.url + "&userNo="
								+ AppContext.getCustomerNo() + "&app=LFT");
						readMCCenter(i);
					} else {
						MeTools.showToast(this,									
								getString(R.string.msg_center_last_msg));
					}
				}
			} catch (Exception e) {
				MeA.e("gonggao next step exception" + e);
			}
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed, so they do not change volume while this screen is in front.
		if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode
				|| KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
			return true;
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			// Back follows the same rule as the close button and never steps back through WebView
			// history.
			if (isNotification) {
				Intent i = new Intent(UIWebShow.this,
						MeUINavi.class);
				startActivity(i);
				finish();
			} else {
				finish();
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Reports an item as read to the server, then updates the local read flag when the response
	 * code is "0000" and the item was still unread.
	 */
	private void readMCCenter(MsgCenterListVO item) {

		// Without a network the user is told and no request is made, so the local flag stays
		// unchanged too.
		if (!MeTools.isNetAvail(this)) {
			MeTools.toastNoNetWork(this);
			return;
		}

		if (!TextUtils.isEmpty(AppContext.getCustomerNo())) {
			MeA.i("CustomerNo" + AppContext.getCustomerNo());

			if (!TextUtils.isEmpty("" + item.id)) {
				MeA.i("msgId" + item.id);

				try {
					// Unlike the other requests, this one sends the key from
					// AppContext.getLoginKey rather than getLtLoginKey.
					final String url = "http://v.payment-app.example/customerapp/mc/readMsg";

					OkHttpUtils.get().url((url + "?user_no="										
												+ AppContext.getCustomerNo()
												+ "&app=LFT&&msg_id="
												+ item.id + "&loginKey=" + AppContext.getLoginKey()))
							.build()
							.execute(new GenericsCallback<MsgCenterGroupUnreadBean>(
									new JsonGenericsSerializator()) {

								@Override
								public void onError(Call call, Exception e,
										int id) {
									if (!TextUtils.isEmpty(e.toString())) {
										MeA
												.e(
														"msg center read xiaoxi fail:",
														e);
									}
								}

								@Override
								public void onResponse(
										MsgCenterGroupUnreadBean response, int id) {

									if (response != null
											&& !TextUtils
													.isEmpty(response.code)) {
										if (TextUtils.equals(response.code,
												"0000")) {
											MeA
													.i("msg center read xiaoxi success");

											// Only an item whose userRead is "0" is written, so
											// items already marked read cause no database write.
											if (TextUtils.equals("0", ""
													+ item.userRead)) {
												DBManager db = new DBManager(
														UIWebShow.this);
												try {
													db.updateUserRead2GongGao(
															1, item.id);
												} catch (Exception e) {
													MeA
															.e("user read gonggao exception"
																	+ e);
												}
											}
										} else {
											// Non-success codes only produce an error log; the
											// local read state is left as it was.
											if (!TextUtils.isEmpty(response.msg)) {
												MeA
														.e("msg center read xiaoxi fail"
																+ response.msg);
											} else {
												MeA
														.e("msg center read xiaoxi fail");
											}
										}
									}
								}
							});

				} catch (Exception e) {
					MeA
							.e("msg center read xiaoxi exception" + e);
				}
			}
		}
	}
}
