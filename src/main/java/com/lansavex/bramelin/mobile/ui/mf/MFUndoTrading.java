/*
 * Runs the void of an earlier card purchase on an MF card reader and shows the outcome on one
 * screen. onCreate binds the views, then undoTrading checks the network and the reader link,
 * starts a 60 s countdown and runs sendUnTradingData on a worker thread. That method builds an ISO
 * 8583 void message from values held in AppContext, passes this activity as the InteractWithPos to
 * the encoder and decoder, and sends the message through BusinessTransImpl. Each outcome is posted
 * as a code to the handler, which stops the countdown and draws the success or failure screen. For
 * IC cards, the reply is then passed back to the reader. The sending flag keeps the back key from
 * closing the screen while a request is in flight.
 */
package com.lansavex.bramelin.mobile.ui.mf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.client.bean.request.RequestTransBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.lansavex.bramelin.mobile.client.business.BusinessTransImpl;
import com.lansavex.bramelin.mobile.client.core.TimeOutException;
import com.lansavex.bramelin.mobile.iso8583.ExtendPayBean;
import com.lansavex.bramelin.mobile.iso8583.InteractWithPos;
import com.lansavex.bramelin.mobile.iso8583.PosMessageDecoder;
import com.lansavex.bramelin.mobile.iso8583.PosMessageEncoder;
import com.lansavex.bramelin.mobile.iso8583.UnionPayBean;
import com.lansavex.bramelin.mobile.iso8583.utils.MacCheckException;
import com.lansavex.bramelin.mobile.iso8583.utils.TransType;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.mf.mpos.lefu.CalcMacListener;
import com.mf.mpos.lefu.OnlineDataProcessResult;
import com.mf.mpos.lefu.PBOCOnlineData;
import com.mf.mpos.lefu.PBOCOnlineDataProcessListener;

import java.io.UnsupportedEncodingException;

/**
 * MF 撤销页面
 *
 */
public class MFUndoTrading extends Activity implements View.OnClickListener, InteractWithPos {
	/**
	 * Result codes posted as Message.what from the worker threads to the handler. Negative values
	 * are kinds of failure, and TRADE_SUCCESS is the only success code.
	 */
	private static final int MAC_ERROR_MSG8583 = -700;
	private static final int MAC_ERROR_PHONE = -600;
	private static final int DEVICE_ERROR = -102;
	private static final int TIME_OUT = -200;
	private static final int TRADE_FAILED = -100;
	private static final int TRADE_AFTER_FAILED = -101;
	private static final int TRADE_SUCCESS = 100;

	private String mac = null;
	/**
	 * Volatile because the reader's MAC listener writes these fields on its own thread while
	 * generateMacWithPos reads them in its polling loop.
	 */
	private volatile String oldMac = null;
	private volatile boolean macFailed = false;
	/**
	 * Set by the worker from the decoded reply and later given to the reader as the authorisation
	 * response code in processIcCard. It stays null if no reply was decoded.
	 */
	private String responseCode;
	private RelativeLayout contentRL;
	private ImageView transactionResult;
	private TextView tradeTitle;
	private TextView failLabel;
	private TextView failReason;
	private TextView second;
	private TextView secondLabel;
	private TextView countDownLabel;
	private Button backBtn;
	private MyCountDown mc;

	/**
	 * While true, the back key shows a toast instead of closing the screen. The early failure
	 * branches, the handler and the countdown's onFinish clear it.
	 */
	private boolean sending = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_transaction_layout);
		setupView();
		undoTrading();
	}

	/**
	 * The order of checks fixes which message is shown: with no network, the network error; with
	 * no reader link, the device error; only when both pass do the timer and the request start.
	 */
	private void undoTrading() {
		if (MeTools.isNetAvail(this)) {
			if (!MeTools.checkBtLink(MeDevizeType.MF)) {
				sending = false;
				this.tradeFailedStatus(this.getString(R.string.device_out));
			} else {
				// 60000 ms with 1000 ms ticks. If no result arrives in that time, onFinish shows
				// the network timeout screen.
				mc = new MyCountDown(60000, 1000);
				mc.start();
				sending = true;
				new Thread() {
					@Override
					public void run() {
						try{
							sendUnTradingData();
						}catch(Exception e){
							// Reports any exception that escapes sendUnTradingData, for example
							// one thrown while the beans are built outside its try block, as a
							// failure tagged ":E54".
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E54");
						}
					}
				}.start();
			}
		} else {
			sending = false;
			this.tradeFailedStatus(getString(R.string.network_not_connected));
		}
	}

	/**
	 * Runs on the worker thread. Only MAGNETIC_CARD and IC_CARD set an entry mode and PIN fields;
	 * any other card type sends the message without them.
	 */
	private void sendUnTradingData() {
		ExtendPayBean extendPayBean = new ExtendPayBean();
		UnionPayBean unionPayBean = new UnionPayBean();
		extendPayBean.setTransType(TransType.PURCHASE_VOID);
		unionPayBean.setProcessCode("200000");
		unionPayBean.setAmount(AppContext.purchaseVoidAmount);
		unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
			// When pinBlock equals the fixed sixteen-F value, entry mode 022 is sent with no PIN.
			// Otherwise 021 is sent together with the PIN block and the security control info.
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				unionPayBean.setPosEntryModeCode("022");
			} else {
				unionPayBean.setPosEntryModeCode("021");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}
		} else if ("IC_CARD".equals(AppContext.cardType)) {
			// Same PIN choice as for magnetic cards (052 without PIN, 051 with PIN plus capture
			// code 12). IC cards also send the PAN, expiry date, card sequence number and fixed
			// condition codes.
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				unionPayBean.setPosEntryModeCode("052");
			} else {
				unionPayBean.setPosEntryModeCode("051");
				unionPayBean.setPosPinCaptureCode("12");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}
			unionPayBean.setPan(AppContext.debitCardNoField2);
			unionPayBean.setDateExpiration(AppContext.validity);
			unionPayBean.setCardSequenceNumber(AppContext.panSerial);
			unionPayBean.setNetMngInfoCode("000");
			unionPayBean.setTerminalAbility("5");
			unionPayBean.setCardConditionCode("0");
		}
		unionPayBean.setPosConditionCode("00");
		unionPayBean.setTrack2(AppContext.track2Data);
		// The reference number, source batch and source trace come from the purchaseVoid values in
		// AppContext, which identify the purchase being voided.
		unionPayBean.setRetrievalReferenceNumber(AppContext.purchaseVoidOrderNo);
		unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
		unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
		unionPayBean.setCurrencyCode("156");
		unionPayBean.setMsgTypeCode("23");
		unionPayBean.setBatchNo(AppContext.batchNo);
		unionPayBean.setSourceBatchNo(AppContext.purchaseVoidbatchNo);
		unionPayBean.setSourcePosRequestId(AppContext.purchaseVoidTrackNo);
		extendPayBean.setUnionPayBean(unionPayBean);
		try {
			// 8583数据域
			byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);
			// 集成分层请求结构
			RequestTransBean requestTransBean = new RequestTransBean();
			// The outer request wraps the encoded 8583 bytes with the device id, login key, MAC
			// key and operator code.
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			requestTransBean.setData(sendData);
			// 发送请求
			BusinessTransImpl businessTransImpl = new BusinessTransImpl();
			ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);
			
			// The check has two levels. The outer code "00" means the platform answered, and only
			// then is msg8583 decoded; its own response code "00" is success. Any other inner code
			// is turned into text through mEMsgCodeMap. An outer code of "01" or "02" is shown as
			// a phone MAC error, and any other outer code as a generic error.
			if ("00".equals(responseTransBean.responseCode)) {
				UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
				responseCode = resBean.getResponseCode();
				if ("00".equals(responseCode)) {
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				} else {
					String errorMsg = AppContext.mEMsgCodeMap.getByCode(responseCode, CodeType.TRANS);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
				}
			} else if ("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
			} else {
				MeA.e("UndoTrading-641");
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
			}
		} catch (TimeOutException e) {
			// TimeOutException maps to TIME_OUT. For MacCheckException, errorType 1 maps to
			// MAC_ERROR_PHONE and any other type to MAC_ERROR_MSG8583. Other exceptions are logged
			// and shown as a generic error.
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		}catch (MacCheckException e){
			if(1 == e.errorType){
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			}else{
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {
			MeA.e("UndoTrading-23", e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
		}
	}

	/**
	 * 通过设备计算Mac，轮询等待结果
	 */
	@Override
	public String generateMacWithPos(String macXORSource) {
		oldMac = null;
		mac = null;
		macFailed = false;
		// Sixteen zero hex digits (eight zero bytes) are appended before the hex is converted. For
		// example, 16 hex characters become 32, which is 16 bytes. The bytes returned are read as
		// US-ASCII text.
		AppContext.mfapi.MfcalculateMac(MeTools.hexString2ByteArray(macXORSource + "0000000000000000"), new CalcMacListener() {
			@Override
			public void onError(int errorCode, String errorMsg) {
				macFailed = true;
			}

			@Override
			public void onCalcMacSucc(byte[] macBytes) {
				try {
					oldMac = new String(macBytes, "US-ASCII");
				} catch (UnsupportedEncodingException e) {
				}
			}
		});
		// Blocks its caller for up to about 20 s, so it belongs on a worker thread and never on
		// the main thread. A device error set through macFailed ends the wait at the next 200 ms
		// check, with null.
		int i = 0;
		while (i <= 100) {
			try {
				Thread.sleep(200);
				if (macFailed) {
					return null;
				}
				// The listener sets oldMac asynchronously; it is cleared before the request, so a
				// value left over from an earlier call is not reused. The loop checks up to 101
				// times, 200 ms apart (about 20 s). If nothing arrives, it returns null.
				if (null != oldMac) {
					mac = oldMac;
					break;
				} else {
					i++;
				}
			} catch (InterruptedException e) {
			}
		}
		// Null when the reader reported an error or never answered in time.
		return mac;
	}

	@Override
	public void onClick(View v) {
		// Only the result screen's back button is handled, and it closes the activity.
		switch (v.getId()) {
		case R.id.swipe_continue:
			this.finish();
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed so they do nothing. Back closes the screen only when no request
		// is in flight. Other keys fall through to the default handling.
		boolean ret = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			return ret;
		case KeyEvent.KEYCODE_BACK:
			if (sending) {
				MeTools.showToast(this, getString(R.string.trading));
			} else {
				this.finish();
			}
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}

	/**
	 * Created while the activity is built, so handleMessage runs on the main thread and may update
	 * views. Every code first ends sending and cancels the timer. Only TRADE_FAILED goes through
	 * tradeFailedProcess; the other failure codes only redraw the screen.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			sending = false;
			if (mc != null) {
				mc.cancel();
			}

			String tips = "";
			switch (msg.what) {
			case MAC_ERROR_MSG8583:
				tips = MFUndoTrading.this.getString(R.string.error_trade, getString(R.string.error_msg_8583_mac));
				tradeFailedStatus(tips);
				break;
			case MAC_ERROR_PHONE:
				tips = MFUndoTrading.this.getString(R.string.error_trade, getString(R.string.error_phone_mac));
				tradeFailedStatus(tips);
				break;
			case TIME_OUT:
				tips = MFUndoTrading.this.getString(R.string.error_operator_timeout, getString(R.string.error_net));
				tradeFailedStatus(tips);
				break;
			case TRADE_FAILED:
				String rspError = "";
				// A message with no text shows an empty reason.
				if (msg.obj == null) {
					rspError = "";
				} else {
					rspError = (String) msg.obj;
				}
				tradeFailedProcess(rspError);

				break;
			// Posted by processIcCard after a result is already shown, so it replaces that screen
			// with a reader error.
			case TRADE_AFTER_FAILED:
				String failError = "";
				if (msg.obj == null) {
					failError = "";
				} else {
					failError = (String) msg.obj;
				}
				tradeFailedStatus(failError);
				break;
			case DEVICE_ERROR:
				// The error text is formatted with an empty argument, and the message's own text
				// is appended after it.
				tips = MFUndoTrading.this.getString(R.string.error_call_dev, "");
				String deviceError = "";
				if (msg.obj == null) {
					deviceError = "";
				} else {
					deviceError = (String) msg.obj;
				}
				tips += deviceError;
				tradeFailedStatus(tips);
				break;
			case TRADE_SUCCESS:
				tradeSuccessProcess();
				break;
			}
		}
	};

	/**
	 * For IC cards, hands the reply to the reader on its own thread first, then marks the order
	 * list for refresh and shows the failure.
	 */
	private void tradeFailedProcess(String reason) {
		if ("IC_CARD".equals(AppContext.cardType)) {
			processIcCard();
		}
		sending = false;
		AppContext.updateOrders = true;
		tradeFailedStatus(reason);
	}

	/**
	 * Hides the countdown views and shows the back button, the wrong icon and the reason. This
	 * lets it serve the early checks, the handler and the timeout alike.
	 */
	private void tradeFailedStatus(String reason) {
		contentRL.setBackgroundResource(R.drawable.check_blank_bg);
		countDownLabel.setVisibility(View.GONE);
		second.setVisibility(View.GONE);
		secondLabel.setVisibility(View.GONE);
		backBtn.setVisibility(View.VISIBLE);
		transactionResult.setVisibility(View.VISIBLE);
		tradeTitle.setText(this.getString(R.string.transaction_error));
		failLabel.setVisibility(View.VISIBLE);
		failReason.setVisibility(View.VISIBLE);
		transactionResult.setImageResource(R.drawable.wrong);
		failReason.setText(reason);
	}

	/**
	 * Same steps as tradeFailedProcess, but ends on the success screen.
	 */
	private void tradeSuccessProcess() {
		if ("IC_CARD".equals(AppContext.cardType)) {
			processIcCard();
		}
		sending = false;
		AppContext.updateOrders = true;
		tradeSuccessStatus();
	}

	private void tradeSuccessStatus() {
		contentRL.setBackgroundResource(R.drawable.traded_success_bg);

		tradeTitle.setText(this.getString(R.string.repeal_succecss));
		// Orange title, RGB (255, 108, 0).
		tradeTitle.setTextColor(Color.rgb(255, 108, 0));
		transactionResult.setVisibility(View.VISIBLE);
		transactionResult.setImageResource(R.drawable.success);
		countDownLabel.setVisibility(View.GONE);
		second.setVisibility(View.GONE);
		secondLabel.setVisibility(View.GONE);
		failLabel.setVisibility(View.GONE);
		failReason.setVisibility(View.GONE);
		backBtn.setVisibility(View.VISIBLE);
	}

	/*
	 * 处理Ic卡结果上送
	 */
	private void processIcCard() {
		// Passes responseCode and AppContext.field55 to the reader. A listener error (":E58#" plus
		// the error code) or a thrown exception (":E59") posts TRADE_AFTER_FAILED with a
		// confirm-order note. The success callback does nothing, so the shown result stays as it
		// is.
		new Thread() {
			@Override
			public void run() {
				try {
					PBOCOnlineData onlineData = new PBOCOnlineData();
					onlineData.setAuthRespCode(responseCode);
					onlineData.setOnlineData(AppContext.field55);
					AppContext.mfapi.MfonlineDataProcess(onlineData, new PBOCOnlineDataProcessListener() {
						@Override
						public void onError(int errCode, String errorMsg) {
							MeA.e("arg1===========" + errorMsg);
							UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, MFUndoTrading.this.getString(R.string.error_call_dev, ":E58#")
									+ errCode + MFUndoTrading.this.getString(R.string.error_conform_order));
						}

						@Override
						public void onPBOCOnlineDataProcess(OnlineDataProcessResult result) {
						}
					});
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, MFUndoTrading.this.getString(R.string.error_call_dev, ":E59")
							+ MFUndoTrading.this.getString(R.string.error_conform_order));
					MeA.e("onlineDataProcess error:", e);
				}
			}
		}.start();
	}

	/**
	 * Must run before any result path, because tradeFailedStatus and tradeSuccessStatus use these
	 * fields; onCreate calls it before undoTrading.
	 */
	private void setupView() {
		contentRL = (RelativeLayout) findViewById(R.id.content);
		tradeTitle = (TextView) findViewById(R.id.title);
		transactionResult = (ImageView) findViewById(R.id.transaction_result);
		countDownLabel = (TextView) findViewById(R.id.count_down);
		second = (TextView) findViewById(R.id.second);
		secondLabel = (TextView) findViewById(R.id.secondLabel);
		backBtn = (Button) findViewById(R.id.swipe_continue);
		failLabel = (TextView) findViewById(R.id.fail_label);
		failReason = (TextView) findViewById(R.id.fail_reason);
		backBtn.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		// Cancelling the timer stops onTick and onFinish from touching views after the activity is
		// destroyed.
		if (mc != null) {
			mc.cancel();
		}
		handler = null;
		super.onDestroy();
	}

	/**
	 * 与计时器有关的逻辑
	 *
	 */
	class MyCountDown extends CountDownTimer {
		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Whole seconds remaining, for example 45500 ms gives 45.
			long i = millisUntilFinished / 1000;
			second.setText(i + "");
		}

		@Override
		public void onFinish() {
			if (mc != null) {
				mc.cancel();
			}
			// Lets the back key close the screen. The worker thread keeps running, and a later
			// result message redraws the screen.
			sending = false;
			tradeFailedStatus(MFUndoTrading.this.getString(R.string.error_operator_timeout, MFUndoTrading.this.getString(R.string.error_net)));
		}
	}

}
