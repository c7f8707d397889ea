/*
 * Confirms a submitted transfer using the same layout as the result-message screen, but sets no
 * message text. The header back control and the hardware back key open UIImportCodeActivity,
 * linearLayout1 opens MeUINavi, and each path finishes this activity.
 */
package com.lansavex.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bramelin.mobile.R;

/**
 * 卡卡转账成功提交的界面
 */
public class UIKKsuccess extends Activity implements View.OnClickListener {
	private ImageView main_head_back;
	private TextView main_head_title;
	private LinearLayout linearLayout1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the title, the back control and linearLayout1 are wired; the layout's other views
		// keep their layout defaults.
		setContentView(R.layout.me_activity_kk_succese);
		initView();
	}

	private void initView() {
		main_head_title = (TextView) findViewById(R.id.main_head_title);
		main_head_back = (ImageView) findViewById(R.id.main_head_back);
		linearLayout1 = (LinearLayout) findViewById(R.id.linearLayout1);
		main_head_back.setVisibility(View.VISIBLE);
		main_head_back.setOnClickListener(this);
		linearLayout1.setOnClickListener(this);
		main_head_title.setText("卡卡转账");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			Intent intent = new Intent(UIKKsuccess.this,
					UIImportCodeActivity.class);
			startActivity(intent);
			finish();
			break;

		// linearLayout1 acts as the confirm control, leading to MeUINavi.
		case R.id.linearLayout1:
			Intent intent_ok = new Intent(UIKKsuccess.this,
					MeUINavi.class);
			startActivity(intent_ok);
			finish();
			break;

		default:
			break;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key opens UIImportCodeActivity and finishes; the call to super still runs for
		// every key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(UIKKsuccess.this,
					UIImportCodeActivity.class);
			startActivity(intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

}
