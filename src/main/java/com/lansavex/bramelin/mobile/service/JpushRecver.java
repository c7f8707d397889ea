/*
 * Handles JPush broadcasts for the app. It stores a changed registration id, turns custom messages
 * into a local status-bar notification, and sets or clears the launcher badge. When a notification
 * is opened, it routes the user to a screen. Routing reads msgGroup, url, messageId and modelGroup
 * from the push's JSON extras into instance fields, then combines them with the login state and
 * the merchant code from AppContext. A merchant code not starting with "999" selects screens from
 * the com.lansavex packages, and any other code selects their com.bramelin counterparts; every
 * screen is started with NEW_TASK and CLEAR_TOP.
 */
package com.lansavex.bramelin.mobile.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.ui.UILogin;
import com.bramelin.mobile.ui.UINavi;
import com.bramelin.mobile.ui.uimine.UITradeManageActivity;
import com.lansavex.lefu.mobile.shortcutbadger.ShortcutBadger;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.ui.MeUINavi;
import com.lansavex.bramelin.mobile.ui.UIHQBProfit;
import com.lansavex.bramelin.mobile.ui.UILeShouYin;
import com.lansavex.bramelin.mobile.ui.UIMsgCenterLeShou;
import com.lansavex.bramelin.mobile.ui.UIMsgCenterLiCai;
import com.lansavex.bramelin.mobile.ui.UIMsgCenterShangHu;
import com.lansavex.bramelin.mobile.ui.UIWebShow;
import com.tendcloud.tenddata.TCAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义接收器
 */
public class JpushRecver extends BroadcastReceiver {
	/**
	 * Filled from the opened notification's extras. opt yields null for a missing key, so an
	 * absent key clears the field. When extras are empty or fail to parse, the fields keep
	 * whatever this instance already held.
	 */
	private String msgGroup, url, messageId, modelGroup;

	/**
	 * Merchant code read from AppContext each time a notification is opened; it decides which
	 * package's screens are launched.
	 */
	private String mcc;

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// printBundle iterates the extras, so it needs the intent to carry a non-null bundle.
		MeA
				.i("[MyReceiver] onReceive - " + intent.getAction()
						+ ", extras: " + printBundle(bundle));

		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			MeA.i("[MyReceiver] 接收Registration Id : " + regId);
			// Saves the id only when it is non-empty and differs from the stored one, so repeated
			// registration broadcasts do not rewrite it.
			if (!TextUtils.isEmpty(regId)&&!regId.equals(AppContext.getJpushRegistionId()))
				AppContext.setJpushRegistionId(context, regId);

		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent
				.getAction())) {
			MeA.i("[MyReceiver] 接收到推送下来的自定义消息: "
					+ bundle.getString(JPushInterface.EXTRA_MESSAGE));
			String content = bundle.getString(JPushInterface.EXTRA_MESSAGE);
			String title = bundle.getString(JPushInterface.EXTRA_TITLE);
			String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
			String contentType = bundle.getString(JPushInterface.EXTRA_CONTENT_TYPE);
			// A custom message shows nothing on its own, so a local notification is built from the
			// same bundle.
			receivingNotification(context,bundle);

		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
			// Sets the launcher badge to exactly 1 rather than adding to it, so several unopened
			// notifications still show 1.
			ShortcutBadger.applyCount(context,Integer.parseInt("1"));
			String Title = bundle.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE);

		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent
				.getAction())) {
			MeA.i("[MyReceiver] 用户点击打开了通知");
			// Reports the open to JPush, then removes every notification of the app and the badge,
			// since the user has acted on the push.
			JPushInterface.reportNotificationOpened(context,bundle.getString(JPushInterface.EXTRA_MSG_ID));
			JPushInterface.clearAllNotifications(context);
			ShortcutBadger.removeCount(context);
			
			
			mcc = com.bramelin.mobile.AppContext.getMCC();
			// When logged out, the whole push bundle goes to the login screen and no target screen
			// is chosen here.
			if(!AppContext.isLoginStatus()){
				MeA.i("MeUINavi.isForeground5:"+MeUINavi.isForeground);
				Intent i = new Intent(context, UILogin.class);
				i.putExtras(bundle);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(i);
			}else{
			//打开自定义的Activity
			String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
			String title = bundle.getString(JPushInterface.EXTRA_TITLE);
			MeA.e(new StringBuilder().append("extras").append(extras).toString());
			if (!TextUtils.isEmpty(extras)) {
				try {
					// Only a non-empty JSON object updates the fields; a parse error is logged and
					// routing continues with the fields' earlier values.
					JSONObject extraJson = new JSONObject(extras);
					if (extraJson != null && extraJson.length() > 0) {
						msgGroup = (String) extraJson.opt("msgGroup");
						url = (String) extraJson.opt("url");
						messageId = (String) extraJson.opt("messageId");
						modelGroup = (String) extraJson.opt("modelGroup");
						MeA.e("modelGroup"+modelGroup);
					}
				} catch (JSONException e) {
					MeA.e("推送消息json解析出错");
				}
			}
			// Each msgGroup branch records a TCAgent event under "消息中心" and then launches the
			// matching screen; a null or unknown msgGroup launches nothing.
			if ("LS_XMS".equals(msgGroup)) {//乐收小秘书
				
				TCAgent.onEvent(context, "消息中心", "乐收小秘书");
				// For example, mcc "12345" opens the com.lansavex screen and mcc "99901" opens the
				// com.bramelin one; every branch below repeats this same test.
				if("" != mcc&&!mcc.startsWith("999")){
					Intent inte = new Intent(context, UIMsgCenterLeShou.class);
					inte.putExtra("isNotification", true);
					inte.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(inte);
				}else{
					Intent inte = new Intent(context, com.bramelin.mobile.ui.UIMsgCenterLeShou.class);
					inte.putExtra("isNotification", true);
					inte.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(inte);
				}
				
			} else if ("LC_XMS".equals(msgGroup)) {//理财小秘书
				
				TCAgent.onEvent(context, "消息中心", "理财小秘书");
				if("" != mcc&&!mcc.startsWith("999")){
					Intent inte = new Intent(context, UIMsgCenterLiCai.class);
					inte.putExtra("isNotification", true);
					inte.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(inte);
				}else{
					Intent inte = new Intent(context, com.bramelin.mobile.ui.UIMsgCenterLiCai.class);
					inte.putExtra("isNotification", true);
					inte.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(inte);
				}
				
			} else if ("TRADE_CALL".equals(msgGroup)) {//商户消息提醒
				
				TCAgent.onEvent(context, "消息中心", "商户交易提醒");
				if("" != mcc&&!mcc.startsWith("999")){
					Intent inte = new Intent(context, UIMsgCenterShangHu.class);
					inte.putExtra("isNotification", true);
					inte.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(inte);
				}else{
					Intent inte = new Intent(context, com.bramelin.mobile.ui.UIMsgCenterShangHu.class);
					inte.putExtra("isNotification", true);
					inte.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(inte);
				}
				
			} else if ("BROAD_CALL".equals(msgGroup)) {//公告通知
				
				TCAgent.onEvent(context, "消息中心", "公告通知");
				if("" != mcc&&!mcc.startsWith("999")){
					// The url from the extras is passed with a fixed page title, and it is null if
					// the extras lacked the key.
					Intent inte = new Intent(context, UIWebShow.class);
					inte.putExtra("title", "公告详情");
					inte.putExtra("url", url);
					inte.putExtra("isNotification", true);
					inte.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(inte);
				}else{
					Intent inte = new Intent(context, com.bramelin.mobile.ui.UIWebShow.class);
					inte.putExtra("title", "公告详情");
					inte.putExtra("url", url);
					inte.putExtra("isNotification", true);
					inte.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(inte);
				}
				
			} else if ("MODEL_CALL".equals(msgGroup)) {//模块通知，直接通向模块
				
				TCAgent.onEvent(context, "消息中心", "模块通知");
				// Inside MODEL_CALL, modelGroup picks the module (HOME, LIXIBAO, LESHOU, LICAI,
				// JIAOYI); any other value launches nothing.
				if("" != mcc&&!mcc.startsWith("999")){
				if ("HOME".equals(modelGroup)) {//首页消息
					Intent inte = new Intent(context, MeUINavi.class);
					// HOME forwards the complete push bundle to the navigation screen instead of
					// single extras.
					inte.putExtras(bundle);
					inte.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(inte);
				}  else if ("LIXIBAO".equals(modelGroup)) {
					MeA.e("进入利息宝");
					Intent inte = new Intent(context, UIHQBProfit.class);
					inte.putExtra("isNotification", true);
					inte.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(inte);
				} else if ("LESHOU".equals(modelGroup)) {
					Intent inte = new Intent(context, UILeShouYin.class);
					// Both page paths carry device type, customer number and login key as query
					// parameters. lsy_Isopen equal to "1" selects the purchase-complete page, and
					// any other value selects the intro page.
					String yigou="/lsycustomerorder/pageToLsyBuyComplite?postType="+AppContext.lsy_Device+"&customer="+AppContext.customerNo+"&loginKey="+AppContext.getLtLoginKey();
					String weigou="/lsycustomerorder/pageToLsyIntroduce?postType="+AppContext.lsy_Device+"&customer="+AppContext.customerNo+"&loginKey="+AppContext.getLtLoginKey();
					if(AppContext.lsy_Isopen.equals("1")){
						inte.putExtra("url", "https://v.merchant-app.example/customerapp/"+yigou);
					}else{
						inte.putExtra("url", "https://v.merchant-app.example/customerapp/"+weigou);
					}
					inte.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					inte.putExtra("isNotification", true);
					AppContext.isFromMain=true;
					context.startActivity(inte);
				} else if ("LICAI".equals(modelGroup)) {
					// If the navigation screen is not in front, it is started with isLicai set;
					// otherwise the running instance is switched to tab 2 directly.
					if (!MeUINavi.isForeground) {
						Intent inte = new Intent(context, MeUINavi.class);
						inte.putExtra("isNotification", true);
						inte.putExtra("isLicai", true);
						inte.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						context.startActivity(inte);
					}else{
						// The radio child at the same index is clicked too, so the radio group's
						// selection follows the tab change.
						MeUINavi.mTabHost.setCurrentTab(2);
						MeUINavi.mainRadio.getChildAt(2).performClick();
					}
				} else if ("JIAOYI".equals(modelGroup)) {
					// Same pattern as LICAI, using the isJiaoyi extra and tab index 1.
					if (!MeUINavi.isForeground) {
						Intent inte = new Intent(context, MeUINavi.class);
						inte.putExtra("isNotification", true);
						inte.putExtra("isJiaoyi", true);
						inte.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						context.startActivity(inte);
					}else{
						MeUINavi.mTabHost.setCurrentTab(1);
						MeUINavi.mainRadio.getChildAt(1).performClick();
					}
				}
				}else{
					// Under a "999" merchant code, HOME opens UINavi with the whole bundle, while
					// LICAI and JIAOYI open their target screens directly instead of switching
					// tabs.
					if ("HOME".equals(modelGroup)) {//首页消息

						Intent inte = new Intent(context, UINavi.class);
						inte.putExtras(bundle);
						inte.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						context.startActivity(inte);
					}  else if ("LIXIBAO".equals(modelGroup)) {
						MeA.e("进入利息宝");
						Intent inte = new Intent(context, com.bramelin.mobile.ui.UIHQBProfit.class);
						inte.putExtra("isNotification", true);
						inte.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						context.startActivity(inte);
					} else if ("LESHOU".equals(modelGroup)) {
						Intent inte = new Intent(context, com.bramelin.mobile.ui.UILeShouYin.class);
						String yigou="/lsycustomerorder/pageToLsyBuyComplite?postType="+AppContext.lsy_Device+"&customer="+AppContext.customerNo+"&loginKey="+AppContext.getLtLoginKey();
						String weigou="/lsycustomerorder/pageToLsyIntroduce?postType="+AppContext.lsy_Device+"&customer="+AppContext.customerNo+"&loginKey="+AppContext.getLtLoginKey();
						if(AppContext.lsy_Isopen.equals("1")){
							inte.putExtra("url", "https://v.merchant-app.example/customerapp/"+yigou);
						}else{
							inte.putExtra("url", "https://v.merchant-app.example/customerapp/"+weigou);
						}
						inte.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						inte.putExtra("isNotification", true);
						AppContext.isFromMain=true;
						context.startActivity(inte);
					} else if ("LICAI".equals(modelGroup)) {
							Intent inte = new Intent(context, com.bramelin.mobile.ui.UIHQBProfit.class);
							inte.putExtra("isNotification", true);
							inte.putExtra("from",true);
							inte.putExtra("isLicai", true);
							inte.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							context.startActivity(inte);
					} else if ("JIAOYI".equals(modelGroup)) {
						Intent inte = new Intent(context, UITradeManageActivity.class);
						inte.putExtra("isNotification", true);
						inte.putExtra("isJiaoyi", true);
						inte.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						context.startActivity(inte);
					}
				}
			}else if ("ACTIVITY_CALL".equals(msgGroup)) {//活动推送
				
				TCAgent.onEvent(context, "消息中心", "活动通知");
				// ACTIVITY_CALL mirrors BROAD_CALL, with a different page title.
				if("" != mcc&&!mcc.startsWith("999")){
					Intent inte = new Intent(context, UIWebShow.class);
					inte.putExtra("title", "活动通知");
					inte.putExtra("url", url);
					inte.putExtra("isNotification", true);
					inte.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(inte);
				}else{
					Intent inte = new Intent(context, com.bramelin.mobile.ui.UIWebShow.class);
					inte.putExtra("title", "活动通知");
					inte.putExtra("url", url);
					inte.putExtra("isNotification", true);
					inte.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(inte);
				}
			}
			
			
			}
		} else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent
				.getAction())) {
			MeA.i("[MyReceiver] 用户收到到RICH PUSH CALLBACK: "
					+ bundle.getString(JPushInterface.EXTRA_EXTRA));
		} else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent
				.getAction())) {
			// A missing extra defaults to false, which is logged as disconnected.
			boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
			MeA.i("[MyReceiver]" + intent.getAction()
					+ " connected state change to " + connected);
		} else {
			MeA.i("[MyReceiver] Unhandled intent - " + intent.getAction());
		}
	}
	
	private void receivingNotification(Context context, Bundle bundle){  
        // Posts a local notification for a custom message. The message text fills both the
        // collapsed line and the expanded big-text view, and EXTRA_TITLE becomes the title.
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);  
        String title = bundle.getString(JPushInterface.EXTRA_MESSAGE);  
  
        //手机状态栏顶部通知图标，必填内容之一   
        int iconId= R.drawable.app_icon_small;  
  
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(title)).setContentText(title);  
        builder.setSmallIcon(iconId).setContentTitle(bundle.getString(JPushInterface.EXTRA_TITLE));
        // DEFAULT_ALL applies the system default sound, vibration and lights.
        builder.setDefaults(Notification.DEFAULT_ALL);  
        //参数1为通知id,通知id相等的话，后面的通知会覆盖前面的
        mNotificationManager.notify(1, builder.build());  
    }  
	
	// 打印所有的 intent extra 数据
	private static String printBundle(Bundle bundle) {
		StringBuilder sb = new StringBuilder();
		// The notification id is stored as an int and the connection flag as a boolean, so each
		// needs its typed getter. Every other key is read as a String, and Bundle returns null for
		// a value of another type.
		for (String key : bundle.keySet()) {
			if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
				sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
			} else if (key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE)) {
				sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
			}else {
				sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
			}
		}
		return sb.toString();
	}
	
	/**
	 * Delivers a custom message. With the navigation screen in front, the message is rebroadcast
	 * under the MESSAGE_RECEIVED action; otherwise a screen is started, the login screen first if
	 * the user is logged out.
	 */
	private void processCustomMessage(Context context, Bundle bundle) {
		//如果是在前台
		if (MeUINavi.isForeground) {
			MeA.i("MeUINavi.isForeground3:"+MeUINavi.isForeground);
			String message = bundle.getString(JPushInterface.EXTRA_MESSAGE);
			String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
			Intent msgIntent = new Intent("com.dornenex.cclient.MESSAGE_RECEIVED_ACTION");
			msgIntent.putExtra("message", message);
			// Extras are attached only when they parse as a non-empty JSON object; the broadcast
			// is sent either way.
			if (!TextUtils.isEmpty(extras)) {
				try {
					JSONObject extraJson = new JSONObject(extras);
					if (extraJson != null && extraJson.length() > 0) {
						msgIntent.putExtra("extras", extras);
					}
				} catch (JSONException e) {

				}

			}
			context.sendBroadcast(msgIntent);
		}else {
			if(!AppContext.isLoginStatus()){
				Intent i = new Intent(context, UILogin.class);
				i.putExtras(bundle);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(i);
				
			}else{
				MeA.i("MeUINavi.isForeground4:"+MeUINavi.isForeground);
				String mcc = com.bramelin.mobile.AppContext.getMCC();
				// Uses the same merchant-code test as onReceive. Either navigation screen gets the
				// same action string and the full bundle.
				if("" != mcc&&!mcc.startsWith("999")){
					Intent i = new Intent(context, MeUINavi.class);
					i.setAction("com.dornenex.cclient.MESSAGE_RECEIVED_ACTION");
					i.putExtras(bundle);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(i);
				}else{
					Intent i = new Intent(context, UINavi.class);
					i.setAction("com.dornenex.cclient.MESSAGE_RECEIVED_ACTION");
					i.putExtras(bundle);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(i);
				}
				
			}
				
		}
	}
}
