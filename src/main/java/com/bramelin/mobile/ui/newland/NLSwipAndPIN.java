/*
 * Runs one card-reading step for a transaction: it shows swipe/insert animations, reads a card
 * from AppContext.newLandPos (magnetic track 2 or IC/PBOC data), asks the cardholder for a PIN on
 * the device, then advances the batch and system tracking numbers stored on the device before
 * opening the screen for the chosen business type. Device callbacks and worker threads do not
 * touch views directly; they post message codes to the handler, which updates the UI, chains the
 * next step or ends the activity. Results move between steps and screens through static AppContext
 * fields (track2Data, debitCardNoField2, pinBlock, batchNo and so on). The required order is read
 * card, then an optional credit-card check for type 92, then PIN entry, then read and save
 * batch/tracking numbers, then nextBusiness. When the intent flags equal 12345, only the card
 * number is read and no PIN is requested.
 */
package com.bramelin.mobile.ui.newland;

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

import com.dralero.mpos.util.HexUtil;
import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.http.facade.Caller;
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

/**
 * Activity that drives the swipe-then-PIN flow; its behaviour branches throughout on
 * currentBusinessType, which is read from the "businessType" extra in setupView.
 */
public class NLSwipAndPIN extends Activity implements View.OnClickListener {

	private ImageView showImg, magneticCard, icCard, hand;
	private TextView pageTitle, amountsTitle, cardNumber;
	/**
	 * Message codes handled by the handler; the FAILED codes are also reused as sub-codes that the
	 * handler reads from msg.arg1 to pick an error branch.
	 */
	private final static int START_SWIP = 1234;
	private final static int START_INSERT = 4321;
	private final static int STOP_ALL_ANIM = 342;
	private final static int STOP_SWIP_INSERT_ANIM = 54;
	private final static int PIN_SUCCESS = 200;
	private final static int PIN_FAILED = -200;
	private final static int SWIP_SUCCESS = 100;
	private final static int SWIP_FAILED = -100;
	private final static int DEV_INTERACT_ERR = 2312;
	private final static int CHECK_FAILED = 2;// 校验信用卡失败
	private final static int CHECK_SUCCESS = 3;
	/**
	 * Filled by checkCreditCard from the JSON response; CHECK_SUCCESS then reads resultCode to
	 * decide whether PIN entry may start.
	 */
	private String resultCode;
	private String msg;
	private String code;
	/**
	 * Length in milliseconds of every animation and the delay between the alternating START_SWIP
	 * and START_INSERT messages.
	 */
	private final static int DURATION = 2000;
	private int currentBusinessType;
	/**
	 * Transfer data passed in under "bean"; used only by type 81, both for display and for the
	 * extra handed to UIPayerActivity.
	 */
	private UIMoneyBean extra;
	/**
	 * Records "MAGNETIC_CARD" or "IC_CARD" from whichever read succeeded, and is passed on as
	 * "ICFlag" for type 92.
	 */
	private String mCardType = "";
	private boolean isSending = false;// 是否已发起信用卡校验请求

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on while the user works with the device, which can wait up to 60
		// seconds for a card or PIN.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.ldswipcard_layout);
		// setupView must run first because it sets currentBusinessType, which the branch below
		// tests.
		setupView();
		// Type 61 or flag 12345 starts the alternating loop (swipe animation, then insert
		// animation, every DURATION ms); any other case plays the magnetic-swipe animation on
		// endless repeat, since -1 is Animation.INFINITE.
		if (currentBusinessType == 61) {
			UIHelper.sendMsgToHandler(handler, START_SWIP);
		} else if (12345 == getIntent().getFlags()) {
			UIHelper.sendMsgToHandler(handler, START_SWIP);
		} else {
			startSwip(-1);
		}
		// Device work starts only after the views exist, because device callbacks post messages
		// that touch those views.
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
		hand = (ImageView) findViewById(R.id.hand);
		pageTitle = (TextView) findViewById(R.id.main_head_title);
		pageTitle.setText(getString(R.string.plz_swipe));
		TextView smallTitle = (TextView) findViewById(R.id.small_label);
		smallTitle.setVisibility(View.VISIBLE);
		amountsTitle = (TextView) findViewById(R.id.amount_title);
		cardNumber = (TextView) findViewById(R.id.card_number1);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		// Defaults to 21 when the extra is missing, so the consume labels are shown.
		currentBusinessType = getIntent().getIntExtra("businessType", 21);
		if (currentBusinessType == 31) {
			smallTitle.setText(getString(R.string.repeal_));
			amountsTitle.setText(getString(R.string.repeal_amount));
			((TextView) findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
		} else if (currentBusinessType == 21
				|| currentBusinessType == 92) {
			smallTitle.setText(getString(R.string.consume_));
			amountsTitle.setText(getString(R.string.consume_amount));
			((TextView) findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
		} else if (currentBusinessType == 41) {
			smallTitle.setText(getString(R.string.balance_));
			amountsTitle.setVisibility(View.INVISIBLE);
			amountsTitle.setVisibility(View.GONE);
			findViewById(R.id.amount_value).setVisibility(View.GONE);
		} else if (currentBusinessType == 51) {
			smallTitle.setText(getString(R.string.tool_function_sub_title1));
			findViewById(R.id.tip).setVisibility(View.GONE);
			findViewById(R.id.help_layout_11).setVisibility(View.GONE);
			if (12345 == getIntent().getFlags()) {
				findViewById(R.id.amount_layout).setVisibility(View.GONE);
				pageTitle.setText(getString(R.string.tool_function_sub_title2));
			} else {
				pageTitle.setText(getString(R.string.tool_function_sub_title3));
				TextView cardTitle1 = (TextView) findViewById(R.id.card_title1);
				cardTitle1.setText(R.string.content_sub_title1);
				cardNumber.setText(AppContext.creditCardNoForShow);
				amountsTitle = (TextView) findViewById(R.id.amount_title);
				amountsTitle.setText(getString(R.string.ccpb_edit_text_tips_1));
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
			amountsTitle.setText(getString(R.string.phoneno_title));
			((TextView) findViewById(R.id.amount_value)).setText(AppContext.phonenumber);
			TextView cardTitle1 = (TextView) findViewById(R.id.card_title1);
			cardTitle1.setText(R.string.cz_amount_title);
			TextView cardTitle2 = (TextView) findViewById(R.id.card_title);
			TextView cardNumber1 = (TextView) findViewById(R.id.card_number1);
			cardNumber1.setText(AppContext.rcgAmountForShow);
			cardTitle2.setVisibility(View.VISIBLE);
			cardTitle2.setText(R.string.acturl_amount_title);
			TextView cardNumber2 = (TextView) findViewById(R.id.card_number);
			cardNumber2.setVisibility(View.VISIBLE);
			cardNumber2.setText(AppContext.amountForShow);
		} else if (currentBusinessType == 71) {
			smallTitle.setText(getString(R.string.kc_account));
			amountsTitle.setText(getString(R.string.kc_kc_amount));
			((TextView) findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
		} else if (currentBusinessType == 81) {
			// Type 81 needs a UIMoneyBean under "bean"; the next lines call extra.getAmount() and
			// extra.getReceiverBankCard() on it.
			extra = (UIMoneyBean) getIntent().getSerializableExtra("bean");
			((TextView) findViewById(R.id.main_head_title)).setText("转账-请刷卡");
			amountsTitle.setText("转账金额:");
			((TextView) findViewById(R.id.amount_value)).setText(extra.getAmount() + "元");
			TextView card_kk_num = ((TextView) findViewById(R.id.card_kk_num));
			TextView card_kk_num1 = ((TextView) findViewById(R.id.card_kk_num1));
			card_kk_num.setVisibility(View.VISIBLE);
			card_kk_num1.setVisibility(View.VISIBLE);
			card_kk_num1.setText(extra.getReceiverBankCard());
			AppContext.KKOpenCode = AppContext.debitCardNoForShow;
			AppContext.KKOpenCode = AppContext.creditCardNoForShow;

		} else if (currentBusinessType == 91) {
			((TextView) findViewById(R.id.main_head_title)).setText("乐收银-请刷卡");
			amountsTitle.setText("刷卡金额:");
			((TextView) findViewById(R.id.amount_value)).setText(AppContext.lsyAmountForShow + "元");
		}

	}

	/**
	 * Every device callback and worker thread reports here, so view changes and activity switches
	 * run on the thread that owns this handler.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// A card was read and accepted; the prompt switches to PIN entry while the device
			// itself starts the PIN request separately.
			case SWIP_SUCCESS:
				// 刷卡成功,需要重置刷卡的手势
				//更改提示内容:
				chgeEnterPIN();
				break;
			case CHECK_SUCCESS:
				// 校验信用卡成功,然后进行输入密码操作
				if ("00".equals(resultCode)) {
					enterPIN();
				} else if ("01".equals(resultCode)) {
					Tools.showToast(NLSwipAndPIN.this, getString(R.string.t0_credit_not_support));
					finish();
				} else if ("02".equals(resultCode)) {
					Tools.showToast(NLSwipAndPIN.this, getString(R.string.t0_credit_not_credit));
					finish();
				}
				break;
			case CHECK_FAILED:
				Tools.showToast(NLSwipAndPIN.this, "校验信用卡失败");
				finish();
				break;
			// The device reported a read problem; arg1 holds a sub-code and obj an optional text,
			// and a null obj becomes an empty string so the toast does not print "null".
			case SWIP_FAILED:
				String msgstr_swip_failed = msg.obj == null ? "" : (String)msg.obj;
				// Sub-code SWIP_FAILED comes from device eventID 2; the pending animation loop is
				// stopped before the activity closes.
				if (msg.arg1 == SWIP_FAILED) {
					//读卡失败
					UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
					Tools.showToast(NLSwipAndPIN.this, getString(R.string.user_cancle));
					finish();
				} else if (msg.arg1 == PIN_FAILED) {
					// Sub-code PIN_FAILED comes from device eventID 4007; cancelOperate resets the
					// device and returns to the screen for the current type.
					Tools.showToast(NLSwipAndPIN.this, getString(R.string.read_card_failed01));
					cancelOperate();
				}else if (msg.arg1 == 9758) {
					Tools.showToast(NLSwipAndPIN.this,getString(R.string.error_msg_8583_mac));
					cancelOperate();					
				} 
				else {
					// Any other sub-code only shows the code plus text; the activity stays open.
					Tools.showToast(NLSwipAndPIN.this, msg.arg1 + msgstr_swip_failed);
				}
				break;
			// The PIN block is already stored in AppContext.pinBlock by enterPIN's listener.
			case PIN_SUCCESS:
				// 读取批次号和流水号
				A.i("+++++++++++=pin block++++++++++=");
				// Type 81 skips the batch/tracking-number step: it marks kkpinbloctype, opens
				// UIPayerActivity with the bean, resets the ME30 device and closes.
				if (currentBusinessType == 81) {
					AppContext.kkpinbloctype = "1";
					Intent in = new Intent(NLSwipAndPIN.this, UIPayerActivity.class);
					in.putExtra("bean", extra);
					startActivity(in);
					Tools.resetDevice(DevizeType.ME30);
					finish();
				} else {
					readBatchNoSysNo();
				}
				break;
			// PIN entry failed; device eventID 2 arrives here as sub-code SWIP_FAILED and closes
			// the screen, while any other sub-code is only shown.
			case PIN_FAILED:
				String msgstr_pin = msg.obj == null ? "" : (String)msg.obj;
				if (msg.arg1 == SWIP_FAILED) {
					Tools.showToast(NLSwipAndPIN.this, getString(R.string.user_cancle));
					finish();
				} else {
					Tools.showToast(NLSwipAndPIN.this, msg.arg1 + msgstr_pin);
				}
				break;
			// Device eventID 1 from any listener arrives here with arg1 555 and goes through
			// cancelOperate; any other content is shown as text. The screen closes in both cases.
			case DEV_INTERACT_ERR:
				if (msg.arg1 == 555) {
					cancelOperate();
				} else {
					Tools.showToast(NLSwipAndPIN.this, msg.obj == null ? "" : (String)msg.obj);
				}
				finish();
				break;
			case STOP_ALL_ANIM:
				// onDestroy sets handler to null, so these checks stop the swipe/insert loop from
				// posting after the activity is gone.
				if (handler != null) {
					handler.removeMessages(START_SWIP);
					handler.removeMessages(START_INSERT);
				}
				icCard.clearAnimation();
				magneticCard.clearAnimation();
				hand.clearAnimation();
				break;
			// Removing the pending START_SWIP/START_INSERT messages breaks the loop before the
			// card images are cleared and the hand-on-keypad animation starts.
			case STOP_SWIP_INSERT_ANIM:
				if (handler != null) {
					handler.removeMessages(START_SWIP);
					handler.removeMessages(START_INSERT);
				}
				icCard.clearAnimation();
				magneticCard.clearAnimation();
				changeToPWDAnim();
				break;
			// START_SWIP and START_INSERT each play their animation once and schedule the other
			// after DURATION, so the screen alternates between the swipe and insert hints until a
			// stop message removes the pending one.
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
			}
		};
	};

	/**
	 * mod is used as the repeat count: 0 plays once (loop mode), -1 repeats forever
	 * (single-animation mode from onCreate).
	 */
	private void startSwip(int mod) {
		A.i("startSwip.....");
		TranslateAnimation a1 = null;
		icCard.clearAnimation();
		icCard.setVisibility(View.INVISIBLE);
		magneticCard.setVisibility(View.VISIBLE);
		// Slides the magnetic card horizontally from 0.9 of its own width to the left to one full
		// width to the right, with no vertical movement.
		a1 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -0.9f,
				Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		a1.setDuration(DURATION);
		a1.setRepeatCount(mod);
		a1.setRepeatMode(Animation.RESTART);
		magneticCard.startAnimation(a1);
		hand.setVisibility(View.GONE);
	}

	/**
	 * Shows the IC card and hides the magnetic one, so only one card image is visible at a time in
	 * the loop.
	 */
	private void startINPUT() {
		A.i("startINPUT.....");
		TranslateAnimation a2 = null;
		magneticCard.clearAnimation();
		magneticCard.setVisibility(View.INVISIBLE);
		icCard.setVisibility(View.VISIBLE);
		// Moves the IC card left by half the display width in pixels; on a 1080-pixel-wide display
		// it ends 540 pixels to the left of where it started.
		a2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.ABSOLUTE, -AppContext.getDisplayWidth() / 2, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		a2.setDuration(DURATION);
		a2.setRepeatCount(0);
		a2.setRepeatMode(Animation.RESTART);
		icCard.startAnimation(a2);
	}

	/**
	 * Replaces both card images with the hand and moves it half its width right and 0.4 of its
	 * height down, repeating until STOP_ALL_ANIM clears it.
	 */
	private void changeToPWDAnim() {
		magneticCard.setVisibility(View.GONE);
		icCard.setVisibility(View.GONE);
		hand.setVisibility(View.VISIBLE);
		TranslateAnimation a3 = null;
		a3 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.4f);
		a3.setDuration(DURATION);
		a3.setRepeatCount(Animation.INFINITE);
		a3.setRepeatMode(Animation.RESTART);
		hand.startAnimation(a3);
	}

	/**
	 * Runs the device request off the UI thread; an exception thrown while setting up the read,
	 * such as an amount that BigDecimal cannot parse, is reported as DEV_INTERACT_ERR with ":D42"
	 * and closes the screen.
	 */
	private void startBusiness() {
		new Thread() {
			@Override
			public void run() {
				try {
					nlRequestCard();
				} catch (final Exception e) {
					A.e("nlRequestCard,err", e);
					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
							getString(R.string.error_call_dev, ":D42"));
				}
			}
		}.start();
	}

	private void nlRequestCard() {
		// Passed unchanged as the last argument of startReadCard.
		int transMode = 2;

		String amountTitle = getString(R.string.pos_amount);
		String transModeText = getString(R.string.trans_mode_2);
		String showText = "         "+getString(R.string.consume);
		// Flag 12345 only collects a card number through getCardNum, with the amount forced to
		// "0.00"; no PIN is asked.
		if (12345 == getIntent().getFlags()) {
			AppContext.amountForShow = "0.00";
			showText = getString(R.string.swip_card_for_cardno);
			getCardNum(showText);
		} else {
			if (currentBusinessType == 41) {
				AppContext.amountForShow = "0.00";
				amountTitle = "";
				showText = getString(R.string.yecx_title);
			} else if (currentBusinessType == 31) {
				showText = getString(R.string.repeal_check);
			} else if (currentBusinessType == 51) {
				showText = getString(R.string.pos_xykhk_title);
			} else if (currentBusinessType == 61) {
				transModeText = getString(R.string.trans_mode_0);
				showText = getString(R.string.tool_sjcz_title);
			} else if (currentBusinessType == 71) {
				transModeText = getString(R.string.trans_mode_0);
				showText = getString(R.string.kc_account);
			} else if (currentBusinessType == 91) {
				showText = getString(R.string.lsy_title);
				AppContext.amountForShow=AppContext.lsyAmountForShow;
			}
			// The prompt text and transaction-mode text depend on the type; types 41 and 91 also
			// overwrite AppContext.amountForShow so that the amount sent to the device matches the
			// screen.
			A.i("startSwipe,AppContext.amount------:" + AppContext.amountForShow);
			// The amount string must parse as a decimal after trimming, for example "12.50"; the
			// read waits up to 60 seconds.
			ReadCardParams rcps = new ReadCardParams(60, TimeUnit.SECONDS, showText + "\n" + amountTitle,
					new BigDecimal(AppContext.amountForShow.trim()), "\n" + transModeText, "\n"
							+ getString(R.string.pos_err_ic_tip), "\n" + getString(R.string.pos_err_swip_tip));
			// Two listeners are registered: the first handles a magnetic swipe, the second an IC
			// card read through PBOC. Each maps eventID 0 to success, 1 to DEV_INTERACT_ERR/555, 2
			// to a cancel, 4007 to a read failure, and any other value to a text looked up in
			// msgCodeMap.
			AppContext.newLandPos.startReadCard(rcps, new ReadCardListener() {
				@Override
				public void result(String track_2_eqv_data, String track_3_eqv_data, String cardno, int cardType, int eventID) {
					A.i("eventId------:" + eventID);
					if (eventID == 0) {
						AppContext.cardType = "MAGNETIC_CARD";
						mCardType = AppContext.cardType;
						A.i("startSwipe,cardType:" + "MAGNETIC_CARD");
						A.i("track2 read");
						// Track 2 is parsed and checked in magneticCardSwipeProcess, which then
						// starts the credit check or PIN entry.
						magneticCardSwipeProcess(track_2_eqv_data);
					} else if (eventID == 1) {
						UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, 555);
					} else if (eventID == 2) {
						UIHelper.sendMsgToHandler(handler, SWIP_FAILED, SWIP_FAILED);
					} else if (eventID == 4007) {
						UIHelper.sendMsgToHandler(handler, SWIP_FAILED, PIN_FAILED);
					} else {
						UIHelper.sendMsgToHandler(handler, SWIP_FAILED, getString(R.string.error_call_dev,
								":D43")
								+ AppContext.msgCodeMap.getByCode(eventID, CodeType.NL));
					}
				}
			}, new StartPBOCListener() {
				@Override
				public void result(PBOCResult pbocresult, int eventID) {
					if (eventID == 0) {
						AppContext.cardType = "IC_CARD";
						mCardType = AppContext.cardType;
						A.i("startSwipe,IC_CARD");
						AppContext.panSerial = pbocresult.getCardSerialNumber();
						A.i("PBOC panSerial:" + AppContext.panSerial);
						// Padding "F" characters are stripped from the IC track 2 so that
						// everything before "=" is the card number; "1234567890123456=2512101F"
						// becomes field 2 "1234567890123456". A track without "=" would make
						// substring throw.
						AppContext.track2Data = pbocresult.getTrack_2_eqv_data();
						AppContext.track2Data = AppContext.track2Data.replaceAll("F", "");
						A.i("PBOC track2 read");

						// 当前2域
						AppContext.debitCardNoField2 = AppContext.track2Data.substring(0,
								AppContext.track2Data.indexOf("="));
						// Raw IC data from the PBOC result is kept as a hex string for later use
						// through AppContext.field55.
						AppContext.field55 = HexUtil.toString(pbocresult.getICData());// 当前55域
						A.i("PBOC field55:" + AppContext.field55);
						AppContext.validity = pbocresult.getCardExpirationDate();// 有效期
						// A 6-character expiry value keeps only its first four characters, so
						// "251231" becomes "2512"; values of other lengths are kept as they are.
						if (AppContext.validity.length() == 6) {
							AppContext.validity = AppContext.validity.substring(0, 4);
						}

						A.i("PBOC expireDT:" + AppContext.validity);

						// Goes false only when the type-31 last-four-digit check fails, which
						// cancels the flow instead of asking for a PIN.
						boolean needNext = true;
						// 如果是撤销,需要对剩余卡号的四位进行收集进行验证
						if (currentBusinessType == 31) {
							// 2域
							int len = AppContext.debitCardNoField2.length();
							// Type 31 requires the new card's last four digits to equal the last
							// four of the card already in AppContext.debitCardNoForShow; a field 2
							// ending "3456" matches a stored "6222********3456". Both strings need
							// at least four characters.
							String newCard = AppContext.debitCardNoField2.substring(len - 4, len);
							// Swip
							len = AppContext.debitCardNoForShow.length();
							String swipCard = AppContext.debitCardNoForShow.substring(len - 4, len);
							if (!newCard.equals(swipCard)) {
								// 校验不通过...
								needNext = false;
								Tools.showToast(NLSwipAndPIN.this, getString(R.string.plz_swipe_err));
								Tools.closeDialog();
								cancelOperate();
							} else {
								AppContext.debitCardNoForShow = Tools
										.hideCardNo(AppContext.debitCardNoField2);
							}
						} else {
							AppContext.debitCardNoForShow = Tools.hideCardNo(AppContext.debitCardNoField2);
						}
						// 更新数据到对应的UI元素
						if (needNext) {
							// SWIP_SUCCESS only updates the screen; the device step continues on
							// this callback's thread through checkCreditCard or enterPIN.
							UIHelper.sendMsgToHandler(handler, SWIP_SUCCESS);
							// 如果是软硬,校验信用卡是否开通快捷,校验完成之后再输入密码
							if (currentBusinessType == 92) {
								checkCreditCard(AppContext.debitCardNoField2);
							} else {
								enterPIN();
							}
						}

					} else if (eventID == 2) {
						UIHelper.sendMsgToHandler(handler, SWIP_FAILED, SWIP_FAILED);
					} else if (eventID == 1) {
						UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, 555);
					} else if (eventID == 4007) {
						UIHelper.sendMsgToHandler(handler, SWIP_FAILED, PIN_FAILED);
					} else {
						UIHelper.sendMsgToHandler(handler, SWIP_FAILED, getString(R.string.error_call_dev,
								":D44")
								+ AppContext.msgCodeMap.getByCode(eventID, CodeType.NL));
					}
						}
					}, transMode);
		}
	}

	/**
	 * Reads only the card number with a 60-second limit, storing the raw and masked values in the
	 * creditCardNo fields, then resets the device and closes the screen without a PIN or a
	 * following screen.
	 */
	private void getCardNum(String title) {
		String transModeText = getString(R.string.trans_mode_2);
		String errTxt = "请重试";
		AppContext.newLandPos.getCardNo("\n\n" + transModeText, errTxt, title, 60, TimeUnit.SECONDS,
				new GetCardNoListener() {

					@Override
					public void result(String cardNo, int eventID) {
						if (eventID == 0) {
							AppContext.creditCardNoField48 = cardNo;
							AppContext.creditCardNoForShow = Tools.hideCardNo(AppContext.creditCardNoField48);
							Tools.resetDevice(DevizeType.ME30);
							UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
							finish();
						} else if (eventID == 2) {
							UIHelper.sendMsgToHandler(handler, SWIP_FAILED, SWIP_FAILED);
						} else if (eventID == 1) {
							UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, 555);
						} else if (eventID == 4007) {
							UIHelper.sendMsgToHandler(handler, SWIP_FAILED, PIN_FAILED);
						} else {
							UIHelper.sendMsgToHandler(handler, SWIP_FAILED, getString(R.string.error_call_dev,
									":D45")
									+ AppContext.msgCodeMap.getByCode(eventID, CodeType.NL));
						}
					}
				});
	}

	/**
	 * Reads user-data slot 1 from the device on a new thread; this slot holds the batch number
	 * followed by the system tracking number.
	 */
	private void readBatchNoSysNo() {
		new Thread() {
			@Override
			public void run() {
				try {
					AppContext.newLandPos.fetchUserData(1, new FetchUserDataListener() {
						@Override
						public void result(String batchNumberSystemTrackingNumber, int eventId) {
							// 批次号+流水号
							if (eventId == 0) {
								// 读取成功
								A.i("读取批次号流水号成功" + batchNumberSystemTrackingNumber);
								// The stored string must have at least 12 characters:
								// "000001000123" gives batchNo "000001" and systemTrackingNumber
								// "000123".
								AppContext.batchNo = batchNumberSystemTrackingNumber.substring(0, 6);
								AppContext.systemTrackingNumber = batchNumberSystemTrackingNumber
										.substring(6, 12);
								// The tracking number is saved back, increased by one, before the
								// next screen opens.
								updateSysNoToPOS();
							} else {
								// 读取失败
								A.i("读取批次号失败:"
										+ AppContext.msgCodeMap.getByCode(eventId, CodeType.NL));
								// A failed read is reported with ":D47" plus the device text and
								// closes the screen; an exception while making the call gives
								// ":D64".
								UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(
										R.string.error_call_dev, ":D47")
										+ AppContext.msgCodeMap.getByCode(eventId, CodeType.NL));
							}
						}
					});
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev,
							":D64"));
				}
			}
		}.start();
	}

    private void updateSysNoToPOS() {
        new Thread() {
            public void run() {
                try {
                    // Parses the six-digit tracking number, adds one and reformats it with
                    // Tools.formatSystemTrackingNo, so "000123" becomes the formatted form of 124;
                    // a non-numeric value throws and is reported as ":D65".
                    AppContext.systemTrackingNumber = Tools.formatSystemTrackingNo(Integer
                            .parseInt(AppContext.systemTrackingNumber) + 1);
                    // The batch number is written back unchanged in front of the new tracking
                    // number, in the same 6+6 layout that readBatchNoSysNo splits.
                    String formatBatchNoSysNo = AppContext.batchNo + AppContext.systemTrackingNumber;
                    AppContext.newLandPos.saveUserData(1, formatBatchNoSysNo, new SaveUserDataListener() {
                        @Override
                        public void result(int eventId) {
                            if (eventId == 0) {
                                A.i("更新批次号+流水号,成功");
                                // nextBusiness is called only after the device confirms the save;
                                // a failed save reports ":D48" and closes the screen instead.
                                nextBusiness();
                            } else {
                                A.i("18保存流水号失败:"
                                        + AppContext.msgCodeMap.getByCode(eventId, CodeType.NL));
                                UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(
                                        R.string.error_call_dev, ":D48")
                                        + AppContext.msgCodeMap.getByCode(eventId, CodeType.NL));

                            }
                        }
                    });

                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev,
                            ":D65"));
                }
            };
        }.start();
    }

	/**
	 * Opens the trading screen that matches currentBusinessType, then stops the animations and
	 * closes this activity; a type with no branch here opens nothing but still closes.
	 */
	private void nextBusiness() {

		// 跳入到对应的业务
		if (currentBusinessType == 21) {
			startActivity(new Intent(this, NLTrading.class));
		} else if (currentBusinessType == 92) {
			// Type 92 passes on the card kind read earlier and its own type, so the next screen
			// can tell a magnetic read from an IC read.
			Intent intent = new Intent(this, NLTrading.class);
			intent.putExtra("ICFlag", mCardType);
			intent.putExtra("currentBusinessType", 92);
			startActivity(intent);
		} else if (currentBusinessType == 31) {
			startActivity(new Intent(this, NLUndoTrading.class));
		} else if (currentBusinessType == 41) {
			startActivity(new Intent(this, NLBalanceQuery.class));
		} else if (currentBusinessType == 51) {
			startActivity(new Intent(this, NLCCPBTrading.class));
		} else if (currentBusinessType == 61) {
			startActivity(new Intent(this, NLMRTrading.class));
		} else if (currentBusinessType == 71) {
			startActivity(new Intent(this, NLKcTrading.class));
		} else if (currentBusinessType == 91) {
			Intent intent = new Intent(this, LsyNLTrading.class);
			startActivity(intent);
		}
		UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
		if ("IC_CARD".equals(AppContext.cardType)) {

		}
		finish();
	}

	/**
	 * Stores the raw track 2 and takes everything before "=" as the card number for field 2; for
	 * example "1234567890123456=2512101" gives "1234567890123456". A track without "=" would make
	 * substring throw.
	 */
	private void magneticCardSwipeProcess(String track2) {
		AppContext.track2Data = track2;
		AppContext.debitCardNoField2 = track2.substring(0, track2.indexOf("="));
		boolean needNext = true;
		// 如果是撤销,需要对剩余卡号的四位进行收集进行验证
		if (currentBusinessType == 31) {
			// 2域
			int len = AppContext.debitCardNoField2.length();
			String newCard = AppContext.debitCardNoField2.substring(len - 4, len);
			// Swip
			len = AppContext.debitCardNoForShow.length();
			String swipCard = AppContext.debitCardNoForShow.substring(len - 4, len);
			// Same last-four-digit check as the IC path: a mismatch shows an error and cancels,
			// and a match replaces the stored card with the masked new one.
			if (!newCard.equals(swipCard)) {
				// 校验不通过...
				needNext = false;
				Tools.showToast(NLSwipAndPIN.this, getString(R.string.plz_swipe_err));
				Tools.closeDialog();
				cancelOperate();
			} else {
				AppContext.debitCardNoForShow = Tools.hideCardNo(AppContext.debitCardNoField2);
			}
		} else {
			AppContext.debitCardNoForShow = Tools.hideCardNo(AppContext.debitCardNoField2);
		}
		// 更新数据到对应的UI元素
		if (needNext) {
			UIHelper.sendMsgToHandler(handler, SWIP_SUCCESS);
			// 如果是软硬,校验信用卡是否开通快捷,校验完成之后再输入密码
			if (currentBusinessType == 92) {
				// Type 92 asks the server about the card first; PIN entry then starts only from
				// the CHECK_SUCCESS handler case.
				checkCreditCard(AppContext.debitCardNoField2);
			} else {
				enterPIN();
			}
		}
	}

	/**
	 * Runs on the UI thread from SWIP_SUCCESS; it switches the animation to the hand and writes
	 * the masked card number into the view that the current type uses.
	 */
	private void chgeEnterPIN() {
		UIHelper.sendMsgToHandler(handler, STOP_SWIP_INSERT_ANIM);

		pageTitle.setText(getString(R.string.plz_enter_pin));
		if (currentBusinessType == 51) {
			TextView cardTitle = (TextView) findViewById(R.id.card_title);
			cardTitle.setVisibility(View.VISIBLE);
			cardTitle.setText(R.string.content_sub_title2);
			TextView cardNumber = (TextView) findViewById(R.id.card_number);
			cardNumber.setVisibility(View.VISIBLE);
			cardNumber.setText(AppContext.debitCardNoForShow);
		}else if (currentBusinessType == 61) {
			TextView cardTitle = (TextView) findViewById(R.id.ext_data_title);
			cardTitle.setVisibility(View.VISIBLE);
			cardTitle.setText(R.string.sjcz_bankcardno_title);
			TextView cardNumber = (TextView) findViewById(R.id.ext_data);
			cardNumber.setVisibility(View.VISIBLE);
			cardNumber.setText(AppContext.debitCardNoForShow);
		}else{
			cardNumber.setText(AppContext.debitCardNoForShow);
		}
	}

	/**
	 * Starts PIN entry on the device for the card in AppContext.debitCardNoField2, so a card must
	 * already have been read; type 41 forces the amount to "0.00", and the other types only change
	 * the prompt text.
	 */
	private void enterPIN() {
		String amountTitle = getString(R.string.pos_amount);
		String showText = "         "+getString(R.string.consume);
		if (currentBusinessType == 41) {
			AppContext.amountForShow = "0.00";
			amountTitle = "";
			showText = getString(R.string.yecx_title);
			showText = "       " + showText;
		} else if (currentBusinessType == 31) {
			showText = getString(R.string.repeal_check);
			showText = "         " + showText;
		} else if (currentBusinessType == 51) {
			showText = getString(R.string.tool_xykhk_title);
			showText = "       " + showText;
		} else if (currentBusinessType == 61) {
			showText = getString(R.string.tool_sjcz_title);
			showText = "       " + showText;
		}else if(currentBusinessType == 91) {
			showText = getString(R.string.tool_lsy_title);
			showText = "       " + showText;
			
		}

		A.i("----------shu----mi---ma --------------");
		// The masked card number and the amount appear in the device prompt; the amount string
		// must parse as a BigDecimal after trimming.
		InputPINParam ip = new InputPINParam(2, AppContext.debitCardNoField2, 6, showText
				+ "\n" + amountTitle, new BigDecimal(AppContext.amountForShow.trim()), "\n卡号："
				+ AppContext.debitCardNoForShow, "\n请输入密码：");
		// Waits up to 60 seconds; a PIN block is stored in AppContext.pinBlock before PIN_SUCCESS
		// is posted, so the handler can rely on it.
		AppContext.newLandPos.startInputPIN(ip, 60, new StartInputPINListener() {
			@Override
			public void result(String pinBlock, int eventID) {
				if (eventID == 0) {
					// 获取到
					AppContext.pinBlock = pinBlock;
					UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
				} else if (eventID == 1) {
					// eventID 2 (cancel) is posted as PIN_FAILED with sub-code SWIP_FAILED, while
					// eventID 4007 goes to the SWIP_FAILED case with sub-code PIN_FAILED.
					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, 555);
				} else if (eventID == 2) {
					// 用户取消,或者是获取异常..
					UIHelper.sendMsgToHandler(handler, PIN_FAILED, SWIP_FAILED);
				} else if (eventID == 4007) {
					UIHelper.sendMsgToHandler(handler, SWIP_FAILED, PIN_FAILED);
				} else {
					// Other event codes are only logged.
					A.e("startInputPIN,err:" + AppContext.msgCodeMap.getByCode(eventID, CodeType.NL));
				}
			}
		});
	}
	
	  /**
     * 取消操作
     */
    private void cancelOperate(){
    	Tools.showToast(NLSwipAndPIN.this, getString(R.string.user_cancle));
    	// The ME30 device is reset before leaving, whatever the type.
    	boolean isSuccess = Tools.resetDevice(DevizeType.ME30);
		A.i("NLSwipAndPIN device reset:" + isSuccess);
    	// With flag 12345 no return screen is opened; the activity just closes.
    	if(12345 != getIntent().getFlags()){
	    	if(currentBusinessType  == 31){
	    		startActivity(new Intent(this, OrderScreen.class));
	    	}else if(currentBusinessType == 21){
	    		// Type 21 returns to the VIP consume screen, carrying the VIP content, when the
	    		// VIP flag is "S" or "Y", and to the plain consume screen otherwise.
	    		if (TextUtils.equals("S",AppContext.getVipFlag())|| TextUtils.equals("Y",AppContext.getVipFlag())) {
					Intent vip = new Intent(NLSwipAndPIN.this,ConsumeScreenVip.class);
					vip.putExtra("content",AppContext.getVipContent());
					startActivity(vip);
				}else
				startActivity(new Intent(this, ConsumeScreen.class));
			}else if(currentBusinessType == 92){
				startActivity(new Intent(this, UIRzSwipCardOne.class));
			} else if (currentBusinessType == 31
					|| currentBusinessType == 41
					|| currentBusinessType == 51
					|| currentBusinessType == 61) {
			}else if(currentBusinessType == 91){
				// Type 91 closes the device connection instead of opening a screen; types 41, 51,
				// 61, 71 and 81 open nothing here.
				this.closeNewland();
	    	}
    	}
    	// Animations are stopped before finish so no pending START_SWIP/START_INSERT message runs
    	// against the closing activity.
    	UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
        finish();

    }


	@Override
	public void onClick(View v) {
		// The header back button cancels in the same way as the hardware back key.
		switch (v.getId()) {
		case R.id.main_head_back:
			cancelOperate();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Dropping the handler makes the null checks in the loop cases stop further rescheduling.
		handler = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean mHandle = true;
		A.i("keyCode:" + keyCode);
		// Volume keys are consumed and ignored so they do not act during card or PIN entry.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
			return true;// （音量+键）
		else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
			return true;// （音量-键）
		else if (keyCode == KeyEvent.KEYCODE_HOME) {
			// Home and back both cancel the operation and report the key as handled.
			cancelOperate();
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			cancelOperate();
		} else {
			mHandle = super.onKeyDown(keyCode, event);
		}
		return mHandle;
	}
	
	  /**
	   * Closes the device on a background thread and ignores the result code.
	   */
	  public void closeNewland(){
			new Thread(){
				public void run() {
					AppContext.newLandPos.closeDevice(new CloseDeviceListener() {
						@Override
						public void result(int eventId) {}

					});
				};
			}.start();
		}

	/**
	 * Asks the server whether the card is accepted for type 92; isSending is set once and not
	 * cleared in this class, so each activity instance sends at most one request.
	 */
	private void checkCreditCard(final String cardNum) {
		if (!isSending) {
			isSending = true;
			new Thread() {
				public void run() {
					// The card number is taken from AppContext.debitCardNoField2, which holds the
					// same value as the argument at the point where both callers run.
					Map<String, String> params = new HashMap<String, String>();
					params.put("cardNo", AppContext.debitCardNoField2);
					A.i("cardNo------------------->");
					try {
						String json = Caller.doPost1(params, "", "Android",
								"https://v.paydemo.example/customerapp//validCreditAndBank");
						// code, resultCode and msg are stored in fields before posting, so the
						// handler reads them after the thread has written them; optString yields
						// an empty string for a missing key.
						JSONObject jsonObject = new JSONObject(json);
						code = jsonObject.optString("code");
						resultCode = jsonObject.optString("resultCode");
						msg = jsonObject.optString("msg");
						// Only code "00" leads to CHECK_SUCCESS, where resultCode then decides;
						// any other code, a network error or bad JSON posts CHECK_FAILED and the
						// screen closes.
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

}
