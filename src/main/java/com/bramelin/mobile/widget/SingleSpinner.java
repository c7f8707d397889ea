package com.bramelin.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.bramelin.mobile.R;

/**
 * 单级选择器
 * @see ScrollerObjectPicker
 */
public class SingleSpinner extends LinearLayout {
	/**
	 * Stays null until onFinishInflate inflates layout_object_picker1 into this view.
	 */
	private ScrollerObjectPicker mChooser;

	public SingleSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SingleSpinner(Context context) {
		super(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		LayoutInflater.from(getContext()).inflate(R.layout.layout_object_picker1, this);
		mChooser = (ScrollerObjectPicker) findViewById(R.id.object_picker);
	}

	/**
	 * 获取ScrollerObjectPicker
	 */
	public ScrollerObjectPicker getChooser() {
		return mChooser;
	}
}
