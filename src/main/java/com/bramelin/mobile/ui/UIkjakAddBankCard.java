/*
 * Collects bank card details for a quick-payment flow and forwards them, with the caller's amount
 * and phone number, to UIKjskAddCardPay. The "flog" extra sets the mode. In "AddNewCard" the payer
 * name and ID number come from the intent and are shown read-only, while in "NoCard" the user
 * types them. When the card number field loses focus, chekBankCard posts the number on a worker
 * thread, and the handler fills in the bank name and sets bankTpe. checkSendMsgHaveCard requires
 * bankTpe before the submit button may start the next screen. isSending and the progress dialog
 * are shared by the request and the handler, which resets both on each reply.
 */
package com.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bramelin.mobile.A;
import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.lefut.KJCardVO;
import com.bramelin.mobile.client.message.LefuTMsgParser;
import com.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 快捷支付Activity，输入银行卡信息
 */
public class UIkjakAddBankCard extends Activity implements View.OnClickListener {
    private static final int GETBANK_TYPE_SUCCESS = 25096;
    private static final int GETBANK_TYPE_FAIL = 25097;

    /**
     * Codes the card-check worker thread posts to handler. A WSError is posted under HANDLE_ERR instead.
     */
    private static final int CHEKBANK_SUCCESS = 25106;
    private static final int CHEKBANK_FAIL = 25107;

    private static final int ADDCARD_SUCCESS = 25104;
    private static final int ADDCARD_FAIL = 25105;


    /**
     * Card inputs. username and uid are bound only in "NoCard" mode, so they stay null otherwise
     * and only the "NoCard" branches read them.
     */
    private EditText bankcode;
    private EditText username;
    private EditText uid;
    private EditText cardYear;
    private EditText cardMonth;
    private EditText CVN2;
    /**
     * Mode taken from the "flog" extra. Only "AddNewCard" and "NoCard" are compared, in initViews,
     * checkSendMsgHaveCard and onClick. A missing extra leaves it null, so neither mode branch
     * runs.
     */
    private String flog;

    /**
     * Holds the message of the first failed check in checkSendMsgHaveCard, which onClick shows as
     * a toast. It keeps its last value until the next failure overwrites it.
     */
    private String checkErroMsg = "";
    private String phoneNum;
    private String amount;

    //有卡要传值的字符串
    private String usernametextview;
    private String uidTtextview;
    /**
     * Bank code from a successful card check. An empty or null value blocks submission. It is
     * cleared when the local format check fails, on CHEKBANK_FAIL and on HANDLE_ERR.
     */
    private String bankTpe;
    private String bankSpecies;

    /**
     * Set before the check thread starts and cleared by the handler, so a focus change while a
     * check is pending starts no second request.
     */
    private boolean isSending = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kjsk_add_card);
        // The extras are read before initViews because initViews uses flog, phoneNum and the payer
        // fields to fill and choose views.
        flog =  getIntent().getStringExtra("flog");

        phoneNum = getIntent().getStringExtra("phoneNum");
        usernametextview = getIntent().getStringExtra("payerName");
        uidTtextview = getIntent().getStringExtra("cerNo");
        amount = getIntent().getStringExtra("amount");
        initViews();

    }

    /**
     * 初始化布局控件
     */
    private void initViews() {
        ((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.tool_title_consume));

        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);

        ((TextView)findViewById(R.id.kjsk_add_card_phonenum)).setText(phoneNum);
        findViewById(R.id.kjsk_addcard_btn).setOnClickListener(this);

        bankcode = (EditText) findViewById(R.id.kjsk_sk_bank_num);
        // The check runs when the field loses focus. The number must pass Tools.checkCreditCard
        // and be longer than 12 characters, so at least 13. Anything else shows a toast, clears
        // the stored bank code and makes no request.
        bankcode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only the focus-lost transition triggers validation. Gaining focus does nothing.
                if (!v.hasFocus()) {
                    if (Tools.checkCreditCard(bankcode.getText().toString()) && bankcode.getText().toString().length() > 12) {
                        chekBankCard();
                    } else {
                        bankTpe = null;
                        Tools.showToast(UIkjakAddBankCard.this, getString(R.string.kjsk_chek_xyk));
                    }
                }
            }
        });

        // In "AddNewCard" the editable name and ID fields are hidden and replaced by TextViews
        // showing the intent's values. In "NoCard" the editable fields stay visible and are bound
        // for reading.
        if("AddNewCard".equals(flog)){
            findViewById(R.id.kjsk_sk_name).setVisibility(View.GONE);
            findViewById(R.id.kjsk_add_card_username).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.kjsk_add_card_username)).setText(usernametextview);
            findViewById(R.id.kjsk_addnewcard_uid).setVisibility(View.GONE);
            findViewById(R.id.kjsk_addnewcard_uid_t).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.kjsk_addnewcard_uid_t)).setText(uidTtextview);

        }else if("NoCard".equals(flog)){
            username = (EditText) findViewById(R.id.kjsk_sk_name);
            uid = (EditText) findViewById(R.id.kjsk_addnewcard_uid);
        }


        cardYear = (EditText) findViewById(R.id.kjsk_sk_card_year);
        cardMonth = (EditText) findViewById(R.id.kjsk_sk_card_mounth);
        CVN2 = (EditText) findViewById(R.id.kjsk_sk_card_uid_num);

        findViewById(R.id.kjsk_addcard_btn).setOnClickListener(this);
    }

    /**
     * 检查 输入的数据
     */
    private boolean checkSendMsgHaveCard(){

        // Checks run in order and stop at the first empty value, so only one message is reported;
        // in "NoCard" the name and ID come first. For example, with number, month and year filled
        // but CVN2 empty, the CVN2 message is set even if bankTpe is also null. Any other flog
        // value passes with no checks, and onClick then matches neither mode and starts nothing.
        boolean valid = false;
        if("AddNewCard".equals(flog)){
            if(TextUtils.isEmpty(bankcode.getText().toString())){
                checkErroMsg = "银行卡号不能为空";
            }else if(TextUtils.isEmpty(cardMonth.getText().toString())){
                checkErroMsg = "卡有效期月份不能为空";
            }else if(TextUtils.isEmpty(cardYear.getText().toString())){
                checkErroMsg = "卡有效期年份不能为空";
            }else if(TextUtils.isEmpty(CVN2.getText().toString())){
                checkErroMsg = "卡验证码不能为空";
            }else if(TextUtils.isEmpty(bankTpe)){
                checkErroMsg = "银行卡卡号有误";
            }else{
                valid =true;
            }
        }else if("NoCard".equals(flog)){
            if(TextUtils.isEmpty(username.getText().toString())){
                checkErroMsg = "用户名不能为空";
            }else if(TextUtils.isEmpty(uid.getText().toString())){
                checkErroMsg = "身份证号不能为空";
            }else if(TextUtils.isEmpty(bankcode.getText().toString())){
                checkErroMsg = "银行卡号不能为空";
            }else if(TextUtils.isEmpty(cardMonth.getText().toString())){
                checkErroMsg = "卡有效期月份不能为空";
            }else if(TextUtils.isEmpty(cardYear.getText().toString())){
                checkErroMsg = "卡有效期年份不能为空";
            }else if(TextUtils.isEmpty(CVN2.getText().toString())){
                checkErroMsg = "卡验证码不能为空";
            }else if(TextUtils.isEmpty(bankTpe)){
                checkErroMsg = "银行卡卡号有误";
            }else{
                valid =true;

            }
        }else{
            valid = true;
        }

        return valid;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.kjsk_addcard_btn:
                if(checkSendMsgHaveCard()){
                    if("AddNewCard".equals(flog)){
                        // This path sends the payer name and ID from the intent, not from typed
                        // fields, together with the typed card data. The expiry year is given the
                        // same "20" prefix as in the other path.
                        Intent intent = new Intent(this,UIKjskAddCardPay.class);
                        intent.putExtra("amount", amount);
                        intent.putExtra("payerName",usernametextview);
                        intent.putExtra("cerNo",uidTtextview);
                        intent.putExtra("phoneNum", phoneNum);
                        intent.putExtra("bankCardNo",bankcode.getText().toString());
                        intent.putExtra("expireYear","20"+cardYear.getText().toString());
                        intent.putExtra("expireMonth",cardMonth.getText().toString());
                        intent.putExtra("bankTpe",bankTpe);
                        intent.putExtra("CVN2",CVN2.getText().toString());
                        startActivity(intent);
                    }else if("NoCard".equals(flog)){

                        Intent intent = new Intent(this,UIKjskAddCardPay.class);
                        intent.putExtra("amount", amount);
                        intent.putExtra("phoneNum", phoneNum);
                        intent.putExtra("payerName",username.getText().toString());
                        intent.putExtra("cerNo",uid.getText().toString());
                        intent.putExtra("bankCardNo",bankcode.getText().toString());
                        // As in the "AddNewCard" path, the year gets a "20" prefix, so "27" is sent
                        // as "2027".
                        intent.putExtra("expireYear","20"+cardYear.getText().toString());
                        intent.putExtra("expireMonth",cardMonth.getText().toString());
                        intent.putExtra("CVN2",CVN2.getText().toString());
                        intent.putExtra("bankTpe",bankTpe);

                        startActivity(intent);
                    }
                }else{
                    Tools.showToast(this,checkErroMsg);
                }
                break;

            case R.id.main_head_back:
                // The header back button closes this screen and returns to the caller.
                finish();
                break;
        }
    }

    private void chekBankCard() {
        // With no network only a toast is shown. No request is made and bankTpe keeps its current
        // value.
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

                            // The outcome always reaches the handler: CHEKBANK_SUCCESS with the
                            // parsed KJCardVO, HANDLE_ERR with the WSError, or CHEKBANK_FAIL for any
                            // other exception.
                            Map<String, String> params = new HashMap<>();
                            params.put("customerNo", AppContext.getCustomerNo());
                            // Only the customer number and the typed card number are sent. The
                            // login key from AppContext is handed to Caller.doPost1 with them.
                            params.put("bankCardNo", bankcode.getText().toString());

                            String rev = Caller.doPost1(params, AppContext.getLtLoginKey(),
                                    "https://api.example/customerapp/fastPay/checkBankMessage");
                            // The reply is parsed into a KJCardVO, whose bankName and bankCode the
                            // handler uses.
                            KJCardVO result = LefuTMsgParser.parseKJCardVO(rev);
                            UIHelper.sendMsgToHandler(handler, CHEKBANK_SUCCESS, result);

                        } catch (WSError e) {
                            UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, e);
                        } catch (Exception e) {
                            UIHelper.sendMsgToHandler(handler, CHEKBANK_FAIL);
                        }
                    }
                }.start();
            }
        }
    }


    /**
     * Created with the no-argument constructor while the activity is built, so worker results are
     * handled on that thread's Looper, where views can be updated.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Every message clears isSending and closes the dialog before dispatch. This includes
            // CHEKBANK_FAIL, which clears bankTpe and shows a toast.
            isSending = false;
            Tools.closeDialog();

            switch (msg.what) {

                case CHEKBANK_SUCCESS:
                    // Shows the bank name and stores bankCode in bankTpe, which lets
                    // checkSendMsgHaveCard pass.
                    KJCardVO resrult = (KJCardVO) msg.obj;
                    ((TextView)findViewById(R.id.kjsk_add_card_cardzl)).setText(resrult.bankName);
                    bankTpe = resrult.bankCode;
                    break;

                case CHEKBANK_FAIL:
                    bankTpe = null;
                    Tools.showToast(UIkjakAddBankCard.this, "银行卡校验失败，请重试");
                    break;



                case A.HANDLE_ERR: // 处理平台请求错误，展示UI，用户进行下一步操作
                    WSError err0 = (WSError) msg.obj;
                    bankTpe = null;
                    // Code 1096 means the card is not supported. The bank name is masked with
                    // "***", and bankTpe has been cleared above.
                    if(err0.getErrCode()==1096) {
                        LefuLogger.e(err0+"");
                        ((TextView)findViewById(R.id.kjsk_add_card_cardzl)).setText("***");
                        Tools.showToast(UIkjakAddBankCard.this,"此卡不支持快捷支付服务");
                        return;
                    }
                    // Other errors go to Tools.showCommonErr first. If it returns false, the
                    // error's own message is shown as a toast.
                    if (!Tools.showCommonErr(UIkjakAddBankCard.this, err0)) {
                        Tools.showToast(UIkjakAddBankCard.this, err0.getMessage());
                        return;
                    }
                    break;

                case ADDCARD_SUCCESS:
                    Intent intent = new Intent(UIkjakAddBankCard.this,UIKjskAddCardPay.class);
                    intent.putExtra("phoneNum",phoneNum);
                    intent.putExtra("amount", amount);
                    intent.putExtra("bankTpe",bankTpe);
                    intent.putExtra("bankSpecies",bankSpecies);
                    intent.putExtra("bankcode",bankcode.getText().toString());
                    startActivity(intent);
                    finish();
                    break;
            }

        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // Back finishes the activity and still passes the key event to super.
        if(keyCode == KeyEvent.KEYCODE_BACK){

            this.finish();

        }
        return super.onKeyDown(keyCode, event);
    }
}
