/*
 * Converts a response string into an instance of the given class through Gson, unless the raw text
 * contains "errCode". Such a body is read with org.json, and for code "23" (with a live app
 * context) or "E0" the user is logged out and the login screen starts as a new task. Error bodies
 * and parse failures are only logged and return null, not an exception.
 */
package com.bramelin.okhttp;

import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.AppLog;
import com.bramelin.mobile.ui.UILogin;
import com.bramelin.okhttp.callback.IGenericsSerializator;

import org.json.JSONObject;

public class JsonGenericsSerializator implements IGenericsSerializator {
	Gson mGson = new Gson();

	@Override
	public <T> T transform(String response, Class<T> classOfT) {
		AppLog.info("Json-response--返回值--" + response);
		T bean = null;
		// This is a plain substring test on the raw text, so any body mentioning errCode takes
		// this branch and yields null.
		if(response.trim().contains("errCode")){//需要重新登录
			try{
				JSONObject o = new JSONObject(response);
				String errCode = o.optString("errCode");
				String errMsg = o.optString("errMsg");
				if (AppContext.appContext != null && TextUtils.equals(errCode, "23")
						|| TextUtils.equals(errCode, "E0")) {
					AppContext.logout(AppContext.appContext);
					AppContext.appContext.startActivity(new Intent(AppContext.appContext,UILogin.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				}
			}catch (Exception e){
				AppLog.error("response E0 or 23 relogin" + e);
			}
		}else {
			try {
				bean = mGson.fromJson(response, classOfT);
				AppLog.info("parse bean data" + bean);
			} catch (Exception e) {
				AppLog.error("parse data error" + e);
			}
		}
		return bean;
	}

}
