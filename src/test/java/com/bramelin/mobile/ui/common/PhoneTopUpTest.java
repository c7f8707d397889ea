package com.bramelin.mobile.ui.common;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.CardJobs;
import com.bramelin.mobile.R;
import com.bramelin.mobile.ui.landi.LDMRTrading;
import com.bramelin.mobile.ui.landi.LDSwipAndPIN;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.Store;

/**
 * Phone top-up paid by card. The merchant types the phone number and picks an amount, the host quotes the
 * charge, the LD18 reads the paying card and the host tops the phone up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class PhoneTopUpTest extends CardJobs {

    @Test
    public void topsUpAPhoneOnTheLd18() throws Exception {
        card.setProperty("card.kind", "MAG");
        card.setProperty("reader.name", "LD18");
        login();
        bindReader(7);
        MobileRechargeScreen recharge = start(MobileRechargeScreen.class, new Intent());
        type(recharge, R.id.phoneno_input_et, "13900000009");
        click(recharge, R.id.next_bt);
        Intent next = nextActivity(recharge);
        assertEquals(LDSwipAndPIN.class.getName(), next.getComponent().getClassName());
        assertEquals(61, next.getIntExtra("businessType", 0));
        LDSwipAndPIN reader = start(LDSwipAndPIN.class, next);
        enterPin("123456");
        next = nextActivity(reader);
        assertEquals(LDMRTrading.class.getName(), next.getComponent().getClassName());
        LDMRTrading trading = start(LDMRTrading.class, next);
        waitFor(() -> trading.findViewById(R.id.sjcz_result_layout).getVisibility() == View.VISIBLE);
        assertEquals(trading.getString(R.string.sjcz_pay_result_ok),
                ((TextView) trading.findViewById(R.id.sjcz_result_001)).getText());
        Store.Order topUp = server.store().ordersOf(AppContext.getCustomerNo(), null).get(0);
        assertEquals("MR", topUp.kind);
        assertEquals(3000, topUp.amount);
        assertEquals("13900000009", topUp.extra);
        assertEquals("SUCCESS", topUp.status);
    }
}
