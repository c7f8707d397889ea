/*
 * Shows a merchant's credit limit after card verification and the banks that support it. onCreate
 * binds the views, reads the "tip" and "successType" extras, then calls getProductData, which
 * posts the customer number on a worker thread and parses the reply. The worker thread sends
 * either the parsed data or a WSError to mHandler. The handler closes the progress dialog and, on
 * success, calls processData to fill in the labels, show or hide the two card rows and load the
 * bank list. The isRzing flag lets only one request run at a time. The continue button opens the
 * swipe-card screen.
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

public class UIRzIShuaResultIsProduct extends Activity implements View.OnClickListener {

    private TextView tv_product_name;
    private LinearLayout ll_magnetic_card;
    private LinearLayout ll_ic_card;
    private TextView tv_pro_name, tv_current_limit, tv_magnetic_card, tv_ic_card;
    /**
     * Filled in processData as a single row, so generals[0] holds every bank name as the children
     * of the one group.
     */
    private String[][] generals;                // 一个二维数组,当作是二级列表的dataSource
    /**
     * Length 1, to match the single row of generals; initView fills slot 0 from a string resource
     * before any adapter is built.
     */
    private String[] generalsTypes = new String[1];
    private ExpandableListView el_list;

    /**
     * Set just before the worker thread starts and cleared in each of its exit paths, so a second
     * call to getProductData while a request is running only shows a toast.
     */
    private boolean isRzing = false;
    /**
     * Taken from the launching intent; any value other than "0" or "1", including null, leaves the
     * current-limit text and the card-row visibility as the layout defines them.
     */
    private String successType;// 0: 成功，刷卡和插卡基本都可以   1:成功，刷卡不可以,插卡可以

    /**
     * Created on the UI thread, so it runs on the main looper; the worker thread posts HANDLE_ERR for
     * errors and 1109 for parsed data, and each case closes the progress dialog.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MeA.HANDLE_ERR:
                    MeTools.closeDialog();
                    WSError err = (WSError) msg.obj;
                    // Error code 784 goes to UIHelper.commErrProcess alone; the toast fallback
                    // below is skipped for it.
                    if (err.getErrCode() == 784) {
                        UIHelper.commErrProcess(UIRzIShuaResultIsProduct.this, err);
                        break;
                    }

                    // The long toast with the raw message is shown only when showCommonErr returns
                    // false.
                    if (!MeTools.showCommonErr(UIRzIShuaResultIsProduct.this, err)) {
                        MeTools.showToastLong(UIRzIShuaResultIsProduct.this, err.getMessage());
                    }
                    break;

                case 1109:
                    MeTools.closeDialog();
                    CreditRzFirstData creditRzFirstData = (CreditRzFirstData) msg.obj;
                    // A null parse result still closes the dialog but changes nothing on screen.
                    if (creditRzFirstData != null) {
                        processData(creditRzFirstData);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_rz_limit_success_no_product);
        AppManager.getInstance().closeT0();

        initView();
        // Must run after initView, because processData writes into the view fields and reads
        // successType, which initView sets.
        getProductData();
    }

    private void initView() {

        TextView tv_head_title = (TextView) findViewById(R.id.main_head_title);
        tv_head_title.setText(R.string.xinyong_card_title);

        TextView tv_tip = (TextView) findViewById(R.id.tv_tip);

        // 可开通的产品名称
        tv_product_name = (TextView) findViewById(R.id.tv_product_name);
        // 当前的产品名称
        tv_pro_name = (TextView) findViewById(R.id.tv_pro_name);


        // 当前的额度
        tv_current_limit = (TextView) findViewById(R.id.tv_current_limit);

        // 刷卡额度
        tv_magnetic_card = (TextView) findViewById(R.id.tv_magnetic_card);
        ll_magnetic_card = (LinearLayout) findViewById(R.id.ll_magnetic_card);

        // 插卡额度
        tv_ic_card = (TextView) findViewById(R.id.tv_ic_card);
        ll_ic_card = (LinearLayout) findViewById(R.id.ll_ic_card);

        // 支持银行
        generalsTypes[0] = getResources().getString(R.string.xinyong_card_rz_support_bank);
        el_list = (ExpandableListView) findViewById(R.id.el_list);
        el_list.setGroupIndicator(null);// 设置属性android:groupIndicator="@null"效果是一样的

        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        findViewById(R.id.btn_jxsk).setOnClickListener(this);

        Intent intent = getIntent();

        // The layout's own tip text stays unless the extra is non-empty.
        String tip = intent.getStringExtra("tip");
        if (!TextUtils.isEmpty(tip)) {
            tv_tip.setText(tip);
        }
        successType = intent.getStringExtra("successType");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                finish();
                break;

            case R.id.btn_jxsk:
                // The current activity is not finished, so going back from the swipe flow returns
                // here.
                Intent i = new Intent(this, UIRzSwipCardOne.class);
                i.putExtra("posType", "SMALL");
                startActivity(i);
                break;
            default:
                break;
        }
    }

    private void getProductData() {
        // When the customer number is empty, checkParam shows its own toast and no dialog or
        // thread is started.
        if (checkParam()) {
            if (!MeTools.isNetAvail(this)) {
                MeTools.showToastLong(this, getString(R.string.no_net_conn));
            } else if (!isRzing) {
                isRzing = true;
                // Each worker outcome reaches a handler case that calls closeDialog, so this
                // dialog is always dismissed.
                MeTools.showDialog(this);

                new Thread() {
                    @Override
                    public void run() {
                        try {
                            Map<String, String> nvps = new HashMap<String, String>();
                            nvps.put("customerNo", AppContext.getCustomerNo());

                            String result = Caller.doPost1(nvps, null, "https://pay.example/customerapp//getBaseInfo");

                            // The parser may return null; the handler then skips processData.
                            CreditRzFirstData creditRzFirstData = LefuTMsgParser.parseCreditRzFirstData(result);

                            // Cleared before the message is posted, so a new request may start
                            // even before the handler has run.
                            isRzing = false;
                            UIHelper.sendMsgToHandler(mHandler, 1109, creditRzFirstData);
                        } catch (WSError e) {
                            isRzing = false;
                            UIHelper.sendMsgToHandler(mHandler, MeA.HANDLE_ERR, e);
                        } catch (Exception e) {
                            isRzing = false;
                            MeA.e("final err,", e);
                            // Any non-WSError failure is logged and reported as WSError(FINAL_ERR), so
                            // the handler always receives a WSError for case HANDLE_ERR.
                            UIHelper.sendMsgToHandler(mHandler, MeA.HANDLE_ERR, new WSError(MeA.FINAL_ERR));
                        }
                    }
                }.start();
            } else {
                MeTools.showToast(this, "正在处理上一次请求");
            }
        }
    }

    /**
     * Returns false, after showing a toast, when AppContext has no customer number; there are no
     * other checks.
     */
    private boolean checkParam() {
        boolean isOkay = true;
        if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
            MeTools.showToastLong(this, getResources().getString(R.string.xinyong_card_rz_customer_no_empty));
            isOkay = false;
        }
        return isOkay;
    }

    /**
     * 初始化信息
     *
     * @param creditRzFirstData
     */
    protected void processData(CreditRzFirstData creditRzFirstData) {

        // Only code "00" counts as success; for any other code the server's msg is shown as a
        // toast.
        if (TextUtils.equals("00", creditRzFirstData.code)) {
            if (tv_product_name != null && !TextUtils.isEmpty(creditRzFirstData.expectProName)) {
                tv_product_name.setText(creditRzFirstData.expectProName);
            }

            // For example, successType "0" with amount0 "5000" sets the current limit to 5000 and
            // shows both card rows. If the chosen amount is empty, neither branch runs.
            if (TextUtils.equals(successType, "0") && !TextUtils.isEmpty(creditRzFirstData.amount0)) {
				/*插卡刷卡同时设置*/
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
				/*插卡单独设置*/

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

            // Both row texts are set from amount1 and amount2 whatever successType is, so with
            // type "1" the value of amount1 also sits in the hidden magnetic row.
            if (tv_magnetic_card != null && !TextUtils.isEmpty(creditRzFirstData.amount1)) {
                tv_magnetic_card.setText(creditRzFirstData.amount1);
            }
            if (tv_ic_card != null && !TextUtils.isEmpty(creditRzFirstData.amount2)) {
                tv_ic_card.setText(creditRzFirstData.amount2);
            }

            if (creditRzFirstData.supportBank != null && creditRzFirstData.supportBank.size() > 0) {
                List<String> supportBank = creditRzFirstData.supportBank;

                int groupNum = supportBank.size();

                // For example, three banks give a 1×3 array: one group "supported banks" with
                // three child names.
                generals = new String[1][groupNum];

                for (int i = 0; i < groupNum; i++) {//设置要显示的文字

                    generals[0][i] = supportBank.get(i);

                }
                if (el_list != null) {
                    // The group titles and the child array are passed together; their first
                    // dimensions both have size 1.
                    RzLimitAdapter myRzLimitAdapter = new RzLimitAdapter(this, generalsTypes, generals);
                    el_list.setAdapter(myRzLimitAdapter);
                }
            } else {
                // A null or empty bank list leaves any adapter already set on el_list in place and
                // only shows the toast.
                MeTools.showToastLong(this, "获取支持银行数据失败");
            }
        } else {
            MeTools.showToastLong(this, creditRzFirstData.msg);
        }

    }

}
