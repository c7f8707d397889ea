/*
 * Connects the Bluetooth IC card reader through AppContext.AcApi. It either reopens a device
 * already stored in AppContext, or searches for devices whose name starts with "AC" and lets the
 * user tap one. Each SDK call runs on a new thread, and its listener posts a message code to
 * handler, which updates the views on the main thread and moves to the next step. Once the device
 * is open, onDevOpen either just records it, or reads the serial number to decide between
 * returning it to the caller, opening InitializationIC, or finishing with a success toast. The
 * isSearching and isLinking flags are shared between the UI thread and the worker threads to stop
 * repeated searches and taps.
 */
package com.bramelin.mobile.ui.ic;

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

import com.elvotro.android.lib.Logger;
import com.dornenex.pos.DeviceInfo;
import com.dornenex.pos.listener.CloseDeviceListener;
import com.dornenex.pos.listener.DeviceSearchListener;
import com.dornenex.pos.listener.GetUserDataListener;
import com.dornenex.pos.listener.OpenDeviceListener;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.R;
import com.bramelin.mobile.adptr.ishua.BtAdapter;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.bramelin.mobile.utils.vo.DevizeInfo;
import com.bramelin.mobile.utils.vo.DevizeMode;
import com.bramelin.mobile.utils.vo.DevizeType;

/**
 * 蓝牙设备查找，连接，搜索到的设备通过BtAdapter放在listview上
 * 点击某个设备后处理：
 * 	1,停止搜索并连接该设备
 *  2,获取sn号,若与本地记录不同或未初始化成功,进入初始化界面
 *  3,将sn号及当前设备信息记录到本地
 * */
public class BtSearchIC extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener{

	/**
	 * Result code set by getSn when the request code is 904830 or 90483, and by the back key when
	 * it is 904830.
	 */
	public static final int RESULT_CODE = 904831;
	public static final int JUST_RECONN_DEV = 200;//不用获取sn号，不用初始化的重连设备
	
	/**
	 * Values of Message.what posted to handler; negative values are the failure cases. They are
	 * never compared with requestCode, so FIND_DEVICE_FINISH sharing 200 with JUST_RECONN_DEV
	 * causes no clash.
	 */
	private static final int FIND_ONE_DEVICE = 100, FIND_DEVICE_FINISH = 200, FIND_DEVICE_FAILED = -100,
		OPEN_DEVICE_SUCCESS = 300, OPEN_DEVICE_FAILED = -300, NEXT_STEP_SUCCESS = 400, NEXT_STEP_FAILED = -400;
	
	private ListView lvBluetooth;
	private Button startSearch;
	private TextView toLinkBt;
	private ImageView waitingForLink; //waiting the link;
	private ProgressBar progressBar;
	
	private BtAdapter bluetoothAdapter;
	
	/**
	 * isLinking is set when a connection starts and cleared on every failure path and after each
	 * success path, so list taps are ignored meanwhile.
	 */
	private boolean isSearching = false, isLinking = false;
	
	private int requestCode;
	/**
	 * Either the device stored in AppContext or the list item the user tapped; it is saved via
	 * setDeviceInfo once the device is open.
	 */
	private DevizeInfo chooseDevice;//当前设备
	/**
	 * Last device found by a search; it is never reset, so it only records whether any "AC" device
	 * was found while this screen was open.
	 */
	private DevizeInfo newDevice;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to be called before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		Logger logger = Logger.getInstance(BtSearchIC.class);
		logger.setDebug(true);
		
		setContentView(R.layout.search_bt_conn);
		
		TextView title = ((TextView)findViewById(R.id.title_serach_bt));
		toLinkBt = ((TextView)findViewById(R.id.to_link_bt));
		lvBluetooth = ((ListView)findViewById(R.id.choose_blue_listview));
		progressBar = ((ProgressBar)findViewById(R.id.choose_blue_progress_bar));
		startSearch = ((Button)findViewById(R.id.choose_blue_start));
		waitingForLink = (ImageView)findViewById(R.id.waiting_link_bt);
		// A missing extra gives 0, which matches none of the special codes, so the full
		// serial-number check in getSn applies.
		requestCode = getIntent().getIntExtra("REQUEST_CODE", 0);
		LefuLogger.error("requestCode----------"+requestCode);
		//判断是否有指定蓝牙设备
		chooseDevice = AppContext.getDevizeInfo(this, DevizeType.IC, DevizeMode.BLUETOOTH);
		// With a stored device the list is skipped and never wired up, so bluetoothAdapter stays
		// null and no search can start on this path.
		if(chooseDevice != null){ //指定蓝牙设备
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
			//listview
			bluetoothAdapter = new BtAdapter(this);
			lvBluetooth.setAdapter(bluetoothAdapter);
			lvBluetooth.setOnItemClickListener(this);
			startSearch.setOnClickListener(this);
		}
	}

	/**
	 * Hides every control and leaves only the orange reason text, so from here the user can only
	 * leave with the back key.
	 */
	private void showFailed(String reason){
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
		// Relies on the background of waiting_link_bt being an AnimationDrawable; it runs in both
		// layouts, even when the image is hidden.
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
		switch (view.getId()) {
		case R.id.choose_blue_start:
			// The same button starts a search, or stops the one in progress.
			if(!isSearching){
				searchDevice();
			}else{
				stopDev();				
			}
			break;
		}
	}
	
	/**搜索*/
	private void searchDevice(){
		startSearch.setText(R.string.search_bt_stop);
		progressBar.setVisibility(View.VISIBLE);
		isSearching = true;
		
		new Thread(){
			public void run(){
				try {
					// Only names starting with "AC" are kept. Results and completion arrive on the
					// SDK's callback thread and are posted to handler, because the adapter and
					// views must be touched on the main thread.
					AppContext.AcApi.acI21bStartSearchDev(new DeviceSearchListener() {
							@Override
							public void discoverOneDevice(DeviceInfo deviceInfo) {
								if(deviceInfo != null && deviceInfo.getName() != null){
									LefuLogger.info(deviceInfo.getName());
									if(deviceInfo.getName().startsWith("AC")){
										DevizeInfo found = new DevizeInfo(DevizeType.IC, DevizeMode.BLUETOOTH);
										found.id = deviceInfo.getIdentifier();
										found.name = deviceInfo.getName();
										newDevice = found;
										UIHelper.sendMsgToHandler(handler, FIND_ONE_DEVICE, found);
									}
									
								}
							}
							
							@Override
							public void discoverComplete() {
								UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FINISH);
							}
						}, 
						false,
						true,
						6000L);
				} catch (Exception e) {
					LefuLogger.error("searchDevice,error:",e);
					UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED,getString(R.string.error_call_dev, "请尝试重新启动POS:E00"));
				}
			}
		}.start();		
		
	}
	
	/**
	 * The flag and views are reset at once, without waiting for the SDK stop call. A stop failure
	 * is reported as OPEN_DEVICE_FAILED and so shows the failure view.
	 */
	private void stopDev(){
		if(isSearching){
			LefuLogger.info("停止搜索..");
			startSearch.setText(R.string.search_bt_again);
			progressBar.setVisibility(View.GONE);
			new Thread(){
				public void run(){
					try {
						AppContext.AcApi.acI21bStopSearchDev();
					} catch (Exception e) {
						LefuLogger.error("stopDev ,err:", e);
						UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,getString(R.string.error_call_dev, ":E01"));
					}
				}
			}.start();
			isSearching = false;
			LefuLogger.info("停止搜索888");
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
		// While a connection is in progress, taps are ignored.
		if(!isLinking){
			
			chooseDevice = bluetoothAdapter.getDevizeInfo(index);
			LefuLogger.info("index"+index+",click device:"+chooseDevice.name+",mac:"+chooseDevice.id);
			Tools.showDialog(this);
			// The search is stopped before opening the chosen device.
			stopDev();
			startOpenDev(chooseDevice);
		}
	}
	
	/**
	 * 连接设备,设置连接标志位true(此刻不允许点击其余设备)
	 * */
	private void startOpenDev(DevizeInfo di){
		final DeviceInfo device = new DeviceInfo();
        device.setIdentifier(di.id);
        device.setName(di.name);
        // Set before the thread starts so that a second tap arriving at once is already rejected.
        isLinking = true;
        new Thread(){
        	public void run(){
        		try {
					openDev(device);
				} catch (Exception e) {
					isLinking = false;
					LefuLogger.error("openDev ,err:", e);
					UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,getString(R.string.bt_conn_fail)+":E02");
				}
        	}
        }.start();
	}
	
	/**
	 * Called on the worker thread started by startOpenDev; success posts OPEN_DEVICE_SUCCESS so
	 * that onDevOpen runs on the main thread.
	 */
	private void openDev(DeviceInfo device){
    	
    	LefuLogger.info("open device..."+device.getName());
    	
    	AppContext.AcApi.acI21bOpenDevice(device, new OpenDeviceListener() {
			@Override
			public void openSucc() {
				LefuLogger.info("open device success");
				UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_SUCCESS);
			}
			@Override
			public void onError(int errCode, String errMsg) {
				isLinking = false;
				LefuLogger.info("open device failed");
				UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,getString(R.string.bt_conn_fail)+errCode+" ： "+errMsg);
			}
		});
    }
	
	private void onDevOpen(){
		// Request codes 201 to 205 and 200 skip the serial check. For example, 203 gives 3, so the
		// device is recorded, RESULT_OK is set and the screen finishes. Any other code, such as 0,
		// goes on to getSn.
		int isComeFromTrans = requestCode-200;
		if(isComeFromTrans == 1 ||
		   isComeFromTrans == 2 ||
					   isComeFromTrans == 3 ||requestCode==JUST_RECONN_DEV||isComeFromTrans == 4 ||isComeFromTrans == 5){ //在交易模块界面
			AppContext.setDeviceInfo(false,chooseDevice, this);  //就将设备信息记下来
			setResult(RESULT_OK);// 设置结果
			LefuLogger.info("InitializationLandi---->JUST_RECONN_DEV..success");
			isLinking = false;
			AppContext.setCurrDevizeType(this,DevizeType.IC);
			finish();
			return ;
		}
		new Thread(){
			public void run(){
				try {
					getSn();
				} catch (Exception e) {
					isLinking = false;
					UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED, getString(R.string.error_call_dev, ":E04"));
				}
			}
		}.start();
		
	}
	
	private void getSn(){
		// Requests user data at index 1 and treats the returned string as the device serial
		// number.
		AppContext.AcApi.acI21bGetUserData(1, new GetUserDataListener() {
			@Override
			public void onGetUserDataSucc(final String sn) {
				LefuLogger.info("get the sn succ:"+sn);
				// For these two request codes, the sn is saved and returned in the calling intent
				// under "sn" with RESULT_CODE, with no initialization check.
				if(requestCode == 904830||requestCode == 90483){ //获取到sn号了即可 
					AppContext.setSn(BtSearchIC.this,sn);
					AppContext.setDeviceInfo(false,chooseDevice, BtSearchIC.this);
					Intent data = getIntent();
					data.putExtra("sn", sn);
					setResult(RESULT_CODE,data);
					LefuLogger.info("InitializationLandi---->BtSearch..");
					isLinking = false;
					finish();
					return ;
				}
				
				boolean needInit = false;//是否需要初始化
				//检测查询出来的SN号是否跟记录一模一样，且已经初始化成功(认为此POS已初始化成功)
				if(!"".equals(AppContext.getSn()) && AppContext.getSn().equals(sn)){
					if(!AppContext.isInitSuccess()){
						needInit = true;
					}
				}else{
					needInit = true;
				}
				//记录sn号,并记录当前设备信息(ID和名称等),判断是否需要初始化
				LefuLogger.error("更新本地sn配置-------------"+sn);
				// The sn and device are stored before branching, so InitializationIC starts with
				// the new values.
				AppContext.setSn(BtSearchIC.this,sn);
				AppContext.setDeviceInfo(false,chooseDevice, BtSearchIC.this);
				if(needInit){
					isLinking = false;
					startActivity(new Intent(BtSearchIC.this,InitializationIC.class));
					Tools.closeDialog();
					LefuLogger.error("跳转到初始化界面");
					finish();
				}else{
					UIHelper.sendMsgToHandler(handler, NEXT_STEP_SUCCESS);
					isLinking = false;
				}
			}
			@Override
			public void onError(int errCode, String errDesc) {
				LefuLogger.info("get sn ,errCode:"+errCode+",:errDesc"+errDesc);
				UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED, getString(R.string.error_call_dev, ":E05#") + errCode + " : " + errDesc);
				isLinking = false;
			}
		}, 6000);
	}
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and can touch views.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FIND_ONE_DEVICE:
				bluetoothAdapter.addDevize((DevizeInfo)msg.obj);
				break;
			case FIND_DEVICE_FINISH:
				isSearching = false;
				startSearch.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.GONE);
				// The "no device found" view appears only if no "AC" device has turned up since
				// this screen opened.
				if(newDevice==null){
					showFailed("未发现设备，请检查是否打开POS或POS电量是否充足");
				}
				break;
			case FIND_DEVICE_FAILED:
				isSearching = false;
				startSearch.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.GONE);
				String info = "";
				if(msg.obj!=null) info = (String)msg.obj;
				showFailed(info);
				break;
			// Continues with the serial-number step or an early finish, depending on requestCode.
			case OPEN_DEVICE_SUCCESS:
				onDevOpen();
				break;
			case OPEN_DEVICE_FAILED:
				Tools.closeDialog();
				info = "";
				if(msg.obj!=null) info = (String)msg.obj;
				showFailed(info);
				break;
			case NEXT_STEP_SUCCESS:
				Tools.closeDialog();
				Tools.showToast(BtSearchIC.this, getString(R.string.search_conn_succ));				
				AppContext.setCurrDevizeType(BtSearchIC.this,DevizeType.IC);
				finish();//成功则结束该界面
				break;
			case NEXT_STEP_FAILED:
				Tools.closeDialog();
				info = "";
				if(msg.obj!=null) info = (String)msg.obj;
				showFailed(info);
				break;
			}
		};
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back stops any search and closes the device if a connection is pending. For request code
		// 904830 it also sets RESULT_CODE with no data intent.
		if(KeyEvent.KEYCODE_BACK == keyCode){
			stopDev();
			if(isLinking)
				closeDev();
			if(requestCode == 904830){
				LefuLogger.info("InitializationLandi---->BtSearch,BACK");
				setResult(RESULT_CODE, null);
				
			}
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void closeDev(){
		new Thread(){
			public void run(){
				AppContext.AcApi.acI21bCloseDevice(new CloseDeviceListener() {
					@Override
					public void closeSucc() {
						LefuLogger.info("close the M35 bluetooth --");
					}
				});
			}
		}.start();
	}
	
	@Override
	protected void onPause() {
		// Closes the progress dialog whenever the screen loses the foreground, including when
		// InitializationIC starts.
		Tools.closeDialog();
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		this.handler = null;
		super.onDestroy();
	}
}
