/*
 * Shows a fixed success screen for a 卡卡转账 card transfer and reads no data from the launching
 * intent. initView, called once from onCreate, sets the title and wires the header back arrow and
 * linearLayout1 to onClick. The back arrow and the hardware back key open UIImportCodeActivity,
 * and linearLayout1 opens UINavi. Each of these finishes this activity.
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

/*卡卡转账，成功界面*/
public class UIKKsuccess extends Activity implements View.OnClickListener{

	private TextView main_head_title;
	private ImageView main_head_back;
	private LinearLayout linearLayout1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kk_succese);
		initView();
	}

	private void initView() {
		main_head_title=(TextView)findViewById(R.id.main_head_title);
		main_head_back=(ImageView)findViewById(R.id.main_head_back);
		linearLayout1=(LinearLayout)findViewById(R.id.linearLayout1);
	
		main_head_back.setVisibility(View.VISIBLE);
		main_head_back.setOnClickListener(this);
		linearLayout1.setOnClickListener(this);
		main_head_title.setText("卡卡转账");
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
		// Other keys go straight to the default handling. The back key also reaches super after
		// UIImportCodeActivity has been started.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(this,UIImportCodeActivity.class);
			startActivity(intent);
			finish();
		}
		return super.onKeyDown(keyCode, event); 
	}
}
