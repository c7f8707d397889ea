/*
 * Submits one card payment through the Bluetooth reader and routes on the server's reply. onCreate
 * reads the card extras from the Intent; startBusiness checks the network and reader connection,
 * then starts a 60-second countdown and a worker that builds a JSON trade from AppContext and
 * posts it. The worker stores the reply fields in activity fields and only signals the handler,
 * which reads them back. On code "00" it opens the signature screen. Every other outcome,
 * including a timeout, ends in tradeFailedStatus. The sending flag blocks the back key until a
 * failure is shown.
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

import com.bramelin.mobile.AppLog;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.http.facade.Caller;
import com.bramelin.mobile.ui.UILeShouYin;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Acts as its own click listener, and only the continue-swipe button is registered.
 */
public class LsyBBPOSTrading_bt extends Activity implements View.OnClickListener {
	private RelativeLayout contentRL;
	private TextView tradeTitle;
	private ImageView transactionResult;
	private MyCountDown countDown;
	private TextView countDownLabel;
	private TextView second;
	private TextView secondLabel;
	private Button swipeContinue;
	private TextView failLabel;
	private TextView failReason;

	// constant status
	private static final int TRADE_FAILED = -100;
	private static final int TRADE_SUCCESS = 100;
	private static final int TRADE_PAUSE = 50;
	private static final int TRADE_CONTINUE = 60;
	private static final int START_SIGN = 300;
	private static final int TIME_OUT = -200;
	private static final int TRADE_AFTER_FAILED = -101;
	// 交易正在进行状态，交易中不允许返回
	private boolean sending = true;

	/**
	 * Not read here; it is passed on unchanged to LsyBTBBPOSSign.
	 */
	private String field55ForSign;

	/**
	 * Sent in the request as ICFlag and forwarded to the sign screen as card_type.
	 */
	private String ICFlag = "";

	/**
	 * Read from the Intent only so its presence can be logged masked; the request takes its PIN
	 * from AppContext.pinBlock.
	 */
	private String pinblock;
	private String pinData;
	private String sendData = null;

	// 交易结果字段
	private String externalId;
	private String responseCode;
	private String retrievalReferenceNumber;
	private String responseTlv;
	private String dateSettlement;
	private String resultCode;
	private String resultMsg;
	private JSONObject mJsonResult;
	private String settleData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transaction_layout);
		// 初始化
		setupView();
		Intent intent = getIntent();
		pinData = intent.getStringExtra("pinData");
		pinblock = intent.getStringExtra("pinblock");
		ICFlag = intent.getStringExtra("ICFlag");
		field55ForSign = intent.getStringExtra("field55ForSign");

		// Only the presence of the PIN block is logged, as "***", never its value.
		AppLog.info("FLOSG---" + ICFlag
				+ "----PINBLOK---" + (TextUtils.isEmpty(pinblock) ? "" : "***"));
		// 业务
		startBusiness();
	}

	// 业务逻辑
	private void startBusiness() {
		// Both checks fail fast, before any timer or thread starts, and they clear sending so the
		// back key works on the failure view.
		if (!Tools.isNetAvail(this)) {
			sending = false;
			tradeFailedStatus(getString(R.string.network_not_connected));
			return;
		} else {
			// 检测通道状态
			if (!AppContext.btBbposConnectState) {
				sending = false;
				tradeFailedStatus(getString(R.string.device_out));
				return;
			}

			// 60000 ms in total with one tick per 1000 ms; onTick shows the whole seconds left, so
			// 59999 ms displays as 59.
			countDown = new MyCountDown(60000, 1000);
			countDown.start();
			sending = true;
			
			// 正式的交易流程在这里...
			new Thread() {
				@Override
				public void run() {
					try {
						sendTradeData();
					} catch (Exception e) {
						// The handler's TRADE_FAILED case builds its text from resultMsg, not from
						// this obj.
						UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
								":T46");
					}
				}
			}.start();
		}
	}

	/**
	 * 初始化
	 */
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
	 * 发送交易
	 */
	private void sendTradeData() {
		// The request runs on this inner thread.
		new Thread() {
			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					JSONObject obj = new JSONObject();
					// Each trade field goes into one JSON object, which is sent as the single form
					// parameter "da".
					obj.put("posCati", AppContext.getLsyTerminalCode());
					obj.put("shopNo", AppContext.getLsyStoreCode());
					obj.put("ICFlag", ICFlag);
					obj.put("TLV", pinData == null ? "" : pinData);
					obj.put("amount", AppContext.amount);
					AppLog.info("amount------------->" + AppContext.amount);
					obj.put("track2", AppContext.track2Data);
					obj.put("uuid", AppContext.getBBPOSuid());
					obj.put("pin", AppContext.pinBlock);
					obj.put("random", AppContext.randomNumber);
					obj.put("loc", AppContext.getLocateData());
					// transType "B02" and urlType "LSY" are fixed for every trade from this
					// screen.
					obj.put("transType", "B02");
					obj.put("extOrderNo", AppContext.extOrderNo);
					AppLog.info("extOrderNo---------》"+AppContext.extOrderNo);
					obj.put("urlType", "LSY");
					
					params.put("da", obj.toString());

					// Posts with the login key and the string "Android", then reads the whole
					// response stream into one string.
					String json = Caller.convertStreamToString(
							Caller.doPost2(params, AppContext.getLoginKey()
							, "Android", "https://v.mobilepay.example/mes/bbp/tr"));

					AppLog.error(json);

					JSONObject result = new JSONObject(json);
					// getString throws when a key is missing, which lands in the catch and reports
					// TRADE_FAILED.
					resultCode = result.getString("resultCode");
					resultMsg = result.getString("resultMsg");
					// Only code "00" reads the nested result; a missing responseCode, externalId,
					// TLV or settleData also ends in TRADE_FAILED.
					if ("00".equals(resultCode)) {
						mJsonResult = result.getJSONObject("result");
						responseCode = mJsonResult.getString("responseCode");
						externalId = mJsonResult.getString("externalId");
						responseTlv = mJsonResult.getString("TLV");
						settleData = mJsonResult.getString("settleData");

						UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
					} else {
						UIHelper.sendMsgToHandler(handler, TRADE_FAILED);
					}

				} catch (Exception e) {
					// Errors are logged and reported to the handler as a failed trade.
					AppLog
							.error(getClass().toString()
									+ " sendTradeData error "
									+ e.getMessage());
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED);
				}
			}
		}.start();
	}

	// 按键
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Returns to UILeShouYin for a new swipe and closes this screen.
		case R.id.swipe_continue:
			// 继续刷卡
			startActivity(new Intent(LsyBBPOSTrading_bt.this, UILeShouYin.class));
			finish();
			break;
		default:
			break;
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case TRADE_FAILED:
				// The text is built from the resultMsg the worker stored.
				tradeFailedStatus("交易失败:"+resultMsg);
				break;
			case TRADE_SUCCESS:
				// A successful request can still be a declined payment; only responseCode "00"
				// goes on to the signature screen.
				if ("00".equals(resultCode)) {
					if ("00".equals(responseCode)) {
						retrievalReferenceNumber = externalId;
						AppLog.info("retrievalReferenceNumber---="
								+ retrievalReferenceNumber);
						dateSettlement = settleData;

						AppLog.info("BBPOS-TRANS_SUCC-------");
						Intent gI = new Intent(LsyBBPOSTrading_bt.this,
								LsyBTBBPOSSign.class);
						gI.putExtra("retrievalReferenceNumber",
								retrievalReferenceNumber);
						// Settlement data followed by the reference number, so "A1" and "B2" give
						// "A1B2".
						gI.putExtra("uniqueSrc", dateSettlement
								+ retrievalReferenceNumber);
						gI.putExtra("field55ForSign", field55ForSign);
						gI.putExtra("card_type", ICFlag);
						startActivity(gI);
						finish();
					} else {
						// Turns a non-"00" response code into display text through msgCodeMap
						// under CodeType.TRANS.
						String errorCode = AppContext.msgCodeMap.getByCode(responseCode, CodeType.TRANS);
						tradeFailedStatus(errorCode);
					}
				} else {
					Tools.showToast(LsyBBPOSTrading_bt.this,
							getString(R.string.no_net));
				}

				break;
			default:
				break;
			}
		}
	};

	/**
	 * 交易失败返回失败信息
	 * 
	 * @param reason
	 *            失败原因
	 */
	private void tradeFailedStatus(String reason) {
		//如果失败原因为空字符，修改失败原因文案
		String failCause = "";
		// A null or empty reason is replaced by the default server-error text.
		if(TextUtils.isEmpty(reason)){
			failCause="交易失败 server err";
		}else{
			failCause = reason;
		}
		
		// Clearing sending re-enables the back key, and cancelling the timer stops a later
		// onFinish from replacing this message with the timeout text.
		AppContext.updateOrders = true;
		sending = false;
		if (countDown != null)
			countDown.cancel();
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
		failReason.setText(failCause);
	}

	class MyCountDown extends CountDownTimer {

		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates, so 1500 ms left shows as 1.
			long left = millisUntilFinished / 1000;
			second.setText("" + left);
		}

		@Override
		public void onFinish() {
			second.setText("0");
			if (countDown != null)
				countDown.cancel();
			// On timeout the failure view shows the operator-timeout text wrapped around the
			// network-error string.
			tradeFailedStatus(getString(R.string.error_operator_timeout,
					getString(R.string.error_net)));
		}
	}

	// 拦截音量键和返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Starts true, so volume keys and the back key are consumed; other keys go to super.
		boolean ret = true;

		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			break;
		case KeyEvent.KEYCODE_BACK:
			// While a trade is in flight, back only shows a toast; otherwise it returns to
			// UILeShouYin.
			if (sending) {
				Tools.showToast(LsyBBPOSTrading_bt.this,
						getString(R.string.trading));
			} else {
				startActivity(new Intent(this, UILeShouYin.class));
				finish();
			}
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops pending messages before the field is cleared.
		handler.removeCallbacksAndMessages(null);
		handler = null;
		if (countDown != null)
			countDown.cancel();
		// The reader is disconnected whenever this screen is destroyed, whatever the trade's
		// outcome.
		AppContext.bTbbposCaller.disconnectBTv2();
	}

}
