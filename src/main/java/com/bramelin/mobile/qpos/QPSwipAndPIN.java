/*
 * Runs one card-reader session: it reads a card by swipe or chip, gets a PIN, and then opens the
 * trading screen that matches the business type. onCreate lays out the screen for the business
 * type and starts ldRequestCard on a worker thread. ldRequestCard first asks the reader for its ID
 * if AppContext.qposisKeyboard is not yet known, and otherwise starts a trade.
 * MyQPOSServiceListener, registered in onResume, stores card, track and PIN data in static
 * AppContext fields and posts message codes to handler, which runs the UI steps on the main
 * thread. A PIN_SUCCESS message bumps the tracking number and writes it to the reader, and a
 * successful onSetParamsResult then calls nextBusiness.
 */
package com.bramelin.mobile.qpos;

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
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dspread.xpos.QPOSService;
import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.http.facade.Caller;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 刷卡输入页面
 * 包含刷卡、插卡和密码输入功能
 */
public class QPSwipAndPIN extends Activity implements View.OnClickListener{
	
	/**
	 * Set to "IC_CARD" or "MAGNETIC_CARD" by the trade callbacks; nextBusiness passes it as the
	 * ICFlag extra for business type 92.
	 */
	private String mCardType = "";
	/**
	 * Stage marker that is written as the flow moves from reading the ID, to starting the trade,
	 * to writing the batch and tracking numbers.
	 */
	enum QPOS_STEP { QPOS_STEP_GET_INIT, QPOS_STEP_GET_QPOSID, QPOS_STEP_GET_BATCN_NO, QPOS_STEP_DO_TRADE};
	public QPOS_STEP qpos_step = QPOS_STEP.QPOS_STEP_GET_INIT;
	/**
	 * One listener per activity instance; onResume hands it to the shared AppContext.qpos so
	 * reader callbacks reach this screen.
	 */
	private QPOSService.QPOSServiceListener initlistener = new MyQPOSServiceListener();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//保持屏幕长亮
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The layout must be set before setupView, because setupView looks up its views by id.
		setContentView(R.layout.ldswipcard_layout);
		// setupView also reads the businessType extra into currentBusinessType, so it has to run
		// before the business-type check below.
		setupView();
		
		// Business type 61 and the 12345 intent flag start the alternating swipe/insert loop
		// through the handler. Every other case loops only the swipe picture, because -1 is
		// Animation.INFINITE.
		if (currentBusinessType == 61) {
			UIHelper.sendMsgToHandler(handler, START_SWIP);
		}else{
			if (12345 == getIntent().getFlags()) {
				UIHelper.sendMsgToHandler(handler, START_SWIP);
			}else{
				startSwip(-1);
			}
		}
		// Clears any expiry date left from an earlier card. The swipe and chip callbacks set it
		// again for the new card.
		AppContext.validity = null;		
		//开始业务
		startBusiness();
	}
	
	@Override
	protected void onResume() {		
		super.onResume();	
		// The listener is registered again on each resume, so callbacks from the shared reader
		// object come back to this instance after another screen has used it.
		AppContext.qpos.initListener(initlistener);
	}
	
	
	private ImageView magneticCard;
	private ImageView pos_icon;
	private ImageView icCard;
	private ImageView hand;
	private TextView pageTitle,cardNumber;
	/**
	 * Transfer bean; it is read only for business type 81 and passed on to UIPayerActivity when
	 * the PIN succeeds.
	 */
	private UIMoneyBean extra;
	private String code;
	/**
	 * code, resultCode and msg are written by the checkCreditCard worker thread and read by the
	 * handler when CHECK_SUCCESS arrives.
	 */
	private String resultCode;
	private String msg;
	/**
	 * Set when ldRequestCard starts; timeAnalysis logs the milliseconds elapsed from this point.
	 */
	private long startTime;
	/**
	 * Guard for checkCreditCard. Once it is set, no further check request is posted from this
	 * activity instance.
	 */
	private boolean isSending = false;
	/**
	 * Binds the animation and title views and fills the amount and card rows for the business
	 * type. The type comes from the "businessType" intent extra and is 21 when that extra is
	 * missing.
	 */
	private void setupView(){
		magneticCard = (ImageView) this.findViewById(R.id.magnetic_card_img);
		pos_icon = (ImageView) this.findViewById(R.id.pos_icon);
		icCard = (ImageView) this.findViewById(R.id.ic_card_img);
		hand = (ImageView) this.findViewById(R.id.hand);
		pageTitle = (TextView) this.findViewById(R.id.main_head_title);
		pageTitle.setText(getString(R.string.plz_swipe));
		TextView smallTitle = (TextView) findViewById(R.id.small_label);
		smallTitle.setVisibility(View.VISIBLE);
		TextView amountTitle = (TextView) findViewById(R.id.amount_title);
		cardNumber = (TextView) findViewById(R.id.card_number1);
		cardNumber.setVisibility(View.INVISIBLE);
		
		this.findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		
		//当前的业务类型
		currentBusinessType = this.getIntent().getIntExtra("businessType", 21);
		//处理抬头和下面业务类型
		if (currentBusinessType == 31) {
			smallTitle.setText(getString(R.string.repeal_));
			amountTitle.setText(getString(R.string.repeal_amount));
			((TextView)this.findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
		}else if (currentBusinessType == 21 || currentBusinessType == 92) {
			smallTitle.setText(getString(R.string.consume_));
			amountTitle.setText(getString(R.string.consume_amount));
			((TextView)this.findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
		}else if (currentBusinessType == 41) {
			smallTitle.setText(getString(R.string.balance_));
			// Setting INVISIBLE and then GONE leaves the row GONE, so a balance query shows no
			// amount row at all.
			amountTitle.setVisibility(View.INVISIBLE);
			amountTitle.setVisibility(View.GONE);
			this.findViewById(R.id.amount_value).setVisibility(View.GONE);
		}else if (currentBusinessType == 51) {
			smallTitle.setText(getString(R.string.tool_function_sub_title1));
			this.findViewById(R.id.tip).setVisibility(View.GONE);
			this.findViewById(R.id.help_layout_11).setVisibility(View.GONE);
			// For type 51, the 12345 flag means only a card number is being read, so the amount
			// block is hidden. Otherwise the screen shows the card read earlier
			// (creditCardNoForShow), the amount and the advance amount.
			if(12345 == getIntent().getFlags()){
				findViewById(R.id.amount_layout).setVisibility(View.GONE);
				pageTitle.setText(getString(R.string.tool_function_sub_title2));
			} else {
				pageTitle.setText(getString(R.string.tool_function_sub_title3));
				((TextView)this.findViewById(R.id.card_title1)).setText(R.string.content_sub_title1);
				cardNumber.setText(AppContext.creditCardNoForShow);
				((TextView)this.findViewById(R.id.amount_title)).setText(getString(R.string.ccpb_edit_text_tips_1));
				((TextView)this.findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
				
				//显示垫资金额
				((TextView)this.findViewById(R.id.ccpb_amount_title)).setVisibility(View.VISIBLE);
				TextView ccpb_amount_value = (TextView)this.findViewById(R.id.ccpb_amount_value);
				ccpb_amount_value.setVisibility(View.VISIBLE);
				ccpb_amount_value.setText(AppContext.ccpbAmountForShow);
			}
		}else if (currentBusinessType == 61) {
			smallTitle.setText(getString(R.string.tool_cz_title));
			this.findViewById(R.id.tip).setVisibility(View.GONE);
			this.findViewById(R.id.help_layout_11).setVisibility(View.GONE);
			amountTitle.setText(getString(R.string.phoneno_title));
			((TextView)this.findViewById(R.id.amount_value)).setText(AppContext.phonenumber);
			((TextView)this.findViewById(R.id.card_title1)).setText(R.string.cz_amount_title);
			((TextView)this.findViewById(R.id.card_number1)).setText(AppContext.rcgAmountForShow);
			
			// Recharge shows two amounts: the recharge value in card_number1 and the amount
			// actually charged in card_number.
			TextView cardTitle = (TextView) this.findViewById(R.id.card_title);
			cardTitle.setVisibility(View.VISIBLE);
			cardTitle.setText(R.string.acturl_amount_title);
			TextView acturlAmountValue = (TextView) this.findViewById(R.id.card_number);
			acturlAmountValue.setVisibility(View.VISIBLE);
			acturlAmountValue.setText(AppContext.amountForShow);

		}else if(currentBusinessType == 71){
			smallTitle.setText(getString(R.string.kc_account));
			amountTitle.setText(getString(R.string.kc_kc_amount));
			((TextView)this.findViewById(R.id.amount_value)).setText(AppContext.amountForShow);
		}else if (currentBusinessType == 81) {
			// The bean is required for type 81; its amount and receiver card are shown here and
			// reused after the PIN is entered.
			extra = (UIMoneyBean) this.getIntent().getSerializableExtra("bean");
			((TextView)this.findViewById(R.id.main_head_title)).setText("转账-请刷卡");
			amountTitle.setText("转账金额:");
			((TextView)this.findViewById(R.id.amount_value)).setText(extra.getAmount()+"元");
			TextView card_kk_num = (TextView) this.findViewById(R.id.card_kk_num);
			TextView card_kk_num1 = (TextView) this.findViewById(R.id.card_kk_num1);
			card_kk_num.setVisibility(View.VISIBLE);
			card_kk_num1.setVisibility(View.VISIBLE);
			card_kk_num1.setText(extra.getReceiverBankCard());
		}else if (currentBusinessType == 91) {
			((TextView)this.findViewById(R.id.main_head_title)).setText("乐收银-请刷卡");
			amountTitle.setText("刷卡金额:");
			((TextView)this.findViewById(R.id.amount_value)).setText(AppContext.lsyAmountForShow+"元");
		}
	}

	/**
	 * Shows the magnetic-card picture and slides it horizontally. repeat goes straight to
	 * setRepeatCount, so 0 plays a single pass for the handler ping-pong and -1 loops until
	 * cleared.
	 */
	@SuppressLint("NewApi") 
	private void startSwip(int repeat){
		icCard.clearAnimation();
		icCard.setVisibility(View.INVISIBLE);
		magneticCard.setVisibility(View.VISIBLE);
		pos_icon.setVisibility(View.VISIBLE);
		if("A19".equals(AppContext.getQposType())){
			pos_icon.setBackground(this.getResources().getDrawable(R.drawable.qpos_a14));
		}else{
			pos_icon.setBackground(this.getResources().getDrawable(R.drawable.qpos_a14));
		}
		
		// Moves from -0.9 to +1.0 of the card image's own width with no vertical movement, over
		// DURATION (2000 ms).
		TranslateAnimation ta1 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -0.9f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0);
		ta1.setDuration(DURATION);
		ta1.setRepeatCount(repeat);
		ta1.setRepeatMode(Animation.RESTART);
		magneticCard.startAnimation(ta1);
		hand.setVisibility(View.GONE);
	}
	
	/**
	 * Chip-insert counterpart of startSwip: it hides the magnetic card and slides the chip-card
	 * picture left once.
	 */
	private void startINPUT(){
		magneticCard.clearAnimation();
		magneticCard.setVisibility(View.INVISIBLE);
		icCard.setVisibility(View.VISIBLE);
		pos_icon.setVisibility(View.VISIBLE);
		if("A19".equals(AppContext.getQposType())){
			pos_icon.setImageResource(R.drawable.qpos_a14);
		}
		// The target X is absolute: half the display width in pixels, to the left. With a
		// 1080-pixel display the card ends 540 pixels left of its start.
		TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE, -AppContext.getDisplayWidth()/2, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		ta.setDuration(DURATION);
		ta.setRepeatCount(0);
		ta.setRepeatMode(Animation.RESTART);
		icCard.startAnimation(ta);
	}
	
	/**
	 * 转换到输密码动画
	 */
	private void changeToPWDAnim(){

		// Both card pictures are hidden and the hand loops with no end. Only STOP_ALL_ANIM, which
		// clears the hand, stops it.
		magneticCard.setVisibility(View.GONE);
		icCard.setVisibility(View.GONE);
		hand.setVisibility(View.VISIBLE);
		pos_icon.setVisibility(View.VISIBLE);
		if("A19".equals(AppContext.getQposType())){
			pos_icon.setImageResource(R.drawable.qpos_a14);
		}
		
		// The hand moves half its own width right and 0.4 of its height down, then restarts.
		TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0.4f);
		ta.setDuration(DURATION);
		ta.setRepeatCount(Animation.INFINITE);
		ta.setRepeatMode(Animation.RESTART);
		hand.startAnimation(ta);
	}

	/**
	 * 当前业务类型
	 */
	private int currentBusinessType;
	
	/**
	 * Runs ldRequestCard off the main thread. Any exception is turned into DEV_INTERACT_ERR with
	 * the E38 text, and the handler shows that text and then cancels the operation.
	 */
	private void startBusiness(){
		new Thread(){
			public void run() {
				try {
					ldRequestCard();
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":E38"));
				}
			};
		}.start();
	}
	
	/**
	 *    功能：设备连接后，开始发送请求读卡的命令
	 * 
	 *    方法名：ldRequestCard 
	 */
	private void ldRequestCard(){
		// Two-pass entry point. When the keyboard flag is unknown it only asks for the reader ID,
		// and onQposIdResult calls this method again with the flag set. Otherwise it starts the
		// actual card read for the business type.
		A.e("开始刷卡操作");
		getString(R.string.consume);
		if(12345 == getIntent().getFlags()){	
			// Twelve zeros act as a zero amount for a card-number-only read. onRequestSetAmount
			// strips the leading zeros, so "000000000000" becomes "" but still goes out as a GOODS
			// amount.
			AppContext.amount = "000000000000";
			getString(R.string.swip_card_for_cardno);
		}else if (currentBusinessType == 51) {
			getString(R.string.tool_xykhk_title);
		}else if (currentBusinessType == 61) {
			getString(R.string.tool_sjcz_title);
		}else if(currentBusinessType == 31){
			getString(R.string.repeal_check);
		}else if(currentBusinessType == 41){
			AppContext.amount = "000000000000";
			getString(R.string.yecx_title);
		}else if(currentBusinessType == 91){
			getString(R.string.lsy_title);
		}
		startTime = System.currentTimeMillis();
		A.i("开始时间----"+startTime);
		// A null or empty flag means the reader ID has not been read in this app session.
		if(AppContext.qposisKeyboard==null||"".equals(AppContext.qposisKeyboard)){
			qpos_step = QPOS_STEP.QPOS_STEP_GET_QPOSID;  
			// 获取设备信息
			AppContext.qpos.getQposId();
		}else{
			// The 12345 flag reads only the card number. The result arrives in onGetCardNoResult,
			// which ends this screen.
			if(12345 == getIntent().getFlags()){
				getPanAndTrack2();	
			}else if(currentBusinessType == 41){
				// An empty amount makes onRequestSetAmount send an INQUIRY instead of a GOODS
				// transaction.
				AppContext.amount ="";  //在余额查询的时候金额设置为空
				AppContext.qpos.resetPosStatus();
				// Order of device calls: reset the reader state, set the trade mode, load the key
				// from AppContext.getTck, then call doTrade. The result comes back in
				// onDoTradeResult.
				AppContext.qpos.setCardTradeMode(QPOSService.CardTradeMode.UNALLOWED_LOW_TRADE);
				String tck = AppContext.getTck();
				qpos_step = QPOS_STEP.QPOS_STEP_GET_INIT;
				AppContext.qpos.setDesKey(tck);
				AppContext.qpos.doTrade(30);
			}else{
				// All other business types use the same sequence as the balance branch but keep
				// the amount set by the earlier screen.
				AppContext.qpos.resetPosStatus();
				AppContext.qpos.setCardTradeMode(QPOSService.CardTradeMode.UNALLOWED_LOW_TRADE);
				String tck = AppContext.getTck();
				qpos_step = QPOS_STEP.QPOS_STEP_GET_INIT;
				AppContext.qpos.setDesKey(tck);
				AppContext.qpos.doTrade(30);
			}				
		}
	}
	
	/**
	 * Posts AppContext.debitCardNoField2 as "cardNo" on a worker thread. A response code of "00"
	 * posts CHECK_SUCCESS; any other code, or any exception, posts CHECK_FAILED. The handler then
	 * decides from resultCode what happens next.
	 */
	private void checkCreditCard(String cardNum){
			if (!isSending) {
			isSending = true;
			new Thread(){
				public void run() {
					Map<String,String> parasMap2= new HashMap<String,String>();
					parasMap2.put("cardNo",AppContext.debitCardNoField2);
					A.i("cardNo------------------->");
					try {
						String restring = Caller.doPost1(parasMap2, "", "Android", "https://v.app.example/customerapp//validCreditAndBank");
						// optString returns "" for a missing key, so a reply without "code" ends
						// in CHECK_FAILED.
						JSONObject js = new JSONObject(restring);
						code = js.optString("code");
						resultCode = js.optString("resultCode");
						msg = js.optString("msg");
						if ("00".equals(code)) {
							UIHelper.sendMsgToHandler(handler, CHECK_SUCCESS);
						}else{
							UIHelper.sendMsgToHandler(handler, CHECK_FAILED);
						}
					} catch (Exception e) {
						UIHelper.sendMsgToHandler(handler, CHECK_FAILED,e);
					}
				}
			}.start();
		}
	}
	
	/**
	 * Increments the tracking number and writes batch number + tracking number + "000" to the
	 * reader as hex text. The reader's confirmation comes back in onSetParamsResult.
	 */
	private void readBatchNoSysNo(){
		new Thread(){
			
			public void run() {
				
				// The tracking number is kept as text. For example, "000041" parses to 41, and 42
				// is handed to Tools.formatSystemTrackingNo.
				AppContext.systemTrackingNumber = Tools.formatSystemTrackingNo(Integer.parseInt(AppContext.systemTrackingNumber)+1);

				// With the six-character batch and tracking values taken from the reader ID, this
				// is a 15-character string. Each ASCII digit becomes two hex characters, giving 30
				// in total.
				String merchantID = AppContext.batchNo + AppContext.systemTrackingNumber + "000";
				AppContext.qpos.setMerchantID(QPOSUtil.byteArray2Hex(merchantID.getBytes()), 5);
			}}.start();
		
	}
	
	
	/**
	 * Opens the trading screen for the business type, then stops the animations and closes this
	 * screen. Type 81 never gets here because PIN_SUCCESS handles it directly.
	 */
	private void nextBusiness(){
		if (currentBusinessType == 21) {
			startActivity(new Intent(QPSwipAndPIN.this,QPTrading.class));
		}else if (currentBusinessType == 92) {
			// Type 92 tells the trading screen whether a chip or magnetic card was read, and under
			// which business type.
			Intent rzTrading = new Intent(QPSwipAndPIN.this,QPTrading.class);
			rzTrading.putExtra("ICFlag", mCardType);
			rzTrading.putExtra("currentBusinessType", 92);
			startActivity(rzTrading);
		}else if (currentBusinessType == 31) {//撤销
			startActivity(new Intent(QPSwipAndPIN.this,QPUndoTrading.class));
		}else if (currentBusinessType == 41) {//余额
			startActivity(new Intent(QPSwipAndPIN.this,QPBalanceQuery.class));
		}else if (currentBusinessType == 51) {//刷卡还款
			startActivity(new Intent(QPSwipAndPIN.this,QPCCPBTrading.class));
		}else if (currentBusinessType == 61) {//充话费
			startActivity(new Intent(QPSwipAndPIN.this,QPMRTrading.class));
		}else if (currentBusinessType == 71) {//开超
			startActivity(new Intent(QPSwipAndPIN.this, QPkcTrading.class));
		}else if (currentBusinessType == 91) {//乐收银
			Intent rzTrading = new Intent(QPSwipAndPIN.this,LsyQPTrading.class);
			startActivity(rzTrading);
		}
		// Clearing the animations goes through the handler so that it runs on the main thread,
		// because nextBusiness is called from a worker thread.
		UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
		finish();
	}
	
	 /**
     * 获取卡号
     */
    private void getPanAndTrack2(){
    	// The reader receives the phone's local time as a 14-digit string with the pattern
    	// yyyyMMddHHmmss.
    	String terminalTime = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
    	AppContext.qpos.getIccCardNo(terminalTime);
	}
	
	
	/**
	 * 改变输入密码内容
	 */
	private void chgeEnterPIN() {
		// Stops the swipe/insert loop through the handler (which also starts the PIN hand
		// animation), switches the title, and shows the masked card number in the row that fits
		// the business type.
		UIHelper.sendMsgToHandler(handler,STOP_SWIP_INSERT_ANIM);
		pageTitle.setText(getString(R.string.plz_enter_pin));
		//此处将刷卡还款和充话费的业务类型特殊处理
		if (currentBusinessType == 51) {
			TextView creditCardTitle = (TextView) this.findViewById(R.id.card_title);
			creditCardTitle.setVisibility(View.VISIBLE);
			creditCardTitle.setText(R.string.content_sub_title2);
			TextView creditNumber = (TextView) this.findViewById(R.id.card_number);
			creditNumber.setVisibility(View.VISIBLE);
			creditNumber.setText(AppContext.debitCardNoForShow);
		}else if (currentBusinessType == 61) {
			TextView creditCardTitle = (TextView) this.findViewById(R.id.ext_data_title);
			creditCardTitle.setVisibility(View.VISIBLE);
			creditCardTitle.setText(R.string.sjcz_bankcardno_title);
			TextView creditNumber = (TextView) this.findViewById(R.id.ext_data);
			creditNumber.setVisibility(View.VISIBLE);
			creditNumber.setText(AppContext.debitCardNoForShow);
		}else {
			cardNumber.setText(AppContext.debitCardNoForShow);
		}
	}
	
	/**
	 *    功能：取消刷卡操作，返回到特定的页面
	 * 
	 *    方法名：cancelOperate 
	 */
	private void cancelOperate() {
		//终止取消操作
		Tools.showToast(this, getString(R.string.user_cancle));
		// With the 12345 flag, no previous page is reopened; the screen simply closes. Types 51
		// and 61 also close without opening a page.
		if (12345 != getIntent().getFlags()) {
			if(currentBusinessType == 31){
				startActivity(new Intent(QPSwipAndPIN.this,OrderScreen.class));
			}else if(currentBusinessType == 21){
				// A VIP flag of "S" or "Y" sends the user back to the VIP consume page, together
				// with its content.
				if (TextUtils.equals("S",AppContext.getVipFlag()) || TextUtils.equals("Y",AppContext.getVipFlag())) {
					Intent intent = new Intent(QPSwipAndPIN.this,ConsumeScreenVip.class);
					intent.putExtra("content", AppContext.getVipContent());
					startActivity(intent);
				}else {
					startActivity(new Intent(QPSwipAndPIN.this,ConsumeScreen.class));
				}
			}else if (currentBusinessType == 92) {
				startActivity(new Intent(QPSwipAndPIN.this,UIRzSwipCardOne.class));
			}else if (currentBusinessType == 41) {
				AppContext.whichPage = NaviPage.TOOL;
				startActivity(new Intent(QPSwipAndPIN.this,UINavi.class));
			}else if (currentBusinessType == 51) {
				
			}else if (currentBusinessType == 61) {
				
			}else if (currentBusinessType == 91) {
				// Leaving a type 91 payment also disconnects the reader over Bluetooth on a worker
				// thread.
				closeDevice();
			}
		}
		// In every case the animations are cleared and this screen closes.
		UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
		finish();
		
		
	}

	@Override
	public void onClick(View v) {
		// Only the header back button is handled; it cancels in the same way as the hardware back
		// key.
		switch (v.getId()) {
		case R.id.main_head_back:
			cancelOperate();
			break;



		default:
			break;
		}
		
	}
	
	/**
	 * 断开设备连接
	 */
	private void closeDevice(){
		// disconnectBT runs on its own thread so the main thread does not wait for the reader.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
					AppContext.qpos.disconnectBT();
			}
		}).start();
	}
	/**统一处理返回键*/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 处理手机的返回按键
		if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode
				|| KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
			// Returning true consumes the volume keys, so pressing them has no effect on this
			// screen.
			return true;
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			// 返回时,取消操作
			cancelOperate();
			// The back key reopens the right previous page through cancelOperate instead of just
			// finishing.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Pending and delayed messages are removed before the handler is dropped. Without this, a
		// queued START_SWIP or START_INSERT could still run against this destroyed screen.
		if(null != handler){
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
		// A dialog still showing when its activity is destroyed would leak its window, so it is
		// dismissed here.
		if (pwdEnterDialog != null && pwdEnterDialog.isShowing()) {
			pwdEnterDialog.dismiss();
		}
		// After this, the START_SWIP, START_INSERT and stop cases skip their self-rescheduling
		// because of their null checks.
		handler = null;
		super.onDestroy();
	}
	
	/**
	 * Message ids for the handler. The only rule they must keep is that all of them are distinct.
	 */
	private static final int SWIP_SUCCESS = 100;
	private static final int SWIP_FAILED = -100;
	private static final int CHECK_SUCCESS = 3;
	private static final int CHECK_FAILED = 2;
	protected static final int SWIP_FAILED_TX = 158;
	private static final int DEV_INTERACT_ERR = 2312;
	protected static final int INPUT_PIN = 156;
	private static final int PIN_SUCCESS = 200;
	private static final int PIN_FAILED = -200;
	private static final int START_SWIP = 1234;
	private static final int START_INSERT = 4321;
	private static final int STOP_SWIP_INSERT_ANIM = 54;
	private static final int STOP_ALL_ANIM = 342;
	private static final int CREATE_PIN = 234;
	private static final int PWDANIMOTION_OPEN = 291;

	/**
	 * Length of each animation pass in milliseconds, and also the delay between swipe and insert
	 * turns, so each picture shows for 2 seconds.
	 */
	private static final int DURATION = 2000;
	private Dialog pwdEnterDialog;

	/**
	 * Main-thread dispatcher for every step posted by the listener callbacks and worker threads.
	 * Each message first closes the progress dialog opened by Tools.showDialog.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			Tools.closeDialog();
					switch (msg.what) {
					case SWIP_SUCCESS:
						chgeEnterPIN();
						break;
					case SWIP_FAILED:
						String swipFailedMsg = msg.obj == null ? "" : (String) msg.obj;
						// These arg1 codes leave the screen through cancelOperate. Any other
						// failure only shows a toast and keeps waiting for a card.
						if (msg.arg1 == 36369 || msg.arg1 == 36370 || msg.arg1 == 21 || msg.arg1 == 36352) {
							cancelOperate();
						}else {
							Tools.showToast(QPSwipAndPIN.this, swipFailedMsg);
						}
						break;
					case SWIP_FAILED_TX:
						// A communication timeout cancels first and then shows its text.
						String swipFailedTxMsg = msg.obj == null ? "" : (String) msg.obj;
						cancelOperate();
						Tools.showToast(QPSwipAndPIN.this, swipFailedTxMsg);
						break;
					case PIN_SUCCESS:
						// A transfer does not write the batch and tracking numbers. It marks the
						// PIN-block type, passes the bean to the payer screen, resets the reader
						// and closes.
						if (currentBusinessType == 81) {
							AppContext.kkpinbloctype="1";
							Intent intent = new Intent(QPSwipAndPIN.this,UIPayerActivity.class);
							intent.putExtra("bean", extra);
							startActivity(intent);
							
							Tools.resetDevice(DevizeType.Qpos);
							finish();
						}else {
							A.i("AppContext.pinBlock 2=======================");
							// Every other type continues by writing the incremented tracking
							// number. The screen changes only when onSetParamsResult reports
							// success.
							qpos_step = QPOS_STEP.QPOS_STEP_GET_BATCN_NO;
							readBatchNoSysNo();// 读取系统参数
						}
						break;
					case PIN_FAILED:
						String failedMsg = msg.obj == null ? "" : (String) msg.obj;
						// 36369 is what onRequestTransactionResult posts for CANCEL, so a cancel
						// on the reader goes back to the previous page. Other PIN errors show a
						// toast with the code and close without navigating.
						if (msg.arg1 == 36369) {
							cancelOperate();
						}else {
							Tools.showToast(QPSwipAndPIN.this, "input pin error:"+msg.arg1+failedMsg);
							finish();
						}
						break;
					case CHECK_SUCCESS:
						// "00": a reader with its own keypad already has the PIN, so the flow goes
						// straight to PIN_SUCCESS; otherwise the PIN dialog opens. "01" and "02"
						// show why the card is refused and close. Any other resultCode leaves the
						// screen as it is.
						if ("00".equals(resultCode)) {
							if ("true".equals(AppContext.qposisKeyboard)) {
								UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
							}else {
								enterPIN();
							}
						}else if ("01".equals(resultCode)) {
							Tools.showToast(QPSwipAndPIN.this, QPSwipAndPIN.this.getString(R.string.t0_credit_not_support));
							finish();
						}else if ("02".equals(resultCode)) {
							Tools.showToast(QPSwipAndPIN.this, QPSwipAndPIN.this.getString(R.string.t0_credit_not_credit));
							finish();
						}
						break;
					case CHECK_FAILED:
						Tools.showToast(QPSwipAndPIN.this, "校验信用卡失败");
						finish();
						break;

					case START_SWIP:
						// Ping-pong loop: each turn plays one animation pass and schedules the
						// other turn after DURATION. removeMessages first keeps at most one
						// pending turn, so repeated posts cannot stack up loops.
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
					// Posted when the reader reports that it is waiting for PIN entry on its own
					// keypad.
					case PWDANIMOTION_OPEN:
						pageTitle.setText("请输入密码");
						changeToPWDAnim();
						break;
					// Ends the swipe/insert loop and switches to the hand animation. STOP_ALL_ANIM
					// below also clears the hand.
					case STOP_SWIP_INSERT_ANIM:
						if (handler != null) {
							handler.removeMessages(START_SWIP);
							handler.removeMessages(START_INSERT);
						}
						icCard.clearAnimation();
						magneticCard.clearAnimation();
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
					case DEV_INTERACT_ERR:
						// arg1 555 comes from commonErrorProcess and shows the timeout text.
						// Otherwise obj carries the message. Either way the operation is
						// cancelled.
						if (msg.arg1 == 555) {
							Tools.showToast(QPSwipAndPIN.this, QPSwipAndPIN.this.getString(R.string.error_operator_timeout,QPSwipAndPIN.this.getString(R.string.error_cancel_trade_tips)));
						}else {
							Tools.showToast(QPSwipAndPIN.this, msg.obj == null ? "" : (String)msg.obj);
						}
						cancelOperate();
						break;
					case INPUT_PIN:
						enterPIN();
						break;
					
					case CREATE_PIN:
						// obj is the text typed in the PIN dialog; it may be empty.
						String pinData = msg.obj == null ? "" : (String) msg.obj;
						createPIN(pinData);
						break;
					default:
						break;
					}
				}
	};
	
	/**
	 * 统一处理设备返回的错误码
	 *  
	  * @param errorCode
	  * @param errorMsg
	 */
	private void commonErrorProcess(int errorCode,String errorMsg) {
		// Codes 12 and 18 are ignored. Codes 3 and 36368 become DEV_INTERACT_ERR with 555, which
		// shows the timeout text. Every other code becomes SWIP_FAILED carrying the code and
		// message.
		switch (errorCode) {
		case 12:
		case 18:
			break;
		case 3:
		case 36368:
			UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,555);
			break;
		default:
			UIHelper.sendMsgToHandler(handler, SWIP_FAILED, errorCode,errorMsg);
			break;
		}
	}
	
	/**
	 * 用户输入交易密码
	 * 
	 *    方法名：enterPIN 
	 */
	private void enterPIN() {
			// Builds the PIN dialog for readers without their own keypad. It shows the amount and
			// the masked card number. OK posts CREATE_PIN with the typed text, and cancel leaves
			// the screen and resets the reader.
			UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
				LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View dialogView = layoutInflater.inflate(R.layout.input_pwd_layout, null);
				TextView tv = (TextView) dialogView.findViewById(R.id.amount_title32);
				TextView tv1 = (TextView) dialogView.findViewById(R.id.amount_value32);
				tv1.setText(AppContext.amountForShow);
				TextView cardNo = (TextView) dialogView.findViewById(R.id.card_number132);
				cardNo.setText(Tools.hideCardNo(AppContext.debitCardNoField2));
				final EditText pwd = (EditText) dialogView.findViewById(R.id.input_pwd_32);
				if (currentBusinessType == 51) {
					TextView creditCardTitle = (TextView) dialogView.findViewById(R.id.card_title32);
					creditCardTitle.setVisibility(View.VISIBLE);
					creditCardTitle.setText(R.string.content_sub_title2);
					TextView creditNumber = (TextView) dialogView.findViewById(R.id.card_number32);
					creditNumber.setVisibility(View.VISIBLE);
					creditNumber.setText(AppContext.debitCardNoForShow);
				}else if (currentBusinessType == 61) {
					TextView creditCardTitle = (TextView) dialogView.findViewById(R.id.ext_data_title32);
					creditCardTitle.setVisibility(View.VISIBLE);
					creditCardTitle.setText(R.string.sjcz_bankcardno_title);
					TextView creditNumber = (TextView) dialogView.findViewById(R.id.ext_data32);
					creditNumber.setVisibility(View.VISIBLE);
					creditNumber.setText(AppContext.debitCardNoForShow);
				}
				String title = QPSwipAndPIN.this.getString(R.string.consume);
				if(currentBusinessType == 41){
					// A balance query resets the shared display amount to "0.00" and hides the
					// amount row, because no amount applies.
					AppContext.amountForShow = "0.00";
					tv1.setVisibility(View.GONE);
					tv.setVisibility(View.GONE);
					title = QPSwipAndPIN.this.getString(R.string.yecx_title);
				}else if(currentBusinessType == 31){
					title = QPSwipAndPIN.this.getString(R.string.repeal_check);
				}else if (currentBusinessType == 51) {
					title = QPSwipAndPIN.this.getString(R.string.tool_xykhk_title);
				}else if (currentBusinessType == 61) {
					title = QPSwipAndPIN.this.getString(R.string.tool_sjcz_title);
				}
				
				TextView tv_title =  (TextView) dialogView.findViewById(R.id.main_head_title);
				tv_title.setText(title);
				ImageView icon = (ImageView) dialogView.findViewById(R.id.main_head_back);
				icon.setVisibility(View.VISIBLE);
				icon.setImageResource(R.drawable.app_icon_small);
				TextView mTxCancel = (TextView) dialogView.findViewById(R.id.main_head_right_text);
				mTxCancel.setVisibility(View.VISIBLE);
				mTxCancel.setText(QPSwipAndPIN.this.getString(R.string.btn_cancel));
				mTxCancel.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// cancelOperate already calls finish; the dialog is dismissed afterwards
						// so its window does not outlive the activity.
						cancelOperate();
						AppContext.qpos.resetPosStatus();
						pwdEnterDialog.dismiss();
					}
				});
				Button pwdEnsure = (Button) dialogView.findViewById(R.id.pwd_ok_btn_14);
				pwdEnsure.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// PIN processing goes through the handler instead of running inside the
						// click listener.
						UIHelper.sendMsgToHandler(handler, CREATE_PIN,pwd.getText().toString());
						pwdEnterDialog.dismiss();
					}
				});
				pwdEnterDialog = new Dialog(this,R.style.MyDialogs);
				pwdEnterDialog.setContentView(dialogView);
				// The dialog cannot be closed by back or by an outside touch; only the OK and
				// cancel controls close it.
				pwdEnterDialog.setCancelable(false);
				pwdEnterDialog.setCanceledOnTouchOutside(false);
				pwdEnterDialog.show();
	}
	
	/**
	 * An empty PIN stores the all-F placeholder and succeeds at once. Otherwise the PIN block is
	 * XORed with the PAN and sent to the reader; the reader's answer arrives in
	 * onPinKey_TDES_Result, which stores it and posts PIN_SUCCESS.
	 */
	private void createPIN(String pin) {
		Tools.showDialog(this);
		if (TextUtils.isEmpty(pin)) {
			// This is the same placeholder onDoTradeResult stores when a swipe returns no
			// pinBlock.
			AppContext.pinBlock = "FFFFFFFFFFFFFFFF";
			UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
		}else {
			String pwd = QPOSUtil.byteArray2Hex(pin2PinBlock(pin));
	    	pwd = pinXorPan(pwd,AppContext.debitCardNoField2);
	    	AppContext.qpos.pinKey_TDES_ALL(0, pwd, 5);
		}
	}
	
	/**
	 * Builds the PAN block and XORs it byte by byte with the PIN block. A trailing F is removed
	 * and 11- or 12-digit numbers are left-padded to 13 digits. It then takes the 12 digits before
	 * the last digit, prefixed by "0000". For example, "1234567890123456" gives olen 3 and the
	 * block "0000456789012345".
	 */
	private String pinXorPan(String pinBlock, String ecPan) {
		byte []srcBuf = QPOSUtil.HexStringToByteArray(pinBlock);
		byte[] dstBuf = new byte[8];
		
		//去除结尾的F
		if (ecPan.endsWith("F")) {
			ecPan = ecPan.substring(0, ecPan.length()-1);
		}
		// For example, "12345678901" becomes "0012345678901", so olen is 0 and substring(0,12)
		// gives "001234567890".
		if (ecPan.length() == 11) {
			ecPan = "00" + ecPan;
		}else if (ecPan.length() == 12) {
			ecPan = "0"+ecPan;
		}
		int olen=ecPan.length()-13;
		// "0000" plus 12 digits makes 16 hex characters, which is 8 bytes, so the loop covers all
		// of dstBuf.
		byte[] s = QPOSUtil.HexStringToByteArray("0000" + ecPan.substring(olen,olen+12));
        for( int i=0; i < s.length; i++ )
        {
        	dstBuf[i] = (byte) (srcBuf[i] ^ s[i]);
        }
       
        return QPOSUtil.byteArray2Hex(dstBuf);
	}
	
	/***
     * 将pin码转换成pinBlock format0格式
     * @param aPin 密码
     * @return
     */
    private static byte[] pin2PinBlock( String aPin)
    {
    	// Byte 0 holds the PIN length, the digits are packed two per byte, and the remaining bytes
    	// are 0xFF. For example, "123456" gives 06 12 34 56 FF FF FF FF, and "12345" gives 05 12
    	// 34 5F FF FF FF FF. Any exception leaves the bytes filled so far and returns them.
    	int tPinLen = aPin.length();
        byte[] tByte = new byte[8];
        
        int tTemp = 1;
        try{
        	
        	//填充密码长度
        	tByte[0] = (byte) Integer.parseInt(new Integer(tPinLen).toString(), 10);
			//填充pin
			//是否偶数
			if(   tPinLen % 2 == 0 )
			{
				//偶数循环两个
				for( int i=0; i < tPinLen; i=i+2 )
				{
                    // Each pair of characters is parsed as hex, so the digits "12" become the
                    // single byte 0x12.
                    tByte[tTemp] = (byte)Integer.parseInt(aPin.substring(i, i+2), 16);
                    
                    //当到最后一个字
                    if ( i == tPinLen - 2 )
                    {
                        //在8字节长度内
                        if ( tTemp < 7 )
                        {
                            //后续用FF填充
                            for( int x=tTemp + 1; x< 8; x++ ){
                            	tByte[x] =  (byte)0xFF;
                            }
                        }
                    }
                    tTemp++;
                }
				
			}else{
				 //奇数数循环两个
				for( int i=0; i < tPinLen - 1 ; i=i+2 )
                {
                    tByte[tTemp] =  (byte)Integer.parseInt(aPin.substring(i, i+2), 16);		//赋值给byte数组

                    // For odd lengths the loop stops one character short, and the last digit is
                    // paired with F here.
                    if ( i == tPinLen - 3 )									//当到最后一个字
                    {																
                    	String b =  aPin.substring(tPinLen - 1)+"F";
                    					
                        tByte[tTemp+1] =   (byte)Integer.parseInt(b, 16) ;	//最后一个字后补F
                        
                        //判断是否到8个字节
                        if ( tTemp + 1 < 7 )										//在八个字节长度内
                        {
                            for( int x=tTemp + 2; x< 8; x++ )					//循环填充FF
                           	{
                        	   tByte[x] = (byte)0xFF;
                           	}
                        }
                    }
                    
                    tTemp++;
                }
			}
        }catch(Exception e){}
		
		return tByte;
    	 
        
    }
    
    
    /**
     * Reader callbacks that move the session on. They store card data in AppContext and post
     * handler messages; the callbacks that have no role in this flow are left empty.
     */
    class MyQPOSServiceListener implements QPOSService.QPOSServiceListener{

		@Override
		public void onRequestWaitingUser() {
			A.i("onRequestWaitingUser");
		}

		@Override
		public void onQposIdResult(Hashtable<String, String> posIdTable) {
			// Stored as text; only the exact value "true" is treated as a reader with its own PIN
			// keypad.
			AppContext.qposisKeyboard = posIdTable.get("isKeyboard");
			String merchantID = posIdTable.get("merchantId");

			// Characters 0–6 of the merchant ID are the batch number and 6–12 the tracking number.
			// A missing or empty value starts both at "000000".
			if(merchantID == null || "".equals(merchantID)){
				AppContext.batchNo = "000000";
				AppContext.systemTrackingNumber = "000000";
			}else{
				// 批次号(0~6)
				String sb_pc = merchantID.substring(0, 6);
				AppContext.batchNo = sb_pc;
				
				

				// 流水号（6~12）
				String sb_ls = merchantID.substring(6, 12);
				AppContext.systemTrackingNumber =sb_ls;

			}
			// 读取设备信息后开始读卡
				new Thread() {
					@Override
					public void run() {
						try {
							ldRequestCard();
						} catch (Exception e) {
							UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":E38"));
						}
					}
				}.start();
		}

		
		@Override
		public void onQposInfoResult(Hashtable<String, String> posInfoData) {
			
		}
		
		/**
		 * Branches on how the card was presented. A chip card starts EMV, which continues in
		 * onRequestOnlineProcess. A swiped card is parsed here. No card or a failed chip calls
		 * ldRequestCard again from this callback.
		 */
		@Override
		public void onDoTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> decodeData) {
			A.e("开始插卡操作");
			Tools.showDialog(QPSwipAndPIN.this);
			A.i("onDoTradeResult: result: "+result);
			if(result == QPOSService.DoTradeResult.NONE) {
				Tools.showToast(QPSwipAndPIN.this, "请尝试重新刷卡");
				ldRequestCard();
			}else if(result == QPOSService.DoTradeResult.ICC){
				AppContext.cardType = "IC_CARD";
				mCardType = "IC_CARD";
				AppContext.qpos.doEmvApp(QPOSService.EmvOption.START);
			}else if(result == QPOSService.DoTradeResult.NOT_ICC){//当前芯片卡失效或已损坏！
				Tools.showToast(QPSwipAndPIN.this, "当前芯片卡失效或已损坏！");
				Tools.closeDialog();
				ldRequestCard();
			}else if(result == QPOSService.DoTradeResult.MCR){
				AppContext.cardType = "MAGNETIC_CARD";
				mCardType = "MAGNETIC_CARD";
				String encTrack2 = decodeData.get("encTrack2");
				AppContext.pinBlock = decodeData.get("pinBlock");
				if(AppContext.pinBlock == null || "".equals(AppContext.pinBlock)){
					AppContext.pinBlock = "FFFFFFFFFFFFFFFF";
				}	
				// The PAN is everything before the first "D" of track 2. For example,
				// "1234567890123456D0000000F" gives the PAN "1234567890123456".
				AppContext.debitCardNoField2 = encTrack2.substring(0, encTrack2.indexOf("D"));
				String upperCase = encTrack2.toUpperCase();
				int fIndex = upperCase.indexOf("F");
				// Track 2 is upper-cased, cut at the first F and has D replaced by =. The example
				// above becomes "1234567890123456=0000000".
				AppContext.track2Data = (fIndex < 0 ? upperCase : upperCase.substring(0, fIndex)).replaceAll("D", "=");
				AppContext.validity = decodeData.get("expiryDate");
				// A revoke must use the original card: the last four digits of the new PAN must
				// match the last four of debitCardNoForShow. Otherwise the flow toasts, cancels
				// and stops here.
				if(currentBusinessType == 31){
					// 撤销时校验卡号后4位
					int length = AppContext.debitCardNoField2.length();
					String cardNo = AppContext.debitCardNoField2.substring(length-4, length);
					int length2 = AppContext.debitCardNoForShow.length();
					String cardNo2 = AppContext.debitCardNoForShow.substring(length2-4, length2);
					if (!cardNo.equals(cardNo2)) {
						Tools.showToast(QPSwipAndPIN.this, QPSwipAndPIN.this.getString(R.string.plz_swipe_err));
						Tools.closeDialog();
						cancelOperate();
						return;
					}else{
						AppContext.debitCardNoForShow = Tools.hideCardNo(AppContext.debitCardNoField2);
					}
				}else{
						AppContext.debitCardNoForShow = Tools.hideCardNo(AppContext.debitCardNoField2);
				}
				// Business type 92 first checks the card with the server whatever the reader type.
				// Otherwise a keypad reader goes straight to PIN_SUCCESS, and any other reader
				// opens the PIN dialog.
				if("true".equals(AppContext.qposisKeyboard)){
					if(currentBusinessType == 92){
						checkCreditCard(AppContext.debitCardNoField2);
					}else{
						UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
					}
				}else{
					if(currentBusinessType == 92){
						checkCreditCard(AppContext.debitCardNoField2);
					}else{
						UIHelper.sendMsgToHandler(handler, INPUT_PIN);
					}
				}
			}else if(result == QPOSService.DoTradeResult.NFC_OFFLINE
					|| result == QPOSService.DoTradeResult.NFC_ONLINE
					|| result == QPOSService.DoTradeResult.NFC_DECLINED
					|| result == QPOSService.DoTradeResult.NO_RESPONSE){
				// Contactless results and no response are not accepted here: a failure is reported
				// and a new card read starts.
				UIHelper.sendMsgToHandler(handler, SWIP_FAILED, "请尝试重新刷卡");
				ldRequestCard();
			}else if(result == QPOSService.DoTradeResult.BAD_SWIPE){
				// A bad swipe only reports the failure; this branch does not start a new read.
				UIHelper.sendMsgToHandler(handler, SWIP_FAILED, "刷卡失败，请尝试重新刷卡");
			}else if(result == QPOSService.DoTradeResult.NO_UPDATE_WORK_KEY){
				UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, "设备工作密钥未更新");
			}
		}

		/**
		* 获取磁道数据，PBOC后返回,(注意：磁道加密数据/IC卡数据/二磁道数据/PIN)
		* @param data
		*/
		@Override
		public void onRequestOnlineProcess(String data) {
			// Final chip-card step: it parses the TLV string into PAN, track 2, PIN block, field
			// 55 data, expiry and card sequence number, then applies the same revoke check and
			// routing as a swiped card.
			Hashtable<String, String> tlvData = AppContext.qpos.anlysEmvIccData(data);
			AppContext.cardType = "IC_CARD";
			mCardType = "IC_CARD";
			String encTrack2 = tlvData.get("encTrack2");
			AppContext.pinBlock = tlvData.get("pinBlock");
			AppContext.field55 = tlvData.get("iccdata");
			
			// substring（开始位置，结束位置）
			AppContext.debitCardNoField2 = encTrack2.substring(0, encTrack2.indexOf("D"));
			String upperCase = encTrack2.toUpperCase();
			int fIndex = upperCase.indexOf("F");
			AppContext.track2Data = (fIndex < 0 ? upperCase : upperCase.substring(0, fIndex)).replaceAll("D", "=");
			AppContext.validity = tlvData.get("iccCardAppexpiryDate").substring(0, 4);//iccCardAppexpiryDate 卡有效期（field14只有4位）
			AppContext.panSerial = tlvData.get("cardSquNo");
			// Logs how many milliseconds passed since ldRequestCard started the read.
			timeAnalysis("onWaitingCardSucc --> succ", startTime);
			if (currentBusinessType == 31) {
				// 撤销时校验卡号后4位
				int length = AppContext.debitCardNoField2.length();
				String cardNo = AppContext.debitCardNoField2.substring(length - 4, length);
				int length2 = AppContext.debitCardNoForShow.length();
				String cardNo2 = AppContext.debitCardNoForShow.substring(length2 - 4, length2);
				if (!cardNo.equals(cardNo2)) {
					Tools.showToast(QPSwipAndPIN.this, QPSwipAndPIN.this.getString(R.string.plz_swipe_err));
					Tools.closeDialog();
					cancelOperate();
					return;
				} else {
					AppContext.debitCardNoForShow = Tools.hideCardNo(AppContext.debitCardNoField2);
				}
			} else {
				AppContext.debitCardNoForShow = Tools.hideCardNo(AppContext.debitCardNoField2);
			}
			if ("true".equals(AppContext.qposisKeyboard)){
				if (currentBusinessType == 92) {
					checkCreditCard(AppContext.debitCardNoField2);
				}else {
					UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
				}

			}else {
				if (currentBusinessType == 92) {
					checkCreditCard(AppContext.debitCardNoField2);
				}else {
					UIHelper.sendMsgToHandler(handler, INPUT_PIN);
				}

			}
		}

		@Override
		public void onRequestTime() {
			// Answers the reader's time request with the phone's local time in the same 14-digit
			// format as getPanAndTrack2.
			String terminalTime = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
			AppContext.qpos.sendTime(terminalTime);
			
		}

		@Override
		public void onRequestTransactionLog(String tlv) {
		}

		@Override
		public void onRequestBatchData(String tlv) {
			
		}

		@Override
		public void onRequestTransactionResult(QPOSService.TransactionResult transactionResult) {
			A.i("transactionResult----"+transactionResult);
			
			// Only CANCEL is acted on. It reuses PIN_FAILED with 36369 so that the handler goes
			// back through cancelOperate; other results are only logged.
			if(transactionResult == QPOSService.TransactionResult.CANCEL){
				UIHelper.sendMsgToHandler(handler, PIN_FAILED,36369);
			}
		}

		@Override
		public void onRequestSelectEmvApp(ArrayList<String> appList) {
			// The first EMV application on the card is always chosen, without asking the user.
			AppContext.qpos.selectEmvApp(0);
		}

		@Override
		public void onRequestDisplay(QPOSService.Display error_display) {
			// Entering a PIN on the reader switches the screen to the hand animation; a swiped
			// chip card only shows a toast asking for insertion.
			if(error_display == QPOSService.Display.INPUT_PIN_ING){
				UIHelper.sendMsgToHandler(handler, PWDANIMOTION_OPEN);
			}else if(error_display == QPOSService.Display.MAG_TO_ICC_TRADE){
				Tools.showToast(QPSwipAndPIN.this, "请插入芯片卡！");
			}
		}

		@Override
		public void onRequestSetPin() {
			// The reader's set-PIN request is always answered with the fixed value "000000".
			AppContext.qpos.sendPin("000000");
		}

		@Override
		public void onRequestSetAmount() {
			// An empty amount sends an INQUIRY with no amount. Otherwise leading zeros are
			// stripped and the amount goes out as GOODS; for example, "000000001000" becomes
			// "1000".
			String amount =AppContext.amount;
			
			if(amount == null || "".equals(amount)){
				AppContext.qpos.setAmount("", "", "156", QPOSService.TransactionType.INQUIRY);
			}else{
			String replaceAll_amount = amount.replaceAll("^(0+)", "");//amount去掉前面的0
			AppContext.qpos.setAmount(replaceAll_amount, "", "156", QPOSService.TransactionType.GOODS);
			}
		}

		@Override
		public void onRequestIsServerConnected() {			
			// Always tells the reader that the server is reachable.
			AppContext.qpos.isServerConnected(true);
		}

		@Override
		public void onRequestNoQposDetected() {
		}

		@Override
		public void onError(QPOSService.Error errorState) {
			A.i("失败的处理onError: "+errorState);
			// A command timeout shows its text and cancels. A communication timeout goes to
			// SWIP_FAILED_TX. All other errors are only logged.
			if(errorState == QPOSService.Error.CMD_TIMEOUT){//刷卡超时
				UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR,"刷卡超时,请重新刷卡！");
			}else if(errorState == QPOSService.Error.TIMEOUT){
				UIHelper.sendMsgToHandler(handler, SWIP_FAILED_TX,"当前通讯失败,请检查设备是否连接成功！");
			}
		}

		@Override
		public void onRequestQposConnected() {
			
		}

		@Override
		public void onRequestQposDisconnected() {

		}

		@Override
		public void onRequestFinalConfirm() {
			// The final confirmation on the reader is always accepted.
			AppContext.qpos.finalConfirm(true);
		}

		@Override
		public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult result) {
			
		}

		@Override
		public void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult result) {
			
		}

		@Override
		public void onPinKey_TDES_Result(String result) {
			// The reader's result replaces the PIN block from createPIN, and the flow continues as
			// if the PIN came from the reader.
			AppContext.pinBlock = result;
			UIHelper.sendMsgToHandler(handler, PIN_SUCCESS);
		}

		@Override
		public void onGetInputAmountResult(boolean arg0, String arg1) {
			
		}

		@Override
		public void onReturnReversalData(String arg0) {
			
		}

		@Override
		public void onReturnGetPinResult(Hashtable<String, String> arg0) {
			
		}

		@Override
		public void onReturnApduResult(boolean arg0, String arg1, int arg2) {
			
		}

		@Override
		public void onReturnPowerOffIccResult(boolean arg0) {
			
		}

		@Override
		public void onReturnPowerOnIccResult(boolean arg0, String ksn, String atr,
				int atrLen) {
			
		}

		@Override
		public void onSetParamsResult(boolean isSuccess, Hashtable<String, Object> arg1) {
			// After the tracking number is written successfully, nextBusiness runs on a worker
			// thread. A failure shows the E65 error and cancels.
			if(isSuccess){
				new Thread(){
					@Override
					public void run() {
						nextBusiness();
					}
				}.start();

			}else{
				UIHelper.sendMsgToHandler(handler, DEV_INTERACT_ERR, getString(R.string.error_call_dev, ":E65"));
			}
		}

		@Override
		public void onBluetoothBondFailed() {
			
		}

		@Override
		public void onBluetoothBondTimeout() {
			
		}

		@Override
		public void onBluetoothBonded() {
			
		}

		@Override
		public void onBluetoothBonding() {
			
		}

		@Override
		public void onWriteBusinessCardResult(boolean arg0) {
			
		}

		@Override
		public void onReadBusinessCardResult(boolean arg0, String arg1) {
			
		}

		@Override
		public void onConfirmAmountResult(boolean arg0) {
			
		}

		@Override
		public void onCbcMacResult(String result) {
		
		}

		@Override
		public void onReturniccCashBack(Hashtable<String, String> arg0) {
			
		}

		@Override
		public void onLcdShowCustomDisplay(boolean arg0) {
			
		}

		@Override
		public void onUpdateMasterKeyResult(boolean arg0, Hashtable<String, String> arg1) {
			
		}

		@Override
		public void onEmvICCExceptionData(String arg0) {
			
		}

		@Override
		public void onGetCardNoResult(String cardNo) {
			// Ends the card-number-only read started with the 12345 flag. The masked number stored
			// here is what setupView shows as the credit card for type 51.
			AppContext.creditCardNoField48 = cardNo;
			AppContext.creditCardNoForShow = Tools.hideCardNo(AppContext.creditCardNoField48);
			UIHelper.sendMsgToHandler(handler, STOP_ALL_ANIM);
			finish();
		}

		@Override
		public void onReturnNFCApduResult(boolean arg0, String arg1, int arg2) {
			
		}

		@Override
		public void onReturnPowerOffNFCResult(boolean arg0) {
			
		}

		@Override
		public void onReturnPowerOnNFCResult(boolean arg0, String arg1, String arg2,
				int arg3) {
			
		}

		@Override
		public void onReturnBatchSendAPDUResult(
				LinkedHashMap<Integer, String> arg0) {
			
		}

		@Override
		public void onReturnDownloadRsaPublicKey(HashMap<String, String> arg0) {
			
		}

		@Override
		public void onGetPosComm(int status, String amount, String posid) {

		}

		@Override
		public void onRequestSignatureResult(byte[] bytes) {

		}

		@Override
		public void onReturnCustomConfigResult(boolean b, String s) {

		}

		@Override
		public void onReturnSetMasterKeyResult(boolean b) {

		}

		@Override
		public void onReturnSetSleepTimeResult(boolean b) {

		}

		@Override
		public void onRequestCalculateMac(String mac) {

		}
    }
    
    /**
	 * 打印SDK运行耗时
	 *
	 * @param stepLabel
	 * @param startTime
	 */
	private void timeAnalysis(String stepLabel, long startTime) {
		// Elapsed wall-clock milliseconds since the given start time, written to the log with the
		// step label.
		long spendTime = System.currentTimeMillis() - startTime;
	    A.i("ICSwipAndPIN ============ "+ stepLabel + "-------------"+ spendTime);
	}
}
