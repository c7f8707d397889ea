/*
 * Home screen activity that loads banner ads, articles, the merchant's product type with today's
 * totals and fee rate, device binding state, app update checks and notices. It also routes taps,
 * banner links and web-page requests to the payment, top-up, withdrawal and device screens.
 * Requests run on AppContext.mPool, a raw Thread, OkHttp and Retrofit callbacks and model
 * observers; pool and thread results return through the inner Handler, which closes the progress
 * dialog and clears isSending before it dispatches on the message code. onResume drives the
 * refresh: banners and the product type are fetched, and the product-type reply then starts the
 * today-total and fee-info requests. Payment taps and every execLocalMethod request first pass
 * checkIsBindCustomer, and payment flows then pass initSuccess, which reads isHasDevice and
 * devizeInfo as set by the device-info reply.
 */
package com.bramelin.mobile.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import cn.jpush.android.api.JPushInterface;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dornenex.mobile.Entity.ReturnEntity;
import com.dornenex.mobile.dialog.CommonDialog;
import com.lansavex.lefu.mobile.shortcutbadger.ShortcutBadger;
import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.AppManager;
import com.bramelin.mobile.R;
import com.bramelin.mobile.http.facade.ServerAddress;
import com.bramelin.mobile.activity.machines.UIBindList;
import com.bramelin.mobile.activity.machines.UIDeviceList;
import com.bramelin.mobile.base.BaseActivity;
import com.bramelin.mobile.client.bean.lefut.NoticeResult;
import com.bramelin.mobile.client.bean.lefut.NoticeVO;
import com.bramelin.mobile.client.bean.lefut.OwnDeviceVO;
import com.bramelin.mobile.client.bean.request.Imagepath;
import com.bramelin.mobile.client.bean.response.ResponseKcBean;
import com.bramelin.mobile.client.core1.TimeOutException;
import com.bramelin.mobile.client.message.LefuTMsgParser;
import com.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.bramelin.mobile.model.CustomerAppModel;
import com.bramelin.mobile.model.MobileExtraserverModel;
import com.bramelin.mobile.model.MobilelrModel;
import com.bramelin.mobile.qpos.QPBtSearchQpos;
import com.bramelin.mobile.ui.dralero.BtSearchDralero;
import com.bramelin.mobile.ui.common.CCPBMain;
import com.bramelin.mobile.ui.common.ConsumeScreen;
import com.bramelin.mobile.ui.common.MobileRechargeScreen;
import com.bramelin.mobile.ui.common.NfcConsumeScreen;
import com.bramelin.mobile.ui.common.OrderScreen;
import com.bramelin.mobile.ui.landi.BtSearchLandi;
import com.bramelin.mobile.ui.login.UIPerfectInformation;
import com.bramelin.mobile.ui.newland.BtSearchNewLand;
import com.bramelin.mobile.ui.ty.BtSearchTy;
import com.bramelin.mobile.ui.uimine.UITradeManageActivity;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.bramelin.mobile.utils.WebJSInterface;
import com.bramelin.mobile.utils.vo.DevizeInfo;
import com.bramelin.mobile.utils.vo.DevizeMode;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.lansavex.bramelin.mobile.utils.vo.PackageResult;
import com.bramelin.mobile.widget.ADInfo;
import com.bramelin.mobile.widget.ImageCycleView;
import com.bramelin.okhttp.JsonGenericsSerializator;
import com.bramelin.okhttp.OkHttpUtils;
import com.bramelin.okhttp.callback.GenericsCallback;
import com.bramelin.okhttp.callback.GenericsCallback2;
import com.bramelin.okhttp.responseBean.AppUpdate;
import com.bramelin.okhttp.responseBean.ArticleListBean;
import com.bramelin.okhttp.responseBean.CheckCustomerBean;
import com.bramelin.okhttp.responseBean.DeviceInfoListBean;
import com.bramelin.okhttp.responseBean.FindDeviceInfoBean;
import com.bramelin.okhttp.responseBean.JSONEntity;
import com.bramelin.okhttp.responseBean.MinePageDataBean;
import com.lansavex.bramelin.okhttp.responseBean.MsgCenterRegisterJPushBean;
import com.bramelin.okhttp.responseBean.MsgCenterUnReadNumBean;
import com.bramelin.okhttp.responseBean.ProductTypeBean;
import com.bramelin.okhttp.responseBean.SignBean;
import com.bramelin.okhttp.responseBean.SwipInfoShowBean;
import com.bramelin.okhttp.responseBean.TodayOrderTotalBean;
import com.bramelin.okhttp.responseBean.YunPiaoBean;
import com.bramelin.okhttp.retrofit.SimpleObserver;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

@SuppressLint("NewApi")
public class UISubMain extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener, WebJSInterface.DoBusiness {
    /**
     * One in-flight guard shared by getImagePath, checkVip, checkKjfk and checkSjcz: each skips
     * its request while the flag is true and sets it before starting. handleMessage clears it on
     * every message, so the first of these requests to report back lets all four start again.
     */
    private boolean isSending = false;

    /**
     * Message codes for the handler switch; each background request posts the code that matches
     * its outcome. The values must stay distinct from one another and from A.HANDLE_ERR and the
     * literal 1080 case, because Java rejects duplicate case labels.
     */
    private static final int GOLOGIN = 0x5015;

    protected static final int GETIMAPATH_SUCC = 0x5016;
    protected static final int GETIMAPATH_FAIL = 0x5017;
    /**
     * Outcomes of checkVip. Both codes end on ConsumeScreen, but only the success case passes the
     * content extra and first re-initialises the current device.
     */
    private static final int CHECK_VIP_SUCC = 8199;
    private static final int CHECK_VIP_FAIL = 8200;
    /**
     * Posted by checkVip when the reply's errCode is 23 or E0; the handler then logs out through
     * AppContext, opens UILogin and finishes this screen.
     */
    private static final int LOGIN_OUT_DATE = 8201;
    /**
     * Results of checkUpdate. On success msg.obj carries the AppUpdate reply that
     * handleUpdateResult reads, and on failure the stored update time is reset to 0.
     */
    private static final int CHECK_UPDATE_SUCC = 0x5001;
    private static final int CHECK_UPDATE_FAIL = 0x5002;
    /**
     * The handler opens UICash with a cashAvailable extra for success, or UICashException with a
     * reason extra, both taken from msg.obj as strings.
     */
    protected static final int CHECK_CUSTOMER_SUCCESS = 0x5018;
    protected static final int CHECK_CUSTOMER_FAILED = 0x5019;

    /**
     * Posted by checkKjfk. Success carries the server's result string, which the handler maps to a
     * screen; failure only clears isSending.
     */
    private static final int CHECK_KJSK_SUCCESS = 0x5008;
    private static final int CHECK_KJSK_FAIL = 0x5009;

    /**
     * Posted by checkSjcz: failure only clears isSending, while success carries a ResponseKcBean
     * that the handler inspects.
     */
    private static final int CHECK_SJCZ_FAIL = 0x5010;

    private static final int CHECK_SJCZ_SUCCESS = 0x5011;
    /**
     * On this code the handler only calls Tools.showDialogExit.
     */
    private static final int CHECK_UPDATE_LOG = 0x5012;

    /**
     * Last exposure URL copied in the GETIMAPATH_SUCC case. Each banner's loop leaves it on that
     * banner's final pm entry, which pmmap then stores under the banner token; a banner with no pm
     * entries therefore gets the previous banner's value. Being static, the value outlives this
     * activity instance.
     */
    public static String pm;
    @BindView(R.id.stick_pay_ll)
    LinearLayout stickPayLL;

    /**
     * Filled only when the product type is ZZTX, from the amount that mCheckCashObserver stored in
     * AppContext.
     */
    @BindView(R.id.cashable_amount_tv)             //可提现金额
            TextView mCashableAmount;

    /**
     * Container that addView empties and refills with one inflated item per article.
     */
    @BindView(R.id.interst_content)
    LinearLayout linearLayout;
    /**
     * The divider and the ZZTX row become visible only when todayOrderTotalObserver sees the ZZTX
     * product type.
     */
    @BindView(R.id.iv_zztx_divide)
    ImageView mDivide;
    @BindView(R.id.rl_submain_trademanage)
    RelativeLayout mTradeManager;
    @BindView(R.id.t1_zztx_ll)
    LinearLayout mZztx_LL;
    @BindView(R.id.pay_by_card_ll)
    LinearLayout payCardLL;
    /**
     * Made visible for the MD, T1 and ZZTX product types; for any other type it keeps its layout
     * visibility.
     */
    @BindView(R.id.pending_settlement_ll)
    LinearLayout pendingSettlementLL;
    @BindView(R.id.pending_settlement_tv)
    TextView pendingSettlementTV;
    @BindView(R.id.scan_code_payment_ll)
    LinearLayout scanCodeLL;
    @BindView(R.id.settlement_time_tv)
    TextView settlementTimeTV;
    @BindView(R.id.settlement_today_tv)
    TextView settlementTodayTV;
    @BindView(R.id.t1_md_ll)
    LinearLayout t1MD_LL;
    @BindView(R.id.today_credit_card_tv)
    TextView todayCreditCardTV;
    @BindView(R.id.withdrawals_ll)
    LinearLayout withdrawals_ll;

    private String feeAmount;
    private JSONObject result;
    private String resultCode;
    private JSONObject resultCon;
    /**
     * Device list from the last device-info reply with a non-empty list; the A06 branch passes it
     * to UIBindList as the mList extra.
     */
    private ArrayList<FindDeviceInfoBean> mDeviceList;
    /**
     * Device state from the device-info reply: 0 before any reply or when none is bound, -1 when
     * the list has no device with a MAC, and 1 when a device with a MAC was chosen or the stored
     * details were reused. initSuccess and the A06 branch choose their screens from it.
     */
    private int isHasDevice = 0;
    private String talkingDataHomeEvenTId = "主页";

    /**
     * Queued from startInit and from the guide or initViews; the handler answers them by calling
     * checkUpdate and fetchNotice on the main thread.
     */
    private static final int CHECK_UPDATE_3000 = 0x5100;
    private static final int GET_NOTI_DELAYED_3000 = 0x5200;    //公告获取延时

    @Override
    public int layoutResId() {
        return R.layout.sub_main;
    }

    /**
     * Event group passed as the second argument of every Tools.dataCount call in this class, so
     * all home-screen taps are counted under one id.
     */
    private String event_id = "main_page";
    /**
     * Separate in-flight guards: isSendingYunPiao for stepPage and sending for getSwipCardData, so
     * these requests do not block, or get blocked by, isSending.
     */
    boolean isSendingYunPiao = false;
    boolean sending = false;

    /**
     * Called at the end of initViews. It queues the update check, creates mMesModel, starts the
     * banner request and loads user data. getUserData and the later onResume calls use mMesModel,
     * so it must be built before them. The JPush registration id is cached when present, because
     * registerMsgCenter does nothing without it.
     */
    protected void initData() {
        // Parses at most the first three characters of the release string, and the number is only
        // logged. For "8.1.0" this gives "8.1" and 8.1; for "10" the length limit keeps "10" and
        // gives 10.0; for "12.1" it keeps "12." and gives 12.0.
        double version = Double.parseDouble(android.os.Build.VERSION.RELEASE.substring(0, Math.min(3, android.os.Build.VERSION.RELEASE.length())));
        A.i("UISubMain------系统版本号------" + Build.VERSION.RELEASE + "-----" + version);
        // 开始页面初始化
        startInit();
        mMesModel = new MobileExtraserverModel(this);
        getImagePath();
        getUserData();
        // The registration id can be empty before JPush has registered; nothing is cached then,
        // and registerMsgCenter stays idle until a later start finds an id.
        if (!TextUtils.isEmpty(JPushInterface.getRegistrationID(UISubMain.this))) {
            A.i("jpush id----->" + JPushInterface.getRegistrationID(UISubMain.this));
            AppContext.setJpushRegistionId(UISubMain.this, JPushInterface.getRegistrationID(UISubMain.this));
        }
    }

    private ArticleListBean response;

    /**
     * 解析数据 添加到子试图中
     */
    private void addView(ArticleListBean response) {
        // Removes the previous items so each successful article reply replaces the list rather
        // than appending to it.
        linearLayout.removeAllViews();
        for (int i = 0; i < response.object.size(); i++) {
            View view = LayoutInflater.from(getBaseContext()).inflate(R.layout.home_interest_item, null);
            //文章标题
            final TextView content1 = (TextView) view.findViewById(R.id.content1);
            content1.setText(response.object.get(i).title);
            //文章内容
            final TextView content2 = (TextView) view.findViewById(R.id.content2);
            content2.setText(response.object.get(i).summary);
            //文章图片
            final SimpleDraweeView image = (SimpleDraweeView) view.findViewById(R.id.image);
            Uri uri_circle = Uri.parse(response.object.get(i).thumbUrl);
            image.setImageURI(uri_circle);
            // Copies the loop index into a final local so the click listener can label its
            // analytics event; the third article is reported as "文章2".
            final int tag = i;
            // Stores the article id on the view, and the click handler reads it back from the
            // clicked view to pass as the id extra to the details screen.
            view.setTag(response.object.get(i).id);
            view.setOnClickListener(new View.OnClickListener() {//子试图的点击事件，

                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(UISubMain.this, UIHomeDetailsActvity.class);
                    intent.putExtra("id", view.getTag().toString());
                    startActivity(intent);
                    Tools.dataCount(UISubMain.this, event_id, "syinfo", "文章" + tag);
                }
            });
            // Items fill the container's width and size their height to the inflated layout.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            linearLayout.addView(view, params);
            editViews.add(view);//添加到子试图的集合中。
        }
    }

    @OnClick({R.id.pay_by_card_ll, R.id.scan_code_payment_ll, R.id.stick_pay_ll, R.id.withdrawals_ll, R.id.rl_submain_trademanage})
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_read_msg:
                if (checkIsBindCustomer()) {
                    Tools.dataCount(this, event_id, "symsg", "消息");
                    startActivity(new Intent(this, UIMsgCenterHome.class));
                }
                break;
            case R.id.pay_by_card_ll:
                if (checkIsBindCustomer()) {
                    Tools.dataCount(this, event_id, "sypay", "刷卡支付");
                    // Sets AppContext's device state for the currently selected type before
                    // initSuccess and the Tools checks read it.
                    AppContext.initDevice(this, AppContext.getCurrDevizeType());
                    //检查蓝牙，检查VPOS签到，
                    if (!initSuccess()) {
                    } else {
                        // initSuccess, Tools.IsInitialize and Tools.IsCheck must all pass on
                        // devizeInfo; any of them returning false leaves the tap with no further
                        // action from this method.
                        if (Tools.IsInitialize(UISubMain.this, devizeInfo)) {
                            if (Tools.IsCheck(UISubMain.this, devizeInfo)) {
                                // undoCount comes from the last checkSign reply. Only a count of
                                // zero or below lets the card payment start checkVip, so a count
                                // of 2 shows check_sign_tips instead.
                                if (AppContext.undoCount <= 0) {
                                    checkVip();
                                } else {
                                    Tools.showNotify(UISubMain.this, getString(R.string.check_sign_tips));
                                }
                            }
                        }
                    }
                } else {
                    return;
                }
                break;
            case R.id.scan_code_payment_ll:    //二维码收款
                if (checkIsBindCustomer()) {
                    Tools.dataCount(this, event_id, "sypay", "扫码支付");
                    Intent intent = new Intent(this, UIQrCodePay.class);
                    // The scan-to-pay screen gets a fixed receiving URL, and the same URL is used
                    // by the A13 business code.
                    intent.putExtra("url", "http://v.pay.example/customerapp//qrcode/qrcodeReceiveQR");
                    startActivity(intent);
                } else {
                    return;
                }
                break;
            case R.id.stick_pay_ll:    //挥卡支付
                if (checkIsBindCustomer()) {
                    // The NFC payment uses the same rule as card payment: a positive undoCount
                    // blocks it with check_sign_tips.
                    if (AppContext.undoCount <= 0) {
                        Tools.dataCount(this, event_id, "sypay", "挥卡支付");
                        startActivity(new Intent(UISubMain.this, NfcConsumeScreen.class));
                    } else {
                        Tools.showNotify(UISubMain.this, getString(R.string.check_sign_tips));
                    }
                } else {
                    return;
                }
                break;
            case R.id.rl_submain_trademanage:                           //交易管理
                // isFormal is stored from the getUserData reply. "Y" opens trade management, "N"
                // asks the user to complete their information, and any other value, including
                // empty before the reply arrives, does nothing.
                if (TextUtils.equals("Y", AppContext.getIsFormal())) {
                    startActivity(new Intent(this, UITradeManageActivity.class));
                } else if (TextUtils.equals("N", AppContext.getIsFormal())) {
                    Tools.showNotify(this, "请先完善个人信息");
                    startActivity(new Intent(this, UIPerfectInformation.class));
                }
                break;

            case R.id.withdrawals_ll:                                 //提现
                Tools.dataCount(this, event_id, "sycash", "提现");
                // The cashable amount is empty unless mCheckCashObserver stored a non-empty value,
                // which it only requests for the ZZTX product type. This tap skips
                // checkIsBindCustomer.
                if (!TextUtils.isEmpty(AppContext.getCashAbleAmount())) {
                    Intent intent = new Intent(UISubMain.this, UICash.class);
                    startActivity(intent);
                } else {
                    Intent itnt = new Intent(UISubMain.this, UICashException.class);
                    startActivity(itnt);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void initViews() {//初始化试图
        // Builds the screen: it initialises JPush, registers with AppManager, tunes
        // pull-to-refresh, wires the click targets, shows cached banners before any network reply,
        // creates the models and runs initData. The first-run guide or a direct post then leads to
        // the notice fetch.
        JPushInterface.init(UISubMain.this);
        AppManager.getInstance().putActivity(this);
        /**
         * 获取网络连接类型
         */
        Tools.getinte(UISubMain.this);
        mSwipeLayout = (SwipeRefreshLayout) this.findViewById(R.id.sub_main_fre);
        ViewTreeObserver vto = mSwipeLayout.getViewTreeObserver();
        // The trigger distance depends on the parent's height, which is only known after layout,
        // so it is set from a global layout callback.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                // Trigger distance is the smaller of 60% of the parent's height and 200dp. With a
                // 1000px parent at density 3 this is min(600, 600) = 600; with an 800px parent at
                // density 2.75 it is min(480, 550) = 480.
                Float mDistanceToTriggerSync = Math.min(((View) mSwipeLayout.getParent()).getHeight() * 0.6f, 200 * metrics.density);
                try {
                    // Writes SwipeRefreshLayout's private field by reflection. If the field does
                    // not exist in the support library in use, the exception is swallowed and the
                    // library's default distance stays.
                    Field field = SwipeRefreshLayout.class.getDeclaredField("mDistanceToTriggerSync");
                    field.setAccessible(true);
                    field.setFloat(mSwipeLayout, mDistanceToTriggerSync);
                } catch (Exception e) {
                }
                ViewTreeObserver obs = mSwipeLayout.getViewTreeObserver();
                // Removing the listener makes the adjustment run once; left registered, it would
                // redo the reflection on every layout pass.
                obs.removeGlobalOnLayoutListener(this);
            }
        });
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeResources(R.color._999999, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);

        // The message icon is routed to onClick, whose iv_read_msg case opens the message center
        // for non-visitors; queryMsgCenterNum later swaps its background to show unread messages.
        findViewById(R.id.iv_read_msg).setVisibility(View.VISIBLE);
        findViewById(R.id.iv_read_msg).setOnClickListener(this);

        ((ImageView) findViewById(R.id.iv_read_msg)).setImageResource(R.drawable.icon_message);
        ((RelativeLayout) findViewById(R.id.rl_header_root)).setVisibility(View.GONE);
        mAdView = (ImageCycleView) this.findViewById(R.id.sub_main_lb);
        linearLayout = (LinearLayout) findViewById(R.id.interst_content);
        payCardLL = (LinearLayout) findViewById(R.id.pay_by_card_ll);
        payCardLL.setOnClickListener(this);
        scanCodeLL = (LinearLayout) findViewById(R.id.scan_code_payment_ll);
        scanCodeLL.setOnClickListener(this);
        stickPayLL = (LinearLayout) findViewById(R.id.stick_pay_ll);
        stickPayLL.setOnClickListener(this);
        withdrawals_ll = (LinearLayout) findViewById(R.id.withdrawals_ll);
        withdrawals_ll.setOnClickListener(this);
        /**
         * 判断 缓存轮播图
         */
        try {
            // Restores the banners saved by the GETIMAPATH_SUCC case so the carousel shows images
            // before the network answers. On a parsing exception IMAinfos keeps its empty initial
            // list; a null result is caught by the check below.
            IMAinfos = (ArrayList<ADInfo>) Tools.String2SceneList(AppContext.getImaList());
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("乐投广告EXCEPTION-----", e.toString());
        }
        if (IMAinfos != null && IMAinfos.size() > 0) {
            mAdView.setImageResources(IMAinfos, mAdCycleViewListener);
        }
        mModel = new MobilelrModel(this);
        model = new CustomerAppModel(this);
        // mModel and model must exist before onResume uses them, and initData builds mMesModel, so
        // all three models are ready before the first refresh.
        initData();
        // The guide runs only once: both flags are cleared at once, and the notice fetch waits
        // until the third guide dialog is closed. On later starts the fetch is queued at once,
        // with 3000 as the last argument.
        if (AppContext.isFirstIntroduction()) {
            showDialogOne();
            AppContext.setFirstStart(UISubMain.this, false);
            AppContext.setFirstInstruction(UISubMain.this, false);
        } else {
            UIHelper.sendMsgToHandler(handler, GET_NOTI_DELAYED_3000, 0, 3000);
        }
    }

    /**
     * First of three chained full-screen guide dialogs. Each button dismisses the current dialog
     * and opens the next, and the third queues the notice fetch.
     */
    private void showDialogOne() {

        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                UISubMain.this.finish();
            }
        };

        final AlertDialog builder = new AlertDialog.Builder(this).create();
        // show() runs before the window is adjusted, because AlertDialog builds its own content
        // when shown; setting the layout on the window afterwards replaces that content with the
        // guide layout.
        builder.show();
        Window window = builder.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Full-size window with a transparent background, so the guide layout covers the whole
        // screen with no dialog frame.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setGravity(Gravity.CENTER);

        window.setBackgroundDrawableResource(android.R.color.transparent);
        builder.getWindow().setContentView(R.layout.layout_guide_one);
        builder.getWindow().findViewById(R.id.tv_guide_iknow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogTwo();
                builder.dismiss();
            }
        });
    }

    /**
     * Second guide step; it works like showDialogOne but with layout_guide_two, and its button
     * opens the third step.
     */
    private void showDialogTwo() {

        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                UISubMain.this.finish();
            }
        };

        final AlertDialog builder = new AlertDialog.Builder(this).create();
        builder.show();
        Window window = builder.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setGravity(Gravity.CENTER);

        window.setBackgroundDrawableResource(android.R.color.transparent);
        builder.getWindow().setContentView(R.layout.layout_guide_two);
        builder.getWindow().findViewById(R.id.tv_guide_iknow_two).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showDialogThree();
                builder.dismiss();
            }
        });
    }

    /**
     * Last guide step; its button ends the guide and starts the delayed notice fetch.
     */
    private void showDialogThree() {

        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                UISubMain.this.finish();
            }
        };

        final AlertDialog builder = new AlertDialog.Builder(this).create();
        builder.show();
        Window window = builder.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setGravity(Gravity.CENTER);

        window.setBackgroundDrawableResource(android.R.color.transparent);
        builder.getWindow().setContentView(R.layout.layout_guide_three);
        builder.getWindow().findViewById(R.id.tv_guide_iknow_three).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The notice fetch is queued only here on a first run, so notices never cover the
                // guide.
                builder.dismiss();
                UIHelper.sendMsgToHandler(handler, GET_NOTI_DELAYED_3000, 0, 3000);
            }
        });
    }

    /**
     * Starts the home-data chain by asking for the product type; productTypeObserver continues it.
     * Visitors send the literal "noCustomerNo" in place of a customer number, and the same rule
     * applies to the follow-up requests.
     */
    private void requestNetwork() {
        A.e("AppContext.getOperatorType()-----" + AppContext.getOperatorType());
        if ("VISITOR".equals(AppContext.getOperatorType())) {
            A.e("VISITOR---类型");
            mMesModel.getProductType(productTypeObserver, "noCustomerNo");
        } else {
            A.e("其他---类型");
            mMesModel.getProductType(productTypeObserver, AppContext.getCustomerNo());
        }
    }

    //获取产品类型
    private SimpleObserver<ProductTypeBean> productTypeObserver = new SimpleObserver<ProductTypeBean>() {
        // Any transport error closes the progress dialog and shows the product-type failure text;
        // the today-total and fee requests are then not made.
        @Override
        public void onError(Throwable e) {
            Tools.closeDialog();
            A.i("---------------------------- productTypeObserver  -->  onError " + e.toString());
            Tools.showNotify(UISubMain.this, UISubMain.this.getResources().getString(R.string.product_type_request_failed));
        }

        // Continues the chain: it stores the product type, fetches the cashable amount for ZZTX,
        // then requests today's totals and the fee info, using the same visitor/customer number
        // rule as requestNetwork.
        @Override
        public void onNext(ProductTypeBean response) {
            A.i("---------------------------- productTypeObserver  -->  onNext response : " + response.toString());
            // The request counts as successful only when returnCode trims to exactly "0000" and
            // the product type is non-empty; both failure branches show the same message.
            if (!TextUtils.isEmpty(response.returnCode) && response.returnCode.trim().equals("0000")) {
                if (!TextUtils.isEmpty(response.object.productType)) {
                    // Stored before the follow-up requests, because todayOrderTotalObserver reads
                    // the type back from AppContext to choose which rows to show.
                    AppContext.setProductType(UISubMain.this, response.object.productType);
                    if ("ZZTX".equals(response.object.productType)) {
                        // When the network is gone, message 1800 is posted to EventBus. onMessage
                        // in this class has no case for 1800, so here it falls to default.
                        if (!Tools.isNetAvail(UISubMain.this)) {
                            Tools.showNotify(UISubMain.this, getResources().getString(R.string.no_net));
                            //通知网络断开
                            EventBus.getDefault().post(UIHelper.obtainMsg(1800));
                        } else {
                            // Only a null customer number skips the cashable-amount request; the
                            // reply is handled by mCheckCashObserver.
                            if (AppContext.getCustomerNo() != null) {
                                mMesModel.checkCashableAmount(mCheckCashObserver);
                            }
                        }
                    }
                    //在这个地方调展示数据
                    A.e("productType------" + response.object.productType);
                    if ("VISITOR".equals(AppContext.getOperatorType())) {
                        A.e("VISITOR---类型");
                        mMesModel.getTodayOrderTotal(response.object.productType, todayOrderTotalObserver, "noCustomerNo");
                        getSwipCardData(response.object.productType, "noCustomerNo");
                    } else {
                        A.e("其他---类型");
                        mMesModel.getTodayOrderTotal(response.object.productType, todayOrderTotalObserver, AppContext.getCustomerNo());
                        getSwipCardData(response.object.productType, AppContext.getCustomerNo());
                    }
                } else {
                    Tools.closeDialog();
                    Tools.showNotify(UISubMain.this, UISubMain.this.getResources().getString(R.string.product_type_request_failed));
                }
            } else {
                Tools.closeDialog();
                Tools.showNotify(UISubMain.this, UISubMain.this.getResources().getString(R.string.product_type_request_failed));
            }
        }
    };

    //获取可提现金额
    private SimpleObserver<CheckCustomerBean> mCheckCashObserver = new SimpleObserver<CheckCustomerBean>() {
        // Throwable.toString always includes the class name, so the check is always true and every
        // error clears the stored cashable amount.
        @Override
        public void onError(Throwable e) {
            if (!TextUtils.isEmpty(e.toString())) {
                AppContext.setCashAbleAmount(UISubMain.this, "");        //设置可提现金额为空
            }
        }

        @Override
        public void onNext(final CheckCustomerBean checkCustomerBean) {
            // An empty success field leaves both the amount and the reason as they were; "true"
            // stores cashAvailable, or an empty string when that is blank.
            if (!TextUtils.isEmpty(checkCustomerBean.success)) {
                if (checkCustomerBean.success.equals("true")) {
                    A.i("请求可提现余额------" + checkCustomerBean.cashAvailable);
                    if (!TextUtils.isEmpty(checkCustomerBean.cashAvailable)) {
                        AppContext.setCashAbleAmount(UISubMain.this, checkCustomerBean.cashAvailable);
                    } else {
                        AppContext.setCashAbleAmount(UISubMain.this, "");                //设置可提现金额为空
                    }
                } else {
                    // Any success value other than "true" stores the server's reason through
                    // setCanotCashReason and clears the amount, so the withdrawal tap then opens
                    // UICashException.
                    AppContext.setCanotCashReason(UISubMain.this, checkCustomerBean.reason);
                    AppContext.setCashAbleAmount(UISubMain.this, "");       //设置可提现金额为空
                }
            }
        }
    };
    //获取今日交易及今日刷卡额和待结算金额
    private SimpleObserver<TodayOrderTotalBean> todayOrderTotalObserver = new SimpleObserver<TodayOrderTotalBean>() {
        // On error the dialog is closed and the failure text is shown; the rows keep the values
        // they had.
        @Override
        public void onError(Throwable e) {
            Tools.closeDialog();
            A.i("---------------------------- todayOrderTotalObserver --> onError : " + e.toString());
            Tools.showNotify(UISubMain.this, UISubMain.this.getResources().getString(R.string.today_order_total_failed));
        }

        @Override
        public void onNext(TodayOrderTotalBean response) {
            A.i("---------------------------- todayOrderTotalObserver  -->  onNext response : " + response.object.toString());
            // Each field is written only when non-empty, so a blank field leaves the value from an
            // earlier refresh or the layout's default.
            if (!TextUtils.isEmpty(response.returnCode) && response.returnCode.trim().equals("0000")) {

                if (!TextUtils.isEmpty(response.object.today)) {
                    settlementTimeTV.setText(response.object.today);
                }
                //金额
                if (!TextUtils.isEmpty(response.object.amount)) {
                    todayCreditCardTV.setText(response.object.amount);
                }
                //已结算
                if (!TextUtils.isEmpty(response.object.settledAmount)) {
                    settlementTodayTV.setText(response.object.settledAmount);
                }

                //待结算
                if (AppContext.getProductType().trim().equals("MD")) {  //产品类型 MD
                    pendingSettlementLL.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(response.object.unSettledAmount)) {
                        pendingSettlementTV.setText(response.object.unSettledAmount);
                    }
                } else if (AppContext.getProductType().trim().equals("T1")) { //产品类型 T1
                    pendingSettlementLL.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(response.object.unSettledAmount)) {
                        pendingSettlementTV.setText(response.object.unSettledAmount);
                    }
                } else if (AppContext.getProductType().trim().equals("ZZTX")) {  //产品类型 ZZTX
                    mDivide.setVisibility(View.VISIBLE);
                    mZztx_LL.setVisibility(View.VISIBLE);
                    pendingSettlementLL.setVisibility(View.VISIBLE);            //待结算
                    if (!TextUtils.isEmpty(response.object.unSettledAmount)) {
                        pendingSettlementTV.setText(response.object.unSettledAmount);
                    }
                    //可提现金额
                    if (!TextUtils.isEmpty(AppContext.getCashAbleAmount())) {
                        mCashableAmount.setText(AppContext.getCashAbleAmount());
                    } else {
                        mCashableAmount.setText("— —");//设置默认为空
                    }
                }

            } else {
                // A non-"0000" reply shows both a toast and a notice; the rows keep their previous
                // values.
                Tools.showToast(UISubMain.this, UISubMain.this.getResources().getString(R.string.today_order_total_failed));
                Tools.showNotify(UISubMain.this, "数据异常了1");
            }
        }
    };
    /**
     * On a "0000" reply the article list is rebuilt through addView; any other code, or an error,
     * closes the dialog and shows the article failure text.
     */
    private SimpleObserver<ArticleListBean> articleListObserver = new SimpleObserver<ArticleListBean>() {
        @Override
        public void onError(Throwable e) {
            A.i("---------------------------- articleListObserver  -->  onError");
            Tools.closeDialog();
            Tools.showNotify(UISubMain.this, UISubMain.this.getResources().getString(R.string.article_type_request_failed));

        }

        @Override
        public void onNext(ArticleListBean response) {
            A.i("---------------------------- articleListObserver  -->  onNext response : " + response.object.toString());

            if (!TextUtils.isEmpty(response.returnCode) && response.returnCode.trim().equals("0000")) {
                addView(response);
            } else {
                Tools.closeDialog();
                Tools.showNotify(UISubMain.this, UISubMain.this.getResources().getString(R.string.article_type_request_failed));
            }
        }
    };

    /**
     * Keeps AppContext.undoCount current; onResume calls checkSign only for non-visitors.
     */
    private SimpleObserver<SignBean> checkSignObserver = new SimpleObserver<SignBean>() {

        @Override
        public void onError(Throwable e) {
            A.i("---------------------------- checkSignObserver  -->  onError");
            Tools.showNotify(UISubMain.this, UISubMain.this.getResources().getString(R.string.sign_request_failed));
        }

        @Override
        public void onNext(SignBean response) {
            System.out.println("---------------------------- checkSignObserver : " + response);
            // Parses undoSign as an int, so "2" blocks card and NFC payment taps with
            // check_sign_tips until a later reply brings 0. A non-numeric value throws
            // NumberFormatException from onNext.
            AppContext.undoCount = Integer.parseInt(response.undoSign);
        }
    };

    @Override
    public void destroy() {
    }

    // 检查更新
    public void startInit() {
        A.i("资源更新进来" + AppContext.getOldPageIndex());
        // Sends CHECK_UPDATE_3000 with 0 as the last argument; the handler then calls checkUpdate
        // on the main thread.
        UIHelper.sendMsgToHandler(handler, CHECK_UPDATE_3000, 0, 0);
    }

    /**
     * A no-argument Handler binds to the Looper of the thread that creates it, which here is the
     * activity's main thread, so background results can touch views. Every message closes the
     * progress dialog and clears isSending before its case runs.
     */
    private Handler handler = new Handler() {
        private int bjVsersion;

        @Override
        public void handleMessage(Message msg) {
            Tools.closeDialog();
            A.e("handleMessage-----closeDialog");
            isSending = false;
            switch (msg.what) {
                // Tells the user the login has timed out, opens UILogin and finishes this screen
                // without calling AppContext.logout.
                case GOLOGIN:
                    isSending = false;
                    Tools.showNotify(UISubMain.this, "登录超时，请重新登陆");
                    startActivity(new Intent(UISubMain.this, UILogin.class));
                    finish();
                    break;

                case CHECK_UPDATE_3000:
                    checkUpdate();
                    break;
                case GET_NOTI_DELAYED_3000:
                    fetchNotice();
                    break;
                case CHECK_UPDATE_SUCC:
                    A.i("更新检测成功 ！！");
                    // msg.obj is the AppUpdate object posted by checkUpdate's success path.
                    AppUpdate appUpdate = (AppUpdate) msg.obj;
                    A.i("appUpdate-更新。。。。。。。--" + appUpdate);
                    handleUpdateResult(appUpdate);
                    break;
                case CHECK_UPDATE_FAIL:
                    // Resets the stored update time to 0, the same value the forced-update branch
                    // of handleUpdateResult stores.
                    AppContext.setAppUpdateTime(UISubMain.this, 0);
                    Tools.showNotify(UISubMain.this, "检查更新出错");
                    break;

                case 1080:
                    Tools.showNotify(UISubMain.this, "检测开通失败");
                    break;
                // Carries the WSError that checkKjfk or checkSjcz caught. Some codes get special
                // handling, and the rest go through Tools.showCommonErr.
                case A.HANDLE_ERR:
                    isSending = false;
                    WSError err = (WSError) msg.obj;
                    if (err == null) {
                        Tools.showNotify(UISubMain.this, getResources().getString(R.string.requesting_data_error));
                    } else if (err.getErrCode() == 838) {
                        if ("123".equals(err.getMessage())) {
                            startActivity(new Intent(UISubMain.this, UIHqbProtocol.class));
                        } else {
                            UIHelper.commErrProcess(UISubMain.this, err);
                        }
                    } else if (err.getErrCode() == 1120) {
                        // Code 1120 with message E0 opens UILogin without finishing this screen;
                        // other 1120 messages use the common processor.
                        if ("E0".equals(err.getMessage())) {
                            startActivity(new Intent(UISubMain.this, UILogin.class));
                        } else {
                            UIHelper.commErrProcess(UISubMain.this, err);
                        }
                    } else if (err.getErrCode() == A.SERVER_ERR) {
                        // For A.SERVER_ERR only the E0 message produces a notice; other messages
                        // with this code show nothing.
                        String code = err.getMessage();
                        if ("E0".equals(code)) {
                            Tools.showNotify(UISubMain.this, "登录过期，请重新登录");
                        }
                    } else if (!Tools.showCommonErr(UISubMain.this, err)) {
                        Tools.showNotify(UISubMain.this, err.getMessage());
                    } else {
                        Tools.showNotify(UISubMain.this, "检测开通失败E00");
                    }
                    break;

                case CHECK_KJSK_SUCCESS:
                    isSending = false;
                    String result = (String) msg.obj;
                    // "open" opens UIkjfkMain, "noOpen" opens the UIKjfkXY screen and "unSupport"
                    // shows a notice; any other result, including null, does nothing.
                    if ("open".equals(result)) {
                        Intent intent = new Intent(UISubMain.this, UIkjfkMain.class);
                        startActivity(intent);
                    } else if ("noOpen".equals(result)) {
                        Intent intent = new Intent(UISubMain.this, UIKjfkXY.class);
                        startActivity(intent);
                    } else if ("unSupport".equals(result)) {
                        Tools.showNotify(UISubMain.this, getString(R.string.kjsk_unsurport));
                    }
                    break;
                case CHECK_KJSK_FAIL:
                    isSending = false;
                    break;

                case CHECK_SJCZ_SUCCESS:
                    isSending = false;
                    ResponseKcBean result1 = (ResponseKcBean) msg.obj;
                    // Only resultCode "0" with resultValue "Y" opens UIKcMain. Code "0" with
                    // another value shows E08, code "1" shows the server message plus E01, and any
                    // other code shows it plus E10.
                    if ("0".equals(result1.resultCode)) {
                        if ("Y".equals(result1.resultValue)) {
                            Intent intent = new Intent(UISubMain.this, UIKcMain.class);
                            startActivity(intent);
                        } else {
                            Tools.showNotify(UISubMain.this, "E08");
                        }
                    } else if ("1".equals(result1.resultCode)) {
                        Tools.showNotify(UISubMain.this, result1.resultMsg + "E01");
                    } else {
                        Tools.showNotify(UISubMain.this, result1.resultMsg + "E10");
                    }

                    break;
                case CHECK_SJCZ_FAIL:
                    isSending = false;
                    break;
                case CHECK_VIP_SUCC:
                    A.e("checkVip-----closeDialog");
                    isSending = false;
                    // Re-initialises the current device before the payment screen, and passes the
                    // content that checkVip's thread stored in the field before posting this
                    // message.
                    AppContext.initDevice(UISubMain.this, AppContext.getCurrDevizeType());
                    Intent vipIntent = new Intent(UISubMain.this, ConsumeScreen.class);
                    vipIntent.putExtra("content", content);
                    startActivity(vipIntent);
                    break;
                case CHECK_VIP_FAIL:
                    isSending = false;
                    // A failed or negative check still opens ConsumeScreen, only without the
                    // content extra.
                    startActivity(new Intent(UISubMain.this, ConsumeScreen.class));
                    break;
                case LOGIN_OUT_DATE:
                    isSending = false;
                    Tools.showNotify(UISubMain.this, "登录超时，请重新登陆");
                    // Clears the login through AppContext before opening UILogin and finishing,
                    // unlike GOLOGIN, which only navigates.
                    AppContext.logout(UISubMain.this);
                    startActivity(new Intent(UISubMain.this, UILogin.class));
                    finish();
                    break;
                case CHECK_UPDATE_LOG:
                    Tools.showDialogExit(UISubMain.this);
                    break;
                case CHECK_CUSTOMER_SUCCESS:
                    A.e("checkCustomer-----closeDialog");
                    isSending = false;
                    String cashAvailable = (String) msg.obj;
                    Intent intent = new Intent(UISubMain.this, UICash.class);
                    intent.putExtra("cashAvailable", cashAvailable);
                    startActivity(intent);
                    break;
                case CHECK_CUSTOMER_FAILED:
                    isSending = false;
                    String reason = (String) msg.obj;           //未开通自助提现原因
                    A.i("未开通自助提现原因---" + reason);
                    Intent itnt = new Intent(UISubMain.this, UICashException.class);
                    itnt.putExtra("reason", reason);
                    startActivity(itnt);
                    break;
                // Rebuilds the banner list from the reply, saves it for the next start, displays
                // it, then requests every exposure URL. adLinkUrl, token and imaUrl end up holding
                // the last banner's values.
                case GETIMAPATH_SUCC:
                    isSending = false;
                    List<Imagepath.ImageBean> bean = (List<Imagepath.ImageBean>) msg.obj;
                    final List<ADInfo> mylist = new ArrayList<ADInfo>();
                    // mylist and IMAinfos are the same list object, so the two setImaList calls
                    // below save the same contents.
                    IMAinfos = (ArrayList<ADInfo>) mylist;
                    if (bean != null && bean.size() > 0) {
                        for (int i = 0; i < bean.size(); i++) {
                            final Imagepath.ImageBean imageBean = bean.get(i);
                            adLinkUrl = imageBean.cm;
                            token = imageBean.token;
                            imaUrl = imageBean.url;
                            ADInfo info = new ADInfo();
                            info.setUrl(imaUrl);
                            info.setId(token);
                            info.setGgURL(adLinkUrl);
                            // 存曝光接口集合
                            List<String> listpm = imageBean.pm;
                            for (int j = 0; j < listpm.size(); j++) {
                                pm = listpm.get(j);
                                info.getListpm().add(pm);
                            }
                            IMAinfos.add(info);
                            pmmap.put(token, pm);
                            try {
                                // Saves and redisplays after each banner; the call made for the
                                // last banner stores and shows the full list. An IOException while
                                // saving is ignored.
                                AppContext.setImaList(UISubMain.this, mylist);
                                AppContext.setImaList(UISubMain.this, IMAinfos);
                            } catch (IOException e) {
                            }
                            mAdView.setImageResources(IMAinfos, mAdCycleViewListener);
                            System.out.println(adLinkUrl + "--cm--" + token + "---token--" + imaUrl + "---Url--" + pm + "----pm");
                        }
                    }
                    strpmlist.add(pmmap);
                    try {
                        // Loads the saved exposure maps and works on the first one only. If the
                        // saved list is empty, get(0) throws and the catch skips every exposure
                        // request for this reply.
                        List<Map<String, String>> strmapPm = Tools.String2mapSceneList(AppContext.getImaListpm());

                        Map<String, String> mymap = strmapPm.get(0);
                        A.i("mymap----size  Q!!!!!!!----" + mymap.size());
                        // For every banner, each exposure URL is requested in the background, and
                        // the banner id is recorded in the map as both key and value.
                        for (int k = 0; k < IMAinfos.size(); k++) {
                            for (int g = 0; g < IMAinfos.get(k).getListpm().size(); g++) {
                                String pnurl = IMAinfos.get(k).getListpm().get(g);
                                A.i("曝光接口  M------" + pnurl);
                                getrequestpm(pnurl);
                            }
                            mymap.put(IMAinfos.get(k).getId(), IMAinfos.get(k).getId());
                        }
                        // strpmlist is cleared before saving, so only mymap is persisted and the
                        // pmmap entry added above does not reach storage.
                        strpmlist.clear();
                        strpmlist.add(mymap);
                        AppContext.setImaListpm(UISubMain.this, strpmlist);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case GETIMAPATH_FAIL:
                    isSending = false;
                    break;

                default:
                    break;
            }
        }
    };
    /**
     * Receives every article view that addView inflates; it is not cleared when the list is
     * rebuilt.
     */
    private ArrayList<View> editViews = new ArrayList<View>();

    /**
     * Reply to getUserData. Only a "0000" code stores isFormal, which the trade-management tap
     * reads; a null reply or other code leaves the stored value unchanged.
     */
    private GenericsCallback2<MinePageDataBean> mGetDataCall = new GenericsCallback2<MinePageDataBean>() {
        @Override
        public void onResponse(MinePageDataBean response, int id) {
            A.e("获取信息返回");
            if (response != null && !TextUtils.isEmpty(response.returnCode)) {
                if (TextUtils.equals(response.returnCode, "0000")) {
                    AppContext.setIsFormal(UISubMain.this, response.getIsFormal());
                    A.e("AppContext.setIsFormal--------" + AppContext.getIsFormal() + "---" + response.getIsFormal());
                    A.i(" success");
                } else {
                    A.e("fail");
                }
            }
        }
    };

    /**
     * Posts the OS type, the resource name, the app version and the stored page version.
     * loadAppVersion sends the text "NULL" when the lookup fails. The reply goes to the handler as
     * CHECK_UPDATE_SUCC or CHECK_UPDATE_FAIL.
     */
    public void checkUpdate() {
        String url = "https://v.pay.example/mes/res/update";
        String osType = "ANDROID";
        String resName = "LEFUTONG";
        String appVer = loadAppVersion();
        String pageVer = AppContext.getPageVersion();
        A.e("url--" + url + "--osType--" + osType + "--resName--" + resName + "--appVer--" + appVer + "--pageVer--" + pageVer);
        OkHttpUtils.post().url(url).addParams("osType", osType).addParams("resName", resName).addParams("appVer", appVer).addParams("pageVer", pageVer).build().execute(
                new GenericsCallback<AppUpdate>(new JsonGenericsSerializator()) {
                    @Override
                    public void onError(okhttp3.Call call, Exception e, int id) {
                        A.e("检测更新异常——————————TimeOutException" + e);
                        // Timeouts and other errors take the same path; both post
                        // CHECK_UPDATE_FAIL, and the branches only differ in their log text.
                        if (e instanceof TimeOutException) {
                            A.e("检测更新异常——————————TimeOutException" + e);
                            UIHelper.sendMsgToHandler(handler, CHECK_UPDATE_FAIL);
                        } else {
                            A.e("检测更新异常——————————other" + e);
                            UIHelper.sendMsgToHandler(handler, CHECK_UPDATE_FAIL);
                        }
                        System.out.println(e.toString());
                    }

                    @Override
                    public AppUpdate parseNetworkResponse(Response response, int id) throws IOException {
                        return super.parseNetworkResponse(response, id);
                    }

                    @Override
                    public void onResponse(AppUpdate response, int id) {
                        if (response != null) {
                            A.e("检测更新——————————response-----" + response.toString());
                            // Success requires errCode and errMsg to be empty and success to trim
                            // to "true". An error field shows errMsg, or a default text, as a
                            // toast without posting a message, so the dialog and isSending stay as
                            // they are. A null reply does nothing.
                            if (TextUtils.isEmpty(response.errCode) && TextUtils.isEmpty(response.errMsg)) {
                                if (!TextUtils.isEmpty(response.success) && response.success.trim().equals("true")) {
                                    UIHelper.sendMsgToHandler(handler, CHECK_UPDATE_SUCC, response);//当检查更新成功后
                                } else {
                                    UIHelper.sendMsgToHandler(handler, CHECK_UPDATE_FAIL);
                                }
                            } else {
                                String s = "系统异常!";
                                if (!TextUtils.isEmpty(response.errMsg)) {
                                    s = response.errMsg;
                                }
                                Toast.makeText(UISubMain.this, s, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
    }

    /**
     * Maps appUpdateType to an action. "F" and "O" open UIAppUpdate with the download URL and MD5,
     * "F" as forced and "O" as optional; "N" only records the time, and other values change
     * nothing.
     */
    private void handleUpdateResult(AppUpdate result) {
        A.i("更新结果处理！");
        A.i("服务端更新返回标记------" + result.appUpdateType);
        if ("F".equals(result.appUpdateType)) {
            //强制更新
            AppContext.setAppUpdateTime(UISubMain.this, 0);
            Intent intent = new Intent(UISubMain.this, UIAppUpdate.class);
            intent.putExtra("isForce", true);
            intent.putExtra("URL", result.appUpdateURL);
            intent.putExtra("appMD5", result.appMD5);
            startActivityForResult(intent, 1);
        } else if ("O".equals(result.appUpdateType)) {
            //可选更新
            AppContext.setAppUpdateTime(UISubMain.this, System.currentTimeMillis());
            Intent intent = new Intent(UISubMain.this, UIAppUpdate.class);
            intent.putExtra("isForce", false);
            intent.putExtra("URL", result.appUpdateURL);
            intent.putExtra("appMD5", result.appMD5);
            startActivityForResult(intent, 1);
        } else if ("N".equals(result.appUpdateType)) {
            AppContext.setAppUpdateTime(UISubMain.this, System.currentTimeMillis());//是最新版
        }
    }

    /**
     * Reads a JSON array from the file and builds a map keyed by packageType, with url and pageVer
     * copied into each PackageResult.
     */
    private Map<String, PackageResult> parseConfig(File config) {
        Map<String, PackageResult> configs = new HashMap<String, PackageResult>();
        try {
            FileInputStream fin = new FileInputStream(config);
            // The buffer is sized from available() and filled with one read, then the bytes are
            // decoded with the platform default charset.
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
                // Keyed by packageType, so a later entry with the same type replaces the earlier
                // one.
                configs.put(pd.pageType, pd);
            }
        } catch (Exception e) {
            A.e("parseConfig err", e);
        }

        return configs;
    }

    private String loadAppVersion() {

        // Returned unchanged when the package lookup fails, so the update request then sends the
        // text "NULL" as appVer.
        String version = "NULL";
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            version = info.versionName;
            A.e("version--------->" + version);
        } catch (Exception e) {
            A.e("AppServiceUpdate-5", e);
        }
        return version;
    }

    /**
     * Link, token and image URL of the most recently processed banner, written in the
     * GETIMAPATH_SUCC case.
     */
    private String adLinkUrl;// 点击链接

    // 服务器返回的token
    private String token;
    // 服务器返回的图片地址
    private String imaUrl;
    private ImageCycleView mAdView;
    /**
     * Shared by the carousel, the click handler and the saved cache; the GETIMAPATH_SUCC case
     * replaces it with a new list, and clicks look entries up by position.
     */
    private ArrayList<ADInfo> IMAinfos = new ArrayList<ADInfo>();
    /**
     * Exposure maps kept for saving through AppContext.setImaListpm; pmmap maps banner tokens to
     * the pm value recorded for them.
     */
    List<Map<String, String>> strpmlist = new ArrayList<Map<String, String>>();
    Map<String, String> pmmap = new HashMap<String, String>();


    /**
     * 图片轮播
     */
    private ImageCycleView.ImageCycleViewListener mAdCycleViewListener = new ImageCycleView.ImageCycleViewListener() {


        // Link of the clicked banner, read from IMAinfos at the clicked position.
        private String urlcm;

        //点击广告图片后统计并跳转
        @Override
        public void onImageClick(final ADInfo info, int position, View imageView) {// 图片点击进入链接
            // Records the click with Tools.dataCount and TalkingData, opens the banner's link in
            // one of three ways, then calls checkIsBindCustomer. Its result is ignored, so
            // visitors still see its dialog or hint after any navigation.
            A.i("onImageClick----" + position);
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("广告内容", "第" + position + "个广告");
                Tools.dataCount(UISubMain.this, event_id, "sybanner", "广告" + position);
                TCAgent.onEvent(UISubMain.this, talkingDataHomeEvenTId, "点击轮播广告");
                // A position outside IMAinfos skips navigation, but the analytics and the customer
                // check still run.
                if (IMAinfos != null && IMAinfos.size() > position) {
                    urlcm = IMAinfos.get(position).getGgURL();  //获取广告链接
                    A.i(urlcm + "-----cmcmmmmmmmm");
                    // Appends the login key and customer number encoded as a single value, so
                    // their & and = arrive percent-encoded. For example,
                    // "&loginKey=K&customerNo=7" becomes "%26loginKey%3DK%26customerNo%3D7" on the
                    // end of the link.
                    if (urlcm.contains("needkey")) {

                        A.i("包含needkey");
                        String encode = URLEncoder.encode("&loginKey=" + AppContext.getLtLoginKey() + "&customerNo=" + AppContext.getCustomerNo(), "UTF-8");
                        String urlneedkey = urlcm + encode;
                        A.i(urlcm + "------包含nedURL");
                        Intent intent = new Intent(UISubMain.this, UIAdService.class);
                        intent.putExtra("webcm", urlneedkey);
                        startActivity(intent);

                    } else if (urlcm.contains("native")) {
                        // The link is URL-decoded as UTF-8 and split with the native pattern, and
                        // the element after it is run as a business code, so a link ending in A05
                        // starts the top-up flow. Without a match, split[1] throws and the outer
                        // catch drops the click.
                        String encode = URLDecoder.decode(urlcm, "Utf-8");
                        String[] split = encode.split("native\\u007C");
                        A.i("跳转到哪里 ？--" + encode + " 截取后---" + split[1]);
                        execLocalMethod(split[1], null);
                    } else {
                        // Other links are URL-decoded as GBK, not UTF-8, before they are opened in
                        // UIAdService.
                        String decode = URLDecoder.decode(urlcm, "gbk");
                        A.i(decode + "--decode");
                        Intent intent = new Intent(UISubMain.this, UIAdService.class);
                        intent.putExtra("webcm", decode);   //解码后
                        startActivity(intent);
                    }
                }
            } catch (Exception e) {
                // Any exception here only stops the navigation; the customer check below still
                // runs.
                A.e("tiao zhuan err" + e.getMessage());
            }
            //检测是否绑定客户
            checkIsBindCustomer();
        }

        @Override
        public void displayImage(String imageURL, ImageView imageView) {// 显示图片的回调
            // Loads each carousel image asynchronously through Universal Image Loader's shared
            // instance.
            ImageLoader.getInstance().displayImage(imageURL, imageView);
        }
    };

    /**
     * 检查是否绑定机具
     */
    private boolean initDevice() {
        // Bound means AppContext reports a binding and the user device type is not "N". Otherwise
        // UIDeviceList opens and false is returned, so every caller stops after the list opens.
        boolean isBind = true;
        A.e("AppContext.getUserDevizeType()======" + AppContext.getUserDevizeType());
        if (AppContext.isDeviceIsBind() && !"N".equals(AppContext.getUserDevizeType())) {
            String[] deviceTypes = AppContext.getUserDevizeType().split(",");
            // A comma-separated type list decides how failures are reported. "M35" alone sets
            // isBindOneDevice, so onMessage shows detailed reasons; "M35,C821" splits into two and
            // leaves the flag as it was.
            if (deviceTypes.length == 1) {
                A.i("only one device:" + deviceTypes[0]);
                AppContext.isBindOneDevice = true;
            }
        } else {
            A.e("未绑定机具");
            startActivity(new Intent(this, UIDeviceList.class));
            isBind = false;
        }
        return isBind;
    }

    @Override
    public void execLocalMethod(String params, final String callBackMethod) {
        // Runs the business code sent by a web page or a native banner link. Every code is gated
        // by checkIsBindCustomer, and codes not listed below do nothing.
        A.i("params 业务类型   ：--" + params);
        if (checkIsBindCustomer()) {  //检测是否绑定客户
            if ("A01".equals(params)) {//刷卡支付
                A.e("AppContext.isInitSuccess()===========" + AppContext.isInitSuccess());
                A.e("Tools.checkBtLink(DevizeType.N38===========" + Tools.checkBtLink(DevizeType.N38));
                // A01 repeats the card-payment tap's device chain, but unlike the tap it starts
                // checkVip without checking undoCount.
                AppContext.initDevice(this, AppContext.getCurrDevizeType());
                //检查蓝牙，检查VPOS签到，
                if (!initSuccess()) {
                } else {
                    if (Tools.IsInitialize(UISubMain.this, devizeInfo)) {
                        if (Tools.IsCheck(UISubMain.this, devizeInfo)) {
                            checkVip();
                        }
                    }
                }
            } else if ("A02".equals(params)) {//订单
                // A02 opens OrderScreen after the same device chain used for card payment.
                AppContext.initDevice(this, AppContext.getCurrDevizeType());
                if (!initSuccess()) {
                } else {
                    if (Tools.IsInitialize(UISubMain.this, devizeInfo)) {
                        if (Tools.IsCheck(UISubMain.this, devizeInfo)) {
                            startActivity(new Intent(UISubMain.this, OrderScreen.class));
                        }
                    }
                }
            } else if ("A03".equals(params)) {
                // A03 runs the device chain only; when IsCheck passes, no screen is opened.
                AppContext.initDevice(this, AppContext.getCurrDevizeType());
                if (!initSuccess()) {
                } else {
                    if (Tools.IsInitialize(UISubMain.this, devizeInfo)) {
                        Tools.IsCheck(UISubMain.this, devizeInfo);
                    }
                }

            } else if ("A04".equals(params)) {//信用卡还款
                // A04 runs the device chain, then processXYKHK, which refuses the M188 device
                // type.
                AppContext.initDevice(this, AppContext.getCurrDevizeType());
                if (!initSuccess()) {
                } else {
                    if (Tools.IsInitialize(UISubMain.this, devizeInfo)) {
                        if (Tools.IsCheck(UISubMain.this, devizeInfo)) {
                            processXYKHK();
                        }
                    }
                }
            } else if ("A05".equals(params)) {//手机充值
                // A05 runs the device chain, then processSJCZ, which picks a Bluetooth search
                // screen or the top-up screen for the current device type.
                AppContext.initDevice(this, AppContext.getCurrDevizeType());
                if (!initSuccess()) {
                } else {
                    if (Tools.IsInitialize(UISubMain.this, devizeInfo)) {
                        if (Tools.IsCheck(UISubMain.this, devizeInfo)) {
                            processSJCZ();
                        }
                    }
                }
            } else if ("A06".equals(params)) {//机具绑定
                // A06 opens UIDeviceList and marks the device as unbound when isHasDevice is 0;
                // otherwise it passes mDeviceList to UIBindList. When initDevice fails, it has
                // already opened UIDeviceList itself.
                if (initDevice()) {
                    Intent intent = new Intent();
                    if (isHasDevice == 0) {
                        AppContext.setDeviceIsBind(UISubMain.this, false);
                        intent.setClass(UISubMain.this, UIDeviceList.class);
                    } else {
                        A.e("机具绑定列表");
                        intent.putExtra("mList", mDeviceList);
                        intent.setClass(UISubMain.this, UIBindList.class);
                    }
                    startActivity(intent);
                }
            } else if ("A07".equals(params)) {//showad
                Intent intent = new Intent(this, UIAdvertisementShow.class);
                startActivity(intent);
            } else if ("A08".equals(params)) {
                // A08 and A09 go through network checks whose replies reach the handler as the
                // KJSK and SJCZ codes.
                checkKjfk();
            } else if ("A09".equals(params)) {
                checkSjcz();
            } else if ("A10".equals(params)) {
                Intent intent = new Intent(this, UIHQBProfit.class);
                intent.putExtra("from", true);
                startActivity(intent);
            } else if ("A11".equals(params)) {
                // A11 opens UIImportCodeActivity after the full device chain.
                AppContext.initDevice(this, AppContext.getCurrDevizeType());
                if (!initSuccess()) {
                } else {
                    if (Tools.IsInitialize(UISubMain.this, devizeInfo)) {
                        if (Tools.IsCheck(UISubMain.this, devizeInfo)) {
                            startActivity(new Intent(UISubMain.this, UIImportCodeActivity.class));
                        }
                    }
                }
            } else if ("A12".equals(params)) {
                Intent intent = new Intent(this, UILeShouYin.class);
                // Both paths carry the device type, the customer number and the login key as query
                // parameters; lsy_Isopen equal to "1" selects the first path. lsy_Isopen must not
                // be null here, since equals is called on it.
                String yigou = "/lsycustomerorder/pageToLsyBuyComplite?postType=" + AppContext.lsy_Device + "&customer=" + AppContext.customerNo + "&loginKey=" + AppContext.getLtLoginKey();
                String weigou = "/lsycustomerorder/pageToLsyIntroduce?postType=" + AppContext.lsy_Device + "&customer=" + AppContext.customerNo + "&loginKey=" + AppContext.getLtLoginKey();
                if (AppContext.lsy_Isopen.equals("1")) {
                    intent.putExtra("url", "https://v.pay.example/customerapp/" + yigou);
                } else {
                    intent.putExtra("url", "https://v.pay.example/customerapp/" + weigou);
                }
                // isFromMain is set before the web screen starts so that screen can tell it was
                // opened from here.
                AppContext.isFromMain = true;
                startActivity(intent);
            } else if ("A13".equals(params)) {   //扫码支付
                Intent intent = new Intent(this, UIQrCodePay.class);
                intent.putExtra("url", "http://v.pay.example/customerapp//qrcode/qrcodeReceiveQR");
                startActivity(intent);
            } else if ("A15".equals(params)) {

            } else if ("A16".equals(params)) {  //挥卡支付
                // Unlike the NFC tap in onClick, A16 opens the NFC payment screen without checking
                // undoCount.
                startActivity(new Intent(UISubMain.this, NfcConsumeScreen.class));
            } else if ("A18".equals(params)) {  //云票
                stepPage();
            }
        }
    }

    private void checkVip() {
        // Runs the customer check on a new thread, because Caller.doPost1 blocks. Results go back
        // through the handler, and the content field is written before CHECK_VIP_SUCC is posted so
        // the handler can pass it on.
        new Thread() {
            @Override
            public void run() {
                if (!Tools.isNetAvail(UISubMain.this)) {
                    Tools.showNotify(UISubMain.this, getString(R.string.network_not_connected));
                } else {
                    Tools.showDialog(UISubMain.this);
                    A.e("checkVip-----showDialog");
                    // When isSending is already true, the dialog shown above stays up with no
                    // request made; the next message that reaches the handler closes it.
                    if (!isSending) {
                        isSending = true;
                        try {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("customerNo", AppContext.getCustomerNo());
                            params.put("phoneMAC", AppContext.getDevUniqueID());
                            params.put("operatorCode", AppContext.getOperatorCode());
                            params.put("loginKey", AppContext.getLoginKey());
                            params.put("posSn", AppContext.getSn());

                            params.put("appType", "ishua");

                            String url = "http://v.pay.example/mes/excellentCustomer/checkCustomer";
                            A.i("检测是否Vip------");
                            String rev = Caller.doPost1(params, "", url);
                            System.out.println(" rev-----------------> " + rev);
                            A.i("Json-response--返回值--" + rev);
                            // The JSON object is built before the text checks, so a reply that is
                            // not JSON throws and ends as CHECK_VIP_FAIL.
                            JSONObject obj = new JSONObject(rev);
                            // The text search for "errCode" comes before the one for "success", so
                            // a reply containing both is treated as an error. Only errCode 23 or
                            // E0 logs the user out.
                            if (rev.trim().contains("errCode")) {
                                A.e("登录超时");
                                String errCode = obj.optString("errCode");
                                String errMsg = obj.optString("errMsg");
                                if (TextUtils.equals(errCode, "23") || TextUtils.equals(errCode, "E0")) {
                                    UIHelper.sendMsgToHandler(handler, LOGIN_OUT_DATE);
                                } else {
                                    UIHelper.sendMsgToHandler(handler, CHECK_VIP_FAIL);
                                }

                            } else if (rev.trim().contains("success")) {
                                String success = obj.optString("success");
                                if (TextUtils.equals(success, "true")) {
                                    String busData = obj.optString("busData");
                                    JSONObject busdata = new JSONObject(busData);
                                    String isVip = busdata.optString("isVip");
                                    // The content is kept in the field for the handler and also
                                    // saved through AppContext.setVipContent.
                                    content = busdata.optString("content");
                                    AppContext.setVipContent(UISubMain.this, content);
                                    // "S" and "Y" both count as success and are stored as the
                                    // flag; any other value, including empty, stores "N" and posts
                                    // the failure code.
                                    if (TextUtils.equals(isVip, "S")) {
                                        A.e("检测成功--S");
                                        AppContext.setVipFlag(UISubMain.this, "S");
                                        UIHelper.sendMsgToHandler(handler, CHECK_VIP_SUCC);
                                    } else if (TextUtils.equals(isVip, "Y")) {
                                        A.e("检测成功--Y");
                                        AppContext.setVipFlag(UISubMain.this, "Y");
                                        UIHelper.sendMsgToHandler(handler, CHECK_VIP_SUCC);
                                    } else {
                                        AppContext.setVipFlag(UISubMain.this, "N");
                                        UIHelper.sendMsgToHandler(handler, CHECK_VIP_FAIL);
                                    }
                                } else {
                                    A.e("检测失败");
                                    String reason = obj.optString("reason");
                                    UIHelper.sendMsgToHandler(handler, CHECK_VIP_FAIL);
                                }
                            } else {
                                A.e("检测返回其他字符串");
                                UIHelper.sendMsgToHandler(handler, CHECK_VIP_FAIL);
                            }
                        } catch (Exception e) {
                            A.e("检测异常");
                            UIHelper.sendMsgToHandler(handler, CHECK_VIP_FAIL);
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Asks the server for the state of the cloud bill service and opens UIYunPiao at a path chosen
     * by the result code; isSendingYunPiao blocks a second request until the first ends.
     */
    private void stepPage() {
        if (!Tools.isNetAvail(UISubMain.this)) {
            Tools.toastNoNetWork(UISubMain.this);
        } else {
            // A tap while a request is pending only closes the progress dialog.
            if (!isSendingYunPiao) {
                isSendingYunPiao = true;
                if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
                    isSendingYunPiao = false;
                    Tools.showNotify(this, "用户编号为空");
                } else {
                    try {
                        String url = "http://v.pay.example/customerapp//cloudBill/info";
                        A.i("检测是否开通自助提现");
                        OkHttpUtils.post().url(url).addParams("loginKey", AppContext.getLoginKey()).addParams("customerNo", AppContext.getCustomerNo()).build().execute(new GenericsCallback<YunPiaoBean>(new JsonGenericsSerializator()) {
                            @Override
                            public void onError(okhttp3.Call call, Exception e, int id) {
                                //更新ui
                                Tools.closeDialog();
                                isSendingYunPiao = false;
                                if (!TextUtils.isEmpty(e.toString())) {
                                    A.e("obtain yun piao bind state exception" + e.getMessage());
                                }
                                Tools.showNotify(UISubMain.this, "获取云票数据异常");
                            }

                            @Override
                            public void onResponse(YunPiaoBean response, int id) {
                                isSendingYunPiao = false;
                                Tools.closeDialog();
                                // "00" opens the scanning path and "95" the index path; other
                                // codes show resultMsg, or a default text when it is empty, and an
                                // empty code shows that default too.
                                if (!TextUtils.isEmpty(response.resultCode)) {
                                    if (response.resultCode.equals("00")) {
                                        Intent yunPiaoIntent = new Intent(UISubMain.this, UIYunPiao.class);
                                        yunPiaoIntent.putExtra("url", "/cloudBill/scanningQR");
                                        startActivity(yunPiaoIntent);
                                    } else if (response.resultCode.equals("95")) {
                                        Intent yunPiaoIntent = new Intent(UISubMain.this, UIYunPiao.class);
                                        yunPiaoIntent.putExtra("url", "/cloudBill/index");
                                        startActivity(yunPiaoIntent);
                                    } else {
                                        if (!TextUtils.isEmpty(response.resultMsg)) {
                                            Tools.showNotify(UISubMain.this, response.resultMsg);
                                        } else {
                                            Tools.showNotify(UISubMain.this, "获取云票数据有误");
                                        }
                                    }
                                } else {
                                    Tools.showNotify(UISubMain.this, "获取云票数据有误");
                                }
                            }
                        });
                    } catch (Exception e) {
                        //更新ui
                        Tools.closeDialog();
                        // An exception while building the request also clears the flag, so a later
                        // tap can try again.
                        isSendingYunPiao = false;
                        A.e("yun piao obtain bind state exception" + e);
                    }
                }

            } else {
                Tools.closeDialog();
            }
        }
    }

    /**
     * 检查初始化
     */
    private boolean initSuccess() {
        // Reports whether a payment flow may continue. N38 devices only need posExist. Other types
        // need a binding and isHasDevice equal to 1; otherwise the device list opens and false is
        // returned.
        A.e("AppContext.isDeviceIsBind()=====" + AppContext.isDeviceIsBind());
        A.e("isHasDevice=====" + isHasDevice);
        boolean isInit = false;
        if (AppContext.getCurrDevizeType() == DevizeType.N38) {
            if (!AppContext.posExist) {
                Tools.showNotify(UISubMain.this, getString(R.string.connect_device_tips));
            } else {
                isInit = true;
            }
        } else {
            if (initDevice()) {//检查是否绑定机具
                // The second initDevice call reads the same AppContext state that the first one
                // just found bound, so the branch turns on isHasDevice.
                if (initDevice() && isHasDevice != 1) {
                    Intent intent = new Intent();
                    intent.setClass(UISubMain.this, UIDeviceList.class);
                    // -1 (devices listed but none with a MAC) opens the list with isShow true; 0
                    // marks the device unbound and opens it with isShow false.
                    if (isHasDevice == -1) {
                        intent.putExtra("isShow", true);
                    } else if (isHasDevice == 0) {
                        AppContext.setDeviceIsBind(UISubMain.this, false);
                        intent.putExtra("isShow", false);
                    }
                    startActivity(intent);
                } else {
                    isInit = true;
                }
            }
        }
        return isInit;
    }

    @Override
    public void openWithBrowser(String title, String url) {
        // "信息更新" opens an external browser at a fixed form URL with the customer number and
        // ignores the url argument. "二维码收款" opens UIWebShow with url appended to the base address.
        // Any other title opens url as given, but only for non-visitors.
        if ("信息更新".equals(title)) {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            Uri uri = Uri.parse("http://v.pay.example/customerapp/recweb/form?customerNo=" + AppContext.getCustomerNo());
            intent.setData(uri);
            startActivity(intent);
        } else if ("二维码收款".equals(title)) {
            Intent intent = new Intent(this, UIWebShow.class);
            intent.putExtra("title", title);
            intent.putExtra("url", "http://v.pay.example/customerapp/" + url);
            startActivity(intent);
        } else {
            A.e("url------->" + url);
            if (checkIsBindCustomer()) {
                Intent intent = new Intent(this, UIWebShow.class);
                intent.putExtra("title", title);
                intent.putExtra("url", url);
                startActivity(intent);
            }
        }
    }

    private void checkKjfk() {
        if (!Tools.isNetAvail(UISubMain.this)) {
            Tools.showNotify(UISubMain.this, getString(R.string.network_not_connected));
        } else {
            // The progress dialog is shown before the isSending check, so a second tap while a
            // request is pending leaves it up until the next handler message.
            Tools.showDialog(UISubMain.this);

            if (!isSending) {

                isSending = true;
                AppContext.mPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        String url = "http://v.pay.example/customerapp/fastPay/isOpenFastPay";
                        try {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("customerNo", AppContext.getCustomerNo());
                            String rev = Caller.doPost1(params, AppContext.getLtLoginKey(), url);

                            // Only the "result" key of the reply is passed on; the handler maps
                            // "open", "noOpen" and "unSupport" to screens or a notice.
                            String result = LefuTMsgParser.paraseObjectKey(rev, "result");

                            UIHelper.sendMsgToHandler(handler, CHECK_KJSK_SUCCESS, result);
                        } catch (WSError e) {
                            UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, e);
                        } catch (Exception e) {
                            UIHelper.sendMsgToHandler(handler, CHECK_KJSK_FAIL);
                        }
                    }
                });
            }
        }
    }

    private void checkSjcz() {
        if (!Tools.isNetAvail(UISubMain.this)) {
            Tools.showNotify(UISubMain.this, getString(R.string.network_not_connected));
        } else {
            // Unlike checkKjfk, no progress dialog is shown, but the shared isSending guard still
            // blocks the request while another is running.
            if (!isSending) {
                isSending = true;
                AppContext.mPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            Map<String, String> params = new HashMap<String, String>();
                            params.put("customerNo", AppContext.getCustomerNo());
                            params.put("merchantId", AppContext.getStoreCode());

                            String url = "http://v.pay.example/customerapp/vas/validatebycustomerno";
                            String rev = Caller.doPost1(params, AppContext.getLtLoginKey(), url);
                            // The parsed ResponseKcBean is passed whole; the handler decides from
                            // resultCode and resultValue.
                            ResponseKcBean result = LefuTMsgParser.parseResponseKcBean(rev);

                            UIHelper.sendMsgToHandler(handler, CHECK_SJCZ_SUCCESS, result);

                        } catch (WSError e) {
                            UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, e);
                        } catch (Exception e) {
                            UIHelper.sendMsgToHandler(handler, CHECK_SJCZ_FAIL);
                        }

                    }
                });
            }
        }
    }

    private void fetchNotice() {

        // Fetches notices on the pool without a network check or progress dialog, and opens the
        // notice screen for any that are not yet marked as seen.
        AppContext.mPool.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    List<NoticeVO> noticeLists;
                    ArrayList<String> huancun = new ArrayList<String>();
                    // A notice counts as seen only when the "config-info" preference stored under
                    // its id equals the id itself; this method only reads those entries.
                    SharedPreferences shar = getSharedPreferences("config-info", MODE_PRIVATE);

                    String url = "http://v.pay.example/customerapp/notice/getbulletinlist";
                    String rev = Caller.doPost1(null, AppContext.getLtLoginKey(), url);
                    NoticeResult result = LefuTMsgParser.parseNoticeData(rev);

                    noticeLists = result.noticeList;
                    if (noticeLists != null) {
                        for (NoticeVO vo : noticeLists) {
                            String id = vo.bulletinId;
                            String s = shar.getString(id, "");
                            // For notices "7" and "8", with "7" stored under key "7", only "8" is
                            // collected, and the notice screen receives ["8"].
                            if (!id.equals(s)) {
                                huancun.add(id);
                            }
                        }
                        if (huancun.size() > 0) {
                            Intent intent = new Intent(UISubMain.this, UIAppGongGaoMessageShow.class);
                            intent.putStringArrayListExtra("huancun", huancun);
                            startActivity(intent);
                        }
                    }
                } catch (WSError e) {
                    // Only WSError is caught; the failure is logged and no screen opens.
                    A.e("GongGao,err:", e);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results from the update screen (request 1) and the Bluetooth search screens (request
        // 203) get no handling beyond super.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Refuses to run without a network or while AppContext reports the device as not initialised.
     * It then opens MobileRechargeScreen, or a Bluetooth search screen when the current device is
     * not linked.
     */
    private void processSJCZ() {
        if (!Tools.isNetAvail(UISubMain.this)) {
            Tools.toastNoNetWork(UISubMain.this);
        } else if (!AppContext.isInitSuccess()) {
            Tools.toastDeviceNotInit(UISubMain.this);
        } else {

            // The device types are tested in separate if statements, not else-ifs; the current
            // type matches at most one of them, so at most one screen starts.
            if (AppContext.getCurrDevizeType() == DevizeType.N38) {
                if (!AppContext.posExist) {
                    Tools.showNotify(UISubMain.this, getString(R.string.connect_device_tips));
                    return;
                } else {
                    startActivity(new Intent(UISubMain.this, MobileRechargeScreen.class));
                }
            }

            // LD18 shares M35's branch and its link check, and both use BtSearchLandi for
            // searching.
            if (AppContext.getCurrDevizeType() == DevizeType.M35 || AppContext.getCurrDevizeType() == DevizeType.LD18) {
                if (!Tools.checkBtLink(DevizeType.M35)) { // 蓝牙未连接，调起搜索界面
                    Intent intent = new Intent(UISubMain.this, BtSearchLandi.class);
                    // The request code 203 is sent both as an extra and as the
                    // startActivityForResult code.
                    intent.putExtra("REQUEST_CODE", 203);
                    startActivityForResult(intent, 203);
                } else {
                    startActivity(new Intent(UISubMain.this, MobileRechargeScreen.class));
                }
            }

            if (AppContext.getCurrDevizeType() == DevizeType.C821) {
                if (!Tools.checkBtLink(DevizeType.C821)) { // 蓝牙未连接，调起搜索界面
                    Intent intent = new Intent(UISubMain.this, BtSearchDralero.class);
                    intent.putExtra("REQUEST_CODE", 203);
                    startActivityForResult(intent, 203);
                } else {
                    startActivity(new Intent(UISubMain.this, MobileRechargeScreen.class));
                }
            }

            if (AppContext.getCurrDevizeType() == DevizeType.ME30) {
                if (!Tools.checkBtLink(DevizeType.ME30)) { // 蓝牙未连接，调起搜索界面
                    Intent intent = new Intent(UISubMain.this, BtSearchNewLand.class);
                    intent.putExtra("REQUEST_CODE", 203);
                    startActivityForResult(intent, 203);
                } else {
                    startActivity(new Intent(UISubMain.this, MobileRechargeScreen.class));
                }
            }

            if (AppContext.getCurrDevizeType() == DevizeType.TY) {
                if (!Tools.checkBtLink(DevizeType.TY)) { // 蓝牙未连接，调起搜索界面
                    Intent intent = new Intent(UISubMain.this, BtSearchTy.class);
                    intent.putExtra("REQUEST_CODE", 203);
                    startActivityForResult(intent, 203);
                } else {
                    startActivity(new Intent(UISubMain.this, MobileRechargeScreen.class));
                }
            }

            if (AppContext.getCurrDevizeType() == DevizeType.Qpos) {
                if (!Tools.checkBtLink(DevizeType.Qpos)) { // 蓝牙未连接，调起搜索界面
                    Intent intent = new Intent(UISubMain.this, QPBtSearchQpos.class);
                    intent.putExtra("REQUEST_CODE", 203);
                    startActivityForResult(intent, 203);
                } else {
                    startActivity(new Intent(UISubMain.this, MobileRechargeScreen.class));
                }
            }

            // M188 shows the unsupported notice; device types not tested here do nothing.
            if (AppContext.getCurrDevizeType() == DevizeType.M188) {
                Tools.showNotify(UISubMain.this, getString(R.string.M188_no_support_mr));
                return;
            }
        }
    }

    private void processXYKHK() {
        // Credit card repayment needs a network and any device type except M188.
        if (!Tools.isNetAvail(UISubMain.this)) {
            Tools.toastNoNetWork(UISubMain.this);
        } else {
            if (AppContext.getCurrDevizeType() == DevizeType.M188) {
                Tools.showNotify(UISubMain.this, getString(R.string.kc_warm_xykhk));
            } else {
                startActivity(new Intent(UISubMain.this, CCPBMain.class));
            }
        }
    }

    /**
     * Written by checkVip's thread and read by the handler in the CHECK_VIP_SUCC case.
     */
    private String content;
    /**
     * Built by mFindObserver when a device is chosen, and null until then; Tools.IsInitialize and
     * Tools.IsCheck receive it in every payment flow.
     */
    DevizeInfo devizeInfo;
    private MobilelrModel mModel;
    private MobileExtraserverModel mMesModel;
    private CustomerAppModel model;
    private SwipeRefreshLayout mSwipeLayout;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always opens UINavi and finishes this screen; the default key handling still runs
        // afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(this, UINavi.class);
            startActivity(intent);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRefresh() {
        // Without a network the spinner stops at once. Otherwise banners and the product-type
        // chain are requested, and the spinner is also stopped at once, without waiting for the
        // replies.
        if (!Tools.isNetAvail(UISubMain.this)) {
            Tools.toastNoNetWork(UISubMain.this);
            mSwipeLayout.setRefreshing(false);
        } else {
            getImagePath();

            requestNetwork();
            mSwipeLayout.setRefreshing(false);
        }
    }

    @Override
    protected void onResume() {
        // Refreshes the home data on every resume, clears the badge and notifications, and
        // requests device info. Visitors then reload their user info, while other users refresh
        // the message center, the sign state and the credit status.
        super.onResume();
        A.i("进入onResume-----------进入onResume");
        MobclickAgent.onPageStart(getLocalClassName());
        MobclickAgent.onResume(this);
        // Runs the full refresh here, so a return from any screen reloads banners and totals; a
        // banner request still in flight from initData makes this one skip through isSending.
        onRefresh();

        ShortcutBadger.removeCount(this);
        JPushInterface.clearAllNotifications(UISubMain.this);     //清空通知信息

        A.e("onResume-----showDialog");
        // Device info is requested for visitors too; mFindObserver then sets isHasDevice and
        // devizeInfo, which payment taps depend on.
        mMesModel.findDeviceInfo(AppContext.getCustomerNo(), mFindObserver);

        if ("VISITOR".equals(AppContext.getOperatorType())) {
            mModel.getUserInfo(AppContext.getUserName(), AppContext.getDevUniqueID(), AppContext.getLoginKey(), AppContext.getnfcPK(), getUserInfoCall);
        } else {
            queryMsgCenterNum();
            registerMsgCenter();
            mMesModel.checkSign(checkSignObserver);
            model.checkCreditQualificationStatus(AppContext.getCustomerNo(), mPerfectInfoCall);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getLocalClassName());
        MobclickAgent.onPause(this);
    }

    /**
     * Requests banner data on the pool and posts the parsed list to the handler. While isSending
     * is set by another request, the call does nothing.
     */
    private void getImagePath() {
        if (!Tools.isNetAvail(this)) {
            Tools.toastNoNetWork(UISubMain.this);
        } else {
            if (!isSending) {
                isSending = true;
                AppContext.mPool.execute(new Runnable() {
                    private String rev;

                    @Override
                    public void run() {
                        try {

                            Map<String, String> params = new HashMap<String, String>();
                            params.put("loginKey", AppContext.getLoginKey());
                            // The two ad requests differ only by the trailing s parameter. Both
                            // carry the customer number, the local IP, Tools.inte, the device id,
                            // a fixed gps value and a timestamp from Tools.getDatainfo.
                            String adulr = "http://ads.pay.example/a?app=1&p=5" + "&uid=" + AppContext.customerNo + "&ip=" + Tools.getLocalIpAddress() + "&net=" + Tools.inte +
                                    "&did=" + AppContext.devUniqueID + "&os=" + "android" + "&gps=" + "39.512,83.123" + "&ts=" + Tools.getDatainfo();
                            String adulrls = "http://ads.pay.example/a?app=1&p=5" + "&uid=" + AppContext.customerNo + "&ip=" + Tools.getLocalIpAddress() + "&net=" + Tools.inte +
                                    "&did=" + AppContext.devUniqueID + "&os=" + "android" + "&gps=" + "39.512,83.123" + "&ts=" + Tools.getDatainfo() + "&s=leshoucustomer";
                            A.i("adulrls--1--" + adulrls);
                            A.i("adulr--2--" + adulr);
                            // The value "1" in lsy_Isopen selects the variant with the extra
                            // parameter.
                            if ("1".equals(AppContext.lsy_Isopen)) {
                                rev = Caller.doGet1("", adulrls);
                                A.i("Tools.inte-是乐收--" + rev);
                                A.i("banner-是乐收并且购买过" + adulrls);
                            } else {
                                rev = Caller.doGet1("", adulr);
                                A.i("Tools.inte---不是乐收---" + rev);
                                A.i("banner-不是乐收" + adulr);
                            }
                            A.i("inmageRev-----" + rev);
                            // The parsed list may be null or empty; the handler then shows no new
                            // banners but still clears isSending.
                            List<Imagepath.ImageBean> result = LefuTMsgParser.parseImagePathResultCeshi(rev);
                            A.i("-----ImagePathResult-获取图片地址---" + result);
                            UIHelper.sendMsgToHandler(handler, GETIMAPATH_SUCC, result);
                        } catch (Exception e) {
                            A.e("getImagePath--err==" + e);
                            UIHelper.sendMsgToHandler(handler, GETIMAPATH_FAIL);
                        }
                    }
                });
            }
        }
    }

    private void getUserData() {
        if (!Tools.isNetAvail(this)) {
            Tools.showNotify(this, getResources().getString(R.string.no_net));
        } else if (AppContext.getCustomerNo() != null) {
            mMesModel.loadData(mGetDataCall);
        } else {
            Tools.showNotify(this, "用户编号为空");
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    //设置listview高度
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        // 获取ListView对应的Adapter
        ListAdapter listAdapter = listView.getAdapter();
        // With no adapter the height is left unchanged.
        if (listAdapter == null) {
            return;
        }
        // Each item is built with no recycled view and measured unconstrained, and the heights are
        // added up.
        int totalHeight = 0;
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) {
            View listItem = listAdapter.getView(i, null, listView);
            // 计算子项View 的宽高
            listItem.measure(0, 0);
            // 统计所有子项的总高度
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Height is the sum of items plus a divider between each pair: three 100px items with 2px
        // dividers give 300 + 2×2 = 304. With zero items the sum is 0 + divider × (−1).
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    /**
     * 曝光接口
     */
    private void getrequestpm(final String pmUrl) {
        // Sends one banner exposure request on the pool and discards the reply; without a network
        // only a toast is shown.
        if (!Tools.isNetAvail(this)) {
            Tools.toastNoNetWork(UISubMain.this);
        } else {
            AppContext.mPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        String rev = Caller.doGet1("", pmUrl);
                        A.i("getrequestpm-图片曝光后的返回---" + rev);
                    } catch (Exception e) {
                        A.e("getrequestpm--err==" + e);
                    }
                }
            });
        }
    }

    private GenericsCallback2<ReturnEntity> getUserInfoCall = new GenericsCallback2<ReturnEntity>() {
        @Override
        public void onResponse(ReturnEntity response, int id) {
            A.e("getUserInfoCall-----");
            // For a visitor a "0000" reply replaces the customer number, the operator code and the
            // operator type, and clears isAuditing; checkIsBindCustomer reads the new operator
            // type on the next tap.
            if ("0000".equals(response.getResultCode())) {
                AppContext.setCustomerNo(UISubMain.this, response.getCn());
                A.i("完善个人信息后获取用户信息成功" + response.getCn());
                AppContext.setOperatorCode(UISubMain.this, response.getOc());
                AppContext.setOperatorType(UISubMain.this, response.getOt());
                AppContext.isAuditing = false;
            }
        }
    };

    private SimpleObserver<JSONEntity<OwnDeviceVO>> mPosListObserver = new SimpleObserver<JSONEntity<OwnDeviceVO>>() {
        @Override
        public void onError(Throwable e) {
        }

        @Override
        public void onNext(JSONEntity<OwnDeviceVO> ownDeviceVO) {
        }
    };

    /**
     * 注册消息中心
     */
    private void registerMsgCenter() {
        // Registers the JPush id with the message center until one attempt succeeds. "success" is
        // stored then, so later resumes skip the request; a failed reply or an exception clears
        // the state so the next resume tries again.
        if (!TextUtils.equals(AppContext.getMsgCenterRegisterJpushState(), "success")) {   //没有注册成功的话 每次都注册一下
            if (!Tools.isNetAvail(UISubMain.this)) {
                Tools.toastNoNetWork(UISubMain.this);
            } else {
                // Needs the registration id cached by initData; without one the method does
                // nothing, with no notice.
                if (!TextUtils.isEmpty(AppContext.getJpushRegistionId())) {
                    A.i("getJpushRegistionId" + AppContext.getJpushRegistionId());
                    if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
                        Tools.showNotify(this, "用户编号为空");
                    } else {
                        try {
                            String url = "http://v.pay.example/customerapp/mc/register";
                            OkHttpUtils
                                    .get()
                                    .url(url + "?user_no=" + AppContext.getCustomerNo() + "&app=LFT&push_id=" + AppContext.getJpushRegistionId() + "&os_type=android&loginKey=" + AppContext.getLoginKey())
                                    .build()
                                    .execute(new GenericsCallback<MsgCenterRegisterJPushBean>(new JsonGenericsSerializator()) {
                                        @Override
                                        public void onError(okhttp3.Call call, Exception e, int id) {
                                            if (!TextUtils.isEmpty(e.toString())) {
                                                // Throwable.toString always includes the class name,
                                                // so every failure shows the exception text as a
                                                // notice.
                                                Tools.showNotify(UISubMain.this, e.toString());
                                            }
                                            A.e("msg center register,failed:", e);
                                        }

                                        @Override
                                        public void onResponse(MsgCenterRegisterJPushBean response, int id) {
                                            if (response != null && !TextUtils.isEmpty(response.code)) {
                                                if (TextUtils.equals(response.code, "0000")) {
                                                    //注册jpush成功
                                                    A.i("msg center register Jpush success");
                                                    AppContext.setMsgCenterRegisterJpushState(UISubMain.this, "success");
                                                } else {
                                                    A.e("msg center register Jpush fail");
                                                    AppContext.setMsgCenterRegisterJpushState(UISubMain.this, "");
                                                }
                                            }
                                        }
                                    });
                        } catch (Exception e) {
                            A.e("msg center register Jpush exception" + e);
                            AppContext.setMsgCenterRegisterJpushState(UISubMain.this, "");
                        }
                    }
                }
            }
        }
    }


    /**
     * 查询消息中心未读数目
     */
    private void queryMsgCenterNum() {
        // Asks the message center for the unread count and passes a "0000" reply to
        // processUnreadRedPointShow; other codes and errors are only logged.
        if (!Tools.isNetAvail(UISubMain.this)) {
            Tools.toastNoNetWork(UISubMain.this);
        } else {
            if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
                Tools.showNotify(this, "用户编号为空");
            } else {
                A.i("user_no value" + AppContext.getCustomerNo());
                try {
                    String url = "http://v.pay.example/customerapp/mc/countUnread";
                    OkHttpUtils
                            .get()
                            .url(url + "?user_no=" + AppContext.getCustomerNo() + "&app=LFT" + "&loginKey=" + AppContext.getLoginKey())
                            .build()
                            .execute(new GenericsCallback<MsgCenterUnReadNumBean>(new JsonGenericsSerializator()) {
                                @Override
                                public void onError(okhttp3.Call call, Exception e, int id) {
                                    if (!TextUtils.isEmpty(e.toString())) {
                                        A.e("msg center unRead num,failed:", e);
                                    }
                                }

                                @Override
                                public void onResponse(MsgCenterUnReadNumBean response, int id) {
                                    if (response != null && !TextUtils.isEmpty(response.code)) {
                                        if (TextUtils.equals(response.code, "0000")) {
                                            //查询成功
                                            A.i("msg center query unread num success");
                                            processUnreadRedPointShow(response);
                                        } else {
                                            //查询异常
                                            if (!TextUtils.isEmpty(response.msg)) {
                                                A.e("msg center query unread num fail" + response.msg);
                                            } else {
                                                A.e("msg center query unread num fail");
                                            }
                                        }
                                    }
                                }
                            });
                } catch (Exception e) {
                    A.e("msg center unRead exception" + e);
                }
            }
        }
    }

    protected void processUnreadRedPointShow(MsgCenterUnReadNumBean response) {
        // Content is the unread count as text: "3" selects the new-message icon, "0" the plain
        // icon, and empty or non-numeric content leaves the icon unchanged, since the
        // NumberFormatException is caught.
        String content = response.content;
        if (!TextUtils.isEmpty(content)) {
            try {
                long num = Long.valueOf(content);
                A.i("msg center query unread num" + num);
                if (num > 0) {
                    findViewById(R.id.iv_read_msg).setBackgroundResource(R.drawable.icon_message_new);
                } else {
                    findViewById(R.id.iv_read_msg).setBackgroundResource(R.drawable.icon_message);
                }
            } catch (Exception e) {
                A.e("msg center query unread exception" + e);
            }
        }
    }

    /**
     * 判断用户是否绑定客户
     */
    private boolean checkIsBindCustomer() {
        // Only the operator type "VISITOR" fails the check. isAuditing chooses between the dialog
        // that invites the user to complete their profile and a wait hint; all other users pass.
        boolean isBindCustomer = true;
        if ("VISITOR".equals(AppContext.getOperatorType())) {
            if (!AppContext.isAuditing) {
                showDialog();
            } else {
                Tools.showNotify(this, getString(R.string.wait_hint));
            }
            isBindCustomer = false;
        }
        return isBindCustomer;
    }

    private void showDialog() {
        // The positive button passes null as its text and only dismisses; the negative button
        // opens UIPerfectInformation.
        CommonDialog dialog = new CommonDialog.Builder(this).setTitle(getString(R.string.warm_hint)).setMessage(R.string.unperfecttioninfo_hint).setPositiveButton(null, new DialogInterface
                .OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setNegativeButton(R.string.kjsk_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startActivity(new Intent(UISubMain.this, UIPerfectInformation.class));
            }
        }).create();
        dialog.show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so device events are delivered only
        // while the screen is visible.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(Message msg) {
        // Device events. When a single device is bound (isBindOneDevice), the reason text is
        // shown; otherwise a generic multi-device failure is shown. Codes -2 and -100 also clear
        // the init flag, 818 and -300 do not, and 100 shows success.
        switch (msg.what) {
            case 818:
                String failrason = (String) msg.obj;
                if (AppContext.isBindOneDevice) {
                    Tools.showFailed(UISubMain.this, "蓝牙连接失败，原因：" + failrason);
                } else {
                    Tools.showFailedMultiple(UISubMain.this);
                }
                break;
            case -2:
                AppContext.setInitSuccess(UISubMain.this, false);
                String signfailereason = (String) msg.obj;
                if (AppContext.isBindOneDevice) {
                    Tools.showFailed(UISubMain.this, "签到失败原因" + signfailereason);
                } else {
                    Tools.showFailedMultiple(UISubMain.this);
                }
                break;
            case -100:
                AppContext.setInitSuccess(UISubMain.this, false);
                String initfailereason = (String) msg.obj;
                if (AppContext.isBindOneDevice) {
                    Tools.showFailed(UISubMain.this, "设备初始化失败，原因：" + initfailereason);
                } else {
                    Tools.showFailedMultiple(UISubMain.this);
                }
                break;
            case -300:

                String openrason = (String) msg.obj;
                if (AppContext.isBindOneDevice) {
                    Tools.showFailed(UISubMain.this, "设备打开失败，原因：" + openrason);
                } else {
                    Tools.showFailedMultiple(UISubMain.this);
                }
                break;
            case 100:
                Tools.showSuc(UISubMain.this);
                break;
            default:
                break;
        }
    }

    // 获取客户费率信息
    private void getSwipCardData(String protype, String cuno) {
        // Loads the customer's fee info and stores cardRate in AppContext. The sending flag blocks
        // a second request until the first ends, and every early exit clears it.
        if (!Tools.isNetAvail(UISubMain.this)) {
            Tools.showNotify(UISubMain.this, "请检查网络");
        } else if (sending) {
            Tools.showNotify(UISubMain.this, "正在请求，请稍等");
        } else {
            sending = true;
            // The Retrofit instance is rebuilt on each call, with its base address passed through
            // ServerAddress.url and Gson converting the reply.
            Retrofit retrofit = new Retrofit.Builder().baseUrl(ServerAddress.url("http://v.pay.example/customerapp/"))
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            RequestSwipDataService service = retrofit.create(RequestSwipDataService.class);
            String productType = protype; //产品类型
            if (TextUtils.isEmpty(productType)) {
                sending = false;
                Tools.showNotify(UISubMain.this, "首页数据校验失败");
            } else {
                String loginKey = AppContext.getLoginKey();
                if (TextUtils.isEmpty(loginKey)) {
                    sending = false;
                    Tools.showNotify(UISubMain.this, "首页数据校验失败");
                } else {
                    // The call is kept in a field so onDestroy can cancel it if the screen closes
                    // first.
                    call = service.loadRepo(cuno, productType, loginKey);
                    call.enqueue(new retrofit2.Callback<SwipInfoShowBean>() {
                        @Override
                        public void onResponse(Call<SwipInfoShowBean> call, retrofit2.Response<SwipInfoShowBean> response) {
                            try {
                                sending = false;
                                if (response != null) {
                                    SwipInfoShowBean body = response.body();
                                    if (body != null) {
                                        // Only returnCode "0000" with a non-null object stores the
                                        // rate; another code shows returnMsg, or a default text
                                        // when it is exactly the empty string.
                                        if (TextUtils.equals(body.returnCode, "0000")) {
                                            if (body.object != null) {
                                                SwipInfoShowBean.Obj object = body.object;
                                                A.i("swip data" + object.cardRate);
                                                AppContext.setRate(UISubMain.this, object.cardRate);
                                            }
                                        } else {
                                            String s = "".equals(body.returnMsg) ? "获取数据失败" : body.returnMsg;
                                            Tools.showNotify(UISubMain.this, s);
                                        }
                                    } else {
                                        Tools.showNotify(UISubMain.this, "提交数据失败！");
                                        // On an HTTP error body() is null, so the error body text
                                        // is read and logged; the catch below covers a failing
                                        // string() read.
                                        ResponseBody errorBody = response.errorBody();
                                        if (errorBody != null) {
                                            String e = errorBody.string();
                                            A.e("get swip data error" + e);
                                        }
                                    }
                                } else {
                                    Tools.showNotify(UISubMain.this, "提交数据失败！");
                                }
                            } catch (Exception e) {
                                A.e("get swip data exception" + e);
                            }
                        }

                        @Override
                        public void onFailure(Call<SwipInfoShowBean> call, Throwable t) {
                            sending = false;
                            Tools.showNotify(UISubMain.this, "提交数据失败！");
                        }
                    });
                }
            }
        }
    }

    /**
     * Form-encoded POST to getCustomerFeeInfo, relative to the base address, with customerNo,
     * productType and loginKey as form fields.
     */
    public interface RequestSwipDataService {
        @FormUrlEncoded
        @POST("getCustomerFeeInfo")
        Call<SwipInfoShowBean> loadRepo(@retrofit2.http.Field("customerNo") String customerNo, @retrofit2.http.Field("productType") String productType, @retrofit2.http.Field("loginKey") String loginKey);
    }

    private Call<SwipInfoShowBean> call;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (call != null) {
            call.cancel();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    // 用户认证情况
    private GenericsCallback2<JSONEntity<ReturnEntity>> mPerfectInfoCall = new GenericsCallback2<JSONEntity<ReturnEntity>>() {
        // Stores the credit qualification status in AppContext.isAuthentication; a null reply or a
        // null object leaves the previous value.
        @Override
        public void onResponse(JSONEntity<ReturnEntity> response, int id) {

            if (response != null) {
                ReturnEntity object = response.getObject();
                if (object != null) {
                    AppContext.isAuthentication = object.getCreditQualificationStatus();
                }
            }
        }
    };

    private SimpleObserver<DeviceInfoListBean> mFindObserver = new SimpleObserver<DeviceInfoListBean>() {
        // Only errCode "00" changes state. A non-empty list marks the device as bound, and an
        // empty list clears the binding, the init flag and the activity flag and sets isHasDevice
        // to 0.
        @Override
        public void onNext(DeviceInfoListBean response) {
            A.e("onResume-----closeDialog");
            Tools.closeDialog();
            if ("00".equals(response.errCode)) {
                if (response.getPosList() != null && !response.getPosList().isEmpty()) {
                    AppContext.setDeviceIsBind(UISubMain.this, true);
                    mDeviceList = response.getPosList();
                    A.e("mDevicelist========" + mDeviceList.size());
                    // The list is scanned only when a stored SN, machine id or device name is
                    // missing or the type is NULL; otherwise the stored details rebuild devizeInfo
                    // and isHasDevice becomes 1.
                    if (TextUtils.isEmpty(AppContext.getSn()) || TextUtils.isEmpty(AppContext.getMachineUniqueID()) || TextUtils.isEmpty(AppContext.getDevName()) || AppContext
                            .getCurrDevizeType() == DevizeType.NULL) {
                        // Each device overwrites the stored SN and type until the first one with a
                        // MAC, which is kept and ends the loop. For [A without MAC, B with MAC],
                        // A's SN is replaced by B's and isHasDevice ends at 1; for [A without MAC]
                        // it stays -1.
                        for (FindDeviceInfoBean bean : mDeviceList) {
                            if ("Y".equals(bean.getIsActivitySn())) {
                                AppContext.setActivityDevice(UISubMain.this, true);
                            }
                            AppContext.setSn(UISubMain.this, bean.getPosSn());
                            AppContext.setCurrDevizeType(UISubMain.this, DevizeType.getDevizeTypeFromName(bean.getType()));
                            A.e("bean.getUuid()======" + bean.getPosMac());
                            A.e("bean.getPosName()=======" + bean.getPosName());
                            if (TextUtils.isEmpty(bean.getPosMac())) {
                                isHasDevice = -1;
                            } else {
                                AppContext.setMachineUniqueID(UISubMain.this, bean.getPosMac());
                                AppContext.setDevName(UISubMain.this, bean.getPosName());
                                devizeInfo = new DevizeInfo(AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH);
                                devizeInfo.setName(AppContext.getDevName());
                                devizeInfo.setId(AppContext.getMachineUniqueID());
                                AppContext.setDeviceInfo(false, devizeInfo, UISubMain.this);
                                isHasDevice = 1;
                                break;
                            }
                        }
                        A.e("getSn()＝＝＝＝＝＝＝" + AppContext.getSn() + " MachineUniqueID: " + AppContext.getMachineUniqueID() + " DevName:" + AppContext
                                .getDevName() + " CurrDevizeType: " + AppContext.getCurrDevizeType());
                    } else {
                        A.e("使用本地存储的设备信息");
                        A.e("AppContext.getSn()＝＝＝＝＝＝＝" + AppContext.getSn());
                        A.e("AppContext.getMachineUniqueID()＝＝＝＝＝＝＝" + AppContext.getMachineUniqueID());
                        A.e("AppContext.getDevName()＝＝＝＝＝＝＝" + AppContext.getDevName());
                        A.e("AppContext.getCurrDevizeType()＝＝＝＝＝＝＝" + AppContext.getCurrDevizeType());
                        isHasDevice = 1;
                        devizeInfo = new DevizeInfo(AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH);
                        devizeInfo.setName(AppContext.getDevName());
                        devizeInfo.setId(AppContext.getMachineUniqueID());
                        AppContext.setDeviceInfo(false, devizeInfo, UISubMain.this);
                    }

                } else {
                    // An empty or null list marks everything unbound, so the next payment tap
                    // sends the user to the device list.
                    A.e("设置成未绑定机具");
                    AppContext.setDeviceIsBind(UISubMain.this, false);
                    isHasDevice = 0;
                    AppContext.setInitSuccess(UISubMain.this, false);
                    AppContext.setActivityDevice(UISubMain.this, false);
                }
            }

        }
    };

}
