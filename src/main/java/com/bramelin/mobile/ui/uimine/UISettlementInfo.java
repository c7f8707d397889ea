/*
 * Shows a merchant's settlement terms for the account's product type and offers an entry for
 * raising the limit. Each onResume first fetches the user's rights through mModel. The settlement
 * info request is sent only after that reply succeeds and checkStatus and authenticStatus have
 * been stored, so updateView always sees the statuses from that round. updateView fills one or two
 * sections depending on whether the product type is MD, T1 or ZZTX. Tapping a raise entry runs a
 * POST on a plain thread that hands its parsed result or error to handler, which closes the
 * progress dialog and acts on the main thread.
 */
package com.bramelin.mobile.ui.uimine;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.ishua.T0ProgressData;
import com.bramelin.mobile.client.message.LefuTMsgParser;
import com.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.bramelin.mobile.model.CustomerAppModel;
import com.bramelin.mobile.model.MobileExtraserverModel;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.bramelin.okhttp.responseBean.JSONEntity;
import com.bramelin.okhttp.responseBean.MyRightsBean;
import com.bramelin.okhttp.responseBean.SettleAccountInfoBean;
import com.bramelin.okhttp.retrofit.SimpleObserver;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class UISettlementInfo extends Activity implements View.OnClickListener {

    ImageView leftBtn;
    TextView productTypeTV;
    TextView productOneTV;
    TextView settlementAmountOneTv;
    TextView singleSettlementAmountOneTV;
    TextView settlementTimeOneTV;
    TextView productTwoTV;
    TextView settlementAmountTwoTv;
    TextView singleSettlementAmountTwoTV;
    TextView settlementTimeTwoTV;
    TextView settlementOneFee;
    TextView settlementTwoFee;
    TextView oneTips;
    LinearLayout oneTitleLL;
    LinearLayout oneContentLL;
    /*提升额度1*/
    LinearLayout liftQuotaOneLL;
    TextView twoTips;
    LinearLayout twoTitleLL;
    LinearLayout twoContentLL;
    RelativeLayout headerRL;
    /**
     * Raise entry of the second section, used only for ZZTX; it shares the click path with
     * liftQuotaOneLL.
     */
    LinearLayout liftQuotaTwoLL;
    /**
     * Error row, shown by the settlement observer's onError and hidden again by its onNext.
     */
    LinearLayout netErrorLL;
    /**
     * Created when the activity is constructed, so it runs on that thread's looper;
     * getCreditData's worker thread posts here so toasts and navigation happen on the main thread.
     * Each message first closes the dialog that getCreditData opened.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Tools.closeDialog();
            switch (msg.what) {
                // HANDLE_ERR carries a WSError. If showCommonErr returns false, the error was not
                // handled, so its message is shown as a toast.
                case A.HANDLE_ERR:
                    WSError err = (WSError) msg.obj;
                    if (!Tools.showCommonErr(UISettlementInfo.this, err)) {
                        Tools.showToast(UISettlementInfo.this, err.getMessage());
                    }
                    break;
                // T0_PROGRESS_DATA_SUCCESS carries the progress data parsed on the background thread.
                case A.T0_PROGRESS_DATA_SUCCESS:
                    T0ProgressData t0ProgressData = (T0ProgressData) msg.obj;
                    processData(t0ProgressData);
                    break;
                default:
                    break;
            }
        }
    };
    private CustomerAppModel mModel;
    private MobileExtraserverModel mMesModel;
    /**
     * Event id passed to TCAgent when a raise entry is tapped.
     */
    private String talkingDataHomeEvenTId = "商户";
    /**
     * Event id passed to Tools.dataCount for both the back tap and the raise taps.
     */
    private String event_id = "settle_info_page";
    private MyRightsBean myRightsBean;
    /**
     * Set from the rights reply before the settlement request starts; updateView compares them
     * with fixed status codes, and they stay null if the rights reply fails.
     */
    private String checkStatus;
    private String authenticStatus;

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(this.getLocalClassName());
        MobclickAgent.onResume(this);
        // Runs on every resume, so returning from the raise flow refreshes both the statuses and
        // the settlement figures; the settlement request is chained from mGetMyRights.
        mModel.myRights(AppContext.getUserName(), mGetMyRights);//获取我的权益
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getLocalClassName());
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mine_settlement_info);
        // mModel must exist before onResume, which follows onCreate and uses it.
        mModel = new CustomerAppModel(this);
        // Views must be looked up before listeners are attached and before initData writes to
        // productTypeTV.
        initView();
        initListeners();
        initData();
    }

    /**
     * Sets the header label from the product type, and any other type leaves the layout's own
     * text. The settlement onNext calls it again to restore the label after onError replaced it
     * with an ellipsis.
     */
    private void initData() {
        if (AppContext.getProductType().trim().equals("MD")) {
            productTypeTV.setText("秒到");
        } else if (AppContext.getProductType().trim().equals("T1")) {
            productTypeTV.setText("T+1");
        } else if (AppContext.getProductType().trim().equals("ZZTX")) {
            productTypeTV.setText("自助提现 | T+1");
        }
    }

    private void initView() {
        leftBtn = (ImageView) findViewById(R.id.iv_header_left_btn);
        leftBtn.setVisibility(View.VISIBLE);
        leftBtn.setImageResource(R.drawable.icon_return_white);
        productTypeTV = (TextView) findViewById(R.id.product_type_tv);
        productOneTV = (TextView) findViewById(R.id.product_one_tv);
        productTwoTV = (TextView) findViewById(R.id.product_two_tv);

        settlementAmountOneTv = (TextView) findViewById(R.id.settlement_amount_one_tv);
        settlementAmountTwoTv = (TextView) findViewById(R.id.total_settlement_amount_two_tv);
        singleSettlementAmountOneTV = (TextView) findViewById(R.id.single_settlement_amount_one_tv);
        singleSettlementAmountTwoTV = (TextView) findViewById(R.id.single_settlement_amount_two_tv);

        settlementTimeOneTV = (TextView) findViewById(R.id.settlement_time_one_tv);
        settlementTimeTwoTV = (TextView) findViewById(R.id.settlement_time_two_tv);
        settlementOneFee = (TextView) findViewById(R.id.settlement_one_fee);
        settlementTwoFee = (TextView) findViewById(R.id.settlement_two_fee);
        oneTips = (TextView) findViewById(R.id.one_tips);
        oneContentLL = (LinearLayout) findViewById(R.id.one_content_ll);
        oneTitleLL = (LinearLayout) findViewById(R.id.one_title_ll);
        twoTips = (TextView) findViewById(R.id.two_tips);
        liftQuotaOneLL = (LinearLayout) findViewById(R.id.lift_quota_one_ll);
        twoTitleLL = (LinearLayout) findViewById(R.id.two_title_ll);
        twoContentLL = (LinearLayout) findViewById(R.id.two_content_ll);

        headerRL = (RelativeLayout) findViewById(R.id.rl_header_new);
        headerRL.setBackgroundColor(getResources().getColor(R.color.red));

        netErrorLL = (LinearLayout) findViewById(R.id.net_error_ll);
        liftQuotaTwoLL = (LinearLayout) findViewById(R.id.lift_quota_two_ll);
    }

    /**
     * Shows or hides every view of the second section; only the ZZTX branch shows it.
     */
    private void changeSecondPartState(boolean isVisible) {
        if (isVisible) {
            twoTitleLL.setVisibility(View.VISIBLE);
            twoTips.setVisibility(View.VISIBLE);
            twoContentLL.setVisibility(View.VISIBLE);
            settlementTimeTwoTV.setVisibility(View.VISIBLE);
            settlementTwoFee.setVisibility(View.VISIBLE);
        } else {
            twoTitleLL.setVisibility(View.GONE);
            twoTips.setVisibility(View.GONE);
            twoContentLL.setVisibility(View.GONE);
            settlementTimeTwoTV.setVisibility(View.GONE);
            settlementTwoFee.setVisibility(View.GONE);
        }
    }

    /**
     * Shows or hides every view of the first section. It is hidden for unknown product types and
     * on network errors, and restored by the settlement onNext.
     */
    private void changeOnePartState(boolean isVisible) {
        if (isVisible) {
            oneTitleLL.setVisibility(View.VISIBLE);
            oneTips.setVisibility(View.VISIBLE);
            oneContentLL.setVisibility(View.VISIBLE);
            settlementTimeOneTV.setVisibility(View.VISIBLE);
            settlementOneFee.setVisibility(View.VISIBLE);
        } else {
            oneTitleLL.setVisibility(View.GONE);
            oneTips.setVisibility(View.GONE);
            oneContentLL.setVisibility(View.GONE);
            settlementTimeOneTV.setVisibility(View.GONE);
            settlementOneFee.setVisibility(View.GONE);
        }
    }

    private void initListeners() {
        liftQuotaOneLL.setOnClickListener(this);
        liftQuotaTwoLL.setOnClickListener(this);
        leftBtn.setOnClickListener(this);
    }

    /**
     * Fills the sections from a successful reply, branching on the same product type as initData.
     * The settlement onNext makes part one visible before calling, and each branch then hides what
     * its type does not use.
     */
    public void updateView(SettleAccountInfoBean response) {
        A.e("ProductType--" + AppContext.getProductType());
        if (AppContext.getProductType().trim().equals("MD")) {
            changeSecondPartState(false);
            productOneTV.setText("秒到");
            oneTips.setText(getResources().getString(R.string.settlement_info_md_tips));
            settlementAmountOneTv.setText(getResources().getString(R.string.settlement_info_amount) + response.object.upperAmount + "元");
            double dd = Double.parseDouble(response.object.upperAmount);
            A.e("checkStatus---" + checkStatus + "--authenticStatus--" + authenticStatus + "--dd--" + dd);
            // The raise entry appears only when upperAmount is below 50000, checkStatus is
            // WAIT_CHECK or PASS, and authenticStatus is not IC_YES. For example, upperAmount
            // 20000 with PASS and a null authenticStatus shows it, while 50000, or IS_CHECK, hides
            // it.
            if (dd < 50000) {
                if ("IS_CHECK".equals(checkStatus) || "NO_PASS".equals(checkStatus)) {
                    liftQuotaOneLL.setVisibility(View.GONE);
                } else if ("WAIT_CHECK".equals(checkStatus) || "PASS".equals(checkStatus)) {
                    if (!"IC_YES".equals(authenticStatus)) {
                        A.e("不是IC_YES");
                        liftQuotaOneLL.setVisibility(View.VISIBLE);
                    } else {
                        liftQuotaOneLL.setVisibility(View.GONE);
                    }
                } else {
                    liftQuotaOneLL.setVisibility(View.GONE);
                }

            } else {
                liftQuotaOneLL.setVisibility(View.GONE);
            }
            singleSettlementAmountOneTV.setText(getResources().getString(R.string.settlement_info_single_amount) + response.object.singleLimit);
            settlementTimeOneTV.setText(getResources().getString(R.string.settlement_info_time) + response.object.productSettleTime);
            settlementOneFee.setText(getResources().getString(R.string.settlement_info_fee) + response.object.fee);
        } else if (AppContext.getProductType().trim().equals("T1")) {
            // T1 uses one section with the lower limit and the settle time; the single amount and
            // the raise entry are hidden.
            changeSecondPartState(false);
            settlementAmountOneTv.setText(getResources().getString(R.string.settlement_limit_amount) + response.object.lowerLimit);
            singleSettlementAmountOneTV.setVisibility(View.GONE);
            liftQuotaOneLL.setVisibility(View.GONE);
            productOneTV.setText("T+1");
            oneTips.setText(getResources().getString(R.string.settlement_info_t1_tips));
            settlementTimeOneTV.setText(getResources().getString(R.string.settlement_info_time) + response.object.settleTime);
        } else if (AppContext.getProductType().trim().equals("ZZTX")) {
            // ZZTX shows both sections. Part one is a T+1 section with the lower limit. Part two
            // is the self-service section with the upper amount, single limit, time, fee and its
            // own raise entry.
            changeSecondPartState(true);
            oneTips.setText(getResources().getString(R.string.settlement_info_t1_tips));
            twoTips.setText(getResources().getString(R.string.settlement_info_zztx_tips));
            singleSettlementAmountOneTV.setVisibility(View.GONE);
            settlementOneFee.setVisibility(View.GONE);
            liftQuotaOneLL.setVisibility(View.GONE);
            productOneTV.setText("T+1");
            settlementTimeOneTV.setText(getResources().getString(R.string.settlement_info_time) + response.object.settleTime);
            settlementAmountOneTv.setText(getResources().getString(R.string.settlement_limit_amount) + response.object.lowerLimit);
            productTwoTV.setText("自助提现");
            double dd = Double.parseDouble(response.object.upperAmount);
            A.e("checkStatus---" + checkStatus + "--authenticStatus--" + authenticStatus + "--dd--" + dd);
            // Same rule as in the MD branch, applied to the second section's entry.
            if (dd < 50000) {
                if ("IS_CHECK".equals(checkStatus) || "NO_PASS".equals(checkStatus)) {
                    liftQuotaTwoLL.setVisibility(View.GONE);
                } else if ("WAIT_CHECK".equals(checkStatus) || "PASS".equals(checkStatus)) {
                    if (!"IC_YES".equals(authenticStatus)) {
                        liftQuotaTwoLL.setVisibility(View.VISIBLE);
                    } else {
                        liftQuotaTwoLL.setVisibility(View.GONE);
                    }
                } else {
                    liftQuotaTwoLL.setVisibility(View.GONE);
                }
            } else {
                liftQuotaTwoLL.setVisibility(View.GONE);
            }
            settlementAmountTwoTv.setText(getResources().getString(R.string.settlement_info_amount) + response.object.upperAmount);
            singleSettlementAmountTwoTV.setText(getResources().getString(R.string.settlement_info_single_amount) + response.object.singleLimit);
            settlementTimeTwoTV.setText(getResources().getString(R.string.settlement_info_time) + response.object.productSettleTime);
            settlementTwoFee.setText(getResources().getString(R.string.settlement_info_fee) + response.object.fee);
        } else {
            // Unknown product type: both sections are hidden.
            changeOnePartState(false);
            changeSecondPartState(false);
        }
    }


    /**
     * Runs on the main thread with the parsed progress reply. Code 00 with a posType passes
     * posType and resultCode to Tools.T0SkipProcess. Code 00 with an empty posType means this user
     * cannot use the raise flow, and any other code shows the server message.
     */
    protected void processData(T0ProgressData t0ProgressData) {
        if (TextUtils.equals(t0ProgressData.code, "00")) {
            String posType = t0ProgressData.posType;
            if (TextUtils.isEmpty(posType)) {
                Tools.showToast(this, "本用户不支持认证提额");
            } else {
                String resultCode = t0ProgressData.resultCode;
                Tools.T0SkipProcess(this, posType, resultCode);
            }
        } else {
            Tools.showToast(this, t0ProgressData.msg);
        }
    }

    /**
     * Builds a new model on each call; the reply goes to settleAccountInfoBeanObserver, which
     * closes the dialog that mGetMyRights opened.
     */
    private void requestNetwork() {
        mMesModel = new MobileExtraserverModel();
        mMesModel.getSettleAccountInfo(AppContext.getProductType(), settleAccountInfoBeanObserver);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_header_left_btn:
                Tools.dataCount(this, event_id, "settleinfo", "返回");
                finish();
                break;
            case R.id.lift_quota_one_ll:
            case R.id.lift_quota_two_ll:
                Tools.dataCount(this, event_id, "settleinfo", "提升额度");
                TCAgent.onEvent(this, talkingDataHomeEvenTId, "信用卡认证提额");
                // Visitors are stopped with a notice; only other operator types go on to the
                // network call.
                if (checkIsBindCustomer())
                    getCreditData();
                break;
            default:
                break;
        }
    }

    private void getCreditData() {
        // Needs a customer number and a network connection before the dialog opens; if either is
        // missing, a toast is shown and no thread starts.
        if (checkParam()) {
            if (!Tools.isNetAvail(UISettlementInfo.this)) {
                Tools.showToast(this, getString(R.string.no_net_conn));
                return;
            }
            Tools.showDialog(this);
            // The POST runs off the main thread. Each outcome reaches handler as one message,
            // including an unexpected exception wrapped as FINAL_ERR, so the dialog opened above
            // is closed in each case.
            new Thread() {

                @Override
                public void run() {

                    try {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("customerNo", AppContext.getCustomerNo());
                        String rev = Caller.doPost1(params, null, "https://v.merchant.example/customerapp//getCurrentProcess");
                        T0ProgressData t0ProgressData = LefuTMsgParser.parseT0ProcessData(rev);
                        UIHelper.sendMsgToHandler(handler, A.T0_PROGRESS_DATA_SUCCESS, t0ProgressData);
                    } catch (WSError e) {
                        UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, e);
                    } catch (Exception e) {
                        A.e("final err,", e);
                        UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, new WSError(A.FINAL_ERR));
                    }
                }

            }.start();
        }
    }

    /**
     * Returns false, after a toast, when the customer number is null or empty.
     */
    private boolean checkParam() {
        boolean bFlag = true;
        if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
            Tools.showToast(this, getResources().getString(R.string.xinyong_card_rz_customer_no_empty));
            bFlag = false;
        }
        return bFlag;
    }

    /**
     * Returns false only for the VISITOR operator type.
     */
    private boolean checkIsBindCustomer() {
        boolean isB = "VISITOR".equals(AppContext.getOperatorType());
        if (isB) {
            Tools.showNotify(this, getString(R.string.unperfecttioninfo_hint1));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Settlement reply observer. On error it shows the error row, replaces the header label with
     * an ellipsis and hides both sections.
     */
    private SimpleObserver<SettleAccountInfoBean> settleAccountInfoBeanObserver = new SimpleObserver<SettleAccountInfoBean>() {
        @Override
        public void onError(Throwable e) {
            A.i("---------------------------- UISettlementInfo Observer  -->  onError " + e.toString());
            Tools.closeDialog();
            netErrorLL.setVisibility(View.VISIBLE);
            productTypeTV.setText("...");
            changeSecondPartState(false);
            changeOnePartState(false);
            Tools.showToast(UISettlementInfo.this, UISettlementInfo.this.getResources().getString(R.string.settlement_info_failed));
        }

        @Override
        public void onNext(SettleAccountInfoBean response) {
            A.i("----------------------------UISettlementInfo Observer  -->  onNext " + response.object);
            Tools.closeDialog();
            netErrorLL.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(response.returnCode) && response.returnCode.trim().equals("0000")) {
                // If part one is hidden, as after onError, the header label and part one are
                // restored before updateView fills them.
                if (oneTitleLL.getVisibility() != View.VISIBLE) {
                    initData();
                    changeOnePartState(true);
                }
                updateView(response);
            } else {
                // A code other than 0000 keeps the current views and only shows a toast.
                Tools.showToast(UISettlementInfo.this, UISettlementInfo.this.getResources().getString(R.string.settlement_info_failed));
            }
        }
    };
    /**
     * Rights reply observer; it is the only caller of requestNetwork.
     */
    private SimpleObserver<JSONEntity<MyRightsBean>> mGetMyRights = new SimpleObserver<JSONEntity<MyRightsBean>>() {


        @Override
        public void onNext(JSONEntity<MyRightsBean> response) {

            if (response != null && "0000".equals(response.getCode())) {

                myRightsBean = response.getObject();
                // Without a rights object nothing more is requested, so the settlement views keep
                // their current contents.
                if (myRightsBean == null)
                    return;
                checkStatus = myRightsBean.getCheckStatus();
                authenticStatus = myRightsBean.getAuthenticStatus();
                A.e("checkStatus---" + checkStatus + "--authenticStatus--" + authenticStatus);
                // The dialog opened here is closed by settleAccountInfoBeanObserver.
                Tools.showDialog(UISettlementInfo.this);
                requestNetwork();
            } else {
                Tools.showNotify(getApplicationContext(), response.getMsg());
            }
        }
    };

}
