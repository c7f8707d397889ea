package com.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.Jobs;

import stubs.server.Server;

/**
 * Sign-in (job 2): the stored operator of the main edition lands on UINavi with the session stored; a wrong password
 * stays on the login screen and shows the server's message.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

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
    public void operatorSignsInToTheMainEdition() throws Exception {
        UILogin login = Jobs.signIn(Jobs.PHONE, Jobs.PASSWORD);
        assertTrue(login.isFinishing());
        assertEquals(UINavi.class, Jobs.next(1000).getClass());
        assertTrue(AppContext.isLoginStatus());
        assertEquals("8880000001", AppContext.getCustomerNo());
        assertEquals("9995411", AppContext.getMCC());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        UILogin login = Jobs.signIn(Jobs.PHONE, "654321");
        assertFalse(login.isFinishing());
        assertFalse(AppContext.isLoginStatus());
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
    }
}
