package com.bramelin.mobile.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.CardJobs;
import com.bramelin.mobile.R;
import com.bramelin.mobile.ui.UINfcPay;
import com.bramelin.mobile.ui.common.NfcConsumeScreen;
import com.bramelin.mobile.ui.uimine.UITradeManageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.Store;

/**
 * Tap-card payment through the phone's NFC. The merchant types the amount, the card holder holds the card to
 * the phone, types the PIN and signs; the host approves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp", shadows = ContactlessCard.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NfcPaymentTest extends CardJobs {

    @Test
    public void paysWithACardHeldToThePhone() throws Exception {
        nfcOn();
        login();

        NfcConsumeScreen amount = start(NfcConsumeScreen.class, new Intent());
        type(amount, R.id.consume_input_edit, "8.88");
        click(amount, R.id.ok);
        Intent next = nextActivity(amount);
        assertEquals(UINfcPay.class.getName(), next.getComponent().getClassName());
        ActivityController<UINfcPay> pay = open(UINfcPay.class, next);
        pay.newIntent(cardHeldToThePhone());
        enterPin("123456");
        next = nextActivity(pay.get());
        assertEquals(NfcTrading.class.getName(), next.getComponent().getClassName());
        next = nextActivity(start(NfcTrading.class, next));
        assertEquals(NFCSign.class.getName(), next.getComponent().getClassName());
        NFCSign pad = start(NFCSign.class, next);
        sign(pad);
        answer(R.string.refresh_order_list);
        assertEquals(UITradeManageActivity.class.getName(), nextActivity(pad).getComponent().getClassName());

        Store.Order paid = server.store().ordersOf(AppContext.getCustomerNo(), "NFC").get(0);
        assertEquals(888, paid.amount);
        assertEquals("6212340000000000018", paid.pan);
    }

    @Test
    public void declinesAWrongPin() throws Exception {
        nfcOn();
        login();

        NfcConsumeScreen amount = start(NfcConsumeScreen.class, new Intent());
        type(amount, R.id.consume_input_edit, "8.88");
        click(amount, R.id.ok);
        ActivityController<UINfcPay> pay = open(UINfcPay.class, nextActivity(amount));
        pay.newIntent(cardHeldToThePhone());
        enterPin("654321");
        NfcTrading trading = start(NfcTrading.class, nextActivity(pay.get()));
        waitFor(() -> "55:密码错误".contentEquals(((TextView) trading.findViewById(R.id.fail_reason)).getText()));
        assertTrue(server.store().ordersOf(AppContext.getCustomerNo(), "NFC").isEmpty());
    }
}
