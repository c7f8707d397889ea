package com.lansavex.bramelin.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 可缩放的图片：与主版本的ZoomableImageView相同
 */
public class ZoomableImageView extends com.bramelin.mobile.widget.ZoomableImageView {

	public ZoomableImageView(Context context) {
		super(context);
	}

	public ZoomableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
