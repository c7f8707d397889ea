/*
 * Runs the card-reading and PIN step of a trade. It animates swipe and insert prompts and asks the
 * reader controller in AppContext to wait for a magnetic or chip card. It then reads the card
 * number and track data, collects a PIN in a dialog, has the reader encrypt it, bumps the trace
 * number on the reader and starts the screen for the business type. The integer extra
 * "businessType" (default 21) chooses the labels, the zero-amount cases, the chip transaction type
 * and the next screen. Most reader callbacks only post message codes to the one Handler, which
 * does the UI work in order: waitingCard, then PAN and track data or the chip process, then
 * INPUT_PIN, CREATE_PINBLOK and PIN_SUCCESS, then readBatchNoSysNo, updateSysNoToPOS and
 * nextBusiness. Results travel in static AppContext fields, and launch flags equal to 12345 switch
 * to a mode that only reads the card number and finishes.
 */
package com.lansavex.bramelin.mobile.ui.dl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldalia.p27.lib.lefu.CardType;
import com.zaldalia.p27.lib.lefu.EMVProcessListener;
import com.zaldalia.p27.lib.lefu.GetEncPinblockListener;
import com.zaldalia.p27.lib.lefu.GetPANListener;
import com.zaldalia.p27.lib.lefu.GetTrackDataPlainListener;
import com.zaldalia.p27.lib.lefu.GetUserDataListener;
import com.zaldalia.p27.lib.lefu.MPosEMVProcessResult;
import com.zaldalia.p27.lib.lefu.PBOCStartListener;
import com.zaldalia.p27.lib.lefu.SetUserDataListener;
import com.zaldalia.p27.lib.lefu.StartPBOCParam;
import com.zaldalia.p27.lib.lefu.StartPBOCResult;
import com.zaldalia.p27.lib.lefu.WaitCardType;
import com.zaldalia.p27.lib.lefu.WaitingCardListener;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.iso8583.utils.ISO8583Utile;
import com.lansavex.bramelin.mobile.ui.MeUINavi;
import com.lansavex.bramelin.mobile.ui.UIMoneyBean;
import com.lansavex.bramelin.mobile.ui.UIPayerActivity;
import com.lansavex.bramelin.mobile.ui.common.ConsumeScreen;
import com.lansavex.bramelin.mobile.ui.common.ConsumeScreenVip;
import com.lansavex.bramelin.mobile.ui.common.MeOrderScreen;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.lansavex.bramelin.mobile.utils.vo.MeNaviPage;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Implements OnClickListener only for the header back button, which cancels like the Back key.
 */
public class DLSwipAndPIN extends Activity implements View.OnClickListener {
    /**
     * Apart from DURATION, these are msg.what codes for the handler below; a code only has to
     * differ from the others, and the two failure codes are negative.
     */
    private static final int START_SWIP = 1234;
    private static final int START_INSERT = 4321;
    private static final int SWIP_SUCCESS = 100;
    private static final int PIN_SUCCESS = 200;
    private static final int STOP_ALL_ANIM = 342;
    private static final int DEV_INTERACT_CANCLE = 235;
    /**
     * Length in milliseconds of each prompt animation, and also the delay before the swipe and
     * insert prompts swap.
     */
    private static final int DURATION = 2000;
    private static final int DEV_INTERACT_ERR = 2312;
    private static final int CREATE_PINBLOK = 234;
    private static final int STOP_SWIP_INSERT_ANIM = 54;
    private static final int SWIP_FAILED = -100;
    private static final int PIN_FAILED = -200;
    /**
     * Protected codes for the magnetic-card steps and the PIN dialog; they go through the same
     * handler as the private ones.
     */
    protected static final int INPUT_PIN = 156;
    protected static final int HANDLE_MAGNETIC_GETTRACKDATAPLAIN = 158;
    protected static final int HANDLE_MAGNETIC_CARD = 157;
    /**
     * Built anew on each enterPIN call; both of its buttons post a message and then dismiss it.
     */
    private Dialog pwdEnterDialog;
    private ImageView magneticCard;
    private ImageView icCard;
    private ImageView hand;
    private TextView cardNumber;
    private TextView pageTitle;
    /**
     * Set only for business type 81, from the "bean" extra; PIN_SUCCESS passes it on to
     * UIPayerActivity.
     */
    private UIMoneyBean extra;
    private long temp1;
    /**
     * Filled in setupView from the "businessType" extra, default 21, so every check of it must run
     * after setupView; onCreate calls setupView before its first check.
     */
    private int currentBusinessType;
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Removing both pending codes ends the swipe/insert ping-pong; clearing the views
                // alone would let the next queued message start an animation again.
                case STOP_ALL_ANIM:
                    handler.removeMessages(START_SWIP);
                    handler.removeMessages(START_INSERT);
                    icCard.clearAnimation();
                    magneticCard.clearAnimation();
                    hand.clearAnimation();
                    break;
                // Same stop as above, but the hand is left for changeToPWDAnim, which starts the
                // looping PIN-entry animation.
                case STOP_SWIP_INSERT_ANIM:
                    handler.removeMessages(START_SWIP);
                    handler.removeMessages(START_INSERT);
                    icCard.clearAnimation();
                    magneticCard.clearAnimation();
                    changeToPWDAnim();
                    break;
                // START_SWIP and START_INSERT each schedule the other after DURATION, so one
                // START_SWIP keeps the prompts alternating until a stop removes the pending one;
                // removing before each send keeps at most one of the next code queued.
                case START_SWIP:
                    startSwip(0);
                    handler.removeMessages(START_INSERT);
                    handler.sendEmptyMessageDelayed(START_INSERT, DURATION);
                    break;
                case START_INSERT:
                    startINPUT();
                    handler.removeMessages(START_SWIP);
                    handler.sendEmptyMessageDelayed(START_SWIP, DURATION);
                    break;
                // Posted only from the chip path after track 2 is read; magnetic cards reach
                // INPUT_PIN through getPan and handle_m and skip this title change.
                case SWIP_SUCCESS:
                    chgeEnterPIN();
                    break;
                case PIN_SUCCESS:
                    // Type 81 skips the batch and trace number step: it sets
                    // AppContext.kkpinbloctype to "1", hands the bean to UIPayerActivity, resets
                    // the IC reader and finishes. Other types read and bump the trace number
                    // before nextBusiness.
                    if (currentBusinessType == 81) {
                        AppContext.kkpinbloctype = "1";
                        Intent intent = new Intent(DLSwipAndPIN.this, UIPayerActivity.class);
                        intent.putExtra("bean", extra);
                        DLSwipAndPIN.this.startActivity(intent);
                        MeTools.resetDevice(MeDevizeType.IC);
                        DLSwipAndPIN.this.finish();
                    } else {
                        MeA.i("AppContext.pinBlock 2=======================");
                        readBatchNoSysNo();
                    }
                    break;
                // msg.obj is the dialog text as typed. A progress dialog opens here; PIN_FAILED
                // closes it again before a retry.
                case CREATE_PINBLOK:
                    MeTools.showDialog(DLSwipAndPIN.this);
                    String truePwd = (String) msg.obj;
                    // An empty entry uses the fixed 16-char all-F block and goes on as PIN_SUCCESS
                    // without calling the reader.
                    if (TextUtils.isEmpty(truePwd)) {
                        AppContext.pinBlock = "FFFFFFFFFFFFFFFF";
                        UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
                    } else {
                        getPinblock(truePwd);
                    }
                    break;
                // Posted by the PIN dialog's cancel text; unlike cancelOperate it shows no toast
                // and opens no return screen, it only finishes.
                case DEV_INTERACT_CANCLE:
                    finish();
                    break;
                // arg1 555 comes from commonErrorProcess and leads to cancelOperate plus a timeout
                // toast; the other senders pass a message string, shown as is, or an empty toast
                // when obj is null.
                case DEV_INTERACT_ERR:
                    if (msg.arg1 == 555) {
                        cancelOperate();
                        MeTools.showToast(DLSwipAndPIN.this, DLSwipAndPIN.this.getString(R.string.error_operator_timeout, DLSwipAndPIN.this.getString(R.string.error_cancel_trade_tips)));
                    } else {
                        MeTools.showToast(DLSwipAndPIN.this, msg.obj == null ? "" : (String) msg.obj);
                    }
                    break;
                // Posted by getPan once the card number is stored; handle_m then reads the plain
                // track data.
                case HANDLE_MAGNETIC_CARD:
                    handle_m();
                    break;
                case HANDLE_MAGNETIC_GETTRACKDATAPLAIN:
                    ldRequestCard();
                    break;
                // Posted by onPBOCStartSuccess for chip cards and by handle_m for magnetic cards.
                case INPUT_PIN:
                    enterPIN();
                    break;
                // The listed arg1 codes end the trade through cancelOperate; any other code only
                // shows a toast and the activity stays open.
                case SWIP_FAILED:
                    String errMsg;
                    if (msg.obj == null) errMsg = "";
                    else errMsg = (String) msg.obj;
                    if (msg.arg1 == 36369 || msg.arg1 == 36370 || msg.arg1 == 21 || msg.arg1 == 36352)
                        cancelOperate();
                    else
                        MeTools.showToast(DLSwipAndPIN.this, errMsg);
                    break;
                // Only 36369 cancels. Any other failure shows the code and text, closes the
                // progress dialog and opens a new PIN dialog, so the PIN can be typed again
                // without reading the card again.
                case PIN_FAILED:
                    if (msg.obj == null) errMsg = "";
                    else errMsg = (String) msg.obj;
                    if (msg.arg1 == 36369)
                        cancelOperate();
                    else {
                        MeTools.showToast(DLSwipAndPIN.this, "input pin error:" + msg.arg1 + errMsg);
                        MeTools.closeDialog();
                        enterPIN();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setupView must come first because the type check below needs currentBusinessType.
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.me_ldswipcard_layout);
        setupView();
        // For type 61 without the 12345 flag, startSwip(-1) loops the swipe prompt until cleared
        // and no insert prompt is shown; every other case starts the alternating prompts.
        if (currentBusinessType != 61)
            UIHelper.sendMsgToHandler(handler, START_SWIP);
        else {
            if (12345 == getIntent().getFlags()) {
                UIHelper.sendMsgToHandler(handler, START_SWIP);
            } else {
                startSwip(-1);
            }
        }
        // Clears any expiry left from an earlier trade; of the paths in this class, only the chip
        // path sets it again.
        AppContext.validity = null;
        // Starts the reader wait at once, while the prompts animate.
        ldRequestCard();
    }

    /**
     * Reads the business type and fills the header, amount and card rows for it; a type with no
     * branch keeps the layout defaults.
     */
    private void setupView() {
        ((ImageView) findViewById(R.id.pos_icon)).setImageResource(R.drawable.p27_face);
        magneticCard = (ImageView) findViewById(R.id.magnetic_card_img);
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
        // Needed by every branch below and by the rest of the activity; an absent extra gives 21.
        currentBusinessType = getIntent().getIntExtra("businessType", 21);
        if (currentBusinessType == 31) {
            smallTitle.setText(getString(R.string.repeal_));
            amountTitle.setText(getString(R.string.repeal_amount));
            ((TextView) findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
        } else if (currentBusinessType == 21) {
            smallTitle.setText(getString(R.string.consume_));
            amountTitle.setText(getString(R.string.consume_amount));
            ((TextView) findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
        } else if (currentBusinessType == 41) {
            smallTitle.setText(getString(R.string.balance_));
            amountTitle.setVisibility(View.INVISIBLE);
            amountTitle.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.amount_value)).setVisibility(View.GONE);
        } else if (currentBusinessType == 51) {
            smallTitle.setText(getString(R.string.tool_function_sub_title1));
            ((TextView) findViewById(R.id.tip)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.help_layout_11)).setVisibility(View.GONE);
            // The 12345 launch flag marks the card-number-only read, so the amount row is hidden
            // and another title is shown; without it the credit card number and both amounts from
            // AppContext are shown.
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
                TextView ccpbAmountValue = ((TextView) findViewById(R.id.ccpb_amount_value));
                ccpbAmountValue.setVisibility(View.VISIBLE);
                ccpbAmountValue.setText(AppContext.ccpbAmountForShow);
            }
        } else if (currentBusinessType == 61) {
            smallTitle.setText(getString(R.string.tool_cz_title));
            ((TextView) findViewById(R.id.tip)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.help_layout_11)).setVisibility(View.GONE);
            amountTitle.setText(getString(R.string.phoneno_title));
            ((TextView) findViewById(R.id.amount_value)).setText(AppContext.phonenumber);
            ((TextView) findViewById(R.id.card_title1)).setText(R.string.cz_amount_title);
            ((TextView) findViewById(R.id.card_number1)).setText(AppContext.rcgAmountForShow);
            TextView realAmountTitle = (TextView) findViewById(R.id.card_title);
            realAmountTitle.setVisibility(View.VISIBLE);
            realAmountTitle.setText(R.string.acturl_amount_title);
            TextView realAmount = (TextView) findViewById(R.id.card_number);
            realAmount.setVisibility(View.VISIBLE);
            realAmount.setText(AppContext.amountForShow);
        } else if (currentBusinessType == 71) {
            smallTitle.setText(getString(R.string.kc_account));
            amountTitle.setText(getString(R.string.kc_kc_amount));
            ((TextView) findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
        } else if (currentBusinessType == 81) {

            // Type 81 needs a UIMoneyBean under "bean", since its amount and receiver card are
            // read right away; the amount is shown with a "元" suffix.
            extra = (UIMoneyBean) getIntent().getSerializableExtra("bean");
            ((TextView) findViewById(R.id.main_head_title)).setText("转账-请刷卡");
            amountTitle.setText("转账金额:");
            ((TextView) findViewById(R.id.amount_value)).setText(extra.getAmount() + "元");
            TextView card_kk_num = (TextView) findViewById(R.id.card_kk_num);
            TextView card_kk_num1 = (TextView) findViewById(R.id.card_kk_num1);
            card_kk_num.setVisibility(View.VISIBLE);
            card_kk_num1.setVisibility(View.VISIBLE);
            card_kk_num1.setText(extra.getReceiverBankCard());


        } else if (currentBusinessType == 93) {
            findViewById(R.id.amount_layout).setVisibility(View.GONE);
        }
    }

    /**
     * Slides the magnetic card from 0.9 of its own width left to one width right over DURATION.
     * repeatMode is passed as the repeat count: 0 plays once and relies on the handler to post
     * again, -1 repeats until the animation is cleared.
     */
    private void startSwip(int repeatMode) {
        icCard.clearAnimation();
        icCard.setVisibility(View.INVISIBLE);
        magneticCard.setVisibility(View.VISIBLE);
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -0.9f,
                Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        translateAnimation.setDuration(DURATION);
        translateAnimation.setRepeatCount(repeatMode);// 动画的反复次数
        translateAnimation.setRepeatMode(Animation.RESTART);
        magneticCard.startAnimation(translateAnimation);
        hand.setVisibility(View.GONE);
    }

    /**
     * Hides the magnetic card and slides the chip card left by half the display width, once; with
     * a 1080-pixel display the move is -540 pixels.
     */
    private void startINPUT() {
        magneticCard.clearAnimation();
        magneticCard.setVisibility(View.INVISIBLE);
        icCard.setVisibility(View.VISIBLE);
        TranslateAnimation translateAnimation2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE, -AppContext.getDisplayWidth() / 2, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        translateAnimation2.setDuration(DURATION);
        translateAnimation2.setRepeatCount(0);// 动画的反复次数
        translateAnimation2.setRepeatMode(Animation.RESTART);
        icCard.startAnimation(translateAnimation2);
    }

    /**
     * Replaces both card images with the hand and repeats a move of half its width right and 0.4
     * of its height down until STOP_ALL_ANIM clears it.
     */
    private void changeToPWDAnim() {
        magneticCard.setVisibility(View.GONE);
        icCard.setVisibility(View.GONE);
        hand.setVisibility(View.VISIBLE);
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.4f);
        translateAnimation.setDuration(DURATION);
        translateAnimation.setRepeatCount(-1);// 动画的反复次数
        translateAnimation.setRepeatMode(Animation.RESTART);
        hand.startAnimation(translateAnimation);
    }

    /**
     * startTime is taken when the activity object is built, so the logged times run from construction,
     * not from the waitingCard call.
     */
    WaitingCardListener cardListener = new WaitingCardListener() {
        final long startTime = System.currentTimeMillis();

        // Shows a progress dialog, then stores the card type's enum name, the string
        // registCallback and enterPIN compare against "MAGNETIC_CARD" and "IC_CARD"; a null type
        // is sent as SWIP_FAILED with E40.
        @Override
        public void onWaitingCardSucc(CardType cardType) {
            MeTools.showDialog(DLSwipAndPIN.this);
            if (cardType == null || cardType.name() == null) {
                UIHelper.sendMsgToHandler(handler, SWIP_FAILED, getString(R.string.error_call_dev, ":E40"));
            } else {
                AppContext.cardType = cardType.name();
                timeAnalysis("onWaitingCardSucc  onWaitingCardSucc : ", startTime);
                getPanAndTrack2();
            }
        }

        // Goes through commonErrorProcess, which drops some codes, turns others into a cancel with
        // a timeout toast and sends the rest as SWIP_FAILED.
        public void onError(int errorCode, java.lang.String errorMsg) {
            timeAnalysis("onWaitingCardSucc  onError : ", startTime);
            commonErrorProcess(errorCode, getString(R.string.error_call_dev, ":E39#") + errorCode);
        }

    };

    /**
     * For the card-number-only read and for types 41 and 93, AppContext.amount is forced to twelve
     * '0' characters before the wait; other types pass AppContext.amount as it already stands.
     */
    private void ldRequestCard() {
        String amountShowOnDev = getString(R.string.consume);
        WaitCardType wct = WaitCardType.MAGNETIC_IC_CARD;
        if (12345 == getIntent().getFlags()) {
            amountShowOnDev = getString(R.string.swip_card_for_cardno);
            AppContext.amount = "000000000000";
        } else {
            if (currentBusinessType == 51) {
                amountShowOnDev = getString(R.string.tool_xykhk_title);
            } else if (currentBusinessType == 61) {
                amountShowOnDev = getString(R.string.tool_sjcz_title);
            } else if (currentBusinessType == 31) {
                amountShowOnDev = getString(R.string.repeal_check);
            } else if (currentBusinessType == 41) {
                amountShowOnDev = getString(R.string.yecx_title);
                AppContext.amount = "000000000000";
            } else if (currentBusinessType == 93) {
                AppContext.amount = "000000000000";
            }
        }
        // wct is always MAGNETIC_IC_CARD, so one call waits for either a swipe or an inserted
        // chip; cardListener picks the path from the type it gets.
        AppContext.dlController.waitingCard(wct, AppContext.amount, null, 30, cardListener);
    }

    /**
     * Reads user data slot 0 from the reader and splits it into a batch number and a trace number,
     * then calls updateSysNoToPOS from the success callback, so the two reader calls never
     * overlap.
     */
    private void readBatchNoSysNo() {

        final long startTime = System.currentTimeMillis();
        try {
            AppContext.dlController.getUserData(0, new GetUserDataListener() {
                @Override
                public void onGetUserDataSucc(String batchNoSytemNo) {
                    // The string needs at least twelve characters: "000123000457" gives batch
                    // "000123" and trace "000457".
                    AppContext.batchNo = batchNoSytemNo.substring(0, 6);
                    AppContext.systemTrackingNumber = batchNoSytemNo.substring(6, 12);
                    MeA.i(" DLSwipAndPIN  getUserData systemTrackingNumber ==========================  :  " +AppContext.systemTrackingNumber+"  batchNo : "+AppContext.batchNo);
                    timeAnalysis("readBatchNoSysNo", startTime);
                    updateSysNoToPOS();
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    // A reader error reports E46 and the code through DEV_INTERACT_ERR, which only
                    // shows a toast.
                    UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":E46#") + errorCode);
                }
            }, 6000);
        } catch (Exception e) {
            UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":E64"));
        }
    }

    /**
     * Adds one to the trace number and writes it to reader slot 1; nextBusiness runs only after
     * the write succeeds.
     */
    private void updateSysNoToPOS() {

        final long startTime = System.currentTimeMillis();
        try {
            // "000457" parses to 457, becomes 458 and is formatted back by
            // MeTools.formatSystemTrackingNo; a non-numeric value throws NumberFormatException,
            // which the catch turns into E65.
            AppContext.systemTrackingNumber = MeTools.formatSystemTrackingNo(Integer.parseInt(AppContext.systemTrackingNumber) + 1);
            AppContext.dlController.setUserData(1, AppContext.systemTrackingNumber, new SetUserDataListener() {

                @Override
                public void onError(int errCode, String errDesc) {
                    UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":E49#") + errCode);
                }

                @Override
                public void onSetUserDataSucc() {
                    timeAnalysis("updateSysNoToPOS ", startTime);
                    nextBusiness();
                }

            }, 6000);
        } catch (Exception e) {
            UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":E65"));
        }
    }

    /**
     * Logs the milliseconds since startTime at info level; the result only goes to the log.
     */
    private void timeAnalysis(String tag, final long startTime) {
        long now = System.currentTimeMillis();
        long elapsed = now - startTime;
        Log.i(" DLSwipAndPIN ============ ", "============  " + tag + "  " + elapsed);

    }

    /**
     * 根据不同的业务跳转到不同的交易Activity
     */
    private void nextBusiness() {
        // Types 81 and 93 leave by other paths before here; a type with none of these branches
        // starts no screen and only finishes.
        if (currentBusinessType == 21) {   //消费
            startActivity(new Intent(DLSwipAndPIN.this, DLTrading.class));
        } else if (currentBusinessType == 31) {   //撤销
            startActivity(new Intent(DLSwipAndPIN.this, DLUndoTrading.class));
        } else if (currentBusinessType == 41) {   //查询
            startActivity(new Intent(DLSwipAndPIN.this, DLBalanceQuery.class));
        } else if (currentBusinessType == 51) {
            startActivity(new Intent(DLSwipAndPIN.this, DLCCPBTrading.class));
        } else if (currentBusinessType == 61) {
            startActivity(new Intent(DLSwipAndPIN.this, DLMRTrading.class));
        } else if (currentBusinessType == 71) {
            MeA.e("调到快充-----------");
            startActivity(new Intent(DLSwipAndPIN.this, DLKcTrading.class));
        }
        // Stops the prompts before finishing; the card, PIN block, batch and trace values stay in
        // AppContext fields.
        UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
        finish();
    }

    /**
     * With the 12345 flag only the plain card number is wanted: it is stored raw in
     * creditCardNoField48 and masked for display, then the activity finishes with no PIN and no
     * result set. Otherwise registCallback takes over.
     */
    private void getPanAndTrack2() {
        if (12345 == getIntent().getFlags()) {
            AppContext.dlController.getPANPlain(new GetPANListener() {
                @Override
                public void onError(int errorCode, String errMsg) {
                    MeA.e("getPANPlain:" + errorCode + ",errMsg:" + errMsg);
                    commonErrorProcess(errorCode, getString(R.string.error_call_dev, ":E421#") + errorCode);
                }

                @Override
                public void onGetPANSucc(String cardNo) {
                    AppContext.creditCardNoField48 = cardNo;
                    AppContext.creditCardNoForShow = MeTools.hideCardNo(AppContext.creditCardNoField48);
                    MeA.i("卡号===========" + AppContext.creditCardNoForShow);
                    UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
                    finish();
                }
            });
        } else {
            registCallback();
        }
    }

    @SuppressLint("SimpleDateFormat")
    private void registCallback() {
        if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
            getPan();
        } else if ("IC_CARD".equals(AppContext.cardType)) {
            final long startTime = System.currentTimeMillis();

            StartPBOCParam startPBOCParam = new StartPBOCParam();
            startPBOCParam.authorizedAmount = AppContext.amount;
            startPBOCParam.forbidContactlessCard = false;
            startPBOCParam.forbidContactlessCard = false;
            startPBOCParam.forbidMagicCard = false;
            // Online is forced and the other amount is zero; the yyMMddHHmmss string below is
            // split into its first six characters for the date and its last six for the time.
            startPBOCParam.forceOnline = true;
            startPBOCParam.otherAmount = "000000000000";
            SimpleDateFormat df = new SimpleDateFormat("yyMMddHHmmss");// 设置日期格式
            String tradeTime = df.format(new Date());// new Date()为获取当前系统时间
            startPBOCParam.date = tradeTime.substring(0, 6);
            startPBOCParam.time = tradeTime.substring(6, 12);
            // The chip transaction type is chosen by business type: 0x20 for 31, 0x04 for 41, 0x02
            // for any other type.
            if (currentBusinessType == 31) {
                startPBOCParam.transactionType = 0x20;
            } else if (currentBusinessType == 41) {
                startPBOCParam.transactionType = 0x04;
            } else {
                startPBOCParam.transactionType = 0x02;
            }

            // Two listeners feed the flow: the start listener stores the chip data as hex in
            // field55 and posts INPUT_PIN, and the process listener takes track 2 and posts
            // SWIP_SUCCESS, so the PIN dialog and the title change come from separate callbacks.
            AppContext.dlController.startPBOC(startPBOCParam, new EMVProcessListener() {
                @Override
                public void onEMVProcessSucc(MPosEMVProcessResult result) {

                    // Track 2 from the chip uses 'D' as separator and 'F' as padding:
                    // "1111222233334444D99991010F" becomes "1111222233334444=99991010", giving
                    // card number "1111222233334444" and expiry "9999".
                    String track2 = result.getTrack2().toUpperCase().replace("D", "=");
                    if (track2.indexOf("F") != -1) {
                        track2 = track2.substring(0, track2.indexOf("F"));
                    }
                    AppContext.track2Data = track2;//磁道二
                    int validityIndex = track2.indexOf("=");
                    // Needs an '=' with at least four characters after it; those four become
                    // AppContext.validity.
                    AppContext.validity = track2.substring(validityIndex + 1, validityIndex + 5);//有效期
                    AppContext.panSerial = result.getPanSerial();
                    AppContext.debitCardNoField2 = (track2.substring(0, track2.indexOf("=")));//卡号

                    boolean needNext = true;
                    // For type 31 the new card must end like the masked number of the trade being
                    // reversed; a mismatch shows a toast, closes the progress dialog and cancels
                    // instead of posting SWIP_SUCCESS.
                    if (currentBusinessType == 31) {
                        //保持与撤销钱的carno一致
                        if (!sameLastFourAsReversed(AppContext.debitCardNoField2)) {
                            needNext = false;
                            MeTools.showToast(DLSwipAndPIN.this, getString(R.string.plz_swipe_err));
                            MeTools.closeDialog();
                            cancelOperate();
                        } else {
                            AppContext.debitCardNoForShow = MeTools.hideCardNo(AppContext.debitCardNoField2);
                        }
                    } else if (currentBusinessType == 93) {
                        needNext = false;
                        Intent intent = new Intent();
                        intent.putExtra("pan", AppContext.debitCardNoField2);
                        setResult(4098, intent);
                        MeTools.resetDevice(MeDevizeType.DL);
                        finish();
                    } else {
                        AppContext.debitCardNoForShow = MeTools.hideCardNo(AppContext.debitCardNoField2);
                    }
                    if (needNext)
                        UIHelper.sendMsgToHandler(handler, SWIP_SUCCESS);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    commonErrorProcess(errorCode, getString(R.string.error_call_dev, ":E42#") + errorCode);
                }
            }, new PBOCStartListener() {

                @Override
                public void onPBOCStartSuccess(StartPBOCResult result) {
                    AppContext.field55 = ISO8583Utile.bytesToHexString(result.getICCardData());
                    timeAnalysis("startPBOC", startTime);
                    if (currentBusinessType != 93) {
                        UIHelper.sendMsgToHandler(handler, INPUT_PIN);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    commonErrorProcess(errorCode, getString(R.string.error_call_dev, ":E43#") + errorCode);
                }
            });
        }
    }


    /**
     * Hands the plaintext entry to the reader, which returns the encrypted block. The block is
     * stored as hex in AppContext.pinBlock before PIN_SUCCESS is sent. An error is sent as
     * PIN_FAILED.
     */
    private void getPinblock(String truePwd) {
        final long startTime = System.currentTimeMillis();
        AppContext.dlController.getEncPinblock(truePwd, new GetEncPinblockListener() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                // arg1 carries the reader's error code so that PIN_FAILED can choose between
                // cancel and a new PIN dialog.
                UIHelper.sendMsgToHandler(handler, PIN_FAILED, errorCode, "获得密码密文出错");

            }

            @Override
            public void GetEncPinbockSucc(byte[] pinblock) {
                AppContext.pinBlock = ISO8583Utile.bytesToHexString(pinblock);
                timeAnalysis("getPinblock", startTime);
                UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
            }
        });
    }


    /**
     * Second magnetic-card step after getPan: reads plain track 2, cleans it as the chip path does
     * and overwrites the card number with the part before '='.
     */
    private void handle_m() {
        AppContext.dlController.getTrackDataPlain(new GetTrackDataPlainListener() {
            final long startTime = System.currentTimeMillis();

            @Override
            public void onError(int errorCode, String errorMsg) {
                // Passes the reader's own message, not an E-code text, so a SWIP_FAILED toast
                // shows that message.
                commonErrorProcess(errorCode, errorMsg);
            }

            @Override
            public void onGetTrackDataPlainListener(String track1, String result, String track3) {
                String track2 = result.toUpperCase().replace("D", "=");
                if (track2.indexOf("F") != -1) {
                    track2 = track2.substring(0, track2.indexOf("F"));
                }
                AppContext.debitCardNoField2 = (track2.substring(0, track2.indexOf("=")));
                AppContext.debitCardNoForShow = MeTools.hideCardNo(AppContext.debitCardNoField2);
                timeAnalysis("getTrackDataPlain", startTime);
                // Type 93 returns the card number to the caller with result code 4098 and no PIN;
                // other types keep the whole cleaned track 2 and ask for the PIN.
                if (currentBusinessType == 93) {
                    Intent intent = new Intent();
                    intent.putExtra("pan", AppContext.debitCardNoField2);
                    setResult(4098, intent);
                    MeTools.resetDevice(MeDevizeType.DL);
                    finish();
                } else {
                    AppContext.track2Data = track2.substring(0, track2.length());
                    UIHelper.sendMsgToHandler(handler, INPUT_PIN);
                }
            }
        });
    }

    /**
     * First magnetic-card step: reads the plain card number, checks it against the reversed trade
     * for type 31, stores it raw and masked, then posts HANDLE_MAGNETIC_CARD so the track is read
     * next.
     */
    private void getPan() {
        AppContext.dlController.getPANPlain(new GetPANListener() {
            final long startTime = System.currentTimeMillis();

            public void onGetPANSucc(String pan) {
                if (currentBusinessType == 31) {
                    //保持与撤销钱的carno一致
                    if (!sameLastFourAsReversed(pan)) {
                        MeTools.showToast(DLSwipAndPIN.this, getString(R.string.plz_swipe_err));
                        MeTools.closeDialog();
                        cancelOperate();
                        return;
                    }
                }
                AppContext.debitCardNoField2 = pan;
                AppContext.debitCardNoForShow = MeTools.hideCardNo(AppContext.debitCardNoField2);
                timeAnalysis("onGetPANSucc", startTime);
                UIHelper.sendMsgToHandler(handler, HANDLE_MAGNETIC_CARD);
            }

            public void onError(int errCode, String errDesc) {
                String s = "errCode --> " + errCode + "  errDesc --> " + errDesc;
                commonErrorProcess(errCode, getString(R.string.error_call_dev, ":E42#") + errCode);
            }
        });
    }

    /**
     * For a reversal (type 31), whether the card number ends in the same four characters as the
     * masked card number of the trade being reversed.
     */
    private boolean sameLastFourAsReversed(String cardNo) {
        String cardNo1 = cardNo.substring(cardNo.length() - 4);
        int len = AppContext.debitCardNoForShow.length();
        String cardNo2 = AppContext.debitCardNoForShow.substring(len - 4, len);
        return cardNo1.equals(cardNo2);
    }

    /**
     * Runs on SWIP_SUCCESS: closes the progress dialog, moves the animation to the PIN hand and
     * shows the masked card number in the row the type uses, a separate row for 51 and 61 and the
     * main card row otherwise.
     */
    private void chgeEnterPIN() {
        MeTools.closeDialog();
        UIHelper.sendMsgToHandler(handler, STOP_SWIP_INSERT_ANIM);
        pageTitle.setText(getString(R.string.plz_enter_pin));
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
     * Shows the cancel toast and, unless in card-number-only mode, opens a return screen: the
     * order screen for 31, the consume screen for 21 (the VIP one with its content when the VIP
     * flag is "S" or "Y"), tool navigation for 41. Every case stops the prompts and finishes.
     */
    private void cancelOperate() {
        MeTools.showToast(this, getString(R.string.user_cancle));
        if (12345 != getIntent().getFlags()) {
            if (currentBusinessType == 31) {
                startActivity(new Intent(DLSwipAndPIN.this, MeOrderScreen.class));
            } else if (currentBusinessType == 21) {
                if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
                    Intent vipIntent = new Intent(DLSwipAndPIN.this, ConsumeScreenVip.class);
                    vipIntent.putExtra("content",AppContext.getVipContent());
                    DLSwipAndPIN.this.startActivity(vipIntent);
                } else {
                    startActivity(new Intent(DLSwipAndPIN.this, ConsumeScreen.class));
                }
            } else if (currentBusinessType == 41) {
                AppContext.mEWhichPage = MeNaviPage.TOOL;
                startActivity(new Intent(DLSwipAndPIN.this, MeUINavi.class));
            } else if (currentBusinessType == 51) {
            } else if (currentBusinessType == 61) {
            }
        }
        UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                cancelOperate();
                break;
        }
    }

    /**
     * Volume keys are consumed and do nothing here; Back runs cancelOperate instead of the default
     * finish, so the return screen is opened.
     */
    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            cancelOperate();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        MeTools.closeDialog();
        handler = null;
        pwdEnterDialog = null;
        super.onDestroy();
    }

    /**
     * Codes 12 and 18 post nothing. The codes on the next test go to DEV_INTERACT_ERR with 555,
     * the value the handler tests arg1 for; the rest go to SWIP_FAILED with the code as arg1 and
     * the text as obj.
     */
    private void commonErrorProcess(int errorCode, String errorMsg) {
        if (errorCode == 12 || errorCode == 18) {
            // ignored
        } else if (errorCode == 3 || errorCode == 3 || errorCode == 36368) { // 超时/取消
            UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, 555);
        } else {
            UIHelper.sendMsgToHandler(handler, SWIP_FAILED, errorCode, errorMsg);
        }
    }

    @SuppressLint("InflateParams")
    private void enterPIN() {
        final long startTime = System.currentTimeMillis();
        UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.me_input_pwd_layout, null);

        TextView amountTitle = (TextView) dialogView.findViewById(R.id.amount_title32);
        TextView amountView = (TextView) dialogView.findViewById(R.id.amount_value32);
        amountView.setText(AppContext.amountForShow);
        TextView cardView = (TextView) dialogView.findViewById(R.id.card_number132);
        TextView cardTitleView = (TextView) dialogView.findViewById(R.id.card_title132);
        // Masks debitCardNoField2 afresh; for type 51 this row is relabelled for the credit card,
        // and the extra row shows the debit card.
        cardView.setText(MeTools.hideCardNo(AppContext.debitCardNoField2));
        final EditText pwd = (EditText) dialogView.findViewById(R.id.input_pwd_32);

        if (currentBusinessType == 51) {
            cardTitleView.setText(R.string.ccpb_card_title);
            cardView.setText(AppContext.creditCardNoForShow);
            TextView creditCardTitle = ((TextView) dialogView.findViewById(R.id.card_title32));
            creditCardTitle.setVisibility(View.VISIBLE);
            creditCardTitle.setText(R.string.card_no_title);
            TextView creditNumber = ((TextView) dialogView.findViewById(R.id.card_number32));
            creditNumber.setVisibility(View.VISIBLE);
            creditNumber.setText(AppContext.debitCardNoForShow);
            // For a magnetic card in type 51 the extra row is filled by masking debitCardNoField2
            // rather than from debitCardNoForShow.
            if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
                creditNumber.setText(MeTools.hideCardNo(AppContext.debitCardNoField2));
            }
        } else if (currentBusinessType == 61) {
            TextView creditCardTitle = ((TextView) dialogView.findViewById(R.id.ext_data_title32));
            creditCardTitle.setVisibility(View.GONE);
            creditCardTitle.setText(R.string.sjcz_bankcardno_title);
            TextView creditNumber = ((TextView) dialogView.findViewById(R.id.ext_data32));
            creditNumber.setVisibility(View.GONE);
            creditNumber.setText(AppContext.debitCardNoForShow);
        }

        String showText = getString(R.string.consume);
        if (currentBusinessType == 41) {
            // For type 41 the shared amountForShow is set to "0.00" and stays so in AppContext
            // after this screen.
            AppContext.amountForShow = "0.00";
            amountView.setVisibility(View.GONE);
            amountTitle.setVisibility(View.GONE);
            showText = getString(R.string.yecx_title);
        } else if (currentBusinessType == 31) {
            showText = getString(R.string.repeal_check);
        } else if (currentBusinessType == 51) {
            showText = getString(R.string.tool_xykhk_title);
        } else if (currentBusinessType == 61) {
            showText = getString(R.string.tool_sjcz_title);
        }

        TextView alertTitle = (TextView) dialogView.findViewById(R.id.main_head_title);
        alertTitle.setText(showText);

        ImageView icon = (ImageView) dialogView.findViewById(R.id.main_head_back);
        icon.setVisibility(View.VISIBLE);
        icon.setImageResource(R.drawable.app_icon_small);

        TextView cancelTrade = (TextView) dialogView.findViewById(R.id.main_head_right_text);
        cancelTrade.setVisibility(View.VISIBLE);
        cancelTrade.setText(getString(R.string.btn_cancel));

        // Cancel posts DEV_INTERACT_CANCLE, which only finishes the activity.
        cancelTrade.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UIHelper.sendMsgToHandler(handler, DEV_INTERACT_CANCLE, 555);
                pwdEnterDialog.dismiss();
            }
        });
        Button pwdEnsure = (Button) dialogView.findViewById(R.id.pwd_ok_btn_14);

        // Posts the plain text to the handler instead of calling the reader here, so the
        // encryption call starts from the handler after the dialog is dismissed.
        pwdEnsure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIHelper.sendMsgToHandler(handler, CREATE_PINBLOK, pwd.getText().toString());
                pwdEnterDialog.dismiss();
            }
        });

        pwdEnterDialog = new Dialog(this, R.style.MyDialogs);
        pwdEnterDialog.setContentView(dialogView);
        // Back and outside taps cannot close the dialog; the user has to choose OK or cancel.
        pwdEnterDialog.setCancelable(false);
        pwdEnterDialog.setCanceledOnTouchOutside(false);
        pwdEnterDialog.show();
        timeAnalysis("enterPIN", startTime);
    }
}
