/*
 * Abstract Activity base for gesture-setting screens that take gesture and click callbacks,
 * exposing the lock view, a notice TextView and a success hook taking the password.
 */
package com.bramelin.mobile.widget;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

public abstract class IGestureSetView extends Activity implements GestureLockViewGroup.OnGestureLockViewListener, View.OnClickListener {
	
	public abstract void setHandSuccess(String password);
	public abstract GestureLockViewGroup getGlv();
	public abstract TextView getTvNotify();
	
}
