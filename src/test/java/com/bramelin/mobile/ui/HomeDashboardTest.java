package com.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;

/**
 * Home dashboard: the collection tab shows today's card total and settled amount as the server counts
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeDashboardTest extends Jobs {

    @Test
    public void todaysTotals() throws Exception {
        paidOrder(server, 10000, "000000000101");
        paidOrder(server, 2550, "000000000102").settled = true;
        UISubMain home = tab(signInToNavi(), R.id.pay_card_ll, UISubMain.class);

        until(() -> assertEquals("125.50", text(home, R.id.today_credit_card_tv)));
        assertEquals("25.50", text(home, R.id.settlement_today_tv));
    }
}
