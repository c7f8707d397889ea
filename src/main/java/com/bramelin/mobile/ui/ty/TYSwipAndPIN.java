/*
 * An activity that runs the card-reading half of a card-reader transaction. It shows the amount
 * and labels for the chosen business type and animates swipe and insert prompts while it waits for
 * a magnetic or chip card. It then reads the card number and track 2, takes a PIN, reads the batch
 * and trace numbers from the device and advances the trace number there, and then opens the next
 * trading screen. Reader callbacks and worker threads post message codes to one main-thread
 * Handler, which makes every view and animation change and chooses the next step. Results pass to
 * later screens through static AppContext fields, so those screens depend on this order: card
 * type, card number and track 2, pin block, batch number, trace number.
 */
package com.bramelin.mobile.ui.ty;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralero.mpos.util.Log;
import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.http.facade.Caller;
import com.bramelin.mobile.iso8583.utils.ISO8583Utile;
import com.lansavex.bramelin.mobile.ui.UIMoneyBean;
import com.bramelin.mobile.ui.UINavi;
import com.bramelin.mobile.ui.UIPayerActivity;
import com.bramelin.mobile.ui.UIRzSwipCardOne;
import com.bramelin.mobile.ui.common.ConsumeScreen;
import com.bramelin.mobile.ui.common.ConsumeScreenVip;
import com.bramelin.mobile.ui.common.OrderScreen;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.bramelin.mobile.utils.vo.NaviPage;
import com.whty.lfmposlib.command.CardType;
import com.whty.lfmposlib.command.WaitCardType;
import com.whty.lfmposlib.listener.CloseDeviceListener;
import com.whty.lfmposlib.listener.EMVProcessListener;
import com.whty.lfmposlib.listener.GetEncPinblockListener;
import com.whty.lfmposlib.listener.GetPANListener;
import com.whty.lfmposlib.listener.GetTrackDataCipherListener;
import com.whty.lfmposlib.listener.GetUserDataListener;
import com.whty.lfmposlib.listener.InputPinListener;
import com.whty.lfmposlib.listener.PBOCStartListener;
import com.whty.lfmposlib.listener.SetUserDataListener;
import com.whty.lfmposlib.listener.WaitingCardListener;
import com.whty.lfmposlib.util.InputPinParameter;
import com.whty.lfmposlib.util.MPosEMVProcessResult;
import com.whty.lfmposlib.util.StartPBOCParam;
import com.whty.lfmposlib.util.StartPBOCResult;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Every step runs through the handler. For example, a chip card goes waiting card, then
 * registCallback, then PBOC start, then INPUT_PIN, then the PIN dialog, then CREATE_PINBLOK, then
 * getPinblock, then PIN_SUCCESS, then readBatchNoSysNo, then updateSysNoToPOS, and finally
 * nextBusiness.
 */
public class TYSwipAndPIN extends Activity implements View.OnClickListener {

    /**
     * The magnetic card and IC card images take turns. startSwip hides the IC image and startINPUT
     * hides the magnetic one, so only one prompt moves at a time.
     */
    private ImageView magneticCard;
    private ImageView icCard;
    
    /**
     * The hand image is hidden during the card prompts and shown with a looping animation by
     * changeToPWDAnim once the card has been read.
     */
    private ImageView hand;

    /**
     * These are the message codes the handler switches on. Each must differ from the others. Only
     * the what value matters, and arg1 and obj carry error codes, typed text or messages.
     */
    private static final int START_SWIP = 1234;
    private static final int START_SWIP_INSERT_CARD_1 = 54;
    private static final int WAIT_CARD_ING_SUCCESS = 100;
    private static final int WAIT_CARD_ING_FAILED = -100;
    private static final int PIN_SUCCESS = 200; //PIN and get data
    private static final int START_INSERT = 4321;
    private static final int DEV_INTERACT_CANCLE = 235;
    private static final int DEV_INTERACT_ERR = 2312;
    private static final int PIN_FAILED = -200;
    private static final int CREATE_PINBLOK = 234;
    private static final int CHECK_FAILED = 2;
    private static final int CHECK_SUCCESS = 3;
    private static final int STOP_ALL_ANIM = 342;
    /**
     * Posted when the card data is ready and no server check of the card is needed; the handler
     * then opens the PIN dialog.
     */
    protected static final int INPUT_PIN = 156;
    private TextView pageTitle;

    /**
     * Length in milliseconds of each prompt animation. It is also the delay between the
     * alternating swipe and insert steps, so one full cycle takes 4000 ms.
     */
    private static final int DURATION = 2000;
    /**
     * Set from the businessType extra in setupView, with 21 as the default. It picks the labels,
     * the reader prompt, the PBOC transaction type, the screen opened on cancel and the screen
     * opened after the PIN.
     */
    private int currentBusinessType;
    private TextView cardNumber;
    /**
     * Holds the name of the CardType enum value the reader reported. For business type 92 it is
     * passed to TYTrading as the ICFlag extra.
     */
    private String mCardType = "";
    /**
     * Built and shown by enterPIN. Its own buttons dismiss it, and onDestroy only drops the
     * reference.
     */
    private Dialog pwdEnterDialog;
    /**
     * Only filled for business type 81, from the bean extra. PIN_SUCCESS hands it on to
     * UIPayerActivity unchanged.
     */
    private UIMoneyBean extra;
    private ImageView showImg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while the customer swipes or types, which can take longer than the
        // display timeout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.ldswipcard_layout);
        // This must run before the branch below, because setupView is where currentBusinessType is
        // read from the intent.
        setupView();
        // Business type 61 and the flag mode get the handler-driven loop that alternates swipe and
        // insert. Every other type gets one swipe animation that repeats forever, because a repeat
        // count of -1 means infinite.
        if (currentBusinessType == 61) {
            UIHelper.sendMsgToHandler(handler, START_SWIP);
        } else {
            if("12345".equals(getIntent().getStringExtra("flag"))) {
                UIHelper.sendMsgToHandler(handler, START_SWIP);
            } else {
                startSwip(-1);
            }   
        }
        // Clears the expiry left by an earlier card. Only the chip path sets it again from track
        // 2.
        AppContext.validity=null;
        // Starts waiting for the card on a worker thread, so the layout and animation above are
        // already shown while the reader blocks.
        startBusiness();
    }

    @SuppressLint("NewApi")
    private void setupView() {
        
        showImg = (ImageView)findViewById(R.id.pos_icon);
        showImg.setBackground(getResources().getDrawable(R.drawable.ty_face));
        
        magneticCard = (ImageView) findViewById(R.id.magnetic_card_img);
        icCard = (ImageView) findViewById(R.id.ic_card_img);
        hand = (ImageView)findViewById(R.id.hand);
        
        pageTitle = (TextView) findViewById(R.id.main_head_title);
        pageTitle.setText(getString(R.string.plz_swipe));
        TextView smallTitle = (TextView) findViewById(R.id.small_label);
        smallTitle.setVisibility(View.VISIBLE);
        TextView amountTitle = (TextView) findViewById(R.id.amount_title);
        cardNumber = (TextView) findViewById(R.id.card_number1);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        // If the extra is missing, the screen behaves as business type 21 and shows the consume
        // labels and AppContext.amountForShow.
        currentBusinessType = getIntent().getIntExtra("businessType", 21);
        if (currentBusinessType == 31) {
            smallTitle.setText(getString(R.string.repeal_));
            amountTitle.setText(getString(R.string.repeal_amount));
            TextView tvamount = (TextView) findViewById(R.id.amount_value);
            tvamount.setText(AppContext.amountForShow);
        } else if (currentBusinessType == 21 || currentBusinessType == 92) {
            smallTitle.setText(getString(R.string.consume_));
            amountTitle.setText(getString(R.string.consume_amount));
            TextView tvamount = (TextView) findViewById(R.id.amount_value);
            tvamount.setText(AppContext.amountForShow);
        } else if (currentBusinessType == 41) {
            smallTitle.setText(getString(R.string.balance_));
            amountTitle.setVisibility(View.INVISIBLE);
            amountTitle.setVisibility(View.GONE);
            findViewById(R.id.amount_value).setVisibility(View.GONE);
        } else if (currentBusinessType == 51) { //pay
            smallTitle.setText(getString(R.string.tool_function_sub_title1));
            findViewById(R.id.tip).setVisibility(View.GONE);
            findViewById(R.id.help_layout_11).setVisibility(View.GONE);
            // In flag mode the whole amount block is hidden and a different title is shown. In the
            // other case this type shows the stored credit card number and two amounts.
            if("12345".equals(getIntent().getStringExtra("flag"))) {
                findViewById(R.id.amount_layout).setVisibility(View.GONE);
                pageTitle.setText(getString(R.string.tool_function_sub_title2));
            } else {
                pageTitle.setText(getString(R.string.tool_function_sub_title3));
                TextView tvsubitle = (TextView) findViewById(R.id.card_title1);
                tvsubitle.setText(R.string.content_sub_title1);
                cardNumber.setText(AppContext.creditCardNoForShow);
                amountTitle = (TextView) findViewById(R.id.amount_title);
                amountTitle.setText(getString(R.string.ccpb_edit_text_tips_1));
                TextView tvamount = (TextView) findViewById(R.id.amount_value);
                tvamount.setText(AppContext.amountForShow);

                findViewById(R.id.ccpb_amount_title).setVisibility(View.VISIBLE);
                TextView tvcaccpbamount = (TextView) findViewById(R.id.ccpb_amount_value);
                tvcaccpbamount.setVisibility(View.VISIBLE);
                tvcaccpbamount.setText(AppContext.ccpbAmountForShow);
            }
        } else if (currentBusinessType == 61) {
            smallTitle.setText(getString(R.string.tool_cz_title));
            findViewById(R.id.tip).setVisibility(View.GONE);
            findViewById(R.id.help_layout_11).setVisibility(View.GONE);
            amountTitle.setText(getString(R.string.phoneno_title));
            TextView tvcaccpbamount = (TextView) findViewById(R.id.amount_value);
            tvcaccpbamount.setText(AppContext.phonenumber);

            TextView tvSub = (TextView) findViewById(R.id.card_title1);
            tvSub.setText(R.string.cz_amount_title);
            // Business type 61 reuses the card number rows to show the recharge amount and the
            // actual amount, while the amount row shows the phone number.
            tvcaccpbamount = (TextView) findViewById(R.id.card_number1);
            tvcaccpbamount.setText(AppContext.rcgAmountForShow);

            tvSub = (TextView) findViewById(R.id.card_title);
            tvSub.setVisibility(View.VISIBLE);
            tvSub.setText(R.string.acturl_amount_title);
            tvcaccpbamount = (TextView) findViewById(R.id.card_number);
            tvcaccpbamount.setVisibility(View.VISIBLE);
            tvcaccpbamount.setText(AppContext.amountForShow);
        } else if (currentBusinessType == 71) {
            smallTitle.setText(getString(R.string.kc_account));
            amountTitle.setText(getString(R.string.kc_kc_amount));
            TextView amountValue = (TextView) findViewById(R.id.amount_value);
            amountValue.setText(AppContext.amountForShow);
        } else if (currentBusinessType == 81) {
            // Business type 81 takes its amount and receiver card from the serializable bean and
            // not from AppContext. If the bean is missing, the getAmount call here fails.
            extra = (UIMoneyBean) getIntent().getSerializableExtra("bean");
            TextView title = (TextView) findViewById(R.id.main_head_title);
            title.setText("转账-请刷卡");
            amountTitle.setText("转账金额:");
            TextView tvamount = (TextView) findViewById(R.id.amount_value);
            tvamount.setText(extra.getAmount() + "元");

            TextView bankcardno = (TextView) findViewById(R.id.card_kk_num);
            TextView bankcardnoValue = (TextView) findViewById(R.id.card_kk_num1);
            bankcardno.setVisibility(View.VISIBLE);
            bankcardnoValue.setVisibility(View.VISIBLE);
            bankcardnoValue.setText(extra.getReceiverBankCard());
        } else if(currentBusinessType == 91){
            TextView title = (TextView) findViewById(R.id.main_head_title);
            title.setText("乐收银-请刷卡");
            amountTitle.setText("刷卡金额:");
            TextView tvamount = (TextView) findViewById(R.id.amount_value);
            // The business type 91 amount comes from AppContext.lsyAmountForShow, and the yuan
            // suffix is appended here.
            tvamount.setText(AppContext.lsyAmountForShow + "元");
        }
    }

    /**
     * count is the animation repeat count: -1 repeats forever and 0 plays once. The magnetic card
     * slides from -0.9 to +1.0 of its own width. For example, a 100 px wide image moves from -90
     * px to +100 px over 2000 ms, and RESTART jumps it back to the start on each repeat.
     */
    private void startSwip(int count) {
        // The IC animation is cleared first, so an insert prompt that is still running does not
        // keep moving while its image is hidden.
        icCard.clearAnimation();
        icCard.setVisibility(View.INVISIBLE);
        magneticCard.setVisibility(View.VISIBLE);
        
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, -0.9f,
                Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0);
        translateAnimation.setDuration(DURATION);
        translateAnimation.setRepeatCount(count);
        translateAnimation.setRepeatMode(Animation.RESTART);
        magneticCard.startAnimation(translateAnimation);
        
        hand.setVisibility(View.GONE);
    }

    /**
     * Slides the IC card image left, from where it sits to minus half the display width, once. On
     * a 1080 px wide display it ends 540 px to the left. The handler's START_INSERT case then
     * schedules the next swipe.
     */
    private void startINPUT() {
        magneticCard.clearAnimation();
        magneticCard.setVisibility(View.INVISIBLE);
        icCard.setVisibility(View.VISIBLE);
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0,
                Animation.ABSOLUTE, -AppContext.getDisplayWidth()/2,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0);
        translateAnimation.setDuration(DURATION);
        translateAnimation.setRepeatCount(0);
        translateAnimation.setRepeatMode(Animation.RESTART);
        icCard.startAnimation(translateAnimation);
    }

    /**
     * Replaces both card prompts with the hand image. The hand moves half its width right and 0.4
     * of its height down, and repeats until STOP_ALL_ANIM clears it.
     */
    private void changeToPWDAnim() {
        magneticCard.setVisibility(View.GONE);
        icCard.setVisibility(View.GONE);
        hand.setVisibility(View.VISIBLE);
        
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0.4f);
        translateAnimation.setDuration(DURATION);
        translateAnimation.setRepeatCount(-1);
        translateAnimation.setRepeatMode(Animation.RESTART);
        hand.startAnimation(translateAnimation);
    }

    /**
     * Runs ldRequestCard off the main thread. If it throws, the error becomes a DEV_INTERACT_ERR
     * toast and the activity stays open on the card prompt.
     */
    private void startBusiness() {
        new Thread() {

            @Override
            public void run() {
                try {
                    ldRequestCard();
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":E38"));
                }
            }
        }.start();
    }

    /**
     * Picks the text shown on the reader and, for some cases, the amount sent with the wait
     * request. The amount goes to the reader as AppContext.amount, a twelve-character string.
     */
    private void ldRequestCard() {
        WaitCardType wct = WaitCardType.MAGNETIC_IC_CARD;// 只支持刷卡插卡
        // 设置业务类型
        String showText = getString(R.string.consume);
        // Flag mode is checked first, so it wins over every business type. Flag mode and balance
        // query (41) both send an amount of twelve zeros, while consume and the other types keep
        // the amount set earlier.
        if ("12345".equals(getIntent().getStringExtra("flag"))) {
            AppContext.amount = "000000000000";
            showText = getString(R.string.swip_card_for_cardno);
        } else if (currentBusinessType == 51) {
            showText = getString(R.string.tool_xykhk_title);
        } else if (currentBusinessType == 61) {
            showText = getString(R.string.tool_sjcz_title);
        } else if (currentBusinessType == 31) {
            showText = getString(R.string.repeal_check);
        } else if (currentBusinessType == 41) {
            AppContext.amount = "000000000000";
            showText = getString(R.string.yecx_title);
        } else if (currentBusinessType == 91) {
            showText = getString(R.string.lsy_title);
        } else {
            //消费或者其他的金额不用变
        }
        // Waits for a swiped or inserted card, with 60 passed as the library's timeout. On success
        // the card type name goes to both AppContext.cardType and mCardType, and the rest of the
        // reading starts in getPanAndTrack2.
        AppContext.lfMposApi.TYMposWaitingCard(wct, AppContext.amount, showText, 60,
                new WaitingCardListener() {

                    @Override
                    public void onWaitingCardSucc(CardType cardType) {
                        // Opens the shared progress dialog. The handler closes it again at the top
                        // of every message it receives.
                        Tools.showDialog(TYSwipAndPIN.this);
                        if (null != cardType && null != cardType.name()) {
                            AppContext.cardType = cardType.name();
                            mCardType = cardType.name();
                            getPanAndTrack2();
                        } else {
                            UIHelper.sendMsgToHandler(
                                    handler,
                                    WAIT_CARD_ING_FAILED,
                                    getString(R.string.error_call_dev, ":E40"));// 读卡有误
                        }

                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        // Every reader error here goes through commonErrorProcess, which decides
                        // between ignoring it, treating it as a timeout, and showing it.
                        commonErrorProcess(errorCode, getString(R.string.error_call_dev, ":E39#") + errorCode);
                    }
                });
    }

    /**
     * Reads device user data slot 0 on a worker thread. The reply is split by position: characters
     * 0 to 5 are the batch number and 6 to 11 the trace number. For example, "000123000456" gives
     * batch "000123" and trace "000456". A shorter reply makes substring throw inside the
     * callback.
     */
    private void readBatchNoSysNo() {
        new Thread() {

            @Override
            public void run() {
                try {
                    // 读取流水号批次号
                    AppContext.lfMposApi.TYMposGetUserData(0, new GetUserDataListener() {

                        // 返回批次号+流水号
                        @Override
                        public void onGetUserDataSucc(String batchNoSystemNo) {
                            AppContext.batchNo = batchNoSystemNo.substring(0, 6);
                            AppContext.systemTrackingNumber = batchNoSystemNo.substring(6, 12);
                            // The batch and trace numbers are in AppContext before
                            // updateSysNoToPOS runs, because that method increments the stored
                            // trace number.
                            updateSysNoToPOS();
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
                                    getString(R.string.error_call_dev, ":E46#") + errorCode);

                        }
                    }, 6000);
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
                            getString(R.string.error_call_dev, ":E64"));
                }
            }
        }.start();
    }

    /**
     * Adds one to the trace number and writes it back to device slot 1. Only a successful write
     * leads to nextBusiness. For example, "000456" is parsed as 456 and 457 goes to
     * formatSystemTrackingNo. AppContext keeps the incremented value, and that value is what the
     * next screen finds. A non-numeric value makes parseInt throw, which shows the E65 error.
     */
    private void updateSysNoToPOS() {
        new Thread() {
            @Override
            public void run() {
                try {
                    AppContext.systemTrackingNumber = Tools.formatSystemTrackingNo(Integer
                            .parseInt(AppContext.systemTrackingNumber) + 1);
                    // 设置下次流水号
                    AppContext.lfMposApi.TYMposSetUserData(1, AppContext.systemTrackingNumber,
                            new SetUserDataListener() {

                                @Override
                                public void onError(int error, String msg) {
                                    // If the write fails, the screen stays open with a toast and
                                    // no trading screen is started.
                                    UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
                                            getString(R.string.error_call_dev, ":E49#") + error);
                                }

                                @Override
                                public void onSetUserDataSucc() {
                                    nextBusiness();
                                }
                            }, 6000);
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
                            getString(R.string.error_call_dev, ":E65"));
                }
            }

        }.start();

    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each message dismisses the progress dialog first, whatever its code.
            Tools.closeDialog();
            switch (msg.what) {
                // START_SWIP and START_INSERT schedule each other every DURATION to form the
                // alternating prompt loop. Removing the pending message of the other kind before
                // posting keeps at most one step queued.
                case START_SWIP:
                    startSwip(0);
                    if (handler != null) {
                        handler.removeMessages(START_INSERT);
                        handler.sendEmptyMessageDelayed(START_INSERT, DURATION);
                    }
                    break;
                case START_INSERT:
                    startINPUT();
                    if (handler != null) {
                        handler.removeMessages(START_SWIP);
                        handler.sendEmptyMessageDelayed(START_SWIP, DURATION);
                    }
                    break;
                // Sent by chgeEnterPIN once the card is read. It breaks the swipe and insert loop
                // by removing both pending steps, then switches to the hand animation.
                case START_SWIP_INSERT_CARD_1:
                    if (handler != null) {
                        handler.removeMessages(START_SWIP);
                        handler.removeMessages(START_INSERT);
                    }
                    icCard.clearAnimation();
                    magneticCard.clearAnimation();
                    changeToPWDAnim();
                    break;
                case INPUT_PIN:
                    enterPIN();
                    break;
                // Business type 81 skips the batch and trace step. It marks kkpinbloctype as "1",
                // opens the payer screen with the bean, resets the device and closes. Every other
                // type goes on to readBatchNoSysNo.
                case PIN_SUCCESS:
                    if (currentBusinessType == 81) {
                        AppContext.kkpinbloctype = "1";// 快刷卡
                        Intent intent = new Intent(TYSwipAndPIN.this, UIPayerActivity.class);
                        intent.putExtra("bean", extra);
                        startActivity(intent);
                        Tools.resetDevice(DevizeType.TY);
                        finish();
                    } else {
                        LefuLogger
                                .i("AppContext.pinBlock 2=======================:"
                                        + (TextUtils.isEmpty(AppContext.pinBlock) ? "empty" : "set"));
                        readBatchNoSysNo();
                    }
                    break;
                case PIN_FAILED:
                    String errMsg;
                    // arg1 holds the error code from getPinblock. Code 36369 is handled like a
                    // user cancel, and any other code is shown together with the library message.
                    if (msg.obj == null) {
                        errMsg = "";
                    } else {
                        errMsg = (String) msg.obj;
                    }
                    if (36369 == msg.arg1) { 
                        cancelOperate();
                    } else {
                        Tools.showToast(TYSwipAndPIN.this, "input pin error:" + msg.arg1 + errMsg);
                    }
                    break;

                // obj is the text typed in the PIN dialog. When it is empty, a fixed pin block is
                // stored first. getPinblock still runs with the same text, and a successful result
                // overwrites that stored block.
                case CREATE_PINBLOK:
                    String truePwd = (String) msg.obj;
                    if(TextUtils.isEmpty(truePwd)){
                        AppContext.pinBlock = "FFFFFFFFFFFFFFFF";
                    }
                    // 获取pinblock
                    getPinblock(truePwd);
                    break;
                // Posted by the dialog's cancel button. Only business type 91 also closes the
                // device, and then the screen finishes without opening another one.
                case DEV_INTERACT_CANCLE:
                    if (currentBusinessType == 91) {
                        closeDevice();
                    }
                    finish();
                    break;
                // Posted by the chip path after the card number has been taken from track 2. It
                // updates the prompt and shows the masked card number.
                case WAIT_CARD_ING_SUCCESS:
                    chgeEnterPIN();
                    break;
                // Stops every animation and any queued loop step. It is posted before each finish
                // so no loop message is left queued.
                case STOP_ALL_ANIM:
                    if (handler != null) {
                        handler.removeMessages(START_SWIP);
                        handler.removeMessages(START_INSERT);
                    }
                    icCard.clearAnimation();
                    magneticCard.clearAnimation();
                    hand.clearAnimation();
                    break;
                case WAIT_CARD_ING_FAILED:
                    if (null == msg.obj) {
                        msg.obj = "";
                    }
                    // These four codes are treated as a cancel, which returns to the previous
                    // screen. Any other code only shows its message as a toast, and the activity
                    // stays open.
                    if (36369 == msg.arg1 || 36370 == msg.arg1 || 21 == msg.arg1
                            || 36352 == msg.arg1) {
                        cancelOperate();
                    } else {
                        Tools.showToast(TYSwipAndPIN.this, ((String) msg.obj));
                    }

                    break;
                case DEV_INTERACT_ERR:
                    // commonErrorProcess posts arg1 555 for reader codes 3 and 36368. That value
                    // cancels the transaction and shows the timeout toast. Without 555, only the
                    // message text is shown.
                    if (555 == msg.arg1) {
                        cancelOperate();
                        Tools.showToast(TYSwipAndPIN.this, getString(R.string.error_operator_timeout, getString(R.string.error_cancel_trade_tips)));
                    } else {
                        String devErrMsg;
                        if (msg.obj == null) {
                            devErrMsg = "";
                        } else {
                            devErrMsg = (String) msg.obj;
                        }
                        Tools.showToast(TYSwipAndPIN.this, devErrMsg);
                    }
                    break;
                // Posted by checkCreditCard when the response code is not "00" or the request
                // throws. The screen closes with a toast.
                case CHECK_FAILED:
                    Tools.showToast(TYSwipAndPIN.this, "校验信用卡失败");
                    finish();
                    break;
                case CHECK_SUCCESS:
                    // resultCode was written by the checkCreditCard thread before it posted this
                    // message. "00" goes on to the PIN dialog, and "01" and "02" show their own
                    // refusal text and close. Any other value does nothing, so the screen stays
                    // without a prompt.
                    if ("00".equals(resultCode)) {
                        enterPIN();
                    } else if ("01".equals(resultCode)) {
                        Tools.showToast(TYSwipAndPIN.this,
                                getString(R.string.t0_credit_not_support));
                        finish();
                    } else if ("02".equals(resultCode)) {
                        Tools.showToast(TYSwipAndPIN.this,
                                getString(R.string.t0_credit_not_credit));
                        finish();
                    }
                    break;
            }
        }
    };
    /**
     * 获取卡号
     */
    private void getPanAndTrack2() {
        // In flag mode only the plain card number is needed. It is stored in full and masked for
        // the screen that started this one, and the activity then finishes. Otherwise magnetic
        // cards fetch their card number and track 2 here, and registCallback continues for both
        // card types.
        if("12345".equals(getIntent().getStringExtra("flag"))) {
            AppContext.lfMposApi.TYMposGetPANPlain(new GetPANListener() {

                @Override
                public void onError(int errorCode, String errMsg) {
                    LefuLogger.e("getPANPlain:" + errorCode + ",errMsg:" + errMsg);
                    commonErrorProcess(errorCode,
                            getString(R.string.error_call_dev, ":E421#") + errorCode);
                }

                @Override
                public void onGetPANSucc(String cardNo) {
                    AppContext.creditCardNoField48 = cardNo;
                    AppContext.creditCardNoForShow = Tools.hideCardNo(AppContext.creditCardNoField48);
                    LefuLogger.i("卡号===========" + AppContext.creditCardNoForShow);
                    UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
                    finish();
                }
            });
        } else {
            if (("MAGNETIC_CARD").equals(AppContext.cardType)) {
                getTrackData();
            }
            registCallback();
        }
    }

    @SuppressLint("SimpleDateFormat")
    private void registCallback() {
        if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
            if (currentBusinessType == 92) {
                checkCreditCard(AppContext.debitCardNoField2);
            } else {
                UIHelper.sendMsgToHandler(handler, INPUT_PIN);
            }
            return;
        } else if ("IC_CARD".equals(AppContext.cardType)) {
            StartPBOCParam spp = new StartPBOCParam();// 启动PBOC参数
            // The chip flow is always forced online, with the transaction amount and a zero other
            // amount. No card kind is forbidden.
            spp.setAuthorizedAmount(AppContext.amount);// 交易金额
            spp.setForbidContactCard(false);
            spp.setForbidContactlessCard(false);
            spp.setForbidMagicCard(false);
            spp.setForceOnline(true);// 强制上线
            spp.setOtherAmount("000000000000");

            // A single timestamp in yyMMddHHmmss form supplies both fields. The first six
            // characters are the date and the last six the time, so the date and time always come
            // from the same moment.
            SimpleDateFormat df = new SimpleDateFormat("yyMMddHHmmss");
            String tradeTime = df.format(new Date());
            spp.setDate(tradeTime.substring(0, 6));
            spp.setTime(tradeTime.substring(6, 12));
            // The transaction type byte sent to the card follows the business type: 0x20 for type
            // 31, 0x30 for type 41 and 0x00 for all others, as the existing note lists.
            if (currentBusinessType == 31) {
                spp.setTransactionType((byte) 0x20);
            } else if (currentBusinessType == 41) {
                spp.setTransactionType((byte) 0x30);
            } else {
                spp.setTransactionType((byte) 0x00);// 00：普通消费；20：撤销；30:
                // 查余额方式
                // :48
            }
            AppContext.lfMposApi.TYMposStartPBOC(spp, new EMVProcessListener() {

                @Override
                public void onError(int errorCode, String errorMsg) {
                    commonErrorProcess(errorCode,
                            getString(R.string.error_call_dev, ":E42#") + errorCode);
                }

                @Override
                public void onEMVProcessSucc(MPosEMVProcessResult result) {
                    // Normalises track 2 as the magnetic path does: a lowercase d separator
                    // becomes "=", the text is uppercased, and everything from the first F on is
                    // cut. For example, "1234d25121F" becomes "1234=25121", the expiry is the four
                    // characters after "=" ("2512"), and the card number is "1234".
                    String tre2 = result.getTrack2().replace("d", "=");
                    tre2 = tre2.toUpperCase();// 转为大写
                    if (tre2.indexOf("F") != -1) {
                        tre2 = tre2.substring(0, tre2.indexOf("F"));
                    }
                    AppContext.track2Data = tre2;
                    int Y = tre2.indexOf("=");
                    AppContext.validity = tre2.substring(Y + 1,Y + 5);
                    AppContext.panSerial = result.getPanSerial();
                    AppContext.debitCardNoField2 = tre2.substring(0,
                            tre2.indexOf("="));
                    boolean isOk = true;
                    // For business type 31 the chip card must end in the same four digits as the
                    // original transaction's displayed card. On a mismatch the transaction is
                    // cancelled and WAIT_CARD_ING_SUCCESS is never posted.
                    if (currentBusinessType == 31) {
                        int cardLength = AppContext.debitCardNoField2.length();
                        String lastfourCardNum = AppContext.debitCardNoField2.substring(cardLength
                                - 4, cardLength);
                        int cardLength1 = AppContext.debitCardNoForShow.length();
                        String lastfourCardNumForShow = AppContext.debitCardNoForShow.substring(
                                cardLength1 - 4, cardLength1);

                        // This compares plain last digits, so debitCardNoForShow must still show
                        // its last four digits unmasked.
                        if (!lastfourCardNum.equals(lastfourCardNumForShow)) {
                            isOk = false;
                            Tools.showToast(TYSwipAndPIN.this,
                                    getString(R.string.plz_swipe_err));
                            Tools.closeDialog();
                            cancelOperate();
                        } else {
                            AppContext.debitCardNoForShow = Tools.hideCardNo(AppContext.debitCardNoField2);
                        }
                    } else {
                        AppContext.debitCardNoForShow = Tools.hideCardNo(AppContext.debitCardNoField2);
                    }
                    if (isOk) {
                        UIHelper.sendMsgToHandler(handler, WAIT_CARD_ING_SUCCESS);
                    }
                }
            }, new PBOCStartListener() {

                @Override
                public void onError(int errorCode, String errorMsg) {
                    commonErrorProcess(errorCode,
                            getString(R.string.error_call_dev, ":E43#") + errorCode);
                }

                @Override
                public void onPBOCStartSuccess(StartPBOCResult result) {
                    // The chip's IC data is kept as a hex string in field55 for the trading
                    // screens. Only after that does the flow reach the credit card check or the
                    // PIN step.
                    AppContext.field55 = ISO8583Utile.bytesToHexString(result.getICCardData());
                    if (currentBusinessType == 92) {
                        checkCreditCard(AppContext.debitCardNoField2);
                    } else {
                        UIHelper.sendMsgToHandler(handler, INPUT_PIN);
                    }
                }
            });
        }

    }

    /**
     * Sends the typed PIN to the device for encryption. On success it stores the hex pin block,
     * reads the card number (and for magnetic cards track 2) again through getTrackData, and posts
     * PIN_SUCCESS. On failure PIN_FAILED carries the code in arg1 and the message in obj.
     */
    private void getPinblock(String truePwd) {
        AppContext.lfMposApi.TYMposGetEncPinblock(truePwd, new GetEncPinblockListener() {

            @Override
            public void onError(int errorCode, String errorMsg) {
                String ss = "arg0 --> " + errorCode + "  arg1 ---> " + errorMsg;
                LefuLogger.i(ss);
                UIHelper.sendMsgToHandler(handler, PIN_FAILED, errorCode, errorMsg);
            }

            /**
             * @param pinblock
             *            加密的pinblock
             */
            @Override
            public void GetEncPinblockSucc(byte[] pinblock) {
                AppContext.pinBlock = ISO8583Utile.bytesToHexString(pinblock);
                getTrackData();
                // PIN_SUCCESS is posted right after the getTrackData calls are started, without
                // waiting for their callbacks.
                UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
            }

        });
    }

    /**
     * Always reads the plain card number. Only magnetic cards also request the track 2 cipher,
     * because chip cards already took track 2 from the EMV result.
     */
    private void getTrackData() {
        // 获取 PAN
        getPan();
        if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
            // 获取 track2
            AppContext.lfMposApi.TYMposGetTrackDataCipher(new GetTrackDataCipherListener() {
                @Override
                public void onGetTrackDataCipherSucc(String track1, String track2, String track3,
                                                     String otherData) {
                    // Applies the same track 2 normalisation as the chip path, so both card types
                    // leave AppContext.track2Data in the same form.
                    String tre2 = track2.replace("d", "=");
                    tre2 = tre2.toUpperCase();// 转为大写
                    if (tre2.indexOf("F") != -1) {
                        tre2 = tre2.substring(0, tre2.indexOf("F"));
                    }
                    AppContext.track2Data = tre2;
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    String ss = errorCode + " --> " + errorMsg;
                    Log.i(ss);
                    // Clears track 2 so a later screen does not use data from an earlier swipe.
                    AppContext.track2Data = null;
                    commonErrorProcess(errorCode, errorMsg);
                }
            });
        }
    }

    /**
     * Replaces debitCardNoField2 with the plain card number from the device and logs only the
     * masked form. On an error, only a magnetic card loses its number and reports the failure.
     */
    private void getPan() {
        AppContext.lfMposApi.TYMposGetPANPlain(new GetPANListener() {

            @Override
            public void onGetPANSucc(String pan) {
                AppContext.debitCardNoField2 = pan;
                String ss = Tools.hideCardNo(pan);
                LefuLogger.i(ss);
            }

            @Override
            public void onError(int errCode, String errDesc) {
                String ss = "errCode --> " + errCode + "  errDesc --> " + errDesc;
                LefuLogger.i(ss);
                // A chip card's number was already read from the chip and stays.
                if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
                    AppContext.debitCardNoField2 = null;
                    commonErrorProcess(errCode, errDesc);
                }
            }
        });
    }

    /**
     * Stops the prompt loop by message and changes the title to the PIN prompt. It shows the
     * masked card number in the row that fits the business type: the second card row for 51, the
     * extra data row for 61, and the main card row for the rest.
     */
    private void chgeEnterPIN() {
        UIHelper.sendMsgToHandler(handler, START_SWIP_INSERT_CARD_1);
        pageTitle.setText(getString(R.string.plz_enter_pin));
        if (currentBusinessType == 51) {
            TextView creditCardTitle = (TextView) findViewById(R.id.card_title);
            creditCardTitle.setVisibility(View.VISIBLE);
            creditCardTitle.setText(R.string.content_sub_title2);
            TextView creditNumber = (TextView) findViewById(R.id.card_number);
            creditNumber.setVisibility(View.VISIBLE);
            creditNumber.setText(AppContext.debitCardNoForShow);
        } else if (currentBusinessType == 61) {
            TextView creditCardTitle = (TextView) findViewById(R.id.ext_data_title);
            creditCardTitle.setVisibility(View.VISIBLE);
            creditCardTitle.setText(R.string.sjcz_bankcardno_title);
            TextView creditNumber = (TextView) findViewById(R.id.ext_data);
            creditNumber.setVisibility(View.VISIBLE);
            creditNumber.setText(AppContext.debitCardNoForShow);
        } else {
            cardNumber.setText(AppContext.debitCardNoForShow);
        }
    }

    /**
     * 磁条卡输密码时用的
     */
    private void enterPINforMagneticCard() {
        // Takes the PIN on the device keypad instead of the on-screen dialog. It passes the card
        // number, the amount and a timeout of 96. The pin block comes back directly and then
        // follows the same PIN_SUCCESS path as the dialog.
        InputPinParameter ipp = new InputPinParameter();
        ipp.setCardNO(AppContext.debitCardNoField2); // 卡号
        ipp.setTimeout(96L); // 超时时间
        ipp.setAmount(AppContext.amount);
        AppContext.lfMposApi.TYMposInputPin(ipp, new InputPinListener() {

            @Override
            public void onError(int errorCode, String errorMsg) {
                commonErrorProcess(errorCode,
                        getString(R.string.error_call_dev, ":E44#") + errorCode);
            }

            @Override
            public void onInputPinSucc(byte[] pinblock) {
                AppContext.pinBlock = ISO8583Utile.bytesToHexString(pinblock);
                UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
            }
        });
    }

    /**
     * 取消操作
     */
    private void cancelOperate() {
        // Shows the user-cancel toast. Outside flag mode it opens the screen that fits the
        // business type: the order list for 31, the VIP or plain consume screen for 21 depending
        // on the VIP flag "S" or "Y", the card screen for 92, and the tool page for 41. Types 51
        // and 61 open nothing, and 91 only closes the device. It always stops the animations and
        // finishes.
        Tools.showToast(this, getString(R.string.user_cancle));
        if (!"12345".equals(getIntent().getStringExtra("flag"))) {
            if (currentBusinessType == 31) {
                Intent intent = new Intent(TYSwipAndPIN.this, OrderScreen.class);
                startActivity(intent);
            } else if (currentBusinessType == 21) {
                if (TextUtils.equals("S", AppContext.getVipFlag())
                        || TextUtils.equals("Y", AppContext.getVipFlag())) {
                    Intent intent = new Intent(TYSwipAndPIN.this, ConsumeScreenVip.class);
                    intent.putExtra("content", AppContext.getVipContent());
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(TYSwipAndPIN.this, ConsumeScreen.class);
                    startActivity(intent);
                }
            } else if (currentBusinessType == 92) {
                Intent intent = new Intent(TYSwipAndPIN.this, UIRzSwipCardOne.class);
                startActivity(intent);
            } else if (currentBusinessType == 41) {
                AppContext.whichPage = NaviPage.TOOL;
                Intent intent = new Intent(TYSwipAndPIN.this, UINavi.class);
                startActivity(intent);
            } else if (currentBusinessType == 51) {
            } else if (currentBusinessType == 61) {
            } else if (currentBusinessType == 91) {
                closeDevice();
            }
        }
        UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
        finish();
    }

    @Override
    public void onClick(View v) {
        // Only the header back button is wired to this listener, and it cancels just like the
        // hardware back key.
        switch (v.getId()) {
            case R.id.main_head_back:
                cancelOperate();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing the handler makes the null checks inside the handler skip rescheduling.
        // Cancelling the reader trade ends any wait, PIN entry or EMV step that is still running
        // once the screen is gone.
        handler = null;
        pwdEnterDialog = null;
        AppContext.lfMposApi.TYMposCancelTrade();
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed so the system does not act on them during the transaction. Back
        // cancels the transaction, and every other key goes to the default handling.
        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // volume keys are consumed
        }
        else if (KeyEvent.KEYCODE_BACK == keyCode) {
            cancelOperate();
        }
        else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * 通用错误处理
     */
    private void commonErrorProcess(int errorCode, String errorMsg) {
        // 防止重复处理
        if (errorCode == 12 || errorCode == 18) {
            // Codes 12 and 18 are dropped without posting anything, so the screen stays as it is.
            return;
        }
        // Codes 3 and 36368 become a DEV_INTERACT_ERR with arg1 555, which cancels the transaction
        // with the timeout toast. Every other code becomes a WAIT_CARD_ING_FAILED that carries the
        // code in arg1 and the message in obj.
        if (errorCode == 3 || errorCode == 36368) {
            // 中断异常
            UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, 555);
        } else {
            UIHelper.sendMsgToHandler(handler, WAIT_CARD_ING_FAILED, errorCode, errorMsg);
        }
    }

    /**
     * Closes the reader on a worker thread. Success and failure are only logged, and the caller
     * does not wait for either.
     */
    private void closeDevice() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                AppContext.lfMposApi.TYMposCloseDevice(new CloseDeviceListener() {
                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        LefuLogger.i("+++++++++++++++++onError");
                    }

                    @Override
                    public void closeSucc() {
                        LefuLogger.i("+++++++++++++++++closeSucc");
                    }
                });
            }
        }).start();
    }

    /**
     * Opens the trading screen for the business type once the trace number has been written to the
     * device. Type 92 also passes the card type and its own type. Type 81 never reaches this
     * method, and an unknown type only stops the animations and finishes.
     */
    private void nextBusiness() {
        if (currentBusinessType == 21) {
            Intent intent = new Intent(this, TYTrading.class);
            startActivity(intent);
        } else if (currentBusinessType == 92) {
            Intent intent = new Intent(this, TYTrading.class);
            intent.putExtra("ICFlag", mCardType);
            intent.putExtra("currentBusinessType", 92);// 刷卡消费
            startActivity(intent);
        } else if (currentBusinessType == 31) {
            startActivity(new Intent(TYSwipAndPIN.this, TYUndoTrading.class));
        } else if (currentBusinessType == 41) {
            startActivity(new Intent(TYSwipAndPIN.this, TYBalanceQuery.class));
        } else if (currentBusinessType == 51) {
            startActivity(new Intent(TYSwipAndPIN.this, TYCCPBTrading.class));
        } else if (currentBusinessType == 61) {
            startActivity(new Intent(TYSwipAndPIN.this, TYMRTrading.class));
        } else if (currentBusinessType == 71) {
            startActivity(new Intent(TYSwipAndPIN.this, TYKcTrading.class));
        } else if (currentBusinessType == 91) {
            Intent intent = new Intent(this, LsyTYTrading.class);
            startActivity(intent);
        }
        UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM); // 停止动画
        finish();
    }

    /**
     * 输密码
     */
    private void enterPIN() {
        // Builds the PIN dialog from its layout. It shows the amount and the masked card number,
        // and then the labels that depend on the business type.
        UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM); // 停止动画
        // 密码弹窗
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View alertDialogView = inflater.inflate(R.layout.input_pwd_layout, null);

        TextView amountField = (TextView) alertDialogView.findViewById(R.id.amount_title32);
        TextView amountValue = (TextView) alertDialogView.findViewById(R.id.amount_value32);
        amountValue.setText(AppContext.amountForShow);

        TextView cardNumTitle = (TextView) alertDialogView.findViewById(R.id.card_number132);
        TextView cardNumField = (TextView) alertDialogView.findViewById(R.id.card_title132);
        cardNumTitle.setText(Tools.hideCardNo(AppContext.debitCardNoField2));
        final EditText pwd = (EditText) alertDialogView.findViewById(R.id.input_pwd_32);

        // Business type 51 shows two cards. The top row shows the credit card stored earlier, and
        // the second row shows the card just read, masked again from the plain number when it was
        // swiped.
        if (currentBusinessType == 51) {
            cardNumField.setText(R.string.ccpb_card_title);
            cardNumTitle.setText(AppContext.creditCardNoForShow);
            TextView creditCardTitle = (TextView) alertDialogView.findViewById(R.id.card_title32);
            creditCardTitle.setVisibility(View.VISIBLE);
            creditCardTitle.setText(R.string.card_no_title);
            TextView creditNumber = (TextView) alertDialogView.findViewById(R.id.card_number32);
            creditNumber.setVisibility(View.VISIBLE);
            creditNumber.setText(AppContext.debitCardNoForShow);
            if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
                creditNumber.setText(Tools.hideCardNo(AppContext.debitCardNoField2));
            }
        } else if (currentBusinessType == 61) {
            // For business type 61 the extra rows are filled but hidden, so they have no visible
            // effect.
            TextView creditCardTitle = (TextView) alertDialogView
                    .findViewById(R.id.ext_data_title32);
            creditCardTitle.setVisibility(View.GONE);
            creditCardTitle.setText(R.string.sjcz_bankcardno_title);
            TextView creditNumber = (TextView) alertDialogView.findViewById(R.id.ext_data32);
            creditNumber.setVisibility(View.GONE);
            creditNumber.setText(AppContext.debitCardNoForShow);
        }
        String showText = getString(R.string.consume);
        if (currentBusinessType == 41) {
            // Balance query also resets AppContext.amountForShow to "0.00" for the screens that
            // follow, and hides the amount rows in the dialog.
            AppContext.amountForShow = "0.00";
            amountValue.setVisibility(View.GONE);
            amountField.setVisibility(View.GONE);
            showText = getString(R.string.yecx_title);
        } else if (currentBusinessType == 31) {
            showText = getString(R.string.repeal_check);
        } else if (currentBusinessType == 51) {
            showText = getString(R.string.tool_xykhk_title);
        } else if (currentBusinessType == 61) {
            showText = getString(R.string.tool_sjcz_title);
        } else if(currentBusinessType == 91) {
            showText = getString(R.string.tool_lsy_title);
            amountValue.setText(AppContext.lsyAmountForShow);
        }
        TextView mTxtViewTitle = (TextView) alertDialogView.findViewById(R.id.main_head_title);
        mTxtViewTitle.setText(showText);
        ImageView mBtnBack = (ImageView) alertDialogView.findViewById(R.id.main_head_back);
        mBtnBack.setVisibility(View.VISIBLE);
        mBtnBack.setImageResource(R.drawable.app_icon_small);

        TextView cancelTradeTextView = (TextView) alertDialogView
                .findViewById(R.id.main_head_right_text);
        cancelTradeTextView.setVisibility(View.VISIBLE);
        cancelTradeTextView.setText(getString(R.string.btn_cancel));
        cancelTradeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel posts DEV_INTERACT_CANCLE, which finishes the activity. Before that,
                // onDestroy cancels the reader trade.
                UIHelper.sendMsgToHandler(handler, DEV_INTERACT_CANCLE, 555);
                pwdEnterDialog.dismiss();
            }
        });
        Button pwdEnsure = (Button) alertDialogView.findViewById(R.id.pwd_ok_btn_14);
        pwdEnsure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed text goes to the handler as CREATE_PINBLOK, and the handler passes it
                // to the device for encryption. The dialog closes whether or not that later
                // succeeds.
                UIHelper.sendMsgToHandler(handler, CREATE_PINBLOK, pwd.getText().toString());
                if (pwdEnterDialog.isShowing()) {
                    pwdEnterDialog.dismiss();
                }
            }
        });
        pwdEnterDialog = new Dialog(this, R.style.MyDialogs);
        pwdEnterDialog.setContentView(alertDialogView);
        // Back and taps outside do not close the dialog, so only its cancel or confirm button can
        // end the PIN step.
        pwdEnterDialog.setCancelable(false);
        pwdEnterDialog.setCanceledOnTouchOutside(false);
        pwdEnterDialog.show();
    }

    /**
     * checkCreditCard only starts a request while this is false, and it sets the flag to true
     * first.
     */
    private boolean isSending = false;
    private String code;
    /**
     * Read by the CHECK_SUCCESS case on the main thread. The worker thread writes it before
     * posting that message.
     */
    private String resultCode;
    private String msg;

    private void checkCreditCard(final String cardNum) {
        // Posts the card number read from the card (AppContext.debitCardNoField2) to the check
        // endpoint on a worker thread, and logs only the masked form.
        if (!isSending) {
            isSending = true;
            new Thread() {
                @Override
                public void run() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("cardNo", AppContext.debitCardNoField2);
                    LefuLogger.i("cardNo------------------->"+Tools.hideCardNo(AppContext.debitCardNoField2));
                    try {
                        String json = Caller.doPost1(params, "", "Android",
                                "https://api.payments.example/customerapp//validCreditAndBank");//信用卡网址

                        // Missing JSON fields become empty strings through optString. Only a code
                        // of "00" counts as success, and the handler then decides using
                        // resultCode.
                        JSONObject jsonObject = new JSONObject(json);
                        code = jsonObject.optString("code");
                        resultCode = jsonObject.optString("resultCode");
                        msg = jsonObject.optString("msg");
                        if ("00".equals(code)) {
                            UIHelper.sendMsgToHandler(handler, CHECK_SUCCESS);
                        } else {
                            UIHelper.sendMsgToHandler(handler, CHECK_FAILED);
                        }
                    } catch (Exception e) {
                        // Network and parse failures end the same way as a refused check. The
                        // exception is attached as obj, but the CHECK_FAILED case does not read
                        // it.
                        UIHelper.sendMsgToHandler(handler, CHECK_FAILED, e);
                    }
                }
            }.start();
        }
    }

}
