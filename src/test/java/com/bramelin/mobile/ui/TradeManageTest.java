package com.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;
import com.bramelin.mobile.ui.uimine.UIMineActivity;
import com.bramelin.mobile.ui.uimine.UITradeDetail;
import com.bramelin.mobile.ui.uimine.UITradeManageActivity;

import stubs.server.Server;

/**
 * Trade management (job 24): "mine" lists the year's card payments the server holds; a row opens its detail.
 */
@RunWith(RobolectricTestRunner.class)
public class TradeManageTest {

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
    public void listsTheServersOrder() throws Exception {
        Jobs.paidOrder(server, 12345, "000000123456");
        UIMineActivity mine = Jobs.tab(Jobs.signInToNavi(), R.id.mine_ll, UIMineActivity.class);
        Jobs.click(mine, R.id.rl_trade_manage);
        UITradeManageActivity trades = (UITradeManageActivity) Jobs.next(500);
        Jobs.run(1500);

        StickyListHeadersListView list = (StickyListHeadersListView) trades.findViewById(R.id.trade_manage_list);
        assertEquals(1, list.getAdapter().getCount());
        ListView rows = list.getWrappedList();
        assertTrue(Jobs.text(trades, R.id.tv_trade_am).contains("123.45"));

        list.getAdapter().getView(0, null, rows);
        rows.performItemClick(rows.getChildAt(0), list.getHeaderViewsCount(), 0);
        UITradeDetail detail = (UITradeDetail) Jobs.next(1000);
        Jobs.run(1000);
        assertTrue(Jobs.text(detail, R.id.tv_trade_amount).contains("123.45"));
    }
}
