package com.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;

import stubs.server.Server;

/**
 * Home dashboard (job 26): the collection tab shows today's card total and settled amount as the server counts
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeDashboardTest {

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
    public void todaysTotals() throws Exception {
        Jobs.paidOrder(server, 10000, "000000000101");
        Jobs.paidOrder(server, 2550, "000000000102").settled = true;
        UISubMain home = Jobs.tab(Jobs.signInToNavi(), R.id.pay_card_ll, UISubMain.class);

        assertEquals("125.50", Jobs.text(home, R.id.today_credit_card_tv));
        assertEquals("25.50", Jobs.text(home, R.id.settlement_today_tv));
    }
}
