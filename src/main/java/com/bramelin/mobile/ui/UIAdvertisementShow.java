/*
 * Shows a promotional page from a bundled HTML asset. Both the back arrow and the page button
 * switch the navigation screen to tab 2 and then close this screen.
 */
package com.bramelin.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.bramelin.mobile.R;
import com.bramelin.mobile.utils.Tools;

import java.io.IOException;

public class UIAdvertisementShow extends Activity implements View.OnClickListener{
	private WebView webView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advertisement_lxb);
		initViews();
		loadData();
	}

	private void initViews() {
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		((TextView)findViewById(R.id.main_head_title)).setText(R.string.hqb_hdjs);
		findViewById(R.id.adber_btn).setOnClickListener(this);
		webView = (WebView) findViewById(R.id.adber_webview);
	}
	private void loadData() {
		String html = "";
		try {
			// If the asset can't be read, html stays empty and a blank page is loaded.
			html = Tools.readData(this.getAssets().open("lxb_activity.html"),"UTF-8");
		} catch (IOException e) {
			
		}
		// The assets base URL lets relative links in the page resolve to other bundled files.
		webView.loadDataWithBaseURL("file:///android_asset/", html,"text/html", "utf-8", null);
	}
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.main_head_back:
			// Uses UINavi's static mTabHost and applicationLL, which must already be set;
			// performClick runs applicationLL's click listener as if it were tapped.
			UINavi.mTabHost.setCurrentTab(2);
			UINavi.applicationLL.performClick();//模拟点击事件
			finish();
			break;

			case R.id.adber_btn:
				UINavi.mTabHost.setCurrentTab(2);
				UINavi.applicationLL.performClick();//模拟点击事件
				finish();
				break;


			default:
			break;
		}
	}
}
