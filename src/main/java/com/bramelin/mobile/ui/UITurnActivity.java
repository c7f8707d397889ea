/*
 * Shows a transfer screen that has only a header with a fixed title. Leaving it through the header
 * back icon or the back key opens UIImportCodeActivity and finishes this activity.
 */
package com.bramelin.mobile.ui;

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
	private TextView consume_state;
	// 布局对象
	private LinearLayout ly_next;
	private TextView main_head_title;
	private ImageView main_head_back;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android only accepts window features before
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_zz);
		initView();
	}

	/**
	 * 初始化页面
	 */
	private void initView() {
		// 界面数据绑定
		main_head_title = (TextView) findViewById(R.id.main_head_title);
		main_head_back = (ImageView) findViewById(R.id.main_head_back);
		main_head_back.setVisibility(View.VISIBLE);
		
		main_head_title.setText("卡卡转账");

		// 界面监听设置
		main_head_back.setOnClickListener(this);

	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			// The back icon leads to UIImportCodeActivity rather than just closing this screen.
			Intent UINavi = new Intent(this, UIImportCodeActivity.class);
			startActivity(UINavi);
			finish();
			break;

		default:
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens UIImportCodeActivity and finishes, then still returns the superclass result
		// for the event.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent UINavi = new Intent(this, UIImportCodeActivity.class);
			startActivity(UINavi);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
