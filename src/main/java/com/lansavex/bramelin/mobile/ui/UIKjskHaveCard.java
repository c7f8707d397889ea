/*
 * Shows the user's saved bank cards for a quick collection and runs the two-step payment: request
 * a verification code, then pay with it. The cards arrive as JSON text in the starting Intent,
 * with the amount and phone number. They are parsed into list and shown in a ListView whose footer
 * opens the add-card screen. Tapping a card copies its fields into this activity. The get-code
 * button starts a 60-second countdown and posts a place-order request whose success supplies
 * outOrderId; the pay button then posts outOrderId with the typed code. Worker threads report only
 * through handler, which runs on the main thread, clears isSending, updates the UI and opens the
 * success or failure screen.
 */
package com.lansavex.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.adptr.KjfkCardAdapter;
import com.bramelin.mobile.client.bean.lefut.KjfkPayResult;
import com.bramelin.mobile.client.bean.lefut.KjskBankCardVO;
import com.bramelin.mobile.client.bean.lefut.KjskSetOderResult;
import com.lansavex.bramelin.mobile.client.message.LefuTMsgParser;
import com.lansavex.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 快捷收款-选择银行卡
 */
public class UIKjskHaveCard extends Activity implements View.OnClickListener {

    /**
     * Result codes posted from the worker threads to the handler; each must stay distinct from HANDLE_ERR
     * and 99, which the handler also switches on.
     */
    private static final int PARSE_SUCCESS = 25091;
    private static final int SETORDER_SUCCESS = 25092;
    private static final int SETORDER_FAIL = 25093;
    private static final int PAYRDER_SUCCESS = 25094;
    private static final int PARSE_FAIL = 25096;
    private static final int PAYRDER_FAIL = 401511;

    private TextView getShorMsg;
    /**
     * Raw JSON array text from the "bankcardjso" extra; parsed once in onCreate.
     */
    private String bankcardjso;

    /**
     * Cards parsed from bankcardjso, in JSON order; the row index from the ListView indexes
     * straight into this list, and the header name and add-card extras come from element 0.
     */
    private ArrayList<KjskBankCardVO> list = new ArrayList<KjskBankCardVO>();
    private ScrollView scrollView;

    private EditText simcode;
    /**
     * Set just before a worker thread starts and cleared by handler when that thread's result
     * arrives; while it is true, getOrder and payOrder show the dialog but start no new request.
     */
    private boolean isSending = false;
    private String amount = "";
    private String errMsg = "";
    /**
     * Time in milliseconds when the countdown last started; starting at 0 makes the first tap
     * always pass the 60-second check.
     */
    private long time = 0;
    private String outOrderId;    //获取验证码成功后才返回
    private String phoneNum;
    /**
     * These card fields stay null until a row is tapped, and checkMsg blocks the code request
     * until cerNo and payerName are set.
     */
    private String cerNo;
    private String payerName;
    private String CVN2;
    private String expireYear;
    private String expireMonth;
    private String bankCardNo;

    private ListView listview;
    private View layout ;
    private KjfkCardAdapter adapter;


    /**
     * Created on the main thread without an explicit Looper, so every case runs on the UI thread
     * even when posted from the worker threads.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 1090 and 1080 go to the shared handler; any other code takes the common-error path
                // once.
                case MeA.HANDLE_ERR:
                    isSending = false;
                    MeTools.closeDialog();
                    WSError err = (WSError) msg.obj;
                    if (err.getErrCode() == 1090) {
                        UIHelper.commErrProcess(UIKjskHaveCard.this, err);
                    } else if (err.getErrCode() == 1080) {
                        UIHelper.commErrProcess(UIKjskHaveCard.this, err);
                    } else if (!MeTools.showCommonErr(UIKjskHaveCard.this, err)) {
                        MeTools.showToast(UIKjskHaveCard.this, err.getMessage());
                    }
                    break;
                // Posted from parseJSO inside onCreate but handled only after onCreate returns, so
                // initViews has already set listview and layout by the time this runs.
                case PARSE_SUCCESS:
                    ((TextView) findViewById(R.id.kjsk_sk_selectbank_name)).setText(list.get(0).payerName);
                    adapter = new KjfkCardAdapter(UIKjskHaveCard.this, list, R.layout.me_kjfk_card_listitem);
                    // The footer is added before setAdapter because older ListView versions accept
                    // footers only before an adapter is set.
                    listview.addFooterView(layout);
                    listview.setAdapter(adapter);
                    break;
                case SETORDER_SUCCESS:
                    isSending = false;
                    MeTools.closeDialog();
                    KjskSetOderResult bean = (KjskSetOderResult) msg.obj;
                    // Only SUCCESS stores outOrderId, which the pay button requires; FAILED shows
                    // the server's errorMsg, and any other value, including null, shows the
                    // generic toast.
                    if ("SUCCESS".equals(bean.handlerResult)) {
                        outOrderId = bean.outOrderId;
                        MeTools.showToast(UIKjskHaveCard.this, "发送验证码成功");
                    } else if ("FAILED".equals(bean.handlerResult)) {
                        MeTools.showToast(UIKjskHaveCard.this, bean.errorMsg);
                    } else {
                        MeTools.showToast(UIKjskHaveCard.this, "发送验证码失败E01");
                    }
                    break;
                case SETORDER_FAIL:
                    isSending = false;
                    MeTools.closeDialog();
                    MeTools.showToast(UIKjskHaveCard.this, "发送验证码失败");
                    break;
                case PAYRDER_SUCCESS:
                    isSending = false;
                    MeTools.closeDialog();
                    KjfkPayResult result = (KjfkPayResult) msg.obj;
                    // SUCCESS opens the success screen; FAILED opens the failure screen with
                    // responseMsg as "errcode" and errorMsg as "erromsg"; other values only toast.
                    // This activity finishes in every branch.
                    if ("SUCCESS".equals(result.handlerResult)) {
                        Intent intent = new Intent(UIKjskHaveCard.this,UIKjskSuccess.class);
                        startActivity(intent);
                        finish();
                    } else if ("FAILED".equals(result.handlerResult)) {
                        Intent intent = new Intent(UIKjskHaveCard.this,UIKjskFail.class);
                            intent.putExtra("errcode",result.responseMsg);
                            intent.putExtra("erromsg",result.errorMsg);
                            startActivity(intent);
                        finish();
                    } else {
                        MeTools.showToast(UIKjskHaveCard.this, "付款失败E01");
                        finish();
                    }

                    break;
                case PAYRDER_FAIL:
                    isSending = false;
                    MeTools.closeDialog();
                    MeTools.showToast(UIKjskHaveCard.this, "付款失败");
                    finish();
                    break;
                // Countdown tick: arg1 is the seconds left, shown on the button, and each tick
                // posts the next one a second later with arg1 - 1. Starting from 60 the button
                // reads 60, 59, … 1, 0, then resets to "获取" and is enabled again.
                case 99:
                    getShorMsg.setText(msg.arg1 + "秒");
                    if (msg.arg1 <= 0) {
                        getShorMsg.setBackgroundResource(R.drawable.kjsk_code_bg);
                        getShorMsg.setText("获取");
                        getShorMsg.setEnabled(true);
                    } else {
                        Message newMsg = new Message();
                        newMsg.arg1 = msg.arg1 - 1;
                        msg.arg2 = 0;
                        newMsg.what = 99;
                        handler.sendMessageDelayed(newMsg, 1000);
                    }
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_kjsk_sk_select_bank);
        bankcardjso = getIntent().getStringExtra("bankcardjso");
        scrollView = (ScrollView) findViewById(R.id.kjsk_have_card_scrol);
        amount = getIntent().getStringExtra("amount");
        phoneNum = getIntent().getStringExtra("phoneNum");
        // Parsing happens before initViews because the handler posts its result to the message
        // queue rather than touching views directly.
        if (!TextUtils.isEmpty(bankcardjso)) {
            parseJSO(bankcardjso);
        }
        initViews();
    }

    /**
     * 初始化view
     */
    private void initViews() {
        listview = (ListView) findViewById(R.id.kjsk_bankcard_listview);
        // Inflated with the ListView as parent only for layout parameters (attachToRoot false);
        // the handler attaches it as the footer once parsing succeeds.
        layout = getLayoutInflater().inflate(R.layout.me_kjsk_footer, listview, false);
        //添加一个footerview用户添加新卡
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UIKjskHaveCard.this, UIkjakAddBankCard.class);
                intent.putExtra("phoneNum",phoneNum);
                // The add-card screen gets the payer name and certificate number from the first
                // card, not from the selected one.
                intent.putExtra("payerName",list.get(0).payerName);
                intent.putExtra("cerNo",list.get(0).certNo);
                intent.putExtra("flog","AddNewCard");
                intent.putExtra("amount",amount);
                startActivity(intent);
            }
        });

        /**
         * listview嵌在scrollview中，触摸期间阻止scrollview拦截事件，抬起时恢复
         */
        listview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    scrollView.requestDisallowInterceptTouchEvent(false);
                } else {
                    scrollView.requestDisallowInterceptTouchEvent(true);
                }
                // Returning false leaves the event to the ListView, so scrolling and item clicks
                // still work.
                return false;
            }
        });

        ((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.tool_title_consume));
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.kjsk_sk_selectbank_amount)).setText(amount);
        getShorMsg = (TextView) findViewById(R.id.kjsk_sk_selec_bank_add_getsimcode);
        getShorMsg.setOnClickListener(this);
        simcode = (EditText) findViewById(R.id.kjsk_sk_seletbank_simcode);
        findViewById(R.id.kjsk_sk_select_fk).setOnClickListener(this);


        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // indext tells the adapter which row to draw as selected; notifyDataSetChanged
                // below redraws with it.
                adapter.indext = position;     //      获取当前选中的位置，然后刷新数据
                cerNo = list.get(position).certNo;
                payerName = list.get(position).payerName;
                CVN2 = list.get(position).CVN2;
                expireYear = list.get(position).expireYear;
                expireMonth = list.get(position).expireMonth;
                // The JSON field bankCardNo is kept in ebankCardNo by parseJSO, so this copies the
                // card number.
                bankCardNo = list.get(position).ebankCardNo;
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.kjsk_sk_selec_bank_add_getsimcode:
                // checkMsg passes only after a row has been tapped, since that is where cerNo and
                // payerName are set.
                if (checkMsg()) {
                    //计时功能
                    if (60 <= (System.currentTimeMillis() - time) / 1000) {
                        // The countdown restarts only when at least 60 s have passed since the
                        // last start. Example: tap at 0 s starts it; a tap at 30 s skips the
                        // restart but still disables the button and sends another order request.
                        Message msg = new Message();
                        msg.what = 99;
                        msg.arg1 = 60;
                        // Dropping any pending tick keeps a single countdown chain; two chains
                        // would decrement twice a second.
                        handler.removeMessages(99);
                        handler.sendMessage(msg);
                        time = System.currentTimeMillis();
                        getShorMsg.setBackgroundResource(R.drawable.kjsk_code_bg_select);
                    }
                    // Disabled on every accepted tap; only the countdown reaching 0 enables it
                    // again, even if the request fails.
                    getShorMsg.setEnabled(false);
                    getOrder();
                } else {
                    MeTools.showToast(this, "请选择银行卡");
                }
                break;
            case R.id.kjsk_sk_select_fk:
                // Paying needs both a typed code and an outOrderId from a successful code request,
                // checked in that order.
                if (TextUtils.isEmpty(simcode.getText().toString())){
                    MeTools.showToast(this,"验证码不能为空");
                }else if (!TextUtils.isEmpty(outOrderId)){
                    payOrder();
                }else {
                    MeTools.showToast(this,"请获取验证码");
                }

                break;
            case R.id.main_head_back:
                finish();
                break;
        }
    }

    /**
     * 解析
     *
     * @param msg
     */
    private void parseJSO(String msg) {
        // Missing keys do not throw, because optString is used for every field. Text that is not a
        // JSON array, or a non-object element, throws and posts PARSE_FAIL. Cards added before the
        // failing element stay in list.
        try {
            JSONArray array = new JSONArray(msg);
            for (int i = 0; i < array.length(); i++) {
                JSONObject orderObj = (JSONObject) array.opt(i);
                KjskBankCardVO bankCardVO = new KjskBankCardVO();
                bankCardVO.certNo = orderObj.optString("certNo");
                bankCardVO.CVN2 = orderObj.optString("CVN2");
                bankCardVO.ebankCardNo = orderObj.optString("bankCardNo");
                bankCardVO.expireMonth = orderObj.optString("expireMonth");
                bankCardVO.expireYear = orderObj.optString("expireYear");
                bankCardVO.payerName = orderObj.optString("payerName");
                bankCardVO.bankCode = orderObj.optString("bankCode");
                list.add(bankCardVO);
            }
            UIHelper.sendMsgToHandler(handler, PARSE_SUCCESS);
        } catch (Exception e) {
            UIHelper.sendMsgToHandler(handler, PARSE_FAIL);
        }
    }

    /**
     * 校验是否已选择银行卡
     */

    private boolean checkMsg() {
        // Returns true only when cerNo and payerName are non-empty; the caller shows its own toast
        // when this is false.
        if (TextUtils.isEmpty(cerNo)) {
            errMsg = "请选择银行卡";
            return false;
        } else if (TextUtils.isEmpty(payerName)) {
            errMsg = "请选择银行卡";
            return false;
        } else if (TextUtils.isEmpty(payerName)) {
            errMsg = "请选择银行卡";
            return false;
        }
        return true;
    }


    /**
     * 获取订单号
     */

    private void getOrder() {
        // The network check comes first, so with no network neither the dialog nor isSending is
        // touched.
        if (!MeTools.isNetAvail(this)) {
            MeTools.showToast(this, getString(R.string.network_not_connected));
            return;
        }
        // The dialog is shown even when a request is already in flight; that request's result
        // closes it through handler.
        MeTools.showDialog(this);
        if (!isSending) {
            isSending = true;
            new Thread() {
                public void run() {
                    try {
                        String rev;
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("customerNo", AppContext.getCustomerNo());
                        params.put("payerMobNo", phoneNum);
                        // All card fields come from the last tapped row and the amount from the
                        // starting Intent.
                        params.put("certNo", cerNo);
                        params.put("payerName", payerName);
                        params.put("CVN2", CVN2);
                        params.put("expireYear", expireYear);
                        params.put("expireMonth", expireMonth);
                        params.put("bankCardNo", bankCardNo);
                        params.put("amount", amount);
                        rev = Caller.doPost1(params, AppContext.getLtLoginKey(),
                                "https://pay.merchant.example/customerapp/fastPay/fastPayPlaceOrder");
                        // A WSError from the call or the parser takes the shared error path; any
                        // other exception, including a parse failure, becomes SETORDER_FAIL.
                        KjskSetOderResult result = LefuTMsgParser.parseKjskSetOderResult(rev);
                        UIHelper.sendMsgToHandler(handler, SETORDER_SUCCESS, result);
                    } catch (WSError e) {
                        UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, e);
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(handler, SETORDER_FAIL);
                    }

                }
            }.start();
        }
    }

    /**
     * 付款
     */
    private void payOrder() {
        // Same guard and dialog order as getOrder; outOrderId is non-empty here because onClick
        // checks it before calling.
        if (!MeTools.isNetAvail(this)) {
            MeTools.showToast(this, getString(R.string.network_not_connected));
            return;
        }
        MeTools.showDialog(this);
        if (!isSending) {
            isSending = true;
            new Thread() {
                public void run() {
                    try {
                        String rev;
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("customerNo", AppContext.getCustomerNo());
                        params.put("outOrderId", outOrderId);
                        params.put("verifyCode", simcode.getText().toString());
                        rev = Caller.doPost1(params, AppContext.getLtLoginKey(),
                                "https://pay.merchant.example/customerapp/fastPay/fastPay");
                        KjfkPayResult result = LefuTMsgParser.parseKjfkPayResult(rev);
                        UIHelper.sendMsgToHandler(handler, PAYRDER_SUCCESS, result);
                    } catch (Exception e) {
                        // Every exception here, WSError included, becomes PAYRDER_FAIL, whose
                        // handler case finishes the activity.
                        UIHelper.sendMsgToHandler(handler, PAYRDER_FAIL);
                    }

                }
            }.start();
        }
    }


        @Override
        protected void onDestroy() {
            // Stops the countdown chain so no tick is delivered after the activity is gone.
            handler.removeMessages(99);
            super.onDestroy();
        }

        @Override
        public boolean onKeyDown ( int keyCode, KeyEvent event){
            // Back finishes the activity, and the key is still passed on to the default handling.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                finish();
            }
            return super.onKeyDown(keyCode, event);
        }
    }
