/*
 * Lets the user scan for Bluetooth card readers, connect to one, read its serial number and sign
 * in with a server before moving on to the swipe and PIN screen. The scan, connect, device-info
 * and server calls each run on a new thread, and their callbacks post message codes to the
 * handler, which changes the views on the UI thread. Control runs searchDevice, onItemClick,
 * startOpenDev, openDev, onDevOpen, getSn, startInit, initialise, and ends at OPERATE_SUCCESS. The
 * isSearching and isLinking flags stop a second scan or connection from starting while one is
 * running. Each failure code ends in showFailed, which disconnects and resets the list.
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

import com.bbpos.wisepad.WisePadController;
import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.adptr.ishua.BtAdapter;
import com.bramelin.mobile.http.facade.Caller;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.bramelin.mobile.utils.vo.DevizeInfo;
import com.bramelin.mobile.utils.vo.DevizeMode;
import com.bramelin.mobile.utils.vo.DevizeType;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * One instance serves as the click listener for both the list rows and the buttons.
 */
public class LsyBtSearchBTbbpos extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * List adapter holding found readers, not the system Bluetooth adapter; showFailed replaces it
	 * with a new empty one.
	 */
	private BtAdapter bluetoothAdapter;
	
	private Button startSearch;
	private ListView lvBluetooth;
	private ProgressBar progressBar;
	/**
	 * True from searchDevice until the scan finishes, fails or is stopped; it decides whether the
	 * start button starts or stops a scan.
	 */
	private boolean isSearching=false;
	/**
	 * Set on a row click and cleared when connecting or reading the serial ends; it blocks further
	 * row clicks and tells the back key whether to disconnect.
	 */
	private boolean isLinking=false;
	private TextView toLinkBt;
	/**
	 * Starts as the stored reader info and is replaced by the row the user taps.
	 */
	private DevizeInfo chooseDevice;
	private ImageView waitingForLink;
	private double opentimeout = 10.0;
	public static final int RESULT_CODE = 904352;
	/**
	 * Base of the request codes 200 to 205, which onDevOpen treats as reconnect-only.
	 */
	public static final int JUST_RECONN_DEV=200;
	/**
	 * Read from the "REQUEST_CODE" extra, 0 if absent.
	 */
	private int requestCode;
	
	/**
	 * Message codes posted by the background callbacks; every failure code is negative.
	 */
	private static final int FIND_ONE_DEVICE=100;
	private static final int FIND_DEVICE_FAILED=-100;
	private static final int FIND_DEVICE_FINISH=200;
	private static final int OPEN_DEVICE_FAILED=-300;
	private static final int OPEN_DEVICE_SUCCESS=300;
	private static final int NEXT_STEP_SUCCESS=400;
	private static final int NEXT_STEP_FAILED=-400;
	private static final int OPERATE_FAILED = -500;
	private static final int OPERATE_SUCCESS = 700;
	
	
	/**
	 * Written by the initialise thread before it posts OPERATE_SUCCESS or OPERATE_FAILED, then
	 * read by the handler.
	 */
	private String resultCode;
	private String resultMsg;
	private JSONObject jsonObject2;
	private String posCati;
	private String shopNo;
	
	/**
	 * Created while the activity is built on the main thread, so its messages are handled on the
	 * UI thread.
	 */
	private Handler handler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FIND_DEVICE_FINISH:
				isSearching=false;
				startSearch.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.INVISIBLE);
				break;
			case FIND_ONE_DEVICE:
				// Devices arrive one per message, so the list grows as each is posted.
				bluetoothAdapter.addDevize((DevizeInfo) msg.obj);
				break;
			case FIND_DEVICE_FAILED:
				Tools.closeDialog();
				isSearching=false;
				// A failure may be posted without text, so a missing obj becomes an empty string.
				String resultStr = msg == null || msg.obj == null? "" : (String) msg.obj;
				startSearch.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.INVISIBLE);
				showFailed(resultStr);
				break;
			case OPEN_DEVICE_SUCCESS:
				onDevOpen();
				break;
			case OPEN_DEVICE_FAILED:
				Tools.closeDialog();
				String openDevFail = msg == null || msg.obj == null? "" : (String) msg.obj;
				showFailed(openDevFail);
				break;
			case NEXT_STEP_SUCCESS:
				Tools.showToast(LsyBtSearchBTbbpos.this, getString(R.string.search_conn_succ));
				startInit();
				break;
			case NEXT_STEP_FAILED:
				Tools.closeDialog();
				String nextStepFail = msg == null || msg.obj == null? "" : (String) msg.obj;
				showFailed(nextStepFail);
				break;
			case OPERATE_FAILED:
				Tools.closeDialog();
				// Uses the resultMsg field rather than msg.obj, because the exception path puts
				// the exception object in obj.
				showFailed("初始化失败："+resultMsg);
				break;
			case OPERATE_SUCCESS:
				Tools.closeDialog();
				// Only with code "00" are the store and terminal codes saved and the flow moved
				// on.
				if("00".equals(resultCode)){
					A.e("签到成功");
					A.e(posCati);
					A.e(shopNo);
					AppContext.setLsyStoreCode(LsyBtSearchBTbbpos.this,shopNo);
					AppContext.setLsyTerminalCode(LsyBtSearchBTbbpos.this,posCati);
					AppContext.setLsyInitSuccess(LsyBtSearchBTbbpos.this,true);
					AppContext.updateOrders=true;
					// Copies the launching intent so its extras carry on to the next screen, then
					// adds businessType 91 and the search flag.
					Intent intent = new Intent(getIntent());
					intent.setClass(LsyBtSearchBTbbpos.this, BTbbposSwipAndPIN.class);
					intent.putExtra("businessType", 91);
					intent.putExtra("searchflag", "yes");
					startActivity(intent);
					finish();
				}else{
					//重置SN，使得用户能重新初始化
					AppContext.setSn(LsyBtSearchBTbbpos.this, "");
					// Marks setup as not done so the next entry starts over.
					AppContext.setLsyInitSuccess(LsyBtSearchBTbbpos.this,false);
					Tools.showToast(LsyBtSearchBTbbpos.this, resultMsg);
					finish();
				}
				break;
			}
		}
		
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 设置无标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		A.i("LsyBtSearchBTbbpos蓝牙搜索界面");
		setContentView(R.layout.lsy_search_bt_conn);
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.tab_title_btsearch);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		
		toLinkBt = (TextView) findViewById(R.id.to_link_bt);
		lvBluetooth = (ListView) findViewById(R.id.choose_blue_listview);
		progressBar = (ProgressBar) findViewById(R.id.choose_blue_progress_bar);
		startSearch = (Button)findViewById(R.id.choose_blue_start);
		waitingForLink = (ImageView) findViewById(R.id.waiting_link_bt);
		requestCode = getIntent().getIntExtra("REQUEST_CODE", 0);
		// Preloads the stored reader of this type and mode before any scan.
		chooseDevice = AppContext.getDevizeInfo(this, DevizeType.M188, DevizeMode.BLUETOOTH);
		// Initial state shows the empty list and hides the waiting animation.
		waitingForLink.setVisibility(View.GONE);
		lvBluetooth.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
		startSearch.setVisibility(View.VISIBLE);
		bluetoothAdapter = new BtAdapter(this);
		lvBluetooth.setAdapter(bluetoothAdapter);
		lvBluetooth.setOnItemClickListener(this);
		startSearch.setOnClickListener(this);
	}
	
	/**
	 * Disconnects in the background, shows the reason, and swaps in a fresh adapter so devices
	 * from the failed attempt vanish from the list.
	 */
	private void showFailed(String reason){
		closeBbpos();
		Tools.showToast(LsyBtSearchBTbbpos.this, reason);
		waitingForLink.setVisibility(View.GONE);
		lvBluetooth.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
		startSearch.setVisibility(View.VISIBLE);
		bluetoothAdapter = new BtAdapter(LsyBtSearchBTbbpos.this);
		lvBluetooth.setAdapter(bluetoothAdapter);
		lvBluetooth.setOnItemClickListener(LsyBtSearchBTbbpos.this);
		startSearch.setOnClickListener(LsyBtSearchBTbbpos.this);
	}
	
	/**
	 * Starts the waiting animation when the window gains focus and stops it when focus is lost.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		AnimationDrawable anim = (AnimationDrawable)waitingForLink.getBackground();
		if(hasFocus){
			anim.start();
		}else{
			anim.stop();
		}
		super.onWindowFocusChanged(hasFocus);
	}
	
	@Override
	public void onClick(View v) {
		
		// The start button toggles between starting and stopping a scan, based on isSearching.
		if(v.getId() == R.id.choose_blue_start){
			if(!isSearching){
				searchDevice();
			}else{
				stopDev();
			}
		}else if(v.getId() == R.id.main_head_back){
			finish();
		}
	}
	
	/**
	 * Updates the button and progress bar at once, then runs the scan on a new thread with three
	 * callbacks: found devices, errors and scan timeout.
	 */
	private void searchDevice(){
		startSearch.setText(R.string.search_bt_stop);
		progressBar.setVisibility(View.VISIBLE);
		isSearching=true;
		A.i("开始搜索设备");

		new Thread(){
			public void run() {
				try {
					AppContext.bTbbposCaller.searchDevice(new onBTv2DeviceListRefreshCallback() {
						@Override
						public void callback(int resultcode, List<BluetoothDevice> foundDevices) {

							A.i("searchDevice -- SUCC"+foundDevices.toString());
							// Only an OK result is used; each device becomes a DevizeInfo whose id
							// is its Bluetooth address.
							if (resultcode == BTbbposCallback.RESULT_OK) {
								if (bluetoothAdapter != null) {
									for (int i = 0; i < foundDevices.size(); i++) {
										DevizeInfo newDevice = new DevizeInfo(DevizeType.M188, DevizeMode.BLUETOOTH);
										newDevice.name = foundDevices.get(i).getName();
										newDevice.id = foundDevices.get(i).getAddress();
										// One FIND_ONE_DEVICE message is posted for each device
										// found. The handler adds the device carried in the message.
										UIHelper.sendMsgToHandler(handler, FIND_ONE_DEVICE, newDevice);
									}
								}
							}
						}
					}, new onErrorCallback() {
						@Override
						public void callback(int errorCode, WisePadController.Error errorState, String errorMessage) {
							// Each listed error state posts FIND_DEVICE_FAILED with its own text;
							// states not listed post nothing.
							if (errorState == WisePadController.Error.TIMEOUT){
								UIHelper.sendMsgToHandler(handler,FIND_DEVICE_FAILED,"V10设备没有回复");
							} else if (errorState == WisePadController.Error.UNKNOWN){
								UIHelper.sendMsgToHandler(handler,FIND_DEVICE_FAILED,"V10未知错误");
							} else if (errorState == WisePadController.Error.DEVICE_BUSY){
								UIHelper.sendMsgToHandler(handler,FIND_DEVICE_FAILED,"V10装置忙碌");
							} else if (errorState == WisePadController.Error.COMM_ERROR){
								UIHelper.sendMsgToHandler(handler,FIND_DEVICE_FAILED,"V10通讯错误");
							} else if (errorState == WisePadController.Error.FAIL_TO_START_BTV4){
								UIHelper.sendMsgToHandler(handler,FIND_DEVICE_FAILED,"V10开启蓝牙失败");
							}else if (errorState == WisePadController.Error.COMM_LINK_UNINITIALIZED){
								UIHelper.sendMsgToHandler(handler,FIND_DEVICE_FAILED,"V10蓝牙未连接");
							} else if (errorState == WisePadController.Error.BTV4_ALREADY_STARTED){
								UIHelper.sendMsgToHandler(handler,FIND_DEVICE_FAILED,"V10蓝牙已经开启");
							} else if (errorState == WisePadController.Error.BTV4_NOT_SUPPORTED){
								UIHelper.sendMsgToHandler(handler,FIND_DEVICE_FAILED,"V10设备不支持");
							}
						}
					}, new onBTv2ScanTimeoutCallback() {
						@Override
						public void callback(int resultCode) {
							// The scan timeout is the normal end of a search and resets the button
							// and progress bar.
							UIHelper.sendMsgToHandler(handler,FIND_DEVICE_FINISH);
						}
					});

				} catch (Exception e) {
					A.e("searchDevice,error:",e);
					// A call that throws before any callback is reported as a search failure with
					// code F00.
					UIHelper.sendMsgToHandler(handler,FIND_DEVICE_FAILED,getString(R.string.error_call_dev,":F00"));
				}
			};
		}.start();
	}
	
	/**
	 * Does nothing unless a scan is running; it runs on the caller's thread.
	 */
	private void stopDev(){
		if(isSearching){
			A.i("停止搜索..");
			startSearch.setText(R.string.search_bt_again);
			progressBar.setVisibility(View.INVISIBLE);
			try {
				AppContext.bTbbposCaller.stopScanBTv2();
			} catch (Exception e) {
				A.e("stopDev ,err:",e);
				// A failure to stop the scan is posted as OPEN_DEVICE_FAILED, so the list resets.
				UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,getString(R.string.error_call_dev,":F01"));
			}
			isSearching=false;
			A.i("停止搜索888");
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		// Taps while a connection is underway are ignored.
		if (!isLinking) {
			isLinking=true;
			chooseDevice = bluetoothAdapter.getDevizeInfo(position);
			Tools.showDialog(LsyBtSearchBTbbpos.this);
			// The scan is stopped before connecting, and the dialog stays up until a handler case
			// closes it.
			stopDev();
			startOpenDev(chooseDevice);
		}
	}
	
	private void startOpenDev(DevizeInfo di){
		A.i("start open device..."+di.name+",address:"+di.id);
		final String address = di.id;
		new Thread(){
			public void run() {
				try {
					// isLinking is cleared here only if openDev throws. Otherwise it is cleared by
					// a failed connect callback or connect call, in onDevOpen or in the getSn callbacks.
					isLinking=true;
					// If the address is invalid, getRemoteDevice throws outside openDev's own try,
					// so this catch reports F02.
					openDev(address);
				} catch (Exception e) {
					isLinking=false;
					A.e("openDev ,err:",e);
					UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,getString(R.string.bt_conn_fail)+":F02");
				}
			};
		}.start();
	}
	
	private void openDev(String address){
		// Resolves the stored address string to a device object for the connect call.
		final BluetoothDevice bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);

		try {
			A.i("打开设备。。");

			// Connect success posts OPEN_DEVICE_SUCCESS; a non-OK result posts OPEN_DEVICE_FAILED.
			AppContext.bTbbposCaller.connectBTv2(new onBTv2ConnectedCallback() {
				@Override
				public void callback(int resultCode) {
					if (resultCode == BTbbposCallback.RESULT_OK){
						A.i("connectBTv2---succ");
						UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_SUCCESS);
					}else{
						isLinking=false;
						UIHelper.sendMsgToHandler(handler,OPEN_DEVICE_FAILED,"V01设备异常");
					}
				}
			}, bluetoothDevice, new onErrorCallback() {
				@Override
				public void callback(int errorCode, WisePadController.Error errorState, String errorMessage) {
					A.i("connectBTv4----"+errorMessage);
					isLinking=false;
					// Connect errors are posted as FIND_DEVICE_FAILED, which also resets the
					// search button and progress bar.
					if (errorState == WisePadController.Error.TIMEOUT){
						UIHelper.sendMsgToHandler(handler,FIND_DEVICE_FAILED,"V11设备没有回复");
					} else if (errorState == WisePadController.Error.UNKNOWN){
						UIHelper.sendMsgToHandler(handler,FIND_DEVICE_FAILED,"V11未知错误");
					} else if (errorState == WisePadController.Error.DEVICE_BUSY){
						UIHelper.sendMsgToHandler(handler,FIND_DEVICE_FAILED,"V11装置忙碌");
					} else if (errorState == WisePadController.Error.COMM_ERROR){
						UIHelper.sendMsgToHandler(handler,FIND_DEVICE_FAILED,"V11通讯错误");
					} else if (errorState == WisePadController.Error.FAIL_TO_START_BTV4){
						UIHelper.sendMsgToHandler(handler,FIND_DEVICE_FAILED,"V11开启蓝牙失败");
					}else if (errorState == WisePadController.Error.COMM_LINK_UNINITIALIZED){
						UIHelper.sendMsgToHandler(handler,FIND_DEVICE_FAILED,"V11蓝牙未连接");
					} else if (errorState == WisePadController.Error.BTV4_ALREADY_STARTED){
						UIHelper.sendMsgToHandler(handler,FIND_DEVICE_FAILED,"V11蓝牙已经开启");
					} else if (errorState == WisePadController.Error.BTV4_NOT_SUPPORTED){
						UIHelper.sendMsgToHandler(handler,FIND_DEVICE_FAILED,"V11设备不支持");
					}
				}
			});
		} catch (Exception e1) {
			A.e("open err");
			isLinking=false;
			UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,"V02设备异常");
		}
	}
	private void onDevOpen(){
		// For example requestCode 203 gives 3 and takes the reconnect-only branch, while the
		// default 0 gives -200 and goes on to read the serial.
		int isComeFromTrans = requestCode-JUST_RECONN_DEV;
		if(isComeFromTrans==0|| isComeFromTrans==1||isComeFromTrans==2||isComeFromTrans==3||isComeFromTrans==4||isComeFromTrans==5){
			// Reconnect-only callers get RESULT_OK back without any serial read or sign-in.
			setResult(RESULT_OK);
			A.i("Initializationbpos-bt---->JUST_RECONN_DEV..success");
			isLinking=false;
			finish();
		}else{
			new Thread() {
				public void run() {
					try {
						getSn();
					} catch (Exception e) {
						isLinking=false;
						UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED,getString(R.string.error_call_dev,":E04"));
					}
				}
			}.start();
		}
	}
	/**
	 * Asks the reader for its device info and stores the first 14 characters of emvKsn as the
	 * serial; an empty emvKsn is reported as V05.
	 */
	private void getSn(){
		A.e("获取SN号");
		AppContext.bTbbposCaller.getDeviceInfo(new onReturnDeviceInfoCallback() {
			@Override
			public void callback(int resultCode, Hashtable<String, String> result) {

				if(resultCode == BTbbposCallback.RESULT_OK){
					A.e("resultCode == BTbbposCallback.RESULT_OK");
					String emvKsn=result.get("emvKsn");
					if(!TextUtils.isEmpty(emvKsn)){
						A.e("emvKsn不为空");
						String ksn=emvKsn.substring(0, 14);
						AppContext.setSn(LsyBtSearchBTbbpos.this, ksn);
						UIHelper.sendMsgToHandler(handler, NEXT_STEP_SUCCESS);
						isLinking=false;
					}else{
						UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED,getString(R.string.error_call_dev, ":V05设备异常"));
						isLinking=false;
					}
				}else{
					UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED,getString(R.string.error_call_dev, ":V03设备异常"));
					isLinking=false;
				}
			}
		}, new onErrorCallback() {
			@Override
			public void callback(int resultCode, WisePadController.Error errorState, String errorMessage) {
				UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED,getString(R.string.error_call_dev, ":V04:"+errorMessage));
				isLinking=false;
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back stops any scan, disconnects only while a connection is in progress, and finishes;
		// returning true consumes the key.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			stopDev();
			if(isLinking){
				closeDev();
			}
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * Disconnects on a new thread, skipping the call if no caller object exists.
	 */
	private void closeDev() {
		new Thread() {
			public void run() {
				A.i("bTbbposCaller.stop()..");
				if (AppContext.bTbbposCaller != null)
					AppContext.bTbbposCaller.disconnectBTv2();
			}
		}.start();
	}
	
	/**
	 * Sign-in needs the serial that getSn stored; without it the user is told to choose a reader
	 * again.
	 */
	private void startInit(){
		if(!TextUtils.isEmpty(AppContext.getSn())){
			A.e("开始签到");
			initialise();
		}else{
			Tools.showToast(LsyBtSearchBTbbpos.this,"请重新选择刷卡器！");
		}
	}
	//初始化//签到
	private void initialise(){
		// Posts the serial and customer number, with the login key, on a new thread, then parses
		// resultCode and resultMsg from the reply.
		new Thread(){
			
			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("s", AppContext.getSn());
					params.put("c", AppContext.getCustomerNo());
					InputStream is = Caller.doPost2(params, AppContext.getLoginKey(),"Android","https://v.pay.example/customerapp/bbp/si");
					String json = Caller.convertStreamToString(is);
					//状态码00 代表正常
					//解析JSON
					JSONObject jsonObject = new JSONObject(json);
					resultCode = jsonObject.getString("resultCode");
					resultMsg = jsonObject.getString("resultMsg");
					if(!"00".equals(resultCode)){
						UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,resultMsg);
					}else{
						// posCati and shopNo come from the nested result object; a missing key
						// throws and ends in OPERATE_FAILED.
						jsonObject2 = jsonObject.getJSONObject("result");
						posCati = jsonObject2.getString("posCati");
						shopNo = jsonObject2.getString("shopNo");
						UIHelper.sendMsgToHandler(handler, OPERATE_SUCCESS);
					}
				} catch (Exception e) {
					resultMsg = e.toString();
					// resultMsg is set to the exception text first, since the handler shows that
					// field, not obj.
					UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,e);
				}
			}
		}.start();
	}

	@Override
	protected void onPause() {
		// Closes any waiting dialog when the screen leaves the foreground.
		Tools.closeDialog();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		handler=null;
		// Resets the current device type to NULL when the screen is destroyed.
		AppContext.setCurrDevizeType(this, DevizeType.NULL);
		super.onDestroy();
	}

	/**
	 * Disconnects the reader on a new thread; showFailed calls this on every failure.
	 */
	public void closeBbpos(){
		new Thread(){
			@Override
			public void run() {
				AppContext.bTbbposCaller.disconnectBTv2();
			}
		}.start();
	}
	
}
