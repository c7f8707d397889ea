/*
 * Runs a Bluetooth search screen for card readers whose names start with "MPOS", connects the
 * chosen one through the shared AppContext.qpos service, and then, depending on the request code,
 * either just returns or prepares the reader for payment. Blocking work (scanning, network
 * requests, reader commands) runs on short-lived threads, while every screen change goes through
 * the handler using the message codes below. Reader answers arrive in MyQPOSServiceListener, which
 * drives the chain: read reader ID, update parameters, optionally write the master key, sign in,
 * write work keys, then write batch and trace numbers. The fields qpos_step, isInit, initing,
 * needUpdateMasterKey and injectMkNum carry state between these threads and callbacks.
 */
package com.bramelin.mobile.qpos;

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
import com.bramelin.mobile.utils.vo.DevizeInfo;
import com.bramelin.mobile.utils.vo.DevizeMode;
import com.bramelin.mobile.utils.vo.DevizeType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

/**
 * 蓝牙搜索activity
 */

public class LsyQPBtSearchQpos extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {
	/**
	 * List adapter that holds the found readers shown in the list view; the system Bluetooth
	 * adapter is the separate field mAdapter.
	 */
	private BtAdapter bluetoothAdapter;
	private Button startSearch;
	private ProgressBar progressBar;
	private ListView lvBluetooth;
	private TextView toLinkBt;
	private ImageView waitingForLink;
	/**
	 * PIN and MAC keys come from the first and second halves of the sign-in response's switching
	 * data and are consumed by processSignIn.
	 */
	private String pinKey;
	private String macKey;
	/**
	 * Batch number from the sign-in response, compared with AppContext.batchNo in processBatchNo.
	 */
	private String responseBatchNo;
	/**
	 * Read from the "REQUEST_CODE" extra (default 0); 200 to 205 means connect only, 904830 or
	 * 90483 means return the reader SN, and anything else runs the full initialisation.
	 */
	private int requestCode;

	boolean needInit = false;
	/**
	 * Master key value from a successful parameter update; injectMasterKey expands it with
	 * keyProcess before sending it to the reader.
	 */
	private String encMasterMsg;

	private boolean isSearching = false;
	/**
	 * True from the start of a connection attempt until it resolves; onItemClick ignores taps
	 * while it is set, and the back key disconnects the reader if it is still set.
	 */
	private boolean isLinking = false;
	private DevizeInfo chooseDevice;
	/**
	 * Registered with the shared reader service in onResume, so reader callbacks reach this
	 * activity.
	 */
	private QPOSService.QPOSServiceListener inlistener = new MyQPOSServiceListener();

	/**
	 * System default Bluetooth adapter, assigned on the scan thread and set back to null by
	 * StopScanBTPos and refreshAdapter.
	 */
	BluetoothAdapter mAdapter;

	/**
	 * Counts master key retries after sign-in replies 96 or 97. It starts at 1 and each
	 * SIGN_IN_FAILED_NEED_MK adds one; once it goes past 3 the handler gives up with "R1".
	 */
	private int injectMkNum = 1;
	private boolean showLink = false;

	/**
	 * False while connecting and true once startInit has been launched; it chooses which branch of
	 * onQposIdResult handles the reader ID answer.
	 */
	private boolean isInit= false;
	/**
	 * Tells onQposIdResult which request the next getQposId answer belongs to: the connect-time SN
	 * read or the batch reload before sign-in.
	 */
	public QPOS_STEP qpos_step=QPOS_STEP.QPOS_STEP_GET_INIT;

	/**
	 * Created during field setup on the main thread, so the default Handler constructor binds it
	 * to the main looper; worker threads and reader callbacks post here so that every view change
	 * runs on the UI thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case NEXT_STEP_SUCCESS:// 400
					Tools.closeDialog();
					Tools.showToast(LsyQPBtSearchQpos.this, getString(R.string.search_conn_succ));
					AppContext.setLsyInitSuccess(LsyQPBtSearchQpos.this,true);
					AppContext.updateOrders = true;
					// Copies the launching intent so its extras are passed on to QPSwipAndPIN
					// along with the new ones.
					Intent intent = new Intent(LsyQPBtSearchQpos.this.getIntent());
					intent.setClass(LsyQPBtSearchQpos.this, QPSwipAndPIN.class);
					intent.putExtra("businessType", 91);
					intent.putExtra("money", AppContext.lsyAmountForShow);
					intent.putExtra("searchflag", "yes");
					startActivity(intent);
					finish();
					break;
				case NEXT_STEP_FAILED:// -400
					Tools.closeDialog();
					String result = (String) msg.obj;
					if (result == null) {
						result = "";
					}
					showFailed(result);
					break;
				// Posted by onRequestQposConnected once the reader link is up.
				case OPEN_DEVICE_SUCCESS:// 300
					LefuLogger.i("打开设备成功A19");
					onDevOpen();
					break;
				case OPEN_DEVICE_FAILED:// -300
					Tools.closeDialog();
					result = (String) msg.obj;
					if (result == null) {
						result = "";
					}
					showFailed(result);
					break;
				// Posted when Bluetooth was off; it only resets the search button, and the user
				// has to press search again after enabling Bluetooth.
				case JUST_RECONN_DEV:// 200
					Tools.closeDialog();
					isSearching = false;
					startSearch.setText(R.string.search_bt_again);
					progressBar.setVisibility(View.GONE);
					break;
				case FIND_ONE_DEVICE:// 100
					// Uses the device carried by the message, as it was when sent.
					bluetoothAdapter.addDevize((DevizeInfo) msg.obj);
					break;
				case FIND_DEVICE_FAILED:// -100
					Tools.closeDialog();
					isSearching = false;
					startSearch.setText(R.string.search_bt_again);
					progressBar.setVisibility(View.GONE);
					result = (String) msg.obj;
					if (result == null) {
						result = "";
					}
					showFailed(result);
					break;
				// Sign-in produced PIN and MAC keys; next they are written to the reader on a
				// worker thread.
				case SIGN_IN_SUCCESS:
					startProcessSignIn();
					break;
				case SIGN_IN_FAILED:
					Tools.closeDialog();
					progressBar.setVisibility(View.GONE);
					String signInFailedMsg = (String) msg.obj;
					AppContext.setLsyInitSuccess(LsyQPBtSearchQpos.this, false);
					Tools.showToast(LsyQPBtSearchQpos.this, signInFailedMsg);
					// Clearing initing makes the callbacks that check it (sign-in build, batch
					// sync, post-master-key sign-in) do nothing from here on.
					initing = false;
					break;
				case SIGN_IN_FAILED_NEED_MK:// 96/97
					// Trace: the first 96/97 reply finds injectMkNum at 1, so buildSigninData
					// posts this message and the count becomes 2, which triggers a redo. The
					// second reply takes it to 3 and triggers another redo. At 3, buildSigninData
					// posts SIGN_IN_FAILED itself, so going past 3 here only happens through the
					// work-key failure path.
					injectMkNum++;
					if (injectMkNum > 3) {
						Tools.closeDialog();
						// Drops any queued duplicates before turning this case into a plain
						// sign-in failure.
						handler.removeMessages(SIGN_IN_FAILED_NEED_MK);
						Message failMsg = new Message();
						failMsg.what = SIGN_IN_FAILED;
						failMsg.obj = "R1";
						handler.sendMessage(failMsg);
					} else {
						redoUpdateArgs();
					}
					break;
				// Parameters are stored; processUpdateArgs now either signs in or writes the
				// master key first.
				case UPDATE_ARGS_SUCCESS:
					LefuLogger.i("参数更新成功了！！");
					processUpdateArgs();
					break;
				// Posted when the reader rejects the master key. It clears both success flags,
				// stores a fresh Qpos/Bluetooth DevizeInfo in place of the chosen device, and
				// disconnects.
				case UPDATE_ARGS_FAILED:
					Tools.closeDialog();
					String updateFailedMsg = (String) msg.obj;
					AppContext.setLsyUpdateArgsSucc(LsyQPBtSearchQpos.this, false);
					AppContext.setLsyInitSuccess(LsyQPBtSearchQpos.this,false);
					DevizeInfo devizeInfo=new DevizeInfo(DevizeType.Qpos,DevizeMode.BLUETOOTH);
					AppContext.setDeviceInfo(true,devizeInfo,LsyQPBtSearchQpos.this);
					closeDev();
					break;
				// Server-side parameter update failure: only the flag and a toast change, and the
				// reader stays connected.
				case UPDATE_ARGS_FAILED_NEED_REDO:
					Tools.closeDialog();
					updateFailedMsg = (String) msg.obj;
					AppContext.setLsyInitSuccess(LsyQPBtSearchQpos.this,false);
					Tools.showToast(LsyQPBtSearchQpos.this, updateFailedMsg);
					LefuLogger.e("AppConfig.UPDATE_ARGS_FAILED------->currentDevicetype--" + AppContext.getCurrDevizeType());
					break;
				// Final step of initialisation, posted from onSetParamsResult; unlike
				// NEXT_STEP_SUCCESS it adds no "money" extra.
				case OPERATE_SUCCESS:
					Tools.closeDialog();
					Tools.showToast(LsyQPBtSearchQpos.this, getString(R.string.search_conn_succ));
					LefuLogger.i("终端初始化成功－跳去刷卡界面－isInit置为false");
					isInit=false;
					AppContext.setLsyInitSuccess(LsyQPBtSearchQpos.this,true);
					AppContext.updateOrders = true;
					Intent intent2 = new Intent(LsyQPBtSearchQpos.this.getIntent());
					intent2.setClass(LsyQPBtSearchQpos.this, QPSwipAndPIN.class);
					intent2.putExtra("businessType", 91);
					intent2.putExtra("searchflag", "yes");

					startActivity(intent2);
					finish();
					initing = false;

					break;
				case OPERATE_FAILED:
					Tools.closeDialog();
					String result5 = (String) msg.obj;
					AppContext.setLsyInitSuccess(LsyQPBtSearchQpos.this,false);
					LefuLogger.i("初始化失败-----");
					Tools.showToast(LsyQPBtSearchQpos.this, result5);
					initing = false;
					break;
			}

		}

	};
	/**
	 * Registered anew for each scan and unregistered in onStopScanBTPos; a null value means no
	 * receiver is registered.
	 */
	private BroadcastReceiver recvBTScan = null;
	/**
	 * MAC work key (first 32 hex characters) kept by processSignIn and saved with
	 * AppContext.setTck after the reader accepts the work keys.
	 */
	String terminalCheckKey = "";
	/**
	 * "1" means that after a parameter update the chain goes straight to sign-in; redoUpdateArgs
	 * sets "0", so the next update first writes the new master key.
	 */
	private String needUpdateMasterKey="1";

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, otherwise the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		LefuLogger.i("初始化界面！");
		LefuLogger.e("onCreate------->currentDevicetype--" + AppContext.getCurrDevizeType());
		setContentView(R.layout.lsy_search_bt_conn);

		((TextView) findViewById(R.id.main_head_title)).setText(R.string.tab_title_btsearch);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		toLinkBt = (TextView) findViewById(R.id.to_link_bt);
		lvBluetooth = (ListView) findViewById(R.id.choose_blue_listview);
		progressBar = (ProgressBar) findViewById(R.id.choose_blue_progress_bar);
		startSearch = (Button) findViewById(R.id.choose_blue_start);
		waitingForLink = (ImageView) findViewById(R.id.waiting_link_bt);
		requestCode = getIntent().getIntExtra("REQUEST_CODE", 0);
		// Preloads the saved Qpos Bluetooth device; a tap in the list replaces it.
		chooseDevice = AppContext.getDevizeInfo(this, DevizeType.Qpos, DevizeMode.BLUETOOTH);
		waitingForLink.setVisibility(View.GONE);
		lvBluetooth.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
		startSearch.setVisibility(View.VISIBLE);

		bluetoothAdapter = new BtAdapter(this);
		lvBluetooth.setAdapter(bluetoothAdapter);
		lvBluetooth.setOnItemClickListener(this);
		startSearch.setOnClickListener(this);
	}

	@Override
	protected void onResume(){
		super.onResume();
		LefuLogger.e("onResume------->currentDevicetype--" + AppContext.getCurrDevizeType());
		// Reattaches this screen's listener every time it comes back to the foreground; nothing is
		// registered while AppContext.qpos is null.
		if (AppContext.qpos != null && inlistener != null) {
			AppContext.qpos.initListener(inlistener);
		}
	}

	/**
	 * Replaces the list, progress bar and search button with an orange message, so no search
	 * button is left on screen after a failure.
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

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The waiting image's background must be an AnimationDrawable, or this cast throws.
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
		// The same button starts a scan or stops it, depending on isSearching.
		if (v.getId() == R.id.choose_blue_start) {
			if (!isSearching) {
				LefuLogger.e("开始索搜设备------->currentDevicetype--" + AppContext.getCurrDevizeType());
				searchDevice();
			} else {
				stopDev();
			}
		} else if (v.getId() == R.id.main_head_back) {
			stopDev();
			finish();
		}
	}

	/**
	 * Drops any current reader link, switches the button to "stop" at once, and runs discovery
	 * setup on a worker thread.
	 */
	private void searchDevice() {
		LefuLogger.i("扫描蓝牙！btlandi");
		AppContext.qpos.disconnectBT();
		startSearch.setText(R.string.search_bt_stop);
		progressBar.setVisibility(View.VISIBLE);
		isSearching = true;
		new Thread() {
			@Override
			public void run() {
				try {
					// Cancels discovery left over from an earlier scan before starting a new one.
					StopScanBTPos();
					mAdapter = BluetoothAdapter.getDefaultAdapter();
					LefuLogger.i("蓝牙开始扫描！");
					// When Bluetooth is off, it asks the user to turn it on and ends this attempt
					// without scanning.
					if (!mAdapter.isEnabled()) {
						Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivity(enabler);// 如果当前未打开蓝牙,弹出打开蓝牙的输入框
						UIHelper.sendMsgToHandler(handler, JUST_RECONN_DEV);
						return;
					}
					// Unregisters the previous scan's receiver so that results are not delivered
					// twice.
					if (recvBTScan != null) {
						unregisterReceiver(recvBTScan);
					}

					recvBTScan = new BroadcastReceiver() {
						@Override
						public void onReceive(Context context, Intent intent) {
							String action = intent.getAction();
							if (BluetoothDevice.ACTION_FOUND.equals(action)) {

								BluetoothDevice oneDevice = (BluetoothDevice) intent
										.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

								if (oneDevice != null && oneDevice.getName() != null) {
									// Only devices whose name starts with "MPOS" are listed;
									// nameless devices are skipped.
									if (oneDevice.getName().startsWith("MPOS")) {
										DevizeInfo newDevice = new DevizeInfo(DevizeType.Qpos,
												DevizeMode.BLUETOOTH);// 生成新的蓝牙设备标识
										newDevice.id = oneDevice.getAddress();
										newDevice.name = oneDevice.getName();
										// Each match is sent to the handler, which appends it to
										// the list adapter.
										handler.obtainMessage(FIND_ONE_DEVICE, newDevice).sendToTarget();
									}
								}
							} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
									.equals(action)) {
								onStopScanBTPos();
								isSearching = false;
								startSearch.setText(R.string.search_bt_again);
								progressBar.setVisibility(View.GONE);
							}
						}
					};

					final IntentFilter filter = new IntentFilter(
							BluetoothDevice.ACTION_FOUND);
					filter
							.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
					registerReceiver(recvBTScan, filter);
					mAdapter.startDiscovery();
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED, getString(R.string.error_call_dev, ":E00"));
				}
			}
		}.start();
	}

	private void StopScanBTPos() {
		if (mAdapter != null) {
			mAdapter.cancelDiscovery();
			mAdapter = null;
		}
	}

	/**
	 * Only drops the reference and does not cancel discovery; StopScanBTPos does that.
	 */
	private void refreshAdapter() {
		if (mAdapter != null) {
			mAdapter = null;
		}
	}

	/**
	 * Synchronized because the scan receiver, the stop thread and onDestroy can all reach it; the
	 * null check keeps a receiver from being unregistered twice.
	 */
	private synchronized void onStopScanBTPos() {
		if (recvBTScan != null) {
			unregisterReceiver(recvBTScan);
			refreshAdapter();
			recvBTScan = null;
		}
	}

	/**
	 * Does nothing unless a scan is running. The button and progress bar are reset at once, while
	 * cancelling and unregistering happen on a worker thread.
	 */
	private void stopDev() {
		if (isSearching) {
			startSearch.setText(R.string.search_bt_again);
			progressBar.setVisibility(View.GONE);
			new Thread() {
				@Override
				public void run() {
					try {
						StopScanBTPos();
						onStopScanBTPos();
					} catch (Exception e) {
						UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED, getString(R.string.error_call_dev, ":E01"));
					}
				}
			}.start();
			isSearching = false;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View v, int index, long arg3) {
		if (!isLinking) {
			// The list position indexes the adapter's found devices; the scan is cancelled before
			// connecting.
			chooseDevice = bluetoothAdapter.getDevizeInfo(index);
			LefuLogger.i("index" + index + ",click device:"
					+ chooseDevice.name + ",mac:" + chooseDevice.id);
			Tools.showDialog(this);
			StopScanBTPos();
			startOpenDev(chooseDevice);
		}
	}

	private void startOpenDev(DevizeInfo di) {
		final DevizeInfo dd = di;
		new Thread() {
			@Override
			public void run() {
				try {
					LefuLogger.e("开始打开设备------->currentDevicetype--" + AppContext.getCurrDevizeType());
					// Resets isInit so the coming reader ID answer is handled as the connect-time
					// SN read.
					isInit=false;
					isLinking = true;
					LefuLogger.i("dd.di------------------------>" + dd.id);
					openDev(dd);
				} catch (Exception e) {
					isLinking = false;
					// Only an exception while starting the connection lands here (E02); a reader
					// that is not found is reported later through onRequestNoQposDetected.
					UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED, getString(R.string.bt_conn_fail) + ":E02");
				}
			}
		}.start();
	}

	/**
	 * Passes the device's Bluetooth address (DevizeInfo.id) to the reader service; success or
	 * failure arrives later in onRequestQposConnected or onRequestNoQposDetected.
	 */
	private void openDev(DevizeInfo di) {
		AppContext.qpos.connectBluetoothDevice(true, 25, di.id);

	}

	/**
	 * Handler message codes; most failure codes are the negative of their success code.
	 */
	public static final int JUST_RECONN_DEV = 200;

	/**
	 * Result code returned to the caller together with the SN for request codes 904830 and 90483,
	 * and on back press for 904830.
	 */
	public static final int RESULT_CODE = 904831;// 结果码 904831

	private static final int FIND_ONE_DEVICE = 100;
	private static final int FIND_DEVICE_FAILED = -100;
	private static final int FIND_DEVICE_FINISH = 200;
	private static final int OPEN_DEVICE_SUCCESS = 300;
	private static final int OPEN_DEVICE_FAILED = -300;
	private static final int NEXT_STEP_SUCCESS = 400;
	private static final int NEXT_STEP_FAILED = -400;
	private static final int OPERATE_SUCCESS = 500;
	private static final int OPERATE_FAILED = -500;
	private static final int UPDATE_ARGS_SUCCESS = 1;
	private static final int UPDATE_ARGS_FAILED = -1;
	private static final int UPDATE_ARGS_FAILED_NEED_REDO = -402;
	private static final int SIGN_IN_SUCCESS = 2;
	private static final int SIGN_IN_FAILED = -2;
	private static final int SIGN_IN_FAILED_NEED_MK = -3;// mk失效的场景

	/**
	 * Example: requestCode 203 gives 3, so the activity returns RESULT_OK and closes with the
	 * reader connected; requestCode 0 gives -200, so it reads the reader ID and continues into
	 * initialisation.
	 */
	private void onDevOpen() {

		int isComeFromTrans = requestCode - 200;
		if (isComeFromTrans == 0
				|| isComeFromTrans == 1
				|| isComeFromTrans == 2
				|| isComeFromTrans == 3
				|| isComeFromTrans == 4
				|| isComeFromTrans == 5
				) {
			setResult(RESULT_OK);
			isLinking = false;
			finish();
		} else {
			new Thread() {
				@Override
				public void run() {
					try {
						getSn();
						LefuLogger.i("getSn()-------------->"+isInit);
					} catch (Exception e) {
						isLinking = false;
						UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED, getString(R.string.error_call_dev, ":E04"));
					}
				}
			}.start();

		}

	}

	/**
	 * The step is set before the request so that onQposIdResult treats the answer as the
	 * connect-time SN read.
	 */
	private void getSn() {
		qpos_step =  QPOS_STEP.QPOS_STEP_GET_QPOSID;
		AppContext.qpos.getQposId();
	}

	enum QPOS_STEP{
		QPOS_STEP_GET_INIT,
		QPOS_STEP_GET_QPOSID,
		QPOS_STEP_GET_BATCN_NO
	}
	/**
	 * Runs on a worker thread because both paths make blocking calls. If parameters were already
	 * updated it skips straight to sign-in; otherwise it updates with needUpdateMasterKey "1".
	 */
	private void startInit() {
        LefuLogger.i("进入初始化。。。。。。。。");
		new Thread() {
			@Override
			public void run() {
				try {
					if (!AppContext.isUpdateArgsSucc()) {
						needUpdateMasterKey = "1";
						updateArgs();
					} else {
						startSignIn();
					}
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E07"));
				}
			}
		}.start();
	}

	/**
	 * Blocking network request, so every caller runs it on a worker thread. It sends the device's
	 * unique ID, the stored SN and the master key flag. A "00" response stores the terminal, store
	 * and merchant data and posts UPDATE_ARGS_SUCCESS; every other outcome posts
	 * UPDATE_ARGS_FAILED_NEED_REDO with a message.
	 */
	private void updateArgs() {
		LefuLogger.i("updateArgs进来了------------参数更新");
		LefuLogger.e("参数更新------->currentDevicetype--" + AppContext.getCurrDevizeType());
		try {
			RequestIshuaAPIParamInitBean paramBean = new RequestIshuaAPIParamInitBean();
			// 绑定设备唯一id
			paramBean.field5 = AppContext.getDevUniqueID();
			paramBean.setData(AppContext.getSn(),needUpdateMasterKey);
			LefuLogger.i("AppContext.getSn()--->"+AppContext.getSn());
			LefuLogger.i("debug-2"+paramBean.toString());
			BusinessIshuaAPIParamInitImpl businessIshuaAPIParamInitImpl = new BusinessIshuaAPIParamInitImpl();
			ResponseIshuaAPIParamInitBean backBean = businessIshuaAPIParamInitImpl.send(paramBean);

			if ("00".equals(backBean.responseCode)) {
				encMasterMsg = backBean.masterKeyValue;
				AppContext.setLsyTerminalCode(this,backBean.terminalCode);
				AppContext.setLsyStoreCode(this,backBean.shopCode);
				AppContext.setMerchantName(this,backBean.customerName);
				AppContext.setLsyUpdateArgsSucc(this, true);
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_SUCCESS);
			} else if ("01".equals(backBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED_NEED_REDO, getString(R.string.login_overdue));
			} else if ("02".equals(backBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED_NEED_REDO, getString(R.string.error_request, getString(R.string.error_phone_mac)));
			} else if ("03".equals(backBean.responseCode)) {
				LefuLogger.e("设备与登录的商户不匹配------->currentDevicetype--" + AppContext.getCurrDevizeType());
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED_NEED_REDO, getString(R.string.params_update_failed_01));
			} else if ("04".equals(backBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED_NEED_REDO, getString(R.string.params_update_failed_02));
			} else if ("05".equals(backBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED_NEED_REDO, getString(R.string.params_update_failed_03));
			} else {
				// Unknown response codes are shown as "01?" followed by the raw code.
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED_NEED_REDO, "01?" + backBean.responseCode);
			}
		} catch (TimeOutException e) {
			UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED_NEED_REDO, getString(R.string.network_not_connected));
		} catch (MacCheckException e) {
			// The MAC error type chooses between the phone-side message and the 8583 MAC message.
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED_NEED_REDO, getString(R.string.error_phone_mac));
			} else {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED_NEED_REDO, getString(R.string.error_msg_8583_mac));
			}
		} catch (Exception e) {
			UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED_NEED_REDO, ":E071");
		}
	}

	/**
	 * The expanded key's hex form must be at least 40 characters, otherwise substring throws and
	 * processUpdateArgs reports E08. With 40 characters, the first 32 form the key, and characters
	 * 32 to 39 plus eight "0" form a 16-character check value. The reader answers in
	 * onReturnSetMasterKeyResult.
	 */
	public void injectMasterKey() {
		byte[] mk = keyProcess(encMasterMsg);
		LefuLogger.i("MK是什么呢？");
		String temp = QPOSUtil.byteArray2Hex(mk);//这里送的就是MK。
		LefuLogger.i("temp是什么呢？");
		String key = temp.substring(0, 32);
		LefuLogger.i("-----key是什么呢？");
		String checkValue = temp.substring(32, 40) + "00000000";
		LefuLogger.i("-----checkValue是什么呢？");
		AppContext.qpos.setMasterKey(key, checkValue,0,5);
	}

	/**
	 * With "1" it signs in right away. With "0" it writes the master key first, and the sign-in
	 * starts from onReturnSetMasterKeyResult once the reader accepts the key.
	 */
	private void processUpdateArgs() {
		new Thread() {
			@Override
			public void run() {
				try {
					if ("1".equals(needUpdateMasterKey)) {
						LefuLogger.i("开始签到");
						startSignIn();
					} else {//更新主密钥
						// 3.1 写入主密钥
						LefuLogger.i("更新主密钥");
						injectMasterKey();
					}
				} catch (Exception e) {
					 UIHelper.sendMsgToHandler(handler,OPERATE_FAILED, getString(R.string.error_call_dev, ":E08"));
				}
			}
		}.start();
	}


	/**
	 * 终端签到
	 */
	private void startSignIn() {
		// Sign-in does not start here. It asks for the reader ID again with the batch step set, so
		// onQposIdResult (with isInit true) reloads batch and trace from the reader's merchantId
		// and then calls buildSigninData.
		qpos_step =  QPOS_STEP.QPOS_STEP_GET_BATCN_NO;
		AppContext.qpos.getQposId();

		LefuLogger.i("正式的开始签到");

	}
	/**
	 * Blocking call made on a worker thread from onQposIdResult. It builds an 8583 sign-in message
	 * from the stored trace, terminal, store and batch values, sends it, and decodes the reply.
	 * The outer response code covers the transport; the inner 8583 code decides between keys, a
	 * master key retry, or failure.
	 */
	public void buildSigninData() {
		LefuLogger.e("启动签到线程------->currentDevicetype--" + AppContext.getCurrDevizeType());
		try {
			ExtendPayBean extendPayBean = new ExtendPayBean();
			UnionPayBean unionPayBean = new UnionPayBean();
			// 设置类型是签到
			extendPayBean.setTransType(TransType.SIGN_IN);

			// These values are filled in earlier: trace and batch by onQposIdResult, terminal and
			// store codes by updateArgs.
			unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
			unionPayBean.setCardAcceptorTerminalId(AppContext.getLsyTerminalCode());
			unionPayBean.setCardAcceptorId(AppContext.getLsyStoreCode());
			LefuLogger.e("41域--------------》" + AppContext.getLsyTerminalCode());
			LefuLogger.e("42域--------------》" + AppContext.getLsyStoreCode());
			unionPayBean.setMsgTypeCode("00");
			unionPayBean.setBatchNo(AppContext.batchNo);

			unionPayBean.setNetMngInfoCode("001");

			unionPayBean.setOperator("01 ");

			extendPayBean.setUnionPayBean(unionPayBean);

			byte[] reqData = PosMessageEncoder.encoding(extendPayBean, null);

			LsyBusinessIshuaAPITransImpl businessIshuaAPITransImpl = new LsyBusinessIshuaAPITransImpl();
			RequestTransBean requestTransBean = new RequestTransBean();
			// 绑定设备唯一id
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.setData(reqData, null, null);
			LefuLogger.i("requestTransBean---->" + requestTransBean.toString());
			ResponseTransBean responseTransBean = businessIshuaAPITransImpl.send(requestTransBean);

			if ("00".equals(responseTransBean.responseCode)) {
				UnionPayBean resUnionPayBean = PosMessageDecoder
						.decoding(responseTransBean.msg8583, null);
				LefuLogger.i("resUnionPayBean.getResponseCode()---:" + resUnionPayBean.getResponseCode());
				if ("00".equals(resUnionPayBean.getResponseCode())) {
					responseBatchNo = resUnionPayBean.getBatchNo();
					String switchData = resUnionPayBean.getSwitchingData();
					LefuLogger.i("签到成功---:");
					// Example: an 80-character switching data gives lenLength 40, so the PIN key
					// is characters 0 to 39 and the MAC key is characters 40 to 79.
					int lenLength = switchData.length() / 2;
					pinKey = switchData.substring(0, lenLength).toString();
					macKey = switchData.substring(lenLength, switchData.length());
					UIHelper.sendMsgToHandler(handler, SIGN_IN_SUCCESS);
				} else if ("97".equals(resUnionPayBean.getResponseCode()) || "96".equals(resUnionPayBean.getResponseCode())) {
					LefuLogger.i("签到失败ResponseCode---96/97");
					// On the third attempt it fails outright instead of asking for another master
					// key.
					if (injectMkNum == 3) {
						UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.bind_dev_delay10));
					} else {
						UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
					}
				} else if ("03".equals(resUnionPayBean.getResponseCode())) {
					LefuLogger.i("签到失败ResponseCode---03");
					// Clears the update flag so the next startInit runs the parameter update again
					// before signing in.
					AppContext.setLsyUpdateArgsSucc(this, false);
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.init_sign_in_err_03));
				} else {
					LefuLogger.i("签到失败ResponseCode---其他返回值");
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "033?" + resUnionPayBean.getResponseCode());
				}
			} else if ("01".equals(responseTransBean.responseCode)) {
				LefuLogger.i("签到失败未登录或登录超时");
				UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.login_overdue));
			} else {
				UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "04f?" + responseTransBean.responseCode);
			}
		} catch (TimeOutException e) {
			LefuLogger.e("签到失败超时");
			UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.network_not_connected));
		} catch (MacCheckException e) {
			LefuLogger.e("签到失败MacCheckException", e);
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.error_phone_mac));
			} else {
				UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.error_msg_8583_mac));
			}
		} catch (Exception e) {
			LefuLogger.e("签到失败Exception", e);
			UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "055?" + e.getMessage());
		}
	}
    /**
     * Set to true only here, so once a failure or the final success clears it, it stays false for
     * the rest of this activity instance.
     */
    private boolean initing = true;// 初始化流程是否仍在进行
	private void startProcessSignIn() {
		new Thread() {
			@Override
			public void run() {
				try {
					processSignIn();
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
							getString(R.string.error_call_dev, ":E09"));
				}
			}
		}.start();
	}

	/**
	 * Expands each key with keyProcess, then splits its hex form into a 32-character key and an
	 * 8-character check value padded with eight "0". The PIN pair is passed twice, ahead of the
	 * MAC pair. The reader answers in onRequestUpdateWorkKeyResult.
	 */
	protected void processSignIn() {
		byte[] mac = keyProcess(macKey);
		byte[] pin = keyProcess(pinKey);

		String str_pin = QPOSUtil.byteArray2Hex(pin);
		String str_mac = QPOSUtil.byteArray2Hex(mac);

		String sb_mac = str_mac.substring(0, 32);
		String sb_mac_check = str_mac.substring(32, 40);
		String sb_pin = str_pin.substring(0, 32);
		String sb_pin_check = str_pin.substring(32, 40);
		terminalCheckKey = sb_mac;
		AppContext.qpos.udpateWorkKey(sb_pin, sb_pin_check + "00000000",
                sb_pin, sb_pin_check + "00000000",
                sb_mac, sb_mac_check + "00000000",0,5);
	}


	/**
	 * Example: local batch "000001" and response batch "000002" reset the trace to "000001" and
	 * store the new batch. If both are "000001" and the trace is "000007", then 7 + 1 = 8 is
	 * passed to Tools.formatSystemTrackingNo and written back. Either way the reader's merchant ID
	 * is rewritten.
	 */
	public void processBatchNo(){
		if (!AppContext.batchNo.equals(responseBatchNo)) {
			// 返回的批次与本地不同，则重置流水
			AppContext.systemTrackingNumber = "000001";
			AppContext.batchNo = responseBatchNo;
			writeBatchNo(responseBatchNo);
		} else {
			AppContext.systemTrackingNumber = Tools.formatSystemTrackingNo(Integer.parseInt(AppContext.systemTrackingNumber) + 1);
			writeSystemNo(AppContext.systemTrackingNumber);
		}
	}
	private void writeBatchNo(String formatBatchNo) {
		LefuLogger.i("context===="+AppContext.systemTrackingNumber);
		// Builds batch plus trace plus "000", for example "000002" + "000001" + "000", which
		// matches the layout onQposIdResult reads from merchantId: first six characters batch,
		// next six trace.
		String merchantID = formatBatchNo + AppContext.systemTrackingNumber + "000";
		AppContext.qpos.setMerchantID(QPOSUtil.byteArray2Hex(merchantID.getBytes()),5);
	}
	private void writeSystemNo(String systemNo) {
		LefuLogger.i("context===="+AppContext.systemTrackingNumber);
		// Uses responseBatchNo, which equals AppContext.batchNo on this path, together with the
		// newly incremented trace.
		String merchantID = responseBatchNo + AppContext.systemTrackingNumber + "000";
		AppContext.qpos.setMerchantID(QPOSUtil.byteArray2Hex(merchantID.getBytes()),5);
	}

	/**
	 * Sets "0" so that the following UPDATE_ARGS_SUCCESS leads to writing the new master key; it
	 * uses its own thread because updateArgs blocks.
	 */
	private void redoUpdateArgs() {
		new Thread() {
			@Override
			public void run() {
				needUpdateMasterKey="0";
				updateArgs();
			}
		}.start();
	}

	/**
	 * Inserts sixteen "0" characters after the first 16 characters of tk; tk must have at least 16
	 * characters. Example: a 40-character input becomes 16 + 16 + 24 = 56 characters before
	 * conversion to bytes.
	 */
	private byte[] keyProcess(String tk) {
		String part1 = tk.substring(0, 16);
		String part2 = "0000000000000000";
		String part3 = tk.substring(16, tk.length());
		String sb = part1 + part2 + part3;// 在前16位之后插入16个0
		byte[] data = Tools.hexString2ByteArray(sb);
		return data;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back stops any scan, drops a connection still in progress, and for request code 904830
		// returns RESULT_CODE with no data.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			stopDev();
			if (isLinking) {
				closeDev();
			}
			if (requestCode == 904830) {
				setResult(RESULT_CODE, null);
			}
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Disconnects on a worker thread so the reader call never blocks the UI.
	 */
	private void closeDev() {
		new Thread() {
			@Override
			public void run() {
				AppContext.qpos.disconnectBT();
			}
		}.start();

	}

	@Override
	protected void onPause() {
		Tools.closeDialog();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Removes the scan receiver, drops the handler and resets the current device type.
		onStopScanBTPos();
		handler = null;
		AppContext.setCurrDevizeType(this, DevizeType.NULL);
		super.onDestroy();
	}

	/**
	 * Receives the reader service's callbacks; only the connection, reader ID, key write and
	 * parameter results are handled, and the others ignore their events.
	 */
	class MyQPOSServiceListener implements QPOSService.QPOSServiceListener {

		@Override
		public void onQposIdResult(Hashtable<String, String> tableResult) {
			if (!isInit) {

				LefuLogger.i("连接蓝牙进回调方法-------》获取sn进回调方法");
                // posId must have at least 20 characters; characters 4 to 19 become the
                // 16-character SN.
                String sn = tableResult.get("posId").substring(4, 20);
                String merchantId=tableResult.get("merchantId");
				AppContext.qposisKeyboard = tableResult.get("isKeyboard");
				LefuLogger.i("get the sn succ:" + sn);
				LefuLogger.i(tableResult + "--A19---qposisKeyboard++");
				LefuLogger.i(merchantId + "--A19---merchantId++");
				// merchantId must have at least 12 characters when present: the first six set the
				// batch number and the next six set the trace number. An empty or missing value
				// sets both to "000000".
				if(merchantId!=null && !"".equals(merchantId)) {
					LefuLogger.i("连接pos成功了 ！！");
					String sb_pc = merchantId.substring(0,6);
					AppContext.batchNo=sb_pc;
					String sb_ls = merchantId.substring(6,12);
					AppContext.systemTrackingNumber = sb_ls;
				}else{
					AppContext.batchNo="000000";
					AppContext.systemTrackingNumber="000000";
				}

				if(qpos_step == QPOS_STEP.QPOS_STEP_GET_QPOSID){

					// These request codes only need the SN: it is stored, returned in the "sn"
					// extra, and the activity closes without initialising.
					if (requestCode == 904830 || requestCode == 90483) {
						AppContext.setSn(LsyQPBtSearchQpos.this, sn);
						LefuLogger.i("A--------");

						Intent data = getIntent();
						data.putExtra("sn", sn);
						setResult(RESULT_CODE, data);
						LefuLogger.i("InitializationLandi---->BtSearch..");
						isLinking = false;
						finish();
					} else {
						LefuLogger.i("getSn --A19---" + AppContext.getSn()
								+ "SN-a19--" + sn);
						if ("".equals(AppContext.getSn())|| !AppContext.getSn().equals(sn)) {
							needInit = true;
						} else {
							needInit = true;
						}
						// The SN is stored before startInit because updateArgs reads it back
						// through AppContext.getSn().
						AppContext.setSn(LsyQPBtSearchQpos.this, sn);
						if (needInit) {
							isLinking = false;
							LefuLogger.i("蓝牙连接成功。。。。准备进入初始化流程。。。。isInit置为true");
							LefuLogger.e("蓝牙连接成功------->currentDevicetype--" + AppContext.getCurrDevizeType());
							startInit();
							// From now on, reader ID answers take the else branch, which the
							// sign-in step relies on.
							isInit=true;
						} else {
							UIHelper.sendMsgToHandler(handler,
									NEXT_STEP_SUCCESS);
							isLinking = false;
						}
					}
				}else if(qpos_step == QPOS_STEP.QPOS_STEP_GET_BATCN_NO){

				}
			}else {
				// Initialisation phase: batch and trace are reloaded from the reader before each
				// sign-in, so the 8583 message uses the reader's current values.
				AppContext.qposisKeyboard = tableResult.get("isKeyboard");
				String merchantId=tableResult.get("merchantId");
				if(merchantId!=null && !"".equals(merchantId)) {
					String sb_pc = merchantId.substring(0,6);
					AppContext.batchNo=sb_pc;
					String sb_ls = merchantId.substring(6,12);
					AppContext.systemTrackingNumber = sb_ls;
				}else{
					AppContext.batchNo="000000";
					AppContext.systemTrackingNumber="000000";
				}
				AppContext.qposisKeyboard = tableResult.get("isKeyboard");
				if(qpos_step == QPOS_STEP.QPOS_STEP_GET_BATCN_NO) {
					// 3.2 终端签到参数处理
					new Thread() {
						@Override
						public void run() {
							LefuLogger.i("初始化进回调方法-------》启动签到线程");
							if(initing) {
								buildSigninData();
							}
						}
					}.start();
				}
			}
		}

		@Override
		public void onRequestNoQposDetected() {
			// Reported as E03 through the same failure path as the other connection errors.
			UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,
					getString(R.string.bt_conn_fail) + ":E03");
		}

		@Override
		public void onRequestQposDisconnected() {
		}

		@Override
		public void onRequestQposConnected() {// 收到此消息，才说明蓝牙通讯真正建立完毕
			LefuLogger.i("---11111---onRequestQposConnected");
			UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_SUCCESS);
		}

		@Override
		public void onError(QPOSService.Error errorState) {
		}

		@Override
		public void onRequestTransactionResult(QPOSService.TransactionResult transactionResult) {

		}

		@Override
		public void onReturnDownloadRsaPublicKey(HashMap<String, String> hashMap) {

		}

		@Override
		public void onGetCardNoResult(String s) {

		}

		@Override
		public void onQposInfoResult(Hashtable<String, String> hashtable) {
		}


		@Override
		public void onRequestSetPin() {

		}

		@Override
		public void onRequestIsServerConnected() {
		}

		@Override
		public void onRequestFinalConfirm() {
		}


		@Override
		public void onRequestSelectEmvApp(ArrayList<String> arrayList) {

		}

		@Override
		public void onRequestDisplay(QPOSService.Display displayMsg) {
		}

		@Override
		public void onReturnSetSleepTimeResult(boolean b) {

		}

		@Override
		public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult updateInformationResult) {
		    // On success it saves the MAC key and syncs batch and trace with the reader; on
		    // failure it asks for a fresh master key, which goes through the same retry count as
		    // 96/97 replies.
		    if(updateInformationResult == QPOSService.UpdateInformationResult.UPDATE_SUCCESS){
                AppContext.setTck(LsyQPBtSearchQpos.this,terminalCheckKey);// macKey
				if (initing) {
					processBatchNo();
				}
			}else {
				UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
			}
		}

		@Override
		public void onReturnSetMasterKeyResult(boolean isSuccess) {
			LefuLogger.i("onReturnSetMasterKeyResult:---A19---- "
					+ isSuccess + ",initing: " + initing);
			// A written master key leads to sign-in, but only while initing is still set; a
			// rejected key ends initialisation through UPDATE_ARGS_FAILED.
			if (isSuccess) {
				if (initing) {
					startSignIn();
				}
			} else {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
						getString(R.string.error_call_dev, ":E15#") + "12");
			}
		}

		@Override
		public void onReturnGetPinResult(Hashtable<String, String> result) {
		}

		@Override
		public void onBluetoothBonding() {
		}

		@Override
		public void onBluetoothBonded() {
		}

		@Override
		public void onBluetoothBondFailed() {// 蓝牙连接失败
		}

		@Override
		public void onBluetoothBondTimeout() {// 蓝牙配对超时
		}

		@Override
		public void onDoTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> decodeData) {
		}

		@Override
		public void onRequestTime() {
		}

		@Override
		public void onRequestBatchData(String tlv) {

		}

		@Override
		public void onRequestTransactionLog(String count) {

		}

		@Override
		public void onGetPosComm(int amount, String amountDes, String randomNumber) {

		}

		@Override
		public void onReadBusinessCardResult(boolean canceled, String info) {
		}

		@Override
		public void onWriteBusinessCardResult(boolean canceled) {
		}

		@Override
		public void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult result) {

		}

		@Override
		public void onPinKey_TDES_Result(String arg0) {

		}

		@Override
		public void onUpdateMasterKeyResult(boolean arg0,
				Hashtable<String, String> arg1) {

		}

		@Override
		public void onEmvICCExceptionData(String arg0) {

		}

		@Override
		public void onSetParamsResult(boolean isSuccess,
				Hashtable<String, Object> arg1) {
			// Success posts OPERATE_SUCCESS, which opens QPSwipAndPIN and closes this screen;
			// failure posts OPERATE_FAILED with the E14 code.
			if (isSuccess) {
				UIHelper.sendMsgToHandler(handler, OPERATE_SUCCESS);
			} else {
				UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
						getString(R.string.error_call_dev, ":E14#")
								+"onSetParamsResult");
			}
		}

		@Override
		public void onReturnPowerOnIccResult(boolean b, String s, String s1,
				int i) {
		}

		@Override
		public void onReturnPowerOffIccResult(boolean b) {
		}

		@Override
		public void onReturnApduResult(boolean b, String s, int i) {

		}

		@Override
		public void onReturnCustomConfigResult(boolean isSuccess, String result) {

		}

		@Override
		public void onRequestCalculateMac(String arg0) {

		}

		@Override
		public void onRequestSignatureResult(byte[] arg0) {

		}

		@Override
		public void onLcdShowCustomDisplay(boolean arg0) {

		}

		@Override
		public void onRequestSetAmount() {

		}

		@Override
		public void onCbcMacResult(String result) {

		}

		@Override
		public void onConfirmAmountResult(boolean arg0) {

		}

		@Override
		public void onRequestWaitingUser() {
		}

		@Override
		public void onReturniccCashBack(Hashtable<String, String> arg0) {

		}

		@Override
		public void onGetInputAmountResult(boolean arg0, String arg1) {

		}

		@Override
		public void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> arg0) {

		}

		@Override
		public void onReturnPowerOnNFCResult(boolean arg0, String arg1,
				String arg2, int arg3) {

		}

		@Override
		public void onReturnPowerOffNFCResult(boolean arg0) {

		}

		@Override
		public void onReturnNFCApduResult(boolean arg0, String arg1, int arg2) {

		}

		@Override
		public void onRequestOnlineProcess(String arg0) {
		}

		@Override
		public void onReturnReversalData(String arg0) {

		}
	}
}
