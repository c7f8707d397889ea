/*
 * A web screen that loads one of two fixed pages, picked by the "type" extra, and keeps all link
 * navigation inside its own WebView. The back arrow and the back key both close it.
 */
package com.lansavex.bramelin.mobile.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.bramelin.mobile.http.facade.ServerAddress;

/**
 * 公用Web浏览
 */
public class CommonWebShow extends Activity implements View.OnClickListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_find_pwd_layout);
		findPwdWebView = (WebView)findViewById(R.id.find_pwd_wv);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		WebSettings settings = findPwdWebView.getSettings();
        settings.setDefaultTextEncodingName("UTF-8");
        // JavaScript is turned on so the loaded pages can run their scripts.
        settings.setJavaScriptEnabled(true);
        
        
		Intent it = getIntent();
		String type = it.getStringExtra("type");
        findPwdWebView.setWebViewClient(new MyWebViewClient());
        // Any other type value leaves both the title and the WebView empty.
        if("findpwd".equals(type)){
        	((TextView)findViewById(R.id.main_head_title)).setText(R.string.find_pwd_s);
            findPwdWebView.loadUrl(ServerAddress.url("https://wx.pay-portal.example/wxweb/customer/fgtpwd"));
        }else if("changepwd".equals(type)){
			((TextView)findViewById(R.id.main_head_title)).setText(R.string.init_failed_link_title);
			findPwdWebView.loadUrl(ServerAddress.url("https://help.pay-portal.example/wiki/app#QA00_4"));
		}

	}

	private WebView findPwdWebView;
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isPress = true;
		if(24 == keyCode){
			// volume up is consumed
		}else if(25 == keyCode){
			// volume down is consumed
		}else if(4== keyCode){
			// Back closes the screen directly instead of stepping back through the WebView's page
			// history.
			finish();
		}
		else {
			isPress = super.onKeyDown(keyCode, event);
		}
		return isPress;
	}

	private class MyWebViewClient extends WebViewClient {
		@SuppressWarnings("deprecation")
		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Each link is reloaded into this same WebView, and returning true stops the system
			// from opening an outside browser.
			view.loadUrl(url);
			return true;
	    }
		 
		@Override
		public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
			// Every load error shows the no-network toast, whatever the error code is.
			MeTools.toastNoNetWork(CommonWebShow.this);
		}
	}
}
