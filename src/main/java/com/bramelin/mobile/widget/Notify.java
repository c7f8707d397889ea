/*
 * A Toast subclass that reuses one static instance, inflating a fresh layout_toast_view on each
 * makeText call and centring it vertically.
 */
package com.bramelin.mobile.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bramelin.mobile.R;

import java.lang.ref.WeakReference;

public class Notify extends Toast {

	private static Notify RESULT;
	/**
	 * 用弱引用持有context，避免内存泄露
	 */
	private WeakReference<Context> mRefrence;

	public Notify(Context context) {
		super(context);
		mRefrence = new WeakReference<Context>(context);
	}

	public static Notify makeText(Context context, CharSequence text, int duration) {
		// Only the first caller's context is captured. Later calls inflate with that weakly held
		// context, and get() returns null for it once it has been collected.
		if (RESULT == null) {
			RESULT = new Notify(context);
		}
		View view = View.inflate(RESULT.mRefrence.get(), R.layout.layout_toast_view, null);
		TextView textView = (TextView) view.findViewById(R.id.tv_toast_label);
		textView.setText(text);
		RESULT.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		RESULT.setDuration(duration);
		RESULT.setView(view);
		return RESULT;
	}
}
