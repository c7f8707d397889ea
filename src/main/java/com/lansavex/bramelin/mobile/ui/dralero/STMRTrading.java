/*
 * Runs one mobile phone top-up payment. onCreate checks the network, starts a 60-second countdown,
 * and on a worker thread builds an 8583 message from values held in AppContext, sends it through
 * BusinessMRImpl and checks the reply. The worker never touches views: it posts a result code to
 * handler, which on the main thread swaps the sending layout for the result layout. The encoder
 * and decoder are handed this activity as their InteractWithPos, whose generateMacWithPos asks the
 * card reader controller for a MAC and polls for the asynchronous answer. The sending flag blocks
 * the back key until a result is shown.
 */
package com.lansavex.bramelin.mobile.ui.dralero;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dralero.lefumpos.MPOSControllerCallback;
import com.dralero.mpos.util.StringUtil;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.client.bean.request.RequestTransBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.lansavex.bramelin.mobile.client.business.BusinessMRImpl;
import com.lansavex.bramelin.mobile.client.core.TimeOutException;
import com.lansavex.bramelin.mobile.iso8583.ExtendPayBean;
import com.lansavex.bramelin.mobile.iso8583.InteractWithPos;
import com.lansavex.bramelin.mobile.iso8583.PosMessageDecoder;
import com.lansavex.bramelin.mobile.iso8583.PosMessageEncoder;
import com.lansavex.bramelin.mobile.iso8583.UnionPayBean;
import com.lansavex.bramelin.mobile.iso8583.utils.MacCheckException;
import com.lansavex.bramelin.mobile.iso8583.utils.TransType;
import com.lansavex.bramelin.mobile.ui.common.MobileRechargeScreen;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;

import java.io.UnsupportedEncodingException;

/**
 * 手机话费充值交易对象
 * Mobile recharge Trading
 *
 */
public class STMRTrading extends Activity implements OnClickListener,
		InteractWithPos {
	/**
	 * Result codes posted from the worker thread as Message.what; handleMessage maps each one to a
	 * failure text or to the success screen.
	 */
	private static final int TRADE_FAILED = -1;
	private static final int TIME_OUT = -2;
	private static final int MAC_ERROR_PHONE = -6;
	private static final int MAC_ERROR_MSG8583 = -7;
	private static final int TRADE_SUCCESS = 0;

	/**
	 * Handled like TRADE_FAILED, with msg.obj used as the reason text.
	 */
	private static final int TRADE_AFTER_FAILED = -101;

	/**
	 * Views looked up once in setupView; the sending layout holds the countdown, the result layout
	 * holds the outcome.
	 */
	private RelativeLayout sjczSendingLayout;
	private RelativeLayout sjczResultLayout;
	private TextView countDown;
	private TextView sjczResult;

	private ImageView imv_sjcz;
	private TextView tv_state;
	private RelativeLayout rl_sjcz;
	// True when the business is being transacted 商交是否在进行
	private boolean sending = true;

	/**
	 * mac is what generateMacWithPos returns; oldMac and macFailed are written by the controller
	 * callback on another thread, hence volatile.
	 */
	private String mac = null;
	private volatile String oldMac = null;
	private volatile boolean macFailed = false;

	/**
	 * Last platform reply, written by the worker thread and read by MyCountDown.onFinish to decide
	 * whether to show the pending state.
	 */
	private ResponseTransBean responseTransBean;

	private MyCountDown countDownTimer;

	/**
	 * Created as a field of the activity, so it is bound to the main thread and handleMessage may
	 * update views; clearing sending first lets the back key close the screen.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			sending = false;
			switch (msg.what) {
			case MAC_ERROR_PHONE:
				tradeFailedStatus(getString(R.string.error_trade,
						getString(R.string.error_phone_mac)));
				break;
			case MAC_ERROR_MSG8583:
				tradeFailedStatus(getString(R.string.error_trade,
						getString(R.string.error_msg_8583_mac)));
				break;
			case TIME_OUT:
				tradeFailedStatus(getString(R.string.error_operator_timeout,
						getString(R.string.error_net)));

				break;
			case TRADE_FAILED:
				// A failure without a reason object still shows the failure template, with an
				// empty reason.
				String msgTrade = msg.obj == null ? "" : (String) msg.obj;
				tradeFailedStatus(msgTrade);
				break;
			case TRADE_SUCCESS:
				tradeSuccessStatus();
				break;

			case TRADE_AFTER_FAILED:
				String msgTradeAfter = msg.obj == null ? "" : (String) msg.obj;
				tradeFailedStatus(msgTradeAfter);

				break;

			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before setupView, because findViewById reads from it.
		setContentView(R.layout.me_sjcz_sending_layout);
		setupView();

		// Runs after setupView because the no-network path updates the result views at once.
		startBusiness();

	}

	private void setupView() {

		sjczSendingLayout = (RelativeLayout) findViewById(R.id.sjcz_ing_layout);
		sjczResultLayout = (RelativeLayout) findViewById(R.id.sjcz_result_layout);
		countDown = (TextView) findViewById(R.id.second_change);
		sjczResult = (TextView) findViewById(R.id.sjcz_result_001);
		tv_state = (TextView) findViewById(R.id.tv_state);
		imv_sjcz = (ImageView) findViewById(R.id.imv_sjcz);
		rl_sjcz = (RelativeLayout) findViewById(R.id.rl_sjcz);

		findViewById(R.id.swipe_continue).setOnClickListener(this);
		findViewById(R.id.result_back).setOnClickListener(this);
	}

	// 开始交易业务
	// Start the transaction business
	private void startBusiness() {

		if (MeTools.isNetAvail(this)) {
			// 60000 ms with 1000 ms ticks: the label counts down in whole seconds and onFinish
			// fires after about 60 s.
			countDownTimer = new MyCountDown(60000, 1000);
			countDownTimer.start();
			// The network call runs off the main thread; its outcome comes back only through
			// handler.
			new Thread() {
				@Override
				public void run() {
					// Start transaction
					// 开始交易
					sendTradeData();
				}

			}.start();

		} else {
			// No network: no timer or thread is started, and the failure screen is shown directly
			// on the calling thread.
			sending = false;
			tradeFailedStatus(getString(R.string.network_not_connected));
		}
	}

	// 把交易数据转成8583数据并向平台端发起交易(发送成功后只需获取交易结果)
	/**
	 * Trading data to 8583 platform side and trading (after sending only need
	 * to get trading results)
	 */
	private void sendTradeData() {
		// 发送数据给平台
		// Send data to the platform
		try {
			// 1.构造8583数据转成字节数组
			// 1.Byte array of 8583 bytes
			UnionPayBean unionPayBean = new UnionPayBean();
			// 交易金额
			unionPayBean.setAmount(AppContext.amount);
			// 系统跟踪号
			unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
			// 服务点输入方式码 - 022:磁条 021:加密磁条 必填
			if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
				// 磁卡
				if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
					// 无PIN密码
					unionPayBean.setPosEntryModeCode("022");
				} else {
					// A real PIN block selects the encrypted entry mode and attaches the block and
					// security control info; the all-F value sends neither.
					unionPayBean.setPosEntryModeCode("021");
					unionPayBean.setPin(AppContext.pinBlock);
					// 安全控制信息 - 2=PIN加密 0=DUKPT 此处只有在有密码时生效
					unionPayBean.setSecurityControlInfo("2000000000000000");
				}
			} else if ("IC_CARD".equals(AppContext.cardType)) {
				// Same PIN rule as for magnetic cards with 05x codes; only IC cards also carry
				// PAN, expiry, sequence number and chip data, while track 2 is set below for both
				// card types.
				if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
					// 无PIN密码
					unionPayBean.setPosEntryModeCode("052");
				} else {
					unionPayBean.setPosEntryModeCode("051");
					// 服务点PIN获取码 - 12:加密输入 必填
					unionPayBean.setPosPinCaptureCode("12");
					unionPayBean.setPin(AppContext.pinBlock);
					// 安全控制信息 - 2=PIN加密 0=DUKPT 此处只有在有密码时生效
					unionPayBean.setSecurityControlInfo("2000000000000000");
				}
				// 主账号
				unionPayBean.setPan(AppContext.debitCardNoField2);
				// 卡有效期
				unionPayBean.setDateExpiration(AppContext.validity);
				// 卡片序列号
				unionPayBean.setCardSequenceNumber(AppContext.panSerial);

				// Chip data taken from AppContext.field55.
				unionPayBean.setICSystemRelated(AppContext.field55);
				// 网络管理信息码 000

				unionPayBean.setNetMngInfoCode("000");

				// 终端能力 - 5:9xx POS (含EMV) 必填
				unionPayBean.setTerminalAbility("5");
				// 用户卡状况码 - 表示交易时使用的卡片是否有效 - 必填
				// 0-正常
				// 1-挂失
				// 2-失效
				// 3-销卡
				// 4-余额为零
				unionPayBean.setCardConditionCode("0");

				MeA.i("23---IC card data set");

				
			}
			// 服务点条件码 - 表示交易正常状态 - 00:客户在场 必填
			unionPayBean.setPosConditionCode("00");
			// 二磁道数据
			unionPayBean.setTrack2(AppContext.track2Data);
			// 检索参考号
			unionPayBean.setRetrievalReferenceNumber(AppContext.rechargeId);
			// 终端代码
			unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			// 商户代码
			unionPayBean.setCardAcceptorId(AppContext.getStoreCode());

			// The phone number being topped up travels in additional data field 48.
			unionPayBean.setAdditionalData48(AppContext.phonenumber);
			// 货币代码 156中国
			unionPayBean.setCurrencyCode("156");
			// 填充处理码
			unionPayBean.setProcessCode("003000");
			// 填充消息类型
			unionPayBean.setMsgTypeCode("22");
			// 批次号
			unionPayBean.setBatchNo(AppContext.batchNo);

			// 2.设置交易类型
			ExtendPayBean extendPayBean = new ExtendPayBean();
			// The transaction type tells the encoder which message layout to build.
			extendPayBean.setUnionPayBean(unionPayBean);
			extendPayBean.setTransType(TransType.MOBILE_CHARGE);

			// 3.获取发送的数据
			byte[] sendData = PosMessageEncoder.encoding(extendPayBean,
					STMRTrading.this);
			// the message carries track 2 and PIN block data, so only its size is logged
			MeA.i("sendData length:" + sendData.length);
			// 4. 新建请求bean(请求参数集合)
			RequestTransBean requestTransBean = new RequestTransBean();
			// 5.填充请求参数
			requestTransBean.field5 = (AppContext.getDevUniqueID());
			// Session credentials travel beside the 8583 payload in the request bean.
			requestTransBean.loginKey = (AppContext.getLoginKey());
			requestTransBean.macKey = (AppContext.getMacKey());
			requestTransBean.operatorCode = (AppContext.getOperatorCode());
			requestTransBean.setData(sendData);
			// 6.获取返回bean
			BusinessMRImpl businessMRImpl = new BusinessMRImpl();
			// Blocking call on the worker thread; a TimeOutException from it lands in the first
			// catch below.
			responseTransBean = businessMRImpl.send(requestTransBean);
			// 7.接收返回的数据
			MeA.i("mobile recharge trading receive,"
					+ "responseTransBean.responseCode:"
					+ responseTransBean.responseCode);

			// Two levels of result: the platform code first, then the code inside the decoded 8583
			// reply. Example: platform "00" with reply "00" gives success; platform "00" with
			// reply "51" gives a failure whose text is looked up in mEMsgCodeMap under
			// CodeType.RCG.
			if ("00".equals(responseTransBean.responseCode)) {// 前置响应码

				UnionPayBean resUnionBean = PosMessageDecoder.decoding(
						responseTransBean.msg8583, STMRTrading.this);
				if ("00".equals(resUnionBean.responseCode)) {

					handler.sendEmptyMessage(TRADE_SUCCESS);
				} else {
					// 交易失败
					String msgError = AppContext.mEMsgCodeMap.getByCode(
							resUnionBean.getResponseCode(), CodeType.RCG);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, msgError);
				}

			} else if ("01"
					.equals(responseTransBean.responseCode)
					|| "02"
							.equals(responseTransBean.responseCode)) {
				// Platform codes "01" and "02" both show the phone MAC error text, but through
				// TRADE_FAILED, so it is wrapped in the failure template.
				UIHelper.sendMsgToHandler(
						handler,
						TRADE_FAILED,
						getString(R.string.error_phone_mac));

			} else if ("10"
					.equals(responseTransBean.responseCode)) {
				// Platform code "10" is reported as a trade timeout; any other platform code falls
				// to the generic text.
				UIHelper.sendMsgToHandler(
						handler,
						TRADE_FAILED,
						getString(R.string.error_trade_time_out));
			} else {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_other_code));
			}

		} catch (TimeOutException e) {
			MeA.e("Trading failed-2", e);
			// Shown with the network-timeout text.
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
			MeA.e("Trading failed-2", e);
			// errorType 1 maps to the phone MAC error; any other value maps to the 8583 MAC error.
			if (1 == e.errorType) {
				// mac error 1
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else {
				// mac error 2
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {
			// Any other exception, including the IllegalStateException from generateMacWithPos if
			// it reaches here, ends as the generic failure text.
			MeA.e("Trading failed-2", e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
					getString(R.string.error_other_code));

		}

	}

	// 交易成功
	private void tradeSuccessStatus() {
		// Cancelling the timer keeps onFinish from later replacing this result with the pending
		// screen.
		sending = false;
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		sjczSendingLayout.setVisibility(View.INVISIBLE);
		sjczResultLayout.setVisibility(View.VISIBLE);
		tv_state.setText("预计10分钟到帐，充值高峰可能会有延迟");
		imv_sjcz.setBackgroundResource(R.drawable.suc);
		sjczResult.setText(R.string.sjcz_pay_result_ok);
		sjczResult.setTextColor(getResources().getColor(R.color.login_orange));
		rl_sjcz.setBackgroundResource(R.drawable.traded_success_bg);
	}

	// 交易超时或终端异常 或服务器The transaction timeout or terminal abnormal or server
	private void tradeFailedStatus(String msg) {
		sending = false;
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		sjczSendingLayout.setVisibility(View.INVISIBLE);
		sjczResultLayout.setVisibility(View.VISIBLE);
		// A null or empty reason becomes "" so the template never shows the word null.
		if (TextUtils.isEmpty(msg)) {
			msg = "";
		}
		msg = getString(R.string.cz_result_failed, msg);
		sjczResult.setText(msg);
		tv_state.setVisibility(View.INVISIBLE);
		imv_sjcz.setBackgroundResource(R.drawable.wrong);
		sjczResult.setTextColor(getResources().getColor(R.color.black));
		rl_sjcz.setBackgroundResource(R.drawable.check_blank_bg);
	}

	// 交易超时或终端异常 或服务器The transaction timeout or terminal abnormal or
	// server
	private void tradeFailedStatusCZZ(String msg) {
		// Pending screen: success styling, no result icon, and the given message as state text.
		AppContext.DisplayDev("充值中...");
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		sjczSendingLayout.setVisibility(View.INVISIBLE);
		sjczResultLayout.setVisibility(View.VISIBLE);
		if (TextUtils.isEmpty(msg)) {
			msg = "";
		}
		sjczResult.setText(R.string.sjcz_pay_result_ok);
		tv_state.setText(msg);
		imv_sjcz.setVisibility(View.GONE);
		sjczResult.setTextColor(getResources().getColor(R.color.login_orange));
		rl_sjcz.setBackgroundResource(R.drawable.traded_success_bg);
	}

	/**
	 * swipe_continue opens the recharge screen, resets the C821 device and closes this one;
	 * result_back only closes it.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.swipe_continue:
			Intent intent = new Intent(STMRTrading.this,
					MobileRechargeScreen.class);
			startActivity(intent);
			MeTools.resetDevice(MeDevizeType.C821);
			finish();
			break;
		case R.id.result_back:
			finish();
			break;

		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed and ignored; back shows a toast while sending and closes
		// otherwise; other keys get default handling.
		boolean consumed = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
			break;
		case KeyEvent.KEYCODE_BACK:
			if (sending) {
				MeTools.showToast(this, getString(R.string.trading));
			} else {
				finish();
			}
			break;
		default:
			consumed = super.onKeyDown(keyCode, event);
			break;
		}
		return consumed;
	}

	// MAC.
	public String generateMacWithPos(String macXORSource) {
		oldMac = null;
		mac = null;
		macFailed = false;
		// 先清空mac和oldMac,防止从上次交易缓存中获取mac
		byte[] macSource = StringUtil.hexStr2Bytes(macXORSource);
		// Key index 0 is passed with the source bytes; the result arrives later through the
		// callback, hence the polling loop below.
		AppContext.controller.calMac(0, macSource, new MPOSControllerCallback() {
			public void onCalMACSuc(byte[] mac) {
				try {
					// The device's MAC bytes are read as ASCII text.
					oldMac = new String(mac, "US-ASCII");
				} catch (UnsupportedEncodingException e) {
				}
				MeA.i("get mac:" + oldMac);
			}

			public void onError(int errId, String errMsg) {
				macFailed = true;
				MeA.i("计算mac失败:" + errId + "," + errMsg);
			}
		});
		// poll every 200 ms until the device delivers a new mac; an interrupted sleep does not count as an attempt
		int i = 0;
		// At most 101 counted sleeps of 200 ms, about 20.2 s, before giving up and returning null.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				if (macFailed) {
					// A device error ends the wait by throwing an unchecked exception to the
					// caller.
					throw new IllegalStateException("MAC calculation failed");
				}
				MeA.i("sleep oldMac" + oldMac + "," + "mac:" + mac);

				// Both values are cleared before the request, so a result left over from the
				// previous call is not taken. If none arrives, null is returned.
				if (oldMac != null) {
					mac = oldMac;
					break;
				}
				i++;
			} catch (InterruptedException e) {
				// An interrupt clears sending, so the back key can close the screen, and the loop
				// keeps waiting.
				sending = false;
			}
		}
		MeA.i("generate mac: " + mac);
		return mac;
	}
	
	@Override
	protected void onDestroy() {
		// Cancelling stops ticks from reaching views after the activity is gone.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		handler = null;
		super.onDestroy();
	}

	class MyCountDown extends CountDownTimer {

		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates: 59999 ms shows as 59.
			long second = millisUntilFinished / 1000;
			countDown.setText("" + second);

		}

		@Override
		public void onFinish() {
			countDown.setText("0");
			if (countDownTimer != null) {
				countDownTimer.cancel();
			}
			// After 60 s, a reply that carries a response code switches to the pending screen
			// asking the user to call customer service; with no reply yet, the label just reads 0
			// and the sending screen stays.
			if (responseTransBean != null && !TextUtils.isEmpty(responseTransBean.responseCode)) {
				tradeFailedStatusCZZ("请致电客服查询最终状态");
			}

		}

	}

}
