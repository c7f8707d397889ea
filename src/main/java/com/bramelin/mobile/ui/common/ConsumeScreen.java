/*
 * Takes a payment amount, shows the card fee, the settlement fee and the amount that will arrive
 * for it, and then opens the swipe-and-PIN screen that matches the current card reader type. On
 * create it fetches the product type if none is cached and then the fee data, chaining the two
 * Retrofit requests; the fee data is kept in swipData, and the amount watcher recalculates the
 * three figures from it on each edit. The go-swipe button checks the amount, checks that a reader
 * is bound and connected (starting a Bluetooth connection when it is not), and leads to a success
 * message on the handler, which opens the reader's swipe screen and may start a location fix. The
 * sending flag is the busy guard shared by all of these paths, and reader status events arrive
 * through EventBus while the screen is between onStart and onStop.
 */
package com.bramelin.mobile.ui.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.welvimex.tech.api.dao.EventListener;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClientOption;
import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.AppConfig;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.bbpos.BBTools;
import com.bramelin.mobile.bbpos.BTbbposSwipAndPIN;
import com.bramelin.mobile.qpos.QPSwipAndPIN;
import com.bramelin.mobile.qpos.QpsTools;
import com.bramelin.mobile.ui.dralero.CenterBtTools;
import com.bramelin.mobile.ui.dralero.STSwipAndPIN;
import com.bramelin.mobile.ui.dl.DLSwipAndPIN;
import com.bramelin.mobile.ui.dl.DongLianTools;
import com.bramelin.mobile.ui.ic.ICSwipAndPIN;
import com.bramelin.mobile.ui.ic.IcTools;
import com.bramelin.mobile.ui.landi.LDSwipAndPIN;
import com.bramelin.mobile.ui.landi.LandiTools;
import com.bramelin.mobile.ui.mf.MFSwipAndPIN;
import com.bramelin.mobile.ui.mf.MFTools;
import com.bramelin.mobile.ui.n38.N38SwipAndPIN;
import com.bramelin.mobile.ui.newland.NLSwipAndPIN;
import com.bramelin.mobile.ui.newland.NewLandTools;
import com.bramelin.mobile.ui.ty.TYSwipAndPIN;
import com.bramelin.mobile.ui.ty.TyTools;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.bramelin.mobile.utils.vo.DevizeMode;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.bramelin.mobile.http.facade.ServerAddress;
import com.bramelin.okhttp.responseBean.ProductTypeBean;
import com.bramelin.okhttp.responseBean.SwipInfoShowBean;
import com.umeng.analytics.MobclickAgent;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * 消费输入金额、消费界面、认证界面
 */
public class ConsumeScreen extends Activity implements View.OnClickListener {

    private Button bt_go_swip;
    /**
     * Amount input. Its text is copied into AppContext.amountForShow when a swipe starts, and
     * onResume clears it after the user returns from a swipe screen.
     */
    private EditText result;
    private TextView tv_swip_fee;
    private TextView tv_settlement_fee;
    private TextView tv_account_receivable_amount;
    private TextView tv_expected_arrival_date;
    private TextView tv_tip;
    /**
     * Busy guard shared by both network requests and the swipe flow. Each entry point refuses to
     * start while it is true, and each completion, failure or early-exit branch sets it back to
     * false so that the next tap can go through.
     */
    private boolean sending = false;
    private boolean resetAmount = false;
    /**
     * Read from the "rzscreen" intent extra, default false. When true, success goes to
     * processRzSucc, which launches with businessType 92 and closes this screen; when false, it
     * goes to processSucc, which launches with 21.
     */
    private boolean isFromRzSwipCardOne;

    /**
     * Codes for messages sent to handler. The numbers 100 and -100 also appear as EventBus events
     * in onMessage, which handles them on its own and never routes them through handler.
     */
    private static final int REQ_SUCCESS = 100;
    private static final int REQ_FIALED = -100;

    /**
     * Last input that matched the watcher's pattern. onTextChanged writes it back into the field
     * when a new edit does not match, so the field falls back to the previous valid value.
     */
    String amount = "";

    /**
     * Fee rules from getCustomerFeeInfo. It is null until that request returns code "0000" with an
     * object, and while it is null the amount watcher skips every fee calculation.
     */
    private SwipInfoShowBean.Obj swipData;
    /**
     * Card fee from the most recent processData run. It is subtracted from the amount when the
     * arrival figure is computed.
     */
    private double swipFee = 0.00;
    /**
     * Settlement fee from the most recent processData run. Like swipFee, it is subtracted from the
     * amount to give the arrival figure.
     */
    private double settFee = 0.00;

    private String event_id = "swipcard_pay_page";

    /**
     * Kept in fields only so that onDestroy can cancel any request that is still in flight.
     */
    private Call<ProductTypeBean> productTypeBeanCall;
    private Call<SwipInfoShowBean> call;

    /**
     * Retrofit form-encoded POST that sends the customer number and login key and returns a
     * ProductTypeBean, whose object carries productType.
     */
    public interface RequestProductTypeService {
        @FormUrlEncoded
        @POST("user/getProductType")
        Call<ProductTypeBean> loadRepo(@Field("customerNo") String customerNo, @Field("loginKey") String loginKey);
    }

    /**
     * Retrofit form-encoded POST that returns the fee rules (card rate, limits, compute mode,
     * settle date) for the customer and product type.
     */
    public interface RequestSwipDataService {
        @FormUrlEncoded
        @POST("getCustomerFeeInfo")
        Call<SwipInfoShowBean> loadRepo(@Field("customerNo") String customerNo, @Field("productType")
                String productType, @Field("loginKey") String loginKey);
    }

    /**
     * Created on the main thread, so messages posted from device callbacks or background threads
     * are handled there. Every message, success or failure, closes the dialog and clears sending
     * before the switch.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Pairs with the Tools.showDialog call that startConsume makes on the N38 path.
            Tools.closeDialog();
            sending = false;
            switch (msg.what) {
                case REQ_SUCCESS:
                    // Picks the verification route or the payment route. Both routes start a swipe
                    // screen, and the verification route also finishes this activity.
                    if (isFromRzSwipCardOne) {
                        processRzSucc();//认证
                    } else {
                        processSucc();// 消费
                    }
                    // Runs after the swipe screen is launched. beginLoc starts a location fix only
                    // if at least 30 minutes have passed since the last one.
                    beginLoc();
                    break;
                case REQ_FIALED:
                    // A failure message with no obj shows an empty notice and does not throw.
                    String errmsg = msg.obj == null ? "" : (String) msg.obj;
                    Tools.showNotify(ConsumeScreen.this, errmsg);
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Starts analytics page timing here; onPause ends it, so the two always run as a pair.
        MobclickAgent.onPageStart(this.getLocalClassName());
        MobclickAgent.onResume(this);
        // resetAmount is set when a swipe screen has been launched, so the field is cleared on the
        // first return to this screen.
        if (resetAmount) {
            resetAmount = false;
            result.setText("");
        }
        // Only the N38 reader gets this toggle. It is switched on while the screen is visible and
        // off again in onPause.
        if (AppContext.getCurrDevizeType() == DevizeType.N38) {
            AppContext.isEnableCheckDialog(true, this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration is paired with unregister in onStop, so onMessage only receives events
        // while the activity is started.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getLocalClassName());
        MobclickAgent.onPause(this);
        if (AppContext.getCurrDevizeType() == DevizeType.N38) {
            AppContext.isEnableCheckDialog(false, this);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before initViews, because initViews looks up views from this layout.
        setContentView(R.layout.swip_card_input_acc);
        initViews();
        String vipFlag = AppContext.getVipFlag();
        // Vip flag "S" or "Y" shows the badge. Any other value, including null, hides it.
        if (TextUtils.equals(vipFlag, "S") || TextUtils.equals(vipFlag, "Y")) {
            findViewById(R.id.iv_vip).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.iv_vip).setVisibility(View.GONE);
        }
        // A cached product type skips the first request. Without one, getProductTypeData runs
        // first, and its callbacks then call getSwipCardData.
        String productType = AppContext.getProductType();
        if (TextUtils.isEmpty(productType)) {
            // 请求产品类型数据
            getProductTypeData();
        } else {
            //请求刷卡数据
            getSwipCardData();
        }
    }

    public void initViews() {
        TextView back = (TextView) findViewById(R.id.tv_header_left_btn);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(this);
        TextView title = (TextView) findViewById(R.id.tv_header_title);
        title.setText("刷卡支付");
        findViewById(R.id.v_header_line).setVisibility(View.VISIBLE);

        bt_go_swip = (Button) findViewById(R.id.bt_go_swip);
        bt_go_swip.setOnClickListener(this);

        result = (EditText) findViewById(R.id.et_input_swip_acc);
        // Focus is requested here so that the delayed showSoftInput below targets a field that
        // already has focus.
        result.setFocusable(true);
        result.setFocusableInTouchMode(true);
        result.requestFocus();
        result.addTextChangedListener(new AmountTextWatcher(result));
        // Shows the soft keyboard 800 ms later from a timer thread. The Timer object is local and
        // is not kept or cancelled.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) ConsumeScreen.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(result, 0);
            }
        }, 800);
        findViewById(R.id.tv_yuan).setVisibility(View.GONE);
        tv_swip_fee = (TextView) findViewById(R.id.tv_swip_fee);
        tv_settlement_fee = (TextView) findViewById(R.id.tv_settlement_fee);
        tv_expected_arrival_date = (TextView) findViewById(R.id.tv_expected_arrival_date);
        tv_account_receivable_amount = (TextView) findViewById(R.id.tv_account_receivable_amount);

        // 加载失败
        findViewById(R.id.ll_net_error).setVisibility(View.GONE);

        // Hidden at first; afterTextChanged shows it for amounts below 10.
        tv_tip = (TextView) findViewById(R.id.tv_tip);
        tv_tip.setVisibility(View.GONE);

        //判断刷卡的来源
        isFromRzSwipCardOne = this.getIntent().getBooleanExtra("rzscreen", false);
        LefuLogger.info("is from UIRzSwipCardOne--->" + isFromRzSwipCardOne);

    }

    /**
     * 请求产品类型数据
     */
    private void getProductTypeData() {
        // No network, or a request already in progress, ends here. In both cases getSwipCardData
        // is never reached, so the fee data stays unloaded.
        if (!Tools.isNetAvail(this)) {
            Tools.showNotify(this, "请检查网络");
        } else {
            if (sending) {
                Tools.showNotify(this, "正在请求，请稍等");
            } else {
                // Set before the dialog and the request so that a second call does nothing until a
                // callback or dataCheckFailed clears it.
                sending = true;
                //进行网络请求
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // Back dismisses the spinner but leaves the request running, and sending is still
                // cleared by whichever callback arrives.
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setMessage("正在请求……");
                dialog.show();

                // 获取产品类型
                Retrofit retrofit = new Retrofit.Builder().baseUrl(ServerAddress.url("https://api.example/mes/"))
                        .addConverterFactory(GsonConverterFactory.create()).build();
                RequestProductTypeService service = retrofit.create(RequestProductTypeService.class);

                // An empty customer number or login key stops the chain through dataCheckFailed,
                // so getSwipCardData is not called and swipData stays null.
                String cn = AppContext.getCustomerNo();
                if (TextUtils.isEmpty(cn)) {
                    dataCheckFailed(dialog);
                } else {
                    String loginKey = AppContext.getLoginKey();
                    if (TextUtils.isEmpty(loginKey)) {
                        dataCheckFailed(dialog);
                    } else {
                        productTypeBeanCall = service.loadRepo(cn, loginKey);
                        // Retrofit delivers these callbacks on the Android main thread, which
                        // allows the UI calls inside them.
                        productTypeBeanCall.enqueue(new retrofit2.Callback<ProductTypeBean>() {
                            @Override
                            public void onResponse(Call<ProductTypeBean> call, Response<ProductTypeBean> response) {
                                try {
                                    // Cleared first because getSwipCardData, called at the end of
                                    // this method, checks sending and would refuse to run while it
                                    // is still true.
                                    ConsumeScreen.this.sending = false;
                                    dialog.cancel();
                                    if (response != null) {
                                        ProductTypeBean productTypeBean = response.body();
                                        if (productTypeBean != null) {
                                            // Only "0000" counts as success. Any other code shows
                                            // returnMsg, or a default notice when returnMsg is
                                            // empty.
                                            if (TextUtils.equals(productTypeBean.returnCode, "0000")) {
                                                ProductTypeBean.Obj obj = response.body().object;
                                                if (obj != null) {
                                                    String productType = obj.productType;
                                                    if (!TextUtils.isEmpty(productType)) {
                                                        LefuLogger.info("product type" + productType);
                                                        // Cached so that getSwipCardData can read it. If the
                                                        // server sends an empty type, nothing is stored, and
                                                        // getSwipCardData then ends in dataCheckFailed.
                                                        AppContext.setProductType(ConsumeScreen.this, productType);
                                                    }
                                                }
                                            } else {
                                                String tip = TextUtils.isEmpty(productTypeBean.returnMsg) ? "获取产品类型数据失败！" : productTypeBean.returnMsg;
                                                Tools.showNotify(ConsumeScreen.this, tip);
                                            }
                                        } else {
                                            Tools.showNotify(ConsumeScreen.this, "获取产品类型数据失败！");
                                            // A null body usually comes with a non-2xx response.
                                            // The error body is only logged, and reading it can
                                            // throw, which the catch below handles.
                                            ResponseBody errorBody = response.errorBody();
                                            if (errorBody != null) {
                                                String msg = errorBody.string();
                                                LefuLogger.error("get product type data error" + msg);
                                            }
                                        }
                                    } else {
                                        Tools.showNotify(ConsumeScreen.this, "获取产品类型数据失败！");
                                    }
                                    // 请求刷卡信息
                                    getSwipCardData();
                                } catch (Exception e) {
                                    // The fee request still follows after an exception, so a
                                    // parsing problem here does not leave the screen without fee
                                    // data.
                                    getSwipCardData();
                                    LefuLogger.error("get product type data exception" + e);
                                }
                            }

                            @Override
                            public void onFailure(Call<ProductTypeBean> call, Throwable t) {
                                sending = false;
                                dialog.cancel();
                                Tools.showNotify(ConsumeScreen.this, "获取产品类型数据失败！");
                                // Network failure also continues into the fee request, which then
                                // uses whatever product type is already cached.
                                getSwipCardData();
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Ends a request that stopped before it was sent because the customer number, product type
     * or login key was empty: clears sending, closes its dialog and shows the notice.
     */
    private void dataCheckFailed(ProgressDialog dialog) {
        sending = false;
        dialog.cancel();
        Tools.showNotify(this, "刷卡数据校验失败");
    }

    /**
     * 获取刷卡数据
     */
    private void getSwipCardData() {
        // Without a network the error panel is shown. With a network it is hidden before the busy
        // check.
        if (!Tools.isNetAvail(this)) {
            Tools.showNotify(this, "请检查网络");
            //加载失败
            findViewById(R.id.ll_net_error).setVisibility(View.VISIBLE);
        } else {
            // 加载成功
            findViewById(R.id.ll_net_error).setVisibility(View.GONE);
            // The check has to come after the panel update, so a call that is refused while busy
            // still clears the error panel.
            if (sending) {
                Tools.showNotify(this, "正在请求，请稍等");
            } else {
                sending = true;
                //进行网络请求
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setMessage("正在请求……");
                dialog.show();

                Retrofit retrofit = new Retrofit.Builder().baseUrl(ServerAddress.url("https://api.example/customerapp/")).addConverterFactory
                        (GsonConverterFactory.create()).build();
                RequestSwipDataService service = retrofit.create(RequestSwipDataService.class);

                // Customer number, product type and login key are checked in turn. The first empty
                // one ends the request through dataCheckFailed.
                String cn = AppContext.getCustomerNo();
                if (TextUtils.isEmpty(cn)) {
                    dataCheckFailed(dialog);
                } else {
                    String productType = AppContext.getProductType();
                    if (TextUtils.isEmpty(productType)) {
                        dataCheckFailed(dialog);
                    } else {
                        String loginKey = AppContext.getLoginKey();
                        if (TextUtils.isEmpty(loginKey)) {
                            dataCheckFailed(dialog);
                        } else {
                            call = service.loadRepo(cn, productType, loginKey);
                            // Callbacks run on the main thread, so they may write
                            // tv_expected_arrival_date and swipData directly.
                            call.enqueue(new retrofit2.Callback<SwipInfoShowBean>() {
                                @Override
                                public void onResponse(Call<SwipInfoShowBean> call, Response<SwipInfoShowBean> response) {
                                    try {
                                        // Cleared before anything else, so the busy flag is
                                        // released even if later parsing throws.
                                        ConsumeScreen.this.sending = false;
                                        dialog.cancel();
                                        if (response != null) {
                                            SwipInfoShowBean body = response.body();
                                            if (body != null) {
                                                // A code other than "0000", or a missing object,
                                                // leaves swipData as it was, so fee figures are not
                                                // calculated.
                                                if (TextUtils.equals(body.returnCode, "0000")) {
                                                    if (body.object != null) {
                                                        SwipInfoShowBean.Obj object = body.object;
                                                        LefuLogger.info("swip data" + object.cardRate + object
                                                                .computeMode + object.fixationCost + object
                                                                .lowerLimitCost + object.lowerLimitFee + object
                                                                .rate + object.settleDate + object.upperLimitCost +
                                                                object.upperLimitFee);

                                                        // Only amounts typed after this point are
                                                        // recalculated, because processData runs from
                                                        // afterTextChanged and not here.
                                                        ConsumeScreen.this.swipData = body.object;

                                                        try {
                                                            // settleDate is split on a literal dot: "3.15"
                                                            // becomes "3月15日". A value with no dot throws
                                                            // ArrayIndexOutOfBounds, and the inner catch only
                                                            // logs it.
                                                            if (!TextUtils.isEmpty(ConsumeScreen.this.swipData
                                                                    .settleDate)) {
                                                                String[] split = ConsumeScreen.this.swipData
                                                                        .settleDate.split("\\.");
                                                                String show = split[0] + "月" +
                                                                        split[1] + "日";
                                                                ConsumeScreen.this.tv_expected_arrival_date
                                                                        .setText(show);

                                                            }
                                                        } catch (Exception e) {
                                                            LefuLogger.error("show settle date exception" + e);
                                                        }
                                                    }
                                                } else {
                                                    // An empty returnMsg falls back to a generic failure
                                                    // notice.
                                                    String tip = TextUtils.isEmpty(body.returnMsg)
                                                            ? "获取数据失败" : body.returnMsg;
                                                    Tools.showNotify(ConsumeScreen.this, tip);
                                                }
                                            } else {
                                                // A response without a body is reported, and its
                                                // error body is logged when present.
                                                Tools.showNotify(ConsumeScreen.this, "提交数据失败！");
                                                ResponseBody errorBody = response.errorBody();
                                                if (errorBody != null) {
                                                    String msg = errorBody.string();
                                                    LefuLogger.error("get swip data error" + msg);
                                                }
                                            }
                                        } else {
                                            Tools.showNotify(ConsumeScreen.this, "提交数据失败！");
                                        }
                                    } catch (Exception e) {
                                        LefuLogger.error("get swip data exception" + e);
                                    }
                                }

                                @Override
                                public void onFailure(Call<SwipInfoShowBean> call, Throwable t) {
                                    // On network failure the flag is cleared and the dialog
                                    // closed, and swipData keeps any earlier value.
                                    ConsumeScreen.this.sending = false;
                                    dialog.cancel();
                                    Tools.showNotify(ConsumeScreen.this, "提交数据失败！");
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * 处理刷卡数据 获取刷卡费用、结算费用、到账金额 并显示
     */
    private void processData(SwipInfoShowBean.Obj swipData, String acc) {
        // Card fee: rate × amount rounded half-up to two places, capped by upperLimitFee, then
        // raised to lowerLimitFee. Each limit is skipped when its string is empty. Any parse error
        // is only logged and leaves the label unchanged.
        try {
            if (!TextUtils.isEmpty(swipData.cardRate)) {
                // Example: cardRate "0.006" and amount "1000" give 6.0, which rounds to 6.00. With
                // upperLimitFee "5" the fee becomes 5.0, and the label shows "5.0元" because a
                // double is concatenated.
                double sF = Double.valueOf(swipData.cardRate) * Double.valueOf(acc);
                BigDecimal b = new BigDecimal(sF);
                double feeTwoDot = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                if (!TextUtils.isEmpty(swipData.upperLimitFee)) {
                    if (Double.valueOf(swipData.upperLimitFee) < feeTwoDot) {
                        swipFee = Double.valueOf(swipData.upperLimitFee);
                    } else {
                        swipFee = feeTwoDot;
                    }
                } else {
                    swipFee = feeTwoDot;
                }
                // This check runs after the cap, so when both limits apply, the floor decides the
                // result.
                if (!TextUtils.isEmpty(swipData.lowerLimitFee)) {
                    if (Double.valueOf(swipData.lowerLimitFee) > feeTwoDot) {
                        swipFee = Double.valueOf(swipData.lowerLimitFee);
                    }
                }
                tv_swip_fee.setText(swipFee + "元");
            } else {
                tv_swip_fee.setText("0.00元");
            }
        } catch (Exception e) {
            LefuLogger.error("calculation card fee exception" + e);
        }

        // Settlement fee depends on computeMode, which is one of "RATE", "FIXATION" or
        // "FIXATIONRATE". An empty or unknown mode shows "0.00元".
        try {
            if (!TextUtils.isEmpty(swipData.computeMode)) {
                // RATE works like the card fee, but with rate, upperLimitCost and lowerLimitCost.
                // Example: rate "0.003" on 1000 gives 3.00, and a lowerLimitCost of "4" raises it
                // to 4.0.
                if (TextUtils.equals("RATE", swipData.computeMode)) {
                    if (!TextUtils.isEmpty(swipData.rate)) {
                        double v = Double.valueOf(swipData.rate) * Double.valueOf(acc);
                        BigDecimal b = new BigDecimal(v);
                        double settFeeTwoDot = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                        if (!TextUtils.isEmpty(swipData.upperLimitCost)) {
                            if (Double.valueOf(swipData.upperLimitCost) < settFeeTwoDot) {
                                settFee = Double.valueOf(swipData.upperLimitCost);
                            } else {
                                settFee = settFeeTwoDot;
                            }
                        } else {
                            settFee = settFeeTwoDot;
                        }
                        if (!TextUtils.isEmpty(swipData.lowerLimitCost)) {
                            if (Double.valueOf(swipData.lowerLimitCost) > settFeeTwoDot) {
                                settFee = Double.valueOf(swipData.lowerLimitCost);
                            }
                        }
                    } else {
                        tv_settlement_fee.setText("0.00元");
                    }
                    tv_settlement_fee.setText(settFee + "元");
                } else if (TextUtils.equals("FIXATION", swipData.computeMode)) {
                    // FIXATION uses fixationCost as the fee whatever the amount. The label shows
                    // the server string exactly as sent.
                    if (!TextUtils.isEmpty(swipData.fixationCost)) {
                        tv_settlement_fee.setText(swipData.fixationCost + "元");
                        settFee = Double.valueOf(swipData.fixationCost);
                    }
                } else if (TextUtils.equals("FIXATIONRATE", swipData.computeMode)) {
                    if (!TextUtils.isEmpty(swipData.rate)) {
                        double v = Double.valueOf(swipData.rate) * Double.valueOf(acc);
                        BigDecimal b = new BigDecimal(v);
                        double settFeeTwoDot = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                        // Adds fixationCost to the rounded rate fee. Example: rate "0.003" on 1000
                        // with fixationCost "2" gives 3.00 + 2 = 5.0.
                        double settFeeAddFix = settFeeTwoDot + Double.valueOf(swipData.fixationCost);
                        if (!TextUtils.isEmpty(swipData.upperLimitCost)) {
                            if (!TextUtils.isEmpty(swipData.upperLimitCost)) {
                                if (Double.valueOf(swipData.upperLimitCost) < settFeeTwoDot) {
                                    settFee = Double.valueOf(swipData.upperLimitCost);
                                } else {
                                    settFee = settFeeAddFix;
                                }
                            }
                        } else {
                            settFee = settFeeAddFix;
                        }
                        if (!TextUtils.isEmpty(swipData.lowerLimitCost)) {
                            if (Double.valueOf(swipData.lowerLimitCost) > settFeeTwoDot) {
                                settFee = Double.valueOf(swipData.lowerLimitCost);
                            }
                        }
                    } else {
                        tv_settlement_fee.setText("0.00元");
                    }
                    tv_settlement_fee.setText(settFee + "元");
                } else {
                    tv_settlement_fee.setText("0.00元");
                }
            } else {
                tv_settlement_fee.setText("0.00元");
            }
        } catch (Exception e) {
            LefuLogger.error("calculation card fee exception" + e);
        }

        try {
            // An amount of zero shows "0.00元" and skips the subtraction.
            if (0.00 != Double.valueOf(acc)) {
                // Amount minus both fees, formatted to two places. Example: 1000 − 5.0 − 4.0 gives
                // "992.00元".
                double toAcc = Double.valueOf(acc) - swipFee - settFee;
                String result = String.format("%.2f", Double.valueOf(toAcc));
                tv_account_receivable_amount.setText(result + "元");
            } else {
                tv_account_receivable_amount.setText("0.00元");
            }
        } catch (Exception e) {
            LefuLogger.error("account receivable amount exception" + e);
        }
    }

    @Override
    public void onClick(View v) {
        // Each click records an analytics event under event_id before it acts.
        switch (v.getId()) {
            case R.id.tv_header_left_btn:
                Tools.dataCount(this, event_id, "swipcard_pay", "返回");
                finish();
                break;
            case R.id.bt_go_swip:
                Tools.dataCount(this, event_id, "swipcard_pay", "去刷卡");
                startConsume();
                break;
            default:
                break;
        }
    }

    /**
     * Checks, in order: network, busy flag, amount, bound device, device initialisation. Each
     * failing check that shows a notice also clears sending, so the user can tap again.
     */
    private void startConsume() {
        if (!Tools.isNetAvail(this)) {
            sending = false;
            Tools.toastNoNetWork(this);
        } else {
            if (!sending) {
                sending = true;
                if (checkMoney()) {
                    // A device must be bound before any reader branch is tried.
                    if (AppContext.isDeviceIsBind()) {
                        if (Tools.IsInitialize(this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType
                                (), DevizeMode.BLUETOOTH))) {
                            // N38 is the only type that goes through configDevice and reqSwipCard.
                            // The other types go straight to the handler once their Bluetooth link
                            // is up.
                            if (AppContext.getCurrDevizeType() == DevizeType.N38) {
                                // posExist must be true, otherwise the user is told to connect the
                                // device and sending is cleared.
                                if (AppContext.posExist) {// 读头开启
                                    Tools.showDialog(this);
                                    // The amount is stored in AppContext before the background
                                    // thread starts, because reqSwipCard reads amountForShow from
                                    // there.
                                    AppContext.amountForShow = result.getText().toString();
                                    AppContext.amount = Tools.formatAmount(AppContext.amountForShow);
                                    startReqSwipe();// 去刷卡
                                } else {
                                    Tools.showNotify(this, getString(R.string.connect_device_tips));
                                    sending = false;
                                }
                            } else {
                                // The amount is stored before the link check so that the swipe
                                // screen has it whichever branch follows.
                                AppContext.amountForShow = result.getText().toString();
                                AppContext.amount = Tools.formatAmount(AppContext.amountForShow);
                                // M35 and LD18 share one branch, and both test the link with
                                // DevizeType.M35.
                                if (AppContext.getCurrDevizeType() == DevizeType.M35 || AppContext
                                        .getCurrDevizeType() == DevizeType.LD18) {
                                    if (!Tools.checkBtLink(DevizeType.M35)) {
                                        LandiTools landiTools = new LandiTools(this, AppContext.getDevizeInfo(this,
                                                AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
                                        // Starts a connection and clears sending without going
                                        // further. The user has to tap again once the link is up,
                                        // and results of the connection attempt arrive through
                                        // onMessage.
                                        landiTools.connect(true, 200);// 蓝牙连接
                                        sending = false;
                                    } else {// 蓝牙已经连接
                                        // Link is already up, so the success message goes straight
                                        // to the handler, which opens the swipe screen.
                                        UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
                                    }
                                } else if (AppContext.getCurrDevizeType() == DevizeType.C821) {
                                    if (!Tools.checkBtLink(DevizeType.C821)) {
                                        CenterBtTools draleroTools = new CenterBtTools(this,
                                                AppContext.getDevizeInfo(this,
                                                        AppContext.getCurrDevizeType(),
                                                        DevizeMode.BLUETOOTH));
                                        draleroTools.connect(true, 200);// 蓝牙连接
                                        sending = false;
                                    } else {
                                        UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
                                    }
                                } else if (AppContext.getCurrDevizeType() == DevizeType.ME30) {
                                    if (!Tools.checkBtLink(DevizeType.ME30)) {
                                        NewLandTools newLandTools = new NewLandTools(this, AppContext.getDevizeInfo
                                                (this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
                                        newLandTools.connect(true, 200);// 蓝牙连接
                                        sending = false;
                                    } else {// 蓝牙已经连接
                                        UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
                                    }
                                } else if (AppContext.getCurrDevizeType() == DevizeType.M188) {
                                    // M188 checks AppContext.btBbposConnectState, where the other
                                    // types call Tools.checkBtLink.
                                    if (!AppContext.btBbposConnectState) {
                                        BBTools bbTools = new BBTools(this, AppContext.getDevizeInfo(this, AppContext
                                                .getCurrDevizeType(), DevizeMode.BLUETOOTH));
                                        bbTools.connect(true, 200);// 蓝牙连接
                                        sending = false;
                                    } else {// 蓝牙已经连接
                                        UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);

                                    }
                                } else if (AppContext.getCurrDevizeType() == DevizeType.TY) {
                                    if (!Tools.checkBtLink(DevizeType.TY)) {
                                        TyTools tyTools = new TyTools(this, AppContext.getDevizeInfo(this, AppContext
                                                .getCurrDevizeType(), DevizeMode.BLUETOOTH));
                                        tyTools.connect(true, 200); // 蓝牙连接
                                        sending = false;
                                    } else {
                                        UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
                                    }
                                } else if (AppContext.getCurrDevizeType() == DevizeType.Qpos) {
                                    if (!Tools.checkBtLink(DevizeType.Qpos)) {
                                        QpsTools qpsTools = new QpsTools(this, AppContext.getDevizeInfo(this, AppContext
                                                .getCurrDevizeType(), DevizeMode.BLUETOOTH));
                                        qpsTools.connect(true, 200); // 蓝牙连接
                                        sending = false;
                                    } else {
                                        UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
                                    }
                                } else if (AppContext.getCurrDevizeType() == DevizeType.IC) {
                                    if (!Tools.checkBtLink(DevizeType.IC)) {
                                        IcTools icTools = new IcTools(this, AppContext.getDevizeInfo(this, AppContext
                                                .getCurrDevizeType(), DevizeMode.BLUETOOTH));
                                        icTools.connect(true, 200); // 蓝牙连接
                                        sending = false;
                                    } else {
                                        UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
                                    }
                                } else if (AppContext.getCurrDevizeType() == DevizeType.DL) {
                                    if (!Tools.checkBtLink(DevizeType.DL)) {
                                        DongLianTools dongLianTools = new DongLianTools(this, AppContext
                                                .getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode
                                                        .BLUETOOTH));
                                        dongLianTools.connect(true, 200);
                                        sending = false;
                                    } else {
                                        UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
                                    }
                                } else if (AppContext.getCurrDevizeType() == DevizeType.MF) {
                                    if (!Tools.checkBtLink(DevizeType.MF)) {
                                        MFTools mfTools = new MFTools(this, AppContext.getDevizeInfo(this, AppContext
                                                .getCurrDevizeType(), DevizeMode.BLUETOOTH));
                                        mfTools.connect(true, 200);
                                        sending = false;
                                    }else {
                                        UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
                                    }
                                }
                            }
                        }
                    } else {
                        Tools.showNotify(this, getString(R.string.bind_one_device_tip));
                        sending = false;
                    }
                } else {
                    Tools.showNotify(this, getString(R.string.consume_amount_hint));
                    sending = false;
                }
            }
        }
    }

    /**
     * Accepts only a non-zero amount without a trailing dot or a leading zero. Examples: "12.5"
     * and "0.5" pass, while "", "12.", "0.00" and "05" fail and shake the field.
     */
    private boolean checkMoney() {
        boolean flag = true;
        if (TextUtils.isEmpty(result.getText().toString())) {
            flag = false;
            Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
            result.startAnimation(shake);
        } else {
            if (result.getText().toString().endsWith(".")) {
                flag = false;
                Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
                result.startAnimation(shake);
            } else {
                // The watcher keeps the text to digits with an optional dot and up to two
                // decimals, and the trailing-dot case is ruled out above, so the text has that
                // shape when it is parsed here.
                double check = Double.parseDouble(result.getText().toString());
                if (0 == check) {
                    flag = false;
                    Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
                    result.startAnimation(shake);
                } else {
                    if (result.getText().toString().startsWith("0") && !result.getText().toString().startsWith("0.")) {
                        flag = false;
                        Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
                        result.startAnimation(shake);
                    }
                }
            }
        }
        return flag;
    }

    /**
     * Runs configDevice on a new thread. Its results reach the screen only through handler
     * messages or the flags the listeners reset.
     */
    public void startReqSwipe() {
        new Thread() {
            public void run() {
                configDevice();
            }

        }.start();
    }

    /**
     * 配置设备
     */
    private void configDevice() {
        LefuLogger.info("isDeviceIsConfiged:" + AppContext.isDeviceIsConfiged());
        // Configuration is written once and then skipped, because setDeviceIsConfiged stores true
        // after the first successful write.
        if (!AppContext.isDeviceIsConfiged()) {
            // 设置超时时间
            AppContext.deviceDao.setOperationTimeoutListener(240, new
                    EventListener.OperationTimeOutListener() {
                @Override
                public void setOperationTimeout(boolean flag) {
                }

                @Override
                public void isTimeout(boolean flag) {
                    sending = false;
                }
            });
            // 设置PIN
            AppContext.deviceDao.writeConfigs(0, AppConfig.SHOW_PWD_TYPE, new EventListener
                    .PosWriteConfigs() {
                @Override
                public void writeConfigs(int flag) {
                    AppContext.setDeviceIsConfiged(ConsumeScreen.this, true);
                    reqSwipCard();
                }

                @Override
                public void isTimeout(boolean flag) {
                    Tools.closeDialog();
                    sending = false;
                }
            });
        } else {
            // Already configured, so the swipe request is made right away.
            reqSwipCard();
        }
    }

    private void reqSwipCard() {
        // Asks the reader for a card using the amount stored by startConsume. The listener turns
        // its results into handler messages.
        AppContext.deviceDao.reqSwipeCardListener("123456", AppContext.amountForShow, "123", 2, 3, new EventListener
                .SwiperCardListener() {

            @Override
            public void swipeCard(int cardreadstate) {
                // State 0 opens the swipe screen through the handler. State -2 shows
                // device_not_active. Other states are ignored, and the dialog stays open until a
                // later state or a timeout.
                switch (cardreadstate) {
                    case 0:
                        UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
                        break;
                    case -2:
                        UIHelper.sendMsgToHandler(handler, REQ_FIALED, getString(R.string.device_not_active));
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void isTimeout(boolean flag) {
                // Only a timeout flag of true ends the attempt. The dialog is closed and the
                // standby notice is shown.
                if (flag) {
                    sending = false;
                    posStandBy();
                }
            }

        });

    }

    // pos待机界面
    private void posStandBy() {
        // Closes the dialog and clears sending so that a new swipe can be started, then tells the
        // user the reader is on standby.
        Tools.closeDialog();
        sending = false;
        Tools.showNotify(this, getString(R.string.pos_standby));
    }

    /**
     * 刷卡/输密
     */
    private void processSucc() {
        // Makes onResume clear the amount after returning from the swipe screen; onResume sets it
        // back to false.
        resetAmount = true;
        // Maps each reader type to its swipe-and-PIN screen with businessType 21. A type with no
        // branch starts nothing, although resetAmount is still set.
        if (AppContext.getCurrDevizeType() == DevizeType.N38) {
            Intent i = new Intent(this, N38SwipAndPIN.class);
            i.putExtra("businessType", 21);
            startActivity(i);
        } else if (AppContext.getCurrDevizeType() == DevizeType.M35 || AppContext.getCurrDevizeType() ==
                DevizeType.LD18) {
            Intent in = new Intent(this, LDSwipAndPIN.class);
            in.putExtra("businessType", 21);
            startActivity(in);
        } else if (AppContext.getCurrDevizeType() == DevizeType.C821) {
            Intent ic = new Intent(this, STSwipAndPIN.class);
            ic.putExtra("businessType", 21);
            startActivity(ic);
        } else if (AppContext.getCurrDevizeType() == DevizeType.ME30) {
            Intent ic = new Intent(this, NLSwipAndPIN.class);
            ic.putExtra("businessType", 21);
            startActivity(ic);

        } else if (AppContext.getCurrDevizeType() == DevizeType.M188) {
            Intent ic = new Intent(this, BTbbposSwipAndPIN.class);
            ic.putExtra("businessType", 21);
            startActivity(ic);
        } else if (AppContext.getCurrDevizeType() == DevizeType.TY) {
            Intent ic = new Intent(this, TYSwipAndPIN.class);
            ic.putExtra("businessType", 21);
            startActivity(ic);
        } else if (AppContext.getCurrDevizeType() == DevizeType.MF) {
            Intent ic = new Intent(this, MFSwipAndPIN.class);
            ic.putExtra("businessType", 21);
            startActivity(ic);
        } else if (AppContext.getCurrDevizeType() == DevizeType.Qpos) {
            Intent ic = new Intent(this, QPSwipAndPIN.class);
            ic.putExtra("businessType", 21);
            startActivity(ic);
        } else if (AppContext.getCurrDevizeType() == DevizeType.IC) {  // ic 刷卡
            Intent ic = new Intent(this, ICSwipAndPIN.class);
            ic.putExtra("businessType", 21);
            startActivity(ic);
        } else if (AppContext.getCurrDevizeType() == DevizeType.DL) {// 东联
            Intent ic = new Intent(this, DLSwipAndPIN.class);
            ic.putExtra("businessType", 21);
            startActivity(ic);
        }
    }


    /**
     * Same reader-to-screen mapping as processSucc but with businessType 92, and it finishes this
     * activity after starting the screen, so this verification-route screen closes.
     */
    private void processRzSucc() {
        resetAmount = true;
        DevizeType currDevizeType = AppContext.getCurrDevizeType();
        if (currDevizeType == DevizeType.N38) {
            Intent i = new Intent(this, N38SwipAndPIN.class);
            i.putExtra("businessType", 92);
            startActivity(i);
        } else if (currDevizeType == DevizeType.M35 || currDevizeType == DevizeType.LD18) {
            Intent in = new Intent(this, LDSwipAndPIN.class);
            in.putExtra("businessType", 92);
            startActivity(in);
        } else if (currDevizeType == DevizeType.C821) {
            Intent ic = new Intent(this, STSwipAndPIN.class);
            ic.putExtra("businessType", 92);
            startActivity(ic);
        } else if (currDevizeType == DevizeType.ME30) {
            Intent ic = new Intent(this, NLSwipAndPIN.class);
            ic.putExtra("businessType", 92);
            startActivity(ic);

        } else if (currDevizeType == DevizeType.M188) {
            Intent ic = new Intent(this, BTbbposSwipAndPIN.class);
            ic.putExtra("businessType", 92);
            startActivity(ic);
        } else if (currDevizeType == DevizeType.TY) {
            Intent ic = new Intent(this, TYSwipAndPIN.class);
            ic.putExtra("businessType", 92);
            startActivity(ic);

        } else if (currDevizeType == DevizeType.MF) {
            Intent ic = new Intent(this, MFSwipAndPIN.class);
            ic.putExtra("businessType", 92);
            startActivity(ic);
        } else if (currDevizeType == DevizeType.Qpos) {
            Intent ic = new Intent(this, QPSwipAndPIN.class);
            ic.putExtra("businessType", 92);
            startActivity(ic);
        } else if (currDevizeType == DevizeType.IC) {  // ic 刷卡
            Intent ic = new Intent(this, ICSwipAndPIN.class);
            ic.putExtra("businessType", 92);
            startActivity(ic);
        } else if (currDevizeType == DevizeType.DL) {// 东联
            Intent ic = new Intent(this, DLSwipAndPIN.class);
            ic.putExtra("businessType", 92);
            startActivity(ic);
        }
        //关闭页面
        finish();
    }

    /**
     * Keeps the field to a valid amount while the user types, and refreshes the fee figures after
     * each change.
     */
    private class AmountTextWatcher implements TextWatcher {
        EditText et;

        public AmountTextWatcher(EditText et) {
            this.et = et;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        /**
         * One or more digits, then optionally a dot alone or a dot with one or two digits. "12",
         * "12." and "12.34" match; "12.345" and ".5" do not.
         */
        private static final String regEx = "^[0-9]+([.]{1}|[.]{1}[0-9]{1,2})?$";
        private Pattern pat = Pattern.compile(regEx);

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Empty text skips validation, so the field can be cleared, and amount keeps its last
            // value.
            if (!TextUtils.isEmpty(s)) {
                Matcher mat = pat.matcher(s.toString());
                // A matching text becomes the new fallback value.
                if (mat.find()) {
                    amount = s.toString();
                } else if ("0.00".equals(s.toString())) {
                    et.setText("0.00");
                    et.setSelection(3);
                } else {
                    // Writing the old value back runs this watcher again. The old value matches
                    // the pattern, or is empty, so the second pass stops without another reset.
                    et.setText(amount);
                    et.setSelection(amount.length());
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Nothing is calculated until swipData has been loaded. Until then the fee labels keep
            // whatever they last showed.
            if (swipData != null) {
                if (s != null) {
                    String acc = s.toString();
                    if (!"".equals(acc)) {
                        // 进行费率的计算 刷卡费用 结算费用 到账金额
                        try {
                            // Amounts below 10 show the tip. A parse error is only logged, and the
                            // fee calculation still runs.
                            if (Double.valueOf(acc) < 10.0) {
                                tv_tip.setVisibility(View.VISIBLE);
                            } else {
                                tv_tip.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                            LefuLogger.error("process tip exception" + e);
                        }

                        processData(swipData, acc);
                    } else {
                        // An empty field hides the tip and resets all three figures to "0.00元".
                        tv_tip.setVisibility(View.GONE);
                        tv_swip_fee.setText("0.00元");
                        tv_settlement_fee.setText("0.00元");
                        tv_account_receivable_amount.setText("0.00元");
                    }
                }
            }
        }
    }

    /**
     * Handles reader status events posted to EventBus and runs them on the main thread. When
     * AppContext.isBindOneDevice is false, each failure shows the multi-device notice instead of
     * the reason text.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(Message msg) {
        String failrason = null;
        switch (msg.what) {
            // 100 shows the success notice. -100 and -2 mark initialisation as failed and show
            // their reason. 818 shows the Bluetooth connection failure reason, and -300 shows the
            // device-open failure reason.
            case 100:
                Tools.showSuc(this);
                break;
            case -100:
                AppContext.setInitSuccess(this, false);
                String initfailereason = (String) msg.obj;
                if (AppContext.isBindOneDevice) {
                    Tools.showFailed(this, "设备初始化失败，原因：" + initfailereason);
                } else {
                    Tools.showFailedMultiple(this);
                }
                break;
            case -2:
                AppContext.setInitSuccess(this, false);
                String signfailereason = (String) msg.obj;
                if (AppContext.isBindOneDevice) {
                    Tools.showFailed(this, "签到失败原因" + signfailereason);
                } else {
                    Tools.showFailedMultiple(this);
                }
                break;
            case 818:
                failrason = (String) msg.obj;
                if (AppContext.isBindOneDevice) {
                    Tools.showFailed(this, "蓝牙连接失败，原因：" + failrason);
                } else {
                    Tools.showFailedMultiple(this);
                }
                break;
            case -300:
                String openrason = (String) msg.obj;
                if (AppContext.isBindOneDevice) {
                    Tools.showFailed(this, "设备打开失败，原因：" + openrason);
                } else {
                    Tools.showFailedMultiple(this);
                }

                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any child activity that returns RESULT_OK, whatever its requestCode, leads to the same
        // swipe-screen launch as a successful card read.
        if (resultCode == RESULT_OK) {
            UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Pending messages are removed and the handler is dropped, then both requests are
        // cancelled if they were ever created.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        if (productTypeBeanCall != null) {
            productTypeBeanCall.cancel();
        }
        if (call != null) {
            call.cancel();
        }
        super.onDestroy();
    }


    /**
     * The time is saved before the fix is requested, so the 30-minute wait counts from the
     * request, not from when a location arrives.
     */
    private void beginLoc() {
        if (needLocate()) {
            AppContext.setLastLocateTime(this);// 记录上次发送定位的时间
            locate();// 开始定位
        }
    }

    /**
     * Locates when no time has been saved or when the saved time is at least 30 minutes old. An
     * unparseable saved time returns false.
     */
    private boolean needLocate() {
        String lastTime = AppContext.getLastLocateTime();
        LefuLogger.info("## loc lastTime:" + lastTime);
        if ("".equals(lastTime)) {
            LefuLogger.info("## no send time saved! locating..");
            return true;
        } else {
            try {
                // Must match the "yyyy-MM-dd HH:mm:ss" shape that the saved time is in, or parse
                // fails and no fix is taken.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                Date last = sdf.parse(lastTime);
                Date now = new Date();
                // Whole minutes, truncated. 45 minutes and 10 seconds since the last fix gives 45
                // and locates, while 29 minutes and 59 seconds gives 29 and skips.
                long minutes = (now.getTime() - last.getTime()) / (1000 * 60);
                if (minutes >= 30) {
                    LefuLogger.info("## minutes >= 30! locating..");
                    return true;
                }
                LefuLogger.info("## minutes < 30! ignore..");
                return false;
            } catch (ParseException e) {
                LefuLogger.error("calcute locate time err", e);
                return false;
            }
        }
    }

    private void locate() {
        try {
            // With no shared location client this method does nothing, and the saved time has
            // still been updated by beginLoc.
            if (AppContext.locClient != null) {
                // A new listener is added on each call. Each one removes itself and stops the
                // client after its first fix.
                AppContext.locClient.registerLocationListener(new BDLocationListener() {
                    @Override
                    public void onReceiveLocation(BDLocation bdLocation) {
                        // Five decimals with Locale.US, so the separator is always a dot. A
                        // latitude of 12.345678 becomes "12.34568", and the stored string looks
                        // like "T12.34568|98.76543".
                        String lat = String.format(Locale.US, "%.5f", bdLocation.getLatitude());// 纬度
                        String lon = String.format(Locale.US, "%.5f", bdLocation.getLongitude());// 经度
                        String locData = "T" + lat + "|" + lon;
                        LefuLogger.info("## latitude,lontitude: " + locData);
                        AppContext.setLocateData(ConsumeScreen.this, locData);
                        // One fix is all this listener is for, so it lets go of the shared client.
                        AppContext.locClient.unRegisterLocationListener(this);
                        if ((AppContext.locClient != null) && (AppContext.locClient.isStarted())) {
                            LefuLogger.info("## locClient.stop..");
                            AppContext.locClient.stop();
                        }
                    }
                });
                // Requests gcj02 coordinates in battery-saving mode without an address. The
                // options are set before start so that they apply to this run.
                LocationClientOption option = new LocationClientOption();
                option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
                option.setCoorType("gcj02");
                option.setScanSpan(1);
                option.setIsNeedAddress(false);// 不要地址信息
                AppContext.locClient.setLocOption(option);
                AppContext.locClient.start();
            }
        } catch (Exception e) {
            LefuLogger.error("## locate SDK err", e);
        }
    }

}
