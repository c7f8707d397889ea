/*
 * Runs the card-reading step of a payment: it prompts for a swiped or inserted card, reads the
 * card through AppContext.AcApi, shows a PIN dialog, gets a PIN block, then reads and increments
 * the batch and trace numbers stored on the reader before opening the next screen for the business
 * type. Each reader call returns through a listener callback, often started on a background
 * thread. Results go into static AppContext fields, and UI work is posted as message codes to the
 * single Handler, which drives animation, errors and step changes. The normal chain is waiting
 * card, card number and track data (with a chip transaction start for IC cards), INPUT_PIN,
 * CREATE_PINBLOK, PIN_SUCCESS, readBatchNoSysNo, updateSysNoToPOS and then nextBusiness. Type 92
 * adds a server check of the card before the PIN. With the "flag" extra "12345", only the card
 * number is read and the screen closes.
 */
package com.bramelin.mobile.ui.ic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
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

import com.dornenex.pos.CardType;
import com.dornenex.pos.MPosEMVProcessResult;
import com.dornenex.pos.StartPBOCParam;
import com.dornenex.pos.StartPBOCResult;
import com.dornenex.pos.WaitCardType;
import com.dornenex.pos.listener.CloseDeviceListener;
import com.dornenex.pos.listener.EMVProcessListener;
import com.dornenex.pos.listener.GetEncPinblockListener;
import com.dornenex.pos.listener.GetPANListener;
import com.dornenex.pos.listener.GetTrackDataPlainListener;
import com.dornenex.pos.listener.GetUserDataListener;
import com.dornenex.pos.listener.PBOCStartListener;
import com.dornenex.pos.listener.SetUserDataListener;
import com.dornenex.pos.listener.WaitingCardListener;
import com.bramelin.mobile.AppLogger;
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
 * 
 * <pre>
 * <b>    I21B 刷卡／插卡并输入PIN的界面</b>
 * </pre>
 *
 */
public class ICSwipAndPIN extends Activity implements OnClickListener {

    /**
     * Message codes posted to the handler. Their values only need to differ from each other.
     * START_SWIP and START_INSERT post each other to loop the two prompt animations.
     */
    private static final int START_SWIP = 1234;
    private static final int START_INSERT = 4321;
    private static final int STOP_SWIP_INSERT_ANIM = 54;
    /**
     * CREATE_PINBLOK carries the PIN text typed in the dialog as msg.obj, and the handler turns it
     * into AppContext.pinBlock.
     */
    private static final int CREATE_PINBLOK = 234;
    private static final int PIN_SUCCESS = 200;
    private static final int PIN_FAILED = -200;
    private static final int SWIP_SUCCESS = 100;
    private static final int SWIP_FAILED = -100;
    private static final int STOP_ALL_ANIM = 342;
    /**
     * DEV_INTERACT_ERR with arg1 555 cancels the trade and shows a timeout toast. Any other arg1
     * only shows msg.obj as a toast.
     */
    private static final int DEV_INTERACT_ERR = 2312;
    /**
     * CHECK_SUCCESS and CHECK_FAILED report the result of checkCreditCard. Success only means the
     * server returned code "00"; resultCode then picks the next step.
     */
    private static final int CHECK_SUCCESS = 3;
    private static final int CHECK_FAILED = 2;
    private static final int DEV_INTERACT_CANCLE = 235;
    /**
     * INPUT_PIN makes the handler open the PIN dialog through enterPIN on the UI thread.
     */
    protected static final int INPUT_PIN = 156;
    private ImageView showImg;
    private ImageView icCard;
    private ImageView magneticCard;
    private ImageView hand;
    /**
     * DURATION (2000 ms) is both the length of each card animation and the delay between
     * START_SWIP and START_INSERT. The two prompts therefore take turns every two seconds.
     */
    private static final int DURATION = 2000;
    /**
     * currentBusinessType is set in setupView from the "businessType" extra. It selects the
     * labels, the reader prompt text, the chip transaction type and the screen opened afterwards.
     */
    private int currentBusinessType;
    private TextView pageTitle;
    private TextView cardNumber;
    /**
     * extra is only filled for type 81. PIN_SUCCESS then hands it to UIPayerActivity.
     */
    private UIMoneyBean extra;
    /**
     * code, resultCode and msg are written by the checkCreditCard background thread and read later
     * by the CHECK_SUCCESS case on the UI thread.
     */
    private String code, resultCode;
    private String msg;
    /**
     * mCardType holds the reader's CardType name, for example "IC_CARD". nextBusiness passes it as
     * "ICFlag" for type 92.
     */
    private String mCardType = "";
    /** 是否正在发送 */
    private boolean isSending = false;
    /** 支付密码输入框 */
    private Dialog pwdEnterDialog;

    /**
     * setupView must run before the business-type test below, because setupView is what reads
     * currentBusinessType from the intent. AppContext.validity is cleared before the read starts,
     * so only the chip path of this run can set a new expiry value.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while the user swipes the card or enters the PIN.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.ldswipcard_layout);
        setupView();
        AppLogger.info("ICSwipAndPIN------------onCreate");
        // Type 61 and the "12345" flag start the alternating swipe/insert loop in the handler.
        // Every other case calls startSwip(-1), and -1 equals Animation.INFINITE, so only the
        // swipe animation repeats.
        if (currentBusinessType == 61) {
            UIHelper.sendMsgToHandler(handler, START_SWIP);
        } else {
            if ("12345".equals(getIntent().getStringExtra("flag"))) {
                UIHelper.sendMsgToHandler(handler, START_SWIP);
            } else {
                startSwip(-1);
            }
        }
        /* 02 ICSwip 刷卡－－－－－－－－－－－－－－－ */
        AppContext.validity = null;
        // 启动业务
        startBusiness();
    }

    @SuppressLint("NewApi")
    private void setupView() {
        showImg = (ImageView) findViewById(R.id.pos_icon);
        Drawable dd = getResources().getDrawable(R.drawable.i21b_face);
        // View.setBackground needs API 16, which is why the method suppresses the NewApi lint
        // check.
        showImg.setBackground(dd);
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
        // A missing "businessType" extra falls back to 21, so the screen then shows the consume
        // labels and later opens ICTrading.
        currentBusinessType = getIntent().getIntExtra("businessType", 21);
        // Each branch only relabels shared views for its business type. Types 81 and 91 set their
        // titles from literal strings rather than resources.
        if (currentBusinessType == 31) {
            smallTitle.setText(getString(R.string.repeal_));
            amountTitle.setText(getString(R.string.repeal_amount));
            ((TextView) findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
        } else if (currentBusinessType == 21 || currentBusinessType == 92) {
            smallTitle.setText(getString(R.string.consume_));
            amountTitle.setText(getString(R.string.consume_amount));
            ((TextView) findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
        } else if (currentBusinessType == 41) {
            // Type 41 has no amount, so the amount row is hidden.
            smallTitle.setText(getString(R.string.balance_));
            amountTitle.setVisibility(View.INVISIBLE);
            amountTitle.setVisibility(View.GONE);
            findViewById(R.id.amount_value).setVisibility(View.GONE);
        } else if (currentBusinessType == 51) {
            smallTitle.setText(getString(R.string.tool_function_sub_title1));
            findViewById(R.id.tip).setVisibility(View.GONE);
            findViewById(R.id.help_layout_11).setVisibility(View.GONE);
            // Type 51 with the "12345" flag only reads a card number, so the amount block is
            // hidden. Without the flag, the credit card number and both amounts are shown.
            if ("12345".equals(getIntent().getStringExtra("flag"))) {
                findViewById(R.id.amount_layout).setVisibility(View.GONE);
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
            findViewById(R.id.tip).setVisibility(View.GONE);
            findViewById(R.id.help_layout_11).setVisibility(View.GONE);
            amountTitle.setText(getString(R.string.phoneno_title));
            ((TextView) findViewById(R.id.amount_value)).setText(AppContext.phonenumber);

            ((TextView) findViewById(R.id.card_title1)).setText(R.string.cz_amount_title);
            ((TextView) findViewById(R.id.card_number1)).setText(AppContext.rcgAmountForShow);

            // Type 61 reuses the hidden card_title/card_number pair to show the actual amount,
            // while card_number1 shows the recharge amount.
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
            // Type 81 needs the serializable "bean" extra. Without it, extra.getAmount() below
            // throws a NullPointerException.
            extra = (UIMoneyBean) getIntent().getSerializableExtra("bean");
            ((TextView) findViewById(R.id.main_head_title)).setText("转账-请刷卡");
            amountTitle.setText("转账金额:");
            ((TextView) findViewById(R.id.amount_value)).setText(extra.getAmount() + "元");
            TextView card_kk_num = (TextView) findViewById(R.id.card_kk_num);
            TextView card_kk_num1 = (TextView) findViewById(R.id.card_kk_num1);
            card_kk_num.setVisibility(View.VISIBLE);
            card_kk_num1.setVisibility(View.VISIBLE);
            card_kk_num1.setText(extra.getReceiverBankCard());
        } else if (currentBusinessType == 91) {
            ((TextView) findViewById(R.id.main_head_title)).setText("乐收银-请刷卡");
            amountTitle.setText("刷卡金额:");
            ((TextView) findViewById(R.id.amount_value)).setText(AppContext.lsyAmountForShow + "元");
        }

    }

    /**
     * 刷卡动画
     */
    private void startSwip(int repeat) {
        // Swipe prompt: hides the IC image and slides the magnetic-card image from -0.9 to 1.0 of
        // its own width on the horizontal axis. A repeat of 0 plays it once; -1 loops it.
        icCard.clearAnimation();
        icCard.setVisibility(View.INVISIBLE);
        magneticCard.setVisibility(View.VISIBLE);
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, -0.9f,
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(DURATION);
        animation.setRepeatCount(repeat);
        animation.setRepeatMode(Animation.RESTART);
        magneticCard.startAnimation(animation);
        hand.setVisibility(View.GONE);
    }

    /**
     * 插卡动画
     */
    private void startINPUT() {
        // Insert prompt: hides the magnetic image and moves the IC image left by half the display
        // width in pixels, once. The value uses integer division, so a 1080-pixel display gives
        // -540.
        magneticCard.clearAnimation();
        magneticCard.setVisibility(View.INVISIBLE);
        icCard.setVisibility(View.VISIBLE);
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE,
                -AppContext.getDisplayWidth() / 2, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(DURATION);
        animation.setRepeatCount(0);
        animation.setRepeatMode(Animation.RESTART);
        icCard.startAnimation(animation);
    }

    /**
     * 输入密码的动画
     */
    private void changeToPWDAnim() {
        // PIN prompt: hides both card images and moves the hand 0.5 of its width right and 0.4 of
        // its height down, repeating until STOP_ALL_ANIM clears it.
        magneticCard.setVisibility(View.GONE);
        icCard.setVisibility(View.GONE);
        hand.setVisibility(View.VISIBLE);
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.0f
                , Animation.RELATIVE_TO_SELF, 0.4f);
        animation.setDuration(2000);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.RESTART);
        hand.startAnimation(animation);
    }

    /*
     * (non-Javadoc)
     * 
     * 业务开始。
     * @MethodName:        startBusiness
     * @Description:       业务开始。
     */
    private void startBusiness() {
        // ldRequestCard only registers a listener, so the thread ends quickly. An exception thrown
        // while making the request is reported as DEV_INTERACT_ERR with the E38 text.
        new Thread() {
            public void run() {
                try {
                    // 01 LD 请求读卡(请求刷卡)
                    ldRequestCard();
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":E38"));
                }
            }
        }.start();
    }

    /**
     * Logs the milliseconds elapsed since the start time l. For example, a request started 1500 ms
     * earlier logs 1500 next to the method label.
     */
    private void timeAnalysis(String method, long l) {

        long time = System.currentTimeMillis() - l;
        AppLogger.info("ICSwipAndPIN ============ " + method + "-------------" + time);
    }

    /**
     * Chooses the prompt text and amount sent to the reader, then waits for a magnetic or IC card.
     * The "12345" flag is tested first, so it wins over any business type.
     */
    private void ldRequestCard() {
        WaitCardType wct = WaitCardType.MAGNETIC_IC_CARD;
        String showText = getString(R.string.consume);

        if ("12345".equals(getIntent().getStringExtra("flag"))) {
            // A zero amount (twelve '0' characters) overwrites the shared AppContext.amount for
            // card-number reads and, below, for type 41. Later steps such as StartPBOCParam then
            // use zero as well.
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
        }

        final long l = System.currentTimeMillis();
        // Passes 60 to the reader as the wait limit. The result comes back on the listener, not
        // from this call.
        AppContext.AcApi.acI21bWaitingCard(wct, AppContext.amount, showText, 60,
                new WaitingCardListener() {

                    @Override
                    public void onWaitingCardSucc(CardType cardType) {
                        // Shows the progress dialog while the card is read. It is closed by
                        // enterPIN, by finish, or on an IC card mismatch.
                        Tools.showDialog(ICSwipAndPIN.this);

                        timeAnalysis("onWaitingCardSucc --> succ", l);
                        // With no card type, reading stops and the user gets a SWIP_FAILED toast
                        // with the E40 text.
                        if (cardType == null || cardType.name() == null) {
                            UIHelper.sendMsgToHandler(handler, SWIP_FAILED, getString(R.string.error_call_dev, ":E40"));
                            return;
                        }
                        // The type name is stored globally, because getPanAndTrack2,
                        // registCallback and enterPIN choose their branch by comparing
                        // AppContext.cardType with "MAGNETIC_CARD" and "IC_CARD".
                        AppContext.cardType = cardType.name();
                        mCardType = cardType.name();
                        AppLogger.info("onWaitingCardSucc,cardType:" + cardType.name());
                        getPanAndTrack2();
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        timeAnalysis("onWaitingCardSucc --> error", l);
                        // Reader errors go through commonErrorProcess, which chooses between
                        // ignoring, a timeout cancel, or SWIP_FAILED.
                        commonErrorProcess(errorCode, "错误码：" + errorCode + "  原因  :  " + errorMsg);

                    }
                });

    }

    /**
     * Runs after a PIN block is ready. Reads reader user-data slot 0 (6000 passed as the timeout)
     * and splits it into six-character batch and trace numbers.
     */
    private void readBatchNoSysNo() {
        new Thread() {
            public void run() {
                try {
                    final long l = System.currentTimeMillis();
                    AppContext.AcApi.acI21bGetUserData(0,
                            new GetUserDataListener() {

                                @Override
                                public void onError(int errCode, String errMsg) {

                                    timeAnalysis("acI21bGetUserData --> e", l);
                                    // 获取流水号失败
                                    UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
                                            getString(R.string.error_call_dev, ":E46#")
                                                    + "  错误码：" + errCode
                                                    + "  原因  :  " + errMsg);
                                }

                                @Override
                                public void onGetUserDataSucc(String batchNoSystemNo) {
                                    timeAnalysis("acI21bGetUserData --- > s", l);
                                    // For example, "000123000045" gives batchNo "000123" and
                                    // systemTrackingNumber "000045". A value shorter than 12
                                    // characters makes substring throw inside this callback.
                                    AppContext.batchNo = batchNoSystemNo.substring(0, 6);
                                    AppContext.systemTrackingNumber = batchNoSystemNo
                                            .substring(6, 12);
                                    // The incremented number must be stored on the reader before
                                    // nextBusiness opens the trading screen.
                                    updateSysNoToPOS();

                                }
                            }, 6000);
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":E64"));
                }

            }

        }.start();

    }

    // 交易流水号自增1个单位
    private void updateSysNoToPOS() {
        new Thread() {
            public void run() {
                try {
                    // Parses the trace number, adds one and reformats it, so "000045" becomes 46
                    // before Tools.formatSystemTrackingNo. AppContext holds the new value before
                    // the reader write succeeds. A non-numeric value throws NumberFormatException,
                    // which is reported as E65.
                    AppContext.systemTrackingNumber = Tools.formatSystemTrackingNo(
                            Integer.parseInt(AppContext.systemTrackingNumber) + 1);
                    final long l = System.currentTimeMillis();
                    // Writes the new number to user-data slot 1. Only a successful write continues
                    // to nextBusiness; an error ends with a DEV_INTERACT_ERR toast with the E49
                    // text.
                    AppContext.AcApi.acI21bSetUserData(1, AppContext.systemTrackingNumber,
                            new SetUserDataListener() {

                                @Override
                                public void onError(int errCode, String errMsg) {
                                    AppLogger.info("流水号自增1个单位,失败"
                                            + "errCode:" + errCode + ",errDesc:" + errMsg);

                                    timeAnalysis("acI21bGetUserData --- > e", l);
                                    // 自增失败
                                    UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
                                            getString(R.string.error_call_dev, ":E49#")
                                                    + "  错误码：" + errCode
                                                    + "  原因  :  " + errMsg);
                                }

                                @Override
                                public void onSetUserDataSucc() {
                                    AppLogger.info("流水号自增1个单位");

                                    timeAnalysis("acI21bGetUserData --- > s", l);
                                    nextBusiness();
                                }
                            }, 6000);
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":E65"));
                }
            }

        }.start();

    }

    /**
     * Opens the trading screen for the business type. Type 81 never reaches here, because
     * PIN_SUCCESS sends it elsewhere first. Type 91 and any unlisted type open nothing and just
     * finish.
     */
    private void nextBusiness() {
        if (currentBusinessType == 21) {
            startActivity(new Intent(ICSwipAndPIN.this, ICTrading.class));
        } else if (currentBusinessType == 92) {
            Intent intent = new Intent(ICSwipAndPIN.this, ICTrading.class);
            // Type 92 passes the card type name and the business type to ICTrading as extras; the
            // other types pass nothing.
            intent.putExtra("ICFlag", mCardType);
            intent.putExtra("currentBusinessType", 92);
            startActivity(intent);
        } else if (currentBusinessType == 31) {
            startActivity(new Intent(ICSwipAndPIN.this, ICUndoTrading.class));
        } else if (currentBusinessType == 41) {
            startActivity(new Intent(ICSwipAndPIN.this, ICBalanceQuery.class));
        } else if (currentBusinessType == 51) {
            startActivity(new Intent(ICSwipAndPIN.this, ICCCPBTrading.class));
        } else if (currentBusinessType == 61) {
            startActivity(new Intent(ICSwipAndPIN.this, ICMRTrading.class));
        } else if (currentBusinessType == 71) {
            startActivity(new Intent(ICSwipAndPIN.this, ICKcTrading.class));
        }
        // Stops all animations before finishing so no looping animation outlives the screen.
        UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
        finish();
    }


    private void getPanAndTrack2() {
        // With the "flag" extra "12345" this branch reads only the PAN into creditCardNoField48
        // and then finishes with no PIN step.
        if ("12345".equals(getIntent().getStringExtra("flag"))) {
            final long l = System.currentTimeMillis();
            // Reads the plain card number. On success the screen closes without a PIN and without
            // touching the batch or trace numbers.
            AppContext.AcApi.acI21bGetPANPlain(new GetPANListener() {

                @Override
                public void onError(int errCode, String errMsg) {

                    timeAnalysis("acI21bGetPANPlain --- > e", l);
                    commonErrorProcess(errCode, getString(R.string.error_call_dev, ":E421#")
                            + "  错误码：" + errCode + "  原因  :  " + errMsg);

                }

                @Override
                public void onGetPANSucc(String pan) {
                    timeAnalysis("acI21bGetPANPlain --- > s", l);
                    // The card number is kept both in full and masked through Tools.hideCardNo, in
                    // the credit-card fields rather than the debit ones.
                    AppContext.creditCardNoField48 = pan;
                    AppContext.creditCardNoForShow = Tools
                            .hideCardNo(AppContext.creditCardNoField48);
                    UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
                    finish();

                }
            });
        } else {
            // A magnetic card first reads its number through getPan, whose error path sets
            // debitCardNoField2 to "". When the field is empty at this point, registCallback is
            // skipped. IC cards go straight to registCallback, which starts the chip transaction.
            if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
                getPan();
                if (TextUtils.isEmpty(AppContext.debitCardNoField2)) {
                    return;
                }
            }
            registCallback();
        }
    }

    /**
     * 注册回调，刷卡注册一个事件
     */
    @SuppressLint("SimpleDateFormat")
    private void registCallback() {
        // Magnetic cards already have their number, so they go either to the type 92 server check
        // or straight to the PIN dialog.
        if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
            if (currentBusinessType == 92) {
                checkCreditCard(AppContext.debitCardNoField2);
            } else {
                UIHelper.sendMsgToHandler(handler, INPUT_PIN);
            }
        } else if ("IC_CARD".equals(AppContext.cardType)) {

            StartPBOCParam startPBOCParam = new StartPBOCParam();
            // The authorised amount is the shared AppContext.amount, which ldRequestCard set to
            // zeros for balance queries and card-number reads.
            startPBOCParam.setAuthorizedAmount(AppContext.amount);
            startPBOCParam.setForbidContactCard(false);
            startPBOCParam.setForbidContactlessCard(false);
            startPBOCParam.setForbidMagicCard(false);
            startPBOCParam.setForceOnline(true);
            startPBOCParam.setOtherAmount("000000000000");
            // 这里使用短格式（yyMMdd / HHmmss）传递交易日期和时间
            SimpleDateFormat df = new SimpleDateFormat("yyMMddHHmmss");
            String tradeTime = df.format(new Date());
            // Date and time both come from one formatted string, the first six and last six
            // characters. They cannot disagree even if the clock crosses midnight between calls.
            startPBOCParam.setDate(tradeTime.substring(0, 6));
            startPBOCParam.setTime(tradeTime.substring(6, 12));
            if (currentBusinessType == 31) {
                // 撤销
                startPBOCParam.setTransactionType((byte) 0x20);
            } else if (currentBusinessType == 41) {
                // 余额查询
                startPBOCParam.setTransactionType((byte) 0x30);
            } else {
                // Consume
                startPBOCParam.setTransactionType((byte) 0x00);

            }
            final long l = System.currentTimeMillis();
            // Two listeners are passed. The EMVProcessListener receives track 2 and posts
            // SWIP_SUCCESS, which switches the screen to the PIN look. The PBOCStartListener
            // receives the chip data for field55 and decides between the server check and the PIN
            // dialog.
            AppContext.AcApi.acI21bStartPBOC(startPBOCParam, new EMVProcessListener() {

                        @Override
                        public void onError(int errCode, String errMsg) {
                            timeAnalysis("acI21bStartPBOC --- > e", l);
                            commonErrorProcess(errCode, getString(R.string.error_call_dev, ":E422#")
                                    + "  错误码：" + errCode + "  原因  :  " + errMsg);

                        }

                        @Override
                        public void onEMVProcessSucc(
                                MPosEMVProcessResult result) {
                            timeAnalysis("acI21bStartPBOC --- > s", l);
                            // Normalises track 2: upper case, cut at the first 'F', then 'D'
                            // replaced by '='. For example, "1234D2512F" becomes "1234=2512", the
                            // four characters after '=' ("2512") become validity, and "1234"
                            // becomes the card number. Without a 'D', indexOf returns -1 and
                            // substring(0, -1) throws.
                            String track2 = result.gettTrack2().toUpperCase();
                            if (track2.indexOf("F") != -1) {
                                track2 = track2.substring(0, track2.indexOf("F"));
                            }

                            track2 = track2.replace("D", "=");
                            AppContext.track2Data = track2;
                            int validityIndex = track2.indexOf("=");
                            AppContext.validity = track2.substring(validityIndex + 1,
                                    validityIndex + 5);
                            AppContext.panSerial = result.getPanSerial();
                            AppLogger.info("panSerial:" + AppContext.panSerial);
                            AppContext.debitCardNoField2 = track2.substring(0,
                                    track2.indexOf("="));

                            boolean needNext = true;
                            // For type 31 the card must match the original trade: the last four
                            // digits of the read number are compared with the last four of the
                            // stored masked number. For example, "...1234" against "****1234"
                            // matches. A mismatch shows a toast and cancels.
                            if (currentBusinessType == 31) {
                                int len = AppContext.debitCardNoField2.length();
                                String cardNo = AppContext.debitCardNoField2.substring(len - 4,
                                        len);
                                int len2 = AppContext.debitCardNoForShow.length();
                                String cardNo2 = AppContext.debitCardNoForShow.substring(len2 - 4,
                                        len2);
                                if (!cardNo.equals(cardNo2)) {
                                    needNext = false;
                                    Tools.showToast(ICSwipAndPIN.this,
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
                            // SWIP_SUCCESS is only posted when the card passed the check above.
                            if (needNext) {
                                UIHelper.sendMsgToHandler(handler, SWIP_SUCCESS);
                            }

                        }
                    },
                    new PBOCStartListener() {

                        @Override
                        public void onError(int errCode, String errMsg) {
                            timeAnalysis("acI21bStartPBOC --- > PBOCStartListener --->  e",
                                    l);
                            commonErrorProcess(errCode, getString(R.string.error_call_dev,
                                    ":E43#") + errCode);

                        }

                        @Override
                        public void onPBOCStartSuccess(StartPBOCResult result) {
                            timeAnalysis("acI21bStartPBOC --- > PBOCStartListener --->  s",
                                    l);
                            // The chip data is stored as a hex string for later use in field55.
                            AppContext.field55 = ISO8583Utile.bytesToHexString(result
                                    .getiCCardData());
                            // Same branching as the magnetic path: type 92 checks the card on the
                            // server first, every other type opens the PIN dialog.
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
     * 
     * @MethodName:        getPinblock
     * @Description:       获取pinBlock。
     * @param truePwd
     */
    private void getPinblock(final String truePwd) {
        // Builds the PIN block from the typed PIN on a background thread. On success the hex form
        // is stored in AppContext.pinBlock and PIN_SUCCESS continues the chain; errors go through
        // commonErrorProcess.
        new Thread(new Runnable() {

            @Override
            public void run() {
                final long l = System.currentTimeMillis();
                AppContext.AcApi.acI21bGetEncPinblock(truePwd,
                        new GetEncPinblockListener() {

                            @Override
                            public void onError(int errCode, String errMsg) {
                                timeAnalysis("acI21bGetEncPinblock --- > e", l);
                                commonErrorProcess(errCode,
                                        getString(R.string.error_call_dev, ":E423#")
                                                + "  错误码：" + errCode
                                                + "  原因  :  "
                                                + errMsg);
                            }

                            @Override
                            public void GetEncPinbockSucc(byte[] pinblock) {
                                timeAnalysis("acI21bGetEncPinblock --- > s", l);
                                AppContext.pinBlock = ISO8583Utile
                                        .bytesToHexString(pinblock);
                                timeAnalysis("acI21bGetEncPinblock --- > s ", l);
                                UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
                            }

                        });
            }

        }).start();

    }

    /**
     * 获取二磁道内容
     * @MethodName:        getTrack2Data
     * @Description:       获取二磁道内容
     */
    private void getTrack2Data() {
        // Reads the plain tracks and stores track 2 with the same 'F' cut and 'D' to '=' rule as
        // the chip path. Track 1, track 3 and the expiry are not kept, and no handler message is
        // posted.
        final long l = System.currentTimeMillis();
        AppContext.AcApi
                .acI21bGetTrackDataPlain(new GetTrackDataPlainListener() {

                    @Override
                    public void onError(int errCode, String errMsg) {
                        timeAnalysis("acI21bGetTrackDataPlain --- > e", l);
                        commonErrorProcess(errCode, getString(R.string.error_call_dev,
                                ":E424#") + "  错误码：" + errCode + "  原因  :  " + errMsg);
                    }

                    @Override
                    public void GetTrackDataPlainListener(String track1Data,
                                                          String track2Data, String track3Data) {
                        timeAnalysis("acI21bGetTrackDataPlain --- > s", l);
                        String track2 = track2Data.toUpperCase();
                        if (track2.indexOf("F") != -1) {
                            track2 = track2.substring(0, track2.indexOf("F"));
                        }

                        AppContext.track2Data = track2.replace("D", "=");
                    }
                });
    }

    /**
     * 获取磁道卡卡号。
     * @MethodName:        getPan
     * @Description:       获取磁道卡卡号。
     */
    private void getPan() {
        // On success the card number and its masked form are stored before track 2 is requested.
        // On error the number is set to "", which is what getPanAndTrack2's emptiness test looks
        // for.
        final long l = System.currentTimeMillis();
        AppContext.AcApi
            .acI21bGetPANPlain(
                new GetPANListener() {
                    
                    @Override
                    public void onGetPANSucc(String pan) {
                        // 获取卡号成功,则获取二磁道内容
                        timeAnalysis("acI21bGetPANPlain --- > s", l);
                        AppContext.debitCardNoField2 = pan;
                        AppContext.debitCardNoForShow = Tools
                                .hideCardNo(AppContext.debitCardNoField2);
                        getTrack2Data();
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        timeAnalysis("acI21bGetPANPlain --- > e", l);
                        AppContext.debitCardNoField2 = "";
                        commonErrorProcess(errCode, getString(R.string.error_call_dev,
                                ":E425#") + "  错误码：" + errCode + "  原因  :  " + errMsg);
                    }
                });
    }

    /**
     * 读卡成功后切换到输入密码的动画和卡号显示
     **/
    private void chgeEnterPIN() {
        // Runs on the UI thread for SWIP_SUCCESS. It ends the swipe/insert loop, starts the hand
        // animation, and shows the masked card number in the slot used by the business type.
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

	/*
     * (non-Javadoc)
	 * 
	 * 取消交易。
	 * @MethodName:        cancelOperate
	 * @Description:       取消交易。
	 */
    private void cancelOperate() {

        // Shared exit path for the back button, the back key, the SWIP_FAILED and PIN_FAILED codes
        // it lists, timeouts and an IC card mismatch. It always resets the IC reader, stops the
        // animations and finishes.
        Tools.showToast(this, getString(R.string.user_cancle));
        Tools.resetDevice(DevizeType.IC);
        // When the "flag" extra is "12345", no screen is opened and the activity only finishes.
        // Type 91 closes the device instead of navigating. Types not listed also just finish.
        if (!"12345".equals(getIntent().getStringExtra("flag"))) {
            if (currentBusinessType == 31) {
                startActivity(new Intent(ICSwipAndPIN.this, OrderScreen.class));
            } else if (currentBusinessType == 21) {
                // A VIP flag of "S" or "Y" returns to ConsumeScreenVip with the stored VIP
                // content; any other flag returns to ConsumeScreen.
                if (TextUtils.equals("S", AppContext.getVipFlag())
                        || TextUtils.equals("Y", AppContext.getVipFlag())) {
                    Intent intent = new Intent(ICSwipAndPIN.this,
                            ConsumeScreenVip.class);
                    intent.putExtra("content", AppContext.getVipContent());
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(ICSwipAndPIN.this,
                            ConsumeScreen.class);
                    startActivity(intent);
                }
            } else if (currentBusinessType == 92) {
                startActivity(new Intent(ICSwipAndPIN.this, UIRzSwipCardOne.class));
            } else if (currentBusinessType == 41) {
                // whichPage is set before UINavi starts, so the navigation screen opens on its
                // TOOL page.
                AppContext.whichPage = NaviPage.TOOL;
                startActivity(new Intent(ICSwipAndPIN.this, UINavi.class));
            } else if (currentBusinessType == 91) {
                closeDevice();
            }
        }
        UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
        finish();

    }

    @Override
    public void onClick(View v) {
        // Only the header back view has a click action; it cancels the trade.
        switch (v.getId()) {
            case R.id.main_head_back:
                cancelOperate();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys return true without calling super. Back cancels the trade and also returns
        // true, so the default back handling is not run as well.
        boolean isvalied = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                // 调整音量
                break;
            case KeyEvent.KEYCODE_BACK:
                cancelOperate();
                break;
            default:
                isvalied = super.onKeyDown(keyCode, event);
                break;
        }
        return isvalied;
    }

    /**
     * handler
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Each case plays one animation and schedules the other after DURATION, after
                // removing any pending copy so only one loop runs. For example: swipe at 0 ms,
                // insert at 2000 ms, swipe at 4000 ms.
                case START_INSERT:
                    startINPUT();
                    // handler is set to null in onDestroy; the checks keep a message still being
                    // handled then from rescheduling the loop.
                    if (handler != null) {
                        handler.removeMessages(START_SWIP);
                        handler.sendEmptyMessageDelayed(START_SWIP,
                                DURATION);
                    }
                    break;
                case START_SWIP:
                    startSwip(0);
                    if (handler != null) {
                        handler.removeMessages(START_INSERT);
                        handler.sendEmptyMessageDelayed(START_INSERT,
                                DURATION);
                    }
                    break;
                // Breaks the swipe/insert loop and switches to the hand animation for PIN entry.
                case STOP_SWIP_INSERT_ANIM:
                    if (handler != null) {
                        handler.removeMessages(START_SWIP);
                        handler.removeMessages(START_INSERT);
                    }
                    icCard.clearAnimation();
                    magneticCard.clearAnimation();
                    changeToPWDAnim();
                    break;
                // Removes the loop messages and clears all three animations without starting a new
                // one.
                case STOP_ALL_ANIM:
                    if (handler != null) {
                        handler.removeMessages(START_SWIP);
                        handler.removeMessages(START_INSERT);
                    }
                    icCard.clearAnimation();
                    magneticCard.clearAnimation();
                    hand.clearAnimation();
                    break;
                case SWIP_SUCCESS:
                    // 进入输入pin
                    chgeEnterPIN();
                    break;
                // msg.obj holds the error text, or "" when it is missing. The four listed arg1
                // codes cancel the trade; any other code only shows the text.
                case SWIP_FAILED:
                    String swipErrMsg = "";
                    if (msg.obj == null) {
                        swipErrMsg = "";
                    } else {
                        swipErrMsg = (String) msg.obj;
                    }
                    if (msg.arg1 == 36369
                            || msg.arg1 == 36370
                            || msg.arg1 == 21
                            || msg.arg1 == 36352) {
                        cancelOperate();
                    } else {
                        Tools.showToast(ICSwipAndPIN.this, swipErrMsg);
                    }
                    break;
                case DEV_INTERACT_ERR:
                    // arg1 555 comes from commonErrorProcess for its timeout codes. The trade is
                    // cancelled before the timeout toast is shown.
                    if (msg.arg1 == 555) {
                        cancelOperate();
                        Tools.showToast(ICSwipAndPIN.this, getString(R.string.error_operator_timeout, getString(R.string.error_cancel_trade_tips)));
                    } else {
                        Tools.showToast(ICSwipAndPIN.this, msg.obj == null ? ""
                                : (String) msg.obj);
                    }
                    break;
                case PIN_SUCCESS:
                    // Type 81 continues to UIPayerActivity with the bean, sets kkpinbloctype to
                    // "1" and resets the reader. It returns before the batch and trace numbers are
                    // read.
                    if (currentBusinessType == 81) {
                        AppContext.kkpinbloctype = "1";
                        Intent intent = new Intent(ICSwipAndPIN.this,
                                UIPayerActivity.class);
                        intent.putExtra("bean", extra);
                        startActivity(intent);
                        Tools.resetDevice(DevizeType.IC);
                        ICSwipAndPIN.this.finish();
                        return;
                    }
                    AppLogger.info("AppContext.pinBlock 2=======================");
                    // 获取流水号
                    readBatchNoSysNo();

                    break;

                case PIN_FAILED:
                    String errorMsg = "";
                    if (msg.obj == null) {
                        errorMsg = "";
                    } else {
                        errorMsg = (String) msg.obj;
                    }
                    if (msg.arg1 == 36369) {
                        cancelOperate();
                    } else {
                        Tools.showToast(ICSwipAndPIN.this, "input pin error:"
                                + msg.arg1 + errorMsg);
                    }
                    break;

                case INPUT_PIN:
                    enterPIN();
                    break;
                // Shows the progress dialog while the PIN block is produced; the empty-PIN case
                // below skips the reader call.
                case CREATE_PINBLOK:
                    Tools.showDialog(ICSwipAndPIN.this);
                    String truePwd = (String) msg.obj;
                    // An empty PIN skips acI21bGetEncPinblock and sets a pinblock of sixteen 'F's.
                    // It goes on as PIN_SUCCESS, so the batch/trace read and increment still run.
                    if (TextUtils.isEmpty(truePwd)) {
                        AppContext.pinBlock = "FFFFFFFFFFFFFFFF";
                        UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
                    } else {
                        getPinblock(truePwd);
                    }

                    break;
                // Posted by the PIN dialog's cancel text. Unlike cancelOperate, it does not reset
                // the reader or open another screen; only type 91 closes the device.
                case DEV_INTERACT_CANCLE:
                    if (currentBusinessType == 91) {
                        closeDevice();
                    }
                    finish();
                    break;
                // resultCode "00" opens the PIN dialog, while "01" and "02" show their toast and
                // close the screen. Any other resultCode leaves the screen open with nothing
                // further happening.
                case CHECK_SUCCESS:
                    if ("00".equals(resultCode)) {
                        // 直接进入密码输入
                        enterPIN();
                    } else if ("01".equals(resultCode)) {
                        Tools.showToast(ICSwipAndPIN.this, getString(R.string.t0_credit_not_support));
                        finish();
                    } else if ("02".equals(resultCode)) {
                        Tools.showToast(ICSwipAndPIN.this, getString(R.string.t0_credit_not_credit));
                        finish();
                    }
                    break;
                // Posted for a non-"00" server code and for any exception in checkCreditCard,
                // including network and JSON errors.
                case CHECK_FAILED:
                    Tools.showToast(ICSwipAndPIN.this, "校验信用卡失败");
                    finish();
                    break;
            }
        }

    };

    /**
     * 处理通用异常
     * 1,操作超时:直接取消交易，并提示用户“操作超时”
     *
     * @MethodName: commonErrorProcess
     */
    private void commonErrorProcess(int code, String msg) {
        // Codes 12 and 18 are dropped with no message, so the screen keeps waiting. Codes 3 and
        // 36368 post DEV_INTERACT_ERR with the 555 that the handler reads as a timeout. Every
        // other code goes to SWIP_FAILED with the code and text.
        if (code == 12 || code == 18) {
            // 这些错误码不做处理
            return;
        }
        if (code == 3
                || code == 3
                || code == 36368) {
            // 需要取消，并提示操作超时
            UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, 555);
        } else {
            UIHelper.sendMsgToHandler(handler, SWIP_FAILED, code, msg);
        }
    }


    /**
     * Runs on the UI thread. It closes the progress dialog, stops all animation and builds a PIN
     * dialog that shows the amount and masked card number. The dialog is not cancelable, so only
     * its OK button or cancel text leave it.
     */
    private void enterPIN() {
        Tools.closeDialog();
        UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);// 得到LayoutInflater对象.

        View confirm = inflater.inflate(R.layout.input_pwd_layout, null);// 加载信息
        TextView amountTitle = (TextView) confirm.findViewById(R.id.amount_title32);
        TextView amountView = (TextView) confirm.findViewById(R.id.amount_value32);
        amountView.setText(AppContext.amountForShow);
        TextView cardView = (TextView) confirm.findViewById(R.id.card_number132);
        TextView cardTitleView = (TextView) confirm.findViewById(R.id.card_title132);
        cardView.setText(Tools.hideCardNo(AppContext.debitCardNoField2));

        final EditText pwd = (EditText) confirm.findViewById(R.id.input_pwd_32);

        // Type 51 shows the credit card in the main slot and the debit card in a second row. For a
        // magnetic card, that row is masked again from debitCardNoField2.
        if (currentBusinessType == 51) {
            cardTitleView.setText(R.string.ccpb_card_title);
            cardView.setText(AppContext.creditCardNoForShow);
            TextView creditCardTitle = (TextView) confirm.findViewById(R.id.card_title32);
            creditCardTitle.setVisibility(View.VISIBLE);
            creditCardTitle.setText(R.string.card_no_title);
            TextView creditNumber = (TextView) confirm.findViewById(R.id.card_number32);
            creditNumber.setVisibility(View.VISIBLE);
            creditNumber.setText(AppContext.debitCardNoForShow);

            if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
                creditNumber.setText(Tools.hideCardNo(AppContext.debitCardNoField2));
            }
        } else if (currentBusinessType == 61) {
            // Type 61 fills the extra row but keeps it hidden in the dialog.
            TextView creditCardTitle = (TextView) confirm.findViewById(R.id.ext_data_title32);
            creditCardTitle.setVisibility(View.GONE);
            creditCardTitle.setText(R.string.sjcz_bankcardno_title);
            TextView creditNumber = (TextView) confirm.findViewById(R.id.ext_data32);
            creditNumber.setVisibility(View.GONE);
            creditNumber.setText(AppContext.debitCardNoForShow);
        }
        String showText = getString(R.string.consume);
        // Type 41 writes "0.00" into the shared AppContext.amountForShow and hides the amount row.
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
            // Type 91 replaces the amount shown with the lsy amount.
            showText = getString(R.string.tool_lsy_title);
            amountView.setText(AppContext.lsyAmountForShow);
        }
        TextView alertTitle = (TextView) confirm.findViewById(R.id.main_head_title);
        alertTitle.setText(showText);

        ImageView icon = (ImageView) confirm.findViewById(R.id.main_head_back);
        icon.setVisibility(View.VISIBLE);
        icon.setImageResource(R.drawable.app_icon_small);

        TextView cancelTrade = (TextView) confirm.findViewById(R.id.main_head_right_text);
        cancelTrade.setVisibility(View.VISIBLE);
        cancelTrade.setText(getString(R.string.btn_cancel));
        cancelTrade.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                UIHelper.sendMsgToHandler(handler, DEV_INTERACT_CANCLE, 555);
                pwdEnterDialog.dismiss();
            }

        });

        // OK posts the raw PIN text, possibly empty, as CREATE_PINBLOK and dismisses the dialog;
        // the handler decides what an empty PIN does.
        Button pwdEnsure = (Button) confirm.findViewById(R.id.pwd_ok_btn_14);
        pwdEnsure.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                UIHelper.sendMsgToHandler(handler, CREATE_PINBLOK, pwd.getText()
                        .toString());
                pwdEnterDialog.dismiss();
            }

        });

        // pwdEnterDialog is assigned before show(), and both click listeners dismiss through this
        // field, so it must be set before any click can happen.
        pwdEnterDialog = new Dialog(this, R.style.MyDialogs);
        pwdEnterDialog.setContentView(confirm);
        pwdEnterDialog.setCancelable(false);
        pwdEnterDialog.setCanceledOnTouchOutside(false);
        pwdEnterDialog.show();
    }

    /**
     * Drops all pending handler messages and nulls the handler, which stops the animation loop.
     * Any further posts then go to a null handler.
     */
    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        handler = null;
        pwdEnterDialog = null;
        super.onDestroy();
    }

    /**
     * isSending is never reset, so at most one server check runs for each activity instance. The
     * card number is read from AppContext.debitCardNoField2 and posted on a background thread. The
     * JSON reply's code selects CHECK_SUCCESS or CHECK_FAILED, and resultCode is read later by the
     * CHECK_SUCCESS case.
     */
    private void checkCreditCard(final String cardNum) {
        if (!isSending) {
            isSending = true;
            new Thread() {
                public void run() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("cardNo", AppContext.debitCardNoField2);
                    AppLogger.info("cardNo------------------->" + Tools.hideCardNo(AppContext.debitCardNoField2));
                    try {
                        String rt = Caller.doPost1(params, "", "Android",
                                "https://v.pos-service.example/customerapp//validCreditAndBank");
                        JSONObject jsonObject = new JSONObject(rt);
                        code = jsonObject.optString("code");
                        resultCode = jsonObject.optString("resultCode");
                        msg = jsonObject.optString("msg");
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
     * Asks the reader to close. Only the success callback exists, and it just logs.
     */
    public void closeDevice() {
        AppContext.AcApi.acI21bCloseDevice(new CloseDeviceListener() {

            @Override
            public void closeSucc() {
                AppLogger.info("断开成功");
            }
        });
    }

    /**
     * Every finish path, including nextBusiness and cancelOperate, also closes the progress dialog
     * opened by Tools.showDialog.
     */
    @Override
    public void finish() {
        super.finish();
        Tools.closeDialog();
    }
}
