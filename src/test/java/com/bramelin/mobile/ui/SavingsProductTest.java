package com.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.bramelin.mobile.CardJobs;
import com.bramelin.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The savings product. From the application tab the merchant, whose product is not opened yet, accepts the
 * agreement, moves 100.00 of his settled cash in and 40.00 back out, and finds the roll-in among his records.
 */
@RunWith(RobolectricTestRunner.class)
public class SavingsProductTest extends CardJobs {

    @Test
    public void opensBuysAndSells() throws Exception {
        login();
        UIApplication apps = start(UIApplication.class, new Intent());
        click(apps, R.id.iv_hqb);
        UIHQBProfit profit = start(UIHQBProfit.class, nextActivity(apps));
        UIHqbProtocol protocol = start(UIHqbProtocol.class, nextActivity(profit));
        click(protocol, R.id.hqb_open_checkbox);
        click(protocol, R.id.hqb_open_ok);

        UIHQBProfit opened = start(UIHQBProfit.class, nextActivity(protocol));
        waitFor(() -> opened.findViewById(R.id.hqb_roll_in).hasOnClickListeners());
        profit = opened;
        click(profit, R.id.hqb_roll_in);
        UIHqbRollIn rollIn = start(UIHqbRollIn.class, nextActivity(profit));
        type(rollIn, R.id.hqb_rollin_amount, "100.00");
        click(rollIn, R.id.hqb_rollin_btn);
        assertEquals(UIHqbRollInSuccess.class.getName(), nextActivity(rollIn).getComponent().getClassName());

        click(profit, R.id.hqb_roll_out);
        UIHqbRollOut rollOut = start(UIHqbRollOut.class, nextActivity(profit));
        assertEquals("100.00元", ((TextView) rollOut.findViewById(R.id.hqb_rollout_sum_01)).getText().toString());
        type(rollOut, R.id.hqb_rollout_amount, "40");
        click(rollOut, R.id.hqb_rollout_btn);
        assertEquals(UIHqbRollOutSuccess.class.getName(), nextActivity(rollOut).getComponent().getClassName());

        assertEquals(6000, server.store().merchant("8880000001").fund);

        // the records: the roll-in is the first page's entry
        click(profit, R.id.hqb_fist_record);
        UIHQBRecord records = start(UIHQBRecord.class, nextActivity(profit));
        ListView rollIns = (ListView) records.findViewById(R.id.huoqibao_deposit_listview);
        waitFor(() -> rollIns.getAdapter() != null && rollIns.getAdapter().getCount() > 2);
        layout(records);
        assertEquals("￥100.00", ((TextView) rollIns.findViewById(R.id.hqb_deposit_money_001)).getText().toString());
    }
}
