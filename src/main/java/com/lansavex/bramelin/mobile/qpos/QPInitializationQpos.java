/*
 * Runs terminal setup for a Bluetooth card reader reached through the shared AppContext.qpos
 * service: a parameter-update request to the server, an ISO 8583 sign-in, loading the returned
 * working keys into the reader, then writing batch and trace numbers back to it. Each blocking
 * server call runs on its own thread and reports through the handler, whose message codes start
 * the next step on the main thread. Reader operations answer asynchronously, so the following step
 * starts from the matching MyQPOSServiceListener callback. The initing flag is shared by all
 * steps; once it turns false, handler messages and callbacks stop moving the flow. Sign-in replies
 * 96 or 97 trigger a fresh parameter update that also injects a master key, up to a counted limit.
 */
package com.lansavex.bramelin.mobile.qpos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dspread.xpos.QPOSService;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.client.bean.request.RequestTransBean;
import com.lansavex.bramelin.mobile.client.bean.request.RequestUpdateParamBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseUpdateParamBean;
import com.lansavex.bramelin.mobile.client.business.BusinessTransImpl;
import com.lansavex.bramelin.mobile.client.business.BusinessUpdateParamsImpl;
import com.lansavex.bramelin.mobile.client.core.TimeOutException;
import com.lansavex.bramelin.mobile.iso8583.ExtendPayBean;
import com.lansavex.bramelin.mobile.iso8583.PosMessageDecoder;
import com.lansavex.bramelin.mobile.iso8583.PosMessageEncoder;
import com.lansavex.bramelin.mobile.iso8583.UnionPayBean;
import com.lansavex.bramelin.mobile.iso8583.utils.MacCheckException;
import com.lansavex.bramelin.mobile.iso8583.utils.TransType;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeInfo;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeMode;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

public class QPInitializationQpos extends Activity {

	/**
	 * Codes posted to the handler; each case of handleMessage either starts the next step or ends
	 * on a result screen, except SIGN_IN_FAILED_NEED_MK, which retries with a new master key until
	 * injectMkNum passes 3.
	 */
	private static final int OPERATE_SUCCESS = 100;
	private static final int OPERATE_FAILED = -100;
	private static final int UPDATE_ARGS_SUCCESS = 1;
	private static final int UPDATE_ARGS_FAILED = -1;
	private static final int SIGN_IN_SUCCESS = 2;
	private static final int SIGN_IN_FAILED = -2;
	private static final int SIGN_IN_FAILED_NEED_MK = -3;

	/**
	 * Sent both as the request code and as an extra to the search screen; onActivityResult starts
	 * init only when this code comes back together with QPBtSearchQpos.RESULT_CODE.
	 */
	public static final int REQUEST_CODE = 904830;

	enum QPOS_STEP {
		QPOS_STEP_GET_INIT, QPOS_STEP_GET_QPOSID, QPOS_STEP_GET_BATCN_NO,
	}

	/**
	 * Counts master-key attempts, starting at 1. With repeated 96/97 sign-in replies it goes 1, 2,
	 * 3, so at most two reinjections run before buildSigninData ends with bind_dev_delay10.
	 */
	private int injectMkNum = 1;

	private TextView initLabel;
	private Button backBtn;

	/**
	 * Hex value from a successful updateArgs reply; injectMasterKey passes it through keyProcess
	 * before sending it to the reader.
	 */
	private String encMasterMsg;// 主密钥

	private boolean showLink = false;

	/**
	 * Starts at QPOS_STEP_GET_INIT, so a qpos id result arriving before startSignIn sets
	 * QPOS_STEP_GET_BATCN_NO does not trigger sign-in.
	 */
	public QPInitializationQpos.QPOS_STEP qpos_step = QPOS_STEP.QPOS_STEP_GET_INIT;

	/**
	 * Batch number from the sign-in reply; processBatchNo compares it with AppContext.batchNo and
	 * it becomes the first part of the merchant ID string.
	 */
	private String responseBatchNo;

	/**
	 * Halves of the sign-in reply's switching data, PIN key first and MAC key second, each passed
	 * through keyProcess in processSignIn before loading.
	 */
	private String macKey;
	private String pinKey;

	// 是否继续进行的标识
	private boolean initing = true;
	// 更新参数时是否需要更新 master key
	private String needUpdateMasterKey = "1";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_initialization_layout);
		setupViews();
		MeA.i("A19初始化开始");
		// The listener is registered before choosing a route, so reader callbacks reach this
		// activity whether init starts here or after the search screen returns.
		AppContext.qpos.initListener(listener);

		// Init starts here only with a linked QPOS and a non-empty SN. Otherwise the Bluetooth
		// search screen runs, and onActivityResult starts init when it returns QPBtSearchQpos.RESULT_CODE.
		if (MeTools.checkBtLink(MeDevizeType.Qpos) && !"".equals(AppContext.getSn())) {
			startInit();
		} else {
			Intent intent = new Intent(this, QPBtSearchQpos.class);
			intent.putExtra("REQUEST_CODE", REQUEST_CODE);
			startActivityForResult(intent, REQUEST_CODE);
		}
	}

	/**
	 * 开始初始化.
	 */
	private void startInit() {
		// Runs on a new thread because updateArgs performs a blocking server send; when parameters
		// were already updated it goes straight to startSignIn. Exceptions escaping either call
		// become OPERATE_FAILED with code E07.
		new Thread() {
			@Override
			public void run() {
				try {
					if (!AppContext.isUpdateArgsSucc()) { // 首先判断是否需要更新参数
						// 更新密钥为 1
						needUpdateMasterKey = "1";
						// 更新参数
						updateArgs();
					} else { // 参数已更新，直接签到
						startSignIn();
					}
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E07"));
				}
			}
		}.start();
	}

	/**
	 * Used by the handler when sign-in asks for a master key. With needUpdateMasterKey at "0", a
	 * successful update makes processUpdateArgs call injectMasterKey instead of signing in at
	 * once; the new thread keeps the network call off the main thread.
	 */
	private void redoUpdateArgs() {
		new Thread() {
			@Override
			public void run() {
				// 更新密钥为 0
				needUpdateMasterKey = "0";
				// 更新参数
				updateArgs();
			}
		}.start();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Installs this listener again whenever the activity returns to the foreground, so
		// callbacks from the shared AppContext.qpos service come back here.
		AppContext.qpos.initListener(listener);
	}

	/**
	 * 更新系统参数.
	 */
	private void updateArgs() {

		// Blocking call, made only from worker threads; every reply code and caught exception ends
		// in a handler message, UPDATE_ARGS_SUCCESS or UPDATE_ARGS_FAILED carrying the text to
		// show.
		try {
			RequestUpdateParamBean requestUpdateParamBean = new RequestUpdateParamBean();
			requestUpdateParamBean.field5 = AppContext.getDevUniqueID();
			requestUpdateParamBean.loginKey = AppContext.getLoginKey();
			requestUpdateParamBean.macKey = AppContext.getMacKey();
			requestUpdateParamBean.operatorCode = AppContext.getOperatorCode();
			// needUpdateMasterKey goes out with the SN: "1" on the first update, "0" on a retry
			// after sign-in asked for a master key.
			requestUpdateParamBean.setData(AppContext.getSn(), needUpdateMasterKey);

			BusinessUpdateParamsImpl businessUpdateParamsImpl = new BusinessUpdateParamsImpl();

			ResponseUpdateParamBean responseUpdateParamBean = businessUpdateParamsImpl.send(requestUpdateParamBean);

			// Only "00" stores reply data: the master-key value for injectMasterKey and the
			// terminal and store codes that buildSigninData later puts into the sign-in message.
			if ("00".equals(responseUpdateParamBean.responseCode)) {
				encMasterMsg = responseUpdateParamBean.masterKeyValue;
				AppContext.setTerminalCode(this, responseUpdateParamBean.terminalCode);
				AppContext.setStoreCode(this, responseUpdateParamBean.shopCode);

				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_SUCCESS);
			} else if ("01".equals(responseUpdateParamBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.login_overdue));
			} else if ("02".equals(responseUpdateParamBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
						getString(R.string.error_request, getString(R.string.error_phone_mac)));
			} else if ("03".equals(responseUpdateParamBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.params_update_failed_01));
			} else if ("04".equals(responseUpdateParamBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.params_update_failed_02));
			} else if ("05".equals(responseUpdateParamBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.params_update_failed_03));
			} else {
				// Any unmatched code is shown raw behind the "01?" prefix, so a reply of 09
				// displays "01?09".
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
						"01?" + responseUpdateParamBean.responseCode);
			}

		} catch (TimeOutException toe) {
			UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.network_not_connected));
		} catch (MacCheckException mce) {
			if (1 == mce.errorType) { // mac校验错误
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.error_phone_mac));
			} else {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.error_msg_8583_mac));
			}
		} catch (Exception e) {
			UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, ":E071");
		}
	}

	/**
	 * Runs after UPDATE_ARGS_SUCCESS. With "1" the first update leads straight to sign-in; with
	 * "0" it injects the master key first, and sign-in then restarts from
	 * onReturnSetMasterKeyResult.
	 */
	private void processUpdateArgs() {
		new Thread() {
			@Override
			public void run() {

				try {
					if ("1".equals(needUpdateMasterKey)) {
						startSignIn();
					} else {
						injectMasterKey();
					}

				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E08"));
				}
			}
		}.start();
	}

	/**
	 * Moves processSignIn off the main thread after SIGN_IN_SUCCESS; exceptions there, such as
	 * keys too short for its substrings, become OPERATE_FAILED with code E09.
	 */
	private void startProcessSignIn() {
		new Thread() {
			@Override
			public void run() {

				try {
					processSignIn();

				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E09"));
				}
			}
		}.start();
	}

	protected void processSignIn() {

		byte[] mac = keyProcess(macKey);
		byte[] pin = keyProcess(pinKey);
		// The re-encoded hex of each key is split into a 32-character key (characters 0 to 32) and
		// an 8-character check value (32 to 40), which is padded with eight zeros to 16 characters
		// below.
		String str_pin = QPOSUtil.byteArray2Hex(pin);
		String str_mac = QPOSUtil.byteArray2Hex(mac);
		String sb_mac = str_mac.substring(0, 32);
		String sb_mac_check = str_mac.substring(32, 40);
		String sb_pin = str_pin.substring(0, 32);
		String sb_pin_check = str_pin.substring(32, 40);

		// Held here until onRequestUpdateWorkKeyResult reports success, which saves it with
		// AppContext.setTck; a failed load never saves it.
		tck = sb_mac;

		// The PIN key and its check are passed in both the first and second key-and-check pairs,
		// the MAC key in the third; the result arrives in onRequestUpdateWorkKeyResult.
		AppContext.qpos.udpateWorkKey(sb_pin, sb_pin_check + "00000000", sb_pin, sb_pin_check + "00000000", sb_mac,
				sb_mac_check + "00000000", 0, 5);
	}

	/**
	 * Called after the working keys load. AppContext.batchNo and systemTrackingNumber were read
	 * from the reader's merchant ID in onQposIdResult, and both paths end in setMerchantID, whose
	 * outcome arrives in onSetParamsResult.
	 */
	public void processBatchNo() {

		// Example: the reader held batch 000012 and trace 000041. A reply batch 000013 resets the
		// trace to 000001 and writes 000013000001000; a reply batch 000012 raises the trace to 42,
		// formatted by MeTools, and writes that.
		if (!AppContext.batchNo.equals(responseBatchNo)) {
			// 批次号不同，则需要重置流水号
			AppContext.systemTrackingNumber = "000001";
			AppContext.batchNo = responseBatchNo;
			writeBatchNo(responseBatchNo);
		} else {
			// 批次号一样，流水号+1
			AppContext.systemTrackingNumber = MeTools
					.formatSystemTrackingNo(Integer.parseInt(AppContext.systemTrackingNumber) + 1);
			writeSystemNo(AppContext.systemTrackingNumber); // 写入qpos的流水号
		}

	}

	private void writeBatchNo(String formatBatchNo) {
		// Packs batch, trace and three zeros into one string, such as "000013" + "000001" + "000",
		// and stores its bytes as hex in the reader's merchant ID; onQposIdResult reads it back as
		// characters 0 to 6 and 6 to 12.
		String merchantID = formatBatchNo + AppContext.systemTrackingNumber + "000";
		AppContext.qpos.setMerchantID(QPOSUtil.byteArray2Hex(merchantID.getBytes()), 5);
	}

	private void writeSystemNo(String systemNo) {
		// Same layout as writeBatchNo, built from responseBatchNo and the already incremented
		// AppContext.systemTrackingNumber.
		String merchantID = responseBatchNo + AppContext.systemTrackingNumber + "000";
		AppContext.qpos.setMerchantID(QPOSUtil.byteArray2Hex(merchantID.getBytes()), 5);
	}

	/**
	 * 注入主密钥.
	 */
	public void injectMasterKey() {
		// Same split as processSignIn: the first 32 hex characters of the keyProcess output form
		// the key, the next 8 plus eight zeros the check value. The reader answers in
		// onReturnSetMasterKeyResult, which restarts sign-in.
		byte[] mk = keyProcess(encMasterMsg);
		String mkHex = QPOSUtil.byteArray2Hex(mk);
		String key = mkHex.substring(0, 32);
		MeA.i("-----key是什么呢？");
		String checkValue = mkHex.substring(32, 40) + "00000000";
		MeA.i(checkValue + "-----checkValue是什么呢？");
		AppContext.qpos.setMasterKey(key, checkValue, 0, 5);
	}

	/**
	 * 开始商户注册流程
	 * 
	 */
	private void startSignIn() {
		// 设置当前的处理状态，并获取 qpos Id
		qpos_step = QPOS_STEP.QPOS_STEP_GET_BATCN_NO;
		// The reply drives sign-in: onQposIdResult loads batch and trace numbers and, seeing this
		// step, calls buildSigninData on a new thread.
		AppContext.qpos.getQposId();
	}

	/**
	 * Blocking: encodes a sign-in message from the stored trace, terminal, store and batch values,
	 * sends it wrapped in a server request and decodes the reply. It needs onQposIdResult to have
	 * set batch and trace, and updateArgs to have saved the terminal and store codes.
	 */
	public void buildSigninData() {

		try {
			ExtendPayBean extendPayBean = new ExtendPayBean();
			UnionPayBean unionPayBean = new UnionPayBean();
			extendPayBean.setTransType(TransType.SIGN_IN);

			unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
			unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
			unionPayBean.setMsgTypeCode("00");
			unionPayBean.setBatchNo(AppContext.batchNo);
			unionPayBean.setNetMngInfoCode("001");
			unionPayBean.setOperator("01 ");
			extendPayBean.setUnionPayBean(unionPayBean);
			byte[] reqData = PosMessageEncoder.encoding(extendPayBean, null);

			BusinessTransImpl businessTransImpl = new BusinessTransImpl();
			RequestTransBean requestTransBean = new RequestTransBean();
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			requestTransBean.setData(reqData);

			ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);
			// Two result levels: the outer responseCode belongs to the server request, the inner
			// one to the decoded sign-in reply; both must be "00" for success.
			if ("00".equals(responseTransBean.responseCode)) {
				// 解析签到数据
				UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(responseTransBean.msg8583, null);
				if ("00".equals(resUnionPayBean.getResponseCode())) { // 签到成功
					responseBatchNo = resUnionPayBean.getBatchNo();
					String switchData = resUnionPayBean.getSwitchingData();
					// Integer division splits the switching data in half, so 80 characters give
					// pinKey from 0 to 40 and macKey from 40 to 80; an odd length leaves the extra
					// character in macKey.
					int lenLength = switchData.length() / 2;
					pinKey = switchData.substring(0, lenLength).toString();
					macKey = switchData.substring(lenLength, switchData.length());
					UIHelper.sendMsgToHandler(handler, SIGN_IN_SUCCESS);
				} else if ("97".equals(resUnionPayBean.getResponseCode())
						|| "96".equals(resUnionPayBean.getResponseCode())) {
					// Below 3 the handler is asked to reinject; once injectMkNum reaches 3 the
					// flow ends with the bind_dev_delay10 message instead.
					if (3 == injectMkNum) {
						UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.bind_dev_delay10));
					} else {
						UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
					}
				} else if ("03".equals(resUnionPayBean.getResponseCode())) {
					// Clearing the saved flag makes the next startInit run updateArgs again
					// instead of signing in directly.
					AppContext.setUpdateArgsSucc(this, false);
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.init_sign_in_err_03));
				} else {
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
							"033?" + resUnionPayBean.getResponseCode());
				}
			} else if ("01".equals(responseTransBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.login_overdue));
			} else {
				// Unmatched codes are shown raw behind a prefix that differs per branch ("033?",
				// "04f?", "055?"), which tells which level produced them.
				UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "04f?" + responseTransBean.responseCode);
			}

		} catch (TimeOutException toe) {
			UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.network_not_connected));
		} catch (MacCheckException mce) {
			if (1 == mce.errorType) { // mac校验错误
				UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.error_phone_mac));
			} else {
				UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.error_msg_8583_mac));
			}
		} catch (Exception e) {
			UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "055?" + e.getMessage());
		}
	}

	private void setupViews() {

		if ("A19".equals(AppContext.getQposType())) {
			ImageView title_icon = (ImageView) findViewById(R.id.title);
			title_icon.setImageResource(R.drawable.qpos_a14);
		} else {
			ImageView title_icon = (ImageView) findViewById(R.id.title);
			title_icon.setImageResource(R.drawable.qpos_a14);
		}

		initLabel = (TextView) findViewById(R.id.initialing_label);
		backBtn = (Button) findViewById(R.id.back);

		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing initing before finishing makes handleMessage ignore results still in
				// flight and keeps onQposIdResult from starting sign-in.
				initing = false;
				QPInitializationQpos.this.finish();
			}
		});
	}

	private void initResultStatus(boolean isSuccess, String msg) {
		// Swaps to the result layout, so the title, label and back button are looked up again;
		// this back button only finishes. With initing false the handler ignores any later
		// message.
		initing = false;
		setContentView(R.layout.me_initialization_result_layout);

		if ("A19".equals(AppContext.getQposType())) {
			ImageView title_icon = (ImageView) findViewById(R.id.title);
			title_icon.setImageResource(R.drawable.qpos_a14);
		} else {
			ImageView title_icon = (ImageView) findViewById(R.id.title);
			title_icon.setImageResource(R.drawable.qpos_a14);
		}

		backBtn = (Button) findViewById(R.id.back);
		initLabel = (TextView) findViewById(R.id.initialing_label);
		initLabel.setText(msg);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				QPInitializationQpos.this.finish();
			}
		});

		if (!isSuccess && showLink) {
		}
	}

	private void closeDev() {
		// The disconnect runs on a new thread rather than on the main thread, where the handler
		// that calls it runs.
		new Thread() {
			@Override
			public void run() {
				AppContext.qpos.disconnectBT();
			}
		}.start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean result = true;
		// Volume keys return true without default handling; back ends the flow like the back
		// button; other keys get the default behaviour.
		if (KeyEvent.KEYCODE_VOLUME_DOWN != keyCode && KeyEvent.KEYCODE_VOLUME_UP != keyCode) {
			if ((KeyEvent.KEYCODE_BACK == keyCode)) {
				initing = false;
				QPInitializationQpos.this.finish();
			} else {
				result = super.onKeyDown(keyCode, event);
			}
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result from the search screen leaves this screen open with no init started.
		if (requestCode == REQUEST_CODE && resultCode == QPBtSearchQpos.RESULT_CODE) {
			startInit();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void closeThisDelay() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				QPInitializationQpos.this.finish();
			}
		}, 1000);
	}

	/**
	 * 密钥转换.
	 */
	private byte[] keyProcess(String encMasterKeyMsg) {
		// Inserts sixteen zero characters after the first 16 characters before converting to
		// bytes. A 24-character input yields 16 + 16 + 8 = 40 characters, the length whose
		// re-encoded hex still reaches character 40 for the substring(32, 40) calls in
		// processSignIn and injectMasterKey.
		return MeTools
				.hexString2ByteArray(encMasterKeyMsg.substring(0, 16) + "0000000000000000"
						+ encMasterKeyMsg.substring(16, encMasterKeyMsg.length()));
	}

	@Override
	protected void onDestroy() {
		// Drops messages and callbacks already queued on the handler, so none of them run against
		// the destroyed activity.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * Four callbacks carry the flow: qpos id, set params, set master key and work key update; all
	 * other callbacks are empty.
	 */
	class MyQPOSServiceListener implements QPOSService.QPOSServiceListener {

		@Override
		public void onCbcMacResult(String result) {
		}

		@Override
		public void onDoTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> decodeData) {
		}

		@Override
		public void onError(QPOSService.Error errorState) {
		}

		@Override
		public void onRequestWaitingUser() {
		}

		@Override
		public void onQposIdResult(Hashtable<String, String> posIdTable) {

			AppContext.qposisKeyboard = posIdTable.get("isKeyboard");
			// A merchantId written by writeBatchNo holds the batch in characters 0 to 6 and the
			// trace in 6 to 12, so "000012000041000" gives batch 000012 and trace 000041; a
			// non-empty value needs at least 12 characters. Null or empty sets both to "000000".
			String lffromPosCode = posIdTable.get("merchantId");
			if (null != lffromPosCode && !"".equals(lffromPosCode)) {
				String sb_pc = lffromPosCode.substring(0, 6);
				AppContext.batchNo = sb_pc;

				String sb_ls = lffromPosCode.substring(6, 12);
				AppContext.systemTrackingNumber = sb_ls;
			} else {
				AppContext.batchNo = "000000";
				AppContext.systemTrackingNumber = "000000";
			}

			AppContext.qposisKeyboard = posIdTable.get("isKeyboard");

			// A qpos id leads to sign-in only after startSignIn set this step; the network call
			// runs on a new thread and is skipped once initing is false.
			if (QPOS_STEP.QPOS_STEP_GET_BATCN_NO == qpos_step) {
				new Thread() {
					@Override
					public void run() {
						if (initing) {
							buildSigninData();
						}
					}
				}.start();
			}
		}

		@Override
		public void onQposInfoResult(Hashtable<String, String> posInfoData) {
		}

		@Override
		public void onRequestTransactionResult(QPOSService.TransactionResult transactionResult) {
		}

		@Override
		public void onRequestTransactionLog(String tlv) {
		}

		@Override
		public void onRequestBatchData(String tlv) {
		}

		@Override
		public void onSetParamsResult(boolean isSuccess, Hashtable<String, Object> paramters) {

			// In this flow the setMerchantID write from processBatchNo reports here; success is
			// the last step and produces the success screen.
			if (isSuccess) {
				UIHelper.sendMsgToHandler(handler, OPERATE_SUCCESS);
			} else {
				UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
						getString(R.string.error_call_dev, ":E14#") + "onSetParamsResult");
			}
		}

		@Override
		public void onGetInputAmountResult(boolean isSuccess, String amount) {
		}

		@Override
		public void onReturnGetPinResult(Hashtable<String, String> result) {
		}

		@Override
		public void onRequestSetPin() {
		}

		@Override
		public void onRequestSetAmount() {
		}

		@Override
		public void onRequestSignatureResult(byte[] arg0) {
		}

		@Override
		public void onRequestIsServerConnected() {
		}

		@Override
		public void onRequestOnlineProcess(String arg0) {
		}

		@Override
		public void onRequestTime() {
		}

		@Override
		public void onRequestDisplay(QPOSService.Display arg0) {
		}

		@Override
		public void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> arg0) {
		}

		@Override
		public void onReturnReversalData(String arg0) {
		}

		@Override
		public void onRequestFinalConfirm() {
		}

		@Override
		public void onRequestNoQposDetected() {
		}

		@Override
		public void onRequestQposConnected() {
		}

		@Override
		public void onRequestQposDisconnected() {
		}

		@Override
		public void onReturniccCashBack(Hashtable<String, String> arg0) {
		}

		@Override
		public void onLcdShowCustomDisplay(boolean arg0) {
		}

		@Override
		public void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult arg0) {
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
		public void onBluetoothBondFailed() {
		}

		@Override
		public void onReturnCustomConfigResult(boolean arg0, String arg1) {
		}

		@Override
		public void onRequestSelectEmvApp(ArrayList<String> arg0) {
		}

		@Override
		public void onReturnSetMasterKeyResult(boolean isSuccess) {
			MeA.i("onReturnSetMasterKeyResult:---A19---- " + isSuccess + ",initing: " + initing);
			// Success after injectMasterKey restarts sign-in, which reads the qpos id again;
			// failure ends the flow as a parameter-update failure.
			if (isSuccess) {
				if (initing) {
					startSignIn();
				}
			} else {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
						getString(R.string.error_call_dev, ":E15#") + "12");
			}
		}

		@Override
		public void onGetCardNoResult(String cardNo) {
		}

		@Override
		public void onRequestCalculateMac(String calMac) {
		}

		@Override
		public void onGetPosComm(int arg0, String arg1, String arg2) {
		}

		@Override
		public void onPinKey_TDES_Result(String result) {
		}

		@Override
		public void onEmvICCExceptionData(String tlv) {
		}

		@Override
		public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult result) {
			// Success saves tck and continues to processBatchNo; any other result asks the handler
			// for master-key reinjection, counting against injectMkNum like a 96/97 reply.
			if (result == QPOSService.UpdateInformationResult.UPDATE_SUCCESS) {
				AppContext.setTck(QPInitializationQpos.this, tck);
				if (initing) {
					processBatchNo();
				}
			} else {
				UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
			}
		}

		@Override
		public void onReturnDownloadRsaPublicKey(HashMap<String, String> rsaPublicKey) {
		}

		@Override
		public void onUpdateMasterKeyResult(boolean arg0, Hashtable<String, String> arg1) {
		}

		@Override
		public void onReadBusinessCardResult(boolean arg0, String arg1) {
		}

		@Override
		public void onWriteBusinessCardResult(boolean arg0) {
		}

		@Override
		public void onConfirmAmountResult(boolean arg0) {
		}

		@Override
		public void onReturnSetSleepTimeResult(boolean arg0) {
		}

		@Override
		public void onReturnPowerOffIccResult(boolean arg0) {
		}

		@Override
		public void onReturnPowerOffNFCResult(boolean arg0) {
		}

		@Override
		public void onReturnPowerOnIccResult(boolean arg0, String arg1, String arg2, int arg3) {
		}

		@Override
		public void onReturnPowerOnNFCResult(boolean arg0, String arg1, String arg2, int arg3) {
		}

		@Override
		public void onReturnApduResult(boolean arg0, String arg1, int arg2) {
		}

		@Override
		public void onReturnNFCApduResult(boolean arg0, String arg1, int arg2) {
		}
	}

	/**
	 * Single listener instance, installed in onCreate and again in onResume.
	 */
	private QPOSService.QPOSServiceListener listener = new MyQPOSServiceListener();

	/**
	 * Created on the main thread together with the activity, so every case runs there and may
	 * touch views. All cases are skipped once initing is false, so a finished or abandoned init
	 * ignores late messages.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if (!initing) {
				return;
			}

			switch (msg.what) {
			case SIGN_IN_SUCCESS: // 签到成功
				startProcessSignIn();
				break;
			case OPERATE_SUCCESS:
				initResultStatus(true, getString(R.string.init_success));
				AppContext.updateOrders = true;
				AppContext.setInitSuccess(QPInitializationQpos.this, true);
				AppContext.setMeCurrDevizeType(QPInitializationQpos.this, MeDevizeType.Qpos);
				initing = false;
				break;
			case SIGN_IN_FAILED_NEED_MK:
				// Counting happens here on the main thread: new values 2 and 3 run redoUpdateArgs,
				// 4 ends with SIGN_IN_FAILED carrying "R1".
				injectMkNum++;
				if (injectMkNum > 3) {
					// Removes any further queued reinjection requests before posting the final
					// failure.
					handler.removeMessages(SIGN_IN_FAILED_NEED_MK);
					Message msg2 = new Message();
					msg2.what = SIGN_IN_FAILED;
					msg2.obj = "R1";
					handler.sendMessage(msg2);
				} else {
					redoUpdateArgs();
				}
				break;
			case UPDATE_ARGS_SUCCESS:
				MeA.i("参数更新成功了！！");
				// Saved before the next step so a later startInit skips the update unless a
				// failure clears the flag again.
				AppContext.setUpdateArgsSucc(QPInitializationQpos.this, true);
				processUpdateArgs();
				break;
			case SIGN_IN_FAILED:
				String errorMsg2 = (String) msg.obj;
				showLink = true;
				initResultStatus(false, getString(R.string.init_sign_in_failed, errorMsg2));
				AppContext.setInitSuccess(QPInitializationQpos.this, false);
				initing = false;
				break;
			case UPDATE_ARGS_FAILED:
				String errorMsg = (String) msg.obj;
				showLink = true;
				initResultStatus(false, getString(R.string.params_update_failed, errorMsg));

				// Clears the update flag so the next init repeats updateArgs, then records the
				// device info and disconnects the reader.
				AppContext.setUpdateArgsSucc(QPInitializationQpos.this, false);
				AppContext.setInitSuccess(QPInitializationQpos.this, false);
				initing = false;

				// 参数更新失败后断开设备
				MeDevizeInfo devizeInfo = new MeDevizeInfo(MeDevizeType.Qpos,MeDevizeMode.BLUETOOTH);
				AppContext.setMeDeviceInfo(true,devizeInfo, QPInitializationQpos.this);
				closeDev();
				break;
			case OPERATE_FAILED:
				String error = (String) msg.obj;
				showLink = true;
				initResultStatus(false, getString(R.string.init_failed, error));
				AppContext.setInitSuccess(QPInitializationQpos.this, false);
				initing = false;
				break;
			}
		}

	};

	/**
	 * MAC key portion handed from processSignIn, on a worker thread, to the work-key callback that
	 * saves it.
	 */
	String tck = "";

}
