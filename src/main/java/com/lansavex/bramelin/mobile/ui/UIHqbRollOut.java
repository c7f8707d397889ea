/*
 * Lets the user redeem part of a held balance: it shows the total passed in the intent, takes an
 * amount and sends a sell request. AmountTextWatcher keeps the amount field at a valid money
 * format while the user types. On button press, checSend checks the input locally, then posts
 * customerNo, productCode and sellAmount on a background thread. The result comes back to handler
 * on the UI thread, which opens the success or failure screen or shows the error. The isSending
 * flag, set on send and cleared in handler, allows only one request at a time.
 */
package com.lansavex.bramelin.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.lefu.mobile.parentActivity.ParentActivity;
import com.lansavex.bramelin.mobile.AppConfig;
import com.lansavex.bramelin.mobile.MeA;
import com.bramelin.mobile.client.bean.lefut.HqbRollOutResult;
import com.lansavex.bramelin.mobile.client.message.LefuTMsgParser;
import com.lansavex.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.bramelin.mobile.http.facade.ServerAddress;

/*
*赎回
*/
public class UIHqbRollOut extends ParentActivity<ParentActivity> implements View.OnClickListener {
    /**
     * Holds text that is either empty or matches AmountTextWatcher's pattern, because the watcher
     * rolls back any edit that does not match.
     */
    private EditText rollOutAmount;//所要赎回金金额
    private WebView webView;
    /**
     * Total from the "totalAmount" extra. It is shown with a currency suffix and parsed as the
     * upper bound in checSend, so it must be numeric by the time the user presses the button.
     */
    private String sums = "";
    /**
     * Read from the "accountTime" extra and passed on unchanged to the success screen.
     */
    private String accountTime;
    /**
     * Starts empty, so an invalid first keystroke clears the field.
     */
    private String amount = "";//上次通过校验的输入金额
    private String failreason;//失败原因
    /**
     * Set before the request thread starts and cleared in handler for every reply, so repeated
     * taps during a request send nothing.
     */
    private boolean isSending = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_hqb_rollout);
        initViews();
    }
    public void initViews(){
        ((TextView) findViewById(R.id.main_head_title)).setText(R.string.hqb_text_rollout);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        sums = getIntent().getStringExtra("totalAmount");
        accountTime = getIntent().getStringExtra("accountTime");
        // For example, a total of "100.50" is shown as "100.50" followed by the rmb string.
        String sum = sums + getString(R.string.rmb);
        ((TextView) findViewById(R.id.hqb_rollout_sum_01)).setText(sum);
        rollOutAmount = (EditText) findViewById(R.id.hqb_rollout_amount);
        rollOutAmount.addTextChangedListener(new AmountTextWatcher(rollOutAmount));
        findViewById(R.id.hqb_rollout_btn).setOnClickListener(this);
        webView = (WebView) findViewById(R.id.hqb_rollout_web);
        webView.loadUrl(ServerAddress.url("http://app.example/customerapp/assets/lixibao_sell_state.html"));
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.hqb_rollout_btn:
                checSend();
                break;
            case R.id.main_head_back:
                finish();
                break;
        }
    }
    //校验发送--------------
    private void checSend() {
        // Checks run in this order and stop at the first failure: empty field, zero amount, amount
        // above the total, no network. Each failure shows its own toast.
        if (TextUtils.isEmpty(rollOutAmount.getText().toString())) {
            MeTools.showToast(UIHqbRollOut.this, getString(R.string.hqb_text_hintin_tips));
        } else {
            // Text such as "12." can reach this line because the watcher accepts it, and it parses
            // as 12.0.
            double input = Double.parseDouble((rollOutAmount.getText().toString()));
            // An exact comparison is enough here, because "0", "0.", "0.0" and "0.00" all parse to
            // exactly 0.0.
            if(0.0==input){
                MeTools.showToast(UIHqbRollOut.this, getString(R.string.hqb_money_text1));
            }else{
                // Example: a total of "100.50" and an input of "100.6" give 100.6 > 100.5, so the
                // over-limit toast is shown and nothing is sent.
                Double b = Double.parseDouble(sums);
                if (input > b) {
                    MeTools.showToast(UIHqbRollOut.this, getString(R.string.hqb_money_text2));
                } else {
                    if (!MeTools.isNetAvail(this)) {
                        MeTools.showToast(this, getString(R.string.no_net_conn));
                    } else {
                        // Set whenever the local checks pass, even if a request is already running
                        // and this tap is ignored.
                        AppContext.isNeedLoad = true;
                        if (!isSending) {
                            isSending = true;
                            MeTools.showDialog(UIHqbRollOut.this);
                            // The trimmed text is sent rather than the parsed double, so the
                            // server gets the digits as typed, for example "12.50".
                            final String sellAmount = rollOutAmount.getText().toString().trim();
                            new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        Map<String, String> params = new HashMap<String, String>();
                                        params.put("customerNo", AppContext.getCustomerNo());
                                        params.put("productCode", AppConfig.productCode);
                                        params.put("sellAmount", sellAmount);
                                        String rev = Caller.doPost1(params, AppContext.getLtLoginKey(),
                                                "https://app.example/customerapp/fund/tosell");
                                        HqbRollOutResult result = LefuTMsgParser.parseHQBRollOutData(rev);
                                        // The parsed result goes to handler under code 841. A
                                        // WSError is passed on as it is, and any other exception
                                        // is logged and replaced by a FINAL_ERR WSError.
                                        UIHelper.sendMsgToHandler(handler, 841, result);
                                    } catch (WSError e) {
                                        UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, e);
                                    } catch (Exception e) {
                                        MeA.e("final err,", e);
                                        UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR,
                                                new WSError(MeA.FINAL_ERR));
                                    }
                                }
                            }.start();
                        }
                    }
                }
            }
        }
    }
    /**
     * Created when the activity is constructed on the main thread, so handleMessage runs there and
     * can touch views and start activities.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        // Runs for both results and errors, so the progress dialog never stays open and the button
        // works again.
        isSending = false;
        MeTools.closeDialog();
        switch (msg.what) {
            case 841:
                HqbRollOutResult result = (HqbRollOutResult) msg.obj;
                // "SUCCESS" opens the success screen with accountTime. "ERROR" opens the failure
                // screen with the server's reason. Any other value opens the failure screen with
                // no reason extra. In all three cases this screen closes, so Back skips the form.
                if ("SUCCESS".equals(result.result)) {
                    Intent intent = new Intent(UIHqbRollOut.this, UIHqbRollOutSuccess.class);
                    intent.putExtra("accountTime",accountTime);
                    startActivity(intent);
                    finish();
                    break;
                } else if ("ERROR".equals(result.result)) {
                    failreason = result.reason;
                    Intent intent = new Intent(UIHqbRollOut.this, UIHqbRollOutFail.class);
                    intent.putExtra("reason",failreason);
                    startActivity(intent);
                    finish();
                    break;
                } else {
                    Intent intent = new Intent(UIHqbRollOut.this, UIHqbRollOutFail.class);
                    startActivity(intent);
                    finish();
                    break;
                 }
            case MeA.HANDLE_ERR:
                WSError err = (WSError) msg.obj;
                // Error code 840 goes to the shared error routine, 1113 goes to the inherited
                // parseStade, and everything else shows the common error text or, if there is
                // none, the error message.
                if (err.getErrCode() == 840) {
                    UIHelper.commErrProcess(UIHqbRollOut.this, err);
                } else if (err.getErrCode() == 1113){
                    parseStade(UIHqbRollOut.this);
                } else {
                    if (!MeTools.showCommonErr(UIHqbRollOut.this, err)) {
                        MeTools.showToast(UIHqbRollOut.this, err.getMessage());
                    }
                }
                break;
          }
        }
    };
        @Override
        protected void onResume() {
          super.onResume();
        }
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the screen and still passes the key to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
    private class AmountTextWatcher implements TextWatcher {
        /**
         * 验证金额：整数，或带小数点及最多两位小数
         * ^[0-9]+([.]{1}|[.]{1}[0-9]{1,2})?$
         */
        private static final String regEx = "^[0-9]+([.]{1}|[.]{1}[0-9]{1,2})?$";
        private EditText et;
        private Pattern pat = Pattern.compile(regEx);
        public AmountTextWatcher(EditText et) {
            this.et = et;
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // An empty field is let through so the user can clear it, but amount keeps its last
            // value.
            if (!TextUtils.isEmpty(charSequence)) {
                Matcher matcher = pat.matcher(charSequence.toString());
                // Because the pattern is anchored at both ends, find here needs the whole text to
                // match.
                if (matcher.find()) {//如果符合正则验证
                    amount = charSequence.toString();
                } else {
                    if("0.00".equals(charSequence.toString())){
                        et.setText("0.0");
                        et.setSelection(3);
                     }else{
                         // Rolls back to the last valid text and puts the cursor at its end. For
                         // example "12.34" followed by "5" becomes "12.34" again, and if the field
                         // was cleared after "5", typing "." brings back "5". The setText call
                         // fires this watcher again with matching text.
                         et.setText(amount);
                         et.setSelection(amount.length());
                      }
                  }
            }
        }
        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}
