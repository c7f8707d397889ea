/*
 * Base Activity whose parseStade, given a ParentActivity, logs out via AppContext, opens UILogin
 * and finishes this screen, printing any exception.
 */
package com.dornenex.mobile.parentActivity;

import android.app.Activity;
import android.content.Intent;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.ui.UILogin;

public class ParentActivity<T> extends Activity {
    private void showLate() {
        try {
            AppContext.logout(this);
            startActivity(new Intent(this, UILogin.class));
            finish();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    protected void parseStade(T t) {
        // Any other argument, including null, is ignored.
        if (t instanceof ParentActivity) {
            showLate();
        }

    }
}
