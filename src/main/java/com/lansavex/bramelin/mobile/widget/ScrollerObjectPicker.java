package com.lansavex.bramelin.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 滚动选择器：与主版本的ScrollerObjectPicker相同
 */
public class ScrollerObjectPicker extends com.bramelin.mobile.widget.ScrollerObjectPicker {

	public ScrollerObjectPicker(Context context) {
		super(context);
	}

	public ScrollerObjectPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
