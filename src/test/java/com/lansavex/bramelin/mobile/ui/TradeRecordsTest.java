package com.lansavex.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.lefut.TransOrderVO;

import stubs.server.Server;

/**
 * Trade and settlement records (SEARCH tab): the order list of UISubSearch shows the server's orders of the merchant,
 * and an order opens its detail with the amount and reference number the server holds.
 */
@RunWith(RobolectricTestRunner.class)
public class TradeRecordsTest {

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
    public void ordersAreListedAndOneOpens() throws Exception {
        MeJobs.paidOrder(server, 12345, "000000123456");
        MeUINavi navi = MeJobs.signInToNavi();
        Jobs.click(navi, R.id.tab2_search);
        UISubSearch search = Jobs.start(UISubSearch.class);
        Jobs.run(2000);
        assertEquals(MeJobs.CUSTOMER_NO, Jobs.text(search, R.id.sub_trans_main_merchantNo));

        ListView orders = (ListView) search.findViewById(R.id.trans_order_list_listview);
        TransOrderVO order = (TransOrderVO) orders.getItemAtPosition(1);
        assertEquals("000000123456", order.externalId);
        orders.performItemClick(null, 1, 1);
        UITransDetail detail = (UITransDetail) Jobs.next(1000);
        Jobs.run(1500);
        assertTrue(Jobs.text(detail, R.id.td_money_001).contains("123.45"));
        assertTrue(Jobs.text(detail, R.id.td_refer_no_001).contains("000000123456"));
    }
}
