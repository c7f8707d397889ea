package com.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;

import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.Server;
import stubs.server.Store;

/**
 * Job 34: the savings product. From the application tab the merchant, whose product is not opened yet, accepts the
 * agreement, moves 100.00 of his settled cash in and 40.00 back out.
 */
@RunWith(RobolectricTestRunner.class)
public class SavingsProductTest {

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
    public void opensBuysAndSells() throws Exception {
        UIApplication apps = Jobs.tab(Jobs.signInToNavi(), R.id.application_ll, UIApplication.class);
        Jobs.click(apps, R.id.iv_hqb);
        Jobs.next(1000);
        UIHqbProtocol protocol = (UIHqbProtocol) Jobs.next(2000);
        Jobs.click(protocol, R.id.hqb_open_checkbox);
        Jobs.click(protocol, R.id.hqb_open_ok);

        UIHQBProfit profit = (UIHQBProfit) Jobs.next(2000);
        Jobs.click(profit, R.id.hqb_roll_in);
        UIHqbRollIn rollIn = (UIHqbRollIn) Jobs.next(2000);
        Jobs.type(rollIn, R.id.hqb_rollin_amount, "100.00");
        Jobs.click(rollIn, R.id.hqb_rollin_btn);
        assertEquals(UIHqbRollInSuccess.class, Jobs.next(2000).getClass());

        Jobs.click(profit, R.id.hqb_roll_out);
        UIHqbRollOut rollOut = (UIHqbRollOut) Jobs.next(2000);
        assertEquals("100.00元", Jobs.text(rollOut, R.id.hqb_rollout_sum_01));
        Jobs.type(rollOut, R.id.hqb_rollout_amount, "40");
        Jobs.click(rollOut, R.id.hqb_rollout_btn);
        assertEquals(UIHqbRollOutSuccess.class, Jobs.next(2000).getClass());

        Store.Merchant merchant = server.store().merchant("8880000001");
        assertEquals(6000, merchant.fund);
    }
}
