package com.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;

import stubs.server.Server;

/**
 * Change password (job 9): from "mine", the operator changes the password; the next sign-in takes the new one.
 */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest {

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
        UINavi navi = Jobs.signInToNavi();
        Activity mine = Jobs.tab(navi, R.id.mine_ll, com.bramelin.mobile.ui.uimine.UIMineActivity.class);
        Jobs.click(mine, R.id.rl_modify_password);
        UIChgPwd chg = (UIChgPwd) Jobs.next(500);
        Jobs.type(chg, R.id.chg_old_pwd_001, Jobs.PASSWORD);
        Jobs.type(chg, R.id.chg_new_pwd_001, "abcd1234");
        Jobs.type(chg, R.id.chg_again_pwd_001, "abcd1234");
        Jobs.click(chg, R.id.chg_ok_001);
        Jobs.run(1500);
        assertTrue(chg.isFinishing());

        Jobs.signIn(Jobs.PHONE, "abcd1234");
        assertEquals(UINavi.class, Jobs.next(1000).getClass());
    }
}
