/*
 * Sends the login request and the request that sets up user information after login, and reports
 * each reply asynchronously to a GenericsCallback2. Login reads the app's version name from the
 * package manager through the stored Context and sends it with fixed app name and platform values.
 */
package com.bramelin.mobile.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dornenex.mobile.Entity.ReturnEntity;
import com.bramelin.okhttp.OkHttpUtils;
import com.bramelin.okhttp.callback.GenericsCallback2;
import com.bramelin.okhttp.responseBean.LoginBean;

public class MobilelrModel {
    /**
     * Needed only to read the package name and version during login.
     */
    private Context mContext;

    public MobilelrModel(Context _context) {
        this.mContext = _context;
    }

    /**
     * 登陆接口
     *
     * @param username     用户名
     * @param pwd          密码
     * @param phoneMac     手机唯一标识
     * @param customerNo   商户号
     * @param loginCallBak
     */
    public void login(String username, String pwd, String phoneMac, String customerNo, GenericsCallback2<LoginBean> loginCallBak) {
        // The placeholder "noCustomerNo" is turned into an empty string, so the server receives an
        // empty customerNo instead.
        if ("noCustomerNo".equals(customerNo))
            customerNo = "";
        // If the package lookup fails, version stays empty and login still goes ahead.
        String version = "";
        PackageManager manager = mContext.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(mContext.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The password is sent exactly as the caller passes it, and appName and phoneType are
        // fixed values.
        OkHttpUtils
                .post()
                .url("https://v.payserver.example/mobilelr/login.json")
                .addParams("username", username)
                .addParams("password", pwd)
                .addParams("phoneMAC", phoneMac)
                .addParams("customerNo", customerNo)
                .addParams("appName", "ishua")
                .addParams("phoneType", "ANDROID")
                .addParams("version", version)
                .build().execute(loginCallBak);
    }
    /**
     * 初始化用户信息
     */
    public void getUserInfo(String username,String phoneMAC,String loginKey,String pinKey,GenericsCallback2<ReturnEntity> callback) {
        // Sends the login key and pinKey from the caller rather than from any stored state.
        OkHttpUtils
                .post()
                .url("https://v.payserver.example/mobilelr/userInfoSet")
                .addParams("username", username)
                .addParams("phoneMAC", phoneMAC)
                .addParams("loginKey", loginKey)
                .addParams("pinKey", pinKey)
                .build().execute(callback);
    }
}
