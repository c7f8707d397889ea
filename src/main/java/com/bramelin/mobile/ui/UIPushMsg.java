package com.bramelin.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bramelin.mobile.R;

/**
 * 推送消息显示：显示 "push" 传入的消息内容，点击确定关闭。
 */
public class UIPushMsg extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.push_msg);
		((TextView) findViewById(R.id.tv_push_msg)).setText(getIntent().getStringExtra("push"));
		findViewById(R.id.tv_push_sure).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_push_sure:
			finish();
			break;
		}
	}
}
