/*
 * Runs the first-time setup of an MF card reader linked over Bluetooth. The steps are: make sure a
 * reader is connected (through BtSearchMF), fetch terminal parameters from the server, load the
 * master key into the reader, and read the stored batch and trace numbers. It then sends an ISO
 * 8583 sign-in message, loads the returned MAC and PIN keys, and writes the batch and trace
 * numbers back to the reader. Each step runs on a background thread or in a reader callback and
 * reports to the handler with a message code; the handler starts the next step or shows the result
 * screen. The fields encMasterMsg, responseBatchNo, pinKey and macKey carry data from one step to
 * the next, so each must be set before the step that reads it. The initing flag stops all further
 * steps once a result is shown or the user leaves.
 */
package com.bramelin.mobile.ui.mf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.request.RequestTransBean;
import com.bramelin.mobile.client.bean.request.RequestUpdateParamBean;
import com.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseUpdateParamBean;
import com.bramelin.mobile.client.business.BusinessTransImpl;
import com.bramelin.mobile.client.business.BusinessUpdateParamsImpl;
import com.bramelin.mobile.client.core1.TimeOutException;
import com.bramelin.mobile.iso8583.ExtendPayBean;
import com.bramelin.mobile.iso8583.PosMessageDecoder;
import com.bramelin.mobile.iso8583.PosMessageEncoder;
import com.bramelin.mobile.iso8583.UnionPayBean;
import com.bramelin.mobile.iso8583.utils.MacCheckException;
import com.bramelin.mobile.iso8583.utils.TransType;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.bramelin.mobile.utils.vo.DevizeInfo;
import com.bramelin.mobile.utils.vo.DevizeMode;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.mf.mpos.lefu.CloseDeviceListener;
import com.mf.mpos.lefu.GetUserDataListener;
import com.mf.mpos.lefu.LoadMacKeyListener;
import com.mf.mpos.lefu.LoadMasterKeyListener;
import com.mf.mpos.lefu.LoadPinKeyListener;
import com.mf.mpos.lefu.SetUserDataListener;

public class InitializationMF extends Activity {

	/**
	 * Used both as the request code for BtSearchMF and as an extra passed to it; onActivityResult
	 * only acts on results carrying this code.
	 */
	public static final int REQUEST_CODE = 904830;

	/**
	 * Message codes for the handler: negative values are failures that end the flow, positive
	 * values are successes that start the next step.
	 */
	private static final int UPDATE_ARGS_FAILED = -1;

	private static final int SIGN_IN_FAILED = -2;

	private static final int OPERATE_FAILED = -100;

	private static final int UPDATE_ARGS_SUCCESS = 1;

	private static final int SIGN_IN_SUCCESS = 2;

	private static final int OPERATE_SUCCESS = 100;

	private TextView initLabel;

	private Button backBtn;

	// 当前注入主密钥的次数，最多3次
	private int injectMkNum = 1;

	/**
	 * Sent when the reader rejects a MAC or PIN key with one of three listed error codes, or when
	 * sign-in answers 96 or 97; the handler retries the whole parameter update so that a new
	 * master key is loaded.
	 */
	private static final int SIGN_IN_FAILED_NEED_MK = -3;

	/**
	 * Set to true on every failure path before the result screen is shown; initResultStatus reads
	 * it.
	 */
	private boolean showLink = false;

	/**
	 * True while initialisation runs. It is cleared by the back button, the back key, or any final
	 * result, and every callback checks it so late replies from threads or the reader do nothing.
	 */
	private boolean initing = true;

	/**
	 * Sent to the server in updateArgs and checked in processUpdateArgs: "1" skips loading the
	 * master key, any other value loads it.
	 */
	private String needUpdateMasterKey = "0";

	/**
	 * Hex master key from a successful parameter update, consumed by injectMasterKey through
	 * keyProcess.
	 */
	private String encMasterMsg;

	/**
	 * Batch number from the sign-in reply; processBatchNo compares it with the current batch.
	 */
	private String responseBatchNo;

	/**
	 * First half of the sign-in switching data; loaded into the reader by injectPinkey.
	 */
	private String pinKey;

	/**
	 * Second half of the sign-in switching data; loaded into the reader first, by processSignIn.
	 */
	private String macKey;

	/**
	 * Created with no Looper argument while the activity is built, so messages sent from the
	 * worker threads are handled on the UI thread, where the views may be changed.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (!initing) {// 已经点击了返回，不要处理线程的各种回调
				return;
			}
			switch (msg.what) {
			case OPERATE_FAILED:
				String error = (String) msg.obj;
				showLink = true;
				initResultStatus(false, getString(R.string.init_failed, error));
				AppContext.setInitSuccess(InitializationMF.this, false);
				initing = false;
				break;

			case OPERATE_SUCCESS:
				initResultStatus(true, getString(R.string.init_success));
				// Flags the app to refresh orders and records the MF reader as the current device
				// type.
				AppContext.updateOrders = true;
				AppContext.setInitSuccess(InitializationMF.this, true);
				AppContext.setCurrDevizeType(InitializationMF.this, DevizeType.MF);
				initing = false;
				break;
			case UPDATE_ARGS_SUCCESS:
				// Stored so that the next startInit skips the parameter update and goes straight
				// to reading batch numbers and signing in.
				AppContext.setUpdateArgsSucc(InitializationMF.this, true);
				processUpdateArgs();
				break;
			case SIGN_IN_SUCCESS:
				startProcessSignIn();
				break;
			case SIGN_IN_FAILED:
				String errorMsg2 = (String) msg.obj;
				showLink = true;
				initResultStatus(false, getString(R.string.init_sign_in_failed, errorMsg2));
				AppContext.setInitSuccess(InitializationMF.this, false);
				initing = false;
				break;
			case SIGN_IN_FAILED_NEED_MK:
				// Count trace: injectMkNum starts at 1, so the first retry makes it 2 and the
				// second makes it 3. A third request makes it 4, which ends the flow as a sign-in
				// failure with the text "R1".
				injectMkNum++;
				if (injectMkNum > 3) {
					// Drops any other queued retry requests so that one failure cannot trigger
					// extra rounds.
					handler.removeMessages(SIGN_IN_FAILED_NEED_MK);
					Message msg2 = new Message();
					msg2.what = SIGN_IN_FAILED;
					msg2.obj = "R1";
					handler.sendMessage(msg2);
					return;
				}
				// redoUpdateArgs resets needUpdateMasterKey to "0" before updating, so the master
				// key is loaded again.
				redoUpdateArgs();
				break;
			case UPDATE_ARGS_FAILED:
				String errorMsg = (String) msg.obj;
				showLink = true;
				initResultStatus(false, getString(R.string.params_update_failed, errorMsg));
				AppContext.setUpdateArgsSucc(InitializationMF.this, false);
				AppContext.setInitSuccess(InitializationMF.this, false);

				initing = false;
				// A failed parameter update saves the device as an MF Bluetooth reader and then
				// closes the reader connection.
				DevizeInfo devizeInfo = new DevizeInfo(DevizeType.MF, DevizeMode.BLUETOOTH);
				AppContext.setDeviceInfo(true, devizeInfo, InitializationMF.this);
				closeDev();
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.initialization_layout);
		setupViews();
		// 检查软件有没有连接 刷卡器设备
		if (!Tools.checkBtLink(DevizeType.MF) || "".equals(AppContext.getSn())) {
			Intent intent = new Intent(this, BtSearchMF.class);
			intent.putExtra("REQUEST_CODE", REQUEST_CODE);
			startActivityForResult(intent, REQUEST_CODE);
			return;
		} else {
			startInit();
		}
	}

	private void startInit() {
		// updateArgs catches its own exceptions, so this catch mainly covers exceptions thrown by
		// the reader call made in startSignIn.
		new Thread() {
			@Override
			public void run() {
				try {
					if (!AppContext.isUpdateArgsSucc()) {
						// 如果未配置
						// 更新请求参数
						updateArgs();
					} else {
						// 直接进行签到
						startSignIn();
					}
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E07"));
					return;
				}
			}
		}.start();
	}

	private void redoUpdateArgs() {
		new Thread() {
			@Override
			public void run() {
				needUpdateMasterKey = "0";
				// 更新请求参数
				updateArgs();
			}
		}.start();
	}

	/**
	 * Makes a blocking network call, so every caller runs it on its own thread. Only response code
	 * "00" moves on; it stores the master key, terminal code and shop code. Codes "01" to "05" map
	 * to their own messages, and any other code is reported as "01?" followed by the code.
	 */
	private void updateArgs() {
		try {
			RequestUpdateParamBean requestUpdateParamBean = new RequestUpdateParamBean();

			requestUpdateParamBean.field5 = AppContext.getDevUniqueID();
			requestUpdateParamBean.loginKey = AppContext.getLoginKey();
			requestUpdateParamBean.macKey = AppContext.getMacKey();
			requestUpdateParamBean.operatorCode = AppContext.getOperatorCode();

			requestUpdateParamBean.setData(AppContext.getSn(), needUpdateMasterKey);
			LefuLogger.info("debug-2" + requestUpdateParamBean.toString());
			BusinessUpdateParamsImpl businessUpdateParamsImpl = new BusinessUpdateParamsImpl();

			ResponseUpdateParamBean responseUpdateParamBean = businessUpdateParamsImpl.send(requestUpdateParamBean);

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
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
						getString(R.string.params_update_failed_01));
			} else if ("04".equals(responseUpdateParamBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
						getString(R.string.params_update_failed_02));
			} else if ("05".equals(responseUpdateParamBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
						getString(R.string.params_update_failed_03));
			} else {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, "01?" + responseUpdateParamBean.responseCode);
			}
		} catch (TimeOutException te) {
			LefuLogger.error("Initialization-1", te);
			UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.network_not_connected));
		} catch (MacCheckException me) {
			LefuLogger.error("Initialization-2", me);
			// errorType 1 gets the phone-MAC message; any other errorType gets the ISO 8583 MAC
			// message.
			if (1 == me.errorType) {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.error_phone_mac));
			} else {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.error_msg_8583_mac));
			}
		} catch (Exception e) {
			LefuLogger.error("Initialization-3", e);
			UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, ":E071");
		}
	}

	/**
	 * In the shown code this runs only after UPDATE_ARGS_SUCCESS. Exceptions thrown while starting
	 * either step, such as a malformed key in keyProcess, end the flow with code E08.
	 */
	private void processUpdateArgs() {
		new Thread() {
			@Override
			public void run() {
				try {
					if ("1".equals(needUpdateMasterKey)) {
						// 直接进行签到
						startSignIn();
					} else {
						// 注入主密钥
						injectMasterKey();
					}
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E08"));
					return;
				}
			}
		}.start();
	}

	private void startProcessSignIn() {
		new Thread() {
			@Override
			public void run() {
				try {
					processSignIn();
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E09"));
					return;
				}
			}
		}.start();
	}

	/**
	 * Begins the key chain MAC, then PIN, then batch numbers. An exception from keyProcess is
	 * caught in startProcessSignIn and reported as E09.
	 */
	protected void processSignIn() {
		byte[] mac = keyProcess(macKey);
		AppContext.mfapi.MfloadMacKey((byte) 0, mac, new LoadMacKeyListener() {

			@Override
			public void onLoadMacKeySucc() {
				LefuLogger.info("导入mac密钥成功");
				if (!initing) {// 已经点击了返回，不要处理线程的各种回调
					return;
				}
				// 导入加密密钥
				injectPinkey();
			}

			@Override
			public void onError(int errCode, String errDesc) {
				LefuLogger.info("导入mac密钥失败:" + errCode + "," + errDesc);
				// These three reader error codes go to the master-key retry path; any other code
				// ends sign-in with E10# followed by the code.
				if (51717 == errCode || 51714 == errCode || 36357 == errCode) {
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
				} else {
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
							getString(R.string.error_call_dev, ":E10#") + errCode);
				}
			}
		});
	}

	/**
	 * Runs only after the MAC key loads. On success it moves on to the batch numbers; the error
	 * handling is the same as for the MAC key, with code E11.
	 */
	protected void injectPinkey() {
		// 导入Pin密钥
		byte[] pin = keyProcess(pinKey);
		AppContext.mfapi.MfloadPinKey((byte) 0, pin, new LoadPinKeyListener() {

			@Override
			public void onLoadPinKeySucc() {
				LefuLogger.info("导入Pin密钥成功");
				if (!initing) {// 已经点击了返回，不要处理线程的各种回调
					return;
				}
				processBatchNo();
			}

			@Override
			public void onError(int errCode, String errDesc) {
				LefuLogger.info("导入Pin密钥失败:" + errCode + "," + errDesc);
				if (51717 == errCode || 51714 == errCode || 36357 == errCode) {
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
				} else {
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
							getString(R.string.error_call_dev, ":E11#") + errCode);
				}
			}
		});
	}

	/**
	 * If the host's batch number differs from the one read from the reader, the trace number
	 * restarts at "000001" and both values are written back. Otherwise only the trace number is
	 * written, after it has been raised by one: for example "000041" is parsed as 41, becomes 42,
	 * and is formatted by Tools.formatSystemTrackingNo. Both paths end in OPERATE_SUCCESS when
	 * writeSystemNo succeeds.
	 */
	public void processBatchNo() {

		if (!AppContext.batchNo.equals(responseBatchNo)) {// 批次号发生改变，则流水号清零
			AppContext.systemTrackingNumber = "000001";
			AppContext.batchNo = responseBatchNo;
			writeBatchNo(responseBatchNo);
		} else {
			AppContext.systemTrackingNumber = Tools.formatSystemTrackingNo(Integer
					.parseInt(AppContext.systemTrackingNumber) + 1);
			writeSystemNo(AppContext.systemTrackingNumber);
		}
	}

	private void writeBatchNo(String formatBatchNo) {
		// Stores the batch number in reader user-data slot 0 with a 6000 timeout. On success it
		// writes the trace number, so success is reported only after both writes.
		AppContext.mfapi.MfsetUserData(0, formatBatchNo, new SetUserDataListener() {

			@Override
			public void onSetUserDataSucc() {
				LefuLogger.info("保存批次号成功");
				writeSystemNo(AppContext.systemTrackingNumber);
			}

			@Override
			public void onError(int errCode, String errDesc) {
				LefuLogger.info("12保存流水号失败errCode:" + errCode + ",errDesc:" + errDesc);
				UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
						getString(R.string.error_call_dev, ":E14#") + errCode);
			}
		}, 6000);
	}

	private void writeSystemNo(String systemNo) {
		// Stores the trace number in slot 1. This is the last step, and its success completes
		// initialisation.
		AppContext.mfapi.MfsetUserData(1, systemNo, new SetUserDataListener() {

			@Override
			public void onSetUserDataSucc() {
				LefuLogger.info("1保存流水号成功");
				UIHelper.sendMsgToHandler(handler, OPERATE_SUCCESS);
			}

			@Override
			public void onError(int errCode, String errDesc) {
				LefuLogger.info("保存批次号失败errCode:" + errCode + ",errDesc:" + errDesc);
				UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
						getString(R.string.error_call_dev, ":E13#") + errCode);
			}
		}, 6000);
	}

	/**
	 * On success it goes straight to reading batch numbers. A failure is treated as a failed
	 * parameter update (E15), which also closes the reader.
	 */
	public void injectMasterKey() {
		// 导入主密钥
		byte[] mk = keyProcess(encMasterMsg);
		AppContext.mfapi.MfloadMasterKey((byte) 0, mk, new LoadMasterKeyListener() {

			@Override
			public void onLoadMasterKeySucc() {
				if (!initing) {// 已经点击了返回，不要处理线程的各种回调
					return;
				}
				startSignIn();
			}

			@Override
			public void onError(int errCode, String errDesc) {
				LefuLogger.info("下载主密钥失败:" + errCode + "," + errDesc);
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
						getString(R.string.error_call_dev, ":E15#") + errCode);
			}
		});
	}

	/**
	 * Reads reader user-data slot 0 and splits it in half: the first half is the batch number and
	 * the second half is the trace number.
	 */
	private void startSignIn() {
		AppContext.mfapi.MfgetUserData(0, new GetUserDataListener() {

			@Override
			public void onGetUserDataSucc(String batchNoSystemNo) {
				LefuLogger.info("读取批次号流水号成功" + batchNoSystemNo);
				if (TextUtils.isEmpty(batchNoSystemNo)) {
					// With the empty default, length 12 gives a middle index of 6, so the batch
					// becomes "000001" and the trace becomes "000001". With an odd length such as
					// 13, the trace part takes the extra character.
					batchNoSystemNo = "000001000001";
				}
				int middleIndex = batchNoSystemNo.length() / 2;
				AppContext.batchNo = batchNoSystemNo.substring(0, middleIndex);
				AppContext.systemTrackingNumber = batchNoSystemNo
						.substring(middleIndex, batchNoSystemNo.length());
				// buildSigninData makes a blocking network call, so it runs on a new thread rather
				// than inside the reader callback.
				new Thread() {
					@Override
					public void run() {
						LefuLogger.info("debug-6");
						if (!initing) {// 已经点击了返回，不要处理线程的各种回调
							return;
						}
						buildSigninData();
					}
				}.start();

			}

			@Override
			public void onError(int errCode, String errDesc) {
				LefuLogger.info("读取批次号失败errCode:" + errCode + ",errDesc:" + errDesc);
				UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
						getString(R.string.error_call_dev, ":E16#") + errCode);
			}
		}, 6000);

	}

	/**
	 * 签到
	 */
	public void buildSigninData() {
		try {
			// Fills the sign-in message from values set by earlier steps: terminal and store codes
			// from updateArgs, and batch and trace numbers from startSignIn.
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
			// There are two levels of response code: the wrapper's responseCode from the server
			// call, then the ISO 8583 response code inside msg8583.
			if ("00".equals(responseTransBean.responseCode)) {
				byte[] resData = responseTransBean.msg8583;

				LefuLogger.info("resData length:" + resData.length);
				UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(resData, null);

				if ("00".equals(resUnionPayBean.getResponseCode())) {

					responseBatchNo = resUnionPayBean.getBatchNo();
					// 交换数据
					String switchData = resUnionPayBean.getSwitchingData();
					LefuLogger.info("switchData received, MF  liu shui -----" + responseBatchNo);

					// The switching data is split in equal halves, for example 64 characters into
					// two 32-character keys. Setting these fields before SIGN_IN_SUCCESS is sent
					// makes sure processSignIn reads them.
					int lenLength = switchData.length() / 2;
					pinKey = switchData.substring(0, lenLength).toString();
					macKey = switchData.substring(lenLength, switchData.length());
					LefuLogger.info("---pinkey--------mackey----- received");
					UIHelper.sendMsgToHandler(handler, SIGN_IN_SUCCESS);
				} else if ("97".equals(resUnionPayBean.getResponseCode())
						|| "96".equals(resUnionPayBean.getResponseCode())) {
					// A 96 or 97 reply on the third round fails at once with a distinct message;
					// on earlier rounds it asks the handler for another master-key round.
					if (injectMkNum == 3) {
						UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
								getString(R.string.bind_dev_delay10));
					} else {
						UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
					}
				} else if ("03".equals(resUnionPayBean.getResponseCode())) {
					// Clears the stored update success so that the next startInit fetches the
					// parameters again.
					AppContext.setUpdateArgsSucc(this, false);
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
							getString(R.string.init_sign_in_err_03));
				} else {
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
							"033?" + resUnionPayBean.getResponseCode());
				}
			} else if ("01".equals(responseTransBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.login_overdue));
			} else {
				UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "04f?"
						+ responseTransBean.responseCode);
			}

		} catch (TimeOutException te) {
			UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.network_not_connected));
		} catch (MacCheckException me) {
			LefuLogger.error("Initialization failed-2", me);
			if (1 == me.errorType) {
				UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.error_phone_mac));
			} else {
				UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.error_msg_8583_mac));
			}
		} catch (Exception e) {
			LefuLogger.error("Initialization failed-2", e);
			UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "055?" + e.getMessage());
		}
	}

	private void setupViews() {

		((ImageView) findViewById(R.id.title)).setImageResource(R.drawable.mf60_face);

		initLabel = (TextView) findViewById(R.id.initialing_label);

		backBtn = (Button) findViewById(R.id.back);
		// Clearing initing first stops any running step from acting after the screen closes.
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				initing = false;
				finish();
			}
		});
	}

	/**
	 * Replaces the whole layout, so the title, label and back button must be looked up again. The
	 * new back button only finishes, because initing is already false.
	 */
	private void initResultStatus(boolean isSuccess, String msg) {
		initing = false;
		setContentView(R.layout.initialization_result_layout);

		((ImageView) findViewById(R.id.title)).setImageResource(R.drawable.mf60_face);

		backBtn = (Button) findViewById(R.id.back);
		initLabel = (TextView) findViewById(R.id.initialing_label);

		initLabel.setText(msg);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		if (!isSuccess && showLink) {
		}
	}

	// 关闭设备连接
	private void closeDev() {
		// Closes the reader on a background thread; both callbacks ignore the result.
		new Thread() {
			@Override
			public void run() {
				AppContext.mfapi.MfcloseDevice(new CloseDeviceListener() {

					@Override
					public void onError(int arg0, String arg1) {

					}

					@Override
					public void closeSucc() {
					}
				});
			}
		}.start();
	}

	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		boolean ret = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			break;
		case KeyEvent.KEYCODE_BACK:
			initing = false;
			finish();
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE) {
			// Only BtSearchMF.RESULT_CODE continues. Any other result leaves this screen open without
			// starting initialisation.
			if (resultCode == BtSearchMF.RESULT_CODE) {
				LefuLogger.info("data:" + data);
				// A null intent or a lost Bluetooth link shows the connect-reader tip and closes
				// the screen after a delay. Otherwise initialisation starts; the returned serial
				// number is only logged.
				if (data == null) {
					initing = false;
					initResultStatus(false, getString(R.string.conn_bt_divice_tips));
					closeThisDelay();
				} else if (!Tools.checkBtLink(DevizeType.MF)) {
					initResultStatus(false, getString(R.string.conn_bt_divice_tips));
					closeThisDelay();
				} else {
					String sn = data.getStringExtra("sn");
					LefuLogger.info("onActivityResult...from BtSearch, sn:" + sn);
					startInit();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void closeThisDelay() {
		// Posted through the handler so the failure message stays visible for 1000 ms before the
		// activity finishes.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 1000);
	}

	/**
	 * Inserts sixteen '0' characters after the first sixteen hex characters. For example, a
	 * 32-character key becomes 16 + 16 + 16 = 48 characters before conversion by
	 * hexString2ByteArray. A key shorter than 16 characters throws
	 * StringIndexOutOfBoundsException, and a null key throws NullPointerException; both reach the
	 * caller's catch block.
	 */
	private byte[] keyProcess(String rawKey) {
		LefuLogger.info("rawKey----MF----");
		rawKey = rawKey.substring(0, 16) + "0000000000000000"
				+ rawKey.substring(16, rawKey.length());// 添加16个0
		LefuLogger.info("rawKey processed");
		return Tools.hexString2ByteArray(rawKey);

	}

	@Override
	protected void onDestroy() {
		handler = null;
		super.onDestroy();
	}
}
