package com.lansavex.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.bramelin.mobile.Jobs;

import stubs.server.Store;

/**
 * Push notifications of the merchant edition: the registered JPush receiver sends a signed-in merchant-edition
 * operator who taps a trade notification to this edition's trade message screen, and one who taps a LESHOU module
 * notification to the cashier page over https; the home page registers the installation's push id with the message
 * centre (mc/register).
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
    public void leShouNotificationOpensTheCashierPageOverHttps() throws Exception {
        MeJobs.signInToNavi();
        Application app = RuntimeEnvironment.getApplication();
        Bundle extras = new Bundle();
        extras.putString(JPushInterface.EXTRA_EXTRA, "{\"msgGroup\":\"MODEL_CALL\",\"modelGroup\":\"LESHOU\"}");
        app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).setPackage(app.getPackageName())
                .putExtras(extras));
        Intent[] started = new Intent[1];
        until(() -> assertNotNull(started[0] = shadowOf(app).getNextStartedActivity()));
        assertEquals(UILeShouYin.class.getName(), started[0].getComponent().getClassName());
        assertTrue(started[0].getStringExtra("url"), started[0].getStringExtra("url").startsWith("https://"));
    }

    @Test
    public void pushedMessageShowsItsTitleAndText() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bundle extras = new Bundle();
        extras.putString(JPushInterface.EXTRA_TITLE, "到账通知");
        extras.putString(JPushInterface.EXTRA_MESSAGE, "您有一笔款项已到账");
        extras.putString(JPushInterface.EXTRA_EXTRA, "{}");
        app.sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).setPackage(app.getPackageName())
                .putExtras(extras));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification[] shown = new Notification[1];
        until(() -> assertNotNull(shown[0] = shadowOf(nm).getNotification(1)));
        assertEquals("到账通知", String.valueOf(shown[0].extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("您有一笔款项已到账", String.valueOf(shown[0].extras.getCharSequence(Notification.EXTRA_TEXT)));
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
