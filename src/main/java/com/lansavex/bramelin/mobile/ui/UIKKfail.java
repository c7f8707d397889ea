/*
 * Shows a failed-transfer screen with the message passed in the launching intent under
 * "resultMsg", which it also logs. The header back control, the tb_KK_no button and the hardware
 * back key all open UIImportCodeActivity, while the bt_kk_no button opens MeUINavi. Every path
 * finishes this activity so it is not left on the back stack.
 */
package com.lansavex.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;

/**
 * 卡卡转账失败返回结果
 */
public class UIKKfail extends Activity implements View.OnClickListener {
	private ImageView main_head_back;
	private TextView main_head_title;
	private TextView tv_text_fail;
	private TextView _text;
	private Button bt_KK_no;
	private Button tb_KK_no;
	private String resultMsg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_activity_kk_fail);
		// The launching intent must carry extras, otherwise getExtras() returns null and this line
		// throws.
		resultMsg=getIntent().getExtras().getString("resultMsg");
		MeA.i(resultMsg+"---------");
		initView();
	}

	private void initView() {
		main_head_title = (TextView) findViewById(R.id.main_head_title);
		main_head_back = (ImageView) findViewById(R.id.main_head_back);
		// Two buttons with near-identical ids are looked up here, tb_KK_no and bt_kk_no, and
		// onClick sends them to different screens.
		tb_KK_no = (Button) findViewById(R.id.tb_KK_no);
		bt_KK_no = (Button) findViewById(R.id.bt_kk_no);
		tv_text_fail=(TextView)findViewById(R.id.tv_text_fail); 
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
		case R.id.main_head_back:
			Intent intent = new Intent(UIKKfail.this,UIImportCodeActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.tb_KK_no:
			Intent intent_no = new Intent(UIKKfail.this,UIImportCodeActivity.class);
			startActivity(intent_no);
			finish();
			break;
            case R.id.bt_kk_no:
            	Intent intent1 = new Intent(UIKKfail.this,MeUINavi.class);
			startActivity(intent1);
			finish();
			break;
		default:
			break;
		}

	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key behaves like the header back control; other keys fall through to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(UIKKfail.this,UIImportCodeActivity.class);
			startActivity(intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
