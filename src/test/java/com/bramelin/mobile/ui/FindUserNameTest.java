package com.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;

import stubs.server.Server;

/**
 * Find the user name (job 5): the legal person proves the merchant (name, ID, settlement card, merchant number),
 * binds a new phone by SMS and sets a password; the new phone then signs in.
 */
@RunWith(RobolectricTestRunner.class)
public class FindUserNameTest {

    private static final String NEW_PHONE = "13900000008";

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
    public void merchantRecoversItsUserName() throws Exception {
        UILogin login = Jobs.start(UILogin.class);
        Jobs.click(login, R.id.find_usrname_001);
        UIFindUserName find = (UIFindUserName) Jobs.next(500);
        Jobs.type(find, R.id.fu_name_et_001, "张三");
        Jobs.type(find, R.id.fu_certi_et_001, "110101199001011234");
        Jobs.type(find, R.id.fu_card_et_001, "6212340000000000018");
        Jobs.type(find, R.id.fu_goso_et_001, "8880000001");
        Jobs.click(find, R.id.next_btn_001);
        Jobs.run(1500);
        assertEquals(View.VISIBLE, find.findViewById(R.id.step_03_layout).getVisibility());

        Jobs.type(find, R.id.fu_phoneno_et_001, NEW_PHONE);
        Jobs.click(find, R.id.fu_veri_code_btn_001);
        Jobs.run(1500);
        Jobs.type(find, R.id.fu_veri_code_et_001, server.lastSms());
        Jobs.click(find, R.id.next_btn_003);
        Jobs.run(1500);
        assertEquals(View.VISIBLE, find.findViewById(R.id.step_04_layout).getVisibility());

        Jobs.type(find, R.id.fu_pwd_et_001, "abcd1234");
        Jobs.type(find, R.id.fu_pwd_again_et_001, "abcd1234");
        Jobs.click(find, R.id.next_btn_004);
        Jobs.run(2000);
        assertTrue(find.isFinishing());

        Jobs.signIn(NEW_PHONE, "abcd1234");
        assertEquals(UINavi.class, Jobs.next(1000).getClass());
    }
}
