/*
 * Lets the user find and connect an ME30 card reader over Bluetooth through AppContext.newLandPos,
 * or reconnects at once to a device saved earlier. Searching, opening and reading the serial
 * number run on worker threads. Their listener callbacks post messages to handler, so view changes
 * are made in handleMessage. The flow is searchDevice, then onItemClick, then startOpenDev and
 * openDev, then OPEN_DEVICE_SUCCESS and onDevOpen, which either finishes (request codes 200 to
 * 206) or goes on to getSn. The flags isSearching and isLinking are read and written both by the
 * UI and by these callbacks.
 */
package com.bramelin.mobile.ui.newland;

import android.app.Activity;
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

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.AppLog;
import com.bramelin.mobile.R;
import com.bramelin.mobile.adptr.ishua.BtAdapter;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.bramelin.mobile.utils.vo.DevizeInfo;
import com.bramelin.mobile.utils.vo.DevizeMode;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.newland.controller.Listener.CloseDeviceListener;
import com.newland.controller.Listener.DeviceSearchListener;
import com.newland.controller.Listener.OpenDeviceListener;
import com.newland.controller.Listener.PosDetailInfoListener;
import com.newland.controller.common.DeviceInfo;
import com.newland.controller.common.POSDetailInfo;

public class BtSearchNewLand extends Activity implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	public static final int JUST_RECONN_DEV = 200;
	/**
	 * Result code set together with the "sn" extra in getSn, and with no data on Back when
	 * requestCode is 83474.
	 */
	public static final int RESULT_CODE = 904363;
	/**
	 * Message codes for handler; each failure code is the negative of its success code, and
	 * FIND_DEVICE_FINISH has the same value as JUST_RECONN_DEV.
	 */
	private static final int FIND_ONE_DEVICE = 100;
	private static final int FIND_DEVICE_FAILED = -100;
	private static final int FIND_DEVICE_FINISH = 200;
	private static final int OPEN_DEVICE_SUCCESS = 300;
	private static final int OPEN_DEVICE_FAILED = -300;
	private static final int NEXT_STEP_SUCCESS = 400;
	private static final int NEXT_STEP_FAILED = -400;

	private TextView toLinkBt;
	private Button startSearch;
	private ProgressBar progressBar;
	private ListView lvBluetooth;
	private BtAdapter bluetoothAdapter;
	private ImageView waitingForLink;

	/**
	 * Holds either the saved device loaded in onCreate or the list entry the user clicked; it is
	 * persisted with AppContext.setDeviceInfo once the device opens.
	 */
	private DevizeInfo chooseDevice;

	/**
	 * Read from the REQUEST_CODE extra, 0 when absent; it decides which branch onDevOpen and getSn
	 * take.
	 */
	private int requestCode;
	private boolean isSearching = false;
	private boolean isLinking = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 无标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The no-title feature is requested before super.onCreate and setContentView because
		// Android rejects window features once content has been set.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_bt_conn);

		TextView title = (TextView) findViewById(R.id.title_serach_bt);
		toLinkBt = (TextView) this.findViewById(R.id.to_link_bt);
		lvBluetooth = (ListView) findViewById(R.id.choose_blue_listview);
		progressBar = (ProgressBar) findViewById(R.id.choose_blue_progress_bar);
		startSearch = (Button) findViewById(R.id.choose_blue_start);
		waitingForLink = (ImageView) this.findViewById(R.id.waiting_link_bt);

		requestCode = this.getIntent().getIntExtra("REQUEST_CODE", 0);

		// With a saved ME30 Bluetooth device the search UI is hidden and the connection starts
		// immediately; otherwise the list and start button wait for the user.
		chooseDevice = AppContext.getDevizeInfo(this, DevizeType.ME30,
				DevizeMode.BLUETOOTH);
		if (chooseDevice != null) {
			// 开始连接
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
			// The adapter and click listeners exist only in this branch, so onItemClick and the
			// start button work only when no saved device was found.
			bluetoothAdapter = new BtAdapter(this);
			lvBluetooth.setAdapter(bluetoothAdapter);
			lvBluetooth.setOnItemClickListener(this);
			startSearch.setOnClickListener(this);
		}

	}

	/**
	 * Replaces the screen with the orange message and hides the list, progress bar, button and
	 * animation, so nothing further can be started from here.
	 */
	private void showFailed(String msg) {
		toLinkBt.setVisibility(View.VISIBLE);
		toLinkBt.setTextColor(this.getResources().getColor(R.color.orange));
		toLinkBt.setText(msg);
		lvBluetooth.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		startSearch.setVisibility(View.GONE);
		waitingForLink.setVisibility(View.GONE);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The background of waiting_link_bt is cast to AnimationDrawable, which runs only while
		// the window has focus.
		AnimationDrawable animationDrawable = (AnimationDrawable) this.waitingForLink
				.getBackground();
		if (hasFocus) {
			animationDrawable.start();
		} else {
			animationDrawable.stop();
		}
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onClick(View v) {
		// One button toggles the search: it starts searchDevice while isSearching is false and
		// calls stopDev otherwise.
		if (v.getId() == R.id.choose_blue_start) {
			if (isSearching == false) {
				searchDevice();
			} else {
				stopDev();
			}
		}
	}

	// 搜索蓝牙
	private void searchDevice() {
		startSearch.setText(R.string.search_bt_stop);
		progressBar.setVisibility(View.VISIBLE);
		isSearching = true;
		// The search runs on a new thread, and each result reaches the views only through handler.
		new Thread() {
			@Override
			public void run() {
				try {
					AppContext.newLandPos.searchDev(
							new DeviceSearchListener() {

								@Override
								public void discoverOneDevice(
										DeviceInfo oneDevice,
										int retCode) {
									// retCode 0 reports one device, 1 reports that the search
									// ended, and any other value fails with error_call_dev plus
									// ":D00" followed by the text that msgCodeMap gives for the
									// code.
									if (retCode == 0) {
										if (oneDevice != null
												&& !TextUtils
														.isEmpty(oneDevice.address)
												&& !TextUtils
														.isEmpty(oneDevice.bluetoothName)) {
											AppLog
													.i("newland search bt:"
															+ oneDevice.bluetoothName
															+ "address:"
															+ oneDevice.address);
											// Only devices whose Bluetooth name starts with ME30
											// are listed. The handler adds the device carried in
											// the FIND_ONE_DEVICE message to the list.
											if (oneDevice.bluetoothName
													.startsWith("ME30")) {
												// The Bluetooth address becomes id and the name
												// becomes name; openDev later rebuilds a DeviceInfo
												// from these two fields.
												DevizeInfo found = new DevizeInfo(
														DevizeType.ME30,
														DevizeMode.BLUETOOTH);
												found.id = oneDevice.address;
												found.name = oneDevice.bluetoothName;
												UIHelper.sendMsgToHandler(
														handler,
														FIND_ONE_DEVICE, found);
											}
										}
									} else if (retCode == 1) {
										UIHelper.sendMsgToHandler(handler,
												FIND_DEVICE_FINISH);
									} else {
										UIHelper.sendMsgToHandler(
												handler,
												FIND_DEVICE_FAILED,
												getString(R.string.error_call_dev, ":D00")
														+ AppContext.msgCodeMap
																.getByCode(
																		retCode,
																		CodeType.NL));
									}

								}
							}, 10000);
				} catch (Exception e) {
					AppLog.e("searchDevice,error:", e);
					// The ":D01" tag marks an exception thrown by searchDev, as opposed to a
					// failure code passed to the listener.
					UIHelper.sendMsgToHandler(handler,
							FIND_DEVICE_FAILED,
							getString(R.string.error_call_dev, ":D01"));
				}
			}

		}.start();
	}

	// stop搜索蓝牙
	private void stopDev() {
		// Does nothing unless a search is running, so onItemClick and the Back key can call it
		// without checking.
		if (isSearching == true) {
			AppLog.i("停止搜索..");
			startSearch.setText(R.string.search_bt_again);
			progressBar.setVisibility(View.GONE);
			try {
				AppContext.newLandPos.stopSearchDev(0);
			} catch (Exception e) {
				AppLog.e("stopDev ,err:", e);
				// A failure to stop is shown through OPEN_DEVICE_FAILED, which brings up the error
				// screen; isSearching is still cleared below.
				UIHelper.sendMsgToHandler(handler,
						OPEN_DEVICE_FAILED,
						getString(R.string.error_call_dev, ":D02"));
			}
			isSearching = false;
			AppLog.i("停止搜索888");
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
		// Clicks are ignored while isLinking is set, so a second device cannot be opened during a
		// connection.
		if (!isLinking) {
			chooseDevice = bluetoothAdapter.getDevizeInfo(index);
			AppLog.i("index" + index + ",click device:"
					+ chooseDevice.name + ",mac:" + chooseDevice.id);
			// The dialog is closed on each failure message, in onPause, or before
			// InitializationNewLand starts.
			Tools.showDialog(this);
			stopDev();
			startOpenDev(chooseDevice);
		}
	}

	// 开始连接蓝牙
	private void startOpenDev(final DevizeInfo di) {
		AppLog.i("start open device..." + di.name + ",address:" + di.id);
		// Set before the thread starts; failure paths clear it, and on success it stays set until
		// onDevOpen or getSn finishes.
		isLinking = true;
		new Thread() {
			@Override
			public void run() {
				try {
					openDev(di);
				} catch (Exception e) {
					isLinking = false;
					AppLog.e("openDev ,err:", e);
					UIHelper.sendMsgToHandler(handler,
							OPEN_DEVICE_FAILED,
							getString(R.string.bt_conn_fail) + ":D3");
				}
			}
		}.start();
	}

	// 正式的连接蓝牙的方法
	private void openDev(DevizeInfo devInfo) {
		DeviceInfo di = new DeviceInfo(devInfo.name, devInfo.id);
		AppContext.newLandPos.openDevice(di, new OpenDeviceListener() {

			@Override
			public void result(int retCode) {
				if (retCode == 0) {
					UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_SUCCESS);
				}
				else if(retCode == 1001) {
					UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,
							getString(R.string.search_bt_none));
					isLinking = false;
				}
				else {
					UIHelper.sendMsgToHandler(
							handler,
							OPEN_DEVICE_FAILED,
							"D4:"
									+ AppContext.msgCodeMap.getByCode(retCode,
											CodeType.NL));
					isLinking = false;
				}
			}
		});

	}

	// 连接蓝牙之后
	private void onDevOpen() {
		// requestCode 为 200~206 时只需要重新连接即可
		int isComeFromTrans = requestCode - 200;
		// Example: requestCode 203 gives 3 and only saves the device and finishes with RESULT_OK,
		// while the default 0 gives -200 and goes on to read the serial number.
		switch (isComeFromTrans) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			AppContext.setDeviceInfo(false, chooseDevice, BtSearchNewLand.this);
			setResult(RESULT_OK);
			AppLog.i("InitializationNewLand---->JUST_RECONN_DEV..success");
			AppContext.setCurrDevizeType(this, DevizeType.ME30);
			isLinking = false;
			finish();
			break;
		default:
			// 开启新的线程来获取sn
			new Thread() {
				@Override
				public void run() {
					try {
						getSn();
					} catch (Exception e) {
						// 出现异常
						isLinking = false;
						UIHelper.sendMsgToHandler(handler,
								NEXT_STEP_FAILED,
								getString(R.string.error_call_dev, ":D05"));
					}
				}
			}.start();
			break;

		}
	}

	// 获取设备sn
	private void getSn() {
		AppContext.newLandPos.getPosDetailInfo(new PosDetailInfoListener() {

			@Override
			public void result(POSDetailInfo pdi, int retCode) {
				if (retCode == 0) {
					String sn = pdi.getCSN();
					// For request codes 83474 and 90483 the serial number and device are stored
					// and returned in the launching intent's "sn" extra, and the activity finishes
					// straight from the callback.
					if (requestCode == 83474
							|| requestCode == 90483) {
						AppContext.setSn(BtSearchNewLand.this, sn);
						AppContext.setDeviceInfo(false, chooseDevice,
								BtSearchNewLand.this);
						Intent i = BtSearchNewLand.this.getIntent();
						i.putExtra("sn", sn);
						setResult(
								RESULT_CODE,
								i);
						AppLog
								.i("InitializationNewLand---->BtSearch..");
						isLinking = false;
						finish();
					} else {
						// 是否需要重新初始化
						boolean isExistSwApk = true;
						// 如果sn不一致或尚未初始化成功，需要重新初始化
						if (("").equals(AppContext.getSn())
								|| !AppContext.getSn().equals(sn)
								|| !AppContext.isInitSuccess()) {
							isExistSwApk = true;
						} else {
							isExistSwApk = false;
						}
						// 保存sn
						AppContext.setSn(BtSearchNewLand.this, sn);
						AppContext.setDeviceInfo(false, chooseDevice,
								BtSearchNewLand.this);

						if (isExistSwApk) {
							// 跳转到初始化界面
							isLinking = false;
							// The dialog is closed before InitializationNewLand takes over and
							// this activity finishes.
							Tools.closeDialog();
							startActivity(new Intent(BtSearchNewLand.this,
									InitializationNewLand.class));
							finish();
						} else {
							// 如果一致，则直接在此界面结束
							UIHelper.sendMsgToHandler(handler,
									NEXT_STEP_SUCCESS);
							isLinking = false;
						}

					}

				} else {
					AppLog.i("get sn ,errCode:" + retCode);
					UIHelper.sendMsgToHandler(
							handler,
							NEXT_STEP_FAILED,
							getString(R.string.error_call_dev, ":D06")
									+ AppContext.msgCodeMap.getByCode(retCode,
											CodeType.NL));
					// A failed serial-number read also clears AppContext.posExist.
					AppContext.posExist = false;
					isLinking = false;
				}
			}
		});

	}

	/**
	 * Created without a Looper argument, so it is bound to the thread that builds the activity,
	 * and worker results are handled there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FIND_ONE_DEVICE:
				bluetoothAdapter.addDevize((DevizeInfo) msg.obj);
				break;
			case FIND_DEVICE_FAILED:
				isSearching = false;
				startSearch.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.GONE);
				showFailed(msg.obj == null ? "" : (String) msg.obj);

				break;
			case FIND_DEVICE_FINISH:
				isSearching = false;
				startSearch.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.GONE);
				break;
			case OPEN_DEVICE_SUCCESS:
				// onDevOpen runs here so that setResult and finish are called from the handler's
				// thread.
				onDevOpen();
				break;
			case OPEN_DEVICE_FAILED:
				Tools.closeDialog();
				showFailed(msg.obj == null ? "" : (String) msg.obj);
				break;
			case NEXT_STEP_SUCCESS:
				Tools.closeDialog();
				Tools.showToast(BtSearchNewLand.this,
						getString(R.string.search_conn_succ));
				AppContext.setCurrDevizeType(BtSearchNewLand.this,
						DevizeType.ME30);
				finish();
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b;
		// Back stops any search, closes the device if a connection is in progress, returns
		// RESULT_CODE with no data for request code 83474, then finishes; other keys keep default
		// behaviour.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// 停止搜索
			stopDev();
			if (isLinking == true) {
				// 停止连接
				closeDev();
			}
			if (requestCode == 83474) {
				AppLog.i("InitializationLandi---->BtSearch,BACK");
				setResult(RESULT_CODE, null);
			}
			finish();
			b = true;
		} else {
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}

	/**
	 * 释放或终止掉当前连接设备所占用的资源,退出当前连接的程序
	 */
	private void closeDev() {
		// closeDevice is called on a worker thread, and its result code is only logged.
		new Thread() {
			@Override
			public void run() {
				AppContext.newLandPos.closeDevice(new CloseDeviceListener() {

					@Override
					public void result(int retCode) {
						AppLog.i("newLandPos.stop()..");
					}
				});
			}

		}.start();

	}

	@Override
	protected void onPause() {
		// The progress dialog is closed whenever the activity pauses so it does not outlive the
		// screen.
		Tools.closeDialog();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The handler reference is dropped once the activity is destroyed.
		handler = null;
		super.onDestroy();
	}
}
