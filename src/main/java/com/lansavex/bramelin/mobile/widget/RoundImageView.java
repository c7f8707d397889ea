package com.lansavex.bramelin.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 圆形图片：与主版本的RoundImageView相同
 */
public class RoundImageView extends com.bramelin.mobile.widget.RoundImageView {

	public RoundImageView(Context context) {
		super(context);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
