/*
 * IntentService that reports device and app details to a device-owner endpoint. For each intent,
 * on the service's worker thread, it logs the values, then posts them only if six of them are
 * non-empty. The reply goes to an inline callback. A success flag equal to "true" is logged. Error
 * fields produce a toast. Transport failures are logged with a separate tag for timeouts.
 * loadVersion supplies the app version and falls back to the literal "NULL", which counts as
 * non-empty and so does not block the upload. Exceptions thrown while building the request are
 * caught and logged, not rethrown.
 */
package com.lansavex.bramelin.mobile.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.bramelin.mobile.AppContext;
import com.lansavex.bramelin.mobile.AppResultCodes;
import com.lansavex.bramelin.mobile.client.core.TimeOutException;
import com.lansavex.bramelin.okhttp.JsonGenericsSerializator;
import com.lansavex.bramelin.okhttp.OkHttpUtils;
import com.lansavex.bramelin.okhttp.callback.GenericsCallback;
import com.lansavex.bramelin.okhttp.responseBean.ResponseMerchantBean;

import okhttp3.Call;

public class DevStatcSrvc extends IntentService{

	/**
	 * The name passed to super labels the worker thread IntentService creates.
	 */
	public DevStatcSrvc() {
		super("DevStatcSrvc");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			// The labels are joined directly to the values with no separators, so the log reads
			// like "appVer>>…customerNo>>…devModel>>…".
			AppResultCodes
					.logError("appVer>>"
							+ loadVersion()
							+ "customerNo>>"
							+ AppContext.getCustomerNo()
							+ "devModel>>"
							+ Build.MODEL
							+ "devId>>"
							+ AppContext.getDevUniqueID()
							+ "operSys>>ANDROID"
							+ "osVer>>"
							+ Build.VERSION.RELEASE
							+ "pageVer>>"
							+ AppContext.getPageVersion()
							+ "resolution>>"
							+ AppContext.getDisplayWidth()
							+ "x"
							+ AppContext.getDisplayHeight());
			String url = "https://v.payments.example/mes/devmanager/updateDevOwner";

			// Skips the upload unless all six values are non-empty; resolution is not checked. A
			// failed package lookup yields "NULL", which passes, while a null versionName fails
			// this test.
			if (!TextUtils.isEmpty(loadVersion())
					&& !TextUtils.isEmpty(AppContext.getCustomerNo())
					&& !TextUtils.isEmpty(Build.MODEL)
					&& !TextUtils.isEmpty(AppContext.getDevUniqueID())
					&& !TextUtils.isEmpty(Build.VERSION.RELEASE)
					&& !TextUtils.isEmpty(AppContext.getPageVersion())) {

				OkHttpUtils.post()
						.url(url)
						.addParams("appVer", loadVersion())
						.addParams("customerNo", AppContext.getCustomerNo())
						.addParams("devModel", Build.MODEL)
						.addParams("devId", AppContext.getDevUniqueID())
						.addParams("operSys", "ANDROID")
						.addParams("osVer", Build.VERSION.RELEASE)
						.addParams("pageVer", AppContext.getPageVersion())
						.addParams(
								"resolution",
								AppContext.getDisplayWidth() + "x"
										+ AppContext.getDisplayHeight())
						.build()
						.execute(
								new GenericsCallback<ResponseMerchantBean>(
										new JsonGenericsSerializator()) {

									@Override
									public void onError(Call call,
											Exception error, int id) {

										// Timeouts are logged under their own tag so they can be
										// told apart from other transport errors.
										if (error instanceof TimeOutException) {
											AppResultCodes.logError(
													"DevStatcSrvc-3,TimeOutException", error);
										} else {
											AppResultCodes.logError(
													"DevStatcSrvc-4", error);
										}
									}

									@Override
									public void onResponse(
											ResponseMerchantBean response, int id) {
										// Counts as a normal reply only when both errCode and
										// errMsg are empty; success is then trimmed and compared
										// case-sensitively, so " true " passes but "TRUE" does
										// not.
										if (TextUtils.isEmpty(response.errCode)
												&& TextUtils
														.isEmpty(response.errMsg)) {
											if (response.success.trim().equals("true")) {
												AppResultCodes.logError("dev merchant bind success:");
											} else {
												AppResultCodes
														.logError("StateInfo,failed:");
											}
										} else {
											// Shows errMsg when present; a reply with only errCode
											// set gets the generic "系统异常!" message instead.
											String errorMsg = "";
											if (!TextUtils
													.isEmpty(response.errMsg)) {
												errorMsg = response.errMsg;
											} else {
												errorMsg = "系统异常!";
											}
											Toast.makeText(
													DevStatcSrvc.this,
													errorMsg, Toast.LENGTH_LONG)
													.show();

										}
									}

								});
			}
		} catch (Exception e) {
			// Catches anything thrown while gathering values or building and queueing the request,
			// so the failure is logged rather than escaping the worker thread.
			AppResultCodes.logError("update--error" + e);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Looks up this package's versionName on each call. Any exception is logged and the default
	 * "NULL" is returned. Because the upload path calls it three times, a failing lookup logs
	 * three times.
	 */
	private String loadVersion() {
		String versionName = "NULL";
		try {
			PackageManager pm = this.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);
			versionName = pi.versionName;
		} catch (Exception e) {
			AppResultCodes.logError("DevStatcSrvc-5", e);
		}
		return versionName;
	}
}
