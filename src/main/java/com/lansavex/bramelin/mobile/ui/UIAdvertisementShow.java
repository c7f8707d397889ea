/*
 * Activity that shows a bundled HTML page in a WebView; either its back button or its action
 * button switches the main navigation to the third tab and then closes the activity.
 */
package com.lansavex.bramelin.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.utils.MeTools;

import java.io.IOException;

/**
 * 功能: 零星宝活动介绍
 */
public class UIAdvertisementShow extends Activity implements View.OnClickListener{

	private WebView webView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_advertisement_lxb);
		initViews();
		loadData();
	}
	
	private void initViews(){
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		((TextView)findViewById(R.id.main_head_title)).setText(R.string.hqb_hdjs);
		findViewById(R.id.adber_btn).setOnClickListener(this);
		webView = (WebView)findViewById(R.id.adber_webview);
	}
	
	private void loadData(){
		// If the asset can't be read, the IOException is ignored and html stays empty, so a blank
		// page loads; using the asset folder as the base URL lets relative references resolve to
		// bundled files.
		String html = "";
		try {
			html = MeTools.readData(getAssets().open("lxb_activity.html"), "UTF-8");
		} catch (IOException e) {
			
		}
		webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html","utf-8", null);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			// The tab host and the radio child both move to index 2, so the selected tab and the
			// highlighted button match.
			MeUINavi.mTabHost.setCurrentTab(2);
			MeUINavi.mainRadio.getChildAt(2).performClick();
			finish();
			break;
		case R.id.adber_btn:
			MeUINavi.mTabHost.setCurrentTab(2);
			MeUINavi.mainRadio.getChildAt(2).performClick();
			finish();
			break;
		}
		
	}
}
