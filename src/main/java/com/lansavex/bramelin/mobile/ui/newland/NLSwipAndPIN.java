/*
 * Drives card reading and PIN entry on a Newland POS reader for several business types, then hands
 * off to the next screen. onCreate reads the business type and fills in the views, starts a card
 * animation, and launches the card request on a background thread. Reader callbacks store card
 * data in static AppContext fields and post messages to the handler, which does the screen work on
 * the main thread. After a card is read, the flow may run a credit-card check over HTTP, then asks
 * for the PIN. On PIN success it either opens the payer screen or reads the batch and trace
 * numbers from the device, increments the trace number, saves it back, and only then starts the
 * activity for the business type.
 */
package com.lansavex.bramelin.mobile.ui.newland;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dralero.mpos.util.HexUtil;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.ui.UIMoneyBean;
import com.lansavex.bramelin.mobile.ui.UIPayerActivity;
import com.lansavex.bramelin.mobile.ui.UIRzSwipCardOne;
import com.lansavex.bramelin.mobile.ui.common.ConsumeScreen;
import com.lansavex.bramelin.mobile.ui.common.ConsumeScreenVip;
import com.lansavex.bramelin.mobile.ui.common.MeOrderScreen;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.newland.controller.Listener.CloseDeviceListener;
import com.newland.controller.Listener.FetchUserDataListener;
import com.newland.controller.Listener.GetCardNoListener;
import com.newland.controller.Listener.ReadCardListener;
import com.newland.controller.Listener.SaveUserDataListener;
import com.newland.controller.Listener.StartInputPINListener;
import com.newland.controller.Listener.StartPBOCListener;
import com.newland.controller.common.InputPINParam;
import com.newland.controller.common.PBOCResult;
import com.newland.controller.common.ReadCardParams;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class NLSwipAndPIN extends Activity implements View.OnClickListener {

    /**
     * Message codes for the handler. SWIP_FAILED (-100) and PIN_FAILED (-200) also serve as arg1
     * values, because the listeners pass -100 or -200 alongside SWIP_FAILED and PIN_FAILED
     * messages.
     */
    private static final int SWIP_SUCCESS = 100;
    private static final int SWIP_FAILED = -100;
    private static final int PIN_SUCCESS = 200;
    private static final int PIN_FAILED = -200;
    private static final int DEV_INTERACT_ERR = 2312;
    private static final int STOP_ALL_ANIM = 342;
    private static final int STOP_SWIP_INSERT_ANIM = 54;
    private static final int START_INSERT = 4321;
    private static final int START_SWIP = 1234;
    private static final int CHECK_FAILED = 2;
    private static final int CHECK_SUCCESS = 3;
    private ImageView showImg, magneticCard, icCard, hand;
    private TextView pageTitle, amountsTitle, cardNumber;
    /**
     * Set by setupView from the "businessType" intent extra, defaulting to 21. Every later branch
     * (prompts, card checks, next screen, cancel target) depends on this value, so setupView must
     * run before anything reads it.
     */
    private int currentBusinessType;
    private UIMoneyBean extra;
    private static final int DURATION = 2000;
    /**
     * Guards checkCreditCard. The flag is set to true and never cleared in this class, so each
     * activity instance sends at most one credit-card check.
     */
    private boolean isSending = false;
    /**
     * code, resultCode and msg are written by the checkCreditCard worker thread and read by the
     * handler when it processes CHECK_SUCCESS.
     */
    private String code;
    private String resultCode;
    private String msg;
    /**
     * Set to "MAGNETIC_CARD" or "IC_CARD" by whichever reader listener succeeds. nextBusiness
     * passes it as "ICFlag" for business type 92.
     */
    private String mCardType = "";

    /**
     * Runs on the main thread and does all view changes and navigation that the device callbacks
     * and worker threads request by posting messages. onDestroy sets this field to null, which is
     * why several cases test it before posting again.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SWIP_SUCCESS:
                    chgeEnterPIN();
                    break;
                case SWIP_FAILED:
                    // A failure message may carry a text in obj, and a missing obj becomes an
                    // empty string. The arg1 value selects the branch.
                    String errMsg = msg.obj == null ? "" : (String) msg.obj;
                    // arg1 -100 (eventID 2 from the reader) stops the animations, shows the
                    // user-cancel toast and closes the screen without resetting the device.
                    if(msg.arg1 == SWIP_FAILED) {
                        UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
                        MeTools.showToast(NLSwipAndPIN.this, getString(R.string.user_cancle));
                        finish();
                    }else if(msg.arg1 == PIN_FAILED) {
                        // arg1 -200 comes from reader event 0x0fa7. It shows the read-failure text
                        // and goes through cancelOperate, which resets the device and may open a
                        // previous screen.
                        MeTools.showToast(NLSwipAndPIN.this, getString(R.string.read_card_failed01));
                        cancelOperate();
                    }else if(msg.arg1 == 9758) {
                        MeTools.showToast(NLSwipAndPIN.this, getString(R.string.error_msg_8583_mac));
                        cancelOperate();
                    }else {
                        // Any other arg1 shows the number followed by the obj text. Unlike the
                        // other branches, the screen stays open.
                        MeTools.showToast(NLSwipAndPIN.this, msg.arg1 + errMsg);
                    }
                    break;
                case PIN_SUCCESS:
                    MeA.i("+++++++++++=pin block++++++++++=:" + (AppContext.pinBlock == null ? "null" : "****"));
                    // Business type 81 skips the batch/trace step. It sets kkpinbloctype to "1",
                    // passes the "bean" extra loaded in setupView on to UIPayerActivity, resets
                    // the device and closes this screen.
                    if(currentBusinessType == 81)
                    {
                        AppContext.kkpinbloctype="1";
                        Intent intent = new Intent(NLSwipAndPIN.this, UIPayerActivity.class);
                        intent.putExtra("bean", extra);
                        startActivity(intent);
                        MeTools.resetDevice(MeDevizeType.ME30);
                        NLSwipAndPIN.this.finish();
                    }else {
                        // Every other type continues with the chain readBatchNoSysNo, then
                        // updateSysNoToPOS, then nextBusiness.
                        readBatchNoSysNo();
                    }
                    break;
                case PIN_FAILED:
                    // In PIN failure, arg1 -100 (PIN entry eventID 2) closes the screen after a
                    // cancel toast. Any other code is only shown as a toast.
                    String extraMsg = msg.obj == null ? "" : (String) msg.obj;
                    if (msg.arg1 == SWIP_FAILED){
                        MeTools.showToast(NLSwipAndPIN.this, getString(R.string.user_cancle));
                        finish();
                    }else{
                        MeTools.showToast(NLSwipAndPIN.this, msg.arg1 + extraMsg);
                    }
                    break;
                case STOP_SWIP_INSERT_ANIM:
                    // Removing both pending animation messages breaks the swipe/insert loop, so
                    // the hand animation from changeToPWDAnim is not replaced 2000 ms later.
                    if(handler != null){
                        handler.removeMessages(START_SWIP);
                        handler.removeMessages(START_INSERT);
                    }
                    icCard.clearAnimation();
                    magneticCard.clearAnimation();
                    changeToPWDAnim();
                    break;
                // Same as the previous case but also stops the hand animation. It is posted just
                // before the screen closes.
                case STOP_ALL_ANIM:
                    if(handler != null){
                        handler.removeMessages(START_SWIP);
                        handler.removeMessages(START_INSERT);
                    }
                    icCard.clearAnimation();
                    magneticCard.clearAnimation();
                    hand.clearAnimation();
                    break;
                case DEV_INTERACT_ERR:
                    // arg1 555 (reader eventID 1) goes through cancelOperate. Any other value
                    // shows the obj text. finish is called in both cases.
                    if(msg.arg1 == 555){
                        cancelOperate();
                    }else {
                        MeTools.showToast(NLSwipAndPIN.this, msg.obj == null ? "" : (String) msg.obj);
                    }
                    finish();
                    break;
                case START_SWIP:
                    // START_SWIP and START_INSERT re-post each other every DURATION ms, so the
                    // magnetic-swipe and IC-insert pictures alternate. Each case removes the
                    // other's pending message first, so only one is ever queued.
                    startSwip(0);
                    if(handler != null){
                        handler.removeMessages(START_INSERT);
                        handler.sendEmptyMessageDelayed(START_INSERT, DURATION);
                    }
                    break;
                case START_INSERT:
                    startINPUT();
                    if(handler != null){
                        handler.removeMessages(START_SWIP);
                        handler.sendEmptyMessageDelayed(START_SWIP, DURATION);
                    }
                    break;
                case CHECK_SUCCESS:
                    // This runs only after the server's "code" was "00". resultCode "00" goes on
                    // to the PIN pad; "01" and "02" show different refusal toasts and close. Any
                    // other resultCode leaves the screen as it is.
                    if("00".equals(resultCode)){
                        enterPIN();
                    }else if("01".equals(resultCode)){
                        MeTools.showToast(NLSwipAndPIN.this,getString(R.string.t0_credit_not_support));
                        finish();
                    }else if("02".equals(resultCode)){
                        MeTools.showToast(NLSwipAndPIN.this,getString(R.string.t0_credit_not_credit));
                        finish();
                    }
                    break;
                case CHECK_FAILED:
                    // A failed check, including any exception in the request or JSON parsing,
                    // shows a fixed failure text and closes the screen.
                    MeTools.showToast(NLSwipAndPIN.this,"校验信用卡失败");
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while the customer swipes and types the PIN, which can take up to
        // the device's timeouts.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.me_ldswipcard_layout);
        // setupView must come first because it loads currentBusinessType, which the next check
        // reads.
        setupView();
        // Business type 61, and the card-number-only mode (intent flags equal to 12345), use the
        // alternating swipe/insert animation. All other cases loop the swipe animation.
        if(currentBusinessType == 61){
            UIHelper.sendMsgToHandler(handler, START_SWIP);
        }else{
            if (12345 == getIntent().getFlags()) {
                UIHelper.sendMsgToHandler(handler, START_SWIP);
            } else {
                // A repeat count of -1 equals Animation.INFINITE, so the swipe picture repeats
                // until cleared.
                startSwip(-1);
            }
        }
        // The device request starts after the animation. It runs on its own thread because the
        // reader calls block or call back off the main thread.
        startBusiness();
    }

    @SuppressLint("NewApi")
    private void setupView() {
        showImg = (ImageView) findViewById(R.id.pos_icon);
        showImg.setBackground(getResources().getDrawable(R.drawable.me30_face));
        magneticCard = (ImageView) findViewById(R.id.magnetic_card_img);
        magneticCard.setImageResource(R.drawable.ic_card_front);

        TextView tips = (TextView) findViewById(R.id.tips1);
        tips.setText(R.string.swipe_tips0);
        icCard = (ImageView) findViewById(R.id.ic_card_img);
        hand = (ImageView)findViewById(R.id.hand);
        pageTitle = (TextView) findViewById(R.id.main_head_title);
        pageTitle.setText(getString(R.string.plz_swipe));
        TextView smallTitle = (TextView) findViewById(R.id.small_label);
        smallTitle.setVisibility(View.VISIBLE);

        amountsTitle = (TextView) findViewById(R.id.amount_title);
        cardNumber = (TextView) findViewById(R.id.card_number1);

        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);

        // The default of 21 applies when the caller passes no "businessType". Type 21 and 92
        // screens share the consume labels.
        currentBusinessType = getIntent().getIntExtra("businessType", 21);
        // Each branch only changes labels and visibility for its business type. Types not listed
        // keep the layout defaults.
        if (currentBusinessType == 31) {
            smallTitle.setText(getString(R.string.repeal_));
            amountsTitle.setText(getString(R.string.repeal_amount));
            ((TextView) findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
        } else if (currentBusinessType == 21 || currentBusinessType == 92) {
            smallTitle.setText(getString(R.string.consume_));
            amountsTitle.setText(getString(R.string.consume_amount));
            ((TextView) findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
        } else if (currentBusinessType == 41) {
            smallTitle.setText(getString(R.string.balance_));
            amountsTitle.setVisibility(View.INVISIBLE);
            amountsTitle.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.amount_value)).setVisibility(View.GONE);
        } else if (currentBusinessType == 51) {
            smallTitle.setText(getString(R.string.tool_function_sub_title1));
            ((TextView) findViewById(R.id.tip)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.help_layout_11)).setVisibility(View.GONE);
            // With flags 12345 the screen only collects a card number, so the amount block is
            // hidden. Otherwise it shows the credit card number, which getCardNum stored earlier
            // in creditCardNoForShow, plus both amounts.
            if (12345 == getIntent().getFlags()) {
                ((RelativeLayout) findViewById(R.id.amount_layout)).setVisibility(View.GONE);
                pageTitle.setText(getString(R.string.tool_function_sub_title2));
            } else {
                pageTitle.setText(getString(R.string.tool_function_sub_title3));
                ((TextView) findViewById(R.id.card_title1)).setText(R.string.content_sub_title1);
                cardNumber.setText(AppContext.creditCardNoForShow);
                ((TextView) findViewById(R.id.amount_title)).setText(getString(R.string.ccpb_edit_text_tips_1));
                ((TextView) findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
                findViewById(R.id.ccpb_amount_title).setVisibility(View.VISIBLE);
                TextView ccpbAmountValue = (TextView) findViewById(R.id.ccpb_amount_value);
                ccpbAmountValue.setVisibility(View.VISIBLE);
                ccpbAmountValue.setText(AppContext.ccpbAmountForShow);
            }
        } else if (currentBusinessType == 61) {
            smallTitle.setText(getString(R.string.tool_cz_title));
            ((TextView) findViewById(R.id.tip)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.help_layout_11)).setVisibility(View.GONE);
            amountsTitle.setText(getString(R.string.phoneno_title));
            ((TextView) findViewById(R.id.amount_value)).setText(AppContext.phonenumber);
            ((TextView) findViewById(R.id.card_title1)).setText(R.string.cz_amount_title);
            ((TextView) findViewById(R.id.card_number1)).setText(AppContext.rcgAmountForShow);
            TextView realAmountTitle = ((TextView) findViewById(R.id.card_title));
            realAmountTitle.setVisibility(View.VISIBLE);
            realAmountTitle.setText(R.string.acturl_amount_title);
            TextView realAmount = ((TextView) findViewById(R.id.card_number));
            realAmount.setVisibility(View.VISIBLE);
            realAmount.setText(AppContext.amountForShow);
        } else if (currentBusinessType == 71) {
            smallTitle.setText(getString(R.string.kc_account));
            amountsTitle.setText(getString(R.string.kc_kc_amount));
            ((TextView) findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
        }else if (currentBusinessType == 81) {
            // Type 81 requires a UIMoneyBean under "bean". Its amount and receiver card are shown
            // here, and the same object is forwarded on PIN success.
            extra = (UIMoneyBean) getIntent().getSerializableExtra("bean");
            ((TextView) findViewById(R.id.main_head_title)).setText("转账-请刷卡");
            amountsTitle.setText("转账金额:");
            ((TextView) findViewById(R.id.amount_value)).setText(extra.getAmount()+"元");
            TextView card_kk_num ,card_kk_num1;
            card_kk_num = (TextView) findViewById(R.id.card_kk_num);
            card_kk_num1 = (TextView) findViewById(R.id.card_kk_num1);
            card_kk_num.setVisibility(View.VISIBLE);
            card_kk_num1.setVisibility(View.VISIBLE);
            card_kk_num1.setText(extra.getReceiverBankCard());
            AppContext.KKOpenCode =AppContext.debitCardNoForShow;
            AppContext.KKOpenCode =AppContext.creditCardNoForShow;
        }else if (currentBusinessType == 91) {
            ((TextView) findViewById(R.id.main_head_title)).setText("乐收银-请刷卡");
            amountsTitle.setText("刷卡金额:");
            ((TextView) findViewById(R.id.amount_value)).setText(AppContext.lsyAmountForShow+"元");
        }
    }


    /**
     * Shows the magnetic card and slides it horizontally from -0.9 to 1.0 of its own width (type 1
     * is Animation.RELATIVE_TO_SELF) over 2000 ms. repeat 0 plays once for the alternating mode,
     * and -1 loops forever.
     */
    private void startSwip(int repeat) {
        MeA.i("startSwip.....");

        icCard.clearAnimation();
        icCard.setVisibility(View.INVISIBLE);
        magneticCard.setVisibility(View.VISIBLE);
        // The end X value -0.1f+1.1f evaluates to 1.0, so the card travels 1.9 widths in total.
        TranslateAnimation translateAnimation1 = new TranslateAnimation(1,
                -0.9f, 1, -0.1f+1.1f, 1, 0.0f, 1, 0.0f);
        translateAnimation1.setDuration(DURATION);
        translateAnimation1.setRepeatCount(repeat);
        translateAnimation1.setRepeatMode(Animation.RESTART);
        magneticCard.startAnimation(translateAnimation1);
        hand.setVisibility(View.GONE);

    }

    /**
     * Swaps the magnetic card for the IC card and plays one 2000 ms slide. This is the other half
     * of the START_SWIP/START_INSERT loop.
     */
    private void startINPUT() {
        MeA.i("startINPUT.....");
        magneticCard.clearAnimation();
        magneticCard.setVisibility(View.INVISIBLE);
        icCard.setVisibility(View.VISIBLE);
        // The start X is relative to the view (type 1), while the end X is absolute pixels (type
        // 0): the card moves left by half the display width as reported by AppContext.
        TranslateAnimation translateAnimation2 = new TranslateAnimation(1, 0.0f, 0,
                -AppContext.getDisplayWidth() / 2, 1, 0.0f, 1, 0.0f);
        translateAnimation2.setDuration(DURATION);
        translateAnimation2.setRepeatCount(0);
        translateAnimation2.setRepeatMode(Animation.RESTART);

        icCard.startAnimation(translateAnimation2);

    }

    /**
     * Hides both card pictures and loops the hand picture, moving it 0.5 of its width right and
     * 0.4 of its height down each 2000 ms cycle, as the PIN-entry hint.
     */
    private void changeToPWDAnim() {

        magneticCard.setVisibility(View.GONE);
        icCard.setVisibility(View.GONE);
        hand.setVisibility(View.VISIBLE);

        TranslateAnimation ta = new TranslateAnimation(1, 0.0f, 1, 0.5f, 1, 0.0f, 1, 0.4f);
        ta.setDuration(DURATION);
        ta.setRepeatCount(Animation.INFINITE);
        ta.setRepeatMode(Animation.RESTART);
        hand.startAnimation(ta);

    }

    /**
     * Runs nlRequestCard on a new thread. Any exception thrown while building or starting the
     * request, such as an unparsable amount, is turned into a DEV_INTERACT_ERR message with code
     * D42, which closes the screen.
     */
    private void startBusiness() {

        new Thread(){
            @Override
            public void run() {
                try {
                    nlRequestCard();
                } catch (Exception e) {
                    MeA.e("nlRequestCard,err", e);
                    UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":D42"));
                }
            }
        }.start();
    }


    /**
     * Builds the reader prompt for the business type and starts either a card-number read or a
     * full card read. The listeners continue the flow into magneticCardSwipeProcess, the IC
     * branch, or the failure messages.
     */
    private void nlRequestCard() {
        // Passed unchanged as the final startReadCard argument. Its meaning is defined by the
        // device library.
        int transMode = 2;
        String amountInfo = getString(R.string.pos_amount);
        String showInfo;
        String swipCard = getString(R.string.trans_mode_2);

        String title = getString(R.string.consume);

        showInfo = "         " + title;

        // The card-number-only mode forces the amount to "0.00" in AppContext and uses getCardNum
        // instead of startReadCard.
        if (12345 == getIntent().getFlags()) {
            AppContext.amountForShow = "0.00";
            showInfo = getString(R.string.swip_card_for_cardno);
            getCardNum(showInfo);
        } else {

            // Type 41 clears the amount line and zeroes the amount. Types 61 and 71 switch the
            // card-mode text to trans_mode_0.
            if (currentBusinessType == 41) {
                AppContext.amountForShow = "0.00";
                amountInfo = "";
                showInfo = getString(R.string.yecx_title);
            } else if (currentBusinessType == 31) {
                showInfo = getString(R.string.repeal_check);
            } else if (currentBusinessType == 51) {
                showInfo = getString(R.string.pos_xykhk_title);
            } else if (currentBusinessType == 61) {
                swipCard = getString(R.string.trans_mode_0);
                showInfo = getString(R.string.tool_sjcz_title);
            } else if (currentBusinessType == 71) {
                swipCard = getString(R.string.trans_mode_0);
                showInfo = getString(R.string.kc_account);
            } else if(currentBusinessType == 91){
                showInfo =  getString(R.string.lsy_title);
                // Type 91 copies its own amount into amountForShow, so both the BigDecimal below
                // and the later PIN prompt use it.
                AppContext.amountForShow = AppContext.lsyAmountForShow;
            }

            MeA.i("startSwipe,AppContext.amount------:" + AppContext.amountForShow);
            // The device waits up to 60 seconds. amountForShow must parse as a plain decimal
            // number; otherwise new BigDecimal throws and startBusiness reports error D42.
            ReadCardParams rcps = new ReadCardParams(
                    60,
                    TimeUnit.SECONDS, showInfo + "\n" + amountInfo, new BigDecimal(AppContext.amountForShow.trim()),
                    "\n" + swipCard,
                    "\n" + getString(R.string.pos_err_ic_tip),
                    "\n" + getString(R.string.pos_err_swip_tip));

            // Two listeners are registered: the first reports magnetic swipes, the second reports
            // IC (PBOC) results. Both map eventID 1, 2 and 0x0fa7 to the same messages.
            AppContext.newLandPos.startReadCard(rcps, new ReadCardListener() {
                @Override
                public void result(String track2, String track3, String cardNo, int cardType, int eventID) {

                    MeA.i("eventId------:" + eventID);
                    // eventID 0 is the only success path. It records the card type in both
                    // AppContext and mCardType before processing track 2.
                    if (eventID == 0) {
                        AppContext.cardType = "MAGNETIC_CARD";//  磁条卡
                        mCardType = "MAGNETIC_CARD";
                        MeA.i("startSwipe,cardType:MAGNETIC_CARD");
                        MeA.i("track2:" + (track2 == null ? "null" : "****"));
                        magneticCardSwipeProcess(track2);

                    } else if (eventID == 1) {
                        // 555 as arg1 makes the handler call cancelOperate.
                        UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, 555);
                    } else if(eventID == 2){
                        // -100 makes the handler show the cancel toast and close.
                        UIHelper.sendMsgToHandler(handler, SWIP_FAILED, -100);
                    } else if (eventID == 0x0fa7) {
                        // -200 makes the handler show the read-failure toast and call
                        // cancelOperate.
                        UIHelper.sendMsgToHandler(handler, SWIP_FAILED, -200);
                    } else {
                        // Unknown events post a string, so the handler shows the D43 text plus the
                        // mapped device message and keeps the screen open.
                        UIHelper.sendMsgToHandler(handler, SWIP_FAILED, getString(R.string.error_call_dev, ":D43") + AppContext.mEMsgCodeMap.getByCode(eventID, CodeType.NL));
                    }
                }
            }, new StartPBOCListener() {
                @Override
                public void result(PBOCResult result, int eventID) {
                    // eventID 0 means the IC card was read. Serial number, track-2-equivalent
                    // data, the IC data as hex (field55) and expiry date are copied into
                    // AppContext for the following transaction screens.
                    if (eventID == 0) {
                        AppContext.cardType = "IC_CARD";//  ic 卡
                        mCardType = "IC_CARD";
                        MeA.i("startSwipe,IC_CARD");
                        AppContext.panSerial = result.getCardSerialNumber();
                        MeA.i("PBOC panSerial:" + AppContext.panSerial);
                        AppContext.track2Data = result.getTrack_2_eqv_data();
                        // Removes every "F" from the track data. The card number is then the text
                        // before "=", and data without "=" would make substring throw.
                        AppContext.track2Data = AppContext.track2Data.replaceAll("F", "");
                        MeA.i("PBOC track2:****");

                        // Example: "6222001234567890=2512101" gives "6222001234567890" as
                        // debitCardNoField2.
                        AppContext.debitCardNoField2 = AppContext.track2Data.substring(0, AppContext.track2Data.indexOf("="));
                        // HexUtil.toString turns the raw IC data bytes into a hex string for the
                        // transaction request.
                        AppContext.field55 = HexUtil.toString(result.getICData());

                        MeA.i("PBOC field55:" + AppContext.field55);
                        AppContext.validity = result.getCardExpirationDate();
                        // A six-character expiry keeps only its first four characters, for example
                        // "251231" becomes "2512". Other lengths are kept as they are.
                        if (AppContext.validity.length() == 6) {
                            AppContext.validity = AppContext.validity.substring(0, 4);
                        }
                        MeA.i("PBOC expireDT:"+ AppContext.validity);
                        boolean blockNext = true;
                        // Type 31 must be done with the card shown on the order. When the last
                        // four characters differ, the flow stops and cancelOperate returns the
                        // user to the order screen.
                        if (currentBusinessType == 31) {
                            // Undo Trading
                            int len = AppContext.debitCardNoField2.length();
                            // Example: a new card ending "7890" against a shown "6222****7890"
                            // gives "7890" on both sides and continues. Both strings need at least
                            // four characters.
                            String newCard = AppContext.debitCardNoField2.substring(len - 4, len);
                            len = AppContext.debitCardNoForShow.length();
                            String shownCard = AppContext.debitCardNoForShow.substring(len - 4, len);
                            if (!newCard.equals(shownCard)) {//获取最后四位数是否一样
                                //卡号不一致
                                blockNext = false;
                                MeTools.showToast(NLSwipAndPIN.this, getString(R.string.plz_swipe_err));
                                MeTools.closeDialog();
                                cancelOperate();
                            } else {
                                AppContext.debitCardNoForShow = MeTools.hideCardNo(AppContext.debitCardNoField2);
                            }
                        } else {
                            AppContext.debitCardNoForShow = MeTools.hideCardNo(AppContext.debitCardNoField2);
                        }
                        if (blockNext) {
                            // SWIP_SUCCESS makes the handler switch to the PIN title, the hand
                            // animation and the masked card number while this thread goes on to
                            // the check or the PIN pad.
                            UIHelper.sendMsgToHandler(handler, SWIP_SUCCESS);

                            // Type 92 first checks the card with the server. enterPIN is then
                            // called from the handler only if the server accepts it.
                            if(currentBusinessType == 92){
                                checkCreditCard(AppContext.debitCardNoField2);
                            } else {
                                enterPIN();
                            }
                        }
                    } else if (eventID == 2) {
                        UIHelper.sendMsgToHandler(handler, SWIP_FAILED, -100);
                    } else if (eventID == 1) {
                        UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, 555);
                    } else if (eventID == 0x0fa7) {
                        UIHelper.sendMsgToHandler(handler, SWIP_FAILED, -200);
                    } else {
                        UIHelper.sendMsgToHandler(handler, SWIP_FAILED, getString(R.string.error_call_dev, ":D44") + AppContext.mEMsgCodeMap.getByCode(eventID, CodeType.NL));
                    }
                }
            }, transMode);
        }
    }

    /**
     * Reads only the card number, with a 60-second timeout, for the card-number-only mode. It uses
     * the same eventID mapping as the other listeners with error code D45.
     */
    private void getCardNum(String info) {
        String swipCard = getString(R.string.trans_mode_2);
        AppContext.newLandPos.getCardNo("\n\n" + swipCard, "请重试", info, 60, TimeUnit.SECONDS,
                new GetCardNoListener() {
                    @Override
                    public void result(String cardNo, int eventID) {
                        if (eventID == 0) {
                            // On success the raw number goes to creditCardNoField48 and a masked
                            // copy to creditCardNoForShow, which setupView shows for type 51.
                            AppContext.creditCardNoField48 = cardNo;
                            AppContext.creditCardNoForShow = MeTools.hideCardNo(AppContext.creditCardNoField48);

                            // No PIN is taken in this mode. The device is reset, the animations
                            // stop and the screen closes at once.
                            MeTools.resetDevice(MeDevizeType.ME30);
                            UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
                            finish();
                        } else if (eventID == 2) {
                            UIHelper.sendMsgToHandler(handler, SWIP_FAILED, -100);
                        } else if (eventID == 1) {
                            UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, 555);
                        } else if (eventID == 0x0fa7) {
                            UIHelper.sendMsgToHandler(handler, SWIP_FAILED, -200);
                        } else {
                            UIHelper.sendMsgToHandler(handler, SWIP_FAILED, getString(R.string.error_call_dev, ":D45") + AppContext.mEMsgCodeMap.getByCode(eventID, CodeType.NL));
                        }
                    }
                });
    }

    /**
     * Runs fetchUserData(1) on a new thread to get the stored batch and trace numbers. Success
     * continues with updateSysNoToPOS, and a failure closes the screen with D47. A thrown
     * exception gives D64.
     */
    private void readBatchNoSysNo() {
        new Thread() {
            @Override
            public void run() {
                try {
                    // Slot 1 is read here and written back in updateSysNoToPOS. The two calls must
                    // use the same slot.
                    AppContext.newLandPos.fetchUserData(1, new FetchUserDataListener() {
                        @Override
                        public void result(String batchNoSystemNo, int eventID) {
                            if (eventID == 0) {
                                MeA.i("读取批次号流水号成功" + batchNoSystemNo);
                                // The returned text must have at least 12 characters: the first 6
                                // are the batch number and the next 6 the trace number. Example:
                                // "000001000123" gives batch "000001" and trace "000123".
                                AppContext.batchNo = batchNoSystemNo.substring(0, 6);
                                AppContext.systemTrackingNumber = batchNoSystemNo.substring(6, 12);
                                updateSysNoToPOS();
                            } else {
                                MeA.i("读取批次号失败:" + AppContext.mEMsgCodeMap.getByCode(eventID, CodeType.NL));
                                UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":D47") + AppContext.mEMsgCodeMap.getByCode(eventID,CodeType.NL));
                            }
                        }
                    });
                } catch (Exception e1) {
                    UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":D64"));
                }
            }
        }.start();

    }

    /**
     * Increments the trace number and writes batch plus trace back to device slot 1 before the
     * transaction screen opens. The next transaction therefore reads a number one higher.
     */
    private void updateSysNoToPOS() {
        new Thread() {
            @Override
            public void run() {
                try {
                    // Example: trace "000123" parses to 123, becomes 124, and
                    // MeTools.formatSystemTrackingNo formats it. A non-numeric trace throws and is
                    // reported as D65.
                    int sys_tracking_no = Integer.parseInt(AppContext.systemTrackingNumber);
                    sys_tracking_no += 1;
                    AppContext.systemTrackingNumber = MeTools.formatSystemTrackingNo(sys_tracking_no);
                    // The saved value is the batch number followed by the new trace number,
                    // matching the layout that readBatchNoSysNo splits.
                    String formatBatchNoSysNo = AppContext.batchNo + AppContext.systemTrackingNumber;

                    AppContext.newLandPos.saveUserData(1, formatBatchNoSysNo, new SaveUserDataListener() {
                        @Override
                        public void result(int eventID) {
                            if (eventID == 0) {
                                MeA.i("更新批次号+流水号,成功");
                                // nextBusiness runs only after the device confirms the save. A
                                // failed save closes the screen with D48 and no transaction
                                // screen.
                                nextBusiness();
                            } else {
                                MeA.i("18保存流水号失败:" + AppContext.mEMsgCodeMap.getByCode(eventID,CodeType.NL));
                                UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":D48") + AppContext.mEMsgCodeMap.getByCode(eventID,CodeType.NL));
                            }

                        }
                    });

                } catch (Exception e1) {
                    UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":D65"));
                }
            }
        }.start();
    }

    /**
     * Chooses the transaction activity for the business type. Types without a branch start
     * nothing, but this screen still stops its animations and closes.
     */
    private void nextBusiness() {
        if (currentBusinessType == 21) {
            startActivity(new Intent(NLSwipAndPIN.this, NLTrading.class));
        } else if (currentBusinessType == 92) {
            Intent intent = new Intent(this, NLTrading.class);
            intent.putExtra("ICFlag", mCardType);
            intent.putExtra("currentBusinessType", 92);
            startActivity(intent);
        } else if (currentBusinessType == 31) {
            startActivity(new Intent(NLSwipAndPIN.this, NLUndoTrading.class));
        } else if (currentBusinessType == 41) {
            startActivity(new Intent(NLSwipAndPIN.this, NLBalanceQuery.class));
        } else if (currentBusinessType == 51) {
            startActivity(new Intent(NLSwipAndPIN.this, NLCCPBTrading.class));
        } else if (currentBusinessType == 61) {
            startActivity(new Intent(NLSwipAndPIN.this, NLMRTrading.class));
        } else if (currentBusinessType == 71) {
            startActivity(new Intent(NLSwipAndPIN.this, NLKcTrading.class));
        }else if(currentBusinessType == 91) {
            Intent intent = new Intent(this, LsyNLTrading.class);
            startActivity(intent);
        }
        // Posted before finish so the card and hand animations are cleared while the next activity
        // starts.
        UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
        if ("IC_CARD".equals(AppContext.cardType)){
        }
        finish();
    }

    /**
     * Processes a magnetic swipe on the reader callback thread. Like the IC branch, it stores
     * track 2 and the card number, checks the card for type 31, then starts the credit check (type
     * 92) or PIN entry.
     */
    private void magneticCardSwipeProcess(String trackStr) {
        AppContext.track2Data = trackStr;
        // The track must contain "=". Otherwise indexOf returns -1 and substring throws.
        AppContext.debitCardNoField2 = trackStr.substring(0, trackStr.indexOf("="));//获取卡号
        boolean blockNext = true;
        // The last-four-character comparison is the same as in the IC branch, for example "7890"
        // against the last four of debitCardNoForShow.
        if (currentBusinessType == 31) {

            int len = AppContext.debitCardNoField2.length();
            String newCard = AppContext.debitCardNoField2.substring(len - 4, len);
            len = AppContext.debitCardNoForShow.length();
            String shownCard = AppContext.debitCardNoForShow.substring(len - 4, len);
            if (!newCard.equals(shownCard)) {
                //卡号不一致
                blockNext = false;
                MeTools.showToast(NLSwipAndPIN.this, getString(R.string.plz_swipe_err));
                MeTools.closeDialog();
                cancelOperate();
            } else {
                AppContext.debitCardNoForShow = MeTools.hideCardNo(AppContext.debitCardNoField2);
            }
        } else {
            AppContext.debitCardNoForShow = MeTools.hideCardNo(AppContext.debitCardNoField2);

        }
        if (blockNext) {
            // Posts the screen update first. The PIN request below runs on the current thread.
            UIHelper.sendMsgToHandler(handler, SWIP_SUCCESS);
            if(currentBusinessType == 92){
                checkCreditCard(AppContext.debitCardNoField2);
            } else {
                enterPIN();
            }
        }
    }

    /**
     * Handler side of SWIP_SUCCESS. It switches the animation to the hand, changes the title to
     * the PIN prompt and shows the masked card number in the field that fits the business type.
     */
    private void chgeEnterPIN() {
        UIHelper.sendMsgToHandler(handler, STOP_SWIP_INSERT_ANIM);
        // Types 51 and 61 already use cardNumber for other data, so their swiped card goes into
        // separate title and value views.
        pageTitle.setText(getString(R.string.plz_enter_pin));
        // 设置先显示的卡号
        if (currentBusinessType == 51) {
            TextView creditCardTitle = ((TextView) findViewById(R.id.card_title));
            creditCardTitle.setVisibility(View.VISIBLE);
            creditCardTitle.setText(R.string.content_sub_title2);
            TextView creditNumber = ((TextView) findViewById(R.id.card_number));
            creditNumber.setVisibility(View.VISIBLE);
            creditNumber.setText(AppContext.debitCardNoForShow);
        } else if (currentBusinessType == 61) {
            TextView creditCardTitle = ((TextView) findViewById(R.id.ext_data_title));
            creditCardTitle.setVisibility(View.VISIBLE);
            creditCardTitle.setText(R.string.sjcz_bankcardno_title);
            TextView creditNumber = ((TextView) findViewById(R.id.ext_data));
            creditNumber.setVisibility(View.VISIBLE);
            creditNumber.setText(AppContext.debitCardNoForShow);
        } else {
            cardNumber.setText(AppContext.debitCardNoForShow);
        }
    }

    /**
     * Asks the reader's PIN pad for a PIN for debitCardNoField2, using the amount in
     * amountForShow. Success stores the PIN block in AppContext and posts PIN_SUCCESS.
     */
    private void enterPIN() {
        String amountInfo = getString(R.string.pos_amount);
        String showInfo = "         " + getString(R.string.consume);

        // Type 41 zeroes the amount and drops the amount line, as nlRequestCard does. Other types
        // only change the header text and its leading spaces.
        if (currentBusinessType == 41) {
            AppContext.amountForShow = "0.00";
            amountInfo = "";
            showInfo = getString(R.string.yecx_title);
            showInfo = "       " + showInfo;
        } else if (currentBusinessType == 31) {
            showInfo = getString(R.string.repeal_check);
            showInfo = "         " + showInfo;
        } else if (currentBusinessType == 51) {
            showInfo = getString(R.string.tool_xykhk_title);
            showInfo = "       " + showInfo;
        } else if (currentBusinessType == 61) {
            showInfo = getString(R.string.tool_sjcz_title);
            showInfo = "       " + showInfo;
        }else  if (currentBusinessType == 91) {
            showInfo = getString(R.string.tool_lsy_title);
            showInfo = "       " + showInfo;
        }
        MeA.i("----------shu----mi---ma --------------");
        // amountForShow must parse as a decimal, or BigDecimal throws. Called from a reader
        // callback, the exception goes to that callback's caller, not to startBusiness.
        InputPINParam ip = new InputPINParam(2, AppContext.debitCardNoField2, 6,
                showInfo + "\n" + amountInfo, new BigDecimal(AppContext.amountForShow.trim()), "\n卡号：" + AppContext.debitCardNoForShow, "\n请输入密码：");
        // The 60 and the InputPINParam numbers are passed to the device library unchanged.
        AppContext.newLandPos.startInputPIN(ip, 60, new StartInputPINListener() {
            @Override
            public void result(String pinBlock, int eventID) {
                // The PIN block is kept only in AppContext.pinBlock. The log line in the handler
                // prints "****" in its place.
                if (eventID == 0) {
                    AppContext.pinBlock = pinBlock;
                    UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
                } else if (eventID == 1) {
                    UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, 555);
                } else if (eventID == 2) {
                    UIHelper.sendMsgToHandler(handler, PIN_FAILED, -100);
                } else if (eventID == 0x0fa7) {
                    // 0x0fa7 is sent as a swipe failure with -200, so the handler shows the
                    // read-failure text and runs cancelOperate.
                    UIHelper.sendMsgToHandler(handler, SWIP_FAILED, -200);
                } else {
                    // Other event codes are only logged. No message is posted, so the screen stays
                    // on the PIN prompt.
                    MeA.e("startInputPIN,err:" + AppContext.mEMsgCodeMap.getByCode(eventID,CodeType.NL));
                }
            }
        });

    }

    /**
     * Resets the device, returns to the screen that fits the business type unless the intent flags
     * equal 12345, then stops the animations and closes. It is used for back, home, mismatched
     * cards and device events 555 or 0x0fa7.
     */
    private void cancelOperate() {
        MeTools.showToast(NLSwipAndPIN.this, getString(R.string.user_cancle));
        boolean result = MeTools.resetDevice(MeDevizeType.ME30);
        MeA.i("NLSwipAndPIN device reset:" + result);
        // Type 31 goes back to the order screen, 21 to the VIP or normal consume screen, 92 to
        // UIRzSwipCardOne. Type 91 only closes the device, and other types just close.
        if (12345 != getIntent().getFlags()) {
            if (this.currentBusinessType == 31){
                startActivity(new Intent(this, MeOrderScreen.class));
            }else if (this.currentBusinessType == 21){
                // VIP flag "S" or "Y" selects ConsumeScreenVip and passes the VIP content under
                // "content".
                if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())){
                    Intent intent = new Intent(this, ConsumeScreenVip.class);
                    intent.putExtra("content", AppContext.getVipContent());
                    startActivity(intent);
                }else {
                    startActivity(new Intent(this, ConsumeScreen.class));
                }
            }else if (this.currentBusinessType == 92){
                startActivity(new Intent(this, UIRzSwipCardOne.class));
            } else if(currentBusinessType == 91){
                // Type 91 closes the Newland device on a background thread as well as resetting
                // it.
                closeNewland();
            }
        }
        // The STOP_ALL_ANIM message is posted before finish. Both happen even when the 12345 flag
        // skips the navigation.
        UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                this.cancelOperate();
                break;
            default:
                break;
        }

    }
    @Override
    protected void onDestroy() {
        // Clearing the handler makes the null checks in the handler skip re-posting animation
        // messages after the screen is gone.
        handler = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        MeA.i("keyCode:"+keyCode);
        // Volume keys are consumed so they reach neither the system nor the
        // default handling.
        if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP){
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_HOME) {
            cancelOperate();
        }else if (KeyEvent.KEYCODE_BACK==keyCode){
            cancelOperate();
        }else{
            return super.onKeyDown(keyCode, event);
        }
        return true;

    }

    /**
     * Closes the Newland device on a new thread. The close result is ignored.
     */
    public void closeNewland (){
        new Thread(){
            @Override
            public void run() {
                AppContext.newLandPos.closeDevice(new CloseDeviceListener() {
                    @Override
                    public void result(int eventID) {
                    }
                });
            }
        }.start();
    }

    /**
     * 校验信用卡
     * @param cardNum 银行卡卡号
     */
    private void checkCreditCard(String cardNum){
        // Only the first call starts a request, because isSending stays true. The request runs on
        // a new thread, and the outcome reaches the handler as CHECK_SUCCESS or CHECK_FAILED.
        if(!isSending){
            isSending = true;
            new Thread(){
                @Override
                public void run() {
                    try{
                        Map<String, String> map = new HashMap<String, String>();
                        // The request sends AppContext.debitCardNoField2 under "cardNo" rather
                        // than the cardNum parameter. Both callers pass that same field.
                        map.put("cardNo", AppContext.debitCardNoField2);
                        MeA.i("cardNo------------------->" + AppContext.debitCardNoField2);
                        String result = Caller.doPost1(map, "", "Android", "https://v.merchant.example/customerapp//validCreditAndBank");
                        JSONObject obj = new JSONObject(result);
                        // The three fields are read by the handler after CHECK_SUCCESS. optString
                        // returns an empty string for a missing key, which matches none of the
                        // handler's branches.
                        code = obj.optString("code");
                        resultCode = obj.optString("resultCode");
                        msg = obj.optString("msg");
                        // Only code "00" counts as a successful check. Any other code, including
                        // empty, posts CHECK_FAILED and closes the screen.
                        if("00".equals(code)){
                            UIHelper.sendMsgToHandler(handler, CHECK_SUCCESS);
                        }else{
                            UIHelper.sendMsgToHandler(handler, CHECK_FAILED);
                        }
                    }catch (Exception e){
                        // Network, parsing and other exceptions post CHECK_FAILED. The handler
                        // ignores the exception object and shows its fixed text.
                        UIHelper.sendMsgToHandler(handler, CHECK_FAILED, e);
                    }
                }
            }.start();
        }
    }
}
