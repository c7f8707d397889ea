/*
 * Runs the start-up sequence for a Bluetooth card reader once it is linked: a parameter update
 * with the server, a master key load, sign-in, MAC and PIN key loads, and finally saving the batch
 * and trace numbers on the device. Network steps run on worker threads and device steps report
 * through listener callbacks. Each stage posts a result code to the main-thread handler, which
 * either starts the next stage or shows the result screen. The initing flag is shared by all
 * stages: once a result is shown or the user backs out, it goes false and every later callback and
 * handler message is ignored. Sign-in failures that call for a new master key restart from the
 * parameter update, at most twice.
 */
package com.lansavex.bramelin.mobile.ui.ty;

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
import com.whty.lfmposlib.listener.CloseDeviceListener;
import com.whty.lfmposlib.listener.GetUserDataListener;
import com.whty.lfmposlib.listener.LoadMacKeyListener;
import com.whty.lfmposlib.listener.LoadMasterKeyListener;
import com.whty.lfmposlib.listener.LoadPinKeyListener;
import com.whty.lfmposlib.listener.SetUserDataListener;

/**
 * 安全连接成功后跳转到这个类进行如 下操作： 1、主密钥更新 2、mac 密钥下载 3、pin 密钥下载 4、流水号、批次号更新
 * 
 */
public class InitializationTy extends Activity {
	private Button backBtn;
	private TextView initLabel;
	/**
	 * macKey and pinKey are filled only by a successful sign-in response and read later by
	 * processSignIn and injectPinkey on another thread, so those key loads must follow
	 * SIGN_IN_SUCCESS.
	 */
	private String macKey;
	private String pinKey;

	/**
	 * 后台响应的批次号
	 */
	private String responseBatchNo;

	/**
	 * 标记主密钥文注入的次数
	 */
	private int injectMkNum = 1;

	private boolean showLink = false;

	/**
	 * Message codes for the handler: positive values are successful steps, negative values are
	 * failures, and SIGN_IN_FAILED_NEED_MK triggers a retry rather than a result screen.
	 */
	private static final int UPDATE_ARGS_SUCCESS = 1;
	private static final int SIGN_IN_SUCCESS = 2;
	private static final int UPDATE_ARGS_FAILED = -1;
	private static final int SIGN_IN_FAILED = -2;
	private static final int SIGN_IN_FAILED_NEED_MK = -3;
	private static final int OPERATE_SUCCESS = 100;
	private static final int OPERATE_FAILED = -100;

	/**
	 * Starts true and goes false once a result is shown or the user leaves; the handler and the
	 * device callbacks check it so the chain stops at that point.
	 */
	private boolean initing = true;

	/**
	 * Sent both as the request code and as an extra to the search screen; onActivityResult acts
	 * only when this code comes back together with result code 904833.
	 */
	public static final int REQUEST_CODE = 904830;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_initialization_layout);
		setupViews();
		// Initialization starts at once only if the reader is linked and a serial number is known;
		// otherwise the search screen runs first and onActivityResult resumes from there.
		if (MeTools.checkBtLink(MeDevizeType.TY) && !"".equals(AppContext.getSn())) {
			startInit();
		} else {
			// 跳至蓝牙连接页面
			Intent goBtS = new Intent(InitializationTy.this, BtSearchTy.class);
			goBtS.putExtra("REQUEST_CODE", InitializationTy.REQUEST_CODE);
			startActivityForResult(goBtS, InitializationTy.REQUEST_CODE);
		}
	}

	/**
	 * Chooses the entry stage on a worker thread: a full parameter update when the last one was
	 * not recorded as successful, otherwise straight to reading batch data and signing in. An
	 * exception thrown here ends with an OPERATE_FAILED result tagged E07.
	 */
	private void startInit() {
		new Thread() {
			public void run() {
				try {
					if (!AppContext.isUpdateArgsSucc()) {
						updateArgs();
					} else {
						startSignIn();
					}
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
							getString(R.string.error_call_dev, ":E07"));
				}
			}
		}.start();
	}

	/**
	 * Encrypted master key from the last successful parameter update; injectMasterKey passes it
	 * through keyProcess, so it must hold at least 16 characters.
	 */
	private String encMasterMsg;

	/**
	 * Sent with the update request and checked by processUpdateArgs: "1" skips the master key load
	 * and goes straight to sign-in, and any other value loads the key first.
	 */
	private String needUpdateMasterKey = "0";

	/**
	 * Retry path for SIGN_IN_FAILED_NEED_MK: resets the flag so the master key is loaded again,
	 * and runs the update off the main thread because it does network I/O.
	 */
	private void redoUpdateArgs() {
		new Thread() {
			public void run() {
				needUpdateMasterKey = "0";
				updateArgs();
			}
		}.start();
	}

	/**
	 * Blocking server call that runs on a worker thread. On response code 00 it keeps the
	 * encrypted master key and saves the terminal and store codes that buildSigninData reads
	 * later. Codes 01 to 05 map to specific messages, and any other code is shown as 01? followed
	 * by the code. Each path, exceptions included, ends with a message to the handler.
	 */
	private void updateArgs() {
		try {
			RequestUpdateParamBean requestUpdateParamBean = new RequestUpdateParamBean();
			requestUpdateParamBean.field5 = AppContext.getDevUniqueID();
			requestUpdateParamBean.loginKey = AppContext.getLoginKey();
			requestUpdateParamBean.macKey = AppContext.getMacKey();
			requestUpdateParamBean.operatorCode = AppContext.getOperatorCode();
			// setData receives the serial number and the master key flag; on a retry,
			// redoUpdateArgs has already reset the flag to 0.
			requestUpdateParamBean.setData(AppContext.getSn(),
					needUpdateMasterKey);
			
			MeA.i("debug-2"+requestUpdateParamBean.toString());
			
			BusinessUpdateParamsImpl imp = new BusinessUpdateParamsImpl();
			ResponseUpdateParamBean paramBean = imp.send(requestUpdateParamBean);
			if ("00".equals(paramBean.responseCode)) {
				encMasterMsg = paramBean.masterKeyValue;
				MeA.i("encMasterMsg-TY--");
				
				AppContext.setTerminalCode(this, paramBean.terminalCode);
				AppContext.setStoreCode(this, paramBean.shopCode);
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_SUCCESS);
			} else if ("01".equals(paramBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
						getString(R.string.login_overdue));
			} else if ("02".equals(paramBean.responseCode)) {
				UIHelper.sendMsgToHandler(
						handler,
						UPDATE_ARGS_FAILED,
						getString(R.string.error_request,
								getString(R.string.error_phone_mac)));
			} else if ("03".equals(paramBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
						getString(R.string.params_update_failed_01));
			} else if ("04".equals(paramBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
						getString(R.string.params_update_failed_02));
			} else if ("05".equals(paramBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
						getString(R.string.params_update_failed_03));
			} else {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
						"01?" + paramBean.responseCode);
			}
		} catch (TimeOutException e) {
			MeA.e("Initialization-1", e);
			UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
					getString(R.string.network_not_connected));
		} catch (MacCheckException e) {
			MeA.e("Initialization-2", e);
			// errorType 1 selects the error_phone_mac text; any other type selects
			// error_msg_8583_mac.
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
						getString(R.string.error_phone_mac));
			} else {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
						getString(R.string.error_msg_8583_mac));
			}
		} catch (Exception e) {
			MeA.e("Initialization-3", e);
			UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, ":E071");
		}
	}

	/**
	 * Called from the handler after UPDATE_ARGS_SUCCESS and moved to a worker thread, so the
	 * device call and the later sign-in do not block the main thread. Failures here report
	 * OPERATE_FAILED with E08.
	 */
	private void processUpdateArgs() {
		new Thread() {
			public void run() {
				try {
					if ("1".equals(needUpdateMasterKey)) {
						startSignIn();
					} else {
						injectMasterKey();
					}
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
							getString(R.string.error_call_dev, ":E08"));
				}
			}
		}.start();
	}

	/**
	 * Runs the MAC and PIN key loads off the main thread after SIGN_IN_SUCCESS; exceptions report
	 * E09.
	 */
	private void startProcessSignIn() {
		new Thread() {
			public void run() {
				try {
					processSignIn();
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
							getString(R.string.error_call_dev, ":E09"));
				}
			}
		}.start();
	}

	/**
	 * 处理mac和pin密钥
	 */
	protected void processSignIn() {
		// Loads the MAC key first, and only its success callback starts the PIN key load, so the
		// two loads never overlap. Codes 51717, 51714 and 36357 post SIGN_IN_FAILED_NEED_MK, which
		// restarts from the parameter update; other codes end the run with E10 followed by the
		// code.
		byte[] mackey = keyProcess(macKey);
		AppContext.lfMposApi.TYMposLoadMacKey((byte) 0, mackey, new LoadMacKeyListener() {

			@Override
			public void onLoadMacKeySucc() {
				MeA.i("\u5bfc\u5165mac\u5bc6\u94a5\u6210\u529f");
				
					// Skipped when the user has left or a result is already shown, which ends the
					// chain here.
					if(initing){
						injectPinkey();
					}
			}

			@Override
			public void onError(int errCode, String errDesc) {
				MeA.i("\u5bfc\u5165mac\u5bc6\u94a5\u5931\u8d25:" + errCode + ","+ errDesc);
				
				switch (errCode) {
				// 这几个错误码需要重新下载主密钥
				case 51717:
				case 51714:
				case 36357:
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
					break;
				default:
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
							getString(R.string.error_call_dev, ":E10#")
									+ errCode);
				}
			}
		});
	}

	/**
	 * 注入pin密钥
	 */
	protected void injectPinkey() {
		// Same error handling as the MAC key load, tagged E11; on success the chain moves on to
		// the batch and trace number update.
		byte[] pin = keyProcess(pinKey);
		AppContext.lfMposApi.TYMposLoadPinKey((byte) 0, pin, new LoadPinKeyListener() {

			@Override
			public void onLoadPinKeySucc() {
				MeA.i("\u5bfc\u5165Pin\u5bc6\u94a5\u6210\u529f");
				if(initing){
					processBatchNo();
				}
				
			}

			@Override
			public void onError(int errCode, String errDesc) {
				MeA.i("\u5bfc\u5165Pin\u5bc6\u94a5\u5931\u8d25:" + errCode + ","
						+ errDesc);

				switch (errCode) {
				// 这几个错误码需要重新下载主密钥
				case 51717:
				case 51714:
				case 36357:
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
					break;
				default:
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
							getString(R.string.error_call_dev, ":E11#")
									+ errCode);
				}
			}
		});
	}

	/**
	 * Compares the batch number read from the device with the one returned by sign-in. A new batch
	 * resets the trace number to 000001 and writes both values. The same batch only increments the
	 * trace number: for example, 000041 parses to 41, becomes 42, and is formatted by
	 * formatSystemTrackingNo before being written. Both branches end in writeSystemNo, the only
	 * place that posts OPERATE_SUCCESS.
	 */
	public void processBatchNo() {
		if (!AppContext.batchNo.equals(responseBatchNo)) {
			AppContext.systemTrackingNumber = "000001";
			AppContext.batchNo = responseBatchNo;
			// 在设备中保存批次号
			writeBatchNo(responseBatchNo);
		} else {
			AppContext.systemTrackingNumber = MeTools
					.formatSystemTrackingNo((Integer
							.parseInt(AppContext.systemTrackingNumber) + 1));
			// 在设备中保存系统流水号
			writeSystemNo(AppContext.systemTrackingNumber);
		}
	}

	/**
	 * Writes the batch number to user data slot 0, passing 6000 as the last argument. Its success
	 * callback chains to writeSystemNo, so the trace number is written only after the batch
	 * number. Errors end the run with E14.
	 */
	private void writeBatchNo(String formatBatchNo) {
		AppContext.lfMposApi.TYMposSetUserData(0, formatBatchNo, new SetUserDataListener() {

					@Override
					public void onSetUserDataSucc() {
						MeA.i("\u4fdd\u5b58\u6279\u6b21\u53f7\u6210\u529f");
						writeSystemNo(AppContext.systemTrackingNumber);
					}

					@Override
					public void onError(int errCode, String errDesc) {
						MeA.i("12\u4fdd\u5b58\u6d41\u6c34\u53f7\u5931\u8d25errCode:" + errCode + ",errDesc:" + errDesc);
						UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
								getString(R.string.error_call_dev, ":E14#")
										+ errCode);
					}
				}, 6000);
	}

	/**
	 * Writes the trace number to slot 1. Success is the final step and posts OPERATE_SUCCESS;
	 * errors post OPERATE_FAILED with E13.
	 */
	private void writeSystemNo(String systemNo) {
		AppContext.lfMposApi.TYMposSetUserData(1, systemNo,
				new SetUserDataListener() {

					@Override
					public void onSetUserDataSucc() {
						MeA.i("1\u4fdd\u5b58\u6d41\u6c34\u53f7\u6210\u529f");
						UIHelper.sendMsgToHandler(handler, OPERATE_SUCCESS);
					}

					@Override
					public void onError(int errCode, String errDesc) {
						MeA.i("\u4fdd\u5b58\u6279\u6b21\u53f7\u5931\u8d25errCode:" + errCode
								+ ",errDesc:" + errDesc);
						UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
								getString(R.string.error_call_dev, ":E13#")
										+ errCode);
					}
				}, 6000);
	}

	/**
	 * Loads the master key from the last parameter update into the device and continues to sign-in
	 * only while initing is true. A failure is reported as an update failure, so the handler also
	 * clears the update flag and closes the device.
	 */
	public void injectMasterKey() {
		byte[] mackey = keyProcess(encMasterMsg);
		AppContext.lfMposApi.TYMposLoadMasterKey((byte) 0, mackey, new LoadMasterKeyListener() {

			@Override
			public void onLoadMasterKeySucc() {
				if(initing){
					startSignIn();
				}
			}

			@Override
			public void onError(int errCode, String errDesc) {
				MeA.i("\u4e0b\u8f7d\u4e3b\u5bc6\u94a5\u5931\u8d25:" + errCode + "," + errDesc);
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
						getString(R.string.error_call_dev, ":E15#") + errCode);
			}
		});
	}

	/**
	 * Reads user data slot 0 and splits it in half: the first half becomes the batch number and
	 * the second the trace number. An empty read falls back to 000001000001, which gives batch
	 * 000001 and trace 000001. Sign-in then runs on a new thread because buildSigninData blocks on
	 * the network.
	 */
	private void startSignIn() {
		AppContext.lfMposApi.TYMposGetUserData(0, new GetUserDataListener() {

			@Override
			public void onGetUserDataSucc(String data) {
				String batchNoSystemNo = data;
				MeA.i("\u8bfb\u53d6\u6279\u6b21\u53f7\u6d41\u6c34\u53f7\u6210\u529f" + batchNoSystemNo);
				if (TextUtils.isEmpty(batchNoSystemNo)) {
					batchNoSystemNo = "000001000001";
				}

				// With an odd length the trace part gets the extra character; for example, 11
				// characters give a 5-character batch and a 6-character trace.
				int batchnoLen = batchNoSystemNo.length() / 2;
				AppContext.batchNo = batchNoSystemNo.substring(0, batchnoLen);
				AppContext.systemTrackingNumber = batchNoSystemNo.substring(batchnoLen,batchNoSystemNo.length());
				new Thread() {
					public void run() {
						MeA.i("debug-6");
						// Checked again because the read may finish after the user has left the
						// screen.
						if(initing){
							buildSigninData();
						}
						
					}
				}.start();
			}

			@Override
			public void onError(int errCode, String errDesc) {
				MeA.i("\u8bfb\u53d6\u6279\u6b21\u53f7\u5931\u8d25errCode:" + errCode + ",errDesc:"+ errDesc);
				UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
						getString(R.string.error_call_dev, ":E16#") + errCode);
			}
		}, 6000);
	}

	/**
	 * 报文处理
	 */
	public void buildSigninData() {
			// Builds a sign-in ISO 8583 message from the batch and trace numbers read in
			// startSignIn and the terminal and store codes saved by updateArgs. It wraps the
			// message in a transport request and sends it synchronously. Two response codes are
			// checked in order: the transport code first, then the code inside the decoded
			// message.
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
				BusinessTransImpl trans = new BusinessTransImpl();
				RequestTransBean requestBean = new RequestTransBean();
				requestBean.field5 = AppContext.getDevUniqueID();
				requestBean.loginKey = AppContext.getLoginKey();
				requestBean.macKey = AppContext.getMacKey();
				requestBean.operatorCode = AppContext.getOperatorCode();
				requestBean.setData(reqData);
				
				ResponseTransBean responseTransBean = trans.send(requestBean);
				if ("00".equals(responseTransBean.responseCode)) {
					byte[] resData = responseTransBean.msg8583;
					MeA.i("resData length:" + resData.length);
					UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(resData,null);
					if ("00".equals(resUnionPayBean.getResponseCode())) {
						// Kept for processBatchNo, which runs after both key loads and compares it
						// with the batch number read from the device.
						responseBatchNo = resUnionPayBean.getBatchNo();
						String switchData = resUnionPayBean.getSwitchingData();
						MeA.i("TY  liu shui -----"+responseBatchNo);

						// switchData carries both working keys: the first half is the PIN key and
						// the second the MAC key. For example, a 64-character value gives two
						// 32-character keys, each expanded later by keyProcess.
						int pinKeyLen = (switchData.length()) / 2;
						pinKey = switchData.substring(0, pinKeyLen).toString();
						macKey = switchData.substring(pinKeyLen,(switchData.length()));
						
						UIHelper.sendMsgToHandler(handler, SIGN_IN_SUCCESS);
					} else if ("97".equals(resUnionPayBean.getResponseCode())
							|| "96".equals(resUnionPayBean.getResponseCode())) {
						// 对于暂时签到失败的都要去重新做一次下载主密钥
						if (injectMkNum == 3) {
							// injectMkNum reaches 3 only after two master key retries, so a 96 or
							// 97 response at that point ends the run instead of retrying.
							UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
									getString(R.string.bind_dev_delay10));
						} else {
							UIHelper.sendMsgToHandler(handler,
									SIGN_IN_FAILED_NEED_MK);
						}
						
					} else if ("03".equals(resUnionPayBean.getResponseCode())) {
						// Clears the saved update flag so that the next startInit runs a full
						// parameter update instead of going straight to sign-in.
						AppContext.setUpdateArgsSucc(InitializationTy.this, false);
						UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
								getString(R.string.init_sign_in_err_03));
					}else{
						UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
								"033?" + resUnionPayBean.getResponseCode());
					}
				} else if ("01".equals(responseTransBean.responseCode)) {
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
							getString(R.string.login_overdue));
				} else {
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "04f?"
							+ responseTransBean.responseCode);
				}

			} catch (TimeOutException e) {
				UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
						getString(R.string.network_not_connected));
			} catch (MacCheckException e) {
				MeA.e("Initialization failed-2", e);

				if (1 == e.errorType) {
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
							getString(R.string.error_phone_mac));
				} else {
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
							getString(R.string.error_msg_8583_mac));
				}
			} catch (Exception e) {
				MeA.e("Initialization failed-2", e);
				UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "055?"
						+ e.getMessage());
			}
	}

	private void setupViews() {
		final ImageView bank = (ImageView) findViewById(R.id.title);
		bank.setImageResource(R.drawable.ty_face);

		initLabel = (TextView) findViewById(R.id.initialing_label);

		backBtn = (Button) findViewById(R.id.back);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing initing before finishing makes any pending device callbacks and handler
				// messages do nothing.
				initing = false;
				finish();
			}
		});
	}

	/**
	 * Swaps to the result layout, so the view fields are looked up again from the new layout.
	 * Clearing initing here is what stops every later handler message and callback. The back
	 * button on this screen only finishes.
	 */
	private void initResultStatus(boolean isSuccess, String msg) {
		initing = false;

		setContentView(R.layout.me_initialization_result_layout);
		final ImageView bank = (ImageView) findViewById(R.id.title);
		bank.setImageResource(R.drawable.ty_face);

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

	/**
	 * 关闭蓝牙设备
	 */
	private void closeDev() {
		// Closes the reader on a worker thread; both callbacks are empty, so the outcome of the
		// close is not reported.
		new Thread() {
			public void run() {

				AppContext.lfMposApi.TYMposCloseDevice(new CloseDeviceListener() {

							@Override
							public void onError(int errCode, String errDesc) {

							}

							@Override
							public void closeSucc() {

							}
						});
			};
		}.start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed and do nothing, back cancels initialization like the back
		// button, and every other key goes to the default handling.
		boolean isFinish = true;
		if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode
				|| KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
			// 音量键不处理
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			// 直接取消
			initing = false;
			finish();
		} else {
			isFinish = super.onKeyDown(keyCode, event);
		}
		return isFinish;
	}

	/**
	 * Created as a field on the main thread, so all result handling and layout changes run there.
	 * Messages are dropped once initing is false, so only the first final result is shown.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(initing){
				switch (msg.what) {
				case UPDATE_ARGS_FAILED:
					// 执行更新参数失败之后操作
					String errorMsg = (String) msg.obj;
					showLink = true;
					initResultStatus(false,
							getString(R.string.params_update_failed, errorMsg));

					// Both saved flags are cleared so the next run starts with a full parameter
					// update; the device info is then recorded through setMeDeviceInfo and the
					// reader is closed.
					AppContext.setUpdateArgsSucc(InitializationTy.this, false);
					AppContext.setInitSuccess(InitializationTy.this, false);
					initing = false;
					// 执行初始化失败后的操作
					MeDevizeInfo initFailedInfo = new MeDevizeInfo(MeDevizeType.TY,
							MeDevizeMode.BLUETOOTH);
					AppContext.setMeDeviceInfo(true, initFailedInfo,
							InitializationTy.this);

					closeDev();
					break;
				case UPDATE_ARGS_SUCCESS:
					// 执行更新参数成功之后操作
					AppContext.setUpdateArgsSucc(InitializationTy.this, true);
					// Success was just recorded, so a later run may skip the update;
					// processUpdateArgs moves on to the master key load or to sign-in.
					processUpdateArgs();
					break;
				case SIGN_IN_FAILED:
					// 执行签到失败之后操作
					String errorMsg3 = (String) msg.obj;
					showLink = true;
					// Unlike an update failure, only the init flag is cleared here, so the next
					// startInit may go straight to sign-in unless a 03 response cleared the update
					// flag.
					initResultStatus(false,
							getString(R.string.init_sign_in_failed, errorMsg3));
					AppContext.setInitSuccess(InitializationTy.this, false);

					initing = false;
					break;
				case OPERATE_FAILED:
					// 执行初始化失败之后操作
					String errorMsg4 = (String) msg.obj;
					showLink = true;
					initResultStatus(false,
							getString(R.string.init_failed, errorMsg4));
					AppContext.setInitSuccess(InitializationTy.this, false);
					initing = false;
					break;
				case OPERATE_SUCCESS:
					// 执行成功后操作
					initResultStatus(true, getString(R.string.init_success));
					AppContext.updateOrders = true;
					AppContext.setInitSuccess(InitializationTy.this, true);
					// 设置当前设备类型
					AppContext.setMeCurrDevizeType(InitializationTy.this, MeDevizeType.TY);
					initing = false;
					break;
				case SIGN_IN_SUCCESS:
					startProcessSignIn();
					break;
				case SIGN_IN_FAILED_NEED_MK:
					// 重新下载主密钥
					injectMkNum++;
					// injectMkNum starts at 1, so the first two requests (values 2 and 3) retry
					// the parameter update and the third (value 4) ends the run with
					// SIGN_IN_FAILED and R1. Queued duplicates are removed before that failure is
					// posted.
					if (injectMkNum > 3) {
						handler.removeMessages(SIGN_IN_FAILED_NEED_MK);
						Message failedMsg = new Message();
						failedMsg.what = SIGN_IN_FAILED;
						failedMsg.obj = "R1";
						handler.sendMessage(failedMsg);
					} else {
						redoUpdateArgs();
					}

					break;
				}
			}
			
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the search screen's result code 904833 is handled. A missing intent, or a reader
		// that is still not linked, shows the Bluetooth tip and closes the screen after one
		// second; otherwise initialization starts, and the returned sn is only logged.
		if (requestCode == REQUEST_CODE && resultCode == 904833) {
			MeA.i("data:"+data);
			if (null == data) {
				initing = false;
				initResultStatus(false, getString(R.string.conn_bt_divice_tips));
				closeThisDelay();
			} else if (!MeTools.checkBtLink(MeDevizeType.TY)) {
				initResultStatus(false, getString(R.string.conn_bt_divice_tips));
				closeThisDelay();
			} else {

				// 获取sn号
				String sn = data.getStringExtra("sn");
				MeA.i("onActivityResult...from BtSearch, sn:" + sn);
				startInit();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Finishes through the handler after 1000 ms so that the result message stays on screen
	 * briefly.
	 */
	private void closeThisDelay() {
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				InitializationTy.this.finish();
			}
		}, 1000);
	}
	
	/**
	 * Inserts sixteen zero characters after the first sixteen characters of the hex key, then
	 * converts the result to bytes. A 32-character key with halves A and B becomes A, then 16
	 * zeros, then B, 48 characters in all. Keys shorter than 16 characters make substring throw.
	 */
	private byte[] keyProcess(String rawKey){
        String keyA = rawKey.substring(0, 16) + "0000000000000000" + rawKey.substring(16, rawKey.length());
        return MeTools.hexString2ByteArray(keyA);
    }
	
	@Override
	protected void onDestroy() {
		handler = null;
		super.onDestroy();
	};

}
