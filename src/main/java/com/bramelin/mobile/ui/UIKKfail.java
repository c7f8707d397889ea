/*
 * Shows why a 卡卡转账 card transfer failed, using the resultMsg string from the launching intent.
 * onCreate reads the message before initView puts it into tv_text_fail. tb_KK_no and the header
 * back arrow open UIImportCodeActivity, bt_kk_no opens UINavi, and the hardware back key also goes
 * to UIImportCodeActivity. Each of these paths finishes this activity.
 */
package com.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramelin.mobile.A;
import com.bramelin.mobile.R;

/**
 * 卡卡转账，交易失败
 */
public class UIKKfail extends Activity implements View.OnClickListener {
	private TextView main_head_title;
	private Button tb_KK_no;
	private ImageView main_head_back;
	private Button bt_KK_no;
	private TextView tv_text_fail;
	private String resultMsg;
	private TextView _text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kk_fail);
		// The launching intent must carry extras, or getExtras() is null and this throws. An
		// absent key only leaves tv_text_fail empty.
		resultMsg = getIntent().getExtras().getString("resultMsg");
		A.i(resultMsg+"---------");
		initView();
	}

	private void initView() {
		main_head_title = (TextView) findViewById(R.id.main_head_title);
		main_head_back = (ImageView) findViewById(R.id.main_head_back);
		tb_KK_no = (Button) findViewById(R.id.tb_KK_no);
		// This id is bt_kk_no in lower case and is a different view from tb_KK_no above; onClick
		// matches the same spelling.
		bt_KK_no = (Button) findViewById(R.id.bt_kk_no);
		tv_text_fail = (TextView) findViewById(R.id.tv_text_fail);

		tv_text_fail.setText(resultMsg);
		main_head_back.setVisibility(View.VISIBLE);
		main_head_back.setOnClickListener(this);
		tb_KK_no.setOnClickListener(this);
		bt_KK_no.setOnClickListener(this);
		main_head_title.setText("卡卡转账");

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tb_KK_no:
			Intent intent_no = new Intent(this,UIImportCodeActivity.class);
			startActivity(intent_no);
			finish();
			break;
		case R.id.bt_kk_no:
			Intent intent1 = new Intent(this, UINavi.class);
			startActivity(intent1);
			finish();
			break;
		case R.id.main_head_back:
			Intent intent = new Intent(this, UIImportCodeActivity.class);
			startActivity(intent);
			finish();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(this, UIImportCodeActivity.class);
			startActivity(intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
