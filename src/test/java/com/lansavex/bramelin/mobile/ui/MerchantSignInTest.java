package com.lansavex.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.ui.UILogin;

/**
 * Sign-in of the merchant edition: an operator whose merchant's MCC does not start with "999" signs in on the main
 * edition's UILogin and lands on MeUINavi with the session stored.
 */
@RunWith(RobolectricTestRunner.class)
public class MerchantSignInTest extends Jobs {

    @Test
    public void merchantOperatorLandsOnMeUINavi() throws Exception {
        UILogin login = signIn(MeJobs.PHONE, MeJobs.PASSWORD);
        next(MeUINavi.class);
        assertTrue(login.isFinishing());
        assertTrue(AppContext.isLoginStatus());
        assertEquals("8880000002", AppContext.getCustomerNo());
        assertEquals("5812", AppContext.getMCC());
    }
}
