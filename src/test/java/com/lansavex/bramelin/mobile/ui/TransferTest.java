package com.lansavex.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Card-to-card transfer: 卡卡转账 on the home page, the receiver's card number and name with 100.00, the TY633
 * reads the payer's card and the card holder types the PIN, the payer's name and ID number; the server moves the
 * amount and takes the fee (2.00) from the payer's card.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferTest extends MeCards {

    private static final String RECEIVER = "6212340000000000026";

    @Test
    public void transfersToAnotherCard() throws Exception {
        card.setProperty("card.kind", "MAG");
        UISubMain home = home();
        bindAndInit(home);
        item(home, "A11");
        UIImportCodeActivity receiver = (UIImportCodeActivity) Jobs.next();
        Jobs.type(receiver, R.id.et_code_num, RECEIVER);
        // the number's lookup among earlier receivers answers (none) before the merchant taps on
        final View history = receiver.findViewById(R.id.fl_listview);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return history.getVisibility() == View.GONE;
            }
        });
        Jobs.click(receiver, R.id.impart_next);
        UIMoneyActivity money = (UIMoneyActivity) Jobs.next();
        Jobs.type(money, R.id.et_impart_name, "李四");
        Jobs.type(money, R.id.et_turn_money, "100");
        Jobs.click(money, R.id.impart_next);
        Jobs.next();
        UIPayerActivity payer = (UIPayerActivity) pin();
        Jobs.type(payer, R.id.et_impoart_name, "张三");
        Jobs.type(payer, R.id.papers_code, "110101199001011234");
        Jobs.click(payer, R.id.ly_impart_next);
        assertEquals(UIKKsuccess.class, Jobs.next().getClass());
        assertEquals(500000 - 10000 - 200, server.store().card("6212340000000000018").balance);
        assertEquals(1000 + 10000, server.store().card(RECEIVER).balance);
    }
}
