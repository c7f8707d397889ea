/*
 * Main quick-charge screen. It fetches the account balance on create, on pull-to-refresh and on
 * resume while AppContext.KCisNeedLoad is set, and routes to top-up, balance, phone recharge and
 * flow recharge screens. loadata posts the customer number on a background thread. The result
 * returns through handler on the main thread, which always closes the dialog, clears isSending and
 * stops the refresh spinner. Phone recharge only opens once a balance has been loaded.
 */
package com.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dornenex.mobile.flowrecharge.RechargeFlowActivity;
import com.bramelin.mobile.A;
import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.AppManager;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.response.ResponseKcBean;
import com.bramelin.mobile.client.message.LefuTMsgParser;
import com.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;

import java.util.HashMap;
import java.util.Map;

/*
 * 快充主界面
 */
public class UIKcMain extends Activity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * What the loading thread reports to handler: a parsed response or a failure.
     */
    private static final int LOAD_SUCCESS = 0x2300;
    private static final int LOAD_FAIL = 0x2301;

    private SwipeRefreshLayout mSwipeLayout;

    private TextView money;


    /**
     * Balance text from the server, which may contain commas. It stays null until the first load
     * with resultCode "0".
     */
    private String balance;


    /**
     * Set before the worker thread starts and cleared only in handler, so overlapping loads are
     * skipped while one is running.
     */
    private boolean isSending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.getInstance().putActivity(this);
        setContentView(R.layout.kc_main);
        initViews();
        loadata();
    }

    private void initViews() {
        ((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.kc_title));
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);

        money = (TextView) findViewById(R.id.kc_main_money);

        findViewById(R.id.kc_main_xy).setOnClickListener(this);

        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.kc_main_sw);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorScheme(R.color.gray_bg,
                R.color.white,
                R.color.gray_bg,
                R.color.white);


        findViewById(R.id.kc_main_zh_set).setOnClickListener(this);
        findViewById(R.id.kc_main_yezc).setOnClickListener(this);
        findViewById(R.id.kc_main_sjcz).setOnClickListener(this);
        findViewById(R.id.kc_main_qbcz).setOnClickListener(this);
        findViewById(R.id.kc_main_more).setOnClickListener(this);
    }

    private void loadata() {
        if (!Tools.isNetAvail(this)) {
            Tools.showToast(this, getString(R.string.network_not_connected));
            mSwipeLayout.setRefreshing(false);
        } else {
            Tools.showDialog(UIKcMain.this);
            if (!isSending) {
                isSending = true;
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("customerNo", AppContext.getCustomerNo());
                            // Any network or parse exception is turned into LOAD_FAIL, so the
                            // spinner and dialog are still cleared.
                            String rev = Caller.doPost1(params, AppContext.getLtLoginKey(), "https://pay.example/customerapp/vas/getbalancebycustomerno");
                            ResponseKcBean result = LefuTMsgParser.parseResponseKcBean(rev);
                            UIHelper.sendMsgToHandler(handler, LOAD_SUCCESS, result);
                        } catch (Exception e) {
                            UIHelper.sendMsgToHandler(handler, LOAD_FAIL);
                        }
                    }

                }.start();
            }
        }
    }

    @Override
    protected void onResume() {
        // onCreate has already started a load. If the flag is set here, this second call is
        // skipped by isSending while that first request is still running.
        if (AppContext.KCisNeedLoad)
            loadata();
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.kc_main_xy: {

                Intent intent2 = new Intent(UIKcMain.this, UIKcXy.class);
                intent2.putExtra("flag", "xy_show");
                startActivity(intent2);

            }
            break;
            case R.id.kc_main_zh_set: {
                Intent intent = new Intent(UIKcMain.this, UIKcAccount.class);
                startActivity(intent);
            }
            break;
            case R.id.kc_main_yezc: {
                Intent intent = new Intent(UIKcMain.this, UIKCyezc.class);
                startActivity(intent);
            }
            break;
            case R.id.kc_main_sjcz: {
                if (!TextUtils.isEmpty(balance)) {
                    // Commas are removed before parsing, so "1,234.50" reaches UIKcRechargePhone
                    // as the double 1234.5.
                    String st = balance.replace(",", "");
                    double money = Double.parseDouble(st);
                    Intent intent = new Intent(UIKcMain.this, UIKcRechargePhone.class);
                    intent.putExtra("balance", money);
                    startActivity(intent);
                } else {
                    Tools.showToast(this, getString(R.string.kc_err1));
                }

            }
            break;

            case R.id.kc_main_qbcz: {
                Intent intent = new Intent(UIKcMain.this, RechargeFlowActivity.class);
                startActivity(intent);
            }
            break;
            case R.id.kc_main_more: {
                Tools.showToast(this, getString(R.string.kc_main_jqqd));
            }
            break;
            case R.id.main_head_back: {
                finish();
            }
            break;
        }

    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Tools.closeDialog();
            isSending = false;
            mSwipeLayout.setRefreshing(false);
            switch (msg.what) {
                case LOAD_SUCCESS: {
                    ResponseKcBean result = (ResponseKcBean) msg.obj;
                    // "0" stores and shows the balance and clears KCisNeedLoad, so later resumes
                    // stop reloading. "1" shows the server's message, and any other code shows a
                    // generic failure ending in "E0".
                    if ("0".equals(result.resultCode)) {
                        AppContext.KCisNeedLoad = false;
                        balance = result.resultValue;
                        LefuLogger.i("balance--快充余额---" + balance);
                        money.setText(balance);
                    } else if ("1".equals(result.resultCode)) {
                        Tools.showToast(UIKcMain.this, result.resultMsg);
                    } else {
                        Tools.showToast(UIKcMain.this, getString(R.string.hqb_getmsg_failed) + "E" + 0);
                    }
                }
                break;
                case LOAD_FAIL:
                    Tools.showToast(UIKcMain.this, getString(R.string.kc_err1));
                    break;
                case A.HANDLE_ERR:
                    WSError err = (WSError) msg.obj;
                    // Error code 1104 goes to UIHelper.commErrProcess. Other errors use
                    // Tools.showCommonErr and fall back to the error's own message when it returns
                    // false.
                    if (err.getErrCode() == 1104) {
                        UIHelper.commErrProcess(UIKcMain.this, err);
                    } else {
                        if (!Tools.showCommonErr(UIKcMain.this, err)) {
                            Tools.showToast(UIKcMain.this, err.getMessage());
                        }
                    }
                    break;
            }
        }
    };

    @Override
    public void onRefresh() {
        // A pull to refresh only reloads when no other request is in flight, since loadata checks
        // isSending.
        loadata();
    }

}
