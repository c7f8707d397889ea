package com.lansavex.bramelin.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.bramelin.mobile.R;

/**
 * 单级选择器（商户版）：同主版本，选择器为本版本的ScrollerObjectPicker
 * @see ScrollerObjectPicker
 */
public class SingleSpinner extends com.bramelin.mobile.widget.SingleSpinner {

	public SingleSpinner(Context context, AttributeSet attrs) {
		super(context, attrs, R.layout.me_layout_object_picker1);
	}

	@Override
	public ScrollerObjectPicker getChooser() {
		return (ScrollerObjectPicker) super.getChooser();
	}
}
