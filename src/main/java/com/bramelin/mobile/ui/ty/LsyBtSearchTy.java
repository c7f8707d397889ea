/*
 * Lets the user find Bluetooth card readers whose names start with "TY" and open the one they
 * choose. It then either returns that reader to the caller or runs terminal setup and moves on to
 * TYSwipAndPIN. Blocking work runs on short-lived threads and in device-library callbacks, which
 * report back by posting codes to handler. handleMessage runs on the main thread, updates the
 * views and AppContext, and starts the next step. The setup chain is: open the device, read the
 * serial number, optionally update parameters and load the master key, read the batch and trace
 * numbers, sign in online, load the MAC key and then the PIN key, and write the new batch and
 * trace numbers back to the device. Fields such as encMasterMsg, pinKey, macKey, responseBatchNo
 * and injectMkNum carry data from one step to the next, so each step relies on an earlier one
 * having set them.
 */
package com.bramelin.mobile.ui.ty;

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
import com.whty.lfmposlib.listener.CloseDeviceListener;
import com.whty.lfmposlib.listener.DeviceSearchListener;
import com.whty.lfmposlib.listener.GetUserDataListener;
import com.whty.lfmposlib.listener.LoadMacKeyListener;
import com.whty.lfmposlib.listener.LoadMasterKeyListener;
import com.whty.lfmposlib.listener.LoadPinKeyListener;
import com.whty.lfmposlib.listener.OpenDeviceListener;
import com.whty.lfmposlib.listener.SetUserDataListener;
import com.whty.lfmposlib.util.DeviceInfo;

public class LsyBtSearchTy extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private static final int OPEN_DEVICE_SUCCESS = 300;
	private static final int OPEN_DEVICE_FAILED = -300;
	private static final int FIND_DEVICE_FINISH = 200;
	private static final int FIND_ONE_DEVICE = 100;
	private static final int FIND_DEVICE_FAILED = -100;
	/**
	 * Base of the request-code range 200 to 205 that onDevOpen treats as reconnect-only: the
	 * reader is saved and returned without reading its serial number.
	 */
	public static final int JUST_RECONN_DEV = 200;
	/**
	 * Result sent when the caller only wants the serial number (request codes 904830 and 90483),
	 * and also on a back press with request code 904830.
	 */
	public static final int RESULT_CODE = 904833;

	private BtAdapter bluetoothAdapter;

	/**
	 * Read from the REQUEST_CODE extra, and 0 when that extra is absent. onDevOpen and getSn use
	 * it to choose between returning after open, returning with the serial number, and full setup.
	 */
	private int requestCode;
	/**
	 * Starts as the TY Bluetooth device stored in AppContext and is replaced by the clicked list
	 * entry. This value is what setDeviceInfo saves once opening succeeds.
	 */
	private DevizeInfo chooseDevice;
	
	private ListView lvBluetooth;
	private ProgressBar progressBar;
	private Button startSearch;
	private ImageView waitingForLink;
	private TextView toLinkBt;
	private Handler handler2;
	/**
	 * Hex key strings. updateArgs fills the master key and buildSigninData fills the PIN and MAC
	 * keys; each passes through keyProcess before it is loaded into the device.
	 */
	private String encMasterMsg;
	private String pinKey;
	private String macKey;

	/**
	 * isSearching decides what the start button does. isLinking makes list clicks do nothing while
	 * an open or setup step runs. isDevOpen is set once the library reports the device open, so
	 * the back key knows to close it.
	 */
	private boolean isSearching = false, isLinking = false;
	private boolean isDevOpen = false;
	private boolean initing = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lsy_search_bt_conn);

		((TextView) findViewById(R.id.main_head_title))
				.setText(R.string.tab_title_btsearch);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		toLinkBt = (TextView) findViewById(R.id.to_link_bt);

		lvBluetooth = (ListView) findViewById(R.id.choose_blue_listview);
		progressBar = (ProgressBar) findViewById(R.id.choose_blue_progress_bar);
		startSearch = (Button) findViewById(R.id.choose_blue_start);
		waitingForLink = (ImageView) findViewById(R.id.waiting_link_bt);

		requestCode = getIntent().getIntExtra("REQUEST_CODE", 0);
		chooseDevice = AppContext.getDevizeInfo(this, DevizeType.TY, DevizeMode.BLUETOOTH);

		// Initial state: the list and the start button are visible, and the progress bar is hidden
		// until a search begins.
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
	 * Replaces the whole search screen with an orange message. The list, progress bar, button and
	 * animation are hidden, and nothing in this class shows them again.
	 */
	private void showFailed(String msg) {
		toLinkBt.setVisibility(View.VISIBLE);
		toLinkBt.setTextColor(getResources().getColor(R.color.orange));
		toLinkBt.setText(msg);
		lvBluetooth.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		startSearch.setVisibility(View.GONE);
		waitingForLink.setVisibility(View.GONE);
	}

	// animation 需要写到这个函数里面
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		AnimationDrawable anim = (AnimationDrawable) waitingForLink
				.getBackground();
		if (hasFocus)
			anim.start();
		else
			anim.stop();
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onClick(View view) {
		// The same button starts a search or stops the running one, depending on isSearching.
		if (view.getId() == R.id.choose_blue_start) {
			if (!isSearching) {
				searchDevice();
			} else {
				stopDev();
			}
		} else if (view.getId() == R.id.main_head_back) {
			finish();
		}
	}

	private void searchDevice() {
		startSearch.setText(R.string.search_bt_stop);
		progressBar.setVisibility(View.VISIBLE);
		isSearching = true;
		// The library search call runs on a worker thread. Each matching device and the end of the
		// scan are posted to handler rather than touching views here.
		new Thread() {
			public void run() {
				try {
					AppContext.lfMposApi.TYMposStartSearchDev(new DeviceSearchListener() {
						@Override
						public void discoverOneDevice(DeviceInfo oneDevice) {
							if(oneDevice!=null && oneDevice.getName()!=null){
								LefuLogger.info(oneDevice.getName());
								// Only names with the "TY" prefix reach the list. Each found
								// device travels in the FIND_ONE_DEVICE message itself.
								if(oneDevice.getName().startsWith("TY")){
									DevizeInfo found = new DevizeInfo(DevizeType.TY,DevizeMode.BLUETOOTH);
									found.id=oneDevice.getIdentifier();
									found.name=oneDevice.getName();
									UIHelper.sendMsgToHandler(handler, FIND_ONE_DEVICE, found);
								}
							}
						}
						@Override
						public void discoverComplete() {
							// Sent when the library ends the scan; the handler resets the button
							// text, the progress bar and isSearching.
							UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FINISH);
						}
					}, false, true, 6000L);
				} catch (Exception e) {
					LefuLogger.error("searchDevice,error:", e);
					// If starting the search throws, the failure screen shows the error text with
					// suffix E00.
					UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED, getString(R.string.error_call_dev, ":E00"));
				}
			};
		}.start();
	}

	private void stopDev() {
		// Acts only while a search is running, so onItemClick and onKeyDown can call it when idle
		// and nothing happens.
		if (isSearching) {
			LefuLogger.info("停止搜索..");
			startSearch.setText(R.string.search_bt_again);
			progressBar.setVisibility(View.INVISIBLE);
			// The stop call runs on a worker thread, but isSearching is cleared right away on the
			// calling thread without waiting for it.
			new Thread() {
				public void run() {
					try {
						AppContext.lfMposApi.TYMposStopSearchDev();
					} catch (Exception e) {
						LefuLogger.error("stopDev ,err:", e);
						// A failed stop reuses OPEN_DEVICE_FAILED, which replaces the screen with
						// an E01 message.
						UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED, getString(R.string.error_call_dev, ":E01"));
					}
				};
			}.start();
			isSearching = false;
			LefuLogger.info("停止搜索888");
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			final int position, long id) {
		// Clicks are ignored while a device is being opened, so one tap cannot start a second
		// open.
		if(!isLinking){
			chooseDevice = bluetoothAdapter.getDevizeInfo(position);
			LefuLogger.info("index"+position+",click device:"+chooseDevice.name+",mac:"+chooseDevice.id);
			// The dialog stays up until a handler case closes it, or until onPause does.
			Tools.showDialog(this);
			stopDev();
			startOpenDev(chooseDevice);
		}
	}

	private void startOpenDev(DevizeInfo di){
		// Converts the app's DevizeInfo into the library's DeviceInfo; the stored id becomes the
		// library identifier.
		final DeviceInfo device = new DeviceInfo();
		device.setIdentifier(di.id);
		device.setName(di.name);
		// Set before the worker starts. Until onDevOpen or a later step clears it, list
		// clicks are ignored and the back key also closes the device.
		isLinking = true;
		new Thread(){
			public void run() {
				try {
					openDev(device);
				} catch (Exception e) {
					// A thrown exception clears isLinking and reports the failure with suffix E02.
					isLinking = false;
					LefuLogger.error("openDev ,err:", e);
					UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED, getString(R.string.bt_conn_fail)+":E02");
				}
			};
		}.start();
	}
	
	private void openDev(DeviceInfo di){
		LefuLogger.info("open device..."+di.getName());
		// Both outcomes come back through handler. On success isDevOpen is set, so the back key
		// still closes the device after isLinking has been cleared.
		AppContext.lfMposApi.TYMposOpenDevice(di, new OpenDeviceListener() {
			@Override
			public void openSucc() {
				LefuLogger.info("open device success");
				isDevOpen = true;
				UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_SUCCESS);
			}
			@Override
			public void onError(int errorCode, String errorMsg) {
				isLinking = false;
				LefuLogger.info("open device failed");
				LefuLogger.info("open device failed  arg0"+ errorCode);
				LefuLogger.info("open device failed  arg1"+ errorMsg);
				UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED, getString(R.string.bt_conn_fail)+":E03");
			}
		});
	}
	
	private void onDevOpen(){
		// Offsets the request code from 200. For example, request code 203 gives 3 and takes the
		// reconnect-only path, while the default 0 gives -200 and goes on to read the serial
		// number.
		int isComeFromTrans = requestCode - JUST_RECONN_DEV;
		if (isComeFromTrans == 0 || isComeFromTrans == 1
				|| isComeFromTrans == 2 || isComeFromTrans == 3
				|| isComeFromTrans == 4 || isComeFromTrans == 5) {
			// Reconnect-only path: saves the chosen device, returns RESULT_OK and finishes without
			// any setup.
			AppContext.setDeviceInfo(false, chooseDevice, this);
			setResult(RESULT_OK);
			LefuLogger.info("InitializationLandi---->JUST_RECONN_DEV..success");
			isLinking = false;
			finish();
			return;
		}
		// Every other request code reads the serial number on a worker thread; a thrown error
		// shows suffix E04.
		new Thread() {
			public void run() {
				try {
					getSn();
				} catch (Exception e) {
					isLinking = false;
					UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED, getString(R.string.error_call_dev, ":E04"));
				}
			};
		}.start();
	}
	
	private void getSn() {
		AppContext.lfMposApi.TYMposGetUserData(1,
				new GetUserDataListener() {
					@Override
					public void onGetUserDataSucc(String sn) {
						LefuLogger.info("get the sn succ:" + sn);
						// These callers only need the serial number. It is saved, put in the "sn"
						// extra of the incoming intent, and returned with RESULT_CODE.
						if (requestCode == 904830 
								|| requestCode == 90483) {
							LefuLogger.error("SN=========" + sn);
							AppContext.setSn(LsyBtSearchTy.this, sn);
							AppContext.setDeviceInfo(false, chooseDevice, LsyBtSearchTy.this);
							Intent data = getIntent();
							data.putExtra("sn", sn);
							setResult(RESULT_CODE, data);
							LefuLogger.info("InitializationLandi---->BtSearch..");
							isLinking = false;
							finish();
						} else {
							// Setup is skipped only when the stored serial number is non-empty,
							// equals the one just read, and the last setup succeeded. For example,
							// stored "A1", read "A1" and isInitSuccess true lead straight to
							// NEXT_STEP_SUCCESS; a different reader always gets full setup.
							boolean needInit = true;
							if (!"".equals(AppContext.getSn())
									&& AppContext.getSn().equals(sn)) {
								if (AppContext.isInitSuccess()) {
									needInit = false;
								} else {
									needInit = true;
								}
							} else {
								needInit = true;
							}
							// The serial number and device are saved on both branches, so the next
							// comparison above sees this reader.
							AppContext.setSn(LsyBtSearchTy.this, sn);
							AppContext.setDeviceInfo(false, chooseDevice, LsyBtSearchTy.this);
							if (needInit) {
								isLinking = false;
								// isLinking is cleared before setup starts. From here on the back
								// key closes the device only through isDevOpen.
								startInit();
							} else {
								UIHelper.sendMsgToHandler(handler, NEXT_STEP_SUCCESS);
								isLinking = false;
							}
						}
					}

					@Override
					public void onError(int errorCode, String errorMsg) {
						LefuLogger.info("get sn ,errCode:" + errorCode
								+ ",:errDesc" + errorMsg);
						// A failed read shows suffix E05# followed by the library error code.
						UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED, getString(R.string.error_call_dev, ":E05#") + errorCode);
						isLinking = false;
					}
				}, 6000);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			stopDev();
			// Closes the device if an open is in progress or has succeeded, so the reader is not
			// left connected after leaving.
			if(isLinking || isDevOpen){
				closeDev();
			}
			// For request code 904830 the caller gets RESULT_CODE with no "sn" extra.
			if (requestCode == 904830) {
				LefuLogger.info("InitializationMF---->BtSearch,BACK");
				setResult(RESULT_CODE, null);
			}
			finish();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}
	
	private void closeDev(){
		// Closing runs on its own thread and nothing waits for it. Errors are ignored and success
		// is only logged.
		new Thread(){
			public void run() {
				AppContext.lfMposApi.TYMposCloseDevice(new CloseDeviceListener() {
					@Override
					public void onError(int arg0, String arg1) {
					}
					
					@Override
					public void closeSucc() {
						LefuLogger.info("close the TY bluetooth --");
					}
				});
			};
		}.start();
	}

	private void startInit() {
		new Thread() {
			public void run() {
				try {
					// If the last parameter update did not succeed, it runs again with flag "1",
					// which afterwards goes straight to sign-in (see processUpdateArgs). Otherwise
					// sign-in starts at once.
					if (!AppContext.isUpdateArgsSucc()) {
						needUpdateMasterKey = "1";
						updateArgs();
					} else {
						startSignIn();
					}
				} catch (Exception e) {
					// Any exception thrown while starting ends setup with an E07 message.
					UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E07"));
				}
			};
		}.start();
	}

	private String responseBatchNo;// 签到返回的批次号
	// "0" 时先导入参数更新返回的主密钥再签到
	private String needUpdateMasterKey = "1";

	/**
	 * Counts master-key retries. It starts at 1 and is raised by the SIGN_IN_FAILED_NEED_MK
	 * handler case.
	 */
	private int injectMkNum = 1;
	private static final int SIGN_IN_FAILED = -2;
	private static final int SIGN_IN_FAILED_NEED_MK = -3;
	private static final int OPERATE_SUCCESS = 500;
	private static final int OPERATE_FAILED = -200;
	private static final int NEXT_STEP_SUCCESS = 400;
	private static final int NEXT_STEP_FAILED = -400;
	private static final int UPDATE_ARGS_FAILED = -1;
	/**
	 * Runs on a worker thread. On "00" it stores the returned master key message and the terminal,
	 * store and merchant values, then continues. Every other outcome closes the device, closes the
	 * dialog and shows a -402 toast.
	 */
	private void updateArgs(){
		try {
			RequestIshuaAPIParamInitBean paramBean = new RequestIshuaAPIParamInitBean();
			// The request carries the device unique id, the serial number saved in getSn, and the
			// master-key flag.
			paramBean.field5 = AppContext.getDevUniqueID();
			LefuLogger.info("AppContext.getDevUniqueID()"+AppContext.getDevUniqueID());
			paramBean.setData(AppContext.getSn(), needUpdateMasterKey);
			LefuLogger.info("debug-2"+paramBean.toString());
			BusinessIshuaAPIParamInitImpl businessIshuaAPIParamInitImpl = new BusinessIshuaAPIParamInitImpl();
			// A blocking network call; it is safe here only because updateArgs always runs on a
			// worker thread.
			ResponseIshuaAPIParamInitBean backBean = businessIshuaAPIParamInitImpl.send(paramBean);
			if ("00".equals(backBean.responseCode)) {
				encMasterMsg = backBean.masterKeyValue;
				AppContext.setTerminalCode(this, backBean.terminalCode);
				AppContext.setStoreCode(this, backBean.shopCode);
				AppContext.setMerchantName(this, backBean.customerName);
				LefuLogger.info("参数更新成功----");
				// The success flag is saved before continuing, so a later startInit skips the
				// update even if sign-in then fails.
				AppContext.setUpdateArgsSucc(this, true);
				processUpdateArgs();
			} else if ("02".equals(backBean.responseCode)) {// 数据错误02
				closeDev();
				UIHelper.sendMsgToHandler(handler, -402, "数据错误H22");
			} else if ("03".equals(backBean.responseCode) || "04".equals(backBean.responseCode)) {
				closeDev();
				UIHelper.sendMsgToHandler(handler, -402, "设备未注册H23");
			} else {
				closeDev();
				UIHelper.sendMsgToHandler(handler, -402, "参数更新失败E1#-" + backBean.responseCode);
			}
		} catch (TimeOutException e) {
			LefuLogger.error("Initialization-1", e);
			closeDev();
			UIHelper.sendMsgToHandler(handler, -402, "参数更新失败E010");
		} catch (MacCheckException e) {
			LefuLogger.error("Initialization-2", e);
			closeDev();
			UIHelper.sendMsgToHandler(handler, -402, "参数更新失败E011");
		} catch (Exception e) {
			LefuLogger.error("Initialization-3", e);
			closeDev();
			UIHelper.sendMsgToHandler(handler, -402, "参数更新失败E012");
		}
	}

	/**
	 * With flag "1" it continues to sign-in; with any other value it first loads encMasterMsg
	 * through injectMasterKey. Each path runs on a new thread.
	 */
	private void processUpdateArgs() {
		new Thread() {
			public void run() {
				try {
					if ("1".equals(needUpdateMasterKey)) {
						startSignIn();
					} else {
						injectMasterKey();
					}
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E08"));
				}
			};
		}.start();
	}

	/**
	 * 读取签到批次号
	 */
	private void startSignIn(){
		// User-data index 0 holds the batch number and the trace number joined into one string.
		AppContext.lfMposApi.TYMposGetUserData(0, new GetUserDataListener() {
			@Override
			public void onError(int errorCode, String errorMsg) {
				LefuLogger.info("读取批次号失败errCode:"+errorCode+",errDesc:"+errorMsg);
				UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E16#") + errorCode);
			}
			@Override
			public void onGetUserDataSucc(String batchNoSystemNo) {
				LefuLogger.info("读取批次号流水号成功"+batchNoSystemNo);
				// An empty value falls back to a twelve-character default, which splits into batch
				// "000001" and trace "000001".
				if(TextUtils.isEmpty(batchNoSystemNo)){
					batchNoSystemNo = "000001000001";
				}
				// Splits at half the length. For example, "000123000045" gives batch "000123" and
				// trace "000045". With an odd length the extra character goes to the trace part:
				// 11 characters split as 5 and 6.
				int middleIndex = batchNoSystemNo.length() / 2;
				AppContext.batchNo = batchNoSystemNo.substring(0, middleIndex);
				AppContext.systemTrackingNumber = batchNoSystemNo.substring(middleIndex, batchNoSystemNo.length());
				new Thread(){
					public void run(){
						LefuLogger.info("debug-6");
						if(initing)
							buildSigninData();
					};
				}.start();
			}
		}, ishua6000Time);
	}
	
	private static final int ishua6000Time = 6000;
	
	/**
	 * Builds a SIGN_IN ISO 8583 message from the stored trace, terminal, store and batch values.
	 * It encodes the message, sends it, and decodes the reply on its own thread.
	 */
	public void buildSigninData() {
		new Thread() {
			public void run() {
				try {
					ExtendPayBean extendPayBean = new ExtendPayBean();
					UnionPayBean unionPayBean = new UnionPayBean();
					extendPayBean.setTransType(TransType.SIGN_IN);
					unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
					unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
					unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
					unionPayBean.setMsgTypeCode("00");
					unionPayBean.setBatchNo(AppContext.batchNo);
					unionPayBean.setNetMngInfoCode("001");
					unionPayBean.setOperator("01 ");
					extendPayBean.setUnionPayBean(unionPayBean);
					byte[] reqData = PosMessageEncoder.encoding(extendPayBean, null);
					LsyBusinessIshuaAPITransImpl businessIshuaAPITransImpl = new LsyBusinessIshuaAPITransImpl();
					RequestTransBean requestTransBean = new RequestTransBean();
					requestTransBean.field5 = AppContext.getDevUniqueID();
					requestTransBean.setData(reqData, null, null);
					ResponseTransBean responseTransBean = businessIshuaAPITransImpl.send(requestTransBean);
					// Two checks: the transport response code must be "00", and then the decoded
					// 8583 response code must also be "00".
					if ("00".equals(responseTransBean.responseCode)) {
						byte[] resData = responseTransBean.msg8583;
						UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(resData, null);
						if ("00".equals(resUnionPayBean.getResponseCode())) {
							responseBatchNo = resUnionPayBean.getBatchNo();
							String switchData = resUnionPayBean.getSwitchingData();
							// The switching data is split in half: the first half is the PIN key
							// and the second half the MAC key, so 64 characters give 32 each.
							int lenLength = switchData.length() / 2;
							pinKey = switchData.substring(0, lenLength).toString();
							macKey = switchData.substring(lenLength, switchData.length());
							startProcessSignIn();
						} else if ("97".equals(resUnionPayBean.getResponseCode())
								||"96".equals(resUnionPayBean.getResponseCode())) {
							// With codes 97 or 96, a retry is allowed while injectMkNum is below
							// 3. For example, the first 97 (count 1) and the second (count 2) each
							// trigger a master-key retry, and the third (count 3) fails with E20.
							if (injectMkNum == 3) {
								UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "签到失败E20");
							} else {
								UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
							}
						} else {
							UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "签到失败E5#" + resUnionPayBean.getResponseCode());
						}
					} else {
						UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "签到失败E6#" + responseTransBean.responseCode);
					}
				} catch (TimeOutException e) {
					// Timeouts go through a separate sendMsgToHandler overload that carries an
					// extra argument.
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, 4, "签到失败,超时 E21");
				} catch (MacCheckException e) {
					LefuLogger.error("Initialization failed-2", e);
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "签到失败E014");
				} catch (Exception e) {
					LefuLogger.error("sign failed", e);
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "签到失败E015");
				}
			};
		}.start();
	}

	private void startProcessSignIn() {
		new Thread() {
			public void run() {
				try {
					processSignIn();
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E09"));
				}

			};
		}.start();
	}

	/**
	 * Loads the MAC key first. On success it loads the PIN key, and then processBatchNo runs. The
	 * three listed library error codes send SIGN_IN_FAILED_NEED_MK for a master-key retry; any
	 * other code fails with E10.
	 */
	protected void processSignIn() {
		byte[] mac = keyProcess(macKey);
		AppContext.lfMposApi.TYMposLoadMacKey((byte) 0, mac, new LoadMacKeyListener() {
			@Override
			public void onError(int errorCode, String errorMsg) {
				LefuLogger.info("导入mac密钥失败:"+errorCode+","+errorMsg);
				if(51717 == errorCode
						||51714 == errorCode
						||36357 == errorCode){
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
				}else{
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.error_call_dev, ":E10#") + errorCode);
				}
			}
			@Override
			public void onLoadMacKeySucc() {
				LefuLogger.info("导入mac密钥成功");
				if(initing)
				injectPinkey();
			}
		});
	}

	/**
	 * Mirrors processSignIn for the PIN key: the same three error codes trigger a master-key
	 * retry, and other failures show E11.
	 */
	protected void injectPinkey() {
		byte[] pin = keyProcess(pinKey);
		AppContext.lfMposApi.TYMposLoadPinKey((byte) 0, pin, new LoadPinKeyListener() {
			@Override
			public void onError(int errorCode, String errorMsg) {
				LefuLogger.info("导入Pin密钥失败:"+errorCode+","+errorMsg);
				if(51717 == errorCode
						||51714 == errorCode
						||36357 == errorCode){
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
				}else{
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.error_call_dev, ":E11#") + errorCode);
				}
			}
			@Override
			public void onLoadPinKeySucc() {
				LefuLogger.info("导入Pin密钥成功");
				if(initing)
					processBatchNo();
			}
		});
	}

	public void processBatchNo() {
		// The batch number from the device is compared with the one returned by sign-in.
		if (!AppContext.batchNo.equals(responseBatchNo)) {// 批次号与签到返回的不同时,流水号重置,直接保存
			// A new batch restarts the trace at "000001". writeBatchNo then chains to
			// writeSystemNo, so both branches end in OPERATE_SUCCESS only after the trace number
			// is written.
			AppContext.systemTrackingNumber = "000001";
			AppContext.batchNo = responseBatchNo;
			writeBatchNo(responseBatchNo);
		} else {
			// Same batch: the trace number goes up by one; for example "000041" is parsed as 41,
			// becomes 42 and is reformatted by Tools. Only the trace number is written.
			AppContext.systemTrackingNumber = Tools
					.formatSystemTrackingNo(Integer
							.parseInt(AppContext.systemTrackingNumber) + 1);
			writeSystemNo(AppContext.systemTrackingNumber);
		}
	}

	/** 写入批次号 */
	private void writeBatchNo(String batchNo) {
		AppContext.lfMposApi.TYMposSetUserData(0, batchNo, new SetUserDataListener() {
			@Override
			public void onSetUserDataSucc() {
				LefuLogger.info("保存批次号成功");
				// Writes the trace number only after the batch number is stored, so that a failed
				// batch write stops the chain with E14.
				writeSystemNo(AppContext.systemTrackingNumber);
			}
			@Override
			public void onError(int errCode, String errDesc) {
				LefuLogger.info("12保存流水号失败errCode:"+errCode+",errDesc:"+errDesc);
				UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E14#") + errCode);
			}
		}, ishua6000Time);
	}

	/** 写入流水号 */
	private void writeSystemNo(String systemNo) {
		AppContext.lfMposApi.TYMposSetUserData(1, systemNo, new SetUserDataListener() {
			@Override
			public void onSetUserDataSucc() {
				LefuLogger.info("1保存流水号成功");
				UIHelper.sendMsgToHandler(handler, OPERATE_SUCCESS);
			}
			@Override
			public void onError(int errCode, String errDesc) {
				LefuLogger.info("保存批次号失败errCode:"+errCode+",errDesc:"+errDesc);
				UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E13#") + errCode);
			}
		}, ishua6000Time);
	}

	/**
	 * Loads the master key returned by the parameter update, then restarts at startSignIn. The
	 * batch and trace numbers are read again and sign-in reruns under the new master key.
	 */
	public void injectMasterKey() {
		byte[] mk = keyProcess(encMasterMsg);
		AppContext.lfMposApi.TYMposLoadMasterKey((byte) 0, mk, new LoadMasterKeyListener() {
			@Override
			public void onLoadMasterKeySucc() {
				if(initing)
				startSignIn();
			}

			@Override
			public void onError(int errorCode, String errorMsg) {
				LefuLogger.info("下载主密钥失败:"+errorCode+","+errorMsg);
				// A failed master-key load goes to UPDATE_ARGS_FAILED, which clears the stored
				// setup state.
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.error_call_dev, ":E15#") + errorCode);
			}
		});
	}
	
	/**
	 * Inserts sixteen '0' characters after the first 16 characters, then converts the result from
	 * hex. For example, a 32-character key becomes 48 hex characters. Input shorter than 16
	 * characters makes substring throw.
	 */
	private byte[] keyProcess(String keyMsg) {
		String rawKey = keyMsg.substring(0, 16)
				+ "0000000000000000"
				+ keyMsg.substring(16, keyMsg.length());
		return Tools.hexString2ByteArray(rawKey);
	}

	/** 主密钥重试 */
	private void redoUpdateArgs() {
		new Thread() {
			public void run() {
				// Flag "0" makes a successful update go through injectMasterKey before sign-in.
				needUpdateMasterKey = "0";
				updateArgs();
			};
		}.start();
	}

	/**
	 * All handling here runs on the main thread. The worker threads and device callbacks only post
	 * message codes, plus an optional String in obj (the found device for FIND_ONE_DEVICE).
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FIND_ONE_DEVICE:
				// obj here is the DevizeInfo built in discoverOneDevice, not a String.
				bluetoothAdapter.addDevize((DevizeInfo) msg.obj);
				break;
			case FIND_DEVICE_FAILED:
				Tools.closeDialog();
				isSearching = false;
				startSearch.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.INVISIBLE);
				// A null obj shows an empty message instead of failing the cast.
				showFailed((String)(msg.obj==null? "":msg.obj));
				break;
			case FIND_DEVICE_FINISH:
				Tools.closeDialog();
				isSearching = false;
				startSearch.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.INVISIBLE);
				break;
			case OPEN_DEVICE_FAILED:
				Tools.closeDialog();
				showFailed((String)(msg.obj==null? "":msg.obj));
				break;
			case OPEN_DEVICE_SUCCESS:
				// Setup continues on the main thread, so onDevOpen can finish the activity or
				// start its own worker.
				onDevOpen();
				break;
			case NEXT_STEP_FAILED:
				Tools.closeDialog();
				showFailed((String)(msg.obj==null? "":msg.obj));
				break;
			case -402:// 参数更新失败提示
				Tools.closeDialog();
				String updateFailMsg = (String) msg.obj;
				Tools.showToast(LsyBtSearchTy.this, updateFailMsg);
				break;
			case UPDATE_ARGS_FAILED:
				Tools.closeDialog();
				String revString = (String) msg.obj;
				// Clears both the update and setup flags so the next attempt runs the full update.
				// It also stores a new DevizeInfo built with only type and mode in place of the
				// chosen device.
				AppContext.setUpdateArgsSucc(LsyBtSearchTy.this, false);
				AppContext.setInitSuccess(LsyBtSearchTy.this, false);
				DevizeInfo devizeInfo = new DevizeInfo(DevizeType.TY, DevizeMode.BLUETOOTH);
				AppContext.setDeviceInfo(true, devizeInfo, LsyBtSearchTy.this);
				Tools.showToast(LsyBtSearchTy.this, revString);
				closeDev();
				break;
			case SIGN_IN_FAILED:
				Tools.closeDialog();
				String flag = (String) msg.obj;
				AppContext.setInitSuccess(LsyBtSearchTy.this, false);
				Tools.showToast(LsyBtSearchTy.this, flag);
				break;
			case SIGN_IN_FAILED_NEED_MK:
				// The count starts at 1, so the first two requests (count 2 and 3) retry the
				// update, and the third (count 4) gives up with "R1".
				injectMkNum += 1;
				if (injectMkNum > 3) {
					// Drops any queued retry requests so that none run after giving up.
					handler.removeMessages(SIGN_IN_FAILED_NEED_MK);
					Message message = new Message();
					message.what = SIGN_IN_FAILED;
					message.obj = "R1";
					handler.sendMessage(message);
				} else {
					redoUpdateArgs();
				}
				break;
			case NEXT_STEP_SUCCESS:
				Tools.closeDialog();
				Tools.showToast(LsyBtSearchTy.this,getString(R.string.search_conn_succ));
				AppContext.setInitSuccess(LsyBtSearchTy.this, true);
				AppContext.updateOrders = true;
				// Copies the caller's intent so its extras reach TYSwipAndPIN along with the
				// extras added here.
				Intent second = new Intent(getIntent());
				second.setClass(LsyBtSearchTy.this, TYSwipAndPIN.class);
				second.putExtra("businessType", 91);
				second.putExtra("searchflag", "yes");
				startActivity(second);
				finish();
				break;
			case OPERATE_SUCCESS:
				Tools.closeDialog();
				AppContext.setInitSuccess(LsyBtSearchTy.this, true);
				LefuLogger.info("终端初始化成功－－－");
				AppContext.setInitSuccess(LsyBtSearchTy.this, true);
				AppContext.updateOrders = true;
				Intent first = new Intent(getIntent());
				first.setClass(LsyBtSearchTy.this, TYSwipAndPIN.class);
				first.putExtra("businessType", 91);
				// Unlike NEXT_STEP_SUCCESS, a completed sign-in also forwards the amount held in
				// AppContext.
				first.putExtra("money", AppContext.lsyAmountForShow);
				first.putExtra("searchflag", "yes");
				startActivity(first);
				finish();
				break;
			case OPERATE_FAILED:
				Tools.closeDialog();
				String noMoney = (String) msg.obj;
				AppContext.setInitSuccess(LsyBtSearchTy.this, false);
				LefuLogger.info("初始化失败-----");
				Tools.showToast(LsyBtSearchTy.this, noMoney);
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onPause() {
		// Closes any progress dialog whenever the screen is paused, including when the next
		// activity starts.
		Tools.closeDialog();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		handler = null;
		AppContext.setCurrDevizeType(this, DevizeType.NULL);
		super.onDestroy();
	}
}
