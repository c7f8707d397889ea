package com.bramelin.mobile.ui.common;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.CardJobs;
import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;
import com.bramelin.mobile.bbpos.BTbbposSwipAndPIN;
import com.bramelin.mobile.ui.UIApplication;
import com.bramelin.mobile.ui.dralero.STCCPBTrading;
import com.bramelin.mobile.ui.dralero.STSwipAndPIN;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.Store;

/**
 * Credit-card repayment. The merchant adds the credit card to repay, types the amount, the C821 (or the M188) reads the paying
 * debit card (PIN on its keypad) and the host moves the money to the credit card; opened again, the screen lists the
 * repaid card, whose 还款记录 opens its repayments.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class RepaymentTest extends CardJobs {

    private static final String CREDIT = "6258880000000019";

    @Test
    public void repaysACreditCardOnTheC821() throws Exception {
        card.setProperty("card.kind", "MAG");
        card.setProperty("reader.sn", "C821202400001");
        login();
        bindReader(3);
        UIApplication apps = applications();
        click(apps, R.id.iv_credit);
        Intent next = nextActivity(apps);
        assertEquals(CCPBMain.class.getName(), next.getComponent().getClassName());
        next = hundredToRepay(start(CCPBMain.class, next), STSwipAndPIN.class);
        assertEquals(51, next.getIntExtra("businessType", 0));
        next = nextActivity(start(STSwipAndPIN.class, next));
        assertEquals(STCCPBTrading.class.getName(), next.getComponent().getClassName());
        STCCPBTrading trading = start(STCCPBTrading.class, next);
        waitFor(() -> trading.findViewById(R.id.payback_result_layout).getVisibility() == View.VISIBLE);
        assertEquals(trading.getString(R.string.ccpb_pay_result_ok),
                ((TextView) trading.findViewById(R.id.transaction_result)).getText());
        assertEquals(100000 + 10000, server.store().card(CREDIT).balance);
        assertEquals(500000 - 10000, server.store().card("6212340000000000018").balance);

        click(apps, R.id.iv_credit);
        CCPBMain again = start(CCPBMain.class, nextActivity(apps));
        LinearLayout rows = (LinearLayout) again.findViewById(R.id.ccpoperate_ll);
        waitFor(() -> rows.getChildCount() == 1);
        rows.getChildAt(0).findViewById(R.id.ccphistory_rl).performClick();
        assertEquals(CCRHistory.class.getName(), nextActivity(again).getComponent().getClassName());
    }

    @Test
    public void aReplyAfterTheCountdownStillShowsTheRepayment() throws Exception {
        card.setProperty("card.kind", "MAG");
        card.setProperty("reader.sn", "C821202400001");
        login();
        bindReader(3);
        Intent reader = hundredToRepay(start(CCPBMain.class, new Intent()), STSwipAndPIN.class);
        Intent next = nextActivity(start(STSwipAndPIN.class, reader));
        STCCPBTrading trading;
        // the server answers only after the 60 s countdown has run out: no result is shown before its answer
        synchronized (server.store()) {
            trading = start(STCCPBTrading.class, next);
            advance(61000);
            assertEquals(View.VISIBLE, trading.findViewById(R.id.payback_ing_layout).getVisibility());
        }
        waitFor(() -> trading.findViewById(R.id.payback_result_layout).getVisibility() == View.VISIBLE);
        assertEquals(trading.getString(R.string.ccpb_pay_result_ok),
                ((TextView) trading.findViewById(R.id.transaction_result)).getText());
        assertEquals(100000 + 10000, server.store().card(CREDIT).balance);
    }

    @Test
    public void theM188ReadsThePayingCard() throws Exception {
        bluetoothReader("M188-CR202400000001");
        login();
        bindReader(1);
        Intent reader = hundredToRepay(start(CCPBMain.class, new Intent()), BTbbposSwipAndPIN.class);
        assertEquals(51, reader.getIntExtra("businessType", 0));
    }

    @Test
    public void theC821ReadsTheCreditCardToAdd() throws Exception {
        card.setProperty("card.kind", "MAG");
        card.setProperty("card.pan", CREDIT);
        card.setProperty("reader.sn", "C821202400001");
        login();
        bindReader(3);
        CCPBAddOneCard add = start(CCPBAddOneCard.class, new Intent());
        click(add, R.id.ccreqswip_bt);
        STSwipAndPIN reader = start(STSwipAndPIN.class, nextActivity(add));
        // only the card number is read: no PIN, no repayment
        waitFor(reader::isFinishing);
        assertEquals(CREDIT, AppContext.creditCardNoField48);
    }

    @Test
    public void aListedCardWithoutBankNameOpensItsHistory() throws Exception {
        // a card the store does not know comes in the list with an empty bank name
        Store.Order repaid = Jobs.paidOrder(server, 10000, "000000000101");
        repaid.kind = "CCPB";
        repaid.extra = "6258880000000027";
        card.setProperty("reader.sn", "C821202400001");
        login();
        bindReader(3);
        CCPBMain cards = start(CCPBMain.class, new Intent());
        LinearLayout rows = (LinearLayout) cards.findViewById(R.id.ccpoperate_ll);
        waitFor(() -> rows.getChildCount() == 1);
        rows.getChildAt(0).findViewById(R.id.ccphistory_rl).performClick();
        assertEquals(CCRHistory.class.getName(), nextActivity(cards).getComponent().getClassName());
    }

    /** From the card list the credit card is added and 100.00 typed to repay it: the intent that opens the reader's screen. */
    private static Intent hundredToRepay(CCPBMain cards, Class<?> reader) throws Exception {
        click(cards, R.id.addcard_rl);
        CCPBAddOneCard add = start(CCPBAddOneCard.class, nextActivity(cards));
        type(add, R.id.ccno_input_et, CREDIT);
        click(add, R.id.next_bt);
        Intent next = nextActivity(add);
        assertEquals(CCPBInputAmount.class.getName(), next.getComponent().getClassName());
        CCPBInputAmount amount = start(CCPBInputAmount.class, next);
        type(amount, R.id.ccpb_input_edit, "100.00");
        click(amount, R.id.amount_next);
        next = nextActivity(amount);
        assertEquals(reader.getName(), next.getComponent().getClassName());
        return next;
    }
}
