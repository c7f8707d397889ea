/*
 * Launches the push-message screen with the text of a "com.dornenex.pushmsg.body" broadcast, but
 * only while the user is logged in.
 */
package com.lansavex.bramelin.mobile.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.bramelin.mobile.AppContext;
import com.lansavex.bramelin.mobile.MeA;
import com.bramelin.mobile.ui.UIPushMsg;

/**
 * 推送消息广播接收者
 */
public class PushBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // 获取广播的action
        String action = intent.getAction();
            MeA.i("PushBroadCastReceiver---action==" + action);
        //获取bundle
        Bundle bundle = intent.getBundleExtra("BDMSG");
        // The "BDMSG" bundle is read before the action is checked, so every broadcast reaching
        // this receiver must carry it.
        String msg=bundle.getString("MSG");

            if("com.dornenex.pushmsg.body".equals(action)){
                MeA.i("PushBroadCastReceiver-------"+ intent.getBundleExtra("BDMSG").getString("MSG"));
                // The action is already known to be non-empty here, so loginStatus alone decides;
                // NEW_TASK is needed to start an activity from a receiver.
                if (!TextUtils.isEmpty(action)&& AppContext.loginStatus) {
                    Intent intentpush = new Intent(context,
                            UIPushMsg.class);
                    intentpush.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intentpush.putExtra("push", msg);
                    context.startActivity(intentpush);
                }
            }

    }
}
