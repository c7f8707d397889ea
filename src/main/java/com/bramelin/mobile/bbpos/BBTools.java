/*
 * Drives a Bluetooth card reader through the shared caller held on AppContext: it scans for
 * readers, connects to a chosen one, reads its serial, and registers the terminal with a server.
 * Results go out as EventBus posts, either DevizeInfo objects for found readers or UIHelper
 * messages with numeric codes. Most work is queued on AppContext.mPool, and results return through
 * the caller's callbacks, which also update the isSearching and isLinking flags. connect acts only
 * when a DevizeInfo was given to the constructor, and isNotBind then picks server initialization
 * or a serial read after the link comes up.
 */
package com.bramelin.mobile.bbpos;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.support.annotation.MainThread;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.bbpos.wisepad.WisePadController;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.R;
import com.bramelin.mobile.base.machine.BaseBlueTools;
import com.bramelin.mobile.client.bean.lefut.BBPOSInitializationResult;
import com.bramelin.mobile.client.message.LefuTMsgParser;
import com.bramelin.mobile.http.facade.Caller;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.bramelin.mobile.utils.vo.DevizeInfo;
import com.bramelin.mobile.utils.vo.DevizeMode;
import com.bramelin.mobile.utils.vo.DevizeType;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class BBTools extends BaseBlueTools {
	public final static int REQUEST_CODE = 83474;
	/**
	 * Set when a scan is queued and cleared by its error, timeout or exception paths;
	 * stopSearchBlueTooth calls the caller only while it is true.
	 */
	private boolean isSearching = false;
	/**
	 * When true, startOpenDev queues a disconnect before opening again; getSN clears it once the
	 * serial step finishes.
	 */
	private boolean isLinking = false;
	/**
	 * Cleared once initialize has handled a server reply, whether accepted or rejected, but not
	 * when the request throws.
	 */
	private boolean initing = true;
	private DevizeInfo mDevizeInfo;
	/**
	 * Chosen by connect: true sends a fresh connection straight to startInit, false reads the
	 * serial through getSN instead.
	 */
	private boolean isNotBind;
	private Activity mContext;
	/**
	 * onDevOpen treats values 200 to 205 as a reconnect that skips server initialization.
	 */
	private int requestCode;

	/**
	 * Without a DevizeInfo, a later connect call only records its arguments and logs.
	 */
	public BBTools(Activity context) {
		mContext = context;
	}

	public BBTools(Activity context, int requestCode) {
		mContext = context;
		this.requestCode = requestCode;
	}

	public BBTools(Activity context, DevizeInfo info) {
		mContext = context;
		mDevizeInfo = info;
	}

	@Override
	public void connect(boolean isNotBind, int requestcode) {
		this.isNotBind = isNotBind;
		this.requestCode = requestcode;
		LefuLogger.error("mDevizeInfo========" + mDevizeInfo);
		// The connecting indicator and the open run only for the device given at construction.
		if (mDevizeInfo != null) {
			Tools.showConnecting(mContext);
			startOpenDev(mDevizeInfo);
		}
	}

	@Override
	public void startSearchBlueTooth(String type) {
		// Set before the job is queued, so a stop request that arrives before the scan starts
		// still reaches stopScanBTv2.
		isSearching = true;
		AppContext.mPool.execute(new Runnable() {

			@Override
			public void run() {
				try {
					AppContext.bTbbposCaller.searchDevice(new onBTv2DeviceListRefreshCallback() {
						@Override
						public void callback(int resultcode, List<BluetoothDevice> foundDevices) {
							LefuLogger.info("searchDevice -- SUCC" + foundDevices.toString());
							if (resultcode == BTbbposCallback.RESULT_OK) {
								// One DevizeInfo event is posted per found reader, typed M188 over
								// Bluetooth, with the Bluetooth name and hardware address; an
								// empty list posts nothing.
								for (int i = 0; i < foundDevices.size(); i++) {
									DevizeInfo newDevice = new DevizeInfo(DevizeType.M188, DevizeMode.BLUETOOTH);
									newDevice.name = foundDevices.get(i).getName();
									newDevice.id = foundDevices.get(i).getAddress();
									EventBus.getDefault().post(newDevice);
								}
							}
						}
					}, new onErrorCallback() {
						@Override
						public void callback(int resultCode, WisePadController.Error errorState, String errorMessage) {
							isSearching = false;
							// Error states outside these eight post no message, although the flag
							// is still cleared.
							if (errorState == WisePadController.Error.TIMEOUT) {
								EventBus.getDefault().post(UIHelper.obtainMsg(-100, "V10设备没有回复"));
							} else if (errorState == WisePadController.Error.UNKNOWN) {
								EventBus.getDefault().post(UIHelper.obtainMsg(-100, "V10未知错误"));
							} else if (errorState == WisePadController.Error.DEVICE_BUSY) {
								EventBus.getDefault().post(UIHelper.obtainMsg(-100, "V10装置忙碌"));
							} else if (errorState == WisePadController.Error.COMM_ERROR) {
								EventBus.getDefault().post(UIHelper.obtainMsg(-100, "V10通讯错误"));
							} else if (errorState == WisePadController.Error.FAIL_TO_START_BTV4) {
								EventBus.getDefault().post(UIHelper.obtainMsg(-100, "V10开启蓝牙失败"));
							} else if (errorState == WisePadController.Error.COMM_LINK_UNINITIALIZED) {
								EventBus.getDefault().post(UIHelper.obtainMsg(-100, "V10蓝牙未连接"));
							} else if (errorState == WisePadController.Error.BTV4_ALREADY_STARTED) {
								EventBus.getDefault().post(UIHelper.obtainMsg(-100, "V10蓝牙已经开启"));
							} else if (errorState == WisePadController.Error.BTV4_NOT_SUPPORTED) {
								EventBus.getDefault().post(UIHelper.obtainMsg(-100, "V10设备不支持"));
							}
						}
					}, new onBTv2ScanTimeoutCallback() {
						@Override
						public void callback(int resultCode) {
							isSearching = false;
							// A scan that ends by timeout posts code 200 with no text, which tells
							// subscribers the search is over.
							EventBus.getDefault().post(UIHelper.obtainMsg(200));
						}

					});
				} catch (Exception e) {
					isSearching = false;
					LefuLogger.error("searchDevice,error:", e);
					// Failure to even start the scan is reported as -100 with the F00 suffix.
					EventBus.getDefault().post(UIHelper.obtainMsg(-100, mContext.getString(R.string.error_call_dev, ":F00")));
				}
			}
		});
	}

	@Override
	public void stopSearchBlueTooth(String type) {
		if (isSearching) {
			LefuLogger.info("停止搜索..");
			try {
				AppContext.bTbbposCaller.stopScanBTv2();
			} catch (Exception e) {
				LefuLogger.error("stopDev ,err:", e);
				EventBus.getDefault().post(UIHelper.obtainMsg(-300, mContext.getString(R.string.error_call_dev, ":F01")));
			}
			// The flag is cleared even when stopScanBTv2 throws, so a second stop call does
			// nothing.
			isSearching = false;
			LefuLogger.info("停止搜索888");
		}
	}

	@Override
	public void startOpenDev(final DevizeInfo di) {
		// 如果已经连接.先关闭
		if (isLinking) {
			// closeDev only queues the disconnect on the pool and does not wait for it before the
			// open task is queued.
			closeDev();
		}
		LefuLogger.info("start open device..." + di.name + ",address:" + di.id);
		AppContext.mPool.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// Set on the worker thread before opening; on success it stays true until
					// getSN clears it.
					isLinking = true;
					openDev(di);
				} catch (Exception e) {
					isLinking = false;
					LefuLogger.error("openDev ,err:", e);
					EventBus.getDefault().post(UIHelper.obtainMsg(-300, mContext.getString(R.string.bt_conn_fail) + ":F02"));
				}
			}
		});
	}

	@Override
	public void closeDev() {
		AppContext.mPool.execute(new Runnable() {
			@Override
			public void run() {
				LefuLogger.info("bTbbposCaller.stop()..");
				if (AppContext.bTbbposCaller != null) {
					AppContext.bTbbposCaller.disconnectBTv2();
				}
			}
		});
	}

	@WorkerThread
	private void openDev(final DevizeInfo chooseDevice) {
		// getRemoteDevice takes the stored id as a MAC address and throws on a malformed one;
		// because this is outside the try, that exception reaches startOpenDev's catch and is
		// reported as F02.
		BluetoothDevice bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(chooseDevice.id); // address
		try {
			LefuLogger.info("打开设备。。");
			AppContext.bTbbposCaller.connectBTv2(new onBTv2ConnectedCallback() {
				@Override
				public void callback(int resultCode) {
					// A connection reported as successful continues to server initialization or to
					// the serial read, depending on isNotBind.
					if (resultCode == BTbbposCallback.RESULT_OK) {
						LefuLogger.info("connectBTv2---succ");
						if (isNotBind) {
							startInit();
						} else {
							getSN(chooseDevice);
						}
					} else {
						LefuLogger.error("connectBTv2---fail");
						// A non-OK connect result is reported as -300, the same code used for open
						// failures.
						EventBus.getDefault().post(UIHelper.obtainMsg(-300, "V01设备异常"));
					}
				}
			}, bluetoothDevice, new onErrorCallback() {
				@Override
				public void callback(int resultCode, WisePadController.Error errorState, String errorMessage) {
					LefuLogger.info("connectBTv4----" + errorMessage);
					if (errorState == WisePadController.Error.TIMEOUT) {
						EventBus.getDefault().post(UIHelper.obtainMsg(-100, "V10设备没有回复"));
					} else if (errorState == WisePadController.Error.UNKNOWN) {
						EventBus.getDefault().post(UIHelper.obtainMsg(-100, "V10未知错误"));
					} else if (errorState == WisePadController.Error.DEVICE_BUSY) {
						EventBus.getDefault().post(UIHelper.obtainMsg(-100, "V10装置忙碌"));
					} else if (errorState == WisePadController.Error.COMM_ERROR) {
						EventBus.getDefault().post(UIHelper.obtainMsg(-100, "V10通讯错误"));
					} else if (errorState == WisePadController.Error.FAIL_TO_START_BTV4) {
						EventBus.getDefault().post(UIHelper.obtainMsg(-100, "V10开启蓝牙失败"));
					} else if (errorState == WisePadController.Error.COMM_LINK_UNINITIALIZED) {
						EventBus.getDefault().post(UIHelper.obtainMsg(-100, "V10蓝牙未连接"));
					} else if (errorState == WisePadController.Error.BTV4_ALREADY_STARTED) {
						EventBus.getDefault().post(UIHelper.obtainMsg(-100, "V10蓝牙已经开启"));
					} else if (errorState == WisePadController.Error.BTV4_NOT_SUPPORTED) {
						EventBus.getDefault().post(UIHelper.obtainMsg(-100, "V10设备不支持"));
					}
				}
			});
		} catch (Exception e1) {
			// Exceptions thrown by connectBTv2 itself are reported as V02, separate from the
			// device's own error callback.
			LefuLogger.error("open err");
			EventBus.getDefault().post(UIHelper.obtainMsg(-300, "V02设备异常"));
		}
	}

	@WorkerThread
	private void getSN(final DevizeInfo chooseDevice) {
		AppContext.bTbbposCaller.getDeviceInfo(new onReturnDeviceInfoCallback() {
			@Override
			public void callback(int resultCode, Hashtable<String, String> deviceInfoData) {
				if (resultCode == BTbbposCallback.RESULT_OK) {
					// The serial is the first 14 characters of the emvKsn entry; for example, a
					// 20-character KSN keeps its first 14.
					String emvKsn = deviceInfoData.get("emvKsn");
					LefuLogger.info("getDeviceInfo--SUCEE--SN:" + emvKsn);
					// An empty or missing KSN posts nothing and leaves isLinking set.
					if (!TextUtils.isEmpty(emvKsn)) {
						String ksn = emvKsn.substring(0, 14);
						AppContext.setSn(mContext, ksn);
						AppContext.setDeviceInfo(false, chooseDevice, mContext);
						LefuLogger.info("Initialization BBPOS---->BtSearch..");
						// Code 817 is posted only after the serial and the chosen device have been
						// saved.
						EventBus.getDefault().post(UIHelper.obtainMsg(817));
						isLinking = false;
					}
				} else {
					// A failed device-info read posts 818 and clears the link flag.
					EventBus.getDefault().post(UIHelper.obtainMsg(818, mContext.getString(R.string.error_call_dev, ":V05设备异常")));
					isLinking = false;
				}
			}
		}, null);
	}

	@MainThread
	private void onDevOpen() {
		// Offsets 0 to 5 correspond to request codes 200 to 205; for example, 203 gives 3 and only
		// saves the device and posts 100, while 206 gives 6 and runs startInit.
		int isComeFromTrans = requestCode - 200;
		if (isComeFromTrans == 0 || isComeFromTrans == 1 || isComeFromTrans == 2 || isComeFromTrans == 3 || isComeFromTrans == 4 || isComeFromTrans == 5) {
			AppContext.setDeviceInfo(false, mDevizeInfo, mContext);
			LefuLogger.info("Initializationbpos-bt---->JUST_RECONN_DEV..success");
			isLinking = false;
			AppContext.setCurrDevizeType(mContext, DevizeType.M188);
			EventBus.getDefault().post(UIHelper.obtainMsg(100));
		} else {
			startInit();
		}
	}

	@Override
	@MainThread
	public void startInit() {
		// Although marked for the main thread, this only queues the network job, so it returns at
		// once.
		initialize();
	}

	private void initialize() {
		AppContext.mPool.execute(new Thread() {
			@Override
			public void run() {
				try {
					// The form carries the saved serial, customer number, operator code, device
					// unique ID and login key, so the serial must be stored first, as getSN does.
					Map<String, String> params = new HashMap<>();
					params.put("s", AppContext.getSn());
					params.put("c", AppContext.getCustomerNo());
					params.put("oc", AppContext.getOperatorCode());
					params.put("pm", AppContext.getDevUniqueID());
					params.put("lk", AppContext.getLoginKey());
					String rev = Caller.doPost1(params, "", "https://v.paydemo.example/mes/bb/si");
					LefuLogger.info("--BBpos参数更新初始化--" + rev);
					// The raw reply is logged and then parsed; a parse failure falls into the
					// catch below.
					BBPOSInitializationResult result = LefuTMsgParser.parseBBPOSInitializationResult(rev);
					LefuLogger.info("-初始化成功返回resultCode--OPERATE_SUCCESS---" + result.resultCode);
					// Result code "00" means accepted; the shop number and terminal code are saved
					// as store and terminal codes, initialization is marked done, order refresh is
					// flagged, and 100 is posted.
					if ("00".equals(result.resultCode)) {
						AppContext.setStoreCode(mContext, result.shopNo);
						AppContext.setTerminalCode(mContext, result.posCati);
						AppContext.setInitSuccess(mContext, true);
						AppContext.updateOrders = true;
						AppContext.setCurrDevizeType(mContext, DevizeType.M188);
						EventBus.getDefault().post(UIHelper.obtainMsg(100));
					} else {
						// A rejection forwards the server's own message under -100.
						EventBus.getDefault().post(UIHelper.obtainMsg(-100, result.resultMsg));
					}
					initing = false;
				} catch (Exception e) {
					// Network or parse exceptions post their message as -100.
					EventBus.getDefault().post(UIHelper.obtainMsg(-100, e.getMessage()));
				}
			}
		});
	}
}
