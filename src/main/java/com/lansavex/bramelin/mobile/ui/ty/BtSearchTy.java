/*
 * Lets the user pick a TY Bluetooth POS reader and connect to it, or reconnects at once to one
 * remembered in AppContext. Each call into AppContext.lfMposApi (search, stop, open, read user
 * data, close) runs on a new background thread. The listener callbacks report back by sending
 * codes to the handler, which updates the views on the main thread. The flags isSearching,
 * isLinking and isDevOpen are shared between the UI and those threads, and they decide what the
 * button and the Back key do. After the device opens, requestCode picks the path: finish at once
 * as a reconnect, or read the SN and then finish, go to InitializationTy or report success.
 */
package com.lansavex.bramelin.mobile.ui.ty;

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
import com.whty.lfmposlib.listener.CloseDeviceListener;
import com.whty.lfmposlib.listener.DeviceSearchListener;
import com.whty.lfmposlib.listener.GetUserDataListener;
import com.whty.lfmposlib.listener.OpenDeviceListener;
import com.whty.lfmposlib.util.DeviceInfo;

/** 蓝牙搜索连接天喻. */
public class BtSearchTy extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	// 搜索设备结果吗
	private static final int FIND_ONE_DEVICE = 100;
	private static final int FIND_DEVICE_FINISH = 200;
	private static final int FIND_DEVICE_FAILED = -100;
	// 打开设备结果吗
	public static final int JUST_RECONN_DEV = 200;
	private static final int OPEN_DEVICE_SUCCESS = 300;
	private static final int OPEN_DEVICE_FAILED = -300;
	// 验证入口参数结果 吗
	private static final int NEXT_STEP_SUCCESS = 400;
	private static final int NEXT_STEP_FAILED = -400;

	/**
	 * Result code used when the SN is returned to the caller, and on Back when requestCode is
	 * 904830.
	 */
	public static final int RESULT_CODE = 904833;

	/** 是否正在搜索设备 */
	private boolean isSearching = false;
	/** 是否正在连接设备 */
	private boolean isLinking = false;
	/** 设备是否已打开 */
	private boolean isDevOpen = false;
	/**
	 * Created only when no device was remembered. On the remembered-device path it stays null, and
	 * no click listeners are set, so no search or row click can reach it.
	 */
	private BtAdapter bluetoothAdapter;
	/**
	 * Read from the REQUEST_CODE extra, 0 when absent. It selects the branch taken after the
	 * device opens and the result set on Back.
	 */
	private int requestCode;
	/**
	 * The device being opened: the remembered one or the tapped list row. It is saved to
	 * AppContext only after the open or the SN read succeeds.
	 */
	private MeDevizeInfo chooseDevice;
	private ListView lvBluetooth;
	private ProgressBar progressBar;
	private Button startSearch;
	private ImageView waitingForLink;
	private TextView toLinkBt;

	
	// //////////////////////////////////////////////////////////
	// 处理后台线程发回的结果
	// //////////////////////////////////////////////////////////
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			//////////////////////  搜索  //////////////////////////
			case FIND_ONE_DEVICE:
				// The search callback sends each found device in the message.
				bluetoothAdapter.addDevize((MeDevizeInfo) msg.obj);
				break;
			case FIND_DEVICE_FINISH:
				MeTools.closeDialog();
				// 更改提示，不再显示进度条
				isSearching = false;
				startSearch.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.GONE);
				break;
			case FIND_DEVICE_FAILED:
				MeTools.closeDialog();
				isSearching = false;
				startSearch.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.GONE);
				showFailed(msg.obj == null ? "" : (String) msg.obj);
				break;
			//////////////////////  打开设备 /////////////////////////
			case OPEN_DEVICE_SUCCESS:
				// Chooses between finishing as a reconnect and reading the SN. The progress dialog
				// stays up on the SN path.
				onDevOpen();
				break;
			case OPEN_DEVICE_FAILED:
				MeTools.closeDialog();
				showFailed(msg.obj == null ? "" : (String) msg.obj);
				break;
			//////////////////////  后续自动处理 //////////////////////
			case NEXT_STEP_SUCCESS:
				// Reached only when the SN read matches the stored SN and AppContext already
				// reports init success.
				MeTools.closeDialog();
				// 成功连接上设备，弹出提示连接成功
				MeTools.showToast(BtSearchTy.this, getString(R.string.search_conn_succ));
				// 连接成功后，将对应的设备类型改为天喻bt
				AppContext.setMeCurrDevizeType(BtSearchTy.this, MeDevizeType.TY);
				finish();
				break;
			case NEXT_STEP_FAILED:
				MeTools.closeDialog();
				showFailed(msg.obj == null ? "" : (String) msg.obj);
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		 // A window feature must be requested before setContentView, so this comes first.
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_search_bt_conn);
		MeA.i("currDevizeTYpe---天喻蓝牙连接 -----"+AppContext.getMeCurrDevizeType());
		TextView title = (TextView) findViewById(R.id.title_serach_bt);
		toLinkBt = (TextView) findViewById(R.id.to_link_bt);
		lvBluetooth = (ListView) findViewById(R.id.choose_blue_listview);
		progressBar = (ProgressBar) findViewById(R.id.choose_blue_progress_bar);
		startSearch = (Button) findViewById(R.id.choose_blue_start);
		waitingForLink = (ImageView) findViewById(R.id.waiting_link_bt);

		requestCode = getIntent().getIntExtra("REQUEST_CODE", 0);
		// 如果已经有选择过的记录了，直接显示正在连接天喻蓝牙
		chooseDevice = AppContext.getMeDevizeInfo(this, MeDevizeType.TY, MeDevizeMode.BLUETOOTH);
		if (chooseDevice != null) {
			// 界面改成显示正在连接
			title.setText(R.string.search_conn_ing);
			toLinkBt.setVisibility(View.VISIBLE);
			toLinkBt.setText(chooseDevice.name);
			waitingForLink.setVisibility(View.VISIBLE);
			lvBluetooth.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			startSearch.setVisibility(View.GONE);
			// Opens without any search. A failure here shows only as a message through showFailed.
			startOpenDev(chooseDevice);
		} else {
			// 不存在之前的记录
			title.setText(R.string.search_and_conn);
			waitingForLink.setVisibility(View.GONE);
			lvBluetooth.setVisibility(View.VISIBLE);
			// INVISIBLE keeps the bar's space in the layout until a search shows it.
			progressBar.setVisibility(View.INVISIBLE);
			startSearch.setVisibility(View.VISIBLE);
			bluetoothAdapter = new BtAdapter(this);
			lvBluetooth.setAdapter(bluetoothAdapter);
			lvBluetooth.setOnItemClickListener(this);
			startSearch.setOnClickListener(this);
		}
	}

	/**
	 * Turns the screen into a single orange message. It hides the list, progress bar, search
	 * button and animation, so the only way out is Back.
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

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The waiting image's background must be an AnimationDrawable, or this cast throws. The
		// animation runs only while the window has focus.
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
		switch (v.getId()) {
		case R.id.choose_blue_start:
			if (!isSearching) {
				// 如果当前不在搜索中(搜索没有开启)，则设置开启搜索
				searchDevice();
			} else {
				// 已经在搜索中，切换为关闭
				stopDev();
			}
			break;
		default:
			break;
		}
	}

	// //////////////////////////////////////////////////////////////
	// 搜索设备
	// //////////////////////////////////////////////////////////////
	private void searchDevice() {
		// State changes on the main thread happen before the worker starts, so a second tap
		// already sees isSearching true and stops the search.
		startSearch.setText(R.string.search_bt_stop);
		progressBar.setVisibility(View.VISIBLE);
		isSearching = true;
		new Thread() {
			public void run() {
				try {
					// The arguments false, true and 6000 are passed as given. Results are posted
					// to the handler rather than touching views here.
					AppContext.lfMposApi.TYMposStartSearchDev(new DeviceSearchListener() {
						// 找到一个设备回调
						public void discoverOneDevice(DeviceInfo oneDevice) {
							// Devices with no name are skipped, and only names starting with TY
							// are listed. For example, "TY12" is added and "ABC" is ignored.
							if (oneDevice == null || oneDevice.getName() == null) {
								return;
							}
							MeA.i(oneDevice.getName());
							if (oneDevice.getName().startsWith("TY")) {// 天喻pos
								MeDevizeInfo found = new MeDevizeInfo(MeDevizeType.TY,
										MeDevizeMode.BLUETOOTH);
								found.id = oneDevice.getIdentifier();
								found.name = oneDevice.getName();
								UIHelper.sendMsgToHandler(handler, FIND_ONE_DEVICE, found);// 发消息通知 主线程更新UI
							}
						}

						// 搜索完毕回调
						public void discoverComplete() {
							UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FINISH);// 发消息通知主线程
						}
					}, false, true, 6000);
				} catch (Exception e) {
					// Any exception while starting the search ends searching in the handler and
					// shows the E00 text.
					MeA.e("searchDevice,error:", e);
					UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED,
							getString(R.string.error_call_dev, ":E00"));
				}
			}
		}.start();
	}

	private void stopDev() {
		// Does nothing when no search is running, so Back and row clicks can call it every time.
		if (isSearching) {
			MeA.i("停止搜索..");
			startSearch.setText(R.string.search_bt_again);
			progressBar.setVisibility(View.GONE);
			new Thread() {
				public void run() {
					try {
						AppContext.lfMposApi.TYMposStopSearchDev();
					}catch (Exception e) {
						MeA.e("stopDev ,err:",e);
						// A failure to stop reuses the open-failed code, so it shows as an error
						// message with E01.
						UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,
								getString(R.string.error_call_dev, ":E01"));
					}
				}
			}.start();
			// Cleared at once on the main thread without waiting for the worker, so the button can
			// start a new search right away.
			isSearching = false;
			MeA.i("停止搜索888");
		}
	}

	// //////////////////////////////////////////////////////////////////////
	// 搜索到设备后，点击连接
	// //////////////////////////////////////////////////////////////////////
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Ignored while a link is in progress, so repeated taps do not start a second open.
		if (!isLinking) {
			chooseDevice = bluetoothAdapter.getDevizeInfo(position);
			MeA.i("index" + position + ",click device:" + chooseDevice.name
					+ ",mac:" + chooseDevice.id);
			MeTools.showDialog(this);

			// 终止搜索
			stopDev();
			// 开始打开设备
			startOpenDev(chooseDevice);
		}
	}

	private void startOpenDev(MeDevizeInfo info) {
		// Only the name and identifier are copied into the library's DeviceInfo.
		final DeviceInfo di = new DeviceInfo();
		di.setName(info.name);
		di.setIdentifier(info.id);

		// The flag is set before the worker starts. Every failure path below clears it
		// again.
		isLinking = true;
		new Thread() {
			public void run() {
				try {
					openDev(di);
				} catch (Exception e) {
					// Clearing isLinking means Back will not try to close a device that never
					// opened.
					isLinking = false;
					MeA.e("openDev ,err:",e);
					UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,
							getString(R.string.bt_conn_fail)+ ":E02");
				}
			}
		}.start();
	}

	private void openDev(DeviceInfo deviceInfo) {
		MeA.i("open device..." + deviceInfo.getName());
		// Success sets isDevOpen before posting, so from then on Back closes the device. An error
		// clears isLinking and posts the E03 text.
		AppContext.lfMposApi.TYMposOpenDevice(deviceInfo, new OpenDeviceListener() {
			@Override
			public void openSucc() {
				MeA.i("open device success");
				isDevOpen = true;
				UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_SUCCESS);
			}

			@Override
			public void onError(int errorCode, String errorMsg) {
				isLinking = false;
				MeA.i("open device failed");
				MeA.i("open device failed  arg0" + errorCode);
				MeA.i("open device failed  arg1" + errorMsg);
				UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,
						getString(R.string.bt_conn_fail)+ ":E03");
			}
		});
	}
	
	private void onDevOpen() {
		// 1. 采用业务处理类型来区分是重连，还是点击设备连接，重连的请求码区间为：200-205。
		// 2. 重连的直接结束；
		// 3. 其他不是重连的，点击设备连接，获取sn码来处理
		int isComeFromTrans = requestCode - JUST_RECONN_DEV;
		if (isComeFromTrans == 0
				|| isComeFromTrans == 1
				|| isComeFromTrans == 2
				|| isComeFromTrans == 3
				|| isComeFromTrans == 4
				|| isComeFromTrans == 5) {

			// On reconnect the device is remembered and RESULT_OK is returned without reading the
			// SN.
			AppContext.setMeDeviceInfo(false, chooseDevice, this);
			setResult(RESULT_OK);
			MeA.i("InitializationLandi---->JUST_RECONN_DEV..success");
			isLinking = false;
			AppContext.setMeCurrDevizeType(this, MeDevizeType.TY);
			
			finish();
		} else {
			// 获取sn
			new Thread() {// open 里还没更新界面，所以不用runOnUI..
				public void run() {
					try {
						getSn();
					} catch (Exception e) {
						// An exception while starting the SN read shows the E04 text.
						isLinking = false;
						UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED,
								getString(R.string.error_call_dev, ":E04"));
					}
				};
			}.start();
		}
	}
	
	
	/**
	 * 获取sn码,验证过的 
	 */
	private void getSn() {
			// The arguments 1 and 6000 are passed as given. The success callback picks one of
			// three outcomes.
			AppContext.lfMposApi.TYMposGetUserData(1, new GetUserDataListener() {
				@Override
				public void onGetUserDataSucc(String sn) {
					MeA.i("get the sn succ:" + sn);
					// For the two request codes checked here, the SN is stored and returned with
					// RESULT_CODE, and the init check is skipped.
					boolean justOnlySn = (requestCode == 904830 || requestCode == 90483);
					if (justOnlySn) {
						MeA.e("SN=========" + sn);
						AppContext.setSn(BtSearchTy.this, sn);
						//成功验证后再记住使用的设备
						AppContext.setMeDeviceInfo(false, chooseDevice, BtSearchTy.this);
						// The activity's own launch intent is reused as the result data, with the
						// sn extra added.
						Intent dat = getIntent();
						dat.putExtra("sn", sn);
						setResult(RESULT_CODE, dat);
						MeA.i("InitializationLandi---->BtSearch..");
						isLinking = false;
						finish();
						return;
					}

					// 2.是否是否还是同一台设备的验证？
					boolean isTheSameOne = 
								!"".equals(AppContext.getSn()) && AppContext.getSn().equals(sn);
					// Init is skipped only when the stored SN equals the new one and AppContext
					// reports init success. Example: stored "A", read "A" with init done posts
					// NEXT_STEP_SUCCESS; read "B" goes to InitializationTy.
					boolean needInit = true;
					if (isTheSameOne && AppContext.isInitSuccess()) {
						needInit = false;
					} else {
						needInit = true;
					}
					
					// The new SN is stored only after the comparison, because storing it first
					// would make every read look like the same device.
					AppContext.setSn(BtSearchTy.this, sn);
					//成功验证后再记住使用的设备
					AppContext.setMeDeviceInfo(false, chooseDevice, BtSearchTy.this);
					// 3.需要初始化则去初始化，否则通知连接成功
					if (needInit) {
						isLinking = false;
						// This path closes the dialog itself and starts InitializationTy directly,
						// instead of posting to the handler.
						MeTools.closeDialog();
						startActivity(new Intent(BtSearchTy.this, InitializationTy.class));
						finish();
					} else {
						UIHelper.sendMsgToHandler(handler, NEXT_STEP_SUCCESS);
						isLinking = false;
					}
				}

				@Override
				public void onError(int errCode, String errMsg) {
					// The message shown is the E05# text followed by the numeric error code.
					MeA.i("get sn ,errCode:" + errCode + ",:errDesc" + errMsg);
					UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED,
							getString(R.string.error_call_dev, ":E05#") + errCode);
					isLinking = false;
				}
			}, 6000);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rtv;
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// Stops any running search first; when idle this does nothing.
			stopDev();

			// The device is closed while a link is in progress or once it has been opened. An idle
			// screen just stops the search.
			if (isLinking || isDevOpen) {
				closeDev();
			}
			
			// Only this request code gets RESULT_CODE with no data on Back. Other codes leave the
			// result unset.
			if (requestCode == 904830) {
				MeA.i("InitializationMF---->BtSearch,BACK");
				setResult(RESULT_CODE, null);
			}
			
			finish();
			// Returning true consumes Back, so the default handling does not also run.
			rtv = true;
		} else {
			rtv = super.onKeyDown(keyCode, event);
		}
		return rtv;
	}

	private void closeDev() {
		// Close runs on its own thread and its errors are ignored. The activity finishes without
		// waiting for it.
		new Thread(){
			@Override
			public void run() {
				AppContext.lfMposApi.TYMposCloseDevice(new CloseDeviceListener() {
					@Override
					public void onError(int arg0, String arg1) {
					}
					@Override
					public void closeSucc() {
						MeA.i("close the TY bluetooth --");
					}
				});
			}
		}.start();
	}

	@Override
	protected void onPause() {
		// Closing the progress dialog here keeps it from outliving the screen when it finishes or
		// another activity starts.
		MeTools.closeDialog();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		handler = null;
		super.onDestroy();
	}
}
