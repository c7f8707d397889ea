/*
 * Result screen for a phone recharge, chosen by the intent extra "state": "succ" and "open_kc"
 * show a success image, while "fail" shows a failure image, a retry link and a toast with the
 * "errMsg" extra. Each button except back opens UIKcMain and finishes this screen.
 */
package com.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.vo.NaviPage;

public class UIKcSuccessOrFail extends Activity implements View.OnClickListener {
	/**
	 * Value of the "state" extra; any other value, or none, keeps the layout's default title and
	 * image and sets no retry listener.
	 */
	private String state;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kc_cz_success);
		state = getIntent().getStringExtra("state");
		if ("fail".equals(state)) {
			String err = getIntent().getStringExtra("errMsg");
			// A missing message shows the text "null".
			Tools.showToast(UIKcSuccessOrFail.this, "" + err);
		}
		initViews();
	}

	private void initViews() {
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.kc_go_main).setOnClickListener(this);

		if ("succ".equals(state)) {
			// The AppContext flag is set again here on success.
			AppContext.KCisNeedLoad = true;
			((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.sjcz_pay_result_ok));
			findViewById(R.id.kc_fail_again).setVisibility(View.GONE);
			((ImageView) findViewById(R.id.kc_cz_succ_or_fail)).setImageResource(R.drawable.kjsk_success);

		} else if ("fail".equals(state)) {
			((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.recharge_status_03));

			findViewById(R.id.kc_fail_again).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.kc_fail_again)).setText(getString(R.string.recharge_re_again));

			// Only the failure state makes the retry link clickable.
			findViewById(R.id.kc_fail_again).setOnClickListener(this);
			((ImageView) findViewById(R.id.kc_cz_succ_or_fail)).setImageResource(R.drawable.kjsk_failure);

		} else if ("open_kc".equals(state)) {
			((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.kc_open));
			findViewById(R.id.kc_fail_again).setVisibility(View.GONE);
			((ImageView) findViewById(R.id.kc_cz_succ_or_fail)).setImageResource(R.drawable.kjsk_success);
			((TextView) findViewById(R.id.kc_go_main)).setText(R.string.kc_open_btn);

		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.kc_fail_again:
			Intent intent = new Intent(UIKcSuccessOrFail.this, UIKcMain.class);
			startActivity(intent);
			finish();

			break;
		case R.id.main_head_back:
			this.finish();
			break;
		case R.id.kc_go_main:
			if ("open_kc".equals(state)) {
				Intent it = new Intent(UIKcSuccessOrFail.this, UIKcMain.class);
				startActivity(it);
				finish();
			} else {
				Intent it = new Intent(UIKcSuccessOrFail.this, UIKcMain.class);
				// Outside the "open_kc" state, AppContext.whichPage is set to NaviPage.MAIN before
				// UIKcMain opens.
				AppContext.whichPage = NaviPage.MAIN;
				startActivity(it);
				finish();
			}

			break;

		default:
			break;
		}
	}
}
