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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;

import stubs.server.Server;
import stubs.server.Store;

/**
 * Message centre (job 27): the home page's message button opens the four message groups, the trade group shows
 * its unread mark, opens the merchant's message and marks it read on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageCentreTest {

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
    public void listsAndReadsAMessage() throws Exception {
        UISubMain home = Jobs.tab(Jobs.signInToNavi(), R.id.pay_card_ll, UISubMain.class);
        Jobs.click(home, R.id.iv_read_msg);
        UIMsgCenterHome centre = (UIMsgCenterHome) Jobs.next(500);
        Jobs.run(1500);
        ListView groups = (ListView) centre.findViewById(R.id.lv_msg_group);
        ListAdapter adapter = groups.getAdapter();
        assertEquals(4, adapter.getCount());
        View trade = adapter.getView(2, null, groups);
        assertEquals("交易提醒", ((TextView) trade.findViewById(R.id.tv_title)).getText().toString());
        assertNotNull(((ImageView) trade.findViewById(R.id.iv_read)).getDrawable());
        assertNull(((ImageView) adapter.getView(0, null, groups).findViewById(R.id.iv_read)).getDrawable());

        groups.performItemClick(trade, 2, 2);
        UIMsgCenterShangHu messages = (UIMsgCenterShangHu) Jobs.next(500);
        Jobs.run(1500);
        ListView list = (ListView) messages.findViewById(R.id.lv_shanghu);
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals("交易提醒", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
        Store.Message message = null;
        for (Store.Message m : server.store().messages) {
            message = m.id == 1 ? m : message;
        }
        assertTrue(message.read);
    }
}
