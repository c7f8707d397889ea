/*
 * Shows the result message of a 卡卡转账 card transfer, passed in through the launching intent, on the
 * success layout with its image hidden. onCreate reads resultMsg before initView runs, so the text
 * view can be filled from the field. The header back arrow and the hardware back key both open
 * UIImportCodeActivity, while tapping linearLayout1 opens UINavi. Each of these paths finishes
 * this activity, so it does not stay on the back stack.
 */
package com.bramelin.mobile.ui;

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
 * 卡卡转账，交易成功，异常界面
 */
public class UIKKExcption extends Activity implements View.OnClickListener{

	private TextView main_head_title;
	private TextView tv_KK_ok;
	private ImageView main_head_back,imageView1;
	private LinearLayout linearLayout1;
	private String resultMsg;
	private TextView  tv_succese;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kk_succese);
		// The launching intent must carry extras, or getExtras() returns null and this throws. A
		// missing "resultMsg" key gives null, which leaves the message below empty.
		resultMsg = getIntent().getExtras().getString("resultMsg");
		initView();
	}

	private void initView() {
		main_head_title=(TextView)findViewById(R.id.main_head_title);
		main_head_back=(ImageView)findViewById(R.id.main_head_back);
		imageView1=(ImageView)findViewById(R.id.imageView1);
		// imageView1 is hidden, so only the text from resultMsg sets this screen apart from
		// UIKKsuccess, which uses the same layout.
		imageView1.setVisibility(View.GONE);
		tv_succese=(TextView)findViewById(R.id.tv_succese);
		linearLayout1=(LinearLayout)findViewById(R.id.linearLayout1);
		
		main_head_back.setVisibility(View.VISIBLE);
		main_head_back.setOnClickListener(this);
		linearLayout1.setOnClickListener(this);
		main_head_title.setText("卡卡转账");
		tv_succese.setText(resultMsg);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			Intent intent = new Intent(this,UIImportCodeActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.linearLayout1:
			Intent intent_ok = new Intent(this,UINavi.class);
			startActivity(intent_ok);
			finish();
			break;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(this,UIImportCodeActivity.class);
			startActivity(intent);
			finish();
		}
		return super.onKeyDown(keyCode, event); 
	}
}
