/*
 * Loads a customer's base information when the screen opens and shows it as a product name, limit
 * amounts and a list of supporting banks. onCreate binds the views and reads the "tip" and
 * "successType" extras, then getProductData posts the stored customer number from a background
 * thread. The parsed result, or a WSError, goes to mHandler on the main thread, where processData
 * fills the views. processData picks which limit and card rows to show from successType and builds
 * a one-row table of bank names for the expandable list. The isRzing flag stops a second request
 * from starting while one is still running.
 */
package com.bramelin.mobile.ui;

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

import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.AppManager;
import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.R;
import com.bramelin.mobile.adptr.RzLimitAdapter;
import com.bramelin.mobile.client.bean.ishua.CreditRzFirstData;
import com.bramelin.mobile.client.message.LefuTMsgParser;
import com.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UIRzIShuaResultIsProduct extends Activity implements View.OnClickListener {

    private TextView tv_product_name;
    private TextView tv_pro_name;
    private TextView tv_current_limit;
    private TextView tv_magnetic_card;
    private TextView tv_ic_card;
    private LinearLayout ll_magnetic_card;
    private LinearLayout ll_ic_card;

    /**
     * One row of bank names, sized in processData to the supportBank list and passed to
     * RzLimitAdapter together with generalsTypes.
     */
    private String[][] generals;

    private ExpandableListView el_list;

    /**
     * Taken from the launching intent. Only "0" and "1" change the limit and card rows in
     * processData; null or any other value leaves them as the layout has them.
     */
    private String successType;
    /**
     * Set before the worker thread starts and cleared on every exit path of its run(), so a call
     * made while a request is in flight only shows a toast.
     */
    private boolean isRzing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rz_limit_success_no_product);
        AppManager.getInstance().closeT0();
        initView();
        // Runs after initView because the response handling writes into the views and into
        // generalsTypes that initView prepares.
        getProductData();
    }

    private void initView() {
        ((TextView) findViewById(R.id.main_head_title)).setText(R.string.xinyong_card_title);
        TextView tv_tip = (TextView) findViewById(R.id.tv_tip);
        tv_product_name = (TextView) findViewById(R.id.tv_product_name);
        tv_pro_name = (TextView) findViewById(R.id.tv_pro_name);
        tv_current_limit = (TextView) findViewById(R.id.tv_current_limit);
        tv_magnetic_card = (TextView) findViewById(R.id.tv_magnetic_card);
        ll_magnetic_card = (LinearLayout) findViewById(R.id.ll_magnetic_card);
        tv_ic_card = (TextView) findViewById(R.id.tv_ic_card);
        ll_ic_card = (LinearLayout) findViewById(R.id.ll_ic_card);
        // Fills the single title slot that processData passes to RzLimitAdapter beside the bank
        // table.
        generalsTypes[0] = getResources().getString(R.string.xinyong_card_rz_support_bank);

        el_list = (ExpandableListView) findViewById(R.id.el_list);
        // Passing null removes the default expand/collapse indicator drawn on each group row.
        el_list.setGroupIndicator(null);

        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        findViewById(R.id.btn_jxsk).setOnClickListener(this);

        Intent intent = getIntent();
        String tip = intent.getStringExtra("tip");
        // A missing or empty extra keeps the tip text defined in the layout.
        if (!TextUtils.isEmpty(tip)) {
            tv_tip.setText(tip);
        }

        this.successType = intent.getStringExtra("successType");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                finish();
                break;
            case R.id.btn_jxsk:
                // This screen is not finished, so back from the swipe screen returns here.
                Intent intent = new Intent(this, UIRzSwipCardOne.class);
                intent.putExtra("posType", "SMALL");
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    private void getProductData() {
        // When checkParam fails it has already shown its own toast, so nothing else happens here.
        if (checkParam()) {

            if (!Tools.isNetAvail(UIRzIShuaResultIsProduct.this)) {
                Tools.showToastLong(UIRzIShuaResultIsProduct.this, getString(R.string.no_net_conn));
            } else {
                if (!isRzing) {
                    isRzing = true;
                    Tools.showDialog(UIRzIShuaResultIsProduct.this);

                    // The network call runs off the main thread because Android does not allow
                    // network access on it; results come back only through mHandler.
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                Map<String, String> params = new HashMap<String, String>();
                                params.put("customerNo", AppContext.getCustomerNo());
                                String rev = Caller
                                        .doPost1(
                                                params,
                                                null,
                                                "https://v.example/customerapp//getBaseInfo");
                                CreditRzFirstData rzCreditResult = LefuTMsgParser
                                        .parseCreditRzFirstData(rev);

                                // The flag is cleared before the message is posted, so the handler
                                // or the user can start a new request straight away.
                                isRzing = false;
                                UIHelper.sendMsgToHandler(mHandler, A.CREDIT_CARD_FIRST_DATA, rzCreditResult);
                            } catch (WSError e) {
                                isRzing = false;
                                UIHelper.sendMsgToHandler(mHandler, A.HANDLE_ERR, e);
                            } catch (Exception e) {
                                isRzing = false;
                                LefuLogger.error("final err,", e);
                                UIHelper.sendMsgToHandler(mHandler,
                                        A.HANDLE_ERR,
                                        new WSError(A.FINAL_ERR));
                            }
                        }
                    }.start();
                } else {
                    Tools.showToast(UIRzIShuaResultIsProduct.this, "正在处理上一次请求");
                }
            }
        }
    }

    private boolean checkParam() {
        // Without a stored customer number no request is sent and a toast is shown instead.
        if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
            Tools.showToastLong(UIRzIShuaResultIsProduct.this,
                    getResources().getString(
                            R.string.xinyong_card_rz_customer_no_empty));
            return false;
        }

        return true;
    }

    /**
     * Holds exactly one element, matching the single row of generals.
     */
    private String[] generalsTypes = new String[1];

    /**
     * Runs on the main thread. It closes the progress dialog opened in getProductData before
     * touching views. A null parsed result on CREDIT_CARD_FIRST_DATA only closes the dialog.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case A.CREDIT_CARD_FIRST_DATA:
                    Tools.closeDialog();
                    CreditRzFirstData creditRzFirstData = (CreditRzFirstData) msg.obj;
                    if (creditRzFirstData != null) {
                        processData(creditRzFirstData);
                    }

                    break;
                case A.HANDLE_ERR:
                    Tools.closeDialog();
                    WSError err = (WSError) msg.obj;
                    // Error code 784 is passed to UIHelper.commErrProcess. Other codes go to
                    // Tools.showCommonErr first, and the raw message is shown as a toast only when
                    // that call returns false.
                    if (err.getErrCode() == 784) {
                        UIHelper.commErrProcess(UIRzIShuaResultIsProduct.this,
                                err);
                    } else {
                        if (!Tools.showCommonErr(
                                UIRzIShuaResultIsProduct.this, err)) {
                            Tools.showToastLong(
                                    UIRzIShuaResultIsProduct.this,
                                    err.getMessage());
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        ;
    };

    protected void processData(CreditRzFirstData creditRzFirstData) {
        // Only response code "00" updates the screen; any other code shows the server's msg in a
        // toast and leaves the views unchanged.
        if (TextUtils.equals("00", creditRzFirstData.code)) {
            // The card number is saved in AppContext before any view is touched, so it is stored
            // even if later fields are empty.
            AppContext.setRzCardNo(UIRzIShuaResultIsProduct.this, creditRzFirstData.cardNo);
            if (tv_product_name != null && !TextUtils.isEmpty(creditRzFirstData.expectProName)) {
                tv_product_name.setText(creditRzFirstData.expectProName);
            }

            // With successType "0" and a non-empty amount0, amount0 becomes the current limit and
            // both card rows are shown. With "1" and a non-empty amount1, amount1 is shown, the
            // magnetic row is hidden and the IC row is shown. An empty amount for the chosen type
            // skips the whole branch.
            if (TextUtils.equals(successType, "0") && !TextUtils.isEmpty(creditRzFirstData.amount0)) {
                if (tv_current_limit != null) {
                    tv_current_limit.setText(creditRzFirstData.amount0);
                }
                if (ll_ic_card != null) {
                    ll_ic_card.setVisibility(View.VISIBLE);
                }
                if (ll_magnetic_card != null) {
                    ll_magnetic_card.setVisibility(View.VISIBLE);
                }
            } else if (TextUtils.equals(successType, "1") && !TextUtils.isEmpty(creditRzFirstData.amount1)) {
                if (tv_current_limit != null) {
                    tv_current_limit.setText(creditRzFirstData.amount1);
                }
                if (ll_magnetic_card != null) {
                    ll_magnetic_card.setVisibility(View.GONE);
                }
                if (ll_ic_card != null) {
                    ll_ic_card.setVisibility(View.VISIBLE);
                }
            }

            if (tv_pro_name != null && !TextUtils.isEmpty(creditRzFirstData.expectProName)) {
                tv_pro_name.setText(creditRzFirstData.expectProName + "额度");
            }
            // The magnetic and IC amounts are filled whatever successType is; the visibility set
            // above decides whether they can be seen.
            if (tv_magnetic_card != null && !TextUtils.isEmpty(creditRzFirstData.amount1)) {
                tv_magnetic_card.setText(creditRzFirstData.amount1);
            }
            if (tv_ic_card != null && !TextUtils.isEmpty(creditRzFirstData.amount2)) {
                tv_ic_card.setText(creditRzFirstData.amount2);
            }

            if (creditRzFirstData.supportBank != null
                    && creditRzFirstData.supportBank.size() > 0) {

                // For example, a supportBank of three names gives a 1×3 table whose row 0 holds
                // those names in list order.
                int rowSize = 1;
                int columnSize = creditRzFirstData.supportBank.size();
                // Array.newInstance with two dimensions returns a String[rowSize][columnSize], so
                // the cast to String[][] holds.
                generals = (String[][]) Array.newInstance(String.class, new int[]{rowSize, columnSize});
                int i = 0;
                List<String> supportBank = creditRzFirstData.supportBank;
                for (String bank : supportBank) {
                    generals[0][i] = bank;
                    i++;
                }

                if (el_list != null) {
                    RzLimitAdapter myRzLimitAdapter = new RzLimitAdapter(this,
                            generalsTypes, generals);
                    el_list.setAdapter(myRzLimitAdapter);
                }
            } else {
                // A null or empty bank list only shows a toast; the list keeps any adapter it had
                // before.
                Tools.showToastLong(this, "获取支持银行数据失败");
            }

        } else {
            Tools.showToastLong(this, creditRzFirstData.msg);
        }
    }

}
