/*
 * Displays a transfer result message passed in by the launching intent under "resultMsg", reusing
 * the success layout with its image hidden. The header back control and the hardware back key both
 * replace this screen with UIImportCodeActivity, while tapping linearLayout1 replaces it with
 * MeUINavi. Each path calls finish() so this screen does not stay on the back stack.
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

public class UIKKExcption extends Activity implements View.OnClickListener {

	private ImageView main_head_back;
	private TextView main_head_title;
	private ImageView imageView1;
	private TextView tv_succese;
	private TextView tv_KK_ok;
	private LinearLayout linearLayout1;
	private String resultMsg;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_activity_kk_succese);
		// The launching intent must carry extras, or getExtras() returns null and this line
		// throws; a missing "resultMsg" key leaves the message below empty.
		resultMsg=getIntent().getExtras().getString("resultMsg");
		
		initView();
	}

	private void initView() {
		main_head_title = (TextView) findViewById(R.id.main_head_title);
		main_head_back = (ImageView) findViewById(R.id.main_head_back);
		imageView1 = (ImageView) findViewById(R.id.imageView1);
		// The layout's image is hidden so only the message text shows.
		imageView1.setVisibility(View.GONE);
		tv_succese = (TextView) findViewById(R.id.tv_succese);
		linearLayout1 = (LinearLayout) findViewById(R.id.linearLayout1);
		main_head_back.setVisibility(View.VISIBLE);
		main_head_back.setOnClickListener(this);
		linearLayout1.setOnClickListener(this);
		main_head_title.setText("卡卡转账");
		// onCreate sets resultMsg before initView runs, so the text is already known here.
		tv_succese.setText(resultMsg);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			Intent intent = new Intent(UIKKExcption.this,UIImportCodeActivity.class);
			startActivity(intent);
			finish();
			break;

		case R.id.linearLayout1:
			Intent intent_ok = new Intent(UIKKExcption.this,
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
		// The back key opens UIImportCodeActivity and finishes, the same as the header back
		// control, instead of only returning to the previous screen; other keys go straight to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(UIKKExcption.this,UIImportCodeActivity.class);
			startActivity(intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

}
