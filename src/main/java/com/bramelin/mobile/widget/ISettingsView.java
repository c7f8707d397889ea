/*
 * Abstract Activity base for settings screens reacting to compound-button toggles, with a hook for
 * a passed password check.
 */
package com.bramelin.mobile.widget;

import android.app.Activity;
import android.widget.CompoundButton;

public abstract class ISettingsView extends Activity implements CompoundButton.OnCheckedChangeListener{
	
	public abstract void checkPwdSuccess();

}
