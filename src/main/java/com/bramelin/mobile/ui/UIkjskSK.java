/*
 * Starts a quick payment by taking an amount and a mobile number, asking the server which cards
 * are bound to that number, and routing to the next screen. AmountTextWatcher keeps the amount
 * field in a money format by restoring the last valid text. onClick checks the network, then empty
 * fields, then the phone pattern, before sendMsg posts the phone number on a worker thread. The
 * handler gets the parsed card list as a string. A non-empty list goes to UIKjskHaveCard, and an
 * empty one goes to UIkjakAddBankCard in "NoCard" mode.
 */
package com.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.message.LefuTMsgParser;
import com.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 查询银行卡列表的Activity
 */
public class UIkjskSK extends Activity implements View.OnClickListener {
    /**
     * Codes the query worker thread posts to handler. A WSError is posted under HANDLE_ERR instead.
     */
    private static final int SEND_SUCCESS = 25089;
    private static final int SEND_FAIL = 25090;

    private EditText amount;
    private EditText cellPhone;

    /**
     * Set before the query thread starts and cleared by the handler, so repeated taps while a
     * query is pending start no second request.
     */
    private boolean isSending = false;

    /**
     * Last amount text that matched the pattern. It is restored into the field when an edit breaks
     * the pattern.
     */
    private String newamount = "";
    private String sendErroMsg="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kjsk_sk);
        initViews();
    }

    private void initViews() {
        ((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.tool_title_consume));

        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);

        amount = (EditText) findViewById(R.id.kjsk_sk_amount);
        amount.addTextChangedListener(new AmountTextWatcher(amount));

        cellPhone = (EditText) findViewById(R.id.kjsk_sk_cellphones);
        findViewById(R.id.kjsk_sk_ok).setOnClickListener(this);

    }

    private class AmountTextWatcher implements TextWatcher {
        /**
         * The field this watcher rewrites when input is rejected.
         */
        private EditText et;
        /**
         * Digits, then optionally a single "." or "." followed by one or two digits. "12", "12.",
         * "12.5" and "12.05" pass, while "12.345" and ".5" are rejected.
         */
        private static final String regEx = "^[0-9]+([.]{1}|[.]{1}[0-9]{1,2})?$";
        String amouts = "";
        private Pattern pat = Pattern.compile(regEx);

        public AmountTextWatcher(final EditText et) {
            this.et = et;
        }

        @Override
        public void afterTextChanged(Editable s) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Empty text clears newamount. Restoring the text fires this method again with text
            // that either matches or is empty, so it does not loop.
            if (!TextUtils.isEmpty(charSequence)) {
                // find() is used, but the pattern's ^ and $ anchors still require the whole text
                // to match.
                if (pat.matcher(charSequence.toString()).find()) {
                    newamount = charSequence.toString();
                } else {
                    // Example: with "12.34" shown, typing "5" gives "12.345", which fails. The
                    // field is reset to "12.34" and the cursor is moved to its end.
                    et.setText(newamount);
                    et.setSelection(newamount.length());
                }
            } else {
                newamount = "";
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.kjsk_sk_ok:
                // The network is checked here, before validation, and again inside sendMsg.
                if (!Tools.isNetAvail(this)) {
    	            Tools.showToast(this, getString(R.string.network_not_connected));
                } else {
	                if(checkSendMsg()){//文本非空判断
	                	// Emptiness is checked before format, so an empty phone field gets its own
	                	// message rather than the format message.
	                	if(isMobileNO(cellPhone.getText().toString())){
	                		sendMsg();
	                	}else{
	                		Tools.showToast(this, getString(R.string.kjsk_check_cellphone_type));
	                	}
	                }else{
	                	Tools.showToast(this,sendErroMsg);
	                }
                }
                break;

            case R.id.main_head_back:
                finish();
                break;
        }
    }

    /**
     * 验证手机格式
     */
    public static boolean isMobileNO(String mobiles) {

		// Requires exactly eleven digits: a leading 1, then one of 3, 4, 5, 7, 8 or 9. For
		// example, "13912345678" passes, "12912345678" fails at the second digit, and "1391234567"
		// fails with only ten digits.
		Pattern p = Pattern.compile("^[1][345789][0-9]{9}$"); // 验证手机号 
		Matcher m = p.matcher(mobiles); 
		return m.matches(); 

    }
    
    /**
     * 检查输入的数据
     */
    private boolean checkSendMsg() {
        // The amount is checked before the phone number, and only the first failure's message is
        // stored.
        boolean valid = false;
        if (TextUtils.isEmpty(amount.getText().toString())) {
            sendErroMsg = getString(R.string.kjsk_check_amount);
        } else if (TextUtils.isEmpty(cellPhone.getText().toString())) {
            sendErroMsg = getString(R.string.kjsk_check_cellphone);
        } else {
            valid = true;
        }
        return valid;
    }

    /**
     * 发送数据到web服务器
     */
    private void sendMsg() {
        if (!Tools.isNetAvail(this)) {
            Tools.showToast(this, getString(R.string.network_not_connected));
        } else {
            // The dialog is opened before the isSending test, and the handler closes it when a
            // reply arrives.
            Tools.showDialog(this);
            if (!isSending) {
                isSending = true;
                new Thread() {
                    public void run() {
                        try {

                            Map<String, String> params = new HashMap<>();
                            params.put("customerNo", AppContext.getCustomerNo());
                            // Only the customer number and phone number are sent. The amount is
                            // not part of the query and is forwarded later through the intent.
                            params.put("phone", cellPhone.getText().toString());

                            String rev = Caller.doPost1(params, AppContext.getLtLoginKey(),
                                    "https://api.example/customerapp/fastPay/queryCardByPhone");
                            // The parser returns the card list as a string, and the handler treats
                            // an empty result as no bound cards.
                            String jsolist = LefuTMsgParser.parseKjfkBankCardListResult(rev);

                            UIHelper.sendMsgToHandler(handler, SEND_SUCCESS, jsolist);

                        } catch (WSError e) {
                            UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, e);
                        } catch (Exception e) {
                            UIHelper.sendMsgToHandler(handler, SEND_FAIL);
                        }
                    }
                }.start();
            }
        }
    }

    @Override
    protected void onDestroy() {
        handler = null;
        super.onDestroy();
    }

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Each message closes the dialog and clears isSending before the switch, whatever its
            // outcome.
            Tools.closeDialog();
            isSending = false;
            switch (msg.what) {
                case SEND_SUCCESS:
                    String rev = (String) msg.obj;
                    // TextUtils.isEmpty treats null as empty, so a null list also leads to the
                    // add-card screen. The amount is forwarded as the field's current text.
                    if(!TextUtils.isEmpty(rev)){
                        Intent intent = new Intent(UIkjskSK.this, UIKjskHaveCard.class);
                        intent.putExtra("bankcardjso",rev);
                        intent.putExtra("phoneNum",cellPhone.getText().toString());
                        intent.putExtra("amount",amount.getText().toString());
                        startActivity(intent);
                    }else{
                        Intent intent = new Intent(UIkjskSK.this, UIkjakAddBankCard.class);
                        intent.putExtra("phoneNum",cellPhone.getText().toString());
                        intent.putExtra("amount",amount.getText().toString());
                        intent.putExtra("flog","NoCard");
                        startActivity(intent);
                    }
                    break;
                case A.HANDLE_ERR: // 处理平台请求错误，展示UI，用户进行下一步操作
                    WSError err0 = (WSError) msg.obj;
                    // Error code 1078 is handed only to UIHelper.commErrProcess, and no toast is
                    // shown here.
                    if (err0.getErrCode() == 1078) {
                        UIHelper.commErrProcess(UIkjskSK.this, err0);
                        return;
                    }
                    if (!Tools.showCommonErr(UIkjskSK.this, err0)) {
                        Tools.showToast(UIkjskSK.this, err0.getMessage());
                        return;
                    }
                    break;

                case SEND_FAIL:
                    // SEND_FAIL is posted for any exception in the worker other than WSError.
                    Tools.showToast(UIkjskSK.this,getString(R.string.kjsk_check_bank_err));
                    break;
            }

        }
    };

}
