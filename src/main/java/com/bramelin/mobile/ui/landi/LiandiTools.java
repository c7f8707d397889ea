/*
 * Pairs and sets up a Bluetooth card reader through the shared AppContext.landiMPOS reader. It
 * opens the device, then either only records it for a reconnect, or runs a parameter update, an
 * optional master key load, a sign-in exchange, PIN and MAC key loads, and batch and tracking
 * number writes. Each step runs on a worker thread or in a reader listener callback and reports
 * its result as a message to the handler, whose switch starts the next step or shows the bind
 * dialog result. Keys and flags pass between steps in instance fields, while injectMkNum is static
 * and shared by all instances.
 */
package com.bramelin.mobile.ui.landi;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.AppLog;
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

/**
 * Results are shown through Tools dialogs tied to mContext, and the NEXT_STEP_SUCCESS case
 * finishes that activity.
 */
@Deprecated
public class LiandiTools {
	// 更新参数 成功
	private static final int UPDATE_ARGS_SUCCESS = 1;
	// 更新参数失败
	private static final int UPDATE_ARGS_FAILED = -1;
	// 签到成功
	private static final int SIGN_IN_SUCCESS = 2;
	// 签到失败
	private static final int SIGN_IN_FAILED = -2;
	// 签到失败需要更新主密钥
	private static final int SIGN_IN_FAILED_NEED_MK = -3;
	//只是用来重新连接蓝牙设备
	public static final int JUST_RECONN_DEV = 200;
	// 初始化成功，可以进行交易了
	private static final int OPERATE_SUCCESS = 100;
	// 初始化失败
	private static final int OPERATE_FAILED = -100;
	// 打开蓝牙设备失败
	private static final int OPEN_DEVICE_FAILED = -300;
	// 打开蓝牙设备成功
	private static final int OPEN_DEVICE_SUCCESS = 300;
	// 直接成功后的跳转
	private static final int NEXT_STEP_SUCCESS = 400;
	// 直接失败后的跳转
	private static final int NEXT_STEP_FAILED = -400;

	/**
	 * Sent with the parameter request. "1" on the first request makes processUpdateArgs go
	 * straight to sign-in, while redoUpdateArgs sets "0" so the returned master key is loaded
	 * first.
	 */
	private String needUpdateMasterKey = "1";
	/**
	 * Batch number from the last successful sign-in reply, which processBatchNo compares with
	 * AppContext.batchNo.
	 */
	private String responseBatchNo;
	/**
	 * These three hold hex key strings taken from the replies, and each goes through keyProcess
	 * before it is loaded into the reader.
	 */
	private String encMasterMsg;
	private String pinKey;
	private String macKey;
	private Activity mContext;
	private DevizeInfo devizeInfo;
	/**
	 * Stays 0 with the constructors that omit it, which onDevOpen treats as a full initialisation.
	 */
	private int requestCode;
	/**
	 * Set true just before the open attempt, and cleared on an open failure or once a
	 * reconnect-only open has finished.
	 */
	private boolean isLinking = false;
	private boolean showLink = false;
	/**
	 * Starts true and is cleared once a sign-in or setup result has been handled, so later
	 * listener callbacks that check it stop the key-loading chain.
	 */
	private boolean initing = true;
	/**
	 * Starts at 1, and each SIGN_IN_FAILED_NEED_MK adds one. No shown code resets it, so the retry
	 * count carries over between instances.
	 */
	private static int injectMkNum = 1;

	/**
	 * The no-argument Handler binds to the Looper of the thread that creates this object, so
	 * messages posted from worker threads and reader callbacks are handled there, one at a time.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_ARGS_SUCCESS:
				// ******** 更新参数成功 *********
				AppContext.setUpdateArgsSucc(mContext, true);
				processUpdateArgs();// 处理更新参数结果
				break;
			case SIGN_IN_SUCCESS:
				// ******** 签到成功 *********
				startProcessSignIn();
				break;
			case SIGN_IN_FAILED:
				// ******** 签到失败 *********
				String errorMsg2 = (String) msg.obj;
				showLink = true;
				showFailed(mContext.getString(R.string.init_sign_in_failed, errorMsg2));
				initing = false;
				break;
			case SIGN_IN_FAILED_NEED_MK:
				// ******** 签到失败需要更新主密钥 *********
				injectMkNum++;
				if (injectMkNum > 3) {
					// Drops any other queued retry request so no new update starts once the limit
					// is passed.
					handler.removeMessages(SIGN_IN_FAILED_NEED_MK);
					Message msg2 = new Message();
					msg2.what = SIGN_IN_FAILED;
					msg2.obj = "R1";
					handler.sendMessage(msg2);
					break;
				}
				redoUpdateArgs();
				break;
			case OPERATE_SUCCESS:
				// ******** 初始化成功 *********
				Tools.showNotify(mContext, mContext.getString(R.string.init_success));
				AppContext.updateOrders = true;
				AppContext.setInitSuccess(mContext, true);
				initing = false;
				Tools.closeBindMachinesDialog();
				Tools.bindMachinesDialogSuc(mContext, AppContext.getSn());
				break;
			// No break here, so a failed parameter update is shown exactly like an initialisation
			// failure.
			case UPDATE_ARGS_FAILED:
				// ******** 更新参数失败 *********
			case OPERATE_FAILED:
				// ******** 初始化失败 *********
				String errorMsg3 = (String) msg.obj;
				showLink = true;
				showFailed(mContext.getString(R.string.init_failed, errorMsg3));
				initing = false;
				break;
			case OPEN_DEVICE_SUCCESS:
				// ******** 连接设备成功 *********
				onDevOpen();
				break;
			case OPEN_DEVICE_FAILED:
				// ******** 连接设备失败 *********
				Tools.closeDialog();
				// A message without an object shows an empty reason rather than failing the cast.
				showFailed((String) (msg.obj == null? "" : msg.obj));
				break;
			case NEXT_STEP_SUCCESS:
				// ******** 直接成功后的跳转 *********
				Tools.closeDialog();
				Tools.showToast(mContext, mContext.getString(R.string.search_conn_succ));
				mContext.finish();
				break;
			case NEXT_STEP_FAILED:
				// ******** 直接失败后的跳转 *********
				Tools.closeDialog();
				showFailed((String) (msg.obj == null? "" : msg.obj));
				break;
			default:
				break;
			}
		};
	};

	public LiandiTools(Activity context) {
		mContext = context;
	}

	public LiandiTools(Activity context, int requestcode) {
		mContext = context;
		requestCode = requestcode;
	}

	public LiandiTools(Activity context, DevizeInfo info) {
		mContext = context;
		devizeInfo = info;
	}

	public LiandiTools(Activity context, DevizeInfo info, int requestcode) {
		mContext = context;
		devizeInfo = info;
		requestCode = requestcode;
	}

	/**
	 * 蓝牙设备的初始化，先打开蓝牙设备，然后走后续步骤
	 */
	public void init() {
		// devizeInfo must have come from a constructor, because startOpenDev reads its id and name
		// on the calling thread before the worker starts.
		startOpenDev(devizeInfo);
	}

	private void startOpenDev(DevizeInfo di) {
		final DeviceInfo device = new DeviceInfo();
		// The reader is always reached over the Bluetooth channel, and id and name select the
		// device.
		device.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH);
		device.setIdentifier(di.id);
		device.setName(di.name);
		new Thread() {
			public void run() {
				try {
					isLinking = true;
					AppLog.info("打开设备！");
					// openDev returns after handing a listener to the reader, so this catch only
					// covers errors raised while starting the open (E02). A failure reported later
					// by the reader arrives through openFail as E03.
					openDev(device);
				} catch (Exception e) {
					isLinking = false;
					AppLog.error("openDev ,err:", e);
					UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED, mContext.getString(R.string.bt_conn_fail) + ":E02");
				}
			};
		}.start();
	}

	//打开蓝牙设备
	private void openDev(final DeviceInfo di) {
		AppLog.info("open device..." + di.getName());
		AppContext.landiMPOS.openDevice(di, new BasicReaderListeners.OpenDeviceListener() {
			@Override
			public void openSucc() {
				AppLog.info("open device success");
				UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_SUCCESS);
			}

			@Override
			public void openFail() {
				isLinking = false;
				AppLog.info("open device failed");
				UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED, mContext.getString(R.string.bt_conn_fail) + ":E03");
			}
		});
	}

	/**
	 * 蓝牙连接成功后的处理！Reconn:需要区分是初始化还是直接连接
	 */
	private void onDevOpen() {
		// Request codes from 200 to 206 give offsets 0 to 6 and mean reconnect only, for example
		// 203 gives 3. The default 0 gives -200 and runs the full initialisation.
		int isComeFromTrans = requestCode - JUST_RECONN_DEV;
		// 请求码 200~206 表示只是重新连接设备
		if (isComeFromTrans == 0
				|| isComeFromTrans == 1
				|| isComeFromTrans == 2
				|| isComeFromTrans == 3
				|| isComeFromTrans == 4
				|| isComeFromTrans == 5
				|| isComeFromTrans == 6) {
			AppContext.setDeviceInfo(false, devizeInfo, mContext);
			AppLog.info("连接蓝牙后的处理！");
			AppLog.info("InitializationLandi---->JUST_RECONN_DEV..success");
			isLinking = false;
			Tools.closeBindMachinesDialog();
			Tools.bindMachinesDialogSuc(mContext, AppContext.getSn());
		} else {
			startInit();
		}
	}

	private void startInit() {
		new Thread() {
			@Override
			public void run() {
				try {
					// The stored update-args flag chooses between a first-time parameter request
					// and a direct sign-in with the parameters already saved.
					if (!AppContext.isUpdateArgsSucc()) {// 首次请求
						needUpdateMasterKey = "1";
						updateArgs();
					} else { // 第二次请求
						startSignIn();
					}
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, mContext.getString(R.string.error_call_dev, ":E07"));
				}
			}

		}.start();

	}

	/**
	 * 更新参数（第一次请求更新参数；签到失败后，更新主密钥，接着：重新更新参数）
	 */
	private void updateArgs() {
		try {
			RequestUpdateParamBean requestUpdateParamBean = new RequestUpdateParamBean();
			requestUpdateParamBean.field5 = AppContext.getDevUniqueID();
			requestUpdateParamBean.loginKey = AppContext.getLoginKey();
			requestUpdateParamBean.macKey = AppContext.getMacKey();
			requestUpdateParamBean.operatorCode = AppContext.getOperatorCode();
			// The master-key flag travels with the serial number, so the server sees whether this
			// is the first request or a master-key retry.
			requestUpdateParamBean.setData(AppContext.getSn(), needUpdateMasterKey);
			AppLog.info("debug-2" + requestUpdateParamBean.toString());
			BusinessUpdateParamsImpl businessUpdateParamsImpl = new BusinessUpdateParamsImpl();
			ResponseUpdateParamBean responseUpdateParamBean = businessUpdateParamsImpl.send(requestUpdateParamBean);

			// Only "00" saves the master key, terminal code and store code and moves on. Codes
			// "01" to "05" map to their own messages, and any other code is shown after "01?".
			if ("00".equals(responseUpdateParamBean.responseCode)) {
				encMasterMsg = responseUpdateParamBean.masterKeyValue;
				AppContext.setTerminalCode(mContext, responseUpdateParamBean.terminalCode);// 终端编号
				AppContext.setStoreCode(mContext, responseUpdateParamBean.shopCode);// 商户编号
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_SUCCESS);
			} else if ("01".equals(responseUpdateParamBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, mContext.getString(R.string.login_overdue));
			} else if ("02".equals(responseUpdateParamBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, mContext.getString(R.string.error_request, mContext.getString(R.string.error_phone_mac)));
			} else if ("03".equals(responseUpdateParamBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, mContext.getString(R.string.params_update_failed_01));
			} else if ("04".equals(responseUpdateParamBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, mContext.getString(R.string.params_update_failed_02));
			} else if ("05".equals(responseUpdateParamBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, mContext.getString(R.string.params_update_failed_03));
			} else {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, "01?" + responseUpdateParamBean.responseCode);
			}
		} catch (TimeOutException e) {
			AppLog.error("Initialization-1", e);
			UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, mContext.getString(R.string.network_not_connected));
		} catch (MacCheckException e) {
			AppLog.error("Initialization-2", e);
			// errorType 1 gets the phone MAC message, and every other type gets the ISO 8583 MAC
			// message.
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, mContext.getString(R.string.error_phone_mac));
			} else {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, mContext.getString(R.string.error_msg_8583_mac));
			}

		} catch (Exception e) {
			AppLog.error("Initialization-3", e);
			UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, ":E071");
		}
	}

	/**
	 * 处理更新参数结果：需要时导入主密钥，然后签到
	 */
	private void processUpdateArgs() {
		new Thread() {
			@Override
			public void run() {
				try {
					// With "1" sign-in starts at once. With "0", set by redoUpdateArgs, the new
					// master key is loaded first, and its success listener starts sign-in.
					if ("1".equals(needUpdateMasterKey)) {
						startSignIn();
					} else {
						injectMasterKey();
					}
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, mContext.getString(R.string.error_call_dev, ":E08"));
				}
			}
		}.start();
	}

	// ------------异步调用---------------

	private void startProcessSignIn() {
		new Thread() {
			@Override
			public void run() {
				try {
					processSignIn();
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, mContext.getString(R.string.error_call_dev, ":E09"));
				}

			}

		}.start();

	}

	// 导入mac密钥
	protected void processSignIn() {
		// The MAC key comes from the last sign-in reply and is widened by keyProcess before it is
		// loaded into key slot 0.
		byte[] mac = keyProcess(macKey);
		AppContext.landiMPOS.loadMacKey((byte) 0, mac, new BasicReaderListeners.LoadMacKeyListener() {
			@Override
			public void onError(final int errCode, String errDesc) {
				AppLog.info("导入mac密钥失败:" + errCode + "," + errDesc);
				// 这些错误码需要重新更新主密钥
				if (51717 == errCode || 51714 == errCode || 36357 == errCode) {
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
				} else {
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, mContext.getString(R.string.error_call_dev, ":E10#") + errCode);
				}

			}

			@Override
			public void onLoadMacKeySucc() {
				AppLog.info("导入mac密钥成功");
				// Continues to the PIN key only while initialisation has not already ended.
				if (initing)
					injectPinkey();

			}
		});

	}

	// Pinkey
	protected void injectPinkey() {
		byte[] pin = keyProcess(pinKey);
		AppContext.landiMPOS.loadPinKey((byte) 0, pin, new BasicReaderListeners.LoadPinKeyListener() {

			@Override
			public void onError(int errCode, String errDesc) {
				AppLog.info("导入Pin密钥失败:" + errCode + "," + errDesc);
				// Uses the same error codes as the MAC key load to decide between a master-key
				// retry and a final failure (E11).
				if (51717 == errCode || 51714 == errCode || 36357 == errCode) {
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
				} else {
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, mContext.getString(R.string.error_call_dev, ":E11#") + errCode);
				}

			}

			@Override
			public void onLoadPinKeySucc() {
				AppLog.info("导入Pin密钥成功");
				if (initing)
					processBatchNo();
			}
		});

	}

	/**
	 * 更新批次号 ,流水号
	 */
	public void processBatchNo() {
		// Example: stored batch "000001", tracking "000005", reply batch "000001": 5 + 1 = 6 is
		// formatted and only the tracking number is written. With reply batch "000002", tracking
		// resets to "000001" and the batch is written first.
		if (!AppContext.batchNo.equals(responseBatchNo)) {
			AppContext.systemTrackingNumber = "000001";// 如果是新批次，流程号要从000001开始
			AppContext.batchNo = responseBatchNo;
			writeBatchNo(responseBatchNo);
		} else {
			AppContext.systemTrackingNumber = Tools.formatSystemTrackingNo(Integer.parseInt(AppContext.systemTrackingNumber) + 1);
			writeSystemNo(AppContext.systemTrackingNumber);
		}
	}

	// 先保存批次号
	private void writeBatchNo(String formatBatchNo) {
		// The batch number goes to user data slot 0, and its success callback then writes the
		// tracking number, so both writes happen in order.
		AppContext.landiMPOS.setUserData(0, formatBatchNo, new BasicReaderListeners.SetUserDataListener() {

			@Override
			public void onSetUserDataSucc() {
				AppLog.info("保存批次号成功");
				writeSystemNo(AppContext.systemTrackingNumber);
			}

			@Override
			public void onError(int errCode, String errDesc) {
				AppLog.info("保存批次号失败" + "errCode:" + errCode + ",errDesc:" + errDesc);
				UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, mContext.getString(R.string.error_call_dev, ":E13#") + errCode);
			}
		}, 6000);
	}

	// 再保存流水号
	private void writeSystemNo(String systemNo) {
		// The tracking number goes to user data slot 1. Only its success sends OPERATE_SUCCESS,
		// which ends the whole setup.
		AppContext.landiMPOS.setUserData(1, systemNo, new BasicReaderListeners.SetUserDataListener() {

			@Override
			public void onSetUserDataSucc() {
				AppLog.info("1保存流水号成功");
				UIHelper.sendMsgToHandler(handler, OPERATE_SUCCESS);

			}

			@Override
			public void onError(int errCode, String errDesc) {
				AppLog.info("12保存流水号失败" + "errCode:" + errCode + ",errDesc:" + errDesc);
				UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, mContext.getString(R.string.error_call_dev, ":E14#") + errCode);
			}
		}, 6000);
	}

	// 导入主密钥
	public void injectMasterKey() {
		byte[] mk = keyProcess(encMasterMsg);
		AppContext.landiMPOS.loadMasterKey((byte) 0, mk, new BasicReaderListeners.LoadMasterKeyListener() {

			@Override
			public void onError(int errCode, String errDesc) {
				AppLog.info("下载主密钥失败:" + errCode + "," + errDesc);
				// A failed master key load is reported as a failed parameter update (E15) and does
				// not retry.
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, mContext.getString(R.string.error_call_dev, ":E15#") + errCode);
			}

			@Override
			public void onLoadMasterKeySucc() {
				if (initing)
					startSignIn();
			}
		});
	}

	/**
	 * 签到：先读取批次号和流水号
	 */
	private void startSignIn() {
		AppContext.landiMPOS.getUserData(0, new BasicReaderListeners.GetUserDataListener() {
			@Override
			public void onGetUserDataSucc(String data) {
				AppLog.info("读取批次号流水号成功" + data);
				// Empty stored data falls back to batch and tracking numbers of "000001" each.
				if (TextUtils.isEmpty(data)) {
					data = "000001000001";
				}

				// 前半部分为批次号，后半部分为流水号
				int middleIndex = data.length() / 2;
				AppContext.batchNo = data.substring(0, middleIndex);
				AppContext.systemTrackingNumber = data.substring(middleIndex, data.length());
				new Thread() {
					public void run() {
						AppLog.info("debug-6");
						if (initing)
							buildSigninData();
					};
				}.start();
			}

			@Override
			public void onError(int errCode, String errDesc) {
				AppLog.info("读取批次号失败errCode:" + errCode + ",errDesc:" + errDesc);
				UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, mContext.getString(R.string.error_call_dev, ":E16#") + errCode);
			}
		}, 6000);
	}

	/**
	 * 发送签到 构建数据包
	 */
	public void buildSigninData() {
		try {
			ExtendPayBean extendPayBean = new ExtendPayBean();
			UnionPayBean unionPayBean = new UnionPayBean();

			// Builds an ISO 8583 sign-in message using the current tracking number, batch number,
			// and the saved terminal and store codes, wraps it in a transaction request with the
			// login credentials, and sends it synchronously on the calling worker thread.
			extendPayBean.setTransType(TransType.SIGN_IN);

			unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);// 终端交易序列号
			unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
			unionPayBean.setMsgTypeCode("00");
			unionPayBean.setBatchNo(AppContext.batchNo);// 批次号
			unionPayBean.setNetMngInfoCode("001");// 该域值为”001”表示签到。
			unionPayBean.setOperator("01 ");// 操作人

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

			if ("00".equals(responseTransBean.responseCode)) {
				byte[] resData = responseTransBean.msg8583;
				AppLog.info("resData length:" + (resData == null ? 0 : resData.length));

				UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(resData, null);

				// Both the outer transport response code and the decoded ISO response code must be
				// "00" before the keys are accepted.
				if ("00".equals(resUnionPayBean.getResponseCode())) {
					responseBatchNo = resUnionPayBean.getBatchNo();
					// 前半部分为pin密钥，后半部分为mac密钥
					String switchData = resUnionPayBean.getSwitchingData();
					// The switching data is split in half, for example 64 characters give a
					// 32-character PIN key and a 32-character MAC key.
					int lenLength=(switchData.length()/2);
					pinKey = switchData.substring(0, lenLength).toString();
					macKey = switchData.substring(lenLength, switchData.length());
					
					UIHelper.sendMsgToHandler(handler, SIGN_IN_SUCCESS);
				} else if ("97".equals(resUnionPayBean.getResponseCode()) || "96".equals(resUnionPayBean.getResponseCode())) {
					// 签到失败需要更新主密钥
					if (3 == injectMkNum) {
						UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, mContext.getString(R.string.bind_dev_delay10));
					} else {
						UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
					}

				} else if ("03".equals(resUnionPayBean.getResponseCode())) {
					// Clears the update-args flag, so the next startInit repeats the full
					// parameter request.
					AppContext.setUpdateArgsSucc(mContext, false);
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, mContext.getString(R.string.init_sign_in_err_03));
				} else {
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "033?" + resUnionPayBean.getResponseCode());
				}
			} else if ("01".equals(responseTransBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, mContext.getString(R.string.login_overdue));
			} else {
				UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "04f?" + responseTransBean.responseCode);

			}

		} catch (TimeOutException e) {
			UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, mContext.getString(R.string.network_not_connected));
		} catch (MacCheckException e) {
			AppLog.error("Initialization failed-2", e);
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, mContext.getString(R.string.error_phone_mac));
			} else {
				UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, mContext.getString(R.string.error_msg_8583_mac));
			}

		} catch (Exception e) {
			AppLog.error("Initialization failed-2", e);
			UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "055?" + e.getMessage());
		}
	}

	/**
	 * 在密钥的前16位之后插入16个0
	 * 
	 * @param rawKey
	 *            系统服务，返回的密钥
	 * @return 加工后的密钥
	 */
	private byte[] keyProcess(String rawKey) {
		// rawKey must be at least 16 characters long, or substring throws. Example: a 32-character
		// hex key becomes 48 characters, which converts to 24 bytes.
		String s1 = rawKey.substring(0, 16);
		String zero = "0000000000000000";
		String s3 = rawKey.substring(16, rawKey.length());

		String key = s1 + zero + s3;

		return Tools.hexString2ByteArray(key);
	}

	private void redoUpdateArgs() {
		new Thread() {
			@Override
			public void run() {
				// Setting "0" before updateArgs makes processUpdateArgs load the newly sent master
				// key before signing in again.
				needUpdateMasterKey = "0";
				updateArgs();
			}
		}.start();

	}

	private void showFailed(String reason) {
		Tools.closeBindMachinesDialog();
		Tools.bindMachinesDialogCut(mContext, AppContext.getSn(), reason);
	}

	/**
	 * 重新连接
	 * 
	 */
	public void reConnect() {
		Tools.closeBindMachinesDialog();
		// Reloads the saved Bluetooth device of type M35. If nothing is saved, only the dialog is
		// closed and no connection is tried.
		devizeInfo = AppContext.getDevizeInfo(mContext, DevizeType.M35, DevizeMode.BLUETOOTH);
		if (devizeInfo != null) {
			AppLog.error("如果本地已经连接过，并初始化过，则直接连接蓝牙设备");
			Tools.bindMachinesDialogConnecting(mContext, AppContext.getSn());
			startOpenDev(devizeInfo);
		}
	}

}
