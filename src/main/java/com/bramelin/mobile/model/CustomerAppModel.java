/*
 * Wraps the customer-facing server calls and the local area list for one screen or presenter. Most
 * methods fire an asynchronous request and return at once: OkHttpUtils requests report to a
 * GenericsCallback2, and Rx observables from AppContext.getCustomerAppAPI() run on the io
 * scheduler and deliver to the observer on the Android main thread. setPassword is the one
 * blocking call and returns the parsed reply directly. The CommonManager created in the
 * constructor backs the two area methods until destory clears it, so those methods must be called
 * before destory.
 */
package com.bramelin.mobile.model;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dornenex.mobile.Entity.ReturnEntity;
import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.db.CommonManager;
import com.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.okhttp.OkHttpUtils;
import com.bramelin.okhttp.callback.GenericsCallback2;
import com.bramelin.okhttp.responseBean.City;
import com.bramelin.okhttp.responseBean.DeviceInfoListBean;
import com.bramelin.okhttp.responseBean.JSONEntity;
import com.bramelin.okhttp.responseBean.MyRightsBean;
import com.bramelin.okhttp.retrofit.SimpleObserver;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CustomerAppModel {
    /**
     * Used only by setPassword to turn the raw JSON reply into a JSONEntity.
     */
    Gson mGson = new Gson();
    /**
     * Built from the constructor's Context and set to null by destory, after which getCityByCode
     * and saveAreaList would throw NullPointerException.
     */
    private CommonManager manager = null;

    public CustomerAppModel(Context context) {
        this.manager = new CommonManager(context);
    }

    /**
     * Reads from local storage through CommonManager and makes no network request.
     */
    public List<City.DataBean> getCityByCode(String provinceCode) {
        return manager.showAreaListByCode(provinceCode);
    }

    /**
     * Stores the list through CommonManager, where getCityByCode can later read it back by
     * province code.
     */
    public void saveAreaList(List<City.DataBean> list) {
        manager.addArea(list);
    }

    /**
     * The request runs asynchronously, and the outcome reaches the caller only through callback.
     */
    public void regSendIdencode(String phone, GenericsCallback2<?> callback) {
        OkHttpUtils
                .post()
                .url("https://v.payserver.example/mes/regSendIdencode")//
                .addParams("phone", phone)
                .build()
                .execute(callback);
    }

    public void getpasswordNext(String phone, String yzcode, GenericsCallback2<?> callback) {
        OkHttpUtils.post()
                .url("https://v.payserver.example/mes/getpasswordNext")//
                .addParams("phone", phone)//
                .addParams("yzcode", yzcode)//
                .build()
                .execute(callback);
    }

    /**
     * Blocks until Caller.doPost1 returns the reply string, so it belongs on a background thread,
     * and WSError is passed on to the caller.
     */
    public JSONEntity setPassword(String phone, String password, String customerNo, String customerIdentityNo, String bankCardNo) throws WSError {
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        // Only the Tools.md5 hash of the password is put into the request, not the value the
        // caller passed.
        params.put("password", Tools.md5(password));
        params.put("customerNo", customerNo);
        params.put("customerIdentityNo", customerIdentityNo);
        params.put("bankCardNo", bankCardNo);
        // The login key travels as a separate argument to Caller.doPost1 rather than inside
        // params.
        String json = Caller.doPost1(params, AppContext.getLoginKey(), "https://v.payserver.example/customerapp//setPassword");
        // The TypeToken names the raw JSONEntity, so the nested type argument is not checked at
        // runtime because of erasure.
        JSONEntity<JSONEntity> entity = mGson.fromJson(json, new TypeToken<JSONEntity>() {
        }.getType());
        return entity;
    }

    /**
     * The caller supplies only phone, and the login key, device ID and customer number are read
     * from AppContext when the call is made.
     */
    public void myRights(String phone, SimpleObserver<JSONEntity<MyRightsBean>> observer) {
        Map<String, String> param = new HashMap<>();
        param.put("phone", phone);
        param.put("loginKey", AppContext.getLoginKey());
        param.put("phoneMAC", AppContext.getDevUniqueID());
        param.put("customerCode", AppContext.getCustomerNo());
        // Subscribing on Schedulers.io() keeps the request off the main thread, and observing on
        // mainThread lets the observer update views directly.
        AppContext.getCustomerAppAPI().myPowerNew(param)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    public void checkCreditQualificationStatus(String customerNo, GenericsCallback2<JSONEntity<ReturnEntity>> callback) {
        OkHttpUtils
                .post()
                .url("https://v.payserver.example/customerapp/" + "/userWithinPower/myCreditQualificationStatus")//
                .addParams("customerNo", customerNo)
                .build()
                .execute(callback);
    }

    /**
     * Only drops the CommonManager reference, and requests that are still running keep going.
     */
    public void destory() {
        this.manager = null;
    }

    /**
     * Sends username as a GET query parameter, and the callback decodes the reply as a map of
     * string maps.
     */
    public void getCustomerByUsername(String username, GenericsCallback2<Map<String, Map<String, String>>> callback) {
        OkHttpUtils.get()
                .url("https://v.payserver.example/mes/getCustomerByUsername")//
                .addParams("username", username)//
                .build()
                .execute(callback);
    }

    public void myPowerLevel(String customerNo, String phone, SimpleObserver<JSONEntity<Map<String, String>>> observer) {
        // loginKey and the device ID come from AppContext, so only customerNo and phone vary per
        // call.
        AppContext.getCustomerAppAPI().myPowerLevel(AppContext.getLoginKey(), AppContext.getDevUniqueID(),
                customerNo, phone)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    public void findDeviceInfo(String customerNo, Observer<DeviceInfoListBean> observer) {
        A.e("请求下挂机具＝＝＝＝＝＝＝＝＝＝＝＝＝＝啦啦啦啦");
        // Same request shape as MobileExtraserverModel.findDeviceInfo, but this one goes through
        // the customer app API instead of the mes API.
        AppContext.getCustomerAppAPI().findDeviceInfo(AppContext.getLoginKey(), customerNo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }
}
