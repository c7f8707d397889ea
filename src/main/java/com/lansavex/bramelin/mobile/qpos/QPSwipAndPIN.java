/*
 * Runs a card-reader payment screen: it animates swipe and insert prompts, asks the QPOS reader
 * for a card, and copies the card number, track 2, chip data and PIN block into shared static
 * AppContext fields. It then writes an incremented tracking number back to the reader and opens
 * the next screen chosen by the business type. onCreate starts the device call on a background
 * thread. Results come back through MyQPOSServiceListener callbacks, which post message codes to
 * the single Handler, and the Handler does the view work. If AppContext.qposisKeyboard is still
 * unknown, qposRequestCard first asks for the reader ID and only starts the trade from
 * onQposIdResult. Follow-on screens read the AppContext values this screen fills in.
 */
package com.lansavex.bramelin.mobile.qpos;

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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dspread.xpos.QPOSService;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.ui.MeUINavi;
import com.lansavex.bramelin.mobile.ui.UIMoneyBean;
import com.lansavex.bramelin.mobile.ui.UIPayerActivity;
import com.lansavex.bramelin.mobile.ui.UIRzSwipCardOne;
import com.lansavex.bramelin.mobile.ui.common.MeOrderScreen;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.lansavex.bramelin.mobile.utils.vo.MeNaviPage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 智能POS刷卡和密码输入界面
 */
@SuppressLint("HandlerLeak")
public class QPSwipAndPIN extends Activity implements View.OnClickListener {
    /**
     * Filled in setupView from the intent extra "businessType", defaulting to 21. It selects the
     * labels, whether a phone-side PIN dialog or a card check is used, where cancel navigates, and
     * which screen nextBusiness opens.
     */
    private int currentBusinessType;

    /**
     * Created anew by every enterPIN call; onDestroy dismisses it if it is still showing so the
     * window does not outlive the activity.
     */
    private Dialog pwdEnterDialog;

    private ImageView magneticCard;
    private ImageView icCard;
    private ImageView hand;

    private TextView pageTitle;
    private TextView cardNumber;

    /**
     * Set by qposRequestCard each time a card is requested; timeAnalysis logs the milliseconds
     * elapsed since this moment.
     */
    private long startTime;
    /**
     * Guards checkCreditCard. Nothing in this class sets it back to false, so at most one
     * validation request is sent per instance of the screen.
     */
    private boolean isSending = false;
    private String code;
    /**
     * code, resultCode and msg are written by the checkCreditCard thread before it posts
     * CHECK_SUCCESS or CHECK_FAILED; the handler reads resultCode only after that post.
     */
    private String resultCode;
    private String msg;

    /**
     * Used only for business type 81: read from the "bean" extra in setupView and forwarded to
     * UIPayerActivity in the PIN_SUCCESS case.
     */
    private UIMoneyBean extra;

    private ImageView pos_icon;

    /**
     * Message codes for the handler. handleMessage switches on them and onDestroy removes pending
     * ones by these codes, so every value must stay distinct.
     */
    private static final int PWDANIMOTION_OPEN = 291;
    private static final int SWIP_SUCCESS = 100;
    private static final int SWIP_FAILED = -100;
    private static final int PIN_SUCCESS = 200;
    private static final int START_SWIP = 1234;
    private static final int START_INSERT = 4321;
    private static final int STOP_SWIP_INSERT_ANIM = 54;
    private static final int CHECK_FAILED = 2;
    private static final int CHECK_SUCCESS = 3;
    protected static final int INPUT_PIN = 156;
    protected static final int SWIP_FAILED_TX = 158;
    private static final int PIN_FAILED = -200;
    private static final int STOP_ALL_ANIM = 342;
    private static final int CREATE_PIN = 234;
    private static final int DEV_INTERACT_ERR = 2312;

    /**
     * Milliseconds for each card animation and also the delay between alternating START_SWIP and
     * START_INSERT. Each animation therefore ends just as the other is posted.
     */
    private static final int DURATION = 2000;

    /**
     * Holds "IC_CARD" or "MAGNETIC_CARD" once a card has been read, and stays empty before that;
     * nextBusiness passes it as "ICFlag" for business type 92.
     */
    private String mCardType = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // 保持屏幕常开
        setContentView(R.layout.me_ldswipcard_layout);

        // setupView must run before the branch below because it reads currentBusinessType from the
        // intent; before that the field is 0 and the type 61 test could not match.
        setupView();

        // ---------swipe card and Insert card animation--------//
        if (currentBusinessType == 61) { // 手机充值 提前出播放磁卡画面
            UIHelper.sendMsgToHandler(handler, START_SWIP);
        } else if (12345 == getIntent().getFlags()) {
            UIHelper.sendMsgToHandler(handler, START_SWIP); // 刷卡取卡号
        } else {
            startSwip(-1);
        }
        // Clears the shared expiry date before a new read; the chip path in onRequestOnlineProcess
        // and the MCR branch of onDoTradeResult set it again from the new card.
        AppContext.validity = null;
        // ---------swipe card and Insert card animation--------//

        startBusiness();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers the listener on the shared reader each time the screen resumes, so reader
        // callbacks reach this screen and post to this screen's handler.
        AppContext.qpos.initListener(initlistener);
    }

    private void setupView() {
        magneticCard = (ImageView) findViewById(R.id.magnetic_card_img);
        pos_icon = (ImageView) findViewById(R.id.pos_icon);
        icCard = (ImageView) findViewById(R.id.ic_card_img);
        hand = (ImageView) findViewById(R.id.hand);
        pageTitle = (TextView) findViewById(R.id.main_head_title);
        pageTitle.setText(getString(R.string.plz_swipe));
        TextView smallTitle = (TextView) findViewById(R.id.small_label);
        smallTitle.setVisibility(View.VISIBLE);
        TextView amountTitle = (TextView) findViewById(R.id.amount_title);
        cardNumber = (TextView) findViewById(R.id.card_number1);
        cardNumber.setVisibility(View.INVISIBLE);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);

        currentBusinessType = getIntent().getIntExtra("businessType",
                21);

        // Each business type labels the screen differently; types not listed keep the layout's own
        // labels.
        if (currentBusinessType == 31) {
            smallTitle.setText(getString(R.string.repeal_));
            amountTitle.setText(getString(R.string.repeal_amount));
            ((TextView) findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
        } else if (currentBusinessType == 21 || currentBusinessType == 92) {
            smallTitle.setText(getString(R.string.consume_));
            amountTitle.setText(getString(R.string.consume_amount));
            ((TextView) findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
        } else if (currentBusinessType == 41) {
            smallTitle.setText(getString(R.string.balance_));
            amountTitle.setVisibility(View.INVISIBLE);
            amountTitle.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.amount_value))
                    .setVisibility(View.GONE);
        } else if (currentBusinessType == 51) {
            smallTitle.setText(getString(R.string.tool_function_sub_title1));
            ((TextView) findViewById(R.id.tip))
                    .setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.help_layout_11))
                    .setVisibility(View.GONE);
            // With intent flags 12345, type 51 hides the amount block and only asks for a card.
            // Otherwise it shows the credit card number, the amount and the second amount row from
            // AppContext.
            if (12345 == getIntent().getFlags()) {
                ((RelativeLayout) findViewById(R.id.amount_layout))
                        .setVisibility(View.GONE);
                pageTitle.setText(getString(R.string.tool_function_sub_title2));
            } else {
                pageTitle.setText(getString(R.string.tool_function_sub_title3));

                // 卡号标题
                ((TextView) findViewById(R.id.card_title1)).setText(R.string.content_sub_title1);
                // 卡号
                cardNumber.setText(AppContext.creditCardNoForShow);

                ((TextView) findViewById(R.id.amount_title)).setText(getString(R.string.ccpb_edit_text_tips_1));
                ((TextView) findViewById(R.id.amount_value)).setText(AppContext.amountForShow);

                View ccpbAmountTitle = findViewById(R.id.ccpb_amount_title);
                ccpbAmountTitle.setVisibility(View.VISIBLE);

                TextView ccpbAmountValue = (TextView) findViewById(R.id.ccpb_amount_value);
                ccpbAmountValue.setVisibility(View.VISIBLE);
                ccpbAmountValue.setText(AppContext.ccpbAmountForShow);
            }
        } else if (currentBusinessType == 61) {
            smallTitle.setText(getString(R.string.tool_cz_title));
            ((TextView) findViewById(R.id.tip))
                    .setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.help_layout_11))
                    .setVisibility(View.GONE);

            amountTitle.setText(getString(R.string.phoneno_title));
            // 第一步手机号
            ((TextView) findViewById(R.id.amount_value)).setText(AppContext.phonenumber);

            // 第二步充值面额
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
            // Type 81 expects a serializable UIMoneyBean under "bean"; its amount and receiver
            // card are shown here, and the same bean is passed on after the PIN is obtained.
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

    @SuppressLint("NewApi")
    private void startSwip(int count) {
        icCard.clearAnimation();
        icCard.setVisibility(View.INVISIBLE);

        magneticCard.setVisibility(View.VISIBLE);
        pos_icon.setVisibility(View.VISIBLE);
        if ("A19".equals(AppContext.getQposType())) {
            pos_icon.setBackground(getResources().getDrawable(R.drawable.qpos_a14));
        } else {
            pos_icon.setBackground(getResources().getDrawable(R.drawable.qpos_a14));
        }

        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, -0.9f,
                Animation.RELATIVE_TO_SELF, 1,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0);

        translateAnimation.setDuration(DURATION);
        translateAnimation.setRepeatCount(count);
        translateAnimation.setRepeatMode(Animation.RESTART);
        magneticCard.startAnimation(translateAnimation);

        hand.setVisibility(View.GONE);
    }

    /**
     * Slides the chip-card image once from its place left by half the display width, given in
     * absolute pixels. On a 1080-pixel-wide display it moves by -540 px over DURATION, after which
     * START_INSERT's delayed START_SWIP takes over.
     */
    private void startINPUT() {
        magneticCard.clearAnimation();
        magneticCard.setVisibility(View.INVISIBLE);
        icCard.setVisibility(View.VISIBLE);
		pos_icon.setVisibility(View.VISIBLE);
		
		if("A19".equals(AppContext.getQposType())){
			pos_icon.setImageResource(R.drawable.qpos_a14);
		}
		
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.ABSOLUTE, -AppContext.getDisplayWidth() / 2,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0);

        translateAnimation.setDuration(DURATION);
        translateAnimation.setRepeatCount(0);
        translateAnimation.setRepeatMode(Animation.RESTART);
        icCard.startAnimation(translateAnimation);
    }

    /**
     * Hides both card images and moves the hand 0.5 of its width right and 0.4 of its height down,
     * repeating until STOP_ALL_ANIM clears it.
     */
    private void changeToPWDAnim() {
        magneticCard.setVisibility(View.GONE);
        icCard.setVisibility(View.GONE);
        hand.setVisibility(View.VISIBLE);
		
		pos_icon.setVisibility(View.VISIBLE);
		if("A19".equals(AppContext.getQposType())){
			pos_icon.setImageResource(R.drawable.qpos_a14);
		}

        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0.4f);

        translateAnimation.setDuration(DURATION);
        translateAnimation.setRepeatCount(-1);
        translateAnimation.setRepeatMode(Animation.RESTART);
        hand.startAnimation(translateAnimation);
    }

    @Override
    public void onClick(View v) {
        // Only the header back button has this activity as its listener, so this is the single
        // click case.
        switch (v.getId()) {
            case R.id.main_head_back:
                cancelOperate();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The volume keys are consumed so they do nothing here. Back goes through cancelOperate
        // instead of the default finish, so the same navigation and animation stop happen.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                return true;
            case KeyEvent.KEYCODE_BACK:
                cancelOperate();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        // Drops every pending message, above all the self-reposting START_SWIP and START_INSERT
        // pair, so none run after destroy. Nulling the field is why handleMessage checks handler
        // != null before re-posting.
        if (handler != null) {
            handler.removeMessages(SWIP_SUCCESS);
            handler.removeMessages(SWIP_FAILED);
            handler.removeMessages(SWIP_FAILED_TX);
            handler.removeMessages(DEV_INTERACT_ERR);
            handler.removeMessages(INPUT_PIN);
            handler.removeMessages(PIN_SUCCESS);
            handler.removeMessages(PIN_FAILED);
            handler.removeMessages(START_SWIP);
            handler.removeMessages(START_INSERT);
            handler.removeMessages(STOP_SWIP_INSERT_ANIM);
            handler.removeMessages(STOP_ALL_ANIM);
            handler.removeMessages(CREATE_PIN);
            handler.removeMessages(PWDANIMOTION_OPEN);
        }
        if (pwdEnterDialog != null && pwdEnterDialog.isShowing()) {
            pwdEnterDialog.dismiss();
        }
        handler = null;
        super.onDestroy();
    }

    /**
     * Any exception from the reader call is turned into DEV_INTERACT_ERR with an ":E38" suffix,
     * which shows a toast and then runs cancelOperate.
     */
    private void startBusiness() {
        new Thread() {
            public void run() {
                try {
                    qposRequestCard();
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":E38"));
                }
            }
        }.start();
    }

    /**
     * Reached from a new thread started by onSetParamsResult once the reader accepts the written
     * tracking number. It maps the business type to its follow-on screen, and type 92 also carries
     * the card type. A type with no branch, such as 41, starts nothing yet still stops the
     * animations and finishes.
     */
    private void nextBusiness() {
        if (currentBusinessType == 21) {
            startActivity(new Intent(this, QPTrading.class));
        } else if (currentBusinessType == 92) {
            Intent intent = new Intent(this, QPTrading.class);
            intent.putExtra("ICFlag", mCardType);
            intent.putExtra("currentBusinessType", 92);
            startActivity(intent);
        } else if (currentBusinessType == 31) {
            startActivity(new Intent(this, QPUndoTrading.class));
        } else if (currentBusinessType == 41) {
            startActivity(new Intent(this, QPBalanceQuery.class));
        } else if (currentBusinessType == 51) {
            startActivity(new Intent(this, QPCCPBTrading.class));
        } else if (currentBusinessType == 61) {
            startActivity(new Intent(this, QPMRTrading.class));
        } else if (currentBusinessType == 71) {
            startActivity(new Intent(this, QPkcTrading.class));
        } else if (currentBusinessType == 91) {
            Intent intent = new Intent(this, LsyQPTrading.class);
            startActivity(intent);
        }
        UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
        finish();
    }

    /**
     * 取消操作
     */
    private void cancelOperate() {
        // Intent flags 12345 and types 51, 61 and 71 only close the screen. Types 21 and 31 return
        // to MeOrderScreen, 92 to UIRzSwipCardOne, 41 to the navigation page set to TOOL, and 91
        // also disconnects the reader. Every path ends by stopping animations and finishing.
        MeTools.showToast(this, getString(R.string.user_cancle));
        if (12345 == getIntent().getFlags()) {
        } else {
            if (currentBusinessType == 31) {
                startActivity(new Intent(this, MeOrderScreen.class));
            } else if (currentBusinessType == 21) {
                startActivity(new Intent(this, MeOrderScreen.class));
            } else if (currentBusinessType == 92) {
                startActivity(new Intent(this, UIRzSwipCardOne.class));
            } else if(currentBusinessType == 41){
                AppContext.mEWhichPage = MeNaviPage.TOOL;
                startActivity(new Intent(this, MeUINavi.class));
            }else if (currentBusinessType == 51
                    || currentBusinessType == 61
                    || currentBusinessType == 71
                    || currentBusinessType == 41) {
            } else if (currentBusinessType == 91) {
                closeDevice();
            }
        }
        UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
        finish();
    }

    /**
     * 关闭读卡器
     */
    private void closeDevice() {
        // Bluetooth disconnect runs on its own thread so the UI thread is not blocked while the
        // reader link closes.
        new Thread(new Runnable() {
            @Override
            public void run() {
				AppContext.qpos.disconnectBT();
            }
        }).start();
    }

    /**
     * Runs on SWIP_SUCCESS. It changes the title to the PIN prompt, asks the handler to stop the
     * card loop and start the hand animation, and shows the masked card number in the field pair
     * each type uses.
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
	 * Phone-side PIN entry, used when the reader has no keypad (INPUT_PIN) or after a type 92 card
	 * check passes. The dialog cannot be cancelled or dismissed by touching outside, so only its
	 * cancel text or OK button closes it.
	 */
	private void enterPIN(){
		UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
		final View pwdEnterView = ((LayoutInflater)getSystemService(Context.
                LAYOUT_INFLATER_SERVICE)).inflate(
        		R.layout.me_input_pwd_layout, null);
		
		 // 信息初始化
        TextView amountTitle = (TextView)pwdEnterView.findViewById(R.id.amount_title32);
        TextView amountView = (TextView)pwdEnterView.findViewById(R.id.amount_value32);
        amountView.setText(AppContext.amountForShow);
        TextView cardView = (TextView)pwdEnterView.findViewById(R.id.card_number132);
        // The card number is masked from the raw card number read from the card, not taken from
        // the earlier display string.
        cardView.setText(MeTools.hideCardNo(AppContext.debitCardNoField2));

        final EditText pwd = (EditText)pwdEnterView.findViewById(R.id.input_pwd_32);

        if(currentBusinessType == 51){
            TextView creditCardTitle = (TextView) pwdEnterView.findViewById(R.id.card_title32);
            creditCardTitle.setVisibility(View.VISIBLE);
            creditCardTitle.setText(R.string.content_sub_title2);

            TextView creditNumber = (TextView) pwdEnterView.findViewById(R.id.card_number32);
            creditNumber.setVisibility(View.VISIBLE);
            creditNumber.setText(AppContext.debitCardNoForShow);
        }else if(currentBusinessType == 61){
            TextView creditCardTitle = (TextView) pwdEnterView.findViewById(R.id.ext_data_title32);
            creditCardTitle.setVisibility(View.VISIBLE);
            creditCardTitle.setText(R.string.sjcz_bankcardno_title);

            TextView creditNumber = (TextView) pwdEnterView.findViewById(R.id.ext_data32);
            creditNumber.setVisibility(View.VISIBLE);
            creditNumber.setText(AppContext.debitCardNoForShow);
        }

        String showText = getString(R.string.consume);
        if(currentBusinessType == 41) {
            // For a balance query the shared amountForShow is overwritten with "0.00" before the
            // amount row is hidden, so later screens reading it see that value.
            AppContext.amountForShow = "0.00";
            amountView.setVisibility(View.GONE);
            amountTitle.setVisibility(View.GONE);
            showText = getString(R.string.yecx_title);
        } else if(currentBusinessType == 31) {
            showText = getString(R.string.repeal_check);
        }else if(currentBusinessType == 51){
            showText = getString(R.string.tool_xykhk_title);
        }else if(currentBusinessType == 61){
            showText = getString(R.string.tool_sjcz_title);
        }
        TextView alertTitle = (TextView)pwdEnterView.findViewById(R.id.main_head_title);
        alertTitle.setText(showText);
        ImageView icon = (ImageView)pwdEnterView.findViewById(R.id.main_head_back);
        icon.setVisibility(View.VISIBLE);
        icon.setImageResource(R.drawable.app_icon_small);
        
        final TextView cancelTrade = (TextView)pwdEnterView.findViewById(R.id.main_head_right_text);
        cancelTrade.setVisibility(View.VISIBLE);
        cancelTrade.setText(getString(R.string.btn_cancel));
        cancelTrade.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 555 is matched by the arg1 == 555 test in the DEV_INTERACT_ERR case, which shows
				// the operator-timeout/cancel toast and then runs cancelOperate.
				UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, 555);
				pwdEnterDialog.dismiss();
			}
		});

        Button pwdEnsure = (Button)pwdEnterView.findViewById(R.id.pwd_ok_btn_14);
        pwdEnsure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The raw entered text goes to CREATE_PIN; the handler turns a null obj into ""
				// and createPIN treats an empty string as no PIN.
				UIHelper.sendMsgToHandler(handler, CREATE_PIN, pwd.getText().toString());
				pwdEnterDialog.dismiss();
			}
		});
        pwdEnterDialog = new Dialog(this, R.style.MyDialogs);
        pwdEnterDialog.setContentView(pwdEnterView);
        pwdEnterDialog.setCancelable(false);
        pwdEnterDialog.setCanceledOnTouchOutside(false);
        pwdEnterDialog.show();
	}
	
	/**
	 * 根据输入的密码生成PIN块，空密码时使用全F
	 */
	private void createPIN(String pin) {
		// The progress dialog shown here is closed by handleMessage, which calls closeDialog on
		// every message such as the later PIN_SUCCESS. An empty PIN sets the shared PIN block to
		// sixteen F characters without asking the reader. Otherwise the clear block is built,
		// XORed with the card number and passed to pinKey_TDES_ALL; the reply arrives in
		// onPinKey_TDES_Result, which stores it and posts PIN_SUCCESS.
		MeTools.showDialog(this);
    	if(TextUtils.isEmpty(pin)){
            AppContext.pinBlock = "FFFFFFFFFFFFFFFF";
    		UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
    	}else{
    		String pwd = QPOSUtil.byteArray2Hex(pin2PinBlock(pin));
    		pwd = pinXorPan(pwd, AppContext.debitCardNoField2);
    		AppContext.qpos.pinKey_TDES_ALL(0, pwd, 5);
    	}
	}
	
	/**
	 * Strips a trailing F from the card number and left-pads 11- or 12-digit numbers with zeros to
	 * 13. It takes the 12 digits just before the last one, prefixes "0000" and XORs the 8
	 * resulting bytes with the PIN block. For "1234567890123456", panlen is 3, giving
	 * "0000456789012345". XORed with 06 12 34 56 FF FF FF FF this yields 06 12 71 31 76 FE DC BA.
	 */
	private String pinXorPan(String pin, String pan) {
		byte[] pinbuf = QPOSUtil.HexStringToByteArray(pin);
		byte[] tmpbuf = new byte[8];
		if(pan.endsWith("F")) {
			pan = pan.substring(0,pan.length()-1);
		}
		// Example: the 11-digit "12345678901" becomes "0012345678901", so panlen is 0 and the
		// field taken is "001234567890".
		if(pan.length()==11)
			pan = "00" + pan;
		else if(pan.length()==12)
			pan = "0" + pan;
		int panlen = pan.length()-13;
		 byte[] s = QPOSUtil.HexStringToByteArray("0000"+pan.substring(panlen, panlen+ 12));
		for(int i=0;i<s.length;i++) {
			tmpbuf[i] = (byte) (pinbuf[i] ^ s[i]);
		}
		return QPOSUtil.byteArray2Hex(tmpbuf);
	}
	
	/**
	 * Byte 0 holds the PIN length, parsed as decimal so 6 becomes 0x06. The digits follow two per
	 * byte as hex nibbles, and the unused bytes are 0xFF. For "123456" the result is 06 12 34 56
	 * FF FF FF FF.
	 */
	private static byte[] pin2PinBlock(String aPin){
		int tPinLen = aPin.length();
		byte tByte[] = new byte[8];

		try {
			tByte[0] = (byte) Integer.parseInt(new Integer(tPinLen).toString(),10);
			int tTemp = 1;

			// For an even length, when i reaches the last pair every byte after that pair is
			// filled with 0xFF.
			if (tPinLen % 2 == 0){// 偶数
				for (int i = 0; i < tPinLen; i = i + 2) {
					tByte[tTemp] = (byte) Integer.parseInt(aPin.substring(i, i + 2),16);
					if (i == tPinLen - 2) {
						if (tTemp < 7) {
							for (int x = (tTemp + 1); x < 8; x++)
								tByte[x] = (byte) 0xff;
						}
					}
					tTemp++;
				}
			} else {// 奇数
				for (int i = 0; i < tPinLen - 1; i = i + 2) {
					tByte[tTemp] = (byte) Integer.parseInt(aPin.substring(i,i + 2), 16);
					// For an odd length, at the last full pair (i == length - 3) the final digit
					// is written with an F nibble into the next byte. "12345" gives 05 12 34 5F FF
					// FF FF FF.
					if (i == tPinLen - 3) {
						String b = aPin.substring(tPinLen - 1) + "F";
						tByte[tTemp + 1] = (byte) Integer.parseInt(b, 16);
						if ((tTemp + 1) < 7) {
							for (int x = (tTemp + 2); x < 8; x++)
								tByte[x] = (byte) 0xff;
						}
					}
					tTemp++;
				}
			}
		} catch (Exception e) {

		}
		return tByte;
	}

    /**
     * Runs from the PIN_SUCCESS case on its own thread. It increments the shared tracking number
     * and writes batch number plus tracking number to the reader as its merchant ID.
     * onSetParamsResult then decides whether to move on.
     */
    private void readBatchNoSysNo() {
        new Thread() {
            public void run() {
                // 流水号加一后写入设备
                String sn = AppContext.systemTrackingNumber;
                // The stored tracking number is parsed as decimal, so "000123" becomes 123 and
                // then 124 before MeTools.formatSystemTrackingNo turns it back into a string.
                int sno = Integer.parseInt(sn);
                sno++;
                AppContext.systemTrackingNumber = MeTools.formatSystemTrackingNo(sno);
                // The layout matches the split in onQposIdResult: the batch number first, then the
                // tracking number, then "000". Its characters are sent as hex of their bytes, so
                // the digit '0' becomes "30".
                String sb_merchantID = AppContext.batchNo+AppContext.systemTrackingNumber+"000";
                AppContext.qpos.setMerchantID(QPOSUtil.byteArray2Hex(sb_merchantID.getBytes()),5);
            }
        }.start();
    }

    /**
     * Stages of the reader exchange; qposRequestCard and the PIN_SUCCESS case store the current
     * one in qpos_step.
     */
    enum QPOS_STEP {
        QPOS_STEP_GET_INIT,
        QPOS_STEP_GET_QPOSID,
        QPOS_STEP_GET_BATCN_NO,
        QPOS_STEP_DO_TRADE
        ;
    }

    public QPOS_STEP qpos_step = QPOS_STEP.QPOS_STEP_GET_INIT;

    /**
     * Receives the reader's callbacks. Most outcomes are turned into handler message codes so that
     * handleMessage does the screen changes. The empty overrides ignore those reader events.
     */
    class MyQPOSServiceListener implements QPOSService.QPOSServiceListener{

        @Override
        public void onQposInfoResult(Hashtable<String, String> posInfoData) {

        }

        @Override
        public void onQposIdResult(Hashtable<String, String> posIdTable) {
            // The keyboard flag is stored as a string, and later code treats only "true" as a
            // reader that collects the PIN itself. A non-empty merchant ID needs at least twelve
            // characters: the first six become the batch number and the next six the tracking
            // number. An absent or empty ID sets both to "000000".
            AppContext.qposisKeyboard = posIdTable.get("isKeyboard");
            String merchantId = posIdTable.get("merchantId");
            if(merchantId==null || "".equals(merchantId)){
                AppContext.batchNo = "000000";
                AppContext.systemTrackingNumber = "000000";
            } else {
                StringBuilder sb_pc = new StringBuilder();
                sb_pc.append(merchantId.substring(0,6));
                AppContext.batchNo = sb_pc.toString();

                StringBuilder sb_ls = new StringBuilder();
                sb_ls.append(merchantId.substring(6,12));
                AppContext.systemTrackingNumber = sb_ls.toString();
            }
            // Requests the card again now that the keyboard flag is known, so qposRequestCard
            // takes the trade branch. If the table had no "isKeyboard" entry, the flag stays null
            // and the ID is requested again.
            new Thread() {
                public void run() {
                    try {
                        qposRequestCard();
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":E38"));
                    }
                }
            }.start();
        }

        @Override
        public void onRequestWaitingUser() {
            MeA.i("onRequestWaitingUser");
        }

        @Override
        public void onReadBusinessCardResult(boolean isSuccess, String nfcLog) {

        }

        @Override
        public void onWriteBusinessCardResult(boolean isSuccess) {

        }

        @Override
        public void onSetParamsResult(boolean b, Hashtable<String, Object> hashtable) {
            // Success moves on through nextBusiness on a new thread. Failure posts
            // DEV_INTERACT_ERR with ":E65", which shows a toast and cancels.
            if (b) {
                new Thread() {
                    public void run() {
                        nextBusiness();
                    }
                }.start();
            } else {
                UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev,":E65"));
            }
        }

        @Override
        public void onUpdatePosFirmwareResult(
                QPOSService.UpdateInformationResult arg0) {

        }

        @Override
        public void onUpdateMasterKeyResult(boolean b, Hashtable<String, String> pinResult) {

        }

        @Override
        public void onReturnGetPinResult(Hashtable<String, String> result) {

        }

        @Override
        public void onRequestSignatureResult(byte[] arg0) {

        }

        @Override
        public void onRequestSelectEmvApp(ArrayList<String> arg0) {
            // Always picks the first application offered by the chip, whatever the list holds.
            AppContext.qpos.selectEmvApp(0);
        }

        @Override
        public void onRequestQposDisconnected() {

        }

        @Override
        public void onRequestQposConnected() {

        }

        @Override
        public void onRequestNoQposDetected() {

        }

        @Override
        public void onRequestDisplay(QPOSService.Display displayMsg) {
            // When the reader starts collecting the PIN on its keypad, the screen switches its
            // title and shows the hand animation through PWDANIMOTION_OPEN.
            if (displayMsg == QPOSService.Display.INPUT_PIN_ING) {
                UIHelper.sendMsgToHandler(handler, PWDANIMOTION_OPEN);
            } else if (displayMsg == QPOSService.Display.MAG_TO_ICC_TRADE) {
                MeTools.showToast(QPSwipAndPIN.this, "请插入新片卡！");
            }
        }

        @Override
        public void onRequestCalculateMac(String arg0) {

        }

        @Override
        public void onRequestFinalConfirm() {
            // The final confirmation is always answered yes, without asking the user.
            AppContext.qpos.finalConfirm(true);
        }

        @Override
        public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult arg0) {

        }

        @Override
        public void onRequestTransactionResult(QPOSService.TransactionResult transactionResult) {
            MeA.i("transactionResult----" + transactionResult);
            // A cancelled transaction posts PIN_FAILED with arg1 36369, which that case handles by
            // running cancelOperate; other results are only logged.
            if(transactionResult == QPOSService.TransactionResult.CANCEL){
                UIHelper.sendMsgToHandler(handler, PIN_FAILED, 36369);
            }
        }

        @Override
        public void onRequestTransactionLog(String arg0) {

        }

        @Override
        public void onRequestOnlineProcess(String tlvData) {
            // Chip path, reached after onDoTradeResult's ICC branch started the EMV flow. The
            // reader decodes the TLV data, and this method copies the card number, track 2, PIN
            // block, field 55, expiry date and card sequence number into AppContext.
            Hashtable<String, String> decodeData = AppContext.qpos.anlysEmvIccData(tlvData);
            AppContext.cardType = "IC_CARD";
            mCardType = "IC_CARD";
            String encTrack2 = decodeData.get("encTrack2");
            AppContext.pinBlock = decodeData.get("pinBlock");
            AppContext.field55 = decodeData.get("iccdata");
            // The card number is everything before the first 'D' separator, so a track starting
            // "1234567890123456D2512" gives "1234567890123456".
            AppContext.debitCardNoField2 = encTrack2.substring(0, encTrack2.indexOf("D"));
            // 'D' is looked up in the original string, so it must already be uppercase. Without an
            // 'F' the whole track is kept.
            String s = encTrack2.toUpperCase();
            s = s.indexOf("F") < 0 ? s : s.substring(0, s.indexOf("F"));
            // Example: "1234567890123456D2512101F" is cut at the F and becomes
            // "1234567890123456=2512101".
            AppContext.track2Data = s.replaceAll("D", "=");
            String iccCardAppexpiryDate = decodeData.get("iccCardAppexpiryDate");
            // Only the first four characters of the chip's expiry date are kept as the validity.
            AppContext.validity = iccCardAppexpiryDate.substring(0, 4);
            AppContext.panSerial = decodeData.get("cardSquNo");

            timeAnalysis("onWaitingCardSucc --> succ", startTime);

            // For type 31 the new card must end in the same four digits as the number shown
            // earlier. If the read card ends in 3456 and the stored display string also ends in
            // 3456, the display string is replaced by the masked new number. A mismatch shows a
            // toast and cancels.
            if (currentBusinessType == 31) {
                // 比较卡号的后四位
                int len1 = AppContext.debitCardNoField2.length();
                String ff = AppContext.debitCardNoField2.substring(len1-4, len1);
                int len2 = AppContext.debitCardNoForShow.length();
                String gg = AppContext.debitCardNoForShow.substring(len2-4, len2);
                if (!ff.equals(gg)) {
                    MeTools.showToast(QPSwipAndPIN.this,
                            getString(R.string.plz_swipe_err));
                    MeTools.closeDialog();
                    cancelOperate();
                    return;
                } else {
                    AppContext.debitCardNoForShow = MeTools
                            .hideCardNo(AppContext.debitCardNoField2);
                }
            } else {
                AppContext.debitCardNoForShow = MeTools
                        .hideCardNo(AppContext.debitCardNoField2);
            }

            // With a reader keypad ("true"), the PIN block already came from the reader, so
            // PIN_SUCCESS follows directly. Otherwise INPUT_PIN opens the phone dialog. Type 92
            // always goes through checkCreditCard first, and its CHECK_SUCCESS case applies the
            // same keypad choice.
            if ("true".equals(AppContext.qposisKeyboard)) {
                if(currentBusinessType == 92){
                    checkCreditCard(AppContext.debitCardNoField2);
                }else{
                    UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
                }
            } else {
                if (currentBusinessType == 92) {
                    checkCreditCard(AppContext.debitCardNoField2);
                }else{
                    UIHelper.sendMsgToHandler(handler, INPUT_PIN);
                }
            }
        }

        @Override
        public void onLcdShowCustomDisplay(boolean isSuccess) {

        }

        @Override
        public void onPinKey_TDES_Result(String encPin) {
            // Reply to the pinKey_TDES_ALL request from createPIN; the returned value replaces the
            // shared PIN block and the flow continues as for a reader-entered PIN.
            AppContext.pinBlock = encPin;
            UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
        }

        @Override
        public void onEmvICCExceptionData(String arg0) {

        }

        @Override
        public void onDoTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> decodeData) {
            // The progress dialog shown first is closed by whichever handler message follows,
            // because handleMessage always closes it. NONE and NOT_ICC ask for a card again. The
            // NFC results and NO_RESPONSE show a toast and also ask again. BAD_SWIPE only shows a
            // toast, and NO_UPDATE_WORK_KEY cancels.
            MeTools.showDialog(QPSwipAndPIN.this);
            MeA.i("onDoTradeResult: result: " + result);
            if (result == QPOSService.DoTradeResult.NONE) {
                MeTools.showToast(QPSwipAndPIN.this, "请尝试重新刷卡");
                qposRequestCard();
            } else if (result == QPOSService.DoTradeResult.ICC) {
                AppContext.cardType = "IC_CARD";
                mCardType = "IC_CARD";
                // The chip branch only starts the EMV flow here; card data arrives later in
                // onRequestOnlineProcess.
                AppContext.qpos.doEmvApp(QPOSService.EmvOption.START);
            } else if (result == QPOSService.DoTradeResult.NOT_ICC) {
                MeTools.showToast(QPSwipAndPIN.this, "当前芯片卡失效或已损坏！");
                MeTools.closeDialog();
                qposRequestCard();
            } else if (result == QPOSService.DoTradeResult.MCR) {
                AppContext.cardType = "MAGNETIC_CARD";
                mCardType = "MAGNETIC_CARD";
                String encTrack2 = decodeData.get("encTrack2");
                AppContext.pinBlock = decodeData.get("pinBlock");
                // A swipe with no PIN block from the reader gets the same sixteen-F value that
                // createPIN uses for an empty PIN.
                if(AppContext.pinBlock == null || "".equals(AppContext.pinBlock)) {
                    AppContext.pinBlock = "FFFFFFFFFFFFFFFF";
                }
                // Same track 2 parsing as the chip path, with the same uppercase 'D' requirement.
                AppContext.debitCardNoField2 = encTrack2.substring(0, encTrack2.indexOf("D"));
                String s = encTrack2.toUpperCase();
                s = s.indexOf("F") < 0 ? s : s.substring(0, s.indexOf("F"));
                AppContext.track2Data = s.replaceAll("D", "=");
                // Unlike the chip path, the swipe path stores the reader's expiry date exactly as
                // returned.
                AppContext.validity = decodeData.get("expiryDate");

                if (currentBusinessType == 31) {
                    // 比较卡号的后四位
                    int len1 = AppContext.debitCardNoField2.length();
                    String ff = AppContext.debitCardNoField2.substring(len1-4, len1);
                    int len2 = AppContext.debitCardNoForShow.length();
                    String gg = AppContext.debitCardNoForShow.substring(len2-4, len2);
                    if (!ff.equals(gg)) {
                        MeTools.showToast(QPSwipAndPIN.this,
                                getString(R.string.plz_swipe_err));
                        MeTools.closeDialog();
                        cancelOperate();
                        return;
                    } else {
                        AppContext.debitCardNoForShow = MeTools
                                .hideCardNo(AppContext.debitCardNoField2);
                    }
                } else {
                    AppContext.debitCardNoForShow = MeTools
                            .hideCardNo(AppContext.debitCardNoField2);
                }

                if ("true".equals(AppContext.qposisKeyboard)) {
                    if(currentBusinessType == 92){
                        checkCreditCard(AppContext.debitCardNoField2);
                    }else{
                        UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
                    }
                } else {
                    if (currentBusinessType == 92) {
                        checkCreditCard(AppContext.debitCardNoField2);
                    }else{
                        UIHelper.sendMsgToHandler(handler, INPUT_PIN);
                    }
                }
            } else if (result == QPOSService.DoTradeResult.NFC_OFFLINE
                    || result == QPOSService.DoTradeResult.NFC_ONLINE
                    || result == QPOSService.DoTradeResult.NFC_DECLINED
                    || result == QPOSService.DoTradeResult.NO_RESPONSE) {
                // SWIP_FAILED with a text message shows the text as a toast, and the new request
                // keeps the screen waiting for a card.
                UIHelper.sendMsgToHandler(handler, SWIP_FAILED, "请尝试重新刷卡");
                qposRequestCard();
            } else if (result == QPOSService.DoTradeResult.BAD_SWIPE) {
                // 刷卡失败
                UIHelper.sendMsgToHandler(handler, SWIP_FAILED, "刷卡失败，请尝试重新刷卡");
            } else if(result == QPOSService.DoTradeResult.NO_UPDATE_WORK_KEY){
                UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, "设备工作密钥未更新");
            }
        }

        @Override
        public void onCbcMacResult(String result) {

        }

        @Override
        public void onReturnCustomConfigResult(boolean isSuccess, String result) {

        }

        @Override
        public void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> batchAPDUResult) {

        }

        @Override
        public void onReturnPowerOnIccResult(boolean b, String s, String s1, int i) {

        }

        @Override
        public void onReturnPowerOffIccResult(boolean b) {

        }

        @Override
        public void onReturnPowerOnNFCResult(boolean b, String s, String s1, int i) {

        }

        @Override
        public void onReturnPowerOffNFCResult(boolean b) {

        }

        @Override
        public void onReturnApduResult(boolean arg0, String arg1, int arg2) {

        }

        @Override
        public void onReturnNFCApduResult(boolean arg0, String arg1, int arg2) {

        }

        @Override
        public void onGetInputAmountResult(boolean b, String s) {

        }

        @Override
        public void onReturnSetMasterKeyResult(boolean arg0) {

        }

        @Override
        public void onConfirmAmountResult(boolean arg0) {

        }

        @Override
        public void onBluetoothBonding() {

        }

        @Override
        public void onBluetoothBonded() {

        }

        @Override
        public void onBluetoothBondFailed() {

        }

        @Override
        public void onBluetoothBondTimeout() {

        }

        @Override
        public void onError(QPOSService.Error errorState) {
            MeA.i("onError: " + errorState);
            // A command timeout shows a toast and cancels through DEV_INTERACT_ERR. A
            // communication timeout goes to SWIP_FAILED_TX, which cancels first and then shows a
            // toast. Other errors are only logged.
            if (errorState == QPOSService.Error.CMD_TIMEOUT) {
                UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, "刷卡超时,请重新刷卡！");
            } else if (errorState == QPOSService.Error.TIMEOUT) {
                UIHelper.sendMsgToHandler(handler, SWIP_FAILED_TX, "当前通讯失败,请检查设备是否连接成功！");
            }
        }

        @Override
        public void onGetCardNoResult(String cardNo) {
            // Reply to getPanAndTrack2, used with intent flags 12345. The number is stored as the
            // credit card number with a masked copy, and the screen closes without opening
            // another.
            AppContext.creditCardNoField48 = cardNo;
            AppContext.creditCardNoForShow = MeTools.hideCardNo(AppContext.creditCardNoField48);
            UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
            QPSwipAndPIN.this.finish();
        }

        @Override
        public void onGetPosComm(int i, String s, String s1) {

        }

        @Override
        public void onRequestSetAmount() {
            // An absent or empty amount is sent as an inquiry with no amount. Otherwise leading
            // zeros are stripped and the amount is sent as a goods sale, so "000000001000" is sent
            // as "1000". The balance query clears the amount in qposRequestCard, so it always
            // takes the inquiry path.
            String movePlaceAmount = null;

            String amount = AppContext.amount;
            if (amount == null || "".equals(amount)) {
                AppContext.qpos.setAmount("", "", "156", QPOSService.TransactionType.INQUIRY);
            } else {
                movePlaceAmount = amount.replaceAll("^(0+)", "");
                AppContext.qpos.setAmount(movePlaceAmount, "", "156", QPOSService.TransactionType.GOODS);
            }
        }

        @Override
        public void onRequestBatchData(String tlv) {

        }

        @Override
        public void onRequestIsServerConnected() {
            // The reader's server-connection question is always answered true.
            AppContext.qpos.isServerConnected(true);
        }

        @Override
        public void onReturnReversalData(String tlv) {

        }

        @Override
        public void onRequestSetPin() {
            AppContext.qpos.sendPin("000000");

        }

        @Override
        public void onRequestTime() {
            // The reader receives local time as 14 digits, year first down to seconds.
            String terminalTime = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
            AppContext.qpos.sendTime(terminalTime);
        }

        @Override
        public void onReturniccCashBack(Hashtable<String, String> iccCashback) {

        }

        @Override
        public void onReturnSetSleepTimeResult(boolean isSuccess) {

        }

        @Override
        public void onReturnDownloadRsaPublicKey(HashMap<String, String> randomkey) {

        }
    };

    /**
     * Every message first closes any progress dialog opened by createPIN or onDoTradeResult, then
     * updates the screen for its code. Background threads and reader callbacks reach the views
     * only through this handler.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            MeTools.closeDialog();
            switch (msg.what) {
                // Removing the pending pair breaks the START_SWIP/START_INSERT loop, because each
                // of them re-posts the other.
                case STOP_ALL_ANIM:
                    if (handler != null) {
                        handler.removeMessages(START_SWIP);
                        handler.removeMessages(START_INSERT);
                    }
                    icCard.clearAnimation();
                    magneticCard.clearAnimation();
                    hand.clearAnimation();
                    break;
                // Each case removes the pending copy of the other before posting it again after
                // DURATION, so at most one loop message is queued at a time. Swipe and insert
                // therefore alternate every 2000 ms.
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
                // Stops the card loop and both card animations, then starts the hand animation for
                // the PIN stage.
                case STOP_SWIP_INSERT_ANIM:
                    if (handler != null) {
                        handler.removeMessages(START_SWIP);
                        handler.removeMessages(START_INSERT);
                    }
                    icCard.clearAnimation();
                    magneticCard.clearAnimation();
                    changeToPWDAnim();
                    break;
                case CHECK_SUCCESS:
                    // The server's resultCode decides the next step: "00" continues to the PIN
                    // stage, while "01" and "02" show their own toasts and close the screen. Any
                    // other value leaves the screen waiting as it is.
                    if ("00".equals(resultCode)) {

                        if ("true".equals(AppContext.qposisKeyboard)) {
                            UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
                        } else {
                            enterPIN();
                        }

                    } else if ("01".equals(resultCode)) {
                        MeTools.showToast(QPSwipAndPIN.this, getString(R.string.t0_credit_not_support));
                        finish();
                    } else if ("02".equals(resultCode)) {
                        MeTools.showToast(QPSwipAndPIN.this, getString(R.string.t0_credit_not_credit));
                        finish();
                    }
                    break;
                // A non-"00" code or any exception in checkCreditCard ends here and closes the
                // screen.
                case CHECK_FAILED:
                    MeTools.showToast(QPSwipAndPIN.this, "校验信用卡失败");
                    finish();
                    break;
                case SWIP_SUCCESS:
                    chgeEnterPIN();
                    break;
                case INPUT_PIN:
                    enterPIN();
                    break;
                case SWIP_FAILED:
                    String swipErrMsg = "";
                    if (msg.obj != null) {
                        swipErrMsg = (String) msg.obj;
                    }
                    // These four arg1 codes cancel the operation, as commonErrorProcess can post;
                    // any other SWIP_FAILED only shows its text and keeps waiting.
                    if (msg.arg1 == 36369 || msg.arg1 == 36370
                            || msg.arg1 == 21 || msg.arg1 == 36352) {
                        cancelOperate();
                    } else {
                        MeTools.showToast(QPSwipAndPIN.this, swipErrMsg);
                    }
                    break;
                // Posted when the reader reports it is collecting the PIN; it changes the title
                // and starts the hand animation.
                case PWDANIMOTION_OPEN:
                    pageTitle.setText("请输入密码");
                    changeToPWDAnim();
                    break;
                // cancelOperate runs before the toast, so the toast is shown while the activity is
                // already finishing.
                case SWIP_FAILED_TX:
                    String errMsg1 = "";
                    if (msg.obj != null) {
                        errMsg1 = (String) msg.obj;
                    }
                    cancelOperate();
                    MeTools.showToast(QPSwipAndPIN.this, errMsg1);
                    break;
                // Type 81 marks the PIN block type, forwards its UIMoneyBean to UIPayerActivity
                // and resets the reader without writing a tracking number. All other types go on
                // to readBatchNoSysNo, whose reader reply leads to nextBusiness.
                case PIN_SUCCESS:
                    if (currentBusinessType == 81) {
                        AppContext.kkpinbloctype = "1";
                        Intent qpos_intent = new Intent(QPSwipAndPIN.this, UIPayerActivity.class);
                        qpos_intent.putExtra("bean", extra);
                        startActivity(qpos_intent);
                        MeTools.resetDevice(MeDevizeType.Qpos);
                        finish();
                    } else {
                        // Logs only whether a PIN block is present, never its value.
                        MeA.i("AppContext.pinBlock 2=======================:"
                                + (AppContext.pinBlock == null ? "null" : "set"));
                        qpos_step = QPOS_STEP.QPOS_STEP_GET_BATCN_NO;
                        readBatchNoSysNo();
                    }
                    break;
                case PIN_FAILED:
                    String errMsg = "";
                    if (msg.obj != null) {
                        errMsg = (String) msg.obj;
                    }
                    // arg1 36369 comes from a cancelled reader transaction and is treated as a
                    // user cancel; other codes show the code with the message and close the
                    // screen.
                    if (msg.arg1 == 36369) {
                        cancelOperate();
                    } else {
                        MeTools.showToast(QPSwipAndPIN.this, "input pin error:" + msg.arg1 + errMsg);
                        finish();
                    }
                    break;
                case CREATE_PIN:
                    // A null obj becomes an empty string, which createPIN treats as a PIN-less
                    // entry.
                    String pin = "";
                    if (msg.obj != null) {
                        pin = (String) msg.obj;
                    }
                    createPIN(pin);
                    break;
                case DEV_INTERACT_ERR:
                    // arg1 555 comes from the dialog's cancel text or commonErrorProcess and gets
                    // the timeout/cancel wording; other callers supply their own text in obj.
                    // Every path ends in cancelOperate.
                    if (msg.arg1 == 555) {
                        MeTools.showToast(QPSwipAndPIN.this,
                                getString(R.string.error_operator_timeout,
                                        getString(R.string.error_cancel_trade_tips)));
                    } else {
                        MeTools.showToast(QPSwipAndPIN.this,
                                (msg.obj == null ? "" : (String) msg.obj));
                    }
                    cancelOperate();
                    break;
            }
        }
    };

    /**
     * Sends the shared card number for a server check on a new thread, used only for business type
     * 92. The response's code picks CHECK_SUCCESS or CHECK_FAILED, and the handler acts on
     * resultCode.
     */
    private void checkCreditCard(final String cardNo){
        if (!isSending) {
            isSending = true;
            new Thread() {
                public void run() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("cardNo", AppContext.debitCardNoField2);
                    MeA.i("cardNo------------------->"+AppContext.debitCardNoForShow);
                    try {
                        String url = "https://v.payments.example/customerapp//validCreditAndBank";

                        // optString returns "" for a missing key, so a response without "code"
                        // counts as a failed check.
                        String result = Caller.doPost1(params, "", "Android", url);
                        JSONObject jsonObject = new JSONObject(result);
                        code = jsonObject.optString("code");
                        resultCode = jsonObject.optString("resultCode");
                        msg = jsonObject.optString("msg");

                        if ("00".equals(code)) {
                            UIHelper.sendMsgToHandler(handler, CHECK_SUCCESS);
                        } else {
                            UIHelper.sendMsgToHandler(handler, CHECK_FAILED);
                        }
                    } catch (Exception e) {
                        // Network and JSON parsing errors both end as CHECK_FAILED, which closes
                        // the screen.
                        UIHelper.sendMsgToHandler(handler, CHECK_FAILED, e);
                    }
                }
            }.start();
        }
    }

    /**
     * One listener instance per screen; onResume registers it on the shared reader.
     */
    private QPOSService.QPOSServiceListener initlistener = new MyQPOSServiceListener();

    /**
     * Maps reader error codes to screen actions: 12 and 18 are ignored, and 3 and 36368 cancel
     * with the timeout toast. Anything else goes to SWIP_FAILED with the code in arg1, where four
     * codes cancel and the rest only show a toast.
     */
    private void commonErrorProcess(int errorCode, String errMsg) {
        if (errorCode == 12
                || errorCode == 18) {
        } else if (errorCode == 3
                || errorCode == 3
                || errorCode == 36368) {
            UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, 555);
        } else {
            UIHelper.sendMsgToHandler(handler, SWIP_FAILED,
                    errorCode, errMsg);
        }
    }

    private void qposRequestCard(){
        getString(R.string.consume);
        // Intent flags 12345 and the balance query set the shared amount to twelve zeros; the
        // balance query clears it again below before the trade starts.
        if (12345 == getIntent().getFlags()) {
            AppContext.amount = "000000000000";
            getString(R.string.swip_card_for_cardno);
        } else {
            if (currentBusinessType == 51) {
                getString(R.string.tool_xykhk_title);
            } else if (currentBusinessType == 61) {
                getString(R.string.tool_sjcz_title);
            } else if(currentBusinessType == 31) {
                getString(R.string.repeal_check);
            }else if(currentBusinessType == 41) {
                AppContext.amount = "000000000000";
                getString(R.string.yecx_title);
            }else if(currentBusinessType == 91) {
                getString(R.string.lsy_title);
            }
        }

        // Each request resets startTime, so timeAnalysis measures from the latest card request,
        // not from screen creation.
        startTime = System.currentTimeMillis();
        MeA.i("开始时间----" + startTime);

        // Until the reader's keyboard flag is known, the trade cannot choose its PIN path. The
        // reader ID is fetched first, and onQposIdResult calls this method again.
        if(AppContext.qposisKeyboard == null || "".equals(AppContext.qposisKeyboard)){
            qpos_step = QPOS_STEP.QPOS_STEP_GET_QPOSID;
            AppContext.qpos.getQposId();
        }else{
            if (12345 == getIntent().getFlags()) {
                getPanAndTrack2();
            } else {
                // The balance query clears the amount so onRequestSetAmount sends an inquiry. Both
                // branches reset the reader, set the card trade mode, load the key from
                // AppContext.getTck() and then call doTrade.
                if(currentBusinessType == 41) { // 余额查询
                    AppContext.amount = "";
                    AppContext.qpos.resetPosStatus();
                    AppContext.qpos.setCardTradeMode(QPOSService.CardTradeMode.UNALLOWED_LOW_TRADE);
                    String tck = AppContext.getTck();
                    qpos_step = QPOS_STEP.QPOS_STEP_GET_INIT;
                    AppContext.qpos.setDesKey(tck);
                    AppContext.qpos.doTrade(30);
                }else{
                    AppContext.qpos.resetPosStatus();
                    AppContext.qpos.setCardTradeMode(QPOSService.CardTradeMode.UNALLOWED_LOW_TRADE);
                    String tck = AppContext.getTck();
                    qpos_step = QPOS_STEP.QPOS_STEP_GET_INIT;
                    AppContext.qpos.setDesKey(tck);
                    AppContext.qpos.doTrade(30);
                }
            }
        }
    }

    /**
     * Logs the milliseconds since startTime: a start of 1000 and a current time of 3500 log 2500.
     */
    private void timeAnalysis(String tag, long startTime) {
        long spendTime = System.currentTimeMillis() - startTime;
        MeA.i("ICSwipAndPIN ============ " + tag + "-------------" + spendTime);
    }

    /**
     * Sends the current 14-digit local time with the card-number request; the number comes back in
     * onGetCardNoResult.
     */
    private void getPanAndTrack2() {
        String time = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
        AppContext.qpos.getIccCardNo(time);
    }
}
