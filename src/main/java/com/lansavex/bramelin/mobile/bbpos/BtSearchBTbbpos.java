/*
 * Lets the user pick and connect a Bluetooth card reader through the shared caller in AppContext,
 * either reconnecting a saved device at once or scanning and listing nearby ones. Scan, connect
 * and device-info calls run on worker threads, and their callbacks post message codes to the
 * handler, which changes the views. After a connection, the request code decides between returning
 * at once and reading the device serial. That serial is stored and then decides whether to finish,
 * hand the serial back, or launch the initialization screen. The isSearching and isLinking flags
 * are read and written by both the UI and worker threads: isSearching toggles the button between
 * search and stop, and isLinking blocks a second connect.
 */
package com.lansavex.bramelin.mobile.bbpos;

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

import com.bbpos.wisepad.WisePadController;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.adptr.ishua.BtAdapter;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeInfo;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeMode;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;

import java.util.Hashtable;
import java.util.List;

/**
 * Both listeners are registered only in the search path of onCreate, so list taps and button
 * clicks never arrive while a saved device is being reconnected.
 */
public class BtSearchBTbbpos extends Activity implements
		AdapterView.OnItemClickListener, View.OnClickListener {
	/**
	 * Message codes for the handler; the three failure codes are the negatives of FIND_ONE_DEVICE,
	 * OPEN_DEVICE_SUCCESS and NEXT_STEP_SUCCESS, and failure messages carry their text in msg.obj.
	 */
	private static final int FIND_DEVICE_FINISH = 200;
	private static final int FIND_ONE_DEVICE = 100;
	private static final int FIND_DEVICE_FAILED = -100;
	private static final int OPEN_DEVICE_SUCCESS = 300;
	private static final int OPEN_DEVICE_FAILED = -300;
	private static final int NEXT_STEP_SUCCESS = 400;
	private static final int NEXT_STEP_FAILED = -400;
	/**
	 * Result code used to hand the serial back in the "sn" extra, and also set with null data when
	 * the back key is pressed and requestCode is 83474.
	 */
	public static final int RESULT_CODE = 904352;	
	
	/**
	 * Has the same value as the offset onDevOpen subtracts from requestCode.
	 */
	public static final int JUST_RECONN_DEV = 200;
	/**
	 * List adapter, created only when no saved device exists; it stays null in the reconnect path,
	 * which is why the scan callback checks it before posting devices.
	 */
	private BtAdapter bluetoothAdapter;
	/**
	 * Built on the main thread with the activity, so every view change requested by worker
	 * callbacks runs here in order.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FIND_DEVICE_FAILED:
				MeTools.closeDialog();
				isSearching = false;
				startSearch.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.GONE);
				// A failure posted without text shows an empty message.
				showFailed(msg.obj == null ? "" : (String) msg.obj);
				break;
			case FIND_ONE_DEVICE:
				// The message carries the device found.
				bluetoothAdapter.addDevize((MeDevizeInfo) msg.obj);
				break;
			case FIND_DEVICE_FINISH:
				// Ends the search state but keeps every listed device so the user can still tap
				// one.
				isSearching = false;
				startSearch.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.GONE);
				break;
			case OPEN_DEVICE_SUCCESS:
				// Connection is up; onDevOpen either returns to the caller or starts the serial
				// read.
				onDevOpen();
				break;
			case OPEN_DEVICE_FAILED:
				MeTools.closeDialog();
				showFailed(msg.obj == null ? "" : (String) msg.obj);
				break;
			case NEXT_STEP_FAILED:
				MeTools.closeDialog();
				showFailed(msg.obj == null ? "" : (String) msg.obj);
				break;
			case NEXT_STEP_SUCCESS:
				// Reached only when the serial matched the stored one and initialization had
				// already succeeded.
				MeTools.closeDialog();
				MeTools.showToast(BtSearchBTbbpos.this,
						getString(R.string.search_conn_succ));
				AppContext.setMeCurrDevizeType(BtSearchBTbbpos.this,
						MeDevizeType.M188);
				finish();
				break;
			}
		}
	};
	// 超时时间
	private double opentimeout = 10;
	private MeDevizeInfo chooseDevice;
	private ListView lvBluetooth;
	private ProgressBar progressBar;
	private Button startSearch;
	private boolean isSearching = false;
	private ImageView waitingForLink;
	private TextView toLinkBt;
	/**
	 * Falls back to 0 when the extra is absent, which onDevOpen treats as a request that needs the
	 * serial read.
	 */
	private int requestCode;
	private boolean isLinking = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so this runs first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		MeA.i("初始化界面M188");
		setContentView(R.layout.me_search_bt_conn);
		TextView title = ((TextView) findViewById(R.id.title_serach_bt));
		toLinkBt = ((TextView) findViewById(R.id.to_link_bt));
		lvBluetooth = ((ListView) findViewById(R.id.choose_blue_listview));
		progressBar = ((ProgressBar) findViewById(R.id.choose_blue_progress_bar));
		startSearch = ((Button) findViewById(R.id.choose_blue_start));
		waitingForLink = ((ImageView) findViewById(R.id.waiting_link_bt));
		requestCode = getIntent().getIntExtra("REQUEST_CODE", 0);

		// A saved Bluetooth device skips scanning: the list and button are hidden and the connect
		// starts straight away.
		chooseDevice = AppContext.getMeDevizeInfo(this, MeDevizeType.M188,
				MeDevizeMode.BLUETOOTH);
		if (chooseDevice != null) {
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
			// The bar keeps its layout space until a search starts.
			progressBar.setVisibility(View.INVISIBLE);
			startSearch.setVisibility(View.VISIBLE);
			bluetoothAdapter = new BtAdapter(this);
			lvBluetooth.setAdapter(bluetoothAdapter);
			lvBluetooth.setOnItemClickListener(this);
			startSearch.setOnClickListener(this);
		}
	}

	/**
	 * Replaces the whole screen with the orange message and hides the list and button, so no retry
	 * is offered here.
	 */
	private void showFailed(String msg) {
		toLinkBt.setVisibility(View.VISIBLE);
		toLinkBt.setTextColor(getResources().getColor(R.color.orange));
		toLinkBt.setText(msg);
		lvBluetooth.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		startSearch.setVisibility(View.GONE);
		waitingForLink.setVisibility(View.GONE);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// AnimationDrawable cannot start before the window has focus, so the waiting spinner is
		// driven from focus changes rather than from onCreate.
		AnimationDrawable anim = (AnimationDrawable) waitingForLink
				.getBackground();
		if (hasFocus) {
			anim.start();
		} else {
			anim.stop();
		}
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * One button toggles between starting a scan and stopping the running one, using isSearching.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.choose_blue_start) {
			if (!isSearching) {
				searchDevice();
			} else {
				stopDev();
			}
		}
	}

	private void searchDevice() {
		startSearch.setText(R.string.search_bt_stop);
		progressBar.setVisibility(View.VISIBLE);
		isSearching = true;

		MeA.i("开始搜索设备");

		// The caller's scan call runs off the main thread; results come back through the three
		// callbacks below.
		new Thread() {
			@Override
			public void run() {
				try {
					// 搜索设备
					AppContext.mEBTbbposCaller.searchDevice(
							new onBTv2DeviceListRefreshCallback() {

								@Override
								public void callback(int resultcode,
										List<BluetoothDevice> foundDevices) {
									MeA.i("searchDevice -- SUCC"
											+ foundDevices.toString());
									if (resultcode != 0) {
									} else {
										// 搜索到设备，显示出来
										if (bluetoothAdapter != null) {
											// Each refresh posts every device in the list it
											// receives, one FIND_ONE_DEVICE message per device,
											// each carrying its own MeDevizeInfo whose id is the
											// Bluetooth address.
											for (int i = 0; i < foundDevices
													.size(); i++) {
												MeDevizeInfo newDevice = new MeDevizeInfo(
														MeDevizeType.M188,
														MeDevizeMode.BLUETOOTH);
												newDevice.name = foundDevices
														.get(i)
														.getName();
												newDevice.id = foundDevices
														.get(i)
														.getAddress();
												UIHelper.sendMsgToHandler(
														handler,
														FIND_ONE_DEVICE, newDevice);
											}
										}
									}
								}
							}, new onErrorCallback() {

								@Override
								public void callback(int resultCode,
										WisePadController.Error errorState, String errorMessage) {
									// Each listed error maps to its own text; an error not in this
									// chain posts nothing and leaves the search state unchanged.
									if (errorState == WisePadController.Error.TIMEOUT) {
										UIHelper.sendMsgToHandler(handler,
												FIND_DEVICE_FAILED, "V10设备没有回复");
									} else if (errorState == WisePadController.Error.UNKNOWN) {
										UIHelper.sendMsgToHandler(handler,
												FIND_DEVICE_FAILED, "V10未知错误");
									} else if (errorState == WisePadController.Error.DEVICE_BUSY) {
										UIHelper.sendMsgToHandler(handler,
												FIND_DEVICE_FAILED, "V10装置忙碌");
									} else if (errorState == WisePadController.Error.COMM_ERROR) {
										UIHelper.sendMsgToHandler(handler,
												FIND_DEVICE_FAILED, "V10通讯错误");
									} else if (errorState == WisePadController.Error.FAIL_TO_START_BTV4) {
										UIHelper.sendMsgToHandler(handler,
												FIND_DEVICE_FAILED, "V10开启蓝牙失败");
									} else if (errorState == WisePadController.Error.COMM_LINK_UNINITIALIZED) {
										UIHelper.sendMsgToHandler(handler,
												FIND_DEVICE_FAILED, "V10蓝牙未连接");
									} else if (errorState == WisePadController.Error.BTV4_ALREADY_STARTED) {
										UIHelper.sendMsgToHandler(handler,
												FIND_DEVICE_FAILED, "V10蓝牙已经开启");
									} else if (errorState == WisePadController.Error.BTV4_NOT_SUPPORTED) {
										UIHelper.sendMsgToHandler(handler,
												FIND_DEVICE_FAILED, "V10设备不支持");
									}
								}
							}, new onBTv2ScanTimeoutCallback() {

								@Override
								public void callback(int resultCode) {
									// The end of the scan period resets the search button.
									UIHelper.sendMsgToHandler(handler,
											FIND_DEVICE_FINISH);
								}
							});
				} catch (Exception e) {
					MeA.e("searchDevice,error:", e);
					// A throw from the scan call itself is shown with the F00 suffix.
					UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED,
							getString(R.string.error_call_dev, ":F00"));
				}
			}
		}.start();

	}

	/**
	 * Does nothing when no scan runs, so onItemClick and the back key call it without checking.
	 */
	private void stopDev() {
		if (isSearching) {
			MeA.i("停止搜索..");
			startSearch.setText(R.string.search_bt_again);
			progressBar.setVisibility(View.GONE);

			try {
				AppContext.mEBTbbposCaller.stopScanBTv2();
			} catch (Exception e) {
				MeA.e("stopDev ,err:", e);
				// A failure to stop is shown through the failed screen with the F01 suffix.
				UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,
						getString(R.string.error_call_dev, ":F01"));
			}
			// Cleared even when stopping threw, so the next click starts a new scan.
			isSearching = false;
			MeA.i("停止搜索888");
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Taps are ignored while a connect is in progress; the flag is cleared again on each
		// failure path and when the flow ends.
		if (!isLinking) {
			isLinking = true;
			chooseDevice = bluetoothAdapter.getDevizeInfo(position);
			MeTools.showDialog(BtSearchBTbbpos.this);
			// The scan is stopped before the connect starts.
			stopDev();
			startOpenDev(chooseDevice);
		}

	}

	private void startOpenDev(MeDevizeInfo di) {
		MeA.i("start open device..." + di.name + ",address:"
				+ di.id);
		// The id is the address taken from getAddress during the scan, or the one stored with the
		// saved device.
		final String address = di.id;
		new Thread() {
			@Override
			public void run() {
				try {
					// A tap sets isLinking before this starts; a saved device opened by onCreate sets
					// it here. Every failure path clears it again so that the list can be tapped.
					isLinking = true;
					openDev(address);
				} catch (Exception e) {
					isLinking = false;
					MeA.e("openDev ,err:", e);
					UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,
							getString(R.string.bt_conn_fail) + ":F02");
				}
			}
		}.start();
	}

	private void openDev(String address) {
		// getRemoteDevice rejects a malformed address with an exception; it sits outside the try
		// below, so startOpenDev's catch reports it with F02.
		BluetoothDevice bluetoothDevice = BluetoothAdapter.getDefaultAdapter()
				.getRemoteDevice(address);

		try {
			MeA.i("打开设备。。");
			AppContext.mEBTbbposCaller.connectBTv2(new onBTv2ConnectedCallback() {

				@Override
				public void callback(int resultCode) {
					// On success isLinking stays set; onDevOpen or the serial read clears it once
					// the flow ends.
					if (resultCode == BTbbposCallback.RESULT_OK) {
						MeA.i("connectBTv2---succ");
						UIHelper.sendMsgToHandler(handler,
								OPEN_DEVICE_SUCCESS);
					} else {
						isLinking = false;
						UIHelper.sendMsgToHandler(handler,
								OPEN_DEVICE_FAILED, "V01设备异常");
					}
				}
			}, bluetoothDevice, new onErrorCallback() {

				@Override
				public void callback(int resultCode, WisePadController.Error errorState,
						String errorMessage) {
					MeA.i("connectBTv4----" + errorMessage);
					isLinking = false;
					// Connect errors are posted as FIND_DEVICE_FAILED, so besides showing the text
					// the handler also resets the search button and isSearching.
					if (errorState == WisePadController.Error.TIMEOUT) {
						UIHelper.sendMsgToHandler(handler,
								FIND_DEVICE_FAILED, "V11设备没有回复");
					} else if (errorState == WisePadController.Error.UNKNOWN) {
						UIHelper.sendMsgToHandler(handler,
								FIND_DEVICE_FAILED, "V11未知错误");
					} else if (errorState == WisePadController.Error.DEVICE_BUSY) {
						UIHelper.sendMsgToHandler(handler,
								FIND_DEVICE_FAILED, "V11装置忙碌");
					} else if (errorState == WisePadController.Error.COMM_ERROR) {
						UIHelper.sendMsgToHandler(handler,
								FIND_DEVICE_FAILED, "V11通讯错误");
					} else if (errorState == WisePadController.Error.FAIL_TO_START_BTV4) {
						UIHelper.sendMsgToHandler(handler,
								FIND_DEVICE_FAILED, "V11开启蓝牙失败");
					} else if (errorState == WisePadController.Error.COMM_LINK_UNINITIALIZED) {
						UIHelper.sendMsgToHandler(handler,
								FIND_DEVICE_FAILED, "V11蓝牙未连接");
					} else if (errorState == WisePadController.Error.BTV4_ALREADY_STARTED) {
						UIHelper.sendMsgToHandler(handler,
								FIND_DEVICE_FAILED, "V11蓝牙已经开启");
					} else if (errorState == WisePadController.Error.BTV4_NOT_SUPPORTED) {
						UIHelper.sendMsgToHandler(handler,
								FIND_DEVICE_FAILED, "V11设备不支持");
					}
				}

			});

		} catch (Exception e) {
			// A throw from the connect call itself clears the flag and shows the V02 text.
			MeA.e("open err");
			isLinking = false;
			UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,
					"V02设备异常");
		}
	}

	private void onDevOpen() {
		// Request codes 200 to 205 return at once: 203 gives 3 and finishes with RESULT_OK, while
		// 210 gives 10 and the default 0 gives -200, and both of those go on to read the serial.
		int isComeFromTrans = requestCode - 200;
		if (isComeFromTrans == 0
				|| isComeFromTrans == 1
				|| isComeFromTrans == 2
				|| isComeFromTrans == 3
				|| isComeFromTrans == 4
				|| isComeFromTrans == 5) {
			/*** 不关闭连接,返回交易 **/
			AppContext.setMeDeviceInfo(false, chooseDevice, BtSearchBTbbpos.this);
			setResult(RESULT_OK);
			MeA.i("Initializationbpos-bt---->JUST_RECONN_DEV..success");
			isLinking = false;
			AppContext.setMeCurrDevizeType(this, MeDevizeType.M188);
			finish();
		} else {
			// The serial read goes to a worker thread because onDevOpen runs on the main thread
			// inside the handler.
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

	private void getSn() {
		// 获取设备序列号
		AppContext.mEBTbbposCaller.getDeviceInfo(
				new onReturnDeviceInfoCallback() {

					@Override
					public void callback(int resultCode,
							Hashtable<String, String> deviceInfoData) {
						if (resultCode == BTbbposCallback.RESULT_OK) {
							// The serial comes from the "emvKsn" entry, and only its first 14
							// characters are kept and stored.
							String sn = deviceInfoData.get("emvKsn");
							MeA.i("getDeviceInfo--SUCEE--SN:" + sn);
							if (!TextUtils.isEmpty(sn)) {
								String ksn = sn.substring(0, 14);
								if (requestCode == 83474
										|| requestCode == 90483) {
									/*** 系统初始化 && 中心登录初始化 **/
									AppContext.setSn(BtSearchBTbbpos.this, ksn);
									AppContext.setMeDeviceInfo(false, chooseDevice, BtSearchBTbbpos.this);
									// The serial goes back to the caller both in storage and in
									// the "sn" extra of the returned intent.
									Intent intent = getIntent();
									intent.putExtra("sn", ksn);
									setResult(RESULT_CODE, intent);
									MeA.i("InitializationDralero---->BtSearch..");
									isLinking = false;
									finish();
								} else {
									// A new reader is assumed when the stored serial is empty or
									// differs, or when it matches but initialization has not
									// succeeded; for example stored "" gives true, and a match
									// with successful initialization gives false.
									boolean isNowPos = false;
									if ("".equals(AppContext.getSn()) || !AppContext.getSn().equals(ksn)) {
										isNowPos = true;
									} else {
										if (!AppContext.isInitSuccess()) {
											isNowPos = true;
										} else {
											isNowPos = false;
										}
									}
									// The serial and device are saved in both cases before
									// deciding which screen comes next.
									AppContext.setSn(BtSearchBTbbpos.this, ksn);
									AppContext.setMeDeviceInfo(false, chooseDevice, BtSearchBTbbpos.this);
									if (isNowPos) {
										isLinking = false;
										// This branch closes the dialog itself because it finishes
										// directly rather than through a handler message.
										MeTools.closeDialog();
										startActivity(new Intent(
												BtSearchBTbbpos.this,
												InitializationBBPOS_BT.class));
										finish();
									} else {
										UIHelper.sendMsgToHandler(handler,
												NEXT_STEP_SUCCESS);
										isLinking = false;
									}
								}
							} else {
								// An empty or missing serial ends with the V05 text.
								UIHelper.sendMsgToHandler(handler,
										NEXT_STEP_FAILED, getString(
												R.string.error_call_dev,
												":V05设备异常"));
								isLinking = false;
							}
						} else {
							UIHelper.sendMsgToHandler(handler,
									NEXT_STEP_FAILED, getString(
											R.string.error_call_dev, ":V03设备异常"));
							isLinking = false;
						}
					}
				}, new onErrorCallback() {

					@Override
					public void callback(int resultCode, WisePadController.Error errorState,
							String errorMessage) {
						// Device-info errors are shown with V04 followed by the library's own
						// error text.
						UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED,
								getString(R.string.error_call_dev, ":V04:"
										+ errorMessage));
						isLinking = false;
					}
				});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean onkeyRtn = false;
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// Back stops any scan, and if a connect or serial read is still running it also
			// disconnects before the screen closes.
			stopDev();
			if (isLinking) {
				closeDev();
			}
			if (requestCode == 83474) {
				// 系统初始化
				MeA.i("Initializationbbpos-bt---->BtSearch,BACK");
				// Only this request code gets a result on back; other callers receive the default
				// cancelled result.
				setResult(RESULT_CODE, null);
			}
			finish();
			onkeyRtn = true;
		} else {
			onkeyRtn = super.onKeyDown(keyCode, event);
		}
		return onkeyRtn;
	}

	private void closeDev() {
		new Thread() {
			public void run() {
				MeA.i("bTbbposCaller.stop()..");
				// The disconnect runs on its own thread and is skipped when no caller exists.
				if (AppContext.mEBTbbposCaller != null) {
					AppContext.mEBTbbposCaller.disconnectBTv2();
				}
			}
		}.start();
	}

	@Override
	protected void onPause() {
		// The progress dialog is closed whenever the activity leaves the foreground so it is not
		// left showing over another screen.
		MeTools.closeDialog();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		handler = null;
		super.onDestroy();
	}
}
