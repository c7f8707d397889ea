/*
 * Reads a payment card and its PIN through a card reader controller, then opens the screen for the
 * chosen business. Reader calls run on background threads, and their callbacks post message codes
 * to one Handler, which switches the swipe and insert animations, shows toasts and closes the
 * screen. The business type read in setupView picks the labels, reader prompt, chip transaction
 * type and next screen. The intent flag 12345 turns the flow into reading a card number only, with
 * no PIN. Results reach later screens through AppContext static fields, and after a PIN succeeds
 * for any type but 81, readBatchNoSysNo, updateSysNoToPOS and nextBusiness run as a chain.
 */
package com.bramelin.mobile.ui.dralero;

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
import android.widget.TextView;

import com.dralero.lefumpos.MPOSControllerCallback;
import com.dralero.mpos.util.HexUtil;
import com.dralero.mpos.util.TlvUtil;
import com.bramelin.mobile.AppLogger;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.http.facade.Caller;
import com.bramelin.mobile.iso8583.utils.ISO8583Utile;
import com.lansavex.bramelin.mobile.ui.UIMoneyBean;
import com.bramelin.mobile.ui.UIPayerActivity;
import com.bramelin.mobile.ui.UIRzSwipCardOne;
import com.bramelin.mobile.ui.common.ConsumeScreen;
import com.bramelin.mobile.ui.common.ConsumeScreenVip;
import com.bramelin.mobile.ui.common.OrderScreen;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.bramelin.mobile.utils.vo.DevizeType;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Description : 刷卡&输入密码.
 */
public class STSwipAndPIN extends Activity implements View.OnClickListener {

    /**
     * Header title; setupView sets the swipe prompt, and chgeEnterPIN replaces it with the PIN
     * prompt once a card has been read.
     */
    private TextView pageTitle;
    /**
     * Default slot for the masked card number; for type 51 setupView fills it with the credit card
     * number, so chgeEnterPIN writes the debit card into a separate view for types 51 and 61.
     */
    private TextView cardNumber;
    /**
     * The magnetic and chip card images take turns during the card prompt, the hand image is
     * animated only while the PIN is awaited, and showImg holds a fixed picture set in setupView.
     */
    private ImageView icCard, magneticCard, showImg, hand;

    /**
     * Set once in setupView from the "businessType" extra, falling back to 21; every later branch
     * compares it against fixed codes, and a value that matches no branch gets the default labels
     * and no follow-up screen.
     */
    private int currentBusinessType;// 当前业务类型 ：默认21消费

    /**
     * Guards checkCreditCard so that one screen sends at most one validation request; the flag is
     * set before the thread starts and nothing shown here clears it.
     */
    private boolean isSending = false;

    /**
     * Filled from the JSON reply on the checkCreditCard thread before CHECK_SUCCESS is posted, so
     * the handler reads resultCode only after it has been written.
     */
    private String code;
    private String resultCode;
    private String msg;

    /**
     * Stays empty for a magnetic swipe and becomes "IC_CARD" when the reader reports a chip card;
     * nextBusiness forwards it as "ICFlag" for type 92 only.
     */
    private String mCardType = "";

    /**
     * Message codes for handler's msg.what. SWIP_FAILED (-100) and PIN_FAILED (-200) are also
     * reused as arg1 detail values, so one message can carry both, e.g. what=SWIP_FAILED with
     * arg1=PIN_FAILED for a failed chip read.
     */
    private static final int DEV_INTERACT_ERR = 2312;
    private static final int START_SWIP = 1234;
    private static final int START_INSERT = 4321;
    /**
     * Used both as each animation's length and as the delay between swap messages, so the swipe
     * and insert pictures each stay on screen for two seconds.
     */
    private static final int DURATION = 2000;// 动画时间2s
    private static final int SWIP_SUCCESS = 100; // 开始刷卡完成后的消息
    private static final int STOP_SWIP_INSERT_ANIM = 54; // 停止刷卡和插入的动画
    private static final int STOP_ALL_ANIM = 342; // 停止所有的动画
    private static final int PIN_SUCCESS = 200; // 成功的返回
    private static final int CHECK_SUCCESS = 3; // 成功的返回
    private static final int CHECK_FAILED = 2; // 失败的返回
    private static final int PIN_FAILED = -200; // 失败的返回
    private static final int SWIP_FAILED = -100; // 失败的返回
    /**
     * Only set for type 81, where setupView reads the amount and receiver card from it and
     * PIN_SUCCESS passes it on to UIPayerActivity.
     */
    private UIMoneyBean extra;

    /**
     * Built with the no-argument constructor during Activity construction, so it runs on the main
     * thread's looper; every background callback reaches the UI only by sending codes here through
     * UIHelper.sendMsgToHandler.
     */
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {

            switch (msg.what) {
                // START_SWIP and START_INSERT form a loop: each plays its own animation and
                // schedules the other after DURATION, removing any pending copy first so only one
                // loop runs. Example: swipe at 0 s, insert at 2 s, swipe at 4 s. The null checks
                // matter because onDestroy clears handler.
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
                // Posted after a card read succeeds, to switch the screen from the card prompt to
                // the PIN prompt.
                case SWIP_SUCCESS:
                    chgeEnterPIN();
                    break;
                // Both pending loop messages are removed before the images are cleared; otherwise
                // a queued START_SWIP or START_INSERT would restart a card animation on top of the
                // hand animation.
                case STOP_SWIP_INSERT_ANIM:
                    if (handler != null) {
                        handler.removeMessages(START_SWIP);
                        handler.removeMessages(START_INSERT);
                    }
                    icCard.clearAnimation();
                    magneticCard.clearAnimation();
                    changeToPWDAnim();
                    break;
                // Same loop stop as above, but also stops the hand, so no animation keeps running
                // after the screen closes or moves on.
                case STOP_ALL_ANIM:
                    if (handler != null) {
                        handler.removeMessages(START_SWIP);
                        handler.removeMessages(START_INSERT);
                    }
                    icCard.clearAnimation();
                    magneticCard.clearAnimation();
                    hand.clearAnimation();
                    break;
                case PIN_SUCCESS:

                    // The transfer flow skips the batch and trace number step: it marks the PIN
                    // block type, hands the bean to UIPayerActivity, resets the reader and closes
                    // this screen.
                    if (currentBusinessType == 81) {
                        // 转账
                        AppLogger.i("currentBusinessType" + currentBusinessType);
                        AppContext.kkpinbloctype = "1";
                        Intent intent = new Intent(STSwipAndPIN.this, UIPayerActivity.class);
                        intent.putExtra("bean", extra);
                        startActivity(intent);
                        Tools.resetDevice(DevizeType.C821);
                        finish();

                    } else {

                        AppLogger.i("AppContext.pinBlock 2=======================: received");

                        // All other types first read and advance the batch and trace numbers on
                        // the reader; nextBusiness runs only after both steps succeed.
                        readBatchNoSysNo();
                    }

                    break;
                case PIN_FAILED:
                    // arg1 equal to SWIP_FAILED is sent when the user cancels PIN entry on the
                    // reader, where the cancel toast is already shown, so the screen just closes.
                    // Any other arg1 is shown as the number followed by the obj text.
                    String errMsg2 = msg.obj == null ? "" : (String) msg.obj;
                    if (msg.arg1 == SWIP_FAILED) {
                        finish();
                    } else {
                        Tools.showToast(STSwipAndPIN.this, msg.arg1 + errMsg2);
                    }
                    break;
                case DEV_INTERACT_ERR:
                    // arg1 555 comes from event 3 in either the swipe or the PIN callback and goes
                    // through cancelOperate; error messages posted with text carry it in obj and
                    // only show a toast, leaving the screen open.
                    if (msg.arg1 == 555) {
                        cancelOperate();
                    } else {
                        String errMsg = msg.obj == null ? "" : (String) msg.obj;
                        Tools.showToast(STSwipAndPIN.this, errMsg);
                    }
                    break;
                case SWIP_FAILED:
                    // arg1 selects the outcome: -100 (swipe event 2) stops the animations and
                    // finishes, -200 (failed chip read or chip error 4) shows a read failure and
                    // cancels, 9758 (reader errors 1 or 2) shows the MAC message and cancels,
                    // anything else shows arg1 plus the obj text.
                    String errMsg1 = msg.obj == null ? "" : (String) msg.obj;
                    if (msg.arg1 == -100) {
                        // Unlike the other branches, this one finishes without resetting the
                        // reader or opening the previous screen.
                        UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
                        Tools.showToast(STSwipAndPIN.this, getString(R.string.error_cancel_trade_tips));
                        finish();
                    } else if (msg.arg1 == -200) {
                        // 刷卡失败
                        Tools.showToast(STSwipAndPIN.this, getString(R.string.read_card_failed01));
                        cancelOperate();
                    } else if (msg.arg1 == 9758) {
                        Tools.showToast(STSwipAndPIN.this, getString(R.string.error_msg_8583_mac));
                        cancelOperate();
                    } else {
                        Tools.showToast(STSwipAndPIN.this, msg.arg1 + errMsg1);
                    }
                    break;
                // Reached when the server code is not "00" or the request or parsing throws; the
                // screen closes without asking for a PIN.
                case CHECK_FAILED:
                    Tools.showToast(STSwipAndPIN.this, "校验信用卡失败");
                    finish();
                    break;
                case CHECK_SUCCESS:
                    // Only resultCode "00" continues to the PIN step; "01" and "02" close the
                    // screen with their own message, and any other value takes none of these
                    // branches.
                    if ("00".equals(resultCode)) {
                        enterPIN();
                    } else if ("01".equals(resultCode)) {
                        Tools.showToast(STSwipAndPIN.this, getString(R.string.t0_credit_not_support));
                        finish();
                    } else if ("02".equals(resultCode)) {
                        Tools.showToast(STSwipAndPIN.this, getString(R.string.t0_credit_not_credit));
                        finish();
                    }
                    break;
            }
        }

        ;
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setupView must run first because it reads currentBusinessType, which the branches below
        // test.
        super.onCreate(savedInstanceState);
        // Keeps the display awake while the user works on the reader, whose swipe and PIN calls
        // are given 60 as their timeout value.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.ldswipcard_layout);
        setupView();
        // For type 61 or the read-only flag the swipe and insert pictures alternate; otherwise
        // startSwip(-1) repeats the swipe picture indefinitely, since -1 is Animation.INFINITE,
        // with no insert picture.
        if (currentBusinessType == 61) {// 61手机充值，直接从start
            // insert开始，点击确认去业务流程页面直接刷卡等动画。
            UIHelper.sendMsgToHandler(handler, START_SWIP);
        } else {
            if (12345 == getIntent().getFlags()) {
                UIHelper.sendMsgToHandler(handler, START_SWIP);
            } else {
                startSwip(-1);
            }
        }
        // Starts the reader interaction on a background thread while the animation runs on the UI
        // thread.
        startBusiness();
    }

    @SuppressLint("NewApi")
    private void setupView() {
        showImg = (ImageView) findViewById(R.id.pos_icon);
        showImg.setBackground(getResources().getDrawable(R.drawable.c821_face));
        magneticCard = (ImageView) findViewById(R.id.magnetic_card_img);
        magneticCard.setImageResource(R.drawable.card);
        TextView tips1 = (TextView) findViewById(R.id.tips1);
        tips1.setText(R.string.swipe_tips0);
        icCard = (ImageView) findViewById(R.id.ic_card_img);
        hand = (ImageView) findViewById(R.id.hand);
        pageTitle = (TextView) findViewById(R.id.main_head_title);
        pageTitle.setText(getString(R.string.plz_swipe));
        TextView smallTitle = (TextView) findViewById(R.id.small_label);
        smallTitle.setVisibility(View.VISIBLE);
        TextView amountTitle = (TextView) findViewById(R.id.amount_title);
        cardNumber = (TextView) findViewById(R.id.card_number1);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        // Reading the type here rather than in onCreate means every later branch in this method
        // and in the rest of the class depends on this call having run.
        currentBusinessType = getIntent().getIntExtra("businessType", 21);

        if (currentBusinessType == 31) { // 撤销
            smallTitle.setText(getString(R.string.repeal_));
            amountTitle.setText(getString(R.string.repeal_amount));
            ((TextView) findViewById(R.id.amount_value)).setText(AppContext.amountForShow);

        } else if (currentBusinessType == 21 || currentBusinessType == 92) { // 消费
            smallTitle.setText(getString(R.string.consume_));
            amountTitle.setText(getString(R.string.consume_amount));
            ((TextView) findViewById(R.id.amount_value)).setText(AppContext.amountForShow);

        } else if (currentBusinessType == 41) { // 余额查询
            smallTitle.setText(getString(R.string.balance_));
            amountTitle.setVisibility(View.INVISIBLE);

            // The later GONE overrides the INVISIBLE set just before, so for a balance query the
            // amount label and value take no space.
            amountTitle.setVisibility(View.GONE);
            findViewById(R.id.amount_value).setVisibility(View.GONE);

        } else if (currentBusinessType == 51) { // 工具模块产品

            smallTitle.setText(getString(R.string.tool_function_sub_title1));

            findViewById(R.id.tip).setVisibility(View.GONE);
            findViewById(R.id.help_layout_11).setVisibility(View.GONE);
            // In read-only mode the amount area is hidden, because only a card number is being
            // collected.
            if (12345 == getIntent().getFlags()) { // 只是刷卡

                findViewById(R.id.amount_layout).setVisibility(View.GONE);
                pageTitle.setText(getString(R.string.tool_function_sub_title2));
            } else {
                pageTitle.setText(getString(R.string.tool_function_sub_title3));

                TextView card_title1 = (TextView) findViewById(R.id.card_title1);
                card_title1.setText(R.string.content_sub_title1);

                // creditCardNoForShow is set by an earlier read-only pass of this screen
                // (magneticCardSwipeProcess or beginPBOC with flag 12345), so the repayment pass
                // can show the card being paid.
                cardNumber.setText(AppContext.creditCardNoForShow);

                TextView ccpbAmountTitle = (TextView) findViewById(R.id.amount_title);
                ccpbAmountTitle.setText(getString(R.string.ccpb_edit_text_tips_1));
                // 金额
                TextView ccpbAmountValue = (TextView) findViewById(R.id.amount_value);
                ccpbAmountValue.setText(AppContext.amountForShow);
                findViewById(R.id.ccpb_amount_title).setVisibility(View.VISIBLE);
                // The variable is reused for a second view: amount_value shows the amount and
                // ccpb_amount_value shows the bill amount.
                ccpbAmountValue = (TextView) findViewById(R.id.ccpb_amount_value);
                ccpbAmountValue.setVisibility(View.VISIBLE);
                // 账单金额
                ccpbAmountValue.setText(AppContext.ccpbAmountForShow);
            }

        } else if (currentBusinessType == 61) { // 工具模块产品

            smallTitle.setText(getString(R.string.tool_cz_title));

            findViewById(R.id.tip).setVisibility(View.GONE);
            findViewById(R.id.help_layout_11).setVisibility(View.GONE);

            amountTitle.setText(getString(R.string.phoneno_title));

            ((TextView) findViewById(R.id.amount_value)).setText(AppContext.phonenumber);

            TextView card_title1 = (TextView) findViewById(R.id.card_title1);
            card_title1.setText(R.string.cz_amount_title);

            // card_number1 is the same view as the cardNumber field, so for type 61 it holds the
            // recharge amount until chgeEnterPIN writes the card number elsewhere.
            TextView card_number1 = (TextView) findViewById(R.id.card_number1);
            card_number1.setText(AppContext.rcgAmountForShow);

            TextView card_title = (TextView) findViewById(R.id.card_title);
            card_title.setVisibility(View.VISIBLE);
            card_title.setText(R.string.acturl_amount_title);

            TextView card_number = (TextView) findViewById(R.id.card_number);
            card_number.setVisibility(View.VISIBLE);
            card_number.setText(AppContext.amountForShow);

        } else if (currentBusinessType == 71) {// 快充，只接受银行卡

            smallTitle.setText(getString(R.string.kc_account));
            amountTitle.setText(getString(R.string.kc_kc_amount));
            ((TextView) findViewById(R.id.amount_value)).setText(AppContext.amountForShow);

        } else if (currentBusinessType == 81) {
            // Type 81 needs the "bean" extra; without it the getAmount call on the next lines
            // would fail.
            extra = (UIMoneyBean) getIntent().getSerializableExtra("bean");
            TextView card_kk_num_ = (TextView) findViewById(R.id.main_head_title);
            card_kk_num_.setText("转账-请刷卡");
            amountTitle.setText("转账金额:");
            ((TextView) findViewById(R.id.amount_value)).setText(extra.getAmount() + "元");
            TextView card_kk_num = (TextView) findViewById(R.id.card_kk_num);
            TextView card_kk_num1 = (TextView) findViewById(R.id.card_kk_num1);
            card_kk_num.setVisibility(View.VISIBLE);

            card_kk_num1.setVisibility(View.VISIBLE);

            // 转账需要将收款人的银行卡传入
            String receiverBankCard = extra.getReceiverBankCard();
            card_kk_num1.setText(receiverBankCard);

        } else if (currentBusinessType == 91) { // 乐收银
            TextView card_kk_num_ = (TextView) findViewById(R.id.main_head_title);
            card_kk_num_.setText("乐收银-请刷卡");
            amountTitle.setText("刷卡金额:");
            ((TextView) findViewById(R.id.amount_value)).setText(AppContext.lsyAmountForShow + "元");
        }
    }

    /**
     * Slides the magnetic card picture from 0.9 of its width left of its place to one width right.
     * repeat 0 plays it once, as the START_SWIP loop needs; -1 loops until cleared.
     */
    private void startSwip(int repeat) {
        AppLogger.i("startSwip.....");
        icCard.clearAnimation();
        icCard.setVisibility(View.INVISIBLE);
        magneticCard.setVisibility(View.VISIBLE);
        // The chip card picture is stopped and hidden first, so only one card image is ever
        // visible.
        TranslateAnimation mtnaniStart = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -0.9f,
                Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        mtnaniStart.setDuration(DURATION);
        mtnaniStart.setRepeatCount(repeat);
        mtnaniStart.setRepeatMode(Animation.RESTART);
        magneticCard.startAnimation(mtnaniStart);
        hand.setVisibility(View.GONE);
    }

    private void startINPUT() {
        AppLogger.i("startINPUT.....");
        magneticCard.clearAnimation();
        magneticCard.setVisibility(View.INVISIBLE);
        icCard.setVisibility(View.VISIBLE);
        // The chip card moves left by half the display width in absolute pixels, e.g. a 1080 pixel
        // wide display gives -540, and plays once before START_SWIP takes over.
        TranslateAnimation mtnaniStart = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
                Animation.ABSOLUTE, -AppContext.getDisplayWidth() / 2,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        mtnaniStart.setDuration(DURATION);
        mtnaniStart.setRepeatCount(0);
        mtnaniStart.setRepeatMode(Animation.RESTART);
        icCard.startAnimation(mtnaniStart);
    }

    /**
     * Replaces both card pictures with the hand, which slides half its width right and 0.4 of its
     * height down, repeating until STOP_ALL_ANIM clears it.
     */
    private void changeToPWDAnim() {
        magneticCard.setVisibility(View.GONE);
        icCard.setVisibility(View.GONE);
        hand.setVisibility(View.VISIBLE);

        TranslateAnimation pwdAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0.4f);
        pwdAnim.setDuration(DURATION);
        pwdAnim.setRepeatCount(Animation.INFINITE);
        pwdAnim.setRepeatMode(Animation.RESTART);
        hand.startAnimation(pwdAnim);
    }

    private void startBusiness() {
        // Keeps the reader call off the UI thread; an exception thrown while starting the swipe
        // becomes a DEV_INTERACT_ERR toast tagged F38.
        new Thread() {
            public void run() {
                try {
                    stRequestCard();
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
                            getString(R.string.error_call_dev, ":F38"));// 应用外部异常
                }
            }
        }.start();

    }

    /**
     * <pre>
     * ***************************************************************
     * * Method Intro : POS开启磁条卡IC卡刷卡交互.
     * ***************************************************************
     * </pre>
     */
    private void stRequestCard() {
        int cardAttribute = 3;

        // Prompt text sent to the reader; each business type below overrides it, with its own
        // leading spaces.
        String showText = "   " + getString(R.string.consume);

        // The read-only flag is checked before the business type, so it wins over every type; it
        // and the balance query replace AppContext.amount with twelve F characters, which stays in
        // AppContext for later steps.
        if (12345 == getIntent().getFlags()) {

            // 只刷卡获取卡号 标记校验后不予赋卡号
            AppContext.amount = "FFFFFFFFFFFF";

            showText = " " + getString(R.string.swip_card_for_cardno);
        } else if (currentBusinessType == 41) {
            AppContext.amount = "FFFFFFFFFFFF";
            showText = " " + getString(R.string.yecx_title);

        } else if (currentBusinessType == 31) {
            showText = "   " + getString(R.string.repeal_check);

        } else if (currentBusinessType == 51) {
            showText = getString(R.string.tool_xykhk_title);
        } else if (currentBusinessType == 61) {
            showText = " " + getString(R.string.tool_sjcz_title);
        } else if (currentBusinessType == 91) {
            showText = getString(R.string.lsy_title);
        }

        AppLogger.i("startSwipe,AppContext.amount:" + AppContext.amount);
        MPOSControllerCallback cb = new MPOSControllerCallback() {

            @Override
            public void onCardSwipeDetected(int eventId) {
                AppLogger.i("swip card ,eventId:" + eventId);
                // Event 1 means a chip card was detected: the chip transaction starts from this
                // callback, and the checks below do not match 1.
                if (eventId == 1) {
                    AppContext.cardType = "IC_CARD";
                    mCardType = "IC_CARD";
                    AppLogger.i("startSwipe,cardType:" + "IC_CARD");
                    beginPBOC();
                }
                if (eventId == 2) {
                    // 刷卡的时候点击了取消
                    UIHelper.sendMsgToHandler(handler, SWIP_FAILED, -100);
                } else if (eventId == 3) {
                    UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, 555);
                }
            }

            @Override
            public void onCardSwipeSuc(String pan, String expireDT, String track1Data, String track2Data,
                                       String track3Data) {
                // Every "F" is removed from track 2, not just trailing padding; e.g. "1234=5678F"
                // becomes "1234=5678", and the part before "=" later becomes the card number.
                String debitCardNoField2 = track2Data.replace("F", "");
                AppContext.cardType = "MAGNETIC_CARD";
                AppLogger.i("startSwipe,cardType:" + "MAGNETIC_CARD");
                AppLogger.i("track2 length:" + debitCardNoField2.length());
                magneticCardSwipeProcess(debitCardNoField2);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // 应用内部错误，例如系统错误，通信错误等 ,按错误码查找错误原因
                // 9758刷卡MAC校验失败
                if (errorCode == 1 || errorCode == 2) {
                    UIHelper.sendMsgToHandler(handler, SWIP_FAILED, 9758);
                } else {
                    UIHelper.sendMsgToHandler(handler, SWIP_FAILED,
                            getString(R.string.error_call_dev, ":F39")
                                    + AppContext.msgCodeMap.getByCode(errorCode, CodeType.ST));
                }
            }
        };
        // The reader reports the outcome only through cb; the prompt text and current
        // AppContext.amount are sent with the request.
        AppContext.controller.startSwipe(cardAttribute, 0, 60, 1, showText, AppContext.amount, cb);
    }

    // 读取批次号流水号
    private void readBatchNoSysNo() {
        // Reads the stored batch and trace numbers from the reader. The first six characters are
        // the batch and the next six the trace number, e.g. "000123000456" gives batch "000123"
        // and trace "000456"; a shorter value makes substring throw.
        new Thread() {

            public void run() {
                try {
                    AppContext.controller.getUserDefinedDataOne(new MPOSControllerCallback() {
                        @Override
                        public void onGetDataOneSuc(final String userDefinedDataOne) {
                            AppLogger.i("读取批次号流水号成功" + userDefinedDataOne);
                            AppContext.batchNo = userDefinedDataOne.substring(0, 6);
                            AppContext.systemTrackingNumber = userDefinedDataOne.substring(6, 12);
                            // 更新流水号
                            updateSysNoToPOS();
                        }

                        @Override
                        public void onError(int errCode, String errMsg) {
                            AppLogger.i("读取批次号失败" + "errCode:" + errCode + ",errDesc:" + errMsg);
                            UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
                                    getString(R.string.error_call_dev, ":F59")
                                            + AppContext.msgCodeMap.getByCode(errCode, CodeType.ST));
                        }
                    });
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
                            getString(R.string.error_call_dev, ":F61"));// 应用外部异常
                }
            }
        }.start();
    }

    /**
     * Method Intro : 更新系统跟踪号.
     */
    private void updateSysNoToPOS() {
        new Thread() {
            public void run() {
                try {
                    // 更新系统流水号
                    int i_sysNo = Integer.parseInt(AppContext.systemTrackingNumber);
                    i_sysNo++;

                    AppContext.systemTrackingNumber = Tools.formatSystemTrackingNo(i_sysNo);
                    String batch_sysNo = AppContext.batchNo + AppContext.systemTrackingNumber;
                    AppContext.controller.setUserDefinedDataOne(batch_sysNo, new MPOSControllerCallback() {

                        @Override
                        public void onSetDataOneSuc() {
                            AppLogger.i("更新批次号+流水号,成功");
                            // nextBusiness runs only after the reader has stored the new number,
                            // so a failed write stops the flow with an F62 toast.
                            nextBusiness();
                        }

                        @Override
                        public void onError(int errCode, String errMsg) {
                            AppLogger.i("18保存流水号失败" + "errCode:" + errCode + ",errDesc:" + errMsg);
                            UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
                                    getString(R.string.error_call_dev, ":F62")
                                            + AppContext.msgCodeMap.getByCode(errCode, CodeType.ST));
                        }
                    });
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
                            getString(R.string.error_call_dev, ":F63"));// 应用外部异常
                }
            }
        }.start();
    }

    /**
     * <pre>
     * ***************************************************************
     * * Method Intro : 下一个业务，根据不同的类型，掉不同的交易流程.
     * ***************************************************************
     * </pre>
     */
    private void nextBusiness() {
        // Opens the transaction screen for the type; type 92 also passes the card kind and its
        // type code. A type not listed opens nothing but still stops the animations and closes
        // this screen.
        if (currentBusinessType == 21) {
            startActivity(new Intent(STSwipAndPIN.this, STTrading.class));
        } else if (currentBusinessType == 92) { // 认证
            Intent intent = new Intent(STSwipAndPIN.this, STTrading.class);
            intent.putExtra("ICFlag", mCardType);
            intent.putExtra("currentBusinessType", 92);
            startActivity(intent);
        } else if (currentBusinessType == 31) {
            startActivity(new Intent(STSwipAndPIN.this, STUndoTrading.class));
        } else if (currentBusinessType == 41) {
            startActivity(new Intent(STSwipAndPIN.this, STBalanceQuery.class));
        } else if (currentBusinessType == 51) { // 信用卡还款
            startActivity(new Intent(STSwipAndPIN.this, STCCPBTrading.class));
        } else if (currentBusinessType == 61) {
            startActivity(new Intent(STSwipAndPIN.this, STMRTrading.class));
        } else if (currentBusinessType == 71) {
            AppLogger.i("进入快充上送数据界面*******************************");
            startActivity(new Intent(STSwipAndPIN.this, STKcTrading.class));
        } else if (currentBusinessType == 91) {
            Intent lsy = new Intent(this, LsySTTrading.class);
            startActivity(lsy);
        }
        UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);

        // 是IC卡的话，C821提示使用POS上的拔卡提示
        if ("IC_CARD".equals(AppContext.cardType)) {
            Tools.c821Show(getString(R.string.pos_show_warning_01), getString(R.string.pos_show_warning_02), 60);
        }
        finish();

    }

    /**
     * <pre>
     * ***************************************************************
     * * Method Intro : 磁条卡刷卡处理.
     * ***************************************************************
     * @param track2
     * </pre>
     */
    private void magneticCardSwipeProcess(String track2) {

        // 卡号特殊处理
        if (12345 == getIntent().getFlags()) {
            AppContext.creditCardNoField48 = track2.substring(0, track2.indexOf("="));
            AppContext.creditCardNoForShow = Tools.hideCardNo(AppContext.creditCardNoField48);
            Tools.resetDevice(DevizeType.C821);
            UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
            finish();
        } else {
            AppContext.track2Data = track2;
            AppContext.debitCardNoField2 = track2.substring(0, track2.indexOf("="));
            boolean next = true;
            if (currentBusinessType == 31) {
                // 撤销时校验刷卡卡号与原交易卡号后四位
                int iLast1 = AppContext.debitCardNoField2.length();
                String bdLast = AppContext.debitCardNoField2.substring(iLast1 - 4, iLast1);
                int iLast2 = AppContext.debitCardNoForShow.length();
                String bfLast = AppContext.debitCardNoForShow.substring(iLast2 - 4, iLast2);
                if (!bdLast.equals(bfLast)) { // 刷卡的和输入的卡不一致
                    next = false;
                    Tools.showToast(STSwipAndPIN.this, getString(R.string.plz_swipe_err));
                    cancelOperate();
                } else {
                    AppContext.debitCardNoForShow = Tools.hideCardNo(AppContext.debitCardNoField2);
                }
            } else {
                AppContext.debitCardNoForShow = Tools.hideCardNo(AppContext.debitCardNoField2);
            }
            if (next) {
                // SWIP_SUCCESS is posted before the PIN request so the UI switches to the PIN
                // prompt while the reader asks; type 92 first checks the card with the server and
                // asks for the PIN only on success.
                UIHelper.sendMsgToHandler(handler, SWIP_SUCCESS);
                if (currentBusinessType == 92) {
                    checkCreditCard(AppContext.debitCardNoField2);
                } else {
                    enterPIN();
                }
            }

        }
    }

    /**
     * <pre>
     * ***************************************************************
     * * Method Intro : 接触式IC卡.
     * ***************************************************************
     * </pre>
     */
    private void beginPBOC() {
        // 金额
        byte[] tlVs = null;
        // Builds the chip transaction parameters as EMV tags: 9C is the transaction type ("20" for
        // type 31, "30" for balance query, "00" otherwise), 9F02 the amount and 9F03 the other
        // amount; the DF tags are the same for every type.
        Map<String, String> map = new HashMap<String, String>();

        if (currentBusinessType == 31) {
            map.put("9C", "20");
            map.put("9F02", AppContext.amount);// 交易金额，撤销的时候需处理
            map.put("9F03", "000000000000");
        } else if (currentBusinessType == 41) {
            map.put("9C", "30");
            map.put("9F02", "000000000000");
            map.put("9F03", "000000000000");
        } else {
            map.put("9C", "00");
            map.put("9F02", AppContext.amount);
            map.put("9F03", "000000000000");
        }
        AppLogger.i("9C:" + map.get("9C"));

        map.put("DF7C", "01");
        map.put("DF71", "06");
        map.put("DF72", "01");
        map.put("DF73", "01");
        try {
            // If encoding fails the error is only logged, and startPBOC is still called with a
            // null tag array.
            tlVs = TlvUtil.mapToTlv(map);
        } catch (Exception e1) {
            AppLogger.e("tlv error ", e1);
        }

        AppContext.controller.startPBOC(tlVs, new MPOSControllerCallback() {
            @Override
            public void onStartPbocSuc(final byte[] entryExitInfo, String panSerialNo, String track2Data, String validity,
                                       String executeResult) {
                // The read counts as a success only for execute result "03" with track 2 present;
                // anything else is reported as SWIP_FAILED with arg1 PIN_FAILED, which shows a
                // read failure and cancels.
                if ("03".equals(executeResult) && track2Data != null) {
                    String track2 = track2Data.replace("F", "");
                    AppLogger.i("PBOC track2 length:" + track2.length());
                    AppContext.panSerial = panSerialNo;
                    AppLogger.i("PBOC panSerial:" + panSerialNo);

                    AppContext.track2Data = track2;
                    AppContext.debitCardNoField2 = track2.substring(0, track2.indexOf("="));

                    // The returned chip data bytes are kept as a hex string for the later
                    // transaction screens.
                    AppContext.field55 = HexUtil.toString(entryExitInfo);
                    AppLogger.i("PBOC field55:" + AppContext.field55);

                    AppContext.validity = validity;
                    AppLogger.i("PBOC expireDT:" + validity);

                    boolean next = true;

                    if (currentBusinessType == 31) {

                        // 撤销时校验刷卡卡号与原交易卡号后四位
                        int iLast1 = AppContext.debitCardNoField2.length();
                        String bdLast = AppContext.debitCardNoField2.substring(iLast1 - 4, iLast1);
                        int iLast2 = AppContext.debitCardNoForShow.length();
                        String bfLast = AppContext.debitCardNoForShow.substring(iLast2 - 4, iLast2);
                        if (!bdLast.equals(bfLast)) { // 刷卡的和输入的卡不一致
                            next = false;
                            Tools.showToast(STSwipAndPIN.this, getString(R.string.plz_swipe_err));
                            cancelOperate();
                        } else {
                            AppContext.debitCardNoForShow = Tools.hideCardNo(AppContext.debitCardNoField2);
                        }
                    } else if (12345 == getIntent().getFlags()) {// 只刷卡获取卡号 标记校验后不予赋卡号

                        next = false;

                        AppContext.creditCardNoField48 = track2.substring(0, track2.indexOf("="));
                        AppContext.creditCardNoForShow = Tools.hideCardNo(AppContext.creditCardNoField48);
                        AppContext.controller.endPBOC(0, new MPOSControllerCallback() {

                            @Override
                            public void onError(int errCode, String errMsg) {
                                if (errCode == 1 || errCode == 2) {
                                    UIHelper.sendMsgToHandler(handler, SWIP_FAILED, 9758);
                                } else {
                                    Tools.resetDevice(DevizeType.C821);
                                    UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
                                    finish();
                                }
                            }

                            @Override
                            public void onEndPBOCSuc() {
                                AppLogger.i("onEndPBOCSucxxxx");
                                Tools.resetDevice(DevizeType.C821);
                                UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
                                finish();
                            }
                        });
                    } else {// 消费，
                        AppContext.debitCardNoForShow = Tools.hideCardNo(AppContext.debitCardNoField2);
                    }

                    if (next) {
                        UIHelper.sendMsgToHandler(handler, SWIP_SUCCESS);
                        if (currentBusinessType == 92) {
                            checkCreditCard(AppContext.debitCardNoField2);
                        } else {
                            enterPIN();
                        }
                    }
                } else {
                    UIHelper.sendMsgToHandler(handler, SWIP_FAILED, PIN_FAILED);
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                // 过程中出错
                if (errCode == 1 || errCode == 2) {
                    UIHelper.sendMsgToHandler(handler, SWIP_FAILED, 9758);
                } else if (errCode == 4) {
                    UIHelper.sendMsgToHandler(handler, SWIP_FAILED, PIN_FAILED);
                } else {
                    UIHelper.sendMsgToHandler(handler, SWIP_FAILED,
                            getString(R.string.error_call_dev, ":F43")
                                    + AppContext.msgCodeMap.getByCode(errCode, CodeType.ST));
                }
            }
        });

    }

    private void chgeEnterPIN() {

        UIHelper.sendMsgToHandler(handler, STOP_SWIP_INSERT_ANIM);
        pageTitle.setText(getString(R.string.plz_enter_pin));
        if (currentBusinessType == 51) {
            TextView card_title = (TextView) findViewById(R.id.card_title);
            card_title.setVisibility(View.VISIBLE);
            card_title.setText(R.string.content_sub_title2);
            TextView card_number = (TextView) findViewById(R.id.card_number);
            card_number.setVisibility(View.VISIBLE);
            card_number.setText(AppContext.debitCardNoForShow);
        } else if (currentBusinessType == 61) {
            TextView card_title = (TextView) findViewById(R.id.ext_data_title);
            card_title.setVisibility(View.VISIBLE);
            card_title.setText(R.string.sjcz_bankcardno_title);
            TextView card_number = (TextView) findViewById(R.id.ext_data);
            card_number.setVisibility(View.VISIBLE);
            card_number.setText(AppContext.debitCardNoForShow);
        } else {
            cardNumber.setText(AppContext.debitCardNoForShow);
        }

    }

    private void enterPIN() {
        // Picks the reader prompt for the PIN request; a balance query again sets
        // AppContext.amount to twelve F characters before it is sent to the reader.
        String showText = getString(R.string.consume);
        if (currentBusinessType == 41) {

            AppContext.amount = "FFFFFFFFFFFF";
            showText = getString(R.string.yecx_title);

        } else if (currentBusinessType == 31) {
            showText = getString(R.string.repeal_check);

        } else if (currentBusinessType == 51) {
            showText = getString(R.string.tool_xykhk_title);
        } else if (currentBusinessType == 61) {
            showText = getString(R.string.tool_sjcz_title);
        }
        int pinKeyIndex = 6;
        int max = 6;
        int min = 0;
        int timeout = 60;

        MPOSControllerCallback mPOSCallBack = new MPOSControllerCallback() {
            @Override
            public void onPinEnterDetected(int eventID) {
                // eventID 2 shows the cancel toast here and sends PIN_FAILED with arg1
                // SWIP_FAILED, which only closes the screen; eventID 3 goes through cancelOperate.
                if (eventID == 2) {
                    Tools.showToast(STSwipAndPIN.this, getResources().getString(R.string.user_cancle));
                    UIHelper.sendMsgToHandler(handler, PIN_FAILED, SWIP_FAILED);

                } else if (eventID == 3) {
                    UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, 555);
                }
            }

            @Override
            public void onPinInputSuc(int keyAreaStatus, byte[] encryptPin) {

                // The encrypted PIN bytes are stored as a hex string for later screens before
                // PIN_SUCCESS starts the next step.
                AppContext.pinBlock = ISO8583Utile.bytesToHexString(encryptPin);
                AppLogger.i("pin block received");

                UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                // 过程中出错,按错误码查找错误原因

                if (errCode == 1 || errCode == 2) {
                    UIHelper.sendMsgToHandler(handler, SWIP_FAILED, 9758);
                } else {
                    UIHelper.sendMsgToHandler(handler, SWIP_FAILED,
                            getString(R.string.error_call_dev, ":F44")
                                    + AppContext.msgCodeMap.getByCode(errCode, CodeType.ST));
                }
            }

        };
        // Sends the unmasked card number, the prompt, the amount and the masked number for
        // display, with the key index, length limits and timeout set above.
        AppContext.controller.startInputPIN(pinKeyIndex, max, min, timeout, AppContext.debitCardNoField2, showText,
                AppContext.amount, AppContext.debitCardNoForShow, mPOSCallBack);
    }

    private void cancelOperate() {

        Tools.showToast(this, getString(R.string.user_cancle));
        boolean resetdevice = Tools.resetDevice(DevizeType.C821);
        AppLogger.i("STSwipAndPIN device reset:" + resetdevice);
        if (12345 != getIntent().getFlags()) {// 不是只刷卡

            if (currentBusinessType == 31) {
                startActivity(new Intent(STSwipAndPIN.this, OrderScreen.class));
            } else if (currentBusinessType == 21) {
                // The VIP consume screen is chosen when the VIP flag is "S" or "Y", and gets the
                // VIP content passed along.
                if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
                    Intent inten2t = new Intent(STSwipAndPIN.this, ConsumeScreenVip.class);
                    inten2t.putExtra("content", AppContext.getVipContent());
                    startActivity(inten2t);
                } else {
                    startActivity(new Intent(STSwipAndPIN.this, ConsumeScreen.class));
                }

            } else if (currentBusinessType == 92) {
                startActivity(new Intent(STSwipAndPIN.this, UIRzSwipCardOne.class));
            } else if (currentBusinessType == 41) {

            } else if (currentBusinessType == 51) {

            } else if (currentBusinessType == 61) {

            } else if (currentBusinessType == 91) {
                // 关闭蓝牙
                closeCenter();
            }
        }
        // Animations are stopped before finish so no loop message restarts them during teardown.
        UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
        finish();

    }

    @Override
    public void onClick(View view) {
        // Only the header back button is registered with this listener, and it cancels the whole
        // flow.
        switch (view.getId()) {
            case R.id.main_head_back:
                cancelOperate();
                break;
        }

    }

    @Override
    protected void onDestroy() {
        // Clearing handler is what the null checks in handleMessage test, so a queued START_SWIP
        // or START_INSERT stops the loop instead of rescheduling; pending messages are not removed
        // here.
        handler = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handle = true;
        AppLogger.i("keyCode:" + keyCode);
        // Volume keys are swallowed with no action, back and home cancel the flow, and all other
        // keys get the default handling.
        switch (keyCode) {

            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                break;
            case KeyEvent.KEYCODE_HOME:
                cancelOperate();

                break;
            case KeyEvent.KEYCODE_BACK:
                cancelOperate();
                break;
            default:
                handle = super.onKeyDown(keyCode, event);
                break;
        }

        return handle;
    }

    /**
     * Closes the reader's Bluetooth link on a background thread; cancelOperate calls it only for
     * type 91.
     */
    public void closeCenter() {
        new Thread() {
            public void run() {
                // 关闭蓝牙
                AppContext.controller.closeBluetooth();
            }
        }.start();

    }

    private void checkCreditCard(final String debitCardNoField2) {
        // Sends at most one request per screen; the number is taken from
        // AppContext.debitCardNoField2, which is the value both callers pass, and only its masked
        // form is logged.
        if (!isSending) {
            isSending = true;
            new Thread() {
                public void run() {
                    Map<String, String> post_params = new HashMap<String, String>();
                    post_params.put("cardNo", AppContext.debitCardNoField2);
                    AppLogger.i("cardNo------------------->" + Tools.hideCardNo(AppContext.debitCardNoField2));
                    try {
                        String json = Caller.doPost1(post_params, "", "Android",
                                "https://v.payments.example/customerapp//validCreditAndBank");
                        JSONObject jsonObject = new JSONObject(json);
                        code = jsonObject.optString("code");
                        resultCode = jsonObject.optString("resultCode");
                        msg = jsonObject.optString("msg");
                        // Only code "00" counts as success, and CHECK_SUCCESS then decides on
                        // resultCode; a network or JSON exception is reported as CHECK_FAILED.
                        if ("00".equals(code)) {// 成功
                            UIHelper.sendMsgToHandler(handler, CHECK_SUCCESS);
                        } else {
                            UIHelper.sendMsgToHandler(handler, CHECK_FAILED);
                        }
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(handler, CHECK_FAILED, e);
                    }
                }
            }.start();
        }

    }
}
