/*
 * Drives a Bluetooth card-terminal screen from device search to a signed-in terminal, then opens
 * the card-swipe screen or returns a result to the caller. Discovery, connecting, reading the SN,
 * the parameter-update request, sign-in and key injection run on worker threads or in
 * device-controller callbacks. Each step posts a message code to the single Handler, which updates
 * the views and chooses the next step or the failure display. The fields batch number, PIN/MAC
 * keys, the encrypted master key and the retry counter carry data between these steps. The steps
 * must run in order: connect, read SN, update parameters, sign in, inject keys, write back the
 * batch and trace numbers.
 */
package com.bramelin.mobile.ui.dralero;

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

import com.dralero.command.MPOSVersion;
import com.dralero.lefumpos.MPOSControllerCallback;
import com.dralero.mpos.bluetooth.BluetoothController;
import com.dralero.mpos.bluetooth.MposDevice;
import com.dralero.mpos.util.StringUtil;
import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.adptr.ishua.BtAdapter;
import com.bramelin.mobile.client.bean.ishua.BusinessIshuaAPIParamInitImpl;
import com.bramelin.mobile.client.bean.ishua.RequestIshuaAPIParamInitBean;
import com.bramelin.mobile.client.bean.ishua.ResponseIshuaAPIParamInitBean;
import com.bramelin.mobile.client.bean.request.RequestTransBean;
import com.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.bramelin.mobile.client.business.LsyBusinessIshuaAPITransImpl;
import com.bramelin.mobile.client.core1.TimeOutException;
import com.bramelin.mobile.iso8583.ExtendPayBean;
import com.bramelin.mobile.iso8583.PosMessageDecoder;
import com.bramelin.mobile.iso8583.PosMessageEncoder;
import com.bramelin.mobile.iso8583.UnionPayBean;
import com.bramelin.mobile.iso8583.utils.MacCheckException;
import com.bramelin.mobile.iso8583.utils.TransType;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.bramelin.mobile.utils.vo.DevizeInfo;
import com.bramelin.mobile.utils.vo.DevizeMode;
import com.bramelin.mobile.utils.vo.DevizeType;

/**
 * 蓝牙搜索和初始化
 * 
 *          手机蓝牙在线搜索
 * 
 */

public class LsyBtSearchDralero extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {

	private ListView lvBluetooth;// 蓝牙列表listview
	private BtAdapter bluetoothAdapter;// 蓝牙适配器
	private ProgressBar progressBar;// 滚动条
	private TextView toLinkBt;// 显示正连接信息
	private ImageView waitingForLink;// 等待连接动画
	private Button startSearch;// 搜索按钮
	/**
	 * Starts as the saved C821 Bluetooth device info and is replaced by the list row the user taps
	 * before connecting.
	 */
	private DevizeInfo chooseDevice;// 选中的设备信息
	private String encMasterMsg;// 主密钥密文
	/**
	 * Batch number from a successful sign-in response; processBatchNo compares it with the batch
	 * number read from the device.
	 */
	private String responseBatchNo;// 响应的批次

	/**
	 * First half of the sign-in switching data, converted from hex and injected as the PIN key in
	 * processSignIn.
	 */
	private String pinKey;// pin工作秘钥

	/**
	 * Second half of the sign-in switching data, injected as the MAC key.
	 */
	private String macKey;// mac工作秘钥
	

	/**
	 * Message codes posted to the handler below. Positive values report progress and negative
	 * values report failures. FIND_DEVICE_FINISH and JUST_RECONN_DEV share the value 200 but are
	 * never compared with each other.
	 */
	private static final int FIND_ONE_DEVICE = 100;
	private static final int FIND_DEVICE_FINISH = 200;
	private static final int OPEN_DEVICE_SUCCESS = 300;
	private static final int FIND_DEVICE_FAILED = -100;
	private static final int OPEN_DEVICE_FAILED = -300;
	private static final int NEXT_STEP_FAILED = -400;
	/**
	 * Result code returned to the caller together with the "sn" extra in getSn, and with null data
	 * when Back is pressed for request code 83474.
	 */
	public static final int RESULT_CODE = 904352;
	/**
	 * Base that onDevOpen subtracts from requestCode. Request codes 200 to 206 only reconnect the
	 * device and then return RESULT_OK.
	 */
	public static final int JUST_RECONN_DEV = 200;

	private static final int NEXT_STEP_SUCCESS = 400;

	private static final int UPDATE_ARGS_FAILED = -1;

	private static final int OPERATE_FAILED = -200;
	private static final int OPERATE_SUCCESS = 500;

	private static final int SIGN_IN_FAILED = -2;

	/**
	 * Counts master-key retry rounds. It starts at 1 and the handler increments it on each
	 * SIGN_IN_FAILED_NEED_MK, so at most two redo rounds happen before sign-in is reported as
	 * failed.
	 */
	private int injectMkNum = 1;

	/**
	 * Sent to the parameter-update request and read by processUpdateArgs: "1" on the first
	 * initialisation and "0" on a master-key retry from redoUpdateArgs.
	 */
	private String needUpdateMasterKey = "1";
	private static final int SIGN_IN_FAILED_NEED_MK = -3;
	/**
	 * Checked after a successful key injection before the flow goes on to the next step; it is
	 * only ever set by this declaration.
	 */
	private boolean initing = true;

	private int requestCode;// 请求码
	/**
	 * True while discovery runs, so the search button toggles between starting and stopping.
	 */
	private boolean isSearching = false;
	/**
	 * Set when a device is tapped, so further taps are ignored until the connect or init flow ends
	 * or fails.
	 */
	private boolean isLinking = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, because window features cannot be requested after
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 隐藏系统标题栏
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lsy_search_bt_conn);

		((TextView) findViewById(R.id.main_head_title)).setText(R.string.tab_title_btsearch);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		toLinkBt = (TextView) findViewById(R.id.to_link_bt);
		lvBluetooth = (ListView) findViewById(R.id.choose_blue_listview);
		progressBar = (ProgressBar) findViewById(R.id.choose_blue_progress_bar);
		startSearch = (Button) findViewById(R.id.choose_blue_start);
		waitingForLink = (ImageView) findViewById(R.id.waiting_link_bt);
		// With no extra the code is 0, which falls outside every special case and leads to the
		// full SN check and initialisation path.
		requestCode = getIntent().getIntExtra("REQUEST_CODE", 0);
		chooseDevice = AppContext.getDevizeInfo(this, DevizeType.C821, DevizeMode.BLUETOOTH);
		waitingForLink.setVisibility(View.GONE);
		lvBluetooth.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
		startSearch.setVisibility(View.VISIBLE);
		// A fresh adapter starts with an empty list; devices are added only through
		// FIND_ONE_DEVICE messages.
		bluetoothAdapter = new BtAdapter(this);
		lvBluetooth.setAdapter(bluetoothAdapter);
		
		lvBluetooth.setOnItemClickListener(this);
		startSearch.setOnClickListener(this);//开始搜索
	}

	/**
	 * Resets the screen to the search state after any failure. It closes Bluetooth in the
	 * background, shows the reason and replaces the adapter so the old device list is cleared.
	 */
	private void showFailed(String reason) {
		closeCenter();
		Tools.showToast(this, reason);
		waitingForLink.setVisibility(View.GONE);
		lvBluetooth.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
		startSearch.setVisibility(View.VISIBLE);
		bluetoothAdapter = new BtAdapter(this);
		lvBluetooth.setAdapter(bluetoothAdapter);
		lvBluetooth.setOnItemClickListener(this);
		startSearch.setOnClickListener(this);//开始搜索

	}

	/**
	 * Created as a field of the Activity, so it is bound to the main looper, and all view changes
	 * from worker threads pass through it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Plain toast used by UPDATE_ARGS_FAILED to show its reason after the cleanup is done.
			case -402:// 提示信息
				String tip = (String) msg.obj;
				Tools.showToast(LsyBtSearchDralero.this, tip);
				break;
			// Clears both the parameter-update and the init success flags and saves a fresh C821
			// Bluetooth device info, so the next attempt runs the whole initialisation again.
			case UPDATE_ARGS_FAILED:// 参数更新失败
				Tools.closeDialog();
				String rev = (String) msg.obj;
				AppContext.setLsyUpdateArgsSucc(LsyBtSearchDralero.this, false);
				AppContext.setLsyInitSuccess(LsyBtSearchDralero.this, false);

				DevizeInfo devizeInfo = new DevizeInfo(DevizeType.C821, DevizeMode.BLUETOOTH);
				AppContext.setDeviceInfo(true, devizeInfo, LsyBtSearchDralero.this);

				closeDev();

				// Re-posts the reason as -402 so the toast appears in a separate message after the
				// device close has started.
				UIHelper.sendMsgToHandler(LsyBtSearchDralero.this.handler, -402, rev);
				break;
			case OPERATE_FAILED:// 整体初始化失败
				Tools.closeDialog();

				String obj = (String) msg.obj;
				AppContext.setLsyInitSuccess(LsyBtSearchDralero.this, false);
				LefuLogger.i("初始化失败-----");
				showFailed(msg.obj == null ? "" : (String) msg.obj);
				break;
			// The full init finished. It sets the success flags, forwards the incoming intent to
			// the swipe/PIN screen with business type 91, the amount and the search flag, and then
			// closes this screen.
			case OPERATE_SUCCESS:// 整体初始化成功
				Tools.closeDialog();
				LefuLogger.i("终端初始化成功－－－");
				
				AppContext.setLsyInitSuccess(LsyBtSearchDralero.this, true);
				AppContext.updateOrders = true;
				Intent intent = new Intent(getIntent());
				intent.setClass(LsyBtSearchDralero.this, STSwipAndPIN.class);
				intent.putExtra("businessType", 91);
				intent.putExtra("money", AppContext.lsyAmountForShow);
				intent.putExtra("searchflag", "yes");
				startActivity(intent);
				finish();
				break;
			case SIGN_IN_FAILED:// 签到失败
				Tools.closeDialog();
				String sign = (String) msg.obj;
				AppContext.setLsyInitSuccess(LsyBtSearchDralero.this, false);
				showFailed(msg.obj == null ? "" : (String) msg.obj);
				break;
			// Retry trace: injectMkNum goes 1→2 and 2→3, and each time it redoes the parameter
			// update without a master-key request. On 3→4 it passes 3, so it converts the retry
			// into SIGN_IN_FAILED with reason "R1".
			case SIGN_IN_FAILED_NEED_MK:// 需要注入主密钥，需要重新签到
				injectMkNum++;
				if (injectMkNum > 3) {
					handler.removeMessages(SIGN_IN_FAILED_NEED_MK);
					Message msg2 = new Message();
					msg2.what = SIGN_IN_FAILED;
					msg2.obj = "R1";
					handler.sendMessage(msg2);
				} else
					redoUpdateArgs();

				break;
			case FIND_ONE_DEVICE:
				bluetoothAdapter.addDevize((DevizeInfo) msg.obj);
				break;
			case FIND_DEVICE_FINISH:
				isSearching = false;
				startSearch.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.INVISIBLE);
				break;
			case OPEN_DEVICE_FAILED:// 打开蓝牙连接失败
				Tools.closeDialog();
				showFailed(msg.obj == null ? "" : (String) msg.obj);
				break;
			// Used when the SN matches and init already succeeded. It goes to the same screen as
			// OPERATE_SUCCESS but without the "money" extra.
			case NEXT_STEP_SUCCESS:// 连接成功，进入下一步
				Tools.closeDialog();
				Tools.showToast(LsyBtSearchDralero.this,
						getString(R.string.search_conn_succ));
				
				AppContext.setLsyInitSuccess(LsyBtSearchDralero.this, true);
				AppContext.updateOrders=true;
				Intent intent2 = new Intent(getIntent());
				intent2.setClass(LsyBtSearchDralero.this, STSwipAndPIN.class);
				intent2.putExtra("businessType", 91);
				intent2.putExtra("searchflag", "yes");
				startActivity(intent2);
				finish();

				break;
			case NEXT_STEP_FAILED:// 下一步失败
				Tools.closeDialog();
				showFailed(msg.obj == null ? "" : (String) msg.obj);
				break;
			// The connect callback reported success; onDevOpen decides between returning at once
			// and going on to read the SN.
			case OPEN_DEVICE_SUCCESS:// 打开蓝牙连接成功
				onDevOpen();
				break;
			// Resets the search button and progress bar the same way FIND_DEVICE_FINISH does, then
			// shows the failure.
			case FIND_DEVICE_FAILED:// 查找新蓝牙失败

				isSearching = false;
				startSearch.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.INVISIBLE);
				showFailed(msg.obj == null ? "" : (String) msg.obj);
				break;
			default:
				break;
			}
		};
	};

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The link-waiting image uses an animation-list background, which only plays while the
		// window has focus.
		AnimationDrawable anim = (AnimationDrawable) waitingForLink.getBackground();
		if (hasFocus)
			anim.start();
		else
			anim.stop();
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onClick(View v) {
		// The same button starts discovery or, while it is running, stops it.
		if (v.getId() == R.id.choose_blue_start) {//开始搜索
			if (!isSearching) {
				searchDevice();
			} else {
				stopDev();
			}
		} else if (v.getId() == R.id.main_head_back) {
			// Back in the title bar stops discovery, closes the controller if a connection was
			// started, and finishes without setting a result.
			stopDev();
			if (isLinking)
				closeDev();
			finish();
		}
	}

	/**
	 * 查找设备
	 *
	 */
	private void searchDevice() {
		// Switches the button to "stop" and shows the progress bar before discovery starts,
		// because the discovery call runs off the UI thread.
		startSearch.setText(R.string.search_bt_stop);
		progressBar.setVisibility(View.VISIBLE);
		isSearching = true;
		new Thread() {
			public void run() {
				try {
					// The controller reports each found device and the end of the search through
					// this listener; an exception from starting discovery becomes
					// FIND_DEVICE_FAILED with code F00.
					AppContext.controller.discovery(10, new BluetoothController.BluetoothSearchListener() {

						@Override
						public void onStopSearch() {
							UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FINISH);
						}

						@Override
						public void onSearchDevice(MposDevice mdev) {
							// Entries without an address or a name are dropped, because the
							// address is used as the connect target and the name is used for
							// filtering.
							if (mdev == null || TextUtils.isEmpty(mdev.getAddress()) || TextUtils.isEmpty(mdev.getName()))
								return;
							LefuLogger.i("dralero search bt:" + mdev.getName() + "address:" + mdev.getAddress());
							if (mdev.getName().startsWith("C821")) {// C821开头的蓝牙名称才展示
								DevizeInfo device = new DevizeInfo(DevizeType.C821, DevizeMode.BLUETOOTH);
								device.id = mdev.getAddress();
								device.name = mdev.getName();
								// The callback only builds the device and posts it in a message. The
								// list itself is changed only inside the handler.
								Handler h = handler;
								if (h != null)
									h.obtainMessage(FIND_ONE_DEVICE, device).sendToTarget();
							}

						}
					});

				} catch (Exception e) {
					LefuLogger.e("searchDevice,error:", e);
					UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED,
							getString(R.string.error_call_dev, ":F00"));
				}
			};
		}.start();
	}

	/**
	 * 停止搜索
	 */
	private void stopDev() {
		// Does nothing unless a search is running. A failure while stopping is shown through
		// OPEN_DEVICE_FAILED, which ends in showFailed.
		if (isSearching) {
			LefuLogger.i("停止搜索..");
			startSearch.setText(R.string.search_bt_again);
			progressBar.setVisibility(View.INVISIBLE);
			try {
				AppContext.controller.stopDiscovery();
			} catch (Exception e) {
				LefuLogger.e("stopDev ,err:", e);
				UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,
						getString(R.string.error_call_dev, ":F01"));
			}
			isSearching = false;
			LefuLogger.i("停止搜索888");
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only the first tap counts. The progress dialog opens, discovery stops, and the
		// connection starts from the tapped row's address.
		if (!isLinking) {
			chooseDevice = bluetoothAdapter.getDevizeInfo(position);
			isLinking = true;
			LefuLogger.i("index" + position + ",click device:" + chooseDevice.name + ",mac:" + chooseDevice.id);
			Tools.showDialog(this);
			stopDev();// 停止掉所有的连接和搜索
			startOpenDev(chooseDevice);
		}
	}

	/**
	 * 打开设备 配对。 配对成功后，进入OPEN_DEVICE_SUCCESS
	 *
	 */
	private void startOpenDev(DevizeInfo di) {
		// Runs connect on a worker thread; if connect throws, the lock is released and
		// OPEN_DEVICE_FAILED is posted with code F02.
		LefuLogger.i("start open device..." + di.name + ",address:" + di.id);
		final String address = di.id;
		new Thread() {
			public void run() {
				try {
					isLinking=true;
					openDev(address);
				} catch (Exception e) {
					isLinking=false;
					LefuLogger.e("openDev ,err:", e);
					UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,
							getString(R.string.bt_conn_fail) + ":F02");
				}
			};
		}.start();

	}

	private void openDev(final String address) {

		// Connection progress arrives as integer states: 3 posts OPEN_DEVICE_SUCCESS, 0 and 4 post
		// a failure and release the link lock, and other states are only logged.
		AppContext.controller.connect(address, new BluetoothController.BluetoothStateListener() {

			@Override
			public void onStateChange(int status) {

				LefuLogger.i("conn state:" + status);
				switch (status) {
				case 0:
					UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,
							getString(R.string.search_bt_none));
					isLinking = false;
					break;
				case 4:
					UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,
							getString(R.string.search_bt_none));
					isLinking = false;
					break;
				case 3://连接蓝牙成功
					UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_SUCCESS);
					break;
				default:
					break;
				}

			}
		});
	}



	private void onDevOpen() {

		// Example: requestCode 203 gives compute 3, so the screen sets RESULT_OK and closes
		// without reading the SN. A requestCode of 0 gives -200 and goes on to getSn.
		int compute = requestCode - JUST_RECONN_DEV;
		// 仅重连设备后返回
		if (compute == 0 || compute == 1
				|| compute == 2 || compute == 3
				|| compute == 4 || compute == 5
				|| compute == 6 ) {
			setResult(RESULT_OK);
			LefuLogger.i("InitializationDralero---->JUST_RECONN_DEV..success");
			isLinking = false;
			finish();
		} else {
			// Reading the SN is started on a worker thread; a thrown exception is reported as
			// NEXT_STEP_FAILED with code E04.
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
	 * Reads the terminal version info, takes the SN from it, and then returns it to the caller or
	 * decides whether sign-in is needed.
	 */
	private void getSn() {
		AppContext.controller.getMPOSVerion(new MPOSControllerCallback() {

			@Override
			public void onGetMPOSVersionSuc(MPOSVersion mVer) {
				String cmpossn = mVer.getCMPOSSN();
				LefuLogger.i("get the cmpossn:" + cmpossn);
				String sn = "";
				try {
					// An SN shorter than 13 characters makes substring throw, and the step fails.
					sn = cmpossn.substring(0, 13);
					LefuLogger.i("get the sn succ:" + sn);
				} catch (Exception e) {
					isLinking = false;
					UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED,
							getString(R.string.error_illegal_sn, cmpossn));
					return;
				}

				// For these two request codes the screen only saves the SN, returns it in the "sn"
				// extra with RESULT_CODE, and finishes without initialising.
				if (requestCode == 83474 || requestCode == 90483) {
					AppContext.setSn(LsyBtSearchDralero.this, sn);

					Intent data = getIntent();
					data.putExtra("sn", sn);
					setResult(RESULT_CODE, data);

					LefuLogger.i("InitializationDralero---->BtSearch..");

					isLinking = false;
					finish();
				}  else {
					// Initialisation is needed when no SN is stored, when the stored SN differs
					// from the connected device's SN, or when the last init did not succeed.
					boolean needInit = false;
					if ("".equals(AppContext.getSn()) || !AppContext.getSn().equals(sn)) {
						needInit = true;
					} else {
						if (!AppContext.isLsyInitSuccess()) {
							needInit = true;
						}
					}
					// The new SN is saved before initialisation starts because updateArgs reads it
					// back from AppContext.
					AppContext.setSn(LsyBtSearchDralero.this, sn);
					if (needInit) {// sn不一致或未初始化成功，需要初始化
						isLinking = false;
						startInit();
					} else {// sn一致
						UIHelper.sendMsgToHandler(handler, NEXT_STEP_SUCCESS);
						isLinking = false;
					}
				}
			}

			// A version-read error maps errCode to a message through msgCodeMap and ends the flow
			// with F05.
			@Override
			public void onError(int errCode, String errDesc) {
				LefuLogger.i("get sn ,errCode:" + errCode + ",:errDesc" + errDesc);
				UIHelper.sendMsgToHandler(
						handler,
						NEXT_STEP_FAILED,
						getString(R.string.error_call_dev, ":F05")
								+ AppContext.msgCodeMap.getByCode(errCode,
										CodeType.ST));
				isLinking = false;
			}
			
		
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// The hardware Back key does the same cleanup as the title-bar back and also consumes the
		// event.
		if (KeyEvent.KEYCODE_BACK == keyCode) {

			stopDev();
			if (isLinking)
				closeDev();

			// Only request code 83474 gets RESULT_CODE with no data on Back; other callers see the
			// default result.
			if (requestCode==83474) {
				LefuLogger.i("InitializationLandi---->BtSearch,BACK");
				setResult(RESULT_CODE, null);

			}
			finish();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	private void closeDev() {
		// Stops the controller on a background thread so the caller, often the UI thread, does not
		// block.
		new Thread() {
			public void run() {
				LefuLogger.i("controller.stop()..");
				AppContext.controller.stop();
			}
		}.start();

	}

	/**
	 * 通过sn码确认需要签到后，签到（终端登录）
	 *
	 * 签到需下载工作秘钥，失败重新签到（需判断是否需要重下主密钥）。
	 *
	 */
	private void startInit() {
		// Chooses the entry point: without a stored parameter-update success it requests the
		// parameters and master key first; otherwise it goes straight to sign-in.
		new Thread() {

			@Override
			public void run() {
				try {
					if (!AppContext.isLsyUpdateArgsSucc()) {// 需更新主密钥和流水号
						needUpdateMasterKey = "1";// 需要主密钥
						updateArgs();
					} else {
						startSignIn();
					}

				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
							getString(R.string.error_call_dev, ":F07"));
				}
			}
		}.start();

	}

	/**
	 * 更新参数
	 * 
	 * 
	 */
	private void updateArgs() {
		// Runs on the calling worker thread and blocks on the network send; every failing branch
		// closes the device and posts OPERATE_FAILED, so the user sees showFailed.
		try {

			// 1.请求数据

			RequestIshuaAPIParamInitBean paramBean = new RequestIshuaAPIParamInitBean();
			paramBean.field5 = AppContext.getDevUniqueID();// 设备唯一编号
			// The request carries the saved SN and the "1"/"0" master-key flag.
			paramBean.setData(AppContext.getSn(), needUpdateMasterKey);

			 LefuLogger.i("debug-2"+paramBean.toString());

			BusinessIshuaAPIParamInitImpl businessIshuaAPIParamInitImpl = new BusinessIshuaAPIParamInitImpl();
			ResponseIshuaAPIParamInitBean backBean = businessIshuaAPIParamInitImpl.send(paramBean);

			// Only "00" stores the terminal code, merchant code, merchant name and encrypted
			// master key and continues the flow. Every other outcome closes the device and
			// reports an overall failure.
			if ("00".equals(backBean.responseCode)) {// 成功
				encMasterMsg = backBean.masterKeyValue;
				AppContext.setLsyTerminalCode(this,backBean.terminalCode);// 终端号
				AppContext.setLsyStoreCode(this,backBean.shopCode);// 商户号
				AppContext.setMerchantName(this,backBean.customerName);
				LefuLogger.i("参数更新成功----");
				AppContext.setLsyUpdateArgsSucc(this,true);
				processUpdateArgs();
			} else if ("02".equals(backBean.responseCode)) {// 请求数据错误
				closeDev();
				UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, "数据错误" + "H22");
			} else if ("03".equals(backBean.responseCode) || "04".equals(backBean.responseCode)) {// 设备未注册
				closeDev();
				UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, "设备未注册"+"H23");
			} else {// 参数更新失败
				closeDev();
				UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
						"参数更新失败E1" + "#-" + backBean.responseCode);
			}
		} catch (TimeOutException e) {
			LefuLogger.e("Initialization-1", e);
			closeDev();
			UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
					"参数更新失败" + "E010");
		}catch (MacCheckException e) {
			LefuLogger.e("Initialization-2", e);
			closeDev();
			UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
					"参数更新失败" + "E011");
		} catch (Exception e) {
			LefuLogger.e("Initialization-3", e);
			closeDev();
			UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
					"参数更新失败" + "E012");
		}

	}

	/**
	 * 更新参数返回的数据，立即处理。 主密钥下载成功，总之就是继续进行下载工作密钥
	 *
	 */
	private void processUpdateArgs() {
		// On the first run ("1") it goes straight to sign-in; on a retry ("0") it first injects
		// the master key received in encMasterMsg, and sign-in follows from that callback.
		new Thread() {

			@Override
			public void run() {
				try {
					if ("1".equals(needUpdateMasterKey)) {// 原来需要下载主密钥，下载成功后

						startSignIn();
					} else {
						injectMasterKey();
					}
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
							getString(R.string.error_call_dev, ":F08"));
				}
			}
		}.start();

	}

	/* ********************************初始化start ******************************************************* */

	private void startSignIn() {

		// Reads the stored batch and trace number string from the terminal, splits it, and then
		// starts building the sign-in message.
		AppContext.controller.getUserDefinedDataOne(new MPOSControllerCallback() {

			@Override
			public void onError(int errCode, String errDesc) {
				LefuLogger.i("读取批次号失败" + "errCode:" + errCode + "," + "errDesc:" + errDesc);
				UIHelper.sendMsgToHandler(
						handler,
						OPERATE_FAILED,
						getString(R.string.error_call_dev, ":F16")
								+ AppContext.msgCodeMap.getByCode(errCode,
										CodeType.ST));
			}

			@Override
			public void onGetDataOneSuc(String batchNoSystemNo) {

				LefuLogger.i("读取批次号流水号成功" + batchNoSystemNo);
				// An empty stored value is treated as batch 000001 and trace 000001.
				if (TextUtils.isEmpty(batchNoSystemNo)) {
					batchNoSystemNo = "000001" + "000001";
				}

				// The string is split in half. For example, "000001000001" has length 12 and
				// middle 6, so batchNo is "000001" and systemTrackingNumber is "000001".
				int middleIndex = batchNoSystemNo.length() / 2;
				AppContext.batchNo = batchNoSystemNo.substring(0, middleIndex);
				AppContext.systemTrackingNumber = batchNoSystemNo.substring(middleIndex, batchNoSystemNo.length());

				// Building the message is moved off the controller callback thread;
				// buildSigninData starts its own thread as well.
				new Thread() {
					public void run() {
						LefuLogger.i("debug-6");
						buildSigninData();
					};
				}.start();

			}

		});

	}

	/**
	 * 签到流程： 打包，发送请求，解析响应
	 */
	public void buildSigninData() {
		// Builds an ISO 8583 sign-in request from the AppContext batch, trace, terminal and
		// merchant codes, sends it, and decodes the reply to get the working keys.
		new Thread() {

			@Override
			public void run() {
				try {
					// 1.请求数据
					ExtendPayBean extendPayBean = new ExtendPayBean();
					UnionPayBean unionPayBean = new UnionPayBean();

					extendPayBean.setTransType(TransType.SIGN_IN);

					unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);// 系统追踪号
					unionPayBean.setCardAcceptorTerminalId(AppContext.getLsyTerminalCode());// 终端号
					unionPayBean.setCardAcceptorId(AppContext.getLsyStoreCode());// 商户号
					unionPayBean.setMsgTypeCode("00");// 消息类型
					unionPayBean.setBatchNo(AppContext.batchNo);// 批次号
					unionPayBean.setNetMngInfoCode("001");// 网络管理信息码
					unionPayBean.setOperator("01 ");

					extendPayBean.setUnionPayBean(unionPayBean);
					// 1.打包数据
					byte[] reqData = PosMessageEncoder.encoding(extendPayBean, null);

					// 2.发生请求和得到响应
					LsyBusinessIshuaAPITransImpl businessIshuaAPITransImpl = new LsyBusinessIshuaAPITransImpl();
					RequestTransBean requestTransBean = new RequestTransBean();
					requestTransBean.field5 = AppContext.getDevUniqueID();// 设备唯一编号
					requestTransBean.setData(reqData, null, null);
					// The outer responseCode reports the transport call; the 8583 response code
					// inside msg8583 is checked separately below.
					ResponseTransBean responseTransBean = businessIshuaAPITransImpl.send(requestTransBean);
					// 3.解析数据

					if ("00".equals(responseTransBean.responseCode)) {// 请求成功
						byte[] resData = responseTransBean.msg8583;
						LefuLogger.i("resData length:" + resData.length);

						UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(resData, null);

						if ("00".equals(resUnionPayBean.getResponseCode())) {// 成功
							responseBatchNo = resUnionPayBean.getBatchNo();
							String switchData = resUnionPayBean.getSwitchingData();// 转加密数据

							LefuLogger.i("switchData received");
							// The switching data is split at its midpoint: the first half becomes
							// the PIN key and the second half the MAC key. For example, 64
							// characters give two 32-character keys.
							int lenLength = switchData.length() / 2;
							pinKey = switchData.substring(0, lenLength).toString();
							macKey = switchData.substring(lenLength, switchData.length());

							startProcessSignIn();

						} else {
							// Response codes 97 and 96 lead to a master-key retry unless
							// injectMkNum has already reached 3, in which case sign-in fails with
							// E20.
							if ("97".equals(resUnionPayBean.getResponseCode())
									|| "96".equals(resUnionPayBean.getResponseCode())) {// 未下载主密钥或主密钥失效

								if (injectMkNum == 3) {
									UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "签到失败" + "E20");
								} else
									UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
							} else {
								// Any other 8583 response code ends the flow with E5 followed by
								// that code.
								UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "签到失败E5" + "#" + resUnionPayBean.getResponseCode());
							}
						}

					} else {
						UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "签到失败E6" + "#" + responseTransBean.responseCode);
					}

				} catch (TimeOutException e) {
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, 4, "签到失败"+",超时 " + "E21");
				} catch (MacCheckException e) {
					LefuLogger.e("Initialization failed-2", e);
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "签到失败" + "E014");
				} catch (Exception e) {
					LefuLogger.e("sign failed", e);
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "签到失败" + "E015");
				}
			}
		}.start();

	}

	/**
	 * Injects the working keys on a new thread; an exception there is reported as OPERATE_FAILED
	 * with code F09.
	 */
	private void startProcessSignIn() {
		new Thread() {

			@Override
			public void run() {
				try {
					processSignIn();
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
							getString(R.string.error_call_dev, ":F09"));
				}

			}
		}.start();

	}

	/**
	 * 签到返回的数据处理
	 * 
	 */
	protected void processSignIn() {
		// The keys come from hex strings; no data-encryption key is supplied, so null is passed
		// for it.
		byte[] mak = StringUtil.hexStr2Bytes(macKey);
		byte[] pik = StringUtil.hexStr2Bytes(pinKey);
		byte[] dek = null;

		AppContext.controller.disperseWKey(0, dek, mak, pik, new MPOSControllerCallback() {

			@Override
			public void onError(int errCode, String errDesc) {
				LefuLogger.i("导入工作密钥失败:" + errCode + "," + errDesc);

				// Controller error codes 1, 3, 4 and 7 start the master-key retry path; other
				// codes end sign-in with F10.
				if (1 == errCode || 3 == errCode || 4 == errCode || 7 == errCode) {
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
				} else {
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
							getString(R.string.error_call_dev, ":F10")
									+ AppContext.msgCodeMap.getByCode(errCode,
											CodeType.ST));
				}

			}

			@Override
			public void onDisperseWKSuc() {
				LefuLogger.i("导入工作密钥成功");
				if (initing)
					processBatchNo();
			}

		});
	}

	public void processBatchNo() {
		// If the host returned a different batch, the terminal adopts it and the trace restarts at
		// 000001. Otherwise the trace read earlier is increased by one, so "000007" becomes 8
		// before formatting.
		if (!AppContext.batchNo.equals(responseBatchNo)) {
			AppContext.systemTrackingNumber = "000001";// 系统跟踪号
			AppContext.batchNo = responseBatchNo;
		} else {
			AppContext.systemTrackingNumber =
					Tools.formatSystemTrackingNo(Integer.parseInt(AppContext.systemTrackingNumber) + 1);// 系统跟踪号加1
		}

		// The batch and trace are joined into one string so that startSignIn can split it in half
		// on the next read.
		writeBatchNoSysNo(AppContext.batchNo + AppContext.systemTrackingNumber);
	}

	/**
	 * 更新批次号+流水号 结果进入 OPERATE_SUCCESS
	 * 
	 */
	private void writeBatchNoSysNo(String formatBatchNoSysNo) {

		// Saves the joined batch+trace string back to the terminal; only a successful write ends
		// init with OPERATE_SUCCESS.
		AppContext.controller.setUserDefinedDataOne(formatBatchNoSysNo, new MPOSControllerCallback() {

			@Override
			public void onError(int errCode, String errDesc) {
				LefuLogger.i("12保存流水号失败" + "errCode:" + errCode + "," + "errDesc:" + errDesc);
				UIHelper.sendMsgToHandler(
						handler,
						OPERATE_FAILED,
						getString(R.string.error_call_dev, ":F14")
								+ AppContext.msgCodeMap.getByCode(errCode,
										CodeType.ST));
			}

			@Override
			public void onSetDataOneSuc() {
				LefuLogger.i("更新批次号+流水号，成功");

				UIHelper.sendMsgToHandler(handler, OPERATE_SUCCESS);
			}

		});
	}

	/**
	 * 注入主密钥，成功后立即进行签到
	 */
	public void injectMasterKey() {

		// encMasterMsg comes from the last successful parameter update and is converted from hex
		// before injection.
		AppContext.controller.disperseTMK(0, StringUtil.hexStr2Bytes(encMasterMsg), new MPOSControllerCallback() {

			@Override
			public void onError(int errCode, String errDesc) {
				LefuLogger.i("下载主密钥失败:" + errCode + "," + errDesc);
				// A failed master-key injection goes through UPDATE_ARGS_FAILED, which clears the
				// stored success flags and closes the device.
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
						getString(R.string.error_call_dev, ":F15")
								+ AppContext.msgCodeMap.getByCode(errCode,
										CodeType.ST));

			}

			@Override
			public void onDisperseTMKSuc() {
				// After the master key is in place, sign-in runs again to fetch working keys that
				// match it.
				if (initing)
					startSignIn();

				LefuLogger.i("下载主密钥成功");
			}

		});
	}

	private void redoUpdateArgs() {
		new Thread() {
			public void run() {

				// A retry requests the parameters without a new master key; processUpdateArgs then
				// injects the returned one.
				needUpdateMasterKey = "0";// 不需要获取主密钥
				updateArgs();

			}
		}.start();

	}

	@Override
	protected void onPause() {
		// Closes any progress dialog so it does not outlive the screen when another activity takes
		// over.
		if (this != null)
			Tools.closeDialog();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Drops pending messages and the handler reference so late posts from worker threads are
		// not handled after the screen is gone.
		handler.removeCallbacksAndMessages(null);
		handler = null;
		// Clears the current device type when the screen is destroyed.
		AppContext.setCurrDevizeType(this,DevizeType.NULL);
		super.onDestroy();
	}

	/** 销毁连接 */
	public void closeCenter() {
		// Closes the controller's Bluetooth on a background thread, but only when a controller
		// exists.
		new Thread() {
			public void run() {
				if (AppContext.controller != null)
					AppContext.controller.closeBluetooth();
			}

		}.start();

	}


}
