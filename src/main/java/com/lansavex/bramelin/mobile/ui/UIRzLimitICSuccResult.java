/*
 * Result screen for a successful IC card credit verification. It calls AppManager.closeT0, then
 * fetches the customer's base info and shows the product name and raised limit. getBaseInfo checks
 * the customer number, the network and a busy flag before posting a request on a worker thread.
 * mHandler then receives either message 1109 with the parsed CreditRzFirstData or MeA.HANDLE_ERR
 * with a WSError. processData fills the views only when the response code is "00".
 */
package com.lansavex.bramelin.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.AppManager;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.client.bean.ishua.CreditRzFirstData;
import com.lansavex.bramelin.mobile.client.message.LefuTMsgParser;
import com.lansavex.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 信用卡认证ic卡成功结果页面
 */
public class UIRzLimitICSuccResult extends Activity implements View.OnClickListener {
    private TextView tv_pro_name;
    private TextView tv_pro_limit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_rz_limit_result);
        AppManager.getInstance().closeT0();
        initView();
        getBaseInfo();
    }

    /**
     * 初始化界面
     */
    private void initView() {
        ((TextView) findViewById(R.id.main_head_title)).setText(R.string.xinyong_card_title);
        // 专属产品名称
        tv_pro_name = (TextView) findViewById(R.id.tv_pro_name);
        // 提额额度
        tv_pro_limit = (TextView) findViewById(R.id.tv_pro_limit);
        // 返回
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                finish();
                break;
            default:
                break;
        }

    }

    /**
     * Prevents overlapping loads. It is set before the request and cleared only in the two error
     * paths, so it stays true after a successful load.
     */
    private boolean isRzing = false;


    /**
     * 获得提额成功之后的具体信息
     */
    private void getBaseInfo() {
        // Checks run in order: customer number, network, busy flag. Each failure returns before
        // any request, and the network and busy checks show a toast.
        if (!checkParam()) {
            return;
        }

        if (!MeTools.isNetAvail(this)) {
            MeTools.showToastLong(this, getString(R.string.no_net_conn));
            return;
        }

        if (isRzing) {
            MeTools.showToast(this, "正在处理上一次请求");
            return;
        }
        isRzing = true;
        MeTools.showDialog(UIRzLimitICSuccResult.this);

        new Thread() {
            public void run() {
                try {

                    Map<String, String> params = new HashMap<String, String>();

                    params.put("customerNo", AppContext.getCustomerNo());

                    // Only the customer number is posted, and LefuTMsgParser turns the raw reply
                    // into CreditRzFirstData.
                    String rev = Caller.doPost1(params, null, "https://api.example/customerapp//getBaseInfo");
                    CreditRzFirstData creditRzFirstData = LefuTMsgParser.parseCreditRzFirstData(rev);

                    // 1109 is the success code that mHandler matches.
                    UIHelper.sendMsgToHandler(mHandler, 1109, creditRzFirstData);
                } catch (WSError e) {
                    // A WSError from the call is passed on unchanged. Any other exception is
                    // logged and replaced by a WSError carrying MeA.FINAL_ERR, so HANDLE_ERR
                    // always carries a WSError.
                    isRzing = false;
                    UIHelper.sendMsgToHandler(mHandler, MeA.HANDLE_ERR, e);
                } catch (Exception ee) {
                    isRzing = false;
                    MeA.e("final err,", ee);
                    UIHelper.sendMsgToHandler(mHandler, MeA.HANDLE_ERR, new WSError(MeA.FINAL_ERR));
                }
            }
        }.start();
    }


    /**
     * 校验参数
     */
    private boolean checkParam() {
        if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
            MeTools.showToastLong(this, getResources().getString(R.string.xinyong_card_rz_customer_no_empty));
            return false;
        }
        return true;
    }

    /**
     * 处理得到的数据
     */
    protected void processData(CreditRzFirstData creditRzFirstData) {
        // For code "00", expectProName and amount2 are written, and null values are skipped so the
        // layout text stays. Any other code shows the server msg as a toast.
        if (TextUtils.equals("00", creditRzFirstData.code)) {
            // 将获得的信息写到用户界面
            if (tv_pro_name != null && creditRzFirstData.expectProName != null) {
                tv_pro_name.setText(creditRzFirstData.expectProName);
            }
            if (tv_pro_limit != null && creditRzFirstData.amount2 != null) {
                tv_pro_limit.setText(creditRzFirstData.amount2);
            }
        } else {
            MeTools.showToastLong(this, creditRzFirstData.msg);
        }
    }

    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                //处理错误信息
                case MeA.HANDLE_ERR:
                    MeTools.closeDialog();
                    // Error code 784 goes to UIHelper.commErrProcess. Other errors go to
                    // MeTools.showCommonErr, and only when it returns false is the error message
                    // shown as a toast.
                    WSError err = (WSError) msg.obj;
                    //未登录状态交给公共错误处理
                    if (err.getErrCode() == 784) {
                        UIHelper.commErrProcess(UIRzLimitICSuccResult.this, err);
                    } else {
                        // 处理错误信息
                        if (!MeTools.showCommonErr(UIRzLimitICSuccResult.this, err)) {
                            //如果没有公共处理，需要显示错误信息
                            MeTools.showToastLong(UIRzLimitICSuccResult.this, err.getMessage());
                        }
                    }
                break;
                case 1109:
                    MeTools.closeDialog();
                    CreditRzFirstData creditRzFirstData = (CreditRzFirstData) msg.obj;
                    // A null payload is ignored once the dialog is closed.
                    if (creditRzFirstData != null) {
                        processData(creditRzFirstData);
                    }
                break;
                default:
            }

        }
    };
}
