package com.lansavex.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;

import stubs.server.Server;

/**
 * Change password (merchant menu): the operator changes the password on UIChgPwd; the next sign-in takes the new one.
 */
@RunWith(RobolectricTestRunner.class)
public class MerchantChangePasswordTest {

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
    public void newPasswordSignsIn() throws Exception {
        UIChgPwd chg = (UIChgPwd) MeJobs.openMenu(MeJobs.merchantTab(), 1);
        Jobs.type(chg, R.id.chg_old_pwd_001, MeJobs.PASSWORD);
        Jobs.type(chg, R.id.chg_new_pwd_001, "abcd1234");
        Jobs.type(chg, R.id.chg_again_pwd_001, "abcd1234");
        Jobs.click(chg, R.id.chg_ok_001);
        Jobs.run(1500);
        assertTrue(chg.isFinishing());

        Jobs.signIn(MeJobs.PHONE, "abcd1234");
        assertEquals(MeUINavi.class, Jobs.next(1000).getClass());
    }

    @Test
    public void passwordWithoutDigitsIsRefused() throws Exception {
        UIChgPwd chg = (UIChgPwd) MeJobs.openMenu(MeJobs.merchantTab(), 1);
        Jobs.type(chg, R.id.chg_old_pwd_001, MeJobs.PASSWORD);
        Jobs.type(chg, R.id.chg_new_pwd_001, "abcdefgh");
        Jobs.type(chg, R.id.chg_again_pwd_001, "abcdefgh");
        Jobs.click(chg, R.id.chg_ok_001);
        Jobs.run(500);
        assertEquals(chg.getString(R.string.chg_input_num_letter), ShadowToast.getTextOfLatestToast());
        assertFalse(chg.isFinishing());
        assertEquals(MeJobs.PASSWORD, server.store().operators(MeJobs.PHONE).get(0).password);
    }
}
