/*
 * Lets the user pick an MF-type Bluetooth device and open a connection to it. Depending on the
 * caller's request code, it then either returns at once or reads the device serial number and
 * decides whether initialization must run next. onCreate reconnects straight away to a device
 * already stored in AppContext, or else shows a list that searchDevice fills. Device calls run on
 * background threads, and their listener callbacks mostly report back through handler as message
 * codes. isSearching and isLinking are shared by the button, list, back key and callbacks.
 */
package com.bramelin.mobile.ui.mf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.adptr.ishua.BtAdapter;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.bramelin.mobile.utils.vo.DevizeInfo;
import com.bramelin.mobile.utils.vo.DevizeMode;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.mf.mpos.lefu.CloseDeviceListener;
import com.mf.mpos.lefu.DeviceInfo;
import com.mf.mpos.lefu.DeviceSearchListener;
import com.mf.mpos.lefu.GetUserDataListener;
import com.mf.mpos.lefu.OpenDeviceListener;

/** 
 * @Title: BtSearchMF.java
 * @Description:mf设备的搜索与连接
 */
public class BtSearchMF extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/** 找到一个设备 */
	private static final int FIND_ONE_DEVICE = 100;
	/** 搜索设备失败 */
	private static final int FIND_DEVICE_FAILED = -100;
	/** 搜索设备完成 */
	private static final int FIND_DEVICE_FINISH = 200;
	/** 开启设备成功 */
	private static final int OPEN_DEVICE_SUCCESS = 300;
	/** 开启设备失败 */
	private static final int OPEN_DEVICE_FAILED = -300;
	/** 下一步操作成功 */
	private static final int NEXT_STEP_SUCCESS = 400;
	/** 下一步操作失败 */
	private static final int NEXT_STEP_FAILED = -400;

	/** 只打开蓝牙 */
	public final static int JUST_RECONN_DEV = 200;

	/**
	 * Result code sent back with the serial number from getSn, and on a back-key exit when
	 * requestCode is 904830.
	 */
	public static final int RESULT_CODE = 904833;

	/**
	 * 6000, passed as the timeout to both the device search and the serial-number read.
	 */
	private final static Integer TIME_OUT = 1000 * 6;

	/** 是否正在搜索 */
	private boolean isSearching = false;
	/** 是否正在连接 */
	private boolean isLinking = false;

	/** 请求码 */
	private int requestCode;

	/** 等待连接的动画 */
	private ImageView waitingForLink;
	/** 正在连接的蓝牙名称 */
	private TextView toLinkBt;
	/** 蓝牙列表listView */
	private ListView lvBluetooth;
	/** 进度条 */
	private ProgressBar progressBar;
	/** 开始，停止搜索的button */
	private Button startSearch;
	/** 蓝牙列表适配器 */
	private BtAdapter bluetoothAdapter;
	/** 已经选择好的设备 */
	private DevizeInfo chooseDevice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The title bar must be removed before setContentView, because requesting a window feature
		// after content is set throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_bt_conn);
		A.i("currDevizeTYpe---天喻蓝牙连接 -----"
				+ AppContext.getCurrDevizeType());
		TextView title = (TextView) findViewById(R.id.title_serach_bt);
		toLinkBt = (TextView) findViewById(R.id.to_link_bt);
		lvBluetooth = (ListView) findViewById(R.id.choose_blue_listview);
		progressBar = (ProgressBar) findViewById(R.id.choose_blue_progress_bar);
		startSearch = (Button) findViewById(R.id.choose_blue_start);
		waitingForLink = (ImageView) findViewById(R.id.waiting_link_bt);
		// A missing REQUEST_CODE extra gives 0, which onDevOpen treats as a request to read the
		// serial number.
		requestCode = this.getIntent().getIntExtra("REQUEST_CODE", 0);

		// A stored MF Bluetooth device skips the list and is reconnected immediately; otherwise
		// the empty list is shown and waits for the user to start a search.
		chooseDevice = AppContext.getDevizeInfo(this, DevizeType.MF,
				DevizeMode.BLUETOOTH);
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

			// Adapter and listeners are set only in this branch, so bluetoothAdapter stays null on
			// the stored-device path, where the list and button are hidden.
			bluetoothAdapter = new BtAdapter(this);
			lvBluetooth.setAdapter(bluetoothAdapter);
			lvBluetooth.setOnItemClickListener(this);
			startSearch.setOnClickListener(this);
		}

	}

	/** 展示失败信息 */
	private void showFailed(String errorMsg) {
		// Replaces the screen with the error text in orange and hides list, progress and button,
		// so no retry is offered from this screen.
		toLinkBt.setVisibility(View.VISIBLE);
		toLinkBt.setTextColor(getResources().getColor(R.color.orange));
		toLinkBt.setText(errorMsg);
		lvBluetooth.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		startSearch.setVisibility(View.GONE);
		waitingForLink.setVisibility(View.GONE);
	}

	/**
	 * The waiting animation runs only while the window has focus, and stops when focus is lost.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// 得到AnimationDrawable对象
		AnimationDrawable anim = (AnimationDrawable) waitingForLink
				.getBackground();

		// 根据是否获得焦点控制动画
		if (hasFocus)
			anim.start(); // 获得焦点则开始播放
		else
			anim.stop(); // 失去焦点则停止播放
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onClick(View v) {
		// The single button toggles between starting and stopping a search, chosen by isSearching.
		switch (v.getId()) {
		case R.id.choose_blue_start:
			if (!isSearching) {
				searchDevice();
			} else {
				stopDev();
			}
			break;
		}

	}

	/** 开始搜索 */
	private void searchDevice() {
		// The UI enters the searching state before the thread starts, so a second press goes to
		// stopDev.
		startSearch.setText(R.string.search_bt_stop);
		progressBar.setVisibility(View.VISIBLE);
		isSearching = true;
		new Thread() {
			public void run() {
				try {
					// Each result is forwarded to handler as a message rather than touching views
					// from this callback.
					AppContext.mfapi.MfstartSearchDev(
							new DeviceSearchListener() {
								@Override
								public void discoverOneDevice(
										DeviceInfo deviceInfo) {
									// Unnamed devices are dropped, and only names starting with MF
									// become list entries; the identifier becomes DevizeInfo.id,
									// later used to open the device.
									if (deviceInfo != null
											&& deviceInfo.getName() != null) {
										A.i(deviceInfo.getName());

										if (deviceInfo.getName().startsWith(
												"MF")) {
											DevizeInfo found = new DevizeInfo(
													DevizeType.MF,
													DevizeMode.BLUETOOTH);
											found.id = deviceInfo
													.getIdentifier();
											found.name = deviceInfo
													.getName();
											UIHelper.sendMsgToHandler(handler,
													FIND_ONE_DEVICE, found);
										}
									}
								}

								@Override
								public void discoverComplete() {
									UIHelper.sendMsgToHandler(handler,
											FIND_DEVICE_FINISH);
								}

							}, false, true, TIME_OUT);
				} catch (Exception e) {
					// Failure to start the search ends the searching state in handler and shows
					// error code E00 through showFailed.
					A.e("searchDevice,error:", e);
					UIHelper.sendMsgToHandler(
							handler,
							FIND_DEVICE_FAILED,
							getString(R.string.error_call_dev, ":E00"));
				}
			};
		}.start();
	}

	/** 停止搜索 */
	private void stopDev() {
		// Does nothing unless a search is running, so onItemClick and the back key can call it
		// unconditionally.
		if (isSearching) {
			A.i("停止搜索..");
			startSearch.setText(R.string.search_bt_again);
			progressBar.setVisibility(View.GONE);
			new Thread() {
				public void run() {
					try {
						AppContext.mfapi.MfstopSearchDev();
					} catch (Exception e) {
						A.e("stopDev ,err:", e);
						// A stop failure reuses the open-failure message code, so it appears as
						// E01 through the OPEN_DEVICE_FAILED branch.
						UIHelper.sendMsgToHandler(
								handler,
								OPEN_DEVICE_FAILED,
								getString(R.string.error_call_dev, ":E01"));
					}
				}
			}.start();
			// The flag is cleared at once on this thread, without waiting for the stop call to
			// finish on its own thread.
			isSearching = false;

			A.i("停止搜索888");
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// isLinking ignores further taps while an open is in progress; only a failure or the end
		// of onDevOpen or getSn clears it.
		if (!isLinking) {
			chooseDevice = bluetoothAdapter.getDevizeInfo(position);
			A.i("index" + position + ",click device:"
					+ chooseDevice.name + ",mac:" + chooseDevice.id);
			Tools.showDialog(this);
			isLinking = true;
			// The search is stopped before the chosen device is opened, with the loading dialog
			// showing.
			stopDev();
			startOpenDev(chooseDevice);
		}
	}

	private void startOpenDev(final DevizeInfo di) {
		// The device is carried into the SDK DeviceInfo type that the open call takes; only id and
		// name carry over.
		final DeviceInfo device = new DeviceInfo();
		device.setIdentifier(di.id);
		device.setName(di.name);
		new Thread() {
			public void run() {
				try {
					// Set again here because the stored-device path in onCreate reaches this
					// method without going through onItemClick.
					isLinking = true;
					openDev(device);
				} catch (Exception e) {
					// A throwing open call is reported as E02 with the connection-failed text.
					isLinking = false;
					A.e("openDev ,err:", e);
					UIHelper.sendMsgToHandler(
							handler,
							OPEN_DEVICE_FAILED,
							getString(R.string.bt_conn_fail) + ":E02");
				}
			}
		}.start();
	}

	/**
	 * Runs on the thread from startOpenDev; success posts OPEN_DEVICE_SUCCESS so onDevOpen runs
	 * through handler, while onError clears isLinking and reports E03.
	 */
	private void openDev(DeviceInfo di) {
		A.i("open device..." + di.getName());
		AppContext.mfapi.MfopenDevice(di, new OpenDeviceListener() {
			@Override
			public void openSucc() {
				A.i("open device success");
				UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_SUCCESS);

			}

			@Override
			public void onError(int errCode, String errDesc) {
				isLinking = false;
				A.i("open device failed");
				A.i("open device failed  arg0" + errCode);
				A.i("open device failed  arg1" + errDesc);
				UIHelper.sendMsgToHandler(
						handler,
						OPEN_DEVICE_FAILED,
						getString(R.string.bt_conn_fail) + ":E03");
			}
		});

	}

	/** 设备打开成功后的处理 */
	private void onDevOpen() {
		// Request codes 200 to 205 only need the connection: the device is saved, RESULT_OK
		// returned and the activity closed. For example 203 gives 3 and finishes here, while the
		// default 0 gives -200 and goes on to read the serial number.
		int temCode = requestCode - JUST_RECONN_DEV;
		switch (temCode) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			AppContext.setDeviceInfo(false, chooseDevice, this);
			setResult(RESULT_OK);
			A.i("InitializationLandi---->JUST_RECONN_DEV..success");
			isLinking = false;
			AppContext.setCurrDevizeType(this, DevizeType.MF);
			finish();
			break;
		default:
			// Any other request code reads the serial number on a new thread, reporting E04 if the
			// call throws.
			new Thread() {
				public void run() {
					try {
						getSn();
					} catch (Exception e) {
						isLinking = false;
						UIHelper.sendMsgToHandler(
								handler,
								NEXT_STEP_FAILED,
								getString(R.string.error_call_dev, ":E04"));
					}
				};
			}.start();

			break;
		}

	}

	/** 获取mf的sn */
	private void getSn() {

		AppContext.mfapi.MfgetUserData(1, new GetUserDataListener() {
			@Override
			public void onGetUserDataSucc(String sn) {
				A.i("get the sn succ:" + sn);
				boolean isInit = false;
				// For these two request codes the serial number goes back to the caller in the
				// starting intent with RESULT_CODE, with no initialization check.
				if (requestCode == 904830 || requestCode == 90483) {
					A.e("SN=========" + sn);
					AppContext.setSn(BtSearchMF.this, sn);
					AppContext.setDeviceInfo(false, chooseDevice,
							BtSearchMF.this);
					Intent intentData = getIntent();
					intentData.putExtra("sn", sn);
					setResult(RESULT_CODE, intentData);
					A.i("InitializationLandi---->BtSearch..");
					isLinking = false;
					finish();
				} else {
					// Initialization is needed when the stored serial number is empty or differs
					// from the one just read, or when it matches but initialization has not
					// succeeded. For example stored X, read X, isInitSuccess true gives isInit
					// false.
					if ("".equals(AppContext.getSn())
							|| !AppContext.getSn().equals(sn)) {
						isInit = true;
					} else {
						if (!AppContext.isInitSuccess()) {
							isInit = true;
						}
					}
					// The serial number and device are saved before branching, so they are in
					// AppContext before InitializationMF starts.
					AppContext.setSn(BtSearchMF.this, sn);
					AppContext.setDeviceInfo(false, chooseDevice, BtSearchMF.this);
					// With isInit the activity hands off to InitializationMF and finishes from
					// this callback; otherwise success goes through handler, which shows a toast
					// and marks MF as current.
					if (isInit) {
						isLinking = false;
						Tools.closeDialog();
						Intent intent = new Intent(BtSearchMF.this,
								InitializationMF.class);
						startActivity(intent);
						finish();
					} else {
						UIHelper.sendMsgToHandler(handler, NEXT_STEP_SUCCESS);
						isLinking = false;
					}

				}
			}

			@Override
			public void onError(int errCode, String errDesc) {
				// The error text is the formatted E05# message followed by the numeric code; for
				// example errCode 7 ends in E05#7.
				A.i("get sn ,errCode:" + errCode + ",:errDesc" + errDesc);
				UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED,
						getString(R.string.error_call_dev, ":E05#") + errCode);
				isLinking = false;
			}
		}, TIME_OUT);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back stops any search and closes the device if an open is in progress. For request code
		// 904830 it also returns RESULT_CODE with no data before finishing, and returning true
		// consumes the key.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			stopDev();
			if (isLinking) {
				closeDev();
			}
			if (requestCode == 904830) {
				A.i("InitializationMF---->BtSearch,BACK");
				setResult(RESULT_CODE, null);
			}
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void closeDev() {
		new Thread() {
			public void run() {
				// Close results are only logged; errors are ignored.
				AppContext.mfapi.MfcloseDevice(new CloseDeviceListener() {
					@Override
					public void onError(int errCode, String errDesc) {
					}

					@Override
					public void closeSucc() {
						A.i("close the MF bluetooth --");
					}
				});
			};
		}.start();
	}

	/** 刷新页面的句柄 */
	private Handler handler = new Handler() {
		// Runs on the thread that created the activity, so view updates posted from the device
		// threads are applied here.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FIND_ONE_DEVICE:
				bluetoothAdapter.addDevize((DevizeInfo) msg.obj);
				break;

			case FIND_DEVICE_FINISH:
				Tools.closeDialog();
				isSearching = false;
				startSearch.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.GONE);
				break;
			case FIND_DEVICE_FAILED:
				Tools.closeDialog();
				isSearching = false;
				startSearch.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.GONE);
				// A null message object shows an empty error text.
				showFailed(msg.obj == null ? "" : (String) msg.obj);

				break;

			case OPEN_DEVICE_FAILED:
				Tools.closeDialog();
				showFailed(msg.obj == null ? "" : (String) msg.obj);
				break;

			case OPEN_DEVICE_SUCCESS:
				// onDevOpen is called here so that its finish or thread start happens on the
				// handler's thread.
				onDevOpen();
				break;
			case NEXT_STEP_SUCCESS:
				Tools.closeDialog();
				Tools.showToast(BtSearchMF.this,
						getString(R.string.search_conn_succ));
				AppContext.setCurrDevizeType(BtSearchMF.this, DevizeType.MF);
				finish();

				break;
			case NEXT_STEP_FAILED:
				Tools.closeDialog();
				showFailed(msg.obj == null ? "" : (String) msg.obj);
				break;
			}

		}
	};

	@Override
	protected void onPause() {
		// The loading dialog is closed whenever the activity leaves the foreground, including
		// after finish.
		Tools.closeDialog();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Drops the anonymous handler, which holds a reference to this activity, when it is
		// destroyed.
		handler = null;
		super.onDestroy();
	}

}
