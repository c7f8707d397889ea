/*
 * Runs one card-reader transaction screen from card prompt to PIN and hands off to the screen for
 * the chosen business type. It animates swipe and insert prompts and waits on AppContext.landiMPOS
 * for a magnetic or chip card. It then reads the card number and track 2, or runs the chip flow,
 * and collects a PIN either on the reader or in an on-screen dialog. After that it reads the batch
 * and serial numbers stored on the reader, increments the serial, and opens the next activity.
 * Reader callbacks and worker threads report progress by posting message codes to handler, which
 * switches animations, shows errors and starts the next step. Transaction data moves through
 * static AppContext fields, and the business type from the intent together with the intent flag
 * value 12345 (card-number lookup) select labels, reader calls, cancel targets and the next
 * activity.
 */
package com.bramelin.mobile.ui.landi;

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
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.landicorp.android.mpos.reader.PBOCStartListener;
import com.landicorp.android.mpos.reader.model.InputPinParameter;
import com.landicorp.android.mpos.reader.model.StartPBOCParam;
import com.landicorp.android.mpos.reader.model.StartPBOCResult;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.mpos.reader.model.EncryptPinData;
import com.landicorp.mpos.reader.model.MPosEMVProcessResult;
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
import com.bramelin.mobile.utils.vo.DevizeType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Activity that is also the click listener for the header back button; every step of the card flow
 * is joined by callbacks posting codes to the single handler below, so all the message constants
 * that follow must stay distinct from one another.
 */
public class LDSwipAndPIN extends Activity implements OnClickListener {

    /**
     * Message codes for handler. SWIP_SUCCESS moves the screen to the PIN step; SWIP_FAILED
     * carries the reader error code in arg1 and its text in obj, and a few of those codes are
     * treated as a user cancel rather than shown.
     */
    private static final int SWIP_SUCCESS = 100;
    private static final int SWIP_FAILED = -100;
    /**
     * START_SWIP and START_INSERT reschedule each other every DURATION ms, giving an alternating
     * swipe/insert picture until STOP_SWIP_INSERT_ANIM or STOP_ALL_ANIM removes both pending
     * messages.
     */
    private static final int START_SWIP = 1234;
    private static final int STOP_SWIP_INSERT_ANIM = 54;
    private static final int STOP_ALL_ANIM = 342;

    /**
     * DEV_INTERACT_ERR shows obj as a toast unless arg1 is 555, the value commonErrorProcess sends
     * for its timeout codes, in which case the trade is cancelled. CREATE_PINBLOK carries the
     * typed password in obj, and DEV_INTERACT_CANCLE comes from the PIN dialog's cancel link.
     */
    private static final int DEV_INTERACT_ERR = 2312;
    private static final int CREATE_PINBLOK = 2313;
    private static final int DEV_INTERACT_CANCLE = 2314;

    /**
     * PIN_SUCCESS is posted once AppContext.pinBlock is filled, whichever of the three PIN paths
     * filled it; the PIN_FAILED case treats arg1 36369 as a cancel.
     */
    private static final int PIN_SUCCESS = 200;
    private static final int PIN_FAILED = -200;

    /**
     * Opens the on-screen password dialog; it is posted instead of using reader PIN data when
     * AppContext.getLd18tag returns "0".
     */
    protected static final int INPUT_PIN = 2315;

    /**
     * magneticCard and icCard are the two card pictures animated in turn; hand appears only during
     * the PIN step and only when the getLd18tag value is not "0".
     */
    private ImageView magneticCard;
    private ImageView icCard;
    private TextView pageTitle;

    /**
     * Normally shows the masked card number at the PIN step; for types 51 and 61 setupView fills
     * it with the credit card number or the recharge amount, so chgeEnterPIN uses other rows for
     * those types.
     */
    private TextView cardNumber;

    /**
     * Set only for business type 81 from the serializable "bean" extra; PIN_SUCCESS forwards it
     * unchanged to UIPayerActivity.
     */
    private UIMoneyBean extra;

    /**
     * Created anew by each enterPIN call; its confirm and cancel buttons dismiss it after posting
     * their message.
     */
    private Dialog pwdEnterDialog;

    /**
     * Read from the "businessType" extra in setupView with 21 as default; onCreate, the reader
     * calls, the PIN dialog, cancelOperate and nextBusiness all branch on it, so it must be set
     * before any of them run.
     */
    private int currentBusinessType;
    private ImageView hand;

    /**
     * Length in ms of one animation pass, and also the delay between the alternating swipe and
     * insert messages, so each picture finishes one pass before the other starts.
     */
    private static final int DURATION = 2000;
    private static final int START_INSERT = 4321;

    /**
     * Set just before the card wait begins so timeAnalysis can log how long the chip data took to
     * arrive.
     */
    private long startTime;
    private ImageView showImg;

    /**
     * Handler codes posted by the checkCreditCard worker thread; the CHECK_SUCCESS case then
     * branches on resultCode.
     */
    private static final int CHECK_FAILED = 2;  // 失败
    private static final int CHECK_SUCCESS = 3;  // 成功
    /**
     * Written by the checkCreditCard thread from the JSON reply and read afterwards on the
     * handler's thread; code selects CHECK_SUCCESS over CHECK_FAILED and resultCode selects the
     * branch inside CHECK_SUCCESS.
     */
    private String resultCode;
    private String code;
    private String msg;
    /**
     * Set by the first checkCreditCard call so a repeated PAN callback does not start a second
     * validation request.
     */
    private boolean isSending = false;

    /** 卡的区别 */
    private String mCardType = "" ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 防止黑屏
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.ldswipcard_layout);
        // Must run before the checks below, because it is what reads currentBusinessType from the
        // intent; before it the field still holds 0.
        setupView();
        // Type 61 and the 12345 lookup flag use the alternating swipe/insert loop started through
        // START_SWIP; every other case runs the swipe picture with repeat count -1, which loops
        // until its animation is cleared.
        if (currentBusinessType == 61) {
            UIHelper.sendMsgToHandler(handler, START_SWIP);
        } else {
            if (12345 == getIntent().getFlags()) {
                UIHelper.sendMsgToHandler(handler, START_SWIP);
            } else {
                startSwip(-1);
            }
        }
        // The reader wait starts only after the views exist, because card callbacks post to
        // handler and update these views.
        startBusiness();
    }

    /**
     * Binds the views, reads currentBusinessType and fills header, amount and card labels per
     * business type. Amounts come from preformatted AppContext strings, except type 81, whose
     * amount and receiver card come from the intent bean; types without a branch keep the layout
     * defaults.
     */
    @SuppressLint("NewApi")
    private void setupView() {
        magneticCard = (ImageView) findViewById(R.id.magnetic_card_img);
        icCard = (ImageView) findViewById(R.id.ic_card_img);
        hand = (ImageView) findViewById(R.id.hand);
        pageTitle = (TextView) findViewById(R.id.main_head_title);
        pageTitle.setText(getString(R.string.plz_swipe));

        showImg = (ImageView) findViewById(R.id.pos_icon);

        // With the "0" tag the reader picture is swapped and the pointing hand is hidden for the
        // whole screen, matching changeToPWDAnim which never shows it in that case.
        if (AppContext.getLd18tag(this).trim().equals("0")) {
            showImg.setBackground(getResources().getDrawable(R.drawable.m18_face));
            hand.setVisibility(View.INVISIBLE);
        }

        TextView smallTitle = ((TextView) findViewById(R.id.small_label));
        smallTitle.setVisibility(View.VISIBLE);

        TextView amountTitle = (TextView) findViewById(R.id.amount_title);

        cardNumber = (TextView) findViewById(R.id.card_number1);

        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);

        // Without the extra the screen behaves as consumption (21).
        currentBusinessType = getIntent().getIntExtra("businessType",
                21);

        if (currentBusinessType == 31) { // 撤消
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
            amountTitle.setVisibility(View.GONE);
            findViewById(R.id.amount_value).setVisibility(View.GONE);
        } else if (currentBusinessType == 51) { // 信用卡还款
            smallTitle.setText(getString(R.string.tool_function_sub_title1));
            findViewById(R.id.tip).setVisibility(View.GONE);
            findViewById(R.id.help_layout_11).setVisibility(View.GONE);

            // With the 12345 flag the screen only looks up a card number, so the amount block is
            // hidden; otherwise the credit card number and both amounts already entered before
            // this screen are displayed.
            if (12345 == getIntent().getFlags()) { // 边刷边插查询卡号
                findViewById(R.id.amount_layout).setVisibility(View.GONE);
                pageTitle.setText(getString(R.string.tool_function_sub_title2));
            } else {
                pageTitle.setText(getString(R.string.tool_function_sub_title3));
                ((TextView) findViewById(R.id.card_title1))
                        .setText(R.string.content_sub_title1);
                cardNumber.setText(AppContext.creditCardNoForShow);

                ((TextView) findViewById(R.id.amount_title))
                        .setText(getString(R.string.ccpb_edit_text_tips_1));
                ((TextView) findViewById(R.id.amount_value))
                        .setText(AppContext.amountForShow);
                findViewById(R.id.ccpb_amount_title).setVisibility(
                        View.VISIBLE);
                TextView ccpbAmountValue = ((TextView) findViewById(R.id.ccpb_amount_value));
                ccpbAmountValue.setVisibility(View.VISIBLE);
                ccpbAmountValue.setText(AppContext.ccpbAmountForShow);
            }
        } else if (currentBusinessType == 61) { // 手机充值
            smallTitle.setText(getString(R.string.tool_cz_title));
            findViewById(R.id.tip).setVisibility(View.GONE);
            findViewById(R.id.help_layout_11).setVisibility(View.GONE);

            amountTitle.setText(getString(R.string.phoneno_title));
            ((TextView) findViewById(R.id.amount_value))
                    .setText(AppContext.phonenumber);

            ((TextView) findViewById(R.id.card_title1))
                    .setText(R.string.cz_amount_title);
            ((TextView) findViewById(R.id.card_number1))
                    .setText(AppContext.rcgAmountForShow);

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
            // The "bean" extra is required for type 81: its getAmount and getReceiverBankCard fill
            // the labels here and the same object is passed on at PIN_SUCCESS.
            extra = (UIMoneyBean) getIntent().getSerializableExtra("bean");

            ((TextView) findViewById(R.id.main_head_title)).setText("转账-请刷卡");
            amountTitle
                    .setText("转账金额:");
            ((TextView) findViewById(R.id.amount_value))
                    .setText(extra.getAmount() + "元");

            TextView card_kk_num = (TextView) findViewById(R.id.card_kk_num);
            TextView card_kk_num1 = (TextView) findViewById(R.id.card_kk_num1);
            card_kk_num.setVisibility(View.VISIBLE);
            card_kk_num1.setVisibility(View.VISIBLE);
            card_kk_num1.setText(extra.getReceiverBankCard());

        } else if (currentBusinessType == 91) {

            ((TextView) findViewById(R.id.main_head_title)).setText("乐收银-请刷卡");
            amountTitle
                    .setText("刷卡金额:");
            ((TextView) findViewById(R.id.amount_value))
                    .setText(AppContext.lsyAmountForShow + "元");

        }
    }

    /**
     * Shows the magnetic card and slides it from -0.9 to +1.0 of its own width over DURATION ms.
     * count goes to setRepeatCount, so 0 gives one pass (used by the alternating loop) and -1
     * repeats without end (used by onCreate). It also stops the chip picture and hides the hand.
     */
    private void startSwip(int count) {
        AppLogger.info("startSwip.....");
        icCard.clearAnimation();
        icCard.setVisibility(View.INVISIBLE);
        magneticCard.setVisibility(View.VISIBLE);

        final TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, -0.9f, // fromxDelta
                Animation.RELATIVE_TO_SELF, 1.0f, // toxDelta
                Animation.RELATIVE_TO_SELF, 0f, // fromyDelta
                Animation.RELATIVE_TO_SELF, 0f); // toyDelta

        translateAnimation.setDuration(DURATION);
        translateAnimation.setRepeatCount(count);
        translateAnimation.setRepeatMode(TranslateAnimation.RESTART);

        magneticCard.startAnimation(translateAnimation);
        hand.setVisibility(View.GONE);
    }

    /**
     * Chip-card counterpart of startSwip: hides the magnetic card and slides the chip card left by
     * half the display width in one pass; for a 1080 px wide display the end offset is -540 px,
     * computed with integer division before the sign is applied.
     */
    private void startINPUT() {
        AppLogger.info("startINPUT.....");
        magneticCard.clearAnimation();
        magneticCard.setVisibility(View.INVISIBLE);
        icCard.setVisibility(View.VISIBLE);

        final TranslateAnimation translateAnimation2 = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0,
                Animation.ABSOLUTE, -AppContext.getDisplayWidth() / 2, // 滑动的距离
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f);

        translateAnimation2.setDuration(DURATION); // 动画的时长
        translateAnimation2.setRepeatCount(0);
        translateAnimation2.setRepeatMode(TranslateAnimation.RESTART);// 设置动画的重复模式

        icCard.startAnimation(translateAnimation2);
    }

    /**
     * Replaces the card pictures with the PIN hint: both cards leave the layout and, unless the
     * tag is "0", the hand moves to 0.5 of its width right and 0.4 of its height down per pass,
     * repeating until STOP_ALL_ANIM clears it.
     */
    private void changeToPWDAnim() {
        magneticCard.setVisibility(View.GONE);
        icCard.setVisibility(View.GONE);
        // LD18手机动画不同
        if (AppContext.getLd18tag(this).trim().equals("0")) {
            hand.setVisibility(View.INVISIBLE);
        } else {
            hand.setVisibility(View.VISIBLE);
            // 第一个坐标系0,1 相当于自己的坐标系
            final TranslateAnimation translateAnimation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                    0.5f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.4f);
            translateAnimation.setDuration(DURATION);
            translateAnimation.setRepeatCount(-1);// 动画无限
            translateAnimation.setRepeatMode(TranslateAnimation.RESTART);

            hand.startAnimation(translateAnimation);
        }
    }

    /**
     * Runs ldRequestCard on a new thread so the reader call does not block the main thread; an
     * exception while starting the wait becomes a DEV_INTERACT_ERR toast, while errors reported
     * later by the listener go through commonErrorProcess.
     */
    private void startBusiness() {
        new Thread() {
            public void run() {
                try {
                    ldRequestCard();
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
                            getString(R.string.error_call_dev, ":E38"));
                }
            }
        }.start();
    }

    /**
     * Picks the prompt text by mode and, for the 12345 lookup and balance query (41), forces
     * AppContext.amount to twelve zeros before it is handed to the reader. On a detected card it
     * stores the card type name in mCardType and AppContext.cardType, which registCallback
     * compares with "MAGNETIC_CARD" and "IC_CARD"; a null type becomes SWIP_FAILED.
     */
    private void ldRequestCard() {
        BasicReaderListeners.WaitCardType t = BasicReaderListeners.WaitCardType.MAGNETIC_IC_CARD;
        String waitText = getString(R.string.consume);
        if (12345 == getIntent().getFlags()) {
            AppContext.amount = "000000000000";
            waitText = getString(R.string.swip_card_for_cardno);
        } else if (currentBusinessType == 51) {
            waitText = getString(R.string.tool_xykhk_title);
        } else if (currentBusinessType == 61) {
            waitText = getString(R.string.tool_sjcz_title);
        } else if (currentBusinessType == 31) {
            waitText = getString(R.string.repeal_check);
        } else if (currentBusinessType == 41) {
            AppContext.amount = "000000000000";
            waitText = getString(R.string.yecx_title);
        } else if (currentBusinessType == 91) {
            waitText = getString(R.string.lsy_title);
        }
        // 等待刷卡
        startTime = System.currentTimeMillis();
        // The reader accepts either a magnetic or a chip card. startTime marks the start of the wait
        // for timeAnalysis.
        AppContext.landiMPOS.waitingCard(t, AppContext.amount, 60,
                new BasicReaderListeners.WaitingCardListener() {
                    @Override
                    public void onWaitingCardSucc(BasicReaderListeners.CardType cardType) {
                        // With the "0" tag a dialog is opened through Tools.showDialog; enterPIN
                        // and the revocation mismatch path close it again with Tools.closeDialog.
                        if (AppContext.getLd18tag(LDSwipAndPIN.this).trim()
                                .equals("0")) {
                            Tools.showDialog(LDSwipAndPIN.this);
                        }
                        if (cardType != null && cardType.name() != null) {
                            mCardType = cardType.name();
                            AppContext.cardType = cardType.name();
                            AppLogger.info("onWaitingCardSucc,cardType:"
                                            + cardType.name());
                            getPanAndTrack2();
                        } else {
                            UIHelper.sendMsgToHandler(handler, SWIP_FAILED,
                                    getString(R.string.error_call_dev, ":E40"));
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        AppLogger.info("waitingCard,err:" + errorCode + ","
                                + message);
                        // Every reader listener routes errors through commonErrorProcess so the
                        // same codes are ignored, treated as timeout or shown as failure at each
                        // step; the code is appended to the message for display.
                        commonErrorProcess(
                                errorCode,
                                getString(R.string.error_call_dev, ":E39#")
                                        + errorCode);
                    }

                    @Override
                    public void onProgressMsg(String arg0) {
                    }
                });
    }

    /**
     * First step after the PIN block exists: reads user data slot 0 from the reader on a new
     * thread and splits it into AppContext.batchNo (characters 0 to 5) and
     * AppContext.systemTrackingNumber (6 to 11), so the string must hold at least 12 characters.
     * For example "000001000123" gives batch "000001" and serial "000123". Success chains to
     * updateSysNoToPOS.
     */
    private void readBatchNoSysNo() {
        new Thread() {
            @Override
            public void run() {
                try {
                    AppContext.landiMPOS.getUserData(0,
                            new BasicReaderListeners.GetUserDataListener() {

                                @Override
                                public void onGetUserDataSucc(
                                        String BatchNo_SystemNo_String) {
                                    // 批次号
                                    AppContext.batchNo = BatchNo_SystemNo_String
                                            .substring(0, 6);

                                    // 流水号
                                    AppContext.systemTrackingNumber = BatchNo_SystemNo_String
                                            .substring(6, 12);

                                    updateSysNoToPOS();
                                }

                                @Override
                                public void onError(int errCode, String errDesc) {

                                    UIHelper.sendMsgToHandler(
                                            handler,
                                            DEV_INTERACT_ERR,
                                            getString(R.string.error_call_dev,
                                                    ":E46#") + errCode);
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
     * Parses the serial as an int, adds one, formats it with Tools.formatSystemTrackingNo and
     * writes it to reader slot 1; with "000123" the formatted value of 124 is both stored in
     * AppContext and written back. nextBusiness runs only after the write succeeds, and a
     * non-numeric serial throws and is reported as E65.
     */
    private void updateSysNoToPOS() {
        new Thread() {
            @Override
            public void run() {
                try {

                    // 流水号增加1个单位
                    AppContext.systemTrackingNumber = Tools.formatSystemTrackingNo(Integer
                            .parseInt(AppContext.systemTrackingNumber) + 1);

                    AppContext.landiMPOS.setUserData(1,
                            AppContext.systemTrackingNumber,
                            new BasicReaderListeners.SetUserDataListener() {

                                @Override
                                public void onSetUserDataSucc() {
                                    AppLogger.info("流水号自增1个单位");
                                    nextBusiness();
                                }

                                @Override
                                public void onError(int errCode, String errDesc) {
                                    AppLogger.info("流水号自增1个单位,失败errCode:" + errCode
                                            + ",errDesc:" + errDesc);
                                    UIHelper.sendMsgToHandler(
                                            handler,
                                            DEV_INTERACT_ERR,
                                            getString(R.string.error_call_dev,
                                                    ":E49#") + errCode);
                                }
                            }, 6000);
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
                            getString(R.string.error_call_dev, ":E65"));
                }
            }
        }.start();
    }

    /**
     * Opens the trading activity for currentBusinessType, which works from the card, PIN, batch
     * and serial data left in AppContext; type 81 never arrives here because PIN_SUCCESS sends it
     * to UIPayerActivity. Whatever the type, animations are stopped and this screen finishes
     * afterwards.
     */
    private void nextBusiness() {
        if (currentBusinessType == 21) {
            startActivity(new Intent(LDSwipAndPIN.this,
                    LDTrading.class));
        } else if (currentBusinessType == 92) {
            Intent trade = new Intent(LDSwipAndPIN.this,
                    LDTrading.class);
            // The card type name from the wait callback lets the next screen tell a chip card from
            // a swiped one for type 92.
            trade.putExtra("ICFlag", mCardType) ;
            trade.putExtra("currentBusinessType", 92);
            startActivity(trade);
        } else if (currentBusinessType == 31) {
            startActivity(new Intent(LDSwipAndPIN.this,
                    LDUndoTrading.class));
        } else if (currentBusinessType == 41) {
            startActivity(new Intent(LDSwipAndPIN.this,
                    LDBalanceQuery.class));
        } else if (currentBusinessType == 51) {
            startActivity(new Intent(LDSwipAndPIN.this,
                    LDCCPBTrading.class));
        } else if (currentBusinessType == 61) {
            startActivity(new Intent(LDSwipAndPIN.this,
                    LDMRTrading.class));
        } else if (currentBusinessType == 71) {
            startActivity(new Intent(LDSwipAndPIN.this,
                    LDKcTrading.class));
        } else if (currentBusinessType == 91) {
            Intent intent = new Intent(LDSwipAndPIN.this,
                    LsyLDTrading.class);
            startActivity(intent);
        }
        UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
        finish();
    }

    /**
     * Chooses what to read once a card is detected. With the 12345 flag only the plain PAN is
     * needed, so it is stored with a masked display copy and the screen finishes. Type 92 first
     * validates the PAN with the server through checkCreditCard and resumes with registCallback
     * only on result "00". Every other mode goes straight to registCallback.
     */
    private void getPanAndTrack2() {
        // 边刷边插查询卡号
        if (12345 == getIntent().getFlags()) {
            AppContext.landiMPOS.getPANPlain(new BasicReaderListeners.GetPANListener() {

                @Override
                public void onGetPANSucc(String pan) {
                    AppLogger.info("flags=12345 get pan");
                    // The lookup result is left in creditCardNoField48 and creditCardNoForShow,
                    // which the credit card repayment screens in setupView and enterPIN display.
                    AppContext.creditCardNoField48 = pan;
                    AppContext.creditCardNoForShow = Tools
                            .hideCardNo(AppContext.creditCardNoField48);
                    UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
                    finish();
                }

                @Override
                public void onError(int errorCode, String message) {
                    AppLogger.error("getPANPlain:" + errorCode + ",errMsg:" + message);
                    commonErrorProcess(
                            errorCode,
                            getString(R.string.error_call_dev, ":E421#")
                                    + errorCode);
                }
            });
        } else if (currentBusinessType == 92) {
            AppContext.landiMPOS.getPANPlain(new BasicReaderListeners.GetPANListener() {

                @Override
                public void onGetPANSucc(String pan) {
                    AppLogger.info("flags=12345 get pan");
                    checkCreditCard(pan);
                }

                @Override
                public void onError(int errorCode, String message) {
                    AppLogger.error("getPANPlain:" + errorCode + ",errMsg:" + message);
                    commonErrorProcess(errorCode,
                            getString(R.string.error_call_dev, ":E421#") + errorCode);
                }
            });
        } else {
            registCallback();
        }
    }

    /**
     * Reads card data according to AppContext.cardType: plain track data for a magnetic card or
     * the PBOC/EMV chip flow for an IC card; any other type name starts no read and the screen
     * stays on the card prompt.
     */
    private void registCallback() {
        if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
            AppContext.landiMPOS.getTrackDataPlain(new BasicReaderListeners.GetTrackDataPlainListener() {

                @Override
                public void onGetTrackDataPlainSucc(String track1, String track2, String track3) {
                    AppLogger.info("track2 received");
                    // The PAN is the part of track 2 before "="; for "1234567890123456=2512101" it
                    // becomes "1234567890123456", so a track 2 without "=" would fail here.
                    AppContext.track2Data = track2;
                    AppContext.debitCardNoField2 = track2.substring(0,
                            track2.indexOf("="));
                    boolean needNext = true;
                    // For revocation (31) the card must match the order being revoked: the last
                    // four digits of the new PAN are compared with the last four characters of
                    // debitCardNoForShow kept from that order, e.g. both ending in "1234". A
                    // mismatch cancels the trade and needNext blocks the PIN step.
                    if (currentBusinessType == 31) {
                        int len = AppContext.debitCardNoField2
                                .length();
                        String cardNo = AppContext.debitCardNoField2
                                .substring(len - 4, len);
                        int len2 = AppContext.debitCardNoForShow
                                .length();
                        String cardNo2 = AppContext.debitCardNoForShow
                                .substring(len2 - 4, len2);
                        if (!cardNo.equals(cardNo2)) {
                            needNext = false;
                            Tools.showToast(
                                    LDSwipAndPIN.this,
                                    getString(R.string.plz_swipe_err));
                            Tools.closeDialog();
                            cancelOperate();
                        } else {
                            AppContext.debitCardNoForShow = Tools
                                    .hideCardNo(AppContext.debitCardNoField2);
                        }
                    } else {
                        AppContext.debitCardNoForShow = Tools
                                .hideCardNo(AppContext.debitCardNoField2);
                    }
                    // On success the screen switches to the PIN layout; with the "0" tag the
                    // on-screen dialog takes the PIN, otherwise the reader keypad does through
                    // enterPINforMagneticCard.
                    if (needNext) {
                        UIHelper.sendMsgToHandler(handler,
                                SWIP_SUCCESS);
                        // 判断当前 m18 是否是无按键
                        if (AppContext.getLd18tag(LDSwipAndPIN.this).trim().equals("0")) {
                            UIHelper.sendMsgToHandler(handler, INPUT_PIN);
                        } else {
                            enterPINforMagneticCard();
                        }
                    }

                }

                @Override
                public void onError(int errorCode, String message) {
                    commonErrorProcess(
                            errorCode,
                            getString(R.string.error_call_dev, ":E41#")
                                    + errorCode);
                }
            });
        } else if ("IC_CARD".equals(AppContext.cardType)) { // IC
            // Chip parameters: authorised amount from AppContext.amount (zeros for lookup and
            // balance query), no card interface forbidden, online processing forced and an
            // other-amount of zero.
            final StartPBOCParam startPBOCParam = new StartPBOCParam();
            startPBOCParam.setAuthorizedAmount(AppContext.amount);
            startPBOCParam.setForbidContactCard(false);
            startPBOCParam.setForbidContactlessCard(false);
            startPBOCParam.setForbidMagicCard(false);
            startPBOCParam.setForceOnline(true);
            startPBOCParam.setOtherAmount("000000000000");

            // The current time formatted yyMMddHHmmss is split into the six-character date
            // (yyMMdd) and six-character time (HHmmss) the chip flow takes separately.
            SimpleDateFormat df = new SimpleDateFormat("yyMMddHHmmss");// 设置日期格式
            String tradeTime = df.format(new Date());
            startPBOCParam.setDate(tradeTime.substring(0, 6));
            startPBOCParam.setTime(tradeTime.substring(6, 12));

            // The transaction type byte is chosen by business type: 31 and 41 have their own
            // values and all other types use 0.
            if (currentBusinessType == 31) { // 撤消
                startPBOCParam
                        .setTransactionType((byte) 32);
            } else if (currentBusinessType == 41) {
                startPBOCParam
                        .setTransactionType((byte) 48);

            } else {
                startPBOCParam
                        .setTransactionType((byte) 0);
            }

            // The chip flow reports through two listeners: this one yields track 2, expiry and PAN
            // sequence number and posts SWIP_SUCCESS, while pbocListener yields the chip data for
            // field 55 and, unless the tag is "0", the PIN data.
            BasicReaderListeners.EMVProcessListener emvListener = new BasicReaderListeners.EMVProcessListener() {

                @Override
                public void onError(int errorCode, String errormsg) {
                    commonErrorProcess(
                            errorCode,
                            getString(R.string.error_call_dev, ":E42#")
                                    + errorCode);
                }

                @Override
                public void onEMVProcessSucc(MPosEMVProcessResult mposResult) {
                    AppLogger.info("emv,track2 received");
                    // Chip track 2 uses "D" as the separator; turning it into "=" lets the PAN be
                    // cut the same way as in the magnetic path. Validity is the four characters
                    // after the separator, so "1234567890123456D2512101" gives PAN
                    // "1234567890123456" and validity "2512".
                    String track2 = mposResult.getTrack2()
                            .replace("D", "=");
                    AppContext.track2Data = track2;

                    int validityIndex = track2.indexOf("=");
                    AppContext.validity = track2.substring(
                            validityIndex + 1, validityIndex + 5);
                    AppLogger.info("validity received");

                    AppContext.panSerial = mposResult.getPanSerial();
                    AppLogger.info("panSerial联迪的卡序列号 received");

                    AppContext.debitCardNoField2 = track2.substring(0,
                            track2.indexOf("="));
                    boolean needNext = true;
                    // Same last-four-digit revocation check as in the magnetic path, with the same
                    // cancel on mismatch.
                    if (currentBusinessType == 31) {
                        int len = AppContext.debitCardNoField2
                                .length();
                        String cardNo = AppContext.debitCardNoField2
                                .substring(len - 4, len);
                        int len2 = AppContext.debitCardNoForShow
                                .length();
                        String cardNo2 = AppContext.debitCardNoForShow
                                .substring(len2 - 4, len2);
                        if (!cardNo.equals(cardNo2)) {
                            needNext = false;
                            Tools.showToast(
                                    LDSwipAndPIN.this,
                                    getString(R.string.plz_swipe_err));
                            Tools.closeDialog();
                            cancelOperate();
                        } else {
                            AppContext.debitCardNoForShow = Tools
                                    .hideCardNo(AppContext.debitCardNoField2);
                        }
                    } else {
                        AppContext.debitCardNoForShow = Tools
                                .hideCardNo(AppContext.debitCardNoField2);
                    }

                    // Logs the milliseconds since the card wait began, counted from startTime.
                    timeAnalysis("onWaitingCardSucc --> succ", startTime);

                    if (needNext) {
                        UIHelper.sendMsgToHandler(handler, SWIP_SUCCESS);
                    }
                }
            };

            // Started together with emvListener by the single startPBOC call; this listener's
            // success is what moves the chip path on to the PIN or serial-number step.
            PBOCStartListener pbocListener = new PBOCStartListener() {

                @Override
                public void onPBOCStartSuccess(StartPBOCResult result) {
                    // The chip data is stored as text in AppContext.field55. With the "0" tag the
                    // PIN is collected by the on-screen dialog instead; otherwise the returned PIN
                    // data is stored as the PIN block and PIN_SUCCESS continues to the
                    // serial-number step.
                    AppContext.field55 = ISO8583Utile.bytesToHexString(result.getICCardData());
                    AppLogger.info("55域联迪 received");

                    // 判断当前 m18 是否是无按键
                    if (AppContext.getLd18tag(LDSwipAndPIN.this).trim().equals("0")) {
                        UIHelper.sendMsgToHandler(handler, INPUT_PIN);
                    } else {
                        AppContext.pinBlock = ISO8583Utile.bytesToHexString(result.getPwdData());
                        AppLogger.info("联迪pin received");
                        UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
                    }

                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    commonErrorProcess(
                            errorCode,
                            getString(R.string.error_call_dev, ":E43#")
                                    + errorCode);
                }
            };

            AppContext.landiMPOS.startPBOC(startPBOCParam, emvListener, pbocListener);
        }
    }

    /**
     * Runs on SWIP_SUCCESS: stops the alternating card pictures (STOP_SWIP_INSERT_ANIM also starts
     * the hand hint), changes the title to the PIN prompt and shows the masked card number, using
     * separate rows for 51 and 61 because setupView already filled cardNumber for them.
     */
    private void chgeEnterPIN() {
        UIHelper.sendMsgToHandler(handler, STOP_SWIP_INSERT_ANIM);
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
     * Builds the on-screen PIN dialog used with the "0" tag. It closes the Tools dialog, stops all
     * animations and fills amount, card and title per business type; because it is neither
     * cancelable nor closed by outside touches, it ends only through its confirm or cancel button.
     */
    private void enterPIN() {
        Tools.closeDialog();

        UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.input_pwd_layout,
                null);

        TextView amountTitle = (TextView) dialogView
                .findViewById(R.id.amount_title32);
        TextView amountView = (TextView) dialogView
                .findViewById(R.id.amount_value32);
        amountView.setText(AppContext.amountForShow);
        TextView cardView = (TextView) dialogView
                .findViewById(R.id.card_number132);
        TextView cardTitleView = (TextView) dialogView
                .findViewById(R.id.card_title132);

        cardView.setText(Tools.hideCardNo(AppContext.debitCardNoField2));
        final EditText pwd = (EditText) dialogView
                .findViewById(R.id.input_pwd_32);

        // For credit card repayment the main row shows the credit card being repaid and the extra
        // row shows the paying card; for a swiped card that row is rebuilt from the full field 2
        // number and masked again.
        if (currentBusinessType == 51) {
            cardTitleView.setText(R.string.ccpb_card_title);
            cardView.setText(AppContext.creditCardNoForShow);

            TextView creditCardTitle = (TextView) dialogView
                    .findViewById(R.id.card_title32);
            creditCardTitle.setVisibility(View.VISIBLE);
            creditCardTitle.setText(R.string.card_no_title);

            TextView creditNumber = (TextView) dialogView
                    .findViewById(R.id.card_number32);
            creditNumber.setVisibility(View.VISIBLE);
            creditNumber.setText(AppContext.debitCardNoForShow);
            // 判断是否是刷卡
            if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
                creditNumber.setText(Tools.hideCardNo(AppContext.debitCardNoField2));
            }

        } else if (currentBusinessType == 61) {
            TextView creditCardTitle = (TextView) dialogView
                    .findViewById(R.id.ext_data_title32);
            creditCardTitle.setVisibility(View.GONE);
            creditCardTitle.setText(R.string.sjcz_bankcardno_title);

            TextView creditNumber = (TextView) dialogView
                    .findViewById(R.id.ext_data32);
            creditNumber.setVisibility(View.GONE);
            creditNumber.setText(AppContext.debitCardNoForShow);
        }

        String showText = getString(R.string.consume);
        // Balance query hides the amount rows and also overwrites the shared
        // AppContext.amountForShow with "0.00".
        if (currentBusinessType == 41) {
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
        } else if (currentBusinessType == 91) {
            showText = getString(R.string.tool_lsy_title);
            amountView.setText(AppContext.lsyAmountForShow);
        }
        TextView alertTitle = ((TextView) dialogView
                .findViewById(R.id.main_head_title));
        alertTitle.setText(showText);

        ImageView icon = (ImageView) dialogView
                .findViewById(R.id.main_head_back);
        icon.setVisibility(View.VISIBLE);
        icon.setImageResource(R.drawable.app_icon_small);

        TextView cancelTrade = (TextView) dialogView
                .findViewById(R.id.main_head_right_text);
        cancelTrade.setVisibility(View.VISIBLE);
        cancelTrade.setText(getString(R.string.btn_cancel));
        // The cancel link posts DEV_INTERACT_CANCLE, whose case finishes the screen, closing the
        // reader first for type 91.
        cancelTrade.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                UIHelper.sendMsgToHandler(handler, DEV_INTERACT_CANCLE,
                        555);
                pwdEnterDialog.dismiss();
            }
        });
        Button pwdEnsure = (Button) dialogView
                .findViewById(R.id.pwd_ok_btn_14);
        // Confirm posts the raw typed text; the CREATE_PINBLOK case decides between an empty PIN
        // and reader encryption.
        pwdEnsure.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                UIHelper.sendMsgToHandler(handler, CREATE_PINBLOK,
                        pwd.getText().toString());

                if (pwdEnterDialog.isShowing()) {
                    pwdEnterDialog.dismiss();
                }
            }
        });

        pwdEnterDialog = new Dialog(this, R.style.MyDialogs);
        pwdEnterDialog.setContentView(dialogView);
        pwdEnterDialog.setCancelable(false);
        pwdEnterDialog.setCanceledOnTouchOutside(false);
        pwdEnterDialog.show();
    }

    /**
     * Asks the reader to encrypt the typed password. With the "0" tag the card number and key
     * index 0 are supplied and the returned string is stored as the PIN block unchanged; otherwise
     * the string's bytes go through ISO8583Utile.bytesToHexString. Success posts PIN_SUCCESS and
     * errors go through commonErrorProcess.
     */
    private void getPinblock(String password) {
        EncryptPinData encryptPinData = new EncryptPinData();
        encryptPinData.setPinData(password);

        if (AppContext.getLd18tag(this).trim().equals("0")) {
            encryptPinData.setCardNO(AppContext.debitCardNoField2);
            encryptPinData.setPinKeyIndex((byte) 0);
        }

        AppContext.landiMPOS.encryptPin(encryptPinData, new BasicReaderListeners.EncryptPinDataListener() {

            // 联迪加密成功
            @Override
            public void onEncryptPinSucc(String pinblockString) {

                if (AppContext.getLd18tag(LDSwipAndPIN.this).trim().equals("0")) {
                    AppContext.pinBlock = pinblockString;
                } else {
                    AppContext.pinBlock = ISO8583Utile.bytesToHexString(pinblockString.getBytes());
                }
                AppLogger.info("AppContext.pinBlock 1 ready");
                UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
            }

            // 联迪加密失败
            @Override
            public void onError(int errorCode, String errorMsg) {
                AppLogger.info("input pin err:" + errorCode);
                commonErrorProcess(
                        errorCode,
                        getString(R.string.error_call_dev, ":E44#")
                                + errorCode);
            }
        });
    }

    /**
     * Lets the reader prompt for the PIN itself after a swipe, giving it the card number, the
     * amount and a timeout value of 96; the returned bytes are converted with
     * ISO8583Utile.bytesToHexString into AppContext.pinBlock before PIN_SUCCESS.
     */
    private void enterPINforMagneticCard() {
        InputPinParameter p = new InputPinParameter();
        p.setCardNO(AppContext.debitCardNoField2);
        p.setTimeout(96L);
        p.setAmount(AppContext.amount);
        AppContext.landiMPOS.inputPin(p, new BasicReaderListeners.InputPinListener() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                AppLogger.info("input pin err:" + errorCode);
                commonErrorProcess(
                        errorCode,
                        getString(R.string.error_call_dev, ":E44#")
                                + errorCode);
            }

            @Override
            public void onInputPinSucc(byte[] bytes) {
                AppContext.pinBlock = ISO8583Utile.bytesToHexString(bytes);
                AppLogger.info("AppContext.pinBlock 1 ready");
                UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
            }
        });
    }

    /**
     * Created as a field while the activity is constructed on the main thread, so its cases run on
     * the main looper and may touch views; onDestroy sets the field to null, which is why the
     * rescheduling cases test it before use.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // START_INSERT and START_SWIP each remove the other's pending message before
                // queueing it again, so only one pending animation message exists at a time even
                // if both are posted.
                case START_INSERT:
                    startINPUT();// 开始插卡动画
                    if (handler != null) {
                        handler.removeMessages(START_SWIP);
                        handler.sendEmptyMessageDelayed(START_SWIP, DURATION);
                    }
                    break;
                case START_SWIP:
                    startSwip(0);// 开始刷卡动画
                    if (handler != null) {
                        handler.removeMessages(START_INSERT);
                        handler.sendEmptyMessageDelayed(START_INSERT, DURATION);
                    }
                    break;
                // Removes both pending animation messages so the loop cannot bring the card
                // pictures back after the PIN hint has appeared.
                case STOP_SWIP_INSERT_ANIM: // 停止刷卡插卡动画
                    if (handler != null) {
                        handler.removeMessages(START_SWIP);
                        handler.removeMessages(START_INSERT);
                    }
                    icCard.clearAnimation();
                    magneticCard.clearAnimation();
                    changeToPWDAnim();// 开始输入密码动画无限循环
                    break;
                case STOP_ALL_ANIM: // 停止刷卡插卡输入密码动画
                    if (handler != null) {
                        handler.removeMessages(START_SWIP);
                        handler.removeMessages(START_INSERT);
                    }
                    icCard.clearAnimation();
                    magneticCard.clearAnimation();
                    hand.clearAnimation();
                    break;
                case SWIP_SUCCESS: // 成功获取到交易数据
                    chgeEnterPIN();
                    break;
                case SWIP_FAILED:
                    // arg1 holds the reader error code passed by commonErrorProcess and obj its
                    // message; a null obj leads to an empty toast.
                    String errMsg = "";
                    if (msg.obj == null) {
                        errMsg = "";
                    } else {
                        errMsg = (String) msg.obj;
                    }
                    // 这些错误码视为用户取消
                    if (msg.arg1 == 36369 || msg.arg1 == 36370
                            || msg.arg1 == 21 || msg.arg1 == 36352) {
                        cancelOperate();
                    } else {
                        Tools.showToast(LDSwipAndPIN.this, errMsg);
                    }
                    break;
                case INPUT_PIN: // 无按键的手机 输入密码
                    enterPIN();
                    break;
                case DEV_INTERACT_ERR: // 刷卡插卡等设备交互时异常
                    // 555 is what commonErrorProcess sends for codes 3 and 36368, so the trade is
                    // cancelled and a timeout message shown; other DEV_INTERACT_ERR posts carry
                    // only text and leave the screen open after the toast.
                    if (msg.arg1 == 555) {
                        cancelOperate();
                        Tools.showToast(
                                LDSwipAndPIN.this,
                                getString(
                                        R.string.error_operator_timeout,
                                        getString(R.string.error_cancel_trade_tips)));
                    } else {
                        String err = "";
                        if (msg.obj == null) {
                            err = "";
                        } else {
                            err = (String) msg.obj;
                        }
                        Tools.showToast(LDSwipAndPIN.this, err);
                    }
                    break;
                case CREATE_PINBLOK: // 无按键手机输入密码完毕 调去联迪接口加密
                    // An empty entry stores sixteen F characters as the PIN block and skips
                    // encryption, going straight to the serial-number step that PIN_SUCCESS would
                    // otherwise start.
                    String truePwd = (String) msg.obj;
                    // 没密码直接去下一步
                    if (TextUtils.isEmpty(truePwd)) {
                        AppContext.pinBlock = "FFFFFFFFFFFFFFFF";
                        readBatchNoSysNo(); // 自增流水号
                    } else {
                        getPinblock(truePwd);
                    }
                    break;
                case DEV_INTERACT_CANCLE: // 用户取消输入密码
                    // Type 91 closes the reader before finishing; other types just finish, without
                    // the reset and return screen that cancelOperate performs.
                    if (currentBusinessType == 91) {
                        closeDevice();
                        finish();
                    } else {
                        finish();
                    }
                    break;
                case PIN_SUCCESS:

                    // Type 81 leaves here: it sets kkpinbloctype to "1", hands the bean to
                    // UIPayerActivity and resets the reader, skipping the batch and serial update
                    // and nextBusiness; every other type continues to readBatchNoSysNo.
                    if (currentBusinessType == 81) {
                        AppContext.kkpinbloctype = "1";
                        Intent intent = new Intent(LDSwipAndPIN.this, UIPayerActivity.class);
                        intent.putExtra("bean", extra);
                        startActivity(intent);
                        Tools.resetDevice(DevizeType.M35);
                        finish();
                    } else {
                        AppLogger.info("AppContext.pinBlock 2 ready");
                        readBatchNoSysNo(); // 自增流水号
                    }
                    break;
                case PIN_FAILED:
                    String errstr3 = "";
                    if (msg.obj == null) {
                        errstr3 = "";
                    } else {
                        errstr3 = (String) msg.obj;
                    }
                    // Only 36369 counts as a cancel in this case; any other code is shown together
                    // with the message text.
                    if (msg.arg1 == 36369) {
                        cancelOperate();
                    } else {
                        Tools.showToast(LDSwipAndPIN.this,
                                "input pin error:" + msg.arg1 + errstr3);
                    }
                    break;
                // Posted when the validation reply code is not "00" or the request throws; the
                // screen closes with a fixed toast and no reader reset.
                case CHECK_FAILED:
                    Tools.showToast(LDSwipAndPIN.this, "校验信用卡失败");
                    finish();
                    break;

                case CHECK_SUCCESS:
                    // resultCode decides: "00" resumes the normal card read through
                    // registCallback, while "01" and "02" reset the reader, stop animations and
                    // close with their own message; other values take no action here.
                    if ("00".equals(resultCode)) {
                        registCallback();
                    } else if ("01".equals(resultCode)) {
                        Tools.resetDevice(DevizeType.M35);
                        UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);  // 停止动画
                        Tools.showToast(LDSwipAndPIN.this, getString(R.string.t0_credit_not_support));
                        finish();
                    } else if ("02".equals(resultCode)) {
                        Tools.resetDevice(DevizeType.M35);
                        UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM); // 停止动画
                        Tools.showToast(LDSwipAndPIN.this, getString(R.string.t0_credit_not_credit));
                        finish();
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Shared exit for user cancels and reader cancel codes: shows the cancel toast, resets the
     * reader and logs the result, then, except in the 12345 lookup, reopens the screen that
     * started the trade or closes the reader, depending on business type. Animations stop and the
     * activity finishes every time.
     */
    private void cancelOperate() {
        Tools.showToast(LDSwipAndPIN.this, getString(R.string.user_cancle));

        boolean reseted = Tools.resetDevice(DevizeType.M35);
        AppLogger.info("LDSwipAndPIN device reset:" + reseted);
        if (12345 != getIntent().getFlags()) {
            if (currentBusinessType == 31) {
                startActivity(new Intent(LDSwipAndPIN.this, OrderScreen.class));
            } else if (currentBusinessType == 21) {
                // For consumption the return screen depends on the VIP flag: "S" or "Y" opens the
                // VIP consume screen with its content extra, any other value the plain one.
                if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
                    Intent vip = new Intent(LDSwipAndPIN.this,
                            ConsumeScreenVip.class);
                    vip.putExtra("content", AppContext.getVipContent());
                    startActivity(vip);
                } else {
                    startActivity(new Intent(LDSwipAndPIN.this,
                            ConsumeScreen.class));
                }
            } else if (currentBusinessType == 92) {
                startActivity(new Intent(LDSwipAndPIN.this,
                        UIRzSwipCardOne.class));
            } else if (currentBusinessType == 41) {
                // 余额查询无需额外处理
            } else if (currentBusinessType == 51) {
                closeDevice();
            } else if (currentBusinessType == 61) {
                closeDevice();
            } else if (currentBusinessType == 91) {
                closeDevice();
            }
        }
        UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
        finish();
    }

    /**
     * Only the header back button uses this listener; it cancels exactly like the hardware back
     * key.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                cancelOperate();
                break;
        }
    }

    /**
     * 屏蔽音量键，回退键取消交易
     */
    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode || KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
            return true;
        }
        // 如果是按回退键
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            cancelOperate();
        } else {
            return super.onKeyDown(keyCode, event);
        }

        // Returning true stops the default back handling, because cancelOperate has already reset
        // the reader and finished the activity.
        return true;

    }

    /**
     * Messages still queued after this run against a null field, so the animation cases skip their
     * rescheduling.
     */
    @Override
    protected void onDestroy() {
        handler = null;
        super.onDestroy();
    }

    /**
     * Sorts reader error codes for every listener: 12 and 18 produce nothing, 3 and 36368 post
     * DEV_INTERACT_ERR with arg1 555 (cancel with timeout text), and every other code posts
     * SWIP_FAILED with the code in arg1 and message in obj, where 36369, 36370, 21 and 36352 still
     * end as a cancel.
     */
    private void commonErrorProcess(int errorCode, String errorMsg) {
        if (errorCode == 12 || errorCode == 18) {
            // 这些错误码不做处理
        } else if (errorCode == 3 || errorCode == 36368) {
            UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, 555);
        } else {
            UIHelper.sendMsgToHandler(handler, SWIP_FAILED, errorCode, errorMsg);
        }
    }

    /**
     * Closes the reader on a new thread; the success callback does nothing, so callers continue,
     * usually finishing, without waiting for the close.
     */
    private void closeDevice() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                AppContext.landiMPOS.closeDevice(new BasicReaderListeners.CloseDeviceListener() {
                    @Override
                    public void closeSucc() {

                    }
                });
            }
        }).start();
    }

    /**
     * Called only for type 92: posts the plain card number to the card-validation service on a
     * worker thread and stores code and resultCode in fields for the CHECK_SUCCESS case. Reply
     * code "00" hands the decision to resultCode; any other code or any exception becomes
     * CHECK_FAILED.
     */
    private void checkCreditCard(final String cardNum) {
        if (!isSending) {
            isSending = true;
            new Thread() {
                @Override
                public void run() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("cardNo", cardNum);
                    AppLogger.info("cardNo------------------->checking");
                    try {
                        String url = "https://service.example/customerapp//validCreditAndBank";
                        String reason = Caller.doPost1(params, "", "Android", url);
                        // A reply that is not valid JSON throws here and ends as CHECK_FAILED, the
                        // same as a network failure.
                        JSONObject r = new JSONObject(reason);
                        code = r.optString("code");
                        resultCode = r.optString("resultCode");
                        msg = r.optString("msg");
                        if ("00".equals(code)) {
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

    /**
     * Logs the milliseconds between startTime and now under a fixed prefix; a wait that began 1500
     * ms ago logs 1500.
     */
    private void timeAnalysis(String tag, long startTime) {
        long elapsed = System.currentTimeMillis() - startTime;
        AppLogger.info("ICSwipAndPIN ============ " + tag + "-------------"
                + elapsed);
    }
}
