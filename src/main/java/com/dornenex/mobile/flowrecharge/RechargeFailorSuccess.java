/*
 * Shows the result of a data-plan recharge based on the "rec" intent extra. "1" shows a success
 * message and icon, and "2" shows a red failure title with the reason taken from the "fail_word"
 * extra. The header back button either closes this screen or opens the main screen, depending on
 * the same value. The right header text opens the recharge history list.
 */
package com.dornenex.mobile.flowrecharge;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramelin.mobile.AppLogger;
import com.bramelin.mobile.R;
import com.bramelin.mobile.ui.UIKcMain;

public class RechargeFailorSuccess extends Activity implements View.OnClickListener {

	private ImageView main_head_back,im_recharge;
	private TextView main_head_title, main_head_right_text,tv_recharge,tv_cause;
	/**
	 * recharge keeps the "rec" extra for both the view setup and the back-button decision;
	 * fail_word is read only in the failure case.
	 */
	private String recharge,fail_word;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recharge_fail_or_success);
		recharge = getIntent().getStringExtra("rec");
		initView();
	}

	private void initView() {
        tv_recharge = (TextView) findViewById(R.id.tv_recharge);
        im_recharge = (ImageView) findViewById(R.id.im_recharge);
        main_head_title = (TextView) findViewById(R.id.main_head_title);
        tv_cause = (TextView) findViewById(R.id.tv_cause);
		main_head_title.setText("流量充值");
		main_head_back = (ImageView) findViewById(R.id.main_head_back);
		main_head_right_text = (TextView) findViewById(R.id.main_head_right_text);
		main_head_right_text.setVisibility(View.VISIBLE);
		main_head_right_text.setOnClickListener(this);
		main_head_back.setVisibility(View.VISIBLE);
		main_head_back.setOnClickListener(this);
		// Any value other than "1" or "2", including a missing extra, leaves the layout's own text
		// and image unchanged.
		if ("1".equals(recharge)){
            tv_recharge.setText("充 值 成 功");
            tv_cause.setText("预计10分钟到账,最终状态可刷新历史列表获得");
            im_recharge.setImageDrawable(getResources().getDrawable(R.drawable.recharge_succse));
        }else if("2".equals(recharge)){
            fail_word=getIntent().getStringExtra("fail_word");
            tv_recharge.setText("充 值 失 败");
            tv_cause.setText("原因:"+fail_word);
            tv_recharge.setTextColor(getResources().getColor(R.color.red));
            im_recharge.setImageDrawable(getResources().getDrawable(R.drawable.recharge_fail));

        }
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			// With no "rec" value the back button does nothing. "2" only closes this screen, while
			// "1" or any other value opens UIKcMain first and then closes.
			if (!TextUtils.isEmpty(recharge)) {
				if(recharge.equals("2")){
					finish();
				}else{
					Intent intent = new Intent(RechargeFailorSuccess.this,
							UIKcMain.class);
					startActivity(intent);
					finish();
				}
			}
			break;
		case R.id.main_head_right_text:
			AppLogger.info("跳转历史");
			Intent intentHistory = new Intent(
					RechargeFailorSuccess.this,
					RechargeHistoryList.class);
			startActivity(intentHistory);
			break;
		}
	}


}
