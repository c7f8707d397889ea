package com.lansavex.bramelin.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 裁剪图片：与主版本的CropImageView相同
 */
public class CropImageView extends com.bramelin.mobile.widget.CropImageView {

	public CropImageView(Context context) {
		super(context);
	}

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
