package com.bramelin.mobile.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.CardJobs;
import com.bramelin.mobile.R;
import com.bramelin.mobile.ui.dl.DLSwipAndPIN;
import com.bramelin.mobile.ui.dl.DLTrading;
import com.bramelin.mobile.ui.mf.MFSwipAndPIN;
import com.bramelin.mobile.ui.mf.MFTrading;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A declined card payment: the card has less money than the amount, the host answers 51 and the trading screen shows
 * the failure with its reason and the way back to swiping; nothing is paid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class DeclinedPaymentTest extends CardJobs {

    @Test
    public void insufficientFundsOnTheP27() throws Exception {
        card.setProperty("card.kind", "MAG");
        card.setProperty("card.pan", "6212340000000000026");
        login();
        bindReader(8);
        DLTrading trading = toTrading("50.00", DLSwipAndPIN.class, "123456", DLTrading.class);
        waitFor(() -> trading.findViewById(R.id.swipe_continue).getVisibility() == View.VISIBLE);
        assertEquals(trading.getString(R.string.transaction_error), ((TextView) trading.findViewById(R.id.title)).getText());
        assertTrue(((TextView) trading.findViewById(R.id.fail_reason)).getText().length() > 0);
        assertEquals(1000, server.store().card("6212340000000000026").balance);
        assertTrue(server.store().ordersOf(AppContext.getCustomerNo(), "CONSUME").isEmpty());
    }

    @Test
    public void aDeclineOnTheMf60KeepsItsReasonPastTheCountdown() throws Exception {
        card.setProperty("card.pan", "6212340000000000026");
        login();
        bindReader(10);
        MFTrading trading = toTrading("50.00", MFSwipAndPIN.class, "123456", MFTrading.class);
        waitFor(() -> trading.findViewById(R.id.swipe_continue).getVisibility() == View.VISIBLE);
        String reason = ((TextView) trading.findViewById(R.id.fail_reason)).getText().toString();
        // the trade's 60 s countdown runs out afterwards
        advance(61000);
        assertEquals(reason, ((TextView) trading.findViewById(R.id.fail_reason)).getText().toString());
        assertTrue(server.store().ordersOf(AppContext.getCustomerNo(), "CONSUME").isEmpty());
    }
}
