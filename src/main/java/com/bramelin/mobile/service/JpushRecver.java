/*
 * Handles broadcasts from the JPush SDK by branching on the intent action. A new registration id
 * is saved in AppContext, a custom message becomes a local notification through
 * receivingNotification, and an arriving notification sets the launcher badge. When the user opens
 * a notification, the receiver reports the open and clears notifications and badge. It then sends
 * a logged-out user to login, or parses the JSON extras into the msgGroup, url, messageId and
 * modelGroup fields and starts the screen those keys select. Other actions are only logged.
 */
package com.bramelin.mobile.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.lansavex.lefu.mobile.shortcutbadger.ShortcutBadger;
import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.ui.UIHQBProfit;
import com.bramelin.mobile.ui.UILeShouYin;
import com.bramelin.mobile.ui.UILogin;
import com.bramelin.mobile.ui.UIMsgCenterLeShou;
import com.bramelin.mobile.ui.UIMsgCenterLiCai;
import com.bramelin.mobile.ui.UIMsgCenterShangHu;
import com.bramelin.mobile.ui.UINavi;
import com.bramelin.mobile.ui.UIWebShow;
import com.bramelin.mobile.ui.uimine.UITradeManageActivity;
import com.tendcloud.tenddata.TCAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义接收器
 */
public class JpushRecver extends BroadcastReceiver
{
	/**
	 * Routing key taken from the opened notification's JSON extras. It is compared with LS_XMS,
	 * LC_XMS, TRADE_CALL, BROAD_CALL, MODEL_CALL and ACTIVITY_CALL; any other value, or null,
	 * starts no screen.
	 */
	private String msgGroup;// 推送消息类型 主键
	/**
	 * Page address handed to UIWebShow for the BROAD_CALL and ACTIVITY_CALL groups.
	 */
	private String url;// 消息链接
	private String messageId;// 消息id
	/**
	 * Second-level key read only when msgGroup is MODEL_CALL, matched against HOME, LIXIBAO,
	 * LESHOU, LICAI and JIAOYI.
	 */
	private String modelGroup;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// The bundle is used by printBundle and by the branches below without a null check, so
		// each handled action is expected to carry extras.
		Bundle bundle = intent.getExtras();
		A.i("[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));
		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction()))
		{
			String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			A.i("[MyReceiver] 接收Registration Id : " + regId);
			// Saves the id only when it is non-empty and differs from the one AppContext already
			// holds, so repeated registration broadcasts with the same id write nothing.
			if (!TextUtils.isEmpty(regId) && !regId.equals(AppContext.getJpushRegistionId()))
			{
				AppContext.setJpushRegistionId(context, regId);
			}
		}
		else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction()))
		{// 收到推送下来的自定义消息
			A.i("[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));
			String msg = bundle.getString(JPushInterface.EXTRA_MESSAGE);
			String title = bundle.getString(JPushInterface.EXTRA_TITLE);
			String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
			String content_type = bundle.getString(JPushInterface.EXTRA_CONTENT_TYPE);
			// Only the bundle is passed on, and receivingNotification reads message and title from
			// it again.
			receivingNotification(context, bundle);
		}
		else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction()))
		{// 收到推送下来的notification
			// The badge is set to the fixed count 1 rather than incremented, so several arriving
			// notifications still show 1.
			int badgeNumber = Integer.parseInt("1");
			ShortcutBadger.applyCount(context, badgeNumber);
			String title = bundle.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE);
		}
		else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction()))
		{// 用户点击打开了notification
			A.i("[MyReceiver] 用户点击打开了通知");
			// Reports the open by message id, then clears every shown notification and the badge
			// before any screen is started.
			JPushInterface.reportNotificationOpened(context, bundle.getString(JPushInterface.EXTRA_MSG_ID));
			JPushInterface.clearAllNotifications(context);
			ShortcutBadger.removeCount(context);
			// A logged-out user is sent to login and the extras are never parsed, so the target
			// screen is not reached.
			if (!AppContext.isLoginStatus())
			{
				A.i("UINavi.isForeground5:" + UINavi.isForeground);
				Intent i = new Intent(context, UILogin.class);
				// NEW_TASK is needed because a receiver's context is not an Activity; CLEAR_TOP
				// drops activities above an existing instance of the target.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(i);
			}
			else
			{
				// extra infor
				String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
				String title = bundle.getString(JPushInterface.EXTRA_TITLE);
				A.e("extras" + extras);
				if (!TextUtils.isEmpty(extras))
				{
					JSONObject extraJson;
					try
					{
						extraJson = new JSONObject(extras);
						if (null != extraJson && extraJson.length() > 0)
						{
							// opt returns null for a missing key, so each field may become null,
							// which matches no group below.
							msgGroup = (String) extraJson.opt("msgGroup");
							url = (String) extraJson.opt("url");
							messageId = (String) extraJson.opt("messageId");
							modelGroup = (String) extraJson.opt("modelGroup");
							A.e("modelGroup" + modelGroup);
						}
					} catch (JSONException e)
					{
						A.e("推送消息json解析出错");
					}
				}

				// Each group logs an analytics event under the message-center category, then opens
				// its screen with isNotification set so the screen can tell it was launched from a
				// push.
				if ("LS_XMS".equals(msgGroup))
				{
					TCAgent.onEvent(context, "消息中心", "乐收小秘书");
					Intent inte = new Intent(context, UIMsgCenterLeShou.class);
					inte.putExtra("isNotification", true);
					inte.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(inte);
				}
				else if ("LC_XMS".equals(msgGroup))
				{
					TCAgent.onEvent(context, "消息中心", "理财小秘书");
					Intent inte = new Intent(context, UIMsgCenterLiCai.class);
					inte.putExtra("isNotification", true);
					inte.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(inte);
				}
				else if ("TRADE_CALL".equals(msgGroup))
				{
					TCAgent.onEvent(context, "消息中心", "商户交易提醒");
					Intent inte = new Intent(context, UIMsgCenterShangHu.class);
					inte.putExtra("isNotification", true);
					inte.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(inte);
				}
				else if ("BROAD_CALL".equals(msgGroup))
				{
					TCAgent.onEvent(context, "消息中心", "公告通知");
					Intent inte = new Intent(context, UIWebShow.class);
					inte.putExtra("title", "公告详情");
					inte.putExtra("url", url);
					inte.putExtra("isNotification", true);
					inte.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(inte);
				}
				else if ("MODEL_CALL".equals(msgGroup))
				{
					TCAgent.onEvent(context, "消息中心", "模块通知");
					if ("HOME".equals(modelGroup))
					{
						Intent inte = new Intent(context, UINavi.class);
						// HOME forwards the whole push bundle to UINavi instead of setting the
						// isNotification flag.
						inte.putExtras(bundle);
						inte.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						context.startActivity(inte);
					}
					else if ("LIXIBAO".equals(modelGroup))
					{
						A.e("进入利息宝");
						Intent inte = new Intent(context, UIHQBProfit.class);
						inte.putExtra("isNotification", true);
						inte.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						context.startActivity(inte);
					}
					else if ("LESHOU".equals(modelGroup))
					{
						Intent inte = new Intent(context, UILeShouYin.class);
						// Both paths carry device type, customer number and login key as query
						// parameters. An lsy_Isopen of "1" selects the purchased-order page and
						// any other value the introduction page, so "0" yields the base address
						// plus the pageToLsyIntroduce path.
						String yigou = "/lsycustomerorder/pageToLsyBuyComplite?postType=" + AppContext.lsy_Device
								+ "&customer=" + AppContext.customerNo + "&loginKey=" + AppContext.getLtLoginKey();
						String weigou = "/lsycustomerorder/pageToLsyIntroduce?postType=" + AppContext.lsy_Device
								+ "&customer=" + AppContext.customerNo + "&loginKey=" + AppContext.getLtLoginKey();
						if (AppContext.lsy_Isopen.equals("1"))
						{
							inte.putExtra("url", "https://v.payapp.example/customerapp/" + yigou);
						}
						else
						{
							inte.putExtra("url", "https://v.payapp.example/customerapp/" + weigou);
						}
						inte.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						inte.putExtra("isNotification", true);
						AppContext.isFromMain = true;
						context.startActivity(inte);
					}
					else if ("LICAI".equals(modelGroup))
					{
						Intent inte = new Intent(context, UIHQBProfit.class);
						inte.putExtra("isNotification", true);
						// LICAI opens the same UIHQBProfit screen as LIXIBAO and is told apart
						// only by the extra from and isLicai flags.
						inte.putExtra("from", true);
						inte.putExtra("isLicai", true);
						inte.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						context.startActivity(inte);
					}
					else if ("JIAOYI".equals(modelGroup))
					{
						Intent inte = new Intent(context, UITradeManageActivity.class);
						inte.putExtra("isNotification", true);
						inte.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						context.startActivity(inte);
					}
				}
				else if ("ACTIVITY_CALL".equals(msgGroup))
				{
					TCAgent.onEvent(context, "消息中心", "活动通知");
					Intent inte = new Intent(context, UIWebShow.class);
					inte.putExtra("title", "活动通知");
					inte.putExtra("url", url);
					inte.putExtra("isNotification", true);
					inte.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(inte);
				}
			}
		}
		else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction()))
		{
			A.i("[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));
		}
		else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction()))
		{
			// Defaults to false when the extra is absent.
			boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
			A.i("[MyReceiver]" + intent.getAction() + " connected state change to " + connected);
		}
		else
		{
			A.i("[MyReceiver] Unhandled intent - " + intent.getAction());
		}
	}

	/**
	 * Builds a local notification from a custom message. The message text serves as both content
	 * and expanded big-text body, the JPush title is the title, and default sound, vibration and
	 * lights apply. The fixed id 1 makes each new message replace the previous one instead of
	 * stacking.
	 */
	private void receivingNotification(Context context, Bundle bundle)
	{
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		String message = bundle.getString(JPushInterface.EXTRA_MESSAGE);
		String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
		mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message)).setContentText(message);
		mBuilder.setSmallIcon(R.drawable.app_icon_small).setContentTitle(bundle.getString(JPushInterface.EXTRA_TITLE));
		mBuilder.setDefaults(Notification.DEFAULT_ALL);
		nm.notify(1, mBuilder.build());
	}

	// 打印所有的 intent extra 数据
	private static String printBundle(Bundle bundle)
	{
		StringBuilder sb = new StringBuilder();
		for (String key : bundle.keySet())
		{
			// The notification id is an int and the connection flag a boolean, so they need typed
			// getters; every other key is read with getString, which gives null for a non-String
			// value.
			if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID))
			{
				sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
			}
			else if (key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE))
			{
				sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
			}
			else
			{
				sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
			}
		}
		return sb.toString();
	}

	/**
	 * Picks a delivery path by app state. If UINavi is in the foreground, the message is broadcast
	 * in-app, with extras only when they parse to a non-empty JSON object. Otherwise a logged-out
	 * user gets login with the bundle, and a logged-in user gets UINavi started with the same
	 * action and bundle.
	 */
	private void processCustomMessage(Context context, Bundle bundle)
	{
		if (UINavi.isForeground)
		{
			A.i("UINavi.isForeground3:" + UINavi.isForeground);
			String message = bundle.getString(JPushInterface.EXTRA_MESSAGE);
			String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
			Intent msgIntent = new Intent("com.dornenex.cclient.MESSAGE_RECEIVED_ACTION");
			msgIntent.putExtra("message", message);
			if (!TextUtils.isEmpty(extras))
			{
				try
				{
					JSONObject extraJson = new JSONObject(extras);
					if (null != extraJson && extraJson.length() > 0)
					{
						msgIntent.putExtra("extras", extras);
					}
				} catch (JSONException e)
				{

				}
			}
			context.sendBroadcast(msgIntent);
		}
		else if (!AppContext.isLoginStatus())
		{
			Intent i = new Intent(context, UILogin.class);
			i.putExtras(bundle);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(i);
		}
		else
		{
			A.i("MeUINavi.isForeground4:" + UINavi.isForeground);
			Intent i = new Intent(context, UINavi.class);
			// Uses the same action string as the foreground broadcast, so UINavi can recognise the
			// message on its starting intent.
			i.setAction("com.dornenex.cclient.MESSAGE_RECEIVED_ACTION");
			i.putExtras(bundle);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(i);
		}
	}
}
