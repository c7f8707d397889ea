package com.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.Jobs;

/**
 * Sign-in: the stored operator of the main edition lands on UINavi with the session stored; a wrong password
 * stays on the login screen and shows the server's message.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends Jobs {

    @Test
    public void operatorSignsInToTheMainEdition() throws Exception {
        UILogin login = signIn(PHONE, PASSWORD);
        next(UINavi.class);
        assertTrue(login.isFinishing());
        assertTrue(AppContext.isLoginStatus());
        assertEquals("8880000001", AppContext.getCustomerNo());
        assertEquals("9995411", AppContext.getMCC());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        UILogin login = signIn(PHONE, "654321");
        until(() -> assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertFalse(AppContext.isLoginStatus());
    }
}
