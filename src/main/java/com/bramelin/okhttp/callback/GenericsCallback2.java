/*
 * Callback that parses a response body into the T fixed by a subclass and turns every error into a
 * user-facing action instead of an exception. parseNetworkResponse reads the body and calls
 * transform. transform closes the progress dialog, checks the raw text for a login timeout, parses
 * with Gson and validates JSONEntity fields, throwing WSError codes. parseNetworkResponse maps
 * those codes to a notice, or to logout and the login screen, and then returns null. onError
 * cancels the call, closes the dialog and shows a network notice.
 */
package com.bramelin.okhttp.callback;

import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.AppLog;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.bramelin.mobile.ui.UILogin;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.okhttp.responseBean.JSONEntity;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class GenericsCallback2<T> extends Callback<T> {
    Gson mGson = new Gson();

    @Override
    public T parseNetworkResponse(Response response, int id) throws IOException {
        T obj = null;
        // A missing response or body returns null with no notice.
        if (response != null && response.body() != null) {
            // string() consumes the body, so it cannot be read a second time.
            String strResponse = response.body().string();
            AppLog.info("--------------------- GenericsCallback2 response:" + strResponse);
            try {
                obj = transform(strResponse);
            } catch (WSError e) {
                // Errors stop here and the caller gets null. SERVER_ERR and JSON_PARSE_ERROR show a
                // generic server message, and LOGIC_ERROR shows the server's own text.
                switch (e.getErrCode()) {
                    case A.SERVER_ERR:
                    case A.JSON_PARSE_ERROR:
                        Tools.showNotify(AppContext.appContext, "服务器异常，请联系客服人员");
                        break;
                    // FLAG_ACTIVITY_NEW_TASK lets the login screen start from a context that is
                    // not an Activity.
                    case A.LOGIN_TIMEOUT:
                        AppContext.logout(AppContext.appContext);
                        AppContext.appContext.startActivity(new Intent(AppContext.appContext, UILogin.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        break;
                    case A.LOGIC_ERROR:
                        Tools.showNotify(AppContext.appContext, e.getMessage());
                        break;
                    // Other codes are dropped silently, and the caller still receives null.
                    default:
                        break;
                }

            }
        }
        return obj;
    }

    public T transform(String response) throws WSError {
        AppLog.error("请求返回：" + response);
        // Closing the dialog first means it closes on success and on every failure path below.
        Tools.closeDialog();
        // This raw-text check catches a login timeout even when T is not a JSONEntity. Any other
        // errCode falls through to Gson. A body that is not a JSON object becomes
        // JSON_PARSE_ERROR.
        if (response.contains("errCode")) {
            try {
                JSONObject o = new JSONObject(response);
                if (AppContext.appContext != null && TextUtils.equals(o.optString("errCode"), "23")
                        || TextUtils.equals(o.optString("errCode"), "E0")) {
                    throw new WSError(A.LOGIN_TIMEOUT, o.optString("errMsg"));
                }
            } catch (WSError e) {
                throw e;
            } catch (Exception e) {
                throw new WSError(A.JSON_PARSE_ERROR, e.getMessage());
            }
        }
        T bean = null;
        try {
            // Needs a subclass that fixes T, e.g. new GenericsCallback2<LoginBean>(){}; otherwise
            // the cast fails and becomes JSON_PARSE_ERROR.
            Type clazz = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
            bean = mGson.fromJson(response, clazz);
        } catch (Exception e) {
            AppLog.error("parse data error" + e);
            throw new WSError(A.JSON_PARSE_ERROR, e.getMessage());
        }

        if (bean instanceof JSONEntity) {
            JSONEntity entity = (JSONEntity) bean;
            String errCode = entity.getErrCode();
            String errMsg = entity.getErrMsg();
            // For example, errCode "E0" gives LOGIN_TIMEOUT, and an errMsg with an empty errCode
            // gives SERVER_ERR.
            if (!TextUtils.isEmpty(errCode) || !TextUtils.isEmpty(errMsg)) {
                if (AppContext.appContext != null && TextUtils.equals(errCode, "23") || TextUtils.equals(errCode, "E0")) {
                    // 跳转到登陆界面
                    throw new WSError(A.LOGIN_TIMEOUT, errMsg);
                }
                throw new WSError(A.SERVER_ERR, errMsg);
            }

            // An empty or missing returnCode passes here, unlike in JSONSerializator. Only a
            // non-empty code other than "0000", e.g. "1001", throws LOGIC_ERROR with returnMsg.
            if (!TextUtils.isEmpty(entity.getReturnCode()) && !"0000".equals(entity.getReturnCode())) {
                throw new WSError(A.LOGIC_ERROR, entity.getReturnMsg());
            }

            // The same rule applies to code and msg, so a reply may use either pair and pass when
            // the other is empty.
            if (!TextUtils.isEmpty(entity.getCode()) && !"0000".equals(entity.getCode())) {
                throw new WSError(A.LOGIC_ERROR, entity.getMsg());
            }
        }

        return bean;
    }

    @Override
    public void onError(Call call, Exception e, int id) {
        AppLog.error("服务器返回出错" + e);
        // The call is cancelled only if it is not already cancelled.
        if (call != null && !call.isCanceled()) {
            call.cancel();
        }
        Tools.closeDialog();
        Tools.showNotify(AppContext.appContext, "网络请求错误，请稍候重试");
    }

    @Override
    public void onResponse(T response, int id) {
        AppLog.info(response.toString());
    }

}
