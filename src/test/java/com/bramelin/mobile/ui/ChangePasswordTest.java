package com.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;

/**
 * Change password: from "mine", the operator changes the password; the next sign-in takes the new one.
 */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest extends Jobs {

    @Test
    public void newPasswordSignsIn() throws Exception {
        click(mine(signInToNavi()), R.id.rl_modify_password);
        UIChgPwd chg = next(UIChgPwd.class);
        changePassword(chg, PASSWORD, "abcd1234");
        until(() -> assertTrue(chg.isFinishing()));

        signIn(PHONE, "abcd1234");
        next(UINavi.class);
    }
}
