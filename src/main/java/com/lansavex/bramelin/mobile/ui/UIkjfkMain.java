/*
 * Entry menu of the quick collection module. The back button finishes the activity, and each of
 * four items starts its own screen without passing any extras: collection (UIkjskSK), collection
 * records, bank card management and the agreement.
 */
package com.lansavex.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bramelin.mobile.R;
import com.bramelin.mobile.ui.UIKjskAgreement;

/**
 *@Description:   快捷收款模块主界面
 */
public class UIkjfkMain extends Activity implements View.OnClickListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_kjsk_main);
		initViews();
	}

	private void initViews() {
		((TextView)findViewById(R.id.main_head_title)).setText(getString(R.string.kjsk_titile));
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		
		//收款
		findViewById(R.id.kjsk_sk).setOnClickListener(this);
		//收款纪录
		findViewById(R.id.kjsk_skjl).setOnClickListener(this);
		//银行卡管理
		findViewById(R.id.kjsk_yhkgl).setOnClickListener(this);
		
		findViewById(R.id.kjsk_xy).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Each case starts a new activity and leaves this one on the back stack, so returning from
		// any of them lands here again.
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();

			break;
		case R.id.kjsk_sk:
			Intent intent1 = new Intent(this, UIkjskSK.class);
			startActivity(intent1);

			break;
		case R.id.kjsk_skjl:
			Intent intent2 = new Intent(this, UIKjskRecorder.class);
			startActivity(intent2);
			break;
		case R.id.kjsk_yhkgl:
			Intent intent3 = new Intent(this, UIKjskBankCards.class);
			startActivity(intent3);
			break;
		case R.id.kjsk_xy:
			Intent intent4 = new Intent(this, UIKjskAgreement.class);
			startActivity(intent4);
			break;

		default:
			break;
		}
	}

	
}
