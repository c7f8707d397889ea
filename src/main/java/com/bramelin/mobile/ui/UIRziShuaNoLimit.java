/*
 * Shows the user's credit-card verification details and the list of supported banks, then leads on
 * to the swipe step. onCreate finds the views and then calls initData. initData loads base info
 * for the customer on AppContext.mPool and posts the parsed CreditRzFirstData to mHandler. On the
 * UI thread, the handler stores that data and processData fills the name, product, limits and bank
 * list, or closes the screen if the server code is not "00". The start button only opens
 * UIRzSwipCardOne in "SMALL" mode once this data has arrived.
 */
package com.bramelin.mobile.ui;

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

import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.AppLogger;
import com.bramelin.mobile.AppManager;
import com.bramelin.mobile.R;
import com.bramelin.mobile.adptr.RzLimitAdapter;
import com.bramelin.mobile.client.bean.ishua.CreditRzFirstData;
import com.bramelin.mobile.client.message.LefuTMsgParser;
import com.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.bramelin.mobile.model.CustomerAppModel;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.bramelin.okhttp.responseBean.JSONEntity;
import com.bramelin.okhttp.retrofit.SimpleObserver;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 不限量Tab页第一个页面
 *
 */
public class UIRziShuaNoLimit extends Activity implements View.OnClickListener {

    private TextView tv_xinyong_card_p6;
    private TextView tv_pro_name;
    private TextView tv_magnetic_card;
    private TextView tv_ic_card;
    /**
     * Guards initData against starting a second load. It is cleared on the worker thread just
     * before the result is posted.
     */
    private boolean isRzing;
    private TextView mBtnAuth;
    private ExpandableListView el_list;

    /**
     * Group title for the expandable list. It holds one element because every supported bank goes
     * under a single group.
     */
    private String[] generalsTypes = new String[1];
    /**
     * Stays null until the handler receives a parsed response. The start button checks it before
     * moving on.
     */
    private CreditRzFirstData creditRzFirstData;
    private CustomerAppModel mCustomerAppModel;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rz_limit_no);
        mCustomerAppModel = new CustomerAppModel(this);
        AppManager.getInstance().putAct(this);
        // initView has to run first, because processData writes into the views it finds and reads
        // generalsTypes[0], which it fills.
        initView();
        initData();

    }

    private void initView() {
        generalsTypes[0] = getResources().getString(R.string.xinyong_card_rz_support_bank);
        TextView tv_title = (TextView) findViewById(R.id.main_head_title);
        tv_title.setText(R.string.xinyong_card_title);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        //信用卡认证
        mBtnAuth = (TextView) findViewById(R.id.btn_start_rz);
        mBtnAuth.setOnClickListener(this);
        mBtnAuth.setEnabled(true);
        tv_xinyong_card_p6 = (TextView) findViewById(R.id.tv_xinyong_card_p6);
        tv_pro_name = (TextView) findViewById(R.id.tv_pro_name);
        findViewById(R.id.ll_big_info).setVisibility(View.GONE);
        findViewById(R.id.div).setVisibility(View.GONE);
        tv_magnetic_card = (TextView) findViewById(R.id.tv_magnetic_card);
        tv_ic_card = (TextView) findViewById(R.id.tv_ic_card);
        el_list = (ExpandableListView) findViewById(R.id.el_list);
        // Passing null removes the default expand/collapse arrow from the group rows.
        el_list.setGroupIndicator(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Closes the dialog when the stream completes. A "00" response with edition "REGISTER" greys
     * out and disables the auth button and shows the grow_notice_error text. Any other "00"
     * response enables it. A non-"00" response shows returnMsg. An error shows t0_int_error
     * followed by the exception message.
     */
    private SimpleObserver<JSONEntity<Map<String, String>>> mPowerLevelObserver = new SimpleObserver<JSONEntity<Map<String, String>>>() {
        @Override
        public void onCompleted() {
            Tools.closeDialog();
        }

        @Override
        public void onError(Throwable e) {
            Tools.showNotify(UIRziShuaNoLimit.this, getString(R.string.t0_int_error) + e.getMessage());
        }

        @Override
        public void onNext(JSONEntity<Map<String, String>> result) {
            if ("00".equals(result.getReturnCode())) {
                Map<String, String> object = result.getObject();
                if (object != null && "REGISTER".equals(object.get("edition"))) {
                    mBtnAuth.setBackgroundColor(getResources().getColor(R.color.background));
                    mBtnAuth.setTextColor(getResources().getColor(R.color._666666));
                    mBtnAuth.setText(R.string.grow_notice_error);
                    mBtnAuth.setEnabled(false);
                } else {
                    mBtnAuth.setEnabled(true);
                }
            } else {
                Tools.showNotify(UIRziShuaNoLimit.this, result.getReturnMsg());
            }
        }

    };

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.main_head_back:
                finish();
                break;
            case R.id.btn_start_rz:
                // Tapping before base info has loaded, or after the load failed, only shows a
                // toast. Otherwise the swipe step opens in "SMALL" mode, which shows the ishua tip
                // and routes to the consume screen.
                if (null != creditRzFirstData) {
                    intent = new Intent(UIRziShuaNoLimit.this, UIRzSwipCardOne.class);
                    intent.putExtra("posType", "SMALL");
                    startActivity(intent);
                } else {
                    Tools.showToastLong(UIRziShuaNoLimit.this, "数据异常，请稍后再试");
                }
                break;

            default:
                break;
        }
    }

    private void initData() {
        // Checks run in order: customer number present, network available, no load already
        // running. Each failure stops the load, and the first two show a toast.
        if (checkParam()) {
            if (!Tools.isNetAvail(UIRziShuaNoLimit.this)) {
                Tools.showToastLong(UIRziShuaNoLimit.this, getString(R.string.no_net_conn));
            } else {
                if (!isRzing) {
                    isRzing = true;
                    Tools.showDialog(UIRziShuaNoLimit.this);
                    // Runs on the shared pool in AppContext. Every path, success or failure,
                    // clears isRzing before posting to mHandler.
                    AppContext.mPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Map<String, String> params = new HashMap<>();
                                params.put("customerNo", AppContext.getCustomerNo());
                                String rev = Caller.doPost1(params, null, "https://v.example/customerapp//getBaseInfo");
                                CreditRzFirstData creditRzFirstData = LefuTMsgParser.parseCreditRzFirstData(rev);
                                isRzing = false;
                                UIHelper.sendMsgToHandler(mHandler, A.CREDIT_CARD_FIRST_DATA, creditRzFirstData);
                            } catch (WSError e) {
                                isRzing = false;
                                UIHelper.sendMsgToHandler(mHandler, A.HANDLE_ERR, e);
                            } catch (Exception e) {
                                isRzing = false;
                                AppLogger.error("final err," , e);
                                UIHelper.sendMsgToHandler(mHandler, A.HANDLE_ERR, new WSError(A.FINAL_ERR));
                            }
                        }
                    });
                }
            }
        }
    }

    private boolean checkParam() {
        boolean flag = true;
        if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
            flag = false;
            Tools.showToastLong(UIRziShuaNoLimit.this, getResources().getString(R.string.xinyong_card_rz_customer_no_empty));
            return flag;
        }

        return flag;
    }

    /**
     * Both handled message types close the dialog first. Errors use the same 784, showCommonErr
     * and toast path as the swipe screen.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case A.HANDLE_ERR:
                    Tools.closeDialog();
                    WSError err = (WSError) msg.obj;
                    if (err.getErrCode() == 784) {
                        UIHelper.commErrProcess(UIRziShuaNoLimit.this, err);
                        break;
                    }

                    if (!Tools.showCommonErr(UIRziShuaNoLimit.this, err)) {
                        Tools.showToastLong(UIRziShuaNoLimit.this, err.getMessage());
                    }
                    break;
                case A.CREDIT_CARD_FIRST_DATA:
                    Tools.closeDialog();
                    // Stored even when the server code is not "00". processData then shows the msg
                    // and finishes the activity.
                    creditRzFirstData = (CreditRzFirstData) msg.obj;
                    if (creditRzFirstData != null) {
                        processData(creditRzFirstData);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    protected void processData(CreditRzFirstData creditRzFirstData) {
        // Only code "00" fills the screen. Any other code shows creditRzFirstData.msg and closes
        // this activity.
        if (TextUtils.equals("00", creditRzFirstData.code)) {
            //1.保存卡号
            AppContext.setRzCardNo(UIRziShuaNoLimit.this, creditRzFirstData.cardNo);//保存卡号
            //2.处理客户姓名
            if (tv_xinyong_card_p6 != null && !TextUtils.isEmpty(creditRzFirstData.customerName)) {
                String p6_default = getResources().getString(R.string.xinyong_card_p6);
                String p62 = getResources().getString(R.string.xinyong_card_p62);
                // The customer name is put in red between the two p6 string resources. The click
                // listener set again here is the same one already set in initView.
                String p6 = p6_default + "<font color=#ff2a2a>" + creditRzFirstData.customerName + "</font>" + p62;
                mBtnAuth.setOnClickListener(UIRziShuaNoLimit.this);
                tv_xinyong_card_p6.setText(Html.fromHtml(p6));
            }

            //3.设置产品名称
            if (tv_pro_name != null && !TextUtils.isEmpty(creditRzFirstData.expectProName)) {
                tv_pro_name.setText(creditRzFirstData.expectProName);
            }
            //4.设置磁条卡额度
            if (tv_magnetic_card != null && !TextUtils.isEmpty(creditRzFirstData.amount1)) {
                tv_magnetic_card.setText(creditRzFirstData.amount1);
            }
            //5.设置IC卡额度
            if (tv_ic_card != null && !TextUtils.isEmpty(creditRzFirstData.amount2)) {
                tv_ic_card.setText(creditRzFirstData.amount2);
            }
            //6.处理银行信息
            if (creditRzFirstData.supportBank != null && creditRzFirstData.supportBank.size() > 0) {
                // Builds one group row with one child per bank. For example, supportBank
                // ["A","B","C"] gives generals[0] = {"A","B","C"}, listed under generalsTypes[0].
                String[][] generals = new String[1][creditRzFirstData.supportBank.size()];
                List<String> bankLists = creditRzFirstData.supportBank;
                int j = generals[0].length;
                for (int i = 0; i < j; i++) {
                    generals[0][i] = bankLists.get(i);
                }

                if (el_list != null) {
                    RzLimitAdapter myRzLimitAdapter = new RzLimitAdapter(UIRziShuaNoLimit.this, generalsTypes, generals);
                    el_list.setAdapter(myRzLimitAdapter);
                }
            } else {
                Tools.showToastLong(UIRziShuaNoLimit.this, "获取支持银行数据失败");
            }
        } else {
            Tools.showToastLong(UIRziShuaNoLimit.this, creditRzFirstData.msg);
            finish();
        }
    }
}
