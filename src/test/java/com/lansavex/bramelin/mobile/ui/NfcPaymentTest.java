package com.lansavex.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;
import android.nfc.tech.IsoDep;
import android.widget.ListView;

import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;
import com.bramelin.mobile.http.facade.ServerAddress;
import com.lansavex.bramelin.mobile.nfc.ContactlessCard;
import com.lansavex.bramelin.mobile.nfc.NFCSign;
import com.lansavex.bramelin.mobile.ui.common.MeOrderScreen;
import com.lansavex.bramelin.mobile.ui.common.NfcConsumeScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import stubs.reader.CardReader;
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

    @Test
    @Config(shadows = TwoApplicationCard.class)
    public void paysWithTheFirstApplicationOfACardListingTwo() throws Exception {
        nfcOn();

        UISubMain home = home();
        item(home, "A16");
        NfcConsumeScreen consume = Jobs.next(NfcConsumeScreen.class);
        Jobs.type(consume, R.id.consume_input_edit, "12.34");
        Jobs.click(consume, R.id.ok);
        UINfcPay pay = Jobs.next(UINfcPay.class);

        new Instrumentation().callActivityOnNewIntent(pay, cardHeldToThePhone());
        pin(); // NfcTrading
        Jobs.next(NFCSign.class);
        Store.Order paid = server.store().ordersOf(MeJobs.CUSTOMER_NO, "NFC").get(0);
        assertEquals(1234, paid.amount);
        assertEquals("6212340000000000018", paid.pan);
    }

    @Test
    public void aSignatureTheHostMissedIsSentAgainFromTheOrderList() throws Exception {
        nfcOn();
        UISubMain home = home();
        bindAndInit(home); // the order list needs an initialised reader
        item(home, "A16");
        NfcConsumeScreen consume = Jobs.next(NfcConsumeScreen.class);
        Jobs.type(consume, R.id.consume_input_edit, "56.78");
        Jobs.click(consume, R.id.ok);
        UINfcPay pay = Jobs.next(UINfcPay.class);
        new Instrumentation().callActivityOnNewIntent(pay, cardHeldToThePhone());
        pin(); // NfcTrading
        NFCSign pad = Jobs.next(NFCSign.class);
        hostGone();
        sign(pad);
        answer(R.string.refresh_order_list);
        System.setProperty(ServerAddress.PROPERTY, server.address()); // the host is back
        MeOrderScreen orders = Jobs.next(MeOrderScreen.class);
        ListView list = (ListView) orders.findViewById(R.id.order_list);
        Jobs.until(() -> assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount()));
        layout(orders);
        list.getChildAt(0).findViewById(R.id.signAgain).performClick();
        // the signature kept on the phone is sent again, with nothing to draw
        Jobs.next(NFCSign.class);
        Store.Order paid = server.store().ordersOf(MeJobs.CUSTOMER_NO, "NFC").get(0);
        Jobs.until(() -> assertTrue(paid.signPic != null && paid.signPic.length() > 0));
    }

    /**
     * The same card with a payment directory that lists a second application after the first; the card holds no
     * second application and refuses its selection.
     */
    @Implements(IsoDep.class)
    public static class TwoApplicationCard extends ContactlessCard {

        @Implementation
        @Override
        protected byte[] transceive(byte[] apdu) {
            String c = CardReader.hex(apdu);
            if (c.startsWith("00A404000E")) {
                String apps = tlv("61", tlv("4F", "A000000333010101")) + tlv("61", tlv("4F", "A000000333010103"));
                return CardReader.hex(tlv("6F", tlv("84", c.substring(10, 38)) + tlv("A5", tlv("BF0C", apps))) + "9000");
            }
            if (c.startsWith("00A4040008A000000333010103")) {
                return CardReader.hex("6A82");
            }
            return super.transceive(apdu);
        }
    }
}
