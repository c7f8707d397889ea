/*
 * Started service that polls a user-info endpoint every ten seconds with the user name, device id,
 * login key and NFC key held in AppContext. A reply with result code "0000" stores the customer
 * number, operator code and operator type in AppContext, clears the auditing flag and stops the
 * service. Stopping leads to onDestroy, which removes the pending repost and ends the polling. Any
 * other reply leaves polling running. The service cannot be bound.
 */
package com.lansavex.bramelin.mobile.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.bramelin.mobile.AppContext;
import com.lansavex.lefu.mobile.Entity.ReturnEntity;
import com.lansavex.bramelin.mobile.AppResultCodes;
import com.lansavex.bramelin.okhttp.OkHttpUtils;
import com.lansavex.bramelin.okhttp.callback.GenericsCallback2;

public class BindCustomerService extends Service {

	/**
	 * Android constructs services on the main thread, so this handler uses the main looper and
	 * every poll, including the network call setup, is started from that thread.
	 */
	final Handler mHandler = new Handler();

	@Override
	public void onCreate(){
		AppResultCodes.logInfo("ExampleService-onCreate");
		super.onCreate();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onStart(Intent intent, int startId){
		AppResultCodes.logInfo("ExampleService-onStart");
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AppResultCodes.logInfo("ExampleService-onStartCommand");
		// The runnable reposts itself, so polling continues until onDestroy removes it. Each
		// onStartCommand call replaces the chain on the same handler.
		final Runnable rb = new Runnable() {
			@Override
			public void run() {
				AppResultCodes.logInfo("****====loginkey");
				AppResultCodes.logInfo("****====pinkey");
				// Credentials are re-read from AppContext on every tick, so values changed between
				// polls are picked up by the next request.
				getUserInfo(AppContext.getUserName(),
						AppContext.getDevUniqueID(), AppContext.getLoginKey(),
						AppContext.getnfcPK(), getUserInfoCall);
				// 每10秒轮询一次，直到获取成功后停止服务
				mHandler.postDelayed(this, 1000 * 10);
			}
			
			
		};
		mHandler.removeCallbacksAndMessages(null);
		mHandler.post(rb);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		AppResultCodes.logInfo("ExampleService-onBind");
		// Returning null means clients cannot bind; the service runs only through start requests.
		return null;
	}

	@Override
	public void onDestroy() {
		AppResultCodes.logInfo("ExampleService-onDestroy");
		super.onDestroy();
		// A null token clears every pending post, which is what stops the self-reposting runnable;
		// without it polling would continue after the service is destroyed.
		mHandler.removeCallbacksAndMessages(null);
	}

	private GenericsCallback2<ReturnEntity> getUserInfoCall = new GenericsCallback2<ReturnEntity>() {

		@Override
		public void onResponse(ReturnEntity response, int id) {
			// Any code other than "0000" is ignored, and the next poll follows ten seconds later;
			// "0000".equals also tolerates a null result code.
			if ("0000".equals(response
					.getResultCode())) {
				AppContext.setCustomerNo(BindCustomerService.this,
						response.getCn());
				AppResultCodes.logInfo("完善个人信息后获取用户信息成功"
						+ response.getCn());
				AppContext.setOperatorCode(BindCustomerService.this, response.getOc());
				AppContext.setOperatorType(BindCustomerService.this, response.getOt());
				AppContext.isAuditing=false;
				// Stopping triggers onDestroy, whose handler cleanup cancels the already-scheduled
				// next poll.
				BindCustomerService.this.stopSelf();
			}

		}

	};

	/**
	 * Sends the four values as form parameters and hands the reply to the given callback; the
	 * parameter named GenericsCallback2 shadows the type name inside this method.
	 */
	public void getUserInfo(String username, String phoneMAC,
                            String loginKey, String pinKey, GenericsCallback2<ReturnEntity> GenericsCallback2) {
		OkHttpUtils.post().url("https://v.payments.example/mobilelr/userInfoSet")
				.addParams("username", username)
				.addParams("phoneMAC", phoneMAC).addParams("loginKey", loginKey)
				.addParams("pinKey", pinKey).build().execute(GenericsCallback2);
	}
}
