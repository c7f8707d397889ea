package com.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;
import com.bramelin.mobile.ui.login.UIForgotPassword;
import com.bramelin.mobile.ui.login.UIForgotPassword2;

/**
 * Reset a forgotten password: the phone gets an SMS code, the merchant is picked and proved by its legal
 * person and settlement card, a new password is set, and the sign-in screen takes it.
 */
@RunWith(RobolectricTestRunner.class)
public class ResetPasswordTest extends Jobs {

    @Test
    public void newPasswordAfterSmsCheck() throws Exception {
        UILogin login = start(UILogin.class);
        click(login, R.id.find_pwd_001);
        UIForgotPassword step1 = next(UIForgotPassword.class);
        type(step1, R.id.et_phone, PHONE);
        click(step1, R.id.tv_get_auth_code);
        type(step1, R.id.et_auth_code, sms());
        click(step1, R.id.btn_next);
        until(() -> assertTrue(step1.isFinishing()));

        UIForgotPassword2 step2 = next(UIForgotPassword2.class);
        click(step2, R.id.tv_forgot_custom);
        Dialog merchants = ShadowDialog.getLatestDialog();
        ListView list = (ListView) merchants.findViewById(R.id.lv_list_view);
        list.getAdapter().getView(0, null, list).findViewById(R.id.rl_custom_container).performClick();
        type(step2, R.id.et_forgot_faren, "110101199001011234");
        type(step2, R.id.et_forgot_jiesuan, "6212340000000000018");
        type(step2, R.id.et_forgot_new_pwd, "abcd1234");
        click(step2, R.id.btn_complete);
        until(() -> assertTrue(step2.isFinishing()));

        signIn(PHONE, "abcd1234");
        next(UINavi.class);
    }
}
