package com.lansavex.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.ui.common.ConsumeScreen;
import com.lansavex.bramelin.mobile.ui.ty.TYTrading;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A declined card payment in the merchant edition: the card holder types a wrong PIN, the host answers 55 and the
 * trading screen shows the failure with its reason and the way back to swiping; nothing is paid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class MerchantDeclinedPaymentTest extends MeCards {

    @Test
    public void wrongPin() throws Exception {
        card.setProperty("card.kind", "MAG");
        UISubMain home = home();
        bindAndInit(home);
        item(home, "A01");
        ConsumeScreen consume = (ConsumeScreen) Jobs.next();
        keyIn(consume, "12.34");
        Jobs.click(consume, R.id.ok);
        Jobs.next(); // TYSwipAndPIN
        enterPin("654321");
        final TYTrading trading = (TYTrading) Jobs.next();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return trading.findViewById(R.id.swipe_continue).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(trading.getString(R.string.transaction_error), Jobs.text(trading, R.id.title));
        assertEquals(trading.getString(R.string.error_code_55), Jobs.text(trading, R.id.fail_reason));
        assertEquals(500000, server.store().card(card.getProperty("card.pan")).balance);
        assertTrue(server.store().ordersOf(MeJobs.CUSTOMER_NO, "CONSUME").isEmpty());
    }
}
