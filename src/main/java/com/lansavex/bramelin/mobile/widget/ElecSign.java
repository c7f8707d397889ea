package com.lansavex.bramelin.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.bramelin.mobile.widget.ElecSignNew;

/**
 * 电子签名板：与主版本的ElecSignNew相同
 */
public class ElecSign extends ElecSignNew {

	public ElecSign(Context context) {
		super(context);
	}

	public ElecSign(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
