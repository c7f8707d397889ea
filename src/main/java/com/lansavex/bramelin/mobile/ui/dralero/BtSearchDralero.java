/*
 * Finds a C821 card reader over Bluetooth and connects to it, or reconnects straight away to a
 * device already saved for Bluetooth mode. Discovery, connecting and the version query run on
 * worker threads or in controller callbacks, and they report each outcome as a message code to
 * handler, which updates the views. A successful connection leads to onDevOpen, which either
 * returns to the caller at once or calls getSn. getSn stores the serial number and then returns
 * it, opens InitializationDralero, or finishes with a success toast. The isSearching and isLinking
 * flags are shared with those threads: the first decides whether the button starts or stops
 * discovery, and the second ignores list taps while a connection is in progress.
 */
package com.lansavex.bramelin.mobile.ui.dralero;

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

/**
 * @category 搜索蓝牙设备并连接（升腾）
 */

public class BtSearchDralero extends Activity implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Message codes for handler. All three negative codes end in showFailed, which shows the text
	 * in msg.obj, or an empty string when no text was sent.
	 */
	private final static int FIND_DEVICE_FAILED = -100;// 找不到设备
	private final static int NEXT_STEP_FAILED = -400;
	private final static int OPEN_DEVICE_FAILED = -300;// 打开设备失败
	private final static int OPEN_DEVICE_SUCCESS = 300;// 打开设备成功
	private final static int FIND_DEVICE_FINISH = 200;// 找到设备结束
	private final static int FIND_ONE_DEVICE = 100;// 找到一个设备
	private final static int NEXT_STEP_SUCCESS = 400;// 可以进入下一步了

	/**
	 * Set while discovery runs. The search button's handler reads it to decide between
	 * searchDevice and stopDev.
	 */
	private boolean isSearching = false;
	/**
	 * Set from the moment a device is tapped or opened until the connect, version query or init
	 * hand-off ends. onItemClick ignores taps while it is set, and the back key stops the
	 * controller while it is set.
	 */
	private boolean isLinking = false;

	private MeDevizeInfo chooseDevice;

	private TextView toLinkBt;
	private ImageView waitingForLink;

	/**
	 * Read from the "REQUEST_CODE" intent extra, or 0 when the extra is absent. onDevOpen and
	 * getSn use it to choose how the activity finishes.
	 */
	private int requestCode;

	private ListView lvBluetooth;
	private BtAdapter bluetoothAdapter;
	private ProgressBar progressBar;
	private Button startSearch;

	
	
	/**
	 * Matches the 200 that onDevOpen subtracts from requestCode. Callers passing 200 through 206
	 * get a plain reconnect with no serial check.
	 */
	public static final int JUST_RECONN_DEV = 200;
	/**
	 * Returned with an "sn" extra by getSn for the two listed request codes. The back key also
	 * returns it, with no data, for 83474.
	 */
	public static final int RESULT_CODE = 904352;

	/**
	 * Created during field initialisation on the main thread, so messages posted from the worker
	 * threads are handled on the UI thread, where the views can be touched.
	 */
	private Handler handler = new Handler() {
		

		public void handleMessage(Message msg) {

			switch (msg.what) {
			case FIND_ONE_DEVICE:
				// bluetoothAdapter exists only in the search layout. That is the only place where
				// discovery can be started, and discovery is the only sender of this code.
				bluetoothAdapter.addDevize((MeDevizeInfo) msg.obj);
				break;

			case FIND_DEVICE_FAILED:
				isSearching = false;
				startSearch.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.GONE);
				showFailed( msg.obj == null ? "" : (String) msg.obj );
				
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
				MeTools.closeDialog();
				showFailed( msg.obj == null ? "" : (String) msg.obj );
				break;
			case NEXT_STEP_FAILED:
				MeTools.closeDialog();
				showFailed( msg.obj == null ? "" : (String) msg.obj );
				break;
			// This is reached only when the reader is the same one that already initialised
			// successfully. The device type is recorded and the activity closes without starting
			// InitializationDralero.
			case NEXT_STEP_SUCCESS:
				MeTools.closeDialog();
				MeTools.showToast(BtSearchDralero.this,getString(R.string.search_conn_succ));
				AppContext.setMeCurrDevizeType(BtSearchDralero.this,MeDevizeType.C821);
				BtSearchDralero.this.finish();
				break;
			default:
				break;
			}

		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android requires this window feature to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_search_bt_conn);
		
		TextView title = (TextView) findViewById(R.id.title_serach_bt);
		toLinkBt = (TextView) findViewById(R.id.to_link_bt);
		lvBluetooth = (ListView) findViewById(R.id.choose_blue_listview);
		progressBar = (ProgressBar) findViewById(R.id.choose_blue_progress_bar);
		startSearch = (Button) findViewById(R.id.choose_blue_start);
		
		waitingForLink = (ImageView) findViewById(R.id.waiting_link_bt);
		requestCode = this.getIntent().getIntExtra("REQUEST_CODE", 0 );
		
		// When a C821 is already saved for Bluetooth, the list and search button are hidden and
		// the activity connects to that device without searching.
		chooseDevice = AppContext.getMeDevizeInfo(this, MeDevizeType.C821, MeDevizeMode.BLUETOOTH);
		if ( chooseDevice != null ) {
			
			title.setText( R.string.search_conn_ing );
			toLinkBt.setVisibility( View.VISIBLE );
			toLinkBt.setText( chooseDevice.name );
			waitingForLink.setVisibility(View.VISIBLE);
			lvBluetooth.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			startSearch.setVisibility(View.GONE);
			
			startOpenDev(chooseDevice) ;
		}else{
			
			title.setText( R.string.search_and_conn );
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
	 * Replaces every other view with the orange reason text. No search button is shown again, so
	 * the user can only leave the screen.
	 */
	private void showFailed( String reason ) {
		
		toLinkBt.setVisibility( View.VISIBLE );
		toLinkBt.setTextColor(getResources().getColor( R.color.orange ));
		toLinkBt.setText( reason ) ;
		lvBluetooth.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		startSearch.setVisibility(View.GONE);
		waitingForLink.setVisibility(View.GONE);
	}
	
	
	
	
	/**
	 * The waiting icon's background must be an AnimationDrawable. It animates only while the
	 * window has focus.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		AnimationDrawable anim = (AnimationDrawable)waitingForLink.getBackground() ;
		if (hasFocus)
			anim.start();
		else
			anim.stop();
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.choose_blue_start) {
			if (!isSearching)
				searchDevice();
			else
				stopDev();
		}
	}

	private void searchDevice() {
		startSearch.setText(R.string.search_bt_stop);

		progressBar.setVisibility(View.VISIBLE);

		isSearching = true;
		// discovery is called off the UI thread. Its listener callbacks send messages instead of
		// touching views directly.
		new Thread() {
			public void run() {
				// 查找设备
				try {

					AppContext.controller.discovery(
							6,
							new BluetoothController.BluetoothSearchListener() {

								@Override
								public void onSearchDevice(MposDevice mdev) {

									// Devices lacking either an address or a name are dropped
									// before the name test.
									if (mdev != null
											&& !TextUtils.isEmpty(mdev
													.getAddress())
											&& !TextUtils.isEmpty(mdev
													.getName())) {
										MeA
												.i("dralero search bt:"
														+ mdev.getName()
														+ "address:"
														+ mdev.getAddress());
										String name = mdev.getName();
										// The match is case-sensitive. For example, "C821-0042" is
										// listed, while "c821" or "X821" is not.
										if (name.startsWith("C821")) {
											MeDevizeInfo device = new MeDevizeInfo(
													MeDevizeType.C821,
													MeDevizeMode.BLUETOOTH);
											device.id = mdev.getAddress();
											device.name = mdev.getName();
											UIHelper.sendMsgToHandler(handler,
													FIND_ONE_DEVICE, device);
										}

									}
								}

								@Override
								public void onStopSearch() {
									UIHelper.sendMsgToHandler(handler,
											FIND_DEVICE_FINISH);
								}
							});
				} catch (Exception e) {
					MeA.e("searchDevice,error:" , e);
					// Only an exception thrown by the discovery call itself lands here. The search
					// then ends and the failure view is shown.
					UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED,getString(R.string.error_call_dev, ":F00"));
				}
			};
		}.start();
	}

	/**
	 * Returns early when no search is running, so onItemClick and the back key can call it
	 * unconditionally. isSearching is cleared even when stopDiscovery throws.
	 */
	private void stopDev() {
		if (!isSearching)
			return;

		MeA.i("停止搜索..");

		startSearch.setText(R.string.search_bt_again);

		progressBar.setVisibility(View.GONE);
		try {
			AppContext.controller.stopDiscovery();
		} catch (Exception e1) {
			MeA.e("stopDev ,err:" , e1);
			UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,getString(R.string.error_call_dev, ":F01"));
		}
		isSearching = false;
		MeA.i("停止搜索888");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (  isLinking ) {
			return;
		}
		

		// The position indexes the adapter's current device list. isLinking is set before the
		// dialog opens, so a second tap during the connect is ignored.
		chooseDevice = bluetoothAdapter.getDevizeInfo(position);
		isLinking = true;
		MeA.i("index"+position+",click device:" + chooseDevice.name + ",mac:"
				+ chooseDevice.id);

		MeTools.showDialog( this );
		
		this.stopDev();
		
		startOpenDev( chooseDevice );
		
	}

	
	/**
	 * Runs the connect on a new thread. A thrown exception clears isLinking and reports
	 * OPEN_DEVICE_FAILED with the F02 suffix.
	 */
	private void startOpenDev( MeDevizeInfo di ) {
		MeA.i("start open device..." + di.name + ",address:"
				+ di.id);

		final String address = di.id;
		new Thread() {
			public void run() {
				try {
					isLinking = true;
					openDev(address);
				} catch (Exception e) {
					isLinking = false;
					MeA.e("openDev ,err:" , e);
					UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,getString(R.string.bt_conn_fail) + ":F02");
				}
			};
		}.start();
	}
	

	

	/**
	 * connect reports progress only through the state listener, so success and failure arrive
	 * later from that callback, not from this method.
	 */
	private void openDev(String address) {

		MeA.i("address--" + address + "---升腾实例对象---"
				+ AppContext.controller + "---监听器---" + new BluetoothController.BluetoothStateListener() {

					@Override
					public void onStateChange(int state) {
					}
				});
		AppContext.controller.connect(address, new BluetoothController.BluetoothStateListener() {

			@Override
			public void onStateChange(int state) {

				MeA.i("conn state:" + state);

				switch (state) {
				case 3:// 已连接
					UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_SUCCESS);
					break;
				// States 0 and 4 are both treated as failure and release isLinking. Any state
				// other than 0, 3 or 4 is logged and ignored.
				case 0:
					UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,getString(R.string.search_bt_none));
					isLinking = false;
					break;
				case 4:
					UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,getString(R.string.search_bt_none));
					isLinking = false;
					break;
				}
			}
		});
	}

	/**
	 * 打开设备成功,获取SN号并判断下一步需要跳转到哪个页面
	 */
	private void onDevOpen() {
		// For example, requestCode 203 gives 3, so the saved device is stored and RESULT_OK is
		// returned without reading the serial. The default 0 gives -200, so getSn runs on a new
		// thread.
		int isComeFromTrans = requestCode - 200;
		if ( isComeFromTrans == 0||isComeFromTrans == 1||isComeFromTrans == 2||isComeFromTrans == 3||
				isComeFromTrans == 4||isComeFromTrans == 5||isComeFromTrans == 6) {
	
				AppContext.setMeDeviceInfo( false , chooseDevice , this ) ;
				this.setResult( Activity.RESULT_OK );
				MeA.i("InitializationDralero---->JUST_RECONN_DEV..success");
				this.isLinking = false;
				AppContext.setMeCurrDevizeType(this,MeDevizeType.C821);
				this.finish();
		}else
			new Thread() {
				public void run() {
					try{
						getSn();
					}catch(Exception e){
						isLinking = false;
						UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED,getString(R.string.error_call_dev, ":E04"));
					}
				};
			}.start();
		


	}

	/**
	 * 获取sn并判断需要进入的下一页面
	 * 
	 */

	private void getSn() {
		// The serial number comes from the CMPOSSN field of the version result. Errors are
		// reported with the F05 suffix plus the text looked up for errCode.
		AppContext.controller.getMPOSVerion(new MPOSControllerCallback() {

			@Override
			public void onError(int errCode, String errDesc) {
				MeA.i("get sn ,errCode:" + errCode
						+ ",:errDesc" + errDesc);
				UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED,getString(R.string.error_call_dev, ":F05") + AppContext.mEMsgCodeMap.getByCode(errCode, CodeType.ST));
				isLinking = false;
			}

			@Override
			public void onGetMPOSVersionSuc(MPOSVersion version) {
				String sn = "";
				String cmpossn = version.getCMPOSSN();
				MeA.i("get the cmpossn:" + cmpossn);

				try {
					// The SN is the first 13 characters of CMPOSSN, or the first 16 when it starts
					// with "22". For example, a CMPOSSN of 20 characters starting "22" gives 16
					// characters, and one starting "19" gives 13. If CMPOSSN is shorter than 13 or
					// null, or starts with "22" but is shorter than 16, a toast is shown and the
					// step fails.
					sn = cmpossn.substring(0, 13);
					String str = sn.substring(0, 2);
					if ("22".equals(str))
						sn = cmpossn.substring(0, 16);
					MeA.i("get the sn succ:" + sn);
				} catch (Exception e) {
					MeTools.showToast(BtSearchDralero.this, getString( R.string.error_illegal_sn, cmpossn ));
					isLinking = false;
					UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED, getString( R.string.error_illegal_sn, cmpossn ));
					return;
				}

				// For these two request codes the serial number is saved and handed back to the
				// caller in the result intent, and no initialisation is started.
				if ( requestCode == 83474||requestCode == 90483) {
						AppContext.setSn(BtSearchDralero.this, sn);
						AppContext.setMeDeviceInfo( false , chooseDevice , BtSearchDralero.this ) ;
						Intent data = getIntent();
						data.putExtra("sn", sn);
						setResult( RESULT_CODE, data );
						MeA.i("InitializationDralero---->BtSearch..");
						isLinking = false;
						finish();

				} else {

					boolean needInit = true;
					// needInit stays true when no serial number is stored yet. It also stays true
					// when the stored one differs or the earlier init did not succeed. For
					// example, a stored serial equal to sn with init success skips
					// InitializationDralero.
					if ( !"".equals(AppContext.getSn()) ){
						
						if ( AppContext.getSn().equals(sn) && AppContext.isInitSuccess())	//同一台机器已初始化成功则不需要再初始化
							needInit = false;
					}
					

					/**
					 * 保存sn
					 */
					AppContext.setSn(BtSearchDralero.this, sn);
					AppContext.setMeDeviceInfo( false , chooseDevice , BtSearchDralero.this ) ;
					// The progress dialog is closed here directly because the activity finishes
					// before the handler would run.
					if (needInit) {
						isLinking = false;
						MeTools.closeDialog();
						startActivity(new Intent(BtSearchDralero.this,
								InitializationDralero.class));
						BtSearchDralero.this.finish();
					} else {
						UIHelper.sendMsgToHandler(handler, NEXT_STEP_SUCCESS);
						isLinking = false;
					}
				}
			}
		});
	}

	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back stops any search and, if a connection is in progress, stops the controller before
		// closing the screen.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			stopDev();
			
			if ( this.isLinking ) {
				closeDev();
			}
			
			if ( this.requestCode == 83474 ) {
				MeA.i("InitializationLandi---->BtSearch,BACK");
				setResult( RESULT_CODE,null );
			}
			
			this.finish() ;
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	
	/**
	 * The controller is stopped on a separate thread, so the back key returns at once.
	 */
	private void closeDev(){
		new Thread(){
			public void run() {
				MeA.i("controller.stop()..");
				AppContext.controller.stop() ;
			};
		}.start();
	}
	
	
	/**
	 * The progress dialog is closed whenever the activity leaves the foreground, including when
	 * finish is called on success.
	 */
	protected void onPause() {
		MeTools.closeDialog();
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		handler = null ;
		super.onDestroy();
	}
}
