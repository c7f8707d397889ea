package com.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;

/**
 * 乐收银额度包购买成功页。刷卡交易成功后由各 Lsy 签名界面打开（签名上送失败也打开，
 * 因为交易已经成功）。完成、头部返回和返回键都回到乐收银页面：带 "url"（调用者传入的乐收银地址，
 * 没有时用 AppContext.lsy_url），并关掉其上的交易界面。
 */
public class UILsySuccess extends Activity implements View.OnClickListener {

	/** 回到的乐收银页面 */
	private final Class<?> lsyPage;

	public UILsySuccess() {
		this(UILeShouYin.class);
	}

	/**
	 * 商户版回到它自己的乐收银页面
	 */
	protected UILsySuccess(Class<?> lsyPage) {
		this.lsyPage = lsyPage;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lsy_success);
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.lsy_success_title);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		((TextView) findViewById(R.id.lsy_success_amount)).setText(AppContext.lsyAmountForShow + "元");
		findViewById(R.id.lsy_success_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
		case R.id.lsy_success_btn:
			backToLsy();
			break;
		default:
			break;
		}
	}

	private void backToLsy() {
		String url = getIntent().getStringExtra("url");
		if (TextUtils.isEmpty(url)) {
			url = AppContext.lsy_url;
		}
		Intent intent = new Intent(this, lsyPage);
		intent.putExtra("url", url);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backToLsy();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
