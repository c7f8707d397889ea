/*
 * Runs one card-reader step of a payment flow: it waits for a card, reads its data, takes a PIN,
 * then hands off to the activity for the chosen business type. The device calls run on background
 * threads and answer through listeners; the listeners post codes to the main-thread handler, which
 * drives the animations, dialogs and navigation. Results are passed forward through shared static
 * fields on AppContext (card type, PAN, track 2, field 55, PIN block, batch and trace numbers),
 * not through intents. The order is card wait, then PAN/track or EMV data, then the PIN dialog,
 * then PIN block, then reading and writing the device's batch/trace data, then the next screen.
 * The intent extra "flag" equal to "12345" cuts this short: only the card number is read and the
 * activity finishes.
 */
package com.lansavex.bramelin.mobile.ui.mf;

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
import com.mf.mpos.lefu.CardType;
import com.mf.mpos.lefu.CloseDeviceListener;
import com.mf.mpos.lefu.EMVProcessListener;
import com.mf.mpos.lefu.GetEncPinblockListener;
import com.mf.mpos.lefu.GetPANListener;
import com.mf.mpos.lefu.GetTrackDataCipherListener;
import com.mf.mpos.lefu.GetUserDataListener;
import com.mf.mpos.lefu.InputPinListener;
import com.mf.mpos.lefu.InputPinParameter;
import com.mf.mpos.lefu.MPosEMVProcessResult;
import com.mf.mpos.lefu.PBOCStartListener;
import com.mf.mpos.lefu.SetUserDataListener;
import com.mf.mpos.lefu.StartPBOCParam;
import com.mf.mpos.lefu.StartPBOCResult;
import com.mf.mpos.lefu.WaitCardType;
import com.mf.mpos.lefu.WaitingCardListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Registered as click listener only for the header back button; the dialog buttons use their own
 * anonymous listeners.
 */
public class MFSwipAndPIN extends Activity implements View.OnClickListener{

	private TextView pageTitle;
	private TextView cardNumber;
	private ImageView showImg;
	//银行卡图标
	private ImageView magneticCard;
	private ImageView icCard;
	private ImageView hand;
	
	/**
	 * Read from the "businessType" extra in setupView, with 21 when absent, and tested by nearly
	 * every later branch; onCreate checks it only after setupView has run, so that call must stay
	 * first.
	 */
	private int currentBusinessType ;//当前业务类型

	/**
	 * Message codes posted to handler; each value is distinct, including INPUT_PIN 156 below, so
	 * the switch never confuses two events.
	 */
	private final static int SWIP_SUCCESS = 100;
	private final static int SWIP_FAILED = -100;
	private final static int PIN_SUCCESS = 200;
	private final static int PIN_FAILED = -200;
	private final static int START_SWIP = 1234;
	private final static int START_INSERT = 4321;
	private final static int STOP_SWIP_INSERT_ANIM = 54;
	private final static int CREATE_PINBLOK = 234;
	private final static int DEV_INTERACT_ERR = 2312;
	private final static int DEV_INTERACT_CANCLE = 235;
	private final static int STOP_ALL_ANIM = 342;
	/**
	 * Length in milliseconds of one animation cycle; the START_SWIP/START_INSERT toggle in handler
	 * also waits 2000 ms, so each phase shows exactly one cycle.
	 */
	private final static int DURATION = 2000;
	private final static int CHECK_FAILED = 2;
	private final static int CHECK_SUCCESS = 3;

	// 密码对话框
	private Dialog pwdEnterDialog;

	protected static final int INPUT_PIN = 156;

	/**
	 * Filled only for business type 81 from the "bean" extra, and forwarded unchanged to
	 * UIPayerActivity when the PIN succeeds.
	 */
	private UIMoneyBean extra;
	private String money;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//屏幕常亮
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.me_ldswipcard_layout);
		//初始化View
		setupView();
		//开启检卡动画
		if (currentBusinessType == 61) {
			UIHelper.sendMsgToHandler(handler, START_SWIP);
		}else if("12345".equals(getIntent().getStringExtra("flag"))){//仅读取卡号
			UIHelper.sendMsgToHandler(handler, START_SWIP);
		}else {
			startSwip(-1);
		}
		
		// Cleared before the card read so an expiry from an earlier card is not reused; only the
		// IC EMV callback sets it again.
		AppContext.validity = null;
		//开始检卡
		startBusiness();
	}

	/**
	 *初始化View
	 */
	@SuppressLint("NewApi")
	private void setupView() {
		showImg = (ImageView) findViewById(R.id.pos_icon);
		showImg.setBackground(getResources().getDrawable(R.drawable.mf60_face));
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
		// The default 21 takes the same labels as 92 below and, in nextBusiness, leads to
		// MFTrading.
		currentBusinessType = getIntent().getIntExtra("businessType", 21);
		if (currentBusinessType == 31) {
			smallTitle.setText(getString(R.string.repeal_));
			amountTitle.setText(getString(R.string.repeal_amount));
			((TextView)findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
		}else if(currentBusinessType == 92 || currentBusinessType == 21){
			smallTitle.setText(getString(R.string.consume_));
			amountTitle.setText(getString(R.string.consume_amount));
			((TextView)findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
		}else if(currentBusinessType == 41){
			smallTitle.setText(getString(R.string.balance_));
			amountTitle.setVisibility(View.INVISIBLE);
			amountTitle.setVisibility(View.GONE);
			((TextView)findViewById(R.id.amount_value)).setVisibility(View.GONE);
		}else if(currentBusinessType == 51){//信用卡还款
			smallTitle.setText(getString(R.string.tool_function_sub_title1));
			((TextView) findViewById(R.id.tip)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.help_layout_11)).setVisibility(View.GONE);
			// With the read-card-number flag there is no amount to show, so the whole amount block
			// is hidden and a different title is used.
			if("12345".equals(getIntent().getStringExtra("flag"))){//仅读取卡号
				((RelativeLayout)findViewById(R.id.amount_layout)).setVisibility(View.GONE);
				pageTitle.setText(getString(R.string.tool_function_sub_title2));
			}else {
				pageTitle.setText(getString(R.string.tool_function_sub_title3));
				((TextView)findViewById(R.id.card_title1)).setText(R.string.content_sub_title1);
				cardNumber.setText(AppContext.creditCardNoForShow);
				((TextView)findViewById(R.id.amount_title)).setText(getString(R.string.ccpb_edit_text_tips_1));
				((TextView)findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
				findViewById(R.id.ccpb_amount_title).setVisibility(View.VISIBLE);
				TextView ccpbAmountValue = (TextView) findViewById(R.id.ccpb_amount_value);
				ccpbAmountValue.setVisibility(View.VISIBLE);
				ccpbAmountValue.setText(AppContext.ccpbAmountForShow);
			}
		}else if(currentBusinessType == 61){
			smallTitle.setText(getString(R.string.tool_cz_title));
			((TextView) findViewById(R.id.tip)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.help_layout_11)).setVisibility(View.GONE);
			amountTitle.setText(getString(R.string.phoneno_title));
			((TextView)findViewById(R.id.amount_value)).setText(AppContext.phonenumber);
			((TextView)findViewById(R.id.card_title1)).setText(R.string.cz_amount_title);
			((TextView)findViewById(R.id.card_number1)).setText(AppContext.rcgAmountForShow);
			TextView realAmountTitle = (TextView) findViewById(R.id.card_title);
			realAmountTitle.setVisibility(View.VISIBLE);
			realAmountTitle.setText(R.string.acturl_amount_title);
			TextView realAmount = (TextView) findViewById(R.id.card_number);
			realAmount.setVisibility(View.VISIBLE);
			realAmount.setText(AppContext.amountForShow);
		}else if(currentBusinessType == 71){
			smallTitle.setText(getString(R.string.kc_account));
			amountTitle.setText(getString(R.string.kc_kc_amount));
			((TextView)findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
		}else if (currentBusinessType == 81) {
			// Type 81 expects a serialized UIMoneyBean under "bean"; its amount and receiver card
			// fill the header, so the extra has to be present.
			extra = (UIMoneyBean)  this.getIntent().getSerializableExtra("bean");
			((TextView)findViewById(R.id.main_head_title)).setText("转账-请刷卡");
			amountTitle.setText("转账金额:");
			((TextView)findViewById(R.id.amount_value)).setText(extra.getAmount()+"元");
			TextView card_kk_num = (TextView)findViewById(R.id.card_kk_num);
			TextView card_kk_num1 = (TextView)findViewById(R.id.card_kk_num1);
			card_kk_num.setVisibility(View.VISIBLE);
			card_kk_num1.setVisibility(View.VISIBLE);
			card_kk_num1.setText(extra.getReceiverBankCard());
		}else if(currentBusinessType == 91){
			((TextView)findViewById(R.id.main_head_title)).setText("乐收银-请刷卡");
			amountTitle.setText("刷卡金额:");
			((TextView)findViewById(R.id.amount_value)).setText(AppContext.lsyAmountForShow+"元");
		}
	}
	
	/***
	 * 开启磁条刷卡动画
	 */
	private void startSwip(int reCount) {
		icCard.clearAnimation();
		icCard.setVisibility(View.INVISIBLE);

		magneticCard.setVisibility(View.VISIBLE);
		// Slides the magnetic card image horizontally from 0.9 of its own width to the left to one
		// full width to the right, with no vertical movement.
		TranslateAnimation translateAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, -0.9f, Animation.RELATIVE_TO_SELF, 1.0f,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		translateAnimation.setDuration(DURATION);
		translateAnimation.setRepeatCount(reCount);
		translateAnimation.setRepeatMode(Animation.RESTART);// 连续重复
		magneticCard.startAnimation(translateAnimation);
		hand.setVisibility(View.GONE);
	}

	/***
	 * 开启插卡动画
	 */
	private void startINPUT() {
		magneticCard.clearAnimation();
		magneticCard.setVisibility(View.INVISIBLE);

		icCard.setVisibility(View.VISIBLE);
		TranslateAnimation translateAnimation2 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE,
				-AppContext.getDisplayWidth() / 2,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		translateAnimation2.setDuration(DURATION);
		translateAnimation2.setRepeatCount(0);

		translateAnimation2.setRepeatMode(Animation.RESTART);
		icCard.startAnimation(translateAnimation2);

	}

	/***
	 * 开启输入密码动画
	 */
	private void changeToPWDAnim() {
		magneticCard.setVisibility(View.GONE);
		icCard.setVisibility(View.GONE);
		hand.setVisibility(View.VISIBLE);

		TranslateAnimation translateAnimation2 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.4f);
		translateAnimation2.setDuration(DURATION);
		translateAnimation2.setRepeatCount(-1);

		translateAnimation2.setRepeatMode(Animation.RESTART);
		hand.startAnimation(translateAnimation2);
	}

	/**
	 * 在后台线程中开始检卡
	 */
	private void startBusiness() {
		Thread ctlDevice = new Thread() {

			@Override
			public void run() {
				try {
					ldRequestCard();
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,
							getString(R.string.error_call_dev, ":E38"));
				}
			}
		};
		ctlDevice.start();
	}

	/**
	 * Name of the detected CardType enum; nextBusiness passes it as "ICFlag" for type 92.
	 */
	private String mCardType = "";

	/**
	 * Picks the prompt text for the reader by business type, then starts the wait for either a
	 * magnetic or an IC card, passing the amount, that text and the value 60. On success the card
	 * type is stored and getPanAndTrack2 continues the chain on the listener's thread.
	 */
	private void ldRequestCard() {
		WaitCardType wct = WaitCardType.MAGNETIC_IC_CARD;
		String showText = getString(R.string.consume);
		if ("12345".equals(getIntent().getStringExtra("flag"))) {
			// Twelve zeros stand in for the amount when no money moves, as here and for type 41
			// below; the same AppContext.amount later feeds the IC authorized amount.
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
		}else if (currentBusinessType == 91) {
			showText = getString(R.string.lsy_title);
		}
		AppContext.mfapi.MfwaitingCard(wct, AppContext.amount, showText, 60,
				new WaitingCardListener() {

					@Override
					public void onWaitingCardSucc(CardType cardType) {
						// A null card type or name is treated as a failed swipe with code E40, so
						// later steps never compare a null type.
						if (cardType != null && cardType.name() != null) {
							AppContext.cardType = cardType.name();
							mCardType = cardType.name();
							getPanAndTrack2();
						} else {
							UIHelper.sendMsgToHandler(
									handler,
									SWIP_FAILED,
									getString(R.string.error_call_dev,
											":E40"));
						}
					}

					@Override
					public void onError(int errorCode, String errorMsg) {
						commonErrorProcess(
								errorCode,
								getString(R.string.error_call_dev,
										":E39#") + errorCode);
					}

				});
	}

	/**
	 * 获取返回的Pan和Track2
	 */
	private void getPanAndTrack2() {
		if ("12345".equals(getIntent().getStringExtra("flag"))) {
			AppContext.mfapi.MfgetPANPlain(new GetPANListener() {
				
				@Override
				public void onError(int errorCode, String errMsg) {
					MeA.e("getPANPlain:"+errorCode+",errMsg:"+errMsg);
					commonErrorProcess(errorCode,getString(R.string.error_call_dev,":E421#")+errorCode);
				}
				
				@Override
				public void onGetPANSucc(String cardNo) {
					// The PAN is stored in the credit-card fields, not the debit ones, and the
					// masked copy is what setupView shows for type 51 on its next screen.
					AppContext.creditCardNoField48=cardNo;
					AppContext.creditCardNoForShow = MeTools.hideCardNo(AppContext.creditCardNoField48);
					MeA.i("卡号==========="+AppContext.creditCardNoForShow);
					UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);// 停止动画
					MFSwipAndPIN.this.finish();
				}
			});
		}else {
			// Magnetic cards read PAN and track data here; IC cards get track 2 and PAN later from
			// the EMV result inside registCallback.
			if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
				getTrackData();
			}
			registCallback();
		}
	}

	/**
	 * 注册下一次动作回调
	 */
	@SuppressLint("SimpleDateFormat")
	private void registCallback() {

		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
			if(currentBusinessType == 92){
				checkCreditCard(AppContext.debitCardNoField2);
			}else {
				UIHelper.sendMsgToHandler(handler, INPUT_PIN);
			}
		} else if ("IC_CARD".equals(AppContext.cardType)) {// IC卡
			StartPBOCParam startPBOCParam = new StartPBOCParam();
			startPBOCParam.setAuthorizedAmount(AppContext.amount);// 授权金额
			startPBOCParam.setForbidContactCard(false);// false为不禁止
			startPBOCParam.setForbidContactlessCard(false);//false不禁止
			startPBOCParam.setForbidMagicCard(false);
			// Forcing online means the result is meant for a host request; the other amount is
			// twelve zeros because only the main amount is used.
			startPBOCParam.setForceOnline(true);
			startPBOCParam.setOtherAmount("000000000000");

			// Example: a time formatted as "250314093015" gives date "250314" from characters 0–5
			// and time "093015" from characters 6–11.
			SimpleDateFormat df = new SimpleDateFormat("yyMMddHHmmss");// 设置日期格式
			String tradeTime = df.format(new Date());
			startPBOCParam.setDate(tradeTime.substring(0, 6));// 交易年月日
			startPBOCParam.setTime(tradeTime.substring(6, 12));// 交易时分秒
			
			if (currentBusinessType == 31) {//IC卡撤销
				startPBOCParam.setTransactionType((byte) 0x20);
			}else if (currentBusinessType == 41) {//IC卡余额查询
				startPBOCParam.setTransactionType((byte) 0x30);
			}else {
				startPBOCParam.setTransactionType((byte) 0x00);// 0x00为消费
			}
			

			// Two listeners are registered: the PBOC start listener and the EMV process listener
			// each continue the flow on their own, so both may post messages for the same card.
			AppContext.mfapi.MfstartPBOC(startPBOCParam,
					new EMVProcessListener() {
						@Override
						public void onError(int errorCode, String errorMsg) {
							commonErrorProcess(errorCode,getString(R.string.error_call_dev,":E42#")+errorCode);
						}

						@Override
						public void onEMVProcessSucc(
								MPosEMVProcessResult processResult) {
							// Example: "123456d2512F" becomes "123456=2512F", then the last
							// character is dropped to give "123456=2512". The separator is at
							// index 6, so the PAN is "123456" and the expiry is "2512", the four
							// characters after it.
							String track2Data = processResult.getTrack2()
									.replace("d", "=");
							track2Data = track2Data.substring(0, track2Data
									.length() - 1);// 去掉末尾一位

							AppContext.track2Data = track2Data;

							int indexOf = track2Data.indexOf("=");
							AppContext.validity = track2Data.substring(
									indexOf + 1, indexOf + 5);

							AppContext.panSerial = processResult.getPanSerial();
							AppContext.debitCardNoField2 = track2Data
									.substring(0, indexOf);
							boolean isFalg = true;
							// For type 31 the last four digits of the card just read must match
							// the last four of AppContext.debitCardNoForShow, set before this
							// screen. For example, read PAN ending "4821" and shown number ending
							// "4821" pass; any other ending cancels the operation and suppresses
							// SWIP_SUCCESS.
							if (currentBusinessType == 31) {
								int length = AppContext.debitCardNoField2.length();
								String sub1 = AppContext.debitCardNoField2.substring(length -4, length);
								int length1 = AppContext.debitCardNoForShow.length();
								String sub2 = AppContext.debitCardNoForShow.substring(length1 -4,length1);
								if(!sub1.equals(sub2)){
									isFalg = false;
									MeTools.showToast(MFSwipAndPIN.this, getString(R.string.plz_swipe_err));
									MeTools.closeDialog();
									cancelOperate();
								}else{
									AppContext.debitCardNoForShow = MeTools
											.hideCardNo(AppContext.debitCardNoField2);
								}
							}else{
								AppContext.debitCardNoForShow = MeTools
										.hideCardNo(AppContext.debitCardNoField2);
							}
							
							// SWIP_SUCCESS is posted only from here, so the card number view
							// update in chgeEnterPIN happens only for IC cards.
							if (isFalg) {
								UIHelper.sendMsgToHandler(handler, SWIP_SUCCESS);
							}
						}
					}, new PBOCStartListener() {
						@Override
						public void onError(int errorCode, String errorMsg) {
							commonErrorProcess(errorCode,getString(R.string.error_call_dev,":E43#")+errorCode);
						}

						@Override
						public void onPBOCStartSuccess(
								StartPBOCResult processResult) {

							// The ICC data bytes from the start result are kept as a hex string
							// for field 55 of the outgoing message.
							AppContext.field55 = ISO8583Utile
									.bytesToHexString(processResult
											.getICCardData());// 55域
							if (currentBusinessType == 92) {
								checkCreditCard(AppContext.debitCardNoField2);
							}else {
								UIHelper.sendMsgToHandler(handler, INPUT_PIN);
							}
						}
					});

		}
	}

	@SuppressLint("HandlerLeak")
	private Handler  handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// START_SWIP and START_INSERT each play their animation once, cancel any pending copy
			// of the other message and schedule it 2000 ms later, so the two alternate until
			// STOP_SWIP_INSERT_ANIM or STOP_ALL_ANIM removes both.
			case START_SWIP:
				startSwip(0);
				handler.removeMessages(START_INSERT);//刷卡动画2秒后切换插卡动画
				handler.sendEmptyMessageDelayed(START_INSERT, 2000);
				break;
			case START_INSERT:
				startINPUT();
				handler.removeMessages(START_SWIP);
				handler.sendEmptyMessageDelayed(START_SWIP, 2000);
				break;
			case SWIP_SUCCESS:

				chgeEnterPIN();
				break;
			case SWIP_FAILED:
				// obj may be missing, so an empty string is shown instead of a null text.
				String errMsg = msg.obj == null ? "" : (String) msg.obj;
				
				// These four arg1 codes end the operation through cancelOperate; any other failure
				// code only shows a toast and leaves the screen open.
				if (msg.arg1 == 36369 || msg.arg1 == 36370 || msg.arg1 == 21 || msg.arg1 == 36352) {// 用户取消检卡
					cancelOperate();
				} else {
					MeTools.showToast(MFSwipAndPIN.this, errMsg);
				}
				break;
			case STOP_SWIP_INSERT_ANIM:
				handler.removeMessages(START_SWIP);
				handler.removeMessages(START_INSERT);
				icCard.clearAnimation();
				magneticCard.clearAnimation();
				changeToPWDAnim();
				
				break;
			case STOP_ALL_ANIM:// 结束动画
				handler.removeMessages(START_SWIP);
				handler.removeMessages(START_INSERT);
				icCard.clearAnimation();
				magneticCard.clearAnimation();
				hand.clearAnimation();

				break;
			// Type 81 leaves here for UIPayerActivity with the bean, resets the device and skips
			// the batch/trace update; every other type continues to readBatchNoSysNo.
			case PIN_SUCCESS:// 输密码成功

				if (currentBusinessType == 81) {
					AppContext.kkpinbloctype = "1";//设置密码类型
					Intent intent = new Intent(MFSwipAndPIN.this, UIPayerActivity.class);
					intent.putExtra("bean", extra);
					startActivity(intent);
					MeTools.resetDevice(MeDevizeType.MF);
					finish();
					return;
				}
				
				MeA.i("AppContext.pinBlock 2=======================");

				readBatchNoSysNo();//读取批次流水号

				break;
			case PIN_FAILED:
				String errMsg1 = msg.obj == null ? "" : (String) msg.obj;
				if (msg.arg1 == 36369) {// 用户取消输密码
					cancelOperate();
				} else {
					MeTools.showToast(MFSwipAndPIN.this, "input pin error:"
							+ msg.arg1 + errMsg1);
				}
				break;
			case DEV_INTERACT_ERR:

				// arg1 555 is the marker commonErrorProcess sends for codes 3 and 36368: the
				// operation is cancelled and a timeout message shown. Any other error shows obj as
				// text.
				if (msg.arg1 == 555) {
					cancelOperate();
					MeTools.showToast(
							MFSwipAndPIN.this,
							getString(R.string.error_operator_timeout,
									getString(R.string.error_cancel_trade_tips)));
				} else {
					String errInfo = msg.obj == null ? "" : (String) msg.obj;
					MeTools.showToast(MFSwipAndPIN.this, errInfo);
				}

				break;
			case CHECK_FAILED:
				MeTools.showToast(MFSwipAndPIN.this, "校验信用卡失败");
				finish();
				break;

			case CHECK_SUCCESS:
				// resultCode comes from the credit check response; "00" opens the PIN dialog, "01"
				// and "02" show their own message and close, and any other value leaves the screen
				// as it is.
				if ("00".equals(resultCode)) {
					enterPIN();
				} else if ("01".equals(resultCode)) {
					MeTools.showToast(MFSwipAndPIN.this,
							getString(R.string.t0_credit_not_support));
					finish();
				} else if ("02".equals(resultCode)) {
					MeTools.showToast(MFSwipAndPIN.this,
							getString(R.string.t0_credit_not_credit));
					finish();
				}
				break;

			// obj carries the text typed in the PIN dialog. A non-empty value is turned into a PIN
			// block by the device; an empty one skips the device and goes straight to PIN_SUCCESS
			// with the fixed block.
			case CREATE_PINBLOK:
				String truePwd = (String) msg.obj;
				if (!TextUtils.isEmpty(truePwd)) {
					getPinblock(truePwd);
				} else {
					AppContext.pinBlock = "FFFFFFFFFFFFFFFF";// 未输入密码
					UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
				}
				break;
			// Type 91 also closes the device before the activity finishes.
			case DEV_INTERACT_CANCLE:
				if (currentBusinessType == 91) {
					closeDevice();
				}
				finish();
				break;
			case INPUT_PIN:
				enterPIN();
				break;
			default:
				break;
			}
		}

	};
	private boolean isSending = false;
	private String msg;
	private String code;
	private String resultCode;

	/**
	 * 读取系统流水号
	 */
	private void readBatchNoSysNo() {
		Thread readSysThread = new Thread() {

			@Override
			public void run() {
				try {
					AppContext.mfapi.MfgetUserData(0, new GetUserDataListener() {
						
						@Override
						public void onGetUserDataSucc(String batchNoSystemNo) {
							// The returned string must hold at least twelve characters: for
							// example "000001000041" gives batch "000001" and trace "000041".
							AppContext.batchNo = batchNoSystemNo.substring(0, 6);
							AppContext.systemTrackingNumber = batchNoSystemNo.substring(6, 12);
							updateSysNoToPOS();
						}
						
						@Override
						public void onError(int errorCode, String errorMsg) {
							UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev,":E46#")+errorCode);
						}
					}, 6000);
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev,":E64"));
				}
			}
		};
		readSysThread.start();
	}
	
	/**
	 * 更新流水号到POS机
	 */
	private void updateSysNoToPOS(){
		Thread updateTracNo = new Thread(){
			public void run() {
				try {
					// Example: trace "000041" parses to 41, becomes 42, and is then passed through
					// MeTools.formatSystemTrackingNo. A non-numeric trace throws here and is
					// reported as E65.
					AppContext.systemTrackingNumber = MeTools.formatSystemTrackingNo(Integer.parseInt(AppContext.systemTrackingNumber) + 1);
					AppContext.mfapi.MfsetUserData(1, AppContext.systemTrackingNumber, new SetUserDataListener() {
						
						@Override
						public void onError(int errCode, String errDesc) {
							UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev,":E49#")+errCode);

						}
						
						@Override
						public void onSetUserDataSucc() {
							nextBusiness();//更新成功调用下次业务
						}
					}, 6000);
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev,":E65"));
				}
			};
		};
		updateTracNo.start();
	}
	
	/**
	 *下次业务
	 */
	private void nextBusiness(){
		if(currentBusinessType == 21) {
			startActivity(new Intent(MFSwipAndPIN.this,MFTrading.class));
		}else if(currentBusinessType == 92) {
			Intent intent = new Intent(MFSwipAndPIN.this,MFTrading.class);
			intent.putExtra("ICFlag", mCardType);
			intent.putExtra("currentBusinessType", 92);
			startActivity(intent);
		}else if (currentBusinessType == 31) {
			startActivity(new Intent(MFSwipAndPIN.this,MFUndoTrading.class));
		}else if (currentBusinessType == 41) {
			startActivity(new Intent(MFSwipAndPIN.this,MFBalanceQuery.class));
		}else if (currentBusinessType == 51) {
			startActivity(new Intent(MFSwipAndPIN.this,MFCCPBTrading.class));
		} else if (currentBusinessType == 61) {
			startActivity(new Intent(MFSwipAndPIN.this,MFMRTrading.class));
		}else if(currentBusinessType == 71){
			startActivity(new Intent(MFSwipAndPIN.this,MFKcTrading.class));
		}else if (currentBusinessType == 91){
			Intent intent = new Intent(MFSwipAndPIN.this,LsyMFTrading.class);
			startActivity(intent);
		}
		// Animations are stopped and this screen closed for every type, including those with no
		// matching branch.
		UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);// 停止动画
		MFSwipAndPIN.this.finish();
	}
	
	/**
	 * 获取PIN-BLOCK
	 * 
	 * @param truePwd
	 */
	private void getPinblock(String truePwd) {
		AppContext.mfapi.MfgetEncPinblock(truePwd, new GetEncPinblockListener() {
			
			@Override
			public void onError(int errorCode, String errorMsg) {

				MeA.i("arg0 --> "+errorCode+"  arg1 ---> "+errorMsg);
				UIHelper.sendMsgToHandler(handler, PIN_FAILED, errorCode, errorMsg);
			}

			@Override
			public void GetEncPinblockSucc(byte[] pinblock) {
				AppContext.pinBlock = ISO8583Utile.bytesToHexString(pinblock);
				// Track data is read again after the PIN block arrives. PIN_SUCCESS is sent only
				// when the device returns a block; errors go to PIN_FAILED.
				MFSwipAndPIN.this.getTrackData();
				UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
			}
		});
	}

	/**
	 * Refreshes the plain PAN and, for magnetic cards only, the track data; both answers arrive
	 * through listeners, so the fields they set may fill in after this method returns.
	 */
	private void getTrackData() {
		getPan();
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
			//获取2_3磁道
			AppContext.mfapi.MfgetTrackDataCipher(new GetTrackDataCipherListener() {

				@Override
				public void onError(int errorCode, String errorMsg) {
					// A failed track read clears track2Data so no track from an earlier card is
					// sent, then the code is routed through commonErrorProcess.
					Log.i(errorCode+" --> "+errorMsg);
					AppContext.track2Data = null;
					commonErrorProcess(errorCode, errorCode + " --> " + errorMsg);
				}
				
				@Override
				public void onGetTrackDataCipherSucc(String cardNoCipher, String track2,
						String track3) {// cardNoCipher卡号密文 track2 磁道2 track3 三磁道

					// Only the separator is replaced; unlike the IC path, no trailing character is
					// removed from this track 2.
					String track2Data = track2
							.replace("d", "=");
					AppContext.track2Data = track2Data;
				}
			});
		}		
	}

	/**
	 * 获取主账号（明文）
	 */
	private void getPan() {
		//主账号（debitCardNoField2）
		AppContext.mfapi.MfgetPANPlain(new GetPANListener() {
			
			// Overwrites the debit PAN field used by the PIN dialog, the credit check and later
			// screens; an error is only logged and leaves the previous value in place.
			@Override
			public void onGetPANSucc(String pan) {
				AppContext.debitCardNoField2=pan;
				MeA.i("onGetPANSucc");
			}
			
			@Override
			public void onError(int errCode, String errDesc) {
				MeA.i("errCode --> "+errCode +"  errDesc --> "+errDesc);
			}
		});
	}

	/**
	 * 检卡后更换View显示
	 */
	private void chgeEnterPIN() {
		// Posted, not called, so the swipe/insert toggle is cancelled and the hand animation
		// started on the next handler pass.
		UIHelper.sendMsgToHandler(handler, STOP_SWIP_INSERT_ANIM);
		pageTitle.setText(getString(R.string.plz_enter_pin));
		if(currentBusinessType == 51){//信用卡还款
			TextView creditCardTitle = (TextView) findViewById(R.id.card_title);
			creditCardTitle.setVisibility(View.VISIBLE);
			creditCardTitle.setText(R.string.content_sub_title2);
			TextView creditNumber = (TextView) findViewById(R.id.card_number);
			creditNumber.setVisibility(View.VISIBLE);
			creditNumber.setText(AppContext.debitCardNoForShow);
		}else if(currentBusinessType == 61){//手机充值
			TextView creditCardTitle = (TextView) findViewById(R.id.ext_data_title);
			creditCardTitle.setVisibility(View.VISIBLE);
			creditCardTitle.setText(R.string.sjcz_bankcardno_title);
			TextView creditNumber = (TextView) findViewById(R.id.ext_data);
			creditNumber.setVisibility(View.VISIBLE);
			creditNumber.setText(AppContext.debitCardNoForShow);
		}else {
			cardNumber.setText(AppContext.debitCardNoForShow);
		}
	}

	// ======密码面板start
	private void enterPINforMagneticCard() {
		InputPinParameter inputPinParameter = new InputPinParameter();
		inputPinParameter.setCardNO(AppContext.debitCardNoField2);
		inputPinParameter.setTimeout(96L);
		inputPinParameter.setAmount(AppContext.amount);
		AppContext.mfapi.MfinputPin(inputPinParameter,
				new InputPinListener() {
					@Override
					public void onError(int errorCode, String errorMsg) {
						commonErrorProcess(errorCode,getString(R.string.error_call_dev,":E44#")+errorCode);
					}

					@Override
					public void onInputPinSucc(byte[] pinBlock) {
						AppContext.pinBlock = ISO8583Utile
								.bytesToHexString(pinBlock);
						UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
					}
				});

	}

	// ======密码面版end

	// ======通用方法
	private void cancelOperate() {
		MeTools.showToast(MFSwipAndPIN.this, getString(R.string.user_cancle));
		MeTools.resetDevice(MeDevizeType.MF);
		if(12345 != this.getIntent().getFlags()){
			if(currentBusinessType == 31){
				startActivity(new Intent(MFSwipAndPIN.this,MeOrderScreen.class));
			}else if (currentBusinessType == 21) {
				// For type 21 the VIP flag "S" or "Y" selects the VIP consume screen, which
				// receives the VIP content; any other flag value, null included, leads to the
				// plain one.
				if(TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())){
					Intent intent = new Intent(MFSwipAndPIN.this,ConsumeScreenVip.class);
					intent.putExtra("content", AppContext.getVipContent());
					startActivity(intent);
				}else{
					startActivity(new Intent(MFSwipAndPIN.this,ConsumeScreen.class));
				}
			}else if (currentBusinessType == 92) {
				startActivity(new Intent(MFSwipAndPIN.this,UIRzSwipCardOne.class));
			}else if(currentBusinessType == 41){
				AppContext.mEWhichPage = MeNaviPage.TOOL;//保存当前的页面
				startActivity(new Intent(this,MeUINavi.class));
			} else if (currentBusinessType == 91){
				closeDevice();
			}
		}
		UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);// 停止动画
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

	/**
	 * Volume keys are consumed with no action and the back key cancels the whole operation; other
	 * keys keep their default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retValue = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			break;
		case KeyEvent.KEYCODE_BACK:
			cancelOperate();
			break;
		default:
			retValue = super.onKeyDown(keyCode, event);
			break;
		}
		return retValue;
	}

	@Override
	protected void onDestroy() {
		// Clearing the field drops the reference to the handler; later posts from device threads
		// receive null in its place.
		handler = null;
		if (pwdEnterDialog != null && pwdEnterDialog.isShowing()) {
			pwdEnterDialog.dismiss();
		}
		pwdEnterDialog = null;
		super.onDestroy();
	}

	/**
	 * 通用异常处理
	 * 
	 * @param errorCode
	 * @param errorMsg
	 */
	private void commonErrorProcess(int errorCode, String errorMsg) {
		if (errorCode == 12 || errorCode == 18) {
			// 读取IC卡失败/刷卡失败时不做处理
		} else if (errorCode == 3 || errorCode == 36368) {// 操作超时
			UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, 555);
		} else {
			UIHelper.sendMsgToHandler(handler, SWIP_FAILED, errorCode, errorMsg);
		}
	}
	
	/**
	 * Closes the device on its own thread; both outcomes are only logged, so callers finish
	 * without waiting for it.
	 */
	private void closeDevice() {
		new Thread(new Runnable() {
			public void run() {
				 AppContext.mfapi.MfcloseDevice(new CloseDeviceListener() {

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
	
	/**
	 * 弹出密码输入框
	 */
	private void enterPIN() {
		UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);// 停止动画
		LayoutInflater inflate = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialog = inflate.inflate(R.layout.me_input_pwd_layout, null);
		TextView amountTitle = (TextView) dialog.findViewById(R.id.amount_title32);
		TextView amountView = (TextView) dialog.findViewById(R.id.amount_value32);
		amountView.setText(AppContext.amountForShow);
		TextView cardView = (TextView) dialog.findViewById(R.id.card_number132);
		TextView cardTitleView = (TextView) dialog.findViewById(R.id.card_title132);
		// The masked debit PAN is the default; type 51 below replaces it with the credit card and
		// adds the debit card as a second row.
		cardView.setText(MeTools.hideCardNo(AppContext.debitCardNoField2));
		final EditText pwd = (EditText) dialog.findViewById(R.id.input_pwd_32);
		if (currentBusinessType == 51) {
			cardTitleView.setText(R.string.ccpb_card_title);
			cardView.setText(AppContext.creditCardNoForShow);
			TextView creditCardTitle = (TextView) dialog.findViewById(R.id.card_title32);
			creditCardTitle.setVisibility(View.VISIBLE);
			creditCardTitle.setText(R.string.card_no_title);
			TextView creditNumber = (TextView) dialog.findViewById(R.id.card_number32);
			creditNumber.setVisibility(View.VISIBLE);
			creditNumber.setText(AppContext.debitCardNoForShow);
			// For magnetic cards the second row is masked again from the raw PAN, because
			// debitCardNoForShow is set only on the IC path.
			if("MAGNETIC_CARD".equals(AppContext.cardType)){
				creditNumber.setText(MeTools.hideCardNo(AppContext.debitCardNoField2));
			}
		}else if (currentBusinessType == 61) {
			
			TextView creditCardTitle = (TextView) dialog.findViewById(R.id.ext_data_title32);
			creditCardTitle.setVisibility(View.GONE);
			creditCardTitle.setText(R.string.sjcz_bankcardno_title);
			TextView creditNumber = (TextView) dialog.findViewById(R.id.ext_data32);
			creditNumber.setVisibility(View.GONE);
			creditNumber.setText(AppContext.debitCardNoForShow);
		}
		String showText = getString(R.string.consume);
		if (currentBusinessType == 41) {
			// Type 41 has no amount, so the shared shown amount is reset to "0.00" and the amount
			// row is hidden.
			AppContext.amountForShow = "0.00";
			amountView.setVisibility(View.GONE);//隐藏
			amountTitle.setVisibility(View.GONE);//隐藏
			showText = getString(R.string.yecx_title);
		}else if(currentBusinessType == 31){
			showText = getString(R.string.repeal_check);
		}else if(currentBusinessType == 51){
			showText = getString(R.string.tool_xykhk_title);
		}else if(currentBusinessType == 61){
			showText = getString(R.string.tool_sjcz_title);
		}else if(currentBusinessType == 91){
			showText = getString(R.string.tool_lsy_title);
			amountView.setText(AppContext.lsyAmountForShow);
		}
		TextView alertTitle = (TextView) dialog.findViewById(R.id.main_head_title);
		alertTitle.setText(showText);
		ImageView icon = (ImageView) dialog.findViewById(R.id.main_head_back);
		icon.setVisibility(View.VISIBLE);
		icon.setImageResource(R.drawable.app_icon_small);
		
		TextView cancelTrade = (TextView) dialog.findViewById(R.id.main_head_right_text);
		cancelTrade.setVisibility(View.VISIBLE);
		cancelTrade.setText(getString(R.string.btn_cancel));
		cancelTrade.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Posted before dismiss; the handler then closes the device for type 91 and
				// finishes the activity.
				UIHelper.sendMsgToHandler(handler, DEV_INTERACT_CANCLE, 555);
				pwdEnterDialog.dismiss();
			}
		});
		Button pwdEnsure = (Button)dialog.findViewById(R.id.pwd_ok_btn_14);
		pwdEnsure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    // The PIN text is read when OK is pressed and passed as obj; an empty field still
			    // posts, which leads to the fixed unentered-PIN block.
			    UIHelper.sendMsgToHandler(handler, CREATE_PINBLOK, pwd.getText().toString());
				if (pwdEnterDialog.isShowing()) {
					pwdEnterDialog.dismiss();
				}
			}
		});
		
		pwdEnterDialog = new Dialog(this, R.style.MyDialogs);
		pwdEnterDialog.setContentView(dialog);
		// The dialog cannot be closed by back or an outside touch, so it ends only through its two
		// buttons or onDestroy.
		pwdEnterDialog.setCancelable(false);
		pwdEnterDialog.setCanceledOnTouchOutside(false);
		pwdEnterDialog.show();
	}

	/***
	 * 信用卡校验
	 */
	private void checkCreditCard(final String cardNum) {
		// isSending is set on the first call and stays set, so only one check request starts per
		// activity instance.
		if (!isSending) {
			isSending = true;
			new Thread() {
				@Override
				public void run() {
					Map<String, String> params = new HashMap<String, String>();
					params.put("cardNo", AppContext.debitCardNoField2);
					MeA.i("cardNo------------------->");
					try {
						String json = Caller.doPost1(params, "", "Android",
								"https://api.payment.example/customerapp//validCreditAndBank");
						JSONObject jsonObj = new JSONObject(json);
						// optString returns an empty string for missing keys, so a response
						// without "code" counts as a failed check rather than throwing.
						code = jsonObj.optString("code");
						resultCode = jsonObj.optString("resultCode");
						msg = jsonObj.optString("msg");
						if ("00".equals(code)) {
							// 校验信用卡成功
							UIHelper.sendMsgToHandler(handler, CHECK_SUCCESS);
						} else {
							// 校验信用卡失败
							UIHelper.sendMsgToHandler(handler, CHECK_FAILED);
						}
					} catch (Exception e) {
						// 校验信用卡失败
						UIHelper.sendMsgToHandler(handler, CHECK_FAILED, e);
					}

				}
			}.start();
		}
	}
}
