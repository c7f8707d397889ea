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
	 * Stays null until onFinishInflate inflates the picker layout into this view.
	 */
	private ScrollerObjectPicker mChooser;
	private final int pickerLayout;

	public SingleSpinner(Context context, AttributeSet attrs) {
		this(context, attrs, R.layout.layout_object_picker1);
	}

	public SingleSpinner(Context context) {
		this(context, null);
	}

	/**
	 * 商户版填入它自己的选择器布局
	 */
	protected SingleSpinner(Context context, AttributeSet attrs, int pickerLayout) {
		super(context, attrs);
		this.pickerLayout = pickerLayout;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		LayoutInflater.from(getContext()).inflate(pickerLayout, this);
		mChooser = (ScrollerObjectPicker) findViewById(R.id.object_picker);
	}

	/**
	 * 获取ScrollerObjectPicker
	 */
	public ScrollerObjectPicker getChooser() {
		return mChooser;
	}
}
