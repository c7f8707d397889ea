package com.bramelin.mobile.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.CardJobs;
import com.bramelin.mobile.R;
import com.bramelin.mobile.ui.ic.ICSwipAndPIN;
import com.bramelin.mobile.ui.ty.TYSign;
import com.bramelin.mobile.ui.uimine.UITradeManageActivity;
import com.bramelin.mobile.ui.ty.TYSwipAndPIN;
import com.bramelin.mobile.ui.ty.TYTrading;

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
        ConsumeScreen consume = start(ConsumeScreen.class, new Intent());
        type(consume, R.id.et_input_swip_acc, "12.34");
        click(consume, R.id.bt_go_swip);
        Intent swipe = nextActivity(consume);
        assertEquals(TYSwipAndPIN.class.getName(), swipe.getComponent().getClassName());
        TYSwipAndPIN reader = start(TYSwipAndPIN.class, swipe);
        enterPin("123456");
        Intent trading = nextActivity(reader);
        assertEquals(TYTrading.class.getName(), trading.getComponent().getClassName());
        Intent signing = nextActivity(start(TYTrading.class, trading));
        assertEquals(TYSign.class.getName(), signing.getComponent().getClassName());
        TYSign pad = start(TYSign.class, signing);
        sign(pad);
        answer(R.string.refresh_order_list);
        assertEquals(UITradeManageActivity.class.getName(), nextActivity(pad).getComponent().getClassName());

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
        ConsumeScreen consume = start(ConsumeScreen.class, new Intent());
        type(consume, R.id.et_input_swip_acc, "56.78");
        click(consume, R.id.bt_go_swip);
        Intent swipe = nextActivity(consume);
        System.out.println("DBGNEXT " + swipe);
        ICSwipAndPIN reader = start(ICSwipAndPIN.class, swipe);
        enterPin("123456");
        Intent trading = nextActivity(reader);
        System.out.println("DBGNEXT " + trading);
    }
}
