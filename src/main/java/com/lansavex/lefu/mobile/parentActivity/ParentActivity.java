/*
 * Base activity whose parseStade, given a value that is itself a ParentActivity, calls
 * AppContext.logout, opens UILogin and finishes this screen; any other value, null included, does
 * nothing.
 */
package com.lansavex.lefu.mobile.parentActivity;

import android.app.Activity;
import android.content.Intent;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.ui.UILogin;

public class ParentActivity<T> extends Activity {

    private void showLate() {
        try {
            AppContext.logout(ParentActivity.this);
            startActivity(new Intent(ParentActivity.this, UILogin.class));
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void parseStade(T t) {
        if (t instanceof ParentActivity) {
            showLate();
        }
    }
}
