package com.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;

import stubs.server.Server;
import stubs.server.Store;

/**
 * Withdrawal (job 25): from the collection tab the merchant withdraws the available balance (1000.00, the lowest amount the screen takes); the server
 * records the withdrawal and the screen shows the lower balance.
 */
@RunWith(RobolectricTestRunner.class)
public class WithdrawalTest {

    private Server server;

    @Before
    public void setUp() throws Exception {
        server = Jobs.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void withdrawsFromTheBalance() throws Exception {
        UISubMain home = Jobs.tab(Jobs.signInToNavi(), R.id.pay_card_ll, UISubMain.class);
        Jobs.click(home, R.id.withdrawals_ll);
        UICash cash = (UICash) Jobs.next(500);
        Jobs.run(1500);
        Jobs.type(cash, R.id.et_cash_money, "1000");
        Jobs.run(1500);
        Jobs.click(cash, R.id.cash_next);
        Jobs.run(2000);

        boolean recorded = false;
        for (Store.Record r : server.store().records) {
            recorded |= r.amount == 100000;
        }
        assertTrue(recorded);
        assertEquals("可提现余额:0.00元", ((android.widget.EditText) cash.findViewById(R.id.et_cash_money)).getHint().toString());
    }
}
