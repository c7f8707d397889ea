/*
 * Turns response text into an object of the requested class with Gson. If the text contains
 * "errCode", it is treated as a server error instead: code "23" (with an app context) or "E0" logs
 * the user out and opens the login screen. The error branch and any Gson failure both return null
 * rather than throwing.
 */
package com.lansavex.bramelin.okhttp;

import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.ui.UILogin;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.okhttp.callback.IGenericsSerializator;

import org.json.JSONObject;

public class JsonGenericsSerializator implements IGenericsSerializator
{
    Gson mGson = new Gson();

    @Override
    public <T> T transform(String response, Class<T> classOfT)
    {
         MeA.i("Json-response--返回值--" + response);
        Object o = null;
        // This is a substring test, so any body containing that word takes the error branch.
        if (response.trim().contains("errCode")) {
            try{
            JSONObject jsonObject = new JSONObject(response);
                String code = jsonObject.optString("errCode");
                String msg = jsonObject.optString("errMsg");
                if ((AppContext.appContext != null && TextUtils.equals(code, "23")) || TextUtils.equals(code, "E0")) {
                    AppContext.logout(AppContext.appContext);
                    AppContext.appContext.startActivity(new Intent(AppContext.appContext,
                            UILogin.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }

            } catch (Exception e) {
                MeA.e("response E0 or 23 relogin"+e);

            }
        } else {
            try
            {
                o = mGson.fromJson(response, classOfT);
                MeA.i( "parse bean data" + o);
            } catch (Exception e)
            {
                MeA.e("parse data error"+e);
            }
        }
        return (T) o;
    }

}
