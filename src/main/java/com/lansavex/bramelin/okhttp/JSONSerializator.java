package com.lansavex.bramelin.okhttp;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.bramelin.mobile.AppContext;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.lansavex.bramelin.okhttp.callback.IGenericsSerializator2;
import com.lansavex.bramelin.okhttp.responseBean.JSONEntity;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * The parsed type comes from the generic superclass, so use an anonymous or concrete subclass with
 * a real type argument.
 */
@Deprecated
public class JSONSerializator<T> implements IGenericsSerializator2<T> {
    Gson mGson = new Gson();

    @Override
    public T transform(String response) throws WSError {
        MeA.i("请求返回：" + response);
        Object o = null;
        try {
            // A plain new JSONSerializator<X>() has no ParameterizedType superclass; the cast
            // fails and surfaces as WSError JSON_PARSE_ERROR.
            Type clazz = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
            o = mGson.fromJson(response, clazz);
        } catch (Exception e) {
            MeA.e("parse data error" + e);
            throw new WSError(MeA.JSON_PARSE_ERROR, e.getMessage());
        }
        T obj = (T) o;
        // Results that are not a JSONEntity are returned without any code checks.
        if (obj instanceof JSONEntity) {
            JSONEntity jsonObject = (JSONEntity) obj;
            String code = jsonObject.getErrCode();
            String msg = jsonObject.getErrMsg();
            // Any errCode or errMsg counts as an error. Code 23 (only with an app context) or E0
            // gives LOGIN_TIMEOUT; anything else gives SERVER_ERR. Without them, returnCode must be
            // "0000" or LOGIC_ERROR is thrown.
            if (!TextUtils.isEmpty(code) || !TextUtils.isEmpty(msg)) {
                if ((AppContext.appContext != null && TextUtils.equals(code, "23")) || TextUtils.equals(code, "E0")) {
                    throw new WSError(MeA.LOGIN_TIMEOUT, msg);
                } else {
                    throw new WSError(MeA.SERVER_ERR, msg);
                }
            } else {
                if (!"0000".equals(jsonObject.getReturnCode())) {
                    throw new WSError(MeA.LOGIC_ERROR, jsonObject.getReturnMsg());
                }
            }
        }
        return (T) o;
    }
}
