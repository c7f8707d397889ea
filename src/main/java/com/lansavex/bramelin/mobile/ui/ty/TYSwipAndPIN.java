/*
 * Runs one card-reader transaction screen. It waits on the reader for a magnetic or chip card,
 * reads the card number and track data, takes a PIN and has the reader turn it into an encrypted
 * PIN block. It then bumps the trace number stored in the reader and opens the follow-up screen
 * for the current business type. Reader calls run on worker threads or in library callbacks, and
 * most UI work goes through the single Handler by message code, which also drives the card and
 * hand animations. Results pass to other screens through static AppContext fields such as
 * cardType, debitCardNoField2, track2Data, field55, pinBlock, batchNo and systemTrackingNumber.
 */
package com.lansavex.bramelin.mobile.ui.ty;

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

import com.dralero.mpos.util.Log;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.iso8583.utils.ISO8583Utile;
import com.lansavex.bramelin.mobile.ui.MeUINavi;
import com.lansavex.bramelin.mobile.ui.UIMoneyBean;
import com.lansavex.bramelin.mobile.ui.UIPayerActivity;
import com.lansavex.bramelin.mobile.ui.UIRzSwipCardOne;
import com.lansavex.bramelin.mobile.ui.common.ConsumeScreen;
import com.lansavex.bramelin.mobile.ui.common.ConsumeScreenVip;
import com.lansavex.bramelin.mobile.ui.common.MeOrderScreen;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.lansavex.bramelin.mobile.utils.vo.MeNaviPage;
import com.whty.lfmposlib.command.CardType;
import com.whty.lfmposlib.command.WaitCardType;
import com.whty.lfmposlib.listener.CloseDeviceListener;
import com.whty.lfmposlib.listener.EMVProcessListener;
import com.whty.lfmposlib.listener.GetEncPinblockListener;
import com.whty.lfmposlib.listener.GetPANListener;
import com.whty.lfmposlib.listener.GetTrackDataCipherListener;
import com.whty.lfmposlib.listener.GetUserDataListener;
import com.whty.lfmposlib.listener.InputPinListener;
import com.whty.lfmposlib.listener.PBOCStartListener;
import com.whty.lfmposlib.listener.SetUserDataListener;
import com.whty.lfmposlib.listener.WaitingCardListener;
import com.whty.lfmposlib.util.InputPinParameter;
import com.whty.lfmposlib.util.MPosEMVProcessResult;
import com.whty.lfmposlib.util.StartPBOCParam;
import com.whty.lfmposlib.util.StartPBOCResult;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements View.OnClickListener only for the header back button, which setupView wires to this
 * activity.
 */
public class TYSwipAndPIN extends Activity implements View.OnClickListener {

	/**
	 * Message codes for the Handler below. They are only compared with each other, and every value
	 * in this block is distinct. DURATION is not a message code: it is both the length of each
	 * animation in milliseconds and the delay between the alternating swipe and insert steps.
	 */
	private static final int PIN_FAILED = -200;
	private static final int CREATE_PINBLOK = 234;
	private static final int DEV_INTERACT_CANCLE = 235;
	private static final int DURATION = 2000;
	private static final int START_SWIP = 1234;
	private static final int START_INSERT = 4321;
	protected static final int INPUT_PIN = 156;
	private static final int STOP_ALL_ANIM = 342;
	private static final int DEV_INTERACT_ERR = 2312;
	private static final int SWIP_FAILED = -100;
	private static final int SWIP_SUCCESS = 100;
	private static final int PIN_SUCCESS = 200;
	private static final int STOP_SWIP_INSERT_ANIM = 54;
	private static final int CHECK_FAILED = 2;
	private static final int CHECK_SUCCESS = 3;
	/**
	 * Set from the "businessType" extra in setupView, with 21 as the default. Nearly every branch
	 * in this class keys on it, so setupView must run before anything reads it.
	 */
	private int currentBusinessType;
	private ImageView magneticCard, icCard;
	private ImageView showImg;
	private TextView pageTitle;
	private TextView cardNumber;
	private Dialog pwdEnterDialog;
	private ImageView hand;
	/**
	 * Holds the name of the CardType the reader reported. Only type 92 uses it, forwarding it as
	 * the "ICFlag" extra to TYTrading.
	 */
	private String mCardType = "";

	/**
	 * Loaded from the "bean" extra only for business type 81 and read only on type-81 paths. For
	 * every other type it stays null.
	 */
	private UIMoneyBean extra;
	/**
	 * code, resultCode and msg are written by the checkCreditCard worker thread from the server
	 * JSON. They are read on the main thread when CHECK_SUCCESS arrives. Inside handleMessage the
	 * parameter named msg hides the msg field.
	 */
	private String code;
	private String resultCode;
	private String msg;
	/**
	 * Set before the credit-card check request starts and never cleared, so checkCreditCard sends
	 * at most one request per activity instance.
	 */
	private boolean isSending = false;
	/**
	 * Created in a field initializer while the activity is instantiated on the main thread, so
	 * handleMessage runs on that thread. Reader callbacks and worker threads post message codes
	 * here instead of touching views directly.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			// Runs for every message, animation ticks included, so the progress dialog opened in
			// onWaitingCardSucc closes on the first message that arrives after it.
			MeTools.closeDialog();
			switch (msg.what) {
			case SWIP_SUCCESS: {
				chgeEnterPIN();
				break;
			}
			// START_INSERT and START_SWIP form a ping-pong loop. Each step plays its animation
			// once and schedules the other step DURATION later, giving swipe at 0 ms, insert at
			// 2000 ms, swipe at 4000 ms and so on. removeMessages keeps at most one pending tick,
			// so the loop never doubles. The null check stops rescheduling once onDestroy has
			// cleared the field.
			case START_INSERT: {
				startINPUT();
				if (handler != null) {
					handler.removeMessages(START_SWIP);
					handler.sendEmptyMessageDelayed(START_SWIP, DURATION);
				}
				break;
			}
			case START_SWIP: {
				startSwip(0);
				if (handler != null) {
					handler.removeMessages(START_INSERT);
					handler.sendEmptyMessageDelayed(START_INSERT, DURATION);
				}
				break;
			}
			case INPUT_PIN: {
				enterPIN();
				break;
			}
			// obj is the raw text from the PIN dialog. Empty input presets AppContext.pinBlock to
			// the fixed fallback value, and then the text still goes to the reader.
			case CREATE_PINBLOK: {
				String truePwd = (String) msg.obj;
				if (TextUtils.isEmpty(truePwd)) {
					AppContext.pinBlock = "FFFFFFFFFFFFFFFF";
				}
				getPinblock(truePwd);
				break;
			}
			case PIN_SUCCESS: {
				// Type 81 skips the batch and trace number steps. It marks kkpinbloctype, passes
				// the bean on to UIPayerActivity and resets the reader before finishing.
				if (currentBusinessType == 81) {
					AppContext.kkpinbloctype = "1";
					Intent intent = new Intent(TYSwipAndPIN.this, UIPayerActivity.class);
					intent.putExtra("bean", extra);
					startActivity(intent);
					MeTools.resetDevice(MeDevizeType.TY);
					finish();
				} else {
					MeA.i("AppContext.pinBlock 2=======================:"
							+ (AppContext.pinBlock == null ? "null" : "***"));

					// Every other type goes through the chain readBatchNoSysNo, then
					// updateSysNoToPOS, then nextBusiness. The next screen opens only after the
					// reader has accepted the new trace number.
					readBatchNoSysNo();
				}
				break;
			}
			case SWIP_FAILED: {
				String errMsg = "";
				if (msg.obj != null) {
					errMsg = (String) msg.obj;
				}
				// The reader codes listed here end the screen through cancelOperate. Any other
				// code only shows the text carried in obj, and the screen stays open.
				if (msg.arg1 == 36369
						|| msg.arg1 == 36370
						|| msg.arg1 == 21
						|| msg.arg1 == 36352) {
					cancelOperate();
				} else {

					MeTools.showToast(TYSwipAndPIN.this, errMsg);
				}
				break;
			}
			case PIN_FAILED: {
				String errMsg = "";
				if (msg.obj != null) {
					errMsg = (String) msg.obj;
				}
				// Only this single code cancels a failed PIN encryption. Any other failure shows a
				// toast with the numeric code and message, and the screen stays open.
				if (msg.arg1 == 36369) {
					cancelOperate();
				} else {

					MeTools.showToast(TYSwipAndPIN.this, "input pin error:" + msg.arg1 + errMsg);
				}
				break;
			}
			case CHECK_FAILED:
				MeTools.showToast(TYSwipAndPIN.this, "校验信用卡失败");
				finish();
				break;
			case CHECK_SUCCESS:
				// resultCode comes from the credit-card check response. "00" moves on to PIN
				// entry, while "01" and "02" show their own message and close the screen. Any
				// other value does nothing, so the screen keeps waiting.
				if ("00".equals(resultCode)) {
					enterPIN();
				} else if ("01".equals(resultCode)) {
					MeTools.showToast(TYSwipAndPIN.this, getString(R.string.t0_credit_not_support));
					finish();
				} else if ("02".equals(resultCode)) {
					MeTools.showToast(TYSwipAndPIN.this, getString(R.string.t0_credit_not_credit));
					finish();
				}
				break;
			// Pending START_SWIP and START_INSERT ticks are removed before the animations are
			// cleared. Otherwise a queued tick would start a card animation again.
			case STOP_ALL_ANIM:
				if (handler != null) {
					handler.removeMessages(START_SWIP);
					handler.removeMessages(START_INSERT);
				}
				icCard.clearAnimation();
				magneticCard.clearAnimation();
				hand.clearAnimation();
				break;
			// Stops the card animations the same way, then switches to the looping hand animation
			// for the PIN step.
			case STOP_SWIP_INSERT_ANIM:
				if (handler != null) {
					handler.removeMessages(START_SWIP);
					handler.removeMessages(START_INSERT);
				}
				icCard.clearAnimation();
				magneticCard.clearAnimation();
				changeToPWDAnim();
				break;
			// Posted by the PIN dialog's cancel button. Type 91 also closes the reader connection
			// before the screen finishes.
			case DEV_INTERACT_CANCLE:
				if(currentBusinessType == 91){
					closeDevice();
				}
				finish();
				break;
			case DEV_INTERACT_ERR:
				// 555 is the marker commonErrorProcess attaches for its timeout codes. It cancels
				// the screen and shows the timeout text. Any other DEV_INTERACT_ERR just shows the
				// text in obj, or nothing when obj is null.
				if (msg.arg1 == 555) {
					cancelOperate();
					MeTools.showToast(
							TYSwipAndPIN.this,
							getString(R.string.error_operator_timeout,
									getString(R.string.error_cancel_trade_tips)));
				} else {
					MeTools.showToast(TYSwipAndPIN.this, msg.obj == null ? "" : (String) msg.obj);
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display on while the user finds a card or types a PIN.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.me_ldswipcard_layout);
		// Must come first, because setupView is what sets currentBusinessType, which the next
		// check reads.
		setupView();
		// Type 61 and the "12345" flag get the alternating swipe and insert animation. Everything
		// else gets only the swipe animation, and startSwip(-1) makes it repeat forever because -1
		// equals Animation.INFINITE.
		if (currentBusinessType == 61) {
			UIHelper.sendMsgToHandler(handler, START_SWIP);
		} else {

			if ("12345".equals(getIntent().getStringExtra("flag"))) {
				UIHelper.sendMsgToHandler(handler, START_SWIP);
			} else {
				startSwip(-1);
			}
		}
		// Clears the expiry date left from an earlier transaction. It is set again only when a
		// chip card's track 2 is parsed.
		AppContext.validity=null;

		// Called last, so the views and animations already exist before any reader callback posts
		// to the handler.
		startBusiness();
	}

	@SuppressLint("NewApi")
	private void setupView() {
		showImg = (ImageView) findViewById(R.id.pos_icon);
		// setBackground needs API level 16, which is why the method carries the NewApi
		// suppression.
		showImg.setBackground(getResources().getDrawable(R.drawable.ty_face));

		magneticCard = (ImageView) findViewById(R.id.magnetic_card_img);
		icCard = (ImageView) findViewById(R.id.ic_card_img);
		hand = (ImageView) findViewById(R.id.hand);

		pageTitle = (TextView) findViewById(R.id.main_head_title);
		pageTitle.setText(getString(R.string.plz_swipe));
		TextView smallTitle = (TextView) findViewById(R.id.small_label);
		smallTitle.setVisibility(View.VISIBLE);
		TextView amountTitle = (TextView) findViewById(R.id.amount_title);
		cardNumber = ((TextView) findViewById(R.id.card_number1));
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		Intent intent = getIntent();
		// The type has to be known before the branches below choose which labels and amounts to
		// show.
		currentBusinessType = intent.getIntExtra("businessType", 21);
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
			// The second call wins, so the amount title is GONE and takes no layout space.
			amountTitle.setVisibility(View.GONE);
			((TextView) findViewById(R.id.amount_value)).setVisibility(View.GONE);
		} else if (currentBusinessType == 51) {
			smallTitle.setText(getString(R.string.tool_function_sub_title1));
			((TextView) findViewById(R.id.tip)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.help_layout_11)).setVisibility(View.GONE);

			// For type 51, the "12345" flag hides the whole amount block. Without it the screen
			// shows the credit card number, the amount and the separate ccpb amount.
			if ("12345".equals(getIntent().getStringExtra("flag"))) {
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
			// Precondition for type 81: the intent must carry a "bean" extra, because the next
			// lines read its amount and receiver card.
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

	private void startSwip(int repeatCount) {
		icCard.clearAnimation();
		icCard.setVisibility(View.INVISIBLE);

		magneticCard.setVisibility(View.VISIBLE);
		// X moves from 0.9 of the image's own width to the left of its position to one full width
		// to the right, and Y stays fixed. With repeatCount 0 it plays once, as in the ping-pong
		// loop; with -1 it loops until cleared.
		TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -0.9f,
				Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
		translateAnimation.setDuration(DURATION);
		translateAnimation.setRepeatCount(repeatCount);
		translateAnimation.setRepeatMode(Animation.RESTART);
		magneticCard.startAnimation(translateAnimation);
		hand.setVisibility(View.GONE);
	}

	private void startINPUT() {
		magneticCard.clearAnimation();
		magneticCard.setVisibility(View.INVISIBLE);
		icCard.setVisibility(View.VISIBLE);

		// The chip-card image slides left by half the display width in absolute pixels, which uses
		// integer division: a width of 1080 gives -540. It plays once per START_INSERT tick.
		TranslateAnimation translateAnimation2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
				Animation.ABSOLUTE, -AppContext.getDisplayWidth() / 2, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0);
		translateAnimation2.setDuration(DURATION);
		translateAnimation2.setRepeatCount(0);
		translateAnimation2.setRepeatMode(Animation.RESTART);
		icCard.startAnimation(translateAnimation2);
	}

	private void changeToPWDAnim() {
		magneticCard.setVisibility(View.GONE);

		icCard.setVisibility(View.GONE);

		hand.setVisibility(View.VISIBLE);

		// The hand moves 0.5 of its own width to the right and 0.4 of its own height down. It
		// repeats until STOP_ALL_ANIM clears it.
		TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
				0.4f);
		translateAnimation.setDuration(DURATION);
		translateAnimation.setRepeatCount(TranslateAnimation.INFINITE);
		translateAnimation.setRepeatMode(Animation.RESTART);
		hand.startAnimation(translateAnimation);
	}

	private void startBusiness() {
		// The wait runs off the main thread. Only an exception thrown directly by the call lands
		// here; reader failures arrive through the listener's onError.
		new Thread() {
			@Override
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

	private void ldRequestCard() {
		// The reader is asked to accept either a magnetic swipe or a chip card.
		WaitCardType wct = WaitCardType.MAGNETIC_IC_CARD;
		String showText = getString(R.string.consume);
		// The "12345" flag and type 41 overwrite the shared AppContext.amount with twelve zeros
		// before the reader sees it. Later screens that read AppContext.amount get that value.
		if ("12345".equals(getIntent().getStringExtra("flag"))) {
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
		// The amount, prompt text and the wait limit of 60 are all passed to the reader.
		// onWaitingCardSucc and onError arrive in the library's callback.
		AppContext.lfMposApi.TYMposWaitingCard(wct, AppContext.amount, showText, 60, new WaitingCardListener() {

			@Override
			public void onWaitingCardSucc(CardType cardType) {
				MeTools.showDialog(TYSwipAndPIN.this);
				// A null card type is reported as SWIP_FAILED with code E40, and card reading goes
				// no further.
				if (cardType != null && cardType.name() != null) {
					AppContext.cardType = cardType.name();
					mCardType = cardType.name();
					getPanAndTrack2();
				} else {

					UIHelper.sendMsgToHandler(handler, SWIP_FAILED,
							getString(R.string.error_call_dev, ":E40"));
				}
			}

			@Override
			public void onError(int errorCode, String errorMsg) {
				commonErrorProcess(errorCode, getString(R.string.error_call_dev, ":E39#") + errorCode);
			}
		});
	}
	
	private void readBatchNoSysNo() {
		new Thread() {
			@Override
			public void run() {
				try {
					// Reads user-data slot 0 with a limit of 6000. The value must hold at least 12
					// characters: for "000001000123", batchNo is "000001" and systemTrackingNumber
					// is "000123".
					AppContext.lfMposApi.TYMposGetUserData(0,
							new GetUserDataListener() {

								@Override
								public void onGetUserDataSucc(String userData) {
									AppContext.batchNo = userData
											.substring(0, 6);
									AppContext.systemTrackingNumber = userData
											.substring(6, 12);
									updateSysNoToPOS();
								}

								@Override
								public void onError(int errorCode,
										String errorMsg) {
									UIHelper.sendMsgToHandler(
											handler,
											DEV_INTERACT_ERR,
											getString(
													R.string.error_call_dev,
													":E46#")
													+ errorCode);
								}
							}, 6000);
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
							getString(R.string.error_call_dev, ":E64"));
				}
			}
		}.start();
	}
	
	private void updateSysNoToPOS() {
		new Thread() {
			@Override
			public void run() {
				try {
					// Adds one to the stored trace number before writing it: "000123" parses to
					// 123, becomes 124 and is formatted by formatSystemTrackingNo. A non-numeric
					// value throws and is reported as E65.
					AppContext.systemTrackingNumber = MeTools.formatSystemTrackingNo(Integer
							.parseInt(AppContext.systemTrackingNumber) + 1);
					// The incremented number is written to slot 1. Only success continues to
					// nextBusiness, so the next screen always sees the updated
					// AppContext.systemTrackingNumber.
					AppContext.lfMposApi.TYMposSetUserData(1,
							AppContext.systemTrackingNumber,
							new SetUserDataListener() {

								@Override
								public void onError(int errCode, String errDesc) {
									UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
											getString(R.string.error_call_dev, ":E49#") + errCode);
								}

								@Override
								public void onSetUserDataSucc() {
									nextBusiness();
								}
							}, 6000);
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
							getString(R.string.error_call_dev, ":E65"));
				}
			}
		}.start();
	}

	private void nextBusiness() {
		// Picks the follow-up screen by business type. Type 92 also forwards the card type and its
		// own type number. Types not listed here only finish.
		if (currentBusinessType == 21) {
			startActivity(new Intent(TYSwipAndPIN.this, TYTrading.class));
		} else if (currentBusinessType == 92) {
			Intent intent = new Intent(TYSwipAndPIN.this, TYTrading.class);
			intent.putExtra("ICFlag", mCardType);
			intent.putExtra("currentBusinessType", 92);
			startActivity(intent);
		} else if (currentBusinessType == 31) {
			startActivity(new Intent(TYSwipAndPIN.this, TYUndoTrading.class));
		} else if (currentBusinessType == 41) {
			startActivity(new Intent(TYSwipAndPIN.this, TYBalanceQuery.class));
		} else if (currentBusinessType == 51) {
			startActivity(new Intent(TYSwipAndPIN.this, TYCCPBTrading.class));
		} else if (currentBusinessType == 61) {
			startActivity(new Intent(TYSwipAndPIN.this, TYMRTrading.class));
		} else if (currentBusinessType == 71) {
			startActivity(new Intent(TYSwipAndPIN.this, TYKcTrading.class));
		} else if (currentBusinessType == 91) {
			Intent intent = new Intent(TYSwipAndPIN.this, LsyTYTrading.class);
			startActivity(intent);
		}
		// Stops the animation loop so no queued tick fires while the activity is finishing.
		UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
		finish();
	}

	private void getPanAndTrack2() {
		// The "12345" flag only needs the card number. It stores the plain and masked PAN in the
		// credit-card fields and finishes without asking for a PIN.
		if ("12345".equals(getIntent().getStringExtra("flag"))) {
			AppContext.lfMposApi.TYMposGetPANPlain(new GetPANListener() {

				@Override
				public void onError(int errorCode, String errMsg) {
					MeA.e("getPANPlain:" + errorCode + ",errMsg:" + errMsg);
					commonErrorProcess(errorCode, getString(R.string.error_call_dev, ":E421#") + errorCode);
				}

				@Override
				public void onGetPANSucc(String pan) {
					AppContext.creditCardNoField48 = pan;
					// 卡过滤
					AppContext.creditCardNoForShow = MeTools.hideCardNo(AppContext.creditCardNoField48);
					MeA.i("卡号===========" + AppContext.creditCardNoForShow);
					
					UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
					finish();
				}
			});
		} else {

			// Magnetic cards fetch the card number and encrypted track here. Chip cards get them
			// instead from the EMV result inside registCallback.
			if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
				getTrackData();
			}
			registCallback();
		}
	}

	@SuppressLint("SimpleDateFormat")
	private void registCallback() {
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
			if (currentBusinessType == 92) {
				checkCreditCard(AppContext.debitCardNoField2);
			} else
				UIHelper.sendMsgToHandler(handler, INPUT_PIN);
		} else if ("IC_CARD".equals(AppContext.cardType)) {

			// Chip path: the EMV session has contact, contactless and magic cards all allowed and
			// online processing forced, with no other amount.
			StartPBOCParam startPBOCParam = new StartPBOCParam();
			startPBOCParam.setAuthorizedAmount(AppContext.amount);
			startPBOCParam.setForbidContactCard(false);
			startPBOCParam.setForbidContactlessCard(false);
			startPBOCParam.setForbidMagicCard(false);
			startPBOCParam.setForceOnline(true);
			startPBOCParam.setOtherAmount("000000000000");
			// tradeTime has twelve digits: the first six are yyMMdd and become the date, the last
			// six are HHmmss and become the time.
			SimpleDateFormat df = new SimpleDateFormat("yyMMddHHmmss");
			String tradeTime = df.format(new Date());
			startPBOCParam.setDate(tradeTime.substring(0, 6));
			startPBOCParam.setTime(tradeTime.substring(6, 12));
			// The transaction type byte is 0x20 for type 31, 0x30 for type 41 and 0 for every
			// other type.
			if (currentBusinessType == 31) {
				startPBOCParam.setTransactionType((byte) 0x20);
			} else if (currentBusinessType == 41) {
				startPBOCParam.setTransactionType((byte) 0x30);
			} else {
				startPBOCParam.setTransactionType((byte) 0);
			}
			AppContext.lfMposApi.TYMposStartPBOC(startPBOCParam, new EMVProcessListener() {

				@Override
				public void onError(int errorCode, String errMsg) {
					commonErrorProcess(errorCode, getString(R.string.error_call_dev, ":E42#") + errorCode);
				}

				@Override
				public void onEMVProcessSucc(MPosEMVProcessResult result) {
					// For "1234567890123456d25121010F", replacing d gives "=", upper-casing and
					// cutting at the first F give "1234567890123456=25121010". The validity is
					// "2512", the four characters after "=", and the card number is everything
					// before "=".
					String track2 = result.getTrack2().replace("d", "=");
					track2 = track2.toUpperCase();
					if (track2.indexOf("F") != -1) {
						track2 = track2.substring(0, track2.indexOf("F"));
					}
					AppContext.track2Data = track2;
					int validityIndex = track2.indexOf("=");
					AppContext.validity = track2.substring(validityIndex + 1, validityIndex + 5);
					AppContext.panSerial = result.getPanSerial();
					AppContext.debitCardNoField2 = track2.substring(0, track2.indexOf("="));

					boolean needNext = true;
					// Type 31 needs the card to match the one already on record, compared by the
					// last four digits. Both numbers must have at least four characters. A
					// mismatch cancels the screen instead of continuing.
					if (currentBusinessType == 31) {// 对比卡号
						int len = AppContext.debitCardNoField2.length();
						String cardNo = AppContext.debitCardNoField2.substring(len - 4, len);
						int len2 = AppContext.debitCardNoForShow.length();
						String cardNo2 = AppContext.debitCardNoForShow.substring(len2 - 4, len2);
						if (!cardNo.equals(cardNo2)) {
							needNext = false;
							MeTools.showToast(TYSwipAndPIN.this, getString(R.string.plz_swipe_err));
							MeTools.closeDialog();
							cancelOperate();
						} else {
							AppContext.debitCardNoForShow = MeTools.hideCardNo(AppContext.debitCardNoField2);
						}
					} else {
						AppContext.debitCardNoForShow = MeTools.hideCardNo(AppContext.debitCardNoField2);
					}
					// SWIP_SUCCESS only updates the screen for PIN entry. The PIN dialog itself
					// comes from INPUT_PIN or the credit-card check.
					if (needNext) {
						UIHelper.sendMsgToHandler(handler, SWIP_SUCCESS);
					}
				}
			}, new PBOCStartListener() {

				@Override
				public void onError(int errorCode, String errMsg) {
					commonErrorProcess(errorCode, getString(R.string.error_call_dev, ":E43#") + errorCode);
				}

				@Override
				public void onPBOCStartSuccess(StartPBOCResult result) {
					// The chip data is kept as hex in field55. Type 92 then checks the card with
					// the server; other types go straight to the PIN dialog.
					AppContext.field55 = ISO8583Utile.bytesToHexString(result.getICCardData());
					if (currentBusinessType == 92) {
						checkCreditCard(AppContext.debitCardNoField2);
					} else
						UIHelper.sendMsgToHandler(handler, INPUT_PIN);
				}
			});

		}
	}

	private void getPinblock(String truePwd) {
		// The reader encrypts the typed PIN. On success the hex block is stored, the card number
		// and magnetic track are read again, and PIN_SUCCESS continues the chain. A failure posts
		// PIN_FAILED with the reader's code and message.
		AppContext.lfMposApi.TYMposGetEncPinblock(truePwd, new GetEncPinblockListener() {

			@Override
			public void onError(int errorCode, String errorMsg) {
				String string = "arg0 --> " + errorCode + "  arg1 ---> " + errorMsg;
				MeA.i(string);
				UIHelper.sendMsgToHandler(handler, PIN_FAILED, errorCode, errorMsg);
			}

			@Override
			public void GetEncPinblockSucc(byte[] pinblock) {
				AppContext.pinBlock = ISO8583Utile.bytesToHexString(pinblock);
				getTrackData();
				UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
			}
		});
	}

	private void getTrackData() {
		getPan();
		// Only a magnetic card has an encrypted track to read. For a chip card, only the card
		// number is read again.
		if ("MAGNETIC_CARD".equals(AppContext.cardType))
			AppContext.lfMposApi.TYMposGetTrackDataCipher(new GetTrackDataCipherListener() {

				@Override
				public void onGetTrackDataCipherSucc(String userData, String recrData, String mixKeySeq,
						String auxData) {
					// The reader separates the track fields with a lowercase d, which becomes "="
					// in AppContext.track2Data.
					String track2 = recrData.replace("d", "=");
					AppContext.track2Data = track2;
				}

				@Override
				public void onError(int errorCode, String errorMsg) {
					String ss = errorCode + " --> " + errorMsg;
					Log.i(ss);
					// Cleared on failure, so no track data from an earlier read is carried into
					// the next step.
					AppContext.track2Data = null;
					commonErrorProcess(errorCode, errorMsg);
				}
			});
	}

	private void getPan() {
		// Reads the plain card number into debitCardNoField2 and logs only the masked form.
		AppContext.lfMposApi.TYMposGetPANPlain(new GetPANListener() {

			@Override
			public void onGetPANSucc(String pan) {
				AppContext.debitCardNoField2 = pan;
				String ss = MeTools.hideCardNo(pan);
				MeA.i(ss);
			}

			@Override
			public void onError(int errCode, String errDesc) {
				String ss = "errCode --> " + errCode + "  errDesc --> " + errDesc;
				MeA.i(ss);
				// A chip card's number was already read from the chip and stays.
				if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
					AppContext.debitCardNoField2 = null;
					commonErrorProcess(errCode, errDesc);
				}
			}
		});
	}

	private void chgeEnterPIN() {
		// Switches the screen from card animation to the PIN step. Where the masked card number
		// appears depends on the business type: types 51 and 61 use extra rows, the rest use the
		// main card row.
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
	 * 启动密码键盘.
	 */
	private void enterPINforMagneticCard() {
		// Uses the reader's own PIN entry instead of the on-screen dialog. The card number, amount
		// and a timeout of 96 go to the reader, and the returned block is stored as hex before
		// PIN_SUCCESS.
		InputPinParameter inputPinParameter = new InputPinParameter();
		inputPinParameter.setCardNO(AppContext.debitCardNoField2);
		inputPinParameter.setTimeout(96l);
		inputPinParameter.setAmount(AppContext.amount);
		AppContext.lfMposApi.TYMposInputPin(inputPinParameter, new InputPinListener() {

			@Override
			public void onError(int errorCode, String errMsg) {
				commonErrorProcess(errorCode, getString(R.string.error_call_dev, ":E44#") + errorCode);
			}

			@Override
			public void onInputPinSucc(byte[] pinblock) {
				AppContext.pinBlock = ISO8583Utile.bytesToHexString(pinblock);
				UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
			}
		});
	}

	private void cancelOperate() {
		// Unless the "12345" flag is set, the user is sent back to the screen for the current
		// type. Types 51, 61, 71 and 81 have no branch and only finish.
		MeTools.showToast(TYSwipAndPIN.this, getString(R.string.user_cancle));
		if(!"12345".equals(getIntent().getStringExtra("flag"))){

			if (currentBusinessType == 31) {
				startActivity(new Intent(TYSwipAndPIN.this, MeOrderScreen.class));
			} else if (currentBusinessType == 21) {
				// Any VIP flag other than "S" or "Y" goes to the plain consume screen. The VIP
				// screen also receives the VIP content.
				if(!TextUtils.equals("S", AppContext.getVipFlag()) && !TextUtils.equals("Y", AppContext.getVipFlag())){
					startActivity(new Intent(TYSwipAndPIN.this, ConsumeScreen.class));
				}else{
					Intent vipIntent = new Intent(TYSwipAndPIN.this, ConsumeScreenVip.class);
					vipIntent.putExtra("content", AppContext.getVipContent());
					startActivity(vipIntent);
				}
			} else if (currentBusinessType == 92) {
				startActivity(new Intent(TYSwipAndPIN.this, UIRzSwipCardOne.class));
			} else if (currentBusinessType == 41) {
				AppContext.mEWhichPage = MeNaviPage.TOOL;
				startActivity(new Intent(TYSwipAndPIN.this, MeUINavi.class));
			} else if (currentBusinessType == 91) {
				closeDevice();
			}
		}
		// The animation loop stops before finish in every cancel path.
		UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
		finish();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.main_head_back:
			cancelOperate();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;

		// The empty branch still returns true, so volume keys are consumed and do nothing. Back
		// cancels the transaction exactly like the header back button.
		if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode || KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
			// 监听到该两个按钮事件 直接吞掉
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			cancelOperate();
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	protected void onDestroy() {
		// Messages already in the queue still reach handleMessage. Clearing the field makes the
		// ping-pong steps stop rescheduling themselves.
		handler = null;
		pwdEnterDialog = null;
		super.onDestroy();
	}

	/**
	 * 公共错误码处理，友好提示
	 */
	private void commonErrorProcess(int errorCode, String errorMsg) {
		// Codes 12 and 18 send no message at all. Codes 3 and 36368 become the 555 timeout marker.
		// Every other code goes to SWIP_FAILED with its code and text.
		if (errorCode != 12 && errorCode != 18) {
			if (errorCode == 3 || errorCode == 3
					|| errorCode == 36368) {
				UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, 555);
			} else {

				UIHelper.sendMsgToHandler(handler, SWIP_FAILED, errorCode, errorMsg);
			}
		}
	}

	private void closeDevice() {
		// Closes the reader on a worker thread. The result is only logged, and the screen does not
		// wait for it.
		new Thread(new Runnable() {

			@Override
			public void run() {
				AppContext.lfMposApi.TYMposCloseDevice(new CloseDeviceListener() {

					@Override
					public void onError(int errorCode, String errorMsg) {
						MeA.i("+++++++++++++++++onError");
					}

					@Override
					public void closeSucc() {
						MeA.i("+++++++++++++++++closeSucc");

					}
				});
			}
		}).start();
	}

	private void enterPIN() {
		// Stops every animation first, then builds the PIN dialog from its own layout with the
		// masked card number and amount.
		UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
		LayoutInflater inflate = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View layout = inflate.inflate(R.layout.me_input_pwd_layout, null);
		TextView amountTitle = ((TextView) layout.findViewById(R.id.amount_title32));
		TextView amountView = ((TextView) layout.findViewById(R.id.amount_value32));
		amountView.setText(AppContext.amountForShow);
		TextView cardView = ((TextView) layout.findViewById(R.id.card_number132));
		TextView cardTitleView = ((TextView) layout.findViewById(R.id.card_title132));
		// Shows the masked debit card number. Type 51 then replaces it with the credit card number
		// and adds the debit card in a second row.
		cardView.setText(MeTools.hideCardNo(AppContext.debitCardNoField2));
		final EditText pwd = (EditText) layout.findViewById(R.id.input_pwd_32);
		if (currentBusinessType == 51) {
			cardTitleView.setText(R.string.ccpb_card_title);
			cardView.setText(AppContext.creditCardNoForShow);
			TextView creditCardTitle = (TextView) layout.findViewById(R.id.card_title32);
			creditCardTitle.setVisibility(View.VISIBLE);
			creditCardTitle.setText(R.string.card_no_title);
			TextView creditNumber = (TextView) layout.findViewById(R.id.card_number32);
			creditNumber.setVisibility(View.VISIBLE);
			creditNumber.setText(AppContext.debitCardNoForShow);
			// For a magnetic card under type 51, the second row is rebuilt from debitCardNoField2
			// instead of the stored masked value.
			if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
				creditNumber.setText(MeTools.hideCardNo(AppContext.debitCardNoField2));
			}
		} else if (currentBusinessType == 61) {
			TextView creditCardTitle = (TextView) layout.findViewById(R.id.ext_data_title32);
			creditCardTitle.setVisibility(View.GONE);
			creditCardTitle.setText(R.string.sjcz_bankcardno_title);
			TextView creditNumber = (TextView) layout.findViewById(R.id.ext_data32);
			creditNumber.setVisibility(View.GONE);
			creditNumber.setText(AppContext.debitCardNoForShow);
		}
		String showText = getString(R.string.consume);
		// Type 41 also sets the shared AppContext.amountForShow to "0.00" and hides the amount
		// rows.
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

		TextView alertTitle = (TextView) layout.findViewById(R.id.main_head_title);
		alertTitle.setText(showText);
		ImageView icon = (ImageView) layout.findViewById(R.id.main_head_back);
		icon.setVisibility(View.VISIBLE);
		icon.setImageResource(R.drawable.app_icon_small);
		TextView cancelTrade = (TextView) layout.findViewById(R.id.main_head_right_text);
		cancelTrade.setVisibility(View.VISIBLE);
		cancelTrade.setText(getString(R.string.btn_cancel));
		cancelTrade.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both buttons post to the handler before dismissing the dialog. The handler does
				// the actual work on the main thread.
				UIHelper.sendMsgToHandler(handler, DEV_INTERACT_CANCLE, 555);
				pwdEnterDialog.dismiss();
			}
		});

		Button pwdEnsure = (Button) layout.findViewById(R.id.pwd_ok_btn_14);
		pwdEnsure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the typed text is posted here. The reader encrypts it later when the
				// handler processes CREATE_PINBLOK.
				UIHelper.sendMsgToHandler(handler, CREATE_PINBLOK, pwd.getText().toString());
				if (pwdEnterDialog.isShowing()) {
					pwdEnterDialog.dismiss();
				}
			}
		});
		pwdEnterDialog = new Dialog(TYSwipAndPIN.this, R.style.MyDialogs);
		pwdEnterDialog.setContentView(layout);
		// The dialog cannot be closed by the back key or an outside touch. Only its cancel and OK
		// buttons close it.
		pwdEnterDialog.setCancelable(false);
		pwdEnterDialog.setCanceledOnTouchOutside(false);
		pwdEnterDialog.show();
	}
	
	private void checkCreditCard(final String cardNum) {
		// Because isSending is never reset, a second call during the same activity does nothing.
		if (!isSending) {
			isSending = true;
			new Thread() {
				@Override
				public void run() {
					Map<String, String> params = new HashMap<String, String>();
					// The request body carries the card number from AppContext.debitCardNoField2
					// as "cardNo".
					params.put("cardNo", AppContext.debitCardNoField2);
					MeA.i("cardNo------------------->" + MeTools.hideCardNo(AppContext.debitCardNoField2));
					try {
						String json = Caller.doPost1(params, "", "Android",
								"https://payments.example/customerapp//validCreditAndBank");
						JSONObject jsonObject = new JSONObject(json);
						code = jsonObject.optString("code");
						resultCode = jsonObject.optString("resultCode");
						msg = jsonObject.optString("msg");
						// code decides between the two messages. On "00", resultCode is read on
						// the main thread in CHECK_SUCCESS.
						if ("00".equals(code)) {
							UIHelper.sendMsgToHandler(handler, CHECK_SUCCESS);
						} else {
							UIHelper.sendMsgToHandler(handler, CHECK_FAILED);
						}
					} catch (Exception e) {
						// Network, HTTP or JSON errors all end as CHECK_FAILED, which shows the
						// failure text and closes the screen.
						UIHelper.sendMsgToHandler(handler, CHECK_FAILED, e);
					}
				}
			}.start();
		}
	}
}
