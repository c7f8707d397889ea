package com.bramelin.mobile.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.CardJobs;
import com.bramelin.mobile.R;
import com.bramelin.mobile.ui.mf.MFSign;
import com.bramelin.mobile.ui.mf.MFSwipAndPIN;
import com.bramelin.mobile.ui.mf.MFTrading;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Batch settlement. After a payment on the MF60 the merchant settles from the order list: the batch's totals go to
 * the host, which settles the batch, the screen shows the result, and the reader signs in again for the next batch.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettlementTest extends CardJobs {

    @Test
    public void settlesTheBatchOfTheMf60() throws Exception {
        card.setProperty("card.kind", "MAG");
        login();
        bindReader(10);
        pay("30.00", MFSwipAndPIN.class, true, MFTrading.class, MFSign.class);
        String batch = AppContext.batchNo;

        OrderScreen orders = start(OrderScreen.class, new Intent());
        click(orders, R.id.main_head_right_text);
        Intent next = nextActivity(orders);
        assertEquals(Payment.class.getName(), next.getComponent().getClassName());
        Payment payment = start(Payment.class, next);
        click(payment, R.id.pay_ok);
        next = nextActivity(payment);
        assertEquals(Paying.class.getName(), next.getComponent().getClassName());
        Paying paying = start(Paying.class, next);
        waitFor(() -> paying.findViewById(R.id.back).getVisibility() == View.VISIBLE);
        TextView result = (TextView) paying.findViewById(R.id.count_down);
        assertEquals(paying.getString(R.string.payed_success), result.getText());
        assertTrue(result.isShown());
        assertTrue(server.store().ordersOf(AppContext.getCustomerNo(), "CONSUME").get(0).settled);
        assertEquals(server.store().device(card.getProperty("reader.sn")).batchNo, AppContext.batchNo);
        assertTrue(!batch.equals(AppContext.batchNo));
    }
}
