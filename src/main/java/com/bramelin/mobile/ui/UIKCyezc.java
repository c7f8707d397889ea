/*
 * Shows a screen under the title 余额转出 whose header back arrow closes the activity and whose
 * kc_yezc_lin row opens the phone dialer with a fixed number. Views are found and set up once in
 * initViews, which onCreate calls after setContentView, and clicks on both views go through the
 * single onClick switch.
 */
package com.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.bramelin.mobile.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 余额转出
 */
public class UIKCyezc extends Activity implements View.OnClickListener {
	private TextView consume_state;
	private TextView main_head_title;
	private WebView webView;
	Map<String, String> extraHeaders = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kc_yezc);
		initViews();
	}

	private void initViews() {
		main_head_title = (TextView) findViewById(R.id.main_head_title);
		consume_state = (TextView) findViewById(R.id.consume_state);
		// consume_state is made visible and filled from a string resource in black, so these
		// settings replace whatever the layout gives it.
		consume_state.setVisibility(View.VISIBLE);
		consume_state.setText(getString(R.string.title_yezc_state));
		consume_state.setTextColor(getResources().getColor(R.color.black));
		main_head_title.setText("余额转出");
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		
	
		findViewById(R.id.kc_yezc_lin).setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:// 头部title返回
			this.finish();
			break;
	
		case R.id.kc_yezc_lin :
			// ACTION_DIAL only opens the dialer with the number filled in, and the user still
			// places the call, so no call permission is needed.
			Uri uri = Uri.parse("tel:4000000000");
			Intent intent = new Intent(Intent.ACTION_DIAL, uri);
			startActivity(intent);
			break;

		}

	}
}
