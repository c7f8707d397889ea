package com.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;
import com.bramelin.mobile.ui.uimine.UIMineActivity;

import stubs.server.Server;
import stubs.server.Store;

/**
 * Feedback (job 13): from "mine" the merchant types an opinion and submits it; the server holds it.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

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
    public void opinionReachesTheServer() throws Exception {
        UIMineActivity mine = Jobs.tab(Jobs.signInToNavi(), R.id.mine_ll, UIMineActivity.class);
        Jobs.click(mine, R.id.rl_feed_back);
        UIFeedBack feedback = (UIFeedBack) Jobs.next(500);
        Jobs.type(feedback, R.id.et_feedback, "希望增加夜间模式");
        Jobs.click(feedback, R.id.bt_submit_red);
        Jobs.run(3000);

        assertTrue(feedback.isFinishing());
        String opinion = null;
        for (Store.Record r : server.store().records) {
            if ("FEEDBACK".equals(r.kind)) {
                opinion = r.data.values().contains("希望增加夜间模式") ? "希望增加夜间模式" : r.data.toString();
            }
        }
        assertEquals("希望增加夜间模式", opinion);
    }
}
