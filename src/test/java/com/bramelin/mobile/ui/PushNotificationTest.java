package com.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.bramelin.mobile.Jobs;

/**
 * Push notifications: a signed-in main-edition merchant who taps a trade notification lands on the
 * trade message screen; this edition's own JpushRecver opens a LESHOU module notification's cashier page over https;
 * a pushed message body opens the push message screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest extends Jobs {

    @Test
    public void tradeNotificationOpensTheTradeMessages() throws Exception {
        signInToNavi();
        Intent started = openTradeNotification();
        assertEquals(UIMsgCenterShangHu.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("isNotification", false));
    }

    @Test
    public void leShouNotificationOpensTheCashierPageOverHttps() throws Exception {
        signInToNavi();
        Application app = RuntimeEnvironment.getApplication();
        Bundle extras = new Bundle();
        extras.putString(JPushInterface.EXTRA_EXTRA, "{\"msgGroup\":\"MODEL_CALL\",\"modelGroup\":\"LESHOU\"}");
        Intent opened = new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).putExtras(extras);
        new com.bramelin.mobile.service.JpushRecver().onReceive(app, opened);
        Intent own = shadowOf(app).getNextStartedActivity();
        assertEquals(UILeShouYin.class.getName(), own.getComponent().getClassName());
        assertTrue(own.getStringExtra("url"), own.getStringExtra("url").startsWith("https://"));
    }

    @Test
    public void pushedMessageIsShown() throws Exception {
        signInToNavi();
        Application app = RuntimeEnvironment.getApplication();
        Bundle body = new Bundle();
        body.putString("MSG", "您有一笔款项已到账");
        app.sendBroadcast(new Intent("com.dornenex.pushmsg.body").setPackage(app.getPackageName())
                .putExtra("BDMSG", body));

        UIPushMsg shown = next(UIPushMsg.class);
        assertEquals("您有一笔款项已到账", text(shown, com.bramelin.mobile.R.id.tv_push_msg));
    }
}
