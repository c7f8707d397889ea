/*
 * Runs one credit-card repayment on a screen that shows progress and then the result. If the
 * network is up, it starts a 60-second on-screen countdown and a worker thread that builds an ISO
 * 8583 request from card data held in AppContext, sends it, and turns the outcome into a result
 * code posted to the handler. The handler runs on the main thread and swaps the progress layout
 * for a success or failure result. For IC cards it also starts a background end call to the card
 * reader. The activity passes itself to the encoder and decoder as the InteractWithPos whose
 * generateMacWithPos asks the reader for a MAC and waits for it. The sending flag decides whether
 * the back key may close the screen.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dralero.lefumpos.MPOSControllerCallback;
import com.dralero.mpos.util.StringUtil;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.client.bean.request.RequestTransBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.lansavex.bramelin.mobile.client.business.BusinessCCPBImpl;
import com.lansavex.bramelin.mobile.client.core.TimeOutException;
import com.lansavex.bramelin.mobile.iso8583.ExtendPayBean;
import com.lansavex.bramelin.mobile.iso8583.InteractWithPos;
import com.lansavex.bramelin.mobile.iso8583.PosMessageDecoder;
import com.lansavex.bramelin.mobile.iso8583.PosMessageEncoder;
import com.lansavex.bramelin.mobile.iso8583.UnionPayBean;
import com.lansavex.bramelin.mobile.iso8583.utils.MacCheckException;
import com.lansavex.bramelin.mobile.iso8583.utils.TransType;
import com.lansavex.bramelin.mobile.ui.common.CCPBInputAmount;
import com.lansavex.bramelin.mobile.ui.common.CCPBMain;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;

import java.io.UnsupportedEncodingException;

public class STCCPBTrading extends Activity implements View.OnClickListener, InteractWithPos {
	
	private RelativeLayout payBackingLayout, paybackResultLayout;
	private TextView countDown, transactionResult;
	private MyCountDown mc;

	/**
	 * Result codes posted as msg.what from the worker threads and read only by the handler, so
	 * their values must stay distinct.
	 */
	private static final int TIME_OUT = -2;
	private static final int TRADE_FAILED = -1;
	private static final int TRADE_SUCCESS = 0;
	/**
	 * Posted only from processIcCard, and its handler case does not call tradeAfterProcess, so a
	 * failing end call cannot start another one.
	 */
	private static final int TRADE_AFTER_FAILED = -101;
	private static final int MAC_ERROR_PHONE = -6;
	private static final int MAC_ERROR_MSG8583 = -7;

	private String mac = null;
	/**
	 * Written by the reader callback and read by the polling loop in generateMacWithPos, which is
	 * why it and macFailed are volatile.
	 */
	private volatile String oldMac = null;
	private volatile boolean macFailed = false;
	/**
	 * Starts true because onCreate starts the trade at once; it blocks the back key until a result
	 * is shown.
	 */
	private boolean sending = true;
	/**
	 * Keeps "99" unless a response was decoded; processIcCard reads it to pick the reader message,
	 * and only "00" counts as success.
	 */
	private String responseCode = "99";

	/**
	 * Created on the main thread during activity setup, so messages posted from the worker threads
	 * run there. Every message first clears sending, flags the payback data and history for
	 * refresh, and points whichCardNo at the card number sent in field 48.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			sending = false;
			AppContext.needUpdatePayBackData = true;
			AppContext.whichCardNo = AppContext.creditCardNoField48;
			AppContext.needUpdatePayBackHistory = true;
			switch (msg.what) {
			// Only updates the result text, since this message itself comes from the end call.
			case TRADE_AFTER_FAILED:
				String retMsg = msg.obj == null ? "" : (String) msg.obj;
				tradeFailedStatus(retMsg);
				break;
			case MAC_ERROR_MSG8583:
				tradeFailedStatus(getString(R.string.error_trade,
						getString(R.string.error_msg_8583_mac)));
				tradeAfterProcess();
				break;
			case MAC_ERROR_PHONE:
				tradeFailedStatus(getString(R.string.error_trade,
						getString(R.string.error_phone_mac)));
				tradeAfterProcess();
				break;
			case TIME_OUT:
				tradeFailedStatus(getString(R.string.error_operator_timeout,
						getString(R.string.error_net)));
				tradeAfterProcess();
				break;
			case TRADE_FAILED:
				String errorMsg = msg.obj == null ? "" : (String) msg.obj;
				tradeFailedStatus(errorMsg);
				tradeAfterProcess();
				break;
			// For IC cards the end call is started before the success result is shown.
			case TRADE_SUCCESS:
				tradeAfterProcess();
				tradeSuccessStatus();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_ccpb_transaction_layout);
		// Views must exist before startBusiness, because its no-network branch writes to them at
		// once.
		setupView();
		startBusiness();
	}

	private void setupView() {
		payBackingLayout = (RelativeLayout) findViewById(R.id.payback_ing_layout);
		paybackResultLayout = (RelativeLayout) findViewById(R.id.payback_result_layout);
		countDown = (TextView) findViewById(R.id.second_change);
		transactionResult = (TextView) findViewById(R.id.transaction_result);
		findViewById(R.id.swipe_continue).setOnClickListener(this);
		findViewById(R.id.result_back).setOnClickListener(this);
	}

	private void startBusiness() {
		if (MeTools.isNetAvail(this)) {
			// 60 s countdown with 1 s ticks. When it runs out, the outcome is left to the worker
			// thread, which always posts one.
			mc = new MyCountDown(60 * 1000, 1 * 1000);
			mc.start();
			new Thread() {
				@Override
				public void run() {
					sendTradeData();
				}
			}.start();
		} else {
			// Without a network no countdown or worker starts, so mc stays null; the null checks
			// on mc allow for this.
			sending = false;
			tradeFailedStatus(getString(R.string.network_not_connected));
		}
	}

	/**
	 * Runs on the worker thread. The card type picks the entry mode and the PIN fields, and the
	 * common fields are added after that. Each branch and each catch ends by posting a message to
	 * the handler.
	 */
	private void sendTradeData() {
		try {
			UnionPayBean unionPayBean = new UnionPayBean();
			// 刷卡方式为磁条卡时的处理方式
			if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
				// 无密码时的处理方式
				if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
					// When pinBlock equals the no-PIN value, the PIN and security control fields
					// are not set; card types other than magnetic and IC get no entry mode at all.
					unionPayBean.setPosEntryModeCode("022");
				} else {
					unionPayBean.setPosEntryModeCode("021");
					// 加密的PIN码
					unionPayBean.setPin(AppContext.pinBlock);
					// 安全控制信息
					unionPayBean.setSecurityControlInfo("1000000000000000");
				}
				// 刷卡方式为IC卡时的处理方式
			} else if ("IC_CARD".equals(AppContext.cardType)) {
				// 无密码时的处理方式
				if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
					unionPayBean.setPosEntryModeCode("052");
				} else {
					unionPayBean.setPosEntryModeCode("051");
					// PIN输入方式
					unionPayBean.setPosPinCaptureCode("12");
					// 加密的PIN码
					unionPayBean.setPin(AppContext.pinBlock);
					unionPayBean.setSecurityControlInfo("1000000000000000");
				}
				// IC卡有效期
				unionPayBean.setDateExpiration(AppContext.validity);
				// IC卡序号
				unionPayBean.setCardSequenceNumber(AppContext.panSerial);
				// Only IC cards send expiry, card sequence number and field 55 chip data.
				unionPayBean.setICSystemRelated(AppContext.field55);
				// 网络管理信息码
				unionPayBean.setNetMngInfoCode("000");
				// 终端读取能力
				unionPayBean.setTerminalAbility("5");
				// 卡条件代码
				unionPayBean.setCardConditionCode("0");
			}
			unionPayBean.setAmount(AppContext.amount);
			unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
			// 销售终端条件代码
			unionPayBean.setPosConditionCode("00");
			// 磁道二等效数据
			unionPayBean.setTrack2(AppContext.track2Data);
			unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
			unionPayBean.setAdditionalData48(AppContext.creditCardNoField48);
			// 币种代码
			unionPayBean.setCurrencyCode("156");
			// 交易处理码
			unionPayBean.setProcessCode("003000");
			// 消息类型
			unionPayBean.setMsgTypeCode("22");
			// 批次号
			unionPayBean.setBatchNo(AppContext.batchNo);
			// 原始批次号
			if (AppContext.isBigBankCCPB) {
				// Source batch is sent only when isBigBankCCPB is set.
				unionPayBean.setSourceBatchNo(AppContext.idNoForCCPB);
			}
			// 设置分割域对象
			ExtendPayBean extendPayBean = new ExtendPayBean();
			// 传入构造的交易
			extendPayBean.setUnionPayBean(unionPayBean);
			// 设置交易类型
			extendPayBean.setTransType(TransType.CREDIT_CARD_PAY);
			// 组成8583报文
			byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);
			// 日志信息（报文含磁道与PIN数据，只记录长度）
			MeA.i("sendData length:" + (sendData == null ? 0 : sendData.length));
			// 组装通讯所需bean
			RequestTransBean requestTransBean = new RequestTransBean();
			// Device ID, login key, MAC key and operator travel with the request alongside the
			// encoded message.
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			// 设置需发送报文
			requestTransBean.setData(sendData);
			// 通讯
			MeA.i("ccpb trading send..");
			BusinessCCPBImpl businessCCPBImpl = new BusinessCCPBImpl();
			// Results are checked at two levels: first the transport responseCode from send, then,
			// when that is "00", the response code inside the decoded 8583 message. For example,
			// outer "00" with any inner code other than "00" looks up its text in mEMsgCodeMap
			// under CodeType.CCPB and posts TRADE_FAILED.
			ResponseTransBean responseTransBean = businessCCPBImpl.send(requestTransBean);
			if ("00".equals(responseTransBean.responseCode)) {
				// 返回的业务数据转成8583对象
				UnionPayBean resBean = PosMessageDecoder.decoding(
						responseTransBean.msg8583, this);
				// Saved before posting so the IC end call can tell success from failure.
				responseCode = resBean.getResponseCode();
				// 如果交易成功,把交易状态改变为刷卡成功
				if ("00".equals(resBean.getResponseCode())) {
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
					// 如果交易失败,显示失败信息
				} else {
					// 查询错误码
					String errorMsg = AppContext.mEMsgCodeMap.getByCode(
							resBean.getResponseCode(),CodeType.CCPB);
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
				}
			} else if ("01".equals(responseTransBean.responseCode)
					|| "02".equals(responseTransBean.responseCode)) {

				// Outer "01" or "02" shows the phone MAC error text but is posted as TRADE_FAILED,
				// not MAC_ERROR_PHONE.
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_phone_mac));
			} else if ("10".equals(responseTransBean.responseCode)) {

				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_trade_time_out));
			} else {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
						getString(R.string.error_other_code));
			}
		} catch (TimeOutException e) {
			// Shown as a network timeout message.
			MeA.e("Trading failed-2",e);
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
			MeA.e("Trading failed-2",e);
			// errorType 1 maps to the phone MAC error; any other value maps to the 8583 MAC error.
			if (1 == e.errorType)
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			else
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
		} catch (Exception e) {
			// Any other exception thrown in the try block ends as TRADE_FAILED with the generic
			// code text.
			MeA.e("Trading failed-2",e);
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
					getString(R.string.error_other_code));
		}
	}

	/**
	 * 交易后续处理,刷卡类型为IC卡时,进行结束指令的发送
	 */
	private void tradeAfterProcess() {
		if ("IC_CARD".equals(AppContext.cardType)) {
			processIcCard();
		}
	}

	private void processIcCard() {
		// Runs off the main thread because it is called from the handler. Reader errors report
		// ":F66" and a thrown exception reports ":F59", so the two failure points can be told
		// apart.
		new Thread() {
			public void run() {
				try {
					MeA.i("undo trading, responseCode:" + responseCode);
					// 执行流程，执行后POS返回结果在回调中
					AppContext.controller.endPBOC(0,new MPOSControllerCallback() {
						@Override
						public void onError(int errCode, String errMsg) {
							MeTools.c821Show(getString(R.string.pos_show_warning_04),getString(R.string.pos_show_warning_05), 3);
							UIHelper.sendMsgToHandler(handler,TRADE_AFTER_FAILED,getString(R.string.error_call_dev,":F66")+getString(R.string.error_conform_order));
						}
						// IC卡交易处理完成
						@Override
						public void onEndPBOCSuc() {
							// The reader shows the success message only when the saved response
							// code is "00".
							if ("00".equals(responseCode)) {
								MeTools.c821Show(getString(R.string.pos_show_warning_03),getString(R.string.pos_show_warning_05), 3);
							} else {
								MeTools.c821Show(getString(R.string.pos_show_warning_04),getString(R.string.pos_show_warning_05), 3);
							}
						}
					});
				} catch (Exception e) {
					MeTools.c821Show(getString(R.string.pos_show_warning_04),getString(R.string.pos_show_warning_05), 3);
					UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED,
							getString(R.string.error_call_dev,":F59")+getString(R.string.error_conform_order));
					MeA.e("onlineDataProcess error:",e);
				}
			}
		}.start();
	}

	private void tradeSuccessStatus() {
		sending = false;
		// Stops the countdown so it no longer updates the screen after the result appears.
		if (mc != null)
			mc.cancel();
		payBackingLayout.setVisibility(View.INVISIBLE);
		paybackResultLayout.setVisibility(View.VISIBLE);
		transactionResult.setText(R.string.ccpb_pay_result_ok);
		transactionResult.setTextColor(getResources().getColor(R.color.login_orange));
		transactionResult.setBackgroundResource(R.drawable.traded_success_bg);
	}

	private void tradeFailedStatus(String reason) {
		sending = false;
		if (mc != null)
			mc.cancel();
		payBackingLayout.setVisibility(View.INVISIBLE);
		paybackResultLayout.setVisibility(View.VISIBLE);
		// A null reason becomes empty before it is formatted into the failure template.
		reason = TextUtils.isEmpty(reason) ? "" : reason;
		reason = getString(R.string.ccpb_pay_result_failed, reason);
		transactionResult.setText(reason);
		transactionResult.setTextColor(getResources().getColor(R.color.black));
		transactionResult.setBackgroundResource(R.drawable.check_blank_bg);
	}

	@Override
	public void onClick(View v) {
		// Both buttons open the next screen, reset the reader and close this one.
		Intent t = null;
		switch (v.getId()) {
		case R.id.result_back:
			t = new Intent(this, CCPBMain.class);
			startActivity(t);
			MeTools.resetDevice(MeDevizeType.C821);
			finish();
			break;
		case R.id.swipe_continue:
			t = new Intent(this, CCPBInputAmount.class);
			startActivity(t);
			MeTools.resetDevice(MeDevizeType.C821);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed with no action. Back is always consumed: it shows a toast while
		// sending and closes the screen otherwise.
		boolean ret = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
			break;
		case KeyEvent.KEYCODE_BACK:
			if (sending)
				MeTools.showToast(this, getString(R.string.trading));
			else
				finish();
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}

	@Override
	public String generateMacWithPos(String macXORSource) {
		// Cleared first so that no value left over from an earlier call can be returned.
		oldMac = null;
		mac = null;
		macFailed = false;
		// macXORSource arrives as a hex string, and the reader takes raw bytes.
		byte[] maxSrc = StringUtil.hexStr2Bytes(macXORSource);
		AppContext.controller.calMac(0, maxSrc,new MPOSControllerCallback() {
			// 获取mac
			@Override
			public void onCalMACSuc(byte[] macData) {
				try {
					// The reader's bytes are decoded as ASCII into the MAC string that is
					// returned.
					oldMac = new String(macData, "US-ASCII");
				} catch (UnsupportedEncodingException e) {
				}
				MeA.i("get mac:" + oldMac);
			}

			// 计算mac失败
			@Override
			public void onError(int errId, String errMsg) {// 错误信息
				macFailed = true;
				MeA.i("计算mac失败:" + errId + "," + errMsg);
			}
		});
		// 轮询等待POS返回新的mac
		int count = 0;
		// Polls every 200 ms for up to 101 rounds, about 20.2 s. Both values are cleared before
		// the request, so if none arrives in time, the method returns null.
		while (count <= 100) {
			try {
				Thread.sleep(200);
				// A reader error stops the wait at once and throws to the caller instead of
				// returning.
				if (macFailed) {
					throw new IllegalStateException("MAC calculation failed");
				}
				MeA.i("sleep oldMac" + oldMac + ",mac:" + mac);
				// The callback sets oldMac, so a still-null value means the reader has not
				// answered yet.
				if (oldMac == null) {
					count++;
					continue;
				} else {
					mac = oldMac;
					break;
				}
			} catch (InterruptedException e) {
				sending = false;
			}
		}
		MeA.i("generate mac: " + mac);
		return mac;
	}

	@Override
	protected void onDestroy() {
		// Stops the countdown so its ticks no longer touch views once the activity is destroyed.
		if (mc != null)
			mc.cancel();
		handler = null;
		super.onDestroy();
	}

	/**
	 * Only updates the remaining-seconds text; finishing it posts no result.
	 */
	class MyCountDown extends CountDownTimer {
		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates; for example 59,400 ms left shows "59".
			long remindSeconds = millisUntilFinished / 1000;
			countDown.setText(remindSeconds + "");
		}

		@Override
		public void onFinish() {
			// The last tick can still show a value above zero, so the finish sets "0" explicitly.
			countDown.setText("0");
			if (mc != null)
				mc.cancel();
		}
	}
}
