/*
 * Drives a Bluetooth card terminal through discovery, connection, binding and initialization, and
 * reports every outcome to the UI as EventBus messages built by UIHelper.obtainMsg. connect opens
 * the device chosen at construction; a successful open either reads the device SN for binding or
 * runs startInit. Full initialization chains a server parameter update, an optional master key
 * load, a sign-in request, MAC and PIN key loads and batch/trace number storage, with each device
 * step continued from the previous step's listener. Shared fields carry results between steps:
 * network steps fill encMasterMsg, pinKey, macKey and responseBatchNo, and later device steps read
 * them, so the steps must run in that order.
 */
package com.bramelin.mobile.ui.mf;

import android.app.Activity;
import android.text.TextUtils;

import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.base.machine.BaseBlueTools;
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
import com.mf.mpos.lefu.DeviceInfo;
import com.mf.mpos.lefu.DeviceSearchListener;
import com.mf.mpos.lefu.GetUserDataListener;
import com.mf.mpos.lefu.LoadMacKeyListener;
import com.mf.mpos.lefu.LoadMasterKeyListener;
import com.mf.mpos.lefu.LoadPinKeyListener;
import com.mf.mpos.lefu.OpenDeviceListener;
import com.mf.mpos.lefu.SetUserDataListener;

import org.greenrobot.eventbus.EventBus;

public class MFTools extends BaseBlueTools {
	// 是否正在搜索
	private boolean isSearching;
	/**
	 * Set when an open attempt starts; cleared on open failure, on the SN result in either
	 * direction, and on the reconnect-only path of startInit.
	 */
	private boolean isLinking = false;
	private Activity mContext;
	/**
	 * Chooses the branch in openSucc: true goes straight to startInit, false reads the SN for
	 * binding.
	 */
	private boolean isNotBind;
	/**
	 * startInit subtracts 200 from this to choose between a plain reconnect and a full
	 * initialization.
	 */
	private int requestCode;
	/**
	 * Only the two-argument constructor sets this; with the one-argument constructor connect does
	 * nothing because this stays null.
	 */
	private DevizeInfo mDevizeInfo;

	public MFTools(Activity context) {
		this.mContext = context;
	}

	public MFTools(Activity context, DevizeInfo devizeInfo) {
		this.mContext = context;
		this.mDevizeInfo = devizeInfo;
	}

	/**
	 * 扫描蓝牙
	 */
	@Override
	public void startSearchBlueTooth(String param) {
		// Raised before the pool task runs; discoverComplete or a failure to start the search
		// clears it again.
		isSearching = true;
		AppContext.mPool.execute(new Thread() {
			@Override
			public void run() {
				try {
					AppContext.mfapi.MfstartSearchDev(new DeviceSearchListener() {
						@Override
						public void discoverOneDevice(DeviceInfo oneDevice) {
							if (oneDevice != null) {
								if (oneDevice.getName() != null) {
									LefuLogger.info(oneDevice.getName());
									// Devices with a null name, or a name not starting with "MF",
									// are logged at most and never posted to subscribers.
									if (oneDevice.getName().startsWith("MF")) {
										DevizeInfo newDevice = new DevizeInfo(DevizeType.MF, DevizeMode.BLUETOOTH);
										newDevice.id = oneDevice.getIdentifier();
										newDevice.name = oneDevice.getName();
										EventBus.getDefault().post(newDevice);
									}
								}
							}

						}

						@Override
						public void discoverComplete() {
							isSearching = false;
							// 200 tells subscribers the search has ended, whether or not any
							// device was posted.
							EventBus.getDefault().post(UIHelper.obtainMsg(200));
						}
					}, false, true, 6000L);
				} catch (Exception e) {
					isSearching = false;
					LefuLogger.error("searchDevice,error:", e);
					// A failure to start the search posts -100 with error tag E00.
					EventBus.getDefault().post(UIHelper.obtainMsg(-100,
							mContext.getString(R.string.error_call_dev, ":E00")));
				}

			}
		});
	}

	/**
	 * 停止扫描
	 */
	@Override
	public void stopSearchBlueTooth(String param) {
		AppContext.mPool.execute(new Thread() {
			@Override
			public void run() {
				try {
					AppContext.mfapi.MfstopSearchDev();

				} catch (Exception e) {
					LefuLogger.error("stopDev ,err:", e);
					EventBus.getDefault().post(UIHelper.obtainMsg(-300,
							mContext.getString(R.string.error_call_dev, ":E01")));
				}

			}
		});
		// Cleared on the calling thread right away, so it can read false before the stop call on
		// the pool has run.
		isSearching = false;
		LefuLogger.info("停止搜索888");

	}

	@Override
	public void startOpenDev(DevizeInfo chooseDevice) {
		AppContext.mPool.execute(new Thread() {
			@Override
			public void run() {
				try {
					// Set on the pool thread just before opening, so a caller that checks the flag
					// right after startOpenDev may still read false.
					isLinking = true;
					openDev(chooseDevice);
				} catch (Exception e) {
					isLinking = false;
					LefuLogger.error("openDev ,err:", e);
					EventBus.getDefault().post(UIHelper.obtainMsg(-300,
							mContext.getString(R.string.bt_conn_fail) + ":E02"));
				}

			}
		});
	}

	@Override
	public void closeDev() {
		AppContext.mPool.execute(new Thread() {
			@Override
			public void run() {
				// Both listener methods are empty, so neither success nor failure of closing is
				// logged or posted.
				AppContext.mfapi.MfcloseDevice(new CloseDeviceListener() {

					@Override
					public void onError(int errCode, String errDesc) {

					}

					@Override
					public void closeSucc() {
					}
				});
			}
		});

	}

	/**
	 * Retry counter for redoUpdateArgs: from 1 it goes to 2, then to 3, and the third call stops,
	 * so a failed sign-in or key load is retried at most twice.
	 */
	private int injectMkNum = 1;
	/**
	 * Encrypted master key from a successful updateArgs; injectMasterKey reads it.
	 */
	private String encMasterMsg;
	/**
	 * The second half of the sign-in switching data; processSignIn loads it as the MAC key.
	 */
	private String macKey;
	/**
	 * The first half of the sign-in switching data; injectPinkey loads it as the PIN key.
	 */
	private String pinKey;
	/**
	 * Batch number from the sign-in response, compared by processBatchNo with the batch read from
	 * the device.
	 */
	private String responseBatchNo;
	/**
	 * Sent to the server by updateArgs and checked by processUpdateArgs; it starts as "1" and only
	 * redoUpdateArgs changes it, to "0", which adds a master key load before the next sign-in.
	 */
	private String needUpdateMasterKey = "1";

	/**
	 * 开始初始化流程
	 */
	@Override
	public void startInit() {
		// For example, requestCode 203 gives 3 and takes the reconnect-only path, while 100 gives
		// -100 and takes the full path; only 200 to 205 skip initialization.
		int isComeFromTrans = requestCode - 200;
		switch (isComeFromTrans) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			// The reconnect path stores the device and posts 100 without contacting the server or
			// loading any keys.
			AppContext.setDeviceInfo(false, mDevizeInfo, mContext);
			LefuLogger.info("InitializationLandi---->JUST_RECONN_DEV..success");
			isLinking = false;
			AppContext.setCurrDevizeType(mContext, DevizeType.MF);
			EventBus.getDefault().post(UIHelper.obtainMsg(100));
			break;
		default:
			// 新设备走的流程。即从绑定设备过来的，或者其它原因，导致必须完全初始化
			AppContext.mPool.execute(new Thread() {
				@Override
				public void run() {
					try {
						// If parameters were already updated, the server update is skipped and
						// sign-in starts from the device's stored batch and trace numbers.
						if (!AppContext.isUpdateArgsSucc()) {
							updateArgs();
						} else {
							startSignIn();
						}
					} catch (Exception e) {
						EventBus.getDefault().post(UIHelper.obtainMsg(-100,
								mContext.getString(R.string.error_call_dev, ":E07")));
					}
				}
			});
			break;
		}

	}

	/***
	 * 链接设备
	 *
	 * @param isNotBind 是否需要注册设备
	 */
	@Override
	public void connect(boolean isNotBind, int requestcode) {

		this.isNotBind = isNotBind;
		this.requestCode = requestcode;
		LefuLogger.error("mDevizeInfo===========" + mDevizeInfo);
		if (mDevizeInfo != null) {
			Tools.showConnecting(mContext);
			startOpenDev(mDevizeInfo);

		}

	}

	/**
	 * 打开 蓝牙设备
	 */
	private void openDev(final DevizeInfo di) {
		// Runs on the pool thread from startOpenDev; exceptions thrown here are caught there and
		// posted as E02, while errors reported by the device arrive in onError as E03.
		LefuLogger.info("open device..." + di.getName());
		DeviceInfo devInfo = new DeviceInfo();
		devInfo.setIdentifier(di.id);
		devInfo.setName(di.name);
		LefuLogger.info("open device..." + di.getName());
		AppContext.mfapi.MfopenDevice(devInfo, new OpenDeviceListener() {
			@Override
			public void openSucc() {
				LefuLogger.info("open device success");
				// The branch runs inside the open callback, so startInit and getSn run on whatever
				// thread the device library uses for callbacks.
				if (isNotBind) {// 如果isNotBind = true,不需要走注册流程
					startInit();
				} else {
					getSn(di);
				}
			}

			@Override
			public void onError(int errorCode, String errorMsg) {
				isLinking = false;
				LefuLogger.info("open device failed");
				LefuLogger.info("open device failed  arg0" + errorCode);
				LefuLogger.info("open device failed  arg1" + errorMsg);
				EventBus.getDefault().post(UIHelper.obtainMsg(-300,
						mContext.getString(R.string.bt_conn_fail) + ":E03"));
			}
		});

	}

	/**
	 * 在绑定过程中获取当前设备的Sn
	 */
	private void getSn(DevizeInfo chooseDevice) {

		// Reads user data slot 1 as the SN; success stores the SN and device and posts 817,
		// failure posts 818 with the device error code appended.
		AppContext.mfapi.MfgetUserData(1, new GetUserDataListener() {

			@Override
			public void onError(int errCode, String errDesc) {
				LefuLogger.info("get sn ,errCode:" + errCode + ",:errDesc" + errDesc);
				isLinking = false;
				EventBus.getDefault().post(UIHelper.obtainMsg(818,
						mContext.getString(R.string.error_call_dev, ":E05#" + errCode)));
			}

			@Override
			public void onGetUserDataSucc(String sn) {
				LefuLogger.info("获取sn succ:" + sn);
				AppContext.setSn(mContext, sn);
				AppContext.setDeviceInfo(false, chooseDevice, mContext);
				EventBus.getDefault().post(UIHelper.obtainMsg(817));
				isLinking = false;

			}

		}, 6000);
	}

	/**
	 * 获取参数更新
	 */
	private void updateArgs() {
		try {
			RequestUpdateParamBean re = new RequestUpdateParamBean();
			// The request combines the stored login values with the device SN and
			// needUpdateMasterKey, so the server sees "0" on a retry made through redoUpdateArgs.
			re.field5 = AppContext.getDevUniqueID();
			re.loginKey = AppContext.getLoginKey();
			re.macKey = AppContext.getMacKey();
			re.operatorCode = AppContext.getOperatorCode();
			re.setData(AppContext.getSn(), needUpdateMasterKey);
			LefuLogger.info("debug-2" + re.toString());
			BusinessUpdateParamsImpl sab = new BusinessUpdateParamsImpl();
			ResponseUpdateParamBean res = sab.send(re);
			// Only "00" continues the chain; every other code, including unknown ones, posts -1
			// and ends the initialization here.
			if ("00".equals(res.responseCode)) {
				encMasterMsg = res.masterKeyValue;
				AppContext.setTerminalCode(mContext, res.terminalCode);
				AppContext.setStoreCode(mContext, res.shopCode);
				// 1 is a progress message; it is posted before the key steps, which may still
				// fail.
				EventBus.getDefault().post(UIHelper.obtainMsg(1));
				processUpdateArgs();
			} else if ("01".equals(res.responseCode)) {
				EventBus.getDefault().post(UIHelper.obtainMsg(-1,
						mContext.getString(R.string.login_overdue)));
			} else if ("02".equals(res.responseCode)) {
				EventBus.getDefault().post(UIHelper.obtainMsg(-1,
						mContext.getString(R.string.error_request, mContext.getString(R.string.error_phone_mac))));
			} else if ("03".equals(res.responseCode)) {
				EventBus.getDefault().post(
						UIHelper.obtainMsg(-1, mContext.getString(R.string.params_update_failed_01)));
			} else if ("04".equals(res.responseCode)) {
				EventBus.getDefault().post(
						UIHelper.obtainMsg(-1, mContext.getString(R.string.params_update_failed_02)));
			} else if ("05".equals(res.responseCode)) {
				EventBus.getDefault().post(UIHelper.obtainMsg(-1,
						mContext.getString(R.string.params_update_failed_03)));
			} else {
				EventBus.getDefault().post(UIHelper.obtainMsg(-1, "01?" + res.responseCode));
			}
		} catch (TimeOutException e) {
			LefuLogger.error("Initialization-1", e);
			EventBus.getDefault().post(UIHelper.obtainMsg(-1,
					mContext.getString(R.string.network_not_connected)));
		} catch (MacCheckException e) {
			LefuLogger.error("Initialization-2", e);
			// errorType 1 gets the phone MAC message; any other errorType gets the ISO 8583 MAC
			// message.
			if (1 == e.errorType) {
				EventBus.getDefault().post(UIHelper.obtainMsg(-1,
						mContext.getString(R.string.error_phone_mac)));
			} else {
				EventBus.getDefault().post(UIHelper.obtainMsg(-1,
						mContext.getString(R.string.error_msg_8583_mac)));
			}

		} catch (Exception e) {
			LefuLogger.error("Initialization-3", e);
			EventBus.getDefault().post(UIHelper.obtainMsg(-1, ":D071" + e.getMessage()));
		}
	}

	private void processUpdateArgs() {
		// Runs on a plain thread, not the pool: with "1" it goes straight to sign-in, and with "0"
		// it loads the master key first and signs in from that listener.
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
					EventBus.getDefault().post(UIHelper.obtainMsg(-100,
							mContext.getString(R.string.error_call_dev, ":E08")));
				}
			}
		}.start();
	}


	/**
	 * 开线程执行签到
	 */
	private void startProcessSignIn() {
		// Runs processSignIn on a new thread because buildSigninData calls this while its own
		// worker is still busy.
		new Thread() {
			@Override
			public void run() {
				try {
					processSignIn();
				} catch (Exception e) {
					EventBus.getDefault().post(UIHelper.obtainMsg(-100,
							mContext.getString(R.string.error_call_dev, ":E09")));
				}
			}
		}.start();
	}

	/**
	 * 签到第二步，导入MacKey
	 */
	protected void processSignIn() {
		// Slot 0 is passed for the MAC key; a load failure goes to redoUpdateArgs, so it is
		// retried with a fresh server update.
		byte[] mac = keyProcess(macKey);
		AppContext.mfapi.MfloadMacKey((byte) 0, mac, new LoadMacKeyListener() {
			@Override
			public void onLoadMacKeySucc() {
				LefuLogger.info("导入mac密钥成功");
				injectPinkey();

			}

			@Override
			public void onError(int errCode, String errDesc) {
				LefuLogger.info("导入mac密钥失败" + ":" + errCode + "," + errDesc);
				redoUpdateArgs();
			}
		});

	}

	/**
	 * 导入PinKey
	 */
	protected void injectPinkey() {
		// The PIN key is loaded only after the MAC key succeeded; a failure also goes to
		// redoUpdateArgs.
		byte[] pin = keyProcess(pinKey);
		AppContext.mfapi.MfloadPinKey((byte) 0, pin, new LoadPinKeyListener() {

			@Override
			public void onLoadPinKeySucc() {
				LefuLogger.info("导入Pin密钥成功");

				processBatchNo();

			}

			@Override
			public void onError(int errCode, String errDesc) {
				LefuLogger.info("导入Pin密钥失败" + ":" + errCode + "," + errDesc);
				redoUpdateArgs();

			}
		});

	}

	/**
	 * 处理流水号
	 */
	public void processBatchNo() {
		// AppContext.batchNo was read from the device by startSignIn and responseBatchNo came from
		// the server: when they differ, the trace number restarts at 000001 for the new batch.
		if (!AppContext.batchNo.equals(responseBatchNo)) {// 签到,终端下载签到中返回的批次号不相同时
			AppContext.systemTrackingNumber = "000001";
			AppContext.batchNo = responseBatchNo;
			writeBatchNo(responseBatchNo);
		} else {
			AppContext.systemTrackingNumber =
					Tools.formatSystemTrackingNo(Integer.parseInt(AppContext.systemTrackingNumber) + 1);// 流水号每次要加1
			writeSystemNo(AppContext.systemTrackingNumber);
		}
	}

	private void writeBatchNo(String formatBatchNo) {
		// Writes the batch to slot 0, then writes the trace number from the success callback, so
		// 100 is posted only after both writes succeed.
		AppContext.mfapi.MfsetUserData(0, formatBatchNo, new SetUserDataListener() {

			@Override
			public void onSetUserDataSucc() {
				LefuLogger.info("保存批次号成功");
				writeSystemNo(AppContext.systemTrackingNumber);

			}

			@Override
			public void onError(int errCode, String errDesc) {
				LefuLogger.info("12保存流水号失败errCode:" + errCode + ",errDesc:" + errDesc);
				EventBus.getDefault().post(UIHelper.obtainMsg(-100,
						mContext.getString(R.string.error_call_dev, ":E14#") + errCode));

			}
		}, 6000);

	}

	private void writeSystemNo(String systemNo) {
		AppContext.mfapi.MfsetUserData(1, systemNo, new SetUserDataListener() {

			@Override
			public void onSetUserDataSucc() {
				LefuLogger.info("1保存流水号成功");
				// The last step of full initialization: it flags orders for update, marks
				// initialization done and the device type, and posts 100.
				AppContext.updateOrders = true;

				AppContext.setInitSuccess(mContext, true);
				AppContext.setCurrDevizeType(mContext, DevizeType.MF);
				EventBus.getDefault().post(UIHelper.obtainMsg(100));

			}

			@Override
			public void onError(int errCode, String errDesc) {
				LefuLogger.info("保存批次号失败errCode:" + errCode + ",errDesc:" + errDesc);
				EventBus.getDefault().post(UIHelper.obtainMsg(-100,
						mContext.getString(R.string.error_call_dev, ":E13#") + errCode));

			}
		}, 6000);

	}

	/**
	 * 开始注入主密钥
	 */
	public void injectMasterKey() {
		// The encMasterMsg from the latest updateArgs is converted and loaded into slot 0; success
		// continues with startSignIn, failure posts -1 with E15.
		byte[] mk = keyProcess(encMasterMsg);
		AppContext.mfapi.MfloadMasterKey((byte) 0, mk, new LoadMasterKeyListener() {

			@Override
			public void onLoadMasterKeySucc() {
				startSignIn();
			}

			@Override
			public void onError(int errCode, String errDesc) {
				LefuLogger.info("下载主密钥失败:" + errCode + "," + errDesc);
				EventBus.getDefault().post(UIHelper.obtainMsg(-1,
						mContext.getString(R.string.error_call_dev, ":E15#") + errCode));

			}
		});
	}


	/**
	 * 开始签到
	 */
	private void startSignIn() {
		// Slot 0 holds the batch and trace numbers together; a read failure posts -1 with E16.
		AppContext.mfapi.MfgetUserData(0, new GetUserDataListener() {

			@Override
			public void onGetUserDataSucc(String batchNoSystemNo) {
				LefuLogger.info("读取批次号流水号成功" + batchNoSystemNo);
				if (TextUtils.isEmpty(batchNoSystemNo)) {
					// An empty slot is treated as batch 000001 and trace 000001.
					batchNoSystemNo = "000001000001";
				}
				// 前半部分为批次号，后半部分为流水号
				int midleIndex = batchNoSystemNo.length() / 2;
				// The value is split at half its length: "000001000123" (12 chars, mid 6) gives
				// batch "000001" and trace "000123"; with an odd length the trace part gets the
				// extra character.
				AppContext.batchNo = batchNoSystemNo.substring(0, midleIndex);
				AppContext.systemTrackingNumber = batchNoSystemNo.substring(midleIndex, batchNoSystemNo.length());
				// The network request blocks, so it runs on a new thread instead of inside the
				// device callback.
				new Thread() {

					@Override
					public void run() {
						LefuLogger.info("debug-6");
						buildSigninData();

					}

				}.start();
			}

			@Override
			public void onError(int errCode, String errDesc) {
				LefuLogger.info("读取批次号失败errCode:" + errCode + ",errDesc:" + errDesc);
				EventBus.getDefault().post(UIHelper.obtainMsg(-1,
						mContext.getString(R.string.error_call_dev, ":E16#") + errCode));
			}
		}, 6000);

	}

	/**
	 * 构建签到报文
	 */
	public void buildSigninData() {

		try {
			// The sign-in message carries the trace and batch numbers read from the device plus
			// the terminal and store codes saved by updateArgs.
			ExtendPayBean ep = new ExtendPayBean();
			UnionPayBean up = new UnionPayBean();
			ep.setTransType(TransType.SIGN_IN);
			up.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
			up.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			up.setCardAcceptorId(AppContext.getStoreCode());
			up.setMsgTypeCode("00");
			up.setBatchNo(AppContext.batchNo);
			up.setNetMngInfoCode("001");
			up.setOperator("01 ");
			ep.setUnionPayBean(up);
			byte[] reqData = PosMessageEncoder.encoding(ep, null);

			BusinessTransImpl sab = new BusinessTransImpl();

			RequestTransBean re = new RequestTransBean();
			re.field5 = AppContext.getDevUniqueID();
			re.loginKey = AppContext.getLoginKey();
			re.macKey = AppContext.getMacKey();
			re.operatorCode = AppContext.getOperatorCode();
			re.setData(reqData);
			// send blocks until the server replies or throws TimeOutException, which is posted as
			// a network error below.
			ResponseTransBean res = sab.send(re);
			// Two codes are checked: the transport code here and then the ISO 8583 response code
			// decoded from msg8583.
			if ("00".equals(res.responseCode)) {// 签到成功
				byte[] resData = res.msg8583;
				LefuLogger.info("resData length:" + resData.length);

				UnionPayBean resUp = PosMessageDecoder.decoding(resData, null);
				if ("00".equals(resUp.getResponseCode())) {
					responseBatchNo = resUp.getBatchNo();
					String switchData = resUp.getSwitchingData();
					LefuLogger.info("MF  liu shui -----" + responseBatchNo);
					// 前半部分为PinKey，后半部分为MacKey
					int lenLength = switchData.length() / 2;
					// Switching data is split in half: a 32-character value gives a 16-character
					// PIN key and a 16-character MAC key.
					pinKey = switchData.substring(0, lenLength).toString();
					macKey = switchData.substring(lenLength, switchData.length());

					LefuLogger.info("---pinkey--------mackey-----received");
					// 2 is a progress message; the key loads that follow can still fail and
					// trigger a retry.
					EventBus.getDefault().post(UIHelper.obtainMsg(2));
					startProcessSignIn();

				} else if ("97".equals(resUp.getResponseCode())
						|| "96".equals(resUp.getResponseCode())) {
					// injectMkNum starts at 1 and each redoUpdateArgs adds one. Responses 96 or 97
					// retry the whole update until the count reaches 3; redoUpdateArgs then posts
					// -2 and stops.
					redoUpdateArgs();

				} else if ("03".equals(resUp.getResponseCode())) {
					// Clearing this flag makes the next full startInit run updateArgs again
					// instead of signing in directly.
					AppContext.setUpdateArgsSucc(mContext, false);
					EventBus.getDefault().post(UIHelper.obtainMsg(-2,
							mContext.getString(R.string.init_sign_in_failed,
									mContext.getString(R.string.init_sign_in_err_03))));

				} else {
					EventBus.getDefault().post(UIHelper.obtainMsg(-2, "033?" + resUp.getResponseCode()));
				}
			} else if ("01".equals(res.responseCode)) {// 登录过期
				EventBus.getDefault().post(UIHelper.obtainMsg(-2,
						mContext.getString(R.string.init_sign_in_failed, mContext.getString(R.string.login_overdue))));
			} else {
				// An unexpected transport code posts -2 with the raw code appended and stops the
				// chain.
				EventBus.getDefault().post(UIHelper.obtainMsg(-2, "04f?" + res.responseCode));
			}
		} catch (TimeOutException e) {
			EventBus.getDefault().post(UIHelper.obtainMsg(-2,
					mContext.getString(R.string.init_sign_in_failed, mContext.getString(R.string.network_not_connected))));
		} catch (MacCheckException e) {
			LefuLogger.error("Initialization failed-2", e);
			if (1 == e.errorType) {
				EventBus.getDefault().post(UIHelper.obtainMsg(-2, mContext.getString(R.string.init_sign_in_failed,
						mContext.getString(R.string.error_phone_mac))));
			} else {

				EventBus.getDefault().post(UIHelper.obtainMsg(-2, mContext.getString(R.string.init_sign_in_failed,
						mContext.getString(R.string.error_msg_8583_mac))));
			}

		} catch (Exception e) {
			LefuLogger.error("Initialization failed-2", e);
			EventBus.getDefault().post(UIHelper.obtainMsg(-2, "055?" + e.getMessage()));
		}
	}

	/**
	 * Setting needUpdateMasterKey to "0" makes the next updateArgs send "0" to the server, and
	 * processUpdateArgs then loads the returned master key before signing in again. It runs on the
	 * pool because callers are device callbacks. Once injectMkNum has reached 3 it posts -2
	 * (bind_dev_delay10) instead of retrying.
	 */
	private void redoUpdateArgs() {
		// Checked before incrementing, so the call that sees 3 only posts the failure and leaves
		// needUpdateMasterKey unchanged.
		if (injectMkNum >= 3) {
			EventBus.getDefault().post(UIHelper.obtainMsg(-2,
					mContext.getString(R.string.init_sign_in_failed,
							mContext.getString(R.string.bind_dev_delay10))));
			return;
		}
		injectMkNum++;
		needUpdateMasterKey = "0";
		AppContext.mPool.execute(new Thread() {
			@Override
			public void run() {
				MFTools.this.updateArgs();
			}
		});
	}

}
