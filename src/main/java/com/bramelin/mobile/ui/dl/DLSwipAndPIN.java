/*
 * Drives one card transaction on an external card reader, from waiting for a card through PIN
 * entry to starting the next screen. A swiped card goes through getPan, handle_m and
 * registCallback. An inserted chip card goes from registCallback through startPBOC, whose
 * callbacks fill track 2, the field 55 data and the card number. Both paths may run
 * checkCreditCard, then open the PIN dialog; getPinblock encrypts the PIN on the device. After
 * that, readBatchNoSysNo and updateSysNoToPOS bump the trace number before nextBusiness. Device
 * callbacks feed results into the Handler as message codes, and every step shares its data through
 * static AppContext fields.
 */
package com.bramelin.mobile.ui.dl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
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
import com.bramelin.mobile.A;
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 刷卡界面
 */
public class DLSwipAndPIN extends Activity implements OnClickListener {
    /**
     * 页面标题
     */
    private TextView pageTitle;

    /**
     * 当前业务类型
     */
    private int currentBusinessType;

    /**
     * 磁条卡图标
     */
    private ImageView magneticCard;
    /**
     * 芯片卡图标
     */
    private ImageView icCard;

    /**
     * 卡号显示
     */
    private TextView cardNumber;

    /**
     * 转账时传递过来的值
     */
    private UIMoneyBean extra;

    /**
     * Message codes for the Handler below; callbacks from the device library post these instead of
     * touching views directly, and negative values mark the failure branches.
     */
    private static final int SWIP_FAILED = -100;
    private static final int SWIP_SUCCESS = 100;
    private static final int PIN_FAILED = -200;
    private static final int PIN_SUCCESS = 200;
    private ImageView hand;

    protected static final int HANDLE_MAGNETIC_CARD = 157;
    private static final int CREATE_PINBLOK = 234;
    private static final int DEV_INTERACT_ERR = 2312;
    private static final int START_SWIP = 1234;
    private static final int START_INSERT = 4321;
    private static final int STOP_SWIP_INSERT_ANIM = 54;
    private static final int STOP_ALL_ANIM = 342;
    protected static final int HANDLE_MAGNETIC_GETTRACKDATAPLAIN = 158;
    private static final int DEV_INTERACT_CANCLE = 235; // 用户点击取消交易
    protected static final int INPUT_PIN = 156;
    private static final int CHECK_FAILED = 2;
    private static final int CHECK_SUCCESS = 3;

    /**
     * Runs on the thread that built the activity, so every branch may update views. Device and
     * network callbacks reach the UI only through messages posted here.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Sent by getPan once the masked PAN is stored, so the plain track data is read
                // only after the card number is known.
                case HANDLE_MAGNETIC_CARD:
                    handle_m();
                    break;
                case HANDLE_MAGNETIC_GETTRACKDATAPLAIN:
                    ldRequestCard();
                    break;
                // obj carries the text to show; a null obj becomes an empty string so the toast
                // call never gets null.
                case SWIP_FAILED:

                    String errMsg = "";
                    if (msg.obj == null) {
                        errMsg = "";
                    } else {
                        errMsg = (String) msg.obj;
                    }

                    // For these error codes the transaction is dropped and the previous screen is
                    // reopened without showing the error text.
                    if (msg.arg1 == 36369
                            || msg.arg1 == 36370
                            || msg.arg1 == 21
                            || msg.arg1 == 36352) {

                        cancelOperate();
                        return;

                    }

                    Tools.showToast(DLSwipAndPIN.this, errMsg);
                    break;
                case SWIP_SUCCESS:
                    chgeEnterPIN();
                    break;
                // PIN encryption failed. Apart from code 36369, which cancels like a back press,
                // the error is shown and the PIN dialog is rebuilt so the user can try again.
                case PIN_FAILED:

                    String errMsg2 = "";
                    if (msg.obj == null) {
                        errMsg2 = "";
                    } else {
                        errMsg2 = (String) msg.obj;
                    }

                    if (msg.arg1 == 36369) {
                        cancelOperate();
                        return;

                    }
                    String errCode2 = "input pin error:" + msg.arg1 + errMsg2;
                    Tools.showToast(DLSwipAndPIN.this, errCode2);
                    Tools.closeDialog();
                    enterPIN();
                    break;
                // For type 81 the PIN block is handed straight to UIPayerActivity with the bean,
                // and the batch and trace numbers are never read. Every other type goes on to
                // readBatchNoSysNo, which ends in nextBusiness.
                case PIN_SUCCESS:
                    if (currentBusinessType == 81) {
                        AppContext.kkpinbloctype = "1";
                        Intent intent = new Intent(DLSwipAndPIN.this, UIPayerActivity.class);
                        intent.putExtra("bean", extra);
                        startActivity(intent);
                        Tools.resetDevice(DevizeType.IC);
                        finish();
                    } else {
                        A.i("AppContext.pinBlock 2=======================: ready");
                        readBatchNoSysNo();
                    }
                    break;
                // obj is the text typed in the PIN dialog. If it is empty, a fixed block of
                // sixteen F characters is stored and PIN_SUCCESS is sent without asking the
                // device; otherwise getPinblock asks the device to encrypt it.
                case CREATE_PINBLOK:
                    Tools.showDialog(DLSwipAndPIN.this);
                    String truePwd = (String) msg.obj;
                    if (TextUtils.isEmpty(truePwd)) {
                        AppContext.pinBlock = "FFFFFFFFFFFFFFFF";
                        UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
                    } else {
                        getPinblock(truePwd);
                    }
                    break;
                case DEV_INTERACT_CANCLE:
                    finish();
                    break;
                // commonErrorProcess sends arg1 555 for device codes 3 and 36368, and this branch
                // treats that as a timeout and leaves the screen. Any other device error is only
                // shown as a toast, and the screen stays.
                case DEV_INTERACT_ERR:
                    if (msg.arg1 == 555) {
                        // 处理交易超时
                        cancelOperate();
                        Tools.showToast(DLSwipAndPIN.this,
                                getString(R.string.error_operator_timeout, getString(R.string.error_cancel_trade_tips)));
                        return;
                    }
                    String errorMsg = msg.obj == null ? "" : (String) msg.obj;
                    Tools.showToast(DLSwipAndPIN.this, errorMsg);
                    break;
                // START_SWIP and START_INSERT schedule each other 2000 ms apart, so the swipe and
                // insert animations alternate until a stop message clears both. Removing the
                // pending opposite message first keeps only one toggle queued.
                case START_SWIP:
                    startSwip(0);
                    handler.removeMessages(START_INSERT);
                    handler.sendEmptyMessageDelayed(START_INSERT, 2000);
                    break;
                case START_INSERT:
                    startINPUT();
                    handler.removeMessages(START_SWIP);
                    handler.sendEmptyMessageDelayed(START_SWIP, 2000);
                    break;
                // Sent from chgeEnterPIN after a chip card is read; it ends the swipe/insert loop
                // and starts the pressing-hand animation that invites PIN entry.
                case STOP_SWIP_INSERT_ANIM:
                    handler.removeMessages(START_SWIP);
                    handler.removeMessages(START_INSERT);
                    icCard.clearAnimation();
                    magneticCard.clearAnimation();
                    changeToPWDAnim();
                    break;
                case INPUT_PIN:
                    enterPIN();
                    break;
                // Sent before any dialog, finish or screen switch, so no queued toggle restarts an
                // animation on a screen that is going away.
                case STOP_ALL_ANIM:
                    handler.removeMessages(START_SWIP);
                    handler.removeMessages(START_INSERT);
                    icCard.clearAnimation();
                    magneticCard.clearAnimation();
                    hand.clearAnimation();
                    break;
                case CHECK_FAILED:
                    Tools.showToast(DLSwipAndPIN.this, "校验信用卡失败");
                    finish();
                    break;
                // Posted by checkCreditCard once the server code is "00". The server's resultCode
                // then decides the outcome: "00" opens the PIN dialog, while "01" and "02" show
                // their message and close the screen. Any other value leaves the screen as it is.
                case CHECK_SUCCESS:
                    if ("00".equals(resultCode)) {
                        enterPIN();
                    } else if ("01".equals(resultCode)) {
                        Tools.showToast(DLSwipAndPIN.this, getString(R.string.t0_credit_not_support));
                        finish();
                    } else if ("02".equals(resultCode)) {
                        Tools.showToast(DLSwipAndPIN.this, getString(R.string.t0_credit_not_credit));
                        finish();
                    }
                    break;
            }
        }
    };
    /**
     * Rebuilt on each enterPIN call; its buttons dismiss it after posting their message.
     */
    private Dialog pwdEnterDialog;
    private long temp1;
    private static final int DURATION = 2000;

    /**
     * Gets the card-presented event from the reader. startTime is fixed when the activity object
     * is created, not when waiting starts.
     */
    WaitingCardListener cardListener = new WaitingCardListener() {
        final long startTime = System.currentTimeMillis();

        // The card type name ends up in two places: AppContext.cardType, which later steps compare
        // with "MAGNETIC_CARD" and "IC_CARD", and mCardType, which nextBusiness passes on for type
        // 92. A null type is reported as error E40 instead.
        @Override
        public void onWaitingCardSucc(CardType cardType) {
            Tools.showDialog(DLSwipAndPIN.this);
            if (cardType != null && cardType.name() != null) {

                AppContext.cardType = cardType.name();
                mCardType = cardType.name();
                timeAnalysis("onWaitingCardSucc  onWaitingCardSucc : ", startTime);
                getPanAndTrack2();

            } else {
                UIHelper.sendMsgToHandler(handler, SWIP_FAILED, getString(R.string.error_call_dev, ":E40"));
            }

        }

        // Timeouts and other reader errors go through commonErrorProcess, which decides between
        // ignoring, a timeout exit, or a failure toast.
        @Override
        public void onError(int errorCode, String errorMsg) {
            timeAnalysis("onWaitingCardSucc  onError : ", startTime);
            commonErrorProcess(errorCode, getString(R.string.error_call_dev, ":E39#") + errorCode);
        }
    };
    /**
     * resultCode, code and msg are written by the checkCreditCard worker thread, and the
     * CHECK_SUCCESS branch reads resultCode afterwards.
     */
    private String resultCode;
    private String code;
    private String msg;
    private String mCardType = "";
    /**
     * Set once checkCreditCard starts a request, so any later call to it does nothing.
     */
    private boolean isSending=false;

    /**
     * setupView must run first because it reads businessType from the intent, and the animation
     * choice below depends on that value.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.ldswipcard_layout);
        setupView();

        // Type 61 loops only the swipe animation, unless the intent flags equal 12345, in which
        // case it alternates like the other types.
        if (currentBusinessType != 61) {
            UIHelper.sendMsgToHandler(handler, START_SWIP);
        } else {
            if (12345 == getIntent().getFlags())
            {
                UIHelper.sendMsgToHandler(handler, START_SWIP);
            } else {
                // 充值时一直播放刷卡动画，不切换至插卡
                startSwip(Animation.INFINITE);
            }
        }

        // Cleared before waiting so that no expiry date from an earlier card stays around; only
        // the chip path sets it again.
        AppContext.validity = null;
        ldRequestCard();
    }

    /**
     * 初始化view
     */
    private void setupView() {

        ImageView logo = (ImageView) findViewById(R.id.pos_icon);
        logo.setImageResource(R.drawable.img_p27);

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

        // A missing businessType extra counts as 21. The branches below only relabel the amount
        // and card-number rows for each type; type 93 hides the amount row.
        currentBusinessType = getIntent().getIntExtra("businessType", 21);
        if (currentBusinessType == 31) {
            smallTitle.setText(getString(R.string.repeal_));

            amountTitle.setText(getString(R.string.repeal_amount));
            TextView amoutView = (TextView) findViewById(R.id.amount_value);
            amoutView.setText(AppContext.amountForShow);

        } else if (currentBusinessType == 21 || currentBusinessType == 92) {
            smallTitle.setText(getString(R.string.consume_));

            amountTitle.setText(getString(R.string.consume_amount));
            TextView amoutView = (TextView) findViewById(R.id.amount_value);
            amoutView.setText(AppContext.amountForShow);
        } else if (currentBusinessType == 41) {
            smallTitle.setText(getString(R.string.balance_));

            TextView amoutView = (TextView) findViewById(R.id.amount_value);
            amountTitle.setVisibility(View.INVISIBLE);
            amountTitle.setVisibility(View.GONE);
            amoutView.setVisibility(View.GONE);
        } else if (currentBusinessType == 51) {
            smallTitle.setText(getString(R.string.tool_function_sub_title1));
            TextView tip = (TextView) findViewById(R.id.tip);
            tip.setVisibility(View.GONE);
            findViewById(R.id.help_layout_11).setVisibility(View.GONE);

            if (12345 == getIntent().getFlags()) {
                findViewById(R.id.amount_layout).setVisibility(View.GONE);
                pageTitle.setText(getString(R.string.tool_function_sub_title2));
            } else {
                pageTitle.setText(getString(R.string.tool_function_sub_title3));
                TextView title1 = (TextView) findViewById(R.id.card_title1);
                title1.setText(R.string.content_sub_title1);
                cardNumber.setText(AppContext.creditCardNoForShow);
                TextView amountTt = (TextView) findViewById(R.id.amount_title);
                amountTt.setText(getString(R.string.ccpb_edit_text_tips_1));
                TextView amoutView = (TextView) findViewById(R.id.amount_value);
                amoutView.setText(AppContext.amountForShow);
                // 还款
                findViewById(R.id.ccpb_amount_title).setVisibility(View.VISIBLE);
                TextView ccpbAmount = (TextView) findViewById(R.id.ccpb_amount_value);
                ccpbAmount.setVisibility(View.VISIBLE);
                ccpbAmount.setText(AppContext.ccpbAmountForShow);
            }
        } else if (currentBusinessType == 61) {
            smallTitle.setText(getString(R.string.tool_cz_title));
            TextView tip = (TextView) findViewById(R.id.tip);
            tip.setVisibility(View.GONE);
            findViewById(R.id.help_layout_11).setVisibility(View.GONE);

            amountTitle.setText(getString(R.string.phoneno_title)); // 充值账户
            TextView amoutView = (TextView) findViewById(R.id.amount_value);
            amoutView.setText(AppContext.phonenumber);
            TextView title = (TextView) findViewById(R.id.card_title1); //充值金额
            title.setText(R.string.cz_amount_title);
            ((TextView) findViewById(R.id.card_number1)).setText(AppContext.rcgAmountForShow);

            ((TextView) findViewById(R.id.card_title)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.card_title)).setText(R.string.acturl_amount_title);
            ((TextView) findViewById(R.id.card_number)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.card_number)).setText(AppContext.amountForShow);

        } else if (currentBusinessType == 71) {
            smallTitle.setText(getString(R.string.kc_account));// 快充账户
            amountTitle.setText(getString(R.string.kc_kc_amount));// 快充金额
            TextView amoutView = (TextView) findViewById(R.id.amount_value);
            amoutView.setText(AppContext.amountForShow);
        } else if (currentBusinessType == 81) {
            // 转账
            extra = (UIMoneyBean) getIntent().getSerializableExtra("bean");
            ((TextView) findViewById(R.id.main_head_title)).setText("转账-请刷卡");
            amountTitle.setText("转账金额:");
            ((TextView) findViewById(R.id.amount_value)).setText(extra.getAmount() + "元");
            TextView kknum = ((TextView) findViewById(R.id.card_kk_num));
            TextView kknum1 = ((TextView) findViewById(R.id.card_kk_num1));
            kknum.setVisibility(View.VISIBLE);
            kknum1.setVisibility(View.VISIBLE);
            kknum1.setText(extra.getReceiverBankCard());
        } else if (currentBusinessType == 93) {
            findViewById(R.id.amount_layout).setVisibility(View.GONE);
        }
    }

    /**
     * mpos刷卡动画
     *
     * @param repeatTime 重复次数
     */
    private void startSwip(int repeatTime) {
        icCard.clearAnimation();
        icCard.setVisibility(View.INVISIBLE);

        magneticCard.setVisibility(View.VISIBLE);
        // Slides the card image horizontally from -0.9 to 1.0 of its own width over 2000 ms. The
        // caller's repeat count is used, so 0 plays once and Animation.INFINITE loops it.
        TranslateAnimation animationL = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -0.9f,
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f);
        animationL.setDuration(2000);
        // Repeat mode 1 is Animation.RESTART, so each pass starts again from the left.
        animationL.setRepeatCount(repeatTime);
        animationL.setRepeatMode(1);
        magneticCard.startAnimation(animationL);
        hand.setVisibility(View.GONE);
    }

    /**
     * mpos插入动画
     */
    private void startINPUT() {
        magneticCard.clearAnimation();
        magneticCard.setVisibility(View.INVISIBLE);
        icCard.setVisibility(View.VISIBLE);
        // Moves the chip card image left by half the display width in one 2000 ms pass, which
        // looks like inserting the card into the reader.
        TranslateAnimation animation2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.ABSOLUTE, -AppContext.getDisplayWidth() / 2, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        animation2.setDuration(2000);
        animation2.setRepeatCount(0);
        animation2.setRepeatMode(1);
        icCard.startAnimation(animation2);
    }

    /**
     * 当刷卡/插卡time后，切换为输入密码动画
     */
    private void changeToPWDAnim() {
        magneticCard.setVisibility(View.GONE);
        icCard.setVisibility(View.GONE);
        hand.setVisibility(View.VISIBLE);
        // The hand image moves 0.5 of its width right and 0.4 of its height down; a repeat count
        // of -1 is Animation.INFINITE, so it loops until STOP_ALL_ANIM clears it.
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.4f);
        animation.setDuration(2000);
        animation.setRepeatCount(-1);
        animation.setRepeatMode(1);
        hand.startAnimation(animation);
    }

    /**
     * 蓝牙刷卡
     */
    private void ldRequestCard() {

        WaitCardType wct;

        // Every branch below keeps the same wait type, so the reader always accepts either a
        // swiped or an inserted card.
        wct = WaitCardType.MAGNETIC_IC_CARD;

        String amount = getString(R.string.consume);
        // When the intent flags equal 12345, and for types 41 and 93, the amount sent to the
        // reader becomes twelve zeros; other types keep whatever AppContext.amount already holds.
        if (12345 == getIntent().getFlags()) {
            AppContext.amount = "000000000000";
            amount = getString(R.string.swip_card_for_cardno);
        } else if (currentBusinessType == 51) {
            wct = WaitCardType.MAGNETIC_IC_CARD;
            amount = getString(R.string.tool_xykhk_title);
        } else if (currentBusinessType == 61) {
            wct = WaitCardType.MAGNETIC_IC_CARD;
            amount = getString(R.string.tool_sjcz_title);
        } else if (currentBusinessType == 31) {
            wct = WaitCardType.MAGNETIC_IC_CARD;
            amount = getString(R.string.repeal_check);
        } else if (currentBusinessType == 41) {
            AppContext.amount = "000000000000";
            amount = getString(R.string.yecx_title);
        } else if (currentBusinessType == 93) {
            AppContext.amount = "000000000000";
        }

        // Starts the reader's wait with 30 as the timeout argument; every result arrives in
        // cardListener.
        AppContext.dlController.waitingCard(wct, AppContext.amount, null, 30, cardListener);

    }

    /**
     * 读取POS上的批次号和系统跟踪号
     */
    private void readBatchNoSysNo() {
        long startTime = System.currentTimeMillis();
        try {
            // Slot 0 is read as one string of at least twelve characters: the first six are the
            // batch number and the next six the trace number. For example, "000001000123" gives
            // batch "000001" and trace "000123".
            AppContext.dlController.getUserData(0, new GetUserDataListener() {

                @Override
                public void onError(int errorCode, String errorMsg) {
                    UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":E46#")
                            + errorCode);
                }

                @Override
                public void onGetUserDataSucc(String batchNoSystemNo) {

                    AppContext.batchNo = batchNoSystemNo.substring(0, 6);
                    AppContext.systemTrackingNumber = batchNoSystemNo.substring(6, 12);

                    A.i(" DLSwipAndPIN  getUserData systemTrackingNumber ==========================  :  "
                            + AppContext.systemTrackingNumber + "  batchNo : " + AppContext.batchNo);

                    timeAnalysis("readBatchNoSysNo", startTime);
                    updateSysNoToPOS();

                }
            }, 6 * 1000);
        } catch (Exception e1) {
            // Covers exceptions thrown while starting the request; errors reported by the device
            // come through onError as E46 instead.
            UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":E64"));
        }
    }

    /**
     * 系统跟踪号自增1后写回POS
     */
    private void updateSysNoToPOS() {
        long startTime = System.currentTimeMillis();
        try {
            // The trace number is parsed as an integer and increased by one, so "000123" becomes
            // 124 before Tools.formatSystemTrackingNo formats it. A non-numeric value throws and
            // ends in the E65 branch.
            AppContext.systemTrackingNumber = Tools.formatSystemTrackingNo(Integer
                    .parseInt(AppContext.systemTrackingNumber) + 1);

            // The increased number is written back to slot 1 before nextBusiness runs, so the next
            // screen only starts once the device holds the new trace number.
            AppContext.dlController.setUserData(1, AppContext.systemTrackingNumber, new SetUserDataListener() {

                @Override
                public void onError(int errCode, String errDesc) {
                    UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
                            getString(R.string.error_call_dev, ":E49#") + errCode);
                }

                @Override
                public void onSetUserDataSucc() {
                    timeAnalysis("updateSysNoToPOS ", startTime);
                    nextBusiness();
                }
            }, 6 * 1000);
        } catch (Exception e1) {
            UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":E65"));
        }
    }

    private void timeAnalysis(String tag, long startTime) {
        long lastTime = System.currentTimeMillis() - startTime;
    }

    /**
     * 刷卡成功后进入下一个业务
     */
    private void nextBusiness() {
        // Picks the trading screen from the business type; type 92 also passes the card type name
        // and its own type. Types with no branch here only stop the animations and close.
        if (currentBusinessType == 21) {
            startActivity(new Intent(this, DLTrading.class));
        } else if (currentBusinessType == 92) {
            Intent intent = new Intent(this, DLTrading.class);
            intent.putExtra("ICFlag", mCardType);
            intent.putExtra("currentBusinessType", 92);
            startActivity(intent);
        } else if (currentBusinessType == 31) {
            startActivity(new Intent(this, DLUndoTrading.class));
        } else if (currentBusinessType == 41) {
            startActivity(new Intent(this, DLBalanceQuery.class));
        } else if (currentBusinessType == 51) {
            startActivity(new Intent(this, DLCCPBTrading.class));
        } else if (currentBusinessType == 61) {
            startActivity(new Intent(this, DLMRTrading.class));
        } else if (currentBusinessType == 71) {
            A.e("调到快充-----------");
            startActivity(new Intent(this, DLKcTrading.class));
        }

        // The animations stop and this screen closes after the next screen starts, so returning
        // from that screen does not come back here.
        UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
        finish();
    }

    /**
     * 获取PAN和track2
     */
    private void getPanAndTrack2() {
        // With intent flags 12345 only the plain PAN is read and stored as the masked credit card
        // number for the calling screen. The screen then closes without asking for a PIN.
        if (12345 == getIntent().getFlags()) {
            AppContext.dlController.getPANPlain(new GetPANListener() {

                @Override
                public void onError(int errorCode, String errMsg) {
                    A.e("getPANPlain:" + errorCode + ",errMsg:" + errMsg);
                    commonErrorProcess(errorCode, getString(R.string.error_call_dev, ":E421#") + errorCode);
                }

                @Override
                public void onGetPANSucc(String cardNo) {
                    AppContext.creditCardNoField48 = cardNo;
                    AppContext.creditCardNoForShow = Tools.hideCardNo(AppContext.creditCardNoField48);
                    A.i("卡号===========" + AppContext.creditCardNoForShow);
                    UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
                    finish();
                }
            });
        } else {
            // A swiped card reads its PAN first, in getPan, and reaches registCallback later
            // through handle_m; a chip card goes straight to registCallback.
            if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
                getPan();
                return;
            }
            registCallback();
        }
    }

    /**
     * 注册回调DLController
     */
    @SuppressLint("SimpleDateFormat")
    private void registCallback() {
        // A swiped card already has its PAN and track 2 at this point, so it only needs either the
        // credit card check (type 92) or the PIN dialog.
        if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
            // MAGNETIC_CARD
            //判断是否需要校验
            if (currentBusinessType == 92) {
                checkCreditCard(AppContext.debitCardNoField2);
            } else {
                UIHelper.sendMsgToHandler(handler, INPUT_PIN);
            }
        } else if ("IC_CARD".equals(AppContext.cardType)) {
            long startTime = System.currentTimeMillis();
            // IC_CARD
            StartPBOCParam startPBOCParam = new StartPBOCParam();
            // The chip flow is always forced online, and the other-amount field is sent as twelve
            // zeros.
            startPBOCParam.authorizedAmount = AppContext.amount; // 刷卡金额
            startPBOCParam.forbidContactlessCard = false;
            startPBOCParam.forbidContactlessCard = false;
            startPBOCParam.forbidMagicCard = false;
            startPBOCParam.forceOnline = true;
            startPBOCParam.otherAmount = "000000000000"; // 其他金额
            // yyMMddHHmmss yields twelve digits: the first six form the yyMMdd date and the last
            // six the HHmmss time sent to the card.
            SimpleDateFormat df = new SimpleDateFormat("yyMMddHHmmss");
            String tradeTime = df.format(new Date()); // 获取当前本地时间
            startPBOCParam.date = tradeTime.substring(0, 6);
            startPBOCParam.time = tradeTime.substring(6, 12);

            A.e("currentBusinessType====" + currentBusinessType);
            // Per the inline comments, 0x04 is used for the balance query (41), and 0x02 for
            // reversal (31) and for every other type.
            if (currentBusinessType == 31) // 撤销交易
            {
                startPBOCParam.transactionType = (byte) 0x02;
            } else if (currentBusinessType == 41) // 余额查询交易
            {
                startPBOCParam.transactionType = (byte) 0x04;// 余额查询使用4
            } else {
                startPBOCParam.transactionType = (byte) 0x02; // 消费使用2
            }

            // Two listeners are passed in. PBOCStartListener supplies the field 55 chip data and
            // moves on to the credit check or the PIN dialog. EMVProcessListener supplies track 2
            // and, for most types, posts SWIP_SUCCESS, the only sender of that message.
            AppContext.dlController.startPBOC(startPBOCParam, new EMVProcessListener() {

                @Override
                public void onError(int errorCode, String errorMsg) {
                    commonErrorProcess(errorCode, getString(R.string.error_call_dev, ":E42#") + errorCode);
                }

                @Override
                public void onEMVProcessSucc(MPosEMVProcessResult result) {
                    // Track 2 is normalised by changing the D separator to "=" and cutting at the
                    // first F. For example, "1234567890123456D2512101F" becomes
                    // "1234567890123456=2512101".
                    String track2 = result.getTrack2().toUpperCase().replace("D", "=");

                    if (track2.indexOf("F") != -1) {
                        track2 = track2.substring(0, track2.indexOf("F"));
                    }

                    AppContext.track2Data = track2;
                    // 获取卡的有效期
                    int index = track2.indexOf("=");
                    // The four characters after "=" are the expiry; with the example above,
                    // validity is "2512" and the card number is "1234567890123456".
                    AppContext.validity = track2.substring(index + 1, index + 5);


                    AppContext.panSerial = result.getPanSerial();// 卡序列号
                    AppContext.debitCardNoField2 = track2.substring(0, track2.indexOf("="));
                    boolean isn = true;
                    A.e("currentBusinessType======" + currentBusinessType);

                    // 插卡撤销交易时，卡号后四位与原交易不同则取消操作
                    if (currentBusinessType == 31) {
                        // A card whose last four digits differ from those shown for the original
                        // transaction cancels the reversal instead of continuing.
                        if (!sameLastFourAsReversed(AppContext.debitCardNoField2)) {
                            isn = false;
                            Tools.showToast(DLSwipAndPIN.this, getString(R.string.plz_swipe_err));
                            Tools.closeDialog();
                            cancelOperate();
                        } else {
                            AppContext.debitCardNoForShow = Tools.hideCardNo(AppContext.debitCardNoField2);
                        }
                    } else if (currentBusinessType == 93) {
                        // Type 93 only needs the card number: it is returned under "pan" with
                        // result code 4098, the reader is reset, and the screen closes.
                        isn = false;
                        Intent intent = new Intent();
                        intent.putExtra("pan", AppContext.debitCardNoField2);
                        setResult(4098, intent);
                        Tools.resetDevice(DevizeType.DL);
                        finish();
                    } else {
                        AppContext.debitCardNoForShow = Tools.hideCardNo(AppContext.debitCardNoField2);
                    }
                    // isn stays true only when neither the reversal mismatch nor the type 93 early
                    // return happened.
                    if (isn) {
                        UIHelper.sendMsgToHandler(handler, SWIP_SUCCESS);
                    }
                }
            }, new PBOCStartListener() {

                @Override
                public void onError(int errorCode, String errorMsg) {
                    commonErrorProcess(errorCode, getString(R.string.error_call_dev, ":E43#") + errorCode + errorMsg);
                }

                /**
                 * 插卡获取55域IC卡数据
                 */
                @Override
                public void onPBOCStartSuccess(StartPBOCResult result) {
                    // The chip data returned when PBOC starts is stored as a hex string in
                    // AppContext.field55 for the later trading screen.
                    AppContext.field55 = ISO8583Utile.bytesToHexString(result.getICCardData());

                    timeAnalysis("startPBOC", startTime);
                    // Type 92 goes through the server credit card check before the PIN dialog;
                    // every other type opens the dialog directly.
                    if (currentBusinessType == 92) {
                        // 校验信用卡
                        checkCreditCard(AppContext.debitCardNoField2);
                    } else {
                        UIHelper.sendMsgToHandler(handler, INPUT_PIN);
                    }
                }

            });
        }
    }

    /**
     * 密码键盘输入触发获取密码密文
     */
    private void getPinblock(String truePwd) {
        long startTime = System.currentTimeMillis();
        // The device encrypts the typed PIN, and the returned bytes are stored as hex in
        // AppContext.pinBlock.
        AppContext.dlController.getEncPinblock(truePwd, new GetEncPinblockListener() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                // The error code travels with PIN_FAILED so that branch can tell code 36369
                // (cancel) from codes that allow another PIN attempt.
                UIHelper.sendMsgToHandler(handler, PIN_FAILED, errorCode, "获得密码密文出错");
            }

            @Override
            public void GetEncPinbockSucc(byte[] encryptedPIN) {
                AppContext.pinBlock = ISO8583Utile.bytesToHexString(encryptedPIN);
                timeAnalysis("getPinblock", startTime);
                UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
            }
        });
    }

    /**
     * 获取磁道明文数据
     */
    private void handle_m() {
        AppContext.dlController.getTrackDataPlain(new GetTrackDataPlainListener() {
            final long startTime = System.currentTimeMillis();

            @Override
            public void onError(int errorCode, String errorMsg) {

                commonErrorProcess(errorCode, errorMsg);
            }

            @Override
            public void onGetTrackDataPlainListener(String track1, String rawTrack2, String track3) {

                // Uses the same normalisation as the chip path: D becomes "=" and everything from
                // the first F is dropped, so the card number is the text before "=".
                String track2 = rawTrack2.toUpperCase().replace("D", "=");
                if (track2.indexOf("F") != -1) {
                    track2 = track2.substring(0, track2.indexOf("F"));
                }

                // This overwrites the PAN stored by getPan with the one taken from plain track 2.
                // Track 2 must contain "=" or the substring call throws.
                AppContext.debitCardNoField2 = track2.substring(0, track2.indexOf("="));
                AppContext.debitCardNoForShow = Tools.hideCardNo(AppContext.debitCardNoField2);

                timeAnalysis("getTrackDataPlain", startTime);
                // Type 93 returns the card number to the caller with result 4098, just as the chip
                // path does, and skips the PIN flow.
                if (currentBusinessType == 93) {
                    Intent intent = new Intent();
                    intent.putExtra("pan", AppContext.debitCardNoField2);
                    setResult(4098, intent);
                    Tools.resetDevice(DevizeType.DL);
                    finish();
                } else {
                    // The full normalised track 2 is kept for the trading screen; registCallback
                    // then takes the swiped-card branch.
                    AppContext.track2Data = track2.substring(0, track2.length());
                    registCallback();
                }
            }
        });
    }

    /**
     * 获取PAN明文
     */
    private void getPan() {
        AppContext.dlController.getPANPlain(new GetPANListener() {
            final long startTime = System.currentTimeMillis();

            @Override
            public void onGetPANSucc(String pan) {
                // 刷卡撤销交易时，卡号后四位与原交易不同则取消操作
                if (currentBusinessType == 31) {
                    // Reversal check for a swiped card: on a last-four mismatch nothing is stored
                    // and the transaction is cancelled.
                    if (!sameLastFourAsReversed(pan)) {
                        Tools.showToast(DLSwipAndPIN.this, getString(R.string.plz_swipe_err));
                        Tools.closeDialog();
                        cancelOperate();
                        return;
                    }
                }
                AppContext.debitCardNoField2 = pan;
                AppContext.debitCardNoForShow = Tools.hideCardNo(AppContext.debitCardNoField2);
                timeAnalysis("onGetPANSucc", startTime);
                // Moves to the handler so that reading the plain track data starts from the UI
                // thread, after the PAN is stored.
                UIHelper.sendMsgToHandler(handler, HANDLE_MAGNETIC_CARD);
            }

            @Override
            public void onError(int errCode, String errDesc) {
                String send = "errCode --> " + errCode + "  errDesc --> " + errDesc;
                commonErrorProcess(errCode, getString(R.string.error_call_dev, ":E42#") + errCode);
            }

        });

    }

    /**
     * 撤销交易时，卡号后四位是否与原交易卡号（debitCardNoForShow）后四位相同
     */
    private boolean sameLastFourAsReversed(String cardNo) {
        // Compares the last four characters of the new card number with the last four of
        // AppContext.debitCardNoForShow from the original transaction; both strings need at least
        // four characters.
        String afterDell = cardNo.substring(cardNo.length() - 4);
        String beforeDell = AppContext.debitCardNoForShow;
        int j = beforeDell.length();
        return afterDell.equals(beforeDell.substring(j - 4, j));
    }


    /**
     * 切换到输入密码状态
     */
    private void chgeEnterPIN() {
        // Closes the progress dialog opened when the card was detected, then swaps the
        // swipe/insert animation for the PIN prompt.
        Tools.closeDialog();
        UIHelper.sendMsgToHandler(handler, STOP_SWIP_INSERT_ANIM);
        pageTitle.setText(getString(R.string.plz_enter_pin));

        // Types 51 and 61 show the debit card in their own extra rows, because their main card row
        // already holds other data; the other types use cardNumber.
        if (currentBusinessType == 51) {
            TextView title = (TextView) findViewById(R.id.card_title);
            title.setVisibility(View.VISIBLE);
            title.setText(R.string.content_sub_title2);
            TextView number = (TextView) findViewById(R.id.card_number);
            number.setVisibility(View.VISIBLE);
            number.setText(AppContext.debitCardNoForShow);
        } else if (currentBusinessType == 61) {
            TextView title = (TextView) findViewById(R.id.ext_data_title);
            title.setVisibility(View.VISIBLE);
            title.setText(R.string.sjcz_bankcardno_title);
            TextView number = (TextView) findViewById(R.id.ext_data);
            number.setVisibility(View.VISIBLE);
            number.setText(AppContext.debitCardNoForShow);
        } else {
            cardNumber.setText(AppContext.debitCardNoForShow);
        }

    }

    /**
     * 取消当前有设备操作，返回上一个页面
     */
    private void cancelOperate() {
        Tools.showToast(DLSwipAndPIN.this, getString(R.string.user_cancle));
        // With intent flags 12345 no screen is opened and the activity just closes, returning to
        // its caller.
        if (12345 == getIntent().getFlags()) {
        } else {
            if (currentBusinessType == 31) {
                startActivity(new Intent(this, OrderScreen.class));
            } else if (currentBusinessType == 21) {
                // For type 21, VIP flag "S" or "Y" reopens the VIP consume screen with its
                // content; any other flag reopens the plain consume screen.
                if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
                    Intent intent = new Intent(this, ConsumeScreenVip.class);
                    intent.putExtra("content", AppContext.getVipContent());
                    startActivity(intent);
                } else {
                    startActivity(new Intent(this, ConsumeScreen.class));
                }
            } else if (currentBusinessType == 92) {
                startActivity(new Intent(this, UIRzSwipCardOne.class));
            } else if (currentBusinessType == 41) {
                AppContext.whichPage = NaviPage.TOOL;
                startActivity(new Intent(this, UINavi.class));
            } else if (currentBusinessType == 51) {

            } else if (currentBusinessType == 61) {

            }
        }

        // Runs for every type, including those that open no screen, so animations always stop
        // before finishing.
        UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                cancelOperate();
                break;

            default:
                break;
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are swallowed while this screen is up, and the back key cancels the
        // transaction like the header back button.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            cancelOperate();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

    @Override
    protected void onDestroy() {
        // Pending animation toggles and other queued messages are dropped so nothing runs against
        // the finished activity.
        handler.removeCallbacksAndMessages(null);
        Tools.closeDialog();
        handler = null;
        pwdEnterDialog = null;
        super.onDestroy();
    }

    /**
     * 获取pan或track2 data错误时的公共处理
     */
    private void commonErrorProcess(int errorCode, String errorMsg) {
        // Codes 12 and 18 are ignored completely: no message, toast or navigation follows.
        if (errorCode == 12 || errorCode == 18) {
            return;
        }

        // Codes 3 and 36368 are sent with arg1 555, which the DEV_INTERACT_ERR branch treats as a
        // timeout and cancels.
        if (errorCode == 3 || errorCode == 3
                || errorCode == 36368) {
            UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, 555);
            return;
        }
        // Any other code reaches SWIP_FAILED, which either cancels silently for its listed codes
        // or shows errorMsg.
        UIHelper.sendMsgToHandler(handler, SWIP_FAILED, errorCode, errorMsg);

    }

    @SuppressLint("InflateParams")
    private void enterPIN() {

        long startTime = System.currentTimeMillis();

        // Stops all card and hand animations before the PIN dialog covers the screen.
        UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, because the view becomes the content of a Dialog rather than
        // part of this activity's layout.
        View view = inflater.inflate(R.layout.input_pwd_layout, null);

        TextView amountTitle = (TextView) view.findViewById(R.id.amount_title32);
        TextView amountValue = (TextView) view.findViewById(R.id.amount_value32);
        amountValue.setText(AppContext.amountForShow);

        TextView cardNumber = (TextView) view.findViewById(R.id.card_number132);
        TextView cardTitle = (TextView) view.findViewById(R.id.card_title132);
        //默认隐藏卡号
        cardNumber.setText(Tools.hideCardNo(AppContext.debitCardNoField2));

        final EditText pwd = (EditText) view.findViewById(R.id.input_pwd_32);
        // For type 51 the main card row shows the credit card being repaid, and a second row shows
        // the paying card; for a swiped card that row is masked again from the plain PAN.
        if (currentBusinessType == 51) {

            cardTitle.setText(R.string.ccpb_card_title);
            cardNumber.setText(AppContext.creditCardNoForShow);
            TextView title = (TextView) view.findViewById(R.id.card_title32);
            title.setVisibility(View.VISIBLE);
            title.setText(R.string.card_no_title);
            TextView number = (TextView) view.findViewById(R.id.card_number32);
            number.setVisibility(View.VISIBLE);
            number.setText(AppContext.debitCardNoForShow);
            if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
                number.setText(Tools.hideCardNo(AppContext.debitCardNoField2));
            }
        } else if (currentBusinessType == 61) {

            TextView title = (TextView) view.findViewById(R.id.ext_data_title32);
            title.setVisibility(View.GONE);
            title.setText(R.string.sjcz_bankcardno_title);
            TextView number = (TextView) view.findViewById(R.id.ext_data32);
            number.setVisibility(View.GONE);
            number.setText(AppContext.debitCardNoForShow);

        }

        String title = getString(R.string.consume);
        // A balance query (41) has no amount, so amountForShow is set to "0.00" and the amount row
        // is hidden in the dialog.
        if (currentBusinessType == 41) {
            AppContext.amountForShow = "0.00";
            amountValue.setVisibility(View.GONE);
            amountTitle.setVisibility(View.GONE);
            title = getString(R.string.yecx_title);

        } else if (currentBusinessType == 31) {
            title = getString(R.string.repeal_check);

        } else if (currentBusinessType == 51) {
            title = getString(R.string.tool_xykhk_title);

        } else if (currentBusinessType == 61) {
            title = getString(R.string.tool_sjcz_title);

        }

        TextView pageTitle = (TextView) view.findViewById(R.id.main_head_title);
        pageTitle.setText(title);
        ImageView icon = (ImageView) view.findViewById(R.id.main_head_back);
        icon.setVisibility(View.VISIBLE);
        icon.setImageResource(R.drawable.app_icon_small);

        TextView cancleTradeBtn = (TextView) view.findViewById(R.id.main_head_right_text);
        cancleTradeBtn.setVisibility(View.VISIBLE);
        cancleTradeBtn.setText(getString(R.string.btn_cancel));
        // Cancel posts DEV_INTERACT_CANCLE, which only finishes the activity; unlike
        // cancelOperate, it opens no previous screen.
        cancleTradeBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                UIHelper.sendMsgToHandler(handler, DEV_INTERACT_CANCLE, 555);
                pwdEnterDialog.dismiss();
            }

        });

        Button pwd_btn = (Button) view.findViewById(R.id.pwd_ok_btn_14);
        pwd_btn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The typed text goes to CREATE_PINBLOK on the handler, where an empty entry and a
                // real PIN take different paths.
                UIHelper.sendMsgToHandler(handler, CREATE_PINBLOK, pwd.getText().toString());
                pwdEnterDialog.dismiss();
            }

        });

        pwdEnterDialog = new Dialog(DLSwipAndPIN.this, R.style.MyDialogs);
        pwdEnterDialog.setContentView(view);
        // The dialog cannot be closed by back or by an outside touch, so it only goes away through
        // its cancel or OK button.
        pwdEnterDialog.setCancelable(false);
        pwdEnterDialog.setCanceledOnTouchOutside(false);
        pwdEnterDialog.show();

        timeAnalysis("enterPIN", startTime);

    }

    /**
     * 校验信用卡
     */
    private void checkCreditCard(final String cardNum) {
        // Only the first call sends a request; a later call while isSending is true does nothing.
        if(!isSending){
            isSending = true;
        // The POST runs on a worker thread and reports back only through CHECK_SUCCESS or
        // CHECK_FAILED messages.
        new Thread() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                // The card number sent is AppContext.debitCardNoField2, the PAN stored by the
                // swipe or chip path.
                params.put("cardNo", AppContext.debitCardNoField2);
                A.i("cardNo------------------->" + AppContext.debitCardNoForShow);
                try {
                    String json = Caller.doPost1(params, "", "Android",
                            "https://service.example/customerapp//validCreditAndBank");
                    // code, resultCode and msg are read with optString, so a missing key becomes
                    // an empty string rather than throwing.
                    JSONObject jsonObject = new JSONObject(json);
                    code = jsonObject.optString("code");
                    resultCode = jsonObject.optString("resultCode");
                    msg = jsonObject.optString("msg");
                    // Only code "00" counts as a completed check; the CHECK_SUCCESS branch then
                    // decides on resultCode.
                    if ("00".equals(code)) {
                        UIHelper.sendMsgToHandler(handler, CHECK_SUCCESS);
                    } else {
                        UIHelper.sendMsgToHandler(handler, CHECK_FAILED);
                    }

                } catch (Exception e) {
                    // Any exception, from the network call or from JSON parsing, is handled like a
                    // failed check, and the screen closes.
                    UIHelper.sendMsgToHandler(handler, CHECK_FAILED, e);
                }
            }
        }.start();
    }
    }
}
