package com.lansavex.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Balance inquiry: 余额查询 on the home page, the TY633 reads the card, the card holder types the PIN and the
 * screen shows the balance the card's bank holds.
 */
@RunWith(RobolectricTestRunner.class)
public class BalanceTest extends MeCards {

    @Test
    public void showsTheCardsBalance() throws Exception {
        UISubMain home = home();
        bindAndInit(home);
        item(home, "A03");
        Jobs.next();
        Activity query = pin();
        Jobs.until(() -> assertEquals("￥5000.00", Jobs.text(query, R.id.balance)));
    }
}
