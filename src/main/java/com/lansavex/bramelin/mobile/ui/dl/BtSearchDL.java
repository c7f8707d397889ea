/*
 * Finds and connects to a Bluetooth device of the DL type through AppContext.dlController. If a
 * device was saved earlier, onCreate opens it at once. Otherwise the user runs a search, whose
 * hits named with P27 or L0 fill the list, and then taps one to open it. Library callbacks never
 * touch views themselves: they post the message codes below to handler, which updates the screen
 * on the Handler's looper thread. After a successful open, onDevOpen either finishes at once or
 * reads the serial through getSn, which saves it and then finishes or starts InitializationDL.
 * isSearching and isLinking keep a second search or a second open from starting while one is
 * running.
 */
package com.lansavex.bramelin.mobile.ui.dl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaldalia.p27.lib.lefu.CloseDeviceListener;
import com.zaldalia.p27.lib.lefu.DeviceInfo;
import com.zaldalia.p27.lib.lefu.DeviceSearchListener;
import com.zaldalia.p27.lib.lefu.GetUserDataListener;
import com.zaldalia.p27.lib.lefu.OpenDeviceListener;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.adptr.ishua.BtAdapter;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeInfo;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeMode;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;

/**
 * Type: DL <br/>
 * Mode: 蓝牙
 */
public class BtSearchDL extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Message codes handled by handler, where negative values mark failures. JUST_RECONN_DEV is
	 * public and equal to 200, the same base that onDevOpen subtracts from requestCode.
	 */
	private static final int FIND_ONE_DEVICE = 100;
	private static final int FIND_DEVICE_FAILED = -100;
	private static final int FIND_DEVICE_FINISH = 200;
	private static final int OPEN_DEVICE_SUCCESS = 300;
	private static final int OPEN_DEVICE_FAILED = -300;
	private static final int NEXT_STEP_SUCCESS = 400;
	private static final int NEXT_STEP_FAILED = -400;
	public static final int JUST_RECONN_DEV = 200;

	private Button startSearch;
	private ProgressBar progressBar;
	private ListView lvBluetooth;
	private BtAdapter bluetoothAdapter;

	/** requestCode **/
	private int requestCode;
	/**
	 * Read from the "REQUEST_CODE_TEMP" extra, defaulting to 0. A value of 1000 makes getSn start
	 * InitializationDL for a result and keep this screen open.
	 */
	private int requestCode1;

	/**
	 * isSearching decides whether the start button begins or stops a search. isLinking stays true
	 * from startOpenDev until the open or serial step ends, which blocks list clicks and tells the
	 * back key to close the device.
	 */
	private boolean isSearching = false;
	private boolean isLinking = false;

	/**
	 * Replaced by a new dialog on every getWaitingDialog call and set to null by closeDialog.
	 */
	private static volatile ProgressDialog waitingDialog;
	private MeDevizeInfo chooseDevice;

	private ImageView waitingForLink;
	private TextView toLinkBt;
	/**
	 * Returned together with the serial for requests 904830 and 90483, and with no data when back
	 * is pressed on request 904830.
	 */
	public static final int RESULT_CODE = 906666;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FIND_ONE_DEVICE:
				bluetoothAdapter.addDevize((MeDevizeInfo) msg.obj);
				break;
			case FIND_DEVICE_FINISH:
				isSearching = false;
				startSearch.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.GONE);
				break;
			case FIND_DEVICE_FAILED:
				isSearching = false;
				startSearch.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.GONE);
				// A failure message without text shows as an empty string.
				showFailed((String) (msg.obj == null ? "" : msg.obj));
				break;
			case OPEN_DEVICE_SUCCESS:
				onDevOpen();
				break;
			case OPEN_DEVICE_FAILED:
				closeDialog();
				showFailed((String) (msg.obj == null ? "" : msg.obj));
				break;
			case NEXT_STEP_SUCCESS:
				closeDialog();
				MeTools.showToast(BtSearchDL.this, getString(R.string.search_conn_succ));
				AppContext.setMeCurrDevizeType(BtSearchDL.this, MeDevizeType.DL);
				finish();
				break;
			case NEXT_STEP_FAILED:
				closeDialog();
				showFailed((String) (msg.obj == null ? "" : msg.obj));
				break;
			}
		}
	};

	/**
	 * Hides the list, progress bar, start button and animation, so only the orange message stays
	 * visible and no retry control is shown.
	 */
	private void showFailed(String failedMsg) {
		toLinkBt.setVisibility(View.VISIBLE);
		toLinkBt.setTextColor(getResources().getColor(R.color.orange));
		toLinkBt.setText(failedMsg);
		lvBluetooth.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		startSearch.setVisibility(View.GONE);
		waitingForLink.setVisibility(View.GONE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, because Android refuses window features once content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_search_bt_conn);
		TextView title = (TextView) findViewById(R.id.title_serach_bt);
		toLinkBt = (TextView) findViewById(R.id.to_link_bt);
		lvBluetooth = (ListView) findViewById(R.id.choose_blue_listview);
		progressBar = (ProgressBar) findViewById(R.id.choose_blue_progress_bar);
		startSearch = (Button) findViewById(R.id.choose_blue_start);
		waitingForLink = (ImageView) findViewById(R.id.waiting_link_bt);
		Intent intent = getIntent();
		requestCode = intent.getIntExtra("REQUEST_CODE", 0);
		requestCode1 = intent.getIntExtra("REQUEST_CODE_TEMP", 0);
		// A saved Bluetooth DL device skips searching: the screen shows its name and the
		// animation, and opening starts right away.
		chooseDevice = AppContext.getMeDevizeInfo(BtSearchDL.this, MeDevizeType.DL, MeDevizeMode.BLUETOOTH);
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
			progressBar.setVisibility(View.INVISIBLE);
			startSearch.setVisibility(View.VISIBLE);
			bluetoothAdapter = new BtAdapter(this);
			lvBluetooth.setAdapter(bluetoothAdapter);
			lvBluetooth.setOnItemClickListener(this);
			startSearch.setOnClickListener(this);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Assumes the waiting image's background is an AnimationDrawable. It plays only while the
		// window has focus.
		AnimationDrawable anim = (AnimationDrawable) waitingForLink.getBackground();
		if (hasFocus) {
			anim.start();
		} else {
			anim.stop();
		}
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onClick(View v) {
		// The same button starts a search or stops the one in progress, depending on isSearching.
		if (v.getId() == R.id.choose_blue_start) {
			if (!isSearching) {
				searchDevice();
			} else {
				stopDev();
			}
		}
	}

	/**
	 * 搜索设备
	 */
	private void searchDevice() {
		startSearch.setText(R.string.search_bt_stop);
		progressBar.setVisibility(View.VISIBLE);
		isSearching = true;
		try {
			AppContext.dlController.startSearchDev(new DeviceSearchListener() {
				@Override
				public void discoverOneDevice(com.zaldalia.p27.lib.lefu.DeviceInfo oneDevice) {
					// Devices without a name are dropped. Only names starting with "P27" or "L0"
					// are turned into MeDevizeInfo entries and posted to the list.
					if (oneDevice != null && oneDevice.getName() != null) {
						MeA.i(oneDevice.getName());
						if ((oneDevice.getName().startsWith("P27") || oneDevice.getName().startsWith("L0"))) {
							MeDevizeInfo found = new MeDevizeInfo(MeDevizeType.DL, MeDevizeMode.BLUETOOTH);
							found.id = oneDevice.getIdentifier();
							found.name = oneDevice.getName();
							MeA.i("蓝牙名==========" + found.name);
							UIHelper.sendMsgToHandler(handler, FIND_ONE_DEVICE, found);
						}
					}
				}

				@Override
				public void discoverComplete() {
					UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FINISH);
				}
			}, false, true, 6000);
		} catch (Exception e) {
			MeA.e("searchDevice,error:", e);
			// A search that throws at start is reported with an ":E00" suffix, and handler resets
			// the button.
			UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED, getString(R.string.error_call_dev, ":E00"));
		}
	}

	/**
	 * Does nothing unless a search is running. isSearching is cleared even when stopSearchDev
	 * throws, and that error is reported with ":E01".
	 */
	private void stopDev() {
		if (isSearching) {
			MeA.i("停止搜索..");
			startSearch.setText(R.string.search_bt_again);
			progressBar.setVisibility(View.GONE);
			try {
				AppContext.dlController.stopSearchDev();
			} catch (Exception e) {
				MeA.e("stopDev ,err:", e);
				UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED, getString(R.string.error_call_dev, ":E01"));
			}
			isSearching = false;
			MeA.i("停止搜索888");
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int index, long arg3) {
		// Clicks are ignored while an open is in progress, so the same device cannot be opened
		// twice.
		if (!isLinking) {
			chooseDevice = bluetoothAdapter.getDevizeInfo(index);
			MeA.i("index" + index + ",click device:" + chooseDevice.name + ",mac:" + chooseDevice.id);
			getWaitingDialog().show();
			// The running search is stopped before the chosen device is opened.
			stopDev();
			startOpenDev(chooseDevice);
		}
	}

	/***************************************************************************
	 * 初始化对话框
	 **************************************************************************/
	private ProgressDialog getWaitingDialog() {
		// Builds a fresh dialog on every call. It can be closed with back but not by touching
		// outside it.
		if (waitingDialog != null) {
			waitingDialog = null;
		}
		waitingDialog = new ProgressDialog(BtSearchDL.this);
		waitingDialog.setMessage(getString(R.string.waiting));
		waitingDialog.setIndeterminate(false);
		waitingDialog.setCancelable(true);
		waitingDialog.setCanceledOnTouchOutside(false);
		return waitingDialog;
	}

	/***************************************************************************
	 * close dialog
	 **************************************************************************/
	private void closeDialog() {
		// Cancels the dialog only if it is showing and then drops the reference, so later calls do
		// nothing.
		if (waitingDialog != null) {
			if (waitingDialog.isShowing()) {
				waitingDialog.cancel();
			}
			waitingDialog = null;
		}
	}

	/**************************************************************************
	 * 开启设备
	 **************************************************************************/
	private void startOpenDev(MeDevizeInfo di) {
		// Copies the stored id and name into the library's DeviceInfo type. isLinking is set
		// before openDev, so an exception thrown right away resets it and is reported with ":E02".
		com.zaldalia.p27.lib.lefu.DeviceInfo device = new com.zaldalia.p27.lib.lefu.DeviceInfo();
		device.setIdentifier(di.id);
		device.setName(di.name);
		try {
			isLinking = true;
			openDev(device);
		} catch (Exception e) {
			isLinking = false;
			MeA.e("openDev ,err:", e);
			UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED, getString(R.string.bt_conn_fail) + ":E02");
		}
	}

	/**************************************************************************
	 * 打开蓝牙
	 **************************************************************************/
	private void openDev(com.zaldalia.p27.lib.lefu.DeviceInfo chooseDevice) {
		// Start time for the elapsed-time log written on success.
		final long startTime = System.currentTimeMillis();
		MeA.i("open device..." + chooseDevice.getName());
		AppContext.dlController.openDevice(chooseDevice, new OpenDeviceListener() {
			@Override
			public void openSucc() {
				MeA.i("open device success");
				timeAnalysis("openDevice", startTime);
				UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_SUCCESS);
			}

			@Override
			public void onError(int errCode, String errDesc) {
				// Only the error path clears isLinking here. On success it stays set until
				// onDevOpen or getSn finishes.
				isLinking = false;
				MeA.i("open device failed");
				UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED, getString(R.string.bt_conn_fail) + ":E03");
			}
		});
	}

	/**************************************************************************
	 * 耗时统计
	 **************************************************************************/
	private void timeAnalysis(String from, long startTime) {
		// Logs the milliseconds elapsed since startTime. For example, a start of 1000 and a now of 1350
		// logs 350.
		long elapsed = System.currentTimeMillis() - startTime;
		Log.i("++++++++++++++++", "++++++++++++++++  " + from + "  " + elapsed);
	}

	/**************************************************************************
	 * 设备打开回调
	 **************************************************************************/
	private void onDevOpen() {
		// Request codes 200 to 205 only reconnect: for example, 203 gives 3 and finishes without
		// reading the serial. Any other code, including the default 0 (which gives -200) or
		// 904830, goes on to getSn.
		int isComeFromTrans = requestCode - 200;
		if (isComeFromTrans != 0 && isComeFromTrans != 1
				&& isComeFromTrans != 2
				&& isComeFromTrans != 3 && isComeFromTrans != 4
				&& isComeFromTrans != 5) {
			try {
				getSn();
			} catch (Exception e) {
				isLinking = false;
				UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED, getString(R.string.error_call_dev, ":E04"));
			}
		} else {
			// Saves the device, returns RESULT_OK and sets the current device type without any
			// serial check.
			AppContext.setMeDeviceInfo(false, chooseDevice, BtSearchDL.this);
			setResult(RESULT_OK);
			MeA.i("InitializationLandi---->" + "" + "JUST_RECONN_DEV" + ".." + "success");
			isLinking = false;
			AppContext.setMeCurrDevizeType(BtSearchDL.this, MeDevizeType.DL);
			finish();
		}
	}

	private void getSn() {
		final long startTime = System.currentTimeMillis();
		AppContext.dlController.getUserData(1, new GetUserDataListener() {
			@Override
			public void onError(int errCode, String errDesc) {
				MeA.i("get sn ,errCode:" + errCode + ",:errDesc" + errDesc);
				UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED, getString(R.string.error_call_dev, ":E05#") + errCode);
				isLinking = false;
			}

			@Override
			public void onGetUserDataSucc(String sn) {
				MeA.i("get the sn succ:" + sn);
				// For request 904830 or 90483, the serial and device are saved and the serial goes
				// back to the caller in the launching intent, with no initialization check.
				if (requestCode == 904830 || requestCode == 90483) {
					AppContext.setSn(BtSearchDL.this, sn);
					AppContext.setMeDeviceInfo(false, chooseDevice, BtSearchDL.this);
					Intent intent = getIntent();
					intent.putExtra("sn", sn);
					setResult(RESULT_CODE, intent);
					MeA.i("InitializationLandi---->BtSearch..");
					isLinking = false;
					finish();
				} else {
					// Initialization is needed when no serial is stored yet, or when the stored
					// one differs from this one. It is also needed when the serials match but
					// AppContext does not report a successful initialization. For example, a
					// stored "A" read again as "A" after a successful initialization skips it.
					boolean initFlg = false;
					if ("".equals(AppContext.getSn())) {
						initFlg = true;
					} else {
						if (AppContext.getSn().equals(sn)) {
							if (AppContext.isInitSuccess()) {
								initFlg = false; // 不需要再初始化
							} else {
								initFlg = true; // 需要初始化
							}
						} else {
							initFlg = true;
						}
					}

					// The new serial is stored before branching, so the next connection compares
					// against it.
					AppContext.setSn(BtSearchDL.this, sn);
					AppContext.setMeDeviceInfo(false, chooseDevice, BtSearchDL.this);
					if (!initFlg) {
						// NEXT_STEP_SUCCESS closes the dialog, shows the success toast, sets the
						// device type and finishes.
						UIHelper.sendMsgToHandler(handler, NEXT_STEP_SUCCESS);
						isLinking = false;
					} else {
						isLinking = false;
						closeDialog();
						long elapsed = System.currentTimeMillis() - startTime;
						Log.i("===============", "============  getUserData " + elapsed);
						// When requestCode1 is 1000, InitializationDL starts for result 4096 with
						// "REQUEST_CODE_TEMP" set to 1001, and this screen stays open. Otherwise
						// it starts normally and this screen finishes.
						if (requestCode1 == 1000) {
							Intent intent = new Intent(BtSearchDL.this, InitializationDL.class);
							intent.putExtra("REQUEST_CODE_TEMP", 1001);
							startActivityForResult(intent, 4096);
						} else {
							startActivity(new Intent(BtSearchDL.this, InitializationDL.class));
							finish();
						}
					}

				}
			}
		}, 6000);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only passes the result on, so result 4096 from InitializationDL gets no handling here.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flg;
		// Back stops any search, closes the device if an open is pending, returns RESULT_CODE with
		// no data for request 904830, finishes, and consumes the key.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			flg = true;
			stopDev();
			if (isLinking) {
				closeDev();
			}
			if (requestCode == 904830) {
				MeA.i("InitializationTy---->" + "BtSearch" + ",BACK");
				setResult(RESULT_CODE, null);
			}
			finish();
		} else {
			flg = super.onKeyDown(keyCode, event);
		}
		return flg;
	}

	/**
	 * The close callback only logs, and nothing waits for it.
	 */
	private void closeDev() {
		AppContext.dlController.closeDevice(new CloseDeviceListener() {
			@Override
			public void closeSucc() {
				MeA.i("close the MF bluetooth --");
			}
		});
	}

	@Override
	protected void onPause() {
		// Closes the waiting dialog whenever the activity leaves the foreground, so it is not left
		// showing over a paused window.
		closeDialog();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Library callbacks that arrive after this point pass the null handler to
		// UIHelper.sendMsgToHandler.
		handler = null;
		super.onDestroy();
	}

}
