/*
 * Shows a screen from layout me_activity_zz with a fixed header title. The header back arrow and
 * the device Back key both open UIImportCodeActivity and finish this activity.
 */
package com.lansavex.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bramelin.mobile.R;


public class UITurnActivity extends Activity implements View.OnClickListener {
	private TextView main_head_title;
	private ImageView main_head_back;
	private TextView consume_state;
	private LinearLayout ly_next;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.me_activity_zz);
		initView();
	}

	private void initView() {
		main_head_title = (TextView) findViewById(R.id.main_head_title);
		main_head_back = (ImageView) findViewById(R.id.main_head_back);

		main_head_back.setVisibility(View.VISIBLE);
		// The title comes from a literal string rather than a string resource.
		main_head_title.setText("卡卡转账");

		main_head_back.setOnClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.main_head_back:
				Intent UINavi = new Intent(this, UIImportCodeActivity.class);
				startActivity(UINavi);
				finish();
				break;

			default:
				break;
		}
	}

	/**
	 * Back starts UIImportCodeActivity and finishes, yet still passes the event on to
	 * super.onKeyDown. Other keys only reach super.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent UINavi = new Intent(this, UIImportCodeActivity.class);
			startActivity(UINavi);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
