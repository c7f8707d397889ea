/*
 * Declares Retrofit endpoints for account data, rights, balances, orders, devices, sign-in status,
 * message-center unregistering and settlement info. Each method returns an RxJava Observable that
 * performs the request when subscribed. All arguments travel as query parameters, including on
 * POST calls, and every call except myPowerNew names loginKey and customerNo or a similar
 * identifier explicitly.
 */
package com.bramelin.mobile.api;

import com.bramelin.okhttp.responseBean.CheckCustomerBean;
import com.bramelin.okhttp.responseBean.DeviceInfoListBean;
import com.bramelin.okhttp.responseBean.JSONEntity;
import com.bramelin.okhttp.responseBean.MinePageDataBean;
import com.bramelin.okhttp.responseBean.MsgCenterBaseResponseBean;
import com.bramelin.okhttp.responseBean.MyRightsBean;
import com.bramelin.okhttp.responseBean.SettleAccountInfoBean;
import com.bramelin.okhttp.responseBean.SignBean;
import com.bramelin.okhttp.responseBean.TodayOrderTotalBean;
import com.bramelin.okhttp.responseBean.TradeBean;

import java.util.Map;

import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

import rx.Observable;

/**
 * Retrofit builds the implementation at runtime, so each relative path resolves against the base
 * URL of the Retrofit instance that creates it.
 */
public interface CustomerAppAPI
{
    // 我的页面数据获取
    @GET("user/getAccountInfo")
    Observable<MinePageDataBean> loadData(@Query("loginKey") String loginKey,
                                          @Query("customerNo") String customerNo,
                                          @Query("phone") String phone);

    /**
     * Each map entry becomes a query parameter, so the caller must supply every key the endpoint
     * needs; the reply is wrapped in JSONEntity.
     */
    @POST("userWithinPower/myPowerNew")
    Observable<JSONEntity<MyRightsBean>> myPowerNew(@QueryMap Map<String, String> params);

    // 查询现金账户余额
    @POST("zztx/selAccountState")
    Observable<CheckCustomerBean> checkCashAmount(@Query("loginKey") String loginKey,
                                                  @Query("customerNo") String customerNo);

    // 获取当天订单信息
    @GET("order/getTodayOrderTotal")
    Observable<TodayOrderTotalBean> getTodayOrderTotal(@Query("loginKey") String loginKey,
                                                       @Query("customerNo") String customerNo,
                                                       @Query("productType") String productType);

    // 获取交易明细
    @POST("order/getYearOrderInfo")
    Observable<TradeBean> getTradeDetail(@Query("loginKey") String loginKey,
                                         @Query("customerNo") String customerNo,
                                         @Query("orderType") String orderType,
                                         @Query("orderNo") String orderNo);

    // 获取设备管理列表
    @POST("pos/getshopposinfonew")
    Observable<DeviceInfoListBean> findDeviceInfo(@Query("loginKey") String loginKey,
                                                  @Query("customerNo") String customerNo);

    // 检查是否已签到
    @POST("user/isSign")
    Observable<SignBean> checkSign(@Query("loginKey") String loginKey,
                                   @Query("customerNo") String customerNo);

    // 取消消息中心注册
    @GET("mc/unregister")
    Observable<MsgCenterBaseResponseBean> unBindMsgCenterJpush(@Query("loginKey") String loginKey,
                                                               @Query("customerNo") String customerNo,
                                                               @Query("user_no") String userNo,
                                                               @Query("app") String appId,
                                                               @Query("push_id") String registrationId);

    // 查询结算账户信息
    @POST("settle/settleAccountInfo")
    Observable<SettleAccountInfoBean> getSettleAccountInfo(@Query("loginKey") String loginKey,
                                                           @Query("customerNo") String customerNo,
                                                           @Query("productType") String productType);

    /**
     * The Java parameter names differ from the query keys: deviceId is sent as phoneMAC and
     * userPhone as phone. The reply is a JSONEntity holding a plain string-to-string map.
     */
    @GET("user/myPowerLevel")
    Observable<JSONEntity<Map<String, String>>> myPowerLevel(@Query("loginKey") String loginKey,
                                                             @Query("phoneMAC") String deviceId,
                                                             @Query("customerCode") String customerCode,
                                                             @Query("phone") String userPhone);
}
