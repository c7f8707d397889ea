/*
 * Confirms a successful roll-in and shows a fixed prefix followed by the earningsTime extra that
 * UIHqbRollIn forwarded. The result button, the header back button and the back key all close the
 * screen.
 */
package com.lansavex.bramelin.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bramelin.mobile.R;

/**
 * Description:转入成功
 * 
 */

public class UIHqbRollInSuccess extends Activity implements View.OnClickListener {

	private Button callback;
	private String earningsTime;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.me_hqb_rollin_success);
		
		// The value UIHqbRollIn received in its own Intent and passed on unchanged.
		earningsTime = getIntent().getStringExtra("earningsTime");
		
		initViews();
	}

	public void initViews() {
		
		// The result button and the header back button both simply finish this screen.
		callback = (Button)findViewById(R.id.hqb_rollin_success_callback);
		
		callback.setOnClickListener(this);
		
		((TextView)findViewById(R.id.hqb_rolin_success_reason)).setText(
				getResources().getString(R.string.hqb_rollin_profits)+earningsTime
				);
		
		((TextView) findViewById(R.id.main_head_title))
				.setText(R.string.hqb_rollin_result);

		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);

		findViewById(R.id.main_head_back).setOnClickListener(this);
		
	}
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		
		case R.id.hqb_rollin_success_callback:
			
			finish();

			break;

		case R.id.main_head_back:
			finish();
			break;
			
		default:
			break;
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK)

			finish();

		return super.onKeyDown(keyCode, event);
	}

}
