/*
 * Lets the user scan for a Bluetooth card reader, connect to the chosen one, read its serial
 * number and register it with a server, then opens the swipe screen. Worker threads call the
 * reader controller held in AppContext and report back only by posting coded messages to the
 * handler. The handler's cases update the UI and start the next step, so the chain runs: search,
 * tap, connect, onDevOpen, getSn, startInit, initialise, then the result case. The isSearching and
 * isLinking flags are shared between the UI thread and those workers: isSearching decides what the
 * search button does, and isLinking blocks a second tap while a connection is in progress.
 */
package com.lansavex.bramelin.mobile.bbpos;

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
import com.bbpos.wisepad.WisePadController.Error;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.adptr.ishua.BtAdapter;
import com.lansavex.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeInfo;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeMode;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LsyBtSearchBTbbpos extends Activity implements
		AdapterView.OnItemClickListener, View.OnClickListener {
	private ListView lvBluetooth;
	private ProgressBar progressBar;
	private Button startSearch;
	private BtAdapter bluetoothAdapter;
	/**
	 * Starts as the stored M188 Bluetooth device info and is replaced by the list item the user
	 * taps.
	 */
	private MeDevizeInfo chooseDevice;
	private boolean isSearching = false;
	private boolean isLinking = false;
	private TextView toLinkBt;
	private ImageView waitingForLink;
	private JSONObject jsonObject2;
	/**
	 * Read from the REQUEST_CODE extra, defaulting to 0; onDevOpen uses it to decide whether to
	 * stop after connecting or go on to read the SN and sign in.
	 */
	private int requestCode;
	/**
	 * posCati, shopNo, resultCode and resultMsg are written by initialise on a worker thread
	 * before it posts OPERATE_SUCCESS or OPERATE_FAILED, and the handler reads them when that
	 * message arrives.
	 */
	private String posCati;
	private String shopNo;
	private String resultCode;
	private String resultMsg;
	private double opentimeout = 10.0;
	/**
	 * Message codes for the handler: positive values report progress or success and negative
	 * values report failures.
	 */
	private static final int FIND_ONE_DEVICE = 100;
	private static final int FIND_DEVICE_FAILED = -100;
	private static final int FIND_DEVICE_FINISH = 200;
	private static final int NEXT_STEP_FAILED = -400;
	private static final int OPEN_DEVICE_FAILED = -300;
	private static final int OPEN_DEVICE_SUCCESS = 300;
	private static final int NEXT_STEP_SUCCESS = 400;
	private static final int OPERATE_SUCCESS = 700;
	private static final int OPERATE_FAILED = -500;

	public static final int RESULT_CODE = 904352;

	/**
	 * Offset subtracted from requestCode in onDevOpen; it shares the value 200 with
	 * FIND_DEVICE_FINISH, but the two are compared in different places.
	 */
	public static final int JUST_RECONN_DEV = 200;

	/**
	 * A Handler built without a Looper binds to the thread that creates the activity, the main
	 * thread, so these cases may touch views while the worker threads that post to it may not.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FIND_ONE_DEVICE:
				// Adds the device carried in the message.
				bluetoothAdapter.addDevize((MeDevizeInfo) msg.obj);
				break;
			// Posted by both search errors and connection errors, so besides the toast it also
			// resets the search button text and hides the progress bar.
			case FIND_DEVICE_FAILED:
				MeTools.closeDialog();
				isSearching = false;
				startSearch.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.INVISIBLE);
				showFailed(msg.obj == null ? "" : (String) msg.obj);
				break;
			case FIND_DEVICE_FINISH:
				isSearching = false;
				startSearch.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.INVISIBLE);
				break;
			// OPEN_DEVICE_FAILED and NEXT_STEP_FAILED only close the dialog and go through
			// showFailed, which disconnects the reader and rebuilds the device list.
			case OPEN_DEVICE_FAILED:
				MeTools.closeDialog();
				showFailed(msg.obj == null ? "" : (String) msg.obj);
				break;
			case NEXT_STEP_FAILED:
				MeTools.closeDialog();
				showFailed(msg.obj == null ? "" : (String) msg.obj);
				break;
			case OPEN_DEVICE_SUCCESS:
				onDevOpen();
				break;
			// Reached after getSn has stored the 14-character SN, so startInit finds it non-empty
			// and starts the server sign-in.
			case NEXT_STEP_SUCCESS:
				MeTools.showToast(LsyBtSearchBTbbpos.this,
						getString(R.string.search_conn_succ));
				startInit();
				break;
			case OPERATE_FAILED:
				MeTools.closeDialog();
				showFailed("初始化失败：" + resultMsg);
				break;
			case OPERATE_SUCCESS:
				MeTools.closeDialog();
				// Only "00" counts as success. The new intent copies the incoming one, so its
				// extras carry on to BTbbposSwipAndPIN along with businessType 91 and searchflag
				// "yes".
				if ("00".equals(resultCode)) {
					MeA.e("签到成功");
					MeA.e(posCati);
					MeA.e(shopNo);
					AppContext.setLsyStoreCode(LsyBtSearchBTbbpos.this, shopNo);
					AppContext.setLsyTerminalCode(LsyBtSearchBTbbpos.this,
							posCati);
					AppContext.setLsyInitSuccess(LsyBtSearchBTbbpos.this, true);
					AppContext.updateOrders = true;
					Intent intentSeach = new Intent(getIntent());
					intentSeach.setClass(LsyBtSearchBTbbpos.this,
							BTbbposSwipAndPIN.class);
					intentSeach.putExtra("businessType", 91);
					intentSeach.putExtra("searchflag", "yes");
					startActivity(intentSeach);
					LsyBtSearchBTbbpos.this.finish();

				} else {
					// Clears the stored SN and the init flag so a later start does not reuse this
					// device's registration, then shows the server's message and closes.
					AppContext.setSn(LsyBtSearchBTbbpos.this, "");
					AppContext.setLsyInitSuccess(LsyBtSearchBTbbpos.this, false);
					MeTools.showToast(LsyBtSearchBTbbpos.this, resultMsg);
					LsyBtSearchBTbbpos.this.finish();
				}
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android requires window features to be requested before content is set, so this must
		// come before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		MeA.i("LsyBtSearchBTbbpos蓝牙搜索界面");
		setContentView(R.layout.me_lsy_search_bt_conn);
		((TextView) findViewById(R.id.main_head_title))
				.setText(R.string.tab_title_btsearch);
		((ImageView) findViewById(R.id.main_head_back))
				.setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.main_head_back))
				.setOnClickListener(this);
		toLinkBt = (TextView) findViewById(R.id.to_link_bt);
		lvBluetooth = (ListView) findViewById(R.id.choose_blue_listview);
		progressBar = (ProgressBar) findViewById(R.id.choose_blue_progress_bar);
		startSearch = (Button) findViewById(R.id.choose_blue_start);
		waitingForLink = (ImageView) findViewById(R.id.waiting_link_bt);
		requestCode = getIntent().getIntExtra("REQUEST_CODE", 0);
		chooseDevice = AppContext.getMeDevizeInfo(this, MeDevizeType.M188,
				MeDevizeMode.BLUETOOTH);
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
	 * Disconnects the reader, then returns the screen to its searchable state. A fresh BtAdapter
	 * replaces the old one, so devices found before the failure disappear from the list.
	 */
	private void showFailed(String message) {
		closeBbpos();
		MeTools.showToast(this, message);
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
	public void onWindowFocusChanged(boolean hasFocus) {
		// The waiting image's background must be an AnimationDrawable. It is started here because
		// an AnimationDrawable cannot run before its window has focus, and it is stopped when
		// focus is lost.
		AnimationDrawable rocketAnimation = (AnimationDrawable) waitingForLink
				.getBackground();
		if (hasFocus) {
			rocketAnimation.start();
		} else {
			rocketAnimation.stop();
		}
		super.onWindowFocusChanged(hasFocus);
	}
	@Override
	public void onClick(View v) {
		// The same button toggles: it starts a search when none is running and stops the current
		// one otherwise.
		if (v.getId() == R.id.choose_blue_start) {
			if (!isSearching) {
				searchDevice();
			} else {

				stopDev();
			}
		} else if (v.getId() == R.id.main_head_back) {
			this.finish();
		}
	}

	/**
	 * 搜索设备的方法
	 */
	private void searchDevice() {
		// Button text, progress bar and isSearching are set on the UI thread before the worker
		// starts, so a second press right away already goes to stopDev.
		startSearch.setText(R.string.search_bt_stop);
		progressBar.setVisibility(View.VISIBLE);
		isSearching = true;
		MeA.i("开始搜索设备");
		// The controller call and its callbacks run away from the UI thread, so each result
		// reaches the views only through the handler.
		new Thread() {
			@Override
			public void run() {
				try {
					AppContext.mEBTbbposCaller.searchDevice(

							new onBTv2DeviceListRefreshCallback() {
								@Override
								public void callback(int resultcode,
										List<BluetoothDevice> foundDevices) {
									MeA.i("searchDevice -- SUCC"
											+ foundDevices.toString());
									// Devices are listed only on RESULT_OK with an adapter
									// present, and one FIND_ONE_DEVICE message is sent per device.
									if (resultcode == BTbbposCallback.RESULT_OK
											&& bluetoothAdapter != null) {
										for (int i = 0; i < foundDevices.size(); i++) {
											MeDevizeInfo newDevice = new MeDevizeInfo(
													MeDevizeType.M188,
													MeDevizeMode.BLUETOOTH);
											newDevice.name = foundDevices.get(i).getName();
											// The device's Bluetooth address is kept in id;
											// openDev later passes it to getRemoteDevice.
											newDevice.id = foundDevices.get(i).getAddress();
											UIHelper.sendMsgToHandler(handler,FIND_ONE_DEVICE,newDevice);
										}
									}
								}
							},

							new onErrorCallback() {
								@Override
								public void callback(int resultCode,
										WisePadController.Error errorState,
										String errorMessage) {
									// Each error state listed here becomes FIND_DEVICE_FAILED with
									// its own text, which the handler shows in a toast.
									if (errorState == Error.TIMEOUT) {
										UIHelper.sendMsgToHandler(handler,FIND_DEVICE_FAILED,"V10设备没有回复");
									} else if (errorState == Error.UNKNOWN) {
										UIHelper.sendMsgToHandler(handler,FIND_DEVICE_FAILED,"V10未知错误");
									} else if (errorState == Error.DEVICE_BUSY) {
										UIHelper.sendMsgToHandler(handler,FIND_DEVICE_FAILED,"V10装置忙碌");
									} else if (errorState == Error.COMM_ERROR) {
										UIHelper.sendMsgToHandler(handler,FIND_DEVICE_FAILED,"V10通讯错误");
									} else if (errorState == Error.FAIL_TO_START_BTV4) {
										UIHelper.sendMsgToHandler(handler,FIND_DEVICE_FAILED,"V10开启蓝牙失败");
									} else if (errorState == Error.COMM_LINK_UNINITIALIZED) {
										UIHelper.sendMsgToHandler(handler,FIND_DEVICE_FAILED,"V10蓝牙未连接");
									} else if (errorState == Error.BTV4_ALREADY_STARTED) {
										UIHelper.sendMsgToHandler(handler,FIND_DEVICE_FAILED,"V10蓝牙已经开启");
									} else if (errorState == Error.BTV4_NOT_SUPPORTED) {
										UIHelper.sendMsgToHandler(handler,FIND_DEVICE_FAILED,"V10设备不支持");
									}
								}
							}, new onBTv2ScanTimeoutCallback() {
								// A scan timeout is the normal end of a search: FIND_DEVICE_FINISH
								// resets the button but keeps the devices already listed.
								@Override
								public void callback(int resultCode) {
									UIHelper.sendMsgToHandler(handler,
											FIND_DEVICE_FINISH);
								}
							});
				} catch (Exception e) {
					// An exception thrown while starting the scan is reported as
					// FIND_DEVICE_FAILED with the F00 code appended to the error_call_dev text.
					MeA.e("searchDevice,error:", e);
					UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED,
							getString(R.string.error_call_dev, ":F00"));
				}

			}
		}.start();
	}

	/**
	 * Does nothing unless a search is running. If stopping throws, it posts OPEN_DEVICE_FAILED,
	 * and the handler responds with showFailed.
	 */
	private void stopDev() {
		if (isSearching) {
			MeA.i("停止搜索..");
			startSearch.setText(R.string.search_bt_again);
			progressBar.setVisibility(View.INVISIBLE);
			try {
				AppContext.mEBTbbposCaller.stopScanBTv2();
			} catch (Exception e) {
				MeA.e("stopDev ,err:", e);
				UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,
						getString(R.string.error_call_dev, ":F01"));
			}
			isSearching = false;
			MeA.i("停止搜索888");
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// isLinking ignores taps while a connection is under way. The scan is stopped before
		// opening so that scanning and connecting do not overlap.
		if (!isLinking) {
			isLinking = true;
			chooseDevice = bluetoothAdapter
					.getDevizeInfo(position);
			MeTools.showDialog(LsyBtSearchBTbbpos.this);
			stopDev();
			startOpenDev(chooseDevice);
		}
	}

	private void startOpenDev(final MeDevizeInfo di) {
		MeA.i("start open device..." + di.name + ",address:" + di.id);
		final String address = di.id;
		new Thread() {
			@Override
			public void run() {
				try {
					// A tap sets isLinking before this starts; it is set here too and cleared on
					// every failure path and once the SN step ends.
					isLinking = true;
					openDev(address);
				} catch (Exception e) {
					isLinking = false;
					MeA.e("openDev ,err:", e);
					UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,
							getString(R.string.bt_conn_fail) + ":F02");
				}

			}
		}.start();
	}

	/**
	 * 打开设备的方法
	 */
	private void openDev(String address) {
		// getDefaultAdapter returns null on hardware without Bluetooth, and getRemoteDevice throws
		// on a malformed address. Both happen outside this method's try, so startOpenDev's catch
		// reports them as F02.
		BluetoothDevice bluetoothDevice = BluetoothAdapter.getDefaultAdapter()
				.getRemoteDevice(address);
		try {
			MeA.i("打开设备。。");
			AppContext.mEBTbbposCaller
					.connectBTv2(

							new onBTv2ConnectedCallback() {

								@Override
								public void callback(int resultCode) {
									// Only RESULT_OK counts as connected; anything else is
									// shown as a device failure.
									if (resultCode == BTbbposCallback.RESULT_OK) {
										MeA.i("connectBTv2---succ");
										UIHelper.sendMsgToHandler(handler,
												OPEN_DEVICE_SUCCESS);
									} else {
										isLinking = false;
										UIHelper.sendMsgToHandler(handler,
												OPEN_DEVICE_FAILED, "V01设备异常");
									}
								}

							}, bluetoothDevice, new onErrorCallback() {

								@Override
								public void callback(int resultCode,
										WisePadController.Error errorState,
										String errorMessage) {
									MeA.i("connectBTv4----"
											+ errorMessage);
									isLinking = false;
									// Connection errors reuse FIND_DEVICE_FAILED, so the search
									// controls are reset as well as the toast being shown.
									// isLinking is cleared first so the list can be tapped again.
									if (errorState == Error.TIMEOUT) {
										UIHelper.sendMsgToHandler(handler,
												FIND_DEVICE_FAILED,
												"V11设备没有回复");
									} else if (errorState == Error.UNKNOWN) {
										UIHelper.sendMsgToHandler(handler,
												FIND_DEVICE_FAILED,
												"V11未知错误");
									} else if (errorState == Error.DEVICE_BUSY) {
										UIHelper.sendMsgToHandler(handler,
												FIND_DEVICE_FAILED,
												"V11装置忙碌");
									} else if (errorState == Error.COMM_ERROR) {
										UIHelper.sendMsgToHandler(handler,
												FIND_DEVICE_FAILED,
												"V11通讯错误");
									} else if (errorState == Error.FAIL_TO_START_BTV4) {
										UIHelper.sendMsgToHandler(handler,
												FIND_DEVICE_FAILED,
												"V11开启蓝牙失败");
									} else if (errorState == Error.COMM_LINK_UNINITIALIZED) {
										UIHelper.sendMsgToHandler(handler,
												FIND_DEVICE_FAILED,
												"V11蓝牙未连接");
									} else if (errorState == Error.BTV4_ALREADY_STARTED) {
										UIHelper.sendMsgToHandler(handler,
												FIND_DEVICE_FAILED,
												"V11蓝牙已经开启");
									} else if (errorState == Error.BTV4_NOT_SUPPORTED) {
										UIHelper.sendMsgToHandler(handler,
												FIND_DEVICE_FAILED,
												"V11设备不支持");
									}
								}
							});
		} catch (Exception e) {
			// Covers exceptions thrown by the connectBTv2 call itself, as opposed to errors
			// reported through its callbacks.
			MeA.e("open err");
			isLinking = false;
			UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED, "V02设备异常");
		}
	}

	private void onDevOpen() {
		// Request codes 200 to 205 give offsets 0 to 5: the result is set to OK and the screen
		// closes as soon as the reader connects, e.g. 203 gives 3. Anything else, such as the
		// default 0 (offset −200), goes on to read the SN.
		switch (requestCode - JUST_RECONN_DEV) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			setResult(RESULT_OK);
			MeA.i("Initializationbpos-bt---->JUST_RECONN_DEV..success");
			isLinking = false;
			LsyBtSearchBTbbpos.this.finish();
			break;
		default:
			// read the device SN in a new thread.
			new Thread() {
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
			}.start();
			break;
		}
	}

	/**
	 * Runs on the worker thread started by onDevOpen. Each outcome posts NEXT_STEP_SUCCESS or
	 * NEXT_STEP_FAILED and clears isLinking, so the connection step always ends here.
	 */
	private void getSn() {
		MeA.e("获取SN号");
		AppContext.mEBTbbposCaller
				.getDeviceInfo(new onReturnDeviceInfoCallback() {
					@Override
					public void callback(int resultCode,
							Hashtable<String, String> deviceInfoData) {
						if (resultCode == BTbbposCallback.RESULT_OK) {
							MeA.e("resultCode == BTbbposCallback.RESULT_OK");
							String emvKsn = deviceInfoData.get("emvKsn");
							if (!TextUtils.isEmpty(emvKsn)) {
								MeA.e("emvKsn不为空");
								// Stores only the first 14 characters of emvKsn as the SN; for
								// example, a 20-character KSN keeps characters 0 to 13.
								String ksn = emvKsn.substring(0, 14);
								AppContext.setSn(LsyBtSearchBTbbpos.this, ksn);
								UIHelper.sendMsgToHandler(handler,
										NEXT_STEP_SUCCESS);
								isLinking = false;
							} else {
								UIHelper.sendMsgToHandler(handler,
										NEXT_STEP_FAILED, getString(
												R.string.error_call_dev,
												":V05设备异常"));
								isLinking = false;
							}
						} else {
							UIHelper.sendMsgToHandler(handler,
									NEXT_STEP_FAILED,
									getString(R.string.error_call_dev,
											":V03设备异常"));
							isLinking = false;
						}
					}
				}, new onErrorCallback() {
					@Override
					public void callback(int resultCode,
							WisePadController.Error errorState,
							String errorMessage) {
						UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED,
								getString(R.string.error_call_dev, ":V04:"
										+ errorMessage));
						isLinking = false;
					}
				});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back stops any search and disconnects if a connection is in progress, then closes the
		// screen. Returning true consumes the key so the default back handling does not run as
		// well.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			stopDev();
			if (isLinking) {
				closeDev();
			}
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Disconnects on a worker thread and skips the call when AppContext holds no controller.
	 */
	private void closeDev() {
		new Thread() {
			@Override
			public void run() {
				MeA.i("bTbbposCaller.stop()..");
				if (AppContext.mEBTbbposCaller != null) {
					AppContext.mEBTbbposCaller.disconnectBTv2();
				}
			}
		}.start();
	}

	/**
	 * Depends on the SN that getSn stored. Without it, the user is only asked by toast to choose a
	 * reader again and no request is sent.
	 */
	private void startInit() {
		if (!TextUtils.isEmpty(AppContext.getSn())) {
			MeA.e("开始签到");
			initialise();
		} else {
			MeTools.showToast(LsyBtSearchBTbbpos.this, "请重新选择刷卡器！");
		}
	}

	private void initialise() {
		new Thread() {
			@Override
			public void run() {
				try {
					// The request sends the SN as "s" and the customer number as "c", together
					// with the login key.
					Map<String, String> params = new HashMap<String, String>();
					params.put("s", AppContext.getSn());
					params.put("c", AppContext.getCustomerNo());

					// 调用接口
					InputStream in = Caller.doPost2(params,
							AppContext.getLoginKey(), "Android",
							"https://api.example/mes/bbp/si");
					String jsonText = Caller.convertStreamToString(in);
					JSONObject jsonObject = new JSONObject(jsonText);
					// getString throws JSONException when a key is missing, so a reply without
					// resultCode, resultMsg or a result object with posCati and shopNo ends in the
					// catch and OPERATE_FAILED.
					resultCode = jsonObject.getString("resultCode");
					resultMsg = jsonObject.getString("resultMsg");
					if (!"00".equals(resultCode)) {
						UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
								resultMsg);

					} else {
						jsonObject2 = jsonObject.getJSONObject("result");
						posCati = jsonObject2.getString("posCati");
						shopNo = jsonObject2.getString("shopNo");
						UIHelper.sendMsgToHandler(handler, OPERATE_SUCCESS);

					}
				} catch (Exception e) {
					// The OPERATE_FAILED case shows the resultMsg field, so it is set from the exception.
					resultMsg = e.toString();
					UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, e);
				}
			}
		}.start();
	}

	@Override
	protected void onPause() {
		// Closes the progress dialog shown on tap so it does not stay up after the screen loses
		// the foreground.
		MeTools.closeDialog();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Drops the handler and sets the current device type to NULL before the activity is
		// destroyed.
		handler = null;
		AppContext.setMeCurrDevizeType(this, MeDevizeType.NULL);
		super.onDestroy();
	}
	/**
	 * Disconnects the reader on a worker thread so the UI thread is not blocked; showFailed calls
	 * it for every reported failure.
	 */
	public void closeBbpos(){
		   new Thread() {
				@Override
				public void run() {
					AppContext.mEBTbbposCaller.disconnectBTv2();
				}
			}.start(); 
	}
}
