package com.lansavex.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.lefut.TransOrderVO;

/**
 * Trade and settlement records (SEARCH tab): the order list of UISubSearch shows the server's orders of the merchant,
 * and an order opens its detail with the amount and reference number the server holds.
 */
@RunWith(RobolectricTestRunner.class)
public class TradeRecordsTest extends Jobs {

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
}
