/*
 * Abstract settings screen that builds on the ISettingsView of another package, handles switch
 * toggles and gets checkPwdSuccess.
 */
package com.lansavex.bramelin.mobile.widget;

import android.app.Activity;
import android.widget.CompoundButton;

public abstract class ISettingsView extends com.bramelin.mobile.widget.ISettingsView implements CompoundButton.OnCheckedChangeListener {

    public abstract void checkPwdSuccess();
}
