/*
 * Runs one card payment through a Bluetooth card reader. onCreate reads the PIN block, chip data,
 * chip flag and business type from the intent and builds a JSON request string. If the network is
 * up and AppContext reports the reader connected, it starts a 60-second countdown and posts the
 * request off the UI thread. The worker reports to handler: an approved result opens BTBBPOSSign
 * and finishes this screen. Any failure or the countdown's expiry goes to tradeFailedStatus, which
 * stops the timer and shows the failure panel.
 */
package com.lansavex.bramelin.mobile.bbpos;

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

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.bramelin.mobile.client.bean.lefut.BBPOSTransResult;
import com.lansavex.bramelin.mobile.client.message.LefuTMsgParser;
import com.lansavex.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.lansavex.bramelin.mobile.ui.UIRzSwipCardOne;
import com.lansavex.bramelin.mobile.ui.common.ConsumeScreen;
import com.lansavex.bramelin.mobile.ui.common.ConsumeScreenVip;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BBPOSTrading_bt extends Activity implements View.OnClickListener {
	private RelativeLayout contentRL;
	private TextView tradeTitle;
	private ImageView transactionResult;
	private TextView countDownLabel;
	private TextView second;
	private TextView secondLabel;
	private Button swipeContinue;
	private TextView failLabel;
	private TextView failReason;
    /**
     * True while a request may be pending; onKeyDown blocks the back key until tradeFailedStatus
     * or an early exit in startBusiness clears it.
     */
    private boolean sending = true;
    /**
     * Set by creatDATA and sent by the worker as "da"; it stays null if building the JSON throws.
     */
    private String sendData = null;
    /**
     * "Y" selects the chip-card payload; the value is also forwarded to the sign screen as
     * card_type.
     */
    private String ICFlag = "";
    /**
     * Only created once a request starts, so every use checks it for null.
     */
    private MyCountDown mc;
	/**
	 * Defaults to 21 when the extra is missing; 92 makes back and continue return to
	 * UIRzSwipCardOne instead of a consume screen.
	 */
	private int currentBusinessType;
	private String retrievalReferenceNumber;
	private String dateSettlement;
	private String field55ForSign;
	private static final int START_SIGN = 300;
    private static final int TRADE_SUCCESS = 100;
	private static final int TRADE_FAILED = -100;
	private static final int TRADE_AFTER_FAILED = -101;
	private static final int TIME_OUT = -200;
	private static final int TRADE_PAUSE = 50;
	private static final int TRADE_CONTINUE = 60;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_transaction_layout);
		setupView();

		String pinData = getIntent().getStringExtra("pinData");
		String pinblock = getIntent().getStringExtra("pinblock");
		ICFlag = getIntent().getStringExtra("ICFlag");
		field55ForSign = getIntent().getStringExtra("field55ForSign");
		currentBusinessType = getIntent().getIntExtra("currentBusinessType", 21);
		MeA.i("FLOSG---" + ICFlag + "currentBusinessType" + currentBusinessType);

		// The payload must exist before startBusiness launches the worker. setupView runs first
		// because startBusiness can call tradeFailedStatus synchronously, and that method touches
		// the views.
		creatDATA(ICFlag, pinblock, pinData);
		startBusiness();
	}
	/**
	 * Builds one of two payloads. A chip card ("Y") carries pinData as TLV and no track2, amount
	 * or random. Any other flag sends track2, amount and random from AppContext with an empty TLV.
	 * An empty or null pinblock becomes "". The vip key is only present when the flag is S or Y.
	 */
	private void creatDATA(String ICFlag , String pinblock, String pinData) {
		JSONObject jsonObject = new JSONObject();
		if ("Y".equals(ICFlag)) {//IC卡
			try {
				jsonObject.put("posCati", AppContext.getTerminalCode());
				jsonObject.put("shopNo", AppContext.getStoreCode());
				jsonObject.put("pin", TextUtils.isEmpty(pinblock) ? "" : pinblock);
				jsonObject.put("ICFlag", ICFlag);
				jsonObject.put("TLV", pinData);
				// Missing location is sent as an empty "loc" value rather than omitting the key.
				if (TextUtils.isEmpty(AppContext.getLocateData())) {
					jsonObject.put("loc", "");
				} else {
					jsonObject.put("loc", AppContext.getLocateData());
				}
				MeA.i("VIP标识----" + AppContext.getVipFlag());
				if (TextUtils.equals("S", AppContext.getVipFlag())) {
					jsonObject.put("vip", "S");//vip标识
				} else if (TextUtils.equals("Y", AppContext.getVipFlag())) {
					jsonObject.put("vip", "Y");//vip标识
				}
				jsonObject.put("uuid", AppContext.getBBPOSuid());

				sendData = jsonObject.toString();
				MeA.i("---sendData---");
			} catch (JSONException e) {
				MeA.e("creatDATA--IC-" + e);
			}
		} else {
			try {
				String pin = TextUtils.isEmpty(pinblock) ? "" : pinblock;

				jsonObject.put("posCati", AppContext.getTerminalCode());
				jsonObject.put("shopNo", AppContext.getStoreCode());
				jsonObject.put("pin", pin);
				jsonObject.put("ICFlag", ICFlag);
				jsonObject.put("amount", AppContext.amount);

				MeA.i("VIP标识----" + AppContext.getVipFlag());
				if (TextUtils.equals("S", AppContext.getVipFlag())) {
					jsonObject.put("vip", "S");//vip标识
				} else if (TextUtils.equals("Y", AppContext.getVipFlag())) {
					jsonObject.put("vip", "Y");//vip标识
				}
				jsonObject.put("track2", AppContext.track2Data);
				jsonObject.put("uuid", AppContext.getBBPOSuid());
				jsonObject.put("TLV", "");
				if (TextUtils.isEmpty(AppContext.getLocateData())) {
					jsonObject.put("loc", "");
				} else {
					jsonObject.put("loc", AppContext.getLocateData());
				}
				jsonObject.put("random", AppContext.randomNumber);

				sendData = jsonObject.toString();
				MeA.i("+++sendData+++");
			} catch (Exception e) {

			}
		}
	}

	private void startBusiness() {
		// Without a network the trade fails at once, with no timer and sending cleared, so back
		// works immediately.
		if (!MeTools.isNetAvail(BBPOSTrading_bt.this)) {
			sending = false;
			tradeFailedStatus(getString(R.string.network_not_connected));
			return;
		} else {
			if (AppContext.btBbposConnectState) {//蓝牙连接中
				// 60000 ms total with one tick per 1000 ms drives the seconds label; expiry ends
				// in tradeFailedStatus.
				mc = new MyCountDown(60000L, 1000);
				mc.start();
				sending = true;
				// sendTradeData starts its own thread, so this one returns quickly. An exception
				// thrown here posts TRADE_FAILED with the fixed text shown.
				new Thread() {
					public void run() {
						try {
							sendTradeData();
						} catch (Exception e) {
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED
									,":" + "T46");
						}
					}
				}.start();
			} else {
				sending = false;
				tradeFailedStatus(getString(R.string.device_out));
			}
		}
	}

	/**
	 * Created during construction on the main thread, so handleMessage runs on the UI thread where
	 * the views may be changed.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case TRADE_SUCCESS://成功
					BBPOSTransResult result = (BBPOSTransResult) msg.obj;
					String errmsg = "";//自定义错误信息
					// resultcode is the outcome of the call and responseCode the transaction
					// reply; both must be "00" to go to signing.
					if ("00".equals(result.resultcode)) {
						if ("00".equals(result.responseCode)) {
							retrievalReferenceNumber = result.externalId;
							MeA.i("retrievalReferenceNumber---=" + retrievalReferenceNumber);
							dateSettlement = result.dateSettlement;
							MeA.i("BBPOS-TRANS_SUCC-------");

							Intent intent = new Intent(BBPOSTrading_bt.this, BTBBPOSSign.class);
							intent.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
							// The settlement date and reference number are joined with no
							// separator.
							intent.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
							intent.putExtra("field55ForSign", field55ForSign);
							intent.putExtra("currentBusinessType", currentBusinessType);
							intent.putExtra("card_type", ICFlag);
							// The timer is cancelled before leaving so its onFinish cannot report
							// a timeout on the finishing screen.
							if (mc != null) {
								mc.cancel();
							}
							startActivity(intent);
							BBPOSTrading_bt.this.finish();
						} else {
							// Both branches look up the message by responseCode; exCode is only
							// logged, and errmsg is still empty at this point.
							if (!TextUtils.isEmpty(result.exCode)) {
								MeA.i("result.exCode---" + result.exCode);
								if (TextUtils.isEmpty(errmsg)) {
									errmsg = AppContext.mEMsgCodeMap.getByCode(result.responseCode, CodeType.TRANS);
								}
							} else {
								errmsg = AppContext.mEMsgCodeMap.getByCode(result.responseCode, CodeType.TRANS);
							}
							// msg.obj is non-null here since result was already read, so errmsg is
							// passed. An empty lookup makes tradeFailedStatus use its default
							// text.
							tradeFailedStatus(null == msg.obj ? "" : errmsg);
						}
					} else {
						tradeFailedStatus(result.resultcode + ":" + result.resultMsg);
					}
					break;
				// Covers both WSError and any other exception from the worker; the attached error
				// object is not shown, only a generic network message.
				case MeA.HANDLE_ERR:
					tradeFailedStatus(getString(R.string.error_net));
					break;
				case TRADE_FAILED:
					tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
					break;
				default:
					break;
			}
		}
	};

	// 监听退出键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys and back return true, so the system does not act on them here.
		boolean flag = true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_VOLUME_UP:
				break;
			case KeyEvent.KEYCODE_BACK:
				// While a request is pending, back only shows a toast; otherwise it leaves for the
				// screen matching the business type and VIP flag.
				if (!sending) {
					if (currentBusinessType == 92) {
						Intent intent1 = new Intent(BBPOSTrading_bt.this, UIRzSwipCardOne.class);
						startActivity(intent1);
					} else {
						if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
							Intent intent = new Intent(BBPOSTrading_bt.this, ConsumeScreenVip.class);
							intent.putExtra("content", AppContext.getVipContent());
							startActivity(intent);
						} else {
							startActivity(new Intent(BBPOSTrading_bt.this, ConsumeScreen.class));
						}
					}
					BBPOSTrading_bt.this.finish();
				} else {
					MeTools.showToast(BBPOSTrading_bt.this, getString(R.string.trading));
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
	 * 交易
	 */
	private void sendTradeData() {
		new Thread() {
			public void run() {
				try {
					String url = "https://api.example/mes/bb/tr";
					// Operator code, device ID, login key and the JSON payload; the login key is
					// also passed to doPost1 separately.
					Map<String, String> params = new HashMap<String, String>();
					params.put("oc", AppContext.getOperatorCode());
					params.put("pm", AppContext.getDevUniqueID());
					params.put("lk", AppContext.getLoginKey());
					params.put("da", sendData);
					String postStr = Caller.doPost1(params
							, AppContext.getLoginKey(), url);
					BBPOSTransResult result = LefuTMsgParser.parseBBPOSTransResult(postStr);
					// The parsed result goes to handler as msg.obj, where TRADE_SUCCESS reads it
					// without a null check.
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS, result);
				} catch (WSError e) {
					UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, e);
				} catch (Exception e) {
					MeA.e("final err,", e);
					UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, new WSError(MeA.FINAL_ERR));
				}
			}
		}.start();
	}

	private void tradeFailedStatus(String errMsg) {
		String msg;
		// A null or empty reason falls back to the fixed default text.
		if (TextUtils.isEmpty(errMsg)) {
			msg = "交易失败 server err";
		} else {
			msg = errMsg;
		}
		// stop the countdown so a later timeout does not replace this reason
		if (mc != null) {
			mc.cancel();
		}
		// Every failure path flags the order list for refresh and clears sending, which re-enables
		// the back key.
		AppContext.updateOrders = true;//更新订单列表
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
		failReason.setText(msg);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Same routing as the back key, except that business type 92 also passes posType
			// "SMALL".
			case R.id.swipe_continue:
				if (currentBusinessType == 92) {
					Intent intent = new Intent(BBPOSTrading_bt.this, UIRzSwipCardOne.class);
					intent.putExtra("posType", "SMALL");
					startActivity(intent);
				} else {
					if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
						Intent intent = new Intent(BBPOSTrading_bt.this, ConsumeScreenVip.class);
						intent.putExtra("content", AppContext.getVipContent());
						startActivity(intent);
					} else {
						startActivity(new Intent(BBPOSTrading_bt.this, ConsumeScreen.class));
					}
				}
				BBPOSTrading_bt.this.finish();
				break;
		}
	}

	class MyCountDown extends CountDownTimer {
		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates, so 42500 ms left shows 42.
			long time = millisUntilFinished / 1000;
			second.setText("" + time);
		}

		@Override
		public void onFinish() {
			second.setText("0");
			if (mc != null) mc.cancel();
			// The timeout message is formatted with the network-error string as its argument. The
			// worker thread is not stopped, so a reply that arrives later still reaches handler.
			tradeFailedStatus(getString(R.string.error_operator_timeout
					, getString(R.string.error_net)));
		}
	}

}
