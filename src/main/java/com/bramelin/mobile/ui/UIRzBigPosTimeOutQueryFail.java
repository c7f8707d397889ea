/*
 * Shows the outcome of a big-POS transaction that timed out or could not be queried, chosen by the
 * "code" extra: "03" shows the timeout text and the OK button, and "04" shows the query-failure
 * text and hides the button. Any other code leaves the layout as it is. OK opens
 * UIRzBigPosResultIsProduct without extras, so that screen keeps its default tip and its
 * successType is null.
 */
package com.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.bramelin.mobile.R;

public class UIRzBigPosTimeOutQueryFail extends Activity implements View.OnClickListener {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.big_pos_time_out);
		initView();
	}
	
	private void initView() {
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.xinyong_card_title);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		
		TextView tv_query_fail = (TextView) findViewById(R.id.tv_query_fail);
		TextView tv_tip = (TextView) findViewById(R.id.tv_tip);
		
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		
		// A null or unknown code matches neither branch, so the views keep their layout
		// visibility.
		String code = getIntent().getStringExtra("code");
		if(TextUtils.equals(code, "03")){
			//交易超时
			tv_query_fail.setVisibility(View.GONE);
			findViewById(R.id.btn_ok).setVisibility(View.VISIBLE);
			tv_tip.setText(getResources().getString(R.string.t0_big_pos_time_out));
		}else if(TextUtils.equals(code, "04")){
			//交易查询失败
			tv_query_fail.setVisibility(View.VISIBLE);
			findViewById(R.id.btn_ok).setVisibility(View.GONE);
			tv_tip.setText(getResources().getString(R.string.t0_big_pos_query_fail_content));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.btn_ok:
			startActivity(new Intent(this, UIRzBigPosResultIsProduct.class));
			break;
		default:
			break;
		}
		
	}
	
}
