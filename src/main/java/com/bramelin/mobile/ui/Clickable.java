package com.bramelin.mobile.ui;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * 文字中可点击的部分：点击时交给构造时传入的监听器处理。
 * 只有TextView设置了LinkMovementMethod时，这段文字才能收到点击。
 */
public class Clickable extends ClickableSpan {

	private final View.OnClickListener mListener;

	public Clickable(View.OnClickListener listener) {
		mListener = listener;
	}

	@Override
	public void onClick(View v) {
		mListener.onClick(v);
	}
}
