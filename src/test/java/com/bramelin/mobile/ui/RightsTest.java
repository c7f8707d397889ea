package com.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;
import com.bramelin.mobile.ui.setting.UIMyRights;
import com.bramelin.mobile.ui.uimine.UIMineActivity;

import stubs.server.Server;

/**
 * Rights (job 11): "mine" opens the merchant's rights: its name and the basic and senior tiers the server
 * grants, on the basic page.
 */
@RunWith(RobolectricTestRunner.class)
public class RightsTest {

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
    public void showsTheTiers() throws Exception {
        UIMineActivity mine = Jobs.tab(Jobs.signInToNavi(), R.id.mine_ll, UIMineActivity.class);
        Jobs.click(mine, R.id.rl_promote_limit);
        UIMyRights rights = (UIMyRights) Jobs.next(500);
        Jobs.run(1500);

        assertEquals("张三", Jobs.text(rights, R.id.tv_custom_name));
        ViewPager pages = (ViewPager) rights.findViewById(R.id.vp_type_page);
        assertEquals(2, pages.getAdapter().getCount());
        assertEquals(0, pages.getCurrentItem());
        assertEquals("额外额度0.00元", Jobs.text(rights, R.id.tv_grow_strategy));
    }
}
