package com.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;

import stubs.server.Store;

/**
 * Feedback: from "mine" the merchant types an opinion and submits it; the server holds it.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest extends Jobs {

    @Test
    public void opinionReachesTheServer() throws Exception {
        click(mine(signInToNavi()), R.id.rl_feed_back);
        UIFeedBack feedback = next(UIFeedBack.class);
        type(feedback, R.id.et_feedback, "希望增加夜间模式");
        click(feedback, R.id.bt_submit_red);
        until(() -> assertTrue(feedback.isFinishing()));
        String opinion = null;
        for (Store.Record r : server.store().records) {
            if ("FEEDBACK".equals(r.kind)) {
                opinion = r.data.values().contains("希望增加夜间模式") ? "希望增加夜间模式" : r.data.toString();
            }
        }
        assertEquals("希望增加夜间模式", opinion);
    }
}
