/*
 * Collects an amount to move into the fund product, checks it against the available total passed
 * in by the caller, and posts a buy request on a background thread. The reply comes back through
 * handler, which opens the success or fail screen and then closes this one. When the caller
 * reports auto-buy as OFF and the stored preference allows it, a dialog first offers to switch
 * auto-buy on, using the same worker-and-handler path. Both requests share isSending: it is set
 * before a thread starts and cleared on every handler message, so only one request runs at a time.
 */
package com.bramelin.mobile.ui;

import android.app.Dialog;
import android.content.Context;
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

import com.dornenex.mobile.parentActivity.ParentActivity;
import com.bramelin.mobile.A;
import com.bramelin.mobile.AppConfig;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.lefut.HqbAtRollinResult;
import com.bramelin.mobile.client.bean.lefut.HqbRollInResult;
import com.bramelin.mobile.client.message.LefuTMsgParser;
import com.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.bramelin.mobile.http.facade.ServerAddress;

public class UIHqbRollIn extends ParentActivity<ParentActivity> implements View.OnClickListener
{
    /**
     * Display copy of totalAmount with the currency string appended; sums keeps the bare number so
     * it can be parsed.
     */
    private String sum = null;

    private Dialog dialog;// 定义对话框

    /** 输入的转入金额的输入框 */
    private EditText rollInAmount;

    private TextView talAmount;

    private WebView webView;

    /**
     * Raw totalAmount from the intent, parsed as a double in checSend to serve as the upper limit
     * for the amount.
     */
    private String sums;

    /**
     * Shown as the profit line on this screen and passed on to the success screen.
     */
    private String earningsTime;

    /**
     * Auto-buy state from the caller; only the exact value "OFF" lets openDialog show the prompt.
     */
    private String autoStatus;

    /**
     * Last text the watcher accepted; rejected edits restore it, and it starts empty so a bad
     * first character clears the field.
     */
    private String amount = "";

    /**
     * Set when a request thread starts and cleared by handler on any reply, so repeat taps while
     * waiting send nothing.
     */
    private boolean isSending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hqb_roll_in);
        Intent intent = getIntent();
        autoStatus = intent.getStringExtra("autoStatus");
        earningsTime = intent.getStringExtra("earningsTime");
        // Extras are read before initViews so earningsTime is already set when the profit TextView
        // is filled.
        initViews();
        openDialog();
    }

    public void initViews()
    {
        ((TextView) findViewById(R.id.main_head_title)).setText(R.string.hqb_text_deposit);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);

        ((TextView) findViewById(R.id.hqb_rollin_profit)).setText(earningsTime);

        sums = getIntent().getStringExtra("totalAmount");
        sum = getIntent().getStringExtra("totalAmount");

        // For example, totalAmount "100.50" shows as "100.50" followed by the rmb string, while
        // sums stays "100.50" for the numeric check.
        sum += getString(R.string.rmb);

        talAmount = (TextView) findViewById(R.id.hqb_rollin_sum_01);
        talAmount.setText(sum);

        rollInAmount = (EditText) findViewById(R.id.hqb_rollin_amount);
        // The watcher gets the field itself so it can rewrite the text when an edit breaks the
        // amount format.
        rollInAmount.addTextChangedListener(new AmountTextWatcher(rollInAmount));

        findViewById(R.id.hqb_rollin_btn).setOnClickListener(this);
        webView = (WebView) findViewById(R.id.hqb_rollin_web);

        webView.loadUrl(ServerAddress.url("http://api.payments.example/customerapp/assets/lixibao_buy_state.html"));

    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {

            case R.id.main_head_back:
                finish();
                break;
            case R.id.hqb_rollin_btn:
                checSend();

                break;
        }

    }

    private void checSend()
    {
        // An empty field is rejected before parsing, since parseDouble throws on an empty string.
        if (TextUtils.isEmpty(rollInAmount.getText().toString()))
        {
            Tools.showToast(this, getString(R.string.hqb_text_hintin_tips));

        } else
        {
            // The watcher only lets through digits with an optional dot and up to two decimals, so
            // the text parses; "12." gives 12.0.
            double input = Double.parseDouble(rollInAmount.getText().toString());
            // Zero in any accepted form, such as "0", "0." or "0.00", is refused.
            if (0.0 == input)
            {
                Tools.showToast(this, getString(R.string.hqb_money_text1));
                return;
            }
            Double b = Double.parseDouble(sums);
            // With sums "100", an input of 100 passes and 100.01 is refused.
            if (input > b)
            {

                Tools.showToast(this, getString(R.string.hqb_money_text2));
                return;
            }

            // 网络判断
            if (!Tools.isNetAvail(this))
            {
                Tools.showToast(this, getString(R.string.no_net_conn));
                return;
            }

            // Shared flag, set before the isSending guard, so it is set even when a request is
            // already running.
            AppContext.isNeedLoad = true;
            if (!isSending)
            {
                isSending = true;

                Tools.showDialog(this);
                // Read on the UI thread and captured as final, because the worker thread must not
                // touch the EditText.
                final String buyAmount = rollInAmount.getText().toString().trim();
                new Thread()
                {
                    public void run()
                    {
                        try
                        {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("customerNo", AppContext.getCustomerNo());
                            params.put("productCode", AppConfig.productCode);

                            params.put("buyAmount", buyAmount);

                            // Blocking POST signed with the login key, which is why it runs off
                            // the main thread.
                            String rev = Caller.doPost1(params, AppContext.getLtLoginKey(),
                                    "https://api.payments.example/customerapp/fund/tobuy");
                            HqbRollInResult result = LefuTMsgParser.parseHQBRollInData(rev);
                            // The parsed result goes to handler as HQB_ROLL_IN_SUCCESS even when
                            // the server reports a failure; handleMessage inspects result.result.
                            UIHelper.sendMsgToHandler(handler, A.HQB_ROLL_IN_SUCCESS, result);

                        } catch (WSError e)
                        {
                            // Service errors keep their own code so handleMessage can branch on
                            // it.
                            UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, e);
                        } catch (Exception e)
                        {
                            A.e("final err,", e);
                            // Any other failure is logged and replaced by a WSError carrying
                            // FINAL_ERR, so HANDLE_ERR always delivers a WSError.
                            WSError err = new WSError(A.FINAL_ERR);
                            UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, err);
                        }
                    };
                }.start();
            }

        }

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Clears the amount each time the screen comes to the front; the watcher skips empty text,
        // so amount keeps its last accepted value.
        rollInAmount.setText("");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back closes the screen; the event still goes on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void openDialog()
    {

        // Shown only when the stored preference allows it and autoStatus is exactly "OFF"; a null
        // or "ON" value skips the prompt.
        if (AppContext.getNeedShowAutoRollinDialog() && !TextUtils.isEmpty(autoStatus) && autoStatus.equals("OFF"))
        {
            dialog = new Mydialog(this, R.style.MyDialogs);
            dialog.show();
        }

    }

    /**
     * Prompt with three choices: tv_1 requests auto-buy ON, tv_2 just closes, and tv_3 stores the
     * preference so the prompt stops appearing.
     */
    class Mydialog extends Dialog implements android.view.View.OnClickListener
    {

        public Mydialog(Context context)
        {
            super(context);

        }

        public Mydialog(Context context, int theme)
        {
            super(context, theme);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.hqb_check_dialog);
            findViewById(R.id.hqb_open_tv_1).setOnClickListener(this);
            findViewById(R.id.hqb_open_tv_2).setOnClickListener(this);
            findViewById(R.id.hqb_open_tv_3).setOnClickListener(this);

        }

        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.hqb_open_tv_1:
                    setopenstates();
                    // dismiss goes through the outer dialog field, which holds this instance.
                    dialog.dismiss();
                    break;

                case R.id.hqb_open_tv_2:
                    dialog.dismiss();
                    break;
                case R.id.hqb_open_tv_3:
                    // Persists false so openDialog skips the prompt on later visits.
                    AppContext.setNeedShowAutoRollinDialog(UIHqbRollIn.this, false);
                    dialog.dismiss();
                    break;
            }

        }
    }

    /**
     * Requests auto-buy ON; the outcome arrives in handler as HQB_SETCHECK_SUCCESS or HANDLE_ERR.
     */
    private void setopenstates()
    {

        // 网络判断
        if (!Tools.isNetAvail(this))
        {
            Tools.showToast(this, getString(R.string.no_net_conn));
            // Without a network connection the prompt is closed here as well before returning.
            dialog.dismiss();
            return;
        }

        // Shares isSending with checSend, so a running buy blocks this request and the reverse.
        if (!isSending)
        {
            AppContext.isNeedLoad = true;

            Tools.showDialog(this);
            isSending = true;

            new Thread()
            {
                public void run()
                {
                    try
                    {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("customerNo", AppContext.getCustomerNo());

                        params.put("autoStatus", "ON");

                        String rev = Caller.doPost1(params, AppContext.getLtLoginKey(),
                                "https://api.payments.example/customerapp/fund/setautobuy");

                        HqbAtRollinResult result = LefuTMsgParser.praseHqbAtRollinResult(rev);

                        UIHelper.sendMsgToHandler(handler, A.HQB_SETCHECK_SUCCESS, result);

                    } catch (WSError e)
                    {
                        UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, e);
                    } catch (Exception e)
                    {
                        A.e("final err,", e);
                        WSError err = new WSError(A.FINAL_ERR);
                        UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, err);
                    }
                };
            }.start();
        }
    }

    /**
     * Keeps the amount field in money format by reverting any edit that fails the pattern.
     */
    private class AmountTextWatcher implements TextWatcher
    {

        // 金额格式：整数或最多两位小数
        private static final String regEx = "^[0-9]+([.]{1}|[.]{1}[0-9]{1,2})?$";

        private Pattern pat = Pattern.compile(regEx);

        private EditText et;

        public AmountTextWatcher(EditText et)
        {
            this.et = et;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        public void onTextChanged(CharSequence charSequence, int start, int before, int count)
        {

            if (!TextUtils.isEmpty(charSequence))
            {
                Matcher matcher = pat.matcher(charSequence.toString());

                // Valid text is remembered in amount; typing a third decimal into "5.25" fails,
                // and the field is reset to "5.25" with the cursor at the end.
                if (matcher.find())
                {
                    amount = charSequence.toString();
                } else if ("0.00".equals(charSequence.toString()))
                {

                    et.setText("0.0");
                    et.setSelection("0.0".length());

                } else
                {
                    // setText re-enters onTextChanged with the stored text, which either matches
                    // or is empty, so the re-entry stops there.
                    et.setText(amount);
                    et.setSelection(amount.length());
                }
            }

        }

        public void afterTextChanged(Editable s)
        {

        }
    }

    /**
     * Created with the activity on the UI thread, so view updates and navigation here run on that
     * thread; each message first clears isSending and closes the progress dialog.
     */
    private Handler handler = new Handler()
    {

        public void handleMessage(Message msg)
        {
            isSending = false;

            Tools.closeDialog();
            switch (msg.what)
            {
                case A.HQB_ROLL_IN_SUCCESS:
                    HqbRollInResult result = (HqbRollInResult) msg.obj;

                    // "SUCCESS" opens the success screen, "ERROR" the fail screen with the server
                    // reason, and any other value the fail screen without a reason; each path
                    // finishes this screen.
                    if ("SUCCESS".equals(result.result))
                    {
                        rollInAmount.setText("");
                        Intent intent = new Intent(UIHqbRollIn.this, UIHqbRollInSuccess.class);
                        intent.putExtra("earningsTime", earningsTime);
                        startActivity(intent);
                        finish();
                    } else if ("ERROR".equals(result.result))
                    {
                        A.i(getResources().getString(R.string.hqb_roll_in_fail));

                        Intent intent = new Intent(UIHqbRollIn.this, UIHqbRollInFail.class);
                        intent.putExtra("reason", result.reason);
                        startActivity(intent);
                        finish();
                    } else
                    {
                        Intent intent = new Intent(UIHqbRollIn.this, UIHqbRollInFail.class);
                        startActivity(intent);
                        finish();
                    }

                    break;
                case A.HQB_SETCHECK_SUCCESS:
                    HqbAtRollinResult results = (HqbAtRollinResult) msg.obj;
                    // On success the prompt preference is turned off, the same as the tv_3 choice.
                    if (results.result.equals("SUCCESS"))
                    {
                        AppContext.setNeedShowAutoRollinDialog(UIHqbRollIn.this, false);
                        Tools.showToast(UIHqbRollIn.this, getString(R.string.hqb_at_open_success));
                    } else
                    {
                        Tools.showToast(UIHqbRollIn.this, getString(R.string.hqb_at_open_fail));
                    }
                    break;
                case A.HANDLE_ERR:

                    WSError err = (WSError) msg.obj;

                    // Codes 840 and 1113 get their own handling; other errors go to showCommonErr,
                    // and if that returns false the error message is toasted.
                    if (err.getErrCode() == 840)
                    {
                        UIHelper.commErrProcess(UIHqbRollIn.this, err);
                    } else if (err.getErrCode() == 1113)
                    {
                        parseStade(UIHqbRollIn.this);
                    } else if (!Tools.showCommonErr(UIHqbRollIn.this, err))
                    {
                        Tools.showToast(UIHqbRollIn.this, err.getMessage());
                    }
                    break;
            }
        }

    };

}
