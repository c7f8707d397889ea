/*
 * Runs the home screen: a WebView page whose script calls back into execLocalMethod and
 * openWithBrowser, an ad carousel above it, and pull-to-refresh that re-runs the ad, getLsyAmount
 * and plug-in queries. onCreate picks the bundled or the downloaded page, then queues an update
 * check whose result flows through the single Handler. That result leads to an app-update screen,
 * or to a page package that is downloaded, MD5-checked, unzipped and loaded, followed three
 * seconds later by a notice fetch. Worker threads and OkHttp callbacks report by posting codes to
 * that Handler, which closes the progress dialog and clears the shared isSending flag on every
 * message. Business codes from the page are routed by the current card-reader type in AppContext
 * to Bluetooth search screens, swipe screens or server checks.
 */
package com.lansavex.bramelin.mobile.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.welvimex.tech.api.dao.EventListener;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.ui.UIAdService;
import com.bramelin.mobile.ui.UIQrCodePay;
import com.lansavex.lefu.mobile.Entity.ReturnEntity;
import com.dornenex.mobile.dialog.CommonDialog;
import com.lansavex.lefu.mobile.shortcutbadger.ShortcutBadger;
import com.lansavex.bramelin.mobile.AppConfig;
import com.lansavex.bramelin.mobile.AppManager;
import com.lansavex.bramelin.mobile.MeA;
import com.bramelin.mobile.client.bean.lefut.NoticeResult;
import com.bramelin.mobile.client.bean.lefut.NoticeVO;
import com.lansavex.bramelin.mobile.client.bean.request.Imagepath;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseKcBean;
import com.lansavex.bramelin.mobile.client.core.TimeOutException;
import com.lansavex.bramelin.mobile.client.message.LefuTMsgParser;
import com.lansavex.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.lansavex.bramelin.mobile.model.CustomerAppModel;
import com.lansavex.bramelin.mobile.qpos.QPBtSearchQpos;
import com.lansavex.bramelin.mobile.qpos.QPSwipAndPIN;
import com.lansavex.bramelin.mobile.ui.dralero.BtSearchDralero;
import com.lansavex.bramelin.mobile.ui.dralero.STSwipAndPIN;
import com.lansavex.bramelin.mobile.ui.common.CCPBMain;
import com.lansavex.bramelin.mobile.ui.common.ChoseDevice;
import com.lansavex.bramelin.mobile.ui.common.ConsumeScreen;
import com.lansavex.bramelin.mobile.ui.common.ConsumeScreenVip;
import com.lansavex.bramelin.mobile.ui.common.IshuaFunc;
import com.lansavex.bramelin.mobile.ui.common.MeOrderScreen;
import com.lansavex.bramelin.mobile.ui.common.MobileRechargeScreen;
import com.lansavex.bramelin.mobile.ui.common.NfcConsumeScreen;
import com.lansavex.bramelin.mobile.ui.dl.BtSearchDL;
import com.lansavex.bramelin.mobile.ui.dl.DLSwipAndPIN;
import com.lansavex.bramelin.mobile.ui.ic.BtSearchIC;
import com.lansavex.bramelin.mobile.ui.ic.ICSwipAndPIN;
import com.lansavex.bramelin.mobile.ui.landi.BtSearchLandi;
import com.lansavex.bramelin.mobile.ui.landi.LDSwipAndPIN;
import com.lansavex.bramelin.mobile.ui.login.UIPerfectInformation;
import com.lansavex.bramelin.mobile.ui.n38.N38SwipAndPIN;
import com.lansavex.bramelin.mobile.ui.newland.BtSearchNewLand;
import com.lansavex.bramelin.mobile.ui.newland.NLSwipAndPIN;
import com.lansavex.bramelin.mobile.ui.ty.BtSearchTy;
import com.lansavex.bramelin.mobile.ui.ty.TYSwipAndPIN;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.WebJSInterface;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.lansavex.bramelin.mobile.utils.vo.PackageResult;
import com.lansavex.bramelin.mobile.widget.ImageCycleView;
import com.lansavex.bramelin.mobile.widget.MeADInfo;
import com.lansavex.bramelin.okhttp.JsonGenericsSerializator;
import com.lansavex.bramelin.okhttp.OkHttpUtils;
import com.lansavex.bramelin.okhttp.callback.GenericsCallback;
import com.lansavex.bramelin.okhttp.callback.GenericsCallback2;
import com.lansavex.bramelin.okhttp.responseBean.AppUpdate;
import com.lansavex.bramelin.okhttp.responseBean.CheckCustomerBean;
import com.lansavex.bramelin.okhttp.responseBean.JSONEntity;
import com.lansavex.bramelin.okhttp.responseBean.MsgCenterRegisterJPushBean;
import com.lansavex.bramelin.okhttp.responseBean.MsgCenterUnReadNumBean;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tendcloud.tenddata.TCAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 主界面
 */
@SuppressLint("NewApi")
public class UISubMain extends Activity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener,
        AbsListView.OnScrollListener, WebJSInterface.DoBusiness {
    /**
     * 标记是否正在发送请求
     */
    private boolean isSending = false;
    /**
     * 标记是否正在获取广告图片
     */
    private boolean isImageSending = false;
    /**
     * Each int constant below is a Handler message code: a worker thread or callback posts one and
     * handleMessage switches on it, so the values only need to be distinct; two equal codes used
     * as case labels would not compile.
     */
    protected static final int CHECK_CUSTOMER_FAILED = 20505;
    protected static final int CHECK_CUSTOMER_SUCCESS = 20504;
    protected static final int GETIMAPATH_SUCC = 20502;
    protected static final int GETIMAPATH_FAIL = 20503;

    /**
     * Event id passed to TCAgent.onEvent when a carousel ad is tapped.
     */
    private String talkingDataHomeEvenTId = "主页";
    /**
     * Posted by checkVip's worker thread; success opens ConsumeScreenVip, and failure, including
     * request or parse errors, still opens the plain ConsumeScreen.
     */
    private static final int CHECK_VIP_SUCC = 8199;
    private static final int CHECK_VIP_FAIL = 8200;

    private static final int CHECK_PACINFOR_FAIL = 20486;
    private static final int CHECK_PACINFOR_SUCCESS = 20487;
    private static final int CHECK_SJCZ_SUCCESS = 20497;
    private static final int CHECK_SJCZ_FAIL = 20496;
    /**
     * Posted only by checkVip for errCode 23 or E0; unlike GOLOGIN, its Handler branch also calls
     * AppContext.logout before returning to the login screen.
     */
    private static final int LOGIN_OUT_DATE = 8201;
    /**
     * Page version read from the bundled initPages/app.cfg; set by loadLocalPage or lazily by
     * loadDownLoadOldPage, and compared with cfgvercode through MeTools.BjVsersion to choose
     * between the bundled and the downloaded page.
     */
    private String assepageVer;
    /**
     * Posted by the update request on error or on an unsuccessful reply; the Handler stores 0 as
     * the update time and schedules the notice fetch.
     */
    private static final int CHECK_UPDATE_FAIL = 20482;

    /**
     * Queued by startInit; its Handler branch is the only place checkUpdate is called.
     */
    private static final int CHECK_UPDATE_3000 = 20736;

    private static final int CHECK_UPDATE_SUCC = 20481;

    /**
     * Sent with a 3000 ms delay after an update failure, a no-update reply without a page package,
     * or a finished package attempt; forced and optional app updates do not schedule it. Its
     * Handler branch runs fetchNotice.
     */
    private static final int GET_NOTI_DELAYED_3000 = 20992;

    private static final int GET_PAC_FAIL = 20484;

    /**
     * Posted by the fetchPages thread once the zip is written; the Handler then runs
     * checkPackageInfo on the main thread.
     */
    private static final int GET_PAC_SUCCESS = 20483;

    private static final int CHECK_UPDATE_LOG = 20498;

    /**
     * Posted by getLsyAmount for reply codes 00 to 03; the Handler reads resultCode and feeAmount,
     * which the worker thread stored before posting.
     */
    private static final int GET_MSG_SUCC = 20499;

    private static final int GET_MSG_FAIL = 20500;

    /**
     * Posted by getLsyAmount for reply code 04; sends the user to the login screen without
     * clearing the session.
     */
    private static final int GOLOGIN = 20501;
    /**
     * Page version from the unpacked app.cfg under unzipDir; read lazily in loadDownLoadOldPage
     * and re-read after each successful package check.
     */
    private String cfgvercode;
    /**
     * Posted by checkKjfk; success carries the server's result string, which selects the next
     * screen.
     */
    private static final int CHECK_KJSK_SUCCESS = 20488;
    private static final int CHECK_KJSK_FAIL = 20489;
    /**
     * Carousel showing IMAinfos; its clicks and image loading go through mAdCycleViewListener.
     */
    private ImageCycleView mAdView;
    /**
     * adClickUrl, token and imaUrl are overwritten for each ad in the GETIMAPATH_SUCC loop, so
     * afterwards they hold the last ad's values.
     */
    private String adClickUrl;
    private String token;
    private String imaUrl;
    /**
     * Static, so shared by every instance; holds the last exposure URL copied in the
     * GETIMAPATH_SUCC loop.
     */
    public static String pm;

    /**
     * Ads shown in the carousel: seeded from the list cached in AppContext, then replaced by a
     * fresh list on every GETIMAPATH_SUCC; onImageClick indexes it by carousel position, so it has
     * to match what the carousel was given.
     */
    private ArrayList<MeADInfo> IMAinfos = new ArrayList<MeADInfo>();

    /**
     * Used by onResume to fetch user info for visitors and credit status for everyone else.
     */
    private CustomerAppModel mModel;

    /**
     * resultCode, feeAmount, result and resultCon are written by the getLsyAmount thread before it
     * posts, and read by the GET_MSG_SUCC branch on the main thread.
     */
    private String resultCode;
    private String feeAmount;
    private JSONObject result;
    private JSONObject resultCon;
    /**
     * VIP text from checkVip's reply; read when CHECK_VIP_SUCC opens ConsumeScreenVip.
     */
    private String content;
    /**
     * Hosts the home page; WebJSInterface routes the page's script calls back to this activity.
     */
    private WebView webView;
    private SwipeRefreshLayout mSwipeLayout;
    /**
     * Digest from the update reply; checkPackageInfo rejects the downloaded zip unless this
     * matches its MD5, so it has to be set before fetchPages runs.
     */
    private String pageMD5;
    /**
     * Page package URL kept from an optional-update reply so onActivityResult can download it
     * after the update screen returns result code 2.
     */
    private String pageURL;
    /**
     * 新版本包下载路径
     */
    private String src;
    /**
     * 解压后路径
     */
    private String unzipDir;
    /**
     * Ends up holding the single token map that the GETIMAPATH_SUCC branch saves through
     * AppContext.setImaListpm.
     */
    List<Map<String, String>> strpmlist = new ArrayList<Map<String, String>>();
    /**
     * Maps each ad token to the last exposure URL seen for it in the GETIMAPATH_SUCC loop.
     */
    Map<String, String> pmmap = new HashMap<String, String>();

    /**
     * Order matters: the layout has to exist before initViews looks up views, and initViews has to
     * set webView, src and unzipDir before startInit loads a page.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_sub_main);
        AppManager.getInstance().putActivity(this);
        MeTools.getinte(this);
        initViews();
        // Parses at most the first three characters of the release string, e.g. 7.1.2 becomes 7.1
        // and 9 becomes 9.0; the value is only logged.
        double version = Double.parseDouble(Build.VERSION.RELEASE.substring(0, Math.min(3, Build.VERSION.RELEASE.length())));
        MeA.i("UISubMain------系统版本号------" + Build.VERSION.RELEASE + "-----" + version);
        // getLsyAmount and getImagePath start background requests; getLsyAmount sets isSending, so
        // other guarded requests skip until a Handler message clears it.
        startInit();
        getLsyAmount();
        getImagePath();
        // Plug-in status is requested only when a customer number is stored.
        if (!"".equals(AppContext.getCustomerNo())) {
            getIsPlugUser();
        }
    }

    private void initViews() {
        // Download target for the page zip and the directory it is unpacked into; fetchPages,
        // checkPackageInfo and loadDownLoadOldPage all depend on these paths.
        src = getFilesDir() + "/download/page.zip";
        MeA.i("资源下载路径：===" + src);
        unzipDir = getFilesDir() + "/zip/";
        MeA.i("资源解压后路径：===" + unzipDir);
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.sub_main_fre);
        ViewTreeObserver vto = mSwipeLayout.getViewTreeObserver();
        // Runs after the first layout, when the parent height is known, to set the pull distance
        // that triggers a refresh.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                // Takes the smaller of 60% of the parent height and 200 dp; e.g. a 1000 px parent
                // at density 2 gives min(600, 400) = 400 px, and at density 3 gives 600 px.
                Float mDistanceToTriggerSync = Math.min(
                        ((View) mSwipeLayout.getParent()).getHeight() * 0.6f,
                        200 * metrics.density);
                try {
                    // The field is private in SwipeRefreshLayout, so it is set by reflection; if
                    // the field is absent or inaccessible, the exception is ignored and the
                    // library default stays.
                    Field field = SwipeRefreshLayout.class
                            .getDeclaredField("mDistanceToTriggerSync");
                    field.setAccessible(true);
                    field.setFloat(mSwipeLayout, mDistanceToTriggerSync);
                } catch (Exception e) {
                }
                ViewTreeObserver obs = mSwipeLayout.getViewTreeObserver();
                // Removed after one pass so later layouts do not repeat the reflection.
                obs.removeGlobalOnLayoutListener(this);
            }
        });
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorScheme(R.color.bg_main, R.color.white,
                R.color.red, R.color.white);
        ((TextView) findViewById(R.id.main_head_title))
                .setText(R.string.home_title);
        findViewById(R.id.main_head_right).setVisibility(View.VISIBLE);
        // The message icon opens the message center through onClick; iv_read_msg is the unread
        // marker that processUnreadRedPointShow shows or hides.
        findViewById(R.id.main_head_right).setOnClickListener(
                this);
        ((ImageView) findViewById(R.id.main_head_right))
                .setImageResource(R.drawable.icon_msg);
        ((ImageView) findViewById(R.id.iv_read_msg))
                .setImageResource(R.drawable.icon_notice_read);

        // Hidden here; onClick still handles this view, starting device setup or a consumption
        // screen.
        findViewById(R.id.main_head_right_text).setVisibility(
                View.GONE);
        mAdView = (ImageCycleView) findViewById(R.id.sub_main_lb);
        webView = (WebView) findViewById(R.id.sub_main_web);

        // Restores the ad list cached in AppContext so the carousel has content before the network
        // reply arrives; a parse failure keeps the empty list.
        try {
            IMAinfos = (ArrayList<MeADInfo>) MeTools.String2SceneList(AppContext.getMeImaList());
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("乐投广告EXCEPTION-----", e + "");

        }
        Log.i("ad info--", IMAinfos.toString());

        // The carousel is filled only when the cache produced at least one ad.
        if (IMAinfos != null && IMAinfos.size() > 0) {
            mAdView.setImageResources(IMAinfos, mAdCycleViewListener);
        }

        // Registers this activity as the DoBusiness target, so script calls from the page arrive
        // in execLocalMethod and openWithBrowser.
        WebJSInterface wjs = new WebJSInterface(this);
        wjs.initParams(webView);
        wjs.setDoBusiness(UISubMain.this);

        mModel = new CustomerAppModel(this);
    }


    /**
     * 加载首页页面并检查更新
     */
    public void startInit() {
        MeA.i("资源更新进来了 ~~~" + AppContext.getOldPageIndex());
        // The stored old-page index equals INIT_OLD_PAGE_PATH only after loadLocalPage recorded
        // the bundled page; any other value is taken as a downloaded page path.
        if (AppConfig.INIT_OLD_PAGE_PATH.equals(AppContext.getOldPageIndex())) {
            MeA.i("加载了Assest ~~~");
            loadLocalPage();
        } else {
            MeA.i("加载了DownLoad ~~~");
            loadDownLoadOldPage();
        }
        // The update check is queued to the Handler instead of being called directly, so it starts
        // from handleMessage after onCreate has finished.
        UIHelper.sendMsgToHandler(handler, CHECK_UPDATE_3000, 0, 0L);
    }

    /**
     * 加载本地下载的页面
     */

    public void loadDownLoadOldPage() {
        // Loads the downloaded page only when the file exists and the version comparison returns
        // 2; a result of 1 loads the bundled page and any other result loads nothing. A missing
        // file, or any exception such as an absent unpacked app.cfg, falls back to the bundled
        // page.
        String oldPath = AppContext.getOldPageIndex();
        MeA.i("加载页面路径path" + oldPath);
        try {
            File page = new File(oldPath);
            if (page.exists()) {
                // Both versions are read once and kept in the fields; later calls reuse them.
                if (assepageVer == null) {
                    assepageVer = MeTools.getDesFileCfg(getAssets().open("initPages/app.cfg")).pageVer;
                }
                if (cfgvercode == null) {
                    cfgvercode = MeTools.getDesFileCfg(new FileInputStream(unzipDir + "/app.cfg")).pageVer;
                }
                int bjVsersion = MeTools.BjVsersion(assepageVer,cfgvercode);
                if (bjVsersion == 1) {
                    webView.loadUrl(AppConfig.INIT_OLD_PAGE_PATH);
                } else if (bjVsersion == 2) {
                    MeA.i("----------下载old页面存在----------" + "file://" + oldPath);
                    webView.loadUrl("file://" + oldPath);
                }
            } else {
                MeA.i("----------下载old页面不存在----------");
                webView.loadUrl(AppConfig.INIT_OLD_PAGE_PATH);
            }
        } catch (Exception e) {
            webView.loadUrl(AppConfig.INIT_OLD_PAGE_PATH);
        }
    }


    /**
     * Like loadDownLoadOldPage, but loads the new page with query parameters num, mon, postType,
     * customer and loginKey from AppContext, e.g. lsy_Isopen 1 and lsy_Amount 12.50 give
     * ?num=1&mon=12.50&postType=…; it reuses assepageVer and cfgvercode as set by an earlier load
     * or package check instead of reading them again.
     */
    public void loadDownLoadNewPage() {
        String newPath = AppContext.getOldPageIndex();
        MeA.i("加载页面路径path" + newPath);
        try {
            File page = new File(newPath);
            if (page.exists()) {
                // A result of 1 keeps the bundled INIT_PAGE_PATH, 2 uses the downloaded file, and
                // any other result loads nothing.
                int bjVsersion = MeTools.BjVsersion(assepageVer,cfgvercode);
                if (bjVsersion == 1) {
                    MeA.i("----------下载new页面不存在----------");
                    webView.loadUrl(AppConfig.INIT_PAGE_PATH
                            + "?num=" + AppContext.lsy_Isopen
                            + "&mon=" + AppContext.lsy_Amount +
                            "&postType=" + AppContext.lsy_Device
                            + "&customer=" + AppContext.getCustomerNo()
                            + "&loginKey=" + AppContext.getLtLoginKey());
                } else if (bjVsersion == 2) {
                    MeA.i("----------下载new页面存在----------" + newPath);
                    webView.loadUrl("file://" + newPath
                            + "?num=" + AppContext.lsy_Isopen
                            + "&mon=" + AppContext.lsy_Amount
                            + "&postType=" + AppContext.lsy_Device
                            + "&customer=" + AppContext.getCustomerNo()
                            + "&loginKey=" + AppContext.getLtLoginKey());
                }
            } else {
                MeA.i("----------下载new页面不存在----------");
                webView.loadUrl(AppConfig.INIT_PAGE_PATH
                        + "?num=" + AppContext.lsy_Isopen
                        + "&mon=" + AppContext.lsy_Amount
                        + "&postType=" + AppContext.lsy_Device
                        + "&customer=" + AppContext.getCustomerNo()
                        + "&loginKey=" + AppContext.getLtLoginKey());
            }
        } catch (Exception e) {
            // Any exception, including a bad path, falls back to the bundled page with the same
            // query.
            webView.loadUrl(AppConfig.INIT_PAGE_PATH
                    + "?num=" + AppContext.lsy_Isopen
                    + "&mon=" + AppContext.lsy_Amount
                    + "&postType=" + AppContext.lsy_Device
                    + "&customer=" + AppContext.getCustomerNo()
                    + "&loginKey=" + AppContext.getLtLoginKey());
        }

    }


    /**
     * 加载本地app页面
     */

    private void loadLocalPage() {
        // Reads the bundled app.cfg and records the bundled page as the old-page index and its
        // version as the page version, so the next checkUpdate reports the bundled version and
        // startInit picks the assets page again. If the config cannot be read, only a log entry is
        // written and no page is loaded.
        try {
            InputStream is = getAssets().open("initPages/app.cfg");
            PackageResult pd = MeTools.getDesFileCfg(is);
            assepageVer = pd.pageVer;
            MeA.e("pd.pageVer--" + pd.pageVer);
            MeA.i("默认展示asse---index");
            AppContext.setOldPageIndex(this, AppConfig.INIT_OLD_PAGE_PATH);
            AppContext.setPageVersion(this, pd.pageVer);
            webView.loadUrl(AppConfig.INIT_OLD_PAGE_PATH);

        } catch (Exception e) {
            MeA.e("loadLocalPage err:", e);
        }

    }

    /**
     * 版本检测
     */
    public void checkUpdate() {
        // Sends osType, resName, appVer and pageVer to the update service; the reply reaches the
        // Handler as CHECK_UPDATE_SUCC or CHECK_UPDATE_FAIL.
        String url = "https://v.payapp.example/mes/res/update";
        String osType = "ANDROID";
        String resName = "LEFUTONG";
        String appVer = loadAppVersion();
        String pageVer = AppContext.getPageVersion();

        MeA.e("url--" + url + "--osType--" + osType + "--resName--" + resName
                + "--appVer--" + appVer + "--pageVer--" + pageVer);

        // Skips the request with a toast when either version is empty; loadAppVersion yields NULL
        // rather than an empty string when the lookup throws, so this mainly trips on an empty
        // stored page version or a null versionName.
        if (!TextUtils.isEmpty(loadAppVersion()) && !TextUtils.isEmpty(AppContext.getPageVersion())) {
            OkHttpUtils.post()
                    .url(url)
                    .addParams("osType", osType)
                    .addParams("resName", resName)
                    .addParams("appVer", appVer)
                    .addParams("pageVer", pageVer)
                    .build()
                    .execute(new GenericsCallback<AppUpdate>(new JsonGenericsSerializator()) {
                        // Both branches post CHECK_UPDATE_FAIL; the TimeOutException test only
                        // changes the log text.
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            MeA.e("检测更新异常——————————TimeOutException" + e);
                            if (e instanceof TimeOutException) {
                                MeA.e("检测更新异常——————————TimeOutException" + e);
                                UIHelper.sendMsgToHandler(handler, CHECK_UPDATE_FAIL);
                            } else {
                                MeA.e("检测更新异常——————————other" + e);
                                UIHelper.sendMsgToHandler(handler, CHECK_UPDATE_FAIL);
                            }
                            System.out.println(e.toString());
                        }

                        @Override
                        public void onResponse(AppUpdate response, int id) {
                            if (response != null) {
                                MeA.e("检测更新————————————response-----" + response.toString());
                                // Success needs both error fields empty and success equal to true
                                // after trimming; a false or missing success posts
                                // CHECK_UPDATE_FAIL.
                                if (TextUtils.isEmpty(response.errCode) && TextUtils.isEmpty(response.errMsg)) {
                                    if (!TextUtils.isEmpty(response.success) && response.success.trim().equals("true")) {
                                        UIHelper.sendMsgToHandler(handler, CHECK_UPDATE_SUCC, response);
                                    } else { // 返回错误
                                        UIHelper.sendMsgToHandler(handler, CHECK_UPDATE_FAIL);
                                    }
                                } else {

                                    String errMsg;
                                    if (!TextUtils.isEmpty(response.errMsg)) {
                                        errMsg = response.errMsg;
                                    } else {
                                        errMsg = "系统异常!";
                                    }
                                    Toast.makeText(UISubMain.this, errMsg, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    });
        } else
            MeTools.showToast(UISubMain.this, "获取数据失败");
    }


    /**
     * 处理检测更新结果
     */
    private void handleUpdateResult(AppUpdate result) {
        // Acts on appUpdateType: F forces the update screen, O offers it and keeps the page
        // package for later, and N downloads an offered page package or else schedules the notice
        // fetch; any other value does nothing. Both update screens start with request code 1,
        // which onActivityResult checks.
        MeA.i("更新结果处理！");
        MeA.i("服务端更新返回标记------" + result.appUpdateType);
        // 强制更新
        if ("F".equals(result.appUpdateType)) {

            // The forced branch stores 0 as the update time, while the O and N branches store the
            // current time.
            AppContext.setAppUpdateTime(UISubMain.this, 0);
            Intent intent = new Intent(UISubMain.this, UIAppUpdate.class);
            intent.putExtra("isForce", true);
            intent.putExtra("appMD5", result.appMD5);
            intent.putExtra("URL", result.appUpdateURL);
            startActivityForResult(intent, 1);
        }
        // 非强制更新
        else if ("O".equals(result.appUpdateType)) {
            AppContext.setAppUpdateTime(UISubMain.this,
                    System.currentTimeMillis());
            // The page package of an optional update is not fetched now; onActivityResult fetches
            // pageURL if the update screen returns result code 2.
            if (!TextUtils.isEmpty(result.pageURL)) {
                this.pageURL = result.pageURL;
                pageMD5 = result.pageMD5;
            }
            Intent intent = new Intent(UISubMain.this, UIAppUpdate.class);
            intent.putExtra("isForce", false);
            intent.putExtra("URL", result.appUpdateURL);
            intent.putExtra("appMD5", result.appMD5);
            startActivityForResult(intent, 1);
        }
        // 不更新
        else if ("N".equals(result.appUpdateType)) {
            AppContext.setAppUpdateTime(UISubMain.this,
                    System.currentTimeMillis());
            MeA.i("no update,time:"
                    + MeTools.formatDate(new Date(),
                    "yyyy-MM-dd HH:mm:ss"));

            // 可以检测到界面包更新
            if (!TextUtils.isEmpty(result.pageURL)) {
                // pageMD5 is stored before the download starts because checkPackageInfo compares
                // the finished file against it.
                pageMD5 = result.pageMD5;
                fetchPages(result.pageURL);

                MeA.i("result.pageURL--" + pageURL);
                MeA.i("pageMD5--" + pageMD5);
            } else {
                // No page package offered: notices are fetched after 3000 ms.
                UIHelper.sendMsgToHandler(handler, GET_NOTI_DELAYED_3000, 0, 3000L);
            }
        }

    }


    /**
     * 检测到界面包更新
     *
     * @param pUrl 界面包下载地址
     */
    private void fetchPages(final String pUrl) {
        // Downloads the page zip on a new thread and posts GET_PAC_SUCCESS after logging the byte
        // count, or GET_PAC_FAIL on any exception; the Handler then continues on the main thread.
        MeA.i("获取package包！");
        new Thread() {
            public void run() {
                InputStream inputStream = null;
                FileOutputStream out = null;
                try {
                    URL url = new URL(pUrl);
                    HttpURLConnection conn = (HttpURLConnection) url
                            .openConnection();
                    conn.connect();
                    inputStream = conn.getInputStream();
                    File file = new File(src);
                    // The first download creates the download directory and the file; an existing
                    // file is overwritten by the output stream.
                    if (!file.exists()) {
                        file.getParentFile().mkdirs();
                        file.createNewFile();
                    }
                    out = new FileOutputStream(file);
                    byte[] buffer = new byte[1024];
                    int len;
                    int currentSize = 0;
                    // Copies in 1024-byte chunks until read returns -1; currentSize only feeds the
                    // log.
                    while ((len = inputStream.read(buffer)) > 0) {
                        out.write(buffer, 0, len);
                        currentSize += len;
                    }
                    MeA.i("package size:" + currentSize);
                    UIHelper.sendMsgToHandler(handler, GET_PAC_SUCCESS);
                } catch (Exception e) {
                    MeA.e("fetchPages err", e);
                    UIHelper.sendMsgToHandler(handler, GET_PAC_FAIL);
                } finally {
                    // Both streams are closed whether or not the copy succeeded; failures on close
                    // are ignored.
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                        }
                    }
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }.start();
    }


    /**
     * 校验package
     */
    private void checkPackageInfo() {
        // Runs on the main thread from the Handler after a download. The zip is accepted only when
        // pageMD5 is non-empty and, trimmed, equals the file's MD5 ignoring case; otherwise the
        // zip is deleted and the failure path runs. It then empties unzipDir, unpacks the zip
        // there, and records unzipDir plus the main entry's url plus index.html as the page index
        // along with that entry's version; e.g. url app/ gives <files>/zip/app/index.html.
        MeA.i("校验下载的package信息");
        try {
            File packFile = new File(src);
            MeA.i("packFile:--" + packFile);
            if (TextUtils.isEmpty(pageMD5)
                    || !pageMD5.trim().equalsIgnoreCase(fileMd5(packFile))) {
                packFile.delete();
                throw new IOException("package digest mismatch");
            }
            //清除临时目录文件
            MeTools.deleteDir(new File(unzipDir));
            //解压到临时目录
            MeTools.decompress(src, unzipDir);
            File config = new File(unzipDir + "/app.cfg");
            if (config.exists()) {
                MeA.i("// 清空临时新界面包-----" + unzipDir + "/app.cfg");
                // The zip is deleted only once app.cfg is found in the unpacked tree; without
                // app.cfg, parseConfig cannot open the file and returns an empty map.
                packFile.delete();
            }

            // A config without a main entry makes configs.get("main") null, and the resulting
            // exception sends CHECK_PACINFOR_FAIL.
            Map<String, PackageResult> configs = parseConfig(config);
            String s = configs.get("main").url + "index_old.html";
            String adr_index = configs.get("main").url + "index.html";
            MeA.i("setOldPageIndex=" + unzipDir + adr_index);
            AppContext.setOldPageIndex(UISubMain.this, unzipDir + adr_index);
            AppContext.setPageVersion(UISubMain.this, configs.get("main").pageVer);
            MeA.i("setPageVersion"+configs.get("main").pageVer);
            // On success the Handler reloads the page using the freshly unpacked app.cfg.
            UIHelper.sendMsgToHandler(handler, CHECK_PACINFOR_SUCCESS);
        } catch (Exception e) {
            MeA.e("校验PAC出错", e);
            UIHelper.sendMsgToHandler(handler, CHECK_PACINFOR_FAIL);
        }
    }


    /**
     * Returns the file's MD5 as 32 lowercase hex characters, reading in 8 KB chunks; the stream is
     * closed even if reading fails.
     */
    private static String fileMd5(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                digest.update(buffer, 0, len);
            }
        } finally {
            in.close();
        }
        StringBuilder sb = new StringBuilder();
        // Masking with 0xff turns a signed byte into 0–255 before formatting, e.g. byte -1 becomes
        // 255 and prints ff rather than a negative value.
        for (byte b : digest.digest()) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }


    /**
     * Parses app.cfg as a JSON array of objects with packageType, url and pageVer, keyed by
     * packageType; a repeated packageType keeps the last entry. Any read or parse error is logged,
     * and the entries parsed so far are returned, possibly none.
     */
    private Map<String, PackageResult> parseConfig(File config) {
        Map<String, PackageResult> configs = new HashMap<String, PackageResult>();
        try {
            FileInputStream fin = new FileInputStream(config);
            int length = fin.available();
            byte[] data = new byte[length];
            fin.read(data);
            fin.close();
            String json = new String(data);
            JSONArray jarry = new JSONArray(json);
            for (int i = 0; i < jarry.length(); i++) {
                JSONObject jobj = jarry.getJSONObject(i);
                PackageResult pd = new PackageResult();
                pd.pageType = jobj.getString("packageType");
                pd.url = jobj.getString("url");
                pd.pageVer = jobj.getString("pageVer");
                configs.put(pd.pageType, pd);
            }
        } catch (Exception e) {
            MeA.e("parseConfig err", e);
        }
        return configs;
    }


    /**
     * Returns the installed versionName, or the literal NULL if the package lookup throws;
     * checkUpdate sends it as appVer.
     */
    private String loadAppVersion() {
        String version = "NULL";
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            version = info.versionName;
            MeA.e("version--------->" + version);
        } catch (Exception e) {
            MeA.e("AppServiceUpdate-5", e);
        }
        return version;


    }

    @Override
    public void onClick(View v) {
        // The back arrow steps back in the page's history and does nothing when there is none.
        switch (v.getId()) {
            case R.id.main_head_back:
                if (webView.canGoBack()) {
                    webView.goBack();
                }
                break;
            case R.id.main_head_right:
                // Visitors get the completion dialog or a wait notice instead of the message
                // center.
                boolean isBind = checkIsBindCustomer();
                if (isBind) {
                    startActivity(new Intent(UISubMain.this,
                            UIMsgCenterHome.class));
                }
                break;
            case R.id.main_head_right_text:
                // With no current reader, device setup runs; otherwise the reader is
                // re-initialised, and a VIP flag of S or Y, cached by checkVip, picks
                // ConsumeScreenVip over ConsumeScreen.
                if(AppContext.getMeCurrDevizeType() == MeDevizeType.NULL){
                    initDevice();
                }else {
                    AppContext.initMeDevice(UISubMain.this, AppContext
                            .getMeCurrDevizeType());
                    if (TextUtils.equals("S", AppContext.getVipFlag())
                            || TextUtils.equals("Y", AppContext.getVipFlag())) {
                        Intent intent = new Intent(UISubMain.this, ConsumeScreenVip.class);
                        intent.putExtra("content", AppContext.getVipContent());
                        startActivity(intent);
                    } else {
                        startActivity(new Intent(UISubMain.this, ConsumeScreen.class));
                    }
                }
                break;
            default:
                break;
        }
    }


    /**
     * 按绑定的机具类型初始化设备，绑定多台机具时跳转选择页面并返回false
     */
    private boolean initDevice(){
        // Reads the comma-separated reader list from AppContext. Null or empty, or the single
        // value N, only shows the no-device toast. A single entry is mapped to a reader type,
        // which is initialised and usually followed by its Bluetooth search screen; N38, M188 and
        // P27/DL are initialised with a toast instead, and an unknown model toasts its name. Two
        // or more entries open ChoseDevice with the whole list and return false; all other paths
        // return true. E.g. ME30 starts BtSearchNewLand, while ME30,TY633 opens the chooser.
        if ((AppContext.getUserDevizeType() != null)
                && !("".equals(AppContext
                .getUserDevizeType()))) {
            if("N".equals(AppContext.getUserDevizeType())){
                MeTools.showToast(UISubMain.this,getString(R.string.bind_no_device));
                return true;
            } else {
                CharSequence[] deviceTypes = AppContext
                        .getUserDevizeType().split(",");
                // Exactly one bound reader: it is initialised directly, and the model names below
                // are compared case-sensitively.
                if (deviceTypes.length == 1) {
                    MeA.i("only one device:"
                            + deviceTypes[0]);
                        if ("M18".equals(deviceTypes[0])
                                || "M35".equals(deviceTypes[0])
                                || "M35p".equals(deviceTypes[0])
                                || "M35".equals(deviceTypes[0])) {
                            AppContext.initMeDevice(UISubMain.this,
                                    MeDevizeType.M35);
                            startActivity(new Intent(
                                    UISubMain.this,
                                    BtSearchLandi.class));
                        } else if ("ME30".equals(deviceTypes[0])) {
                            AppContext.initMeDevice(UISubMain.this,
                                    MeDevizeType.ME30);
                            startActivity(new Intent(
                                    UISubMain.this,
                                    BtSearchNewLand.class));
                        } else if ("C821".equals(deviceTypes[0])
                                || "C821E".equals(deviceTypes[0])) {
                            AppContext.initMeDevice(UISubMain.this,
                                    MeDevizeType.C821);
                            startActivity(new Intent(
                                    UISubMain.this,
                                    BtSearchDralero.class));
                        } else if ("N38".equals(deviceTypes[0])) {
                            AppContext.initMeDevice(
                                    UISubMain.this,
                                    MeDevizeType.N38);
                            MeTools.showToast(UISubMain.this,
                                    "请重新初始化机具");
                        } else if ("M188".equals(deviceTypes[0])) {
                            AppContext.initMeDevice(UISubMain.this,
                                    MeDevizeType.M188);
                            MeTools.showToast(UISubMain.this,
                                    "请重新初始化机具");
                        } else if ("TY633".equals(deviceTypes[0])) {
                            AppContext.initMeDevice(UISubMain.this,
                                    MeDevizeType.TY);
                            startActivity(new Intent(
                                    UISubMain.this,
                                    BtSearchTy.class));
                        } else if ("A19".equals(deviceTypes[0])
                                || "A14".equals(deviceTypes[0])) {
                            // The model name is stored with setQposType, and both A19 and A14 are
                            // then initialised as the same Qpos type.
                            if ("A19".equals(deviceTypes[0])) {
                                AppContext
                                        .setQposType(UISubMain.this, "A19");

                            } else if ("A14".equals(deviceTypes[0])) {
                                AppContext
                                        .setQposType(UISubMain.this, "A14");
                            }
                            AppContext.initMeDevice(UISubMain.this,
                                    MeDevizeType.Qpos);
                            startActivity(new Intent(
                                    UISubMain.this,
                                    QPBtSearchQpos.class));
                        } else if ("I21B".equals(deviceTypes[0])) {
                            AppContext.initMeDevice(UISubMain.this,
                                    MeDevizeType.IC);
                            startActivity(new Intent(
                                    UISubMain.this,
                                    BtSearchIC.class));
                        } else if ("P27".equals(deviceTypes[0])
                                || "DL".equals(deviceTypes[0])) {
                            AppContext.initMeDevice(UISubMain.this,
                                    MeDevizeType.DL);
                            MeTools.showToast(UISubMain.this,
                                    "请重新初始化机具");
                        } else {
                            MeTools.showToast(UISubMain.this,
                                    "unknown device:" + deviceTypes[0]);
                        }
                        return true;
            } else {
                    Intent intentTo = new Intent(UISubMain.this,
                            ChoseDevice.class);
                    // The split array is passed as a CharSequence array extra for the chooser.
                    intentTo.putExtra("deviceTypes",
                            deviceTypes);
                    startActivity(intentTo);
                    return false;

                }
            }
        } else {
            // A null or empty reader list only shows a toast and returns true.
            MeTools.showToast(UISubMain.this,
                    getString(R.string.bind_no_device));
            return true;
        }

    }
    /**
     * Returns false for the VISITOR operator type, after showing the completion dialog or, while
     * AppContext.isAuditing is set, a wait notice; any other type returns true. It gates the
     * message center, page business codes and most browser links, and also runs after every ad
     * tap.
     */
    private boolean checkIsBindCustomer() {
        if ("VISITOR".equals(AppContext
                .getOperatorType())) {
            if (!AppContext.isAuditing)
                showDialog();
            else
                MeTools.showNotify(UISubMain.this,
                        getString(R.string.wait_hint));
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    /**
     * Entry point for business codes from the page script and from native ad links, allowed only
     * for non-visitors. Most reader-based codes first require a current reader type and otherwise
     * run initDevice; with one, they re-initialise it and open the matching screen or check. A01,
     * A08, A09 and A15 start requests whose outcome arrives through the Handler, and codes not
     * listed here are ignored.
     */
    @Override
    public void execLocalMethod(String params, final String callBackMethod) {
        MeA.i("params 业务类型   ：--" + params);
        // Visitors stop here; checkIsBindCustomer has already shown its dialog or notice.
        boolean isBind = checkIsBindCustomer();
        if (isBind) {
            // A01 also needs a non-empty serial and a successful reader init; only then does
            // checkVip decide between the VIP and the plain consumption screen.
            if ("A01".equals(params)) {
                // 消费 刷卡
                if (TextUtils.isEmpty(AppContext.getSn().trim())
                        || !AppContext.isInitSuccess()
                        || (AppContext.getMeCurrDevizeType() == MeDevizeType.NULL)) {
                    initDevice();
                } else {
                    checkVip();
                }
            } else if ("A02".equals(params)) {
                // 订单
                if (AppContext.getMeCurrDevizeType() == MeDevizeType.NULL) {
                    // A current reader type has to exist before the order screen opens; otherwise
                    // device setup runs instead.
                    initDevice();
                } else {
                    AppContext.initMeDevice(UISubMain.this,
                            AppContext.getMeCurrDevizeType());
                    startActivity(new Intent(UISubMain.this,
                            MeOrderScreen.class));
                }

            } else if ("A03".equals(params)) {
                // 余额
                if (AppContext.getMeCurrDevizeType() == MeDevizeType.NULL) {
                    initDevice();
                } else {
                    processYECX();
                    AppContext.initMeDevice(UISubMain.this,
                            AppContext.getMeCurrDevizeType());
                }

            } else if ("A04".equals(params)) {
                if (AppContext.getMeCurrDevizeType() == MeDevizeType.NULL) {
                    initDevice();
                } else {
                    AppContext.initMeDevice(UISubMain.this,
                            AppContext.getMeCurrDevizeType());
                    processXYKHK();
                }

            } else if ("A05".equals(params)) {
                if (AppContext.getMeCurrDevizeType() == MeDevizeType.NULL) {
                    initDevice();
                } else {
                    AppContext.initMeDevice(UISubMain.this,
                            AppContext.getMeCurrDevizeType());
                    processSJCZ();
                }

            } else if ("A06".equals(params)) {
                // 其他功能
                if (!AppContext.isDeviceIsBind()) {
                    // Without a bound reader the feature list opens directly; with one, a current
                    // reader type is required as for the other codes.
                    startActivity(new Intent(UISubMain.this,
                            IshuaFunc.class));
                } else { // 已绑定机具
                    if (AppContext.getMeCurrDevizeType() == MeDevizeType.NULL) {
                        initDevice();
                    } else {
                        AppContext.initMeDevice(UISubMain.this,
                                AppContext.getMeCurrDevizeType());
                        startActivity(new Intent(UISubMain.this,
                                IshuaFunc.class));
                    }
                }

            } else if ("A07".equals(params)) {
                Intent intent = new Intent(UISubMain.this, UIAdvertisementShow.class);
                startActivity(intent);
            } else if ("A08".equals(params)) {
                // 快捷收款
                checkKjfk();

            } else if ("A09".equals(params)) {
                // M188 readers only get a toast for A09; other types, including none, go to
                // checkSjcz.
                if (AppContext.getMeCurrDevizeType() == MeDevizeType.M188) {
                    MeTools.showToast(UISubMain.this, getString(R.string.kc_warm_kc));
                } else {
                    checkSjcz();
                }

            } else if ("A10".equals(params)) {
                Intent i = new Intent(UISubMain.this, UIHQBProfit.class);
                i.putExtra("from", true);
                startActivity(i);

            } else if ("A11".equals(params)) {
                if (AppContext.getMeCurrDevizeType() == MeDevizeType.NULL) {
                    initDevice();
                } else {
                    AppContext.initMeDevice(UISubMain.this,
                            AppContext.getMeCurrDevizeType());
                    startActivity(new Intent(UISubMain.this,
                            UIImportCodeActivity.class));
                }

            } else if ("A12".equals(params)) {
                // 乐收银
                Intent intent = new Intent(UISubMain.this, UILeShouYin.class);
                // Both paths carry postType, customer and loginKey; lsy_Isopen 1, set when
                // getLsyAmount returned 00, selects the purchased page, and any other value
                // selects the introduction page.
                String yigou = "/lsycustomerorder/pageToLsyBuyComplite?postType=" + AppContext.lsy_Device
                        + "&customer=" + AppContext.customerNo + "&loginKey=" + AppContext.getLtLoginKey();
                String weigou = "/lsycustomerorder/pageToLsyIntroduce?postType=" + AppContext.lsy_Device
                        + "&customer=" + AppContext.customerNo + "&loginKey=" + AppContext.getLtLoginKey();

                if (AppContext.lsy_Isopen.equals("1")) {
                    intent.putExtra("url", "https://v.payapp.example/customerapp/" + yigou);
                } else {
                    intent.putExtra("url", "https://v.payapp.example/customerapp/" + weigou);
                }
                AppContext.isFromMain = true;
                startActivity(intent);
            } else if ("A13".equals(params)) {
                // 二维码收款
                Intent i = new Intent(UISubMain.this, UIQrCodePay.class);
                i.putExtra("url", "http://v.payapp.example/customerapp/" + "/qrcode/qrcodeReceiveQR");
                startActivity(i);

            } else if ("A15".equals(params)) {
                // 自助提现
                checkCustomer();
            } else if ("A16".equals(params)) {
                // NFC消费
                startActivity(new Intent(UISubMain.this, NfcConsumeScreen.class));
            }
        }
    }

    /**
     * 网络请求检测是否Vip
     */
    private void checkVip(){
        // Runs entirely on a worker thread. After the network check it shows the progress dialog
        // and, only if no other guarded request is in flight, posts customer, device, operator,
        // login key and reader serial. errCode 23 or E0 gives LOGIN_OUT_DATE, other errCodes and
        // any exception give CHECK_VIP_FAIL, and success true with isVip S or Y stores that flag
        // and gives CHECK_VIP_SUCC. Any other isVip stores N, so onClick stops choosing the VIP
        // screen.
        new Thread() {
            public void run() {
                if (!MeTools.isNetAvail(UISubMain.this)) {
                    MeTools.showToast(UISubMain.this , getString(R.string.network_not_connected));
                } else {
                    MeTools.showDialog(UISubMain.this);
                    // Checked after the dialog is shown; if another request holds the guard, this
                    // thread posts nothing.
                    if (!isSending) {
                        isSending = true; // 标记即将发送请求
                        try {
                            // Request fields: customer, device id as phoneMAC, operator, login
                            // key, reader serial and a fixed appType.
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("customerNo", AppContext.getCustomerNo());
                            params.put("phoneMAC", AppContext.getDevUniqueID());
                            params.put("operatorCode", AppContext.getOperatorCode());
                            params.put("loginKey", AppContext.getLoginKey());
                            params.put("posSn", AppContext.getSn());
                            params.put("appType", "ishua");
                            String url = "http://v.payapp.example/mes/excellentCustomer/checkCustomer";
                            MeA.i("检测是否Vip------");
                            String rev = Caller.doPost1(params, "", url);
                            System.out.println(" rev-----------------> "+rev);
                            MeA.i("Json-response--返回值--" + rev);
                            JSONObject obj = new JSONObject(rev);
                            // The raw text is tested for errCode before success, so a reply
                            // containing both is treated as an error; e.g. {"errCode":"E0"} leads
                            // to LOGIN_OUT_DATE.
                            if (rev.trim().contains("errCode")){
                                MeA.e("登录超时");
                                String errCode = obj.optString("errCode");
                                String errMsg = obj.optString("errMsg");
                                if (TextUtils.equals(errCode, "23")||TextUtils.equals(errCode, "E0")){
                                    UIHelper.sendMsgToHandler(handler, LOGIN_OUT_DATE); // 登录失效
                                } else {
                                    UIHelper.sendMsgToHandler(handler, CHECK_VIP_FAIL);
                                }
                            }else if (rev.trim().contains("success")){
                                String success = obj.optString("success");
                                if (TextUtils.equals(success, "true")){
                                    String busData = obj.optString("busData");
                                    // busData is read as a string and parsed again, which works
                                    // whether the server sends a nested object or a JSON string.
                                    JSONObject busdata = new JSONObject(busData);
                                    String isVip = busdata.optString("isVip");
                                    // The content is kept both in the field, for CHECK_VIP_SUCC,
                                    // and in AppContext, for a later VIP launch from onClick.
                                    content  = busdata.optString("content");//保存Vip标志，标志vip信息
                                    AppContext.setVipContent(UISubMain.this,content);
                                    if (TextUtils.equals(isVip, "S")){
                                        MeA.e("检测成功--S");
                                        AppContext.setVipFlag(UISubMain.this,"S");
                                        UIHelper.sendMsgToHandler(handler, CHECK_VIP_SUCC); // 检测Vip
                                    }else if (TextUtils.equals(isVip, "Y")){
                                        MeA.e("检测成功--Y");
                                        AppContext.setVipFlag(UISubMain.this,"Y");
                                        UIHelper.sendMsgToHandler(handler, CHECK_VIP_SUCC); // 检测Vip
                                    }else {
                                        AppContext.setVipFlag(UISubMain.this,"N");//去除缓存的Vip标识
                                        UIHelper.sendMsgToHandler(handler, CHECK_VIP_FAIL); // 检测Vip
                                    }
                                }else {
                                    MeA.e("检测失败");
                                    String reason = obj.optString("reason");
                                    UIHelper.sendMsgToHandler(handler, CHECK_VIP_FAIL); // 检测Vip
                                }
                            }else {//正常情况应该不存在
                                MeA.e("检测返回其他字符串");
                                UIHelper.sendMsgToHandler(handler, CHECK_VIP_FAIL); // 检测Vip
                            }
                        } catch (Exception e) {
                            MeA.e("检测异常");
                            UIHelper.sendMsgToHandler(handler, CHECK_VIP_FAIL); // 检测Vip
                        }
                    }
                }
            };
        }
                .start();
    }

    /**
     * 检测是否开通了自助提现
     */
    private void checkCustomer() {
        // Runs on the main thread with an OkHttp callback and needs a customer number; an empty
        // one shows a toast and releases the dialog and isSending at once. A reply with success
        // true posts CHECK_CUSTOMER_SUCCESS with cashAvailable; any other non-empty success posts
        // CHECK_CUSTOMER_FAILED with reason.
        if (!MeTools.isNetAvail(UISubMain.this)) {
            MeTools.toastNoNetWork(UISubMain.this);
        } else {
            MeTools.showDialog(UISubMain.this);
            // Set before the request, so a second tap while it is pending reaches the else below
            // and only closes the dialog.
            if (!isSending) {
                isSending = true;
                if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
                    MeTools.showToast(UISubMain.this, "用户编号为空");
                    MeTools.closeDialog();
                    isSending = false;
                } else {
                    try {
                        String url = "http://v.payapp.example/customerapp//zztx/selAccountState";
                        MeA.i("检测是否开通自助提现");
                        // OkHttp runs the post asynchronously; results reach the Handler through
                        // the callback.
                        OkHttpUtils.post()
                                .url(url)
                                .addParams("loginKey", AppContext.getLoginKey())
                                .addParams("customerNo", AppContext.getCustomerNo())
                                .build()
                                .execute(new GenericsCallback<CheckCustomerBean>(new JsonGenericsSerializator()) {
                                    @Override
                                    public void onError(Call call, Exception e, int id) {
                                        // No Handler message follows an error, so the callback
                                        // closes the dialog and clears isSending itself.
                                        MeTools.closeDialog();
                                        isSending = false;
                                        if (!TextUtils.isEmpty(e.toString())) {
                                            MeTools.showToast(UISubMain.this, e.toString());
                                        }
                                    }

                                    @Override
                                    public void onResponse(CheckCustomerBean response, int id) {
                                        // An empty success field posts nothing, so the dialog and
                                        // isSending stay as they are until another Handler message
                                        // arrives.
                                        if (!TextUtils.isEmpty(response.success)) {
                                            if (response.success.equals("true")) {
                                                UIHelper.sendMsgToHandler(handler, CHECK_CUSTOMER_SUCCESS,
                                                        response.cashAvailable);
                                            } else {
                                                UIHelper.sendMsgToHandler(handler, CHECK_CUSTOMER_FAILED,
                                                        response.reason);
                                            }
                                        }
                                    }
                                });
                    } catch (Exception e) {
                        MeA.e("msg center register Jpush exception"
                                + e);
                    }
                }
            } else {
                // Another guarded request is in flight: the dialog just opened is closed and
                // nothing is sent.
                MeTools.closeDialog();
            }
        }
    }

    /**
     * 设置乐收银机具编号（取绑定的第一台机具）
     */
    private void setLsyDevice(String deviceTypes) {

        // Keeps the first entry of the comma-separated list, e.g. ME30,TY633 gives ME30; empty
        // input keeps the previous lsy_Device.
        if (!TextUtils.isEmpty(deviceTypes)) {
            String[] split = deviceTypes.split(",");
            AppContext.lsy_Device = String.valueOf(split[0]);
        }
        MeA.i("AppContext.lsy_Device--------->" + AppContext.lsy_Device);
    }

    @Override
    public void openWithBrowser(String title, String url) {
        // The title selects the action: 信息更新 opens the customer form in an external browser, 二维码收款
        // opens UIWebShow with url taken as a path under the service's base address, and any other
        // title opens url as given, for non-visitors only.
        if ("信息更新".equals(title)) {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            Uri uri = Uri.parse("http://v.payapp.example/customerapp/recweb/form?customerNo="+AppContext.getCustomerNo());
            intent.setData(uri);
            startActivity(intent);

        }else if ("二维码收款".equals(title)){
            Intent i = new Intent(UISubMain.this, UIWebShow.class);
            i.putExtra("title", title);
            i.putExtra("url", "http://v.payapp.example/customerapp/" + url);
            startActivity(i);
        }else {
            MeA.e("url------->" + url);
            boolean isBind = checkIsBindCustomer();
            if (isBind) {
                Intent i = new Intent(UISubMain.this, UIWebShow.class);
                i.putExtra("title", title);
                i.putExtra("url", url);
                startActivity(i);
            }
        }
    }

    /**
     * 请求快捷收款是否开通
     */
    private void checkKjfk() {
        // The worker thread posts customerNo with the LT login key and extracts the reply's result
        // field. The Handler maps open to UIkjfkMain, noOpen to UIKjfkXY and unSupport to a toast,
        // and does nothing for other values. A WSError goes to the shared error branch with the
        // error as payload.
        if (!MeTools.isNetAvail(UISubMain.this)) {
            MeTools.showToast(UISubMain.this,
                    getString(R.string.network_not_connected));
        } else {
            MeTools.showDialog(UISubMain.this);
            // Set on the main thread before the worker starts, so a repeated tap before the reply
            // finds the guard already set.
            if (!isSending) {
                isSending = true;
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("customerNo",
                                    AppContext.getCustomerNo());
                            // 商户客户加密登陆 密匙
                            String rev = Caller
                                    .doPost1(
                                            params,
                                            AppContext.getLtLoginKey(),
                                            "http://v.payapp.example/customerapp/fastPay/isOpenFastPay");
                            // Only the reply's result field is used; it decides the screen in the
                            // CHECK_KJSK_SUCCESS branch.
                            String result = LefuTMsgParser.paraseObjectKey(rev, "result");
                            UIHelper.sendMsgToHandler(handler,
                                    CHECK_KJSK_SUCCESS, result);
                        } catch (WSError e) {
                            UIHelper.sendMsgToHandler(handler,
                                    MeA.HANDLE_ERR, e);
                        } catch (Exception e) {
                            UIHelper.sendMsgToHandler(handler,
                                    CHECK_KJSK_FAIL);
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * Posts customerNo and the store code as merchantId, then parses a ResponseKcBean. In the
     * Handler, resultCode 0 with resultValue Y opens UIKcMain; 0 with another value, 1, and
     * anything else show toasts tagged E08, E01 and E10 respectively.
     */
    private void checkSjcz() {
        if (!MeTools.isNetAvail(UISubMain.this)) {
            MeTools.showToast(UISubMain.this,
                    getString(R.string.network_not_connected));
        } else {
            MeTools.showDialog(UISubMain.this);
            if (!isSending) {
                isSending = true; // 标记即将发送请求
                new Thread() {
                    @Override
                    public void run() {
                        ResponseKcBean result = null;
                        try {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("customerNo", AppContext.getCustomerNo());
                            params.put("merchantId", AppContext.getStoreCode());
                            String url = "http://v.payapp.example/customerapp/vas/validatebycustomerno";
                            String rev = Caller.doPost1(params,
                                    AppContext.getLtLoginKey(), url);
                            // The parsed bean is the message payload; its resultCode, resultValue
                            // and resultMsg are read in the Handler.
                            result = LefuTMsgParser.parseResponseKcBean(rev);
                            UIHelper.sendMsgToHandler(handler,
                                    CHECK_SJCZ_SUCCESS, result);
                        } catch (WSError e) {
                            UIHelper.sendMsgToHandler(handler,
                                    MeA.HANDLE_ERR, e);
                        } catch (Exception e) {
                            UIHelper.sendMsgToHandler(handler,
                                    CHECK_SJCZ_FAIL);
                        }

                    }
                }.start();
            }
        }
    }


    /**
     * 获取商家公告，有未读公告时弹出展示
     */

    private void fetchNotice() {
        // Fetches notices on a new thread and opens UIAppGongGaoMessageShow with the ids of
        // notices not yet recorded. A notice counts as recorded when the config-info preferences
        // hold its id under a key equal to that id; e.g. id 42 with no stored key reads as empty,
        // differs, and is listed. Only WSError is caught.
        new Thread() {
            public void run() {
                try {
                    ArrayList<String> huancun = new ArrayList<String>();
                    // Only read here; this method does not write the notice ids.
                    SharedPreferences shar = getSharedPreferences("config-info", MODE_PRIVATE);
                    String rev = Caller.doPost1(null, AppContext.getLtLoginKey(),
                            "http://v.payapp.example/customerapp/notice/getbulletinlist");
                    NoticeResult result = LefuTMsgParser
                            .parseNoticeData(rev);
                    List<NoticeVO> noticeLists = (ArrayList<NoticeVO>) result.noticeList;
                    if (noticeLists != null) {
                        for (NoticeVO vo : noticeLists) {
                            String id = vo.bulletinId;
                            String s = shar.getString(id, "");
                            if (!id.equals(s)) {
                                huancun.add(id);
                            }
                        } // for循环结束
                        // The screen opens only when at least one notice is new; a null list or no
                        // new ids opens nothing.
                        if (huancun.size() > 0) {
                            Intent intent = new Intent(UISubMain.this, UIAppGongGaoMessageShow.class);
                            intent.putStringArrayListExtra("huancun", huancun);
                            startActivity(intent);
                        }
                    }
                } catch (WSError e) {
                    MeA.e("GongGao,err:", e);
                }
            }
        }.start();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 is the app update screen; result code 2 downloads the page package saved from
        // an optional update. Other request codes, such as those of the Bluetooth searches, are
        // only passed to super.
        if (1 == requestCode && 2 == resultCode) {
            if (!TextUtils.isEmpty(pageURL)) {
                fetchPages(pageURL);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 余额查询
     */
    private void processYECX() {
        // Requires network and an initialised reader. An N38 reader has to be present and starts a
        // card swipe directly. For the Bluetooth types, an unlinked reader opens its search screen
        // with request code 202 and a linked one opens its swipe screen with businessType 41; M35
        // and LD18 share the M35 link check, and M188 only gets a toast.
        if (!MeTools.isNetAvail(UISubMain.this)) {
            MeTools.toastNoNetWork(UISubMain.this);
        } else if (!AppContext.isInitSuccess()) {
            MeTools.toastDeviceNotInit(UISubMain.this);
        } else {
            // For N38 the reader has to be present already; otherwise the method returns before
            // any other branch.
            if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
                if (!AppContext.posExist) {
                    MeTools.showToast(UISubMain.this,
                            getString(R.string.connect_device_tips));
                    return;
                }
                // After reqSwipe, the type checks below match nothing for N38, so no second screen
                // opens.
                reqSwipe(); // 余额查询
            }
            // M35 and LD18 readers both use the M35 Bluetooth link check and the same screens.
            if (AppContext.getMeCurrDevizeType() == MeDevizeType.M35
                    || AppContext.getMeCurrDevizeType() == MeDevizeType.LD18) {
                if (!MeTools.checkBtLink(MeDevizeType.M35)) {
                    Intent intent = new Intent(
                            UISubMain.this,
                            BtSearchLandi.class);
                    // The request code is passed both as an extra and to startActivityForResult;
                    // onActivityResult in this class acts only on request 1.
                    intent.putExtra("REQUEST_CODE", 202);
                    startActivityForResult(intent, 202);
                } else {
                    Intent intent = new Intent(
                            UISubMain.this,
                            LDSwipAndPIN.class);
                    // businessType 41 is the value this method hands to every swipe screen,
                    // including N38SwipAndPIN in reqSwipe.
                    intent.putExtra("businessType", 41);
                    startActivity(intent);
                }
            } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.C821) {
                if (!MeTools.checkBtLink(MeDevizeType.C821)) {
                    Intent intent = new Intent(
                            UISubMain.this,
                            BtSearchDralero.class);
                    intent.putExtra("REQUEST_CODE", 202);
                    startActivityForResult(intent, 202);
                } else {
                    Intent intent = new Intent(
                            UISubMain.this,
                            STSwipAndPIN.class);
                    intent.putExtra("businessType", 41);
                    startActivity(intent);
                }
            } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.ME30) {
                if (!MeTools.checkBtLink(MeDevizeType.ME30)) {
                    Intent intent = new Intent(
                            UISubMain.this,
                            BtSearchNewLand.class);
                    intent.putExtra("REQUEST_CODE", 202);
                    startActivityForResult(intent, 202);
                } else {
                    Intent intent = new Intent(
                            UISubMain.this,
                            NLSwipAndPIN.class);
                    intent.putExtra("businessType", 41);
                    startActivity(intent);
                }
            } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.TY) {
                if (!MeTools.checkBtLink(MeDevizeType.TY)) {
                    Intent intent = new Intent(
                            UISubMain.this,
                            BtSearchTy.class);
                    intent.putExtra("REQUEST_CODE", 202);
                    startActivityForResult(intent, 202);
                } else {
                    Intent intent = new Intent(
                            UISubMain.this,
                            TYSwipAndPIN.class);
                    intent.putExtra("businessType", 41);
                    startActivity(intent);
                }
            } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.Qpos) {
                if (!MeTools.checkBtLink(MeDevizeType.Qpos)) {
                    Intent intent = new Intent(
                            UISubMain.this,
                            QPBtSearchQpos.class);
                    intent.putExtra("REQUEST_CODE", 202);
                    startActivityForResult(intent, 202);
                } else {
                    Intent intent = new Intent(
                            UISubMain.this,
                            QPSwipAndPIN.class);
                    intent.putExtra("businessType", 41);
                    startActivity(intent);
                }
            } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.IC) {
                if (!MeTools.checkBtLink(MeDevizeType.IC)) {
                    Intent intent = new Intent(
                            UISubMain.this,
                            BtSearchIC.class);
                    intent.putExtra("REQUEST_CODE", 202);
                    startActivityForResult(intent, 202);
                } else {
                    Intent intent = new Intent(
                            UISubMain.this,
                            ICSwipAndPIN.class);
                    intent.putExtra("businessType", 41);
                    startActivity(intent);
                }
            } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.DL) {
                if (!MeTools.checkBtLink(MeDevizeType.DL)) {
                    Intent intent = new Intent(
                            UISubMain.this,
                            BtSearchDL.class);
                    intent.putExtra("REQUEST_CODE", 202);
                    startActivityForResult(intent, 202);
                } else {
                    Intent intent = new Intent(
                            UISubMain.this,
                            DLSwipAndPIN.class);
                    intent.putExtra("businessType", 41);
                    startActivity(intent);
                }
            } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.M188) {
                MeTools.showToast(UISubMain.this, getString(R.string.kc_warm_yecx));
            }
        }
    }

    /**
     * Asks the reader for a card swipe with fixed arguments. Callback result 0 opens N38SwipAndPIN
     * with businessType 41; -4, -3 and -2 show the keys_error, error_amount_too_large and
     * device_not_active toasts; other results and a false timeout flag do nothing.
     */
    public void reqSwipe() {
        AppContext.deviceDao.reqSwipeCardListener(
                "123456", "", "123", 2,
                3, new EventListener.SwiperCardListener() {
                    @Override
                    public void isTimeout(boolean isTimeout) {
                        if (isTimeout) {// 待机超时
                            MeTools.showToast(UISubMain.this,
                                    getString(R.string.pos_standby));
                        }
                    }

                    @Override
                    public void swipeCard(int cardType) {
                        switch (cardType) {
                            case 0: // 刷卡成功
                                Intent intent = new Intent(UISubMain.this,
                                        N38SwipAndPIN.class);
                                intent.putExtra("businessType", 41);
                                startActivity(intent);
                                break;
                            case -4:
                                MeTools.showToast(UISubMain.this,
                                        getString(R.string.keys_error));
                                break;
                            case -3:
                                MeTools.showToast(UISubMain.this,
                                        getString(R.string.error_amount_too_large));
                                break;
                            case -2:
                                MeTools.showToast(UISubMain.this,
                                        getString(R.string.device_not_active));
                                break;
                            default:
                                break;
                        }
                    }
                });
    }

    /**
     * Same gating as processYECX, with request code 203 for the search screens and
     * MobileRechargeScreen as the target once linked; a present N38 reader opens that screen
     * directly, and M188 only gets a toast.
     */
    private void processSJCZ() {
        // 判断网络
        if (!MeTools.isNetAvail(UISubMain.this)) {
            MeTools.toastNoNetWork(UISubMain.this);
        } else if (!AppContext.isInitSuccess()) {
            MeTools.toastDeviceNotInit(UISubMain.this);
        } else {
            if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
                if (!AppContext.posExist) {
                    MeTools.showToast(UISubMain.this,
                            getString(R.string.connect_device_tips));
                    return;
                }
                // A present N38 reader opens the recharge screen directly; the type checks below
                // then match nothing.
                startActivity(new Intent(UISubMain.this,
                        MobileRechargeScreen.class));
            }
            if (AppContext.getMeCurrDevizeType() == MeDevizeType.M35
                    || AppContext.getMeCurrDevizeType() == MeDevizeType.LD18) {
                if (!MeTools.checkBtLink(MeDevizeType.M35)) {
                    Intent intent = new Intent(
                            UISubMain.this,
                            BtSearchLandi.class);
                    intent.putExtra("REQUEST_CODE", 203);
                    startActivityForResult(intent, 203);
                } else {
                    startActivity(new Intent(UISubMain.this,
                            MobileRechargeScreen.class));
                }
            } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.C821) {
                if (!MeTools.checkBtLink(MeDevizeType.C821)) {
                    Intent intent = new Intent(
                            UISubMain.this,
                            BtSearchDralero.class);
                    intent.putExtra("REQUEST_CODE", 203);
                    startActivityForResult(intent, 203);
                } else {
                    startActivity(new Intent(UISubMain.this,
                            MobileRechargeScreen.class));
                }
            } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.ME30) {
                if (!MeTools.checkBtLink(MeDevizeType.ME30)) {
                    Intent intent = new Intent(
                            UISubMain.this,
                            BtSearchNewLand.class);
                    intent.putExtra("REQUEST_CODE", 203);
                    startActivityForResult(intent, 203);
                } else {
                    startActivity(new Intent(UISubMain.this,
                            MobileRechargeScreen.class));
                }
            } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.TY) {
                if (!MeTools.checkBtLink(MeDevizeType.TY)) {
                    Intent intent = new Intent(
                            UISubMain.this,
                            BtSearchTy.class);
                    intent.putExtra("REQUEST_CODE", 203);
                    startActivityForResult(intent, 203);
                } else {
                    startActivity(new Intent(UISubMain.this,
                            MobileRechargeScreen.class));
                }
            } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.Qpos) {
                if (!MeTools.checkBtLink(MeDevizeType.Qpos)) {
                    Intent intent = new Intent(
                            UISubMain.this,
                            QPBtSearchQpos.class);
                    intent.putExtra("REQUEST_CODE", 203);
                    startActivityForResult(intent, 203);
                } else {
                    startActivity(new Intent(UISubMain.this,
                            MobileRechargeScreen.class));
                }
            } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.IC) {
                if (!MeTools.checkBtLink(MeDevizeType.IC)) {
                    Intent intent = new Intent(UISubMain.this,
                            BtSearchIC.class);
                    intent.putExtra("REQUEST_CODE", 203);
                    startActivityForResult(intent, 203);
                } else {
                    startActivity(new Intent(UISubMain.this,
                            MobileRechargeScreen.class));
                }
            } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.DL) {
                if (!MeTools.checkBtLink(MeDevizeType.DL)) {
                    Intent intent = new Intent(
                            UISubMain.this,
                            BtSearchDL.class);
                    intent.putExtra("REQUEST_CODE", 203);
                    startActivityForResult(intent, 203);
                } else {
                    startActivity(new Intent(UISubMain.this,
                            MobileRechargeScreen.class));
                }
            } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.M188) {
                MeTools.showToast(UISubMain.this, getString(R.string.M188_no_support_mr));
            }
        }
    }

    /**
     * Same gating as processYECX, with request code 201 and CCPBMain as the target for every
     * supported reader.
     */
    private void processXYKHK() {
        // 判断
        if (!MeTools.isNetAvail(UISubMain.this)) {
            MeTools.toastNoNetWork(UISubMain.this);
        } else if (!AppContext.isInitSuccess()) {
            MeTools.toastDeviceNotInit(UISubMain.this);
        } else {
            if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
                if (!AppContext.posExist) {
                    MeTools.showToast(UISubMain.this,
                            getString(R.string.connect_device_tips));
                    return;
                }
                startActivity(new Intent(UISubMain.this, CCPBMain.class));
            }
            if (AppContext.getMeCurrDevizeType() == MeDevizeType.M35
                    || AppContext.getMeCurrDevizeType() == MeDevizeType.LD18) {
                if (!MeTools.checkBtLink(MeDevizeType.M35)) {
                    Intent intent = new Intent(
                            UISubMain.this,
                            BtSearchLandi.class);
                    // Request code 201 sets this flow apart from the 202 and 203 flows of
                    // processYECX and processSJCZ.
                    intent.putExtra("REQUEST_CODE", 201);
                    startActivityForResult(intent, 201);
                } else {
                    Intent intent = new Intent(UISubMain.this,
                            CCPBMain.class);
                    startActivity(intent);
                }
            } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.C821) {
                if (!MeTools.checkBtLink(MeDevizeType.C821)) {
                    Intent intent = new Intent(
                            UISubMain.this,
                            BtSearchDralero.class);
                    intent.putExtra("REQUEST_CODE", 201);
                    startActivityForResult(intent, 201);
                } else {
                    Intent intent = new Intent(UISubMain.this,
                            CCPBMain.class);
                    startActivity(intent);
                }
            } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.ME30) {
                if (!MeTools.checkBtLink(MeDevizeType.ME30)) {
                    Intent intent = new Intent(
                            UISubMain.this,
                            BtSearchNewLand.class);
                    intent.putExtra("REQUEST_CODE", 201);
                    startActivityForResult(intent, 201);
                } else {
                    Intent intent = new Intent(UISubMain.this,
                            CCPBMain.class);
                    startActivity(intent);
                }
            } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.TY) {
                if (!MeTools.checkBtLink(MeDevizeType.TY)) {
                    Intent intent = new Intent(
                            UISubMain.this,
                            BtSearchTy.class);
                    intent.putExtra("REQUEST_CODE", 201);
                    startActivityForResult(intent, 201);
                } else {
                    Intent intent = new Intent(UISubMain.this,
                            CCPBMain.class);
                    startActivity(intent);
                }
            } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.Qpos) {
                if (!MeTools.checkBtLink(MeDevizeType.Qpos)) {
                    Intent intent = new Intent(
                            UISubMain.this,
                            QPBtSearchQpos.class);
                    intent.putExtra("REQUEST_CODE", 201);
                    startActivityForResult(intent, 201);
                } else {
                    Intent intent = new Intent(UISubMain.this,
                            CCPBMain.class);
                    startActivity(intent);
                }
            } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.IC) {
                if (!MeTools.checkBtLink(MeDevizeType.IC)) {
                    Intent intent = new Intent(
                            UISubMain.this,
                            BtSearchIC.class);
                    intent.putExtra("REQUEST_CODE", 201);
                    startActivityForResult(intent, 201);
                } else {
                    Intent intent = new Intent(UISubMain.this,
                            CCPBMain.class);
                    startActivity(intent);
                }
            } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.DL) {
                if (!MeTools.checkBtLink(MeDevizeType.DL)) {
                    Intent intent = new Intent(
                            UISubMain.this,
                            BtSearchDL.class);
                    intent.putExtra("REQUEST_CODE", 201);
                    startActivityForResult(intent, 201);
                } else {
                    Intent intent = new Intent(UISubMain.this,
                            CCPBMain.class);
                    startActivity(intent);
                }
            } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.M188) {
                MeTools.showToast(UISubMain.this, getString(R.string.kc_warm_xykhk));
            }
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens MeUINavi and finishes this activity; other keys fall through to default
        // handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                Intent intent = new Intent(UISubMain.this, MeUINavi.class);
                startActivity(intent);
                // finish removes this screen from the back stack once MeUINavi is started.
                finish();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }


    // 下拉刷新
    @Override
    public void onRefresh() {
        // Without network only the spinner stops. Otherwise three background fetches start and the
        // spinner stops at once without waiting for them; getLsyAmount is skipped while another
        // guarded request holds isSending, and getImagePath while an ad request is pending.
        if (!MeTools.isNetAvail(UISubMain.this)) {
            MeTools.toastNoNetWork(UISubMain.this);
            mSwipeLayout.setRefreshing(false);
        } else {
            getImagePath();
            getLsyAmount();
            if (!"".equals(AppContext.getCustomerNo())) {
                getIsPlugUser();
            }
            mSwipeLayout.setRefreshing(false);
        }

    }

    /**
     * Runs on every return to the screen: marks the first start as done, refreshes lsy_Device from
     * the bound readers, then refreshes user data. Visitors fetch user info, which can change
     * their operator type; other users query unread messages, register the push id once and fetch
     * credit status.
     */
    @Override
    protected void onResume() {
        // 保存设备是否为第一次启动
        AppContext.setFirstStart(this, false);
        MeA.i("进入onResume-----------进入onResume进入onResume进入onResume进入onResume进入onResume进入onResume进入onResume进入onResume");
        // clear notification when home show
        ShortcutBadger.removeCount(UISubMain.this);

        // The launcher badge and JPush notifications are cleared each time the home screen becomes
        // visible.
        JPushInterface.clearAllNotifications(UISubMain.this);

        // Refreshed on each resume so the cashier query and page URLs use the first bound reader.
        setLsyDevice(AppContext.getUserDevizeType());// 乐收银 机具编号
        if ("VISITOR".equals(AppContext.getOperatorType())) {
            mModel.getUserInfo(AppContext.getUserName(),
                    AppContext.getDevUniqueID(), AppContext.getLoginKey(),
                    AppContext.getnfcPK(), getUserInfoCall);
        } else {
            // 获取未读消息数目
            queryMsgCenterNum();
            // 注册极光id
            registerMsgCenter();
            // The credit status arrives in mPerfectInfoCall.
            mModel.checkCreditQualificationStatus(AppContext.getCustomerNo(), mPerfectInfoCall);
        }
        super.onResume();
    }

    private GenericsCallback2<ReturnEntity> getUserInfoCall = new GenericsCallback2<ReturnEntity>() {

        @Override
        public void onResponse(ReturnEntity response, int id) {
            // Only 0000 updates customer number, operator code and operator type; once the stored
            // type is no longer VISITOR, checkIsBindCustomer lets the user through. Other codes
            // leave state unchanged.
            if ("0000".equals(response.getResultCode())) {
                AppContext.setCustomerNo(UISubMain.this, response.getCn());
                MeA.i("完善个人信息后获取用户信息成功" + response.getCn());
                AppContext.setOperatorCode(UISubMain.this, response.getOc());
                AppContext.setOperatorType(UISubMain.this, response.getOt());
                AppContext.isAuditing = false;
            }
        }
    };

    private GenericsCallback2<JSONEntity<ReturnEntity>> mPerfectInfoCall = new GenericsCallback2<JSONEntity<ReturnEntity>>() {

        @Override
        public void onResponse(JSONEntity<ReturnEntity> response, int id) {
            if (response != null) {
                ReturnEntity object = response.getObject();
                if (object != null) {
                    // Copies the credit qualification status into AppContext.isAuthentication; a
                    // null response or object leaves it unchanged.
                    AppContext.isAuthentication = object.getCreditQualificationStatus();
                }
            }
        }
    };

    /**
     * 获取该用户是否开通了插件功能
     */
    private void getIsPlugUser() {
        // GETs the plug-in flag with the LT login key on a new thread. Whitespace is stripped
        // before comparing, e.g. a space, 1, CR and LF become 1 and store true; any other text
        // stores false, while a null reply or a WSError leaves the stored flag unchanged.
        if (!MeTools.isNetAvail(UISubMain.this)) {
            MeTools.toastNoNetWork(UISubMain.this);
            return;
        } else {
            new Thread() {
                public void run() {
                    try {
                        String flag = Caller.doGet1(AppContext.getLtLoginKey(),
                                "https://fin.payapp.example/fp-plug/user/isAuth?u=" + AppContext.getCustomerNo());
                        if (flag != null) {
                            // The \s* alternative alone already removes every whitespace run,
                            // including tab, CR and LF.
                            Pattern p = Pattern.compile("\\s*|\t|\r|\n");
                            Matcher m = p.matcher(flag);
                            flag = m.replaceAll("");
                            // Exactly 1 after stripping means a plug-in user; empty text or any
                            // other value stores false.
                            if ("1".equals(flag)) {
                                AppContext.setIsPlugUser(UISubMain.this, true);//是插件用户
                            } else {
                                AppContext.setIsPlugUser(UISubMain.this, false);//不是插件用户
                            }
                        }
                    } catch (WSError e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }

    /**
     * 乐收银营收
     */
    private void getLsyAmount() {
        // Shares isSending with the other guarded requests, so it is skipped while one is in
        // flight. Reply code 00 also captures content.feeAmount; 00 to 03 post GET_MSG_SUCC, 04
        // posts GOLOGIN, and any other code or a parse failure posts GET_MSG_FAIL. The Handler
        // clears isSending on each.
        if (!MeTools.isNetAvail(UISubMain.this)) {
            MeTools.toastNoNetWork(UISubMain.this);
            return;
        } else {
            if (!isSending) {
                isSending = true;
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            String json = null;
                            json = Caller.doGet1(AppContext.getLtLoginKey(), "http://v.payapp.example/customerapp"
                                    + "/lsycustomerorder/lsyCustomerInfo?customerNo=" + AppContext.getCustomerNo());
                            MeA.e("customerNo=----------》" + AppContext.getCustomerNo());
                            result = new JSONObject(json);
                            resultCode = result.optString("code");
                            // Only 00 carries content; feeAmount is read before posting so the
                            // Handler sees it.
                            if ("00".equals(resultCode)) {
                                resultCon = result.getJSONObject("content");
                                feeAmount = resultCon.optString("feeAmount");
                                UIHelper.sendMsgToHandler(handler, GET_MSG_SUCC);
                            } else if ("01".equals(resultCode)) {
                                UIHelper.sendMsgToHandler(handler, GET_MSG_SUCC);
                            } else if ("02".equals(resultCode)) {
                                UIHelper.sendMsgToHandler(handler, GET_MSG_SUCC);
                            } else if ("03".equals(resultCode)) {
                                UIHelper.sendMsgToHandler(handler, GET_MSG_SUCC);
                            } else if ("04".equals(resultCode)) {
                                UIHelper.sendMsgToHandler(handler, GOLOGIN);
                            } else {
                                UIHelper.sendMsgToHandler(handler, GET_MSG_FAIL);
                            }
                        } catch (Exception e) {

                            UIHelper.sendMsgToHandler(handler, GET_MSG_FAIL);
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * 获取广告图片地址
     */
    private void getImagePath() {
        // Uses its own isImageSending flag so ads load even while another request holds isSending.
        // Builds the ad query from customer number, local IP, MeTools.inte, device id, a fixed gps
        // value and a timestamp; the second URL differs only by an extra s parameter. Both
        // outcomes post a GETIMAPATH code whose handling clears the flag.
        if (!MeTools.isNetAvail(UISubMain.this)) {
            MeTools.toastNoNetWork(UISubMain.this);
            return;
        } else {
            if (!isImageSending) {
                isImageSending = true;
                new Thread() {

                    private String rev;

                    public void run() {
                        try {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("loginKey", AppContext.getLoginKey());
                            String adulr = "http://ads.payapp.example/a?app=1"
                                    + "&p=t"
                                    + "&uid="
                                    + AppContext.customerNo
                                    + "&ip="
                                    + MeTools.getLocalIpAddress()
                                    + "&net="
                                    + MeTools.inte
                                    + "&did="
                                    + AppContext.devUniqueID
                                    + "&os=android"
                                    + "&gps=39.512,83.123"
                                    + "&ts="
                                    + MeTools.getDatainfo();
                            String adulrls = "http://ads.payapp.example/a?app=1"
                                    + "&p=t"
                                    + "&uid="
                                    + AppContext.customerNo
                                    + "&ip="
                                    + MeTools.getLocalIpAddress()
                                    + "&net="
                                    + MeTools.inte
                                    + "&did="
                                    + AppContext.devUniqueID
                                    + "&os=android"
                                    + "&gps=39.512,83.123"
                                    + "&ts="
                                    + MeTools.getDatainfo()
                                    + "&s=leshoucustomer";
                            MeA.i("adulrls--1--"+adulrls);
                            MeA.i("adulr--2--"+adulr);
                            // The flag that GET_MSG_SUCC sets picks which URL is requested, which
                            // is why that branch calls getImagePath again.
                            if ("1".equals(AppContext.lsy_Isopen)) { // 已购买乐收银
                                rev = Caller.doGet1("", adulrls);
                                MeA.i("Tools.inte-是乐收--" + rev);
                                MeA.i("banner-是乐收并且购买过" + adulrls);
                            } else {
                                // 乐收银未购买
                                rev = Caller.doGet1("", adulr);
                                MeA.i("Tools.inte---不是乐收---" + rev);
                                MeA.i("banner-不是乐收" + adulr);
                            }

                            MeA.i("inmageRev-----" + rev);
                            // The parsed list of ad beans becomes the payload of GETIMAPATH_SUCC.
                            List<Imagepath.ImageBean> result = LefuTMsgParser.parseImagePathResultCeshi(rev);
                            MeA.i("-----ImagePathResult-获取图片地址---" + result);
                            UIHelper.sendMsgToHandler(handler, GETIMAPATH_SUCC, result);

                        } catch (Exception e) {
                            MeA.e("getImagePath--err==" + e);
                            UIHelper.sendMsgToHandler(handler, GETIMAPATH_FAIL);

                        }
                    }
                }.start();
            }
        }
    }

    /**
     * Empty; required by AbsListView.OnScrollListener.
     */
    @Override
    public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {

    }


    @Override
    public void onScrollStateChanged(AbsListView arg0, int arg1) {

    }

    /**
     * Sets a ListView's height so every row shows: each row is measured with unspecified specs (0,
     * 0) and the heights are summed, plus one divider between each pair. E.g. three rows of 100 px
     * with 2 px dividers give 300 + 2 × 2 = 304 px. With no adapter it returns without change.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        // 获取ListView对应的Adapter
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) {
            // listAdapter.getCount()返回数据项的数目
            View listItem = listAdapter.getView(i, null, listView);
            // 计算子项View 的宽高
            listItem.measure(0, 0);
            // 统计所有子项的总高度
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight
                + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        // listView.getDividerHeight()获取子项间分隔符占用的高度
        // params.height最后得到整个ListView完整显示需要的高度
        listView.setLayoutParams(params);
    }

    /**
     * 发送图片曝光请求
     */
    private void getrequestpm(final String pmUrl) {
        // Fires one GET per exposure URL on its own thread; the reply is only logged and failures
        // are swallowed.
        if (!MeTools.isNetAvail(UISubMain.this)) {
            MeTools.toastNoNetWork(UISubMain.this);
            return;
        } else {
            new Thread() {

                public void run() {
                    try {
                        String rev = Caller.doGet1("", pmUrl);

                        MeA.i("getrequestpm-啊啊啊啊啊啊啊-图片曝光后的返回---" + rev);

                    } catch (Exception e) {
                        MeA.e("getrequestpm--err==" + e);
                    }
                }
            }.start();
        }
    }

    /**
     * 注册极光id
     */
    private void registerMsgCenter() {
        // Registers only while the stored state is not success. It needs network, a push
        // registration id and a customer number, then GETs user_no, app, push_id, os_type and
        // loginKey. Code 0000 stores success so later resumes skip it; a different code or an
        // exception clears the state so the next onResume tries again.
        if (!TextUtils.equals(AppContext.getMsgCenterRegisterJpushState(), "success")) { // 只注册一次
            if (!MeTools.isNetAvail(UISubMain.this)) {
                MeTools.toastNoNetWork(UISubMain.this);
            } else if (TextUtils.isEmpty(AppContext.getJpushRegistionId())) {
                MeTools.showToast(UISubMain.this, "极光id为空");
            } else {
                MeA.i("getJpushRegistionId"
                        + AppContext.getJpushRegistionId());
                if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
                    MeTools.showToast(UISubMain.this, "用户编号为空");
                } else {
                    try {
                        String url = "http://v.payapp.example/customerapp/mc/register";
                        // Registration details are sent as query parameters of a GET.
                        OkHttpUtils.get()
                                .url(url
                                        + "?user_no="
                                        + AppContext.getCustomerNo()
                                        + "&app=LFT&push_id="
                                        + AppContext.getJpushRegistionId()
                                        + "&os_type=android"
                                        + "&loginKey="
                                        + AppContext.getLoginKey())
                                .build()
                                .execute(new GenericsCallback<MsgCenterRegisterJPushBean>(new JsonGenericsSerializator()) {
                                    @Override
                                    public void onError(Call call, Exception e, int id) {
                                        if (!TextUtils.isEmpty(e.toString())) {
                                            MeTools.showToast(UISubMain.this, e.toString());
                                        }
                                        MeA.e(
                                                "msg center register,failed:", e);
                                    }

                                    @Override
                                    public void onResponse(MsgCenterRegisterJPushBean response, int id) {
                                        if (response != null) {
                                            if (!TextUtils.isEmpty(response.code)) {
                                                if (TextUtils.equals(response.code,
                                                        "0000")) { // 注册Jpush 成功
                                                    MeA.i(
                                                            "msg center register Jpush success");
                                                    AppContext
                                                            .setMsgCenterRegisterJpushState(
                                                                    UISubMain.this,
                                                                    "success");
                                                } else { // 注册Jpush 后台处理失败
                                                    MeA.e(
                                                            "msg center register Jpush fail");
                                                    AppContext
                                                            .setMsgCenterRegisterJpushState(
                                                                    UISubMain.this,
                                                                    "");
                                                }
                                            }
                                        }
                                    }
                                });
                    } catch (Exception e) {
                        MeA.e("msg center register Jpush exception"
                                + e);
                        AppContext.setMsgCenterRegisterJpushState(this, "");
                    }
                }
            }
        }
    }

    /**
	 * 查询消息中心数目
	 */
    private void queryMsgCenterNum() {
        // Runs from onResume for non-visitors; code 0000 updates the unread marker through
        // processUnreadRedPointShow, while other codes and errors are only logged.
        if (!MeTools.isNetAvail(UISubMain.this)) {
            MeTools.toastNoNetWork(UISubMain.this);
            return;
        } else if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
            MeTools.showToast(UISubMain.this, "用户编号为空");
            return;
        } else {
            MeA.i("user_no value"
                    + AppContext.getCustomerNo());
            try {
                String url = "http://v.payapp.example/customerapp/mc/countUnread";
                OkHttpUtils.get()
                        .url(url
                                + "?user_no="
                                + AppContext.getCustomerNo()
                                + "&app=LFT"
                                + "&loginKey="
                                + AppContext.getLoginKey())
                        .build()
                        .execute(new GenericsCallback<MsgCenterUnReadNumBean>(new JsonGenericsSerializator()) {
                            @Override
                            public void onError(Call call, Exception e, int id) {
                                if (!TextUtils.isEmpty(e.toString())) {
                                    MeA.e(
                                            "msg center unRead num,failed:", e);
                                }
                            }

                            @Override
                            public void onResponse(MsgCenterUnReadNumBean response, int id) {
                                if (response != null) {
                                    if (!TextUtils.isEmpty(response.code)) {
                                        if (TextUtils.equals(response.code, "0000")) { // 查询成功
                                            MeA.i(
                                                    "msg center query unread num success");
                                            processUnreadRedPointShow(response);
                                        } else { // 查询失败
                                            if (!TextUtils.isEmpty(response.msg)) {
                                                MeA.e(
                                                        "msg center query unread num fail"
                                                                + response.msg);
                                            } else {
                                                MeA.e(
                                                        "msg center query unread num fail");
                                            }
                                        }
                                    }
                                }
                            }
                        });
            } catch (Exception e) {
                MeA.e("msg center unRead exception"
                        + e);
            }
        }
    }


    /**
	 * msg center show unread num
	 */
    protected void processUnreadRedPointShow(MsgCenterUnReadNumBean response) {
        // content is parsed as a long: above zero shows the marker and zero or below hides it,
        // e.g. 3 shows it. Empty content or a non-number leaves the marker as it was.
        if (!TextUtils.isEmpty(response.content)) {
            try {
                long num = Long.valueOf(response.content);
                MeA.i("msg center query unread num"
                        + num);
                if (num > 0) {
                    findViewById(R.id.iv_read_msg).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.iv_read_msg).setVisibility(View.GONE);
                }
            } catch (Exception e) {
                MeA.e("msg center query unread exception"
                        + e);
            }
        }
    }

    /**
     * Prompts a visitor to complete their information: the positive button, given no label, only
     * dismisses, and the kjsk_ok button opens UIPerfectInformation.
     */
    private void showDialog() {

        new CommonDialog.Builder(this)
                .setTitle(getString(R.string.warm_hint))
                .setMessage(R.string.unperfecttioninfo_hint)
                .setPositiveButton(null,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(R.string.kjsk_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startActivity(new Intent(UISubMain.this, UIPerfectInformation.class));
                    }
                }).create().show();
    }

    /**
     * Created as a field while the activity is built on the main thread, so messages from worker
     * threads and callbacks are handled there. Every message first closes the progress dialog and
     * clears isSending, so any message, even a delayed notice fetch, releases the guard;
     * isImageSending is cleared only by the two ad messages.
     */
    private Handler handler = new Handler() {
        // 界面包与本地页面的版本比较结果
        private int bjVsersion;

        @Override
        public void handleMessage(Message msg) {
            MeTools.closeDialog();
            isSending = false;
            if (msg.what == GETIMAPATH_SUCC || msg.what == GETIMAPATH_FAIL) {
                isImageSending = false;
            }

            switch (msg.what) {
                // A successful check acts on the reply, then refreshes ads, cashier state and
                // plug-in status through onRefresh.
                case CHECK_UPDATE_SUCC: {
                    MeA.i("更新检测成功 ！！");
                    AppUpdate appUpdate = (AppUpdate) msg.obj;
                    MeA.i("appUpdate-更新。。。。。。。--" + appUpdate);
                    // 处理消息
                    handleUpdateResult(appUpdate);
                    onRefresh();
                    break;
                }

                // Any update failure stores 0 as the update time, shows a toast and still fetches
                // notices after 3000 ms.
                case CHECK_UPDATE_FAIL: // 检查更新出错
                    AppContext.setAppUpdateTime(UISubMain.this, 0);
                    MeTools.showToast(UISubMain.this, "检查更新出错");
                    UIHelper.sendMsgToHandler(handler, GET_NOTI_DELAYED_3000, 0,
                            3000);
                    break;
                // Verification and unpacking run here on the main thread.
                case GET_PAC_SUCCESS: // 获取新界面成功
                    MeA.i("下载界面资源成功，开始解压缩");
                    checkPackageInfo();
                    break;
                case GET_PAC_FAIL: // 获取新界面失败
                    AppContext.setAppUpdateTime(UISubMain.this, 0);
                    UIHelper.sendMsgToHandler(handler, GET_NOTI_DELAYED_3000, 0,
                            3000);
                    MeTools.showToast(UISubMain.this, "Package下载失败");
                    break;
                // Stores INIT_OLD_PAGE_PATH through setPageIndex and clears the page version;
                // loadLocalPage then loads the bundled page and rewrites the old-page index and
                // version from the bundled app.cfg, so startInit picks the assets page next time.
                case CHECK_PACINFOR_FAIL: // 校验PAC出错
                    AppContext.setPageIndex(UISubMain.this,
                            AppConfig.INIT_OLD_PAGE_PATH);
                    AppContext.setPageVersion(UISubMain.this, "");
                    AppContext.setAppUpdateTime(UISubMain.this, 0);
                    loadLocalPage();
                    UIHelper.sendMsgToHandler(handler, GET_NOTI_DELAYED_3000, 0,
                            3000);
                    break;
                // Re-reads the unpacked app.cfg, compares it with assepageVer, and loads
                // INIT_PAGE_PATH for 1 or the downloaded index for 2, both without query
                // parameters; the onRefresh at the end leads to GET_MSG_SUCC, which reloads the
                // page with them.
                case CHECK_PACINFOR_SUCCESS: { // 校验page成功

                    MeA.i("----------->应用检查更新成功！加载缓存----file://"
                            + AppContext.getOldPageIndex());
                    unzipDir = getFilesDir() + "/zip/";
                    File file = new File(unzipDir + "/app.cfg");
                    try {
                        //获取解压文件的版本号
                        if (file.equals(file)) {
                            // The version from the just-unpacked app.cfg goes into cfgvercode, so
                            // later loadDownLoadOldPage and loadDownLoadNewPage calls compare
                            // against it.
                            PackageResult pageresult = MeTools.getDesFileCfg(new FileInputStream(file));
                            cfgvercode = pageresult.pageVer;
                            MeA.i("cfg的版本号-----" + cfgvercode);
                            bjVsersion = MeTools.BjVsersion(assepageVer,cfgvercode);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    // bjVsersion is a Handler field kept between messages; if reading app.cfg
                    // failed, the previous comparison decides, and before any comparison it is 0,
                    // so no page loads.
                    if (bjVsersion == 1) {
                        webView.loadUrl(AppConfig.INIT_PAGE_PATH);
                    } else if (bjVsersion == 2) {
                        webView.loadUrl("file://" + AppContext.getOldPageIndex());
                    }
                    UIHelper.sendMsgToHandler(handler, GET_NOTI_DELAYED_3000, 0,
                            3000);
                    onRefresh();
                    break;
                }

                // Turns getLsyAmount's code into lsy_Isopen: 00 gives 1 with the fee as amount, 01
                // and 03 give 0 with amount 0, and 02 gives 2 and keeps the amount. The page is
                // then reloaded with the new query, from INIT_PAGE_PATH when the assets marker is
                // stored or through loadDownLoadNewPage otherwise. Ads are refreshed last because
                // the ad URL depends on lsy_Isopen.
                case GET_MSG_SUCC:
                    // 收到消息
                    isSending = false;
                    if ("00".equals(resultCode)) {

                        AppContext.lsy_Isopen = "1";
                        AppContext.lsy_Amount = feeAmount;
                        // The assets marker means no downloaded page is in use, so the bundled
                        // page is reloaded with the new query.
                        if (AppConfig.INIT_OLD_PAGE_PATH.equals(AppContext.getOldPageIndex())) { //加载Assest
                            MeA.i("商户开通乐收银----加载Assest页面");
                            webView.loadUrl(AppConfig.INIT_PAGE_PATH
                                    + "?num=" + AppContext.lsy_Isopen
                                    + "&mon=" + AppContext.lsy_Amount +
                                    "&postType=" + AppContext.lsy_Device
                                    + "&customer=" + AppContext.getCustomerNo()
                                    + "&loginKey=" + AppContext.getLtLoginKey());
                        } else {
                            MeA.i("商户开通乐收银----加载缓存路径页面");
                            loadDownLoadNewPage();
                        }
                    } else if ("01".equals(resultCode) || "03".equals(resultCode)) {
                        AppContext.lsy_Isopen = "0";
                        AppContext.lsy_Amount = "0";
                        // 加载下载的页面
                        if (AppConfig.INIT_OLD_PAGE_PATH.equals(AppContext.getOldPageIndex())) { //加载Assest
                            MeA.i("商户未开通乐收银----加载Assest页面" + "---"
                                    + AppContext.lsy_Isopen);
                            webView.loadUrl(AppConfig.INIT_PAGE_PATH
                                    + "?num=" + AppContext.lsy_Isopen
                                    + "&mon=" + AppContext.lsy_Amount +
                                    "&postType=" + AppContext.lsy_Device
                                    + "&customer=" + AppContext.getCustomerNo()
                                    + "&loginKey=" + AppContext.getLtLoginKey());
                        } else {
                            MeA.i("商户未开通乐收银----加载缓存路径页面");
                            loadDownLoadNewPage();
                        }
                    } else if ("02".equals(resultCode)) {
                        AppContext.lsy_Isopen = "2";
                        // 加载下载的页面
                        if (AppConfig.INIT_OLD_PAGE_PATH.equals(AppContext.getOldPageIndex())) { //加载Assest
                            MeA.i("商户未开通乐收银----加载Assest页面" + "---"
                                    + AppContext.lsy_Isopen);
                            webView.loadUrl(AppConfig.INIT_PAGE_PATH
                                    + "?num=" + AppContext.lsy_Isopen
                                    + "&mon=" + AppContext.lsy_Amount +
                                    "&postType=" + AppContext.lsy_Device
                                    + "&customer=" + AppContext.getCustomerNo()
                                    + "&loginKey=" + AppContext.getLtLoginKey());
                        } else {
                            MeA.i("商户未开通乐收银----加载缓存路径页面---");
                            loadDownLoadNewPage();
                        }
                    }
                    getImagePath();// 保存营收金额后刷新广告
                    break;
                // Only a toast; lsy_Isopen and the page stay as they were.
                case GET_MSG_FAIL:
                    // 未收到数据
                    MeTools.showToast(UISubMain.this, "请求数据失败");
                    break;
                // Reply code 04 from getLsyAmount returns to login and finishes without clearing
                // the session, unlike LOGIN_OUT_DATE below.
                case GOLOGIN:
                    // 登录超时
                    MeTools.showToast(UISubMain.this, "登录超时，请重新登陆");
                    startActivity(new Intent(UISubMain.this, com.bramelin.mobile.ui.UILogin.class));
                    finish();
                    break;
                case LOGIN_OUT_DATE:
                    // 登录超时
                    MeTools.showToast(UISubMain.this, "登录超时，请重新登陆");
                    AppContext.logout(UISubMain.this);
                    startActivity(new Intent(UISubMain.this, com.bramelin.mobile.ui.UILogin.class));
                    finish();
                    break;
                // A literal code with no named constant in this class; it only shows a toast.
                case 1080:
                    MeTools.showToast(UISubMain.this, "检测开通失败");
                    break;
                case CHECK_UPDATE_LOG:
                    MeTools.showDialogExit(UISubMain.this);
                    break;

                case GET_NOTI_DELAYED_3000:
                    fetchNotice();
                    break;
                case CHECK_UPDATE_3000:
                    checkUpdate();
                    break;
                // Shared WSError branch for checkKjfk and checkSjcz. A null error shows the
                // generic request error; code 838 with message 123 opens UIHqbProtocol; code 1120
                // with message E0 opens login; MeA.SERVER_ERR with E0 only shows a toast. Other
                // messages under 838 and 1120 go to UIHelper.commErrProcess, and for other codes a
                // false result from showCommonErr shows the message while a true one shows
                // 检测开通失败E00.
                case MeA.HANDLE_ERR: {
                    WSError err = (WSError) msg.obj;
                    if (err == null) {
                        MeTools.showToast(UISubMain.this,
                                getResources().getString(
                                        R.string.requesting_data_error));
                    } else if (err.getErrCode() == 838) { // 前端返回的特殊code
                        if ("123".equals(err.getMessage())) {
                            // 跳转协议页面
                            Intent intent2 = new Intent(UISubMain.this,
                                    UIHqbProtocol.class);
                            startActivity(intent2);
                        } else {
                            UIHelper.commErrProcess(UISubMain.this, err);
                        }
                    } else if (err.getErrCode() == 1120) { // 前端返回的特殊code
                        if ("E0".equals(err.getMessage())) {
                            startActivity(new Intent(UISubMain.this,
                                    com.bramelin.mobile.ui.UILogin.class));
                        } else {
                            UIHelper.commErrProcess(UISubMain.this, err);
                        }
                    } else if (err.getErrCode() == MeA.SERVER_ERR) {
                        String code = err.getMessage();
                        if ("E0".equals(code)) {// 登陆超时
                            MeTools.showToast(UISubMain.this, "登录过期，请重新登录");
                        }
                    } else {// 其它情况处理
                        if (!MeTools.showCommonErr(UISubMain.this, err)) {// 未处理，显示错误信息
                            MeTools.showToast(UISubMain.this,
                                    err.getMessage());
                        } else {
                            MeTools.showToast(UISubMain.this, "检测开通失败"
                                    + "E00");
                        }
                    }
                    break;
                }

                case CHECK_SJCZ_SUCCESS: {
                    isSending = false;
                    ResponseKcBean result = (ResponseKcBean) msg.obj;
                    if ("0".equals(result.resultCode)) {
                        if ("Y".equals(result.resultValue)) {
                            Intent intent = new Intent(UISubMain.this,
                                    UIKcMain.class);
                            startActivity(intent);
                        } else {
                            MeTools.showToast(UISubMain.this, "E08");
                        }
                    } else if ("1".equals(result.resultCode)) {
                        MeTools.showToast(UISubMain.this, result.resultMsg
                                + "E01");
                    } else {
                        MeTools.showToast(UISubMain.this, result.resultMsg
                                + "E10");
                    }
                    break;
                }
                // Re-initialises the current reader before opening ConsumeScreenVip with the
                // content stored by checkVip.
                case CHECK_VIP_SUCC: {
                    AppContext.initMeDevice(UISubMain.this, AppContext
							.getMeCurrDevizeType());
                        Intent intent = new Intent(UISubMain.this,
                                ConsumeScreenVip.class);
                        intent.putExtra("content", content);
                        startActivity(intent);
                    break;
                }
                // Every checkVip failure, including request and parse errors, still opens the
                // plain consumption screen.
                case CHECK_VIP_FAIL: {
                        Intent intent = new Intent(UISubMain.this,
                                ConsumeScreen.class);
                        startActivity(intent);
                    break;
                }
                // Replaces IMAinfos with a new list built from the reply: each bean's url, token
                // and cm become the image, id and click URL, and all its pm URLs are copied into
                // the ad. The list is saved and handed to the carousel after each ad is added.
                // Afterwards the first stored token map is loaded, an exposure request is fired
                // for every pm URL of every ad, each token is recorded in the map and the map is
                // saved.
                case GETIMAPATH_SUCC:
                    List<Imagepath.ImageBean> bean = (List<Imagepath.ImageBean>) msg.obj;

                    List<MeADInfo> mylist=new ArrayList<MeADInfo>();

                    IMAinfos = (ArrayList<MeADInfo>) mylist;

                    // A null or empty list leaves IMAinfos empty and the carousel unchanged, but
                    // the exposure step below still runs.
                    if(bean!=null&&bean.size()>0){
                        for( int i=0;i<bean.size();i++){
                            Imagepath.ImageBean imageBean = bean.get(i);
                            adClickUrl = imageBean.cm;
                            token = imageBean.token;
                            imaUrl = imageBean.url;
                            MeADInfo info = new MeADInfo();
                            info.setUrl(imaUrl);
                            info.setId(token);
                            info.setGgURL(adClickUrl);
                            List<String> listpm = imageBean.pm;
                            for (int j=0;j<listpm.size();j++){
                                pm = listpm.get(j);
                                info.getListpm().add(pm);
                            }
                            IMAinfos.add(info);
                            // pm still holds the last URL from the inner loop, or the previous
                            // ad's value when this ad has none.
                            pmmap.put(token,pm);
                            try {
                                AppContext.setMeImaList(UISubMain.this,mylist);
                                AppContext.setMeImaList(UISubMain.this,IMAinfos);
                            }catch (IOException e){}

                            mAdView.setImageResources(IMAinfos,
                                    mAdCycleViewListener);
                            System.out.println(adClickUrl + "--cm--" + token
                                    + "---token--"+imaUrl + "---Url--"+pm+"----pm");
                        }
                    }
                    strpmlist.add(pmmap);
                    try {
                        // If the stored list is empty or unreadable, get(0) throws into the catch
                        // and no exposure requests are sent for this batch.
                        List<Map<String, String>> strmapPm = MeTools.String2mapSceneList(AppContext.getImaListpm());
                        Map<String, String> mymap = strmapPm.get(0);
                        MeA.i("mymap----size  Q!!!!!!!----"+mymap.size());
                        for (int k = 0; k < IMAinfos.size(); k++) {
                            for (int g = 0; g < IMAinfos.get(k).getListpm().size(); g++) {
                                String pnurl = IMAinfos.get(k).getListpm().get(g);
                                MeA.i("曝光接口  M------"+pnurl);
                                getrequestpm(pnurl);
                            }
                            // The map only records tokens; the exposures above are requested
                            // whether or not a token was already present.
                            mymap.put(IMAinfos.get(k).getId(), IMAinfos.get(k).getId());
                        }
                        // strpmlist ends up holding just the updated stored map before it is
                        // saved.
                        strpmlist.clear();
                        strpmlist.add(mymap);
                        AppContext.setImaListpm(UISubMain.this,strpmlist);
                    }catch (Exception  e){
                        e.printStackTrace();
                    }

                    break;
                case CHECK_KJSK_SUCCESS: {
                    isSending = false;
                    String result_kjsk = (String) msg.obj;
                    if ("open".equals(result_kjsk)) {
                        // 已开通快捷收款
                        Intent intent = new Intent(UISubMain.this,
                                UIkjfkMain.class);
                        startActivity(intent);
                    } else if ("noOpen".equals(result_kjsk)) {
                        // 未开通快捷收款
                        Intent intent = new Intent(UISubMain.this,
                                UIKjfkXY.class);
                        startActivity(intent);
                    } else if ("unSupport".equals(result_kjsk)) {
                        // 您尚未开通该功能
                        MeTools.showToast(UISubMain.this,
                                getString(R.string.kjsk_unsurport));
                    }
                    break;
                }
                // cashAvailable from checkCustomer's reply is passed on to UICash.
                case CHECK_CUSTOMER_SUCCESS: {
                    isSending = false;
                    String cashAvailable = (String) msg.obj;
                    Intent intent = new Intent(UISubMain.this, UICash.class);
                    intent.putExtra("cashAvailable", cashAvailable);
                    startActivity(intent);
                    break;
                }
                // The server's reason from checkCustomer's reply is passed on to UICashException.
                case CHECK_CUSTOMER_FAILED: {
                    isSending = false;
                    String reason = (String) msg.obj;
                    MeA.i("未开通自助提现原因---" + reason);
                    Intent itnt = new Intent(UISubMain.this, UICashException.class);
                    itnt.putExtra("reason", reason);
                    startActivity(itnt);
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * 广告点击后的监听事件
     */
    private ImageCycleView.ImageCycleViewListener mAdCycleViewListener = new ImageCycleView.ImageCycleViewListener() {
        // Holds the click URL of the last tapped ad.
        private String urlcm;

        // Records a TCAgent event, then routes by the tapped ad's click URL: one containing
        // needkey gets the URL-encoded loginKey and customerNo appended and opens UIAdService; one
        // containing native is decoded as UTF-8 and the text after native| runs as a business
        // code; anything else is decoded as GBK and opened in UIAdService. checkIsBindCustomer
        // runs after every tap, whatever the route.
        @Override
        public void onImageClick(final MeADInfo ad, final
        int position, View imageView) {
            MeA.i("onImageClick----" + position);
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("广告内容", "第" + position + "个广告");
                // 填入自定义的event ID
                TCAgent.onEvent(UISubMain.this, talkingDataHomeEvenTId, "点击轮播广告");
                // Skips routing for a position beyond the current list, e.g. after IMAinfos was
                // replaced by a shorter one.
                if (IMAinfos != null && IMAinfos.size() > position) {
                    urlcm = IMAinfos.get(position).getGgURL();
                    MeA.i(urlcm + "-----cmcmmmmmmmm");
                    if (urlcm.contains("needkey")) {
                        MeA.i("包含needkey");
                        // The parameters are encoded as one value, so & and = arrive
                        // percent-encoded after the ad's URL, e.g. &loginKey= becomes
                        // %26loginKey%3D.
                        String encode = URLEncoder.encode("&loginKey=" + AppContext.getLtLoginKey() + "&customerNo=" + AppContext.getCustomerNo(), "UTF-8");
                        String urlneedkey = urlcm + encode;
                        MeA.i(urlcm + "------包含nedURL");
                        Intent intent = new Intent(UISubMain.this, UIAdService.class);
                        intent.putExtra("webcm", urlneedkey);
                        startActivity(intent);
                    }else if(urlcm.contains("native")){
                        String encode = URLDecoder.decode(urlcm,"Utf-8");
                        String[] split = encode.split("native\\u007C");

                        MeA.i("跳转到哪里 ？--"+encode+" 截取后---"+split[1]);
                        execLocalMethod(split[1],null);
                    } else {
                        // Click URLs without needkey or native are treated as GBK percent-encoded.
                        String decode = URLDecoder.decode(urlcm, "gbk");
                        MeA.i(decode + "--decode");
                        Intent intent = new Intent(UISubMain.this, UIAdService.class);
                        intent.putExtra("webcm",decode);
                        startActivity(intent);
                    }
                }
            } catch (Exception e) {
                MeA.e("tiao zhuan err" + e.getMessage());
            }

            checkIsBindCustomer();
        }

        @Override
        public void displayImage(String imageURL, ImageView imageView) {
            // Images load through the Universal Image Loader singleton, which has to be configured
            // before the carousel draws.
            ImageLoader.getInstance().displayImage(imageURL, imageView);

        }
    };

}
