/*
 * Connects the app to an ME30 card reader over Bluetooth through the shared AppContext.newLandPos
 * controller. If a saved ME30 Bluetooth device exists, the activity opens it straight away;
 * otherwise the user starts a search, readers whose Bluetooth name starts with "ME30" fill the
 * list, and tapping one opens it. SDK calls run on worker threads, and their callbacks post
 * message codes to the handler, which updates the views on the UI thread. Once a reader is open,
 * requestCode decides whether to simply return, to read the serial number and hand it back, or to
 * go on to InitializationNewLand.
 */
package com.lansavex.bramelin.mobile.ui.newland;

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

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.adptr.ishua.BtAdapter;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeInfo;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeMode;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.newland.controller.Listener.CloseDeviceListener;
import com.newland.controller.Listener.DeviceSearchListener;
import com.newland.controller.Listener.OpenDeviceListener;
import com.newland.controller.Listener.PosDetailInfoListener;
import com.newland.controller.common.DeviceInfo;
import com.newland.controller.common.POSDetailInfo;

/**
 * The isSearching and isLinking flags are shared between the UI thread and the worker threads.
 * They keep the search button toggling correctly and stop a second device from being opened while
 * one is in progress.
 */
public class BtSearchNewLand extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {
	
	private BtAdapter bluetoothAdapter;

	/**
	 * These are handler message codes. Negative values report failures and positive values report
	 * success or progress. Failure messages carry their text in msg.obj.
	 */
	private static final int FIND_DEVICE_FAILED = -100;
	private static final int FIND_ONE_DEVICE = 100;
	private static final int FIND_DEVICE_FINISH = 200;
	
	private static final int OPEN_DEVICE_FAILED = -300;
	private static final int OPEN_DEVICE_SUCCESS = 300;
	
	private static final int NEXT_STEP_FAILED = -400;
	private static final int NEXT_STEP_SUCCESS = 400;
	
	/**
	 * Read from the REQUEST_CODE intent extra, defaulting to 0. It picks the branch taken in
	 * onDevOpen, getSn and onKeyDown.
	 */
	private int requestCode;
	/**
	 * This is the base of the quick-return range. onDevOpen subtracts it, so request codes 200 to
	 * 206 give offsets 0 to 6 and skip the serial-number read.
	 */
	public static final int JUST_RECONN_DEV = 200;
	
	/**
	 * Result code returned with the "sn" extra for two specific request codes in getSn, and with
	 * no data when back is pressed for request code 83474.
	 */
	public static final int RESULT_CODE = 904363;
	
	private ListView lvBluetooth;
	private TextView toLinkBt;
	private ProgressBar progressBar;
	private Button startSearch;
	private ImageView waitingForLink;
	
	/**
	 * Holds either the saved device loaded in onCreate or the list entry the user tapped. It is
	 * persisted with setMeDeviceInfo only after the open succeeds.
	 */
	private MeDevizeInfo chooseDevice;

	private boolean isSearching = false;
	private boolean isLinking = false;
	
	/**
	 * The no-argument constructor binds the handler to the thread that builds the activity, so
	 * every case below runs on the UI thread even when posted from SDK callbacks.
	 */
	private Handler handler = new Handler()  {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case FIND_ONE_DEVICE:
					// This adds the device carried in the message.
					bluetoothAdapter.addDevize((MeDevizeInfo) msg.obj);
					break;

				case FIND_DEVICE_FAILED:
					// A failed or finished search resets the button to its "search again" label so
					// the next click starts a new search.
					isSearching = false;
					startSearch.setText(R.string.search_bt_again);
					progressBar.setVisibility(View.GONE);
					showFailed(msg.obj == null ? ""
							: (String) msg.obj);
					break;

				case FIND_DEVICE_FINISH:
					isSearching = false;
					startSearch.setText(R.string.search_bt_again);
					progressBar.setVisibility(View.GONE);
					break;

				// Continues on the UI thread. onDevOpen either finishes at once or starts another
				// worker to read the serial number.
				case OPEN_DEVICE_SUCCESS:
					onDevOpen();
					break;

				case NEXT_STEP_SUCCESS:
					// Reached only when the reader's serial number matches the stored one and
					// initialisation already succeeded.
					MeTools.closeDialog();
					MeTools.showToast(BtSearchNewLand.this, getString(R.string.search_conn_succ));
					AppContext.setMeCurrDevizeType(BtSearchNewLand.this, MeDevizeType.ME30);
					finish();
					break;

				case NEXT_STEP_FAILED:
					MeTools.closeDialog();
					showFailed(msg.obj == null ? ""
							: (String) msg.obj);
					break;

				case OPEN_DEVICE_FAILED:
					MeTools.closeDialog();
					showFailed(msg.obj == null ? ""
							: (String) msg.obj);
					break;
				}
			}
		};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The no-title window feature has to be requested before setContentView is called.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_search_bt_conn);
		
		TextView title = (TextView)findViewById(R.id.title_serach_bt);
		toLinkBt = (TextView) findViewById(R.id.to_link_bt);
		lvBluetooth = (ListView) findViewById(R.id.choose_blue_listview);
		progressBar = (ProgressBar) findViewById(R.id.choose_blue_progress_bar);
		startSearch = (Button) findViewById(R.id.choose_blue_start);
		waitingForLink = (ImageView) findViewById(R.id.waiting_link_bt);
		
		requestCode = getIntent().getIntExtra("REQUEST_CODE", 0);
		
		chooseDevice = AppContext.getMeDevizeInfo(this, MeDevizeType.ME30, MeDevizeMode.BLUETOOTH);
		// Saved-device path: the list, progress bar and search button are hidden, and the saved
		// device's name is shown while it opens. The adapter and click listeners are created only
		// in the else branch.
		if (null != chooseDevice) {
			
			title.setText(R.string.search_conn_ing);
			
			toLinkBt.setVisibility(View.VISIBLE);
			toLinkBt.setText(chooseDevice.name);
			waitingForLink.setVisibility(View.VISIBLE);
			lvBluetooth.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			startSearch.setVisibility(View.GONE);
			
			startOpenDev(chooseDevice);
			
		} else {
			
			title.setText(R.string.search_and_conn);
			
			waitingForLink.setVisibility(View.GONE);
			lvBluetooth.setVisibility(View.VISIBLE);
			// INVISIBLE, not GONE, keeps the progress bar's layout space reserved until a search
			// makes it visible.
			progressBar.setVisibility(View.INVISIBLE);
			startSearch.setVisibility(View.VISIBLE);
			
			bluetoothAdapter = new BtAdapter(this);
			lvBluetooth.setAdapter(bluetoothAdapter);
			lvBluetooth.setOnItemClickListener(this);
			startSearch.setOnClickListener(this);
		}
	}
	
	/**
	 * Leaves only the orange message on screen. The list and search button are hidden, so the user
	 * cannot retry from this screen.
	 */
	private void showFailed(String failedMsg) {
		toLinkBt.setVisibility(View.VISIBLE);
		toLinkBt.setTextColor(getResources().getColor(R.color.orange));
		toLinkBt.setText(failedMsg);
		lvBluetooth.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		startSearch.setVisibility(View.GONE);
		waitingForLink.setVisibility(View.GONE);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The waiting animation follows window focus, running only while the window has focus. The
		// background must be an AnimationDrawable, or this cast fails.
		AnimationDrawable waiting = (AnimationDrawable) waitingForLink.getBackground();
		if (hasFocus) {
			waiting.start();
		} else {
			waiting.stop();
		}
		super.onWindowFocusChanged(hasFocus);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
			case R.id.choose_blue_start:
				// The same button starts a search or, while one is running, stops it.
				if(!isSearching){
					searchDevice();
				}else{
					stopDev();   
				}
				break;
		}
	}
	
	private void searchDevice() {
		startSearch.setText(R.string.search_bt_stop);
		progressBar.setVisibility(View.VISIBLE);
		isSearching = true;
		// The SDK search call runs off the UI thread. Its callback reports through the handler
		// using eventId: 0 means one device found, 1 means the search finished, and any other
		// value is an error code.
		new Thread()
		{
			@Override
			public void run() {
				try
				{
					AppContext.newLandPos.searchDev(new DeviceSearchListener()
					{
						@Override
						public void discoverOneDevice(DeviceInfo oneDevice, int eventId) {
							if(eventId == 0) {
								// Entries missing an address or a Bluetooth name are dropped
								// before the name check. Only names beginning with "ME30" become
								// list entries.
								if(oneDevice != null && !TextUtils.isEmpty(oneDevice.address) && !TextUtils.isEmpty(oneDevice.bluetoothName)) {
									MeA.i("newland search bt:" + oneDevice.bluetoothName + "address:" + oneDevice.address);
									if (oneDevice.bluetoothName.startsWith("ME30")) {
										MeDevizeInfo found = new MeDevizeInfo(MeDevizeType.ME30, MeDevizeMode.BLUETOOTH);
										found.id = oneDevice.address;
										found.name = oneDevice.bluetoothName;
										UIHelper.sendMsgToHandler(handler, FIND_ONE_DEVICE, found);
									}
								}
							}  
							
							else if (eventId == 1) {
								UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FINISH);
							} 
							
							else {
								// The error text joins a ":Dnn" tag, which identifies the failing
								// step (D00 to D06 in this class), with the message mapped from
								// the SDK code.
								UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED, getString(R.string.error_call_dev, ":D00") + AppContext.mEMsgCodeMap.getByCode(eventId, CodeType.NL));
							}
						}
					}, 10000);
				} catch (Exception e) {
					MeA.e("searchDevice,error:", e);
					UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED, getString(R.string.error_call_dev, ":D01"));
				}
			}
		}.start();
	}
	/**
	 * Does nothing unless a search is running. isSearching is cleared even if stopSearchDev
	 * throws, and that failure is shown as an open failure.
	 */
	private void stopDev() {
		if(isSearching)
		{
			MeA.i("停止搜索..");
			startSearch.setText(R.string.search_bt_again);
			progressBar.setVisibility(View.GONE);
			try
			{
				AppContext.newLandPos.stopSearchDev(0);
			} catch (Exception e)
			{
				MeA.e("stopDev ,err:", e);
				UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED, getString(R.string.error_call_dev, ":D02"));
			}
			isSearching = false;
			MeA.i("停止搜索888");
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Ignores taps while a device is opening. The running search is stopped before the open
		// begins, so discovery does not overlap the connection attempt.
		if(!isLinking){
			chooseDevice = bluetoothAdapter.getDevizeInfo(position);
			MeA.i("index" + position+ ",click device:" + chooseDevice.name + ",mac:" + chooseDevice.id);
			MeTools.showDialog(this);
			stopDev();
			startOpenDev(chooseDevice);
		}
	}
	
	
	private void startOpenDev(final MeDevizeInfo di) {
		MeA.i("start open device..." + di.name + ",address:" + di.id);
		// The flag is set here on the main thread and cleared on every failure path so
		// the list can be clicked again.
		isLinking = true;
		new Thread()
		{
			public void run() {
				try
				{
					openDev(di);
				} catch (Exception e) {
					isLinking = false;
					MeA.e("openDev ,err:", e);
					UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED, getString(R.string.bt_conn_fail) + ":D3");
				}
			};
		}.start();
	}
	
	/**
	 * The open result arrives on the listener. Code 0 continues to onDevOpen, 1001 gets its own
	 * message string, and any other code is mapped through mEMsgCodeMap. On success, isLinking
	 * stays set until onDevOpen or getSn finishes.
	 */
	private void openDev(MeDevizeInfo devInfo) {
		DeviceInfo di = new DeviceInfo(devInfo.name, devInfo.id);
		AppContext.newLandPos.openDevice(di, new OpenDeviceListener() {
			@Override
			public void result(int errorCode) {
				if (0 == errorCode) {
					UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_SUCCESS);
				} else if (1001 == errorCode) {
					UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED, getString(R.string.search_bt_none));
					isLinking = false;
				} else {
					UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED, "D4:" + AppContext.mEMsgCodeMap.getByCode(errorCode, CodeType.NL));
					isLinking = false;
				}
			}
		});
	}
	
	private void onDevOpen(){
		
		// Example: requestCode 203 gives an offset of 3, so isComeFromTrans is true; 205 gives 5,
		// so isComeFromInit is true. Both take the same quick path.
		int addition = requestCode - JUST_RECONN_DEV;
		final boolean isComeFromTrans = (0 == addition || 1 == addition ||
									     2 == addition || 3 == addition);
		
		boolean isComeFromInit = (4 == addition ||
				 5 == addition ||
				 6 == addition);
		
		// The quick path saves the device and returns RESULT_OK without reading the serial number.
		if (isComeFromTrans || isComeFromInit) {
			AppContext.setMeDeviceInfo(false, chooseDevice, this);
			setResult(RESULT_OK);
			MeA.i("InitializationNewLand---->JUST_RECONN_DEV..success");
			AppContext.setMeCurrDevizeType(this, MeDevizeType.ME30);
			isLinking = false;
			finish();
		} else {
			// Any other request code reads the serial number on a new worker thread. An exception
			// there is reported as D05.
			new Thread()
			{
				public void run()
				{
					try {
						getSn();
					} catch (Exception e) {
						isLinking = false;
						UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED, getString(R.string.error_call_dev, ":D05"));
					}
				};
			}.start();
		}
	}
	
	private void getSn() {
		AppContext.newLandPos.getPosDetailInfo(new PosDetailInfoListener() {
			@Override
			public void result(POSDetailInfo pdi, int eventId) {
				if (0 == eventId) {
					final String sn = pdi.getCSN();
					// For these two request codes the serial number is stored and returned in the
					// "sn" extra with RESULT_CODE, and no initialisation check is made.
					if (83474 == requestCode || 90483 == requestCode) {
						AppContext.setSn(BtSearchNewLand.this, sn);
						AppContext.setMeDeviceInfo(false, chooseDevice, BtSearchNewLand.this);
						Intent intent = getIntent();
						intent.putExtra("sn", sn);
						setResult(RESULT_CODE, intent);
						MeA.i("InitializationNewLand---->BtSearch..");
						isLinking = false;
						finish();
						return;
					}
					
					boolean needInit = true;
					// needInit becomes false only if a non-empty stored serial equals the reader's
					// serial and isInitSuccess() is true. For example, stored "A" with read "A"
					// and a successful init skips initialisation, while stored "A" with read "B"
					// starts it.
					if (!"".equals(AppContext.getSn()) && AppContext.getSn().equals(sn)) {
						if (AppContext.isInitSuccess()){
							needInit = false;
						} else {
							needInit = true;
						}
					}
					
					// The new serial and device are saved before branching, so both outcomes leave
					// them stored.
					AppContext.setSn(BtSearchNewLand.this, sn);
					AppContext.setMeDeviceInfo(false, chooseDevice, BtSearchNewLand.this);
					if (needInit) {
						isLinking = false;
						MeTools.closeDialog();
						// This runs on the listener's thread and starts InitializationNewLand
						// directly, without going through the handler.
						startActivity(new Intent(BtSearchNewLand.this, InitializationNewLand.class));
						finish();
					} else {
						UIHelper.sendMsgToHandler(handler, NEXT_STEP_SUCCESS);
						isLinking = false;
					}
					
				} else {
					MeA.i("get sn ,errCode:" + eventId);
					UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED, getString(R.string.error_call_dev, ":D06") + AppContext.mEMsgCodeMap.getByCode(eventId, CodeType.NL));
					// A failed serial read also clears AppContext.posExist.
					AppContext.posExist = false;
					isLinking = false;
				}
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// On back, any search is stopped and an open in progress is closed. For request code
		// 83474, RESULT_CODE is set with no data. The activity then finishes and the key counts as
		// handled.
		if ((KeyEvent.KEYCODE_BACK) == keyCode) {
			stopDev();
			if (isLinking) {
				closeDev();
			}
			if (requestCode == 83474) {
				MeA.i("InitializationLandi---->BtSearch,BACK");
				setResult(RESULT_CODE, null);
			}
			finish();
			flag = true;
		}else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	
	/**
	 * Closes the device on a worker thread. The callback only logs, whatever eventId it receives.
	 */
	private void closeDev() {
		new Thread()
		{
			@Override
			public void run()
			{
				AppContext.newLandPos.closeDevice(new CloseDeviceListener()
				{
					@Override
					public void result(int eventId)
					{
						MeA.i("newLandPos.stop()..");

					}
				});
			}
		}.start();
	}
	
	@Override
	protected void onPause()
	{
		// Closes any progress dialog shown by MeTools when the activity is paused, so it does not
		// remain after the screen leaves the foreground.
		MeTools.closeDialog();
		super.onPause();
	}
	
	@Override
	protected void onDestroy()
	{
		handler = null;
		super.onDestroy();
	}
	

	
}
