/*
 * Runs one card-read session on an external reader. It waits for a magnetic or chip card, reads
 * the card data, gets a PIN block, advances the tracking number stored on the reader, then opens
 * the next activity for the chosen business type. onCreate sets up the screen and starts
 * ldRequestCard on a worker thread. Reader callbacks then chain through getPanAndTrack2,
 * registCallback, the PIN steps, readBatchNoSysNo, updateSysNoToPOS and nextBusiness, with UI work
 * and branching routed through the main-thread handler by message code. Results pass to later
 * screens mostly through static AppContext fields such as debitCardNoField2, track2Data, field55,
 * pinBlock, batchNo and systemTrackingNumber.
 */
package com.lansavex.bramelin.mobile.ui.landi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landicorp.android.mpos.reader.PBOCStartListener;
import com.landicorp.android.mpos.reader.model.InputPinParameter;
import com.landicorp.android.mpos.reader.model.StartPBOCParam;
import com.landicorp.android.mpos.reader.model.StartPBOCResult;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.mpos.reader.BasicReaderListeners.CardType;
import com.landicorp.mpos.reader.BasicReaderListeners.CloseDeviceListener;
import com.landicorp.mpos.reader.BasicReaderListeners.EMVProcessListener;
import com.landicorp.mpos.reader.BasicReaderListeners.EncryptPinDataListener;
import com.landicorp.mpos.reader.BasicReaderListeners.GetPANListener;
import com.landicorp.mpos.reader.BasicReaderListeners.GetTrackDataPlainListener;
import com.landicorp.mpos.reader.BasicReaderListeners.WaitCardType;
import com.landicorp.mpos.reader.model.EncryptPinData;
import com.landicorp.mpos.reader.model.MPosEMVProcessResult;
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
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Activity shown while a card is presented and the PIN is entered. As its own click listener it
 * catches the header back button.
 */
public class LDSwipAndPIN extends Activity implements OnClickListener {

	/**
	 * The two animation-stop codes and the constants below are all used as Message.what values in
	 * one switch. They must stay distinct from each other.
	 */
	private static final int STOP_SWIP_INSERT_ANIM = 0x36;
	private static final int STOP_ALL_ANIM = 0x156;
    /**
     * magneticCard and icCard are animated in turn while the reader waits. hand is animated only
     * during external PIN-pad entry.
     */
    private ImageView magneticCard, icCard, hand;
    private TextView pageTitle, cardNumber;
    /**
     * Name of the CardType the reader reported. It stays empty until a card is detected and is
     * forwarded to LDTrading as "ICFlag" for type 0x5c.
     */
    private String mCardType = "";
    /**
     * Guards checkCreditCard against starting a second validation request. Nothing shown here
     * clears it, so it allows one request per activity instance.
     */
    private boolean isSending = false;
    /**
     * Written by checkCreditCard's worker thread from the JSON reply and read on the main thread
     * in the CHECK_SUCCESS case. Callback parameters named msg shadow the msg field inside those
     * callbacks.
     */
    private String code, resultCode, msg;

	/**
	 * Used both as each animation's length in milliseconds and as the delay between alternating
	 * START_SWIP and START_INSERT messages. Each swap therefore lands as the previous animation
	 * ends.
	 */
	private static final int DURATION = 2000;
    private static final int START_SWIP = 0x4D2;
    private static final int START_INSERT = 0x10E1;
    /**
     * Carries the PIN typed in the in-app dialog as the message obj.
     */
    private static final int CREATE_PINBLOK = 0x909;
    private static final int CHECK_SUCCESS = 0x3;
    private static final int CHECK_FAILED = 0x2;
    private static final int SWIP_SUCCESS = 0x64;
    /**
     * Despite its name, this is the generic error path for any reader error that
     * commonErrorProcess does not filter out.
     */
    private static final int SWIP_FAILED = -0x64;
    private static final int PIN_SUCCESS = 0xc8;
    private static final int PIN_FAILED = -0xc8;
    private static final int DEV_INTERACT_ERR = 0x908;
    private static final int DEV_INTERACT_CANCLE = 0x90A;
    /**
     * Opens the in-app PIN dialog. It is sent only when the ld18 tag is "0".
     */
    protected static final int INPUT_PIN = 0x90B;
	/**
	 * Set only for business type 0x51 from the "bean" extra and null otherwise. It is forwarded
	 * unchanged to UIPayerActivity after the PIN.
	 */
	private UIMoneyBean extra;
	/**
	 * Recreated on every enterPIN call. The dialog's button listeners read this field, so they
	 * always act on the most recent dialog.
	 */
	private Dialog pwdEnterDialog;
	/**
	 * Filled in setupView from the "businessType" extra, default 0x15 (21). It selects the labels,
	 * reader parameters, error returns and follow-up activity throughout.
	 */
	private int currentBusinessType;
	private ImageView showImg;
	/**
	 * Millisecond timestamp taken just before waitingCard, used by timeAnalysis.
	 */
	private long startTime;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while the user is away from the phone handling the card.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.me_ldswipcard_layout);
        // Must run before the test below because setupView is what assigns currentBusinessType.
        // Without it the field would still be 0 and the type-61 branch could never match.
        setupView();
        // Type 61 (0x3d) or intent flags equal to 12345 start the alternating swipe/insert loop
        // driven by the handler. Otherwise startSwip(-1) passes -1, which equals
        // Animation.INFINITE, so only the magnetic card slides, forever.
        if(currentBusinessType==61){
			UIHelper.sendMsgToHandler(handler, START_SWIP);
		}else if(12345==getIntent().getFlags()){
			UIHelper.sendMsgToHandler(handler, START_SWIP);
		}else{
			startSwip(-1);
		}
        // Card reading starts at once, independently of the animation. Both run until a reader
        // callback stops the animations.
        startBusiness();
    }

    /**
     * Looks up the views, reads the business type, and fills the header and amount rows for that
     * type. Amounts come from AppContext strings filled by earlier screens.
     */
    @SuppressLint("NewApi")
	private void setupView() {
    	magneticCard = (ImageView) findViewById(R.id.magnetic_card_img);
        icCard = (ImageView) findViewById(R.id.ic_card_img);
        hand = (ImageView) findViewById(R.id.hand);
        pageTitle = (TextView) findViewById(R.id.main_head_title);
        pageTitle.setText(getString(R.string.plz_swipe));
        showImg = (ImageView) findViewById(R.id.pos_icon);
        // An ld18 tag of "0" swaps the terminal image and hides the hand. The same test reappears
        // wherever the code chooses between in-app PIN entry and the reader's own PIN entry.
        if(AppContext.getLd18tag(LDSwipAndPIN.this).trim().equals("0")){
			showImg.setBackground(getResources().getDrawable(R.drawable.m18_face));
			hand.setVisibility(View.INVISIBLE);
		}
        TextView smallTitle = (TextView) findViewById(R.id.small_label);
        smallTitle.setVisibility(View.VISIBLE);
        TextView amountTitle = (TextView) findViewById(R.id.amount_title);
        cardNumber = (TextView) findViewById(R.id.card_number1);

        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);

        // Every label branch below and all later flow depend on this value. An intent without the
        // extra behaves as type 0x15.
        currentBusinessType = getIntent().getIntExtra("businessType", 0x15);

        if (currentBusinessType == 0x1f) {
            smallTitle.setText(getString(R.string.repeal_));
            amountTitle.setText(getString(R.string.repeal_amount));
            TextView amountValue = (TextView) findViewById(R.id.amount_value);
            amountValue.setText(AppContext.amountForShow);
        } else if (currentBusinessType == 0x15||currentBusinessType==0x5c) {
            smallTitle.setText(getString(R.string.consume_));
            amountTitle.setText(getString(R.string.consume_amount));
            TextView amountValue = (TextView) findViewById(R.id.amount_value);
            amountValue.setText(AppContext.amountForShow);
        } else if (currentBusinessType == 0x29) {
            smallTitle.setText(getString(R.string.balance_));
            amountTitle.setVisibility(View.INVISIBLE);
            amountTitle.setVisibility(View.GONE);
            TextView amountValue = (TextView) findViewById(R.id.amount_value);
            amountValue.setVisibility(View.GONE);
        } else if (currentBusinessType == 0x33) {
            smallTitle.setText(getString(R.string.tool_function_sub_title1));
            TextView dikkuTip = (TextView) findViewById(R.id.tip);
            dikkuTip.setVisibility(View.GONE);
            LinearLayout dikkuTipLayout = (LinearLayout) findViewById(R.id.help_layout_11);
            dikkuTipLayout.setVisibility(View.GONE);
            // With flags 12345 the card is read only to capture its number, so the amount row is
            // hidden.
            if(12345==getIntent().getFlags()){
				RelativeLayout amountLayout = (RelativeLayout) findViewById(R.id.amount_layout);
				amountLayout.setVisibility(View.GONE);
				pageTitle.setText(getString(R.string.tool_function_sub_title2));
			}else{
				// Otherwise this type shows the stored credit card number plus two amounts:
				// amountForShow and ccpbAmountForShow.
				pageTitle.setText(getString(R.string.tool_function_sub_title3));
				TextView cardTitle = (TextView) findViewById(R.id.card_title1);
				cardTitle.setText(R.string.content_sub_title1);
				cardNumber.setText(AppContext.creditCardNoForShow);
				TextView ccpbAmountTitle = (TextView) findViewById(R.id.amount_title);
				ccpbAmountTitle.setText(getString(R.string.ccpb_edit_text_tips_1));
				TextView ccpbAmountValue = (TextView) findViewById(R.id.amount_value);
				ccpbAmountValue.setText(AppContext.amountForShow);
				findViewById(R.id.ccpb_amount_title).setVisibility(View.VISIBLE);
				TextView usagefeeValue = (TextView) findViewById(R.id.ccpb_amount_value);
				usagefeeValue.setVisibility(View.VISIBLE);
				usagefeeValue.setText(AppContext.ccpbAmountForShow);
			}
        } else if (currentBusinessType == 0x3d) {
            // This type reuses the rows: the amount row shows AppContext.phonenumber, the first
            // card row shows rcgAmountForShow, and the second card row shows amountForShow.
            smallTitle.setText(getString(R.string.tool_cz_title));
            TextView dikkuTip = (TextView) findViewById(R.id.tip);
            dikkuTip.setVisibility(View.GONE);
            LinearLayout dikkuTipLayout = (LinearLayout) findViewById(R.id.help_layout_11);
            dikkuTipLayout.setVisibility(View.GONE);
            amountTitle.setText(getString(R.string.phoneno_title));
            TextView amountValue = (TextView) findViewById(R.id.amount_value);
            amountValue.setText(AppContext.phonenumber);

            TextView cardTitle = (TextView) findViewById(R.id.card_title1);
            cardTitle.setText(R.string.cz_amount_title);
            // This local shadows the cardNumber field but looks up the same view id, so both refer
            // to the same widget.
            TextView cardNumber = (TextView) findViewById(R.id.card_number1);
            cardNumber.setText(AppContext.rcgAmountForShow);


            TextView acturlAmountTitle = (TextView) findViewById(R.id.card_title);

            acturlAmountTitle.setVisibility(View.VISIBLE);
            acturlAmountTitle.setText(R.string.acturl_amount_title);
            TextView acturlAmountNumber = (TextView) findViewById(R.id.card_number);
            acturlAmountNumber.setVisibility(View.VISIBLE);
            acturlAmountNumber.setText(AppContext.amountForShow);
        } else if (currentBusinessType == 0x47) {
            smallTitle.setText(getString(R.string.kc_account));
            TextView kcAccountTitle = (TextView) findViewById(R.id.amount_title);
            kcAccountTitle.setText(getString(R.string.kc_kc_amount));
            TextView amountValue = (TextView) findViewById(R.id.amount_value);
            amountValue.setText(AppContext.amountForShow);
        } else if(currentBusinessType == 0x51){
			// This branch requires the "bean" extra. extra is dereferenced two lines below for the
			// amount and again for the receiver card.
			extra = (UIMoneyBean) getIntent().getSerializableExtra("bean");
            TextView head_title = (TextView) findViewById(R.id.main_head_title);
            head_title.setText("转账-请刷卡");
            amountTitle.setText("转账金额:");
            TextView amountValue = (TextView) findViewById(R.id.amount_value);
            amountValue.setText(extra.getAmount()+"元");
            TextView card_kk_num = (TextView) findViewById(R.id.card_kk_num);
            TextView card_kk_num1 = (TextView) findViewById(R.id.card_kk_num1);
            card_kk_num.setVisibility(View.VISIBLE);
            card_kk_num1.setVisibility(View.VISIBLE);
            card_kk_num1.setText(extra.getReceiverBankCard());
		}else if(currentBusinessType == 0x5b){
			// Type 0x5b shows lsyAmountForShow instead of amountForShow, with a yuan suffix.
			TextView head_title = (TextView) findViewById(R.id.main_head_title);
			head_title.setText("乐收银-请刷卡");
			amountTitle.setText("刷卡金额:");
			TextView amountValue = (TextView) findViewById(R.id.amount_value);
			amountValue.setText(AppContext.lsyAmountForShow+"元");
		}
    }

    /**
     * 开始刷卡
     */
    private void startSwip(int i) {
        // i is the repeat count. -1 repeats forever, as used from onCreate, and 0 plays a single
        // pass, as used by the START_SWIP loop.
        MeA.i("startSwip.....");
        // Stops and hides the chip-card image first, so only one card image is moving at a time.
        icCard.clearAnimation();
        icCard.setVisibility(View.INVISIBLE);
        magneticCard.setVisibility(View.VISIBLE);

        // Slides horizontally from -0.9 to 1.0 of the image's own width, with no vertical
        // movement. A 100-pixel-wide image moves from 90 px left of its spot to 100 px right of
        // it.
        TranslateAnimation mTranslateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, -0.9f, Animation.RELATIVE_TO_SELF,
                1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        mTranslateAnimation.setDuration(DURATION);
        mTranslateAnimation.setRepeatCount(i);
        mTranslateAnimation.setRepeatMode(Animation.RESTART);
        magneticCard.startAnimation(mTranslateAnimation);

        // The hand is only meant to move during PIN entry, so it is hidden while a card is
        // requested.
        hand.setVisibility(View.GONE);
    }

    /**
     * 开始插卡
     */
    private void startINPUT() {
        // Mirror of startSwip for the chip-card image. It plays a single pass, and the handler
        // loop re-triggers it every DURATION.
        MeA.i("startINPUT.....");
        magneticCard.clearAnimation();
        magneticCard.setVisibility(View.INVISIBLE);
        icCard.setVisibility(View.VISIBLE);

        // Moves left from its laid-out position by an absolute distance of half the display width.
        TranslateAnimation mTranslateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE,
                -AppContext.getDisplayWidth() / 2, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        mTranslateAnimation.setDuration(DURATION);
        mTranslateAnimation.setRepeatCount(0);
        mTranslateAnimation.setRepeatMode(Animation.RESTART);
        icCard.startAnimation(mTranslateAnimation);
    }

    /**
     * 开始输密
     */
    private void changeToPWDAnim() {
        // Hides both card images once a card has been read.
        magneticCard.setVisibility(View.GONE);
        icCard.setVisibility(View.GONE);
        // With the ld18 tag "0" the PIN is typed in the app dialog, so the hand stays hidden.
        // Otherwise it moves 0.5 of its width right and 0.4 of its height down, repeating until
        // STOP_ALL_ANIM clears it.
        if(AppContext.getLd18tag(LDSwipAndPIN.this).trim().equals("0")){
			hand.setVisibility(View.INVISIBLE);
		}else{
			hand.setVisibility(View.VISIBLE);
			TranslateAnimation mTranslateAnimation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
					0.5f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.4f);
			mTranslateAnimation.setDuration(DURATION);
			mTranslateAnimation.setRepeatCount(Animation.INFINITE);
			mTranslateAnimation.setRepeatMode(Animation.RESTART);
			hand.startAnimation(mTranslateAnimation);
		}
    }

    /**
     * 开始交易
     */
    private void startBusiness() {
        // The reader call runs off the main thread. Only exceptions thrown while ldRequestCard
        // itself runs are caught here as E38; later callback failures report through their own
        // onError paths.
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
     * 刷卡
     */
    private void ldRequestCard() {
        // Accepts either a swiped magnetic card or an inserted chip card.
        WaitCardType wct = BasicReaderListeners.WaitCardType.MAGNETIC_IC_CARD;
        // 订单名称
        String title = getString(R.string.consume);
        if(12345==getIntent().getFlags()){
			// The balance read with flags 12345 and the 0x29 type both overwrite the shared
			// AppContext.amount with twelve zeros, so the reader receives a zero amount.
			AppContext.amount = "000000000000";
			title = getString(R.string.swip_card_for_cardno);
		} else if (currentBusinessType == 0x33) {
            title = getString(R.string.tool_xykhk_title);
        } else if (currentBusinessType == 0x3d) {
            title = getString(R.string.tool_sjcz_title);
        } else if (currentBusinessType == 0x1f) {
            // 撤销交易
            title = getString(R.string.repeal_check);
        } else if (currentBusinessType == 0x29) {
            AppContext.amount = "000000000000";
            title = getString(R.string.yecx_title);
        } else if (currentBusinessType == 0x5b) {
			title = getString(R.string.lsy_title);
		}
		// Reset here so the timing logged after the EMV result covers the whole wait-and-read
		// span.
		startTime = System.currentTimeMillis();
        // The amount string and the value 60 go to the reader's waitingCard. Errors, including
        // timeouts, are filtered by commonErrorProcess with code E39 plus the reader's error
        // number.
        AppContext.landiMPOS.waitingCard(wct, AppContext.amount, 60,
                new BasicReaderListeners.WaitingCardListener() {
                    public void onError(int err, String msg) {
                        MeA.i("waitingCard,err:" + err + "," + msg);
                        commonErrorProcess(err, getString(R.string.error_call_dev, ":E39#") + err);
                    }

                    public void onWaitingCardSucc(CardType cardType) {
						// With the ld18 tag "0" a dialog is shown while the card is read. enterPIN
						// closes it, and so does the repeal card-mismatch path.
						if(AppContext.getLd18tag(LDSwipAndPIN.this).trim().equals("0")){
							MeTools.showDialog(LDSwipAndPIN.this);
						}
                        // A missing card type cannot be routed to magnetic or chip reading, so it
                        // ends in the SWIP_FAILED toast with code E40.
                        if (cardType == null || cardType.name() == null) {
                            UIHelper.sendMsgToHandler(
                                    handler,
                                    SWIP_FAILED,
                                    getString(R.string.error_call_dev, ":E40"));
                        } else {
                            // Both copies are needed: mCardType is forwarded to LDTrading, and
                            // registCallback compares AppContext.cardType with "MAGNETIC_CARD" and
                            // "IC_CARD". Any other name reads no card data.
                            mCardType = cardType.name();
                            AppContext.cardType = cardType.name();// MAGNETIC_CARD=磁条卡
                            MeA.i("onWaitingCardSucc,cardType:"
                                    + cardType.name());
							getPanAndTrack2();
                        }
                    }

					@Override
					public void onProgressMsg(String s) {
					}
				});
    }

    /**
     * 读取流水号,批次号
     */
    private void readBatchNoSysNo() {
        // First step after a PIN block exists. It reads the batch and tracking numbers kept in the
        // reader's user data, then chains into updateSysNoToPOS.
        new Thread() {
            public void run() {
                try {
                    // Reads user-data slot 0. Failures are reported as E46 plus the reader code.
                    AppContext.landiMPOS.getUserData(0,
                            new BasicReaderListeners.GetUserDataListener() {
                                @Override
                                public void onError(int errCode, String errDesc) {
                                    UIHelper.sendMsgToHandler(
                                            handler,
                                            DEV_INTERACT_ERR,
                                            getString(R.string.error_call_dev,
                                                    ":E46#") + errCode);
                                }

                                @Override
                                public void onGetUserDataSucc(String data) {
                                    // The data must hold at least 12 characters. For example,
                                    // "000123000456" gives batch "000123" and tracking number
                                    // "000456".
                                    String batchNo = data.substring(0, 6);
                                    AppContext.batchNo = batchNo;
                                    // 流水号
                                    AppContext.systemTrackingNumber = data
                                            .substring(6, 12);
                                    // 存进去
                                    updateSysNoToPOS();
                                }
                            }, 6 * 1000);
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
                            getString(R.string.error_call_dev, ":E64"));
                }
            }
        }.start();

    }

    /**
     * 更新流水号到POS,流水号+1
     */
    private void updateSysNoToPOS() {
        // Increments the tracking number, writes it back to the reader, and only then moves to the
        // next screen.
        new Thread() {
            public void run() {
                try {
                    // For example, "000456" parses to 456 and becomes 457, which
                    // MeTools.formatSystemTrackingNo turns back into a string. Non-numeric text
                    // throws and is reported as E65.
                    int systemTrackingNo = Integer
                            .parseInt(AppContext.systemTrackingNumber);
                    systemTrackingNo += 1;
                    AppContext.systemTrackingNumber = MeTools
                            .formatSystemTrackingNo(systemTrackingNo);
                    // The new value is written to user-data slot 1, and nextBusiness runs only
                    // after the reader confirms the write. The next screen therefore always sees
                    // the incremented AppContext.systemTrackingNumber.
                    AppContext.landiMPOS.setUserData(1,
                            AppContext.systemTrackingNumber,
                            new BasicReaderListeners.SetUserDataListener() {

                                @Override
                                public void onError(int errCode, String errDesc) {
                                    // A failed write stops the flow with an E49 toast, and no
                                    // follow-up screen is opened.
                                    MeA.i("流水号自增1个单位,失败errCode:"
                                            + errCode + ",errDesc:" + errDesc);
                                    UIHelper.sendMsgToHandler(
                                            handler,
                                            DEV_INTERACT_ERR,
                                            getString(R.string.error_call_dev,
                                                    ":E49#") + errCode);
                                }

                                @Override
                                public void onSetUserDataSucc() {
                                    // 流水号+1
                                    MeA.i("流水号自增1个单位");
                                    nextBusiness();
                                }
                            }, 6 * 1000);
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
                            getString(R.string.error_call_dev, ":E65"));
                }
            }
        }.start();

    }

    /**
     * 下一笔业务
     */
    private void nextBusiness() {

        // Picks the follow-up activity by business type. All data passes through AppContext except
        // for type 0x5c, which also receives the card type name and its type as extras. Types not
        // listed open nothing and just finish.
        if (currentBusinessType == 0x15) {
            // 消费交易
            Intent intent = new Intent(this, LDTrading.class);
            startActivity(intent);
        } else if (currentBusinessType == 0x5c) {
            Intent intent = new Intent(this, LDTrading.class);
            intent.putExtra("ICFlag", mCardType);
            intent.putExtra("currentBusinessType", 0x5c);
            startActivity(intent);
        } else if (currentBusinessType == 0x1f) {
            // 撤销交易
            Intent intent = new Intent(this, LDUndoTrading.class);
            startActivity(intent);
        } else if (currentBusinessType == 0x29) {
            // 余额查询
            Intent intent = new Intent(this, LDBalanceQuery.class);
            startActivity(intent);
        } else if (currentBusinessType == 0x33) {
            Intent intent = new Intent(this, LDCCPBTrading.class);
            startActivity(intent);
        } else if (currentBusinessType == 0x3d) {
            // 手机充值
            Intent intent = new Intent(this, LDMRTrading.class);
            startActivity(intent);
        } else if (currentBusinessType == 0x47) {
            // 卡充卡
            Intent intent = new Intent(this, LDKcTrading.class);
            startActivity(intent);
        }else if (currentBusinessType == 0x5b) {
			Intent intent = new Intent(this, LsyLDTrading.class);
			startActivity(intent);
		}
		// The animations are stopped before finishing, so no START_SWIP or START_INSERT message is
		// still queued.
		UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
        finish();
    }

    /**
     * Decides what to read after a card is detected: the plain card number only, the number plus a
     * server check for type 0x5c, or full track/chip data for every other case.
     */
    private void getPanAndTrack2(){
		if(12345==getIntent().getFlags()){
			// With flags 12345 only the plain PAN is needed. It is stored raw in
			// creditCardNoField48 and masked in creditCardNoForShow, and the activity finishes
			// without PIN, tracking number or follow-up screen, so the calling screen picks the
			// number up from AppContext.
			AppContext.landiMPOS.getPANPlain(new GetPANListener() {
				@Override
				public void onError(int i, String s) {
					MeA.e("getPANPlain:"+i+",errMsg:"+s);
					commonErrorProcess(i, getString(R.string.error_call_dev, ":E421#") + i);
				}

				@Override
				public void onGetPANSucc(String s) {
					MeA.i("flags=12345 get pan:"+MeTools.hideCardNo(s));
					AppContext.creditCardNoField48 = s;
					AppContext.creditCardNoForShow = MeTools.hideCardNo(AppContext.creditCardNoField48);

					UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
					finish();
				}
			});
		}else{
			// Type 0x5c first sends the card number to checkCreditCard. Track or chip reading
			// happens later, from the CHECK_SUCCESS case, and only if the server accepts the card.
			if(currentBusinessType==0x5c){
				AppContext.landiMPOS.getPANPlain(new GetPANListener() {
					@Override
					public void onError(int i, String s) {
						MeA.e("getPANPlain:"+i+",errMsg:"+s);
						commonErrorProcess(i, getString(R.string.error_call_dev, ":E421#") + i);
					}

					@Override
					public void onGetPANSucc(String s) {
						MeA.i("flags=12345 get pan:"+MeTools.hideCardNo(s));
						checkCreditCard(s);
					}
				});
			}else{
				registCallback();
			}
		}
	}
    /**
     * 注册监听磁道或者emv流程
     */
    private void registCallback() {
        // Branches on the card type name stored in onWaitingCardSucc. Each branch stores the card
        // data and then starts the PIN step that suits the card and the ld18 tag.
        if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
            // 磁条卡
            AppContext.landiMPOS
                    .getTrackDataPlain(new GetTrackDataPlainListener() {

                        @Override
                        public void onError(int err, String msg) {
                            commonErrorProcess(err, getString(R.string.error_call_dev, ":E41#") + err);
                        }

                        // Only track 2 is used. The card number is everything before "=", so
                        // "6222000011112222=2512..." yields "6222000011112222". A track without
                        // "=" would make substring fail.
                        @Override
                        public void onGetTrackDataPlainSucc(String t1, String t2, String t3) {
                            MeA.i("track2：");
                            AppContext.track2Data = t2;
                            int index = t2.indexOf("=");
                            AppContext.debitCardNoField2 = t2.substring(0, index);
							boolean checkPass = true;
                            // For type 0x1f the swiped card must match the one chosen earlier. The
                            // last four characters of the new number are compared with the last
                            // four of debitCardNoForShow.
                            if (currentBusinessType == 0x1f) {
                                int index33 = AppContext.debitCardNoField2
                                        .length();
                                String data = AppContext.debitCardNoField2
                                        .substring(index33 - 4, index33);
                                int index34 = AppContext.debitCardNoForShow
                                        .length();
                                String data1 = AppContext.debitCardNoForShow
                                        .substring(index34 - 4, index34);
                                // On a mismatch checkPass is cleared, so no PIN step is started
                                // after cancelOperate has already finished the activity.
                                if (!data.equals(data1)) {
                                    checkPass = false;
                                    MeTools.showToast(LDSwipAndPIN.this,
                                            getString(R.string.plz_swipe_err));
									MeTools.closeDialog();
									cancelOperate();
                                } else {
                                    AppContext.debitCardNoForShow = MeTools
                                            .hideCardNo(AppContext.debitCardNoField2);
                                }
                            } else {
                                AppContext.debitCardNoForShow = MeTools
                                        .hideCardNo(AppContext.debitCardNoField2);
                            }

							if(checkPass){
								// SWIP_SUCCESS is queued before the PIN step, so the masked card
								// number and PIN title are shown first.
								UIHelper.sendMsgToHandler(handler, SWIP_SUCCESS);
								// The ld18 tag "0" opens the in-app PIN dialog. Otherwise the
								// reader collects the PIN itself through enterPINforMagneticCard.
								if(AppContext.getLd18tag(LDSwipAndPIN.this).trim().equals("0")){
									UIHelper.sendMsgToHandler(handler,INPUT_PIN);
								}else {
									enterPINforMagneticCard();
								}
							}

                        }
                    });
        } else if ("IC_CARD".equals(AppContext.cardType)) {
            // IC卡
            StartPBOCParam startPBOCParam = new StartPBOCParam();
            // The chip session uses the same shared amount, which is twelve zeros for a balance
            // read.
            startPBOCParam.setAuthorizedAmount(AppContext.amount);

            startPBOCParam.setForbidContactCard(false);
            startPBOCParam.setForbidContactlessCard(false);
            startPBOCParam.setForbidMagicCard(false);
            // Contact, contactless and magic cards are all allowed, and the transaction is forced
            // online with a zero other amount.
            startPBOCParam.setForceOnline(true);
            startPBOCParam.setOtherAmount("000000000000");

            // The 12-character timestamp is split into its yyMMdd date part and HHmmss time part,
            // as the reader expects them separately.
            SimpleDateFormat sdfTime = new SimpleDateFormat("yyMMddHHmmss");
            String nowTime = sdfTime.format(new Date());
            startPBOCParam.setDate(nowTime.substring(0, 6));
            startPBOCParam.setTime(nowTime.substring(6, 12));
            // The transaction type byte depends on the business type: 0x20 for 0x1f, 0x30 for
            // 0x29, and 0x00 for everything else.
            if (currentBusinessType == 0x1f) {
                startPBOCParam.setTransactionType((byte) 0x20);
            } else if (currentBusinessType == 0x29) {
                startPBOCParam.setTransactionType((byte) 0x30);
            } else {
                startPBOCParam.setTransactionType((byte) 0x00);
            }

            // Two listeners run independently. The EMV listener supplies track 2 and the card
            // number, while the PBOC start listener supplies field 55 data and, for the external
            // PIN pad, the PIN block.
            AppContext.landiMPOS.startPBOC(startPBOCParam, new EMVProcessListener() {

                @Override
                public void onError(int err, String msg) {
                    commonErrorProcess(err, getString(R.string.error_call_dev, ":E42#") + err);
                }

                @Override
                public void onEMVProcessSucc(MPosEMVProcessResult r) {
                    // Chip track 2 uses "D" as its separator. Replacing it with "=" lets the same
                    // parsing as the magnetic branch apply.
                    MeA.i("emv,track2:");
                    String track2 = r.getTrack2().replace("D", "=");
                    // 二磁道数据
                    AppContext.track2Data = track2;
					// The expiry is the four characters after the separator. For
					// "6222000011112222D2512101..." this gives "2512".
					String panSerial = r.getPanSerial();
                    int validityIndex = track2.indexOf("=");
                    AppContext.validity = track2.substring(validityIndex + 1,
                            validityIndex + 5);
                    MeA.i("validity received");
                    AppContext.panSerial = panSerial;
                    MeA.i("panSerial联迪的卡序列号 received");

                    AppContext.debitCardNoField2 = track2.substring(0,
                            track2.indexOf("="));
                    // 检测是有跟撤销交易选的卡号一致
					boolean checkPassed = true;
                    if (currentBusinessType == 0x1f) {
                        int index32 = AppContext.debitCardNoField2.length();
                        String data = AppContext.debitCardNoField2.substring(
                                index32 - 4, index32);
                        int index33 = AppContext.debitCardNoForShow.length();
                        String data1 = AppContext.debitCardNoForShow.substring(
                                index33 - 4, index33);

                        if (!data.equals(data1)) {
                            MeTools.showToast(LDSwipAndPIN.this,
                                    getString(R.string.plz_swipe_err));
							checkPassed = false;
							MeTools.closeDialog();
							cancelOperate();
                        } else {
                            AppContext.debitCardNoForShow = MeTools
                                    .hideCardNo(AppContext.debitCardNoField2);
                        }
                    } else {
                        AppContext.debitCardNoForShow = MeTools
                                .hideCardNo(AppContext.debitCardNoField2);
                    }
					// Logs the milliseconds from the start of waitingCard to this point.
					timeAnalysis("onWaitingCardSucc --> succ", startTime);
					// Only the display changes here. PIN handling comes from the PBOC start
					// listener below.
					if(checkPassed){
						// 成功
						UIHelper.sendMsgToHandler(handler, SWIP_SUCCESS);
					}
                }
            }, new PBOCStartListener() {

                @Override
                public void onError(int err, String msg) {
                    commonErrorProcess(err, getString(R.string.error_call_dev, ":E43#") + err);
                }

                @Override
                public void onPBOCStartSuccess(StartPBOCResult r) {
                    // 55域
					AppContext.field55 = ISO8583Utile.bytesToHexString(r.getICCardData());
					MeA.i("55域联迪 received");
                    // The ld18 tag "0" opens the in-app dialog. Otherwise the PIN data returned
                    // with the start result already is the PIN block, so PIN_SUCCESS follows
                    // directly.
                    if(AppContext.getLd18tag(LDSwipAndPIN.this).trim().equals("0")){
						UIHelper.sendMsgToHandler(handler, INPUT_PIN);
					}else {
						AppContext.pinBlock = ISO8583Utile.bytesToHexString(r
								.getPwdData());
						MeA.i("联迪pin:");

						UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
					}
                }
            });

        }
    }

    /**
     * 改变为输密码界面
     */
    private void chgeEnterPIN() {// 改变为输密码的动画
		// Goes through the handler so pending START_SWIP or START_INSERT messages are removed
		// before the hand animation starts.
		UIHelper.sendMsgToHandler(handler, STOP_SWIP_INSERT_ANIM);
        pageTitle.setText(getString(R.string.plz_enter_pin));


        if (currentBusinessType == 0x33) {
            TextView cardTitle = (TextView) findViewById(R.id.card_title);
            cardTitle.setVisibility(View.VISIBLE);
            cardTitle.setText(R.string.content_sub_title2);
            TextView cardNumber = (TextView) findViewById(R.id.card_number);
            cardNumber.setVisibility(View.VISIBLE);
            cardNumber.setText(AppContext.debitCardNoForShow);
        } else if (currentBusinessType == 0x3d) {
            // 手机充值
            TextView cardTitle = (TextView) findViewById(R.id.ext_data_title);
            cardTitle.setVisibility(View.VISIBLE);
            cardTitle.setText(R.string.sjcz_bankcardno_title);
            TextView cardNumber = (TextView) findViewById(R.id.ext_data);
            cardNumber.setVisibility(View.VISIBLE);
            cardNumber.setText(AppContext.debitCardNoForShow);
        } else {
            cardNumber.setText(AppContext.debitCardNoForShow);
        }
    }

    /**
     * 密码输入框
     */
    private void enterPIN() {
		// Closes the dialog opened at card detection and stops every animation, because this
		// dialog replaces the waiting screen.
		MeTools.closeDialog();
		UIHelper.sendMsgToHandler(handler,STOP_ALL_ANIM);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.me_input_pwd_layout, null);
        TextView amountTitle32 = (TextView) dialogView.findViewById(R.id.amount_title32);
        TextView amountValue32 = (TextView) dialogView.findViewById(R.id.amount_value32);
        amountValue32.setText(AppContext.amountForShow);
        TextView cardNumber32 = (TextView) dialogView.findViewById(R.id.card_number132);
        TextView cardTitle32 = (TextView) dialogView.findViewById(R.id.card_title132);
        // The default card line masks debitCardNoField2. Type 0x33 replaces it with the credit
        // card number and shows the debit card on a second line.
        cardNumber32.setText(MeTools.hideCardNo(AppContext.debitCardNoField2));
        final EditText pwd = (EditText) dialogView.findViewById(R.id.input_pwd_32);
        if (currentBusinessType == 0x33) {
            cardTitle32.setText(R.string.ccpb_card_title);
            cardNumber32.setText(AppContext.creditCardNoForShow);
            TextView cardTitle = (TextView) dialogView.findViewById(R.id.card_title32);
            cardTitle.setVisibility(View.VISIBLE);
            cardTitle.setText(R.string.card_no_title);
            TextView cardNumber = (TextView) dialogView.findViewById(R.id.card_number32);
            cardNumber.setVisibility(View.VISIBLE);
            cardNumber.setText(AppContext.debitCardNoForShow);
            if("MAGNETIC_CARD".equals(AppContext.cardType)){
				cardNumber.setText(MeTools.hideCardNo(AppContext.debitCardNoField2));
			}
        } else if (currentBusinessType == 0x3d) {
            // For type 0x3d the extra card row is filled in but kept hidden.
            TextView cardTitle = (TextView) dialogView.findViewById(R.id.ext_data_title32);
            cardTitle.setVisibility(View.GONE);
            cardTitle.setText(R.string.sjcz_bankcardno_title);
            TextView cardNumber = (TextView) dialogView.findViewById(R.id.ext_data32);
            cardNumber.setVisibility(View.GONE);
            cardNumber.setText(AppContext.debitCardNoForShow);
        }

        String title = getString(R.string.consume);
        // A balance read hides the amount and also sets the shared amountForShow to "0.00", which
        // later screens will see.
        if (currentBusinessType == 0x29) {
            // 余额查询
            AppContext.amountForShow = "0.00";
            amountValue32.setVisibility(View.GONE);
            amountTitle32.setVisibility(View.GONE);
            title = getString(R.string.yecx_title);
        } else if (currentBusinessType == 0x1f) {
            // 撤销交易
            title = getString(R.string.repeal_check);
        } else if (currentBusinessType == 0x33) {
            title = getString(R.string.tool_xykhk_title);
        } else if (currentBusinessType == 0x3d) {
            // 手机充值
            title = getString(R.string.tool_sjcz_title);
        }else if (currentBusinessType == 0x5b) {
				// Type 0x5b shows lsyAmountForShow instead of amountForShow in the dialog.
				title = getString(R.string.tool_lsy_title);
				amountValue32.setText(AppContext.lsyAmountForShow);
			}

        TextView main_head_title = (TextView) dialogView.findViewById(R.id.main_head_title);
        main_head_title.setText(title);
        ImageView main_head_back = (ImageView) dialogView.findViewById(R.id.main_head_back);
        main_head_back.setVisibility(View.VISIBLE);
        main_head_back.setImageResource(R.drawable.app_icon_small);
        TextView cancelTrade = (TextView) dialogView.findViewById(R.id.main_head_right_text);
        cancelTrade.setVisibility(View.VISIBLE);
        cancelTrade.setText(getString(R.string.btn_cancel));
        // Cancel finishes the activity through DEV_INTERACT_CANCLE. That case does not read the
        // 555 argument.
        cancelTrade.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                UIHelper.sendMsgToHandler(handler, DEV_INTERACT_CANCLE, 555);
				pwdEnterDialog.dismiss();
            }
        });
        Button pwdEnsure = (Button) dialogView.findViewById(R.id.pwd_ok_btn_14);
        // The typed text, which may be empty, goes to CREATE_PINBLOK. There an empty PIN gets a
        // fixed block instead of encryption.
        pwdEnsure.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                UIHelper.sendMsgToHandler(handler, CREATE_PINBLOK, pwd
                        .getText().toString());
                if (pwdEnterDialog.isShowing()) {
                    pwdEnterDialog.dismiss();
                }
            }
        });

        pwdEnterDialog = new Dialog(this,R.style.MyDialogs);
		pwdEnterDialog.setContentView(dialogView);
		// Back and outside touches cannot close the dialog, so it closes only through its Cancel
		// and OK buttons.
		pwdEnterDialog.setCancelable(false);
		pwdEnterDialog.setCanceledOnTouchOutside(false);
		pwdEnterDialog.show();
    }

    /**
     * Encrypts a PIN typed in the app and stores the result as AppContext.pinBlock before
     * signalling PIN_SUCCESS.
     */
    private void getPinblock(String pwd) {
        EncryptPinData encryptPinData = new EncryptPinData();
        encryptPinData.setPinData(pwd);
        // With the ld18 tag "0" the card number and key index 0 are also supplied to the
        // encryption.
        if(AppContext.getLd18tag(LDSwipAndPIN.this).trim().equals("0")){
			encryptPinData.setCardNO(AppContext.debitCardNoField2);
			encryptPinData.setPinKeyIndex((byte) 0);
		}
        AppContext.landiMPOS.encryptPin(encryptPinData,
                new EncryptPinDataListener() {

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        MeA.i("input pin err:" + errorCode);
                        commonErrorProcess(errorCode, getString(R.string.error_call_dev, ":E44#") + errorCode);
                    }

                    @Override
                    public void onEncryptPinSucc(String s) {
                        // With the ld18 tag "0" the returned string is kept as is. Otherwise the
                        // string's bytes are converted with bytesToHexString.
                        if(AppContext.getLd18tag(LDSwipAndPIN.this).trim().equals("0")){
                            AppContext.pinBlock = s;
                        }else {
                            AppContext.pinBlock = ISO8583Utile.bytesToHexString(s
                                    .getBytes());
                        }
                        MeA.i("AppContext.pinBlock 1========================");
                        UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
                    }
                });
    }

    /**
     * Lets the reader collect the PIN for a swiped card, passing the card number, amount and
     * timeout 96L. The returned bytes are converted with bytesToHexString into
     * AppContext.pinBlock.
     */
    private void enterPINforMagneticCard() {
        InputPinParameter inputPinParameter = new InputPinParameter();
        inputPinParameter.setCardNO(AppContext.debitCardNoField2);
        inputPinParameter.setTimeout(96L);
        inputPinParameter.setAmount(AppContext.amount);
        AppContext.landiMPOS.inputPin(inputPinParameter, new BasicReaderListeners.InputPinListener() {

            @Override
            public void onError(int errorCode, String errorMsg) {
                MeA.i("input pin err:" + errorCode);
                commonErrorProcess(errorCode, getString(R.string.error_call_dev, ":E44#") + errorCode);
            }

            @Override
            public void onInputPinSucc(byte[] pinblock) {
                AppContext.pinBlock = ISO8583Utile.bytesToHexString(pinblock);
                MeA.i("AppContext.pinBlock 1========================");
                UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
            }
        });
    }

    /**
     * Created in a field initializer while the activity is built, so it is bound to the main
     * looper. Every case below therefore runs on the UI thread, even when the message is sent from
     * a reader or worker thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        // Dispatches on the message codes declared above. Most reader callbacks reach the UI only
        // through this switch.
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                // START_SWIP and START_INSERT reschedule each other every DURATION: swipe at 0 ms,
                // insert at 2000, swipe at 4000, and so on. Removing the pending opposite message
                // first keeps two timers from running at once.
                case START_SWIP:
                    // 开始刷卡
                    startSwip(0);
                    // handler is set to null in onDestroy, so this check keeps a message handled
                    // after that from dereferencing it.
                    if (handler != null) {
                        handler.removeMessages(START_INSERT);
                        handler.sendEmptyMessageDelayed(START_INSERT, DURATION);
                    }
                    break;
                case START_INSERT:
                    // 开始插卡
                    startINPUT();
                    if (handler != null) {
                        handler.removeMessages(START_SWIP);
                        handler.sendEmptyMessageDelayed(START_SWIP, DURATION);
                    }
                    break;
                case INPUT_PIN:
                    // 密码输入框
                    enterPIN();
                    break;
                case CREATE_PINBLOK:
                    // 密码确认
                    String pinblock = (String) msg.obj;
                    // An empty PIN skips encryption, stores a fixed all-F block and goes straight
                    // to the tracking number step. It bypasses the PIN_SUCCESS case, including its
                    // type-81 branch.
                    if (TextUtils.isEmpty(pinblock)) {
                        AppContext.pinBlock = "FFFFFFFFFFFFFFFF";
                        readBatchNoSysNo();
                    } else {
                        getPinblock(pinblock);
                    }
                    break;
                case STOP_SWIP_INSERT_ANIM:
                    // 停止刷卡插卡动画
                    if (handler != null) {
                        // Pending loop messages are removed before the clears, so a queued
                        // START_SWIP or START_INSERT cannot restart a card animation over the PIN
                        // prompt.
                        handler.removeMessages(START_SWIP);
                        handler.removeMessages(START_INSERT);
                    }
                    icCard.clearAnimation();
                    magneticCard.clearAnimation();
                    changeToPWDAnim();

                    break;
                // Reached when the server reply's code is not "00" or the request threw. Any
                // exception object attached to the message is not read.
                case CHECK_FAILED:
                    MeTools.showToast(LDSwipAndPIN.this, "校验信用卡失败");
                    // 返回上一页
                    finish();
                    break;
                case CHECK_SUCCESS:
                    // The server code was "00", so resultCode decides: "00" continues to track or
                    // chip reading, while "01" and "02" reset the reader, show their message and
                    // finish. Any other value leaves the screen as it is.
                    if ("00".equals(resultCode)) {
						registCallback();
                    } else if ("01".equals(resultCode)) {
                        //此卡不支持提现
						MeTools.resetDevice(MeDevizeType.M35);
						UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
						MeTools.showToast(LDSwipAndPIN.this,getString(R.string.t0_credit_not_support));
						finish();
                    } else if ("02".equals(resultCode)) {
						MeTools.resetDevice(MeDevizeType.M35);
						UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
						MeTools.showToast(LDSwipAndPIN.this,getString(R.string.t0_credit_not_credit));
						finish();
                    }
                    break;
                case SWIP_FAILED:
					// arg1 holds the reader error code. Codes 36369, 36370, 21 and 36352 end the
					// session through cancelOperate, while any other code shows the message text.
					int errorCode = msg.arg1;
					String errMsg = msg.obj==null?"":(String)msg.obj;
					if(errorCode==36369||errorCode==36370){// 0x0000_8E51
						cancelOperate();
					}else if(errorCode==21){//手工读卡取消
						cancelOperate();
					}else if(errorCode==36352){
						cancelOperate();
					}else{
						MeTools.showToast(LDSwipAndPIN.this, errMsg);
					}

                    break;
                case PIN_SUCCESS:
					// 81 is type 0x51. Its PIN goes with the saved bean to UIPayerActivity, and
					// the reader is reset without the tracking number step.
					if(currentBusinessType==81){
						AppContext.kkpinbloctype = "1";
						Intent intent = new Intent(LDSwipAndPIN.this, UIPayerActivity.class);
						intent.putExtra("bean", extra);
						startActivity(intent);
						MeTools.resetDevice(MeDevizeType.M35);
						finish();
					}else{
						MeA.i("AppContext.pinBlock 2=======================");
						readBatchNoSysNo();
					}
                    break;
                case PIN_FAILED:
					// errMsg was declared in the SWIP_FAILED case. A Java switch shares one scope,
					// so it is reused here and assigned before use.
					if(msg.obj==null){
						errMsg = "";
					}else{
						errMsg = (String)msg.obj;
					}

					if(msg.arg1 == 36369){// 0x0000_8E51
						cancelOperate();
					}else{
						MeTools.showToast(LDSwipAndPIN.this, "input pin error:" + msg.arg1+errMsg);
					}
                    break;
                case DEV_INTERACT_CANCLE:
					// The dialog cancel finishes without a reader reset. Only type 0x5b also
					// closes the device.
					if(currentBusinessType==0x5b){
						closeDevice();
						finish();
					}else {
						finish();
					}
                    break;
                case DEV_INTERACT_ERR:
					errMsg = msg.obj==null?"":(String)msg.obj;
					// 555 is what commonErrorProcess attaches for reader codes 3 and 36368. Those
					// end the session and show the operator-timeout message, and every other error
					// just shows its text.
					if(msg.arg1==555){
						cancelOperate();
						MeTools.showToast(LDSwipAndPIN.this,getString(R.string.error_operator_timeout,getString(R.string.error_cancel_trade_tips)));
					}else{
						MeTools.showToast(LDSwipAndPIN.this, errMsg);
					}

                    break;
				// Clears all three animations and any pending loop messages. It is sent before
				// every finish in this class so nothing keeps animating.
				case STOP_ALL_ANIM:
					if(handler!=null){
						handler.removeMessages(START_SWIP);
						handler.removeMessages(START_INSERT);
					}
					icCard.clearAnimation();
					magneticCard.clearAnimation();
					hand.clearAnimation();
					break;
                case SWIP_SUCCESS:
                    // 改变为输密码使画
					chgeEnterPIN();
                    break;
            }
        }
    };

    /**
     * Only the header back button is handled, and it cancels the whole operation.
     */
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

    /**
     * 取消操作,停止设备,返回
     */
    private void cancelOperate() {
        // Shows the user-cancel toast and resets the reader, logging whether the reset succeeded.
        // Unless flags equal 12345, it then returns to the screen for the business type.
        MeTools.showToast(this, getString(R.string.user_cancle));
		boolean b = MeTools.resetDevice(MeDevizeType.M35);
        MeA.i("LDSwipAndPIN device reset:"+b);
        if(12345!=getIntent().getFlags()){
			if (currentBusinessType == 0x1f) {// 撤销
                startActivity(new Intent(this, MeOrderScreen.class));
			} else if (currentBusinessType == 0x15) { // 消费
                // For type 0x15 a VIP flag of "S" or "Y" selects the VIP consume screen, which
                // gets the VIP content as its extra.
                if (TextUtils.equals("S", AppContext.getVipFlag())
                        || TextUtils.equals("Y", AppContext.getVipFlag())) {
                    Intent intent = new Intent(this, ConsumeScreenVip.class);
					intent.putExtra("content", AppContext.getVipContent());
                    startActivity(intent);
                } else {
                    startActivity(new Intent(this, ConsumeScreen.class));
                }
            } else if (currentBusinessType == 92) {
                // Type 92 (0x5c) returns to UIRzSwipCardOne.
                startActivity(new Intent(this, UIRzSwipCardOne.class));
            } else if (currentBusinessType == 0x29) {
			} else if (currentBusinessType == 0x33 || currentBusinessType == 0x3d) {
				// Types 0x33, 0x3d and 0x5b also close the device. Type 0x29 gets only the reset
				// above and opens no screen.
				closeDevice();
			} else if (currentBusinessType == 0x5b) {// 乐收银
				closeDevice();
			}
		}
		UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
		finish();
    }

    /**
     * Volume keys are consumed with no action, so they do not change the volume. Back cancels the
     * operation, and other keys use the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode
                || KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
			cancelOperate();
		} else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /**
     * Clearing handler here is what the null checks inside handleMessage depend on.
     */
    @Override
    protected void onDestroy() {
        handler = null;
        super.onDestroy();
    }

    /**
     * Routes reader errors. Codes 12 and 18 are ignored, so the screen keeps waiting. Codes 3 and
     * 36368 become DEV_INTERACT_ERR with 555, which cancels and shows the timeout message. Any
     * other code, for example 7, becomes SWIP_FAILED carrying the code and message.
     */
    private void commonErrorProcess(int err, String msg) {
        if (err == 12 || err == 18) {
			// 这两个错误码不提示
		}else if (err == 3 || err == 3 || err == 36368 ){
			UIHelper.sendMsgToHandler(handler,DEV_INTERACT_ERR, 555);
		}else{
			UIHelper.sendMsgToHandler(handler,SWIP_FAILED, err,msg);
		}
	}

	/**
	 * Closes the reader on its own thread. The success callback is empty, so callers continue
	 * without waiting for the close.
	 */
	private void closeDevice(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				AppContext.landiMPOS.closeDevice(new CloseDeviceListener() {
					@Override
					public void closeSucc() {
					}
				});
			}
		}).start();
	}

    /**
     * 刷卡成功，校验是否为信用卡
     */
    private void checkCreditCard(final String cardNum) {
		// Validates the card number against the server on a worker thread. The reply fields are
		// stored in code, resultCode and msg for the handler.
		if(!isSending){
			isSending = true;
			new Thread() {

				// Sends only the card number as "cardNo". The log shows the masked form.
				@Override
				public void run() {

					Map<String, String> params = new HashMap<String, String>();
					params.put("cardNo", cardNum);
					MeA.i("cardNo------------------->"
							+ MeTools.hideCardNo(cardNum));
					try {
						String ret = Caller.doPost1(params,
								"", "Android", "https://api.merchant.example/customerapp//validCreditAndBank");

						// optString returns an empty string for a missing key, so a reply without
						// "code" counts as a failure.
						JSONObject jsonObject = new JSONObject(ret);
						code = jsonObject.optString("code");
						resultCode = jsonObject.optString("resultCode");
						msg = jsonObject.optString("msg");
						if ("00".equals(code)) {
							UIHelper.sendMsgToHandler(handler, CHECK_SUCCESS);
						} else {
							UIHelper.sendMsgToHandler(handler, CHECK_FAILED);
						}

					} catch (Exception e) {
						// Any network or JSON exception takes the same CHECK_FAILED path, which
						// shows a toast and finishes.
						UIHelper.sendMsgToHandler(handler, CHECK_FAILED, e);
					}

				}
			}.start();
		}
    }

    /**
     * Logs the milliseconds elapsed since startTime under the given mark.
     */
    private void timeAnalysis(String mark,long startTime){
		long elapsed = System.currentTimeMillis()-startTime;
		MeA.i("ICSwipAndPIN ============ "+mark+"-------------"+elapsed);
	}
}
