/*
 * Connects the phone to an MF card reader over Bluetooth. When a saved MF device exists, it
 * reconnects to it straight away; otherwise it searches, lists devices whose names start with
 * "MF", and opens the one the user taps. Blocking calls to AppContext.mfapi run on worker threads,
 * and their results come back as message codes to the handler, which changes the views on the main
 * thread. Once the device is open, onDevOpen uses requestCode to choose one of three endings:
 * finish at once, read the serial number and return it, or read it and either launch
 * InitializationMF or finish.
 */
package com.lansavex.bramelin.mobile.ui.mf;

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

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.adptr.ishua.BtAdapter;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeInfo;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeMode;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.mf.mpos.lefu.CloseDeviceListener;
import com.mf.mpos.lefu.DeviceInfo;
import com.mf.mpos.lefu.DeviceSearchListener;
import com.mf.mpos.lefu.GetUserDataListener;
import com.mf.mpos.lefu.OpenDeviceListener;

/**
 * 搜索蓝牙连接
 */
public class BtSearchMF extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * 列出的时候，搜索到一台，发送消息
	 */
	private static final int FIND_ONE_DEVICE = 100;
	/**
	 * 搜索结束
	 */
	private static final int FIND_DEVICE_FINISH = 200;
	/**
	 * 搜索失败
	 */
	private static final int FIND_DEVICE_FAILED = -100;
	/**
	 * 打开设备成功
	 */
	private static final int OPEN_DEVICE_SUCCESS = 300;
	/**
	 * 打开设备失败
	 */
	private static final int OPEN_DEVICE_FAILED = -300;

	/**
	 * 连接成功，获取机身id
	 */
	private static final int NEXT_STEP_SUCCESS = 400;
	/**
	 * 连接失败
	 */
	private static final int NEXT_STEP_FAILED = -400;

	// intent传递的类型
	public static final int JUST_RECONN_DEV = 200;
	/** 返回结果的code */
	public static final int RESULT_CODE = 904833;

	/**
	 * Set by searchDevice and cleared by the finish or failure messages or by stopDev; onClick
	 * uses it to decide whether the button starts or stops a search.
	 */
	private boolean isSearching = false;
	/**
	 * Keeps further item taps from starting a second open while one is running. It is set on the
	 * main thread and cleared from worker threads and SDK callbacks; on back press it tells
	 * onKeyDown to close the device.
	 */
	private boolean isLinking = false;
	private Button startSearch;

	private ProgressBar progressBar;
	private TextView toLinkBt;
	private ImageView waitingForLink;
	/**
	 * Created only in the list branch of onCreate, so FIND_ONE_DEVICE messages are only expected
	 * on that screen.
	 */
	private BtAdapter bluetoothAdapter;
	private ListView lvBluetooth;
	// 初始化的时候，被选中的蓝牙
	private MeDevizeInfo chooseDevice;

	/**
	 * Defaults to 0 when the intent has no "REQUEST_CODE" extra; onDevOpen, getSn and onKeyDown
	 * all branch on it.
	 */
	private int requestCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_search_bt_conn);
		MeA.i("currDevizeTYpe---天喻蓝牙连接 -----"
				+ AppContext.getMeCurrDevizeType());

		TextView title = (TextView) findViewById(R.id.title_serach_bt);
		toLinkBt = (TextView) findViewById(R.id.to_link_bt);
		lvBluetooth = (ListView) findViewById(R.id.choose_blue_listview);
		progressBar = (ProgressBar) findViewById(R.id.choose_blue_progress_bar);
		startSearch = (Button) findViewById(R.id.choose_blue_start);
		waitingForLink = (ImageView) findViewById(R.id.waiting_link_bt);

		requestCode = getIntent().getIntExtra("REQUEST_CODE", 0);

		// A stored MF Bluetooth device means the search list is skipped and the connecting view is
		// shown instead.
		chooseDevice = AppContext.getMeDevizeInfo(this, MeDevizeType.MF,
				MeDevizeMode.BLUETOOTH);

		if (chooseDevice != null) {
			// 渲染蓝牙正在连接界面
			title.setText(R.string.search_conn_ing);
			toLinkBt.setVisibility(View.VISIBLE);
			toLinkBt.setText(chooseDevice.name);
			waitingForLink.setVisibility(View.VISIBLE);
			lvBluetooth.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			startSearch.setVisibility(View.GONE);
			// start to open device
			startOpenDev(chooseDevice);
		} else {
			// 渲染蓝牙列表界面
			title.setText(R.string.search_and_conn);
			waitingForLink.setVisibility(View.GONE);
			lvBluetooth.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
			startSearch.setVisibility(View.VISIBLE);

			// The adapter, item listener and button listener are only wired up here, so the
			// reconnect screen has no search controls.
			bluetoothAdapter = new BtAdapter(this);
			lvBluetooth.setAdapter(bluetoothAdapter);
			lvBluetooth.setOnItemClickListener(this);
			startSearch.setOnClickListener(this);
		}

	}

	/**
	 * 显示连接失败的界面
	 * 
	 * @param errMsg
	 */
	private void showFailed(String errMsg) {
		// Shows only the orange error text, which the handler passes as an empty string when the
		// message carries no text.
		toLinkBt.setVisibility(View.VISIBLE);
		toLinkBt.setTextColor(getResources().getColor(R.color.orange));
		toLinkBt.setText(errMsg);
		lvBluetooth.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		startSearch.setVisibility(View.GONE);
		waitingForLink.setVisibility(View.GONE);
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		// waitingForLink's background must be an AnimationDrawable or this cast throws; the
		// animation runs only while the window has focus.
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
	 * Created during construction on the main thread, so handleMessage runs there and can touch
	 * views that the worker threads must not.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String errMsg;
			switch (msg.what) {
			// 列出蓝牙设备
			case FIND_ONE_DEVICE:
				bluetoothAdapter.addDevize((MeDevizeInfo) msg.obj);
				break;
			// 搜索结束
			case FIND_DEVICE_FINISH:
				// The dialog may not be showing during a plain search, because only onItemClick
				// opens it.
				MeTools.closeDialog();
				isSearching = false;

				startSearch.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.GONE);
				break;
			// 搜索失败
			case FIND_DEVICE_FAILED:
				MeTools.closeDialog();
				isSearching = false;
				startSearch.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.GONE);
				errMsg = (msg.obj == null ? "" : (String) msg.obj);
				showFailed(errMsg);
				break;
			// Opening succeeded; onDevOpen picks the next step on the main thread.
			case OPEN_DEVICE_SUCCESS:
				onDevOpen();
				break;
			// 获取sn或者显示
			case NEXT_STEP_SUCCESS:
				MeTools.closeDialog();

				MeTools.showToast(BtSearchMF.this,
						getString(R.string.search_conn_succ));
				// Records MF as the current device type only on the full success path.
				AppContext.setMeCurrDevizeType(BtSearchMF.this, MeDevizeType.MF);
				BtSearchMF.this.finish();
				break;
			case NEXT_STEP_FAILED:
				MeTools.closeDialog();
				errMsg = (msg.obj == null ? "" : (String) msg.obj);
				showFailed(errMsg);
				break;
			case OPEN_DEVICE_FAILED:
				MeTools.closeDialog();
				errMsg = (msg.obj == null ? "" : (String) msg.obj);
				showFailed(errMsg);
				break;
			}
		}
	};

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.choose_blue_start:
			// One button toggles between starting and stopping a search.
			if (!isSearching)
				searchDevice();
			else
				stopDev();
			break;
		}
	}

	private void searchDevice() {
		startSearch.setText(R.string.search_bt_stop);
		progressBar.setVisibility(View.VISIBLE);
		isSearching = true;

		// The search runs on its own thread; each callback posts to the handler rather than
		// changing views.
		new Thread() {
			public void run() {
				try {
					AppContext.mfapi.MfstartSearchDev(
							new DeviceSearchListener() {
								public void discoverOneDevice(
										DeviceInfo oneDevice) {
									if (oneDevice != null
											&& oneDevice.getName() != null) {
										MeA.i(oneDevice
												.getName());
										// Names not starting with "MF" are logged and left out of
										// the list.
										if (oneDevice.getName().startsWith("MF")) {
											MeDevizeInfo found = new MeDevizeInfo(
													MeDevizeType.MF,
													MeDevizeMode.BLUETOOTH);
											found.id = oneDevice
													.getIdentifier();
											found.name = oneDevice.getName();
											UIHelper.sendMsgToHandler(handler,
													FIND_ONE_DEVICE, found);
										}
									}
								}

								public void discoverComplete() {
									UIHelper.sendMsgToHandler(handler,
											FIND_DEVICE_FINISH);
								}
							}, false, true, 6000L);
				} catch (Exception e) {
					MeA.e("searchDevice,error:", e);
					// A failure raised by the search call ends the search and shows the E00 error
					// screen.
					UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED,
							getString(R.string.error_call_dev, ":E00"));
				}
			}
		}.start();
	}

	private void stopDev() {
		// Does nothing when no search is running, so onItemClick and the back key can call it
		// without checking.
		if (isSearching) {
			MeA.i("停止搜索..");
			startSearch.setText(R.string.search_bt_again);
			progressBar.setVisibility(View.GONE);
			// 停止搜索
			new Thread() {
				public void run() {
					try {
						AppContext.mfapi.MfstopSearchDev();
					} catch (Exception e) {
						MeA.e("stopDev ,err:", e);
						// A failed stop shows the failure screen through the OPEN_DEVICE_FAILED
						// code.
						UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,
								getString(R.string.error_call_dev, ":E01"));
					}
				}
			}.start();
			// Cleared at once rather than after the stop call returns, so the button is ready
			// again immediately.
			isSearching = false;
			MeA.i("停止搜索888");
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (!isLinking) {
			// The tapped position indexes into the adapter's list of found devices.
			chooseDevice = bluetoothAdapter.getDevizeInfo(position);
			MeA.i("index" + position + ",click device:"
					+ chooseDevice.name + ",mac:" + chooseDevice.id);

			// The dialog opened here is closed by the handler's finish and failure branches, by
			// getSn's init path, or in onPause.
			MeTools.showDialog(this);
			isLinking = true;
			// The search is stopped before the device is opened.
			stopDev();
			startOpenDev(chooseDevice);
		}
	}

	private void startOpenDev(MeDevizeInfo di) {
		// Only the id and name of the chosen device are copied into the SDK's DeviceInfo.
		final DeviceInfo device = new DeviceInfo();
		device.setIdentifier(di.id);
		device.setName(di.name);

		new Thread() {
			public void run() {
				try {
					// Set again here because the reconnect path in onCreate reaches this method
					// without passing through onItemClick.
					isLinking = true;
					openDev(device);
				} catch (Exception e) {
					isLinking = false;
					MeA.e("openDev ,err:", e);
					UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,
							getString(R.string.bt_conn_fail) + ":E02");
				}
			}
		}.start();
	}

	/**
	 * 调用打开设备
	 */
	private void openDev(DeviceInfo di) {
		MeA.i("open device..." + di.getName());
		// 调用open方法,连接设备
		AppContext.mfapi.MfopenDevice(di, new OpenDeviceListener() {
			// 打开设备成功
			public void openSucc() {
				MeA.i("open device success");
				// Success only posts a message; the follow-up work happens in onDevOpen on the
				// main thread.
				UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_SUCCESS);
			}

			// 打开设备失败
			public void onError(int errorCode, String errorMsg) {
				// Clearing the flag lets the user pick a device again after a failed open.
				isLinking = false;
				MeA.i("open device failed");
				MeA.i("open device failed  arg0" + errorCode);
				MeA.i("open device failed  arg1" + errorMsg);
				UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,
						getString(R.string.bt_conn_fail) + ":E03");
			}
		});

	}

	// 连接成功的处理
	private void onDevOpen() {

		// Offsets 0 to 5 mean requestCode 200 to 205, the transaction callers; these save the
		// device and finish with RESULT_OK without reading the serial number. For example, 203
		// gives 3 and finishes at once, while the default 0 gives -200 and goes on to getSn.
		int isComeFromTrans = requestCode - JUST_RECONN_DEV;
		if (isComeFromTrans == 0 || isComeFromTrans == 1
				|| isComeFromTrans == 2 || isComeFromTrans == 3
				|| isComeFromTrans == 4 || isComeFromTrans == 5) { // 交易进来
			// 设备一旦通讯数据配置好
			AppContext.setMeDeviceInfo(false, chooseDevice, BtSearchMF.this);
			setResult(RESULT_OK);
			MeA.i("InitializationLandi---->JUST_RECONN_DEV..success");
			BtSearchMF.this.isLinking = false;
			AppContext.setMeCurrDevizeType(BtSearchMF.this, MeDevizeType.MF);
			BtSearchMF.this.finish();
		} else {
			// Reading the serial number blocks, so it runs off the main thread.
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
		// 获取SN号
		AppContext.mfapi.MfgetUserData(1,
				new GetUserDataListener() {
					// These calls to finish and startActivity run on whatever thread the SDK uses
					// for this callback.
					public void onGetUserDataSucc(String sn) {
						MeA.i("get the sn succ:" + sn);

						// For request codes 904830 and 90483 the serial number is saved and
						// returned to the caller under the "sn" extra with RESULT_CODE, and the
						// initialization check below is skipped.
						if (requestCode == 904830
								|| requestCode == 90483) {
							// 单纯的测试蓝牙，反馈界面
							MeA.e("SN=========" + sn);
							AppContext.setSn(BtSearchMF.this, sn);

							AppContext.setMeDeviceInfo(false, chooseDevice,
									BtSearchMF.this);
							// 重新连接蓝牙设备是有的，返回原来页面也是要配置好
							Intent i = BtSearchMF.this.getIntent();
							i.putExtra("sn", sn);
							BtSearchMF.this.setResult(RESULT_CODE, i);
							MeA.i("InitializationLandi---->BtSearch..");
							BtSearchMF.this.isLinking = false;
							BtSearchMF.this.finish();
							return;
						}

						// 1.查看sp中是否有sn号
						boolean needInit = true;
						// 2.设备是否一样
						if ("".equals(AppContext.getSn())
								|| !AppContext.getSn().equals(sn)) {
							needInit = true;
						} else { // 同一台
							// 3.是否初始化成功
							needInit = AppContext.isInitSuccess() ? false
									: true;
						}
						// 4.保存sn号
						AppContext.setSn(BtSearchMF.this, sn);

						// 保存连接信息
						AppContext.setMeDeviceInfo(false, chooseDevice,
								BtSearchMF.this);

						// Starts InitializationMF directly and finishes without a handler message,
						// so no success toast is shown.
						if (needInit) {
							// 5.没有sn或者设备不一样,或者初始化没成功，自动初始化
							BtSearchMF.this.isLinking = false;
							MeTools.closeDialog();
							BtSearchMF.this
									.startActivity(new Intent(
											BtSearchMF.this,
											InitializationMF.class));
							BtSearchMF.this.finish();
							return;
						} else {
							// 6.forward to main
							UIHelper.sendMsgToHandler(handler,
									NEXT_STEP_SUCCESS);
						}
						BtSearchMF.this.isLinking = false;
					}

					// 获取sn失败
					public void onError(int errCode, String errDesc) {
						MeA.i("get sn ,errCode:" + errCode
								+ ",:errDesc" + errDesc);
						// The SDK error code is appended after the E05# tag.
						UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED,
								getString(R.string.error_call_dev, ":E05#")
										+ errCode);
						BtSearchMF.this.isLinking = false;
					}
				}, 6000);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// Back stops any search, closes a device that may be half open, and then leaves.
			stopDev();
			if (isLinking)
				closeDev();
			// Only request 904830 gets RESULT_CODE with no data on back; other callers get the
			// default result.
			if (requestCode == 904830) {
				MeA.i("InitializationMF---->BtSearch,BACK");
				setResult(RESULT_CODE, null);
			}
			this.finish();
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	private void closeDev() {
		new Thread() {
			public void run() {
				// 退出时,调用该方法，成功或者失败无所谓
				AppContext.mfapi.MfcloseDevice(new CloseDeviceListener() {
					// Close errors are ignored, since this only runs while the activity is
					// leaving.
					public void onError(int arg0, String arg1) {
					}

					public void closeSucc() {
						MeA.i("close the MF bluetooth --");
					}
				});
			}
		}.start();
	}

	protected void onPause() {
		// Closes any progress dialog so it does not outlive the visible screen.
		MeTools.closeDialog();
		super.onPause();
	}

	protected void onDestroy() {
		handler = null;
		super.onDestroy();
	}
}
