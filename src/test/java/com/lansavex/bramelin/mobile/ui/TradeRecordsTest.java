package com.lansavex.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.ListView;

import java.util.Calendar;
import java.util.List;

import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.lefut.TransOrderVO;

import stubs.server.Store;

/**
 * Trade and settlement records (SEARCH tab): the order list of UISubSearch shows the server's orders of the merchant,
 * and an order opens its detail with the amount and reference number the server holds; the summary chart shows the
 * totals of the last seven days.
 */
@RunWith(RobolectricTestRunner.class)
public class TradeRecordsTest extends Jobs {

    /** The last of the screen's fragments that is a {@code type}, or null if none is. */
    private static <T> T fragment(UISubSearch search, Class<T> type) {
        T found = null;
        for (Fragment f : search.getSupportFragmentManager().getFragments()) {
            found = type.isInstance(f) ? type.cast(f) : found;
        }
        return found;
    }

    @Test
    public void ordersAreListedAndOneOpens() throws Exception {
        MeJobs.paidOrder(server, 12345, "000000123456");
        MeUINavi navi = MeJobs.signInToNavi();
        click(navi, R.id.tab2_search);
        UISubSearch search = start(UISubSearch.class);
        ListView orders = (ListView) search.findViewById(R.id.trans_order_list_listview);
        until(() -> assertEquals("000000123456", ((TransOrderVO) orders.getItemAtPosition(1)).externalId));
        assertEquals(MeJobs.CUSTOMER_NO, text(search, R.id.sub_trans_main_merchantNo));
        orders.performItemClick(null, 1, 1);
        UITransDetail detail = next(UITransDetail.class);
        until(() -> assertTrue(text(detail, R.id.td_money_001).contains("123.45")));
        assertTrue(text(detail, R.id.td_refer_no_001).contains("000000123456"));
    }

    @Test
    public void chartsTheLastSevenDays() throws Exception {
        MeJobs.paidOrder(server, 12345, "000000123456");
        MeJobs.paidOrder(server, 5000, "000000123457").time -= 2 * 24 * 3600 * 1000; // the day before yesterday
        MeUINavi navi = MeJobs.signInToNavi();
        click(navi, R.id.tab2_search);
        UISubSearch search = start(UISubSearch.class);
        Fragment chart = fragment(search, TransSubJYHZ.class);
        TimeSeries days = ((XYMultipleSeriesDataset) ReflectionHelpers.getField(chart, "mDataset")).getSeriesAt(0);
        until(() -> assertEquals(123.45, days.getY(6), 0)); // oldest first: today last
        assertEquals(7, days.getItemCount());
        assertEquals(0, days.getY(5), 0);
        assertEquals(50.00, days.getY(4), 0);
    }

    @Test
    public void chartWithoutAnAnswerShowsTheLastSevenDays() throws Exception {
        MeUINavi navi = MeJobs.signInToNavi();
        click(navi, R.id.tab2_search);
        server.stop(); // the summary's request fails
        UISubSearch search = start(UISubSearch.class);
        Fragment chart = fragment(search, TransSubJYHZ.class);
        TimeSeries days = ((XYMultipleSeriesDataset) ReflectionHelpers.getField(chart, "mDataset")).getSeriesAt(0);
        Calendar last = Calendar.getInstance();
        last.setTimeInMillis((long) days.getX(6)); // oldest first: today last
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), last.get(Calendar.YEAR));
    }

    @Test
    public void leavingTheRecordsBeforeTheOrdersArriveEndsCleanly() throws Exception {
        MeJobs.paidOrder(server, 12345, "000000123456");
        MeUINavi navi = MeJobs.signInToNavi();
        click(navi, R.id.tab2_search);
        Fragment orders = null;
        synchronized (server.store()) { // the server answers once the screen is closed
            ActivityController<UISubSearch> search = Robolectric.buildActivity(UISubSearch.class).setup();
            run(300);
            orders = fragment(search.get(), TransSubOders.class);
            search.pause().stop().destroy();
        }
        List<?> list = (List<?>) ReflectionHelpers.getField(orders, "orderList");
        until(() -> assertEquals(1, list.size()));
        run(200);
    }

    @Test
    public void refreshingRepaymentsTheServerNoLongerListsEmptiesTheList() throws Exception {
        Store.Order repayment = MeJobs.paidOrder(server, 10000, "000000123458");
        repayment.kind = "CCPB";
        repayment.extra = "6258880000000019";
        MeUINavi navi = MeJobs.signInToNavi();
        click(navi, R.id.tab2_search);
        UISubSearch search = start(UISubSearch.class);
        TransSubXYKHK repayments = fragment(search, TransSubXYKHK.class);
        ListView list = (ListView) repayments.getView().findViewById(R.id.ccpb_list_listview);
        until(() -> assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount()
                - list.getFooterViewsCount()));

        synchronized (server.store()) {
            server.store().orders.remove(repayment);
        }
        repayments.onRefresh();
        until(() -> assertEquals(0, list.getAdapter().getCount() - list.getHeaderViewsCount()
                - list.getFooterViewsCount()));
    }
}
