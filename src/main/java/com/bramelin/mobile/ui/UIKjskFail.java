/*
 * Shows a failed collection with the error code and message from the launching intent, and offers
 * retry through UIkjskSK, a return to the main navigation screen, or back. Each of the three
 * buttons finishes this activity.
 */
package com.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.utils.vo.NaviPage;

public class UIKjskFail extends Activity implements View.OnClickListener{

	/**
	 * These defaults are replaced in onCreate; a missing extra gives null, which TextView.setText
	 * displays as empty text.
	 */
	private String errcode = "";//错误码
	private String errmsg = "";//错误信息
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kjfk_pay_fail);
		errcode = getIntent().getStringExtra("errcode");
		errmsg = getIntent().getStringExtra("errmsg");
		initViews();
	}
	
	private void initViews() {
		((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.kjsk_sk_fail));
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		((TextView) findViewById(R.id.kjsk_sk_erro_code)).setText(errcode);
		((TextView) findViewById(R.id.kjsk_sk_erro_description)).setText(errmsg);
		findViewById(R.id.jksk_pay_fail_again).setOnClickListener(this);
		findViewById(R.id.jksk_pay_fail_go_main).setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.jksk_pay_fail_again:
			Intent intent2 = new Intent(this, UIkjskSK.class);
			startActivity(intent2);
			// Finishing here keeps the failure screen out of the back stack behind the retry
			// screen.
			finish();
			break;
		case R.id.jksk_pay_fail_go_main:
			Intent intent = new Intent(this, UINavi.class);
			// The shared static AppContext.whichPage is set to NaviPage.MAIN before UINavi is
			// launched.
			AppContext.whichPage = NaviPage.MAIN;
			startActivity(intent);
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
