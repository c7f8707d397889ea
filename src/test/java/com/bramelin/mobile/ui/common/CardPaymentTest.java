package com.bramelin.mobile.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.CardJobs;
import com.bramelin.mobile.R;
import com.bramelin.mobile.ui.ic.ICSign;
import com.bramelin.mobile.ui.ic.ICSwipAndPIN;
import com.bramelin.mobile.ui.ic.ICTrading;
import com.bramelin.mobile.ui.ty.TYSign;
import com.bramelin.mobile.ui.ty.TYSwipAndPIN;
import com.bramelin.mobile.ui.ty.TYTrading;
import com.bramelin.mobile.ui.uimine.UITradeManageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.Store;

/**
 * Job 19: card payment with a reader. The merchant types the amount, the reader reads the card, the card holder types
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
        pay("12.34", TYSwipAndPIN.class, TYTrading.class, TYSign.class);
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
        pay("56.78", ICSwipAndPIN.class, ICTrading.class, ICSign.class);
        Store.Order paid = server.store().ordersOf(AppContext.getCustomerNo(), "CONSUME").get(0);
        assertEquals(5678, paid.amount);
        assertEquals("SUCCESS", paid.status);
        assertEquals("IC_CARD", AppContext.cardType);
        assertTrue(paid.signPic.length() > 0);
    }

    /** From the amount screen through the reader, the PIN, the host's answer and the signature to the trade list. */
    private void pay(String amount, Class<? extends Activity> swipe, Class<? extends Activity> trading,
            Class<? extends Activity> signing) throws Exception {
        ConsumeScreen consume = start(ConsumeScreen.class, new Intent());
        type(consume, R.id.et_input_swip_acc, amount);
        click(consume, R.id.bt_go_swip);
        Intent next = nextActivity(consume);
        assertEquals(swipe.getName(), next.getComponent().getClassName());
        Activity reader = start(swipe, next);
        enterPin(card.getProperty("card.pin"));
        next = nextActivity(reader);
        assertEquals(trading.getName(), next.getComponent().getClassName());
        next = nextActivity(start(trading, next));
        assertEquals(signing.getName(), next.getComponent().getClassName());
        Activity pad = start(signing, next);
        sign(pad);
        answer(R.string.refresh_order_list);
        assertEquals(UITradeManageActivity.class.getName(), nextActivity(pad).getComponent().getClassName());
    }
}
