package com.lansavex.bramelin.mobile.ui;

import static org.junit.Assert.assertTrue;

import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.Store;

/**
 * Withdrawal: 自助提现 on the home page asks the server whether the merchant may withdraw, UICash takes the
 * amount within the balance and the server records the withdrawal.
 */
@RunWith(RobolectricTestRunner.class)
public class WithdrawalTest extends MeCards {

    @Test
    public void withdrawsFromTheBalance() throws Exception {
        server.store().merchant(MeJobs.CUSTOMER_NO).cash = 200000;
        UISubMain home = home();
        item(home, "A15");
        UICash cash = Jobs.next(UICash.class);
        Jobs.type(cash, R.id.et_cash_money, "1500");
        Jobs.click(cash, R.id.cash_next);
        Jobs.until(() -> {
            boolean recorded = false;
            for (Store.Record r : server.store().records) {
                recorded |= r.amount == 150000 && MeJobs.CUSTOMER_NO.equals(r.customerNo);
            }
            assertTrue(recorded);
        });
    }
}
