package com.bramelin.mobile.ui;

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
 * Push notifications (section 4): a signed-in main-edition merchant who taps a trade notification lands on the
 * trade message screen; a pushed message body opens the push message screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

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
    public void tradeNotificationOpensTheTradeMessages() throws Exception {
        Jobs.signInToNavi();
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

    @Test
    public void pushedMessageIsShown() throws Exception {
        Jobs.signInToNavi();
        Application app = RuntimeEnvironment.getApplication();
        Bundle body = new Bundle();
        body.putString("MSG", "您有一笔款项已到账");
        app.sendBroadcast(new Intent("com.dornenex.pushmsg.body").setPackage(app.getPackageName())
                .putExtra("BDMSG", body));
        Jobs.run(300);

        UIPushMsg shown = (UIPushMsg) Jobs.next(500);
        assertEquals("您有一笔款项已到账", Jobs.text(shown, com.bramelin.mobile.R.id.tv_push_msg));
    }
}
