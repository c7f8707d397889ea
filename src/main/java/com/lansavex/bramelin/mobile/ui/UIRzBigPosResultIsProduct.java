/*
 * Shows the result screen after large-POS credit-card verification: the product name, current
 * available amount, magnetic and IC card limits, and supported banks, reloaded from the same
 * base-info request used by UIRzBigPosNoLimit. initView reads the tip and successType extras, and
 * successType then decides which limit rows processData reveals and where the continue button
 * leads. getProductData runs the POST on a worker thread, and mHandler applies the parsed
 * CreditRzFirstData on the UI thread, with isRzing blocking overlapping requests. Unlike the
 * no-limit screen, a reply code other than "00" only shows the server message and keeps the
 * activity open.
 */
package com.lansavex.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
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
 * 大pos信用卡认证结果页面
 */
public class UIRzBigPosResultIsProduct extends Activity implements View.OnClickListener {
    private TextView tv_product_name;
    private TextView tv_pro_name;
    private TextView tv_current_limit;
    private TextView tv_magnetic_card;
    /**
     * Rows wrapping the magnetic and IC amounts; processData shows or hides them according to
     * successType.
     */
    private LinearLayout ll_magnetic_card;
    private TextView tv_ic_card;
    private LinearLayout ll_ic_card;

    private ExpandableListView el_list;
    private String[] generalsTypes;
    private String[][] generals;
    /**
     * True while a request is pending; set before the worker starts and cleared by the worker in
     * each outcome.
     */
    private boolean isRzing = false;

    /**
     * From the intent; "0" and "1" select the limit rows and the continue target, while any other
     * value or a missing extra leaves both untouched.
     */
    private String successType;

    public UIRzBigPosResultIsProduct() {
        generalsTypes = new String[1];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_rz_limit_success_no_product);
        AppManager.getInstance().closeT0();
        initView();
        // initView must run before getProductData, since it reads successType and fills
        // generalsTypes[0], which processData depends on.
        getProductData();
    }

    private void initView() {
        TextView tv_head_title = (TextView) findViewById(R.id.main_head_title);
        tv_head_title.setText(R.string.xinyong_card_title);
        TextView tv_tip = (TextView) findViewById(R.id.tv_tip);
        tv_product_name = (TextView) findViewById(R.id.tv_product_name);
        tv_pro_name = (TextView) findViewById(R.id.tv_pro_name);
        tv_current_limit = (TextView) findViewById(R.id.tv_current_limit);
        tv_magnetic_card = (TextView) findViewById(R.id.tv_magnetic_card);
        ll_magnetic_card = (LinearLayout) findViewById(R.id.ll_magnetic_card);
        tv_ic_card = (TextView) findViewById(R.id.tv_ic_card);
        ll_ic_card = (LinearLayout) findViewById(R.id.ll_ic_card);

        generalsTypes[0] = getResources().getString(R.string.xinyong_card_rz_support_bank);

        el_list = (ExpandableListView) findViewById(R.id.el_list);
        el_list.setGroupIndicator(null);

        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);

        findViewById(R.id.btn_jxsk).setOnClickListener(this);

        Intent intent = getIntent();
        String tip = intent.getStringExtra("tip");
        // A missing or empty tip extra keeps the layout's own text.
        if (!TextUtils.isEmpty(tip)) {
            tv_tip.setText(tip);
        }
        successType = intent.getStringExtra("successType");
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.main_head_back:
                finish();
                break;
            case R.id.btn_jxsk:
                // successType "0" goes back to UIRzSwipCardOne and "1" to UIRzBigPosInfoActivity,
                // both with posType BIG; any other value makes the button do nothing.
                if (TextUtils.equals(successType, "0")) {
                    intent = new Intent(this, UIRzSwipCardOne.class);
                    intent.putExtra("posType", "BIG");
                    startActivity(intent);
                } else if (TextUtils.equals(successType, "1")) {
                    intent = new Intent(this, UIRzBigPosInfoActivity.class);
                    intent.putExtra("posType", "BIG");
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    private void getProductData() {
        if (checkParam()) {
            if (!MeTools.isNetAvail(this)) {
                MeTools.showToastLong(this, getString(R.string.no_net_conn));
            } else if (!isRzing) {
                isRzing = true;
                MeTools.showDialog(this);

                // Same worker as the no-limit screen: POST the customer number, parse the reply,
                // clear isRzing, then post 1109 with the result or HANDLE_ERR with a WSError.
                new Thread() {
                    public void run() {
                        try {
                            CreditRzFirstData creditRzFirstData;
                            Map<String, String> params = new HashMap<>();
                            params.put("customerNo", AppContext.getCustomerNo());
                            String rev = Caller.doPost1(params, null, "https://v.merchant-app.example/customerapp//getBaseInfo");
                            creditRzFirstData = LefuTMsgParser.parseCreditRzFirstData(rev);
                            isRzing = false;

                            UIHelper.sendMsgToHandler(mHandler, 1109, creditRzFirstData);
                        } catch (WSError e) {
                            isRzing = false;
                            UIHelper.sendMsgToHandler(mHandler, MeA.HANDLE_ERR, e);
                        } catch (Exception e) {
                            isRzing = false;
                            MeA.e("final err,", e);
                            // Unexpected exceptions are logged and mapped to WSError(FINAL_ERR), so the
                            // handler always receives a WSError.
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
            switch (msg.what) {
                case 1109:
                    MeTools.closeDialog();
                    // Kept as a local rather than a field, so nothing else on this screen waits on
                    // the load having finished.
                    CreditRzFirstData creditRzFirstData = (CreditRzFirstData) msg.obj;
                    if (creditRzFirstData != null) {
                        processData(creditRzFirstData);
                    }
                    break;
                case MeA.HANDLE_ERR:
                    MeTools.closeDialog();
                    WSError err = (WSError) msg.obj;
                    // Code 784 is routed to UIHelper.commErrProcess; otherwise showCommonErr gets
                    // the first chance, and a false return from it falls back to a toast of the
                    // message.
                    if (err.getErrCode() == 784) {
                        UIHelper.commErrProcess(UIRzBigPosResultIsProduct.this, err);
                    } else if (!MeTools.showCommonErr(UIRzBigPosResultIsProduct.this, err)) {
                        MeTools.showToastLong(UIRzBigPosResultIsProduct.this, err.getMessage());
                    }

                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Returns false with a toast when no customer number is stored, which stops getProductData
     * before any dialog or thread is started.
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


        if (TextUtils.equals("00", creditRzFirstData.code)) {
            // The same expectProName fills tv_product_name here and, with a suffix, tv_pro_name
            // further down.
            if (tv_product_name != null && !TextUtils.isEmpty(creditRzFirstData.expectProName)) {
                tv_product_name.setText(creditRzFirstData.expectProName);
            }

            // For successType "0" both the magnetic and IC rows are shown; for "1" the magnetic
            // row is hidden and only IC is shown. In both cases nothing changes unless
            // availableAmount is non-empty, so an empty amount leaves the rows at their layout
            // visibility.
            if (TextUtils.equals(successType, "0")) {
                if (!TextUtils.isEmpty(creditRzFirstData.availableAmount)) {
                    if (tv_current_limit != null) {
                        tv_current_limit.setText(creditRzFirstData.availableAmount);
                    }
                    if (ll_ic_card != null) {
                        ll_ic_card.setVisibility(View.VISIBLE);
                    }
                    if (ll_magnetic_card != null) {
                        ll_magnetic_card.setVisibility(View.VISIBLE);
                    }
                }
            } else if (TextUtils.equals(successType, "1")) {
                if (!TextUtils.isEmpty(creditRzFirstData.availableAmount)) {
                    if (tv_current_limit != null) {
                        tv_current_limit.setText(creditRzFirstData.availableAmount);
                    }
                    if (ll_magnetic_card != null) {
                        ll_magnetic_card.setVisibility(View.GONE);
                    }
                    if (ll_ic_card != null) {
                        ll_ic_card.setVisibility(View.VISIBLE);
                    }
                }
            }


            if (tv_pro_name != null && !TextUtils.isEmpty(creditRzFirstData.expectProName)) {
                // Appends a fixed suffix to the product name.
                tv_pro_name.setText(creditRzFirstData.expectProName + "额度");
            }

            // The amount texts are written whether or not their rows were made visible above.
            if (tv_magnetic_card != null && !TextUtils.isEmpty(creditRzFirstData.amount1)) {
                tv_magnetic_card.setText(creditRzFirstData.amount1);
            }

            if (tv_ic_card != null && !TextUtils.isEmpty(creditRzFirstData.amount2)) {
                tv_ic_card.setText(creditRzFirstData.amount2);
            }

            if (creditRzFirstData.supportBank != null && creditRzFirstData.supportBank.size() > 0) {
                // One row sized to the bank list, e.g. two banks give generals[0] of length 2,
                // copied in list order.
                generals = new String[1][creditRzFirstData.supportBank.size()];
                List<String> supportBank = creditRzFirstData.supportBank;
                for (int i = 0; i < supportBank.size(); i++) {
                    generals[0][i] = supportBank.get(i);
                }
                if (el_list != null) {

                    RzLimitAdapter myRzLimitAdapter = new RzLimitAdapter(this, generalsTypes, generals);
                    el_list.setAdapter(myRzLimitAdapter);
                }
            } else {
                // A missing or empty bank list only shows a toast; the amounts already written
                // stay.
                MeTools.showToastLong(this, "获取支持银行数据失败");
            }
        } else {
            // Reply codes other than "00" show the server's msg text, and the activity stays open.
            MeTools.showToastLong(this, creditRzFirstData.msg);
        }
    }
}
