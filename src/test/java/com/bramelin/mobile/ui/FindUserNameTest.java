package com.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;

/**
 * Find the user name: the legal person proves the merchant (name, ID, settlement card, merchant number),
 * binds a new phone by SMS and sets a password; the new phone then signs in.
 */
@RunWith(RobolectricTestRunner.class)
public class FindUserNameTest extends Jobs {

    private static final String NEW_PHONE = "13900000008";

    @Test
    public void merchantRecoversItsUserName() throws Exception {
        UILogin login = start(UILogin.class);
        click(login, R.id.find_usrname_001);
        UIFindUserName find = next(UIFindUserName.class);
        type(find, R.id.fu_name_et_001, "张三");
        type(find, R.id.fu_certi_et_001, "110101199001011234");
        type(find, R.id.fu_card_et_001, "6212340000000000018");
        type(find, R.id.fu_goso_et_001, "8880000001");
        click(find, R.id.next_btn_001);
        until(() -> assertEquals(View.VISIBLE, find.findViewById(R.id.step_03_layout).getVisibility()));

        type(find, R.id.fu_phoneno_et_001, NEW_PHONE);
        click(find, R.id.fu_veri_code_btn_001);
        type(find, R.id.fu_veri_code_et_001, sms());
        // the screen takes the next step once the code request has answered (its progress dialog closes)
        until(() -> assertFalse(ShadowDialog.getLatestDialog().isShowing()));
        click(find, R.id.next_btn_003);
        until(() -> assertEquals(View.VISIBLE, find.findViewById(R.id.step_04_layout).getVisibility()));

        type(find, R.id.fu_pwd_et_001, "abcd1234");
        type(find, R.id.fu_pwd_again_et_001, "abcd1234");
        click(find, R.id.next_btn_004);
        until(() -> assertTrue(find.isFinishing()));

        signIn(NEW_PHONE, "abcd1234");
        next(UINavi.class);
    }
}
