/*
 * Drives one card read and PIN entry on a card terminal reached through AppContext.controller,
 * with prompts, amounts and the next screen chosen by the integer businessType intent extra
 * (default 21). onCreate builds the view, starts a card animation and launches stRequestCard on a
 * worker thread. The device callbacks then either take a magnetic track or run a PBOC IC-card
 * read, store the card data in static AppContext fields, and call enterPIN; type 92 first checks
 * the card with a remote HTTP call. Most outcomes are posted as message codes to the single
 * Handler, which switches animations, shows toasts, opens screens and finishes. After a PIN block
 * arrives, type 81 hands off to UIPayerActivity, while other types read the batch and trace
 * numbers from the device, increment and write them back, then open the type-specific trading
 * screen. Intent flags equal to 12345 store only the card number for display and finish without a
 * PIN.
 */
package com.lansavex.bramelin.mobile.ui.dralero;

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

import com.dralero.lefumpos.MPOSControllerCallback;
import com.dralero.mpos.util.HexUtil;
import com.dralero.mpos.util.TlvUtil;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.iso8583.utils.ISO8583Utile;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 简要描述: 刷卡(磁条卡/IC卡)+密码输入<br/>
 *     <p> 核心方法:</p>
 *         <li> 刷卡 startSwipe;<br/>
 *             - action: onCardSwipeSuc<br/>
 *         <li> 输入密码 <br/>
 *             - action: startInputPIN<br/>
 */
public class STSwipAndPIN extends Activity implements View.OnClickListener {

    private TextView pageTitle;
    private ImageView magneticCard; // 磁条卡
    private ImageView showImg;
    private ImageView hand;
    private ImageView icCard;
    private TextView cardNumber;
    private boolean isSending = false;
    /**
     * resultCode, code and msg are written by the checkCreditCard worker thread from the JSON
     * reply and read by the handler's CHECK_SUCCESS case; inside handleMessage the name msg refers
     * to the Message parameter, not this field.
     */
    private String resultCode ;
    private String code ;
    private String msg ;
    /**
     * Set to "IC_CARD" only when the device reports an IC card; it stays empty after a magnetic
     * swipe and is forwarded as ICFlag for business type 92.
     */
    private String mCardType = "";
    /**
     * Transfer details from the "bean" extra; filled only for business type 81, which also
     * forwards it to UIPayerActivity.
     */
    private UIMoneyBean extra;

    /**
     * Handler message codes. SWIP_SUCCESS, SWIP_FAILED and PIN_FAILED are also passed as int
     * arguments, and the SWIP_FAILED and PIN_FAILED cases compare arg1 against -100 and -200 to
     * pick a branch.
     */
    private static final int SWIP_SUCCESS = 100;
    private static final int SWIP_FAILED = -100;
    private static final int PIN_SUCCESS = 200;
    private static final int PIN_FAILED = -200;
    private static final int CHECK_FAILED = 2;
    private static final int CHECK_SUCCESS = 3;
    /**
     * START_SWIP and START_INSERT post each other every DURATION ms, alternating the swipe and
     * insert animations until STOP_SWIP_INSERT_ANIM or STOP_ALL_ANIM removes both pending
     * messages.
     */
    private static final int STOP_SWIP_INSERT_ANIM = 54;
    private static final int START_SWIP = 1234;
    private static final int START_INSERT = 4321;
    private static final int STOP_ALL_ANIM = 342;
    private static final int DEV_INTERACT_ERR = 2312;

    /**
     * Assigned from the businessType extra inside setupView (default 21), so any read before
     * setupView runs sees 0.
     */
    private int currentBusinessType;
    /**
     * Milliseconds for one swipe or insert animation pass, and also the delay between the
     * alternating START_SWIP and START_INSERT messages.
     */
    private static final int DURATION = 2000;
    /**
     * Single UI-thread dispatcher: device callbacks, worker threads and checkCreditCard post codes
     * here, and each case updates animations, shows toasts, opens screens or finishes.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CHECK_SUCCESS:
                    // Reached only when the reply's code was "00"; resultCode "00" proceeds to the
                    // PIN pad, "01" and "02" close the screen with different messages, and any
                    // other value does nothing and leaves the screen waiting.
                    if ("00".equals(resultCode)) {
                        enterPIN();
                    } else if ("01".equals(resultCode)) {
                        MeTools.showToast(STSwipAndPIN.this,getString(R.string.t0_credit_not_support));
                        finish();
                    } else if ("02".equals(resultCode)) {
                        MeTools.showToast(STSwipAndPIN.this,getString(R.string.t0_credit_not_credit));
                        finish();
                    }
                    break;
                case CHECK_FAILED:
                    MeTools.showToast(STSwipAndPIN.this,"校验信用卡失败");
                    finish();
                    break;

                // Card read succeeded: pending alternation messages are removed first so they
                // cannot restart a card animation, then the hand animation takes over.
                case STOP_SWIP_INSERT_ANIM:
                    if (handler != null) {
                        handler.removeMessages(START_SWIP);
                        handler.removeMessages(START_INSERT);
                    }
                    icCard.clearAnimation();
                    magneticCard.clearAnimation();
                    changeToPWDAnim();
                    break;
                // Posted before the finish paths; removes pending START_SWIP and START_INSERT so
                // the alternation stops, and clears all three animations.
                case STOP_ALL_ANIM:
                    if (handler != null) {
                        handler.removeMessages(START_SWIP);
                        handler.removeMessages(START_INSERT);
                    }
                    icCard.clearAnimation();
                    magneticCard.clearAnimation();
                    hand.clearAnimation();
                    break;
                // Plays one magnetic pass (repeat 0), then schedules START_INSERT after DURATION;
                // removing any pending START_INSERT first keeps a single timer in the cycle.
                case START_SWIP:
                    startSwip(0);
                    if (handler != null) {
                        handler.removeMessages(START_INSERT);
                        handler.sendEmptyMessageDelayed(START_INSERT,
                                DURATION);
                    }
                    break;
                // Mirror of START_SWIP: one insert pass, then START_SWIP after DURATION, so the
                // two images alternate every 2000 ms.
                case START_INSERT:
                    startINPUT();
                    if (handler != null) {
                        handler.removeMessages(START_SWIP);
                        handler.sendEmptyMessageDelayed(START_SWIP, DURATION);
                    }
                    break;
                case SWIP_SUCCESS: // 刷卡成功开始输入密码
                    chgeEnterPIN();
                    break;
                case SWIP_FAILED: // 刷卡失败,结束操作
                    // Three int arguments are expected here: SWIP_FAILED (-100) from swipe event 2
                    // lands in the cancel branch; PIN_FAILED (-200) from an unsuccessful PBOC
                    // result or PBOC error 4 lands in the read-failure branch; 9758 comes from
                    // device errors 1 and 2. Any other value is only shown as a toast and the
                    // screen stays open.
                    String msg1 = null == msg.obj ? "" : (String) msg.obj;
                    if(msg.arg1 == -100){//用户取消
                        UIHelper.sendMsgToHandler(handler,STOP_ALL_ANIM);
                        MeTools.showToast(STSwipAndPIN.this,getString(R.string.error_cancel_trade_tips));
                        finish();
                    } else if(msg.arg1 == -200) {//读卡失败
                        MeTools.showToast(STSwipAndPIN.this,getString(R.string.read_card_failed01));
                        cancelOperate();
                    } else if(msg.arg1 == 9758) {
                        MeTools.showToast(STSwipAndPIN.this,getString(R.string.error_msg_8583_mac));
                        cancelOperate();
                    } else {
                        MeTools.showToast(STSwipAndPIN.this, msg.arg1 + msg1);
                    }
                    break;

                // Type 81 stops here with the PIN block and sets kkpinbloctype; every other type
                // first increments the device-stored trace number, and only after that write
                // succeeds does nextBusiness open the trading screen.
                case PIN_SUCCESS:
                    if(currentBusinessType == 81) {
                        MeA.i("currentBusinessType"+currentBusinessType);
                        AppContext.kkpinbloctype="1";

                        Intent intent = new Intent(STSwipAndPIN.this, UIPayerActivity.class);
                        intent.putExtra("bean", extra);
                        startActivity(intent);
                        MeTools.resetDevice(MeDevizeType.C821);
                        finish();
                    } else{
                        MeA.i("AppContext.pinBlock 2=======================");
                        readBatchNoSysNo(); //检查并更新流水号
                    }
                    break;

                case PIN_FAILED: //密码错误,结束操作
                    // An argument of -100 (sent as SWIP_FAILED when the PIN pad reports event 2)
                    // closes the screen without a device reset; other values are shown as a toast.
                    String msg2 = null == msg.obj ? "" : (String) msg.obj;
                    if(msg.arg1 == -100) {
                        finish();
                    } else {
                        MeTools.showToast(STSwipAndPIN.this,msg.arg1+msg2);
                    }
                    break;

                // arg1 555 is sent for event 3 from either the card reader or the PIN pad and goes
                // through cancelOperate; otherwise obj carries the formatted error text from a
                // failed device call.
                case DEV_INTERACT_ERR:
                    if(msg.arg1 ==555){//用户取消
                        cancelOperate();
                    } else {
                        String msg3 = null == msg.obj ? "" : (String) msg.obj;
                        MeTools.showToast(STSwipAndPIN.this,msg3);
                    }
                    break;

                default:
                    break;
            }
        }

        ;


    };

    /**
     * Order matters: setupView sets currentBusinessType, the animation branch reads it, and only
     * then does the device read start on its own thread.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on for the whole card and PIN interaction.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.me_ldswipcard_layout);
        setupView(); // 初始化控件
        // Type 61 and flag 12345 use the alternating swipe/insert animation; every other case
        // loops only the magnetic swipe, since repeat -1 is infinite.
        if(currentBusinessType == 61){
            UIHelper.sendMsgToHandler(handler, START_SWIP);
        } else {
            if(12345==getIntent().getFlags()){
                UIHelper.sendMsgToHandler(handler, START_SWIP);
            } else {
                startSwip(-1);// 刷卡
            }
        }
        startBusiness();
    }

    /**
     * Looks up views and fills titles and amounts by business type; amounts come from AppContext
     * display strings, except type 81, which reads the bean extra and shows its amount and
     * receiver card. Types without a branch keep the layout defaults.
     */
    @SuppressLint("NewApi")
    private void setupView() {
        showImg = (ImageView)findViewById(R.id.pos_icon);
        showImg.setBackground(getResources().getDrawable(R.drawable.c821_face));
        magneticCard = (ImageView) findViewById(R.id.magnetic_card_img);
        magneticCard.setImageResource(R.drawable.card);
        final TextView tips = (TextView) findViewById(R.id.tips1);
        tips.setText(R.string.swipe_tips0);
        icCard = (ImageView) findViewById(R.id.ic_card_img);
        hand = (ImageView) findViewById(R.id.hand);
        pageTitle = (TextView) findViewById(R.id.main_head_title);
        pageTitle.setText(getString(R.string.plz_swipe));
        TextView smallTitle = (TextView) findViewById(R.id.small_label);
        smallTitle.setVisibility(View.VISIBLE);
        TextView tv_amount_title = (TextView) findViewById(R.id.amount_title);
        cardNumber = (TextView) findViewById(R.id.card_number1);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        // Read here rather than in onCreate; default 21 when the extra is absent.
        currentBusinessType = getIntent().getIntExtra("businessType", 21);
        if (currentBusinessType == 31) {
            smallTitle.setText(getString(R.string.repeal_));
            tv_amount_title.setText(getString(R.string.repeal_amount));
            ((TextView) findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
        } else if (currentBusinessType == 21 || currentBusinessType == 92) {
            smallTitle.setText(getString(R.string.consume_));
            tv_amount_title.setText(getString(R.string.consume_amount));
            ((TextView) findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
        } else if (currentBusinessType == 41) {
            smallTitle.setText(getString(R.string.balance_));
            tv_amount_title.setVisibility(View.INVISIBLE);
            tv_amount_title.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.amount_value)).setVisibility(View.GONE);
        } else if(currentBusinessType == 51){
            smallTitle.setText(getString(R.string.tool_function_sub_title1));
            ((TextView) findViewById(R.id.tip)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.help_layout_11)).setVisibility(View.GONE);
            // With flag 12345 under type 51 the amount row is hidden; otherwise the stored
            // credit-card number and both amounts from AppContext are shown.
            if(12345==getIntent().getFlags()) {
                ((RelativeLayout) findViewById(R.id.amount_layout)).setVisibility(View.GONE);
                pageTitle.setText(getString(R.string.tool_function_sub_title2));
            } else {
                pageTitle.setText(getString(R.string.tool_function_sub_title3));
                ((TextView) findViewById(R.id.card_title1)).setText(R.string.content_sub_title1);
                cardNumber.setText(AppContext.creditCardNoForShow);
                tv_amount_title = (TextView)findViewById(R.id.amount_title);
                tv_amount_title.setText(getString(R.string.ccpb_edit_text_tips_1));
                ((TextView) findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
                findViewById(R.id.ccpb_amount_title).setVisibility(View.VISIBLE);
                TextView ccpb_amount_value = (TextView)findViewById(R.id.ccpb_amount_value);
                ccpb_amount_value.setVisibility(View.VISIBLE);
                ccpb_amount_value.setText(AppContext.ccpbAmountForShow);
            }
        } else if(currentBusinessType == 61) {
            smallTitle.setText(getString(R.string.tool_cz_title));
            ((TextView) findViewById(R.id.tip)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.help_layout_11)).setVisibility(View.GONE);
            tv_amount_title.setText(getString(R.string.phoneno_title));
            ((TextView)findViewById(R.id.amount_value)).setText(AppContext.phonenumber);
            ((TextView) findViewById(R.id.card_title1)).setText(R.string.cz_amount_title);
            ((TextView)findViewById(R.id.card_number1)).setText(AppContext.rcgAmountForShow);

            TextView card_title = (TextView) findViewById(R.id.card_title);
            card_title.setVisibility(View.VISIBLE);
            card_title.setText(R.string.acturl_amount_title);
            TextView card_number = (TextView) findViewById(R.id.card_number);
            card_number.setVisibility(View.VISIBLE);
            card_number.setText(AppContext.amountForShow);
        } else if(currentBusinessType == 71) {
            smallTitle.setText(getString(R.string.kc_account));
            tv_amount_title.setText(getString(R.string.kc_kc_amount));
            ((TextView) findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
        } else if(currentBusinessType == 81) {
            // The bean extra must be present for type 81, because getAmount is called on it
            // immediately.
            extra = (UIMoneyBean) getIntent().getSerializableExtra("bean");
            final TextView tv_1 = (TextView) findViewById(R.id.main_head_title);
            tv_1.setText("转账-请刷卡");
            tv_amount_title.setText("转账金额:");
            ((TextView) findViewById(R.id.amount_value)).setText(extra.getAmount() + "元");

            TextView card_kk_num = (TextView) findViewById(R.id.card_kk_num);
            TextView card_kk_num1 = (TextView) findViewById(R.id.card_kk_num1);
            card_kk_num.setVisibility(View.VISIBLE);
            card_kk_num1.setVisibility(View.VISIBLE);
            card_kk_num1.setText(extra.getReceiverBankCard());
        } else if(currentBusinessType == 91) {
            final TextView tv_1 = (TextView) findViewById(R.id.main_head_title);
            tv_1.setText("乐收银-请刷卡");
            tv_amount_title.setText("刷卡金额:");
            ((TextView) findViewById(R.id.amount_value)).setText(AppContext.lsyAmountForShow+"元");
        }
    }

    /**
     * 巡航刷卡
     */
    private void startSwip(int repeat) {
        MeA.i("startSwip.....");
        icCard.clearAnimation();
        // Hides the IC image so only one card is visible at a time.
        icCard.setVisibility(View.INVISIBLE);
        magneticCard.setVisibility(View.VISIBLE);
        // Slides the magnetic card horizontally from 0.9 of its own width to the left to one full
        // width to the right; repeat is -1 for endless looping or 0 for a single pass inside the
        // alternating cycle.
        TranslateAnimation translateAnimation1 = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,
                -0.9f, TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        translateAnimation1.setDuration(DURATION);
        translateAnimation1.setRepeatCount(repeat);
        translateAnimation1.setRepeatMode(Animation.RESTART);
        magneticCard.startAnimation(translateAnimation1);
        hand.setVisibility(View.GONE);
    }

    /**
     * 插卡
     */
    private void startINPUT() {
        MeA.i("startINPUT.....");
        magneticCard.clearAnimation();
        magneticCard.setVisibility(View.INVISIBLE);
        icCard.setVisibility(View.VISIBLE);
        // Moves the IC card left by half the display width in pixels, once per call; the
        // START_INSERT case reschedules it.
        TranslateAnimation translateAnimation2 = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,
                0.0f, TranslateAnimation.ABSOLUTE,
                -AppContext.getDisplayWidth()/2,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        translateAnimation2.setDuration(DURATION);
        translateAnimation2.setRepeatCount(0);
        translateAnimation2.setRepeatMode(Animation.RESTART);
        icCard.startAnimation(translateAnimation2);
    }

    /**
     * "手输"交互提示
     */
    private void changeToPWDAnim() {
        // Both card images leave the layout and the hand loops diagonally, 0.5 of its width right
        // and 0.4 of its height down, every 2000 ms until STOP_ALL_ANIM.
        magneticCard.setVisibility(View.GONE);
        icCard.setVisibility(View.GONE);
        hand.setVisibility(View.VISIBLE);
        TranslateAnimation translateAnimation2 = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,
                0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.5f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.4f);
        translateAnimation2.setDuration(2000);
        translateAnimation2.setRepeatCount(-1);
        translateAnimation2.setRepeatMode(Animation.RESTART);
        hand.startAnimation(translateAnimation2);
    }

    /**
     * 开始读卡业务
     */
    private void startBusiness() {
        // Runs on a worker thread so the device call does not block onCreate; any exception while
        // starting the read becomes DEV_INTERACT_ERR with the ":F38" tag.
        new Thread() {
            @Override
            public void run() {
                try {
                    stRequestCard();
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler,
                            DEV_INTERACT_ERR,
                            getString(R.string.error_call_dev, ":F38"));
                }
            }
        }.start();
   }
    /**
     * 调起设备刷卡/插卡,按业务类型设置提示文本和金额
     */
    private void stRequestCard() {
        { // 参数设置

            // Fixed arguments passed unchanged to controller.startSwipe.
            int loopMode = 3;
            int loopTime = 0;
            int overTime = 60;
            int ICCardNeeded = 1;
            // Chooses the device prompt; flag 12345 is tested first and so overrides the business
            // type, and both it and type 41 replace AppContext.amount with twelve F characters.
            String tip = "   " + getString(R.string.consume);
            if(12345==getIntent().getFlags()) {
                AppContext.amount = "FFFFFFFFFFFF";
                tip = " " + getString(R.string.swip_card_for_cardno);
            } else if (currentBusinessType == 41) {
                AppContext.amount = "FFFFFFFFFFFF";
                tip = " " + getString(R.string.yecx_title);
            } else if (currentBusinessType == 31) {
                tip = "   " + getString(R.string.repeal_check);
            } else if(currentBusinessType == 51) {
                tip = getString(R.string.tool_xykhk_title);
            } else if(currentBusinessType == 61) {
                tip = " " + getString(R.string.tool_sjcz_title);
            } else if(currentBusinessType == 91){
                tip = getString(R.string.lsy_title);
            }

            MeA.i("startSwipe,AppContext.amount:"+ AppContext.amount);
            // All card results arrive through this callback: they are handed on to beginPBOC or
            // magneticCardSwipeProcess, or posted to the handler.
            AppContext.controller.startSwipe(loopMode, loopTime, overTime,
                    ICCardNeeded, tip, AppContext.amount, new MPOSControllerCallback() {

                        @Override
                        public void onCardSwipeDetected(int eventId) {
                            MeA.i("swip card ,eventId:" + eventId);
                            // Event 1 is treated as an IC card: the card type is recorded in both
                            // AppContext and mCardType before the PBOC read starts from inside
                            // this callback.
                            if (eventId == 1) {
                                AppContext.cardType = "IC_CARD";
                                mCardType = "IC_CARD";
                                MeA.i("startSwipe,cardType:" + "IC_CARD");
                                beginPBOC(); // 01-IC卡
                            }

                            // Event 2 passes SWIP_FAILED as the argument, which the SWIP_FAILED
                            // case handles as -100: stop animations, toast and finish.
                            if (eventId == 2) {
                                UIHelper.sendMsgToHandler(handler,
                                        SWIP_FAILED,
                                        SWIP_FAILED);
                            }
                            // Event 3 goes through DEV_INTERACT_ERR code 555 to cancelOperate,
                            // which also resets the device and returns to the calling screen.
                            if(eventId == 3) {//用户取消
                                UIHelper.sendMsgToHandler(handler,
                                        DEV_INTERACT_ERR,
                                        555);
                            }
                        }

                        @Override
                        public void onCardSwipeSuc(String pan,
                                                   String expireDT, String oneTD, String track, String threeTD) {
                            // Every F is removed from the track before use, and the later
                            // processing needs a '=' in the result to split off the card number.
                            String track2 = track.replace("F", "");
                            AppContext.cardType = "MAGNETIC_CARD";
                            MeA.i("startSwipe,cardType:" + "MAGNETIC_CARD");
                            MeA.i("track2 length:" + track2.length());
                            magneticCardSwipeProcess(track2);
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            // Errors 1 and 2 become argument 9758, shown with error_msg_8583_mac
                            // before cancelOperate; other codes become a message built from the
                            // ":F39" tag and the text mapped from the code, and the screen stays
                            // open.
                            if (errorCode == 1 || errorCode == 2) {
                                UIHelper.sendMsgToHandler(handler,SWIP_FAILED, 9758);
                            } else {
                                UIHelper.sendMsgToHandler(handler,SWIP_FAILED, getString(R.string.error_call_dev, ":F39") + AppContext.mEMsgCodeMap.getByCode(errorCode, CodeType.ST));
                            }
                        }
                    });
        }
    }

    /**
     * Reads the device's stored data block on a worker thread; the first six characters become
     * batchNo and the next six systemTrackingNumber, so the string must hold at least twelve
     * characters. Success continues to updateSysNoToPOS; device errors and thrown exceptions post
     * DEV_INTERACT_ERR tagged ":F59" or ":F61".
     */
    private void readBatchNoSysNo() {
        new Thread() {
            @Override
            public void run() {
                try {
                    AppContext.controller.getUserDefinedDataOne(new MPOSControllerCallback() {

                        @Override
                        public void onGetDataOneSuc(String hexData) {
                            MeA.i("读取批次号流水号成功" + hexData);
                            AppContext.batchNo = hexData.substring(0, 6);
                            AppContext.systemTrackingNumber = hexData.substring(6, 12);
                            updateSysNoToPOS();

                        }

                        @Override
                        public void onError(int errCode, String errDesc) {
                            MeA.i("读取批次号失败errCode:" + errCode
                                    + ",errDesc:" + errDesc);
                            UIHelper.sendMsgToHandler(handler,
                                    DEV_INTERACT_ERR,
                                    getString(R.string.error_call_dev, ":F59")
                                            + AppContext.mEMsgCodeMap.getByCode(errCode, CodeType.ST));
                        }

                    });
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler,
                            DEV_INTERACT_ERR,
                            getString(R.string.error_call_dev, ":F61"));
                }
            }

        }.start();
    }

    /**
     * Increments the trace number and writes batch plus trace back to the device before
     * nextBusiness runs, so each transaction takes a new number. For example "000123" parses to
     * 123 and becomes 124 before formatSystemTrackingNo formats it; the block written is batchNo
     * followed by that result. AppContext already holds the new number even if the write then
     * fails with ":F62"; a non-numeric value throws and is reported with ":F63".
     */
    private void updateSysNoToPOS() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int sysNO = Integer
                            .parseInt(AppContext.systemTrackingNumber) + 1;
                    AppContext.systemTrackingNumber = MeTools.formatSystemTrackingNo(sysNO);
                    // 批次号+流水号
                    String dataOne = AppContext.batchNo
                            + AppContext.systemTrackingNumber;
                    AppContext.controller.setUserDefinedDataOne(dataOne,
                            new MPOSControllerCallback() {

                                @Override
                                public void onSetDataOneSuc() {
                                    MeA.i("更新批次号+流水号,成功");
                                    nextBusiness();
                                }

                                @Override
                                public void onError(int errCode,
                                                    String errDesc) {
                                    MeA.i("18保存流水号失败errCode:"
                                            + errCode + ",errDesc:" + errDesc);
                                    UIHelper.sendMsgToHandler(handler,
                                            DEV_INTERACT_ERR,
                                            getString(R.string.error_call_dev, ":F62")
                                                    + AppContext.mEMsgCodeMap.getByCode(errCode, CodeType.ST));
                                }

                            });
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler,
                            DEV_INTERACT_ERR,
                            getString(R.string.error_call_dev, ":F63"));
                }

            }
        }).start();
    }

    /**
     * Opens the screen for the business type, then stops animations and finishes; type 92 also
     * passes the card type and its type number. A type without a branch here opens nothing but
     * still finishes. For IC cards the terminal is also given two warning lines through c821Show.
     */
    private void nextBusiness() {
        if (currentBusinessType == 21) {
            startActivity(new Intent(this, STTrading.class));
        } else if (currentBusinessType == 92){
            Intent intent = new Intent(this, STTrading.class);
            intent.putExtra("ICFlag",mCardType);
            intent.putExtra("currentBusinessType",92);
            startActivity(intent); //信用消费
        }else if (currentBusinessType == 31) {
            startActivity(new Intent(this, STUndoTrading.class)); //撤销
        } else if (currentBusinessType == 41){
            startActivity(new Intent(this, STBalanceQuery.class)); //余额查询
        } else if (currentBusinessType == 51) {
            startActivity(new Intent(this, STCCPBTrading.class)); //信用卡还款
        } else if (currentBusinessType == 61) {
            startActivity(new Intent(this, STMRTrading.class)); //手机充值
        } else if (currentBusinessType == 71) {
            MeA.i("进入快充上送数据界面*******************************");
            startActivity(new Intent(this, STKcTrading.class)); //快充上送数据
        } else if (currentBusinessType == 91) {
            Intent intent = new Intent(this, LsySTTrading.class); //乐收银
            startActivity(intent);
        }
        UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
        if("IC_CARD".equals(AppContext.cardType)) {
            MeTools.c821Show(getString(R.string.pos_show_warning_01), getString(R.string.pos_show_warning_02), 60);
        }
        finish();

    }

    /**
     * Handles a magnetic track. In flag 12345 mode only the card number before '=' is kept in
     * creditCardNoField48 plus its masked form, the device is reset and the screen closes with no
     * PIN. Otherwise the track and card number go into AppContext for the trading screens.
     */
    private void magneticCardSwipeProcess(String track2) {
        if(12345==getIntent().getFlags()){
            AppContext.creditCardNoField48 = track2.substring(0,track2.indexOf("="));
            AppContext.creditCardNoForShow = MeTools.hideCardNo(AppContext.creditCardNoField48);
            MeTools.resetDevice(MeDevizeType.C821);
            UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
            finish();
            return;
        }
        AppContext.track2Data = track2;
        AppContext.debitCardNoField2 = track2.substring(0,track2.indexOf("="));
        boolean flag = true;
        // Type 31 requires the swiped card to match the card shown earlier: the last four
        // characters of both are compared, so a card ending 1234 passes only if the stored display
        // number also ends 1234. A mismatch shows plz_swipe_err and cancels. Both strings need at
        // least four characters.
        if(currentBusinessType == 31){
            int len = AppContext.debitCardNoField2.length();
            String cardNo = AppContext.debitCardNoField2.substring(len - 4, len);
            int len2 = AppContext.debitCardNoForShow.length();
            String showCardNo = AppContext.debitCardNoForShow.substring(len2 - 4, len2);
            if(!cardNo.equals(showCardNo)){
                flag = false;
                MeTools.showToast(this, getString(R.string.plz_swipe_err));
                cancelOperate();
            } else {
                AppContext.debitCardNoForShow = MeTools.hideCardNo(AppContext.debitCardNoField2);
            }
        } else {
            AppContext.debitCardNoForShow = MeTools.hideCardNo(AppContext.debitCardNoField2);
        }
        // SWIP_SUCCESS only queues the switch to the PIN prompt on the UI thread, while enterPIN
        // (or, for type 92, the credit check) is called right away on the current thread.
        if(flag) {
            UIHelper.sendMsgToHandler(handler, SWIP_SUCCESS);
            if (currentBusinessType == 92) {
                checkCreditCard(AppContext.debitCardNoField2);
            } else {
                enterPIN();
            }
        }
    }

    /**
     * Starts the IC-card read with TLV parameters built from the map; tag 9C and the 9F02 amount
     * depend on the business type (type 41 sends twelve zeros), while 9F03 and the DF7x tags are
     * fixed. If mapToTlv throws, the error is only logged and startPBOC still receives null.
     */
    private void beginPBOC() {
        byte[] tlvData = null;
        Map<String, String> map = new HashMap<String, String>();
        if(currentBusinessType == 31) {
            map.put("9C", "20");
            map.put("9F02", AppContext.amount);
            map.put("9F03", "000000000000");
        }else if(currentBusinessType == 41){
            map.put("9C", "30");
            map.put("9F02", "000000000000");
            map.put("9F03", "000000000000");
        } else {
            map.put("9C", "00");
            map.put("9F02", AppContext.amount);
            map.put("9F03", "000000000000");
        }
        MeA.i("9C:"+map.get("9C"));
        map.put("DF7C", "01");
        map.put("DF71", "06");
        map.put("DF72", "01");
        map.put("DF73", "01");
        try {
            tlvData = TlvUtil.mapToTlv(map);
        } catch (Exception e1) {
            MeA.e("tlv error ", e1);
        }
        AppContext.controller.startPBOC(tlvData,
                new MPOSControllerCallback() {

                    @Override
                    public void onStartPbocSuc(byte[] result,
                                               String panSerial, String track2, String expireDT,
                                               String executeResult) {
                        // Only execute result "03" with a non-null track2 counts as success;
                        // anything else posts SWIP_FAILED with PIN_FAILED (-200), which the
                        // handler shows as read_card_failed01 before cancelling.
                        if ("03".equals(executeResult)
                                && track2 != null) {
                            String track21 = track2.replace("F", "");
                            MeA.i("PBOC track2 length:" + track21.length());
                            AppContext.panSerial = panSerial;
                            MeA.i("PBOC panSerial:"
                                    + panSerial);
                            // Fills the same AppContext fields as the magnetic path, plus
                            // panSerial, field55 (the result bytes as hex) and validity, which the
                            // trading screens read.
                            AppContext.track2Data = track21;
                            AppContext.debitCardNoField2 = track21.substring(0, track21.indexOf("="));
                            AppContext.field55 = HexUtil.toString(result);
                            MeA.i("PBOC field55:"
                                    + AppContext.field55);
                            AppContext.validity = expireDT;
                            MeA.i("PBOC expireDT:" + expireDT);

                            boolean flag = true;
                            // Type 31 is tested before flag 12345, so under type 31 the
                            // card-number-only branch is never taken.
                            if(currentBusinessType == 31) {
                                int len = AppContext.debitCardNoField2.length();
                                String cardNo = AppContext.debitCardNoField2.substring(len - 4, len);
                                int len2 = AppContext.debitCardNoForShow.length();
                                String showCardNo = AppContext.debitCardNoForShow.substring(len2 - 4, len2);
                                if (!cardNo.equals(showCardNo)) {
                                    flag = false;
                                    MeTools.showToast(STSwipAndPIN.this, getString(R.string.plz_swipe_err));
                                    cancelOperate();
                                } else {
                                    AppContext.debitCardNoForShow =  MeTools.hideCardNo(AppContext.debitCardNoField2);
                                }
                            }else if(12345==getIntent().getFlags()) {
                                flag=false;
                                AppContext.creditCardNoField48= track21.substring(0, track21.indexOf("="));
                                AppContext.creditCardNoForShow = MeTools.hideCardNo(AppContext.creditCardNoField48);
                                // In flag 12345 mode the PBOC session is ended before the device
                                // is reset and the screen closes; errors 1 and 2 go to the 9758
                                // path instead of closing directly.
                                AppContext.controller.endPBOC(0, new MPOSControllerCallback() {
                                    @Override
                                    public void onEndPBOCSuc() {
                                        MeA.i("onEndPBOCSucxxxx");
                                        MeTools.resetDevice(MeDevizeType.C821);
                                        UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
                                        finish();
                                    }

                                    @Override
                                    public void onError(int errCode, String errMsg) {
                                        if(errCode == 1 || errCode == 2){
                                            UIHelper.sendMsgToHandler(handler,SWIP_FAILED, 9758);
                                        }
                                        else {
                                            MeTools.resetDevice(MeDevizeType.C821);
                                            UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
                                            finish();
                                        }
                                    }
                                });
                            }else {
                                AppContext.debitCardNoForShow =  MeTools.hideCardNo(AppContext.debitCardNoField2);
                            }
                            // Same hand-off as the magnetic path: queue the PIN prompt UI, then
                            // start the PIN pad or, for type 92, the credit check.
                            if(flag) {
                                UIHelper.sendMsgToHandler(handler, SWIP_SUCCESS);
                                if (currentBusinessType == 92) {
                                    checkCreditCard(AppContext.debitCardNoField2);
                                } else {
                                    enterPIN();
                                }
                            }
                        } else {
                            UIHelper.sendMsgToHandler(handler,
                                    SWIP_FAILED,
                                    PIN_FAILED);
                        }
                    }

                    @Override
                    public void onError(int errCode, String errDesc) {
                        // Errors 1 and 2 map to 9758, error 4 to the read-failure path, and
                        // anything else to a ":F43" tagged message that leaves the screen open.
                        if(errCode == 1 || errCode == 2) {
                            UIHelper.sendMsgToHandler(handler,SWIP_FAILED, 9758);
                        } else if(errCode == 4) {
                            UIHelper.sendMsgToHandler(handler,
                                    SWIP_FAILED,
                                    PIN_FAILED);
                        } else {
                            UIHelper.sendMsgToHandler(handler,SWIP_FAILED, getString(R.string.error_call_dev, ":F43") + AppContext.mEMsgCodeMap.getByCode(errCode, CodeType.ST));
                        }
                    }
                });
    }


    /**
     * 输密码之前的准备工作
     */
    private void chgeEnterPIN() {
        // Runs on the UI thread from SWIP_SUCCESS; it posts STOP_SWIP_INSERT_ANIM rather than
        // clearing animations here, so the handler also removes pending alternation messages.
        UIHelper.sendMsgToHandler(handler, STOP_SWIP_INSERT_ANIM);
        pageTitle.setText(getString(R.string.plz_enter_pin));
        // Types 51 and 61 show the masked card in an extra row, since setupView already filled the
        // usual card row with the credit-card number or the recharge amount.
        if(currentBusinessType == 51){
            TextView tv_card_title = (TextView) findViewById(R.id.card_title);
            tv_card_title.setVisibility(View.VISIBLE);
            tv_card_title.setText(R.string.content_sub_title2);
            TextView tv_card_number = (TextView) findViewById(R.id.card_number);
            tv_card_number.setVisibility(View.VISIBLE);
            tv_card_number.setText(AppContext.debitCardNoForShow);
        } else if(currentBusinessType == 61){
            TextView tv_card_title = (TextView) findViewById(R.id.ext_data_title);
            tv_card_title.setVisibility(View.VISIBLE);
            tv_card_title.setText(R.string.sjcz_bankcardno_title);
            TextView tv_card_number = (TextView) findViewById(R.id.ext_data);
            tv_card_number.setVisibility(View.VISIBLE);
            tv_card_number.setText(AppContext.debitCardNoForShow);
        } else {
            cardNumber.setText(AppContext.debitCardNoForShow);
        }
    }

    /**
     * 调起设备密码键盘输入密码
     */
    private void enterPIN() {
        // Prompt text follows the business type; type 41 again sets AppContext.amount to twelve F
        // characters before it is passed to the PIN pad.
        String pAmount = getString(R.string.consume);
        if (currentBusinessType == 41){
            AppContext.amount = "FFFFFFFFFFFF";
            pAmount = getString(R.string.yecx_title);
        } else if (currentBusinessType == 31) {
            pAmount = getString(R.string.repeal_check);
        } else if (currentBusinessType == 51) {
            pAmount = getString(R.string.tool_xykhk_title);
        } else if (currentBusinessType == 61) {
            pAmount = getString(R.string.tool_sjcz_title);
        }
        // The PIN pad receives the full card number from debitCardNoField2 and the masked form for
        // display, so one of the card paths must have filled both first.
        AppContext.controller.startInputPIN(6, 6, 0,
                60, AppContext.debitCardNoField2,
                pAmount, AppContext.amount, AppContext.debitCardNoForShow, new MPOSControllerCallback() {
                    @Override
                    public void onPinEnterDetected(int eventId) {
                        // Event 2 toasts and posts PIN_FAILED with argument SWIP_FAILED (-100),
                        // which the handler turns into a plain finish without a device reset;
                        // event 3 goes through cancelOperate.
                        if (eventId == 2) {
                            MeTools.showToast(STSwipAndPIN.this, getResources().getString(R.string.user_cancle));
                            UIHelper.sendMsgToHandler(handler,
                                    PIN_FAILED,
                                    SWIP_FAILED);
                        }
                        if(eventId == 3){//用户取消
                            UIHelper.sendMsgToHandler(handler,
                                    DEV_INTERACT_ERR, 555);
                        }
                    }
                    @Override
                    public void onPinInputSuc(int pinLen, byte[] pinBlock) {
                        // The PIN block is kept as a hex string in AppContext for the next screen;
                        // PIN_SUCCESS then chooses between UIPayerActivity and the trace-number
                        // update.
                        AppContext.pinBlock = ISO8583Utile
                                .bytesToHexString(pinBlock);
                        MeA.i("pin block received");
                        UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
                    }

                    @Override
                    public void onError(int errCode, String errDesc) {
                        if(errCode == 1 || errCode == 2) {
                            UIHelper.sendMsgToHandler(handler,SWIP_FAILED, 9758);
                        } else {
                            UIHelper.sendMsgToHandler(handler,SWIP_FAILED,
                                    getString(R.string.error_call_dev,":F44") + AppContext.mEMsgCodeMap.getByCode(errCode, CodeType.ST));
                        }
                    }
                });
    }

    /**
     * 取消操作
     */
    private void cancelOperate() {
        // Toasts, resets the device, returns to the screen that matches the business type, stops
        // animations and finishes. Under flag 12345 and for types 41, 51 and 61 no screen is
        // opened; type 91 closes Bluetooth instead. For type 21 the VIP screen is chosen when the
        // VIP flag is "S" or "Y".
        MeTools.showToast(this, getString(R.string.user_cancle));

        boolean rs = MeTools.resetDevice(MeDevizeType.C821);
        MeA.i("STSwipAndPIN device reset:" + rs);

        if(12345==getIntent().getFlags()){
        } else {
            if (currentBusinessType == 31) {
                startActivity(new Intent(this, MeOrderScreen.class));
            } else if (currentBusinessType == 21){
                if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
                    Intent intent1 = new Intent(this, ConsumeScreenVip.class);
                    intent1.putExtra("content", AppContext.getVipContent());
                    startActivity(intent1);
                } else {
                    startActivity(new Intent(this, ConsumeScreen.class));
                }
            } else if (currentBusinessType == 92) {
                startActivity(new Intent(this, UIRzSwipCardOne.class));
            } else if (currentBusinessType == 41) {
            } else if (currentBusinessType == 51) {
            } else if (currentBusinessType == 61) {
            } else if (currentBusinessType == 91) {
                closeCenter();
            }
        }
        UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
        finish();
    }

    @Override
    public void onClick(View v) {
        // The header back button cancels the same way as the hardware back key.
        switch (v.getId()) {
            case R.id.main_head_back:
                cancelOperate();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Handler cases test this field for null before removing pending messages.
        handler = null;
        super.onDestroy();
    }

    //屏蔽返回键 降低音量键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed (returning true) with no action; back and home cancel the
        // operation and also return true; any other key gets the default handling.
        boolean flag = true;
        MeA.i("keyCode:" + keyCode);
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP) { // 音量键
            flag = true;
        } else if (keyCode == KeyEvent.KEYCODE_HOME) { // HOME键
            cancelOperate();
        } else if (KeyEvent.KEYCODE_BACK == keyCode) { // 屏蔽返回键
            cancelOperate();
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    /**
     * Closes the controller's Bluetooth connection on a worker thread, so the caller
     * (cancelOperate for type 91) does not wait on it.
     */
    public void closeCenter() {
        new Thread() {
            @Override
            public void run() {
                AppContext.controller.closeBluetooth();
            }
        }.start();
    }
    /**
     * Asks the server whether the card may be used, then posts CHECK_SUCCESS when code is "00" and
     * CHECK_FAILED otherwise, including on network or JSON errors. The request sends
     * AppContext.debitCardNoField2 as cardNo. Once isSending is true, later calls do nothing for
     * the life of this activity.
     */
    private  void checkCreditCard(final String cardNum){
        if(!isSending) {
            isSending = true;
            new Thread() {
                @Override
                public void run() {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("cardNo", AppContext.debitCardNoField2);
                    MeA.i("cardNo------------------->"+AppContext.debitCardNoForShow);
                    try {
                        String res = Caller.doPost1(map, "", "Android",
                                "https://api.example/customerapp//validCreditAndBank");
                        // optString returns an empty string for a missing key, so a reply without
                        // code goes to CHECK_FAILED, and a missing resultCode matches no branch of
                        // CHECK_SUCCESS.
                        JSONObject jsonObj = new JSONObject(res);
                        code = jsonObj.optString("code");
                        resultCode = jsonObj.optString("resultCode");
                        msg = jsonObj.optString("msg");
                        if ("00".equals(code)){
                            UIHelper.sendMsgToHandler(handler, CHECK_SUCCESS);
                        } else {
                            UIHelper.sendMsgToHandler(handler, CHECK_FAILED);
                        }
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(handler, CHECK_FAILED,e);
                    }
                }
            }.start();
        }
    }
}
