/*
 * Runs a screen that connects a card reader over Bluetooth. If a reader is already saved in
 * AppContext it reconnects at once; otherwise the user scans and picks a device whose name starts
 * with "MPOS". Scan and connect work runs on AppContext.mPool, and each outcome comes back as a
 * message code to the handler, which updates the views and chooses the next step. Once the reader
 * reports a connection, onDevOpen either finishes at once or asks the reader for its id.
 * onQposIdResult then stores the serial, batch and tracking numbers in AppContext and returns the
 * serial, opens initialization or finishes; qpos_step must be QPOS_STEP_GET_QPOSID for that step
 * to act.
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
import com.bramelin.mobile.AppLogger;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.adptr.ishua.BtAdapter;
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
 * One object serves as both the list's item listener and the search button's click listener.
 */
public class QPBtSearchQpos extends Activity implements AdapterView.OnItemClickListener,View.OnClickListener{
	private BtAdapter bluetoothAdapter;
	private ListView lvBluetooth;
	private ProgressBar progressBar;
	private Button startSearch;
	private DevizeInfo chooseDevice;
	/**
	 * Set in onQposIdResult: true when the reader's serial is new or differs from the stored one,
	 * otherwise the inverse of AppContext.isInitSuccess().
	 */
	boolean needInit = false;
	
	/**
	 * Tells onClick whether the single search button should start a scan or stop the one running.
	 */
	private boolean isSearching = false;
	/**
	 * Guards onItemClick against a second connection attempt; set on the pool thread in
	 * startOpenDev and cleared on failure or when the id step ends.
	 */
	private boolean isLinking = false;

	/**
	 * Result code used when the screen returns the reader serial, and by the back key for request
	 * code 904830.
	 */
	public static final int RESULT_CODE = 904831;

	/**
	 * Message codes for the handler; failures use negative values so each success code has a
	 * matching failure code.
	 */
	private static final int FIND_DEVICE_FAILED = -100;
	private static final int FIND_DEVICE_FINISH = 200;
	private static final int OPEN_DEVICE_SUCCESS = 300;
	private static final int OPEN_DEVICE_FAILED = -300;
	private static final int NEXT_STEP_SUCCESS = 400;
	private static final int NEXT_STEP_FAILED = -400;
	/**
	 * Shares the value 200 with FIND_DEVICE_FINISH but is used only as an offset subtracted from
	 * requestCode in onDevOpen, never as a message code.
	 */
	public static final int JUST_RECONN_DEV = 200;
	/**
	 * Read from the "REQUEST_CODE" intent extra, 0 when absent; it decides how onDevOpen and
	 * onQposIdResult end the screen.
	 */
	private int requestCode;
	private TextView toLinkBt;
	private ImageView waitingForLink;
	/**
	 * Registered with the shared AppContext.qpos in onResume so reader callbacks reach this
	 * screen.
	 */
	private QPOSService.QPOSServiceListener inlistener=new MyQPOSServiceListener();

	/**
	 * Only onQposIdResult, onRequestQposConnected and onRequestNoQposDetected do any work; every
	 * other callback is left empty.
	 */
	class MyQPOSServiceListener implements QPOSService.QPOSServiceListener{

		@Override
		public void onRequestWaitingUser() {

		}

		@Override
		public void onReturnGetPinResult(Hashtable<String, String> result) {

		}

		@Override
		public void onQposInfoResult(Hashtable<String, String> posInfoData) {

		}

		@Override
		public void onQposIdResult(Hashtable<String, String> posIdTable) {
			AppLogger.info("绑定pos成功 A 19");
			String posId = posIdTable.get("posId");
			String sn="";
			// Takes characters 4 to 19 of posId as a 16-character serial, so posId must be at
			// least 20 characters long.
			sn = posId.substring(4,20);
			String merchantId = posIdTable.get("merchantId");
			AppContext.qposisKeyboard=posIdTable.get("isKeyboard");
			AppLogger.info("get the sn succ:" + sn);
			AppLogger.info(posIdTable+"--A19---qposisKeyboard++");
			AppLogger.info(merchantId+"--A19---merchantId++");
			// With no merchantId both numbers fall back to "000000"; otherwise merchantId must
			// have at least 12 characters, e.g. "123456789012" gives batchNo "123456" and
			// systemTrackingNumber "789012".
			if(merchantId ==null || "".equals(merchantId)){// 设置批次号和流水号
				AppContext.batchNo="000000";
				AppContext.systemTrackingNumber="000000";
			}else{
				StringBuilder sb_pc = new StringBuilder(merchantId.substring(0, 6));// 设置批次号
				AppContext.batchNo = sb_pc.toString();
				StringBuilder sb_ls = new StringBuilder(merchantId.substring(6, 12));// 设置流水号
				AppContext.systemTrackingNumber = sb_ls.toString();
			}

			// The AppContext values above are written on every id result, but navigation only
			// happens after getSn has set this step; the batch-number step does nothing.
			if(qpos_step==QPOS_STEP.QPOS_STEP_GET_QPOSID) {
				// For these two request codes the serial and device are saved and handed back to
				// the caller with RESULT_CODE, skipping the initialization check.
				if ((requestCode == 904830) || (requestCode==90483) ) {
					AppContext.setSn(QPBtSearchQpos.this, sn);
					AppContext.setDeviceInfo(false, chooseDevice,
							QPBtSearchQpos.this);
					AppLogger.info("A--------");
					Intent data = QPBtSearchQpos.this.getIntent();
					data.putExtra("sn", sn);
					setResult(RESULT_CODE, data);
					AppLogger.info("InitializationLandi---->BtSearch..");
					isLinking = false;
					QPBtSearchQpos.this.finish();
				}else{
					AppLogger.info("getSn --A19---"+AppContext.getSn()+"SN-a19--"+sn);
					// An empty stored serial or a different reader forces initialization; the same
					// reader needs it only if the last initialization did not succeed.
					if ("".equals(AppContext.getSn())|| !(AppContext.getSn().equals(sn))) {
						needInit = true;
					} else {
						needInit = !AppContext.isInitSuccess();
					}

					// The new serial is stored only after the comparison above, so the comparison
					// sees the previously saved value.
					AppContext.setSn(QPBtSearchQpos.this, sn);
					AppContext.setDeviceInfo(false, chooseDevice,
							QPBtSearchQpos.this);
					if (needInit) {
						isLinking = false;
						Tools.closeDialog();
						AppLogger.info("进入初始化。。。。。。。。");
						startActivity(new Intent(QPBtSearchQpos.this, QPInitializationQpos.class));
						finish();
					} else {
						// The handler shows the success toast, marks Qpos as the current device
						// type and finishes.
						UIHelper.sendMsgToHandler(handler, NEXT_STEP_SUCCESS);
						isLinking = false;
					}

				}
			}else if(qpos_step==QPOS_STEP.QPOS_STEP_GET_BATCN_NO){

			}

		}

		@Override
		public void onError(QPOSService.Error errorState) {

		}

		@Override
		public void onRequestOnlineProcess(String homm) {

		}

		@Override
		public void onRequestQposConnected() {
			AppLogger.info("---11111---onRequestQposConnected");
			// The connect result reaches onDevOpen through the handler, so the next step starts on
			// the main thread.
			UIHelper.sendMsgToHandler(handler,OPEN_DEVICE_SUCCESS);

		}

		@Override
		public void onReturnReversalData(String tlv) {

		}

		@Override
		public void onReturnPowerOffIccResult(boolean b) {

		}

		@Override
		public void onRequestSignatureResult(byte[] bytes) {

		}

		@Override
		public void onDoTradeResult(QPOSService.DoTradeResult doTradeResult,
									Hashtable<String, String> stringStringHashtable) {

		}

		@Override
		public void onRequestDisplay(QPOSService.Display display) {

		}

		@Override
		public void onRequestSelectEmvApp(ArrayList<String> arrayList) {

		}

		@Override
		public void onRequestQposDisconnected() {

		}

		@Override
		public void onRequestSetAmount() {

		}

		@Override
		public void onRequestTransactionLog(String s) {

		}

		@Override
		public void onRequestIsServerConnected() {

		}

		@Override
		public void onRequestFinalConfirm() {

		}

		@Override
		public void onRequestBatchData(String tlv) {

		}

		@Override
		public void onRequestTransactionResult(QPOSService.TransactionResult transactionResult) {

		}

		@Override
		public void onRequestTime() {

		}

		@Override
		public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult updateInformationResult) {

		}

		@Override
		public void onRequestCalculateMac(String calMac) {

		}

		@Override
		public void onRequestNoQposDetected() {
			// A reader that cannot be reached shows the connect-failed text with code E03.
			UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,
					getString(R.string.bt_conn_fail) + ":E03");
		}

		@Override
		public void onRequestSetPin() {

		}

		@Override
		public void onReturnNFCApduResult(boolean b, String s, int i) {

		}

		@Override
		public void onReturnPowerOnNFCResult(boolean b, String s, String s1, int i) {

		}

		@Override
		public void onReturnPowerOffNFCResult(boolean b) {

		}

		@Override
		public void onPinKey_TDES_Result(String pin) {

		}

		@Override
		public void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult updateInformationResult) {

		}

		@Override
		public void onReturnSetMasterKeyResult(boolean b) {

		}

		@Override
		public void onReturnPowerOnIccResult(boolean b, String s, String s1, int i) {

		}

		@Override
		public void onGetInputAmountResult(boolean b, String s) {

		}

		@Override
		public void onReturniccCashBack(Hashtable<String, String> stringStringHashtable) {

		}

		@Override
		public void onLcdShowCustomDisplay(boolean b) {

		}

		@Override
		public void onUpdateMasterKeyResult(boolean b, Hashtable<String, String> stringStringHashtable) {

		}

		@Override
		public void onEmvICCExceptionData(String s) {

		}

		@Override
		public void onSetParamsResult(boolean b, Hashtable<String, Object> stringObjectHashtable) {

		}

		@Override
		public void onReturnApduResult(boolean b, String s, int i) {

		}

		@Override
		public void onBluetoothBonded() {

		}


		@Override
		public void onBluetoothBonding() {

		}


		@Override
		public void onConfirmAmountResult(boolean b) {

		}

		@Override
		public void onBluetoothBondFailed() {

		}

		@Override
		public void onBluetoothBondTimeout() {

		}

		@Override
		public void onGetCardNoResult(String s) {

		}

		@Override
		public void onReadBusinessCardResult(boolean b, String businessCardMsg) {

		}

		@Override
		public void onWriteBusinessCardResult(boolean b) {

		}

		@Override
		public void onReturnDownloadRsaPublicKey(HashMap<String, String> hashMap) {

		}

		@Override
		public void onGetPosComm(int i, String s, String s1) {

		}

		@Override
		public void onReturnCustomConfigResult(boolean b, String s) {

		}

		@Override
		public void onReturnSetSleepTimeResult(boolean b) {

		}

		@Override
		public void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> linkedHashMap) {

		}

		@Override
		public void onCbcMacResult(String eastResult) {

		}
	}
	/**
	 * Progress of the reader conversation; qpos_step tells onQposIdResult whether an id result was
	 * asked for by getSn.
	 */
	enum QPOS_STEP{
		QPOS_STEP_GET_INIT,
		QPOS_STEP_GET_QPOSID,
		QPOS_STEP_GET_BATCN_NO,
	}


	/**
	 * Starts at QPOS_STEP_GET_INIT, so id results arriving before getSn only update AppContext.
	 */
	public QPOS_STEP qpos_step=QPOS_STEP.QPOS_STEP_GET_INIT;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this comes ahead of
		// setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.search_bt_conn);
		TextView title = (TextView)findViewById(R.id.title_serach_bt);
		toLinkBt = (TextView)findViewById(R.id.to_link_bt);
		lvBluetooth = (ListView) findViewById(R.id.choose_blue_listview);
		progressBar = (ProgressBar) findViewById(R.id.choose_blue_progress_bar);
		startSearch = (Button) findViewById(R.id.choose_blue_start);
		waitingForLink = (ImageView)findViewById(R.id.waiting_link_bt);
		requestCode = getIntent().getIntExtra("REQUEST_CODE", 0);
		
		// With a saved Bluetooth reader the list and search button are hidden and connection
		// starts immediately; otherwise the list adapter and listeners are set up for a manual
		// scan.
		chooseDevice = AppContext.getDevizeInfo(this, DevizeType.Qpos, DevizeMode.BLUETOOTH);
		if(chooseDevice != null){
			title.setText(R.string.search_conn_ing);
			toLinkBt.setVisibility(View.VISIBLE);
			toLinkBt.setText(chooseDevice.name);
			waitingForLink.setVisibility(View.VISIBLE);
			lvBluetooth.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			startSearch.setVisibility(View.GONE);
			startOpenDev(chooseDevice);
		}else{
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
	protected void onResume() {
		super.onResume();
		// Re-registering on each resume points the shared reader's callbacks at this screen
		// whenever it returns to the foreground.
		if(AppContext.qpos!=null&&inlistener!=null){
			AppContext.qpos.initListener(inlistener);
		}
	}
	/**
	 * Replaces every other view with the message in orange, using the text view that otherwise
	 * shows the device name.
	 */
	private void showFailed(String msg){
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
		
		// The waiting animation runs only while the window has focus and stops when focus is lost.
		AnimationDrawable anim = (AnimationDrawable)waitingForLink.getBackground();
		if(hasFocus){
			anim.start();
		}else{
			anim.stop();
		}
		
		super.onWindowFocusChanged(hasFocus);
	}


	@Override
	public void onClick(View view) {
		// The same button starts a scan or stops the running one, depending on isSearching.
		if(view.getId() == R.id.choose_blue_start){
			if(!isSearching){
				searchDevice();
			}else{
				stopDev();
			}
		}
		
	}
	BluetoothAdapter mAdapter;
	private BroadcastReceiver recvBTScan = null;

	private void searchDevice(){
		// Disconnects the current reader before scanning.
		AppContext.qpos.disconnectBT();
		startSearch.setText(R.string.search_bt_stop);
		progressBar.setVisibility(View.VISIBLE);
		isSearching = true;
		AppContext.mPool.execute(new Runnable(){
			public void run() {
				try{
					// Cancels any discovery left from an earlier scan before fetching the default
					// adapter again.
					stopScanBTPos();
					mAdapter = BluetoothAdapter.getDefaultAdapter();
					// Asking the user to enable Bluetooth does not wait for an answer; if
					// discovery then fails to start, the E00 path below runs.
					if (!mAdapter.isEnabled())
					{
						Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivity(enableBtIntent);

					}
					// Drops the previous receiver so only one scan receiver is registered at a
					// time.
					if (null != recvBTScan)
					{
						unregisterReceiver(recvBTScan);
					}
					recvBTScan=new BroadcastReceiver() {
						@Override
						public void onReceive(Context context, Intent intent) {
							String action = intent.getAction();
							if (BluetoothDevice.ACTION_FOUND.equals(action)) {
								BluetoothDevice oneDevice = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
								// Devices without a name are skipped, and only names starting with
								// "MPOS" are offered; the address becomes DevizeInfo.id, which
								// openDev later connects to.
								if (oneDevice != null && oneDevice.getName() != null) {
									// 只接收名称以 MPOS 开头的设备
									if (oneDevice.getName().startsWith("MPOS")) {
										DevizeInfo newDevice = new DevizeInfo(DevizeType.Qpos, DevizeMode.BLUETOOTH);
										newDevice.id = oneDevice.getAddress();
										newDevice.name = oneDevice.getName();
										bluetoothAdapter.addDevize(newDevice);
									}
								}
							} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
							{
								// When discovery ends, the receiver is unregistered and the
								// handler resets the search button.
								onStopScanBTPos();
								UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FINISH);
							}
						}

					};
					IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
					filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
					registerReceiver(recvBTScan, filter);
					// startDiscovery returning false means no scan began, so the receiver is
					// removed and E00 is reported.
					if (!mAdapter.startDiscovery())
					{
						onStopScanBTPos();
						UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED,
								getString(R.string.error_call_dev, ":E00"));
					}
				}catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED,
							getString(R.string.error_call_dev, ":E00"));
				}
			}
		});
	}

	/**
	 * Cancels discovery only; the broadcast receiver stays registered until onStopScanBTPos runs,
	 * so a full stop needs both.
	 */
	private void stopScanBTPos()
	{
		if (null != mAdapter)
		{
			mAdapter.cancelDiscovery();
			mAdapter = null;
		}
	}

	/**
	 * Synchronized because it is called from the pool thread, the receiver callback and onDestroy;
	 * the null check makes later calls do nothing once the receiver is gone.
	 */
	private synchronized void onStopScanBTPos()
	{
		if (null != recvBTScan)
		{
			unregisterReceiver(recvBTScan);
			recvBTScan = null;
			mAdapter = null;
		}
	}
	
	/**
	 * Button and progress bar change at once, while the discovery teardown runs on the pool;
	 * isSearching is cleared before that work completes.
	 */
	private void stopDev(){
		if(isSearching){
			startSearch.setText(R.string.search_bt_again);
			progressBar.setVisibility(View.GONE);
			AppContext.mPool.execute(new Runnable(){
				@Override
				public void run() {
					try{
						stopScanBTPos();
						onStopScanBTPos();
					}catch (Exception e) {
						UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,
								getString(R.string.error_call_dev, ":E01"));
					}
				}});
			isSearching = false;
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
		// Clicks are ignored while a connection is underway; the chosen entry replaces
		// chooseDevice, which later calls save as the device info.
		if(!isLinking){
			chooseDevice = bluetoothAdapter.getDevizeInfo(index);
			Tools.showDialog(this);
			stopScanBTPos();
			startOpenDev(chooseDevice);
		}
	}

	private void startOpenDev(final DevizeInfo di){
		AppContext.mPool.execute(new Runnable(){
			public void run() {
				try {
					// Set on the pool thread, so a click arriving before this runs can still pass
					// the isLinking check.
					isLinking = true;
					openDev(di);//链接POS
				} catch (Exception e) {
					isLinking = false;
					UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,
							getString(R.string.bt_conn_fail) + ":E02");
				}
			}});
	}
	
	private void openDev(DevizeInfo di){
		// Only starts the connection; the outcome arrives later through onRequestQposConnected or
		// onRequestNoQposDetected.
		AppContext.qpos.connectBluetoothDevice(true,25,di.id);
	}
	

	
	private void onDevOpen(){
		// Request codes 200 to 205 give offsets 0 to 5 and finish at once with RESULT_OK, e.g. 203
		// gives 3; any other code, such as 904830, goes on to read the reader id.
		int isComeFromTrans = requestCode-JUST_RECONN_DEV;
		if(isComeFromTrans ==0 ||
				isComeFromTrans ==1 ||
					isComeFromTrans ==2 ||
						isComeFromTrans ==3 ||
							isComeFromTrans ==4 ||
								isComeFromTrans ==5){
			AppContext.setDeviceInfo(false,chooseDevice, this);
			setResult(RESULT_OK);
			isLinking = false;
			AppContext.setCurrDevizeType(this, DevizeType.Qpos);
			this.finish();
		}else{
			AppContext.mPool.execute(new Runnable() {
				@Override
				public void run() {
					try {
						getSn();
					} catch (Exception e) {
						isLinking = false;
						UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED,
								getString(R.string.error_call_dev, ":E04"));
					}
				}
			});
		}
		
	}
	
	/**
	 * The step must be set before getQposId so the id callback takes the QPOS_STEP_GET_QPOSID
	 * branch.
	 */
	private void getSn(){

		qpos_step=QPOS_STEP.QPOS_STEP_GET_QPOSID;
		AppContext.qpos.getQposId();
	}


	/**
	 * Disconnecting runs on the pool, off the main thread.
	 */
	private void closeDev(){
		AppContext.mPool.execute(new Runnable(){
			@Override
			public void run() {
				AppContext.qpos.disconnectBT();
			}});
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isConsume = false;
		// Back stops any scan, disconnects a pending connection, returns RESULT_CODE with no data
		// for request code 904830, and consumes the key.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			stopDev();
			if(isLinking){
				closeDev();
			}
			if(requestCode ==904830){
				setResult(RESULT_CODE, null);
			}
			finish();
			isConsume = true;

		} else {
			isConsume = super.onKeyDown(keyCode, event);
		}

		return isConsume;
	}

	@Override
	protected void onPause() {
		// Closes any progress dialog whenever the screen leaves the foreground.
		Tools.closeDialog();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Removes a scan receiver that is still registered before the activity goes away.
		onStopScanBTPos();
		handler = null;
		super.onDestroy();
	}

	/**
	 * Created on the main thread with the activity, so results from pool threads touch the views
	 * only here.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Resets the search state and shows the failure text, using an empty string when no
			// message was attached.
			case FIND_DEVICE_FAILED:
				Tools.closeDialog();
				isSearching = false;
				startSearch.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.GONE);
				String msgFindFail = (String) (msg.obj == null ? ""
						: msg.obj);
				
				showFailed(msgFindFail);

				break;
			// A finished scan keeps the found devices in the list and only resets the button and
			// progress bar.
			case FIND_DEVICE_FINISH:
				Tools.closeDialog();
				isSearching = false;
				startSearch.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.GONE);
				break;
			// Continues with onDevOpen, which ends the screen or asks for the reader id depending
			// on requestCode.
			case OPEN_DEVICE_SUCCESS:
				AppLogger.info("打开设备成功A19");
				onDevOpen();
				break;
			// Connection and scan-stop failures keep isSearching unchanged and only show the
			// message.
			case OPEN_DEVICE_FAILED:
				Tools.closeDialog();
				String msgOpenFail = (String) (msg.obj == null ? ""
						: msg.obj);
				
				
				showFailed(msgOpenFail);
				
				break;
			// Ends the screen without calling setResult, so the caller receives the default
			// result.
			case NEXT_STEP_SUCCESS:
				Tools.closeDialog();
				Tools.showToast(QPBtSearchQpos.this, getString(R.string.search_conn_succ));
				AppContext.setCurrDevizeType(QPBtSearchQpos.this, DevizeType.Qpos);
				finish();
				break;
			// A failed id request shows the E04 message; isLinking has already been cleared on the
			// pool thread.
			case NEXT_STEP_FAILED:
				Tools.closeDialog();
				String msgNextFail = (String) (msg.obj == null ? ""
						: msg.obj);
				
				
				showFailed(msgNextFail);
				
				break;
			}
		}
	};
}
