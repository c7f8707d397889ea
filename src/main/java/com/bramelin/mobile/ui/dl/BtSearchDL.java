/*
 * Connects the app to a DL Bluetooth device. If a device of that type was saved earlier, it opens
 * that device at once; otherwise it lets the user search for devices named with P27 or L0 and open
 * one from the list. Controller callbacks pass results to the handler through
 * UIHelper.sendMsgToHandler, and the handler updates the views and advances the flow. Once the
 * device is open, onDevOpen either finishes for request codes 200–205, or reads the serial number
 * through getSn. It then saves that number and returns it, starts InitializationDL, or reports
 * success. The isSearching and isLinking flags gate the search button, list taps and back
 * handling.
 */
package com.bramelin.mobile.ui.dl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaldalia.p27.lib.lefu.CloseDeviceListener;
import com.zaldalia.p27.lib.lefu.DeviceInfo;
import com.zaldalia.p27.lib.lefu.DeviceSearchListener;
import com.zaldalia.p27.lib.lefu.GetUserDataListener;
import com.zaldalia.p27.lib.lefu.OpenDeviceListener;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.AppLog;
import com.bramelin.mobile.R;
import com.bramelin.mobile.adptr.ishua.BtAdapter;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.bramelin.mobile.utils.vo.DevizeInfo;
import com.bramelin.mobile.utils.vo.DevizeMode;
import com.bramelin.mobile.utils.vo.DevizeType;

/**
 * 搜索蓝牙DL设备进行连接
 * 
 */

public class BtSearchDL extends Activity implements View.OnClickListener ,AdapterView.OnItemClickListener{

	// 搜索到一个蓝牙设备
	private static final int FIND_ONE_DEVICE = 100;

	/**
	 * Posted by discoverComplete; it only resets the search controls and keeps the list as it is.
	 */
	private static final int FIND_DEVICE_FINISH = 200;

	private static final int FIND_DEVICE_FAILED = -100;

	private static final int OPEN_DEVICE_SUCCESS = 300;

	private static final int OPEN_DEVICE_FAILED = -300;

	private static final int NEXT_STEP_SUCCESS = 400;

	private static final int NEXT_STEP_FAILED = -400;

	/**
	 * Static, so one reference is shared by every instance of this activity; getWaitingDialog
	 * replaces it on each tap and closeDialog clears it.
	 */
	private static  volatile  ProgressDialog waitingDialog;

	/**
	 * Shares the value 200 with FIND_DEVICE_FINISH, but it is a request code and not a handler
	 * message; onDevOpen's direct-finish range starts at this value.
	 */
	public static final int JUST_RECONN_DEV = 200;

	private BtAdapter bluetoothAdapter;

	private DevizeInfo chooseDevice;

	private ListView lvBluetooth;

	private ProgressBar progressBar;

	private Button startSearch;

	private ImageView waitingForLink;

	/**
	 * Decides whether the start button begins a search or stops the running one.
	 */
	private boolean isSearching = false;

	private TextView toLinkBt;

	// 用于判断是哪个界面请求的该Activity
	private int requestCode,requestCode1;
	/**
	 * Result code sent back with an "sn" extra for request codes 904830 and 90483, and with no
	 * data when back is pressed under 904830.
	 */
	public static final int RESULT_CODE = 906666;

	/**
	 * Set before a device is opened and cleared on each failure or finish path; while true, list
	 * taps are ignored and back also closes the device.
	 */
	private boolean isLinking = false;  //是否正在连接

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FIND_ONE_DEVICE:
				// The message carries the discovered device in msg.obj.
				bluetoothAdapter.addDevize((DevizeInfo) msg.obj);
				break;
			case FIND_DEVICE_FAILED:
				isSearching = false;
				startSearch.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.GONE);

				// A failure message without text shows an empty orange label.
				showFailed((msg.obj == null) ? "" : (String) msg.obj);
				break;
			case FIND_DEVICE_FINISH:
				isSearching = false;
				startSearch.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.GONE);
				break;
			case OPEN_DEVICE_SUCCESS:
				onDevOpen();
				break;
			case OPEN_DEVICE_FAILED:
				closeDialog();
				showFailed((msg.obj == null) ? "" : (String) msg.obj);
				break;

			case NEXT_STEP_SUCCESS:

				closeDialog();
				Tools.showToast(
						BtSearchDL.this,
						getString(R.string.search_conn_succ));
				// Records DL as the current device type before leaving, as onDevOpen does on its
				// direct-finish path.
				AppContext.setCurrDevizeType(BtSearchDL.this,
						DevizeType.DL);
				finish();
				break;
			case NEXT_STEP_FAILED:
				closeDialog();
				showFailed((msg.obj == null) ? "" : (String) msg.obj);
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_bt_conn);
		initLayout();
	}



	private void initLayout() {

		TextView title = (TextView) findViewById(R.id.title_serach_bt);

		toLinkBt = (TextView) findViewById(R.id.to_link_bt);
		lvBluetooth = (ListView) findViewById(R.id.choose_blue_listview);
		progressBar = (ProgressBar) findViewById(R.id.choose_blue_progress_bar);
		startSearch = (Button) findViewById(R.id.choose_blue_start);
		waitingForLink = (ImageView) findViewById(R.id.waiting_link_bt);
		Intent intent = getIntent();
		// Both extras default to 0 when absent; a requestCode of 0 gives -200 in onDevOpen, so the
		// serial number is read.
		requestCode = intent.getIntExtra("REQUEST_CODE", 0);
		requestCode1 = intent.getIntExtra("REQUEST_CODE_TEMP",0);
		// 判断是否是重新连接
		chooseDevice = AppContext.getDevizeInfo(this, DevizeType.DL, DevizeMode.BLUETOOTH);
		if (chooseDevice != null) {

			title.setText(getString(R.string.search_conn_ing));
			toLinkBt.setVisibility(View.VISIBLE);

			toLinkBt.setText(chooseDevice.name);
			waitingForLink.setVisibility(View.VISIBLE);

			lvBluetooth.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			startSearch.setVisibility(View.GONE);

			startOpenDev(chooseDevice);
		} else {

			title.setText(getString(R.string.search_and_conn));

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

	/**
	 * Turns the label into orange error text and hides the list, progress bar, search button and
	 * animation, so no retry control remains on screen.
	 */
	private void showFailed(String info) {
		toLinkBt.setVisibility(View.VISIBLE);
		toLinkBt.setTextColor(getResources().getColor(R.color.orange));
		toLinkBt.setText(info);

		lvBluetooth.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		startSearch.setVisibility(View.GONE);
		waitingForLink.setVisibility(View.GONE);

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Assumes the waiting image's background is an AnimationDrawable; it only animates while
		// the window has focus.
		AnimationDrawable anim = (AnimationDrawable) waitingForLink
				.getBackground();
		if (hasFocus) {
			anim.start();
		} else
			anim.stop();
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.choose_blue_start:
			// One button serves as both search and stop, depending on isSearching.
			if (!isSearching) {
				searchDevice();
			} else {
				stopDev();
			}
			break;
		}

	}

	/**
	 * 搜索设备
	 */
	private void searchDevice() {
		startSearch.setText(getResources().getString(R.string.search_bt_stop));
		progressBar.setVisibility(View.VISIBLE);
		isSearching = true;
		try {
			AppContext.dlController.startSearchDev(new DeviceSearchListener() {

						@Override
						public void discoverOneDevice(DeviceInfo dev) {
							if(dev==null || dev.getName()==null){
								return;
							}

							AppLog.i(dev.getName());

							// Only names starting with "P27" or "L0" reach the list; for example,
							// "L0A1" is added, while any other name is only logged.
							if(dev.getName().startsWith("P27") ||
									dev.getName().startsWith("L0")){
									DevizeInfo found = new DevizeInfo(DevizeType.DL,DevizeMode.BLUETOOTH);
									found.id = dev.getIdentifier();
									found.name = dev.getName();
									AppLog.i("蓝牙名=========="+found.name);
									UIHelper.sendMsgToHandler(handler,
											FIND_ONE_DEVICE, found);
							}
                        }

						@Override
						public void discoverComplete() {
							UIHelper.sendMsgToHandler(handler,
									FIND_DEVICE_FINISH);
						}
                    },
					false,
					true,
					6*1000L
			);
		} catch (Exception e) {
			AppLog.e("searchDevice,error:", e);
			// A throw from startSearchDev ends the search state through FIND_DEVICE_FAILED with
			// code E00.
			UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED, getString(R.string.error_call_dev, ":E00"));
		}
	}

	/**
	 * 停止搜索.
	 */

	private void stopDev() {
		// Does nothing unless a search is running, so onItemClick and the back key can call it
		// unconditionally.
		if (isSearching) {
			AppLog.i("停止搜索..");
			startSearch.setText(getResources().getString(R.string.search_bt_again));
			progressBar.setVisibility(View.GONE);
			try {
				AppContext.dlController.stopSearchDev();
			} catch (Exception e) {
				AppLog.e("stopDev ,err:", e);
				// A failed stop is reported through the open-failure path with code E01;
				// isSearching is still cleared afterwards.
				UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED, getString(R.string.error_call_dev, ":E01"));
			}
			isSearching = false;
			AppLog.i("停止搜索888");
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
		// Taps are ignored while a connection attempt is in progress.
		if (!isLinking) {
			chooseDevice = bluetoothAdapter.getDevizeInfo(position);
			AppLog.i(
					"index" + position + ",click device:" + chooseDevice.name
							+ ",mac:" + chooseDevice.id);
			getWaitingDialog().show();

			stopDev();
			startOpenDev(chooseDevice);
		}
	}

	/**
	 * 连接时等待dialog.
	 */
	private ProgressDialog getWaitingDialog() {
		// An earlier dialog is only dereferenced, not dismissed, before a new one is built.
		if (waitingDialog != null) {
			waitingDialog = null;
		}
		waitingDialog = new ProgressDialog(this);
		waitingDialog.setMessage(getString(R.string.waiting));
		waitingDialog.setIndeterminate(false);
		waitingDialog.setCancelable(true);
		waitingDialog.setCanceledOnTouchOutside(false);
		return waitingDialog;
	}

	/**
	 * Called on failures, on success, before starting InitializationDL and in onPause; the dialog
	 * is cancelled only if it is still showing.
	 */
	private void closeDialog() {
		if (waitingDialog != null) {
			if (waitingDialog.isShowing()) {
				waitingDialog.cancel();
			}
			waitingDialog = null;
		}
	}

	/**
	 * Copies the saved id and name into the library's DeviceInfo. isLinking is set first so that a
	 * synchronous throw from openDev can reset it and report E02.
	 */
	private void startOpenDev(DevizeInfo di) {
		DeviceInfo device = new DeviceInfo();
		device.setIdentifier(di.id);
		device.setName(di.name);

		try {
			isLinking = true;
			openDev(device);

		} catch (Exception e) {
			isLinking = false;
			AppLog.e("openDev ,err:", e);
			UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,getString(R.string.bt_conn_fail)+":E02");
		}


	}

	private void openDev(DeviceInfo di) {
		final long startTime = System.currentTimeMillis();
		AppLog.i("open device..." + di.getName());
        AppContext.dlController.openDevice(di,new OpenDeviceListener() {
			@Override
			public void openSucc() {
				AppLog.i("open device success");
				timeAnalysis("openDevice", startTime);
				UIHelper.sendMsgToHandler(handler,OPEN_DEVICE_SUCCESS);
			}

			@Override
			public void onError(int errCode,String errMsg) {
				// The library's errCode and errMsg are only dropped here; the user sees the
				// generic connection failure with code E03.
				isLinking = false;
				AppLog.i("open device failed");
				UIHelper.sendMsgToHandler(handler,OPEN_DEVICE_FAILED, getString(R.string.bt_conn_fail)+":E03");
			}
		});
	}

	private void timeAnalysis(String type, long startTime) {
		// Elapsed milliseconds since startTime was taken.
		long time = System.currentTimeMillis() - startTime;
		Log.i("++++++++++++++++", "++++++++++++++++  "+type+"  " + time );
	}

	private void onDevOpen() {
		// Request codes 200–205 map to offsets 0–5. For example, 203 gives 3, so the device is
		// saved and the activity finishes with RESULT_OK without reading the serial number; 0
		// gives -200, so getSn runs.
		int isComeFromTrans = requestCode-200;
		if(isComeFromTrans == 0
				|| isComeFromTrans == 1
				|| isComeFromTrans == 2
				|| isComeFromTrans == 3
				|| isComeFromTrans == 4
				|| isComeFromTrans == 5){
			AppContext.setDeviceInfo(false, chooseDevice,BtSearchDL.this);// 保存结果
			setResult(RESULT_OK);
			AppLog.i("InitializationLandi---->" + "JUST_RECONN_DEV..success");
			isLinking = false;
			AppContext.setCurrDevizeType(BtSearchDL.this, DevizeType.DL);
			finish();
		}else{
			try{
				getSn();
			}catch (Exception e){
				isLinking = false;
				UIHelper.sendMsgToHandler(handler,NEXT_STEP_FAILED,getString(R.string.error_call_dev, ":E04"));
			}
		}
	}

	private void getSn() {
      final long startTime = System.currentTimeMillis();
	  // Asks the controller for user data with argument 1 and 6*1000; the returned string is
	  // treated as the device serial number.
	  AppContext.dlController.getUserData(1,new GetUserDataListener() {
		  @Override
		  public void onError(int errCode,String errMsg) {
			  AppLog.i("get sn ,errCode:"+errCode+",:errDesc"+errMsg);
			  UIHelper.sendMsgToHandler(handler,NEXT_STEP_FAILED,getString(R.string.error_call_dev, ":E05#")+errCode);
			  isLinking = false;
		  }

		  @Override
		  public void onGetUserDataSucc(String sn) {
			  AppLog.i("get the sn succ:"+sn);
			  // For these two request codes the serial number is stored and also returned to the
			  // caller in the launching intent, without the init check.
			  if(requestCode==904830||requestCode==90483){
				  AppContext.setSn(BtSearchDL.this, sn);// 保存结果
				  AppContext.setDeviceInfo(false, chooseDevice,BtSearchDL.this);// 保存结果
				  Intent data = getIntent();
				  data.putExtra("sn",sn);
				  BtSearchDL.this.setResult(RESULT_CODE,data);
				  AppLog.i("InitializationLandi---->" + "BtSearch..");
				  isLinking = false;
				  finish();
			  }else{

				  boolean needInit = true;
				  // Init is needed when the stored number is empty or differs from the new one. If
				  // they match, it is needed only when isInitSuccess() is false. For example,
				  // stored "A", read "A" with init done gives no init, so NEXT_STEP_SUCCESS is
				  // posted.
				  if (("").equals(AppContext.getSn())
						  || !AppContext.getSn().equals(sn)) {
					  needInit = true;

				  } else {
					  needInit = AppContext.isInitSuccess() ? false : true;
				  }

				  // Saved only after the comparison, which needs the previously stored number.
				  AppContext.setSn(BtSearchDL.this, sn);// 保存结果
				  AppContext.setDeviceInfo(false, chooseDevice,BtSearchDL.this);// 保存结果
				  if (needInit) {
					  isLinking = false;
					  closeDialog();
				      long time = System.currentTimeMillis()-startTime;
					  Log.i("===============","============  getUserData "+time);
					  // With requestCode1 1000 this activity waits for InitializationDL's result
					  // under code 4096; otherwise it starts InitializationDL and finishes at
					  // once.
					  if(requestCode1==1000){
						  Intent intent = new Intent(BtSearchDL.this, InitializationDL.class);
						  intent.putExtra("REQUEST_CODE_TEMP",1001);
						  startActivityForResult(intent,4096);
					  }else {
						  startActivity(new Intent(BtSearchDL.this, InitializationDL.class));
						  finish();
					  }
				  } else {

					 UIHelper.sendMsgToHandler(handler, NEXT_STEP_SUCCESS);
					  isLinking = false;
				  }
			  }
		  }
	  },6*1000);
   }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag;
		// Back stops any search, closes a connection in progress, and
		// always finishes.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			stopDev();
			if(isLinking){
				closeDev();
			}
			// Only 904830 returns RESULT_CODE with null data on back; 90483 sets no result.
			if(requestCode==904830){//返回，清除.
				AppLog.i("InitializationTy---->"+ "BtSearch,BACK");
				setResult(RESULT_CODE, null);
			}

			finish();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	/**
	 * Success is only logged; this activity has no failure callback for closing.
	 */
	private void closeDev(){
		AppContext.dlController.closeDevice(new CloseDeviceListener() {
			@Override
			public void closeSucc() {
				AppLog.i("close the MF bluetooth --");
			}
		});
	}

	@Override
	protected void onPause() {
		// Dismisses the waiting dialog whenever the activity leaves the foreground, including
		// mid-connection.
		closeDialog();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Callbacks arriving after destruction pass a null handler to UIHelper.sendMsgToHandler.
		handler = null;
		super.onDestroy();
	}



}
