/*
 * Gathers the server requests behind registration, profile completion, bank cards, devices,
 * articles, trades, settlement and withdrawals, with one method per request. Each method builds
 * its request, starts it and returns at once. Results arrive either through a GenericsCallback2
 * for OkHttpUtils requests, or through an Rx Observer subscribed on Schedulers.io() and observed
 * on the Android main thread for calls from AppContext's API objects. Session values such as the
 * login key, customer number and device ID are read from AppContext at call time rather than
 * stored here, so a call made before they are set sends whatever AppContext holds then. Only the
 * Context constructor creates the CommonManager used for the local area list.
 */
package com.bramelin.mobile.model;

import android.content.Context;

import com.dornenex.mobile.Entity.BankInfoBean;
import com.dornenex.mobile.Entity.BankInfoEntity;
import com.dornenex.mobile.Entity.BankName;
import com.dornenex.mobile.Entity.ReturnEntity;
import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.base.BaseModel;
import com.bramelin.mobile.db.CommonManager;
import com.bramelin.okhttp.OkHttpUtils;
import com.bramelin.okhttp.callback.GenericsCallback2;
import com.bramelin.okhttp.responseBean.ArticleListBean;
import com.bramelin.okhttp.responseBean.ArticleShareInfoBean;
import com.bramelin.okhttp.responseBean.BaseResponseBean;
import com.bramelin.okhttp.responseBean.CashHistoryBean;
import com.bramelin.okhttp.responseBean.CheckCustomerBean;
import com.bramelin.okhttp.responseBean.City;
import com.bramelin.okhttp.responseBean.DeviceBindBean;
import com.bramelin.okhttp.responseBean.DeviceInfoListBean;
import com.bramelin.okhttp.responseBean.JSONEntity;
import com.bramelin.okhttp.responseBean.MinePageDataBean;
import com.bramelin.okhttp.responseBean.MsgCenterBaseResponseBean;
import com.bramelin.okhttp.responseBean.MySettleCardBackBean;
import com.bramelin.okhttp.responseBean.ProductTypeBean;
import com.bramelin.okhttp.responseBean.SettleAccountInfoBean;
import com.bramelin.okhttp.responseBean.SignBean;
import com.bramelin.okhttp.responseBean.TodayOrderTotalBean;
import com.bramelin.okhttp.responseBean.TradeBean;
import com.bramelin.okhttp.responseBean.TradeManagerBean;
import com.bramelin.okhttp.responseBean.UserInfoBean;
import com.lansavex.bramelin.mobile.addsection.DebitChange.MyDebitCardRes;
import com.lansavex.bramelin.mobile.addsection.DebitChange.ProviceRes;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MobileExtraserverModel extends BaseModel {
    /**
     * Set only by the Context constructor, so it stays null for instances built with the
     * no-argument constructor.
     */
    private CommonManager manager = null;

    /**
     * Use this constructor when the area methods are needed, because it creates the backing
     * CommonManager.
     */
    public MobileExtraserverModel(Context context) {
        super();
        this.manager = new CommonManager(context);
    }

    /**
     * Leaves manager null, so instances built this way must only use the network methods.
     */
    public MobileExtraserverModel() {
        super();
    }

    //查询下面的城市列表
    public List<City.DataBean> getCityByCode(String provinceCode) {
        // Reads local storage and makes no request, and throws NullPointerException when manager
        // was never set.
        return manager.showAreaListByCode(provinceCode);
    }

    //保存所有的城市列表
    public void saveAreaList(List<City.DataBean> list) {
        // Has the same precondition as getCityByCode: the instance must have been built with a
        // Context.
        manager.addArea(list);
    }

    //注册获取验证码okhttp
    public void regSendIdencode(String phone, GenericsCallback2<JSONEntity<Object>> callback) {
        // The request runs asynchronously, and success or failure reaches the caller through
        // callback.
        OkHttpUtils
                .post()
                .url("https://v.payserver.example/mes/register/regSendIdencode")//
                .addParams("phone", phone)//
                .build()
                .execute(callback);
    }

    //注册okhttp
    public void registe(String phone, String passWord, String yzcode, GenericsCallback2<JSONEntity<Object>> callback) {
        // Sends the phone, password and verification code in one POST, and the caller learns the
        // outcome from callback.
        OkHttpUtils
                .post()
                .url("https://v.payserver.example/mes/register/saveUser")//
                .addParams("phone", phone)//
                .addParams("passWord", passWord)//
                .addParams("yzcode", yzcode)//
                .build()
                .execute(callback);
    }

    //设置个人的信息
    public void perfectInformation(String shopName, String idNo, String accountName, String idcardAddress, String province,
                                   String city, String cityCode, String branchesBank, String cnapsNo, String bankcardNo, String typeNo, String bankCode,
                                   String filename1, File file1, String filename2, File file2, String filename3, File file3, GenericsCallback2<JSONEntity<Object>> callback) {
        // Adding files makes this a multipart POST that carries the twelve text fields, the login
        // key from AppContext and three images; note that the bankcardNo argument is sent under
        // the key bankCardNo.
        OkHttpUtils
                .post()
                .url("https://v.payserver.example/customerapp/register/completeCustomerInfo")//
                .addParams("loginKey", AppContext.getLoginKey())//
                .addParams("shopName", shopName)//商铺名称
                .addParams("idNo", idNo)//身份证号码
                .addParams("accountName", accountName)//开户名

                .addParams("idcardAddress", idcardAddress)//身份证地址
                .addParams("province", province)//省
                .addParams("city", city)//城市

                .addParams("cityCode", cityCode)//地址代码
                .addParams("branchesBank", branchesBank)//支行
                .addParams("cnapsNo", cnapsNo)//代号

                .addParams("bankCardNo", bankcardNo)//银行卡号
                .addParams("typeNo", typeNo)//类型编号
                .addParams("bankCode", bankCode)//银行代码

                .addFile("cardImage1", filename1, file1)//图片
                .addFile("cardImage2", filename2, file2)//图片
                .addFile("cardImage3", filename3, file3)//图片
                .build()
                .execute(callback);
    }

    //验证身份证是否存在
    public void checkIdCard(String value, GenericsCallback2<JSONEntity<Object>> callback) {
        // checkIdCard, checkBankCard and checkArea share one endpoint and differ only in which
        // single field (idNo, bankCardNo or cityCode) they send with the login key.
        OkHttpUtils
                .post()
                .url("https://v.payserver.example/customerapp/register/checkUserInfo")//
                .addParams("loginKey", AppContext.getLoginKey())//
                .addParams("idNo", value)//
                .build()
                .execute(callback);
    }

    public void reqProvince(Observer<ProviceRes> observer) {
        // Sends no session values and goes through the getMeForMesAPI() service, not the mes or
        // customer app API.
        AppContext.getMeForMesAPI().reqProvince()//
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    //检查银行卡号是否存在
    public void checkBankCard(String value, GenericsCallback2<JSONEntity<Object>> callback) {
        // Same endpoint as checkIdCard, but the value is sent as bankCardNo.
        OkHttpUtils
                .post()
                .url("https://v.payserver.example/customerapp/register/checkUserInfo")//
                .addParams("loginKey", AppContext.getLoginKey())//
                .addParams("bankCardNo", value)//
                .build()
                .execute(callback);
    }

    //检查地址是否存在
    public void checkArea(String value, GenericsCallback2<JSONEntity<Object>> callback) {
        // Same endpoint as checkIdCard, but the value is sent as cityCode.
        OkHttpUtils
                .post()
                .url("https://v.payserver.example/customerapp/register/checkUserInfo")//
                .addParams("loginKey", AppContext.getLoginKey())//
                .addParams("cityCode", value)//
                .build()
                .execute(callback);
    }

    //获取银行卡列表
    public void getBankList(GenericsCallback2<JSONEntity<ArrayList<BankName>>> callback) {
        // A POST with no parameters, whose reply is decoded as a list of BankName.
        OkHttpUtils
                .post()
                .url("https://v.payserver.example/mes/bankcard/bankList")//
                .build()
                .execute(callback);
    }

    public void getBranch(String bankName, String bankCode, String areaCode, GenericsCallback2<ReturnEntity<ArrayList<BankName>>> callback) {
        // Sends the bank name, bank code and area code together, and the reply is typed as a
        // ReturnEntity rather than a JSONEntity.
        OkHttpUtils
                .post()
                .url("https://v.payserver.example/customerapp/bankcard/bankAutoComplete")//
                .addParams("bankName", bankName)//
                .addParams("bankCode", bankCode)//
                .addParams("areaCode", areaCode)//
                .build()
                .execute(callback);
    }

    public void getBankCardInfo(String businessType, String bankCardNo, GenericsCallback2<BankInfoEntity<BankInfoBean>> callback) {
        // Sends no login key, only the business type and card number.
        OkHttpUtils
                .post()
                .url("https://v.payserver.example/customerapp/bankcard/bankCardInfoforAndroid")//
                .addParams("businessType", businessType)//
                .addParams("bankCardNo", bankCardNo)//
                .build()
                .execute(callback);
    }

    //绑定机具
    public void bindDevice(String sn, String code, Observer<DeviceBindBean> observer) {
        // The login key and device ID come from AppContext, and the caller supplies the device sn
        // and code.
        AppContext.getMesAPI().bindDevice(AppContext.getLoginKey(), AppContext.getDevUniqueID(), sn, code)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    //更新机具
    public void updateDevice(String sn, String code, String uuid, String posName, Observer<BaseResponseBean> observer) {
        // The platform field is always the fixed string "ANDROID", whatever the caller passes.
        AppContext.getMesAPI().updateDevice(AppContext.getLoginKey(), AppContext.getDevUniqueID(), sn, code, uuid, posName, "ANDROID")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    //根据商户号获取代理电话
    public void getAgentPhone(String customerNo, Observer<JSONEntity<Map<String, String>>> observer) {
        // Looks up data for the given customerNo, not the customer number stored in AppContext.
        AppContext.getMesAPI().getAgentPhone(AppContext.getLoginKey(), AppContext.getDevUniqueID(), customerNo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * 解绑消息推送
     *
     * @param appName
     * @param observer
     */
    public void unBindMsgCenterJpush(String appName, Observer<MsgCenterBaseResponseBean> observer) {
        // AppContext.getCustomerNo() fills two argument positions, and the push registration ID is
        // read from AppContext when the call is made.
        AppContext.getCustomerAppAPI().unBindMsgCenterJpush(AppContext.getLoginKey(), AppContext.getCustomerNo(),
                AppContext.getCustomerNo(), appName, AppContext.getJpushRegistionId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * 上传头像图片
     *
     * @param headImg
     * @param callback
     */
    public void upLoadHeadImage(File headImg, GenericsCallback2<JSONEntity<Object>> callback) {
        // A multipart POST: the phone field is filled from AppContext.getUserName(), and the image
        // part always has the same file name, whatever headImg is called.
        OkHttpUtils
                .post()
                .url("https://v.payserver.example/mes/user/uploadHeadImg")//
                .addParams("loginKey", AppContext.getLoginKey())//
                .addParams("customerNo", AppContext.getCustomerNo())//
                .addParams("phone", AppContext.getUserName())//
                .addFile("headImg", "headeImg", headImg)//
                .build()
                .execute(callback);
    }

    /**
     * 获取我的中心的数据
     *
     * @param callback
     */
    public void loadData(GenericsCallback2<MinePageDataBean> callback) {
        A.e("--customer--" + AppContext.getCustomerNo()
                + "--phone--" + AppContext.getPhone());
        // The session values are joined into the URL query string by hand, so phoneNo carries
        // AppContext.getUserName() and no extra parameters are added through the builder.
        OkHttpUtils
                .get()
                .url("https://v.payserver.example/customerapp/user/getAccountInfo" + "?" + "loginKey="
                        + AppContext.getLoginKey() + "&customerNo=" + AppContext.getCustomerNo() + "&phoneNo=" +
                        AppContext.getUserName())//
                .build()
                .execute(callback);
    }

    /**
     * 获取文章列表
     *
     * @param page
     * @param size
     * @param observer
     */
    public void getArticleList(String page, String size, Observer<ArticleListBean> observer) {
        // page and size are passed on as strings, so the caller is responsible for formatting
        // them.
        AppContext.getMesAPI().getArticleList(AppContext.getLoginKey(),
                AppContext.getCustomerNo(), page, size)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * 获取文章详情
     *
     * @param id
     * @param observer
     */
    public void getArticleInfo(String id, Observer<String> observer) {
        // The observer receives the reply as a plain String, and this method does no bean mapping.
        AppContext.getMesAPI().getArticleInfo(AppContext.getLoginKey(),
                AppContext.getCustomerNo(), id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * 今日交易汇总
     */
    public void getTodayOrderTotal(String productType, Observer<TodayOrderTotalBean> observer, String customer) {
        // Uses the customer argument instead of AppContext.getCustomerNo(); note that the observer
        // comes before customer in the parameter list.
        AppContext.getCustomerAppAPI().getTodayOrderTotal(AppContext.getLoginKey(), customer, productType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    public void getArticleShareInfo(String id, Observer<ArticleShareInfoBean> observer) {
        // Same session parameters as getArticleInfo, but the reply is mapped to
        // ArticleShareInfoBean.
        AppContext.getMesAPI().getArticleShareInfo(AppContext.getLoginKey(),
                AppContext.getCustomerNo(), id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    public void getProductType(Observer<ProductTypeBean> observer, String customer) {
        // Like getTodayOrderTotal, it takes the customer number from the caller rather than from
        // AppContext.
        AppContext.getMesAPI().getProductType(AppContext.getLoginKey(), customer)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    public void getSettleAccountInfo(String productType, Observer<SettleAccountInfoBean> observer) {
        // The customer number comes from AppContext, so only productType varies per call.
        AppContext.getCustomerAppAPI().getSettleAccountInfo(
                AppContext.getLoginKey(), AppContext.getCustomerNo(), productType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    public void loadSettleCard(GenericsCallback2<MySettleCardBackBean> callback) {
        // A GET whose query string carries only the login key and the stored customer number.
        OkHttpUtils
                .get()
                .url("https://v.payserver.example/customerapp/settle/settleCardInfo" + "?loginKey="
                        + AppContext.getLoginKey()//
                        + "&customerNo=" + AppContext.getCustomerNo())
                .build()
                .execute(callback);
    }

    public void loadTradeManageData(GenericsCallback2<TradeManagerBean> callback, String orderno) {
        // The product type comes from AppContext.getProductType(), not from an argument, and
        // orderno is sent as orderNo.
        OkHttpUtils
                .get()
                .url("https://v.payserver.example/customerapp/order/getYearOrderList" + "?loginKey="
                        + AppContext.getLoginKey() + "&customerNo=" + AppContext.getCustomerNo() +
                        "&productType=" + AppContext.getProductType() +
                        "&orderNo=" + orderno + "&size=")
                .build()
                .execute(callback);
    }

    /**
     * 取现检查
     */
    public void checkCashableAmount(Observer<CheckCustomerBean> observer) {
        // Needs only the session values and takes no amount argument.
        AppContext.getCustomerAppAPI().checkCashAmount(AppContext.getLoginKey(), AppContext.getCustomerNo())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * 交易查询
     */
    public void getTradeDetail(Observer<TradeBean> observer, String productType, String orderNo) {
        // The login key and customer number come from AppContext, and productType and orderNo
        // identify the trade.
        AppContext.getCustomerAppAPI().getTradeDetail(AppContext.getLoginKey(),
                AppContext.getCustomerNo(), productType, orderNo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * 签章查询
     * AppContext.getLoginKey()、customerNo签章返回结果
     */
    public void checkSign(Observer<SignBean> observer) {
        // Uses the same two session values as checkCashableAmount.
        AppContext.getCustomerAppAPI().checkSign(AppContext.getLoginKey(), AppContext.getCustomerNo())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    public void loadCashHistoryData(GenericsCallback2<CashHistoryBean> callback, String page) {
        // page is joined into the query string after the stored login key and customer number.
        OkHttpUtils
                .get()
                .url("https://v.payserver.example/customerapp/zztx/queryWithdrawList" + "?loginKey="
                        + AppContext.getLoginKey() + "&customerNo=" + AppContext.getCustomerNo()
                        + "&page=" + page)
                .build()
                .execute(callback);
    }

    public void findDeviceInfo(String customerNo, Observer<DeviceInfoListBean> observer) {
        A.e("请求下挂机具＝＝＝＝＝＝＝＝＝＝＝＝＝＝啦啦啦啦");
        // Goes through the mes API, while CustomerAppModel.findDeviceInfo sends the same arguments
        // through the customer app API.
        AppContext.getMesAPI().findDeviceInfo(AppContext.getLoginKey(), customerNo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * 根据customerNo查询用户信息
     */

    public void loadUserInfo(String customerNo, Observer<JSONEntity<UserInfoBean>> observer) {
        // Sends the caller's customerNo with the login key and no device ID.
        AppContext.getMesAPI().loadUserInfo(AppContext.getLoginKey(), customerNo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);

    }

    public void findCitysByCode(String cityCode, Observer<City> observer) {
        // The reply is mapped to City, the same bean family whose DataBean list the area methods
        // store locally.
        AppContext.getMesAPI().findCitysByCode(AppContext.getLoginKey(),
                AppContext.getCustomerNo(), cityCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    public void reUploadCardImg(String customerNo, String filename1, File file1,
                                String filename2, File file2, String filename3, File file3,
                                GenericsCallback2<JSONEntity> callback) {
        // A multipart upload of three images for the caller's customerNo, not the one in
        // AppContext.
        OkHttpUtils
                .post()
                .url("https://v.payserver.example/customerapp/register/reUploadCardImg")//
                .addParams("loginKey", AppContext.getLoginKey())//
                .addParams("customerNo", customerNo)
                .addFile("cardImage1", filename1, file1)//
                .addFile("cardImage2", filename2, file2)//
                .addFile("cardImage3", filename3, file3)//
                .build()
                .execute(callback);
    }

    public void getMyDebits(Observer<MyDebitCardRes> observer, String customer) {
        // Sends only the customer number given by the caller, through the getMeForMesAPI()
        // service.
        AppContext.getMeForMesAPI().getMyDebits(customer)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }
}
