/*
 * Shows why a roll-in failed, using the "reason" extra from UIHqbRollIn. The header back button,
 * the result button and the back key all close the screen.
 */
package com.lansavex.bramelin.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.bramelin.mobile.R;

/**
 * Description: 转入失败
 * 
 */

public class UIHqbRollInFail extends Activity implements View.OnClickListener {

	private TextView reasontext;
	
	private String failReason;//失败原因

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.me_hqb_rollin_fail);
		
		// Null when UIHqbRollIn got a result other than SUCCESS or ERROR, because that path puts
		// no reason extra.
		failReason = getIntent().getStringExtra("reason");
		
		initViews();
	}

	public void initViews() {

		findViewById(R.id.hqb_rollin_fail_callback).setOnClickListener(this);
		
		reasontext = (TextView)findViewById(R.id.hqb_rollinfail_reason);
		reasontext.setText(failReason);
		

		((TextView) findViewById(R.id.main_head_title))
				.setText(R.string.hqb_rollin_result);

		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);

		findViewById(R.id.main_head_back).setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.main_head_back:

			finish();
			
		case R.id.hqb_rollin_fail_callback:// 操作结果回调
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
