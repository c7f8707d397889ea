package com.lansavex.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;

import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.nfc.ContactlessCard;
import com.lansavex.bramelin.mobile.nfc.NFCSign;
import com.lansavex.bramelin.mobile.ui.common.NfcConsumeScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.Store;

/**
 * NFC payment: 挥卡支付 on the home page, the amount, the card held to the phone is read over NFC, the card
 * holder types the PIN and signs; the server pays the order with the card's data.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp", shadows = ContactlessCard.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NfcPaymentTest extends MeCards {

    @Test
    public void paysWithTheCardHeldToThePhone() throws Exception {
        nfcOn();

        UISubMain home = home();
        item(home, "A16");
        NfcConsumeScreen consume = Jobs.next(NfcConsumeScreen.class);
        Jobs.type(consume, R.id.consume_input_edit, "56.78");
        Jobs.click(consume, R.id.ok);
        UINfcPay pay = Jobs.next(UINfcPay.class);

        new Instrumentation().callActivityOnNewIntent(pay, cardHeldToThePhone());
        pin(); // NfcTrading
        NFCSign pad = Jobs.next(NFCSign.class);
        sign(pad);
        Store.Order paid = server.store().ordersOf(MeJobs.CUSTOMER_NO, "NFC").get(0);
        assertEquals(5678, paid.amount);
        assertEquals("6212340000000000018", paid.pan);
        // the signature is uploaded after the pad closes
        Jobs.until(() -> assertTrue(paid.signPic.length() > 0));
    }
}
