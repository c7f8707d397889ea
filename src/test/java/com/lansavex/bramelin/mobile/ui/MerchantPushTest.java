package com.lansavex.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.bramelin.mobile.Jobs;

/**
 * Push notifications of the merchant edition: the registered JPush receiver sends a signed-in merchant-edition
 * operator who taps a trade notification to this edition's trade message screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MerchantPushTest extends Jobs {

    @Test
    public void tradeNotificationOpensThisEditionsTradeMessages() throws Exception {
        MeJobs.signInToNavi();
        Intent started = openTradeNotification();
        assertEquals(UIMsgCenterShangHu.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("isNotification", false));
    }
}
