/*
 * Shows the signed-in merchant's trade records in a sticky-header list with pull-down refresh and
 * pull-up paging, an optional withdrawal panel, and a flow for re-signing a trade. Each load goes
 * through mModel.loadTradeManageData. The shared AppContext flags TRADE_IS_LOARMORE,
 * TRADE_IS_FLASH and IS_RESUME are set before the request, and mLoadTradeManageCall reads them to
 * post either a replace (1100) or an append (1300) message over EventBus. onMessage handles those
 * messages on the main thread, updates orderRecordList and refreshes the adapter. A
 * TradeReSignElement event goes to busEnvCheck, which makes sure the card reader is ready and then
 * calls reSign to open the signing screen for the current device type. The activity is registered
 * with EventBus only between onStart and onStop, so it receives no messages while stopped.
 */
package com.bramelin.mobile.ui.uimine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bramelin.mobile.AppLog;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.activity.adapter.StickyListAdapter;
import com.bramelin.mobile.adptr.ishua.TradeReSignElement;
import com.bramelin.mobile.bbpos.BBTools;
import com.bramelin.mobile.bbpos.BTBBPOSSign;
import com.bramelin.mobile.model.MobileExtraserverModel;
import com.bramelin.mobile.nfc.NFCSign;
import com.bramelin.mobile.qpos.QPSign;
import com.bramelin.mobile.qpos.QpsTools;
import com.bramelin.mobile.ui.UICash;
import com.bramelin.mobile.ui.UICashException;
import com.bramelin.mobile.ui.UINavi;
import com.bramelin.mobile.ui.dralero.CenterBtTools;
import com.bramelin.mobile.ui.dralero.STSign;
import com.bramelin.mobile.ui.dl.DLSign;
import com.bramelin.mobile.ui.dl.DongLianTools;
import com.bramelin.mobile.ui.ic.ICSign;
import com.bramelin.mobile.ui.ic.IcTools;
import com.bramelin.mobile.ui.landi.LDSign;
import com.bramelin.mobile.ui.landi.LandiTools;
import com.bramelin.mobile.ui.mf.MFSign;
import com.bramelin.mobile.ui.mf.MFTools;
import com.bramelin.mobile.ui.n38.N38Sign;
import com.bramelin.mobile.ui.newland.NLSign;
import com.bramelin.mobile.ui.newland.NewLandTools;
import com.bramelin.mobile.ui.ty.TYSign;
import com.bramelin.mobile.ui.ty.TyTools;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.bramelin.mobile.utils.vo.DevizeMode;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.bramelin.okhttp.callback.GenericsCallback2;
import com.bramelin.okhttp.responseBean.TradeItemBean;
import com.bramelin.okhttp.responseBean.TradeManagerBean;
import com.umeng.analytics.MobclickAgent;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler2;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class UITradeManageActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener,
        StickyListHeadersListView.OnHeaderClickListener {

    private StickyListHeadersListView mListView;
    private ImageView mHeaderLeftBtn;
    private TextView mHeaderTitle;
    private RelativeLayout mRlCashBtn;
    private TextView mCashMoney;
    private TextView mErrorReason;
    private LinearLayout mCashHistory;
    private LinearLayout mEmpty;
    private TextView mCashBtn;
    private MobileExtraserverModel mModel;
    /**
     * Rows behind the list adapter. onMessage replaces or appends its contents in place, and
     * onItemClick reads it by the clicked position.
     */
    private ArrayList<TradeItemBean> orderRecordList = new ArrayList<TradeItemBean>();
    StickyListAdapter adapter;
    /**
     * Analytics event id passed to every Tools.dataCount call on this page.
     */
    private String event_id = "trade_manage_page";
    /**
     * The page received in the most recent 1100 or 1300 message.
     */
    ArrayList<TradeItemBean> newOrderList;
    /**
     * Read from the launching intent. When true, both the header back button and the back key open
     * UINavi before finishing.
     */
    private boolean isNotification;
    private boolean isResume;
    private String mProductType;
    private TradeReSignElement mTradeReSign;
    /**
     * Paging cursor: the order number of the last item in the latest non-empty page. Load-more
     * sends it, while first-page loads send an empty string.
     */
    private String orderno;
    PtrClassicFrameLayout mPtrFrame;
    /**
     * Frame from the latest pull gesture, kept so the response callback can call refreshComplete.
     * It stays null until the first pull.
     */
    private PtrFrameLayout mFrame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trade_manage);

        // The model must exist before initViews, because the pull handlers and onResume call it.
        mModel = new MobileExtraserverModel(this);
        initViews();


    }


    @Override
    protected void onResume() {
        super.onResume();

        MobclickAgent.onPageStart(this.getLocalClassName()); //统计页面
        MobclickAgent.onResume(this); //统计时长
        // With no network, posting 1800 makes onMessage hide the list and show the empty panel
        // with a no-network reason. This works here because onStart has already registered the
        // subscriber.
        if (!Tools.isNetAvail(this)) {
            Tools.showNotify(this, this.getResources().getString(R.string.no_net));
            EventBus.getDefault().post(UIHelper.obtainMsg(1800));
        } else {
            if (AppContext.getCustomerNo() != null) {
                //加载交易登记数据
                AppContext.IS_RESUME = true;
                AppContext.TRADE_IS_LOARMORE = false;
                mModel.loadTradeManageData(mLoadTradeManageCall, "");
            } else {
                Tools.showNotify(this, "用户编号为空");
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getLocalClassName());
        MobclickAgent.onPause(this);
    }


    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Looks up views, attaches click listeners and the adapter, and installs the pull handlers. It
     * runs once from onCreate.
     */
    public void initViews() {
        //初始化
        mHeaderTitle = (TextView) findViewById(R.id.tv_header_title);
        mHeaderTitle.setText("交易管理");
        mHeaderLeftBtn = (ImageView) findViewById(R.id.iv_header_left_btn);
        mRlCashBtn = (RelativeLayout) findViewById(R.id.rl_cash_layout);
        mCashMoney = (TextView) findViewById(R.id.tv_cash_money);
        mErrorReason = (TextView) findViewById(R.id.tv_tradeerr_reason);
        mCashHistory = (LinearLayout) findViewById(R.id.ll_cash_history);
        mEmpty = (LinearLayout) findViewById(R.id.ll_tradeinfo_empty);
        mCashBtn = (TextView) findViewById(R.id.tv_cash_btn);
        mCashHistory.setOnClickListener(this);
        mCashBtn.setOnClickListener(this);
        mHeaderLeftBtn.setVisibility(View.VISIBLE);
        mHeaderLeftBtn.setOnClickListener(this);
        mProductType = AppContext.getProductType();
        //注册上下拉
        mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.ptr_list_view);
        mListView = (StickyListHeadersListView) findViewById(R.id.trade_manage_list);
        mListView.setVerticalScrollBarEnabled(false);// 隐藏垂直滚动条目
        mListView.setHorizontalScrollBarEnabled(false);// 隐藏水平滚动条目
        mListView.setScrollbarFadingEnabled(false);// 滚动条是否渐隐
        mListView.setFastScrollEnabled(false);// 快速滚动
        mListView.setOnItemClickListener(this);
        mListView.setOnHeaderClickListener(this);
        adapter = new StickyListAdapter(this, orderRecordList);
        mListView.setAdapter(adapter);
        isNotification = getIntent().getBooleanExtra("isNotification", false);
        AppLog.e(mProductType + "-----mProductType");
        // The withdrawal panel appears only for product type "ZZTX", with a dash placeholder when
        // no withdrawable amount is stored.
        if ("ZZTX".equals(mProductType)) {
            mRlCashBtn.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(AppContext.getCashAbleAmount())) {
                mCashMoney.setText(AppContext.getCashAbleAmount());
            } else {
                mCashMoney.setText("— —");
            }
        }
        // PtrDefaultHandler2 gives both gestures: a pull-up calls onLoadMoreBegin and a pull-down
        // calls onRefreshBegin.
        mPtrFrame.setPtrHandler(new PtrDefaultHandler2() {
            @Override
            public void onLoadMoreBegin(PtrFrameLayout frame) {
                mFrame = frame;
                // The flags are set before the request so the callback routes the reply as an
                // append (1300) rather than a replace.
                AppContext.TRADE_IS_LOARMORE = true;
                AppContext.TRADE_IS_FLASH = false;
                // The request starts 1000 ms later. The network and customer checks run at that
                // moment, not when the gesture began.
                mPtrFrame.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!Tools.isNetAvail(UITradeManageActivity.this)) {
                            Tools.showNotify(UITradeManageActivity.this, UITradeManageActivity.this.getResources().getString(R.string.no_net));
                            EventBus.getDefault().post(UIHelper.obtainMsg(1800));
                        } else {
                            if (AppContext.getCustomerNo() != null) {
                                //加载交易登记数据
                                mModel.loadTradeManageData(mLoadTradeManageCall, orderno);
                            } else {
                                Tools.showNotify(UITradeManageActivity.this, "用户编号为空");
                            }
                        }
                    }
                }, 1000);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                mFrame = frame;
                AppContext.TRADE_IS_LOARMORE = false;
                // With TRADE_IS_FLASH set and load-more cleared, the reply is routed as 1100 and
                // replaces the whole list.
                AppContext.TRADE_IS_FLASH = true;
                mPtrFrame.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!Tools.isNetAvail(UITradeManageActivity.this)) {
                            Tools.showNotify(UITradeManageActivity.this, UITradeManageActivity.this.getResources().getString(R.string.no_net));
                            EventBus.getDefault().post(UIHelper.obtainMsg(1800));
                        } else {
                            if (AppContext.getCustomerNo() != null) {
                                //加载交易登记数据
                                mModel.loadTradeManageData(mLoadTradeManageCall, "");
                            } else {
                                Tools.showNotify(UITradeManageActivity.this, "用户编号为空");
                            }
                        }
                    }
                }, 1000);
            }
        });
        mPtrFrame.setLastUpdateTimeRelateObject(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_cash_history://提现记录
                Tools.dataCount(this, event_id, "trade_manage", "提现记录");
                startActivity(new Intent(this, UICashHistoryActivity.class));
                break;
            case R.id.tv_cash_btn://提现按钮
                Tools.dataCount(this, event_id, "trade_manage", "提现");
                // An empty withdrawable amount sends the user to UICashException instead of the
                // withdrawal screen.
                if (!TextUtils.isEmpty(AppContext.getCashAbleAmount())) {
                    startActivity(new Intent(this, UICash.class));
                } else {
                    Intent itnt = new Intent(this, UICashException.class);
                    startActivity(itnt);
                }
                break;
            case R.id.iv_header_left_btn://头部返回按钮
                Tools.dataCount(this, event_id, "trade_manage", "返回");
                // Opened from a notification there may be no screen underneath, so UINavi is
                // started first.
                if (isNotification) {
                    Intent i = new Intent(this, UINavi.class);
                    startActivity(i);
                    finish();
                } else {
                    finish();
                }
                break;

        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i,
                            long l) {
        // The clicked position indexes orderRecordList directly, and the whole bean is passed to
        // UITradeDetail as a serializable extra.
        Intent tradeIntent = new Intent(this, UITradeDetail.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("tradeBean", orderRecordList.get(i));
        tradeIntent.putExtras(bundle);
        Tools.dataCount(this, event_id, "trade_manage", "记录列表");
        // Resetting these flags means the next onResume reload, after returning from the detail
        // screen, replaces the list rather than appending to it.
        AppContext.TRADE_IS_LOARMORE = false;
        AppContext.IS_RESUME = true;
        startActivity(tradeIntent);
    }

    @Override
    public void onHeaderClick(StickyListHeadersListView stickyListHeadersListView, View view, int i, long l, boolean b) {

    }

    /**
     * Runs on the main thread, whatever thread posted, so it can touch views. Codes 1800, 1100,
     * 1300 and -1100 come from this activity; the others report card-reader results.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(Message msg) {
        switch (msg.what) {
            case 1800: {
                AppLog.i("没网状态");
                // Hides the withdrawal panel and list together, so only the empty panel with its
                // reason shows.
                mRlCashBtn.setVisibility(View.GONE);
                mPtrFrame.setVisibility(View.GONE);
                mEmpty.setVisibility(View.VISIBLE);
                mErrorReason.setText("无网络连接，请检查网络");
            }
            break;
            case 1100: {//刷新成功
                // A null payload leaves the current list untouched.
                if (msg.obj == null)
                    break;
                newOrderList = (ArrayList<TradeItemBean>) msg.obj;
                if (newOrderList.size() > 0) {
                    mPtrFrame.setVisibility(View.VISIBLE);
                    mEmpty.setVisibility(View.GONE);
                    orderRecordList.clear();
                    orderRecordList.addAll(newOrderList);
                    // For a page of 10 items, orderno becomes the order number at index 9, the
                    // cursor for the next pull-up.
                    orderno = newOrderList.get(newOrderList.size() - 1).getOrderNo();
                    adapter.notifyDataSetChanged();
                    AppLog.i("下拉刷新adapter刷新成功---orderno---" + orderno);
                } else {
                    // An empty first page hides the list and shows the no-records message instead.
                    mPtrFrame.setVisibility(View.GONE);
                    mEmpty.setVisibility(View.VISIBLE);
                    mErrorReason.setText("暂无交易记录");
                }
            }
            break;
            case 1300:
                AppLog.i("下拉加载成功");
                newOrderList = (ArrayList<TradeItemBean>) msg.obj;
                // A null or empty page changes nothing, so orderno keeps its value and the next
                // pull-up repeats the same cursor.
                if (newOrderList != null && newOrderList.size() > 0) {
                    orderno = newOrderList.get(newOrderList.size() - 1).getOrderNo();
                    AppLog.e("newOrderList--->" + newOrderList.size());
                    orderRecordList.addAll(newOrderList);
                    adapter.notifyDataSetChanged();
                }
                AppLog.i("上拉加载adapter刷新成功---orderno---" + orderno);
                break;
            case -1100: {//请求失败
                AppLog.i("请求数据失败");
                // The reason is the server's returnMsg. When it is null, only the generic text is
                // shown.
                String reason = (String) msg.obj;
                mRlCashBtn.setVisibility(View.GONE);
                mPtrFrame.setVisibility(View.GONE);
                mEmpty.setVisibility(View.VISIBLE);
                if (reason == null) {
                    Tools.showNotify(this, "网络请求错误，请稍后重试");
                    mErrorReason.setText("网络请求错误，请稍后重试");
                } else {
                    Tools.showNotify(this, "网络请求错误，请稍后重试:" + reason);
                    mErrorReason.setText("网络请求错误，请稍后重试:" + reason);
                }
            }
            break;
            case 818://蓝牙失败
                String failrason = (String) msg.obj;
                // With exactly one bound device the specific reason is shown; otherwise
                // Tools.showFailedMultiple is used.
                if (AppContext.isBindOneDevice) {
                    Tools.showFailed(this, "蓝牙连接失败，原因：" + failrason);
                } else {
                    Tools.showFailedMultiple(this);
                }

                break;
            case -300://设备打开失败
                String openrason = (String) msg.obj;
                if (AppContext.isBindOneDevice) {
                    Tools.showFailed(this, "设备打开失败，原因：" + openrason);
                } else {
                    Tools.showFailedMultiple(this);
                }

                break;
            case -2://签到失败
                // Clearing the init flag makes busEnvCheck refuse re-signing until the reader is
                // initialised again.
                AppContext.setInitSuccess(this, false);
                String signfailereason = (String) msg.obj;
                if (AppContext.isBindOneDevice) {
                    Tools.showFailed(this, "签到失败原因" + signfailereason);
                } else {
                    Tools.showFailedMultiple(this);
                }


                break;
            case -100://初始化异常
                String initfailereason = (String) msg.obj;
                // Same as the sign-in failure: init success is cleared before the message is
                // shown.
                AppContext.setInitSuccess(this, false);
                if (AppContext.isBindOneDevice) {
                    Tools.showFailed(this, "设备初始化失败，原因：" + initfailereason);
                } else {
                    Tools.showFailedMultiple(this);
                }


                break;
            case 100://签到成功
                Tools.showSuc(this);
                break;
            default:
                break;
        }
    }

    /**
     * Handles every trade-list reply. It first closes the dialog and stops the pull indicator,
     * then routes the result by the shared flags. A null response or empty returnCode posts
     * nothing, so the screen keeps its last state.
     */
    private GenericsCallback2<TradeManagerBean> mLoadTradeManageCall = new GenericsCallback2<TradeManagerBean>() {
        @Override
        public void onResponse(TradeManagerBean response, int id) {
            Tools.closeDialog();
            // Both gestures need refreshComplete, otherwise the pull header or footer keeps
            // spinning after the reply.
            if (AppContext.TRADE_IS_LOARMORE) {
                if (mFrame != null) {
                    mFrame.refreshComplete();
                }
            } else if (AppContext.TRADE_IS_FLASH) {
                if (mFrame != null) {
                    mFrame.refreshComplete();
                }
            }


            AppLog.e("获取信息返回---");
            if (response != null && !TextUtils.isEmpty(response.returnCode)) {
                String result = response.returnCode;
                // Only "0000" counts as success. Any other code posts -1100 with the server
                // message.
                if (TextUtils.equals(result, "0000")) {
                    AppLog.i(" success");
                    // Load-more is checked first, so a pull-up reply appends even if IS_RESUME is
                    // still set from onResume.
                    if (AppContext.TRADE_IS_LOARMORE) {
                        AppLog.i("IS_LOARMORE");
                        EventBus.getDefault().post(UIHelper.obtainMsg(1300, response.getObject()));
                    } else if (AppContext.TRADE_IS_FLASH) {
                        AppLog.i("IS_REFERSH");
                        EventBus.getDefault().post(UIHelper.obtainMsg(1100, response.getObject()));
                    } else if (AppContext.IS_RESUME) {
                        AppLog.i("AppContext.IS_RESUME");
                        // IS_RESUME is cleared after use, so a later reply with none of the three
                        // flags set posts nothing.
                        AppContext.IS_RESUME = false;
                        EventBus.getDefault().post(UIHelper.obtainMsg(1100, response.getObject()));
                    }
                } else {
                    AppLog.e("fail");
                    EventBus.getDefault().post(UIHelper.obtainMsg(-1100, response.returnMsg));
                }
            }

        }
    };


    /**
     * Starts re-signing a trade. Trades flagged HKF "Y" go straight to the NFC screen without a
     * reader check. Otherwise the reader must be initialised, and for each known device type the
     * code either starts a Bluetooth connect, leaving this call without re-signing, or calls
     * reSign when connected and busType is 1. Any other device type re-signs directly when busType
     * is 1.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void busEnvCheck(TradeReSignElement busElemt) {
        Tools.dataCount(this, event_id, "trade_manage", "补签");
        TradeItemBean itembean = busElemt.itemBean;
        if ("Y".equals(itembean.getHKF())) {//NFC快速入口
            reSign(itembean);
        } else if (AppContext.isInitSuccess()) {
            // Re-initialises the current device type before its connection state is checked.
            AppContext.initDevice(this, AppContext.getCurrDevizeType());
            if (AppContext.getCurrDevizeType() == DevizeType.N38) {
                // N38 is not connected from here; when posExist is false the user only sees a
                // toast asking them to connect.
                if (!AppContext.posExist) {
                    Tools.showToast(this, this.getString(R.string.connect_device_tips));
                } else {
                    if (busElemt.busType == 1)
                        reSign(itembean);
                }
            } else if (AppContext.getCurrDevizeType() == DevizeType.M35 || AppContext.getCurrDevizeType() == DevizeType.LD18) {
                // Both M35 and LD18 are checked through the M35 Bluetooth link and connected with
                // LandiTools.
                if (!Tools.checkBtLink(DevizeType.M35)) {
                    LandiTools landitools = new LandiTools(this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
                    landitools.connect(true, 200);
                } else {
                    if (busElemt.busType == 1)
                        reSign(itembean);
                }
            } else if (AppContext.getCurrDevizeType() == DevizeType.C821) {
                if (!Tools.checkBtLink(DevizeType.C821)) {
                    CenterBtTools centertools = new CenterBtTools(this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
                    centertools.connect(true, 200);
                } else {
                    if (busElemt.busType == 1)
                        reSign(itembean);
                }
            } else if (AppContext.getCurrDevizeType() == DevizeType.ME30) {
                if (!Tools.checkBtLink(DevizeType.ME30)) {
                    NewLandTools newlandTools = new NewLandTools(this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
                    newlandTools.connect(true, 200);
                } else {
                    if (busElemt.busType == 1)
                        reSign(itembean);
                }
            } else if (AppContext.getCurrDevizeType() == DevizeType.M188) {
                // M188 uses the btBbposConnectState flag instead of Tools.checkBtLink.
                if (!AppContext.btBbposConnectState) {
                    BBTools bbtools = new BBTools(this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
                    bbtools.connect(true, 200);
                } else {
                    if (busElemt.busType == 1)
                        reSign(itembean);
                }
            } else if (AppContext.getCurrDevizeType() == DevizeType.TY) {
                if (!Tools.checkBtLink(DevizeType.TY)) {
                    TyTools tytools = new TyTools(this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
                    tytools.connect(true, 200);
                } else {
                    if (busElemt.busType == 1)
                        reSign(itembean);
                }
            } else if (AppContext.getCurrDevizeType() == DevizeType.MF) {
                if (!Tools.checkBtLink(DevizeType.MF)) {
                    MFTools mftools = new MFTools(this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
                    mftools.connect(true, 200);
                } else {
                    if (busElemt.busType == 1)
                        reSign(itembean);
                }
            } else if (AppContext.getCurrDevizeType() == DevizeType.Qpos) {
                if (!Tools.checkBtLink(DevizeType.Qpos)) {
                    QpsTools qpos = new QpsTools(this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
                    qpos.connect(true, 200);
                } else {
                    if (busElemt.busType == 1) reSign(itembean);
                }
            } else if (AppContext.getCurrDevizeType() == DevizeType.IC) {
                if (!Tools.checkBtLink(DevizeType.IC)) {
                    IcTools ic = new IcTools(this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
                    ic.connect(true, 200);
                } else {
                    if (busElemt.busType == 1) reSign(itembean);
                }
            } else if (AppContext.getCurrDevizeType() == DevizeType.DL) {
                if (!Tools.checkBtLink(DevizeType.DL)) {
                    DongLianTools dl = new DongLianTools(this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
                    dl.connect(true, 200);
                } else {
                    if (busElemt.busType == 1) reSign(itembean);
                }
            } else {
                if (busElemt.busType == 1)
                    reSign(itembean);
            }

        } else {
            Tools.showNotify(this, "请先初始化您的刷卡器");
        }
    }

    /**
     * Opens the signing screen for this trade: NFC when HKF is "Y", otherwise the screen matching
     * the current device type. It passes the trade bean and a signFlag telling whether a signature
     * is already stored locally.
     */
    private void reSign(TradeItemBean itembean) {
        Intent intent = null;
        if ("Y".equals(itembean.getHKF())) {//NFC快速入口
            intent = new Intent(this, NFCSign.class);
        } else {
            if (AppContext.getCurrDevizeType() == DevizeType.M35 || AppContext.getCurrDevizeType() == DevizeType.LD18) {
                intent = new Intent(this, LDSign.class);
            } else if (AppContext.getCurrDevizeType() == DevizeType.N38) {
                intent = new Intent(this, N38Sign.class);
            } else if (AppContext.getCurrDevizeType() == DevizeType.C821) {
                intent = new Intent(this, STSign.class);
            } else if (AppContext.getCurrDevizeType() == DevizeType.ME30) {
                intent = new Intent(this, NLSign.class);
            } else if (AppContext.getCurrDevizeType() == DevizeType.M188) {
                intent = new Intent(this, BTBBPOSSign.class);
            } else if (AppContext.getCurrDevizeType() == DevizeType.TY) {
                intent = new Intent(this, TYSign.class);
            } else if (AppContext.getCurrDevizeType() == DevizeType.MF) {
                intent = new Intent(this, MFSign.class);
            } else if (AppContext.getCurrDevizeType() == DevizeType.Qpos) {
                intent = new Intent(this, QPSign.class);
            } else if (AppContext.getCurrDevizeType() == DevizeType.IC) {
                intent = new Intent(this, ICSign.class);
            } else if (AppContext.getCurrDevizeType() == DevizeType.DL) {
                intent = new Intent(this, DLSign.class);
            }
        }
        AppLog.i("read sign-pic data from local, key:sign_pic_" + itembean.getOrderNo());
        // For order number 123 the lookup key is "sign_pic_123".
        String signData = AppContext.commonReadData(this, "sign_pic_" + itembean.getOrderNo());
        AppLog.i("read sign-pic data from local, value:" + signData);

        // signFlag 1 means no stored signature was found; 0 means one exists.
        if (TextUtils.isEmpty(signData))
            intent.putExtra("signFlag", 1);
        else
            intent.putExtra("signFlag", 0);

        Bundle bundle = new Bundle();
        bundle.putSerializable("toSignOrderInfo", itembean);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Mirrors the header back button: opened from a notification it starts UINavi, and in
        // every case it finishes. The event is then still passed to the default handler.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isNotification) {
                Intent i = new Intent(this, UINavi.class);
                startActivity(i);
                finish();
            } else {
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

}
