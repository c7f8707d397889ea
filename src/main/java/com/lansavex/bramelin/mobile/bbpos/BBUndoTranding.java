/*
 * Voids an earlier card payment through a server and shows whether the void worked. onCreate reads
 * the PIN block, IC card data and IC flag from the intent and builds the JSON payload into
 * sendData. It then creates a main-thread handler and calls undoTrading, which checks the network
 * and the card reader link, starts a 60-second countdown and posts the payload from a worker
 * thread. The worker posts one message to the handler, which stops the countdown, clears the
 * sending flag and picks the success or failure screen. The sending flag also decides whether the
 * back key may leave the screen.
 */
package com.lansavex.bramelin.mobile.bbpos;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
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
import com.bramelin.mobile.client.bean.lefut.BBbtUndoTransResult;
import com.lansavex.bramelin.mobile.client.message.LefuTMsgParser;
import com.lansavex.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.ui.common.MeOrderScreen;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能描述: BBPOS 撤销交易界面
 */
public class BBUndoTranding extends Activity implements View.OnClickListener {

	private RelativeLayout contentRL;

	private TextView tradeTitle; // 交易结果信息

	private ImageView transactionResult; // 交易成功，失败还有加载界面

	private ImageView contact; // 联系客服按钮

	private TextView countDownLabel; // 交易请求超时!请于

	private TextView second; // 倒计时秒数

	private TextView secondLabel; // 后检查交易状态的界面中的秒

	private Button backBtn; // 交易结果按钮,重新开始

	private TextView failLabel; // 原因

	private TextView failReason; // 交易失败时的原因

	/**
	 * Created only when a request actually starts, so it stays null on the early network and
	 * reader failures; every cancel call checks for null first.
	 */
	private MyCountDown mc;

	/**
	 * Built in onCreate with no Looper argument, so it binds to the main thread and runs the
	 * worker thread's results there, where views may be touched.
	 */
	private Handler handler;

	/**
	 * These codes are the Message.what values that the worker thread sends to the handler.
	 */
	private final static int TRADE_SUCCESS = 100; // 交易成功

	private final static int TRADE_FAILED = -100; // 交易异常

	private final static int TRADE_AFTER_FAILED = -101; // 交易处理异常

	private static final int TIME_OUT = -200; // 交易超时

	/**
	 * Written only by creatDATA and read by sendUnTradingData; it stays null if building the JSON
	 * throws.
	 */
	private String sendData = null; // 要发送到服务器上的data

	/**
	 * Starts true, so the back key is blocked from the moment the screen opens until a result,
	 * failure or timeout clears it.
	 */
	private boolean sending = true; // 发送状态

	private String ICFlag = ""; // Y 表示 IC 卡


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_transaction_layout);

		// 获取bbpos刷卡设备获取到的密码和数据
		String TLV = getIntent().getStringExtra("pinData");
		String pinBlock = getIntent().getStringExtra("pinblock");
		ICFlag = getIntent().getStringExtra("ICFlag");

		// Views must be bound first, because undoTrading may call tradeFailedStatus straight away.
		setupView();
		creatDATA(ICFlag, pinBlock, TLV);

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Any message ends the request: clearing sending frees the back key, and
				// cancelling the timer stops onFinish from later showing the timeout text over
				// this result.
				sending = false;
				if (null != mc) {
					mc.cancel();
				}
				switch (msg.what) {
					case TRADE_SUCCESS:
						BBbtUndoTransResult rusBBbtUndoTransResult = (BBbtUndoTransResult) msg.obj;

						// A null responseCode behind a "00" resultCode shows an empty failure
						// reason, because null codes are swapped for "" before display.
						if ("00".equals(rusBBbtUndoTransResult.resultCode)) { // 交易连接上服务成功
							if ("00".equals(rusBBbtUndoTransResult.responseCode)) { // 通道返回交易成功
								// Only this path sets updateOrders to true; every failure path in
								// the handler sets it to false.
								AppContext.updateOrders=true;
								tradeSuccessStatus();
							} else {
								AppContext.updateOrders=false;
								tradeFailedStatus(
										rusBBbtUndoTransResult.responseCode == null ? "" : rusBBbtUndoTransResult.responseCode);
								MeA.e("-bb-rusBBbtUndoTransResult.responseCode--" + rusBBbtUndoTransResult.responseCode);
							}
						} else { // 交易连接上服务失败
							AppContext.updateOrders=false;
							tradeFailedStatus(
									rusBBbtUndoTransResult.resultCode == null ? "" : rusBBbtUndoTransResult.resultCode);
						}
						break;

					// Both failure codes show the same fixed text; any object sent with the
					// message, such as ":E54", is ignored.
					case TRADE_AFTER_FAILED:
					case TRADE_FAILED:
						AppContext.updateOrders = false;
						tradeFailedStatus("请求异常");
						break;
					default:
						break;
				}

			}
		};

		undoTrading();

	}

	private void setupView() {
		contentRL = (RelativeLayout) findViewById(R.id.content);
		tradeTitle = (TextView) findViewById(R.id.title);
		transactionResult = (ImageView) findViewById(R.id.transaction_result);
		contact = (ImageView) findViewById(R.id.contact);
		countDownLabel = (TextView) findViewById(R.id.count_down);
		second = (TextView) findViewById(R.id.second);
		secondLabel = (TextView) findViewById(R.id.secondLabel);
		backBtn = (Button) findViewById(R.id.swipe_continue);
		failLabel = (TextView) findViewById(R.id.fail_label);
		failReason = (TextView) findViewById(R.id.fail_reason);

		contact.setOnClickListener(this);
		backBtn.setOnClickListener(this);
	}

	/**
	 * 功能描述: 撤销交易
	 */
	private void undoTrading() {
		// There are three outcomes: no network or no reader fails at once without a timer, and
		// otherwise the countdown and worker thread start.
		if (!MeTools.isNetAvail(this)) {
			sending = false;
			tradeFailedStatus(getString(R.string.network_not_connected));
		} else {
			if (AppContext.btBbposConnectState) {
				// 60 000 ms in total with a tick every 1 000 ms, so the label counts down from 59.
				mc = new MyCountDown(60 * 1000, 1000);
				mc.start();
				sending = true;
				// The HTTP call runs off the main thread, because Android does not allow network
				// access on the UI thread.
				new Thread() {
					public void run() {
						try {
							sendUnTradingData();
						} catch (Exception e) {
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E54");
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
	 * Runs on the worker thread and posts one message. TRADE_SUCCESS only means a reply was
	 * parsed, and the handler still checks its codes. Any exception, including a parse failure,
	 * posts TRADE_FAILED.
	 */
	private void sendUnTradingData() {
		String rev = null;
		Map<String, String> params;
		try {
			params = new HashMap<String, String>();
			params.put("oc", AppContext.getOperatorCode());
			params.put("pm", AppContext.getDevUniqueID());
			params.put("lk", AppContext.getLoginKey());
			params.put("da", sendData);
			// 只记录参数名，不记录登录密钥和卡数据
			MeA.i("-BB--params--" + params.keySet());
			// The login key goes in the map and is also passed as its own argument to the call.
			rev = Caller.doPost1(params, AppContext.getLoginKey(), "https://merchant.example/mes/bb/rv");
			MeA.i("-BB--rev--" + rev);

			BBbtUndoTransResult result = LefuTMsgParser.parseBBbtUndoTransResult(rev);
			UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS, result);

		} catch (Exception e) {
			MeA.i("BBPOS撤销异常-----" + e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED);
		}

	}


	/**
	 * 创建发送到服务器的撤销数据
	 */
	private void creatDATA(String ICFlag,String pinBlock, String TLV) {

		// Two payload shapes share posCati, shopNo, pin, ICFlag, number, externalId, loc and uuid.
		// IC cards add the reader's TLV, while other cards add amount, track2 and random from
		// AppContext and send an empty TLV.
		JSONObject jsonObject = new JSONObject();
		// Only the exact string "Y" selects the IC branch; null or any other value builds the
		// stripe-card payload.
		if ("Y".equals(ICFlag)) {

			try {


				jsonObject.put("posCati", AppContext.getTerminalCode());//终端号
				jsonObject.put("shopNo", AppContext.getStoreCode());//    "商户号"
				// Keeps "pin" in the payload as an empty string rather than a null value.
				if (TextUtils.isEmpty(pinBlock)) {
					pinBlock = "";
				}
				jsonObject.put("pin", pinBlock);//    PIN密码
				jsonObject.put("ICFlag", ICFlag);//Y 表示 IC 卡
				jsonObject.put("TLV", TLV);//    IC 卡数据
				jsonObject.put("number", AppContext.purchaseVoidTrackNo);//    撤销流水号
				jsonObject.put("externalId", AppContext.purchaseVoidOrderNo);//   撤销订单号
				// An empty or missing location is sent as "" so the key is always present.
				if (TextUtils.isEmpty(AppContext.getLocateData())) {
					jsonObject.put("loc", "");
				} else {
					jsonObject.put("loc", AppContext.getLocateData());//定位信息
				}
				jsonObject.put("uuid", AppContext.getBBPOSuid());
				sendData = jsonObject.toString();
				MeA.i("");
			} catch (JSONException e) {
				MeA.e("creatDATA--IC-" + e);
			}


		} else {
			try {
				// Holds the PIN block despite its name, or "" when none was passed.
				String TotalCount = TextUtils.isEmpty(pinBlock) ? "" : pinBlock;
				jsonObject.put("posCati", AppContext.getTerminalCode());  //"终端编号(pos号)"
				jsonObject.put("shopNo", AppContext.getStoreCode());//    "商户号"
				jsonObject.put("pin", TotalCount);//    "PIN密码"
				jsonObject.put("ICFlag", ICFlag);
				jsonObject.put("amount", AppContext.amount);
				jsonObject.put("track2", AppContext.track2Data);//磁道二数据
				jsonObject.put("uuid", AppContext.getBBPOSuid());
				jsonObject.put("TLV", "");//  "IC 卡数据,若刷磁条卡则为空"
				jsonObject.put("number", AppContext.purchaseVoidTrackNo);//  "原交易流水号"
				jsonObject.put("externalId", AppContext.purchaseVoidOrderNo);//原交易订单号
				if (TextUtils.isEmpty(AppContext.getLocateData())) {
					jsonObject.put("loc", "");
				} else {
					jsonObject.put("loc", AppContext.getLocateData());//定位信息
				}
				jsonObject.put("random", AppContext.randomNumber);//原交易随机数
				sendData = jsonObject.toString();
				MeA.i("--流水号--" + AppContext.purchaseVoidTrackNo);
				MeA.i("--订单号--" + AppContext.purchaseVoidOrderNo);
				MeA.i("--批次号--" + AppContext.purchaseVoidbatchNo);
			} catch (Exception e) {

				MeA.e("creatDATA-MR--" + e);

			}

		}
	}

	/**
	 * 功能描述: 交易失败时的界面状态
	 */
	private void tradeFailedStatus(String message) {
		// Called on network or reader failure before any request, from the handler, and from the
		// timer. It does not cancel the timer itself, so those callers do it.
		contentRL.setBackgroundResource(R.drawable.check_blank_bg); //交易失败背景
		countDownLabel.setVisibility(View.GONE); // 交易请求超时
		second.setVisibility(View.GONE); // 秒
		secondLabel.setVisibility(View.GONE); // 后检查交易状态
		backBtn.setVisibility(View.VISIBLE); // 检查状态、重新开始按钮
		transactionResult.setVisibility(View.VISIBLE); // 交易结果图标
		tradeTitle.setText(getString(R.string.transaction_error)); // 交易失败
		failLabel.setVisibility(View.VISIBLE);
		failReason.setVisibility(View.VISIBLE);
		transactionResult.setImageResource(R.drawable.wrong);
		contact.setVisibility(View.VISIBLE);
		failReason.setText(message);
	}

	/**
	 * 功能描述: 交易成功时的界面状态
	 */
	private void tradeSuccessStatus() {
		// Stops the countdown if it is still running, so the timeout screen cannot replace this
		// one.
		if (null != mc) {
			mc.cancel();
		}
		
		contentRL.setBackgroundResource(R.drawable.traded_success_bg);
		tradeTitle.setText(getString(R.string.repeal_succecss));
		tradeTitle.setTextColor(Color.rgb(255, 108, 0));
		transactionResult.setVisibility(View.VISIBLE);
		transactionResult.setImageResource(R.drawable.success);
		countDownLabel.setVisibility(View.GONE);
		second.setVisibility(View.GONE);
		secondLabel.setVisibility(View.GONE);
		failLabel.setVisibility(View.GONE);
		failReason.setVisibility(View.GONE);
		backBtn.setVisibility(View.VISIBLE);
		// INVISIBLE hides the contact icon but keeps its layout space, unlike GONE.
		contact.setVisibility(View.INVISIBLE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the key, so volume presses are swallowed with no action.
		boolean result = true;
		if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode || KeyEvent.KEYCODE_VOLUME_UP == keyCode) {

		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			// While a request is pending the back key only shows a toast; otherwise it opens the
			// order screen and closes this one.
			if (sending) {
				MeTools.showToast(this, getString(R.string.trading) + "");
			} else {
				Intent intent = new Intent(BBUndoTranding.this, MeOrderScreen.class);
				startActivity(intent);
				this.finish();
			}

		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.main_head_back: // 后退
				finish();
				break;
			// The result button leaves for the order screen, the same as the back key once sending
			// is false.
			case R.id.swipe_continue: // 按钮点击
				startActivity(new Intent(this, MeOrderScreen.class));
				finish();
				break;
			default:
				break;
		}
	}

	// 60秒交易超时倒计时
	class MyCountDown extends CountDownTimer {

		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates, so 59 500 ms left shows "59".
			long num = millisUntilFinished / 1000;
			second.setText(num + "");

		}

		@Override
		public void onFinish() {
			// Marks the request as over and shows the timeout failure. A reply that arrives later
			// still reaches the handler, which redraws the screen with that result.
			if (null != mc) {
				mc.cancel();
			}
			sending = false;
			tradeFailedStatus(getString(R.string.error_operator_timeout,getString(R.string.error_net)));
		}
	}

}
