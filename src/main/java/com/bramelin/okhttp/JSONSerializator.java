/*
 * Parses a JSON response into the T fixed by a subclass's generic superclass, using Gson, and
 * throws WSError with JSON_PARSE_ERROR if parsing fails. When the result is a JSONEntity, a
 * non-empty errCode or errMsg becomes LOGIN_TIMEOUT or SERVER_ERR. Otherwise returnCode must be
 * "0000" or LOGIC_ERROR is thrown. Other bean types, and a null result, are returned without
 * checks.
 */
package com.bramelin.okhttp;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.AppLog;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.bramelin.okhttp.callback.IGenericsSerializator2;
import com.bramelin.okhttp.responseBean.JSONEntity;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * 通用解析json数据Serializator
 */
@Deprecated
public class JSONSerializator<T> implements IGenericsSerializator2<T> {
	Gson mGson = new Gson();

	@Override
	public T transform(String response) throws WSError {
		AppLog.info("请求返回：" + response);
		T bean = null;
		try {
			// Needs a subclass that fixes T, e.g. new JSONSerializator<LoginBean>(){}; otherwise
			// the cast fails and becomes WSError JSON_PARSE_ERROR.
			Type clazz = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
			bean = mGson.fromJson(response, clazz);
		} catch (Exception e) {
			AppLog.error("parse data error" + e);
			throw new WSError(A.JSON_PARSE_ERROR, e.getMessage());
		}
		
		// A null bean fails instanceof and is returned as is.
		if(bean instanceof JSONEntity) {
			JSONEntity entity = (JSONEntity) bean;
			String errCode = entity.getErrCode();
			String errMsg = entity.getErrMsg();

			if (!TextUtils.isEmpty(errCode) || !TextUtils.isEmpty(errMsg)) {
				// && binds before ||, so "23" needs a non-null app context while "E0" becomes
				// LOGIN_TIMEOUT either way.
				if (AppContext.appContext != null && TextUtils.equals(errCode, "23") || TextUtils.equals(errCode, "E0")) {
					// 跳转到登陆界面
					throw new WSError(A.LOGIN_TIMEOUT, errMsg);
				}
				// Any other error, e.g. errCode "500" or only an errMsg, ends here and returnCode
				// is never checked.
				throw new WSError(A.SERVER_ERR, errMsg);
		    }
			
			// A null returnCode also throws LOGIC_ERROR; only "0000" passes.
			if (!"0000".equals(entity.getReturnCode())) {
				throw new WSError(A.LOGIC_ERROR, entity.getReturnMsg());
			}
		}
		return bean;
	}
	

}
