/*
 * Shows the product introduction page. onCreate inflates the layout and then initview reveals the
 * header back button, sets the title and loads a server page into the web view. The back button is
 * the only click handled, and it closes the activity.
 */
package com.bramelin.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.bramelin.mobile.R;
import com.bramelin.mobile.http.facade.ServerAddress;

public class UIHqbProduct extends Activity implements View.OnClickListener{
	
	private WebView webView; 
	/** 覆盖Activity类的onCreate(Bundle savedInstanceState)方法. **/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); // 调用父类的onCreate()方法
		setContentView(R.layout.hqb_product_introduction); // 加载hqb_product_introduction
		initview();
	}
	
	private void initview(){
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		((TextView)findViewById(R.id.main_head_title)).setText(getString(R.string.hqb_product_introduction));
		webView = (WebView) findViewById(R.id.hqb_pro_itt);
		webView.loadUrl(ServerAddress.url("http://app.example/customerapp/assets/lixibao_open_state.html"));
	}
	@Override
	public void onClick(View v) {
		// Only the header back button registers this listener, so any other id falls through
		// without effect.
		switch(v.getId()){
		case R.id.main_head_back:
			UIHqbProduct.this.finish();
			break;
		}
	}

}
