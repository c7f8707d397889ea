package com.lansavex.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.client.bean.ishua.MsgGroupData;

/**
 * Message centre (home header icon): UIMsgCenterHome shows the four message groups with the unread mark from the
 * server; the bulletin group opens UIMsgCenterGongGao with the server's bulletin.
 */
@RunWith(RobolectricTestRunner.class)
public class MerchantMessageCentreTest extends Jobs {

    @Test
    public void bulletinGroupListsTheServersBulletin() throws Exception {
        MeJobs.signInToNavi();
        UISubMain home = start(UISubMain.class);
        click(home, R.id.main_head_right);
        UIMsgCenterHome hub = next(UIMsgCenterHome.class);
        ListView groups = (ListView) hub.findViewById(R.id.lv_msg_group);
        assertEquals(4, groups.getCount());
        MsgGroupData bulletins = (MsgGroupData) groups.getItemAtPosition(3);
        assertEquals(hub.getString(R.string.msg_center_yxhd), bulletins.title);
        until(() -> assertNotNull("unread mark", ((MsgGroupData) groups.getItemAtPosition(3)).iconReadDrawable));

        groups.performItemClick(null, 3, 3);
        UIMsgCenterGongGao gongGao = next(UIMsgCenterGongGao.class);
        ListView list = (ListView) gongGao.findViewById(R.id.lv_gonggao);
        until(() -> assertEquals("系统公告", ((TextView) list.getAdapter().getView(1, null, list)
                .findViewById(R.id.tv_title)).getText().toString()));
    }

    @Test
    public void aSecondMerchantSeesNoneOfTheFirstOnesMessages() throws Exception {
        server.store().merchant("8880000001").mcc = "5812"; // the seed's first merchant in this edition
        server.store().message(1).sendTime = System.currentTimeMillis(); // its message, kept a month
        signIn(PHONE, PASSWORD);
        next(MeUINavi.class);
        ListView first = (ListView) start(UIMsgCenterShangHu.class).findViewById(R.id.lv_shanghu);
        until(() -> assertEquals(1, rows(first)));

        MeJobs.signInToNavi(); // its second merchant, no messages
        ListView second = (ListView) start(UIMsgCenterShangHu.class).findViewById(R.id.lv_shanghu);
        answered();
        assertEquals(0, rows(second));
    }

    @Test
    public void loadMoreWithoutAnAnswerKeepsTheListEmpty() throws Exception {
        MeJobs.signInToNavi();
        server.stop(); // the query fails
        UIMsgCenterLeShou leShou = start(UIMsgCenterLeShou.class);
        answered();
        leShou.onLoadMore();
        ListView list = (ListView) leShou.findViewById(R.id.lv_leshou);
        assertEquals(0, rows(list));
        assertFalse(leShou.isFinishing());
    }
}
