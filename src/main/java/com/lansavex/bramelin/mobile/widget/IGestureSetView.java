/*
 * Abstract activity contract for a gesture-setting screen: it takes gesture and click events,
 * exposes the gesture view and a notice text, and receives a password string through
 * setHandSuccess.
 */
package com.lansavex.bramelin.mobile.widget;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

public abstract class IGestureSetView extends Activity implements GestureLockViewGroup.OnGestureLockViewListener,
        View.OnClickListener {

    public abstract GestureLockViewGroup getGlv();

    public abstract TextView getTvNotify();

    public abstract void setHandSuccess(String pwd);

}
