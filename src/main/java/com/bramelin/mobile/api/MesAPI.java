/*
 * Declares Retrofit endpoints for device binding and renaming, product type, cities, news articles
 * and sharing, user info, agent phone, provinces and debit cards. Each method returns an RxJava
 * Observable, and arguments are sent as query parameters even on POST. getArticleInfo yields a raw
 * String, so the Retrofit instance must have a converter able to produce String bodies.
 * loadUserInfo sends its userNo argument under the loginKey query name.
 */
package com.bramelin.mobile.api;

import com.bramelin.okhttp.responseBean.ArticleListBean;
import com.bramelin.okhttp.responseBean.ArticleShareInfoBean;
import com.bramelin.okhttp.responseBean.BaseResponseBean;
import com.bramelin.okhttp.responseBean.City;
import com.bramelin.okhttp.responseBean.DeviceBindBean;
import com.bramelin.okhttp.responseBean.DeviceInfoListBean;
import com.bramelin.okhttp.responseBean.JSONEntity;
import com.bramelin.okhttp.responseBean.ProductTypeBean;
import com.bramelin.okhttp.responseBean.UserInfoBean;
import com.lansavex.bramelin.mobile.addsection.DebitChange.MyDebitCardRes;
import com.lansavex.bramelin.mobile.addsection.DebitChange.ProviceRes;

import java.util.Map;

import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import rx.Observable;

/**
 * findDeviceInfo calls the same path with the same response type as in CustomerAppAPI.
 * updateDevice sends two device identifiers: uuid as phoneMAC and uuidNew as uuid.
 */
public interface MesAPI
{
    // 获取设备信息
    @POST("pos/getshopposinfonew")
    Observable<DeviceInfoListBean> findDeviceInfo(@Query("loginKey") String loginKey,
                                                  @Query("customerNo") String customerNo);

    // 绑定设备
    @POST("machineBind/bindding")
    Observable<DeviceBindBean> bindDevice(@Query("loginKey") String loginKey,
                                          @Query("phoneMAC") String uuid,
                                          @Query("sn") String sn,
                                          @Query("merchantCode") String merchantCode);

    // 更新设备UUID和名称
    @POST("machineBind/updateUUidAndName")
    Observable<BaseResponseBean> updateDevice(@Query("loginKey") String loginKey,
                                              @Query("phoneMAC") String uuid,
                                              @Query("sn") String sn,
                                              @Query("customerNo") String customerNo,
                                              @Query("uuid") String uuidNew,
                                              @Query("posName") String posName,
                                              @Query("appType") String appType);

    /**
     * Only loginKey and customerNo are sent; the reply is a ProductTypeBean.
     */
    @POST("user/getProductType")
    Observable<ProductTypeBean> getProductType(@Query("loginKey") String loginKey,
                                               @Query("customerNo") String customerNo);

    // 通过省份code查询所有市
    @POST("checkCity/findCitysByCode")
    Observable<City> findCitysByCode(@Query("loginKey") String loginKey,
                                     @Query("customerNo") String customerNo,
                                     @Query("provinceCode") String provinceCode);

    // 获取新闻列表
    @POST("article/articleList")
    Observable<ArticleListBean> getArticleList(@Query("loginKey") String loginKey,
                                               @Query("customerNo") String customerNo,
                                               @Query("page") String page,
                                               @Query("size") String size);

    // 获取文章内容
    @GET("article/articleInfo")
    Observable<String> getArticleInfo(@Query("loginKey") String loginKey,
                                      @Query("customerNo") String customerNo,
                                      @Query("id") String articleId);

    // 获取新闻分享需要的信息，如标题、内容、url
    @POST("article/articleShareInfo")
    Observable<ArticleShareInfoBean> getArticleShareInfo(@Query("loginKey") String loginKey,
                                                         @Query("customerNo") String customerNo,
                                                         @Query("id") String articleId);

    // 加载用户信息
    @POST("register/loadUserInfo")
    Observable<JSONEntity<UserInfoBean>> loadUserInfo(@Query("loginKey") String userNo,
                                                      @Query("customerNo") String customerNo);

    /**
     * deviceId goes out as phoneMAC and customerCode as customerNo, and the reply is a JSONEntity
     * of string pairs.
     */
    @GET("machineBind/getCustomerAgentPhoneNo")
    Observable<JSONEntity<Map<String, String>>> getAgentPhone(@Query("loginKey") String loginKey,
                                                              @Query("phoneMAC") String deviceId,
                                                              @Query("customerNo") String customerCode);

    // 查询所有省
    @GET("debitCard/getDistrict")
    Observable<ProviceRes> reqProvince();

    /**
     * Unlike most calls here, this sends only customerNo with no loginKey, and reqProvince sends
     * no parameters at all.
     */
    @GET("debitCard/getMyDebitCard")
    Observable<MyDebitCardRes> getMyDebits(@Query("customerNo") String customerNo);
}
