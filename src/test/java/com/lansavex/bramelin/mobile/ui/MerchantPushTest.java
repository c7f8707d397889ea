package com.lansavex.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.bramelin.mobile.Jobs;

import stubs.server.Store;

/**
 * Push notifications of the merchant edition: the registered JPush receiver sends a signed-in merchant-edition
 * operator who taps a trade notification to this edition's trade message screen; the home page registers the
 * installation's push id with the message centre (mc/register).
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

    @Test
    public void homePageRegistersThePushId() throws Exception {
        MeJobs.signInToNavi();
        start(UISubMain.class);
        Store.Operator operator = server.store().operators(MeJobs.PHONE).get(0);
        until(() -> assertNotNull(operator.pushId));
        assertEquals(JPushInterface.getRegistrationID(RuntimeEnvironment.getApplication()), operator.pushId);
    }
}
