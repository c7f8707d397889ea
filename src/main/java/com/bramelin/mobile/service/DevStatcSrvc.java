/*
 * Reports the app version, customer number, device model and ID, OS version, page version and
 * screen size to the server each time an intent is handled. onHandleIntent first logs these
 * values. It sends them as a form post only when every value except the fixed OS name and the
 * resolution is non-empty. The reply is parsed into ResponseMerchantBean and is only logged,
 * except that a reported error is shown as a toast. loadVersion supplies the package's version
 * name.
 */
package com.bramelin.mobile.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.client.core1.TimeOutException;
import com.bramelin.okhttp.JsonGenericsSerializator;
import com.bramelin.okhttp.OkHttpUtils;
import com.bramelin.okhttp.callback.GenericsCallback;
import com.lansavex.bramelin.okhttp.responseBean.ResponseMerchantBean;

import okhttp3.Call;

public class DevStatcSrvc extends IntentService {
	
	public DevStatcSrvc(){
		super("DevStatcSrvc");
		
	}

	/**
	 * IntentService calls this on its worker thread, one intent at a time, and the HTTP reply is
	 * handled later through the callback.
	 */
	@Override
	protected void onHandleIntent(Intent arg0) {
		try {
			LefuLogger.error("appVer>>" + loadVersion() + "customerNo>>" + AppContext.getCustomerNo() + "devModel>>"
					+ Build.MODEL + "devId>>" + AppContext.getDevUniqueID() + "operSys>>" + "ANDROID" + "osVer>>"
					+ Build.VERSION.RELEASE + "pageVer>>" + AppContext.getPageVersion() + "resolution>>"
					+ AppContext.getDisplayWidth() + "x" + AppContext.getDisplayHeight());
			String url = "https://v.mobilepay.example/mes/devmanager/updateDevOwner";
			// If any checked value is empty, nothing is sent and only the log line above remains.
			// Resolution is never checked, so a width and height of 0 would still be sent as
			// "0x0".
			if (!TextUtils.isEmpty(loadVersion()) && !TextUtils.isEmpty(AppContext.getCustomerNo())
					&& !TextUtils.isEmpty(Build.MODEL) && !TextUtils.isEmpty(AppContext.getDevUniqueID())
					&& !TextUtils.isEmpty(Build.VERSION.RELEASE) && !TextUtils.isEmpty(AppContext.getPageVersion())) {
				OkHttpUtils.post().url(url).addParams("appVer", loadVersion())
						.addParams("customerNo", AppContext.getCustomerNo()).addParams("devModel", Build.MODEL)
						.addParams("devId", AppContext.getDevUniqueID()).addParams("operSys", "ANDROID")
						.addParams("osVer", Build.VERSION.RELEASE).addParams("pageVer", AppContext.getPageVersion())
						.addParams("resolution", AppContext.getDisplayWidth() + "x" + AppContext.getDisplayHeight())
						.build().execute(new GenericsCallback<ResponseMerchantBean>(new JsonGenericsSerializator()) {

							@Override
							public void onError(Call arg0, Exception e, int arg2) {
								// Timeouts get their own log tag, and all other request failures
								// share the second tag.
								if (e instanceof TimeOutException) {
									LefuLogger.error("DevStatcSrvc-3,TimeOutException", e);
								} else {
									LefuLogger.error("DevStatcSrvc-4", e);
								}
							}

							@Override
							public void onResponse(ResponseMerchantBean response, int arg1) {
								// A reply counts as processed only when both errCode and errMsg
								// are empty, and then the trimmed success field must be exactly
								// the text true.
								if (TextUtils.isEmpty(response.errCode) && TextUtils.isEmpty(response.errMsg)) {
									if (response.success.trim().equals("true")) {
										LefuLogger.error("dev merchant bind success:");
									} else {
										LefuLogger.error("StateInfo,failed:");
									}
								} else {
									// The fallback text is used when errCode is set but errMsg is
									// empty. When errMsg is present, it replaces the fallback.
									String errMsg = "系统异常!";
									if (!TextUtils.isEmpty(response.errMsg)) {
										errMsg = response.errMsg;
									}
									Toast.makeText(DevStatcSrvc.this, errMsg, Toast.LENGTH_LONG).show();
								}
							}
						});
			}
		} catch (Exception e) {
			// This catches failures thrown while gathering values or queuing the request. Errors
			// in the network call itself arrive in onError instead.
			LefuLogger.error("update--error" + e);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * If the lookup throws, this returns the literal text NULL. That text is non-empty, so it
	 * passes the emptiness check in onHandleIntent and is sent as the version.
	 */
	private String loadVersion() {
		String version = "NULL";
		try {
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			version = pi.versionName;
		} catch (Exception e) {
			LefuLogger.error("DevStatcSrvc-5", e);
		}
		return version;
	}

}
