/*
 * Parses an HTTP body into T and turns failures into app reactions. parseNetworkResponse hands the
 * body to transform. transform checks for a login timeout, parses with Gson, and for JSONEntity
 * results checks errCode/errMsg and then returnCode, throwing a WSError for each kind of failure.
 * parseNetworkResponse catches that error and returns null. onError covers transport failures.
 */
package com.lansavex.bramelin.okhttp.callback;

import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.ui.UILogin;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.okhttp.responseBean.JSONEntity;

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
        Object o = null;
        // With no response or no body, transform is never called and null is returned.
        if (response != null && response.body() != null) {
            String body = response.body().string();
            try {
                o = transform(body);
            } catch (WSError error) {
                // LOGIN_TIMEOUT logs out and opens login; JSON_PARSE_ERROR and SERVER_ERR show a
                // generic server notice. LOGIC_ERROR shows the server's returnMsg, and any other code
                // does nothing.
                switch (error.getErrCode()) {
                    case MeA.LOGIN_TIMEOUT:
                        AppContext.logout(AppContext.appContext);
                        AppContext.appContext.startActivity(new Intent(AppContext.appContext,
                                UILogin.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

                        break;
                    case MeA.JSON_PARSE_ERROR:
                    case MeA.SERVER_ERR:
                        MeTools.showNotify(AppContext.appContext, "服务器异常，请联系客服人员");
                        break;

                    case MeA.LOGIC_ERROR:
                        MeTools.showNotify(AppContext.appContext, error.getMessage());
                        break;
                }
            }
        }
        return (T) o;
    }

    /**
     * Does nothing here; a subclass overrides it to use the parsed value.
     */
    @Override
    public void onResponse(T response, int id) {

    }

    public T transform(String response) throws WSError {
        MeA.e("请求返回：" + response);
        // Runs before any parsing, so the dialog is closed on success and on every error path.
        MeTools.closeDialog();
        // Examples: {"errCode":"E0"} throws LOGIN_TIMEOUT here. {"errCode":"500","errMsg":"busy"}
        // passes this check and, if T is a JSONEntity, becomes SERVER_ERR "busy". A body that
        // contains errCode but is not a JSON object makes the JSONObject constructor throw, and
        // this becomes JSON_PARSE_ERROR.
        if (response.contains("errCode")) {
            try {
                JSONObject jsonObject = new JSONObject(response);

                if ((AppContext.appContext != null && TextUtils.equals(jsonObject.optString("errCode"), "23")) ||
                        TextUtils.equals(jsonObject.optString("errCode"), "E0")) {

                    throw new WSError(MeA.LOGIN_TIMEOUT, jsonObject.optString("errMsg"));

                }
            } catch (WSError e) {
                // Rethrown as is; without this, the general catch below would rewrap the login
                // timeout as JSON_PARSE_ERROR.
                throw e;
            } catch (Exception e) {

                throw new WSError(MeA.JSON_PARSE_ERROR, e.getMessage());

            }

        }
        Object o = null;
        try {
            // Same rule as GenericsCallback: needs a subclass with a concrete type argument, or
            // this throws JSON_PARSE_ERROR.
            Type clazz = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
            o = mGson.fromJson(response, clazz);
        } catch (Exception e) {
            MeA.e("parse data error" + e);
            throw new WSError(MeA.JSON_PARSE_ERROR, e.getMessage());
        }
        T obj = (T) o;
        // A parsed type that is not a JSONEntity skips the code checks and is returned as parsed.
        // For {"returnCode":"0001","returnMsg":"no"}, a JSONEntity gets LOGIC_ERROR "no".
        if (obj instanceof JSONEntity) {
            JSONEntity jsonObject = (JSONEntity) obj;
            String code = jsonObject.getErrCode();
            String msg = jsonObject.getErrMsg();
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

    @Override
    public void onError(Call call, Exception e, int id) {
        // Cancels the call unless it is already cancelled, then closes the dialog and shows the
        // no-network notice for any exception received here.
        if (call != null && !call.isCanceled()) {
            call.cancel();
        }

        MeTools.closeDialog();
        MeTools.showNotify(AppContext.appContext, "无网络连接，请稍候重试");



    }


}
