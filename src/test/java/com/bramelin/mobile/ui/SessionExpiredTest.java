package com.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;
import com.bramelin.mobile.ui.uimine.UIMineActivity;
import com.bramelin.mobile.ui.uimine.UITradeManageActivity;

import stubs.server.Store;

/**
 * Session expiry (error path): when the server no longer knows the login key (signed in elsewhere), the
 * next request of a screen ends the session and leads back to the sign-in screen, also on a screen whose requests go
 * through OkHttp (trade management).
 */
@RunWith(RobolectricTestRunner.class)
public class SessionExpiredTest extends Jobs {

    @Test
    public void expiredKeyLeadsBackToSignIn() throws Exception {
        click(mine(signInToNavi()), R.id.rl_modify_password);
        UIChgPwd chg = next(UIChgPwd.class);
        Store.Operator operator = server.store().operators(PHONE).get(0);
        operator.mk = operator.llk = operator.ilk = operator.pk = null;

        changePassword(chg, PASSWORD, "abcd1234");
        next(UILogin.class);
        assertFalse(AppContext.isLoginStatus());
        assertEquals(PASSWORD, operator.password);
    }

    @Test
    public void expiredKeyOnAnOkHttpScreenLeadsBackToSignIn() throws Exception {
        UIMineActivity mine = mine(signInToNavi());
        Store.Operator operator = server.store().operators(PHONE).get(0);
        operator.mk = operator.llk = operator.ilk = operator.pk = null;

        click(mine, R.id.rl_trade_manage);
        next(UITradeManageActivity.class);
        next(UILogin.class);
        assertFalse(AppContext.isLoginStatus());
    }
}
