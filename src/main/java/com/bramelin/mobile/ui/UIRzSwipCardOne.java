/*
 * Runs one step of credit-card verification, chosen by the "posType" extra read in initView. For
 * "BIG", a tip asks the user to swipe the verified card on their own POS within 7 days, and the
 * start button asks the server for the result. For "SMALL", a resource tip is shown and the button
 * opens ConsumeScreen. The server query runs on a background thread and posts its outcome to
 * mHandler on the UI thread. isRzing blocks a second query until that message is handled.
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
import android.widget.TextView;

import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.AppLogger;
import com.bramelin.mobile.AppManager;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.ishua.QueryIsSupportBean;
import com.bramelin.mobile.client.message.LefuTMsgParser;
import com.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.bramelin.mobile.ui.common.ConsumeScreen;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 信用卡认证,大pos融资,刷卡期
 *
 */
public class UIRzSwipCardOne extends Activity implements View.OnClickListener {


    /**
     * Message code for a parsed server result. A.HANDLE_ERR carries a WSError instead.
     */
    private static final int BIG_POS_RZ_RESULT = 0X122;//融资信息
    /**
     * True from the start of a query until mHandler handles its message, so repeated taps on the
     * start button send at most one request.
     */
    private boolean isRzing = false;
    /**
     * Decides both the tip text in initView and what the start button does in onClick.
     */
    private String posType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rz_swip_card_one);
        AppManager.getInstance().putAct(this);
        initView();

    }

    /**
     * 处理大pos融资结果
     *
     * @param queryBigPosResult
     */
    protected void processBigPosResult(final QueryIsSupportBean queryBigPosResult) {
        // Only code "00" moves on to the next step, passing "BIG" and the server's resultCode to
        // Tools.T0SkipProcess. Any other code shows the server's msg.
        if (TextUtils.equals(queryBigPosResult.code, "00")) {
            Tools.T0SkipProcess(UIRzSwipCardOne.this, "BIG", queryBigPosResult.resultCode);
        } else {
            Tools.showToastLong(UIRzSwipCardOne.this, queryBigPosResult.msg);
        }
    }

    /**
     * 初始化组件
     */
    private void initView() {
        ((TextView) findViewById(R.id.main_head_title)).setText(R.string.xinyong_card_title);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        findViewById(R.id.btn_start_swip).setOnClickListener(this);
        TextView tv_tip = (TextView) findViewById(R.id.tv_tip);
        // UIRziShuaNoLimit launches this screen with "SMALL". Any value other than "BIG" or
        // "SMALL" leaves tv_tip with its layout text and makes the start button do nothing.
        posType = getIntent().getStringExtra("posType");
        String show;
        if (TextUtils.equals(posType, "BIG")) {
            String head = "请在";
            String time = "<font color='#FF2A2A'>7天内</font>";
            String tail = "用认证的";
            String tip = "信用卡,在您自己的pos上刷一笔任意金额的交易,交易完成后点击下一步";
            String cardNo = AppContext.getRzCardNo();
            // The card number is the one UIRziShuaNoLimit.processData saved. If none was saved,
            // the sentence leaves out the card part. Otherwise the value from Tools.showLastFour
            // is put in red between "用认证的" and the rest of the tip.
            if (TextUtils.isEmpty(cardNo)) {
                show = head + time + tail + tip;
                tv_tip.setText(Html.fromHtml(show));
            } else {
                String card = Tools.showLastFour(cardNo);
                cardNo = "<font color='#FF2A2A'>" + "尾号为" + card + "</font>" + "的";
                show = head + time + tail + cardNo + tip;
                tv_tip.setText(Html.fromHtml(show));
            }
        } else if (TextUtils.equals(posType, "SMALL")) {
            tv_tip.setText(getResources().getString(R.string.xinyong_card_rz_next_step_content_ishua));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                finish();
                break;
            case R.id.btn_start_swip:

                // Only "BIG" asks the server here. "SMALL" opens the consume screen with
                // rzscreen=true, so that screen knows it was opened for verification.
                if (TextUtils.equals(posType, "BIG")) {
                    queryBigPosRzResult();
                } else if (TextUtils.equals(posType, "SMALL")) {
                    Intent consumeRzScreen = new Intent(UIRzSwipCardOne.this, ConsumeScreen.class);
                    consumeRzScreen.putExtra("rzscreen", true);
                    startActivity(consumeRzScreen);
                }

                break;

            default:
                break;
        }
    }

    /**
     * 查询pos融资结果
     */
    private void queryBigPosRzResult() {
        // No request is sent while one is in flight, or when checkParam finds no customer number
        // (checkParam shows its own toast).
        if (!isRzing && checkParam()) {
            if (!Tools.isNetAvail(UIRzSwipCardOne.this)) {
                Tools.showToastLong(UIRzSwipCardOne.this, getString(R.string.no_net_conn));
            } else {
                // Set before the thread starts and cleared only in mHandler, so the loading dialog
                // and the flag end together.
                isRzing = true;
                Tools.showDialog(UIRzSwipCardOne.this);
                new Thread() {
                    public void run() {
                        try {
                            Map<String, String> params = new HashMap<>();
                            params.put("customerNo", AppContext.getCustomerNo());
                            String rev = Caller.doPost1(params, null, "http://v.example/customerapp//validCreditBig");
                            // Every outcome goes through mHandler so the dialog and views are only
                            // touched on the UI thread. A WSError is passed on as it is. Any other
                            // exception is logged and wrapped as A.FINAL_ERR.
                            QueryIsSupportBean queryBigPosResult = LefuTMsgParser.parseT0IsSupport(rev);
                            UIHelper.sendMsgToHandler(mHandler, BIG_POS_RZ_RESULT, queryBigPosResult);
                        } catch (WSError e) {
                            UIHelper.sendMsgToHandler(mHandler, A.HANDLE_ERR, e);
                        } catch (Exception e) {
                            AppLogger.error("final err," , e);
                            UIHelper.sendMsgToHandler(mHandler, A.HANDLE_ERR, new WSError(A.FINAL_ERR));
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * The Handler is created in a field initializer while the activity is built on the main
     * thread, so handleMessage runs on the UI thread. Every message first closes the dialog and
     * clears isRzing.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Tools.closeDialog();
            isRzing = false;
            switch (msg.what) {
                case A.HANDLE_ERR:
                    WSError err = (WSError) msg.obj;
                    // Error code 784 goes only to UIHelper.commErrProcess. Other errors try
                    // Tools.showCommonErr first and fall back to a toast of the error message.
                    if (err.getErrCode() == 784) {
                        UIHelper.commErrProcess(UIRzSwipCardOne.this, err);
                        break;
                    }

                    if (!Tools.showCommonErr(UIRzSwipCardOne.this, err)) {
                        Tools.showToastLong(UIRzSwipCardOne.this, err.getMessage());
                    }
                    break;
                case BIG_POS_RZ_RESULT:
                    QueryIsSupportBean queryBigPosResult = (QueryIsSupportBean) msg.obj;
                    // A null parsed result is dropped without any message. The dialog has already
                    // been closed.
                    if (queryBigPosResult != null) {
                        processBigPosResult(queryBigPosResult);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Returns false after showing a toast when the customer number is empty. Otherwise returns
     * true.
     */
    private boolean checkParam() {
        boolean flag = true;
        if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
            flag = false;
            Tools.showToastLong(UIRzSwipCardOne.this, getResources().getString(R.string.xinyong_card_rz_customer_no_empty));
            return flag;
        }

        return flag;
    }
}
