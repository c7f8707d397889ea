package com.lansavex.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;

import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.ui.common.CCPBAddOneCard;
import com.lansavex.bramelin.mobile.ui.common.CCPBInputAmount;
import com.lansavex.bramelin.mobile.ui.common.CCPBMain;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.Store;

/**
 * Credit-card repayment (J4): 信用卡还款 on the home page, a credit card added by its number (the server names its
 * bank), the amount, then the TY633 reads the debit card, the card holder types the PIN and the server moves the
 * money onto the credit card.
 */
@RunWith(RobolectricTestRunner.class)
public class RepaymentTest extends MeCards {

    /** A credit card of a bank the app knows (16 digits, as the app's credit-card check asks). */
    private static final String CREDIT_CARD = "6225880000000019";

    @Test
    public void repaysACreditCardFromTheDebitCard() throws Exception {
        Map<String, String> bank = new HashMap<String, String>();
        bank.put("bankName", "招商银行");
        bank.put("bankCode", "CMB");
        bank.put("bin", "622588");
        server.store().banks.add(bank);
        Store.Card credit = new Store.Card();
        credit.pan = CREDIT_CARD;
        credit.kind = "CREDIT";
        credit.balance = -50000;
        server.store().cards.add(credit);

        UISubMain home = home();
        bindAndInit(home);
        item(home, "A04");
        CCPBMain cards = (CCPBMain) Jobs.next(3000);
        Jobs.click(cards, R.id.addcard_rl);
        CCPBAddOneCard add = (CCPBAddOneCard) Jobs.next(1000);
        Jobs.type(add, R.id.ccno_input_et, CREDIT_CARD);
        Jobs.click(add, R.id.next_bt);
        CCPBInputAmount amount = (CCPBInputAmount) Jobs.next(2000);
        Jobs.type(amount, R.id.ccpb_input_edit, "100");
        Jobs.click(amount, R.id.amount_next);
        Jobs.next(2000);
        pin();
        Jobs.run(3000);
        assertEquals(-40000, credit.balance);
        assertEquals(500000 - 10000, server.store().card("6212340000000000018").balance);
    }
}
