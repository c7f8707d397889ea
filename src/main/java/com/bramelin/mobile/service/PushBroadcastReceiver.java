/*
 * Opens UIPushMsg with a push message's text when a broadcast with the pushmsg.body action arrives
 * and the user is logged in; every other action is only logged.
 */
package com.bramelin.mobile.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.ui.UIPushMsg;

/**
 * 推送广播接收类
 * 
 */
public class PushBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		A.i("PushBroadCastReceiver---action==" + action);
		// The text is read before the action is checked, so any broadcast reaching this receiver
		// needs a BDMSG bundle or this line throws.
		String msg = intent.getBundleExtra("BDMSG").getString("MSG");
		if ("com.dornenex.pushmsg.body".equals(action)) {
			A.i("PushBroadCastReceiver-------" + intent.getBundleExtra("BDMSG").getString("MSG"));
			// The action is already known to be non-empty here, so the login flag alone decides
			// whether the screen opens.
			if (!TextUtils.isEmpty(action) && AppContext.loginStatus) {
				Intent intentpush = new Intent(context, UIPushMsg.class);
				// NEW_TASK is required to start an activity from a receiver's context.
				intentpush.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intentpush.putExtra("push", msg);
				context.startActivity(intentpush);
			}
		}
	}

}
