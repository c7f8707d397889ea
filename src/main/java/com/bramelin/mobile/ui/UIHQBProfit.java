/*
 * Shows a savings-product home screen. On create it fetches the customer's balance and earnings
 * figures on a background thread and renders them into six text views; pull-to-refresh, or a
 * resume while AppContext.isNeedLoad is set, fetches them again. Each network call runs off the
 * main thread and reports to the shared handler with a message code. For every code except the two
 * button-visibility ones, the handler first clears isSending, stops the refresh spinner and closes
 * the dialog. Roll-in and roll-out fetch details first and then open the next screen with them as
 * extras, while the title-bar text fetches a token before opening the product screen.
 */
package com.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.bramelin.mobile.A;
import com.bramelin.mobile.AppConfig;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.lefut.HqbAutomaticRollinResult;
import com.bramelin.mobile.client.bean.lefut.HqbGetBuyResult;
import com.bramelin.mobile.client.bean.lefut.HqbMainScreenResult;
import com.bramelin.mobile.client.bean.lefut.HqbSellResult;
import com.bramelin.mobile.client.bean.plug.TokenBean;
import com.bramelin.mobile.client.message.LefuTMsgParser;
import com.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.bramelin.mobile.ui.plug.UIPlugProduct;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.bramelin.mobile.utils.vo.NaviPage;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 活期宝主页
 *
 */
public class UIHQBProfit extends Activity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Result codes for the token request in gotoLefuFinance. They are handled in the same switch
     * as the codes from A, and they also pass through the shared clean-up at the top of
     * handleMessage.
     */
    private static final int CHECK_LEFU_TOKEN_SUCC = 0;
    private static final int CHECK_LEFU_TOKEN_FAIL = 1;
    protected static final int CHECK_UPDATE_LOG = 0;

    /**
     * 累计收益
     */
    private TextView accumulateCount = null;

    /**
     * 昨日收益
     */
    private TextView yestodayIncome = null;

    /**
     * 总额
     */
    private TextView sum = null;

    /**
     * 万份今日
     */
    private TextView tenThousandToday = null;

    /**
     * 本周收益
     */
    private TextView incomeThisWeek = null;

    /**
     * 本月收益
     */
    private TextView incomeThisMonth = null;

    /**
     * Read again from the intent's "isNotification" extra on every onResume. It decides whether
     * the back key opens UINavi before finishing.
     */
    private boolean isNotification;
    /**
     * Lets only one of the data, roll-in, roll-out and status requests run at a time. Each request
     * sets it before starting its thread, and it is cleared only in handleMessage. Every catch
     * path in those threads sends a message, so it is reset after each request ends.
     */
    private boolean isSending;

    /**
     * Separate guard for the token request, so a token fetch can run alongside a data request. It
     * is cleared in the CHECK_LEFU_TOKEN_SUCC and CHECK_LEFU_TOKEN_FAIL cases.
     */
    private boolean isSendingToken = false;// 是否正在发送请求

    private TextView main_head_right_text;
    /**
     * Written by renderScreen, by the loadData worker thread and by the HQB_CHECK_SUCCESS case.
     * The latest value is passed on to the roll-in and set-up screens.
     */
    private String autoStatus;// 是否开通自动入卡

    /**
     * Filled by the checkopenstates worker before it posts HQB_CHECK_SUCCESS. The handler reads
     * this field rather than msg.obj.
     */
    private HqbAutomaticRollinResult rtresult;
    /**
     * These keep the last values from the buy-info and sell-info replies, and they stay empty
     * until such a reply arrives.
     */
    private String transitBalance = "";// 可转入金额
    private String investAmount = "";
    private String earningsTime;
    private String accountTime;

    /**
     * The handler calls setRefreshing on this on most messages, so it must be assigned in
     * initViews before any request can post back.
     */
    private SwipeRefreshLayout mSwipeLayout;
    /**
     * 点击back 返回主界面
     */
    private boolean goMain;

    /**
     * 显示/隐藏标题栏右侧按钮
     */
    public final int SHOW_INVEST_BUTTON = 290;
    /**
     * These two codes skip the shared clean-up in handleMessage. That way the visibility updates
     * from getIsPlugUser, which has no flag or dialog, do not clear isSending or close the dialog
     * of a request that is still running.
     */
    public final int HIDE_INVEST_BUTTON = 291;
    /**
     * Created while the activity is being built on the main thread, so handleMessage runs there.
     * That lets the worker threads post results that touch views.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Shared clean-up for every request result: it releases the isSending guard, ends the
            // pull-to-refresh animation and dismisses the progress dialog.
            if (msg.what != SHOW_INVEST_BUTTON && msg.what != HIDE_INVEST_BUTTON) {
                isSending = false;
                mSwipeLayout.setRefreshing(false);
                Tools.closeDialog();
            }
            switch (msg.what) {
                case A.HANDLE_ERR: {
                    WSError err = (WSError) msg.obj;
                    // Error code 838 with the message "123" sends the user to UIHqbProtocol and
                    // closes this screen. Any other 838 message shows a toast asking for a
                    // pull-down refresh, then hands the error to UIHelper.commErrProcess.
                    if (err.getErrCode() == 838) {
                        if ("123".equals(err.getMessage())) {
                            Intent intent = new Intent(UIHQBProfit.this, UIHqbProtocol.class);
                            startActivity(intent);
                            finish();
                        } else {
                            Tools.showToast(UIHQBProfit.this, "数据获取失败，请下拉刷新数据");
                            UIHelper.commErrProcess(UIHQBProfit.this, err);
                        }

                    } else {
                        // When Tools.showCommonErr reports that it did not handle the error, the
                        // error's own message is shown as a toast.
                        if (!Tools.showCommonErr(UIHQBProfit.this, err)) {
                            Tools.showToast(UIHQBProfit.this, err.getMessage());
                        }

                    }
                }
                break;
                // Sent by loadData. It does the same work as HQB_CALL__SUCCESS from loadDataLxb:
                // the buttons get their listeners and the figures are rendered.
                case A.HQB_MAIN_DATA_SUCCESS:
                    setOnclic();
                    renderScreen((HqbMainScreenResult) msg.obj);

                    break;
                case A.HQB_CALL__SUCCESS: {
                    HqbMainScreenResult result3 = (HqbMainScreenResult) msg.obj;
                    renderScreen(result3);
                    setOnclic();
                }
                break;
                case SHOW_INVEST_BUTTON:
                    findViewById(R.id.main_head_right_text).setVisibility(View.VISIBLE);
                    break;
                case HIDE_INVEST_BUTTON:
                    findViewById(R.id.main_head_right_text).setVisibility(View.GONE);
                    break;
                // A result of "SUCCESS" opens the auto roll-in set-up screen with the returned
                // autoStatus. Any other result is logged, and a toast with the reason is shown
                // only when the result is "ERROR".
                case A.HQB_CHECK_SUCCESS:
                    if ("SUCCESS".equals(rtresult.result)) {
                        autoStatus = rtresult.autoStatus;
                        Intent intent = new Intent(UIHQBProfit.this, UIHqbRollInSetUp.class);
                        intent.putExtra("autoStatus", autoStatus);
                        startActivity(intent);
                    } else {
                        LefuLogger.i(rtresult.result + rtresult.reason);
                        if ("ERROR".equals(rtresult.result)) {
                            Tools.showToast(UIHQBProfit.this, rtresult.reason);
                        }
                    }
                    break;
                // The available transit balance, earnings time and current autoStatus go to
                // UIHqbRollIn as the extras "totalAmount", "earningsTime" and "autoStatus".
                case A.HQB_GETBUY_SUCCESS:
                    HqbGetBuyResult result = (HqbGetBuyResult) msg.obj;
                    transitBalance = result.availableTransitBalance;
                    earningsTime = result.earningsTime;
                    Intent intent = new Intent(UIHQBProfit.this, UIHqbRollIn.class);
                    intent.putExtra("totalAmount", transitBalance);
                    intent.putExtra("earningsTime", earningsTime);
                    intent.putExtra("autoStatus", autoStatus);
                    startActivity(intent);
                    break;
                // Posted when the buy-info request throws WSError. The error object is not read,
                // and a generic failure toast is shown instead.
                case A.HQB_GETBUY_FAILED:
                    Tools.showToast(UIHQBProfit.this, getString(R.string.hqb_getmsg_failed));
                    break;
                // The invested amount and account time go to UIHqbRollOut as "totalAmount" and
                // "accountTime".
                case A.HQB_SELL_SUCCESS:
                    HqbSellResult result2 = (HqbSellResult) msg.obj;
                    investAmount = result2.investAmount;
                    accountTime = result2.accountTime;
                    Intent intent3 = new Intent(UIHQBProfit.this, UIHqbRollOut.class);
                    intent3.putExtra("totalAmount", investAmount);
                    intent3.putExtra("accountTime", accountTime);
                    startActivity(intent3);
                    break;
                case A.HQB_SELL_FAILED:
                    Tools.showToast(UIHQBProfit.this, getString(R.string.hqb_getmsg_failed));
                    break;
                // The parsed TokenBean travels in msg.obj and is handed to UIPlugProduct as the
                // "token" extra.
                case CHECK_LEFU_TOKEN_SUCC:
                    isSendingToken = false;
                    Tools.closeDialog();
                    TokenBean token = (TokenBean) msg.obj;
                    Intent intentToken = new Intent(UIHQBProfit.this, UIPlugProduct.class);
                    intentToken.putExtra("token", token);
                    startActivity(intentToken);
                    break;
                case CHECK_LEFU_TOKEN_FAIL:
                    isSendingToken = false;
                    Tools.closeDialog();
                    Tools.showToast(UIHQBProfit.this, "请求定期产品信息错误");
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews must run before loadDataLxb, because the handler uses mSwipeLayout as soon as
        // a reply arrives. initViews may also start a token request by itself when the "isLicai"
        // extra is set.
        setContentView(R.layout.hqb_fist_1);
        initViews();
        // onResume follows onCreate and may call loadData when isNeedLoad is set. isSending then
        // turns that second fetch into a no-op while this one is still in flight.
        loadDataLxb();
    }

    /**
     * 初始化界面
     */
    private void initViews() {

        ((TextView) findViewById(R.id.main_head_title)).setText(R.string.hqb);
        ((TextView) findViewById(R.id.main_head_title)).setTextColor(getResources().getColor(R.color.swip_card_acc));

        // The pull-down gesture calls onRefresh, which refetches the figures and the plug-user
        // status.
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.huoqibao_spl);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeColors(getResources().getColor(R.color.gray_bg),
                getResources().getColor(R.color.white),
                getResources().getColor(R.color.gray_bg),
                getResources().getColor(R.color.white));

        yestodayIncome = (TextView) findViewById(R.id.hqb_ytv_income_1);
        sum = (TextView) findViewById(R.id.hqb_sum_2);
        tenThousandToday = (TextView) findViewById(R.id.hqb_ten_thousnd_count);
        accumulateCount = (TextView) findViewById(R.id.hqb_accumulate_count);
        incomeThisWeek = (TextView) findViewById(R.id.hqb_income_week);
        incomeThisMonth = (TextView) findViewById(R.id.hqb_mounth_income);

        findViewById(R.id.hqb_fist_help).setOnClickListener(this);

        //处理返回效果
        View vback = findViewById(R.id.main_head_back);
        // The back button is made visible only when the "from" extra is true; otherwise it keeps
        // its visibility from the layout. Its click listener is attached either way.
        boolean from = getIntent().getBooleanExtra("from", false);
        // Taken from the same "isNotification" extra as isNotification. Here it decides whether a
        // click on the back view goes to UINavi on the MAIN page.
        goMain = getIntent().getBooleanExtra("isNotification", false);

        if (from) {
            vback.setVisibility(View.VISIBLE);
        }

        vback.setOnClickListener(this);

        //立刻理财
        boolean isLicai = getIntent().getBooleanExtra("isLicai", false);
        // With "isLicai" set, the token request starts straight away while the screen is still
        // being built.
        if (isLicai) {
            gotoLefuFinance();
        }

        main_head_right_text = (TextView) findViewById(R.id.main_head_right_text);
        main_head_right_text.setText("定期理财");
        main_head_right_text.setTextColor(getResources().getColor(R.color.swip_card_acc));
        main_head_right_text.setOnClickListener(this);
        // INVISIBLE keeps the view's space in the layout while hiding it.
        findViewById(R.id.hqb_fist_set).setVisibility(View.INVISIBLE);
    }

    private void setOnClickListener(UIHQBProfit uihqbProfit) {

    }

    /**
     * 设置点击监听
     */
    public void setOnclic() {
        // Roll-in and roll-out only get click listeners here, after the first successful data
        // load, so taps on them before that do nothing. Roll-in also gets its active background
        // colour at that point.
        findViewById(R.id.hqb_roll_in)
                .setBackgroundColor(getResources().getColor(R.color.tradeheader_bg));
        findViewById(R.id.hqb_roll_in).setOnClickListener(this);
        findViewById(R.id.hqb_roll_out).setOnClickListener(this);
        findViewById(R.id.main_head_right).setOnClickListener(this);
        findViewById(R.id.hqb_fist_record).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            // With goMain set, AppContext.whichPage is switched to MAIN before UINavi starts, and
            // this screen then finishes. Otherwise it simply finishes.
            case R.id.main_head_back:
                  if (goMain) {
                    AppContext.whichPage = NaviPage.MAIN;
                    startActivity(new Intent(this, UINavi.class));
                    this.finish();
                  } else
                    finish();
                break;
            case R.id.hqb_fist_help://产品说明
                intent = new Intent(UIHQBProfit.this, UIHqbProduct.class);
                startActivity(intent);
                break;
            case R.id.hqb_roll_in:
                checRollinAmount();
                break;
            case R.id.hqb_roll_out:
                checRolloutAmount();
                break;
            case R.id.hqb_fist_record:
                intent = new Intent(UIHQBProfit.this, UIHQBRecord.class);
                startActivity(intent);
                break;
            // Same token flow that the "isLicai" extra triggers on creation.
            case R.id.main_head_right_text:
                gotoLefuFinance();
        }

    }


    /**
     * 填充界面内容数据
     *
     * @param result 首页查询数据
     */
    private void renderScreen(HqbMainScreenResult result) {
        // The server strings are shown exactly as parsed, with no formatting. autoStatus is
        // updated so that the next roll-in uses the latest value.
        accumulateCount.setText(result.totalInterest);
        yestodayIncome.setText(result.yestodayInterest);
        sum.setText(result.totalAmount);
        tenThousandToday.setText(result.tenThousandToday);
        incomeThisWeek.setText(result.incomeThisWeek);
        incomeThisMonth.setText(result.incomeThisMonth);
        autoStatus = result.autoStatus;
    }

    @Override
    public void onRefresh() {
        // A pull-down always refetches the figures. The plug-user check runs only when the
        // customer number is not the empty string.
        loadData();

        if (!"".equals(AppContext.getCustomerNo())) {
            getIsPlugUser();
        }
    }

    private void loadData() {
        // With no network no message will reach the handler, so the spinner has to be stopped
        // here.
        if (!Tools.isNetAvail(this)) {
            Tools.showToast(this, getString(R.string.no_net_conn));
            mSwipeLayout.setRefreshing(false);
        } else {
            // Cleared before the fetch, so the next onResume does not start another load.
            AppContext.isNeedLoad = false;

            // If another request is already running, this does nothing. The spinner then stops
            // when that request's message reaches the handler.
            if (!isSending) {
                Tools.showDialog(this);
                isSending = true;
                new Thread() {
                    public void run() {
                        String rev;
                        try {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("customerNo", AppContext.getCustomerNo());
                            params.put("productCode", AppConfig.productCode);
                            rev = Caller.doPost1(params, AppContext.getLtLoginKey(), "https://v.payapp.example/customerapp/fund/getcustomerinfo");
                            LefuLogger.i("hqb home data--->" + rev);
                            HqbMainScreenResult result = LefuTMsgParser.parseHQBMainScreenData(rev);

                            // Written from the worker thread before the message is posted, and
                            // written again by renderScreen on the main thread.
                            autoStatus = result.autoStatus;
                            UIHelper.sendMsgToHandler(handler, A.HQB_MAIN_DATA_SUCCESS, result);
                        } catch (WSError e) {
                            UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, e);
                        } catch (Exception e) {
                            // Any failure other than WSError, including a parse failure, is logged
                            // and turned into a WSError built from A.FINAL_ERR, so the user still
                            // sees an error and isSending is released.
                            LefuLogger.e("final err,", e);

                            WSError err = new WSError(A.FINAL_ERR);
                            UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, err);
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * 检查开通状态
     */
    private void checkopenstates() {
        // No dialog is shown for this request. The handler's shared clean-up still runs when the
        // result arrives.
        if (!Tools.isNetAvail(this)) {
            Tools.showToast(this, getString(R.string.no_net_conn));
        } else {
            if (!isSending) {
                isSending = true;
                new Thread() {
                    public void run() {
                        String rev;
                        try {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("customerNo", AppContext.getCustomerNo());
                            rev = Caller.doPost1(params, AppContext.getLtLoginKey(), "https://v.payapp.example/customerapp/fund/getautobuy");
                            // Stored in the field, which is where the HQB_CHECK_SUCCESS case reads
                            // it.
                            rtresult = LefuTMsgParser.praseHqbAutomaticRollinResult(rev);
                            UIHelper.sendMsgToHandler(handler, A.HQB_CHECK_SUCCESS, rtresult);
                        } catch (WSError e) {
                            UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, e);
                        } catch (Exception e) {
                            LefuLogger.e("final err,", e);

                            WSError err = new WSError(A.FINAL_ERR);
                            UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, err);
                        }
                    }
                }.start();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean reslult;
        //按下的如果是BACK，同时没有重复
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {


            if (isNotification) {
                Intent i = new Intent(this, UINavi.class);
                startActivity(i);
                finish();
                reslult = true;
            } else {
                finish();
                reslult = true;
            }
        } else {
            // Keys other than back keep the framework behaviour.
            reslult = super.onKeyDown(keyCode, event);
        }

        return reslult;

    }

    protected void onResume() {
        super.onResume();

        // Re-read on each resume, so the back key follows the intent that is current when the
        // screen comes back.
        isNotification = getIntent().getBooleanExtra("isNotification", false);

        // Reloads only when AppContext.isNeedLoad is set; loadData clears that flag once it
        // starts.
        if (AppContext.isNeedLoad) {
            loadData();
        }

        // The plug-user check runs on every resume for a customer whose number is not the empty
        // string.
        if (!"".equals(AppContext.getCustomerNo())) {
            getIsPlugUser();
        }

    }

    // 获取转入信息
    private void checRollinAmount() {
        if (!Tools.isNetAvail(this)) {
            Tools.showToast(this, getString(R.string.no_net_conn));
        } else {
            // The dialog is shown before the isSending check. If a request is already running,
            // this dialog is closed when that request's message arrives.
            Tools.showDialog(this);
            if (!isSending) {
                isSending = true;
                new Thread() {
                    public void run() {
                        String rev;
                        try {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("customerNo", AppContext.getCustomerNo());
                            rev = Caller.doPost1(params, AppContext.getLtLoginKey(), "https://v.payapp.example/customerapp/fund/getbuyinfo");
                            HqbGetBuyResult result = LefuTMsgParser.parseHQGetBuyResult(rev);
                            UIHelper.sendMsgToHandler(handler, A.HQB_GETBUY_SUCCESS, result);
                        } catch (WSError e) {
                            // A WSError here leads to the generic failure toast in
                            // HQB_GETBUY_FAILED. Other exceptions go through HANDLE_ERR instead.
                            UIHelper.sendMsgToHandler(handler, A.HQB_GETBUY_FAILED, e);
                        } catch (Exception e) {
                            LefuLogger.e("final err,", e);

                            WSError err = new WSError(A.FINAL_ERR);
                            UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, err);
                        }
                    }
                }.start();
            }
        }
    }

    // 获取转出信息
    private void checRolloutAmount() {
        if (!Tools.isNetAvail(this)) {
            Tools.showToast(this, getString(R.string.no_net_conn));
        } else {
            // Same pattern as checRollinAmount, but the request also sends productCode. A WSError
            // maps to HQB_SELL_FAILED.
            Tools.showDialog(this);
            if (!isSending) {
                isSending = true;
                new Thread() {
                    public void run() {
                        String rev;
                        try {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("customerNo", AppContext.getCustomerNo());
                            params.put("productCode", AppConfig.productCode);
                            rev = Caller.doPost1(params, AppContext.getLtLoginKey(), "https://v.payapp.example/customerapp/fund/getsellinfo");
                            HqbSellResult result = LefuTMsgParser.parseHqbSellResult(rev);
                            UIHelper.sendMsgToHandler(handler, A.HQB_SELL_SUCCESS, result);
                        } catch (WSError e) {
                            UIHelper.sendMsgToHandler(handler, A.HQB_SELL_FAILED, e);
                        } catch (Exception e) {
                            LefuLogger.e("final err,", e);

                            WSError err = new WSError(A.FINAL_ERR);
                            UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, err);
                        }
                    }
                }.start();
            }
        }
    }

    //零钱宝数据
    private void loadDataLxb() {
        // Sends the same request as loadData but reports HQB_CALL__SUCCESS. Unlike loadData, it
        // neither clears AppContext.isNeedLoad nor writes autoStatus on the worker thread.
        if (!Tools.isNetAvail(this)) {
            Tools.showToast(this, getString(R.string.no_net_conn));
        } else {
            if (!isSending) {
                Tools.showDialog(this);
                isSending = true;
                new Thread() {
                    public void run() {
                        String rev;
                        try {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("customerNo", AppContext.getCustomerNo());
                            params.put("productCode", AppConfig.productCode);

                            rev = Caller.doPost1(params, AppContext.getLtLoginKey(), "https://v.payapp.example/customerapp/fund/getcustomerinfo");
                            HqbMainScreenResult result = LefuTMsgParser.parseHQBMainScreenData(rev);
                            UIHelper.sendMsgToHandler(handler, A.HQB_CALL__SUCCESS, result);
                        } catch (WSError e) {
                            UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, e);
                        } catch (Exception e) {
                            LefuLogger.e("final err,", e);

                            WSError err = new WSError(A.FINAL_ERR);
                            UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, err);
                        }
                    }
                }.start();
            }
        }
    }


    /**
     * 判断是否是plug用户
     */
    private void getIsPlugUser() {
        if (!Tools.isNetAvail(this)) {
            Tools.toastNoNetWork(this);
        } else {
            // Runs on the shared AppContext.mPool and is not guarded by any flag, so it can
            // overlap with the other requests. It reports only through the two visibility codes.
            AppContext.mPool.execute(new Runnable() {

                @Override
                public void run() {
                    String flag;
                    try {
                        flag = Caller.doGet1(AppContext.getLtLoginKey(),
                                "https://fin.payapp.example/fp-plug/user/isAuth?u=" + AppContext.getCustomerNo());

                        // A null reply leaves both the stored plug-user flag and the button
                        // unchanged.
                        if (flag != null) {
                            // Strips all whitespace from the reply, so for example " 1\r\n"
                            // becomes "1" before the comparison.
                            Pattern p = Pattern.compile("\\s*|\t|\r|\n");
                            Matcher m = p.matcher(flag);
                            flag = m.replaceAll("");

                            // Only an exact "1" marks the user as a plug user and shows the
                            // title-bar button. Any other non-null reply stores false and hides
                            // it.
                            if ("1".equals(flag)) {
                                AppContext.setIsPlugUser(UIHQBProfit.this, true);
                                UIHelper.sendMsgToHandler(handler, SHOW_INVEST_BUTTON);
                            } else {
                                AppContext.setIsPlugUser(UIHQBProfit.this, false);
                                UIHelper.sendMsgToHandler(handler, HIDE_INVEST_BUTTON);
                            }
                        }
                    } catch (WSError e) {
                        // 视图只能在主线程中修改
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                main_head_right_text.setVisibility(View.GONE);
                            }
                        });
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Opens the product screen with a user token. The no-network toast here uses a different
     * string resource from the other requests.
     */
    public void gotoLefuFinance() {
        if (!Tools.isNetAvail(this)) {
            Tools.showToast(this, getString(R.string.network_not_connected));
        } else {
            // The dialog is shown before the isSendingToken check. A repeated tap while a fetch is
            // running shows it again, and it is closed when the running fetch reports back.
            Tools.showDialog(this);
            if (!isSendingToken) {
                isSendingToken = true;
                new Thread() {

                    @Override
                    public void run() {
                        String rev;
                        try {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("customerNo", AppContext.getCustomerNo());
                            params.put("source", "4");
                            rev = Caller.doPost1(params, AppContext.getLtLoginKey(), "https://v.payapp.example/customerapp/plug/getUserToken");
                            TokenBean token = LefuTMsgParser.parseToken(rev);
                            // Only the code "00" counts as success and carries the token to the
                            // handler. Any other code, and any exception, posts
                            // CHECK_LEFU_TOKEN_FAIL without an object.
                            if (!"00".equals(token.getCode())) {
                                UIHelper.sendMsgToHandler(handler, CHECK_LEFU_TOKEN_FAIL);
                            } else {
                                UIHelper.sendMsgToHandler(handler, CHECK_LEFU_TOKEN_SUCC, token);
                            }
                        } catch (Exception e) {
                            UIHelper.sendMsgToHandler(handler, CHECK_LEFU_TOKEN_FAIL);
                        }
                    }

                }.start();
            }
        }
    }
}
