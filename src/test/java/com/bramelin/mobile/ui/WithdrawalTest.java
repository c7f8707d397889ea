package com.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.TextUtils;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;

import stubs.server.Store;

/**
 * Withdrawal: from the collection tab the merchant withdraws the available balance (1000.00, the lowest amount the screen takes); the server
 * records the withdrawal and the screen shows the lower balance.
 */
@RunWith(RobolectricTestRunner.class)
public class WithdrawalTest extends Jobs {

    @Test
    public void withdrawsFromTheBalance() throws Exception {
        UISubMain home = tab(signInToNavi(), R.id.pay_card_ll, UISubMain.class);
        // the tab offers the withdrawal once it has the available balance
        until(() -> assertFalse(TextUtils.isEmpty(AppContext.getCashAbleAmount())));
        click(home, R.id.withdrawals_ll);
        UICash cash = next(UICash.class);
        until(() -> assertEquals("可提现余额:1000.00元", hint(cash)));
        type(cash, R.id.et_cash_money, "1000");
        click(cash, R.id.cash_next);
        until(() -> assertEquals("可提现余额:0.00元", hint(cash)));

        boolean recorded = false;
        for (Store.Record r : server.store().records) {
            recorded |= r.amount == 100000;
        }
        assertTrue(recorded);
    }

    @Test
    public void nextAfterTheBalanceFailedRefusesTheAmount() throws Exception {
        UISubMain home = tab(signInToNavi(), R.id.pay_card_ll, UISubMain.class);
        until(() -> assertFalse(TextUtils.isEmpty(AppContext.getCashAbleAmount())));
        // the server goes away, so the screen's balance request fails
        server.stop();
        click(home, R.id.withdrawals_ll);
        UICash cash = next(UICash.class);
        answered();
        type(cash, R.id.et_cash_money, "1000");
        click(cash, R.id.cash_next);
        assertEquals(cash.getString(R.string.cash_available_more), ShadowToast.getTextOfLatestToast());
    }

    private static String hint(UICash cash) {
        return String.valueOf(((TextView) cash.findViewById(R.id.et_cash_money)).getHint());
    }
}
