/*
 * Shows the payer's saved bank cards for the amount passed in, sends an SMS verification code by
 * placing an order for the chosen card, then pays that order with the code the user enters.
 * onCreate reads the card JSON array, the amount and the phone number from the intent; parseJSO
 * fills list, and the PARSE_SUCCESS message builds the adapter and the add-card footer. Tapping a
 * card copies its fields into the activity fields that getOrder posts, and a SUCCESS order result
 * stores outOrderId, which the pay button needs before payOrder runs. Both requests run on worker
 * threads and report back through handler, and isSending, set before a request and cleared by each
 * result case, keeps a second request from starting while one is running.
 */
package com.bramelin.mobile.ui;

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

import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.adptr.KjfkCardAdapter;
import com.bramelin.mobile.client.bean.lefut.KjfkPayResult;
import com.bramelin.mobile.client.bean.lefut.KjskBankCardVO;
import com.bramelin.mobile.client.bean.lefut.KjskSetOderResult;
import com.bramelin.mobile.client.message.LefuTMsgParser;
import com.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UIKjskHaveCard extends Activity implements View.OnClickListener {



    private ListView listview ;
    /**
     * Created only in the PARSE_SUCCESS case, so it stays null when the card JSON is missing or
     * fails to parse; its indext field holds the selected row.
     */
    private KjfkCardAdapter adapter;
    /**
     * Cards parsed from the intent JSON, in array order; the adapter is built on this same list
     * object.
     */
    private ArrayList<KjskBankCardVO> list = new ArrayList<KjskBankCardVO>();
    /**
     * While disabled, the get-code button also shows the seconds left in the countdown.
     */
    private TextView getShorMsg ;//获取短信
    private EditText simcode;
    /**
     * True from when getOrder or payOrder starts a worker thread until the handler gets that
     * request's result; while it is true, neither method starts another request.
     */
    private boolean isSending = false;

    /**
     * These are message codes for the handler. They must stay distinct from each other and from 99
     * and HANDLE_ERR.
     */
    private static final int PARSE_SUCCESS = 25091;
    private static final int SETORDER_SUCCESS=25092;
    private static final int SETORDER_FAIL=25093;
    private static final int PAYRDER_SUCCESS=25094;
    private static final int PAYRDER_FAIL = 401511;
    private static final int PARSE_FAIL=25096;

    /**
     * These card fields stay null until a list row is tapped, which copies them from that card;
     * checkMsg tests two of them and getOrder sends all six.
     */
    private String payerName; //持卡人姓名
    private String cerNo; //身份证号码
    private String bankCardNo ;//银行卡号
    private String CVN2 ;
    private String expireYear;
    private String expireMonth;
    /**
     * Taken from the intent's amount extra, shown on screen, sent with the order and passed on to
     * the add-card screen.
     */
    private String amount = "";
    private String bankcardjso;
    private String phoneNum;
    /**
     * Set only when an order result reports SUCCESS; the pay button won't call payOrder while it
     * is empty.
     */
    private String outOrderId;
    private String errMsg = "";
	/**
	 * Footer row inflated in initViews and attached in PARSE_SUCCESS; tapping it opens the
	 * add-card screen.
	 */
	private View layout;
	/**
	 * Enclosing scroll view whose touch interception the list's touch listener turns off and on.
	 */
	private ScrollView scrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.kjsk_sk_select_bank);
        bankcardjso  = getIntent().getStringExtra("bankcardjso");
        scrollView = (ScrollView) findViewById(R.id.kjsk_have_card_scrol);
        amount  = getIntent().getStringExtra("amount");
        phoneNum  = getIntent().getStringExtra("phoneNum");
        // parseJSO runs only for a non-empty extra; otherwise list stays empty and no adapter is
        // set. The PARSE_SUCCESS case uses listview and layout, which initViews assigns on the
        // next line, so the handler must not process that message before initViews has run.
        if (!TextUtils.isEmpty(bankcardjso)) {
            parseJSO(bankcardjso);
        }
        initViews();
    }


    private void initViews() {
        listview = (ListView) findViewById(R.id.kjsk_bankcard_listview);
        // Inflating with the list as parent but without attaching gives the footer the list's
        // layout params; PARSE_SUCCESS adds it with addFooterView.
        layout = this.getLayoutInflater().inflate(R.layout.kjsk_footer, listview, false);
        // The add-card screen gets the first parsed card's holder name and ID number, the phone
        // number, the amount and flog set to AddNewCard.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UIKjskHaveCard.this,UIkjakAddBankCard.class);
                intent.putExtra("phoneNum",phoneNum);
                intent.putExtra("payerName",list.get(0).payerName);
                intent.putExtra("cerNo",list.get(0).certNo);
                intent.putExtra("flog", "AddNewCard");
                intent.putExtra("amount",amount);
                startActivity(intent);

            }
        });
        // While a finger is down or moving on the list, the scroll view is told not to intercept
        // touches, so the list can scroll inside it; ACTION_UP allows interception again.
        // Returning false leaves the event to the list's own handling.
        listview.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_UP){//当手指离开的时候
                    scrollView.requestDisallowInterceptTouchEvent(false);
                }else{
                    scrollView.requestDisallowInterceptTouchEvent(true);
                }
                return false;
            }
        });
        ((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.tool_title_consume));
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        TextView conusmAmm = (TextView) findViewById(R.id.kjsk_sk_selectbank_amount);
        conusmAmm.setText(amount);
        getShorMsg = (TextView) findViewById(R.id.kjsk_sk_selec_bank_add_getsimcode);
        getShorMsg.setOnClickListener(this);
        simcode = (EditText) findViewById(R.id.kjsk_sk_seletbank_simcode);
        findViewById(R.id.kjsk_sk_select_fk).setOnClickListener(this);
        // Selecting a row stores its position in adapter.indext and copies that card's fields for
        // checkMsg and getOrder; notifyDataSetChanged redraws the rows after indext changes.
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
                adapter.indext=position;
                cerNo = list.get(position).certNo;
                payerName= list.get(position).payerName;
                CVN2 = list.get(position).CVN2;
                expireYear=list.get(position).expireYear;
                expireMonth=list.get(position).expireMonth;
                bankCardNo=list.get(position).ebankCardNo;
                adapter.notifyDataSetChanged();

            }
        });


    }
    /**
     * Time in milliseconds when the last countdown started.
     */
    private long time = 0L;
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.kjsk_sk_selec_bank_add_getsimcode :
                // checkMsg passes only after a card row has been tapped.
                if (checkMsg()) {
                    // A new 60-second countdown starts only when at least 60 seconds have passed
                    // since the last one started. The first tap always passes because time starts
                    // at 0. A tap inside the window still disables the button and requests the
                    // order again, but it keeps the running countdown.
                    if(60 <=(System.currentTimeMillis() - time)/1000) {
                        // Elapsed seconds use integer division: 59999 ms gives 59 and no new
                        // countdown, while 60000 ms gives 60 and starts one. The code 0x63 has the
                        // same value as the 99 case in handler, and arg1 carries the 60 seconds
                        // left.
                        Message msg = new Message();
                        msg.what = 0x63;
                        msg.arg1 = 60;
                        // Dropping any pending tick keeps two countdown chains from running at
                        // once.
                        handler.removeMessages(0x63);
                        handler.sendMessage(msg);
                        time = System.currentTimeMillis();
                        getShorMsg.setBackgroundResource(R.drawable.kjsk_code_bg_select);
                    }
                    // The button stays disabled until the countdown reaches 0 in handler, so it
                    // can't be tapped again during the countdown.
                    getShorMsg.setEnabled(false);
                    getOrder();
                }else {
                    Tools.showToast(this,"请选择银行卡");
                }
                break;
            case R.id.kjsk_sk_select_fk:
                // Paying needs a non-empty code and an outOrderId from a successful order, and the
                // two toasts tell these cases apart.
                if(TextUtils.isEmpty(simcode.getText().toString())){
                    Tools.showToast(this,"验证码不能为空");
                }else {
                    if(!TextUtils.isEmpty(outOrderId)){
                        payOrder();
                    }else {
                        Tools.showToast(this,"请获取验证码");
                    }
                }
                break;
            case R.id.main_head_back:
                this.finish();
                break;
        }
    }



    /**
     * Created while the activity is constructed, so it uses that thread's looper and every case
     * runs on the UI thread, where views may be touched; the worker threads only post messages to
     * it.
     */
    private Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Countdown tick: shows arg1 seconds and, while arg1 is above 0, posts the next
                // tick with arg1 - 1 one second later. Starting from 60 this gives 61 ticks over
                // about 60 seconds, and the 0 tick restores the background, the text and the
                // enabled state.
                case 99:
                    getShorMsg.setText(msg.arg1+"秒");
                    if (msg.arg1 <= 0) {
                        getShorMsg.setBackgroundResource(R.drawable.kjsk_code_bg);
                        getShorMsg.setText("获取");
                        getShorMsg.setEnabled(true);
                    }else{
                        Message newmsg=new Message();
                        newmsg.arg1=msg.arg1-1;
                        msg.arg2=0;
                        newmsg.what= 99;
                        UIKjskHaveCard.this.handler.sendMessageDelayed(newmsg, 1000);

                    }

                    break;
                // HANDLE_ERR carries the WSError thrown by getOrder.
                case A.HANDLE_ERR:
                    // Two specific error codes go to commErrProcess; for the rest showCommonErr is
                    // tried, and the error's message is toasted when it returns false.
                    isSending=false;
                    Tools.closeDialog();
                    WSError err1 =(WSError) msg.obj;
                    if(err1.getErrCode()==1090){
                        UIHelper.commErrProcess(UIKjskHaveCard.this, err1);
                    }else if(err1.getErrCode() == 1080){
                        UIHelper.commErrProcess(UIKjskHaveCard.this, err1);
                    }else{
                        if(!Tools.showCommonErr(UIKjskHaveCard.this, err1)){
                            Tools.showToast(UIKjskHaveCard.this,err1.getMessage());
                        }
                    }
                    break;
                // Shows the first card's holder name, then adds the footer before calling
                // setAdapter, which is the order older Android versions require for footers.
                case PARSE_SUCCESS:
                    TextView channel = (TextView) findViewById(R.id.kjsk_sk_selectbank_name	);
                    channel.setText(list.get(0).payerName);
                    adapter =new KjfkCardAdapter(UIKjskHaveCard.this,list,R.layout.kjfk_card_listitem);
                    listview.addFooterView(layout);
                    listview.setAdapter(adapter);
                    break;
                case SETORDER_SUCCESS:
                    isSending=false;
                    Tools.closeDialog();
                    KjskSetOderResult bean = (KjskSetOderResult) msg.obj;
                    // Only a handlerResult of SUCCESS stores outOrderId. FAILED shows the server's
                    // errorMsg and any other value shows the E01 toast; in both of those cases an
                    // earlier outOrderId is kept.
                    if("SUCCESS".equals(bean.handlerResult)){
                        outOrderId = bean.outOrderId;
                        Tools.showToast(UIKjskHaveCard.this,"发送验证码成功");
                    }else if("FAILED".equals(bean.handlerResult)){
                        Tools.showToast(UIKjskHaveCard.this,bean.errorMsg);
                    }else {
                        Tools.showToast(UIKjskHaveCard.this,"发送验证码失败E01");
                    }
                    break;
                // Reached for any exception other than WSError in getOrder, parsing included; a
                // countdown already started keeps running.
                case SETORDER_FAIL:
                    isSending=false;
                    Tools.closeDialog();
                    Tools.showToast(UIKjskHaveCard.this,"发送验证码失败");
                    break;
                case PAYRDER_SUCCESS:
                    isSending=false;
                    Tools.closeDialog();
                    KjfkPayResult result = (KjfkPayResult) msg.obj;
                    // SUCCESS opens the success screen, FAILED opens the fail screen with
                    // responseMsg as errcode and errorMsg as erromsg, and any other value only
                    // shows a toast; each of the three branches finishes this activity.
                    if("SUCCESS".equals(result.handlerResult)){
                        Intent intent = new Intent(UIKjskHaveCard.this,UIKjskSuccess.class);
                        startActivity(intent);
                        UIKjskHaveCard.this.finish();
                    }else if("FAILED".equals(result.handlerResult)){
                        Intent intent = new Intent(UIKjskHaveCard.this,UIKjskFail.class);
                        intent.putExtra("errcode",result.responseMsg);
                        intent.putExtra("erromsg",result.errorMsg);
                        startActivity(intent);
                        UIKjskHaveCard.this.finish();
                    }else {
                        Tools.showToast(UIKjskHaveCard.this,"付款失败E01");
                        UIKjskHaveCard.this.finish();
                    }

                    break;
                // payOrder sends every exception here, WSError included, so a payment error never
                // goes through HANDLE_ERR; the activity then finishes.
                case PAYRDER_FAIL:
                    isSending=false;
                    Tools.closeDialog();
                    Tools.showToast(UIKjskHaveCard.this,"付款失败");
                    UIKjskHaveCard.this.finish();
                    break;
                // Nothing is done: list keeps any cards added before the failure, but no adapter
                // or footer is set.
                case PARSE_FAIL:
                    break;
                default:
                    break;
            }
        }

    };





    /**
     * Expects a JSON array of card objects. optString gives an empty string for a missing key, and
     * the JSON key bankCardNo fills the field ebankCardNo. A malformed string, or an element that
     * is not an object, throws and the catch posts PARSE_FAIL; an empty array adds nothing and
     * still posts PARSE_SUCCESS.
     */
    private void parseJSO(String msg){
        try {

            JSONArray array = new JSONArray(msg);
            for(int i = 0; i < array.length(); i++) {
                JSONObject orderObj = (JSONObject) array.opt(i);
                KjskBankCardVO bankCardVO= new  KjskBankCardVO();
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

    /**判断客户信息*/
    private boolean checkMsg(){
        // Returns true only when cerNo and payerName are both non-empty, which happens after a row
        // is tapped; otherwise errMsg is set.
        boolean valid=false;

        if (TextUtils.isEmpty(cerNo)) {
            errMsg = "请选择银行卡" ;
        } else if (TextUtils.isEmpty(payerName)) {
            errMsg = "请选择银行卡" ;
        } else if (TextUtils.isEmpty(payerName)) {
            errMsg = "请选择银行卡" ;
        }else {
            valid = true;
        }
        return valid;
    }

    private void getOrder() {
        // Without network only a toast is shown and no request starts. The progress dialog is
        // shown before the isSending check, so a call made while a request is running shows it
        // without starting a thread, and the running request's result case closes it.
        if (!Tools.isNetAvail(this)) {
            Tools.showToast(this, this.getString(R.string.network_not_connected));
        } else {
            Tools.showDialog(this);
            if (!isSending) {
                isSending = true;
                // The worker posts exactly one message: SETORDER_SUCCESS with the parsed result,
                // HANDLE_ERR with a WSError, or SETORDER_FAIL for any other exception, and each of
                // those cases clears isSending. The card fields are read when the thread runs, so
                // it sends whichever card is selected at that moment.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("customerNo", AppContext.getCustomerNo());
                            params.put("payerMobNo", phoneNum);
                            params.put("certNo", cerNo);
                            params.put("payerName", payerName);
                            params.put("CVN2", CVN2);
                            params.put("expireYear",expireYear);
                            params.put("expireMonth", expireMonth);
                            params.put("bankCardNo", bankCardNo);
                            params.put("amount", amount);
                            String rev = Caller.doPost1(params, AppContext.getLtLoginKey(),
                                    "https://v.payapp.example/customerapp/fastPay/fastPayPlaceOrder");

                            KjskSetOderResult result = LefuTMsgParser.parseKjskSetOderResult(rev);
                            UIHelper.sendMsgToHandler(handler, SETORDER_SUCCESS, result);
                        } catch (WSError err) {
                            UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, err);
                        } catch (Exception e) {
                            UIHelper.sendMsgToHandler(handler, SETORDER_FAIL);
                        }
                    }
                }.start();
            }
        }
    }


    private void payOrder() {
        if (!Tools.isNetAvail(this)) {
            Tools.showToast(this, this.getString(R.string.network_not_connected));
        } else {
            Tools.showDialog(this);
            if (!isSending) {
                isSending = true;
                // Sends the stored outOrderId and the entered code, which is read from simcode
                // inside the thread when the request is built. Any exception, WSError included,
                // posts PAYRDER_FAIL.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("customerNo", AppContext.getCustomerNo());
                            params.put("outOrderId", outOrderId);
                            params.put("verifyCode", simcode.getText().toString());
                            String rev = Caller.doPost1(params, AppContext.getLtLoginKey(),
                                    "https://v.payapp.example/customerapp/fastPay/fastPay");

                            KjfkPayResult result = LefuTMsgParser.parseKjfkPayResult(rev);
                            UIHelper.sendMsgToHandler(handler, PAYRDER_SUCCESS, result);
                        } catch (Exception e) {
                            UIHelper.sendMsgToHandler(handler, PAYRDER_FAIL);
                        }
                    }
                }.start();
            }
        }
    }





    @Override
    protected void onDestroy() {
        // Removing pending ticks stops the countdown chain, which would otherwise keep
        // rescheduling itself on handler after the activity is gone.
        handler.removeMessages(99);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity before the event is passed on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
