package com.lansavex.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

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

    @Test
    public void aSecondWithdrawalAboveTheRemainingBalanceIsRefused() throws Exception {
        server.store().merchant(MeJobs.CUSTOMER_NO).cash = 200000;
        UISubMain home = home();
        item(home, "A15");
        UICash cash = Jobs.next(UICash.class);
        Jobs.type(cash, R.id.et_cash_money, "1500");
        Jobs.click(cash, R.id.cash_next);
        Jobs.until(() -> assertEquals("可提现余额:500.00元",
                String.valueOf(((TextView) cash.findViewById(R.id.et_cash_money)).getHint())));
        Jobs.answered();
        Jobs.type(cash, R.id.et_cash_money, "1200");
        Jobs.click(cash, R.id.cash_next);
        Jobs.answered();
        assertEquals(cash.getString(R.string.cash_available_more), ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.store().recordsOf(MeJobs.CUSTOMER_NO, "WITHDRAW").size());
    }

    @Test
    public void aFailedWithdrawalShowsNoStatusOfAnotherRow() throws Exception {
        server.store().record(MeJobs.CUSTOMER_NO, "WITHDRAW", 10000, "COMPLETE");
        server.store().record(MeJobs.CUSTOMER_NO, "WITHDRAW", 20000, "FAILED"); // newest, the first row
        UISubMain home = home();
        item(home, "A15");
        UICash cash = Jobs.next(UICash.class);
        Jobs.click(cash, R.id.main_head_right_text);
        UICashDetail detail = Jobs.next(UICashDetail.class);
        ListView list = (ListView) detail.findViewById(R.id.lv_cash);
        int top = list.getHeaderViewsCount();
        Jobs.until(() -> assertEquals("完成", ((TextView) list.getAdapter().getView(top + 1, null, list)
                .findViewById(R.id.tv_cash_state)).getText().toString()));
        // the failed withdrawal drawn in the view the completed one's row used before
        ListAdapter adapter = list.getAdapter();
        View row = adapter.getView(top, adapter.getView(top + 1, null, list), list);
        assertEquals("", ((TextView) row.findViewById(R.id.tv_cash_state)).getText().toString());
    }
}
