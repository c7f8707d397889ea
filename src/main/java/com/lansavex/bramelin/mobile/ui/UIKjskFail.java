/*
 * Shows the error code and message from the "errcode" and "errmsg" extras after a failed
 * collection and offers retry or return home. Retry opens UIkjskSK; the home button sets
 * AppContext.mEWhichPage to MeNaviPage.MAIN and opens MeUINavi; both then finish this screen.
 */
package com.lansavex.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.utils.vo.MeNaviPage;

public class UIKjskFail extends Activity implements View.OnClickListener {
	/**
	 * The "" defaults are overwritten in onCreate; getStringExtra returns null for an absent
	 * extra.
	 */
	private String errcode = "", errmsg = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_kjfk_pay_fail);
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
		case R.id.main_head_back:
			finish();
			break;
		case R.id.jksk_pay_fail_again:
			Intent intent = new Intent(this, UIkjskSK.class);
			startActivity(intent);
			finish();
			break;
		case R.id.jksk_pay_fail_go_main:
			Intent intent2 = new Intent(this, MeUINavi.class);
			// Set before starting MeUINavi, so the value is already in place when it starts.
			AppContext.mEWhichPage = MeNaviPage.MAIN;
			startActivity(intent2);
			finish();
			break;
		default:
			break;
		}
	}
}
