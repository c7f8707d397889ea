package com.bramelin.mobile.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.CardJobs;
import com.bramelin.mobile.R;
import com.bramelin.mobile.ui.ic.ICSign;
import com.bramelin.mobile.ui.ic.ICSwipAndPIN;
import com.bramelin.mobile.ui.ic.ICTrading;
import com.bramelin.mobile.ui.ty.TYSign;
import com.bramelin.mobile.ui.ty.TYSwipAndPIN;
import com.bramelin.mobile.ui.ty.TYTrading;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.Store;

/**
 * Card payment with a reader. The merchant types the amount, the reader reads the card, the card holder types
 * the PIN and signs, the server approves and the trade list opens. A declined payment shows why; a signature the
 * host does not get is kept to be sent again.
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

    @Test
    public void aDeclinedPaymentOnTheTy633KeepsItsReason() throws Exception {
        card.setProperty("card.kind", "MAG");
        login();
        bindReader(0);
        Activity trading = toTrading("12.34", TYSwipAndPIN.class, "654321", TYTrading.class);
        TextView reason = (TextView) trading.findViewById(R.id.fail_reason);
        waitFor(() -> reason.getVisibility() == View.VISIBLE);
        assertEquals(trading.getString(R.string.error_code_55), reason.getText().toString());
        // the minute the trading screen allows for the host's answer runs out
        advance(61000);
        assertEquals(trading.getString(R.string.error_code_55), reason.getText().toString());
    }

    @Test
    public void aChipSignatureTheHostMissedIsKeptWithTheCardData() throws Exception {
        login();
        bindReader(0);
        // kept for sending again later, with the card's application id (tag 4F) as the card gave it
        String f55 = keptSignatureData("12.34", TYSwipAndPIN.class, TYTrading.class, TYSign.class);
        assertTrue(f55, f55.contains("4F08A000000333010101"));
    }

    @Test
    public void anI21bSignatureTheHostMissedIsKeptWithTheCardData() throws Exception {
        card.setProperty("reader.sn", "2024000100");
        login();
        bindReader(5);
        // kept for sending again later, with the card data the trading screen handed over
        String f55 = keptSignatureData("56.78", ICSwipAndPIN.class, ICTrading.class, ICSign.class);
        assertTrue(f55, f55.contains("4F08A000000333010101"));
    }

    /** A chip payment up to its signature, which the host then misses: the field 55 kept to send it again later. */
    private String keptSignatureData(String amount, Class<? extends Activity> swipe, Class<? extends Activity> trading,
            Class<? extends Activity> signing) throws Exception {
        Intent next = nextActivity(toTrading(amount, swipe, card.getProperty("card.pin"), trading));
        Store.Order paid = server.store().ordersOf(AppContext.getCustomerNo(), "CONSUME").get(0);
        // the host goes away before the signature is sent
        hostGone();
        sign(start(signing, next));
        answer(R.string.refresh_order_list);
        return AppContext.commonReadData(RuntimeEnvironment.getApplication(), "sign_f55_" + paid.rrn);
    }
}
