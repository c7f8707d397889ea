package com.lansavex.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;

import android.widget.LinearLayout;

import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.ui.common.CCPBAddOneCard;
import com.lansavex.bramelin.mobile.ui.common.CCPBInputAmount;
import com.lansavex.bramelin.mobile.ui.common.CCPBMain;
import com.lansavex.bramelin.mobile.ui.common.CCRHistory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.Store;

/**
 * Credit-card repayment: 信用卡还款 on the home page, a credit card added by its number (the server names its bank),
 * the amount, then the TY633 reads the debit card, the card holder types the PIN and the server moves the money onto
 * the credit card; opened again, 信用卡还款 lists the repaid card, whose 还款记录 opens its repayments.
 */
@RunWith(RobolectricTestRunner.class)
public class RepaymentTest extends MeCards {

    @Test
    public void repaysACreditCardFromTheDebitCard() throws Exception {
        Store.Card credit = creditCard(-50000);

        UISubMain home = home();
        bindAndInit(home);
        item(home, "A04");
        CCPBMain cards = Jobs.next(CCPBMain.class);
        Jobs.click(cards, R.id.addcard_rl);
        CCPBAddOneCard add = Jobs.next(CCPBAddOneCard.class);
        Jobs.type(add, R.id.ccno_input_et, credit.pan);
        Jobs.click(add, R.id.next_bt);
        CCPBInputAmount amount = Jobs.next(CCPBInputAmount.class);
        Jobs.type(amount, R.id.ccpb_input_edit, "100");
        Jobs.click(amount, R.id.amount_next);
        Jobs.next();
        pin();
        Jobs.until(() -> assertEquals(-40000, credit.balance));
        assertEquals(500000 - 10000, server.store().card("6212340000000000018").balance);

        item(home, "A04");
        CCPBMain again = Jobs.next(CCPBMain.class);
        LinearLayout rows = (LinearLayout) again.findViewById(R.id.ccpoperate_ll);
        Jobs.until(() -> assertEquals(1, rows.getChildCount()));
        rows.getChildAt(0).findViewById(R.id.ccphistory_rl).performClick();
        Jobs.next(CCRHistory.class);
    }
}
