/*
 * Runs an activity that connects a Bluetooth card reader through AppContext.bTbbposCaller. It
 * either reconnects at once to the device saved in AppContext or lets the user scan for devices
 * and pick one from a list. Work with the reader runs on background threads, and its callbacks
 * post codes to handler, which updates the views on the main thread and starts the next step.
 * After a connection, onDevOpen either returns straight to the caller or reads the reader's serial
 * number. With that number it returns it as a result, opens the initialization screen or finishes.
 * The flags isSearching and isLinking stop a second scan or connection from starting while one is
 * running.
 */
package com.bramelin.mobile.bbpos;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bbpos.wisepad.WisePadController.Error;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.AppLogger;
import com.bramelin.mobile.R;
import com.bramelin.mobile.adptr.ishua.BtAdapter;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.bramelin.mobile.utils.vo.DevizeInfo;
import com.bramelin.mobile.utils.vo.DevizeMode;
import com.bramelin.mobile.utils.vo.DevizeType;

import java.util.Hashtable;
import java.util.List;

/**
 * 搜索蓝牙设备和连接
 */
@Deprecated
public class BtSearchBTbbpos extends Activity implements
		AdapterView.OnItemClickListener, View.OnClickListener {
	private ListView lvBluetooth;
	private ProgressBar progressBar;
	private Button startSearch;
	/**
	 * Created only when no saved device exists; it stays null on the direct-reconnect path, and
	 * the search callback checks for that.
	 */
	private BtAdapter bluetoothAdapter;// 扫描到的设备列表的适配器（相当于数据）
	/**
	 * Message codes for handler. Negative values mark failures, and each of these carries its text
	 * in msg.obj.
	 */
	private static final int FIND_ONE_DEVICE = 100;
	private static final int FIND_DEVICE_FAILED = -100;

	private static final int FIND_DEVICE_FINISH = 200;

	private static final int OPEN_DEVICE_SUCCESS = 300;
	private static final int OPEN_DEVICE_FAILED = -300;

	private static final int NEXT_STEP_SUCCESS = 400;
	private static final int NEXT_STEP_FAILED = -400;

	private double opentimeout = 10;
	/**
	 * Toggles the search button between start and stop; handler clears it when a scan fails or
	 * times out.
	 */
	private boolean isSearching = false;// 是否在搜索
	/**
	 * Blocks repeated list clicks while a connection is under way; each failure path in the
	 * callbacks resets it to false.
	 */
	private boolean isLinking = false;// 是否在连接
	private TextView toLinkBt;

	/**
	 * The device being connected: the saved one from onCreate or the one picked in onItemClick.
	 * onDevOpen and getSn store it once the connection works.
	 */
	private DevizeInfo chooseDevice;
	/**
	 * Read from the launching intent, defaulting to 0. It chooses the branch taken after
	 * connecting and in getSn, and on back press.
	 */
	private int requestCode;
	private ImageView waitingForLink;
	/**
	 * Equals the lowest request code that onDevOpen treats as a plain reconnect.
	 */
	public static final int JUST_RECONN_DEV = 200;
	/**
	 * Result code used with setResult to return the serial number, and when backing out of request
	 * 83474.
	 */
	public static final int RESULT_CODE = 904352;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before setContentView, so it comes first here.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		AppLogger.info("初始化界面M188");
		setContentView(R.layout.search_bt_conn);
		TextView title = (TextView) findViewById(R.id.title_serach_bt);

		toLinkBt = (TextView) findViewById(R.id.to_link_bt);
		lvBluetooth = (ListView) findViewById(R.id.choose_blue_listview);
		progressBar = (ProgressBar) findViewById(R.id.choose_blue_progress_bar);
		startSearch = (Button) findViewById(R.id.choose_blue_start);
		waitingForLink = (ImageView) findViewById(R.id.waiting_link_bt);

		requestCode = getIntent().getIntExtra("REQUEST_CODE", 0);
		// A saved Bluetooth M188 device skips the list and connects straight away, with only the
		// waiting animation showing.
		chooseDevice = AppContext.getDevizeInfo(this, DevizeType.M188,
				DevizeMode.BLUETOOTH);
		if (null != chooseDevice) {
			title.setText(R.string.search_conn_ing);
			toLinkBt.setVisibility(View.VISIBLE);
			toLinkBt.setText(chooseDevice.name);
			waitingForLink.setVisibility(View.VISIBLE);
			lvBluetooth.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			startSearch.setVisibility(View.GONE);
			startOpenDev(chooseDevice);
		} else {
			title.setText(R.string.search_and_conn);
			waitingForLink.setVisibility(View.GONE);
			lvBluetooth.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
			startSearch.setVisibility(View.VISIBLE);
			// The scan UI is wired only in this branch, so the list and search button respond only
			// when no saved device was found.
			bluetoothAdapter = new BtAdapter(this);
			lvBluetooth.setAdapter(bluetoothAdapter);
			lvBluetooth.setOnItemClickListener(this);
			startSearch.setOnClickListener(this);
		}

	}

	/**
	 * Replaces every other view with the reason text in orange, leaving the screen in an end state
	 * with no retry button.
	 */
	private void showFailed(String reason) {
		toLinkBt.setVisibility(View.VISIBLE);
		toLinkBt.setTextColor(getResources().getColor(R.color.orange));
		toLinkBt.setText(reason);
		lvBluetooth.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		startSearch.setVisibility(View.GONE);
		waitingForLink.setVisibility(View.GONE);
	}

	/**
	 * Starts the connect animation only while the window has focus, because frame animations
	 * started earlier in onCreate may not play. It runs even when the image is hidden.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		AnimationDrawable anim = (AnimationDrawable) waitingForLink
				.getBackground();
		if (hasFocus) {
			anim.start();
		} else {
			anim.stop();
		}
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onClick(View view) {
		// The same button starts a scan or stops the running one, depending on isSearching.
		if (view.getId() == R.id.choose_blue_start) {// 点击搜索设备
			if (!isSearching) {
				searchDevice();
			} else {
				stopDev();
			}
		}
	}

	private void searchDevice() {
		// 在这里让扫描设备符号变为停止，菊花转。
		(startSearch).setText(R.string.search_bt_stop);
		(progressBar).setVisibility(View.VISIBLE);
		// Set before the thread starts, so a quick second tap goes to stopDev instead of starting
		// another scan.
		isSearching = true;
		AppLogger.info("开始搜索设备");
		// 开始搜索设备
		new Thread() {
			public void run() {
				try {
					// The caller reports results through three callbacks. It reports found
					// devices, errors mapped to FIND_DEVICE_FAILED texts, and the end of the scan
					// window as FIND_DEVICE_FINISH.
					AppContext.bTbbposCaller.searchDevice(
							new onBTv2DeviceListRefreshCallback() {

								@Override
								public void callback(int resultcode,
										List<BluetoothDevice> foundDevices) {
									AppLogger
											.info("searchDevice -- SUCC"
													+ foundDevices.toString());

									// Devices are dropped when the result is not RESULT_OK or when
									// no list adapter exists, as on the saved-device path.
									if (resultcode == BTbbposCallback.RESULT_OK
											&& bluetoothAdapter != null) {
										for (int i = 0; i < foundDevices.size(); i++) {
											// Each found device is carried in its own
											// FIND_ONE_DEVICE message, which the handler adds to
											// the list.
											DevizeInfo newDevice = new DevizeInfo(
													DevizeType.M188,
													DevizeMode.BLUETOOTH);
											newDevice.name = foundDevices
													.get(i).getName();
											newDevice.id = foundDevices.get(i)
													.getAddress();
											// Copies the field once, because onDestroy sets
											// handler to null and this callback may run after
											// that.
											Handler h = handler;
											if (h != null) {
												h.obtainMessage(FIND_ONE_DEVICE,
														newDevice).sendToTarget();
											}
										}
									}
								}
							}, new onErrorCallback() {

								@Override
								public void callback(int resultCode,
										Error errorState, String errorMessage) {
									// Only the listed error states post a message. Any other state
									// leaves the spinner running until the scan-timeout callback
									// arrives.
									if (errorState == Error.TIMEOUT) {// 开始搜索设备没有回复
										UIHelper.sendMsgToHandler(handler,
												FIND_DEVICE_FAILED,
												"V10设备没有回复");
									} else if (errorState == Error.UNKNOWN) {// 开始搜索设备未知错误
										UIHelper.sendMsgToHandler(handler,
												FIND_DEVICE_FAILED,
												"V10未知错误");
									} else if (errorState == Error.DEVICE_BUSY) {
										UIHelper.sendMsgToHandler(handler,
												FIND_DEVICE_FAILED,
												"V10装置忙碌");
									} else if (errorState == Error.COMM_ERROR) {
										UIHelper.sendMsgToHandler(handler,
												FIND_DEVICE_FAILED,
												"V10通讯错误");
									} else if (errorState == Error.FAIL_TO_START_BTV4) {
										UIHelper.sendMsgToHandler(handler,
												FIND_DEVICE_FAILED,
												"V10开启蓝牙失败");
									} else if (errorState == Error.COMM_LINK_UNINITIALIZED) {
										UIHelper.sendMsgToHandler(handler,
												FIND_DEVICE_FAILED,
												"V10蓝牙未连接");
									} else if (errorState == Error.BTV4_ALREADY_STARTED) {
										UIHelper.sendMsgToHandler(handler,
												FIND_DEVICE_FAILED,
												"V10蓝牙已经开启");
									} else if (errorState == Error.BTV4_NOT_SUPPORTED) {
										UIHelper.sendMsgToHandler(handler,
												FIND_DEVICE_FAILED,
												"V10设备不支持");
									}
								}
							}, new onBTv2ScanTimeoutCallback() {

								@Override
								public void callback(int resultCode) {
									// The end of the scan window is a normal finish: the list
									// stays and the button offers to search again.
									UIHelper.sendMsgToHandler(handler,
											FIND_DEVICE_FINISH);
								}
							});
				} catch (Exception e) {
					// Failures thrown while starting the scan are shown with the F00 code.
					AppLogger.error("searchDevice,error:", e);
					UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED,
							getString(R.string.error_call_dev, ":F00"));
				}
			}

		}.start();
	}

	/**
	 * Does nothing unless a scan is running, so onItemClick and the back key can call it without
	 * harm.
	 */
	private void stopDev() {
		if (isSearching) {
			AppLogger.info("停止搜索..");
			(startSearch).setText(R.string.search_bt_again);
			(progressBar).setVisibility(View.GONE);

			try {
				AppContext.bTbbposCaller.stopScanBTv2();
			} catch (Exception e) {
				AppLogger.error("stopDev ,err:", e);
				UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,
						getString(R.string.error_call_dev, ":F01"));
			}
			// Cleared even when stopScanBTv2 throws, so the button state and the flag stay in
			// step.
			isSearching = false;
			AppLogger.info("停止搜索888");
		}
	}

	/**
	 * The first tap sets isLinking, and later taps are ignored until a failure path clears it.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// 选中列表中某个设备条目，开始选择此设备，开启此设备
		if (!isLinking) {
			isLinking = true;
			chooseDevice = bluetoothAdapter.getDevizeInfo(position);
			Tools.showDialog(this);
			// Stops scanning before connecting, so the picked device is not still being scanned
			// for.
			stopDev();
			startOpenDev(chooseDevice);
		}
	}

	private void startOpenDev(DevizeInfo di) {
		AppLogger.info("start open device..." + di.name + ",address:" + di.id);
		final String address = di.id;
		new Thread() {
			public void run() {
				try {
					// Also set here because the saved-device path in onCreate reaches this method
					// without passing through onItemClick.
					isLinking = true;

					openDev(address);

				} catch (Exception e) {
					isLinking = false;
					AppLogger.error("openDev ,err:", e);
					UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,
							getString(R.string.bt_conn_fail) + ":F02");
				}
			}
		}.start();

	}

	/**
	 * Looks up the remote device by its stored address and asks the caller to connect. Success
	 * posts OPEN_DEVICE_SUCCESS. The other outcomes clear isLinking and post a failure with a V01,
	 * V02 or V11 code.
	 */
	private void openDev(String address) {

		BluetoothDevice bluetoothDevice = BluetoothAdapter
				.getDefaultAdapter().getRemoteDevice(address);
		try {
			AppLogger.info("打开设备。。");
			// Error states here are reported with FIND_DEVICE_FAILED, so handler also resets the
			// search button and the isSearching flag.
			AppContext.bTbbposCaller.connectBTv2(new onBTv2ConnectedCallback() {

				@Override
				public void callback(int resultCode) {
					if (resultCode == BTbbposCallback.RESULT_OK) {
						AppLogger.info("connectBTv2---succ");
						UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_SUCCESS);
					} else {
						isLinking = false;
						UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,
								"V01设备异常");
					}
				}
			}, bluetoothDevice, new onErrorCallback() {

				@Override
				public void callback(int resultCode, Error errorState,
						String errorMessage) {
					AppLogger.info("connectBTv4----" + errorMessage);
					isLinking = false;
					if (errorState == Error.TIMEOUT) {
						UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED,
								"V11设备没有回复");
					} else if (errorState == Error.UNKNOWN) {
						UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED,
								"V11未知错误");
					} else if (errorState == Error.DEVICE_BUSY) {
						UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED,
								"V11装置忙碌");
					} else if (errorState == Error.COMM_ERROR) {
						UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED,
								"V11通讯错误");
					} else if (errorState == Error.FAIL_TO_START_BTV4) {
						UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED,
								"V11开启蓝牙失败");
					} else if (errorState == Error.COMM_LINK_UNINITIALIZED) {
						UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED,
								"V11蓝牙未连接");
					} else if (errorState == Error.BTV4_ALREADY_STARTED) {
						UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED,
								"V11蓝牙已经开启");
					} else if (errorState == Error.BTV4_NOT_SUPPORTED) {
						UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED,
								"V11设备不支持");
					}
				}
			});
		} catch (Exception e) {
			// Catches failures thrown while starting the connection and reports them with the V02
			// code.
			AppLogger.error("open err");
			isLinking = false;
			UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED, "V02设备异常");
		}
	}

	/**
	 * Runs on the main thread from handler. Request codes 200 to 205 only need the link, so the
	 * device is saved and the activity returns RESULT_OK at once. For example, 203 gives 3 and
	 * finishes, while 0 gives -200 and goes on to getSn.
	 */
	private void onDevOpen() {// 找到设备并且连接后的动作
		int isComeFromTrans = requestCode - 200;
		if (isComeFromTrans == 0
				|| isComeFromTrans == 1
				|| isComeFromTrans == 2
				|| isComeFromTrans == 3
				|| isComeFromTrans == 4
				|| isComeFromTrans == 5) {
			AppContext.setDeviceInfo(false, chooseDevice, this);
			setResult(RESULT_OK);

			AppLogger.info("Initializationbpos-bt---->JUST_RECONN_DEV..success");
			isLinking = false;
			AppContext.setCurrDevizeType(this, DevizeType.M188);
			finish();

		} else {
			// Reading the serial talks to the reader, so it runs off the main thread like the
			// other device calls.
			new Thread() {
				public void run() {
					try {
						getSn();
					} catch (Exception e) {
						isLinking = false;
						UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED,
								getString(R.string.error_call_dev, ":E04"));
					}
				}
			}.start();
		}
	}

	/**
	 * Reads the device info table and takes its emvKsn entry. An empty or missing value, a non-OK
	 * result or an error callback ends with NEXT_STEP_FAILED and a V05, V03 or V04 code.
	 */
	private void getSn() {
		AppContext.bTbbposCaller.getDeviceInfo(
				new onReturnDeviceInfoCallback() {

					@Override
					public void callback(int resultCode,
							Hashtable<String, String> deviceInfoData) {
						if (resultCode == BTbbposCallback.RESULT_OK) {
							final String emvKsn = deviceInfoData.get("emvKsn");
							AppLogger.info("getDeviceInfo--SUCEE--SN:"
									+ emvKsn);
							if (!TextUtils.isEmpty(emvKsn)) {
								// The serial stored and returned is the first 14 characters of
								// emvKsn.
								final String ksn = emvKsn.substring(0, 14);
								// These two request codes only want the serial. It is saved, put
								// in the launching intent under "sn" and returned with
								// RESULT_CODE.
								if (requestCode == 83474
										|| requestCode == 90483) {
									AppContext.setSn(BtSearchBTbbpos.this, ksn);
									AppContext.setDeviceInfo(false,
											chooseDevice, BtSearchBTbbpos.this);
									Intent data = BtSearchBTbbpos.this
											.getIntent();
									data.putExtra("sn", ksn);
									setResult(RESULT_CODE, data);
									AppLogger
											.info("InitializationDralero---->BtSearch..");
									isLinking = false;
									finish();
								} else {
									// Initialization is skipped only when the stored serial is
									// non-empty, equals the new one, and AppContext reports a
									// finished initialization. A new or changed reader always
									// needs setup.
									boolean needInit = true;
									// 判断流程：
									// 1.如果物理上的SN码和上次存储在本地中的不一样，需要走初始化
									// 2.如果物理上的SN码和上次存储在本地中的一样的话，那么再判断刷卡器是否初始化完成
									if (!"".equals(AppContext.getSn())
											&& AppContext.getSn().equals(
													ksn)) {
										if (AppContext.isInitSuccess()) {
											needInit = false;
										}
									}

									// Stored only after the comparison above, because storing it
									// first would make every reader look unchanged.
									AppContext.setSn(BtSearchBTbbpos.this, ksn);
									AppContext.setDeviceInfo(false,
											chooseDevice, BtSearchBTbbpos.this);
									if (needInit) {
										isLinking = false;
										Tools.closeDialog();
										BtSearchBTbbpos.this
												.startActivity(new Intent(
														BtSearchBTbbpos.this,
														InitializationBBPOS_BT.class));// BBPOS-初始化
										BtSearchBTbbpos.this.finish();
									} else {
										UIHelper.sendMsgToHandler(handler,
												NEXT_STEP_SUCCESS);
										isLinking = false;
									}
								}
							} else {
								UIHelper.sendMsgToHandler(
										handler,
										NEXT_STEP_FAILED,
										getString(R.string.error_call_dev,
												":V05设备异常"));
								isLinking = false;
							}

						} else {
							UIHelper.sendMsgToHandler(handler,
									NEXT_STEP_FAILED,
									getString(R.string.error_call_dev, ":V03设备异常"));
							isLinking = false;
						}

					}
				}, new onErrorCallback() {

					@Override
					public void callback(int resultCode, Error errorState,
							String errorMessage) {
						UIHelper.sendMsgToHandler(
								handler,
								NEXT_STEP_FAILED,
								getString(R.string.error_call_dev,
										":V04:" + errorMessage));
						isLinking = false;
					}
				});
	}

	/**
	 * Runs on the main thread, so every view change and every call to onDevOpen made on the device
	 * callback threads goes through here.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Adds a single device per message, in the order the search callback sends them.
			case FIND_ONE_DEVICE:
				bluetoothAdapter.addDevize((DevizeInfo) msg.obj);
				break;

			// Also used by openDev for connection errors, so it closes the dialog shown in
			// onItemClick too.
			case FIND_DEVICE_FAILED:
				Tools.closeDialog();
				isSearching = false;
				(startSearch).setText(R.string.search_bt_again);
				(progressBar).setVisibility(View.GONE);
				showFailed(msg.obj == null ? "" : (String) msg.obj);
				break;
			case FIND_DEVICE_FINISH:
				isSearching = false;
				(startSearch).setText(R.string.search_bt_again);
				(progressBar).setVisibility(View.GONE);
				break;
			// Continues the flow on the main thread, because onDevOpen may call setResult and
			// finish.
			case OPEN_DEVICE_SUCCESS:
				onDevOpen();
				break;
			case OPEN_DEVICE_FAILED:
				Tools.closeDialog();
				showFailed(msg.obj == null ? "" : (String) msg.obj);
				break;
			// Reached when the reader's serial is unchanged and already initialized, so the
			// current device type is set and the screen closes.
			case NEXT_STEP_SUCCESS:
				Tools.closeDialog();
				Tools.showToast(BtSearchBTbbpos.this,
						getString(R.string.search_conn_succ));
				AppContext.setCurrDevizeType(BtSearchBTbbpos.this,
						DevizeType.M188);

				BtSearchBTbbpos.this.finish();
				break;
			case NEXT_STEP_FAILED:
				Tools.closeDialog();
				showFailed(msg.obj == null ? "" : (String) msg.obj);
				break;

			default:
				break;
			}

		}
	};

	/**
	 * Back stops any scan and disconnects a link in progress before finishing. For request 83474
	 * it sets RESULT_CODE with no data, so the caller gets no serial.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			stopDev();
			if (isLinking) {
				closeDev();
			}
			if (requestCode == 83474) {
				AppLogger.info("Initializationbbpos-bt---->BtSearch,BACK");
				setResult(RESULT_CODE, null);
			}
			finish();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Disconnects on a new thread and skips the call when the shared caller is null.
	 */
	private void closeDev() {
		new Thread() {
			public void run() {
				AppLogger.info("bTbbposCaller.stop()..");
				if (AppContext.bTbbposCaller != null) {
					AppContext.bTbbposCaller.disconnectBTv2();
				}
			}
		}.start();
	}

	/**
	 * Closes the progress dialog whenever the activity leaves the foreground, so it does not
	 * outlive the screen.
	 */
	@Override
	protected void onPause() {
		Tools.closeDialog();
		super.onPause();
	}

	/**
	 * Clearing handler lets later callbacks see null; the search callback checks for this before
	 * sending.
	 */
	protected void onDestroy(){
		handler = null;
		super.onDestroy();
	}

}
