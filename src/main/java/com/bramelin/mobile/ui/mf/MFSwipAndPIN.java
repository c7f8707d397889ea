/*
 * Drives one card-reader transaction on an external mPOS device: it waits for a swipe or chip
 * insert, reads the card data, collects a PIN, then hands off to the screen for the chosen
 * business type. Device callbacks run off the UI thread and feed the shared Handler, which drives
 * the prompt animations, the PIN dialog and each next step. Card number, track 2, PIN block, IC
 * data, batch and tracking numbers all live in static AppContext fields that the next screen
 * reads. The order is: wait for card, read PAN or track, start PBOC for chips, optional
 * credit-card check, PIN, then read and bump the tracking number on the device before navigating.
 */
package com.bramelin.mobile.ui.mf;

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
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralero.mpos.util.Log;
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
import com.mf.mpos.lefu.CardType;
import com.mf.mpos.lefu.CloseDeviceListener;
import com.mf.mpos.lefu.EMVProcessListener;
import com.mf.mpos.lefu.GetEncPinblockListener;
import com.mf.mpos.lefu.GetPANListener;
import com.mf.mpos.lefu.GetTrackDataPlainListener;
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
 * The activity is its own click listener only for the header back button; every other button gets
 * an anonymous listener inside the PIN dialog.
 */
public class MFSwipAndPIN extends Activity implements OnClickListener {

	/**
	 * Set only for business type 81, from the "bean" extra; it supplies the amount and receiver
	 * card shown here and is forwarded to UIPayerActivity after the PIN succeeds.
	 */
	private UIMoneyBean extra;
	/**
	 * Filled by setupView from the "businessType" extra, defaulting to 21; nearly every branch in
	 * the class switches on it.
	 */
	private int currentBusinessType;
	private ImageView magneticCard;
	private ImageView icCard;
	private ImageView hand;
	private ImageView showImg;

	private TextView cardNumber;
	private TextView pageTitle;

	private String money;
	/**
	 * Holds the PIN dialog from enterPIN so its buttons and onDestroy can dismiss it.
	 */
	private Dialog pwdEnterDialog;
	/**
	 * Handler message id that opens the PIN dialog; 0x9c is 156, which must stay distinct from the
	 * other message ids below because all share one switch.
	 */
	protected static final int INPUT_PIN = 0X9c;
	/**
	 * code, resultCode and msg are written by the checkCreditCard worker thread and read later by
	 * the CHECK_SUCCESS case, so the thread sets them before posting.
	 */
	private String code;
	private String resultCode;
	private String msg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display on while the customer swipes and types, since the device wait can last
		// for a while.
		getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.ldswipcard_layout);
		// Must run before the branch below, because setupView is what reads currentBusinessType
		// from the intent.
		setupView();

		AppLogger.error("currentBusinessType" + currentBusinessType);

		// 启动刷卡/插卡提示动画
		if (currentBusinessType == 61) {
			// START_SWIP starts the alternating loop: swipe animation, then insert animation after
			// DURATION, and back again, until a STOP message clears both pending messages.
			UIHelper.sendMsgToHandler(handler, START_SWIP);
		} else if ("12345".equals(getIntent().getStringExtra("flag"))) {
			UIHelper.sendMsgToHandler(handler, START_SWIP);
			AppLogger.error("开始插卡");
		} else {
			// A repeat count of -1 equals Animation.INFINITE, so here only the swipe animation
			// loops and the insert animation is never scheduled.
			startSwip(-1);
			AppLogger.error("开始刷卡");
		}
		// Cleared so an expiry date can only come from this transaction's IC track 2; the magnetic
		// path never sets it.
		AppContext.validity = null;
		// The device wait blocks, so it runs on its own thread; the UI above is already set up by
		// this point.
		startBusiness();
	}

	/**
	 * NewApi is suppressed for View.setBackground, which needs API 16.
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

		// A missing extra means type 21, so callers that omit it get the purchase layout and flow.
		currentBusinessType = getIntent().getIntExtra("businessType", 21);
		if (currentBusinessType == 31) {
			smallTitle.setText(getString(R.string.repeal_));
			amountTitle.setText(getString(R.string.repeal_amount));
			((TextView) findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
		} else if ((currentBusinessType == 21) || (currentBusinessType == 92)) {
			smallTitle.setText(getString(R.string.consume_));
			amountTitle.setText(getString(R.string.consume_amount));
			((TextView) findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
		} else if (currentBusinessType == 41) {
			smallTitle.setText(getString(R.string.balance_));
			amountTitle.setVisibility(View.INVISIBLE);
			// The label ends up GONE; setting INVISIBLE first has no lasting effect.
			amountTitle.setVisibility(View.GONE);
			findViewById(R.id.amount_value).setVisibility(View.GONE);
		} else if (currentBusinessType == 51) {
			smallTitle.setText(getString(R.string.tool_function_sub_title1));
			findViewById(R.id.tip).setVisibility(View.GONE);
			findViewById(R.id.help_layout_11).setVisibility(View.GONE);
			// With the "12345" flag the amount block is hidden; otherwise the repayment screen
			// shows the target credit card and both amounts from AppContext.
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
			// The "bean" extra must be present for type 81, because getAmount is called on it
			// right away.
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
	 * Shows the magnetic-card image sliding right and hides the chip image; repeatMode is passed
	 * as the repeat count, so 0 plays once and -1 loops forever.
	 */
	private void startSwip(int repeatMode) {
		AppLogger.info("startSwip.....");
		icCard.clearAnimation();
		icCard.setVisibility(View.INVISIBLE);
		magneticCard.setVisibility(View.VISIBLE);

		TranslateAnimation translateAnimation = null;
		// Horizontal move from -0.9 to 1.0 of the image's own width; with a 200 px image that is
		// from -180 px to +200 px, with no vertical move.
		translateAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, -0.9f,
				TranslateAnimation.RELATIVE_TO_SELF, 1, TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, 0);
		translateAnimation.setDuration(DURATION);
		translateAnimation.setRepeatCount(repeatMode);
		translateAnimation.setRepeatMode(Animation.RESTART);
		magneticCard.startAnimation(translateAnimation);
		hand.setVisibility(View.GONE);
	}

	/**
	 * Counterpart of startSwip for the chip prompt, always played once so the handler loop can
	 * switch back to the swipe image.
	 */
	private void startINPUT() {
		AppLogger.info("startINPUT.....");
		magneticCard.clearAnimation();
		magneticCard.setVisibility(View.INVISIBLE);
		icCard.setVisibility(View.VISIBLE);

		TranslateAnimation translateAnimation2 = null;
		// The end X is absolute pixels, half the display width to the left; on a 1080 px wide
		// display the card moves from 0 to -540 px.
		translateAnimation2 = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.ABSOLUTE, -AppContext.getDisplayWidth() / 2, TranslateAnimation.RELATIVE_TO_SELF,
				0, TranslateAnimation.RELATIVE_TO_SELF, 0);
		translateAnimation2.setDuration(DURATION);
		translateAnimation2.setRepeatCount(0);
		translateAnimation2.setRepeatMode(Animation.RESTART);
		icCard.startAnimation(translateAnimation2);

	}

	/**
	 * Replaces both card images with the hand image moving diagonally, half its width right and
	 * 0.4 of its height down, looping until STOP_ALL_ANIM clears it.
	 */
	private void changeToPWDAnim() {
		magneticCard.setVisibility(View.GONE);
		icCard.setVisibility(View.GONE);
		hand.setVisibility(View.VISIBLE);

		TranslateAnimation translateAnimation3 = null;
		translateAnimation3 = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.5f, TranslateAnimation.RELATIVE_TO_SELF, 0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.4f);

		translateAnimation3.setDuration(DURATION);
		translateAnimation3.setRepeatCount(Animation.INFINITE);
		translateAnimation3.setRepeatMode(Animation.RESTART);
		hand.startAnimation(translateAnimation3);

	}

	/**
	 * Card type name from the device, kept on the activity so type 92 can pass it to MFTrading as
	 * "ICFlag".
	 */
	private String mCardType = "";

	/**
	 * 请求数据
	 */
	private void startBusiness() {
		// Any exception thrown while starting the wait shows error E38 through DEV_INTERACT_ERR
		// instead of crashing the worker thread.
		new Thread() {
			public void run() {
				try {
					ldRequestCard();
				} catch (Exception e) {
					e.printStackTrace();
					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":E38"));
				}
			}
		}.start();
	}
	
	/**
	 * 等待刷卡
	 */
	private void ldRequestCard() {
	
		// Accepts either a swiped magnetic stripe or an inserted chip; the reported CardType later
		// picks the read path.
		WaitCardType wct = WaitCardType.MAGNETIC_IC_CARD; //等待刷磁条卡和插IC卡
		String showText = getString(R.string.consume); //显示的消息
		// The "12345" flag and the balance query (41) both zero the amount field, twelve zero
		// digits, before it is sent to the device.
		if("12345".equals(getIntent().getStringExtra("flag"))){
			AppContext.amount = "000000000000";
			showText = getString(R.string.swip_card_for_cardno);
		}else if(currentBusinessType == 51){
			showText = getString(R.string.tool_xykhk_title);
		}else if(currentBusinessType == 61){
			showText = getString(R.string.tool_sjcz_title);
		}else if(currentBusinessType == 31){
			showText = getString(R.string.repeal_check);
		}else if(currentBusinessType == 41){
			AppContext.amount = "000000000000";
			showText = getString(R.string.yecx_title);
		}
		else if (currentBusinessType==91){
			showText=getString(R.string.lsy_title);
		}

		long startTime = System.currentTimeMillis();
		// Passes the amount, the prompt text for the device and 60 as the wait argument; the
		// listener gets either the detected card type or an error code.
		AppContext.mfapi.MfwaitingCard(wct, AppContext.amount, showText, 60, new WaitingCardListener() {

			@Override
			public void onWaitingCardSucc(CardType cardType) {
				//等待刷卡成功处理
				if(cardType == null || cardType.name() == null){
					// A missing card type cannot be routed, so it is reported as a swipe failure
					// with code E40.
					UIHelper.sendMsgToHandler(handler, SWIP_FAILED, getString(R.string.error_call_dev, ":E40"));
				}else{
					// Stored globally as well, because getPanAndTrack2, registCallback and
					// getTrackData compare AppContext.cardType against "MAGNETIC_CARD" and
					// "IC_CARD".
					AppContext.cardType = cardType.name();
					mCardType = cardType.name();
					AppLogger.info("onWaitingCardSucc,cardType:"+cardType.name());
					getPanAndTrack2();
				}
				
				
			}

			@Override
			public void onError(int errorCode, String errorMsg) {
                // Goes through commonErrorProcess, which splits timeouts, ignored codes and other
                // failures.
                commonErrorProcess(errorCode,getString(R.string.error_call_dev, ":E39#") + errorCode);
			}
		});
	}

	
	/**
	 * Reads user-data slot 0 from the device on a worker thread; success continues to
	 * updateSysNoToPOS, which leads on to nextBusiness.
	 */
	private void readBatchNoSysNo(){
		new Thread(){
			public void run() {
				try{
					
					AppContext.mfapi.MfgetUserData(0, new GetUserDataListener() {

						@Override
						public void onGetUserDataSucc(String batchNoSystemNo) {
							// The string must hold at least 12 characters: for "000123000456" the
							// batch number is "000123" and the tracking number "000456".
							AppContext.batchNo = batchNoSystemNo.substring(0, 6);
							AppContext.systemTrackingNumber = batchNoSystemNo.substring(6, 12);
							updateSysNoToPOS();
							
						}

						@Override
						public void onError(int errorCode, String errorMsg) {
							UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev,":E46#") + errorCode);					
						}
					}, 6000);
				} catch(Exception e){
					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":E64"));
				}
			}
		}.start();
	}
	
	private void updateSysNoToPOS(){
		new Thread(){
			public void run(){
				try{

					// The six-digit tracking number is parsed and incremented before formatting,
					// so "000456" becomes 457 and is passed to Tools.formatSystemTrackingNo.
					AppContext.systemTrackingNumber = Tools.formatSystemTrackingNo(Integer.parseInt(AppContext.systemTrackingNumber)+1);
					
					// The new number is written to slot 1; only a successful write moves on, so a
					// failed write stops the flow with error E49.
					AppContext.mfapi.MfsetUserData(1, AppContext.systemTrackingNumber, new SetUserDataListener(){

						@Override
						public void onError(int errCode, String errDesc) {
							UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,getString(R.string.error_call_dev, ":E49#") + errCode);
						}

						@Override
						public void onSetUserDataSucc() {
							
							nextBusiness();
							
						}
						
					}, 6000);
					
				}catch(Exception e){
									UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":E65"));
				}
				
				
				
			}
			
		}.start();
	}
	/**
	 * 下一步
	 */
	private void nextBusiness() {

		// Each business type opens its own trading screen, which reads the card, PIN and tracking
		// data left in AppContext; types 41 to 71 open theirs without extras.
		if (currentBusinessType == 21) {// 消费
			  
			Intent intent=new Intent(this, MFTrading.class);
			startActivity(intent);

		} else if (currentBusinessType == 92) {// 私有消费
			Intent intent = new Intent(this, MFTrading.class);
			// Only type 92 passes extras, the card type name and its business type, to the shared
			// MFTrading screen.
			intent.putExtra("ICFlag", mCardType);
			intent.putExtra("currentBusinessType", 92);
			startActivity(intent);
		} else if (currentBusinessType == 31) {// 撤销
			startActivity(new Intent(this, MFUndoTrading.class));
		} else if (currentBusinessType == 41) {// 余额查询
			startActivity(new Intent(this, MFBalanceQuery.class));
		} else if (currentBusinessType == 51) {// 信用卡还债
			startActivity(new Intent(this, MFCCPBTrading.class));
		} else if (currentBusinessType == 61) {// 手机充值
			startActivity(new Intent(this, MFMRTrading.class));
		} else if (currentBusinessType == 71) {// 快车刷卡
			startActivity(new Intent(this, MFKcTrading.class));
		} else if (currentBusinessType == 91) {
			Intent intent=new Intent(this,LsyMFTrading.class);
			startActivity(intent);
		}

		// Animations are stopped and this screen finished for every type, including types with no
		// matching branch.
		UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
		finish();
	}
	
	
	private void getPanAndTrack2() {

		// With the "12345" flag only the plain card number is read; no PIN, PBOC or tracking
		// number step follows.
		if ("12345".equals(getIntent().getStringExtra("flag"))) {
			AppContext.mfapi.MfgetPANPlain(new GetPANListener() {

				@Override
				public void onError(int errorCode, String errMsg) {
					AppLogger.error("getPANPlain:"+errorCode+",errMsg:"+errMsg);
					commonErrorProcess(errorCode, getString(R.string.error_call_dev, ":E421#") + errorCode);
				}

				@Override
				public void onGetPANSucc(String cardNo) {
					// The full number goes to creditCardNoField48 and a masked copy to
					// creditCardNoForShow for later screens.
					AppContext.creditCardNoField48 = cardNo;
					AppContext.creditCardNoForShow = Tools.hideCardNo(AppContext.creditCardNoField48);
					AppLogger.info("卡号==========="+AppContext.creditCardNoForShow);
					UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
					
					// Finishing here returns to the previous screen, which can read the stored
					// card number.
					finish();
				}
			});

		} else {

			// For a magnetic card the track is requested now; the IC path gets its track 2 from
			// the PBOC result instead.
			if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
				AppLogger.error("getPanAndTrack2=======");
				getTrackData();
			}
			// Runs straight after the track request, so the next step does not wait for the track
			// callback.
			registCallback();

		}
	}

	// 注册回调
	@SuppressLint("SimpleDateFormat")
	private void registCallback() {

		// Magnetic cards go straight to the PIN dialog, except type 92, which first checks the
		// card with the server.
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {

			// 磁条卡交易
			if(currentBusinessType==92){
				// checkCreditCard reads AppContext.debitCardNoField2 itself, so the track data
				// must be stored before its request is built.
				checkCreditCard(AppContext.debitCardNoField2);
			}else{
				UIHelper.sendMsgToHandler(handler, INPUT_PIN);
			}

		} else if ("IC_CARD".equals(AppContext.cardType)) {

			// Contact, contactless and "magic" cards are all allowed, and online authorisation is
			// forced; the other amount is twelve zeros.
			StartPBOCParam startPBOCParam = new StartPBOCParam();
			startPBOCParam.setAuthorizedAmount(AppContext.amount);
			startPBOCParam.setForbidContactCard(false);
			startPBOCParam.setForbidContactlessCard(false);
			startPBOCParam.setForbidMagicCard(false);
			startPBOCParam.setForceOnline(true);
			startPBOCParam.setOtherAmount("000000000000");
			// The stamp is built as yyMMddHHmmss; its first six characters are the yyMMdd date and
			// the last six the HHmmss time for the chip.
			SimpleDateFormat df = new SimpleDateFormat("yyMMddHHmmss");//设置日期格式
			String tradeTime = df.format(new Date());// 获取当前时间
			startPBOCParam.setDate(tradeTime.substring(0, 6));
			startPBOCParam.setTime(tradeTime.substring(6, 12));

			AppLogger.error("是ic卡");
			// 撤销
			if (currentBusinessType == 31) {
				// The comments map 0x20 to void and 0x30 to balance; every other type, repayment
				// and purchase included, uses 0x00.
				startPBOCParam.setTransactionType((byte) 0x20);
			}
			// 余额
			else if (currentBusinessType == 41) {
				startPBOCParam.setTransactionType((byte) 0x30);
			}
			// 还债，消费
			else {
				AppLogger.error("开启pboc");
				startPBOCParam.setTransactionType((byte) 0x00);
			}

			// 启动IC卡交易
			AppContext.mfapi.MfstartPBOC(startPBOCParam, new EMVProcessListener() {

				// PBOC failures use code E42 here and E43 in the start listener so the two stages
				// can be told apart.
				@Override
				public void onError(int errorCode, String errorMsg) {
					commonErrorProcess(errorCode, getString(R.string.error_call_dev, ":E42#") + errorCode);
				}

				@Override
				public void onEMVProcessSucc(MPosEMVProcessResult result) {
					// 处理磁道信息
					// 这儿获取到的track2可能用d或者大写D代替了=，所以要替换成=
					String track2 = result.getTrack2().replace("d", "=");
					// Devices mark the field separator as d or D; a lower-case d is tried first,
					// the upper-case D only if no '=' resulted. For example
					// "6212345678901234D2512101F" becomes "6212345678901234=2512101F".
					if (!track2.contains("=")) {
						track2 = result.getTrack2().replace("D", "=");
					}
					track2 = track2.toUpperCase();
					// Uppercasing first means both f and F padding cut the string at the first F,
					// so the example above ends as "6212345678901234=2512101".
					if (track2.indexOf("F") != -1) {
						track2 = track2.substring(0, track2.indexOf("F"));
					}
					AppContext.track2Data = track2;
					AppLogger.error("track2=========");

					// 获取银行卡有效期()
					int validityIndex = track2.indexOf("=");
					// The four characters after '=' are the expiry; in the example they are
					// "2512", and track 2 must contain '=' for this and the next line.
					AppContext.validity = track2.substring(validityIndex + 1, validityIndex + 5);
					AppContext.panSerial = result.getPanSerial();
					// The card number is everything before '='; in the example "6212345678901234".
					AppContext.debitCardNoField2 = track2.substring(0, track2.indexOf("="));
					// 撤销应与账单卡号后4位一致
					if (currentBusinessType == 31) {
						// A void must use the card of the original order: the last four digits of
						// the card just read, "1234" in the example, are compared with the last
						// four of debitCardNoForShow from that order.
						int index_One = AppContext.debitCardNoField2.length();
						String targetOne = AppContext.debitCardNoField2.substring(index_One - 4, index_One);
						int index_Two = AppContext.debitCardNoForShow.length();
						String targetTwo = AppContext.debitCardNoForShow.substring(index_Two - 4, index_Two);
						// 卡号后4位不相同
						if (!targetOne.equals(targetTwo)) {
							// 弹出提示
							Tools.showToast(MFSwipAndPIN.this, getString(R.string.plz_swipe_err));
							Tools.closeDialog();
							cancelOperate();
							return;
						}
					}
					// Overwritten only after the void check, because the check needs the old
					// masked number from the order.
					AppContext.debitCardNoForShow = Tools.hideCardNo(AppContext.debitCardNoField2);

					// SWIP_SUCCESS only updates the screen to the PIN prompt layout; the dialog
					// itself is opened by INPUT_PIN from the start listener.
					UIHelper.sendMsgToHandler(handler, SWIP_SUCCESS);

				}
			}, new PBOCStartListener() {
				@Override
				public void onError(int errorCode, String errorMsg) {
					commonErrorProcess(errorCode, getString(R.string.error_call_dev, ":E43#") + errorCode);
				}

				@Override
				public void onPBOCStartSuccess(StartPBOCResult result) {
					// The chip data bytes become a hex string for the field 55 value of the later
					// ISO 8583 message.
					AppContext.field55 = ISO8583Utile.bytesToHexString(result.getICCardData());
					
					if(currentBusinessType==92){
						checkCreditCard(AppContext.debitCardNoField2);
					}else{
						UIHelper.sendMsgToHandler(handler, INPUT_PIN);
					}

				}
			});
		}
	}

	/**
	 * Asks the device to encrypt the PIN typed in the dialog; on success the PIN block is stored
	 * as hex and the flow goes on to PIN_SUCCESS.
	 */
	private void getPinblock(String pwd) {

		AppContext.mfapi.MfgetEncPinblock(pwd, new GetEncPinblockListener() {

			// Errors here are logged and reported to the handler as PIN_FAILED.
			@Override
			public void onError(int errorCode, String errorMsg) {
				String message = "arg0 --> "+errorCode+"  arg1 ---> "+errorMsg;
				AppLogger.info(message);
				// Error code and text go to the handler, where only code 36369 cancels the
				// transaction and others show a toast.
				UIHelper.sendMsgToHandler(handler, PIN_FAILED, errorCode, errorMsg);
			}

			@Override
			public void GetEncPinblockSucc(byte[] pinblock) {
				AppContext.pinBlock = ISO8583Utile.bytesToHexString(pinblock);
				// For magnetic cards the track is read again just before PIN_SUCCESS; for chips
				// getTrackData does nothing.
				getTrackData();
				UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
			}
		});
	}

	/**
	 * 准备数据
	 */
	private void getTrackData() {

		// Only magnetic cards have a plain track to read; the parsing below mirrors the IC track 2
		// handling.
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {

			AppContext.mfapi.MfgetTrackDataPlain(new GetTrackDataPlainListener() {

				@Override
				public void onGetTrackDataPlainSucc(String track1, String result, String track3) {
					// Same separator rule as the IC path: lower-case d first, then upper-case D if
					// no '=' resulted, then uppercase and cut at the first F.
					String track2 = result.replace("d", "=");
					if (!track2.contains("=")) {
						track2 = result.replace("D", "=");
					}
					track2 = track2.toUpperCase();
					if (track2.indexOf("F") != -1) {
						track2 = track2.substring(0, track2.indexOf("F"));
					}
					AppContext.track2Data = track2;
					AppContext.debitCardNoField2 = track2.substring(0, track2.indexOf("="));
					AppContext.debitCardNoForShow = Tools.hideCardNo(track2.substring(0, track2.indexOf("=")));
				}

				@Override
				public void onError(int errorCode, String errorMsg) {
					String message = errorCode + " --> " + errorMsg;
					Log.i(message);
					// The card fields are cleared on failure so later screens cannot use a number
					// from an earlier card.
					AppContext.track2Data = null;
					AppContext.debitCardNoField2 = null;
					AppContext.debitCardNoForShow = null;
					commonErrorProcess(errorCode, message);
				}
			});
		}
	}

	/**
	 * Swaps the card prompt for the PIN prompt and shows the masked card number in the field each
	 * business type uses.
	 */
	private void chgeEnterPIN() {
			UIHelper.sendMsgToHandler(handler, STOP_SWIP_INSERT_ANIM);
			pageTitle.setText(getString(R.string.plz_enter_pin));

			// Repayment (51) and top-up (61) already use the main card field for other data, so
			// the paying card goes in a second field.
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

	private void enterPINforMagneticCard() {
		InputPinParameter inputPinParameter = new InputPinParameter();

		inputPinParameter.setCardNO(AppContext.debitCardNoField2);
		inputPinParameter.setTimeout(96);
		inputPinParameter.setAmount(AppContext.amount);
		AppContext.mfapi.MfinputPin(inputPinParameter, new InputPinListener() {

			@Override
			public void onInputPinSucc(byte[] pinblock) {
				AppContext.pinBlock = ISO8583Utile.bytesToHexString(pinblock);
				UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
			}

			@Override
			public void onError(int errorCode, String errorMsg) {
				commonErrorProcess(errorCode, getString(R.string.error_call_dev, ":E44#") + errorCode);
			}
		});
	}

	/**
	 * Resets the device, then for the listed types opens the screen the transaction started from
	 * before finishing; with the "12345" flag it only finishes.
	 */
	private void cancelOperate() {
		Tools.showToast(this, getString(R.string.user_cancle));
		Tools.resetDevice(DevizeType.MF);

		if (!"12345".equals(getIntent().getStringExtra("flag"))) {
			if (currentBusinessType == 31) {
				startActivity(new Intent(this, OrderScreen.class));
			} else if (currentBusinessType == 21) {// 消费
				// Purchases return to the VIP screen when the VIP flag is "S" or "Y", passing the
				// VIP content along.
				if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
					Intent intent = new Intent(this, ConsumeScreenVip.class);
					intent.putExtra("content", AppContext.getVipContent());
					startActivity(intent);
				} else {
					startActivity(new Intent(this, ConsumeScreen.class));
				}
			} else if (currentBusinessType == 92) {// 私有消费回具体子界面
				startActivity(new Intent(this, UIRzSwipCardOne.class));
			} else if (currentBusinessType == 41) {// 余额查询
				AppContext.whichPage = NaviPage.TOOL;
				startActivity(new Intent(this, UINavi.class));
			} else if (currentBusinessType == 51) {
			} else if (currentBusinessType == 91) {
				closeDevice();
			}
		}
		// Sent before finish so no pending swap message restarts an animation on the closing
		// screen.
		UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
		finish();
	}

	/**
	 * 消息处理
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		// Every device result and button press comes through here, so UI changes run on the thread
		// that created the handler, the one that built the activity.
		public void handleMessage(Message msg) {

			switch (msg.what) {

			// Any failed request or code other than "00" ends the screen with a fixed message.
			case CHECK_FAILED:
				Tools.showToast(MFSwipAndPIN.this, "校验信用卡失败");
				finish();
				return;
			case CHECK_SUCCESS:
				// After a code of "00", resultCode decides: "00" opens the PIN dialog, "01" and
				// "02" show their own messages and finish, and any other value does nothing.
				if ("00".equals(resultCode)) {
					enterPIN();
				} else if ("01".equals(resultCode)) {
					Tools.showToast(MFSwipAndPIN.this, getString(R.string.t0_credit_not_support));
					finish();
				} else if ("02".equals(resultCode)) {
					Tools.showToast(MFSwipAndPIN.this, getString(R.string.t0_credit_not_credit));
					finish();
				}
				
				return;

			// START_INSERT and START_SWIP schedule each other DURATION apart; clearing the
			// opposite message first keeps only one loop pending.
			case START_INSERT:
				startINPUT();
				handler.removeMessages(START_SWIP);
				handler.sendEmptyMessageDelayed(START_SWIP, DURATION);
				break;
			case INPUT_PIN:

				enterPIN();

				break;

			case START_SWIP:
				startSwip(0);
				handler.removeMessages(START_INSERT);
				handler.sendEmptyMessageDelayed(START_INSERT, DURATION);
				break;
			// Clears both pending loop messages before changing images, otherwise a delayed swap
			// would bring the card prompt back over the hand.
			case STOP_SWIP_INSERT_ANIM:
				handler.removeMessages(START_SWIP);
				handler.removeMessages(START_INSERT);
				// 先取消两个图片的动画
				icCard.clearAnimation();
				magneticCard.clearAnimation();
				changeToPWDAnim();
				break;
			case STOP_ALL_ANIM:
				handler.removeMessages(START_SWIP);
				handler.removeMessages(START_INSERT);
				// 取消三个动画
				icCard.clearAnimation();
				magneticCard.clearAnimation();
				hand.clearAnimation();
				break;
			case SWIP_SUCCESS:
				chgeEnterPIN();
				break;
			case SWIP_FAILED:
				String errMsg1 = msg.obj == null ? "" : (String) msg.obj;
				// These four device codes cancel the transaction and return to the start screen;
				// any other code only shows its message.
				if ((msg.arg1 == 36369) || (msg.arg1 == 36370) || (msg.arg1 == 21) || (msg.arg1 == 36352)) {
					cancelOperate();
				} else {
					Tools.showToast(MFSwipAndPIN.this, errMsg1);
				}
				break;
			case PIN_FAILED:
				String errMsg2 = msg.obj == null ? "" : (String) msg.obj;
				// Only code 36369 cancels during PIN entry; other codes leave the screen open with
				// a toast.
				if (msg.arg1 == 36369) {
					cancelOperate();
				} else {
					Tools.showToast(MFSwipAndPIN.this, "input pin error:" + msg.arg1 + errMsg2);
				}
				break;
			case PIN_SUCCESS:
				// Type 81 skips the batch and tracking number step and goes straight to
				// UIPayerActivity with the transfer bean.
				if (currentBusinessType == 81) {
					AppContext.kkpinbloctype = "1";
					Intent intent = new Intent(MFSwipAndPIN.this, UIPayerActivity.class);
					intent.putExtra("bean", extra);
					startActivity(intent);
					Tools.resetDevice(DevizeType.MF);
					finish();
					return;
				}
				AppLogger.info("AppContext.pinBlock 2=======================");
				// For all other types PIN_SUCCESS continues with the device batch and tracking
				// number read.
				readBatchNoSysNo();
				break;
			case CREATE_PINBLOK:
				String truePwd = (String) msg.obj;
				// 有密码交易且没有输入密码给全F密钥
				if (TextUtils.isEmpty(truePwd)) {
					// An empty PIN is sent on as sixteen F characters instead of asking the device
					// to encrypt it.
					AppContext.pinBlock = "FFFFFFFFFFFFFFFF";
					UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
					return;
				}
				getPinblock(truePwd);
				break;
			// Sent by the dialog's cancel text; type 91 also closes the device before the screen
			// finishes.
			case DEV_INTERACT_CANCLE:
				if (currentBusinessType == 91){
					closeDevice();
				}
				finish();
				break;
			case DEV_INTERACT_ERR:
				// 555 is the value commonErrorProcess sends for a timeout: cancel, then show the
				// timeout message.
				if (msg.arg1 == 555) {
					cancelOperate();
					Tools.showToast(MFSwipAndPIN.this, getString(R.string.error_operator_timeout,
							getString(R.string.error_cancel_trade_tips)));
				} else {
					Tools.showToast(MFSwipAndPIN.this, msg.obj == null ? "" : (String) msg.obj);
				}
				break;
			default:
				break;
			}
		}
	};


	@Override
	public void onClick(View v) {
		// Only the header back button is wired to this listener, and it cancels the transaction
		// like the hardware back key.
		switch (v.getId()) {
		case R.id.main_head_back:
			cancelOperate();
			break;
		default:
			break;
		}

	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are reported as handled so they do nothing, back cancels the transaction,
		// and every other key goes to the default handling.
		boolean isdown = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			break;
		case KeyEvent.KEYCODE_BACK:
			cancelOperate();
			break;
		default:
			isdown = super.onKeyDown(keyCode, event);
			break;
		}
		return isdown;
	}

	/**
	 * Dismisses the PIN dialog if it is still open; the dialog belongs to this activity.
	 */
	protected void onDestroy() {
		handler = null;
		if (pwdEnterDialog != null && pwdEnterDialog.isShowing()) {
			pwdEnterDialog.dismiss();
		}
		pwdEnterDialog = null;
		super.onDestroy();
	}


	/**
	 * The swipe and PIN results use plus and minus pairs; every message id here must differ from
	 * the others, INPUT_PIN included.
	 */
	private static final int PIN_SUCCESS = 200;
	private static final int PIN_FAILED = -200;
	private static final int SWIP_SUCCESS = 100;
	private static final int SWIP_FAILED = -100;

	private static final int START_SWIP = 1234;
	private static final int START_INSERT = 4321;
	/**
	 * DURATION is both each animation's length and the delay between loop swaps, so both change
	 * together.
	 */
	private static final int DURATION = 2000;
	private static final int MAGIC_GET_PAN_SUCC = 101;
	private static final int CHECK_SUCCESS = 3;
	private static final int CHECK_FAILED = 2;

	/**
	 * Splits device errors three ways: codes 12 and 18 send nothing, codes 3 and 36368 are sent as
	 * a timeout with 555, and the rest become SWIP_FAILED with code and text.
	 */
	private void commonErrorProcess(int errorCode, String errorMsg) {
		if ((errorCode == 12 || errorCode == 18)) {
		} else if (((errorCode == 3) || (errorCode == 3)) || (errorCode == 36368)) {// 操作超时，超时时未检测到交易数据，操作失败
			UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, 555);
		} else {
			UIHelper.sendMsgToHandler(handler, SWIP_FAILED, errorCode, errorMsg);
		}
	}

	private static final int STOP_SWIP_INSERT_ANIM = 54;

	private static final int STOP_ALL_ANIM = 342;

	private static final int DEV_INTERACT_ERR = 2312;

	private static final int CREATE_PINBLOK = 234;

	private static final int DEV_INTERACT_CANCLE = 235;

	/**
	 * Closes the device on a worker thread; both callbacks only log, so closing never changes the
	 * screen.
	 */
	private void closeDevice() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				AppContext.mfapi.MfcloseDevice(new CloseDeviceListener() {
					@Override
					public void onError(int errorCode, String errorMsg) {
						AppLogger.info("+++++++++++++++++onError");
					}

					@Override
					public void closeSucc() {
						AppLogger.info("+++++++++++++++++closeSucc");
					}
				});
			}
		}).start();
	}

	/**
	 * Builds and shows the PIN dialog; its buttons feed the handler, which either creates the PIN
	 * block or cancels.
	 */
	private void enterPIN() {
		//移除动画
		UIHelper.sendMsgToHandler(handler,STOP_ALL_ANIM);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View dialogView = inflater.inflate(R.layout.input_pwd_layout, null);

		TextView amountTitle = (TextView) dialogView.findViewById(R.id.amount_title32);
		TextView amountView = (TextView) dialogView.findViewById(R.id.amount_value32);
		amountView.setText(AppContext.amountForShow);
		TextView cardView = (TextView) dialogView.findViewById(R.id.card_number132);
		TextView cardTitleView = (TextView) dialogView.findViewById(R.id.card_title132);
		// The card line shows the masked number built from debitCardNoField2; type 51 replaces it
		// below.
		cardView.setText(Tools.hideCardNo(AppContext.debitCardNoField2));

		final EditText pwd = (EditText) dialogView.findViewById(R.id.input_pwd_32);
		
		if (currentBusinessType == 51) {
			cardTitleView.setText(R.string.ccpb_card_title);
			cardView.setText(AppContext.creditCardNoForShow);
			
			TextView creditCardTitle = (TextView) dialogView.findViewById(R.id.card_title32);
			creditCardTitle.setVisibility(View.VISIBLE);
			creditCardTitle.setText(R.string.card_no_title);
			TextView creditNumber = (TextView) dialogView.findViewById(R.id.card_number32);
			creditNumber.setVisibility(View.VISIBLE);
			creditNumber.setText(AppContext.debitCardNoForShow);
			if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
				creditNumber.setText(Tools.hideCardNo(AppContext.debitCardNoField2));
			}
		} else if (currentBusinessType == 61) {
			TextView creditCardTitle = (TextView) dialogView.findViewById(R.id.ext_data_title32);
			creditCardTitle.setVisibility(View.GONE);
			creditCardTitle.setText(R.string.sjcz_bankcardno_title);
			TextView creditNumber = (TextView) dialogView.findViewById(R.id.ext_data32);
			creditNumber.setVisibility(View.GONE);
			creditNumber.setText(AppContext.debitCardNoForShow);
		}

		String showText = getString(R.string.consume);
		if (currentBusinessType == 41) {
			// A balance query has no amount, so the shared show-amount is set to "0.00" and its
			// views are hidden.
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
		}else if (currentBusinessType == 91) {
			showText = getString(R.string.tool_lsy_title);
			amountView.setText(AppContext.lsyAmountForShow);
			
		}

		TextView alertTitle = (TextView) dialogView.findViewById(R.id.main_head_title);
		alertTitle.setText(showText);

		ImageView icon = (ImageView) dialogView.findViewById(R.id.main_head_back);
		icon.setVisibility(View.VISIBLE);
		icon.setImageResource(R.drawable.app_icon_small);

		TextView cancelTrade = (TextView) dialogView.findViewById(R.id.main_head_right_text);
		cancelTrade.setVisibility(View.VISIBLE);
		cancelTrade.setText(getString(R.string.btn_cancel));
		cancelTrade.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The handler is notified before the dialog closes.
				UIHelper.sendMsgToHandler(handler, DEV_INTERACT_CANCLE, 555);
				pwdEnterDialog.dismiss();
				return;
			}
		});

		Button pwd_ok_btn = (Button) dialogView.findViewById(R.id.pwd_ok_btn_14);

		pwd_ok_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The typed text is sent as is; CREATE_PINBLOK turns an empty value into the all-F
				// block, otherwise the device encrypts it.
				UIHelper.sendMsgToHandler(handler, CREATE_PINBLOK, pwd.getText().toString());

				if (pwdEnterDialog.isShowing()) {
					pwdEnterDialog.dismiss();
				}

			}
		});

		pwdEnterDialog = new Dialog(this, R.style.MyDialogs);
		pwdEnterDialog.setContentView(dialogView);
		// The dialog can only be left through its two buttons, so each path ends in CREATE_PINBLOK
		// or DEV_INTERACT_CANCLE.
		pwdEnterDialog.setCancelable(false);
		pwdEnterDialog.setCanceledOnTouchOutside(false);
		pwdEnterDialog.show();

	}

	/**
	 * Guards checkCreditCard so a second call while set returns at once without another request.
	 */
	private boolean isSending = false;

	/**
	 * Posts AppContext.debitCardNoField2 as "cardNo" on a worker thread and passes the answer to
	 * the handler as CHECK_SUCCESS or CHECK_FAILED.
	 */
	private void checkCreditCard(final String cardNum) {
		if (isSending) {
			return;
		}
		isSending = true;
		new Thread() {
			public void run() {

				Map<String, String> params = new HashMap<String, String>();
				params.put("cardNo", AppContext.debitCardNoField2);
				AppLogger.info("cardNo------------------->");

				try {
					String json = Caller.doPost1(params, "", "Android", "https://api.example/customerapp//validCreditAndBank");
					JSONObject jsonObject = new JSONObject(json);
					// The fields are stored before the message is posted, so CHECK_SUCCESS reads
					// the values from this reply.
					code = jsonObject.optString("code");
					resultCode = jsonObject.optString("resultCode");
					msg = jsonObject.optString("msg");
					if ("00".equals(code)) { // 成功
						UIHelper.sendMsgToHandler(handler, CHECK_SUCCESS);
					} else {
						UIHelper.sendMsgToHandler(handler, CHECK_FAILED);
					}
				} catch (Exception e1) {
					// A network or JSON failure is treated like a rejected card: CHECK_FAILED
					// shows its message and finishes.
					UIHelper.sendMsgToHandler(handler, CHECK_FAILED, e1);
				}
			};
		}.start();
	};
}
