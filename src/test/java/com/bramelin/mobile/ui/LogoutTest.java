package com.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;

/**
 * Log out: "mine" signs the operator out on the server, clears the session and goes back to the sign-in
 * screen, closing UINavi (and with it its tab screens).
 */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest extends Jobs {

    @Test
    public void logoutEndsTheSession() throws Exception {
        UINavi navi = signInToNavi();
        click(mine(navi), R.id.tv_exit_login);
        next(UILogin.class);
        assertTrue(navi.isFinishing());
        assertFalse(AppContext.isLoginStatus());
        assertNull(server.store().operators(PHONE).get(0).llk);
    }
}
