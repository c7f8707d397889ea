package com.lansavex.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;

import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Card-to-card transfer (J9): 转账 on the home page, the receiver's card (the server names its bank), the receiver
 * and the amount, the TY633 reads the payer's card and takes the PIN, the payer names himself and the server moves
 * the money.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferTest extends MeCards {

    @Test
    public void movesMoneyToTheReceiversCard() throws Exception {
        UISubMain home = home();
        bindAndInit(home);
        item(home, "A11");
        UIImportCodeActivity receiver = (UIImportCodeActivity) Jobs.next(3000);
        Jobs.type(receiver, R.id.et_code_num, "6212340000000000026");
        Jobs.run(1000); // the past receivers the number matches
        Jobs.click(receiver, R.id.impart_next);
        UIMoneyActivity money = (UIMoneyActivity) Jobs.next(3000);
        Jobs.type(money, R.id.et_impart_name, "李四");
        Jobs.type(money, R.id.et_turn_money, "100");
        Jobs.run(1000);
        Jobs.click(money, R.id.impart_next);
        Jobs.next(2000);
        UIPayerActivity payer = (UIPayerActivity) pin();
        Jobs.type(payer, R.id.et_impoart_name, "张三");
        Jobs.type(payer, R.id.papers_code, "110101199001011234");
        Jobs.click(payer, R.id.ly_impart_next);
        assertEquals(UIKKsuccess.class, Jobs.next(5000).getClass());
        assertEquals(1000 + 10000, server.store().card("6212340000000000026").balance);
    }
}
