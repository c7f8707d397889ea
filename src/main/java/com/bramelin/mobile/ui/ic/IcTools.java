/*
 * Drives a Bluetooth IC card terminal through AppContext.AcApi: it searches for devices, opens the
 * chosen one, and then either reads its SN or runs the initialization chain. In the chain,
 * updateArgs fetches server parameters. buildSigninData then sends an ISO 8583 sign-in and splits
 * the returned switching data into a pin key half and a mac key half. Those keys are loaded into
 * the device, mac first and then pin, and processBatchNo reconciles the batch and trace numbers
 * kept in the device's user data. Each step runs from the previous step's device callback or a
 * pool task, and hands over state through fields such as needUpdateMasterKey, encMasterMsg,
 * pinKey, macKey and responseBatchNo. Every outcome is reported to the UI as an EventBus message
 * from UIHelper.obtainMsg.
 */
package com.bramelin.mobile.ui.ic;

import android.app.Activity;
import android.support.annotation.MainThread;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.dornenex.pos.DeviceInfo;
import com.dornenex.pos.listener.CloseDeviceListener;
import com.dornenex.pos.listener.DeviceSearchListener;
import com.dornenex.pos.listener.GetUserDataListener;
import com.dornenex.pos.listener.LoadMacKeyListener;
import com.dornenex.pos.listener.LoadMasterKeyListener;
import com.dornenex.pos.listener.LoadPinKeyListener;
import com.dornenex.pos.listener.OpenDeviceListener;
import com.dornenex.pos.listener.SetUserDataListener;
import com.bramelin.mobile.AppLogger;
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

import org.greenrobot.eventbus.EventBus;

/**
 * Callbacks from AcApi arrive asynchronously, so the fields below carry data from one step of the
 * chain to the next instead of passing it through return values.
 */
public class IcTools extends BaseBlueTools {
	private boolean isSearching;
	/**
	 * Device that connect opens; only the two-argument constructor sets it, and while it is null
	 * connect does nothing.
	 */
	private DevizeInfo mDeviceInfo;
	/**
	 * Set to true just before the device is opened and set back to false on each open, SN or
	 * short-path outcome shown below.
	 */
	private boolean isLinking;
	/** 是否初始化中 */
	private boolean initing = true;
	private final Activity mContext;
	/**
	 * Master key ciphertext saved from a successful updateArgs response and read later by
	 * injectMasterKey.
	 */
	private String encMasterMsg;

	/**
	 * Device recorded by startOpenDev; getSn and the short path of startInit later save it through
	 * AppContext.setDeviceInfo.
	 */
	private DevizeInfo choseDevice;

	/**
	 * Batch number returned by the sign-in, compared against AppContext.batchNo in processBatchNo.
	 */
	private String responseBatchNo;

	/**
	 * Half of the sign-in switching data; it is loaded into the device by injectPinkey.
	 */
	private String pinKey;
	/**
	 * Other half of the switching data; it is loaded first, by processSignIn.
	 */
	private String macKey;

	/**
	 * 是否需要更新的主密钥 1 是 0否
	 */
	private String needUpdateMasterKey = "1";

	/** 注入密钥的次数 */
	private int injectMkNum = 0;

	/** 错误编码信息 */
	private StringBuffer totalError = new StringBuffer("E3:");

	/**
	 * 是否是未绑定蓝牙设备
	 */
	private boolean isNotBind;

	/**
	 * Stored by connect; startInit subtracts 200 from it to choose between saving the device and
	 * running the full initialization.
	 */
	private int requestCode;

	/**
	 * With this constructor mDeviceInfo stays null, so connect opens nothing; startOpenDev must
	 * then be called with a device directly.
	 */
	public IcTools(Activity context) {
		this.mContext = context;
	}

	public IcTools(Activity context, DevizeInfo info) {
		this.mContext = context;
		mDeviceInfo = info;
	}

	/**
	 * Both flags must be stored before startOpenDev, because openSucc later reads isNotBind and
	 * startInit reads requestCode.
	 */
	@Override
	public void connect(boolean isNotBind, int requestcode) {
		this.isNotBind = isNotBind;
		this.requestCode = requestcode;
		AppLogger.error("mDeviceInfo============" + mDeviceInfo);
		if (mDeviceInfo != null) {
			Tools.showConnecting(mContext);
			startOpenDev(mDeviceInfo);
		}
	}

	/**************************** 蓝牙api相关实现 ******************************/

	/**
	 * 搜索蓝牙设备
	 */
	@Override
	public void startSearchBlueTooth(final String type) {
		// The search runs on the pool, and results come back through the listener. Each match is
		// posted as a new DevizeInfo, and the end of the search is posted as message 200.
		AppLogger.error("I21B进入搜索方法。。。。。。。。。。。。");
		// 启动蓝牙搜索
		AppContext.mPool.execute(new Runnable() {

			@Override
			public void run() {
				try {
					AppContext.AcApi.acI21bStartSearchDev(
							new DeviceSearchListener() {

								@Override
								public void discoverOneDevice(
										DeviceInfo devInfo) {
									AppLogger.error("搜索到的设备--"+devInfo.getIdentifier()+"---"+devInfo.getName());
									// The null name check keeps startsWith from failing on devices
									// that report no name.
									if (devInfo != null
											&& devInfo.getName() != null) {
										AppLogger.info(devInfo.getName());
										// Only names with the given prefix are reported; with type
										// "ABC", a device named "ABC01" is posted and one named
										// "XYZ01" is dropped.
										if (devInfo.getName().startsWith(type)) {
											final DevizeInfo newDevice = new DevizeInfo(
													DevizeType.IC,
													DevizeMode.BLUETOOTH);
											newDevice
													.setId(devInfo.getIdentifier());
											newDevice.setName(devInfo.getName());
											EventBus.getDefault().post(newDevice);
										}
									}
								}

								@Override
								public void discoverComplete() {
									EventBus.getDefault().post(
											UIHelper.obtainMsg(200));
								}
							}, false, true, 6000L);
				} catch (Exception e) {
					AppLogger.error("searchDevice,error:", e);
				}
			}
		});
	}

	/**
	 * 停止搜索蓝牙设备
	 */
	@MainThread
	@Override
	public void stopSearchBlueTooth(String type) {
		// The stop call is sent to the pool so the main-thread caller never waits on the device
		// API, and any exception from it is ignored.
		AppContext.mPool.execute(new Runnable() {

			@Override
			public void run() {
				try {
					AppContext.AcApi.acI21bStopSearchDev();
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * 开始连接指定的蓝牙设备
	 */
	@Override
	public void startOpenDev(final DevizeInfo di) {
		// Stored before the asynchronous open so that later callbacks can reach the chosen device.
		choseDevice = di;

		// Copies the app's DevizeInfo id and name into the library's DeviceInfo type, which is
		// what acI21bOpenDevice takes.
		final DeviceInfo device = new DeviceInfo();
		device.setIdentifier(di.getId());
		device.setName(di.getName());

		AppLogger.info("开始打开设备..." + di.name + ",address:" + di.id);

		AppContext.mPool.execute(new Runnable() {

			@Override
			public void run() {
				try {

					isLinking = true;
					openDev(device);

				} catch (Exception e) {
					// Covers only exceptions thrown while starting the open; failures reported by
					// the device arrive through onError in openDev.
					isLinking = false;
					AppLogger.error("openDev ,err:", e);
					EventBus.getDefault().post(
							UIHelper.obtainMsg(
									-300,
									mContext.getString(R.string.bt_conn_fail)
											+ ":F02"));
				}
			}
		});
	}

	/**
	 * Opens asynchronously; on success it runs startInit when isNotBind is true, otherwise getSn.
	 */
	private void openDev(DeviceInfo di) {

		AppLogger.info("open device..." + di.getName());
		AppContext.AcApi.acI21bOpenDevice(di, new OpenDeviceListener() {

			@Override
			public void openSucc() {
				try {
					if (isNotBind) {
						startInit();
					} else {
						getSn();
					}
				} catch (Exception e) {
					// An exception raised while starting the next step is posted as message 818
					// with suffix E04.
					isLinking = false;
					EventBus.getDefault().post(
							UIHelper.obtainMsg(
									818,
									"POS异常，错误码:E04"));
				}
			}

			@Override
			public void onError(int errCode, String errDesc) {
				// Device open failures also post 818, with the device's error code and description
				// added to the text.
				isLinking = false;
				AppLogger.info("open device failed");
				EventBus.getDefault().post(
						UIHelper.obtainMsg(
								818,
								mContext.getString(R.string.bt_conn_fail)
										+ errCode + " ： " + errDesc));
			}

		});
	}

	/**
	 * 获取SN
	 */
	private void getSn() {
		// Reads user data at index 1 and stores the result as the SN. It then saves the chosen
		// device and posts 817; any error posts 818 and clears isLinking.
		AppContext.AcApi.acI21bGetUserData(1,
				new GetUserDataListener() {

					@Override
					public void onGetUserDataSucc(String userdata) {
						AppLogger.info("get the sn succ:" + userdata);
						AppContext.setSn(mContext, userdata);
						AppContext.setDeviceInfo(false, choseDevice, mContext);
						EventBus.getDefault().post(
								UIHelper.obtainMsg(817));
					}

					@Override
					public void onError(int errCode, String errDesc) {

						AppLogger.info("get sn ,errCode:" + errCode
								+ ",:errDesc" + errDesc);

						EventBus.getDefault().post(
								UIHelper.obtainMsg(
										818,
										"打开设备失败，原因：" + errDesc));
						isLinking = false;
					}
				}, 6000);
	}

	/**
	 * 开始初始化中心
	 */
	@Override
	public void startInit() {
		// For example, requestCode 203 gives 3 and takes the short path, while requestCode 210
		// gives 10 and runs the full initialization on the pool.
		int isComeFromTrans = requestCode - 200;
		AppLogger.error("是从交易界面发起的请求----"+isComeFromTrans);
		if (isComeFromTrans == 0
				|| isComeFromTrans == 1
				|| isComeFromTrans == 2
				|| isComeFromTrans == 3
				|| isComeFromTrans == 4
				|| isComeFromTrans == 5
				|| isComeFromTrans == 6) {
			// The short path only saves the device and the device type and posts 100, with no
			// network traffic or key loading.
			AppContext.setDeviceInfo(false, choseDevice, mContext);
			AppLogger.error("chooseDevice.id================"
					+ choseDevice.id);
			AppLogger.error("chooseDevice.name================"
					+ choseDevice.name);
			AppLogger.error("chooseDevice.mode================"
					+ choseDevice.devizeMode);
			AppLogger.error("chooseDevice.type================"
					+ choseDevice.devizeType);
			AppLogger.info("InitializationDralero---->JUST_RECONN_DEV..success");
			isLinking = false;
			AppContext.setCurrDevizeType(mContext, DevizeType.IC);
			EventBus.getDefault().post(
					UIHelper.obtainMsg(100));
		} else {
			AppContext.mPool.execute(new Runnable() {

				@Override
				public void run() {
					try {
						// Parameters are fetched only when the last update was not recorded as
						// successful; otherwise the chain goes straight to sign-in.
						if (!AppContext.isUpdateArgsSucc()) {
							// Resetting the flag to "1" makes a successful updateArgs continue
							// with sign-in rather than master key injection, undoing any "0" left
							// behind by reloadArgs.
							needUpdateMasterKey = "1";
							updateArgs();// 加密参数
						} else {
							startSignIn();
						}
					} catch (Exception e) {
						EventBus.getDefault().post(
								UIHelper.obtainMsg(
										-100,
										":E07"));
					}
				}
			});
		}
	}

	/*************************** 通讯协议相关实现 ************************************/
	/**
	 * 更新加密参数，并从网络获取返回数据
	 */
	private void updateArgs() {

		// Blocks on a network send, so it is only started from pool tasks (startInit and
		// reloadArgs), never from a device callback.
		try {

			RequestUpdateParamBean request = new RequestUpdateParamBean();

			request.field5 = AppContext.getDevUniqueID();
			request.loginKey = AppContext.getLoginKey();
			request.macKey = AppContext.getMacKey();
			request.operatorCode = AppContext.getOperatorCode();

			// 需要设置的属性值
			request.setData(AppContext.getSn(), needUpdateMasterKey);

			AppLogger.info("debug-2-------" + request.toString());

			AppLogger.info("debug-3-------" + AppContext.getSn());

			// 更新参数业务类，发送
			BusinessUpdateParamsImpl business = new BusinessUpdateParamsImpl();
			ResponseUpdateParamBean response = business.send(request);

			AppLogger.error("参数更新返回---" + response.responseCode);

			// Only "00" continues the chain. The terminal code and store code saved here are read
			// back by buildSigninData as the card acceptor terminal id and card acceptor id.
			if ("00".equals(response.responseCode)) {
				// 保存加密的masterKey
				encMasterMsg = response.masterKeyValue;
				AppContext.setTerminalCode(mContext, response.terminalCode);
				AppContext.setStoreCode(mContext, response.shopCode);
				EventBus.getDefault().post(
						UIHelper.obtainMsg(1));
				AppLogger.error("参数更新成功");
				processUpdateArgs();
			} else if ("01".equals(response.responseCode)) {
				EventBus.getDefault().post(
						UIHelper.obtainMsg(-1,
								mContext.getString(R.string.login_overdue)));
			} else if ("02".equals(response.responseCode)) {
				EventBus.getDefault().post(
						UIHelper.obtainMsg(
								-1,
								mContext.getString(R.string.error_request,
										mContext.getString(R.string.error_phone_mac))));
			} else if ("03".equals(response.responseCode)) {
				EventBus.getDefault()
						.post(UIHelper
								.obtainMsg(-1,
										mContext.getString(R.string.params_update_failed_01)));
			} else if ("04".equals(response.responseCode)) {
				EventBus.getDefault()
						.post(UIHelper
								.obtainMsg(-1,
										mContext.getString(R.string.params_update_failed_02)));
			} else if ("05".equals(response.responseCode)) {
				EventBus.getDefault()
						.post(UIHelper
								.obtainMsg(-1,
										mContext.getString(R.string.params_update_failed_03)));
			} else {
				EventBus.getDefault().post(
						UIHelper.obtainMsg(-1,
								"01?" + response.responseCode));
			}

		} catch (TimeOutException e1) {

			// A timeout is reported as a lost network connection, not as a server error.
			AppLogger.error("Initialization-1", e1);

			EventBus.getDefault().post(
					UIHelper.obtainMsg(-1,
							mContext.getString(R.string.network_not_connected)));
		} catch (MacCheckException mE) {
			AppLogger.error("Initialization-2", mE);

			// errorType 1 selects the phone mac message; every other errorType is reported as an
			// 8583 mac failure.
			if (1 == mE.errorType)
			{
				EventBus.getDefault().post(
						UIHelper.obtainMsg(-1,
								mContext.getString(R.string.error_phone_mac)));
			} else {
				EventBus.getDefault().post(
						UIHelper.obtainMsg(
								-1,
								mContext.getString(R.string.error_msg_8583_mac)));
			}
		} catch (Exception e1) {

			AppLogger.error("Initialization-3", e1);

			EventBus.getDefault().post(
					UIHelper.obtainMsg(-1,
							":E071"));
		}
	}

	/**
	 * 处理更新加密参数
	 */
	private void processUpdateArgs() {
		// needUpdateMasterKey decides the next step: "1" leads straight to sign-in, while "0", set
		// by reloadArgs, loads the master key first, and its success callback then starts sign-in.
		try {
			// 依据 是否需要更新主密钥，判断是否需要在更新主密钥后，更新批次号流水号
			if ("1".equals(needUpdateMasterKey)) {
				// 开始签到
				startSignIn();
			} else {
				// 注入主密钥
				injectMasterKey();
			}
		} catch (Exception e) {
			EventBus.getDefault().post(
					UIHelper.obtainMsg(-100,
							":E08"));
		}
	}

	/*************************** 业务逻辑相关实现 ************************************/
	/**
	 * 注入主密钥
	 */
	public void injectMasterKey() {
		// 解密密钥原文
		byte[] clearMasterKey = keyProcess(encMasterMsg);

		// Loads the processed master key at index 0; the success callback continues to startSignIn
		// only while initing is true.
		AppContext.AcApi.acI21bLoadMasterKey((byte) 0, clearMasterKey,
				new LoadMasterKeyListener() {

					@Override
					public void onLoadMasterKeySucc() {
						AppLogger.error("注入主秘钥成功");
						// 开始签到
						if (initing) {
							startSignIn();
						}
					}

					@Override
					public void onError(int errCode, String errDesc) {
						AppLogger.info("下载主密钥失败:" + errCode + "," + errDesc);
						EventBus.getDefault().post(
								UIHelper.obtainMsg(
										-1,
										mContext.getString(
												R.string.error_call_dev,
												":E15#")
												+ errCode));
					}
				});
	}

	/**
	 * 读取用户流水号、批次号 开始签到
	 */
	private void startSignIn() {
		// Reads user data at index 0, which holds the batch number followed by the trace number,
		// and splits it in half.
		AppLogger.error("开始签到--获取批次流水");
		AppContext.AcApi.acI21bGetUserData(0,
				new GetUserDataListener() {

					@Override
					public void onGetUserDataSucc(String batchOrderNo) {
						AppLogger.info("读取批次号流水号成功" + batchOrderNo);

						// The default string has 12 characters, so index is 6 and both the batch
						// number and the trace number become "000001".
						if (TextUtils.isEmpty(batchOrderNo))
							batchOrderNo = "000001000001";

						// For "000123004567", index is 6, giving batch "000123" and trace
						// "004567"; with an odd length the extra character goes to the trace
						// number.
						final int index = batchOrderNo.length() / 2;

						AppContext.batchNo = batchOrderNo.substring(0, index);
						AppContext.systemTrackingNumber = batchOrderNo
								.substring(index, batchOrderNo.length());

						// 读取批次号，流水号，启动一个线程
						AppContext.mPool.execute(new Runnable() {

							@Override
							public void run() {

								AppLogger.info("debug-6");

								// The sign-in send blocks on the network, so it is moved from the
								// device callback onto the pool.
								if (initing) {

									buildSigninData();
								}
							}
						});

					}

					@Override
					public void onError(int errCode, String errDesc) {

						AppLogger.info("读取批次号失败errCode:" + errCode
								+ ",errDesc:" + errDesc);
						EventBus.getDefault().post(
								UIHelper.obtainMsg(
										-100,
										mContext.getString(
												R.string.error_call_dev,
												":E16#")
												+ errCode));
					}
				}, 6000);
	}

	/**
	 * 拼装签到数据
	 */
	public void buildSigninData() {

		try {

			// Builds a SIGN_IN 8583 message from the stored trace number, terminal code, store
			// code and batch number, then sends it through BusinessTransImpl.
			ExtendPayBean extendPayBean = new ExtendPayBean();
			UnionPayBean unionPayBean = new UnionPayBean();

			// 通用报文域及公共报文域
			extendPayBean.setTransType(TransType.SIGN_IN);

			// 系统跟踪号
			unionPayBean.setSystemsTraceAuditNumber(
					(AppContext.systemTrackingNumber));
			// 受卡终端标识码
			unionPayBean.setCardAcceptorTerminalId(
					(AppContext.getTerminalCode()));
			// 受卡方标识码
			unionPayBean.setCardAcceptorId(
					(AppContext.getStoreCode()));
			// 消息类型
			unionPayBean.setMsgTypeCode("00");
			// 批次号
			unionPayBean.setBatchNo(AppContext.batchNo);
			// 网络管理信息码
			unionPayBean.setNetMngInfoCode("001");
			// 操作员代码
			unionPayBean.setOperator("01 ");

			extendPayBean.setUnionPayBean(unionPayBean);

			byte[] reqData = PosMessageEncoder.encoding(extendPayBean, null);

			BusinessTransImpl business = new BusinessTransImpl();

			// 参数赋值
			RequestTransBean request = new RequestTransBean();
			request.field5 = AppContext.getDevUniqueID();
			request.loginKey = AppContext.getLoginKey();
			request.macKey = AppContext.getMacKey();
			request.operatorCode = AppContext.getOperatorCode();

			request.setData(reqData);

			ResponseTransBean response = business.send(request);

			// responseCode is the transport result; the 8583 response code inside msg8583 is
			// checked separately below.
			if ("00".equals(response.responseCode)) {

				// 获取返回的8583报文密文
				byte[] resData = response.msg8583;

				AppLogger.info("resData length:" + resData.length);

				// 解密返回的8583报文密文,将8583转成对象
				UnionPayBean upb = PosMessageDecoder
						.decoding(resData, null);

				// 判断返回对象的数值
				if ("00".equals(upb.getResponseCode())) {

					// 如果缓存的值改变，刷新缓存信息为后台最新的
					responseBatchNo = upb.getBatchNo();

					// 获取应用数据
					String switchData = upb.getSwitchingData();

					AppLogger.info("switchData received");

					// 获得密钥
					final int lenLength = switchData.length() / 2;

					// The switching data is split evenly, first half pin key and second half mac
					// key; 64 characters give two 32-character keys.
					pinKey = switchData.substring(0, lenLength).toString();
					macKey = switchData.substring(lenLength,
							switchData.length());

					EventBus.getDefault().post(
							UIHelper.obtainMsg(2));

					// Key loading is moved to the pool, which also catches failures and reports
					// them as E09.
					startProcessSignIn();

				} else if ("97".equals(upb.getResponseCode())
						|| "96".equals(upb.getResponseCode())) {// 签到失败需要更新参数

					// reloadArgs reports the failure itself once the injection limit is reached
					reloadArgs();
				} else if ("03".equals(upb.getResponseCode())) {

					// Clearing the flag makes the next startInit run updateArgs again instead of
					// going straight to sign-in.
					AppContext.setUpdateArgsSucc(mContext, false);
					EventBus.getDefault().post(
							UIHelper.obtainMsg(
									-2,
									mContext.getString(
											R.string.init_sign_in_failed,
											mContext.getString(R.string.init_sign_in_err_03))));
				} else {
					// Any other 8583 code is shown raw after the "033?" prefix.
					EventBus.getDefault().post(
							UIHelper.obtainMsg(
									-2,
									"033?" + upb.getResponseCode()));
				}
			} else if ("01".equals(response.responseCode)) {
				// A transport code of "01" is reported as an expired login inside the sign-in
				// failure text.
				EventBus.getDefault().post(
						UIHelper.obtainMsg(
								-2,
								mContext.getString(R.string.init_sign_in_failed,
										mContext.getString(R.string.login_overdue))));
			} else {
				EventBus.getDefault().post(
						UIHelper.obtainMsg(
								-2,
								"04f?" + response.responseCode));
			}
		} catch (TimeOutException e1) {
			// Each sign-in failure below posts -2, wrapped in the init_sign_in_failed text.
			EventBus.getDefault().post(
					UIHelper.obtainMsg(
							-2,
							mContext.getString(R.string.init_sign_in_failed,
									mContext.getString(R.string.network_not_connected))));
		} catch (MacCheckException mE) {
			AppLogger.error("Initialization failed-2", mE);

			// Same errorType split as in updateArgs.
			if (1 == mE.errorType)
			{
				EventBus.getDefault().post(
						UIHelper.obtainMsg(
								-2,
								mContext.getString(R.string.init_sign_in_failed,
										mContext.getString(R.string.error_phone_mac))));
			} else {
				EventBus.getDefault().post(
						UIHelper.obtainMsg(
								-2,
								mContext.getString(R.string.init_sign_in_failed,
										mContext.getString(R.string.error_msg_8583_mac))));
			}
		} catch (Exception e1) {

			AppLogger.error("Initialization failed-2", e1);

			EventBus.getDefault().post(
					UIHelper.obtainMsg(
							-2,
							"055?" + e1.getMessage()));
		}

	}

	/**
	 * 设备发生错误后，重新更新参数并重新注入主密钥
	 */
	private void reloadArgs() {
		// Each retry counts toward the limit of 3 checked here, and it also switches the next
		// updateArgs to the master key injection path.
		if (injectMkNum >= 3) {
			// Reports the accumulated totalError, for example "E3:X," after one key load fails
			// with description X.
			EventBus.getDefault().post(
					UIHelper.obtainMsg(
							-2,
							mContext.getString(
									R.string.init_sign_in_failed,
									totalError.toString())));
			return;
		}
		// Starting from zero, the first three calls raise the count to 1, 2 and 3 and retry; the
		// fourth call finds 3 and stops.
		injectMkNum += 1;
		needUpdateMasterKey = "0";
		// updateArgs blocks on the network, and this method is also called from device callbacks,
		// so the retry is sent to the pool.
		AppContext.mPool.execute(new Runnable() {

			@Override
			public void run() {
				updateArgs();
			}
		});
	}

	/**
	 * 开始分析签到数据
	 */
	@WorkerThread
	private void startProcessSignIn() {

		// Runs processSignIn on the pool; any exception is posted as -100 with suffix E09.
		AppContext.mPool.execute(new Runnable() {

			@Override
			public void run() {
				try {
					processSignIn();
				} catch (Exception e) {

					EventBus.getDefault().post(
							UIHelper.obtainMsg(
									-100,
									mContext.getString(R.string.error_call_dev,
											":E09")));
				}
			}
		});
	}

	/** 更新秘钥 */
	protected void processSignIn() {

		// 解密密钥原文
		byte[] clearMacKey = keyProcess(macKey);

		// 导入工作秘钥
		AppContext.AcApi.acI21bLoadMacKey((byte) 0, clearMacKey,
				new LoadMacKeyListener() {

					@Override
					public void onLoadMacKeySucc() {
						// Success moves on to the pin key only while initing is true.
						AppLogger.info("导入mac密钥成功");
						if (initing) {
							injectPinkey();
						}
					}

					@Override
					public void onError(int errCode, String errDesc) {
						AppLogger.info("导入工作密钥失败:" + errCode + "," + errDesc);
						// 拼装错误信息
						if (!totalError.toString().contains(errDesc)) {
							// Each distinct description is added once, followed by a comma, so
							// repeated failures with the same text do not grow the message.
							totalError.append(errDesc).append(",");
						}
						// A failed key load restarts from the parameter update through reloadArgs,
						// within its retry limit.
						reloadArgs();
					}
				});
	}

	/**
	 * Loads the pin key half at index 0; success continues with processBatchNo.
	 */
	protected void injectPinkey() {

		// 解密密钥原文
		byte[] clearPinKey = keyProcess(pinKey);

		AppContext.AcApi.acI21bLoadPinKey((byte) 0, clearPinKey,
				new LoadPinKeyListener() {

					@Override
					public void onLoadPinKeySucc() {
						AppLogger.info("导入Pin密钥成功");
						if (initing) {
							processBatchNo();
						}
					}

					@Override
					public void onError(int errCode, String errDesc) {
						AppLogger.info("导入工作密钥失败:" + errCode + "," + errDesc);
						// 拼装错误信息
						if (!totalError.toString().contains(errDesc)) {
							// Shares totalError with processSignIn, so one description reported by
							// both loads appears only once.
							totalError.append(errDesc).append(",");
						}
						reloadArgs();
					}
				});
	}

	/**
	 * 处理批次号
	 */
	public void processBatchNo() {

		// 检测批次号，如果缓存中的批次号与签到返回一样，系统跟踪号加1
		// 如果不一样，清空系统跟踪号，并保存签到返回的批次号信息
		if (!AppContext.batchNo.equals(responseBatchNo)) {
			// 不相等 ，则更新流水号信息为空，为000001
			AppContext.systemTrackingNumber = "000001";
			// 更新批次号信息为签到返回的批次号
			AppContext.batchNo = responseBatchNo;
			// 更新批次号
			writeBatchNo(responseBatchNo);
		}
		// 相等则更新流水号信息加1
		else {
			// When the batch is unchanged, the trace number is raised by one and written back;
			// "000041" becomes 42 before formatting. A different batch instead resets the trace
			// number to "000001" and writes the batch first.
			AppContext.systemTrackingNumber = Tools
					.formatSystemTrackingNo(Integer
							.parseInt(AppContext.systemTrackingNumber) + 1);
			// 将更新后的流水号写入密码机
			writeSystemNo(AppContext.systemTrackingNumber);
		}

	}

	/**
	 * Writes the batch number to user data index 0, and only after that succeeds writes the trace
	 * number, so the two writes always happen in that order.
	 */
	private void writeBatchNo(final String batchOrderNo) {

		// 保存批次号信息
		AppContext.AcApi.acI21bSetUserData(0, batchOrderNo,
				new SetUserDataListener() {

					@Override
					public void onSetUserDataSucc() {
						AppLogger.info("保存批次号成功");
						// Writes the trace number reset in processBatchNo.
						writeSystemNo(AppContext.systemTrackingNumber);
					}

					@Override
					public void onError(int errCode, String errDesc) {
						AppLogger.info("12保存流水号失败errCode:" + errCode
								+ ",errDesc:" + errDesc);
						EventBus.getDefault().post(
								UIHelper.obtainMsg(
										-100,
										mContext.getString(
												R.string.error_call_dev,
												":E13#")
												+ errCode));
					}
				}, 6000);
	}

	/**
	 * Writes the trace number to user data index 1; its success is the final step of the chain.
	 */
	private void writeSystemNo(final String batchOrderNo) {

		// 保存流水号
		AppContext.AcApi.acI21bSetUserData(1, batchOrderNo,
				new SetUserDataListener() {

					@Override
					public void onSetUserDataSucc() {
						AppLogger.info("更新批次号+流水号，成功");

						// 初始化成功重新设置更新基础数据的值
						AppContext.updateOrders = true;

						// Marks initialization as complete and records IC as the current device
						// type before message 100 is posted.
						AppContext.setInitSuccess(mContext, true);

						AppContext.setCurrDevizeType(mContext, DevizeType.IC);
						// 连接成功,发送广播
						EventBus.getDefault().post(
								UIHelper.obtainMsg(100));
					}

					@Override
					public void onError(int errCode, String errDesc) {
						AppLogger.info("12保存流水号失败errCode:" + errCode
								+ ",errDesc:" + errDesc);
						EventBus.getDefault().post(
								UIHelper.obtainMsg(
										-100,
										mContext.getString(
												R.string.error_call_dev,
												":E14#")
												+ errCode));
					}
				}, 6000);
	}

	/**
	 * The device is closed on the pool; only the success callback is handled, and it just logs.
	 */
	@Override
	public void closeDev() {
		AppContext.mPool.execute(new Runnable() {

			@Override
			public void run() {
				AppContext.AcApi.acI21bCloseDevice(new CloseDeviceListener() {

					@Override
					public void closeSucc() {
						AppLogger.info("close the IC bluetooth --");
					}
				});
			}
		});
	}
}
