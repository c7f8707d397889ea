package com.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;
import com.bramelin.mobile.ui.login.UIRegiste;

/**
 * Register: from the sign-in screen a new phone gets an SMS code and registers; the server holds the new
 * operator, who is a visitor until the merchant information is completed.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends Jobs {

    private static final String NEW_PHONE = "13900000009";

    @Test
    public void newPhoneRegistersAsVisitor() throws Exception {
        UILogin login = start(UILogin.class);
        click(login, R.id.login_regiest);
        UIRegiste register = next(UIRegiste.class);
        type(register, R.id.et_register_phone, NEW_PHONE);
        click(register, R.id.tv_register_get_auth_code);
        type(register, R.id.et_register_auth_code, sms());
        type(register, R.id.et_register_password, "abcd1234");
        click(register, R.id.bt_register_regist);
        until(() -> assertTrue(register.isFinishing()));
        assertFalse(server.store().operators(NEW_PHONE).isEmpty());
        assertEquals("VISITOR", server.store().operators(NEW_PHONE).get(0).type);
    }

    @Test
    public void aFieldWatchesItsTextOnceHoweverOftenItIsMeasured() throws Exception {
        UIRegiste register = start(UIRegiste.class);
        type(register, R.id.et_register_auth_code, "1234");
        run(300);
        TextView code = (TextView) register.findViewById(R.id.et_register_auth_code);
        assertEquals(1, Collections.frequency(shadowOf(code).getWatchers(), code));
    }
}
