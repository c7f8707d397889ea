package com.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;

import stubs.server.Store;

/**
 * Message centre: the home page's message button opens the four message groups, the trade group shows
 * its unread mark, opens the merchant's message and marks it read on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageCentreTest extends Jobs {

    @Test
    public void listsAndReadsAMessage() throws Exception {
        UISubMain home = tab(signInToNavi(), R.id.pay_card_ll, UISubMain.class);
        click(home, R.id.iv_read_msg);
        UIMsgCenterHome centre = next(UIMsgCenterHome.class);
        ListView groups = (ListView) centre.findViewById(R.id.lv_msg_group);
        ListAdapter adapter = groups.getAdapter();
        assertEquals(4, adapter.getCount());
        View trade = adapter.getView(2, null, groups);
        assertEquals("交易提醒", ((TextView) trade.findViewById(R.id.tv_title)).getText().toString());
        // the groups' unread marks come with the server's answer
        until(() -> assertNotNull(((ImageView) groups.getAdapter().getView(2, null, groups).findViewById(R.id.iv_read))
                .getDrawable()));
        assertNull(((ImageView) adapter.getView(0, null, groups).findViewById(R.id.iv_read)).getDrawable());

        groups.performItemClick(trade, 2, 2);
        UIMsgCenterShangHu messages = next(UIMsgCenterShangHu.class);
        ListView list = (ListView) messages.findViewById(R.id.lv_shanghu);
        until(() -> assertEquals("交易提醒", ((TextView) list.getAdapter().getView(list.getHeaderViewsCount(), null, list)
                .findViewById(R.id.tv_title)).getText().toString()));
        Store.Message message = null;
        for (Store.Message m : server.store().messages) {
            message = m.id == 1 ? m : message;
        }
        assertTrue(message.read);
    }

    @Test
    public void pullToRefreshAddsOnlyTheNewMessage() throws Exception {
        signInToNavi();
        UIMsgCenterShangHu messages = start(UIMsgCenterShangHu.class);
        ListView list = (ListView) messages.findViewById(R.id.lv_shanghu);
        until(() -> assertEquals(1, rows(list)));

        tradeMessage(3, "收款 8.88 元", System.currentTimeMillis());
        messages.onRefresh();
        answered();
        assertEquals(2, rows(list));
    }

    @Test
    public void loadMoreReachesTheLastPage() throws Exception {
        for (int id = 10; id < 55; id++) {
            tradeMessage(id, "收款 " + id + ".00 元", 1700000000000L + id * 1000L);
        }
        signInToNavi();
        UIMsgCenterShangHu messages = start(UIMsgCenterShangHu.class);
        ListView list = (ListView) messages.findViewById(R.id.lv_shanghu);
        until(() -> assertEquals(20, rows(list)));
        View more = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        more.performClick();
        assertEquals(40, rows(list));
        more.performClick();
        assertEquals(46, rows(list));
    }

    @Test
    public void aSecondMerchantSeesNoneOfTheFirstOnesMessages() throws Exception {
        server.store().message(1).sendTime = System.currentTimeMillis(); // the first merchant's, kept a month
        signInToNavi();
        ListView first = (ListView) start(UIMsgCenterShangHu.class).findViewById(R.id.lv_shanghu);
        until(() -> assertEquals(1, rows(first)));

        server.store().merchant("8880000002").mcc = "9995812"; // a second main-edition merchant, no messages
        signIn("13800000002", PASSWORD);
        next(UINavi.class);
        ListView second = (ListView) start(UIMsgCenterShangHu.class).findViewById(R.id.lv_shanghu);
        answered();
        assertEquals(0, rows(second));
    }

    /** Puts a trade message for the signed-in merchant in the server's store. */
    private void tradeMessage(int id, String content, long sendTime) {
        Store.Message m = new Store.Message();
        m.id = id;
        m.userNo = "8880000001";
        m.msgGroup = "TRADE_CALL";
        m.title = "交易提醒";
        m.summary = "收款成功";
        m.contentTxt = content;
        m.url = "";
        m.sendTime = sendTime;
        server.store().messages.add(m);
    }
}
