/*
 * Connects a QPOS card reader over Bluetooth. If a device was bound before, the screen connects to
 * it at once. Otherwise it runs Bluetooth discovery, lists devices whose name starts with "MPOS",
 * and connects to the one the user taps. Connecting and scanning run on worker threads through the
 * shared AppContext.qpos service. Reader callbacks arrive in MyQPOSServiceListener and go to
 * handler as message codes, and handler updates the views on the UI thread. After a connect,
 * onDevOpen either saves the device and finishes, or reads the reader ID; onQposIdResult then
 * stores SN, batch and tracking numbers and either finishes or starts initialization.
 */
package com.lansavex.bramelin.mobile.qpos;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import com.dspread.xpos.QPOSService;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.adptr.ishua.BtAdapter;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeInfo;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeMode;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

/**
 * 搜索Qpos设备
 */
public class QPBtSearchQpos extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {
	private Button startSearch;// 搜索
	private ListView lvBluetooth;// 蓝牙设备列表
	private ProgressBar progressBar;// 进度条
	private BtAdapter bluetoothAdapter;// 蓝牙适配器
	/**
	 * Message codes posted to handler: negative values are failures and positive values are
	 * progress or success; failure messages carry the reason text in msg.obj.
	 */
	private final static int FIND_DEVICE_FAILED = -100;
	private final static int FIND_DEVICE_FINISH = 200;
	private TextView toLinkBt;// 含图标的预连接的蓝牙名称，连接失败也会显示该项内容
	private final static int OPEN_DEVICE_SUCCESS = 300;
	private final static int OPEN_DEVICE_FAILED = -300;
	private final static int NEXT_STEP_SUCCESS = 400;
	private final static int NEXT_STEP_FAILED = -400;
	private MeDevizeInfo chooseDevice;// 目标设备
	/**
	 * Read from the "REQUEST_CODE" extra, 0 if absent. It decides what happens after a connect:
	 * 200–205 only save the device, 904830 and 90483 return the SN to the caller, and any other
	 * value checks whether the reader needs initialization.
	 */
	private int requestCode;
	/**
	 * Decides whether the search button starts a scan or stops it; it is cleared by stopDev and by
	 * the finish and failure messages.
	 */
	private boolean isSearching = false;
	private ImageView waitingForLink;// 连接中动画
	/**
	 * Result code sent back on back press when requestCode is 904830, and, with an "sn" extra,
	 * after the reader ID is read for 904830 or 90483.
	 */
	public final static int RESULT_CODE = 904831;
	/**
	 * Subtracted from requestCode in onDevOpen, so request codes 200 to 205 land on cases 0 to 5.
	 */
	public final static int JUST_RECONN_DEV = 200;
	/**
	 * Set true on the connect thread and cleared on completion or on exceptions; while true, list
	 * taps are ignored and back press also disconnects.
	 */
	private boolean isLinking = false;
	boolean needInit = false;
	/** qpos操作监听器 */
	private QPOSService.QPOSServiceListener inlistener = new MyQPOSServiceListener();
	/**
	 * getSn sets this to QPOS_STEP_GET_QPOSID before asking for the ID; onQposIdResult acts on the
	 * ID only in that state.
	 */
	public QPOS_STEP qpos_step = QPOS_STEP.QPOS_STEP_GET_INIT; // 状态监控

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView, because the framework rejects window features once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_search_bt_conn);
		TextView title = (TextView) findViewById(R.id.title_serach_bt);
		toLinkBt = (TextView) findViewById(R.id.to_link_bt);// 预连接设备
		lvBluetooth = (ListView) findViewById(R.id.choose_blue_listview);
		progressBar = (ProgressBar) findViewById(R.id.choose_blue_progress_bar);
		startSearch = (Button) findViewById(R.id.choose_blue_start);
		waitingForLink = (ImageView) findViewById(R.id.waiting_link_bt);// 连接中动画
		requestCode = getIntent().getIntExtra("REQUEST_CODE", 0);
		// 获取上次绑定的设备信息
		chooseDevice = AppContext.getMeDevizeInfo(QPBtSearchQpos.this, MeDevizeType.Qpos, MeDevizeMode.BLUETOOTH);
		if ((AppContext.qpos != null) && (inlistener != null)) {
			AppContext.qpos.initListener(inlistener);
		}
		// With a stored device, the list, progress bar and search button are hidden and the
		// connect starts right away, without scanning.
		if (chooseDevice != null) {// 预连接设备存在
			title.setText(R.string.search_conn_ing);// 重置标题显示
			toLinkBt.setVisibility(View.VISIBLE);// 预连接文字提示显示
			toLinkBt.setText(chooseDevice.name);// 填充蓝牙名称
			waitingForLink.setVisibility(View.VISIBLE);// 图标显示
			lvBluetooth.setVisibility(View.GONE);// 隐藏搜索列表
			progressBar.setVisibility(View.GONE);// 进度条隐藏
			startSearch.setVisibility(View.GONE);// 搜索按钮隐藏
			startOpenDev(chooseDevice);
		} else {// 预连接设备不存在
			title.setText(R.string.search_and_conn);// 重置标题显示
			waitingForLink.setVisibility(View.GONE);// 连接图标隐藏
			lvBluetooth.setVisibility(View.VISIBLE);// 搜索列表显示
			progressBar.setVisibility(View.INVISIBLE);// 待搜索
			startSearch.setVisibility(View.VISIBLE);// 搜索按钮显示
			// The adapter and click listeners are only set up on this path, so in the
			// direct-connect branch the list stays empty and nothing can be tapped.
			bluetoothAdapter = new BtAdapter(this);
			lvBluetooth.setAdapter(bluetoothAdapter);
			lvBluetooth.setOnItemClickListener(this);
			startSearch.setOnClickListener(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if ((AppContext.qpos != null) && (inlistener != null)) {
			AppContext.qpos.initListener(inlistener);
		}
	}

	/**
	 * 提示连接失败原因
	 * 
	 * @param reason
	 *            连接失败原因
	 */
	private void showFailed(String reason) {
		// Reuses the pre-connect label in orange to show the reason and hides every other control.
		toLinkBt.setVisibility(View.VISIBLE);
		toLinkBt.setTextColor(getResources().getColor(R.color.orange));
		toLinkBt.setText(reason);
		lvBluetooth.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		startSearch.setVisibility(View.GONE);
		waitingForLink.setVisibility(View.GONE);
	}

	/**
	 * 根据窗口焦点控制连接动画
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The connecting animation is the image's background; starting it here, once the window
		// has focus, lets the frames run, and it stops whenever focus is lost.
		AnimationDrawable anim = (AnimationDrawable) waitingForLink.getBackground();
		if (hasFocus) {
			anim.start();
		} else {
			anim.stop();
		}
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * 按钮点击事件
	 */
	@Override
	public void onClick(View v) {
		// The same button toggles between starting and stopping a scan, based on isSearching.
		if (v.getId() == R.id.choose_blue_start) {
			if (!isSearching) {// 不在搜索状态
				searchDevice();
			} else {
				stopDev();
			}
		}
	}

	/**
	 * 搜索蓝牙设备
	 */
	private void searchDevice() {
		// 关闭蓝牙连接
		AppContext.qpos.disconnectBT();
		startSearch.setText(R.string.search_bt_stop);
		progressBar.setVisibility(View.VISIBLE);
		isSearching = true;
		// Scan setup runs off the UI thread. If Bluetooth is off, the enable request is shown but
		// discovery is still attempted at once. A startDiscovery that returns false is reported as
		// FIND_DEVICE_FAILED with ":E00".
		new Thread() {
			@Override
			public void run() {
				try {
					StopScanBTPos();
					mAdapter = BluetoothAdapter.getDefaultAdapter();
					if (!mAdapter.isEnabled()) {
						Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivity(enabler);
					}

					// Any receiver from an earlier scan is unregistered first, so only one
					// receiver is active and found devices are not added twice.
					if (recvBTScan != null) {
						unregisterReceiver(recvBTScan);
					}
					recvBTScan = new BroadcastReceiver() {
						public void onReceive(Context context, Intent intent) {
							String action = intent.getAction();
							if (BluetoothDevice.ACTION_FOUND.equals(action)) {
								BluetoothDevice device = (BluetoothDevice) intent
										.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
								// Only named devices whose name starts with "MPOS" are listed; the
								// Bluetooth address becomes the id later passed to
								// connectBluetoothDevice.
								if ((device != null)
										&& (device.getName() != null)
										&& device.getName()
												.startsWith("MPOS")) {
									// Runs on the UI thread, so the found device is added here.
									MeDevizeInfo newDevice = new MeDevizeInfo(MeDevizeType.Qpos,
											MeDevizeMode.BLUETOOTH);
									newDevice.id = device.getAddress();
									newDevice.name = device.getName();
									bluetoothAdapter.addDevize(newDevice);
								}
							} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
								onStopScanBTPos();
								UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FINISH);
							}
						}
					};

					IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
					intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
					registerReceiver(recvBTScan, intentFilter);
					if (!mAdapter.startDiscovery()) {
						onStopScanBTPos();
						UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED,
								getString(R.string.error_call_dev, ":E00"));
					}
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED,
							getString(R.string.error_call_dev, ":E00"));
				}
			}
		}.start();
	}

	/**
	 * Shared by the scan threads and the receiver; non-null only while a scan set up by
	 * searchDevice may be running.
	 */
	BluetoothAdapter mAdapter;
	private BroadcastReceiver recvBTScan = null;

	/**
	 * Cancels discovery and drops the adapter reference; does nothing when no scan has stored an
	 * adapter.
	 */
	private void StopScanBTPos() {
		if (mAdapter != null) {
			mAdapter.cancelDiscovery();
			mAdapter = null;
		}
	}

	private void refreshAdapter() {
		if (mAdapter != null) {
			mAdapter = null;
		}
	}

	/**
	 * Synchronized because both worker threads and the UI thread (receiver, onDestroy) call it.
	 * Nulling recvBTScan makes a second call a no-op, since unregistering a receiver twice throws
	 * IllegalArgumentException.
	 */
	private synchronized void onStopScanBTPos() {
		if (recvBTScan != null) {
			unregisterReceiver(recvBTScan);
			refreshAdapter();
			recvBTScan = null;
		}
	}

	/**
	 * 停止搜索
	 */
	private void stopDev() {
		// 按钮文字改变
		if (isSearching) {
			// The UI is reset at once and teardown runs on a worker thread; isSearching is cleared
			// without waiting for that thread.
			startSearch.setText(R.string.search_bt_again);
			progressBar.setVisibility(View.GONE);
			new Thread() {
				@Override
				public void run() {
					try {
						StopScanBTPos();
						onStopScanBTPos();
					} catch (Exception e) {
						UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,
								getString(R.string.error_call_dev, ":E01"));
					}
				}
			}.start();
			isSearching = false;
		}
	}

	/**
	 * 蓝牙设备列表点击监听事件
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 不是正在连接设备
		if (!isLinking) {
			// The tapped row's position indexes the device list held by the adapter.
			chooseDevice = this.bluetoothAdapter.getDevizeInfo(position);// 根据点击位置获取蓝牙设备对象
			MeTools.showDialog(this);
			// 连接中，所以就没必要再搜索蓝牙设备了
			StopScanBTPos();
			startOpenDev(chooseDevice);// 打开设备，完成应用连接
		}
	}

	/**
	 * Success or failure of the connect arrives later through onRequestQposConnected or
	 * onRequestNoQposDetected; only an exception thrown while starting it is reported here, with
	 * ":E02".
	 */
	private void startOpenDev(final MeDevizeInfo dd) {// 开启连接操作
		new Thread() {
			public void run() {
				try {
					isLinking = true;
					openDev(dd);
				} catch (Exception e) {
					isLinking = false;
					UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED, getString(R.string.bt_conn_fail)+":E02");
				}
			};
		}.start();
	}

	private void openDev(MeDevizeInfo di) {
		// di.id is the Bluetooth address; for scanned devices the discovery receiver sets it.
		AppContext.qpos.connectBluetoothDevice(true, 25, di.id);
	}

	/**
	 * 选中蓝牙设备对象
	 */
	private void onDevOpen() {
		// 根据请求码判断蓝牙连接后的操作
		int isComeFromTrans = requestCode - JUST_RECONN_DEV;
		switch (isComeFromTrans) {
			case 0:// 仅仅为连接设备
			case 1:
			case 2:
			case 3: 
			case 4: 
			case 5:
				AppContext.setMeDeviceInfo(false, chooseDevice,this);// 将选中的已连接设备信息存储
				setResult(RESULT_OK);
				isLinking = false;
				AppContext.setMeCurrDevizeType(QPBtSearchQpos.this, MeDevizeType.Qpos);
				finish();
				break;
			default:// 其他请求码：连接后获取设备SN
				// The ID is requested on a worker thread; the answer comes back in onQposIdResult,
				// and only an exception thrown while requesting it is reported here, with ":E04".
				new Thread() {
					public void run() {
						try {
							getSn();
						} catch (Exception e) {
							isLinking = false;
							UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED,
									getString(R.string.error_call_dev, ":E04"));
						}
					};
				}.start();
		}
	}

	/**
	 * 获取设备SN（验证连接是否有效，且为希望接收的设备）
	 */
	private void getSn() {
		// The step is set before the request so that the callback recognizes the ID it receives.
		qpos_step = QPOS_STEP.QPOS_STEP_GET_QPOSID;
		AppContext.qpos.getQposId();
	}

	/**
	 * 返回键断开设备连接，并回到上一页面
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isOnKey;
		// Back stops any scan, disconnects a connect in progress, sends RESULT_CODE for request
		// 904830, and always closes the screen.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			stopDev();
			if (isLinking) {
				closeDev();
			}
			if (requestCode == 904830) {
				setResult(RESULT_CODE, null);
			}
			finish();
			isOnKey = true;
		} else {
			isOnKey = super.onKeyDown(keyCode, event);
		}
		return isOnKey;
	}

	private void closeDev() {
		new Thread() {
			public void run() {
				AppContext.qpos.disconnectBT();
			}
		}.start();
	}

	@Override
	protected void onPause() {
		MeTools.closeDialog();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Unregisters the scan receiver if a scan left one registered.
		onStopScanBTPos();
		handler = null;
		super.onDestroy();
	}

	// 处理连接蓝牙的返回的状态
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String message = "";
			switch (msg.what) {
			case FIND_DEVICE_FINISH:// 搜索蓝牙设备完成并停止
				MeTools.closeDialog();
				isSearching = false;
				startSearch.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.GONE);
				break;
			case FIND_DEVICE_FAILED:// 搜索蓝牙设备失败，提示原因
				MeTools.closeDialog();
				isSearching = false;
				startSearch.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.GONE);
				// A message without obj shows an empty reason.
				message = (msg.obj == null) ? "" : (String) msg.obj;
				showFailed(message);
				break;
			case OPEN_DEVICE_SUCCESS:// 打开设备成功
				MeA.i("打开设备成功A19");
				// Reached from onRequestQposConnected; the next step depends on requestCode.
				onDevOpen();// 打开设备完成成功后的操作
				break;
			case OPEN_DEVICE_FAILED:// 打开设备失败
				MeTools.closeDialog();
				message = (msg.obj == null) ? "" : (String) msg.obj;
				showFailed(message);
				break;
			case NEXT_STEP_SUCCESS:// 流程操作完成
				MeTools.closeDialog();
				// Sent by onQposIdResult when the SN matches the saved one and initialization
				// already succeeded.
				MeTools.showToast(QPBtSearchQpos.this, getString(R.string.search_conn_succ));
				AppContext.setMeCurrDevizeType(QPBtSearchQpos.this, MeDevizeType.Qpos);
				finish();
				break;
			case NEXT_STEP_FAILED:// 流程操作失败
				MeTools.closeDialog();
				message = (msg.obj == null) ? "" : (String) msg.obj;
				showFailed(message);
				break;
			}
		}
	};

	/**
	 * Only onQposIdResult, onRequestQposConnected and onRequestNoQposDetected act; the other
	 * callbacks are empty.
	 */
	class MyQPOSServiceListener implements QPOSService.QPOSServiceListener {

		@Override
		public void onRequestWaitingUser() {
		}

		@Override
		public void onQposIdResult(Hashtable<String, String> posIdTable) {
			MeA.i("绑定pos成功 A 19");
			// Takes the 16 characters at indexes 4 to 19 of posId, so posId must be at least 20
			// characters long. For example, a 24-character ID yields its characters 5 through 20.
			String a19_sn = posIdTable.get("posId").substring(4, 20);
			String merchantId = posIdTable.get("merchantId");
			AppContext.qposisKeyboard = posIdTable.get("isKeyboard");
			MeA.i("get the sn succ:" + a19_sn);
			MeA.i(posIdTable + "--A19---qposisKeyboard++");
			MeA.i(merchantId + "--A19---merchantId++");

			// The first 6 characters of merchantId become the batch number and the next 6 the
			// tracking number, so it needs 12 or more characters. Example: "123456654321" gives
			// batchNo "123456" and tracking "654321"; a null or empty value gives "000000" for
			// both.
			if (merchantId != null && !"".equals(merchantId)) {
				String sb_pc = merchantId.substring(0, 6);
				AppContext.batchNo = sb_pc;
				String sb_ls = merchantId.substring(6, 12);
				AppContext.systemTrackingNumber = sb_ls;
			} else {
				AppContext.batchNo = "000000";
				AppContext.systemTrackingNumber = "000000";
			}
			if (qpos_step == QPOS_STEP.QPOS_STEP_GET_QPOSID) {
				// These two request codes skip the initialization check and hand the SN back in
				// the result intent.
				if (requestCode == 904830 || requestCode == 90483) {
					AppContext.setSn(QPBtSearchQpos.this,a19_sn);
					AppContext.setMeDeviceInfo(false, chooseDevice, QPBtSearchQpos.this);//存放设备信息
					MeA.i("A--------");
					Intent intent =getIntent();
					intent.putExtra("sn", a19_sn);
					setResult(RESULT_CODE, intent);
					MeA.i("InitializationLandi---->BtSearch..");
					isLinking = false;
					finish();
				}else{
				MeA.i("getSn --A19---" + AppContext.getSn() + "SN-a19--" + a19_sn);
				// Initialization is skipped only when a saved SN exists, equals this reader's SN,
				// and initialization succeeded before. Example: saved "X" and read "X" with init
				// done go straight to NEXT_STEP_SUCCESS; a different SN forces initialization.
				if (!"".equals(AppContext.getSn()) && AppContext.getSn().equals(a19_sn)) {
					if (AppContext.isInitSuccess()) {
						needInit = false;
					} else {
						needInit = true;
					}
				} else {
					needInit = true;// 初始化A19
				}
				// The new SN and device are stored before the branch, so the initialization screen
				// sees the current reader.
				AppContext.setSn(QPBtSearchQpos.this,a19_sn);// 保存Sn
				AppContext.setMeDeviceInfo(false, chooseDevice, QPBtSearchQpos.this);//存放设备信息
				if (needInit) {// 未初始化--初始化A19
					isLinking = false;
					MeTools.closeDialog();
					MeA.i("进入初始化。。。。。。。。");
					// Hands over to the initialization screen and closes this one without setting
					// a result.
					startActivity(new Intent(QPBtSearchQpos.this, QPInitializationQpos.class));
					finish();
				} else {
					UIHelper.sendMsgToHandler(handler, NEXT_STEP_SUCCESS);// 直接完成操作
					isLinking = false;
				}

			}
			} else if (qpos_step == QPOS_STEP.QPOS_STEP_GET_BATCN_NO) {
			}
		}

		/**
		 * Transaction, card, key and firmware callbacks are not used on this screen and stay
		 * empty.
		 */
		@Override
		public void onRequestTransactionResult(QPOSService.TransactionResult transactionResult) {

		}

		@Override
		public void onRequestTransactionLog(String log) {
		}

		@Override
		public void onRequestQposConnected() {
			// 连接成功
			MeA.i("---11111---onRequestQposConnected");
			// The callback may run off the UI thread, so the success goes through handler, which
			// calls onDevOpen.
			UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_SUCCESS);
		}

		@Override
		public void onRequestQposDisconnected() {

		}

		/**
		 * When no reader is detected, the failure is shown with ":E03".
		 */
		@Override
		public void onRequestNoQposDetected() {
			// 连接失败
			UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,
					getString(R.string.bt_conn_fail)+":E03");
		}

		@Override
		public void onRequestSignatureResult(byte[] signature) {
		}

		@Override
		public void onRequestSelectEmvApp(ArrayList<String> appList) {

		}

		@Override
		public void onRequestSetAmount() {

		}

		@Override
		public void onReturnCustomConfigResult(boolean isSuccess, String result) {
		}

		@Override
		public void onSetParamsResult(boolean isSuccess, Hashtable<String, Object> result) {
		}

		@Override
		public void onReturnPowerOnIccResult(boolean isSuccess, String ksn,
				String atr, int atrLen) {
		}

		@Override
		public void onReturnPowerOffIccResult(boolean isSuccess) {
		}

		@Override
		public void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult result) {
		}

		@Override
		public void onReturnApduResult(boolean isSuccess, String apdu, int apduLen) {
		}

		@Override
		public void onBluetoothBondFailed() {
		}

		@Override
		public void onBluetoothBondTimeout() {
		}

		@Override
		public void onBluetoothBonded() {
		}

		@Override
		public void onBluetoothBonding() {
		}

		@Override
		public void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> batchAPDUResult){

		}

		@Override
		public void onReturnPowerOnNFCResult(boolean isSuccess, String ksn,
				String atr, int atrLen) {
		}

		@Override
		public void onReturnPowerOffNFCResult(boolean isSuccess) {
		}

		@Override
		public void onReturnNFCApduResult(boolean isSuccess, String apdu, int apduLen) {
		}

		@Override
		public void onRequestDisplay(QPOSService.Display display) {
		}

		@Override
		public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult result) {
		}

		@Override
		public void onGetPosComm(int mode, String amount, String posId) {

		}

		@Override
		public void onPinKey_TDES_Result(String result) {
		}

		@Override
		public void onUpdateMasterKeyResult(boolean isSuccess,
				Hashtable<String, String> result) {
		}

		@Override
		public void onReturnGetPinResult(Hashtable<String, String> result) {
		}

		@Override
		public void onReturnSetMasterKeyResult(boolean isSuccess) {

		}

		@Override
		public void onReturnDownloadRsaPublicKey(HashMap<String, String> result) {
		}

		@Override
		public void onError(QPOSService.Error error) {
		}

		@Override
		public void onRequestIsServerConnected() {
		}

		@Override
		public void onRequestFinalConfirm() {
		}

		@Override
		public void onRequestOnlineProcess(String etlv) {
		}

		@Override
		public void onRequestTime() {
		}

		@Override
		public void onReturnSetSleepTimeResult(boolean isSuccess) {
		}

		@Override
		public void onDoTradeResult(QPOSService.DoTradeResult doTradeResult,
				Hashtable<String, String> decodeData) {
		}

		@Override
		public void onGetInputAmountResult(boolean isSuccess, String amount) {
		}

		@Override
		public void onGetCardNoResult(String cardNo) {
		}

		@Override
		public void onRequestCalculateMac(String s) {
		}

		@Override
		public void onQposInfoResult(Hashtable<String, String> posInfoTable) {

		}

		@Override
		public void onReadBusinessCardResult(boolean b, String s) {

		}

		@Override
		public void onWriteBusinessCardResult(boolean b) {

		}

		@Override
		public void onConfirmAmountResult(boolean b) {

		}

		@Override
		public void onRequestBatchData(String s) {

		}

		@Override
		public void onReturnReversalData(String s) {

		}

		@Override
		public void onCbcMacResult(String s) {

		}

		@Override//自定义显示接口接口回调
		public void onLcdShowCustomDisplay(boolean b) {

		}

		@Override
		public void onEmvICCExceptionData(String s) {

		}

		@Override
		public void onReturniccCashBack(Hashtable<String, String> result) {

		}

		@Override
		public void onRequestSetPin() {
		}

	}

	/**
	 * Qpos终端操作状态
	 */
	enum QPOS_STEP {
		/**
		 * Starting state; an ID result that arrives now updates batch and tracking numbers but
		 * triggers no follow-up step.
		 */
		QPOS_STEP_GET_INIT,//初始状态
		QPOS_STEP_GET_QPOSID,//获取qpos_id
		QPOS_STEP_GET_BATCN_NO// 获取批次号
	};
}
