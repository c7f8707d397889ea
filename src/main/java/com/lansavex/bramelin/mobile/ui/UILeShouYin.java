/*
 * Hosts a WebView for an H5 page and links it to card-reader flows. The page is loaded with a
 * LOGINKEY cookie and, for two known hosts, a LOGINKEY header, and every link the page follows is
 * reloaded with that header again. A Handler, also handed to the chrome client, takes a message
 * with what 792 carrying device and amount data, which starts a background order request. Its
 * success message then picks a reader by the device string, closes that reader's connection on a
 * worker thread and opens the matching Bluetooth search screen. Opening also starts a single
 * location fix when none is saved or the last is 30 minutes old, and the back key walks web
 * history before leaving.
 */
package com.lansavex.bramelin.mobile.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClientOption;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.AppConfig;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.bbpos.LsyBtSearchBTbbpos;
import com.lansavex.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.qpos.LsyQPBtSearchQpos;
import com.lansavex.bramelin.mobile.ui.dralero.LsyBtSearchDralero;
import com.lansavex.bramelin.mobile.ui.landi.LsyBtSearchLandi;
import com.lansavex.bramelin.mobile.ui.newland.LsyBtSearchNewLand;
import com.lansavex.bramelin.mobile.ui.ty.LsyBtSearchTy;
import com.lansavex.bramelin.mobile.utils.DigestUtils;
import com.lansavex.bramelin.mobile.utils.IShuaEntity;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.MyWebChromeClient;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.lansavex.bramelin.okhttp.responseBean.JSONEntity;
import com.tendcloud.tenddata.TCAgent;
import com.whty.lfmposlib.listener.CloseDeviceListener;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import com.bramelin.mobile.http.facade.ServerAddress;

public class UILeShouYin extends Activity implements View.OnClickListener {

    /**
     * Page requested at creation; it is used for the first load and copied into
     * AppContext.lsy_url.
     */
    private String url = "";
    private String resultCode;
    private String resultMsg;
    private JSONObject mJsonResult;
    protected static Gson mGson = new GsonBuilder().create();
    /**
     * Taken from the isNotification extra; it decides whether back on the first web page opens
     * MeUINavi or just finishes.
     */
    private boolean isNotification;
    private String url_bundle = "";
    private JSONEntity<IShuaEntity> mJsonEntity;
    private String device;

    /**
     * amount, feeAmount and tradeRates hold the values of the last 792 message and are passed on
     * to build the order request.
     */
    private String amount;
    private String feeAmount;
    private String tradeRates;
    private String orderNo;
    /**
     * Created as a field while the activity is constructed, so it is bound to the main looper and
     * its cases run on the UI thread even when posted from getExtOrderNo's worker thread.
     */
    private Handler mHandler = new MyHandler();
    private static final int OPERATE_SUCCESS = 100;
    private static final int OPERATE_FAILED = -100;
    private String url2;
    private WebView webView;
    private boolean isFromMain;
    private MeDevizeType type;
    private boolean isSending;
    /**
     * Taken from the tohome extra; when true, the back key always goes to MeUINavi instead of web
     * history.
     */
    private boolean tohome;

    private boolean isLsy = true;
    /**
     * Kept so onDestroy can unregister the same listener that locate() added to the shared client.
     */
    private BDLocationListener mLocListener;

    /**
     * Target of the LOGINKEY cookie; its host and that of BUY_ORDER_URL are the only hosts that
     * get the LOGINKEY header in loginHeadersFor.
     */
    private static final String LOGIN_COOKIE_URL = "http://v.merchant.example/customerapp/";
    /**
     * Endpoint that getExtOrderNo posts the order form to.
     */
    private static final String BUY_ORDER_URL = "https://fapp.merchant.example/fp-app/lsyorder/buyLSYOrder";

    private static Map<String, String> loginHeadersFor(String target) {
        Map<String, String> extraHeaders = new HashMap<String, String>();
        if (target == null) {
            return extraHeaders;
        }
        Uri uri = Uri.parse(target);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (host != null && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && (host.equalsIgnoreCase(Uri.parse(LOGIN_COOKIE_URL).getHost())
                || host.equalsIgnoreCase(Uri.parse(BUY_ORDER_URL).getHost()))) {
            extraHeaders.put("LOGINKEY", AppContext.getLtLoginKey());
        }
        return extraHeaders;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.me_lsy_show);


        MeA.e("--------------------onCreate");
        MeA.e("UILeShouYin   onCreate------->currentDevicetype--" + AppContext.getMeCurrDevizeType());
        // beginLoc only registers a listener and starts the client, so page setup goes on at once.
        beginLoc();

        //设置登录cookie
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // The cookie is stored before any loadUrl, so the first request to that site can already
        // carry it.
        cookieManager.setCookie(LOGIN_COOKIE_URL, "LOGINKEY="
                + AppContext.getLtLoginKey());

        webView = (WebView) findViewById(R.id.ui_wv_lsy);
        WebSettings setting = webView.getSettings();
        setting.setDefaultTextEncodingName("UTF-8");
        setting.setJavaScriptEnabled(true);
        // 根据cache-control获取数据。
        setting.setCacheMode(WebSettings.LOAD_DEFAULT);
        setting.setAppCacheEnabled(true);
        setting.setAppCacheMaxSize(1024 * 1024 * 1);
        // 是否保存密码信息到数据库
        setting.setSavePassword(false);

        webView.setDownloadListener(new MyWebViewClient());
        // The chrome client gets mHandler, the same handler whose 792 case starts the order flow.
        webView.setWebChromeClient(new MyWebChromeClient(this, mHandler));
        webView.setWebViewClient(new MyWebViewClient());

        Intent intent = getIntent();
        isNotification = intent.getBooleanExtra("isNotification", false);
        AppContext.isNotification = isNotification;//不是推送消息的话，在这里面已经赋值了false

        // An explicit url extra wins; otherwise the last page remembered in AppContext.lsy_url is
        // reopened.
        url = intent.hasExtra("url") ? intent.getStringExtra("url") : AppContext.lsy_url;
        tohome = intent.getBooleanExtra("tohome", false);

        // Records a TCAgent event that tells the introduction page from the purchase-complete page
        // by a substring of the URL; any other URL records nothing.
        if (url.contains("/lsycustomerorder/pageToLsyIntroduce")) {
            TCAgent.onEvent(this, "Click_LSY_mainPage", "Never_Buy");
        } else if (url.contains("/lsycustomerorder/pageToLsyBuyComplite")) {
            TCAgent.onEvent(this, "Click_LSY_mainPage", "Already_Buy");
        }

        // Stored back because onResume reloads from AppContext.lsy_url, so a reload there reopens
        // this same page.
        AppContext.lsy_url = url;
        Map<String, String> extraHeaders = loginHeadersFor(url);
        webView.loadUrl(ServerAddress.url(url), extraHeaders);
    }

    @Override
    protected void onResume() {
        MeA.e("--------------------onResume");
        // The reload runs only while AppContext.isFromMain is false, and the flag is set to true
        // first. It therefore happens once each time the flag is cleared elsewhere; while the flag
        // stays true, the page loaded in onCreate is kept.
        if (!AppContext.isFromMain) {
            AppContext.isFromMain = true;
            Map<String, String> extraHeaders = loginHeadersFor(AppContext.lsy_url);
            MeA.e("AppContext.lsy_url" + AppContext.lsy_url);
            webView.loadUrl(ServerAddress.url(AppContext.lsy_url), extraHeaders);
        }
        super.onResume();
    }

    /**
     * Requests an order number for the given amounts. The timestamp and its digest are computed on
     * the calling thread, then a worker thread posts the form to BUY_ORDER_URL and reports back
     * through mHandler. Only code "0000" counts as success: content.orderNo is stored in orderNo
     * and AppContext.extOrderNo before OPERATE_SUCCESS is sent, so the handler sees the number
     * already set. Any other code, a non-JSON reply, a missing content object or a network
     * exception sends OPERATE_FAILED, which handleMessage passes to its default branch.
     */
    private void getExtOrderNo(final String amount, final String feeAmount, final String tradeRates) {
        final String transactionTime = getDate();
        // The same transactionTime goes into both the digest and the form, so the md5 field always
        // matches the time sent with it.
        final String md5 = getMd5(transactionTime);

        new Thread() {
            public void run() {
                try {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("businessNo", AppContext.getCustomerNo());
                    params.put("amount", amount);
                    params.put("cycle", "30");
                    params.put("md5", md5);
                    params.put("transactionTime", transactionTime);
                    params.put("feeAmount", feeAmount);
                    params.put("tradeRates", tradeRates);
                    params.put("payType", "1");
                    String json = Caller.doPost1(params, AppContext.getLoginKey(),
                            "Android", BUY_ORDER_URL);
                    JSONObject jsonObject = new JSONObject(json);
                    // optString yields "" for an absent key, and "" fails the "0000" check, so a
                    // reply without a code is treated as failure.
                    resultCode = jsonObject.optString("code");
                    resultMsg = jsonObject.optString("msg");
                    if ("0000".equals(resultCode)) {
                        mJsonResult = jsonObject.getJSONObject("content");
                        orderNo = mJsonResult.optString("orderNo");
                        AppContext.extOrderNo = orderNo;
                        MeA.i("orderNo-------->" + AppContext.extOrderNo);
                        UIHelper.sendMsgToHandler(mHandler, OPERATE_SUCCESS);
                    } else {
                        UIHelper.sendMsgToHandler(mHandler, OPERATE_FAILED);
                    }
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(mHandler, OPERATE_FAILED, e);
                }
            }
        }.start();
    }

    /**
     * The digest input is the customer number, then the 14-character timestamp, then the literal
     * BUYLSYORDER, with no separators; the bytes use the platform default charset.
     */
    private String getMd5(String time) {
        String source = AppContext.getCustomerNo() + time + "BUYLSYORDER";
        String md5Str = DigestUtils.md5DigestAsHex(source.getBytes());
        return md5Str;
    }

    /**
     * Formats the current time to the second as 14 digits, year through seconds, in the device's
     * default time zone; a new formatter is made on each call, so no instance is shared between
     * threads.
     */
    private String getDate() {
        Date date = new Date();
        DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        String time = format.format(date);
        return time;
    }

    /**
     * The last-locate time is saved before locate() starts, so a failed or slow fix still starts a
     * new 30-minute window.
     */
    private void beginLoc() {
        if (needLocate()) {
            AppContext.setLastLocateTime(this);
            locate();
        }
    }

    /**
     * Does nothing when AppContext.locClient is null. Otherwise it registers the listener before
     * setting options and starting, so the first fix reaches the listener. Any exception from the
     * location client is logged and swallowed, so opening the page does not fail on location.
     */
    private void locate() {
        try {
            if (AppContext.locClient != null) {
                // ## set the listener
                mLocListener = new BDLocationListener() {
                            @Override
                            public void onReceiveLocation(BDLocation location) {

                                // Locale.US keeps the decimal point a dot whatever the device
                                // language; for example, 31.2 and 121.47 give T31.20000|121.47000.
                                String latitude = String.format(Locale.US, "%.5f",
                                        location.getLatitude());
                                String longitude = String
                                        .format(Locale.US, "%.5f",
                                                location.getLongitude());

                                String locateData = "T" + latitude + "|"
                                        + longitude;
                                MeA.i("## latitude,lontitude: "
                                        + locateData);
                                AppContext.setLocateData(UILeShouYin.this,
                                        locateData);
                                // ## stop the client
                                if (AppContext.locClient != null
                                        && AppContext.locClient.isStarted()) {
                                    // Stopping the client in the first callback makes each
                                    // locate() a single reading.
                                    MeA.i("## locClient.stop..");
                                    AppContext.locClient.stop();
                                }
                            }
                        };
                AppContext.locClient.registerLocationListener(mLocListener);

                // ## set options
                LocationClientOption option = new LocationClientOption();
                option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
                option.setCoorType("gcj02");
                option.setScanSpan(1);
                option.setIsNeedAddress(false);
                AppContext.locClient.setLocOption(option);
                // ## start
                AppContext.locClient.start();
            }
        } catch (Exception e) {
            MeA.e("## locate SDK err", e);
        }
    }

    /**
     * Decides from the saved last-locate time. An empty string means no fix was ever taken and
     * returns true; otherwise the result is true only when at least 30 whole minutes have passed.
     * For example, 45 minutes gives true, while 29 minutes 59 seconds truncates to 29 and gives
     * false. A saved value that is not in yyyy-MM-dd HH:mm:ss form is logged and leaves the result
     * false.
     */
    private boolean needLocate() {
        String lastTime = AppContext.getLastLocateTime();
        MeA.i("## loc lastTime:" + lastTime);
        boolean z = false;
        if ("".equals(lastTime)) {
            MeA.i("## no send time saved! locating..");
            z = true;
        } else {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss", Locale.US);
                Date last = sdf.parse(lastTime);
                Date now = new Date();
                long minutes = (now.getTime() - last.getTime()) / 60000;
                if (minutes >= 30) {
                    MeA.i("## minutes >= 30! locating..");
                    z = true;
                } else {
                    MeA.i("## minutes < 30! ignore..");
                    z = false;
                }
            } catch (ParseException e) {
                MeA.e("calcute locate time err", e);
            }
        }
        return z;
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Acts as both WebViewClient and DownloadListener; onCreate makes a separate instance for each
     * role.
     */
    private class MyWebViewClient extends WebViewClient implements DownloadListener {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link the page follows is reloaded here with the headers from loginHeadersFor,
            // and returning true stops the WebView from also loading it without them; url_bundle
            // keeps the last such URL.
            Map<String, String> extraHeaders = loginHeadersFor(url);
            view.loadUrl(url, extraHeaders);
            url_bundle = url;
            MeA.i("url------------>" + url);
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            // A load error replaces the page with the local error page at
            // AppConfig.INIT_ERROR_PAGE_PATH.
            webView.loadUrl(AppConfig.INIT_ERROR_PAGE_PATH);
        }

        @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype, long contentLength) {
            // Downloads are handed to whatever app handles ACTION_VIEW for the URL; startActivity
            // throws ActivityNotFoundException if no app does.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            startActivity(intent);
        }
    }

    @SuppressLint("HandlerLeak")
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            switch (msg.what) {
                // 来自H5页面的充值请求
                case 792:
                    device = (String) bundle.get("device");
                    amount = (String) bundle.get("amount");
                    feeAmount = (String) bundle.get("feeAmount");
                    tradeRates = (String) bundle.get("tradeRates");

                    MeA.e("H5传过来的充值金额------------->" + amount);
                    MeA.e("H5传过来的免手续费额度------------->" + feeAmount);
                    MeA.e("H5传过来的费率------------->" + tradeRates);

                    AppContext.lsyAmountForShow = amount;
                    AppContext.amountForShow = amount;
                    AppContext.amount = MeTools.formatAmount(amount);
                    getExtOrderNo(amount, feeAmount, tradeRates);
                    break;

                // Runs after getExtOrderNo succeeds and uses the device saved by the last 792
                // message. Each known model calls AppContext.initMeDevice, closes that reader's
                // connection on a worker thread and opens its Bluetooth search screen. M35 and
                // LD18 share the Landi search screen, and an unrecognized device does nothing.
                case OPERATE_SUCCESS:
                    if ("M188".equals(device)) {
                        MeDevizeType type = MeDevizeType.M188;
                        AppContext.initMeDevice(UILeShouYin.this, type);
                        closeBbpos();
                        Intent intent = new Intent(UILeShouYin.this, LsyBtSearchBTbbpos.class);
                        startActivity(intent);
                    } else if ("ME30".equals(device)) {
                        MeDevizeType type = MeDevizeType.ME30;
                        AppContext.initMeDevice(UILeShouYin.this, type);
                        closeNewland();
                        Intent intent = new Intent(UILeShouYin.this, LsyBtSearchNewLand.class);
                        startActivity(intent);
                    } else if ("C821".equals(device)) {
                        MeDevizeType type = MeDevizeType.C821;
                        AppContext.initMeDevice(UILeShouYin.this, type);
                        closeCenter();
                        Intent intent = new Intent(UILeShouYin.this, LsyBtSearchDralero.class);
                        startActivity(intent);
                    } else if ("TY633".equals(device)) {
                        MeDevizeType type = MeDevizeType.TY;
                        AppContext.initMeDevice(UILeShouYin.this, type);
                        closeTy();
                        Intent intent = new Intent(UILeShouYin.this, LsyBtSearchTy.class);
                        startActivity(intent);
                    } else if ("M35".equals(device) || "LD18".equals(device)) {//兼容M35和LD18
                        MeDevizeType type;
                        if ("M35".equals(device)) {
                            type = MeDevizeType.M35;
                        } else {
                            type = MeDevizeType.LD18;
                        }
                        AppContext.initMeDevice(UILeShouYin.this, MeDevizeType.M35);
                        closeLandi();
                        Intent intent = new Intent(UILeShouYin.this, LsyBtSearchLandi.class);
                        startActivity(intent);
                    } else if ("A19".equals(device)) {
                        MeA.e("A19.equals(device)------->currentDevicetype--" + AppContext.getMeCurrDevizeType());
                        MeDevizeType type = MeDevizeType.Qpos;
                        AppContext.initMeDevice(UILeShouYin.this, type);
                        closeQpos();
                        Intent intent = new Intent(UILeShouYin.this, LsyQPBtSearchQpos.class);
                        startActivity(intent);
                    }
                    break;

                default:
                    break;

            }
        }
    }


    /**
     * Each close method below runs its reader call on a new thread with empty callbacks, so the
     * search screen starts without waiting for the disconnect to finish. The matching AppContext
     * reader object must be non-null, or that worker thread throws.
     */
    private void closeLandi() {
        new Thread() {
            public void run() {

                AppContext.landiMPOS.closeDevice(new BasicReaderListeners.CloseDeviceListener() {

                    @Override
                    public void closeSucc() {
                    }
                });
            }
        }.start();
    }

    //断开bbpos蓝牙
    public void closeBbpos() {

        new Thread() {
            public void run() {
                AppContext.mEBTbbposCaller.disconnectBTv2();
            }
        }.start();

    }

    public void closeTy() {

        new Thread() {
            public void run() {
                AppContext.lfMposApi
                        .TYMposCloseDevice(new CloseDeviceListener() {

                            @Override
                            public void onError(int arg0, String arg1) {
                            }

                            @Override
                            public void closeSucc() {
                            }
                        });
            }
        }.start();
    }

    public void closeCenter() {

        new Thread() {
            public void run() {
                AppContext.controller.closeBluetooth();
            }
        }.start();
    }

    public void closeNewland() {

        new Thread() {
            @Override
            public void run() {

                AppContext.newLandPos
                        .closeDevice(new com.newland.controller.Listener.CloseDeviceListener() {
                            @Override
                            public void result(int result) {
                            }
                        });
            }
        }.start();

    }

    private void closeQpos() {

        new Thread() {
            public void run() {
                AppContext.qpos.disconnectBT();
            }
        }.start();
    }


    @Override
    protected void onDestroy() {
        // Unregisters the listener that locate() added to the shared client, so that client no
        // longer refers to this finished activity. The client itself is stopped only by the
        // listener after a fix.
        if (mLocListener != null && AppContext.locClient != null) {
            AppContext.locClient.unRegisterLocationListener(mLocListener);
            mLocListener = null;
        }
        super.onDestroy();
    }

    /**
     * Back is always consumed and returns true. With tohome it opens MeUINavi and finishes;
     * otherwise it steps back in web history when it can, and on the first page it opens MeUINavi
     * if the screen came from a notification, or else just finishes. Other keys get the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (tohome) {
                Intent i = new Intent(this, MeUINavi.class);
                startActivity(i);
                finish();
            } else {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {

                    if (isNotification) {// 如果是从推送过来的 应该返回到home
                        Intent i = new Intent(this, MeUINavi.class);
                        startActivity(i);
                        finish();
                    } else {
                        finish();
                    }
                }
            }
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

}
