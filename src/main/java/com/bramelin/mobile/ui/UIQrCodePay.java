package com.bramelin.mobile.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.bramelin.mobile.AppConfig;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.AppLogger;
import com.bramelin.mobile.R;
import com.bramelin.mobile.http.facade.ServerAddress;
import com.bramelin.mobile.utils.MyWebChromeClient;
import com.bramelin.mobile.utils.Tools;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 二维码收款：打开调用者给的收款码页面（extra "url"），与云票页一样带 LOGINKEY。
 * 页面弹出 "mobile|native|图片地址" 时（MyWebChromeClient 发 808），把收款码图片存入相册。
 */
public class UIQrCodePay extends Activity {

	private static final int SAVE_SUCCESS = 0x71;
	private static final int SAVE_FAIL = 0x72;

	private WebView webView;

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 808:
				saveImage(msg.getData().getString("image_url"));
				break;
			case SAVE_SUCCESS:
				Tools.showToast(UIQrCodePay.this, getString(R.string.qrcode_saved));
				break;
			case SAVE_FAIL:
				Tools.showToast(UIQrCodePay.this, getString(R.string.qrcode_save_fail));
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actions_yunpiao);
		CookieSyncManager.createInstance(this);
		CookieManager.getInstance().setAcceptCookie(true);
		webView = (WebView) findViewById(R.id.ui_wv_yunpiao);
		ProgressBar progressbar = (ProgressBar) findViewById(R.id.wv_main_progressbar);
		WebSettings setting = webView.getSettings();
		setting.setDefaultTextEncodingName("UTF-8");
		setting.setJavaScriptEnabled(true);
		webView.setWebChromeClient(new MyWebChromeClient(this, progressbar, mHandler));
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				String home = Uri.parse(ServerAddress.url(getIntent().getStringExtra("url"))).getHost();
				if (home != null && home.equalsIgnoreCase(Uri.parse(url).getHost())) {
					view.loadUrl(url, headers());
				} else {
					view.loadUrl(url);
				}
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				webView.loadUrl(AppConfig.INIT_ERROR_PAGE_PATH);
			}
		});
		String url = ServerAddress.url(getIntent().getStringExtra("url"));
		CookieManager.getInstance().setCookie(url, "LOGINKEY=" + AppContext.getLtLoginKey());
		webView.loadUrl(url, headers());
	}

	private Map<String, String> headers() {
		Map<String, String> extraHeaders = new HashMap<String, String>();
		extraHeaders.put("LOGINKEY", AppContext.getLtLoginKey());
		return extraHeaders;
	}

	private void saveImage(final String imageUrl) {
		if (TextUtils.isEmpty(imageUrl)) {
			return;
		}
		new Thread() {
			public void run() {
				try {
					InputStream in = new URL(ServerAddress.url(imageUrl)).openStream();
					Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					if (bitmap != null && MediaStore.Images.Media.insertImage(getContentResolver(), bitmap,
							"qrcode", null) != null) {
						mHandler.sendEmptyMessage(SAVE_SUCCESS);
						return;
					}
				} catch (Exception e) {
					AppLogger.error("save qrcode", e);
				}
				mHandler.sendEmptyMessage(SAVE_FAIL);
			}
		}.start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
