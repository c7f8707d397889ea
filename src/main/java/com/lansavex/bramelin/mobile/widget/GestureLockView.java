package com.lansavex.bramelin.mobile.widget;

import android.content.Context;

/**
 * 手势密码的一个圆点：与主版本的GestureLockView相同
 */
public class GestureLockView extends com.bramelin.mobile.widget.GestureLockView {

	public GestureLockView(Context context, int colorNoFingerInner, int colorNoFingerOuter, int colorFingerOn,
			int colorFingerUp, int colorFingerError) {
		super(context, colorNoFingerInner, colorNoFingerOuter, colorFingerOn, colorFingerUp, colorFingerError);
	}
}
