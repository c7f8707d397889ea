package com.lansavex.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.client.bean.ishua.MsgGroupData;

import stubs.server.Server;

/**
 * Message centre (home header icon): UIMsgCenterHome shows the four message groups with the unread mark from the
 * server; the bulletin group opens UIMsgCenterGongGao with the server's bulletin.
 */
@RunWith(RobolectricTestRunner.class)
public class MerchantMessageCentreTest {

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
    public void bulletinGroupListsTheServersBulletin() throws Exception {
        MeJobs.signInToNavi();
        UISubMain home = Jobs.start(UISubMain.class);
        Jobs.click(home, R.id.main_head_right);
        UIMsgCenterHome hub = (UIMsgCenterHome) Jobs.next(1000);
        Jobs.run(1500);
        ListView groups = (ListView) hub.findViewById(R.id.lv_msg_group);
        assertEquals(4, groups.getCount());
        MsgGroupData bulletins = (MsgGroupData) groups.getItemAtPosition(3);
        assertEquals(hub.getString(R.string.msg_center_yxhd), bulletins.title);
        assertNotNull("unread mark", bulletins.iconReadDrawable);

        groups.performItemClick(null, 3, 3);
        UIMsgCenterGongGao gongGao = (UIMsgCenterGongGao) Jobs.next(1000);
        Jobs.run(1500);
        ListView list = (ListView) gongGao.findViewById(R.id.lv_gonggao);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("系统公告", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
    }
}
