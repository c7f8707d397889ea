package com.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;
import com.bramelin.mobile.ui.uimine.UIMineActivity;

import stubs.server.Server;
import stubs.server.Store;

/**
 * Session expiry (job 8, error path): when the server no longer knows the login key (signed in elsewhere), the
 * next request of a screen ends the session and leads back to the sign-in screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionExpiredTest {

    private Server server;

    @Before
    public void setUp() throws Exception {
        server = Jobs.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void expiredKeyLeadsBackToSignIn() throws Exception {
        UIMineActivity mine = Jobs.tab(Jobs.signInToNavi(), R.id.mine_ll, UIMineActivity.class);
        Jobs.click(mine, R.id.rl_modify_password);
        UIChgPwd chg = (UIChgPwd) Jobs.next(500);
        Store.Operator operator = server.store().operators(Jobs.PHONE).get(0);
        operator.mk = operator.llk = operator.ilk = operator.pk = null;

        Jobs.type(chg, R.id.chg_old_pwd_001, Jobs.PASSWORD);
        Jobs.type(chg, R.id.chg_new_pwd_001, "abcd1234");
        Jobs.type(chg, R.id.chg_again_pwd_001, "abcd1234");
        Jobs.click(chg, R.id.chg_ok_001);

        assertEquals(UILogin.class, Jobs.next(3000).getClass());
        assertFalse(AppContext.isLoginStatus());
        assertEquals(Jobs.PASSWORD, operator.password);
    }
}
