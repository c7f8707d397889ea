package com.lansavex.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.ui.common.ConsumeScreen;
import com.lansavex.bramelin.mobile.ui.common.MeOrderScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.Store;

/**
 * Card payment: 刷卡 on the home page, the amount on the keypad, the TY633 reads the card (stripe or chip), the
 * card holder types the PIN, the server approves, the card holder signs and the order list opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardPaymentTest extends MeCards {

    private Store.Order pay(String kind) throws Exception {
        card.setProperty("card.kind", kind);
        UISubMain home = home();
        bindAndInit(home);
        payByCard(home, "12.34");
        Jobs.next(MeOrderScreen.class);
        Store.Order paid = server.store().ordersOf(AppContext.getCustomerNo(), "CONSUME").get(0);
        assertEquals(1234, paid.amount);
        assertEquals("SUCCESS", paid.status);
        assertTrue(paid.signPic.length() > 0);
        return paid;
    }

    @Test
    public void magstripe() throws Exception {
        assertEquals("6212340000000000018", pay("MAG").pan);
    }

    @Test
    public void chip() throws Exception {
        assertEquals("6212340000000000018", pay("IC").pan);
    }

    @Test
    public void deletingATypedDecimalZeroKeepsTheWholeYuan() throws Exception {
        ConsumeScreen consume = Jobs.start(ConsumeScreen.class);
        keyIn(consume, "12.0");
        Jobs.click(consume, R.id.btDelete);
        keyIn(consume, ".5");
        assertEquals("12.50", Jobs.text(consume, R.id.result));
    }
}
