package com.lansavex.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;

import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.Store;

/**
 * Savings product: 活期宝 on the home page; a merchant without the product signs its agreement, buys (转入) and
 * sells (转出) part of it; the server keeps what remains. What is held earns a day's income.
 */
@RunWith(RobolectricTestRunner.class)
public class SavingsProductTest extends MeCards {

    @Test
    public void opensBuysAndSells() throws Exception {
        UISubMain home = home();
        item(home, "A10");
        Jobs.next();
        UIHqbProtocol protocol = Jobs.next(UIHqbProtocol.class);
        Jobs.click(protocol, R.id.hqb_open_checkbox);
        Jobs.click(protocol, R.id.hqb_open_ok);

        UIHQBProfit profit = Jobs.next(UIHQBProfit.class);
        Jobs.click(profit, R.id.hqb_roll_in);
        UIHqbRollIn rollIn = Jobs.next(UIHqbRollIn.class);
        Jobs.type(rollIn, R.id.hqb_rollin_amount, "100.00");
        Jobs.click(rollIn, R.id.hqb_rollin_btn);
        Jobs.next(UIHqbRollInSuccess.class);

        Jobs.click(profit, R.id.hqb_roll_out);
        UIHqbRollOut rollOut = Jobs.next(UIHqbRollOut.class);
        Jobs.type(rollOut, R.id.hqb_rollout_amount, "40");
        Jobs.click(rollOut, R.id.hqb_rollout_btn);
        Jobs.next(UIHqbRollOutSuccess.class);
        assertEquals(6000, server.store().merchant(MeJobs.CUSTOMER_NO).fund);
    }

    @Test
    public void paysADaysIncome() throws Exception {
        // 10,000.00 bought yesterday earns a day at the seed's rate (2.92 % a year)
        Store.Merchant merchant = server.store().merchant(MeJobs.CUSTOMER_NO);
        merchant.fundOpen = true;
        merchant.fund = 1000000;
        server.store().record(MeJobs.CUSTOMER_NO, "FUND_BUY", 1000000, "SUCCESS").time -= 86400000L;
        item(home(), "A10");
        UIHQBProfit profit = Jobs.next(UIHQBProfit.class);
        Jobs.until(() -> assertEquals("0.80", Jobs.text(profit, R.id.hqb_ytv_income_1)));
        assertEquals("0.80", Jobs.text(profit, R.id.hqb_accumulate_count));
    }
}
