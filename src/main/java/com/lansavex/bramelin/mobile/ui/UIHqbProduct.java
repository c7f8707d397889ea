/*
 * Shows the savings product introduction page in a WebView, with a header back arrow that closes
 * the activity.
 */
package com.lansavex.bramelin.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.bramelin.mobile.R;
import com.bramelin.mobile.http.facade.ServerAddress;

/**
 * 
 * 类描述： 活期宝产品介绍
 *
 */
public class UIHqbProduct extends Activity implements View.OnClickListener {

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_hqb_product_introduction);
		initview();
	}

	private void initview() {
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		TextView tv = (TextView) findViewById(R.id.main_head_title);
		tv.setText(getString(R.string.hqb_product_introduction));
		
		webView = (WebView) findViewById(R.id.hqb_pro_itt);
		// The address passes through ServerAddress.url before loading; UIHqbProtocol loads the
		// same page as its agreement text.
		webView.loadUrl(ServerAddress.url("http://v.payapp.example/customerapp/assets/lixibao_open_state.html"));//产品介绍网页
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		}

	}
}
