/*
 * Submits one card payment to a server and shows its outcome: approval moves on to a signing
 * screen, and any failure shows an error panel. onCreate reads the intent extras, creatDATA turns
 * them and AppContext state into the JSON in sendData, and startBusiness checks the network and
 * device link, starts a 60-second countdown and posts the request from a background thread. The
 * reply or error reaches the main thread through handler. The sending flag and the timer mc are
 * shared across these steps: sending decides whether Back may leave, and mc is cancelled on
 * approval and in tradeFailedStatus.
 */
package com.bramelin.mobile.bbpos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.lefut.BBPOSTransResult;
import com.bramelin.mobile.client.message.LefuTMsgParser;
import com.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.bramelin.mobile.ui.UIRzSwipCardOne;
import com.bramelin.mobile.ui.common.ConsumeScreen;
import com.bramelin.mobile.ui.common.ConsumeScreenVip;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 蓝牙 BBPOS 交易：提交交易数据并显示结果
 */

public class BBPOSTrading_bt extends Activity implements View.OnClickListener {

	/**交易出错*/
	private final static int TRADE_FAILED = -100;
	/**交易出错后*/
	private final static int TRADE_AFTER_FAILED = -101;
	/** 交易成功 */
	private final static int TRADE_SUCCESS = 100;
	/**交易暂停*/
	private final static int TRADE_PAUSE=50;
	/**交易继续*/
	private final static int TRADE_CONTINUE=60;
	/**超时*/
	private final static int TIME_OUT = -200;
	/**开始签名*/
	private final static int START_SIGN=300;

	/**
	 * Root layout; tradeFailedStatus swaps its background to the blank failure background.
	 */
	private RelativeLayout contentRL;
	/**标题*/
	private TextView tradeTitle;
	/**交易结果图片 */
	private ImageView transactionResult;
	/** 倒计时数字 */
	private TextView countDownLabel;
	/** 倒计时(秒) */
	private TextView second;
	/** 倒秒 */
	private TextView secondLabel;
	/** 继续刷卡 */
	private Button swipeContinue;
	/**刷卡失败：大标题*/
	private TextView failLabel;
	/**刷卡失败原因*/
	private TextView failReason;
	/**
	 * Taken from bean.externalId on approval and forwarded to the signing screen, alone and inside
	 * uniqueSrc.
	 */
	private String retrievalReferenceNumber;
	private String dateSettlement;
	private String field55ForSign;
	/**
	 * Selects where the retry button and the Back key navigate; the value 92 routes to
	 * UIRzSwipCardOne.
	 */
	private int currentBusinessType;
	/**
	 * "Y" selects the TLV payload in creatDATA; any other value, including null, selects the
	 * track2 payload.
	 */
	private String ICFlag="";
	/**
	 * Starts true, so Back only shows a toast until startBusiness or tradeFailedStatus clears it.
	 */
	private boolean sending = true;

	/**
	 * Stays null if creatDATA throws before toString, and is then posted as the "da" parameter.
	 */
	private String sendData = null;

	private MyCountDown mc;

	/**
	 * Built during activity construction on the main thread, so worker-thread results are handled
	 * here where views can be touched.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TRADE_FAILED:
				// A null obj becomes "", which tradeFailedStatus replaces with its default text.
				tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
				break;
			case A.HANDLE_ERR:
				// Every WSError, including the wrapped generic exceptions from sendTradeData,
				// shows the same network error text.
				tradeFailedStatus(getString(R.string.error_net));
				break;
			case TRADE_SUCCESS:
				BBPOSTransResult bean = (BBPOSTransResult) msg.obj;
				String errmsg = "";
				// Two checks: resultcode covers the request and responseCode covers the
				// transaction. For example, resultcode "00" with responseCode "51" looks up "51"
				// in msgCodeMap under CodeType.TRANS and shows that text.
				if ("00".equals(bean.resultcode)) {
					//交易成功
					if ("00".equals(bean.responseCode)) {
						AppContext.undoCount=AppContext.undoCount+1;
						retrievalReferenceNumber = bean.externalId;
						LefuLogger.info("retrievalReferenceNumber---="+retrievalReferenceNumber);
						dateSettlement = bean.dateSettlement;
						LefuLogger.info("BBPOS-TRANS_SUCC-------");
						Intent intent = new Intent(BBPOSTrading_bt.this, BTBBPOSSign.class);

						intent.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
						// Plain concatenation, so dateSettlement "A1" and reference "B2" give
						// "A1B2".
						intent.putExtra("uniqueSrc", dateSettlement+retrievalReferenceNumber);
						intent.putExtra("field55ForSign", field55ForSign);
						intent.putExtra("currentBusinessType", currentBusinessType);
						intent.putExtra("card_type", ICFlag);
						// Cancelled before leaving so onFinish cannot later run tradeFailedStatus
						// on this finished activity.
						if (mc != null) {
							mc.cancel();
						}
						startActivity(intent);
						BBPOSTrading_bt.this.finish();
					} else {
						// Both branches end with the same lookup by responseCode; exCode is only
						// logged.
						if (!TextUtils.isEmpty(bean.exCode)) {
							LefuLogger.info("result.exCode---" + bean.exCode);
							if (TextUtils.isEmpty(errmsg)) {
								errmsg = AppContext.msgCodeMap.getByCode(bean.responseCode, CodeType.TRANS);
							}
						} else {
							errmsg = AppContext.msgCodeMap.getByCode(bean.responseCode, CodeType.TRANS);
						}
						tradeFailedStatus(msg.obj == null?"":errmsg);
					}
				}else{
					// Request-level failure shown as code and message, e.g. "99:" followed by
					// resultMsg.
					tradeFailedStatus(bean.resultcode+":"+bean.resultMsg);
				}
				break;
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transaction_layout);
		setupView();
		// The TLV data arrives under the "pinData" extra key.
		String TLV = getIntent().getStringExtra("pinData");
		String pinblock = getIntent().getStringExtra("pinblock");
		ICFlag = getIntent().getStringExtra("ICFlag");
		field55ForSign=getIntent().getStringExtra("field55ForSign");
		// Defaults to 21 when the extra is missing.
		currentBusinessType = getIntent().getIntExtra("currentBusinessType", 21);
		LefuLogger.info("FLOSG---"+ICFlag+"currentBusinessType"+currentBusinessType);
		// 组装上送数据
		creatDATA(ICFlag, pinblock, TLV);
		startBusiness();
	}
	
	/**
	 * Both branches send posCati, shopNo, pin, ICFlag, vip, DF52, uuid and loc. The "Y" branch
	 * adds the given TLV, and the other branch adds amount, track2, random and an empty TLV. The
	 * vip key is left out unless the flag is "S" or "Y".
	 */
	private void creatDATA(String ICFlag, String pinblock, String tlv) {
		
		JSONObject jsonObject = new JSONObject();

		if ("Y".equals(ICFlag)) {
			try {
				jsonObject.put("posCati", AppContext.getTerminalCode());
				jsonObject.put("shopNo", AppContext.getStoreCode());
				if (TextUtils.isEmpty(pinblock)) {
					pinblock = "";
				}
				jsonObject.put("pin", pinblock);
				jsonObject.put("ICFlag", ICFlag);
				jsonObject.put("TLV", tlv);
				// An empty string keeps the "loc" key present; JSONObject.put with a null value
				// would remove the key instead.
				if(TextUtils.isEmpty(AppContext.getLocateData())){
					jsonObject.put("loc", "");
				}else{
					jsonObject.put("loc", AppContext.getLocateData());
				}
				
				LefuLogger.info("VIP标识----"+AppContext.getVipFlag());
				if (TextUtils.equals("S", AppContext.getVipFlag())) {
					jsonObject.put("vip", "S");
				} else if (TextUtils.equals("Y", AppContext.getVipFlag())) {
					jsonObject.put("vip", "Y");
				}
				
				jsonObject.put("DF52", AppContext.getDevUniqueID());//外设唯一ID
				jsonObject.put("uuid", AppContext.getBBPOSuid());
				sendData = jsonObject.toString();
			} catch (JSONException e) {
				LefuLogger.error("creatDATA--IC-" + e);
			}
		} else {

			try {
				String pin = TextUtils.isEmpty(pinblock) ? "" : pinblock;
				jsonObject.put("posCati", AppContext.getTerminalCode());
				jsonObject.put("shopNo", AppContext.getStoreCode());
				jsonObject.put("pin", pin);
				jsonObject.put("ICFlag", ICFlag);
				jsonObject.put("amount", AppContext.amount);
				LefuLogger.info("VIP标识----"+AppContext.getVipFlag());
				if (TextUtils.equals("S", AppContext.getVipFlag())) {
					jsonObject.put("vip", "S");
				} else if (TextUtils.equals("Y", AppContext.getVipFlag())) {
					jsonObject.put("vip", "Y");
				}
				jsonObject.put("DF52", AppContext.getDevUniqueID());//外设唯一ID
				jsonObject.put("track2", AppContext.track2Data);
				jsonObject.put("uuid", AppContext.getBBPOSuid());
				jsonObject.put("TLV", "");
				if(TextUtils.isEmpty(AppContext.getLocateData())){
					jsonObject.put("loc", "");
				}else{
					jsonObject.put("loc", AppContext.getLocateData());
				}
				jsonObject.put("random", AppContext.randomNumber);
				sendData = jsonObject.toString();
			} catch (Exception e) {
			}

		}
	}
	

	/**
	 * Fails at once, without starting the timer or a thread, if the network check fails or the
	 * device link flag is false.
	 */
	private void startBusiness() {
		
        boolean netOn = Tools.isNetAvail(this);
        if(netOn){
        	if (AppContext.btBbposConnectState) {
    			// 60,000 ms with 1,000 ms ticks, so the label counts down from about 60 to 0.
    			mc = new MyCountDown(60 * 1000, 1000);
    			mc.start();
    			sending = true;
    			new Thread() {
    				public void run() {
    					try {
    						sendTradeData();
    					} catch (Exception e) {
    						// Only failures thrown synchronously by sendTradeData reach here;
    						// errors inside its own thread are reported by that thread.
    						UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":T46");
    					}
    				};
    			}.start();
    		} else {
    			sending = false;
    			tradeFailedStatus(getString(R.string.device_out));
    		}	
        }else{
        	sending = false;
			tradeFailedStatus(getString(R.string.network_not_connected));		
        }		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
        // Volume keys are consumed by returning true, so they have no effect on this screen.
        if(keyCode==KeyEvent.KEYCODE_VOLUME_DOWN||keyCode== KeyEvent.KEYCODE_VOLUME_UP){
          return flag;
        }	
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (sending) {
				Tools.showToast(this, getString(R.string.trading));
			} else {
				// Same routing as the retry button, except that type 92 gets no posType extra
				// here.
				if(currentBusinessType==92){
					startActivity(new Intent(this, UIRzSwipCardOne.class));
				}else{
					// A VIP flag of "S" or "Y" opens ConsumeScreenVip with the stored VIP content;
					// any other value opens ConsumeScreen.
					if (TextUtils.equals("S", AppContext.getVipFlag())||TextUtils.equals("Y", AppContext.getVipFlag())) {
						Intent vipIntent=new Intent(this, ConsumeScreenVip.class);
						vipIntent.putExtra("content", AppContext.getVipContent());
						startActivity(vipIntent);
					} else {
						startActivity(new Intent(this, ConsumeScreen.class));
					}
				}
				this.finish();
			}
			break;
		default:
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	private void setupView() {

		contentRL = (RelativeLayout) findViewById(R.id.content);
		tradeTitle = (TextView) findViewById(R.id.title);
		transactionResult = (ImageView) findViewById(R.id.transaction_result);
		countDownLabel = (TextView) findViewById(R.id.count_down);
		second = (TextView) findViewById(R.id.second);
		secondLabel = (TextView) findViewById(R.id.secondLabel);
		swipeContinue = (Button) findViewById(R.id.swipe_continue);
		failLabel = (TextView) findViewById(R.id.fail_label);
		failReason = (TextView) findViewById(R.id.fail_reason);
		swipeContinue.setOnClickListener(this);

	}

	/**
	 * Starts a second thread and returns at once, so every result arrives asynchronously through
	 * handler. The login key is sent both as the "lk" parameter and as an argument to doPost1.
	 */
	private void sendTradeData() {
		new Thread() {
			public void run() {
				try {					
					Map<String, String> params = new HashMap<String, String>();

					params.put("oc", AppContext.getOperatorCode());
					params.put("pm", AppContext.getDevUniqueID());
					params.put("lk", AppContext.getLoginKey());
					params.put("da", sendData);
					String rev = Caller.doPost1(params,
							AppContext.getLoginKey(),
							"https://v.pay.example/mes/bb/tr");
					BBPOSTransResult bean = LefuTMsgParser.parseBBPOSTransResult(rev);
					// Sent as TRADE_SUCCESS whatever the server's codes say; handler checks
					// resultcode and responseCode.
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS, bean);
				} catch (WSError e) {
					UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, e);
				}catch(Exception ex){
					LefuLogger.error("final err,", ex);
					// Non-WSError exceptions are wrapped in a WSError so handler receives one kind
					// of error object.
					UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, new WSError(A.FINAL_ERR));
				}
			};
		}.start();
	}

	/**
	 * Shared end state for every failure path: a missing reason is replaced, the timer stops,
	 * sending is cleared so Back works again, the countdown views are hidden, and the error image,
	 * labels and retry button are shown.
	 */
	private void tradeFailedStatus(String failureReason) {
		if (TextUtils.isEmpty(failureReason)) {
			failureReason = "交易失败 server err";
		}
		if (mc != null) {
			mc.cancel();
		}
		AppContext.updateOrders = true;
		sending = false;
		contentRL.setBackgroundResource(R.drawable.check_blank_bg);
		countDownLabel.setVisibility(View.GONE);
		second.setVisibility(View.GONE);
		secondLabel.setVisibility(View.GONE);
		swipeContinue.setVisibility(View.VISIBLE);
		transactionResult.setVisibility(View.VISIBLE);
		tradeTitle.setText(getString(R.string.transaction_error));
		swipeContinue.setText(R.string.btn_continue_swipe);
		failLabel.setVisibility(View.VISIBLE);
		failReason.setVisibility(View.VISIBLE);
		transactionResult.setImageResource(R.drawable.wrong);
		failReason.setText(failureReason);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.swipe_continue:
			// Type 92 returns to UIRzSwipCardOne with posType "SMALL"; other types use the
			// VIP-dependent consume screen.
			if(currentBusinessType==92){
				Intent intent=new Intent(this, UIRzSwipCardOne.class);
				intent.putExtra("posType", "SMALL");	
				startActivity(intent);
			}else{
				if (TextUtils.equals("S", AppContext.getVipFlag())||TextUtils.equals("Y", AppContext.getVipFlag())) {
					Intent vipIntent=new Intent(this, ConsumeScreenVip.class);
					vipIntent.putExtra("content", AppContext.getVipContent());
					startActivity(vipIntent);
				} else {
					startActivity(new Intent(this, ConsumeScreen.class));
				}
			}
			this.finish();
			break;
		}
	}
	
	/**
	 * Inner class, so it reaches the outer activity's second label, mc and tradeFailedStatus
	 * directly.
	 */
	class MyCountDown extends CountDownTimer {
		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		@Override
		public void onTick(long millisUntilFinished) {
			// Whole seconds left with the remainder truncated; 59,500 ms shows "59".
			long day = millisUntilFinished / 1000;
			second.setText("" + day);
		}
	    @Override
	    public void onFinish() {
		  second.setText("0");
		  if (mc != null) {
		   mc.cancel();
		  }
		  // A timeout is shown as a failure, using the network error text as the format argument
		  // of the timeout message.
		  tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
	    }
    }
}
