/*
 * Abstract Activity base for unlock screens that take gesture and click callbacks, with hooks for
 * a successful check and the lock view.
 */
package com.bramelin.mobile.widget;

import android.app.Activity;
import android.view.View;

public abstract class IGestureLockView extends Activity implements GestureLockViewGroup.OnGestureLockViewListener, View.OnClickListener {
	
	public abstract void checkSuccess();
	public abstract GestureLockViewGroup getGlvView();

}
