package com.lansavex.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;

/**
 * Change password (merchant menu): the operator changes the password on UIChgPwd; the next sign-in takes the new one.
 */
@RunWith(RobolectricTestRunner.class)
public class MerchantChangePasswordTest extends Jobs {

    @Test
    public void newPasswordSignsIn() throws Exception {
        UIChgPwd chg = MeJobs.openMenu(MeJobs.merchantTab(), 1, UIChgPwd.class);
        changePassword(chg, MeJobs.PASSWORD, "abcd1234");
        until(() -> assertTrue(chg.isFinishing()));

        signIn(MeJobs.PHONE, "abcd1234");
        next(MeUINavi.class);
    }

    @Test
    public void passwordWithoutDigitsIsRefused() throws Exception {
        UIChgPwd chg = MeJobs.openMenu(MeJobs.merchantTab(), 1, UIChgPwd.class);
        changePassword(chg, MeJobs.PASSWORD, "abcdefgh");
        until(() -> assertEquals(chg.getString(R.string.chg_input_num_letter), ShadowToast.getTextOfLatestToast()));
        assertFalse(chg.isFinishing());
        assertEquals(MeJobs.PASSWORD, server.store().operators(MeJobs.PHONE).get(0).password);
    }
}
