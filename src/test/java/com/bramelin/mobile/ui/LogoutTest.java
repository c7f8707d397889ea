package com.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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

/**
 * Log out (job 8): "mine" signs the operator out on the server, clears the session and goes back to the sign-in
 * screen, closing UINavi (and with it its tab screens).
 */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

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
    public void logoutEndsTheSession() throws Exception {
        UINavi navi = Jobs.signInToNavi();
        UIMineActivity mine = Jobs.tab(navi, R.id.mine_ll, UIMineActivity.class);
        Jobs.click(mine, R.id.tv_exit_login);
        assertEquals(UILogin.class, Jobs.next(5000).getClass());
        assertTrue(navi.isFinishing());
        assertFalse(AppContext.isLoginStatus());
        assertNull(server.store().operators(Jobs.PHONE).get(0).llk);
    }
}
