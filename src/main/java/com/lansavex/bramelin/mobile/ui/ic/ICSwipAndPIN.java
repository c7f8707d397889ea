/*
 * Drives a card-payment screen through four stages: prompting for a card with animations, reading
 * the card, taking a PIN, and recording batch and trace numbers before opening the next screen.
 * Calls to AppContext.AcApi run on worker threads or arrive in listener callbacks. Every step that
 * touches the UI, including later steps in the chain, is posted as a message to the single
 * handler. Card data, the PIN block and the batch and trace numbers are passed between steps, and
 * on to the following screen, through static AppContext fields rather than fields of this class.
 * The business type read from the intent selects the labels, the chip transaction type, the extra
 * credit-card check and the screen opened afterwards. The back button, the back key, device
 * timeouts and some error codes all end in cancelOperate.
 */
package com.lansavex.bramelin.mobile.ui.ic;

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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The activity keeps little state of its own: currentBusinessType, the card type name and the
 * credit-check reply fields. Everything a later screen needs is written to AppContext before this
 * screen finishes.
 */
public class ICSwipAndPIN extends Activity implements OnClickListener {

	/**
	 * A new message code must not reuse 2 or 3.
	 */
	private static final int CHECK_FAILED = 2;
	private static final int CHECK_SUCCESS = 3;

	/** 动画时长，2s */
	private static final int DURATION = 2000;
	/**
	 * START_SWIP and START_INSERT each queue the other DURATION ms later, so the swipe and insert
	 * animations alternate. The loop runs until STOP_SWIP_INSERT_ANIM or STOP_ALL_ANIM removes
	 * both pending messages.
	 */
	private static final int START_SWIP = 1234;
	private static final int START_INSERT = 4321;
	private static final int STOP_SWIP_INSERT_ANIM = 54;
	private static final int CREATE_PINBLOK = 234;
	private static final int DEV_INTERACT_ERR = 2312;
	private static final int STOP_ALL_ANIM = 342;
	private static final int DEV_INTERACT_CANCLE = 235;
	/**
	 * registCallback posts this once a magnetic card number is known or the chip flow has started.
	 * CHECK_SUCCESS reaches the same dialog through enterPIN.
	 */
	protected static final int INPUT_PIN = 156;
	private static final int PIN_FAILED = -200;
	private static final int PIN_SUCCESS = 200;
	private static final int SWIP_FAILED = -100;
	private static final int SWIP_SUCCESS = 100;

	private TextView pageTitle, cardNumber;
	private ImageView showImg, magneticCard, icCard, hand;
	private int currentBusinessType;
	private UIMoneyBean extra;
	/**
	 * Holds the CardType name from onWaitingCardSucc and stays empty until a card is detected.
	 * Type 92 forwards it as the "ICFlag" extra.
	 */
	private String mCardType = "";

	/**
	 * code, resultCode and msg are written on the checkCreditCard thread, and the handler reads
	 * resultCode when CHECK_SUCCESS arrives. Inside handleMessage the name msg refers to the
	 * Message parameter, not to this field.
	 */
	private String code;
	private String resultCode;
	private String msg;
	
	/**
	 * 避免一張銀行卡不停刷出現多次跳轉
	 */
	private boolean isSending = false;
	/**
	 * 密码输入框对象
	 */
	private Dialog pwdEnterDialog;

	/**
	 * The handler is created when the activity is constructed, on the main thread, so its messages
	 * run on the main looper. Worker threads and device listeners post here to touch views.
	 * onDestroy sets it to null, which is why the cases below check for null before re-posting.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case START_INSERT:
				startINPUT();
				if (handler != null) {
					handler.removeMessages(START_SWIP);

					// Removing before sending keeps at most one pending START_SWIP. Without it,
					// repeated START_INSERT messages would stack up timers and speed up the
					// alternation.
					handler.sendEmptyMessageDelayed(START_SWIP, DURATION);
				}
				break;
			case START_SWIP:
				startSwip(0);
				if (handler != null) {
					handler.removeMessages(START_INSERT);
					handler.sendEmptyMessageDelayed(START_INSERT, DURATION);

				}
				break;
			case STOP_SWIP_INSERT_ANIM:
				if (handler != null) {

					handler.removeMessages(START_SWIP);
					handler.removeMessages(START_INSERT);
				}
				icCard.clearAnimation();
				magneticCard.clearAnimation();
				// Once the swipe and insert loop is stopped, the hand animation takes over and
				// keeps running until STOP_ALL_ANIM.
				changeToPWDAnim();
				break;
			case STOP_ALL_ANIM:
				if (handler != null) {
					handler.removeMessages(START_SWIP);
					handler.removeMessages(START_INSERT);
				}
				icCard.clearAnimation();
				magneticCard.clearAnimation();
				hand.clearAnimation();
				break;
			// arg1 555 is the timeout marker posted by
			// commonErrorProcess; other errors only show a toast.
			case DEV_INTERACT_ERR:
				if (msg.arg1 == 555) {
					cancelOperate();
					MeTools.showToast(
							ICSwipAndPIN.this,
							getString(R.string.error_operator_timeout,
									getString(R.string.error_cancel_trade_tips)));
				}else{
					MeTools.showToast(ICSwipAndPIN.this, msg.obj == null ? "" : (String)msg.obj); 
				}
				break;
			case DEV_INTERACT_CANCLE:
				// The PIN dialog's cancel button posts this. Type 91 also disconnects the device
				// before the screen closes.
				if(currentBusinessType == 91)closeDevice();
				finish();
				break;
			// An empty PIN skips device encryption and stores a fixed all-F pinBlock. It then
			// goes on as PIN_SUCCESS, so the batch and trace numbers are read and incremented.
			case CREATE_PINBLOK:
				// The loading dialog covers the wait for encryption. enterPIN closed the previous
				// one, and finish closes this one.
				MeTools.showDialog(ICSwipAndPIN.this);
				String truePwd = (String) msg.obj;
				if (TextUtils.isEmpty(truePwd)) {
					AppContext.pinBlock = "FFFFFFFFFFFFFFFF";
					UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
				} else {
					getPinblock(truePwd);
				}
				break;

			case INPUT_PIN:
				enterPIN();
				break;

			case SWIP_FAILED:
				String errMsg1 = "";
				if (msg.obj == null)
					errMsg1 = "";
				else
					errMsg1 = (String) msg.obj;

				// These arg1 codes close the screen through cancelOperate. Any other failure only
				// shows the text in msg.obj and leaves the screen open.
				if (msg.arg1 == 36369
						|| msg.arg1 == 36370
						|| msg.arg1 == 21 || msg.arg1 == 36352) {
					cancelOperate();
				} else
					MeTools.showToast(ICSwipAndPIN.this, errMsg1);
				break;
			case SWIP_SUCCESS:
				chgeEnterPIN();
				break;
			case PIN_SUCCESS:
				// Type 81 does not read batch or trace numbers. It marks kkpinbloctype as "1",
				// hands the UIMoneyBean from the intent to UIPayerActivity, and resets the device.
				if (currentBusinessType == 81) {
					AppContext.kkpinbloctype = "1";
					Intent intent = new Intent(ICSwipAndPIN.this,
							UIPayerActivity.class);
					intent.putExtra("bean", extra);
					startActivity(intent);
					MeTools.resetDevice(MeDevizeType.IC);
					finish();
				} else {
					MeA.i("AppContext.pinBlock 2=======================");
					// Every other type goes on to read and increment the device batch and trace
					// numbers, and nextBusiness opens the next screen after that.
					readBatchNoSysNo();
				}
				break;
			case PIN_FAILED:
				String errMsg2 = "";
				if (msg.obj == null)
					errMsg2 = "";
				else
					errMsg2 = (String) msg.obj;
				// Only code 36369 cancels in this case; other PIN errors show the code and text in
				// a toast.
				if (msg.arg1 == 36369) {
					cancelOperate();
				} else
					MeTools.showToast(ICSwipAndPIN.this,
							"input pin error:" + msg.arg1 + errMsg2);
				break;
			// resultCode "00" goes on to PIN entry; "01" and "02" show a reason and
			// close. Any other resultCode does nothing.
			case CHECK_SUCCESS:
				if ("00".equals(resultCode)) {
					enterPIN();
				} else if ("01".equals(resultCode)) {
					MeTools.showToast(ICSwipAndPIN.this, getString(R.string.t0_credit_not_support));
					finish();
				} else if ("02".equals(resultCode)) {
					MeTools.showToast(ICSwipAndPIN.this, getString(R.string.t0_credit_not_credit));
					finish();
				}
				break;
			case CHECK_FAILED:
				MeTools.showToast(ICSwipAndPIN.this, "校验信用卡失败");
				finish();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display on while the device waits for a card or a PIN is typed.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.me_ldswipcard_layout);

		// setupView assigns currentBusinessType from the intent, so it must run before the type
		// checks below.
		setupView();

		MeA.i("ICSwipAndPIN------------onCreate");

		// Type 61 and the "12345" flag start the alternating swipe and insert loop through the
		// handler. Every other case plays only the swipe animation, repeating with no end.
		if (currentBusinessType == 61) {
			UIHelper.sendMsgToHandler(handler, START_SWIP);
		} else {
			if ("12345".equals(getIntent().getStringExtra("flag"))) {
				UIHelper.sendMsgToHandler(handler, START_SWIP);
			} else {
				startSwip(Animation.INFINITE);
			}
		}

		// Only the chip path sets validity, so clearing it here leaves it null after a magnetic
		// card instead of carrying over an earlier card's expiry.
		AppContext.validity = null;
		startBusiness();
	}

	@SuppressLint("NewApi")
	private void setupView() {
		showImg = (ImageView) findViewById(R.id.pos_icon);
		// setBackground needs API level 16, which is why the NewApi lint check is suppressed on
		// this method.
		showImg.setBackground(getResources().getDrawable(R.drawable.i21b_face));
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

		// When the intent has no "businessType" extra, the screen behaves as type 21.
		currentBusinessType = getIntent().getIntExtra("businessType",
				21);

		// Each type fills the labels from AppContext display strings set before this screen
		// opened. Type 81 is the only one that reads the "bean" extra, which PIN_SUCCESS later
		// forwards.
		if (currentBusinessType == 31) {
			smallTitle.setText(getString(R.string.repeal_));
			amountTitle.setText(getString(R.string.repeal_amount));
			((TextView) findViewById(R.id.amount_value))
					.setText(AppContext.amountForShow);
		} else if (currentBusinessType == 21
				||currentBusinessType == 92) {
			smallTitle.setText(getString(R.string.consume_));
			amountTitle.setText(getString(R.string.consume_amount));
			((TextView) findViewById(R.id.amount_value))
					.setText(AppContext.amountForShow);
		} else if (currentBusinessType == 41) {
			smallTitle.setText(getString(R.string.balance_));
			// The second call wins, so the amount title ends up GONE and takes no layout space.
			amountTitle.setVisibility(View.INVISIBLE);
			amountTitle.setVisibility(View.GONE);
			((TextView) findViewById(R.id.amount_value))
					.setVisibility(View.GONE);
		} else if (currentBusinessType == 51) {
			smallTitle.setText(getString(R.string.tool_function_sub_title1));
			((TextView) findViewById(R.id.tip)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.help_layout_11))
					.setVisibility(View.GONE);
			// With the "12345" flag, the amount block is hidden and only the card prompt shows.
			// Without it, the credit card and both amounts are displayed.
			if ("12345".equals(getIntent().getStringExtra("flag"))) {
				((RelativeLayout) findViewById(R.id.amount_layout))
						.setVisibility(View.GONE);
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
				findViewById(R.id.ccpb_amount_title).setVisibility(View.VISIBLE);
				TextView ccpbAmountValue = (TextView) findViewById(R.id.ccpb_amount_value);
				ccpbAmountValue.setVisibility(View.VISIBLE);
				ccpbAmountValue.setText(AppContext.ccpbAmountForShow);
			}
		} else if (currentBusinessType == 61) {
			smallTitle.setText(getString(R.string.tool_cz_title));
			((TextView) findViewById(R.id.tip)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.help_layout_11))
					.setVisibility(View.GONE);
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
			((TextView) findViewById(R.id.amount_value))
					.setText(AppContext.amountForShow);
		} else if (currentBusinessType == 81) {
			extra = (UIMoneyBean) getIntent().getSerializableExtra("bean");
			((TextView) findViewById(R.id.main_head_title)).setText("转账-请刷卡");
			amountTitle.setText("转账金额:");
			((TextView) findViewById(R.id.amount_value)).setText(extra
					.getAmount() + "元");
			TextView card_kk_num = (TextView) findViewById(R.id.card_kk_num);
			TextView card_kk_num1 = (TextView) findViewById(R.id.card_kk_num1);
			card_kk_num.setVisibility(View.VISIBLE);
			card_kk_num1.setVisibility(View.VISIBLE);
			card_kk_num1.setText(extra.getReceiverBankCard());
		} else if (currentBusinessType == 91) {
			((TextView) findViewById(R.id.main_head_title)).setText("乐收银-请刷卡"); 
			amountTitle.setText("刷卡金额:");
			((TextView) findViewById(R.id.amount_value)).setText(AppContext.lsyAmountForShow
					+ "元");
		}
	}

	/**
	 * 开始请刷卡动画
	 */
	private void startSwip(int repeatMode) {
		icCard.clearAnimation();

		icCard.setVisibility(View.INVISIBLE);
		magneticCard.setVisibility(View.VISIBLE);
		TranslateAnimation translateAnimation2 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, -0.9f, Animation.RELATIVE_TO_SELF,
				1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		translateAnimation2.setDuration(DURATION);
		translateAnimation2.setRepeatCount(repeatMode);
		translateAnimation2.setRepeatMode(Animation.RESTART);
		magneticCard.startAnimation(translateAnimation2);
		hand.setVisibility(View.GONE);
	}

	/**
	 * 开始插卡动画
	 */
	private void startINPUT() {
		magneticCard.clearAnimation();
		magneticCard.setVisibility(View.INVISIBLE);
		icCard.setVisibility(View.VISIBLE);
		TranslateAnimation translateAnimation2 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f, Animation.ABSOLUTE,
				-AppContext.getDisplayWidth() / 2, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		translateAnimation2.setDuration(DURATION);
		translateAnimation2.setRepeatCount(0);
		translateAnimation2.setRepeatMode(Animation.RESTART);
		icCard.startAnimation(translateAnimation2);
	}

	/**
	 * 切换到密码输入步骤的动画
	 */
	private void changeToPWDAnim() {
		magneticCard.setVisibility(View.GONE);
		icCard.setVisibility(View.GONE);
		hand.setVisibility(View.VISIBLE);
		TranslateAnimation translateAnimation2 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.4f);
		translateAnimation2.setDuration(DURATION);
		translateAnimation2.setRepeatCount(Animation.INFINITE);
		translateAnimation2.setRepeatMode(Animation.RESTART);
		hand.startAnimation(translateAnimation2);
	}

	/**
	 * The device wait must not block the main thread. An exception thrown while starting it shows
	 * error E38 through DEV_INTERACT_ERR.
	 */
	private void startBusiness() {
		Thread thread = new Thread() {
			public void run() {
				try {
					ldRequestCard();

				} catch (Exception e) {
					UIHelper.sendMsgToHandler(
							handler,
							DEV_INTERACT_ERR,
							getString(R.string.error_call_dev,
									":E38"));
				}
			}
		};
		thread.start();

	}

	/**
	 * Logs the milliseconds elapsed since startTime, the start time of a device call.
	 */
	private void timeAnalysis(String tag, long startTime) {
		long elapsed = System.currentTimeMillis() - startTime;
		MeA.i("ICSwipAndPIN ============ " + tag
				+ "-------------" + elapsed );
	}

	/**
	 * Waits up to 60 (in the device library's unit) for either a magnetic or a chip card, passing
	 * the amount and a prompt text to the device. The "12345" flag is checked first, so it
	 * overrides the business type. Both that flag and type 41 set AppContext.amount to twelve
	 * zeros before the call.
	 */
	private void ldRequestCard() {
		WaitCardType wct = WaitCardType.MAGNETIC_IC_CARD;
		String showText = getString(R.string.consume);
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
		final long startTime = System.currentTimeMillis();
		AppContext.AcApi.acI21bWaitingCard(wct, AppContext.amount, showText,
				60, new WaitingCardListener() {

					@Override
					public void onWaitingCardSucc(CardType cardType) {
						// The loading dialog appears as soon as a card is detected. It stays until
						// enterPIN or finish closes it.
						MeTools.showDialog(ICSwipAndPIN.this);
						timeAnalysis("onWaitingCardSucc --> succ", startTime);
						// A missing card type reports E40 through SWIP_FAILED and stops the chain
						// before the card number is read.
						if (cardType == null || cardType.name() == null) {
							UIHelper.sendMsgToHandler(
									handler,
									SWIP_FAILED,
									getString(
											R.string.error_call_dev,
											":E40"));
							return;
						}
						// The name is compared later as "MAGNETIC_CARD" or "IC_CARD" in
						// AppContext.cardType to choose between the magnetic and chip paths.
						mCardType = cardType.name();
						AppContext.cardType = cardType.name();
						MeA.i("onWaitingCardSucc,cardType:"
								+ cardType.name());
						getPanAndTrack2();
					}

					@Override
					public void onError(int errorCode, String errorMsg) {
						timeAnalysis("onWaitingCardSucc --> error", startTime);
						// A timeout or failure while waiting is sorted by commonErrorProcess, the
						// same as errors from every later device step.
						commonErrorProcess(errorCode, "错误码：" + errorCode
								+ "  原因  :  " + errorMsg);
					}
				});
	}

	/**
	 * Reads device user-data slot 0 with a 6000 timeout on a worker thread. The reply must hold at
	 * least twelve characters: for example "000123000456" gives batchNo "000123" and
	 * systemTrackingNumber "000456".
	 */
	private void readBatchNoSysNo() {
		Thread read_batchNo_sysNo = new Thread() {
			public void run() {
				try {
					final long startTime = System.currentTimeMillis();
					AppContext.AcApi.acI21bGetUserData(0,
							new GetUserDataListener() {

								@Override
								public void onGetUserDataSucc(String batchNoSystemNo) {
									timeAnalysis(
											"acI21bGetUserData --- > s", startTime);

									AppContext.batchNo = batchNoSystemNo.substring(0, 6);
									AppContext.systemTrackingNumber = batchNoSystemNo
											.substring(6, 12);
									// The trace number is written back before any screen opens, so
									// the next read starts from the new value.
									updateSysNoToPOS();

								}

								@Override
								public void onError(int errorCode,
										String errorMsg) {
									timeAnalysis("acI21bGetUserData --> e",
											startTime);
									UIHelper.sendMsgToHandler(
											handler,
											DEV_INTERACT_ERR,
											getString(
													R.string.error_call_dev,
													":E46#")
													+ "  错误码："
													+ errorCode
													+ "  原因  :  " + errorMsg);
								}
							}, 6000);
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
							getString(R.string.error_call_dev, ":E64"));
				}
			}
		};
		read_batchNo_sysNo.start();
	}

	/**
	 * Increments the trace number and stores it in user-data slot 1. For example "000456" parses
	 * to 456, becomes 457, and is formatted by MeTools.formatSystemTrackingNo. A non-numeric value
	 * throws inside the try block and is reported as E65.
	 */
	private void updateSysNoToPOS() {
		Thread updateSyno = new Thread() {
			@Override
			public void run() {
				try {
					AppContext.systemTrackingNumber = MeTools
							.formatSystemTrackingNo(
									Integer.parseInt(AppContext.systemTrackingNumber) + 1);
					final long startTime = System.currentTimeMillis();
					AppContext.AcApi.acI21bSetUserData(1, AppContext.systemTrackingNumber, 
							new SetUserDataListener() {
						
						@Override
						public void onSetUserDataSucc() {
							MeA.i("流水号自增1个单位");
							timeAnalysis("acI21bGetUserData --- > s", startTime);
							// The next screen opens only after the device confirms the write. On a
							// write error a toast appears and the screen stays open.
							nextBusiness();
						}
						
						@Override
						public void onError(int errCode, String errDesc) {
							MeA.i("流水号自增1个单位,失败errCode:"+errCode+",errDesc:"+errDesc);
							timeAnalysis("acI21bGetUserData --- > e", startTime);
							UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,							
									getString( R.string.error_call_dev,":E49#") + "  错误码：" + errCode
											+ "  原因  :  " + errDesc);
							
						}
					},6000);
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
							getString(R.string.error_call_dev, ":E65"));
				}
			}
		};
		updateSyno.start();
	}

	/**
	 * Maps the business type to the screen that builds the transaction from the AppContext values
	 * gathered here. For a type with no branch, no screen opens; the animations still stop and
	 * this screen still finishes.
	 */
	private void nextBusiness() {

		if (currentBusinessType == 21) {
			startActivity(new Intent(this, ICTrading.class));
		} else if (currentBusinessType == 92) {
			Intent it = new Intent(this, ICTrading.class);
			// Type 92 is the only type that passes extras: the detected card type name and the
			// type itself.
			it.putExtra("ICFlag", mCardType);
			it.putExtra("currentBusinessType", 92);
			startActivity(it);
		} else if (currentBusinessType == 31) {
			startActivity(new Intent(this, ICUndoTrading.class));
		} else if (currentBusinessType == 41) {
			startActivity(new Intent(this, ICBalanceQuery.class));
		} else if (currentBusinessType == 51) {
			startActivity(new Intent(this, ICCCPBTrading.class));
		} else if (currentBusinessType == 61) {
			startActivity(new Intent(this, ICMRTrading.class));
		} else if (currentBusinessType == 71) {
			startActivity(new Intent(this, ICKcTrading.class));
		}
		UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);

		finish();
	}

	private void getPanAndTrack2() {
		// With the "flag" extra "12345" only the plain card number is read for field 48 and the
		// screen closes without a PIN.
		if ("12345".equals(getIntent().getStringExtra("flag"))) {
			final long startTime = System.currentTimeMillis();
			AppContext.AcApi.acI21bGetPANPlain(new GetPANListener() {

				@Override
				public void onError(int errorCode, String errorMsg) {
					timeAnalysis("acI21bGetPANPlain --- > e", startTime);
					commonErrorProcess(errorCode,
							getString(R.string.error_call_dev, ":E421#")
									+ "  错误码：" + errorCode + "  原因  :  "
									+ errorMsg);
				}

				@Override
				public void onGetPANSucc(String cardNo) {
					timeAnalysis("acI21bGetPANPlain --- > s", startTime);
					AppContext.creditCardNoField48 = cardNo;
					AppContext.creditCardNoForShow = MeTools
							.hideCardNo(AppContext.creditCardNoField48);
					UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);

					finish();
				}
			});
		} else {
			// A magnetic card needs its card number and track 2 read separately. A chip card gets
			// both from the PBOC result inside registCallback.
			if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
				getPan();
				// getPan's onError sets debitCardNoField2 to "". When it is empty here, the chain
				// stops and the error message already posted decides what happens.
				if (TextUtils.isEmpty(AppContext.debitCardNoField2))
					return;
			}
			registCallback();
		}

	}

	@SuppressLint("SimpleDateFormat")
	private void registCallback() {
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
			if (currentBusinessType == 92) {
				checkCreditCard(AppContext.debitCardNoField2);
			} else {
				UIHelper.sendMsgToHandler(handler, INPUT_PIN);
			}
		} else if ("IC_CARD".equals(AppContext.cardType)) {
			StartPBOCParam startPBOCParam = new StartPBOCParam();
			startPBOCParam.setAuthorizedAmount(AppContext.amount);
			startPBOCParam.setForbidContactCard(false); // 禁止接触式
			startPBOCParam.setForbidContactlessCard(false); // 禁止非接触式
			startPBOCParam.setForbidMagicCard(false); // 禁止磁条卡
			startPBOCParam.setForceOnline(true); // 强制联机

			startPBOCParam.setOtherAmount("000000000000"); // 默认为0
			// The twelve-character stamp splits in two: the first six characters are yyMMdd for
			// the date and the last six are HHmmss for the time.
			SimpleDateFormat df = new SimpleDateFormat("yyMMddHHmmss");
			String tradeTime = df.format(new Date());
			startPBOCParam.setDate(tradeTime.substring(0, 6));
			startPBOCParam.setTime(tradeTime.substring(6, 12));

			if (currentBusinessType == 31) {
				startPBOCParam.setTransactionType((byte) 0x20);
			} else if (currentBusinessType == 41) {
				startPBOCParam.setTransactionType((byte) 0x30);
			} else {
				startPBOCParam.setTransactionType((byte) 0x00);
			}

			final long startTime = System.currentTimeMillis();
			AppContext.AcApi.acI21bStartPBOC(startPBOCParam,
					new EMVProcessListener() {

						@Override
						public void onError(int errorCode, String errorMsg) {
							timeAnalysis("acI21bStartPBOC --- > e", startTime);
							commonErrorProcess(errorCode, getString(
									R.string.error_call_dev, ":E422#")
									+ "  错误码：" + errorCode + "  原因  :  "
									+ errorMsg);
						}

						@Override
						public void onEMVProcessSucc(
								MPosEMVProcessResult emvProcessResult) {
							timeAnalysis("acI21bStartPBOC --- > s", startTime);
							// Track 2 is uppercased, cut at the first "F" and has "D" replaced by
							// "=". For example "1234567890123456D2512101F" becomes
							// "1234567890123456=2512101". validity is then the four characters
							// after "=", here "2512", and the card number is everything before it.
							// Data without "=" makes these substring calls throw.
							String track2 = emvProcessResult.gettTrack2()
									.toUpperCase();
							if (track2.indexOf("F") != -1) {
								track2 = track2.substring(0,
										track2.indexOf("F"));
							}
							track2 = track2.replace("D", "=");
							AppContext.track2Data = track2;

							int validityIndex = track2.indexOf("=");
							AppContext.validity = track2.substring(
									validityIndex + 1, validityIndex + 5);

							AppContext.panSerial = emvProcessResult
									.getPanSerial();
							MeA.i(
									"panSerial:" + AppContext.panSerial);

							AppContext.debitCardNoField2 = track2.substring(0,
									track2.indexOf("="));

							boolean needNext = true;
							// Type 31 compares the last four characters of the chip's card number
							// with those of the debitCardNoForShow value already stored. For
							// example "...3456" matches "****3456". On a match the masked number
							// is replaced; on a mismatch the screen shows plz_swipe_err and
							// cancels without going on to the PIN step.
							if (currentBusinessType == 31) {
								int len = AppContext.debitCardNoField2.length();
								String cardNo = AppContext.debitCardNoField2
										.substring(len - 4, len);
								int len2 = AppContext.debitCardNoForShow
										.length();
								String cardNo2 = AppContext.debitCardNoForShow
										.substring(len2 - 4, len2);
								if (cardNo.equals(cardNo2)) {
									AppContext.debitCardNoForShow = MeTools
											.hideCardNo(AppContext.debitCardNoField2);
								} else {
									needNext = false;
									MeTools.showToast(ICSwipAndPIN.this,
											getString(R.string.plz_swipe_err));
									MeTools.closeDialog();
									cancelOperate();
								}
							} else {
								AppContext.debitCardNoForShow = MeTools
										.hideCardNo(AppContext.debitCardNoField2);
							}
							if (needNext)
								UIHelper.sendMsgToHandler(handler,
										SWIP_SUCCESS);
						}
					}, new PBOCStartListener() {

						@Override
						public void onError(int errorCode, String errorMsg) {
							timeAnalysis("acI21bStartPBOC --- > PBOCStartListener --->  e", startTime);
							commonErrorProcess(errorCode, getString(
									R.string.error_call_dev, ":E43#")
									+ errorCode);
						}

						@Override
						public void onPBOCStartSuccess(StartPBOCResult result) {
							timeAnalysis("acI21bStartPBOC --- > PBOCStartListener --->  s", startTime);
							// The chip data from the PBOC start is kept as a hex string in field55
							// for the transaction screen.
							AppContext.field55 = ISO8583Utile.bytesToHexString(result.getiCCardData());

							// Type 92 must pass the server check before the PIN dialog opens;
							// CHECK_SUCCESS then calls enterPIN.
							if (currentBusinessType == 92) {
								checkCreditCard(AppContext.debitCardNoField2);
							} else {
								UIHelper.sendMsgToHandler(handler,INPUT_PIN);
							}
						}
					});
		}
	}

	/**
	 * The device encrypts the typed PIN on a worker thread. The returned bytes are stored as hex
	 * in AppContext.pinBlock before PIN_SUCCESS is posted. Errors go through commonErrorProcess,
	 * so a timeout here also cancels the screen.
	 */
	private void getPinblock(final String truePwd) {

		new Thread(new Runnable() {
			public void run() {
				final long startTime = System.currentTimeMillis();
				AppContext.AcApi.acI21bGetEncPinblock(truePwd,
						new GetEncPinblockListener() {

							@Override
							public void onError(int errorCode, String errorMsg) {
								timeAnalysis("acI21bGetEncPinblock --- > e", startTime);
								commonErrorProcess(errorCode, getString(
										R.string.error_call_dev, ":E423#")
										+ "  错误码：" + errorCode + "  原因  :  "
										+ errorMsg);
							}

							@Override
							public void GetEncPinbockSucc(byte[] pinblock) {
								timeAnalysis("acI21bGetEncPinblock --- > s", startTime);
								AppContext.pinBlock = ISO8583Utile.bytesToHexString(pinblock);
								timeAnalysis("acI21bGetEncPinblock --- > s ", startTime);
								UIHelper.sendMsgToHandler(handler,PIN_SUCCESS);
							}
						});
			}
		}).start();

	}

	/**
	 * Reads the plain tracks and keeps only track 2, with a lowercase "d" replaced by "=". Unlike
	 * the chip path, no "F" padding is trimmed and no validity is taken from it.
	 */
	private void getTrack2Data() {
		// 获取二磁道
		final long startTime = System.currentTimeMillis();
		AppContext.AcApi.acI21bGetTrackDataPlain(new GetTrackDataPlainListener() {

			@Override
			public void onError(int errorCode, String errorMsg) {
				timeAnalysis("acI21bGetTrackDataPlain --- > e", startTime);
				commonErrorProcess(errorCode, getString(
						R.string.error_call_dev, ":E424#")
						+ "  错误码：" + errorCode + "  原因  :  "
						+ errorMsg);
			}

			@Override
			public void GetTrackDataPlainListener(String track1Plain, String track2Plain,
					String track3Plain) {
				timeAnalysis("acI21bGetTrackDataPlain --- > s", startTime);
				String track2 = track2Plain.replace("d", "=");
				AppContext.track2Data = track2;
			}
		});
	}

	/**
	 * Stores the plain card number and its masked form, then chains to getTrack2Data. On error it
	 * clears debitCardNoField2, which getPanAndTrack2 checks.
	 */
	private void getPan() {
		// 获取卡号
		final long startTime = System.currentTimeMillis();
		AppContext.AcApi.acI21bGetPANPlain(new GetPANListener() {
			@Override
			public void onGetPANSucc(String pan) {
				timeAnalysis("acI21bGetPANPlain --- > s", startTime);
				AppContext.debitCardNoField2 = pan;
				AppContext.debitCardNoForShow = MeTools
						.hideCardNo(AppContext.debitCardNoField2);
				getTrack2Data();
			}

			@Override
			public void onError(int errorCode, String errorMsg) {
				timeAnalysis("acI21bGetPANPlain --- > e", startTime);
				AppContext.debitCardNoField2 = "";
				commonErrorProcess(errorCode, getString(
						R.string.error_call_dev, ":E425#")
						+ "  错误码：" + errorCode + "  原因  :  "
						+ errorMsg);
			}
		});
	}

	/**
	 * Runs on SWIP_SUCCESS: it swaps the card animations for the hand and retitles the page. Type
	 * 51 shows the card in card_number, type 61 in ext_data, and every other type in card_number1.
	 * The PIN dialog itself opens only on INPUT_PIN.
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

	private void cancelOperate() {
		// Resets the device before leaving so that a card wait or PIN request still running there
		// does not carry over into the next screen.
		MeTools.showToast(this, getString(R.string.user_cancle));
		MeTools.resetDevice(MeDevizeType.IC);
		// Returning to an earlier screen is skipped when the "flag" extra is "12345". Type 91
		// closes the device instead of opening a screen.
		if (!"12345".equals(getIntent().getStringExtra("flag"))) {
			if (currentBusinessType == 31) {
				this.startActivity(new Intent(ICSwipAndPIN.this,
						MeOrderScreen.class));
			} else if (currentBusinessType == 21) {
				// A VIP flag of "S" or "Y" returns to the VIP consume screen with the stored
				// content; any other value returns to the plain one.
				if (TextUtils.equals("S", AppContext.getVipFlag())
						|| TextUtils.equals("Y", AppContext.getVipFlag())) {
					Intent intent2 = new Intent(this, ConsumeScreenVip.class);
					intent2.putExtra("content", AppContext.getVipContent());
					this.startActivity(intent2);
				} else {
					this.startActivity(new Intent(this, ConsumeScreen.class));
				}

			} else if (currentBusinessType == 92) {
				this.startActivity(new Intent(this, UIRzSwipCardOne.class));
			} else if (currentBusinessType == 41) {
				// MeUINavi is opened with mEWhichPage set to TOOL, so that screen must read the
				// page choice from AppContext.
				AppContext.mEWhichPage = MeNaviPage.TOOL;
				this.startActivity(new Intent(this, MeUINavi.class));
			} else if (currentBusinessType == 91) {
				closeDevice();
			}
		}
		// Stops every animation before finishing. finish also closes the loading dialog.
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
	 * 返回键取消操作
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys return true with no action, so they are consumed and do nothing. Back
		// cancels like the header button, and any other key gets the default handling.
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			// 屏蔽音量键
		} else {
			if (KeyEvent.KEYCODE_BACK == keyCode) {
				cancelOperate();
			} else {
				flag = super.onKeyDown(keyCode, event);
			}
		}
		return flag;
	}

	@Override
	protected void onDestroy() {
		// Clearing pending messages stops the swipe and insert loop from re-posting after the
		// screen is gone. Setting the handler to null is what the null checks in handleMessage
		// test for.
		handler.removeCallbacksAndMessages(null);
		handler = null;
		pwdEnterDialog = null;
		super.onDestroy();
	}

	/**
	 * Called from device listeners, on whatever thread those run, so this method only posts
	 * messages. Codes 12 and 18 are dropped with nothing shown. Codes 3 and 36368 post
	 * DEV_INTERACT_ERR, which cancels with the timeout text. Any other code posts SWIP_FAILED with
	 * the code and message.
	 */
	private void commonErrorProcess(int errCode, String msg) {
		switch (errCode) {
		case 12:
		case 18:
			break;
		case 3:// 超过时间未操作
		case 36368:
			UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, 555);
			break;
		default:
			UIHelper.sendMsgToHandler(handler, SWIP_FAILED, errCode, msg);
			break;
		}
	}

	/**
	 * Builds a PIN dialog showing the amount and the masked card number. Confirm posts
	 * CREATE_PINBLOK with the typed text, and cancel posts DEV_INTERACT_CANCLE. Because the dialog
	 * cannot be dismissed by back or an outside touch, one of those two buttons must end it.
	 */
	private void enterPIN() {
		MeTools.closeDialog();
		UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogview = inflater.inflate(R.layout.me_input_pwd_layout, null);
		TextView amountTitle = (TextView) dialogview.findViewById(R.id.amount_title32);
		TextView amountView = (TextView) dialogview.findViewById(R.id.amount_value32);
		amountView.setText(AppContext.amountForShow);
		TextView cardView = (TextView) dialogview.findViewById(R.id.card_number132);
		TextView cardTitleView = (TextView) dialogview.findViewById(R.id.card_title132);
		cardView.setText(MeTools.hideCardNo(AppContext.debitCardNoField2));
		final EditText pwd = (EditText) dialogview
				.findViewById(R.id.input_pwd_32);
		// Type 51 shows two cards. The credit card comes from creditCardNoForShow, and the paying
		// card uses the masked debitCardNoField2 when the card is magnetic.
		if (currentBusinessType == 51) {
			cardTitleView.setText(R.string.ccpb_card_title);
			cardView.setText(AppContext.creditCardNoForShow);
			TextView creditCardTitle = (TextView) dialogview
					.findViewById(R.id.card_title32);
			creditCardTitle.setVisibility(View.VISIBLE);
			creditCardTitle.setText(R.string.card_no_title);
			TextView creditNumber = (TextView) dialogview
					.findViewById(R.id.card_number32);
			creditNumber.setVisibility(View.VISIBLE);
			creditNumber.setText(AppContext.debitCardNoForShow);
			if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
				creditNumber.setText(MeTools.hideCardNo(AppContext.debitCardNoField2));
			}
		} else if (currentBusinessType == 61) {
			TextView creditCardTitle = (TextView) dialogview
					.findViewById(R.id.ext_data_title32);
			// For type 61 the bank-card row is filled in but kept hidden.
			creditCardTitle.setVisibility(View.GONE);
			creditCardTitle.setText(R.string.sjcz_bankcardno_title);
			TextView creditNumber = (TextView) dialogview
					.findViewById(R.id.ext_data32);
			creditNumber.setVisibility(View.GONE);
			creditNumber.setText(AppContext.debitCardNoForShow);
		}
		String showText = getString(R.string.consume);
		if (currentBusinessType == 41) {
			// Type 41 writes "0.00" into the shared amountForShow, so later screens reading it see
			// zero as well as the amount being hidden here.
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
			// Type 91 replaces the amount with the lsyAmountForShow value.
			amountView.setText(AppContext.lsyAmountForShow);
		}
		TextView alertTitle = (TextView) dialogview.findViewById(R.id.main_head_title);;
		alertTitle.setText(showText);
		ImageView img = ((ImageView) dialogview.findViewById(R.id.main_head_back));
		img.setVisibility(View.VISIBLE);
		img.setImageResource(R.drawable.app_icon_small);
		TextView textButton = ((TextView) dialogview.findViewById(R.id.main_head_right_text));
		textButton.setVisibility(View.VISIBLE);
		textButton.setText(getString(R.string.btn_cancel));
		textButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.sendMsgToHandler(
						handler,
						DEV_INTERACT_CANCLE,
						555);
				pwdEnterDialog.dismiss();
			}
		});
		final Button pwdEnsure = (Button) dialogview
				.findViewById(R.id.pwd_ok_btn_14);
		pwdEnsure.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The raw PIN text travels as the message object. CREATE_PINBLOK treats an empty
				// string as "no PIN" and stores the all-F block.
				UIHelper.sendMsgToHandler(handler, CREATE_PINBLOK,
						pwd.getText().toString());
				pwdEnterDialog.dismiss();
			}
		});
		pwdEnterDialog = new Dialog(this, R.style.MyDialogs);
		pwdEnterDialog.setContentView(dialogview);
		pwdEnterDialog.setCancelable(false);
		pwdEnterDialog.setCanceledOnTouchOutside(false);
		pwdEnterDialog.show();
	}

	/**
	 * Runs the server check at most once per screen, because of isSending. The request sends
	 * AppContext.debitCardNoField2 as "cardNo" from a worker thread. A code of "00" leads to
	 * CHECK_SUCCESS, which then branches on resultCode. Any other code, or an exception during the
	 * call or JSON parsing, leads to CHECK_FAILED, which shows a toast and closes.
	 */
	private void checkCreditCard(final String cardNum) {
		if(!isSending){
			isSending=true;
			new Thread() {
				public void run() {
					Map<String, String> params = new HashMap<String, String>();
					params.put("cardNo", AppContext.debitCardNoField2);
					MeA.i("cardNo------------------->"+MeTools.hideCardNo(AppContext.debitCardNoField2));
					try {
						String json = Caller
								.doPost1(params,
										"",
										"Android",
										"https://api.merchant.example/customerapp//validCreditAndBank");
						JSONObject jsonObject = new JSONObject(json);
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
	
	public void closeDevice() {
		// Only the success callback is handled, and it only logs.
		AppContext.AcApi.acI21bCloseDevice(new CloseDeviceListener() {
			
			@Override
			public void closeSucc() {
				MeA.i("断开成功");
				
			}
		});
	}

	/*
	 * 关闭界面时同时关闭加载对话框
	 */
	@Override
	public void finish() {
		// The exit paths in this class all go through finish, so closing the shared loading dialog
		// here keeps it from staying on screen after the activity ends.
		super.finish();
		MeTools.closeDialog();
	}
}
