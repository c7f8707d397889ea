/*
 * Drives a Bluetooth IC card reader from one screen. It either reopens the saved reader at once,
 * or lets the user search for readers and pick one, then opens it and, depending on the caller's
 * request code, finishes or reads the reader's SN. Every SDK call runs on a new worker thread, and
 * results come back as message codes to the handler field, which updates views on the main thread.
 * The isSearching and isLinking flags are shared by the UI, the threads and the callbacks:
 * isSearching toggles the search button, and isLinking blocks list clicks until an open or SN read
 * ends.
 */
package com.lansavex.bramelin.mobile.ui.ic;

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

import com.elvotro.android.lib.Logger;
import com.dornenex.pos.DeviceInfo;
import com.dornenex.pos.listener.CloseDeviceListener;
import com.dornenex.pos.listener.DeviceSearchListener;
import com.dornenex.pos.listener.GetUserDataListener;
import com.dornenex.pos.listener.OpenDeviceListener;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.adptr.ishua.BtAdapter;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeInfo;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeMode;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;

public class BtSearchIC extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Message codes for the handler: negative values are failures, positive ones are successes or
	 * progress.
	 */
	private static final int FIND_ONE_DEVICE = 100;

	private static final int FIND_DEVICE_FAILED = -100;

	private static final int OPEN_DEVICE_SUCCESS = 300;

	private static final int OPEN_DEVICE_FAILED = -300;

	private static final int NEXT_STEP_SUCCESS = 400;

	private static final int NEXT_STEP_FAILED = -400;

	private static final int FIND_DEVICE_FINISH = 200;

	/**
	 * Compared against requestCode in onDevOpen, never against a message code, so sharing the
	 * value 200 with FIND_DEVICE_FINISH does not clash.
	 */
	public static final int JUST_RECONN_DEV = 200;

	/**
	 * Reader to open: the saved one from onCreate or the one picked from the list. It is the one
	 * saved after a successful open.
	 */
	private MeDevizeInfo chooseDevice;

	private Button startSearch;

	private ProgressBar progressBar;

	private BtAdapter bluetoothAdapter;

	private boolean isSearching = false;
	/**
	 * Set before an open starts and cleared when the open or the SN read fails or finishes. While
	 * it is set, list clicks are ignored and Back closes the device.
	 */
	private boolean isLinking = false;

	private ListView lvBluetooth;
	private TextView toLinkBt;
	private int requestCode;
	private ImageView waitingForLink;

	/**
	 * Result code returned on success to callers whose request code is 904830 or 90483, with the
	 * SN in the "sn" extra.
	 */
	public static final int RESULT_CODE = 904831;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, because window features can't be requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		Logger logger = Logger.getInstance(BtSearchIC.class);
		logger.setDebug(true);
		this.setContentView(R.layout.me_search_bt_conn);
		TextView title = (TextView) findViewById(R.id.title_serach_bt);
		toLinkBt = (TextView) findViewById(R.id.to_link_bt);
		lvBluetooth = (ListView) findViewById(R.id.choose_blue_listview);

		progressBar = (ProgressBar) findViewById(R.id.choose_blue_progress_bar);

		startSearch = (Button) findViewById(R.id.choose_blue_start);

		waitingForLink = (ImageView) findViewById(R.id.waiting_link_bt);
		// Defaults to 0 when the extra is absent, which sends onDevOpen to the SN read and the
		// needInit check.
		requestCode = getIntent().getIntExtra("REQUEST_CODE", 0);

		MeA.e("requestCode----------" + requestCode);
		// reconnect the last saved bluetooth device; if there is none,
		// let the user search for one.
		chooseDevice = AppContext.getMeDevizeInfo(this, MeDevizeType.IC, MeDevizeMode.BLUETOOTH);
		// This early return sets up no adapter and no click listeners, since no search happens on
		// this path.
		if (chooseDevice != null) {
			title.setText(R.string.search_conn_ing);
			toLinkBt.setVisibility(View.VISIBLE);
			toLinkBt.setText(chooseDevice.name);
			waitingForLink.setVisibility(View.VISIBLE);
			lvBluetooth.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			startSearch.setVisibility(View.GONE);
			startOpenDev(chooseDevice);
			return;
		}

		title.setText(R.string.search_and_conn);
		this.waitingForLink.setVisibility(View.GONE);
		this.lvBluetooth.setVisibility(View.VISIBLE);
		this.progressBar.setVisibility(View.INVISIBLE);
		this.startSearch.setVisibility(View.VISIBLE);

		bluetoothAdapter = new BtAdapter(this);
		lvBluetooth.setAdapter(bluetoothAdapter);
		lvBluetooth.setOnItemClickListener(this);
		startSearch.setOnClickListener(this);

	}

	/**
	 * Switches to an error state: the message is shown in orange and the list, progress bar,
	 * search button and animation are all hidden.
	 */
	private void showFailed(String msg) {
		this.toLinkBt.setVisibility(View.VISIBLE);
		this.toLinkBt.setTextColor(getResources().getColor(R.color.orange));
		this.toLinkBt.setText(msg);
		this.lvBluetooth.setVisibility(View.GONE);
		this.progressBar.setVisibility(View.GONE);
		this.startSearch.setVisibility(View.GONE);
		this.waitingForLink.setVisibility(View.GONE);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The waiting image's background must be an AnimationDrawable. It runs only while the
		// window has focus, and first display is covered because focus arrives after onCreate.
		AnimationDrawable anim = (AnimationDrawable) this.waitingForLink.getBackground();
		if (hasFocus) {
			anim.start();
		} else {
			anim.stop();
		}
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.choose_blue_start) {
			// The same button starts or stops a search, chosen by isSearching.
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
		// Set on the main thread before the worker starts, so a quick second click goes to stopDev
		// instead of launching a second search.
		isSearching = true;
		new Thread() {
			@Override
			public void run() {
				try {
					AppContext.AcApi.acI21bStartSearchDev(new DeviceSearchListener() {
						@Override
						public void discoverComplete() {
							UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FINISH);
						}

						@Override
						public void discoverOneDevice(DeviceInfo oneDevice) {
							// Devices with no name are skipped, and only names starting with "AC"
							// are listed. For example, "AC1234" is kept and "BT01" is dropped.
							if (null == oneDevice || oneDevice.getName() == null) {
								return;
							}
							MeA.i(oneDevice.getName());
							if (oneDevice.getName().startsWith("AC")) {
								// Each find travels with its own message. The shared field is never
								// reset, so a device from an earlier search also counts as found.
								MeDevizeInfo found = new MeDevizeInfo(MeDevizeType.IC, MeDevizeMode.BLUETOOTH);
								found.id = oneDevice.getIdentifier();
								found.name = oneDevice.getName();
								newDevice = found;
								UIHelper.sendMsgToHandler(handler, FIND_ONE_DEVICE, found);
							}
						}
					}, false, true, 6000);
				} catch (Exception e) {
					MeA.e("searchDevice,error:", e);
					// A failure to start the search resets the button through FIND_DEVICE_FAILED
					// and shows the message.
					UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED, getString(R.string.error_call_dev, "请尝试重新启动POS:E00"));
				}
			}
		}.start();
	}

	private void stopDev() {
		// Does nothing unless a search is running, so onItemClick and Back can call it at any
		// time.
		if (isSearching) {
			MeA.i("停止搜索..");
			startSearch.setText(R.string.search_bt_again);
			progressBar.setVisibility(View.GONE);
			// 停止搜索设备
			new Thread() {
				@Override
				public void run() {
					try {
						// Errors here are posted as OPEN_DEVICE_FAILED, so a stop failure also
						// switches the screen to the error state.
						AppContext.AcApi.acI21bStopSearchDev();
					} catch (Exception e) {
						MeA.e("stopDev ,err:", e);
						UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED, getString(R.string.error_call_dev, ":E01"));
					}
				}
			}.start();

			// Cleared at once on the main thread, without waiting for the stop call on the worker
			// to return.
			isSearching = false;
			MeA.i("停止搜索888");
		}
	}

	private MeDevizeInfo newDevice;

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
		// Clicks are dropped while an open is in progress, so one tap opens only one reader.
		if (isLinking) {
			return;
		}
		chooseDevice = bluetoothAdapter.getDevizeInfo(index);
		MeA.i("index" + index + ",click device:" + chooseDevice.name + ",mac:" + chooseDevice.id);
		MeTools.showDialog(this);
		stopDev();
		startOpenDev(chooseDevice);
	}

	private void startOpenDev(final MeDevizeInfo di) {
		// Only the id and name are copied into the SDK's DeviceInfo for the open call.
		final DeviceInfo device = new DeviceInfo();
		device.setIdentifier(di.id);
		device.setName(di.name);
		// Set before the worker starts, so clicks that arrive during the connect are ignored.
		isLinking = true;
		new Thread() {
			public void run() {
				try {
					openDev(device);
				} catch (Exception e) {
					// Catches exceptions thrown by the open call itself; errors reported through
					// the listener go to onError instead.
					isLinking = false;
					MeA.e("openDev ,err:", e);
					UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,getString(R.string.bt_conn_fail)+ ":E02");
				}
			}
		}.start();
	}

	/**
	 * 连接设备时 不要再Activity中连接， 可以另起一个Thread
	 * 
	 * @param di
	 */
	private void openDev(final DeviceInfo di) {
		MeA.i("open device..." + di.getName());
		// openSucc leaves isLinking set, and onDevOpen or the SN read clears it later.
		AppContext.AcApi.acI21bOpenDevice(di, new OpenDeviceListener() {
			@Override
			public void openSucc() {
				MeA.i("open device success");
				UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_SUCCESS);
			}

			@Override
			public void onError(int errorCode, String message) {
				isLinking = false;
				MeA.i("open device failed");
				UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED, getString(R.string.bt_conn_fail)+ errorCode + " ： " + message);
			}
		});
	}

	/**
	 * Called by the handler on the main thread after OPEN_DEVICE_SUCCESS. The SN read goes back to
	 * a worker thread.
	 */
	private void onDevOpen() {
		// request codes JUST_RECONN_DEV .. JUST_RECONN_DEV + 5 only need the reconnect
		if ((requestCode - JUST_RECONN_DEV) == 0
				|| (requestCode - JUST_RECONN_DEV) == 1
				|| (requestCode - JUST_RECONN_DEV) == 2
				|| (requestCode - JUST_RECONN_DEV) == 3
				|| (requestCode - JUST_RECONN_DEV) == 4
				|| (requestCode - JUST_RECONN_DEV) == 5) {
			// Request code 203 gives 3 and takes this path, saving the reader and returning
			// RESULT_OK without reading the SN; 206 gives 6 and goes to the SN read.
			AppContext.setMeDeviceInfo(false, chooseDevice, BtSearchIC.this);
			setResult(RESULT_OK);
			MeA.i("InitializationLandi---->JUST_RECONN_DEV..success");
			isLinking = false;
			AppContext.setMeCurrDevizeType(this, MeDevizeType.IC);
			finish();
		} else {
			// read the SN from the device
			new Thread() {
				@Override
				public void run() {
					try {
						getSn();
					} catch (Exception e) {
						isLinking = false;
						UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED, getString(R.string.error_call_dev, ":E04"));
					}
				}
			}.start();
		}
	}

	private void getSn() {
		// Each listener branch clears isLinking, on success and on error.
		AppContext.AcApi.acI21bGetUserData(1, new GetUserDataListener() {

			@Override
			public void onError(int errCode, String errDesc) {
				MeA.i("get sn ,errCode:" + errCode + ",:errDesc" + errDesc);
				UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED, getString(R.string.error_call_dev, ":E05#") + errCode + " : " + errDesc);
				isLinking = false;
			}

			@Override
			public void onGetUserDataSucc(String data2Trans) {
				MeA.i("get the sn succ:" + data2Trans);
				// These two request codes only want the SN: it is saved along with the reader and
				// returned in the incoming intent as the "sn" extra.
				if (requestCode == 904830 || requestCode == 90483) {
					AppContext.setSn(BtSearchIC.this, data2Trans);
					AppContext.setMeDeviceInfo(false, chooseDevice, BtSearchIC.this);
					Intent backIntent = getIntent();
					backIntent.putExtra("sn", data2Trans);
					setResult(RESULT_CODE, backIntent);
					MeA.i("InitializationLandi---->BtSearch..");
					isLinking = false;
					finish();
				} else {
					boolean needInit = false;
					// needInit is decided against the SN saved earlier, before setSn below
					// overwrites it. If "A" is saved and "A" is read, init is needed only when the
					// last init did not succeed. If "A" is saved and "B" is read, or nothing is
					// saved, init is always needed.
					if (!"".equals(AppContext.getSn())) {
						if (AppContext.getSn().equals(data2Trans)) {
							// 判断上次是否初始化未完成
							needInit = AppContext.isInitSuccess() ? false : true;
						} else {
							// 如果上次保存的sn和现在的sn不同就需要初始化,
							needInit = true;
						}
					} else {
						// 如果本地的SN 为空 就需要初始化
						needInit = true;
					}
					MeA.e("更新本地sn配置-------------" + data2Trans);
					// The SN is saved in both outcomes, so the next visit compares against this
					// reader.
					AppContext.setSn(BtSearchIC.this, data2Trans);
					AppContext.setMeDeviceInfo(false, chooseDevice, BtSearchIC.this);
					if (needInit) {
						isLinking = false;
						// Because this path skips NEXT_STEP_SUCCESS, it starts initialization and
						// closes the dialog here itself.
						startActivity(new Intent(BtSearchIC.this, InitializationIC.class));
						MeTools.closeDialog();
						MeA.e("跳转到初始化界面");
						finish();
					} else {
						// The handler then closes the dialog, shows success, marks IC as current
						// and finishes.
						UIHelper.sendMsgToHandler(handler, NEXT_STEP_SUCCESS);
						isLinking = false;
					}
				}
			}
		}, 6000);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rtn = false;
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// Back stops any running search and, while an open or SN read is pending, closes the
			// device before leaving.
			stopDev();
			if (isLinking) {
				closeDev();
			}

			// Only 904830 gets RESULT_CODE, with no data; 90483 and other callers keep the default
			// result.
			if (requestCode == 904830) {
				MeA.i("InitializationLandi---->BtSearch,BACK");
				setResult(RESULT_CODE, null);
			}
			finish();
			rtn = true;
		} else {
			rtn = super.onKeyDown(keyCode, event);
		}
		return rtn;
	}

	private void closeDev() {
		new Thread() {
			@Override
			public void run() {
				// Only success is logged; nothing is posted to the handler.
				AppContext.AcApi.acI21bCloseDevice(new CloseDeviceListener() {
					@Override
					public void closeSucc() {
						MeA.i("close the M35 bluetooth --");
					}
				});
			}
		}.start();
	}

	@Override
	protected void onPause() {
		// Closes the progress dialog shown by onItemClick whenever the screen leaves the
		// foreground.
		MeTools.closeDialog();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Callbacks that read the field after this point pass null to sendMsgToHandler.
		handler = null;
		super.onDestroy();
	}

	/**
	 * Built during activity construction on the main thread, so handleMessage runs there and may
	 * update views. Worker threads and SDK listeners only post codes and texts to it.
	 */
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
				// When the search ends and no "AC" device has been recorded, the not-found message
				// is shown.
				if (newDevice == null) {
					showFailed("未发现设备，请检查是否打开POS或POS电量是否充足");
				}
				break;
			case FIND_DEVICE_FAILED:
				isSearching = false;
				startSearch.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.GONE);
				// A missing text becomes an empty message instead of casting null.
				showFailed((String) (msg.obj == null ? "" : msg.obj));
				break;
			case OPEN_DEVICE_SUCCESS:
				onDevOpen();
				break;
			case OPEN_DEVICE_FAILED:
				MeTools.closeDialog();
				showFailed((String) (msg.obj == null ? "" : msg.obj));
				break;
			case NEXT_STEP_SUCCESS:
				// Closes the dialog, marks IC as the current device type and finishes with the
				// default result.
				MeTools.closeDialog();
				MeTools.showToast(BtSearchIC.this, getString(R.string.search_conn_succ));
				AppContext.setMeCurrDevizeType(BtSearchIC.this, MeDevizeType.IC);
				BtSearchIC.this.finish();
				break;
			case NEXT_STEP_FAILED:
				MeTools.closeDialog();
				showFailed((String) (msg.obj == null ? "" : msg.obj));
				break;
			}
		}
	};

}
