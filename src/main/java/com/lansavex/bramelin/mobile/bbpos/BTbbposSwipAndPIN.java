/*
 * Runs one card-reading session on a WisePad reader reached over Bluetooth. It animates swipe and
 * insert hints, asks the reader for a card on a worker thread, and then either keeps the
 * magnetic-stripe data or runs the chip (EMV) sequence. It then shows a PIN dialog, builds and
 * encrypts a PIN block and opens the next screen, which depends on the businessType extra. Reader
 * callbacks and the network check reach the UI only by posting message codes to the handler, which
 * moves the flow from step to step. Data passes on through AppContext static fields and Intent
 * extras. createUUID must run before any PIN is encrypted, because its identifier starts the 3DES
 * input.
 */
package com.lansavex.bramelin.mobile.bbpos;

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
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bbpos.wisepad.WisePadController;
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
import com.lansavex.bramelin.mobile.utils.Tlv;
import com.lansavex.bramelin.mobile.utils.TlvUtils;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.lansavex.bramelin.mobile.utils.vo.MeNaviPage;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class BTbbposSwipAndPIN extends Activity implements OnClickListener {
	int transMode = 0;
	/**
	 * TLV text from the reader's online-processing callback. It is parsed on GET_TLV_SUCCESS and
	 * forwarded as the pinData extra, and it stays null for magnetic-stripe reads.
	 */
	public String Tlv = null;
	private ImageView showImg;
	private TextView pageTitle, cardNumber;
	private UIMoneyBean extra;
	private String money;
	/**
	 * Set to Y after chip detection and N after a swipe, and forwarded as the ICFlag extra.
	 */
	private String cardType = "";
	private ImageView magneticCard, icCard;
	private Dialog pwdEnterDialog;
	private int currentBusinessType;
	/**
	 * Batch-data TLV from the EMV run, forwarded to the next screen; it stays null for swipes.
	 */
	private String field55ForSign;
	private final static int START_SWIP = 1234;
	private final static int START_INSERT = 4321;
	private final static int SWIP_SUCCESS = 100;
	private final static int SWIP_FAILED = -100;
	private final static int RE_SWIP = 129;
	private final static int CREATE_PINBLOK = 234;
	private final static int STOP_ALL_ANIM = 342;
	/**
	 * Length in ms of each hint animation run, and also the delay between the alternating swipe
	 * and insert hints.
	 */
	private final static int DURATION = 2000;
	/**
	 * Set when the credit-card check starts; nothing in this class clears it, so each activity
	 * instance sends at most one check.
	 */
	private boolean isSending = false;
	/**
	 * Written by the checkCreditCard worker thread before it posts CHECK_SUCCESS or CHECK_FAILED,
	 * and read by the handler on CHECK_SUCCESS.
	 */
	private String code;
	private String msg;
	private String resultCode;
	private final static int CHECK_FAILED = 2;
	private final static int CHECK_SUCCESS = 3;
	private final static int DEV_INTERACT_ERR = 2312;
	private final static int GET_TLV_SUCCESS = 5507;
	private final static int GET_TLV_FAIL = 5508;
	private final static int TRANS_FAIL = 2314;
	private final static int GET_CARDNUM_SUCCESS = 2315;
	private final static int GET_CARDNUM_FAIL = 2316;
	private final static int POS_ERR = 2313;
	private final static int READ_MIC_SUCC = 5500;
	/**
	 * Runs on the main thread; arg1 and obj carry a status number or text depending on the code.
	 * onDestroy nulls this field, which is why the rescheduling cases check for null before
	 * posting again.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case DEV_INTERACT_ERR:
				// For type 91 the Bluetooth link is closed before leaving, while other types just
				// finish. The PIN dialog's cancel text also posts here, with arg1 555, which this
				// case does not read.
				if (currentBusinessType == 91) {
					/////关闭蓝牙连接
					AppContext.mEBTbbposCaller.disconnectBTv2();
				}
				finish();
				break;
			case CHECK_FAILED:
				MeTools.closeDialog();
				MeTools.showToast(BTbbposSwipAndPIN.this, "校验信用卡失败");
				finish();
				break;
			case CHECK_SUCCESS:
				MeTools.closeDialog();
				// resultCode comes from the server reply. 00 goes on to PIN entry, and 01 and 02
				// end the screen with a message. Any other value only closes the progress dialog
				// and leaves the screen waiting.
				if ("00".equals(resultCode)) {
					cardNumber.setText(AppContext.creditCardNoForShow);
					enterPIN();
				} else if ("01".equals(resultCode)) {
					MeTools.showToast(BTbbposSwipAndPIN.this, getString(R.string.t0_credit_not_support));
					finish();
				}else if ("02".equals(resultCode)) {
					MeTools.showToast(BTbbposSwipAndPIN.this, getString(R.string.t0_credit_not_credit));
					finish();
				}
				break;
			// Posted when a swiped card's service code starts with 2 or 6, or when the reader
			// reports that the chip must be used; it shows a hint and starts a fresh card check.
			case RE_SWIP:
				MeTools.showToast(BTbbposSwipAndPIN.this, getString(R.string.trans_mode_1));
				startBusiness();
				break;
			case CREATE_PINBLOK:
				// obj is the text typed in the PIN dialog and may be empty.
				String truePwd = (String) msg.obj;
				MeA.i("---truePwd---");
				// Type 81 encrypts the block itself and goes to UIPayerActivity with the bean
				// extra instead of going through nextBusiness. The device reset and finish follow
				// the start call.
				if (currentBusinessType == 81) {
					AppContext.kkpinbloctype = "0";
					Intent intent = new Intent(BTbbposSwipAndPIN.this,UIPayerActivity.class);
					intent.putExtra("bean", extra);
					String creatPinBlok = creatPinBlok(truePwd);
					String encryptionPinblok = encryptionPinblok(creatPinBlok);
					MeA.i("-----encryptionPinblok==-----" + encryptionPinblok);
					MeA.i("-----creatPinBlok==-----");
					AppContext.pinBlock = encryptionPinblok;
					MeA.i("pin-------"+AppContext.pinBlock);
					BTbbposSwipAndPIN.this.startActivity(intent);
					MeTools.resetDevice(MeDevizeType.C821);///////////////重启设备
					finish();
				} else {

					// An empty PIN leaves pinBlock empty. Otherwise encryptionPinblok writes the
					// encrypted block into AppContext.pinBlock itself, so its return value is not
					// needed here.
					if (TextUtils.isEmpty(truePwd)) {
						AppContext.pinBlock = "";
						MeA.i("CREATE_PINBLOK--true-pwd---null----");
					} else {

						String pinbloc = creatPinBlok(truePwd);
						encryptionPinblok(pinbloc);
					}
					nextBusiness();
				}

				break;

			// Removing the pending START_SWIP and START_INSERT messages is what ends the
			// alternating hint loop. Clearing only the views would let the next queued message
			// start it again.
			case STOP_ALL_ANIM:
				if (handler != null) {
					handler.removeMessages(START_SWIP);
					handler.removeMessages(START_INSERT);
				}
				icCard.clearAnimation();
				magneticCard.clearAnimation();
				break;

			case SWIP_FAILED:
				MeTools.closeDialog();
				// arg1 is a status number. -100 is treated as a user cancel and -200 as a read
				// failure, 400 and 500 retry the card check, and anything else ends the screen.
				// bbposRequestCard posts 501 for timeout, non-chip card, bad swipe and no
				// response, so, for example, 501 with text X shows 501X and finishes.
				String errMsg = msg.obj == null ? "" : (String) msg.obj;
				// 用户取消
				if (msg.arg1 == -100) {
					UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
					MeTools.showToast(BTbbposSwipAndPIN.this, getString(R.string.user_cancle));
					finish();
				} else {
					if (msg.arg1 == -200) {
						MeTools.showToast(BTbbposSwipAndPIN.this, getString(R.string.read_card_failed01));
						if (currentBusinessType == 91) {
							AppContext.mEBTbbposCaller.disconnectBTv2();
							finish();
						} else {
							cancelOperate();
						}
					} else if (msg.arg1 == 400) {
						MeTools.showToast(BTbbposSwipAndPIN.this, msg.arg1 + errMsg);
						startBusiness();
					} else if (msg.arg1 == 500) {
						MeTools.showToast(BTbbposSwipAndPIN.this, msg.arg1 + errMsg);
						startBusiness();
					} else {
						MeTools.showToast(BTbbposSwipAndPIN.this, msg.arg1 + errMsg);
						if (currentBusinessType == 91) {
							AppContext.mEBTbbposCaller.disconnectBTv2();
						}
						finish();
					}
				}
				break;
			// START_SWIP and START_INSERT each play their animation once and schedule the other
			// after DURATION. This gives an endless two-second alternation until STOP_ALL_ANIM
			// removes the pending message.
			case START_SWIP:// 刷卡
				startSwip(0);
				if (handler != null) {
					handler.removeMessages(START_INSERT);
					handler.sendEmptyMessageDelayed(START_INSERT, DURATION);// 2秒后插卡
				}
				break;

			case START_INSERT:// 插卡
				startINPUT();
				if (handler != null) {
					handler.removeMessages(START_SWIP);
					handler.sendEmptyMessageDelayed(START_SWIP, DURATION);// 2秒后刷卡
				}
				break;
			case POS_ERR:
				MeTools.closeDialog();
				// Shows the reader error text, such as bb01, but leaves the screen open.
				String poserrcode = (String) msg.obj;
				MeTools.showToast(BTbbposSwipAndPIN.this, poserrcode);
				break;
			// Every TRANS_FAIL shows its message at the end. arg1 600, posted when the amount
			// check fails during EMV, also ends the session: it disconnects and finishes for type
			// 91, and calls cancelOperate otherwise.
			case TRANS_FAIL:
				MeTools.closeDialog();
				String errmsg = (String) msg.obj;
				if(msg.arg1==600){
					MeTools.showToast(BTbbposSwipAndPIN.this, errmsg);
					if (currentBusinessType == 91) {
						AppContext.mEBTbbposCaller.disconnectBTv2();
						finish();
					} else {
						cancelOperate();
					}
				}
				MeTools.showToast(BTbbposSwipAndPIN.this, errmsg);
				break;
			case GET_CARDNUM_SUCCESS:
				// Type 92 first validates the card on the server and reaches the PIN dialog only
				// through CHECK_SUCCESS, so the progress dialog stays open until the reply
				// arrives.
				if(currentBusinessType==92){
					checkCreditCard(AppContext.debitCardNoField2);
				}else{
					MeTools.closeDialog();
				cardNumber.setText(AppContext.creditCardNoForShow);
				enterPIN();
				}
				break;
			// The progress dialog closes and code bb13 is shown, but the screen stays open.
			case GET_CARDNUM_FAIL:
				MeTools.closeDialog();
				MeTools.showToast(BTbbposSwipAndPIN.this, "POS异常bb13");
				break;
			// Parsing fills track2Data from tag C8. A null value means a required tag was missing,
			// so the flow fails here instead of asking the reader for the card number.
			case GET_TLV_SUCCESS:
				CalculationTlvGetCardNO(Tlv);
				if (AppContext.track2Data == null) {
					UIHelper.sendMsgToHandler(handler, GET_TLV_FAIL);
					break;
				}
				getCardNum(Tlv);
				break;
			case GET_TLV_FAIL:
				MeTools.closeDialog();
				MeTools.showToast(BTbbposSwipAndPIN.this, "读卡错误bb10");
				break;
			// On the swipe path the checkCard callback has already filled the card-number fields,
			// so no further reader call comes before the check or the PIN dialog.
			case READ_MIC_SUCC:
				if(currentBusinessType==92){
					MeTools.showDialog(BTbbposSwipAndPIN.this);
					checkCreditCard(AppContext.debitCardNoField2);
					}else{
						cardNumber.setText(AppContext.creditCardNoForShow);
						enterPIN();
					}
				break;
			default:
				break;
			}
		};
	};

	/**
	 * setupView must run first because it sets currentBusinessType, which the branch below reads.
	 * Type 61, or a launch whose intent flags equal 12345, gets the alternating swipe and insert
	 * hint. Otherwise startSwip(-1) loops the swipe animation without end, since -1 is
	 * Animation.INFINITE. AppContext.validity is cleared here, and only the chip path sets it
	 * again, in CalculationTlvGetCardNO.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.me_ldswipcard_layout);
		setupView();
		createUUID();
		if (currentBusinessType == 61) {
			UIHelper.sendMsgToHandler(handler, START_SWIP);
		} else {
			Intent intent = getIntent();
			int flags = intent.getFlags();
			if (12345 == flags) {
				UIHelper.sendMsgToHandler(handler, START_SWIP);
			} else {
				startSwip(-1);
			}
		}

		startBusiness();
		AppContext.validity = null;

	}

	/**
	 * Reads businessType, defaulting to 21 when absent, and fills the labels for each type from
	 * AppContext display strings. Type 81 also reads the UIMoneyBean from the bean extra, which
	 * the CREATE_PINBLOK case later forwards.
	 */
	@SuppressLint("NewApi")
	private void setupView() {
		showImg = (ImageView) findViewById(R.id.pos_icon);
		showImg.setBackground(getResources().getDrawable(R.drawable.dev_m188));
		magneticCard = (ImageView) findViewById(R.id.magnetic_card_img);
		magneticCard.setImageResource(R.drawable.ic_card_front);
		icCard = ((ImageView) findViewById(R.id.ic_card_img));
		pageTitle = ((TextView) findViewById(R.id.main_head_title));
		pageTitle.setText(getString(R.string.plz_swipe));
		TextView smallTitle = (TextView) findViewById(R.id.small_label);
		smallTitle.setVisibility(View.VISIBLE);
		TextView amountTitle = ((TextView) findViewById(R.id.amount_title));
		cardNumber = ((TextView) findViewById(R.id.card_number1));
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		Intent intent = getIntent();
		currentBusinessType = intent.getIntExtra("businessType", 21);
		if (currentBusinessType == 31) {
			smallTitle.setText(getString(R.string.repeal_));
			amountTitle.setText(getString(R.string.repeal_amount));
			((TextView) findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
		} else if (currentBusinessType == 21||currentBusinessType == 92) {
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
			Intent startIntentFrom = getIntent();
			int flags = startIntentFrom.getFlags();
			// With intent flags equal to 12345 the amount block is hidden and a different title is
			// shown. Otherwise the stored masked card number and both amounts are displayed.
			if (12345 == flags) {
				((RelativeLayout) findViewById(R.id.amount_layout)).setVisibility(View.GONE);
				pageTitle.setText(getString(R.string.tool_function_sub_title2));
			} else {
				pageTitle.setText(getString(R.string.tool_function_sub_title3));
				((TextView) findViewById(R.id.card_title1)).setText(R.string.content_sub_title1);
				cardNumber.setText(AppContext.creditCardNoForShow);
				((TextView) findViewById(R.id.amount_title)).setText(getString(R.string.ccpb_edit_text_tips_1));
				((TextView) findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
				// ccpb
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
		} else if (currentBusinessType == 81) {
			extra = (UIMoneyBean) getIntent().getSerializableExtra("bean");
			((TextView) findViewById(R.id.main_head_title)).setText("转账-请刷卡");
			amountTitle.setText("转账金额:");
			((TextView) findViewById(R.id.amount_value)).setText(extra.getAmount() + "元");
			TextView card_kk_num = (TextView) findViewById(R.id.card_kk_num);
			TextView card_kk_num1 = (TextView) findViewById(R.id.card_kk_num1);
			card_kk_num.setVisibility(View.VISIBLE);
			card_kk_num1.setVisibility(View.VISIBLE);
			card_kk_num1.setText(extra.getReceiverBankCard());
			AppContext.KKOpenCode = AppContext.debitCardNoForShow;
			AppContext.KKOpenCode = AppContext.creditCardNoForShow;

		}else if (currentBusinessType == 91) {
			((TextView)findViewById(R.id.main_head_title)).setText("乐收银-请刷卡");
			amountTitle.setText("刷卡金额:");
			((TextView)findViewById(R.id.amount_value)).setText(AppContext.lsyAmountForShow+"元");
		}
		
	}

	/**
	 * Shows the stripe-card image and slides it from half its width to the left to one and a half
	 * widths to the right over DURATION. repeatMode is the repeat count, so 0 plays once and -1
	 * loops.
	 */
	private void startSwip(int repeatMode) {
		icCard.clearAnimation();
		icCard.setVisibility(View.INVISIBLE);
		magneticCard.setVisibility(View.VISIBLE);
		TranslateAnimation translateAnimation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, -0.5f,
				TranslateAnimation.RELATIVE_TO_SELF, 1.5f,
				TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, 0);
		translateAnimation.setDuration(DURATION);
		translateAnimation.setRepeatCount(repeatMode);
		translateAnimation.setRepeatMode(Animation.RESTART);
		magneticCard.startAnimation(translateAnimation);
	}

	/**
	 * Swaps to the chip-card image and moves it down by half its own height once, as the insert
	 * hint.
	 */
	private void startINPUT() {
		magneticCard.clearAnimation();
		magneticCard.setVisibility(View.INVISIBLE);
		icCard.setVisibility(View.VISIBLE);
		TranslateAnimation translateAnimation2 = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.5f);
		translateAnimation2.setDuration(DURATION);
		translateAnimation2.setRepeatCount(0);
		translateAnimation2.setRepeatMode(Animation.RESTART);
		icCard.startAnimation(translateAnimation2);
	}

	private void cancelCheckCard() {
		new Thread() {
			public void run() {
				if (AppContext.mEBTbbposCaller != null) {
					AppContext.mEBTbbposCaller.disconnectBTv2();
				}
			};
		}.start();
	}

	/**
	 * The card check runs on a worker thread. An exception thrown while starting it becomes
	 * DEV_INTERACT_ERR, which finishes the screen.
	 */
	private void startBusiness() {
		new Thread() {
			// 检查IC卡是否放入
			public void run() {
				try {
					bbposRequestCard();
				} catch (Exception e) {
					MeA.e("bbposRequestCard,err", e);
					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":T42"));
				}
			}
		}.start();
	}

	/**
	 * Proccess the request about receiveing and processing card
	 */
	private void bbposRequestCard() {
		// Only RESULT_OK callbacks are handled; other result codes post nothing, so the screen
		// keeps waiting. Chip detection starts the EMV run straight from this callback, and a
		// swipe either stores the stripe data or asks for a re-read.
		AppContext.mEBTbbposCaller.checkCard(new onReturnCheckCardResultCallback() {

			@Override
			public void callback(int resultCode, WisePadController.CheckCardResult cardResult, Hashtable<String, String> decodeData) {

				if (resultCode == BTbbposCallback.RESULT_OK) {
					if (cardResult == WisePadController.CheckCardResult.NONE) {
						UIHelper.sendMsgToHandler(handler, SWIP_FAILED, 501,
								"刷卡或插卡已超时");
					} else if (cardResult == WisePadController.CheckCardResult.ICC) {
						// Chip reads are marked both globally, as IC_CARD, and locally, as Y. The
						// local flag is what nextBusiness passes on.
						AppContext.cardType = "IC_CARD";
						MeA.i("bTbbposCaller.checkCard--ICC");
						MeTools.showDialog(BTbbposSwipAndPIN.this);
						cardType = "Y";
						StartEMV();
					} else if (cardResult == WisePadController.CheckCardResult.NOT_ICC) {
						UIHelper.sendMsgToHandler(handler, SWIP_FAILED, 501,
								"不是正确的IC卡");
					} else if (cardResult == WisePadController.CheckCardResult.BAD_SWIPE) {
						UIHelper.sendMsgToHandler(handler, SWIP_FAILED, 501,
								"刷卡不良");
					} else if (cardResult == WisePadController.CheckCardResult.MCR) {
						MeA.i("检测到磁条卡--bbpos-bt");

						cardType = "N";
						// The first digit of the service code decides the case. A leading 2 or 6
						// marks a chip card under the usual stripe service-code convention, so the
						// swipe is refused and RE_SWIP restarts the check; for example 201 is
						// refused while 101 goes on. A missing service code posts POS_ERR with
						// bb01.
						String serviceCode = decodeData.get("serviceCode");
						if (!TextUtils.isEmpty(serviceCode)) {
							String cardType2 = serviceCode.substring(0, 1);
							if ("2".equals(cardType2) || "6".equals(cardType2)) {
								UIHelper.sendMsgToHandler(handler, RE_SWIP);
							} else {
								// Credit and debit card-number fields all get the same PAN.
								// creatPinBlok later reads debitCardNoField2, and randomNumber
								// feeds the string encryptionPinblok builds.
								AppContext.track2Data = decodeData.get("encTrack2");
								AppContext.randomNumber = decodeData.get("randomNumber");
								AppContext.creditCardNoField48 = decodeData.get("PAN");
								AppContext.creditCardNoForShow = MeTools.hideCardNo(AppContext.creditCardNoField48);
								AppContext.debitCardNoField2 = AppContext.creditCardNoField48;
								AppContext.debitCardNoForShow = MeTools.hideCardNo(AppContext.creditCardNoField48);
								UIHelper.sendMsgToHandler(handler, READ_MIC_SUCC);// 读磁条卡成功
							}
						} else {
							UIHelper.sendMsgToHandler(handler, POS_ERR, "bb01");
						}
					} else if (cardResult == WisePadController.CheckCardResult.NO_RESPONSE) {
						UIHelper.sendMsgToHandler(handler, SWIP_FAILED, 501,
								"刷卡或插卡不正常");
					} else if (cardResult == WisePadController.CheckCardResult.USE_ICC_CARD) {
						UIHelper.sendMsgToHandler(handler, RE_SWIP);
					}
				}
			}
		});

	};

	/**
	 * 界面跳转
	 */
	private void nextBusiness() {
		// Each type gets the chip TLV (null for swipes), the PIN block from AppContext, the Y or N
		// chip flag and the batch TLV. Types 41 and 51 open no screen and only finish.
		MeTools.closeDialog();
		MeA.i(currentBusinessType + " ------urrentBusinessType");
		if (currentBusinessType == 21) {
			Intent intent = new Intent(BTbbposSwipAndPIN.this, BBPOSTrading_bt.class);
			intent.putExtra("pinData", Tlv);
			intent.putExtra("pinblock", AppContext.pinBlock);
			intent.putExtra("ICFlag", cardType);
			intent.putExtra("field55ForSign", field55ForSign);
			intent.putExtra("currentBusinessType", 21);
			BTbbposSwipAndPIN.this.startActivity(intent);
		}else if (currentBusinessType == 92) {
			Intent intent = new Intent(BTbbposSwipAndPIN.this, BBPOSTrading_bt.class);
			intent.putExtra("pinData", Tlv);
			intent.putExtra("pinblock", AppContext.pinBlock);
			intent.putExtra("ICFlag", cardType);
			intent.putExtra("field55ForSign", field55ForSign);
			intent.putExtra("currentBusinessType", 92);
			BTbbposSwipAndPIN.this.startActivity(intent);
		} else if (currentBusinessType == 31) {
			Intent intent = new Intent(BTbbposSwipAndPIN.this, BBUndoTranding.class);
			intent.putExtra("pinData", Tlv);
			intent.putExtra("pinblock", AppContext.pinBlock);
			intent.putExtra("ICFlag", cardType);
			intent.putExtra("field55ForSign", field55ForSign);
			BTbbposSwipAndPIN.this.startActivity(intent);
		} else if (currentBusinessType == 41 || currentBusinessType == 51) {
		} else if (currentBusinessType == 61) {//话费充值
			Intent intent = new Intent(BTbbposSwipAndPIN.this, BtBbposMRTrading.class);
			intent.putExtra("pinData", Tlv);
			intent.putExtra("pinblock", AppContext.pinBlock);
			intent.putExtra("ICFlag", cardType);
			intent.putExtra("field55ForSign", field55ForSign);
			BTbbposSwipAndPIN.this.startActivity(intent);
		}else if (currentBusinessType == 91) {
			Intent intent = new Intent(BTbbposSwipAndPIN.this, LsyBBPOSTrading_bt.class);
			intent.putExtra("pinData", Tlv);
			intent.putExtra("pinblock", AppContext.pinBlock);
			intent.putExtra("ICFlag", cardType);
			intent.putExtra("field55ForSign", field55ForSign);
			BTbbposSwipAndPIN.this.startActivity(intent);
		}
		// Stops the hint animations and any pending hint messages before this screen finishes.
		UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
		if ("IC_CARD".equals(AppContext.cardType)) {
		}
		finish();
	}

	/**
	 * 输入密码
	 */
	private void enterPIN() {
		// Builds a dialog showing the amount and masked card number, with labels chosen by type.
		// Its exits are the cancel text, which posts DEV_INTERACT_ERR, and the OK button, which
		// posts the typed digits as CREATE_PINBLOK.
		UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.me_input_pwd_layout, null);
		TextView amountTitle = (TextView) view.findViewById(R.id.amount_title32);
		TextView amountView = (TextView) view.findViewById(R.id.amount_value32);
		amountView.setText(AppContext.amountForShow);
		TextView cardView = (TextView) view.findViewById(R.id.card_number132);
		cardView.setText(AppContext.creditCardNoForShow);
		final EditText pwd = (EditText) view.findViewById(R.id.input_pwd_32);
		if (currentBusinessType == 51) {
			TextView creditCardTitle = (TextView) view.findViewById(R.id.card_title32);
			creditCardTitle.setVisibility(View.VISIBLE);
			creditCardTitle.setText(R.string.content_sub_title2);
			TextView creditNumber = (TextView) view.findViewById(R.id.card_number32);
			creditNumber.setVisibility(View.VISIBLE);
			creditNumber.setText(AppContext.debitCardNoForShow);
		} else if (currentBusinessType == 61) {
			TextView creditCardTitle = (TextView) view.findViewById(R.id.ext_data_title32);
			creditCardTitle.setVisibility(View.VISIBLE);
			creditCardTitle.setText(R.string.sjcz_bankcardno_title);
			TextView creditNumber = (TextView) view.findViewById(R.id.ext_data32);
			creditNumber.setVisibility(View.VISIBLE);
			creditNumber.setText(AppContext.debitCardNoForShow);
		}
		String showText = getString(R.string.consume);
		if (currentBusinessType == 41) {
			// Type 41 hides the amount and also sets the shared AppContext.amountForShow to 0.00,
			// which later readers of that field will see.
			AppContext.amountForShow = "0.00";
			amountView.setVisibility(View.GONE);
			amountTitle.setVisibility(View.GONE);
			showText = getString(R.string.yecx_title);
		} else if (currentBusinessType == 31) {
			showText = getString(R.string.repeal_check);
		}  else if (currentBusinessType == 51) {
			showText = getString(R.string.tool_xykhk_title);
		} else if (currentBusinessType == 61) {
			showText = getString(R.string.tool_sjcz_title);
		}else if (currentBusinessType== 91) {
			showText = getString(R.string.tool_lsy_title);
			amountView.setText(AppContext.lsyAmountForShow);
		}
		TextView alertTitle = (TextView) view.findViewById(R.id.main_head_title);
		alertTitle.setText(showText);
		ImageView icon = (ImageView) view.findViewById(R.id.main_head_back);
		icon.setVisibility(View.VISIBLE);
		icon.setImageResource(R.drawable.app_icon_small);
		TextView cancelTrade = (TextView) view.findViewById(R.id.main_head_right_text);
		cancelTrade.setVisibility(View.VISIBLE);
		cancelTrade.setText(getString(R.string.btn_cancel));
		cancelTrade.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, 555);
				pwdEnterDialog.dismiss();
			}
		});
		Button pwdEnsure = (Button) view.findViewById(R.id.pwd_ok_btn_14);
		pwdEnsure.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.sendMsgToHandler(handler, CREATE_PINBLOK, pwd.getText().toString());
				pwdEnterDialog.dismiss();
			}
		});
		// Because it cannot be cancelled by back or by touching outside, the dialog only closes
		// through the two listeners above.
		pwdEnterDialog = new Dialog(this, R.style.MyDialogs);
		pwdEnterDialog.setContentView(view);
		pwdEnterDialog.setCancelable(false);
		pwdEnterDialog.setCanceledOnTouchOutside(false);
		pwdEnterDialog.show();
	}

	/**
	 * Shows the cancel message and resets the M188 device. Unless the launch flags are 12345, it
	 * returns to a screen chosen by type, using the VIP consume screen when the VIP flag is S or
	 * Y. Type 91 closes Bluetooth on a worker thread, and types 51 and 61 open nothing. Every call
	 * ends by stopping the animations and finishing.
	 */
	private void cancelOperate() {
		MeTools.showToast(this, getString(R.string.user_cancle));
		MeTools.resetDevice(MeDevizeType.M188);
		MeA.i("bt-BBPOSSwipAndPIN device reset");
		if (12345 != getIntent().getFlags()) {
			if (currentBusinessType == 31) {
				startActivity(new Intent(this, MeOrderScreen.class));
			} else if (currentBusinessType == 21) {
				if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
					Intent intentVip  = new Intent(this, ConsumeScreenVip.class);
					intentVip.putExtra("content", AppContext.getVipContent());
					startActivity(intentVip);
				} else {
					startActivity(new Intent(this, ConsumeScreen.class));
				}
			}else if (currentBusinessType == 92) {
				startActivity(new Intent(this, UIRzSwipCardOne.class));
			} else if (currentBusinessType == 41) {
				AppContext.mEWhichPage = MeNaviPage.TOOL;
				startActivity(new Intent(this, MeUINavi.class));
			} else if (currentBusinessType == 51) {
			} else if (currentBusinessType == 61) {
				
			} else if (currentBusinessType == 91) {
				closeBbpos();
			}
		}
		UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
		finish();
	}

	// 开启EMV流程
	public void StartEMV() {

		// The reader drives the chip transaction through five callbacks in turn: amount prompt,
		// PIN request, final confirmation, online processing and batch data. Each one touches the
		// UI only by posting messages. The reader's own PIN request is answered with enterPin
		// without user input; the log calls it a placeholder. The user's PIN is taken afterwards
		// by the app's dialog.
		new Thread() {
			@Override
			public void run() {
				try {
					AppContext.mEBTbbposCaller.startEMV(new promptForAmountCallback() {

						@Override
						public void callback(int resulCode) {
							// A 0 result means success, and only then is the amount checked
							// against amountForShow. Non-zero results post nothing.
							if (resulCode == 0) {// 0为成功，非0为失败。
								boolean isCheckAmountSuccess = AppContext.mEBTbbposCaller
										.btBBPOScheckAmount(AppContext.amountForShow);
								if (isCheckAmountSuccess) {
									MeA.i("BT BBPOS -- checkamount succ");
								} else {
									UIHelper.sendMsgToHandler(handler, TRANS_FAIL, 600, "交易失败bb03");
									MeA.i("chekAmountOrOther-bt--ERR-" + AppContext.amount);
								}
							}
						}
					}, new onRequestPinEntryCallback() {

						@Override
						public void callback(int resulCode, WisePadController.PinEntrySource pinEntrySource) {
							MeA.i("2--输入假密码000000");
							AppContext.mEBTbbposCaller.enterPin();
						}
					}, new onRequestFinalConfirmBTcallback() {

						@Override
						public void callback(int resultCode) {
							AppContext.mEBTbbposCaller.confimamount();
							MeA.i("3--确认金额");
						}
					}, new onRequestOnlineProcessCallback() {

						@Override
						public void callback(int resultCode, String tlv) {
							if (resultCode == BTbbposCallback.RESULT_OK) {
								// The online TLV is kept for parsing and forwarding. The reader is
								// then told to continue, after which it delivers batch data.
								Tlv = tlv;
								AppContext.mEBTbbposCaller.sendOnlineProcessResultBT();
								MeA.i("4-onRequestOnlineProcessCallback-继续处理--tlv=" + tlv);
							} else {
								UIHelper.sendMsgToHandler(handler, GET_TLV_FAIL);
							}
						}
					}, new onReturnBatchDataCallback() {

						@Override
						public void callback(int resultCode, String tlv) {
							if (resultCode == BTbbposCallback.RESULT_OK) {
								MeA.i("onReturnBatchDataCallback---BT--tlv--------=" + tlv);
								// The batch TLV is stored both locally and in AppContext.field55.
								// On GET_TLV_SUCCESS, CalculationTlvGetCardNO then overwrites
								// AppContext.field55 with the online TLV.
								field55ForSign = tlv;
								AppContext.field55 = field55ForSign;

								UIHelper.sendMsgToHandler(handler, GET_TLV_SUCCESS);
							} else {
								UIHelper.sendMsgToHandler(handler, GET_TLV_FAIL);
							}
						}

					});
				} catch (Exception e) {
					MeA.e("StartEMV,err", e);
					UIHelper.sendMsgToHandler(handler, GET_TLV_FAIL);
				}
			}
		}.start();
	}

	/**
	 * 创建PINBLOCK
	 */
	private String creatPinBlok(String pwd) {
		// Builds the clear PIN block in the ISO 9564 format 0 layout from debitCardNoField2. The
		// PAN half is 0000 plus the 12 digits left of the check digit: 4000001234567899 drops the
		// final 9, keeps 000123456789 and gives 0000000123456789. The PIN half is 0, the length in
		// hex, the digits, then F padding to 16 characters, so 1234 gives 041234FFFFFFFFFF. An
		// empty PIN returns empty, and a PAN shorter than 13 digits throws, is logged and returns
		// empty.
		String pinbloc = "";
		String pinPwd = "";
		try {
			String creditCardNoField48 = AppContext.debitCardNoField2;
			MeA.i("卡号：。。。。。。。"+MeTools.hideCardNo(AppContext.debitCardNoField2));
			String newcardno = creditCardNoField48.substring(0, creditCardNoField48.length() - 1);
			String newcardno1 = newcardno.substring(newcardno.length() - 12, newcardno.length());
			MeA.i("------newcardno1");
			String newcString2 = "0000" + newcardno1;

			if (!TextUtils.isEmpty(pwd)) {
				StringBuilder sb = new StringBuilder("0").append(Integer.toHexString(pwd.length()).toUpperCase()).append(pwd);
				while (sb.length() < 16) {
					sb.append('F');
				}
				pinPwd = sb.toString();
			}

			if (!TextUtils.isEmpty(pinPwd) && !TextUtils.isEmpty(newcString2)) {
				// For PINs of up to 14 digits both strings are 16 hex characters, that is 8 bytes
				// each, and they are XORed byte by byte.
				byte[] cardbyte = ISO8583Utile.hexStringToByte(newcString2);
				byte[] pwdbyte = ISO8583Utile.hexStringToByte(pinPwd);
				byte[] pinblokByte = ISO8583Utile.getXorbyte(cardbyte, pwdbyte);
				pinbloc = ISO8583Utile.bytesToHexString(pinblokByte);
			}
		} catch (Exception e) {
			MeA.e("bbpos_get_pinblok-err--" + e);
		}
		return pinbloc;
	}

	/**
	 * Stores the clear block in AppContext.pinBlock first, then replaces it with the hex of the
	 * 3DES output. The first argument to compute3DES is the BBPOS uid, the last four characters of
	 * randomNumber and FFFF; with a 24-character uid from createUUID that is 32 characters. An
	 * empty input leaves pinBlock empty and returns empty, and a failure clears pinBlock.
	 */
	private String encryptionPinblok(String pinblok) {
		String ecrPinblok = "";
		String pdRandom = "";
		MeA.i("encryptionPinblok--加密pinblok-");
		AppContext.pinBlock = pinblok;
		String icRandom = AppContext.randomNumber;
		if (!TextUtils.isEmpty(icRandom)) {
			// Only the last four characters of the reader's random number are used; for example,
			// 1A2B3C4D gives 3C4D.
			pdRandom = icRandom.substring(icRandom.length() - 4, icRandom.length());
		}
		if (!TextUtils.isEmpty(pinblok)) {
			try {
				byte[] isopinblok = ISO8583Utile.compute3DES(AppContext.getBBPOSuid() + pdRandom + "FFFF", pinblok);
				AppContext.pinBlock = ISO8583Utile.bytesToHexString(isopinblok);
				ecrPinblok = AppContext.pinBlock;
				MeA.i("AppContext.getBBPOSuid():========");
				MeA.i("pdRandom:========");
				MeA.i("pinblok:========");
				MeA.i("AppContext.pinBlock:========" + AppContext.pinBlock);
			} catch (Exception e) {
				MeA.e("encryptionPinblok---" + e);
				AppContext.pinBlock = "";
			}
		}
		return ecrPinblok;
	}

	/**
	 * Parses the chip TLV into a tag map. It copies C8 into track2Data, 5F34 into panSerial, the
	 * first four characters of 5F24 into validity (YYMM from the EMV YYMMDD expiry), and the whole
	 * TLV into field55. C4 and C2 must be present as well, because a missing tag throws on
	 * getValue. The catch then nulls track2Data, panSerial and validity, which the handler treats
	 * as failure.
	 */
	private Map<String, Tlv> CalculationTlvGetCardNO(String tlv) {
		Map<String, Tlv> map2 = TlvUtils.builderTlvMap(tlv);
		try {
			String tag = map2.get("C4").getValue();
			String ICcode = map2.get("5F34").getValue();
			String exp = map2.get("5F24").getValue();
			map2.get("C2").getValue();
			String Erci = map2.get("C8").getValue();

			String sub_exp = exp.substring(0, 4);
			MeA.i("exp----" + exp);
			MeA.i("ICcode----" + ICcode);
			AppContext.track2Data = Erci;
			AppContext.panSerial = ICcode;
			AppContext.validity = sub_exp;
			AppContext.field55 = tlv;

			String last = tag.substring(tag.length() - 1, tag.length());
			if ("F".equals(last)) {
				tag = tag.substring(0, tag.length() - 1);
			}
		} catch (Exception e) {
			MeA.i("GET CRAR_NO from TLV err--" + e);
			AppContext.track2Data = null;
			AppContext.panSerial = null;
			AppContext.validity = null;
		}

		return map2;
	}

	/**
	 * Asks the reader for the chip card's PAN on a worker thread. On success it fills the same
	 * four card-number fields as the swipe path and takes randomNumber from the TLV through
	 * getBTICRandom, which encryptionPinblok needs later.
	 */
	private void getCardNum(final String tlv) {
		new Thread() {
			public void run() {
				try {
					AppContext.mEBTbbposCaller.getCardNum(new onReturnEmvCardNumberBTcallback() {

						@Override
						public void callback(int resultcode, String cardNumber) {
							if (resultcode == BTbbposCallback.RESULT_OK) {
								AppContext.creditCardNoField48 = cardNumber;
								AppContext.debitCardNoField2 = cardNumber;
								AppContext.creditCardNoForShow = MeTools.hideCardNo(AppContext.creditCardNoField48);
								AppContext.debitCardNoForShow = MeTools.hideCardNo(AppContext.creditCardNoField48);
								AppContext.randomNumber = AppContext.mEBTbbposCaller.getBTICRandom(tlv);
								MeA.i("creditCardNoField48--" + AppContext.creditCardNoForShow);
								MeA.i("randomNumber---");
								UIHelper.sendMsgToHandler(handler, GET_CARDNUM_SUCCESS);
							} else {
								UIHelper.sendMsgToHandler(handler, GET_CARDNUM_FAIL);
							}
						}
					});
				} catch (Exception e) {
					try {
						MeA.e("getCardNum--AppContext.bbPosCaller.getCardNO--" + e);
						UIHelper.sendMsgToHandler(handler, GET_CARDNUM_FAIL);
					} catch (Exception e1) {
						MeA.e("getCardNum-RUN-" + e1);
						UIHelper.sendMsgToHandler(handler, GET_CARDNUM_FAIL);
					}
				}
			}
		}.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			if (currentBusinessType == 91) {
				AppContext.mEBTbbposCaller.disconnectBTv2();
				finish();
			} else {
				cancelOperate();
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Nulling the handler stops the START_SWIP and START_INSERT cases from rescheduling once
		// the screen is gone, since both check for null.
		handler = null;
		pwdEnterDialog = null;
		super.onDestroy();
	}
	
	/**
	 * Disconnects on a worker thread; cancelOperate calls this for type 91.
	 */
	public void closeBbpos(){
		new Thread(){
			public void run() {
				// 关闭蓝牙连接
				AppContext.mEBTbbposCaller.disconnectBTv2(); 
			}
		}.start();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		MeA.i("keyCode:" + keyCode);
		boolean keyDown = true;
		// Volume keys are consumed without action by returning true.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {// 音量加减不响应键盘按下
			return keyDown;
		}
		// HOME and BACK end the session the same way as the title-bar button, and other keys get
		// the default handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_HOME://按下home键
			if (currentBusinessType == 91) {
				AppContext.mEBTbbposCaller.disconnectBTv2();
				finish();
			} else {
				cancelOperate();		
			}
			
			break;
		case KeyEvent.KEYCODE_BACK://按下返回键
			if (currentBusinessType == 91) {
				AppContext.mEBTbbposCaller.disconnectBTv2();
				finish();
			}else {
				cancelOperate();
			}
			
			break;
		default://按下其他键
			keyDown = super.onKeyDown(keyCode, event);
			break;
		}
		return keyDown;
	}
	
	private void createUUID() {
		// Builds the identifier that begins encryptionPinblok's 3DES input: two 8-digit strings
		// from random(8), then the first and last four characters of the device serial. For serial
		// 1234567890 and draws 30718264 and 95801347, it stores 307182649580134712347890, which is
		// 24 characters. Any exception, such as one from a serial shorter than four characters,
		// stores an empty identifier instead.
		StringBuilder uuid = new StringBuilder();
		try {
			for (int i = 0; i < 2; i++) {
				String s = random(8);
				uuid.append(s);
			}
			String ksn = AppContext.getSn();
			String as = ksn.substring(0, 4);
			String bs = ksn.substring(ksn.length() - 4, ksn.length());
			uuid.append(as);
			uuid.append(bs);
			AppContext.setBBPOSuid(this, new String(uuid));
		} catch (Exception e) {
			MeA.i("createUUID--ERRR");
			AppContext.setBBPOSuid(this, "");
		}

		MeA.i("--createUUID原生UUID--");
	}

	/**
	 * Returns n decimal digits with no digit repeated, drawn from SecureRandom. Bits 0 to 9 of
	 * bitField record the digits already used, and a draw whose bit is set is retried. n is
	 * limited to 1 to 10 because only ten distinct digits exist, so a larger n could never finish.
	 */
	private static String random(int n) {// 随机生成n位互不相同的十进制数字串
		if (n < 1 || n > 10) {
			throw new IllegalArgumentException("cannot random " + n + " bit number");
		}

		Random ran = new SecureRandom();

		if (n == 1) {
			return String.valueOf(ran.nextInt(10)); // 如果仅仅要求生成一位数字，则直接随机返回一个数字即可。
		}

		int bitField = 0; // 用其中的0-9位来记录随机数[0,9]之间的数字是否已经出现
		char[] chs = new char[n];
		for (int i = 0; i < n; i++) {
			while (true) {
				int k = ran.nextInt(10);
				if ((bitField & (1 << k)) == 0) {
					bitField |= 1 << k;
					chs[i] = (char) (k + '0');
					break;
				}
			}
		}

		return new String(chs);
	}
	/**
	 * Posts AppContext.debitCardNoField2 to the card-validation service on a worker thread and
	 * stores code, resultCode and msg from the JSON reply before posting. A code of 00 leads to
	 * CHECK_SUCCESS, which then branches on resultCode. Any other code, or any exception,
	 * including one from the request or from parsing, gives CHECK_FAILED.
	 */
	private void checkCreditCard(String cardNum) {
		if (!isSending) {
			isSending = true;
			new Thread() {

				@Override
				public void run() {
					Map<String, String> params = new HashMap<String, String>();
					params.put("cardNo",AppContext.debitCardNoField2);
					MeA.i("cardNo------------------->" +MeTools.hideCardNo(AppContext.debitCardNoField2));
					try {
						String doPost = Caller.doPost1(params, "", "Android",
								"https://api.payments.example/customerapp//validCreditAndBank");
						JSONObject jsonObject = new JSONObject(doPost);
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
}
