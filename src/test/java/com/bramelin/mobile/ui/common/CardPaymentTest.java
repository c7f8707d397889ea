package com.bramelin.mobile.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.CardJobs;
import com.bramelin.mobile.ui.ic.ICSign;
import com.bramelin.mobile.ui.ic.ICSwipAndPIN;
import com.bramelin.mobile.ui.ic.ICTrading;
import com.bramelin.mobile.ui.ty.TYSign;
import com.bramelin.mobile.ui.ty.TYSwipAndPIN;
import com.bramelin.mobile.ui.ty.TYTrading;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.Store;

/**
 * Card payment with a reader. The merchant types the amount, the reader reads the card, the card holder types
 * the PIN and signs, the server approves and the trade list opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardPaymentTest extends CardJobs {

    @Test
    public void magstripeOnTheTy633() throws Exception {
        card.setProperty("card.kind", "MAG");
        login();
        bindReader(0);
        pay("12.34", TYSwipAndPIN.class, true, TYTrading.class, TYSign.class);
        Store.Order paid = server.store().ordersOf(AppContext.getCustomerNo(), "CONSUME").get(0);
        assertEquals(1234, paid.amount);
        assertEquals("6212340000000000018", paid.pan);
        assertEquals("SUCCESS", paid.status);
        assertTrue(paid.signPic.length() > 0);
    }

    @Test
    public void chipOnTheI21b() throws Exception {
        card.setProperty("reader.sn", "2024000100");
        login();
        bindReader(5);
        pay("56.78", ICSwipAndPIN.class, true, ICTrading.class, ICSign.class);
        Store.Order paid = server.store().ordersOf(AppContext.getCustomerNo(), "CONSUME").get(0);
        assertEquals(5678, paid.amount);
        assertEquals("SUCCESS", paid.status);
        assertEquals("IC_CARD", AppContext.cardType);
        assertTrue(paid.signPic.length() > 0);
    }
}
