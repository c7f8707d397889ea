package com.lansavex.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.jpush.android.api.JPushInterface;

import com.bramelin.mobile.Jobs;

import stubs.server.Server;

/**
 * Push notifications of the merchant edition: the registered JPush receiver sends a signed-in merchant-edition
 * operator who taps a trade notification to this edition's trade message screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MerchantPushTest {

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
    public void tradeNotificationOpensThisEditionsTradeMessages() throws Exception {
        MeJobs.signInToNavi();
        Application app = RuntimeEnvironment.getApplication();
        Bundle extras = new Bundle();
        extras.putString(JPushInterface.EXTRA_EXTRA, "{\"msgGroup\":\"TRADE_CALL\"}");
        extras.putString(JPushInterface.EXTRA_TITLE, "交易提醒");
        app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).setPackage(app.getPackageName())
                .putExtras(extras));
        Jobs.run(300);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(UIMsgCenterShangHu.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("isNotification", false));
    }
}
