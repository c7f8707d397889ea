/*
 * Sends the stored user name, device ID, login key and PIN key to the server as soon as the
 * service starts, then again every ten seconds. When a reply has result code 0000, it saves the
 * customer number and the operator code and type in AppContext, clears the auditing flag and stops
 * itself. The Handler belongs to the main thread that creates the service, and it runs a Runnable
 * that schedules itself again after each request. onStartCommand and onDestroy both clear that
 * Handler's queue, so a repeated start keeps a single loop and no poll outlives the service.
 */
package com.bramelin.mobile.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.dornenex.mobile.Entity.ReturnEntity;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.LefuLogger;
import com.bramelin.okhttp.OkHttpUtils;
import com.bramelin.okhttp.callback.GenericsCallback2;

/**
 * 定时获取用户信息，成功后保存并停止服务
 */
public class BindCustomerService extends Service {


    final Handler mHandler = new Handler();


    @Override
    public void onCreate() {
        LefuLogger.info("ExampleService-onCreate");
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        LefuLogger.info("ExampleService-onStart");
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LefuLogger.info("ExampleService-onStartCommand");

        // 每隔10秒执行一次
        mHandler.removeCallbacksAndMessages(null);
        // Because the queue was just cleared, a repeated start restarts the cycle instead of
        // adding a second one, and the first request goes out at once.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                LefuLogger.info((AppContext.getLoginKey() != null ? "set" : "missing")+"====loginkey");
                LefuLogger.info((AppContext.getnfcPK() != null ? "set" : "missing")+"====pinkey");
                getUserInfo(AppContext.getUserName(), AppContext.getDevUniqueID(), AppContext.getLoginKey(), AppContext.getnfcPK(), getUserInfoCall);
                // The next run is scheduled before the reply arrives, so requests go out every 10
                // s even while an earlier one is still pending. The loop ends only through
                // stopSelf and the cleanup in onDestroy.
                mHandler.postDelayed(this, 10*1000);
            }

        });

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        LefuLogger.info("ExampleService-onBind");
        return null;
    }

    @Override
    public void onDestroy() {
        LefuLogger.info("ExampleService-onDestroy");
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
    }


    /**
     * Sends the four values as form parameters and returns at once, and the reply reaches callback
     * asynchronously.
     */
    public void getUserInfo(String phone, String mac, String loginKey, String pinKey, GenericsCallback2<ReturnEntity> callback) {
        OkHttpUtils
                .post()
                .url("https://v.mobilepay.example/mobilelr/userInfoSet")
                .addParams("username", phone)
                .addParams("phoneMAC", mac)
                .addParams("loginKey", loginKey)
                .addParams("pinKey", pinKey)
                .build()
                .execute(callback);
    }

    private GenericsCallback2<ReturnEntity> getUserInfoCall = new GenericsCallback2<ReturnEntity>() {
        @Override
        public void onResponse(ReturnEntity response, int id) {
            // Only result code 0000 counts as success; any other code leaves the loop running, so
            // the next tick tries again.
            if ("0000".equals(response.getResultCode())) {
                AppContext.setCustomerNo(BindCustomerService.this, response.getCn());
                LefuLogger.info("完善个人信息后获取用户信息成功" + response.getCn());
                AppContext.setOperatorCode(BindCustomerService.this, response.getOc());
                AppContext.setOperatorType(BindCustomerService.this, response.getOt());
                AppContext.isAuditing = false;
                // Stopping the service triggers onDestroy, which removes the poll already queued.
                stopSelf();
            }
        }

    };

}
