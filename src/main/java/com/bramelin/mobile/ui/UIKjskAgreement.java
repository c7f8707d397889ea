package com.bramelin.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.bramelin.mobile.AppLogger;
import com.bramelin.mobile.R;
import com.bramelin.mobile.utils.Tools;

import java.io.IOException;

/**
 * 快捷支付协议（只读）：与开通页 UIKjfkXY 显示同一份协议 assets/kjsk_xy.html，
 * 但不显示勾选框和开通按钮。
 */
public class UIKjskAgreement extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kjsk_xy);
		((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.kjsk_xy_title));
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.kjsk_open_ok).setVisibility(View.GONE);
		findViewById(R.id.kcsk_open_text).setVisibility(View.GONE);
		String xyData = "";
		try {
			xyData = Tools.readData(getAssets().open("kjsk_xy.html"), "UTF-8");
		} catch (IOException e) {
			AppLogger.error("", e);
		}
		((WebView) findViewById(R.id.kjsk_product_introduce_webview)).loadDataWithBaseURL(
				"file:///android_asset/", xyData, "text/html", "utf-8", null);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.main_head_back) {
			finish();
		}
	}
}
