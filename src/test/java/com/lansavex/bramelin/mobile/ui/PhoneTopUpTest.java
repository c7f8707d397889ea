package com.lansavex.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;

import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.ui.common.MobileRechargeScreen;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.Store;

/**
 * Phone top-up paid by card: 手机充值 on the home page, the phone number and the first amount (30元), the
 * server prices it, the TY633 reads the card, the card holder types the PIN and the server pays the top-up.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneTopUpTest extends MeCards {

    @Test
    public void paysATopUpByCard() throws Exception {
        UISubMain home = home();
        bindAndInit(home);
        item(home, "A05");
        MobileRechargeScreen topUp = Jobs.next(MobileRechargeScreen.class);
        Jobs.type(topUp, R.id.phoneno_input_et, "13900000009");
        Jobs.click(topUp, R.id.next_bt);
        Jobs.next();
        pin();
        List<Store.Order> paid = server.store().ordersOf(MeJobs.CUSTOMER_NO, "MR");
        Jobs.until(() -> assertEquals(1, paid.size()));
        assertEquals(3000, paid.get(0).amount);
        assertEquals("SUCCESS", paid.get(0).status);
    }
}
