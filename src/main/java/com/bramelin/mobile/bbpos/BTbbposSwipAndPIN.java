/*
 * Drives one card read on a Bluetooth card reader through AppContext.bTbbposCaller, takes the
 * cardholder's PIN in a dialog, turns it into an encrypted PIN block and hands off to a next
 * screen chosen by businessType. Worker threads talk to the reader and to a card-check web
 * service, and they report back only by posting codes to handler, which runs each UI step on the
 * main thread. A magnetic swipe stores track 2, the random number and the PAN straight from the
 * check-card data. A chip card goes through StartEMV, the TLV parse and getCardNum before reaching
 * the same PIN step. Results reach later screens through AppContext statics and intent extras, so
 * the order read card, then PIN, then nextBusiness must hold for the PIN block and card fields to
 * be filled.
 */
package com.bramelin.mobile.bbpos;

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
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bbpos.wisepad.WisePadController.CheckCardResult;
import com.bbpos.wisepad.WisePadController.PinEntrySource;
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
import com.bramelin.mobile.utils.Tlv;
import com.bramelin.mobile.utils.TlvUtils;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.bramelin.mobile.utils.vo.NaviPage;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class BTbbposSwipAndPIN extends Activity implements OnClickListener{
	private TextView pageTitle, cardNumber;
	private ImageView showImg , magneticCard ,icCard;
	/**
	 * Message codes for handler.what; only their distinctness matters, except SWIP_FAILED, whose
	 * value is also compared with arg1 inside the SWIP_FAILED case.
	 */
	private final static int RE_SWIP = 0X81;
	private final static int START_INSERT = 0X10E1;
	private final static int START_SWIP = 0X4D2;
	private final static int SWIP_SUCCESS = 0X64;
	private final static int SWIP_FAILED = -0X64;
	private final static int CHECK_FAILED = 0X02;
	private final static int CHECK_SUCCESS = 0X03;
	private final static int CREATE_PINBLOK = 0XEA;
	private final static int STOP_ALL_ANIM = 0X156;
	private final static int DEV_INTERACT_ERR = 0X908;
	private final static int POS_ERR = 0X909;
	private final static int TRANS_FAIL = 0X90A;
	private final static int GET_CARDNUM_SUCCESS = 0X90B;
	private final static int GET_CARDNUM_FAIL = 0X90C;
	private final static int READ_MIC_SUCC = 0X157C;
	private static final int GET_TLV_SUCCESS = 0X1583;
	private static final int GET_TLV_FAIL = 0X1584;
	/**
	 * Set to "Y" once a chip card is detected and "N" for a magnetic swipe, and empty before any
	 * read; nextBusiness passes it on as the ICFlag extra.
	 */
	private String cardType = "";
	/**
	 * Read from the businessType extra in setupView with 21 as the default; most branches in this
	 * class switch on it.
	 */
	private int currentBusinessType;
	/**
	 * Delay in ms between the swipe and insert animation steps; it matches the 2000 ms animations,
	 * so each step ends before the next one starts.
	 */
	private final static int DURATION = 2000;
	/**
	 * Built fresh on each enterPIN call; each of its two buttons dismisses it after posting its
	 * message.
	 */
	private Dialog pwdEnterDialog ;
	/**
	 * Filled from the card-check response on the worker thread in checkCreditCard and read by the
	 * CHECK_SUCCESS case on the main thread; of the three, only resultCode drives a branch.
	 */
	private String code,msg;
	private String resultCode;

	/**
	 * Guards checkCreditCard against sending twice; nothing in this class sets it back to false,
	 * so one request is sent per activity instance.
	 */
	private boolean isSending = false;

	/**
	 * EMV data from the batch-data callback; it is also copied to AppContext.field55 and forwarded
	 * as an extra by nextBusiness.
	 */
	private String field55ForSign;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display on while the user swipes or inserts a card and types the PIN.
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.ldswipcard_layout);
		// setupView must run before the branch below because it is the step that reads
		// currentBusinessType from the intent.
		setupView();
		// The uid built here is part of the key string encryptionPinblok uses, so it must exist
		// before any PIN is entered.
		createUUID();
		// Type 61, or intent flags equal to 12345, start the alternating swipe/insert loop driven
		// by START_SWIP and START_INSERT; otherwise only the swipe animation runs, with repeat
		// count -1, which Animation treats as infinite.
		if(currentBusinessType == 61){
			UIHelper.sendMsgToHandler(handler, START_SWIP);
		}else if(12345 == getIntent().getFlags()){
			UIHelper.sendMsgToHandler(handler,START_SWIP );
		}else{
			startSwip(-1);
		}

		// Card detection starts at once on a worker thread, in parallel with the animation.
		startBusiness();
		// Expiry is cleared so that, for this read, only the chip path in CalculationTlvGetCardNO
		// can set it; a swipe leaves it null.
		AppContext.validity = null ;
	}

	@SuppressLint("NewApi")
	private void setupView() {
		showImg = (ImageView) findViewById(R.id.pos_icon);
		showImg.setBackground(getResources().getDrawable(R.drawable.dev_m188));
		magneticCard = (ImageView)findViewById(R.id.magnetic_card_img);
		magneticCard.setImageResource(R.drawable.ic_card_front);
		icCard = (ImageView) findViewById(R.id.ic_card_img);
		pageTitle = (TextView) findViewById(R.id.main_head_title);
		pageTitle.setText(getString(R.string.plz_swipe));
		TextView smallTitle = (TextView) findViewById(R.id.small_label);
		smallTitle.setVisibility(View.VISIBLE);
		TextView amountTitle = (TextView) findViewById(R.id.amount_title);
		cardNumber = (TextView)findViewById(R.id.card_number1);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		// The default of 21 applies when the extra is missing, which selects the 21/92 layout
		// below.
		currentBusinessType = getIntent().getIntExtra("businessType",21);
		if(currentBusinessType == 31){
			smallTitle.setText(getString(R.string.repeal_));
			amountTitle.setText(getString(R.string.repeal_amount));
			((TextView)findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
		} else if(currentBusinessType == 21 || currentBusinessType == 92){
			smallTitle.setText(getString(R.string.consume_));
			amountTitle.setText(getString(R.string.consume_amount));
			((TextView)findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
		}  else if(currentBusinessType == 41){
			smallTitle.setText(getString(R.string.balance_));
			amountTitle.setVisibility(View.INVISIBLE);
			amountTitle.setVisibility(View.GONE);
			findViewById(R.id.amount_value).setVisibility(View.GONE);
		} else if(currentBusinessType == 51){
			smallTitle.setText(getString(R.string.tool_function_sub_title1));
			findViewById(R.id.tip).setVisibility(View.GONE);
			findViewById(R.id.help_layout_11).setVisibility(View.GONE);
			// With flags equal to 12345 the amount block is hidden; otherwise the card number and
			// both amounts from AppContext are shown.
			if(12345 == getIntent().getFlags()){
				findViewById(R.id.amount_layout).setVisibility(View.GONE);
				pageTitle.setText(getString(R.string.tool_function_sub_title2));
			}else{
				pageTitle.setText(getString(R.string.tool_function_sub_title3));
				((TextView)findViewById(R.id.card_title1)).setText(R.string.content_sub_title1);
				cardNumber.setText(AppContext.creditCardNoForShow);

				((TextView)findViewById(R.id.amount_title)).setText(getString(R.string.ccpb_edit_text_tips_1));
				((TextView)findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
				findViewById(R.id.ccpb_amount_title).setVisibility(View.VISIBLE);
				TextView ccpbAmountValue = ((TextView)findViewById(R.id.ccpb_amount_value));
				ccpbAmountValue.setVisibility(View.VISIBLE);
				ccpbAmountValue.setText(AppContext.ccpbAmountForShow);
			}
		}else if(currentBusinessType == 61){
			smallTitle.setText(getString(R.string.tool_cz_title));
			findViewById(R.id.tip).setVisibility(View.GONE);
			findViewById(R.id.help_layout_11).setVisibility(View.GONE);
			amountTitle.setText(getString(R.string.phoneno_title));
			((TextView)findViewById(R.id.amount_value)).setText(AppContext.phonenumber);
			((TextView)findViewById(R.id.card_title1)).setText(R.string.cz_amount_title);
			((TextView)findViewById(R.id.card_number1)).setText(AppContext.rcgAmountForShow);

			TextView realAmountTitle = (TextView)findViewById(R.id.card_title);
			realAmountTitle.setVisibility(View.VISIBLE);
			realAmountTitle.setText(R.string.acturl_amount_title);
			TextView realAmount = (TextView)findViewById(R.id.card_number);
			realAmount.setVisibility(View.VISIBLE);
			realAmount.setText(AppContext.amountForShow);
		}else if(currentBusinessType == 81){//转账
			// The bean is required for type 81: its amount and receiver card are shown here, and
			// it is forwarded to UIPayerActivity once the PIN is entered.
			extra = (UIMoneyBean) getIntent().getSerializableExtra("bean");
			((TextView)findViewById(R.id.main_head_title)).setText("转账-请刷卡");
			amountTitle.setText("转账金额:");
			((TextView)findViewById(R.id.amount_value)).setText(extra.getAmount()+"元");
			TextView card_kk_num = (TextView)findViewById(R.id.card_kk_num);
			TextView card_kk_num1 = (TextView)findViewById(R.id.card_kk_num1);
			card_kk_num.setVisibility(View.VISIBLE);
			card_kk_num1.setVisibility(View.VISIBLE);
			card_kk_num1.setText(extra.getReceiverBankCard());
			AppContext.KKOpenCode = AppContext.debitCardNoForShow;
			AppContext.KKOpenCode = AppContext.creditCardNoForShow;
		}else if(currentBusinessType == 91){
			((TextView)findViewById(R.id.main_head_title)).setText("乐收银-请刷卡");
			amountTitle.setText("刷卡金额:");
			((TextView)findViewById(R.id.amount_value)).setText(AppContext.lsyAmountForShow+"元");
		}
	}
	private UIMoneyBean extra;

	/**
	 * Hides the chip-card image and slides the magnetic-card image horizontally from -0.5 to 1.5
	 * of its own width over 2000 ms; repeatMode is used as the repeat count, so -1 loops forever
	 * and 0 plays once.
	 */
	private void startSwip(int repeatMode){
		icCard.clearAnimation();
		icCard.setVisibility(View.INVISIBLE);
		magneticCard.setVisibility(View.VISIBLE);
		TranslateAnimation translateAnimation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, -0.5f,
				TranslateAnimation.RELATIVE_TO_SELF, 1.5f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f
		);
		translateAnimation.setDuration(2000);
		translateAnimation.setRepeatCount(repeatMode);
		translateAnimation.setRepeatMode(Animation.RESTART);
		magneticCard.startAnimation(translateAnimation);
	}

	/**
	 * Counterpart of startSwip for the chip card: it hides the stripe image and moves the chip
	 * image down by half its height, once, over 2000 ms.
	 */
	private void startINPUT(){
		magneticCard.clearAnimation();
		magneticCard.setVisibility(View.INVISIBLE);
		icCard.setVisibility(View.VISIBLE);
		TranslateAnimation translateAnimation2 = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.5f
		);
		translateAnimation2.setDuration(2000);
		translateAnimation2.setRepeatCount(0);
		translateAnimation2.setRepeatMode(Animation.RESTART);
		icCard.startAnimation(translateAnimation2);
	}
	/**
	 * Disconnects the reader on a background thread and skips the call when no caller is set.
	 */
	private void cancelCheckCard(){
		new Thread(){
			public void run() {
				if(AppContext.bTbbposCaller!=null){
					AppContext.bTbbposCaller.disconnectBTv2();
				}
			}}.start();
	}
	/**
	 * Runs card detection off the main thread; any exception from the reader call becomes
	 * DEV_INTERACT_ERR, whose handler case only finishes the activity. RE_SWIP and the 400 and 500
	 * SWIP_FAILED cases call it again to ask for another card.
	 */
	private void startBusiness() {
		new Thread() {
			@Override
			public void run() {
				try {
					bbposRequestCard();
				} catch (Exception e) {
					AppLogger.error("bbposRequestCard,err", e);
					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":T42"));
				}
			}
		}.start();
	}
	/**
	 * Turns the reader's check-card result into handler messages. A callback whose resultCode is
	 * not RESULT_OK, or a check-card result not listed here, posts nothing and leaves the screen
	 * waiting.
	 */
	private void bbposRequestCard() {
		AppContext.bTbbposCaller.checkCard(new onReturnCheckCardResultCallback(){

			@Override
			public void callback(int resultCode, CheckCardResult checkCardResult, Hashtable<String, String> cardData) {
				if (resultCode == BTbbposCallback.RESULT_OK) {
					if (checkCardResult == CheckCardResult.NONE) {
						// Timeout, wrong card, bad swipe and no response all post SWIP_FAILED with
						// 501, which falls into the handler's last else branch: a toast of the
						// code followed by the text, then finish.
						UIHelper.sendMsgToHandler(handler, SWIP_FAILED, 501, "刷卡或插卡已超时");
					} else if (checkCardResult == CheckCardResult.ICC) {
						AppContext.cardType = "IC_CARD";
						AppLogger.info("bTbbposCaller.checkCard--ICC");
						// The dialog opened here stays up through the EMV steps and is closed by
						// the handler case that ends the chip path: GET_TLV_FAIL,
						// GET_CARDNUM_FAIL, GET_CARDNUM_SUCCESS, or the CHECK cases for type 92.
						Tools.showDialog(BTbbposSwipAndPIN.this);
						cardType = "Y";
						// Chip reads continue in StartEMV; the PAN is known only after getCardNum.
						StartEMV();
					} else if (checkCardResult == CheckCardResult.NOT_ICC) {
						UIHelper.sendMsgToHandler(handler, SWIP_FAILED, 501, "不是正确的IC卡");
					} else if (checkCardResult == CheckCardResult.BAD_SWIPE) {
						UIHelper.sendMsgToHandler(handler, SWIP_FAILED, 501, "刷卡不良");
					} else if (checkCardResult == CheckCardResult.MCR) {
						AppLogger.info("检测到磁条卡--bbpos-bt");
						cardType = "N";
						// The first digit of the service code picks the path; a missing service
						// code is treated as a reader error with POS_ERR, which only shows a toast
						// and leaves the activity open.
						String serviceCode = cardData.get("serviceCode");
						if(!TextUtils.isEmpty(serviceCode)){
							// This local cardType shadows the field and holds only the first
							// service-code digit; a 2 or 6 sends the user back through RE_SWIP,
							// which shows a toast and restarts detection.
							String cardType=serviceCode.substring(0, 1);
							if("2".equals(cardType)||"6".equals(cardType)){ //IC卡返回磁条数据，不读取卡号
								UIHelper.sendMsgToHandler(handler, RE_SWIP);
							}else{
								// Encrypted track 2, the reader's random number and the PAN are
								// stored in AppContext. The PAN fills both the credit and the
								// debit fields, and the random number later feeds the PIN-block
								// key in encryptionPinblok.
								AppContext.track2Data = cardData.get("encTrack2");
								AppContext.randomNumber = cardData.get("randomNumber");
								AppContext.creditCardNoField48 = cardData.get("PAN");
								AppContext.creditCardNoForShow = Tools.hideCardNo(AppContext.creditCardNoField48);
								AppContext.debitCardNoField2 = AppContext.creditCardNoField48;
								AppContext.debitCardNoForShow = Tools.hideCardNo(AppContext.creditCardNoField48);
								UIHelper.sendMsgToHandler(handler,READ_MIC_SUCC);
							}
						}else{
							UIHelper.sendMsgToHandler(handler, POS_ERR, "bb01");
						}
					} else if (checkCardResult == CheckCardResult.NO_RESPONSE) {
						UIHelper.sendMsgToHandler(handler, SWIP_FAILED, 501, "刷卡或插卡不正常");
					}else if(checkCardResult == CheckCardResult.USE_ICC_CARD){
						// USE_ICC_CARD gets the same retry as a chip card swiped through the
						// stripe reader.
						UIHelper.sendMsgToHandler(handler, RE_SWIP);
					}
				}
			}});
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.main_head_back:

				if(currentBusinessType == 91){
					AppContext.bTbbposCaller.disconnectBTv2();
					BTbbposSwipAndPIN.this.finish();
				}else{
					cancelOperate();
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void onDestroy() {
		handler=null;
		pwdEnterDialog = null;
		super.onDestroy();
	}
	/**
	 * All UI work for the flow runs here on the main thread; worker threads and reader callbacks
	 * only post message codes, with an optional arg1 and obj.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
				// The message payload is ignored; this case only closes the screen, and for type
				// 91 it disconnects the reader first.
				case DEV_INTERACT_ERR:
					if(currentBusinessType == 91){
						AppContext.bTbbposCaller.disconnectBTv2();
						BTbbposSwipAndPIN.this.finish();
					}else{
						BTbbposSwipAndPIN.this.finish();
					}

					break;
				case POS_ERR:
					Tools.closeDialog();
					String poserrcode = (String)msg.obj;
					Tools.showToast(BTbbposSwipAndPIN.this,poserrcode);
					break;
				// START_SWIP and START_INSERT schedule each other every DURATION ms; each first
				// removes any pending copy of the other, so a restart never runs two loops at
				// once.
				case START_SWIP:
					startSwip(0);
					if(handler != null){
						handler.removeMessages(START_INSERT);
						handler.sendEmptyMessageDelayed(START_INSERT , DURATION);
					}
					break;
				case START_INSERT:
					startINPUT();
					if(handler != null){
						handler.removeMessages(START_SWIP);
						handler.sendEmptyMessageDelayed(START_SWIP , DURATION );
					}
					break;
				case SWIP_FAILED:
					Tools.closeDialog();
					String errMsg = msg.obj== null ? "" : (String)msg.obj;
					// arg1 picks the outcome: the SWIP_FAILED value itself means the user
					// cancelled, -200 is a read failure that cancels, 400 and 500 retry detection,
					// and anything else, such as 501, shows the code followed by the text and
					// finishes.
					if (msg.arg1 == SWIP_FAILED) {
						UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
						Tools.showToast(BTbbposSwipAndPIN.this, getString(R.string.user_cancle));
						BTbbposSwipAndPIN.this.finish();
					} else if (msg.arg1 == -200) {
						Tools.showToast(BTbbposSwipAndPIN.this, getString(R.string.read_card_failed01));
						if(currentBusinessType == 91){
							AppContext.bTbbposCaller.disconnectBTv2();
							BTbbposSwipAndPIN.this.finish();
						}else{
							cancelOperate();
						}
					}else if(msg.arg1 == 400){
						Tools.showToast(BTbbposSwipAndPIN.this, msg.arg1+errMsg);
						BTbbposSwipAndPIN.this.startBusiness();
					}else if(msg.arg1 == 500){
						Tools.showToast(BTbbposSwipAndPIN.this, msg.arg1+errMsg);
						BTbbposSwipAndPIN.this.startBusiness();
					}else {
						Tools.showToast(BTbbposSwipAndPIN.this, msg.arg1+errMsg);
						if(currentBusinessType == 91){
							AppContext.bTbbposCaller.disconnectBTv2();
						}
						BTbbposSwipAndPIN.this.finish();
					}
					break;
				case RE_SWIP:
					Tools.showToast(BTbbposSwipAndPIN.this, getString(R.string.trans_mode_1));
					startBusiness();
					break;
				case CREATE_PINBLOK:
					// For type 81 the PIN block is built and encrypted here and the transfer
					// screen takes over, so nextBusiness is not reached on this path.
					String truePwd = (String)msg.obj; //----------输入密码--
					if(currentBusinessType == 81){
						AppContext.kkpinbloctype = "0";
						Intent intent = new Intent(BTbbposSwipAndPIN.this, UIPayerActivity.class);
						intent.putExtra("bean", extra);
						String creatPinBlok = creatPinBlok(truePwd);
						String encryptionPinblok = encryptionPinblok(creatPinBlok);
						AppContext.pinBlock = encryptionPinblok;
						startActivity(intent);
						Tools.resetDevice(DevizeType.M188);
						BTbbposSwipAndPIN.this.finish();
					}else{
						if(TextUtils.isEmpty(truePwd)){
							//-----如果密码为空，则不用做加密-------
							AppContext.pinBlock ="";
							AppLogger.info("CREATE_PINBLOK--true-pwd---null----");
						}else {
							// The return value is not kept because encryptionPinblok itself writes
							// the encrypted block to AppContext.pinBlock, which nextBusiness then
							// forwards.
							String pinbloc = creatPinBlok(truePwd);
							encryptionPinblok(pinbloc);
						}

						nextBusiness(); //密码加密完成后的操作
					}

					break;
				case TRANS_FAIL: //-----------交易失败
					Tools.closeDialog();
					String errmsg = (String)msg.obj;
					// Only arg1 600, which StartEMV posts when the amount check fails, also ends
					// the flow; other codes only show the text.
					if(msg.arg1 == 600){
						Tools.showToast(BTbbposSwipAndPIN.this,errmsg);
						if(currentBusinessType == 91){
							AppContext.bTbbposCaller.disconnectBTv2();
							BTbbposSwipAndPIN.this.finish();
						}else{
							cancelOperate();
						}
					}
					Tools.showToast(BTbbposSwipAndPIN.this,errmsg);
					break;
				case CHECK_FAILED:
					Tools.closeDialog();
					Tools.showToast(BTbbposSwipAndPIN.this, "校验信用卡失败");
					finish();
					break;
				// Reached only when the service returned code "00". Its resultCode then decides:
				// "00" goes on to the PIN dialog, "01" and "02" show a reason and finish, and any
				// other value leaves the screen open with the dialog closed.
				case CHECK_SUCCESS:
					Tools.closeDialog();
					if ("00".equals(resultCode)) {
						cardNumber.setText(AppContext.creditCardNoForShow);
						enterPIN();
					} else if ("01".equals(resultCode)) {
						Tools.showToast(BTbbposSwipAndPIN.this, getString(R.string.t0_credit_not_support));
						finish();
					} else if ("02".equals(resultCode)) {
						Tools.showToast(BTbbposSwipAndPIN.this, getString(R.string.t0_credit_not_credit));
						finish();
					}
					break;
				case STOP_ALL_ANIM:
					if(handler != null){
						handler.removeMessages(START_SWIP);
						handler.removeMessages(START_INSERT);
					}
					icCard.clearAnimation();
					magneticCard.clearAnimation();
					break;
				case READ_MIC_SUCC:
					// Type 92 must pass the card check before the PIN is asked for; other types go
					// straight to the PIN dialog.
					if(currentBusinessType == 92){
						Tools.showDialog(BTbbposSwipAndPIN.this);
						checkCreditCard(AppContext.debitCardNoField2);
					}
					else
                        {
                        cardNumber.setText(AppContext.creditCardNoForShow);
                        enterPIN();
						    }
					break;
				case GET_TLV_SUCCESS:


					// Parses the online-process TLV saved by StartEMV, not the batch data; a parse
					// failure leaves track2Data null, and the next line checks for that.
					CalculationTlvGetCardNO(Tlv);
					if(AppContext.track2Data == null){
						UIHelper.sendMsgToHandler(handler, GET_TLV_FAIL);
						break;
					}
					// The same TLV is passed on so getCardNum can take the chip's random number
					// from it.
					getCardNum(Tlv);


					break;
				case GET_TLV_FAIL:
					Tools.closeDialog();
					Tools.showToast(BTbbposSwipAndPIN.this, "读卡错误bb10");
					break;
				case GET_CARDNUM_SUCCESS:
					// Type 92 opens no new dialog because the one from the ICC branch is still
					// showing; the check's result cases close it.
					if(currentBusinessType == 92){
						checkCreditCard(AppContext.debitCardNoField2);
					}else{
						Tools.closeDialog();
						cardNumber.setText(AppContext.creditCardNoForShow);
						enterPIN();
					}

					break;
				case GET_CARDNUM_FAIL:
					Tools.closeDialog();
					Tools.showToast(BTbbposSwipAndPIN.this, "POS异常bb13");
					break;
			}
		}};

	/**
	 * Starts the reader's EMV transaction on a worker thread with five callbacks: amount prompt,
	 * PIN request, final confirmation, online processing and batch data. Only the last two carry
	 * data: the online TLV is kept in Tlv, and the batch TLV becomes field55ForSign before
	 * GET_TLV_SUCCESS continues on the main thread.
	 */
	public void StartEMV(){
		new Thread(){@Override
		public void run() {
			try {
				AppContext.bTbbposCaller.startEMV(new promptForAmountCallback(){

					@Override
					public void callback(int resulCode) {
						// On result 0 the reader's amount is checked against
						// AppContext.amountForShow; a mismatch fails the transaction with code
						// 600.
						if(resulCode==0){
							boolean checkFlag = AppContext.bTbbposCaller.btBBPOScheckAmount(AppContext.amountForShow);
							if(checkFlag){
								AppLogger.info("BT BBPOS -- checkamount succ");
							}else{
								UIHelper.sendMsgToHandler(handler, TRANS_FAIL, 600, "交易失败bb03");
								AppLogger.info("chekAmountOrOther-bt--ERR-"+AppContext.amount);
							}
						}
					}},new onRequestPinEntryCallback(){
					@Override
					public void callback(int resulCode, PinEntrySource pinEntrySource) {
						AppLogger.info("2--输入假密码000000");
						// The reader's own PIN request is answered directly; the real PIN is taken
						// later by the app dialog in enterPIN and turned into a block in software.
						AppContext.bTbbposCaller.enterPin();
					}},new onRequestFinalConfirmBTcallback(){

					@Override
					public void callback(int resultCode) {
						AppContext.bTbbposCaller.confimamount();
						AppLogger.info("3--确认金额");
					}},new onRequestOnlineProcessCallback(){

					@Override
					public void callback(int resultCode, String tlv) {
						if(resultCode==BTbbposCallback.RESULT_OK){
							// Stored before the reader is told to continue, because
							// GET_TLV_SUCCESS parses this field.
							BTbbposSwipAndPIN.this.Tlv = tlv;
							AppContext.bTbbposCaller.sendOnlineProcessResultBT();
							AppLogger.info("4-onRequestOnlineProcessCallback-继续处理--tlv="+tlv);
						}else{
							UIHelper.sendMsgToHandler(handler, GET_TLV_FAIL);
						}
					}},new onReturnBatchDataCallback(){

					@Override
					public void callback(int resultCode, String tlv) {
						if(resultCode==BTbbposCallback.RESULT_OK){
							AppLogger.info("onReturnBatchDataCallback---BT--tlv--------="+tlv);
							field55ForSign = tlv;
							AppContext.field55 = field55ForSign;
							UIHelper.sendMsgToHandler(handler, GET_TLV_SUCCESS);
						}else{
							UIHelper.sendMsgToHandler(handler, GET_TLV_FAIL);
						}
					}});
			} catch (Exception e) {
				AppLogger.error("StartEMV,err", e);
				UIHelper.sendMsgToHandler(handler, GET_TLV_FAIL);
			}
		}}.start();
	}




	/**
	 * Opens the screen for the current type with the TLV, PIN block, chip flag and field 55 as
	 * extras, then stops the animations and finishes. Types 41 and 51, and any type not listed,
	 * launch nothing but still close the screen; type 81 never gets here because CREATE_PINBLOK
	 * handles it.
	 */
	private void nextBusiness() {
		Tools.closeDialog();
		AppLogger.info( currentBusinessType+" ------urrentBusinessType");
		if (currentBusinessType == 21) {
			Intent intent = new Intent(BTbbposSwipAndPIN.this, BBPOSTrading_bt.class);
			// pinData carries the online-process TLV kept in Tlv, which stays null for a magnetic
			// swipe.
			intent.putExtra("pinData",Tlv);
			intent.putExtra("pinblock",AppContext.pinBlock);
			intent.putExtra("ICFlag",cardType);
			intent.putExtra("field55ForSign", field55ForSign);
			intent.putExtra("currentBusinessType", 21);
			startActivity(intent);
		}  else if (currentBusinessType == 92) {
			Intent intent = new Intent(BTbbposSwipAndPIN.this, BBPOSTrading_bt.class);
			intent.putExtra("pinData",Tlv);
			intent.putExtra("pinblock",AppContext.pinBlock);
			intent.putExtra("ICFlag",cardType);
			intent.putExtra("field55ForSign", field55ForSign);
			intent.putExtra("currentBusinessType", 92);
			startActivity(intent);
		}  else if (currentBusinessType == 31) {
			Intent intent = new Intent(BTbbposSwipAndPIN.this, BBUndoTranding.class);
			intent.putExtra("pinData",Tlv);
			intent.putExtra("pinblock",AppContext.pinBlock);
			intent.putExtra("ICFlag",cardType);
			intent.putExtra("field55ForSign", field55ForSign);
			startActivity(intent);
		}
		else if (currentBusinessType == 41||currentBusinessType == 51) {
		}else if (currentBusinessType == 61) {
			Intent intent = new Intent(BTbbposSwipAndPIN.this, BtBbposMRTrading.class);
			intent.putExtra("pinData",Tlv);
			intent.putExtra("pinblock",AppContext.pinBlock);
			intent.putExtra("ICFlag",cardType);
			intent.putExtra("field55ForSign", field55ForSign);
			startActivity(intent);
		}

		else if (currentBusinessType == 91) {
			Intent intent = new Intent(BTbbposSwipAndPIN.this, LsyBBPOSTrading_bt.class);
			intent.putExtra("pinData",Tlv);
			intent.putExtra("pinblock",AppContext.pinBlock);
			intent.putExtra("ICFlag",cardType);
			intent.putExtra("field55ForSign", field55ForSign);
			startActivity(intent);
		}

		UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
		if("IC_CARD".equals(AppContext.cardType)){
		}
		finish();
	}
	/**
	 * Shows a PIN dialog that cannot be cancelled, so only its two buttons close it: cancel posts
	 * DEV_INTERACT_ERR, which finishes the activity, and confirm posts CREATE_PINBLOK with the
	 * typed text, which may be empty.
	 */
	private void enterPIN() {
		// The card has been read by now, so the prompt animations are stopped.
		UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.input_pwd_layout, null);
		TextView amountTitle = (TextView)view.findViewById(R.id.amount_title32);
		TextView amountView = (TextView)view.findViewById(R.id.amount_value32);
		amountView.setText(AppContext.amountForShow);
		TextView cardView = (TextView)view.findViewById(R.id.card_number132);
		cardView.setText(AppContext.creditCardNoForShow);
		final EditText pwd = (EditText) view.findViewById(R.id.input_pwd_32);
		if(currentBusinessType == 51){
			TextView creditCardTitle = (TextView)view.findViewById(R.id.card_title32);
			creditCardTitle.setVisibility(View.VISIBLE);
			creditCardTitle.setText(R.string.content_sub_title2);
			TextView creditNumber =  (TextView)view.findViewById(R.id.card_number32);
			creditNumber.setVisibility(View.VISIBLE);
			creditNumber.setText(AppContext.debitCardNoForShow);
		}else if(currentBusinessType == 61){//手机充值
			TextView creditCardTitle = (TextView)view.findViewById(R.id.ext_data_title32);
			creditCardTitle.setVisibility(View.VISIBLE);
			creditCardTitle.setText(R.string.sjcz_bankcardno_title);
			TextView creditNumber =  (TextView)view.findViewById(R.id.ext_data32);
			creditNumber.setVisibility(View.VISIBLE);
			creditNumber.setText(AppContext.debitCardNoForShow);
		}
		String showText = getString(R.string.consume);
		if(currentBusinessType == 41){
			// Type 41 writes 0.00 into the shared AppContext.amountForShow, not only into this
			// dialog.
			AppContext.amountForShow = "0.00" ;
			amountView.setVisibility(View.GONE);
			amountTitle.setVisibility(View.GONE);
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
		TextView alertTitle = (TextView) view.findViewById(R.id.main_head_title);
		alertTitle.setText(showText);
		ImageView icon= (ImageView) view.findViewById(R.id.main_head_back);
		icon.setVisibility(View.VISIBLE);
		icon.setImageResource(R.drawable.app_icon_small);
		TextView cancelTrade = (TextView) view.findViewById(R.id.main_head_right_text);
		cancelTrade.setVisibility(View.VISIBLE);
		cancelTrade.setText(getString(R.string.btn_cancel));
		cancelTrade.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, 0x22B);
				pwdEnterDialog.dismiss();
			}
		});
		Button pwdEnsure = (Button) view.findViewById(R.id.pwd_ok_btn_14);
		pwdEnsure.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.sendMsgToHandler(handler, CREATE_PINBLOK,
						pwd.getText().toString());
				pwdEnterDialog.dismiss();
			}
		});
		pwdEnterDialog =new Dialog(BTbbposSwipAndPIN.this,R.style.MyDialogs);
		pwdEnterDialog.setContentView(view);
		pwdEnterDialog.setCancelable(false);
		pwdEnterDialog.setCanceledOnTouchOutside(false);
		pwdEnterDialog.show();
	}
	/**
	 * Resets the reader and, unless the intent flags equal 12345, opens the screen that matches
	 * the type; types 51 and 61 open nothing, and type 91 only disconnects in the background. In
	 * every case the animations stop and the activity finishes.
	 */
	private void cancelOperate() {

		Tools.showToast(BTbbposSwipAndPIN.this, getString(R.string.user_cancle));
		Tools.resetDevice(DevizeType.M188);
		AppLogger.info("bt-BBPOSSwipAndPIN device reset");
		if(12345 == getIntent().getFlags()){

		}else{
			if (currentBusinessType == 31) {
				Intent intent = new Intent(BTbbposSwipAndPIN.this, OrderScreen.class);
				startActivity(intent);
			}  else if (currentBusinessType == 21) {
				// A VIP flag of "S" or "Y" chooses the VIP consume screen, which also receives the
				// stored VIP content.
				if(TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())){
					Intent intent = new Intent(BTbbposSwipAndPIN.this, ConsumeScreenVip.class);
					intent.putExtra("content", AppContext.getVipContent());
					startActivity(intent);
				}else{
					Intent intent = new Intent(BTbbposSwipAndPIN.this, ConsumeScreen.class);
					startActivity(intent);
				}
			}  else if (currentBusinessType == 92) {
				Intent intent = new Intent(BTbbposSwipAndPIN.this, UIRzSwipCardOne.class);
				startActivity(intent);
			}  else if (currentBusinessType == 41) {
				AppContext.whichPage = NaviPage.TOOL;
				startActivity(new Intent(BTbbposSwipAndPIN.this, UINavi.class));
			} else if (currentBusinessType== 51||currentBusinessType == 61) {
			}else if(currentBusinessType == 91){
				closeBbpos();
			}

		}

		UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
		finish();
	}

	/**
	 * Splits the TLV string into a tag map and copies the chip data into AppContext: C8 becomes
	 * track2Data, 5F34 (the EMV PAN sequence number) becomes panSerial, and the first four digits
	 * of 5F24 (EMV expiry, YYMMDD) become validity, e.g. 251231 gives 2512. field55 is also
	 * overwritten with this TLV. A missing tag throws inside the try, and the catch sets all three
	 * card fields to null.
	 */
	private Map<String, Tlv> CalculationTlvGetCardNO(String tlv){
		Map<String, Tlv> mapTlv = TlvUtils.builderTlvMap(tlv);

		try {
			String tag = mapTlv.get("C4").getValue();
			String ICcode = mapTlv.get("5F34").getValue();
			String exp = mapTlv.get("5F24").getValue();
			String PAN = mapTlv.get("C2").getValue();
			String Erci = mapTlv.get("C8").getValue();
			String sub_exp=exp.substring(0, 4);
			AppLogger.info("exp----"+exp);
			AppLogger.info("ICcode----"+ICcode);
			AppContext.track2Data = Erci;
			AppContext.panSerial = ICcode;
			AppContext.validity = sub_exp;
			AppContext.field55 = tlv;
			String last = tag.substring(tag.length()-1, tag.length());
			if("F".equals(last)){
				tag = tag.substring(0, tag.length()-1);
			}
		} catch (Exception e) {
			AppLogger.info("GET CRAR_NO from TLV err--"+e);
			AppContext.track2Data = null;
			AppContext.panSerial = null;
			AppContext.validity = null;
		}
		return mapTlv;
	}
	/**
	 * Builds a clear PIN block in the ISO 9564 format 0 layout from the PIN and
	 * AppContext.debitCardNoField2 by XORing two 16-hex-digit fields. Example: PIN 1234 gives
	 * 041234FFFFFFFFFF; PAN 4000001234567899 drops its check digit, keeps the last 12 digits
	 * 000123456789 and becomes 0000000123456789; the XOR is 041234FEDCBA9876. An empty PIN, a null
	 * PAN or a PAN under 13 digits yields an empty string.
	 */
	private String creatPinBlok(String pwd) {
		String pinbloc = "";
		String pinPwd = "";
		try {
			String creditCardNoField48 = AppContext.debitCardNoField2; //------获取卡号
			AppLogger.info("卡号：。。。。。。。"+Tools.hideCardNo(AppContext.debitCardNoField2));
			String newcardno = creditCardNoField48.substring(0,
					creditCardNoField48.length() - 1);
			String newcardno1 = newcardno.substring(
					newcardno.length() - 12, newcardno.length());
			AppLogger.info("------newcardno1");
			String newcString2 = "0000" + newcardno1;
			if (!TextUtils.isEmpty(pwd)) {
				// A leading 0 and one hex length digit form the control part. The padding assumes
				// at most 14 PIN digits, because 15 or more would push the field past 16
				// characters.
				StringBuilder sb = new StringBuilder("0").append(Integer.toHexString(pwd.length()).toUpperCase()).append(pwd);
				while (sb.length() < 16) {
					sb.append('F');
				}
				pinPwd = sb.toString();

			}
			if (!TextUtils.isEmpty(pinPwd) && !TextUtils.isEmpty(newcString2)) {
				byte[] cardbyte = ISO8583Utile.hexStringToByte(newcString2);
				byte[] pwdbyte = ISO8583Utile.hexStringToByte(pinPwd);
				byte[] pinblokByte = ISO8583Utile.getXorbyte(cardbyte, pwdbyte);
				pinbloc = ISO8583Utile.bytesToHexString(pinblokByte);
			}
		} catch (Exception e) {
			AppLogger.error("bbpos_get_pinblok-err--" + e);
		}

		return pinbloc;
	}

	/**
	 * Encrypts the clear block through ISO8583Utile.compute3DES with the key string made of the
	 * AppContext uid, the last four characters of AppContext.randomNumber and FFFF; with the
	 * 24-character uid from createUUID, that string is 32 characters. AppContext.pinBlock first
	 * holds the clear block, then the encrypted hex on success or an empty string on an exception,
	 * and that same value is returned.
	 */
	private String encryptionPinblok(String pinblok) {
		String ecrPinblok = "";
		String pdRandom = "";
		AppContext.pinBlock = pinblok ;
		String icRandom = AppContext.randomNumber;
		if(!TextUtils.isEmpty(icRandom)){
			pdRandom = icRandom.substring(icRandom.length()-4, icRandom.length());
		}
		if (!TextUtils.isEmpty(pinblok)) {
			try {
				byte[] isopinblok = ISO8583Utile.compute3DES(AppContext.getBBPOSuid()+pdRandom+"FFFF",pinblok);
				AppContext.pinBlock = ISO8583Utile.bytesToHexString(isopinblok);
				ecrPinblok = AppContext.pinBlock;
			} catch (Exception e) {
				AppLogger.error("encryptionPinblok---" + e);
				AppContext.pinBlock = "";

			}
		}
		return ecrPinblok;
	}

	/**
	 * Asks the reader for the chip card's PAN on a worker thread. On success the PAN fills the
	 * credit and debit fields and their masked copies, the random number is taken from the TLV for
	 * encryptionPinblok, and GET_CARDNUM_SUCCESS follows; a non-OK result or an exception posts
	 * GET_CARDNUM_FAIL.
	 */
	private void getCardNum(final String tlv){
		new Thread() {
			@Override
			public void run() {
				try {
					AppContext.bTbbposCaller.getCardNum(new onReturnEmvCardNumberBTcallback(){

						@Override
						public void callback(int resultcode, String cardNumber) {
							if(resultcode == BTbbposCallback.RESULT_OK){
								AppContext.creditCardNoField48 = cardNumber;
								AppContext.debitCardNoField2 = cardNumber;
								AppContext.creditCardNoForShow = Tools
										.hideCardNo(AppContext.creditCardNoField48);
								AppContext.debitCardNoForShow = Tools
										.hideCardNo(AppContext.creditCardNoField48);
								AppContext.randomNumber = AppContext.bTbbposCaller.getBTICRandom(tlv);
								AppLogger.info("creditCardNoField48--"+AppContext.creditCardNoForShow);
								AppLogger.info("randomNumber---"+AppContext.randomNumber);
								UIHelper.sendMsgToHandler(handler, GET_CARDNUM_SUCCESS);
							}else{
								UIHelper.sendMsgToHandler(handler, GET_CARDNUM_FAIL);
							}
						}});

				} catch (Exception e) {
					try {
						AppLogger.error("getCardNum--AppContext.bbPosCaller.getCardNO--"+e);
						UIHelper.sendMsgToHandler(handler, GET_CARDNUM_FAIL);
					} catch (Exception e1) {
						AppLogger.error("getCardNum-RUN-"+e1);
						UIHelper.sendMsgToHandler(handler, GET_CARDNUM_FAIL);
					}
				}
			}}.start();
	}

	/**
	 * Disconnects off the main thread; cancelOperate uses it for type 91.
	 */
	public void closeBbpos(){
		new Thread(){
			public void run() {
				AppContext.bTbbposCaller.disconnectBTv2();
			}}.start();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		AppLogger.info("keyCode:" + keyCode);
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			if(currentBusinessType == 91){
				AppContext.bTbbposCaller.disconnectBTv2();
				BTbbposSwipAndPIN.this.finish();
			}else{
				cancelOperate();
			}

		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			if(currentBusinessType == 91){
				AppContext.bTbbposCaller.disconnectBTv2();
				BTbbposSwipAndPIN.this.finish();
			}else{
				cancelOperate();
			}

		} else {
			return super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	/**
	 * Online-process TLV from StartEMV; it is null for magnetic cards and is forwarded as pinData
	 * by nextBusiness.
	 */
	public String Tlv = null;
	int transMode = 0;

	/**
	 * 由两组8位不重复的随机数字加上SN首尾各4位组成UUID
	 */

	private void createUUID() {
		// Example: 31740865 and 92051473, then the SN's first and last four characters, give 24
		// characters. A null SN or one shorter than four characters throws, and the catch stores
		// an empty uid.
		StringBuilder uuid = new StringBuilder();
		try {
			for (int i = 0; i < 2; i++) {
				String s = random(8);
				uuid.append(s);
			}
			String ksn = AppContext.getSn();
			String as = ksn.substring(0, 4);
			String bs = ksn.substring(ksn.length()-4, ksn.length());
			uuid.append(as);
			uuid.append(bs);
			AppContext.setBBPOSuid(BTbbposSwipAndPIN.this, new String(uuid));
		} catch (Exception e) {
			AppLogger.info("createUUID--ERRR");
			AppContext.setBBPOSuid(BTbbposSwipAndPIN.this, "");
		}
	}

	/**
	 * Returns n distinct decimal digits in random order; bitField marks which digits 0–9 are
	 * taken, and a draw that hits a used bit is retried. The n > 10 guard matters because only ten
	 * digits exist, so an eleventh distinct one could never be drawn. Example: draws 3, 3, 7 with
	 * n = 2 give "37" and leave bitField at 0b10001000.
	 */
	private static String random(int n) {
		if (n < 1 || n > 10) {
			throw new IllegalArgumentException("cannot random " + n + " bit number");
		}
		Random ran = new SecureRandom();
		if (n == 1) {
			return String.valueOf(ran.nextInt(10)); // 如果获得的数字是一位，直接返回
		}
		int bitField = 0;
		char[] chs = new char[n];
		for (int i = 0; i < n; i++) {
			while (true) {
				int k = ran.nextInt(10);
				if ((bitField & (1 << k)) == 0) {
					bitField |= 1 << k;
					chs[i] = (char)(k + '0');
					break;
				}
			}
		}
		return new String(chs);
	}

	/**
	 * Posts AppContext.debitCardNoField2, the same value callers pass as cardNum, to the
	 * card-check service on a worker thread. Code "00" gives CHECK_SUCCESS; any other code or any
	 * exception gives CHECK_FAILED, which finishes the activity.
	 */
	private void checkCreditCard(final String cardNum){
		if(!isSending){
			isSending = true;
			new Thread(){
				@Override
				public void run() {
					Map<String, String> params = new HashMap<String, String>();
					params.put("cardNo", AppContext.debitCardNoField2);
					AppLogger.info("cardNo------------------->"+Tools.hideCardNo(AppContext.debitCardNoField2));
					try {
						String json = Caller.doPost1(params, "", "Android",
								"https://v.pos-service.example/customerapp//validCreditAndBank");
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
}
