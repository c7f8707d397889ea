package com.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;
import com.bramelin.mobile.ui.uimine.UITradeDetail;
import com.bramelin.mobile.ui.uimine.UITradeManageActivity;

/**
 * Trade management: "mine" lists the year's card payments the server holds, under a header a month; a row
 * opens its detail.
 */
@RunWith(RobolectricTestRunner.class)
public class TradeManageTest extends Jobs {

    @Test
    public void listsTheServersOrder() throws Exception {
        paidOrder(server, 12345, "000000123456");
        click(mine(signInToNavi()), R.id.rl_trade_manage);
        UITradeManageActivity trades = next(UITradeManageActivity.class);
        StickyListHeadersListView list = (StickyListHeadersListView) trades.findViewById(R.id.trade_manage_list);
        until(() -> assertEquals(1, list.getAdapter().getCount()));
        ListView rows = list.getWrappedList();
        assertTrue(text(trades, R.id.tv_trade_am).contains("123.45"));

        list.getAdapter().getView(0, null, rows);
        rows.performItemClick(rows.getChildAt(0), list.getHeaderViewsCount(), 0);
        UITradeDetail detail = next(UITradeDetail.class);
        until(() -> assertTrue(text(detail, R.id.tv_trade_amount).contains("123.45")));
    }

    @Test
    public void groupsTheOrdersByMonth() throws Exception {
        paidOrder(server, 100, "000000000001").time -= 40L * 24 * 3600 * 1000; // last month or the one before
        paidOrder(server, 200, "000000000002");
        paidOrder(server, 300, "000000000003");
        click(mine(signInToNavi()), R.id.rl_trade_manage);
        UITradeManageActivity trades = next(UITradeManageActivity.class);
        StickyListHeadersListView list = (StickyListHeadersListView) trades.findViewById(R.id.trade_manage_list);
        until(() -> assertEquals(3, list.getAdapter().getCount()));
        run(300);
        StickyListHeadersAdapter rows = list.getAdapter();
        assertEquals(rows.getHeaderId(0), rows.getHeaderId(1));
        assertNotEquals(rows.getHeaderId(1), rows.getHeaderId(2));
    }
}
