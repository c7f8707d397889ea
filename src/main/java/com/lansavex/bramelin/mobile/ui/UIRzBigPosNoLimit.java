/*
 * Loads the customer's base credit-card verification data for a large POS and shows it: the
 * highlighted customer name, the product name, three amounts and an expandable list of supported
 * banks. onCreate sets up views in initView before initData, because the result handler writes
 * into those views. initData checks the customer number and network, then posts it on a worker
 * thread, parses the reply into CreditRzFirstData and hands it to mHandler on the UI thread as
 * message 1109 or HANDLE_ERR. The handler stores the result, which the start button needs before
 * it opens UIRzBigPosInfoActivity, and isRzing blocks a second request while one is pending.
 */
package com.lansavex.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.AppManager;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.adptr.RzLimitAdapter;
import com.lansavex.bramelin.mobile.client.bean.ishua.CreditRzFirstData;
import com.lansavex.bramelin.mobile.client.message.LefuTMsgParser;
import com.lansavex.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 信用卡认证---大pos额度
 */
public class UIRzBigPosNoLimit extends Activity implements View.OnClickListener {

    private TextView tv_xinyong_card_p6;
    private TextView tv_pro_name;
    private TextView tv_info_card;
    private TextView tv_magnetic_card;
    private TextView tv_ic_card;
    private ExpandableListView el_list;

    /**
     * Group titles for the expandable list; it has one group, whose title is filled from resources
     * in initView.
     */
    private String[] generalsTypes;
    /**
     * Children per group: row 0 holds the supported bank names from the last successful load.
     */
    private String[][] generals;
    private RzLimitAdapter myRzLimitAdapter;

    /**
     * Text placed before and after the customer name in the highlighted sentence; processData
     * reloads both from resources before using them.
     */
    private String cardP6, cardP62;
    /**
     * True while a base-info request is in flight; set on the UI thread before the worker starts
     * and cleared by the worker in each outcome, so initData refuses overlapping requests.
     */
    private boolean isRzing;

    /**
     * Last reply received by the handler; null until a 1109 message arrives, and the start button
     * checks it before leaving this screen.
     */
    private CreditRzFirstData creditRzFirstData;

    public UIRzBigPosNoLimit() {
        // Sized to one so initView can put the supported-banks title at index 0.
        generalsTypes = new String[1];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_rz_limit_no);
        AppManager.getInstance().putAct(this);
        // initView must run first: it assigns the views and generalsTypes[0] that processData
        // later reads when the reply arrives.
        initView();
        initData();
    }

    private void initView() {
        generalsTypes[0] = getResources().getString(R.string.xinyong_card_rz_support_bank);
        TextView tv_head_title = (TextView) findViewById(R.id.main_head_title);
        tv_head_title.setText(R.string.xinyong_card_title);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        cardP6 = getResources().getString(R.string.xinyong_card_p6);
        cardP62 = getResources().getString(R.string.xinyong_card_p62);
        findViewById(R.id.btn_start_rz).setOnClickListener(this);

        tv_xinyong_card_p6 = (TextView) findViewById(R.id.tv_xinyong_card_p6);
        tv_pro_name = (TextView) findViewById(R.id.tv_pro_name);
        tv_info_card = (TextView) findViewById(R.id.tv_info_card);
        tv_magnetic_card = (TextView) findViewById(R.id.tv_magnetic_card);
        tv_ic_card = (TextView) findViewById(R.id.tv_ic_card);

        el_list = (ExpandableListView) findViewById(R.id.el_list);
        // Removes the default expand/collapse arrow from the group rows.
        el_list.setGroupIndicator(null);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.main_head_back:
                finish();
                break;
            case R.id.btn_start_rz:
                // creditRzFirstData is set only once a load reply reaches the handler, so a tap
                // before then, or after a failed request, shows a toast instead of navigating.
                if (creditRzFirstData != null) {
                    Intent intent = new Intent(this, UIRzBigPosInfoActivity.class);
                    startActivity(intent);
                } else {
                    MeTools.showToastLong(this, "数据异常，请稍后再试");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Guard order: a missing customer number stops here after checkParam's toast, no network shows
     * a toast, and a pending request shows a busy toast; only otherwise is the loading dialog
     * shown and the worker started.
     */
    private void initData() {
        if (checkParam()) {
            if (!MeTools.isNetAvail(this)) {
                MeTools.showToastLong(this, getString(R.string.no_net_conn));
            } else if (!isRzing) {
                isRzing = true;
                MeTools.showDialog(this);

                new Thread() {
                    public void run() {
                        try {
                            CreditRzFirstData creditRzFirstData;
                            Map<String, String> params = new HashMap<>();
                            params.put("customerNo", AppContext.getCustomerNo());
                            // Blocking POST with the customer number as the only parameter; a
                            // WSError thrown here or by the parser goes to the first catch.
                            String rev = Caller.doPost1(params, null, "https://v.merchant-app.example/customerapp//getBaseInfo");
                            creditRzFirstData = LefuTMsgParser.parseCreditRzFirstData(rev);
                            // Each branch of this try clears isRzing and posts one message, and
                            // both message codes close the loading dialog in the handler.
                            isRzing = false;

                            UIHelper.sendMsgToHandler(mHandler, 1109, creditRzFirstData);
                        } catch (WSError e) {
                            isRzing = false;
                            UIHelper.sendMsgToHandler(mHandler, MeA.HANDLE_ERR, e);
                        } catch (Exception e) {
                            isRzing = false;
                            MeA.e("final err,", e);
                            // Any other exception is logged and turned into WSError(FINAL_ERR), so the
                            // handler only has to deal with one error type.
                            UIHelper.sendMsgToHandler(mHandler, MeA.HANDLE_ERR, new WSError(MeA.FINAL_ERR));
                        }
                    }
                }.start();
            } else {
                MeTools.showToast(this, "正在处理上一次请求");
            }
        }
    }

    // 1109: data loaded, HANDLE_ERR: request failed
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The handler was created during activity construction on the main thread, so this
            // runs on the UI thread and can update views directly.
            switch (msg.what) {
                case 1109:
                    MeTools.closeDialog();
                    creditRzFirstData = (CreditRzFirstData) msg.obj;
                    // A null parse result still closes the dialog but leaves the screen unchanged.
                    if (creditRzFirstData != null) {
                        processData(creditRzFirstData);
                    }
                    break;
                case MeA.HANDLE_ERR:
                    MeTools.closeDialog();
                    WSError err = (WSError) msg.obj;
                    // Error code 784 goes to UIHelper.commErrProcess; other errors go to
                    // MeTools.showCommonErr first, and only when it returns false is the raw error
                    // message shown as a toast.
                    if (err.getErrCode() == 784) {
                        UIHelper.commErrProcess(UIRzBigPosNoLimit.this, err);
                    } else if (!MeTools.showCommonErr(UIRzBigPosNoLimit.this, err)) {
                        MeTools.showToastLong(UIRzBigPosNoLimit.this, err.getMessage());
                    }

                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Returns false and shows a toast when AppContext has no customer number, so no dialog or
     * request is started without one.
     */
    private boolean checkParam() {
        boolean rst = true;
        if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
            MeTools.showToastLong(this, getResources().getString(R.string.xinyong_card_rz_customer_no_empty));
            rst = false;
        }
        return rst;
    }

    protected void processData(CreditRzFirstData creditRzFirstData) {
        // Only reply code "00" fills the screen; any other code shows a failure toast and finishes
        // the activity.
        if (TextUtils.equals("00", creditRzFirstData.code)) {
            // Each field is written only when its view exists and the value is non-empty, so a
            // blank field keeps the layout's default text.
            if (tv_xinyong_card_p6 != null && !TextUtils.isEmpty(creditRzFirstData.customerName)) {
                cardP6 = getResources().getString(R.string.xinyong_card_p6);
                cardP62 = getResources().getString(R.string.xinyong_card_p62);
                StringBuilder strBuilder = new StringBuilder();
                strBuilder.append(cardP6);
                // The name is wrapped in a red font tag and the whole string is parsed with
                // Html.fromHtml, so prefix + <font color=#ff2a2a>Li</font> + suffix renders Li in
                // red between the two resource texts.
                strBuilder.append("<font color=" + "#ff2a2a" + ">");
                strBuilder.append(creditRzFirstData.customerName);
                strBuilder.append("</font>");
                strBuilder.append(cardP62);
                findViewById(R.id.btn_start_rz).setOnClickListener(this);
                tv_xinyong_card_p6.setText(Html.fromHtml(strBuilder.toString()));
            }

            if (tv_pro_name != null && !TextUtils.isEmpty(creditRzFirstData.expectProName)) {
                tv_pro_name.setText(creditRzFirstData.expectProName);
            }

            if (tv_info_card != null && !TextUtils.isEmpty(creditRzFirstData.amount0)) {
                tv_info_card.setText(creditRzFirstData.amount0);
            }

            if (tv_magnetic_card != null && !TextUtils.isEmpty(creditRzFirstData.amount1)) {
                tv_magnetic_card.setText(creditRzFirstData.amount1);
            }

            if (tv_ic_card != null && !TextUtils.isEmpty(creditRzFirstData.amount2)) {
                tv_ic_card.setText(creditRzFirstData.amount2);
            }

            if (creditRzFirstData.supportBank != null && creditRzFirstData.supportBank.size() > 0) {
                // One row sized to the bank list: a list of three banks gives generals[0] of
                // length 3, copied in the same order.
                generals = new String[1][creditRzFirstData.supportBank.size()];
                List<String> supportBank = creditRzFirstData.supportBank;
                for (int i = 0; i < supportBank.size(); i++) {
                    generals[0][i] = supportBank.get(i);
                }
                if (el_list != null) {

                    // A new adapter is built on each successful load rather than updating the
                    // previous one.
                    myRzLimitAdapter = new RzLimitAdapter(this, generalsTypes, generals);
                    el_list.setAdapter(myRzLimitAdapter);
                }
            } else {
                // An empty or missing bank list leaves the list as it was and only shows a toast;
                // the fields filled above stay.
                MeTools.showToastLong(this, "获取支持银行数据失败");
            }
        } else {
            MeTools.showToastLong(this, getResources().getString(R.string.xinyong_card_rz_support_bank_data_fail));
            finish();
        }
    }
}
