/*
 * Abstract activity contract for PstGestureLock: it supplies the gesture view to reset and
 * receives checkSuccess after a passed check.
 */
package com.lansavex.bramelin.mobile.widget;

import android.app.Activity;
import android.view.View;

public abstract class IGestureLockView extends Activity implements GestureLockViewGroup.OnGestureLockViewListener,
        View.OnClickListener {

    public abstract GestureLockViewGroup getGlvView();

    public abstract void checkSuccess();
}
