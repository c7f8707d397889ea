/*
 * Successful-sell result screen: the "accountTime" Intent extra is appended to a fixed label, and
 * both the confirm button and the header back button just close the screen.
 */
package com.bramelin.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bramelin.mobile.R;

public class UIHqbRollOutSuccess extends Activity implements View.OnClickListener{
	
	private String accountTime;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hqb_rollout_successl);
		// UIHqbRollOut forwards the accountTime it received in its own launch Intent.
		accountTime = this.getIntent().getStringExtra("accountTime");
		initViews();
	}

	public  void initViews(){
		findViewById(R.id.hqb_rollout_success_callback).setOnClickListener(this);
		((TextView)findViewById(R.id.hqb_rollout_accountTime)).setText(getString(R.string.hqb_rolloutsc_text)+accountTime);		
		((TextView)findViewById(R.id.main_head_title)).setText(R.string.hqb_rollout_result);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.hqb_rollout_success_callback:
			finish();
			break;
		case R.id.main_head_back:
			finish();
			break;
		default:
			break;
		}
	}
}
