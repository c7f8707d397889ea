/*
 * Finds nearby Bluetooth card terminals whose names start with MPOS, connects to the one the user
 * taps, and then either returns to the caller or runs the terminal's setup chain. Background
 * threads do the scanning, network calls and terminal commands, and report back through codes
 * posted to the main-thread handler, while terminal results arrive through MyQPOSServiceListener.
 * The setup chain reads the terminal id, updates parameters from the server, writes a master key
 * when a retry asks for one, signs in to get PIN and MAC keys, writes them to the terminal, and
 * stores batch and trace numbers on it. The flags isInit, initing and needUpdateMasterKey,
 * together with qpos_step, decide which branch each terminal callback takes, so the calls have to
 * happen in that order.
 */
package com.lansavex.bramelin.mobile.qpos;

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
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.adptr.ishua.BtAdapter;
import com.lansavex.bramelin.mobile.client.bean.ishua.BusinessIshuaAPIParamInitImpl;
import com.lansavex.bramelin.mobile.client.bean.ishua.RequestIshuaAPIParamInitBean;
import com.lansavex.bramelin.mobile.client.bean.ishua.ResponseIshuaAPIParamInitBean;
import com.lansavex.bramelin.mobile.client.bean.request.RequestTransBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.lansavex.bramelin.mobile.client.business.LsyBusinessIshuaAPITransImpl;
import com.lansavex.bramelin.mobile.client.core.TimeOutException;
import com.lansavex.bramelin.mobile.iso8583.ExtendPayBean;
import com.lansavex.bramelin.mobile.iso8583.PosMessageDecoder;
import com.lansavex.bramelin.mobile.iso8583.PosMessageEncoder;
import com.lansavex.bramelin.mobile.iso8583.UnionPayBean;
import com.lansavex.bramelin.mobile.iso8583.utils.MacCheckException;
import com.lansavex.bramelin.mobile.iso8583.utils.TransType;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeInfo;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeMode;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

/**
 * 蓝牙搜索并连接QPOS终端
 * <p/>
 * 连接成功后获取SN，再依次进行参数更新、写入主密钥、签到并写入工作密钥。
 */
public class LsyQPBtSearchQpos extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Result code handed back to the caller after the SN is read for request codes 904830 or
     * 90483, with the SN in the "sn" extra; back with request code 904830 also returns it, with no
     * data.
     */
    public static final int    RESULT_CODE        = 904831;    // 设置回调
    /**
     * A request code from 200 through 205 makes onDevOpen return RESULT_OK right after the link
     * opens, skipping the SN read and setup; 200 is the lowest value of that range.
     */
    public static final int    JUST_RECONN_DEV    = 200;       // 启动该界面的目的
    /**
     * Message codes for the handler: positive values mark progress and negative ones failures, and
     * every failure code except SIGN_IN_FAILED_NEED_MK carries a display string in msg.obj.
     * FIND_DEVICE_FINISH shares the value 200 with JUST_RECONN_DEV, but the two are used in
     * unrelated places.
     */
    private static final int   FIND_ONE_DEVICE          = 100;                                                  // 找到一个蓝牙设备
    private static final int   FIND_DEVICE_FAILED       = -100;                                // 查找设备时出错
    private static final int   FIND_DEVICE_FINISH       = 200;                             // 结束查找;
    private static final int   OPEN_DEVICE_FAILED       = -300;                             // 打开设备失败
    private static final int   OPEN_DEVICE_SUCCESS      = 300;                             // 打开设备成功
    private static final int   NEXT_STEP_FAILED         = -400;                             // next
    private static final int   NEXT_STEP_SUCCESS        = 400;                            // next
    private static final int   OPERATE_SUCCESS          = 500;                           // 操作终端成功
    private static final int   OPERATE_FAILED           = -500;                                // 操作终端失败

    /**
     * Codes for the parameter update and sign-in stage; the literal -402 used by updateArgs is one
     * more failure code with its own handler case.
     */
    private static final int   UPDATE_ARGS_SUCCESS      = 1;                    // 更新参数成功
    private static final int   UPDATE_ARGS_FAILED       = -1; // 更新参数失败
    /**
     * Sent when sign-in answers 96 or 97 before the third attempt, or when writing the work keys
     * fails; the handler counts these in injectMkNum and retries the parameter update with
     * master-key injection.
     */
    private static final int   SIGN_IN_FAILED_NEED_MK   = -3;	// 签到失败 原因是没写入主密钥
    private static final int   SIGN_IN_SUCCESS      	= 2;                            // 签到成功
    private static final int   SIGN_IN_FAILED           = -2;    // 签到失败

    private ListView           lvBluetooth;
    private ImageView waitingForLink;
    private Button             startSearch;
    private TextView toLinkBt;

    private ProgressBar        progressBar;



    private BtAdapter          bluetoothAdapter;
    private MeDevizeInfo       chooseDevice;
    /**
     * Set in onQposIdResult once the SN is known; when true the setup chain starts, otherwise
     * NEXT_STEP_SUCCESS opens the card screen directly.
     */
    boolean                    needInit         = false;
    /**
     * Read from the REQUEST_CODE extra: 200 to 205 ends after connecting, 904830 or 90483 ends
     * after reading the SN, and any other value runs the full setup.
     */
    private int                requestCode;                                  // 是映射标志。表示是哪个界面请求的该界面
    /**
     * Switches the start button between starting and stopping a scan.
     */
    private boolean            isSearching      = false;                          // 是否正在搜索中
    /**
     * Makes list taps be ignored while a connection attempt is under way; cleared when linking
     * ends or fails.
     */
    private boolean            isLinking        = false;                           // 是否正在连接
    /**
     * Installed on the shared AppContext.qpos service in onResume, so terminal results reach this
     * screen rather than whichever screen installed its listener earlier.
     */
    private QPOSService.QPOSServiceListener    inlistener       = new MyQPOSServiceListener();   // QPOS服务回调监听器
    /**
     * Starts at 1 and is only raised, by the SIGN_IN_FAILED_NEED_MK case; buildSigninData stops
     * asking for another master key once it equals 3, and the handler gives up with "R1" once it
     * passes 3.
     */
    private int                 injectMkNum     = 1;                     // 写入主密钥尝试的次数
    /**
     * Batch number from a successful sign-in; processBatchNo compares it with AppContext.batchNo
     * to choose between a new batch and the next trace number.
     */
    private String              responseBatchNo=null;
    private boolean             showLink = false;




    /**
     * PIN and MAC key material split from the sign-in reply by buildSigninData and consumed by
     * processSignIn on another thread.
     */
    private String macKey ;
    private String pinKey;

    /**
     * False until startInit is launched from onQposIdResult, and set back to false by startOpenDev
     * and OPERATE_SUCCESS; it selects which half of onQposIdResult handles the next terminal id
     * result.
     */
    private boolean isInit=false;
    /**
     * Tells onQposIdResult why getQposId was called: getSn sets GET_QPOSID and startSignIn sets
     * GET_BATCN_NO, while GET_INIT is only the starting value.
     */
    public QPOS_STEP qpos_step = QPOS_STEP.QPOS_STEP_GET_INIT;

    /**
     * Starts true and is cleared by SIGN_IN_FAILED, OPERATE_SUCCESS and OPERATE_FAILED; while
     * false, the master-key callback, the sign-in thread and the work-key callback stop advancing
     * the chain. Nothing in this class sets it back to true, so retrying after it clears needs a
     * new instance of the screen.
     */
    private boolean initing = true;

    /**
     * Sent to the server in setData: "1" on the first update from startInit, "0" on retries from
     * redoUpdateArgs. processUpdateArgs also reads it, going straight to sign-in on "1" and
     * writing the master key first otherwise.
     */
    private String needUpdateMasterKey = "1";// 参数更新请求中的主密钥更新标志

    /**
     * Held in qpos_step; each value names the purpose of the pending getQposId call.
     */
    enum QPOS_STEP {
        QPOS_STEP_GET_INIT, // -获取初始化
        QPOS_STEP_GET_QPOSID, // -获取qpos id
        QPOS_STEP_GET_BATCN_NO, // 获取商户批次号流水号
    }



    /**
     * Runs on the main thread, since the activity's fields are built there, so every UI change and
     * screen switch goes through it; worker threads post a what code and, for failures, a message
     * string in obj.
     */
    private Handler            handler          = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {

            switch (msg.what) {

                /** 更新参数 **/
                case UPDATE_ARGS_SUCCESS:
                    MeA.i("参数更新成功了！！");
                    // The next step depends on needUpdateMasterKey; see processUpdateArgs.
                    processUpdateArgs();
                    break;
                case UPDATE_ARGS_FAILED:

                    // Only a failed master-key write sends this: the init and update flags are
                    // cleared so the next connection repeats the parameter update, the saved
                    // Qpos/Bluetooth device info is replaced with a newly built one, and the link
                    // is dropped.
                    MeTools.closeDialog();
                    String akpResult6 = (String) msg.obj;
                    AppContext.setLsyInitSuccess(LsyQPBtSearchQpos.this, false);
                    AppContext.setLsyUpdateArgsSucc(LsyQPBtSearchQpos.this, false);
                    MeDevizeInfo dvInfo = new MeDevizeInfo(MeDevizeType.Qpos ,MeDevizeMode.BLUETOOTH );
                    AppContext.setMeDeviceInfo(true,dvInfo,LsyQPBtSearchQpos.this);
                    closeDev();
                    break;
                // 参数更新请求失败
                case -402:
                    // Server-side update failure from updateArgs: the reason is shown, but the
                    // link stays open and the update-success flag is left as it was.
                    MeTools.closeDialog();
                    AppContext.setLsyInitSuccess(LsyQPBtSearchQpos.this, false);
                    String updateArgsResult = (String) msg.obj;
                    MeTools.showToast(LsyQPBtSearchQpos.this, updateArgsResult);
                    MeA.e("AppConfig.UPDATE_ARGS_FAILED------->currentDevicetype--" + AppContext.getMeCurrDevizeType());
                    break;

                case SIGN_IN_FAILED:
                    // Final sign-in failure; clearing initing stops any terminal callback still in
                    // flight from continuing the chain.
                    MeTools.closeDialog();
                	progressBar.setVisibility(View.GONE);
                    String akpResult7 = (String) msg.obj;
                    AppContext.setLsyInitSuccess(LsyQPBtSearchQpos.this, false);
                    MeTools.showToast(LsyQPBtSearchQpos.this, akpResult7);
                    initing = false;
                    break;
                case SIGN_IN_SUCCESS:
                    // 把秘钥写进pos机
                    startProcessSignIn();
                    break;
                 case SIGN_IN_FAILED_NEED_MK:
                 	// Example with injectMkNum starting at 1: the first 96/97 reply raises it to 2
                 	// and retries, the second raises it to 3 and retries, and the third is turned
                 	// into SIGN_IN_FAILED by buildSigninData itself. Work-key failures also land
                 	// here, so the count can pass 3, and then the fixed reason "R1" is posted
                 	// instead of another retry.
                 	injectMkNum++;
                    if (injectMkNum > 3) {
                        MeTools.closeDialog();
                        // Drops retry requests still queued, so the failure is reported once.
                        handler.removeMessages(SIGN_IN_FAILED_NEED_MK);
                    	Message msg2 = new Message();
    					msg2.what = SIGN_IN_FAILED;
    					msg2.obj = "R1";
    					handler.sendMessage(msg2);
                    } else {
                     	redoUpdateArgs();
					}
                	break;

                case OPEN_DEVICE_SUCCESS:
                    // 打开设备成功,开始获取SN。。
                    MeA.i("打开设备成功A19");
                    // onDevOpen decides from requestCode whether the flow stops here or goes on to
                    // read the SN.
                    onDevOpen();
                    break;
                case OPEN_DEVICE_FAILED:
                    // 打开设备失败
                    MeTools.closeDialog();
                    showFailed((msg.obj == null ? "" : (String) msg.obj));
                    break;
                case NEXT_STEP_FAILED:
                    MeTools.closeDialog();
                    showFailed((msg.obj == null ? "" : (String) msg.obj));
                    break;

                case NEXT_STEP_SUCCESS:

                    // Opens QPSwipAndPIN with a copy of the launching intent plus business type
                    // 91, the amount to show and searchflag "yes", then closes this screen.
                    MeTools.closeDialog();
                    MeTools.showToast(LsyQPBtSearchQpos.this, getString(R.string.search_conn_succ));
                    AppContext.setLsyInitSuccess(LsyQPBtSearchQpos.this, true);
                    AppContext.updateOrders = true;
                    Intent intent = new Intent(getIntent());
                    intent.setClass(LsyQPBtSearchQpos.this, QPSwipAndPIN.class);
                    intent.putExtra("businessType", 91);
                    intent.putExtra("money", AppContext.lsyAmountForShow);
                    intent.putExtra("searchflag", "yes");
                    startActivity(intent);
                    LsyQPBtSearchQpos.this.finish();
                    break;
                case OPERATE_SUCCESS:
                    // The same switch to QPSwipAndPIN as NEXT_STEP_SUCCESS but without the amount
                    // extra; it is reached when onSetParamsResult reports success, and isInit is
                    // cleared for the next connection.
                    MeTools.closeDialog();
                    MeTools.showToast(LsyQPBtSearchQpos.this, getString(R.string.search_conn_succ));
                    MeA.i("终端初始化成功－跳去刷卡界面－isInit置为false");
                    isInit = false;
                    AppContext.setLsyInitSuccess(LsyQPBtSearchQpos.this, true);
                    AppContext.updateOrders = true;
                    Intent intent2 = new Intent(getIntent());
                    intent2.setClass(LsyQPBtSearchQpos.this, QPSwipAndPIN.class);
                    intent2.putExtra("businessType", 91);
                    intent2.putExtra("searchflag", "yes");
                    startActivity(intent2);
                    LsyQPBtSearchQpos.this.finish();
                    initing = false;
                    break;
                case OPERATE_FAILED:
                    MeTools.closeDialog();
                    String str = (String) msg.obj;
                    AppContext.setLsyInitSuccess(LsyQPBtSearchQpos.this, false);
                    MeA.i("初始化失败-----");
                    MeTools.showToast(LsyQPBtSearchQpos.this, str);
                    initing = false;
                    break;
                case FIND_DEVICE_FINISH: {
                    MeTools.closeDialog();

                    // Discovery ended, or Bluetooth was off; the button returns to its
                    // search-again label so the next tap starts a new scan.
                    isSearching = false;
                    startSearch.setText(R.string.search_bt_again);
                    progressBar.setVisibility(View.GONE);
                    break;
                }
                // 扫描到新的蓝牙设备消息
                case FIND_ONE_DEVICE: {
                    // Adds the found device to the list adapter, here on the main thread, because
                    // the scan receiver only posts the device.
                    bluetoothAdapter.addDevize((MeDevizeInfo) msg.obj);
                    break;
                }

                case FIND_DEVICE_FAILED: {
                    // Same reset as FIND_DEVICE_FINISH, after which the failure view replaces the
                    // list.
                    MeTools.closeDialog();
                    isSearching = false;
                    startSearch.setText(R.string.search_bt_again);
                    progressBar.setVisibility(View.GONE);
                    showFailed((msg.obj == null ? "" : (String) msg.obj));
                    break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before the content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        MeA.i("初始化界面！");
        MeA.e("onCreate------->currentDevicetype--"+AppContext.getMeCurrDevizeType());
        super.setContentView(R.layout.me_lsy_search_bt_conn);
        ((TextView) findViewById(R.id.main_head_title)).setText(R.string.tab_title_btsearch);
        ((ImageView) findViewById(R.id.main_head_back)).setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.main_head_back)).setOnClickListener(this);
        toLinkBt = (TextView) findViewById(R.id.to_link_bt);
        lvBluetooth = (ListView) findViewById(R.id.choose_blue_listview);
        progressBar = (ProgressBar) findViewById(R.id.choose_blue_progress_bar);
        startSearch = (Button) findViewById(R.id.choose_blue_start);
        waitingForLink = (ImageView) findViewById(R.id.waiting_link_bt);

        // Defaults to 0 when the extra is absent; 0 falls outside every special range, so the full
        // setup runs.
        requestCode = getIntent().getIntExtra("REQUEST_CODE", 0);
        // Preloads the stored Qpos/Bluetooth device; a list tap replaces it.
        chooseDevice = AppContext.getMeDevizeInfo(LsyQPBtSearchQpos.this, MeDevizeType.Qpos ,MeDevizeMode.BLUETOOTH);

        // 初始化界面
        waitingForLink.setVisibility(View.GONE);
        lvBluetooth.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        startSearch.setVisibility(View.VISIBLE);

        // The adapter starts empty and is filled by FIND_ONE_DEVICE messages.
        bluetoothAdapter = new BtAdapter(this);
        lvBluetooth.setAdapter(bluetoothAdapter);
        lvBluetooth.setOnItemClickListener(this);
        startSearch.setOnClickListener(this);
    }

    @Override
    protected void onResume(){
        super.onResume();
        MeA.e("onResume------->currentDevicetype--"+AppContext.getMeCurrDevizeType());
        // 把终端服务的回调切换到本界面的监听器
        if (AppContext.qpos != null && inlistener != null) {
            AppContext.qpos.initListener(inlistener);
        }
    }
    

    /**
     * Swaps the list, progress bar and search button for orange text with the reason; nothing here
     * shows them again, so the screen stays in this state until it is left.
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
        // Expects the waiting image's background to be an AnimationDrawable; the animation runs
        // only while the window has focus.
        AnimationDrawable anim = (AnimationDrawable) waitingForLink.getBackground();
        if (hasFocus) {
            anim.start();
        } else {
            anim.stop();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * 打开或者停止搜索
     *
     * @param view
     */
    @Override
    public void onClick(final View view) {
        // The start button toggles between starting a scan when idle and stopping it while
        // searching; the header back arrow stops any scan before closing.
        if (view.getId() == R.id.choose_blue_start) {
            if (!isSearching) {
                MeA.e("开始索搜设备------->currentDevicetype--"+AppContext.getMeCurrDevizeType());
                searchDevice();
            } else {
                stopDev();
            }
        }else if (view.getId() == R.id.main_head_back){
            stopDev();
            finish();
        }
    }

    /**
     * Bluetooth adapter of the running scan, fetched in the scan thread and set to null by
     * StopScanBTPos and refreshAdapter.
     */
    BluetoothAdapter mAdapter;

    /**
     * 搜索蓝牙设备
     */
    private void searchDevice(){
        MeA.i("扫描蓝牙！btlandi");
        // Drops any current terminal link first, so the scan starts from a disconnected service.
        AppContext.qpos.disconnectBT();
        startSearch.setText(R.string.search_bt_stop);
        progressBar.setVisibility(View.VISIBLE);
        isSearching = true;
        // The rest runs off the main thread; UI changes go through handler messages.
        new Thread() {
            @Override
            public void run() {
                try {
                    // 停止原来的设备搜索
                    StopScanBTPos();
                    mAdapter = BluetoothAdapter.getDefaultAdapter(); // 获取蓝牙适配器
                    MeA.i("蓝牙开始扫描！");
                    // When Bluetooth is off, the system enable prompt is shown and the scan ends
                    // at once, so the user must tap search again after enabling it.
                    if (!mAdapter.isEnabled()) {
                        Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE); // 打开蓝牙
                        startActivity(enabler);
                        UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FINISH);
                        return;
                    }
                    // A receiver left from an earlier scan is unregistered first, so only one
                    // receiver posts found devices.
                    if (recvBTScan != null) {
                        unregisterReceiver(recvBTScan);
                    }
                    recvBTScan = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            BluetoothDevice oneDevice;
                            String str_action = intent.getAction();

                            if (BluetoothDevice.ACTION_FOUND.equals(str_action)) {
                                oneDevice = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                                // 只保留名称以MPOS开头的设备
                                if (oneDevice != null && oneDevice.getName() != null && oneDevice.getName().startsWith("MPOS")) {
                                    // The device travels in the FIND_ONE_DEVICE message, and
                                    // the handler adds it to the list.
                                    MeDevizeInfo newDevice = new MeDevizeInfo(MeDevizeType.Qpos ,MeDevizeMode.BLUETOOTH );
                                    newDevice.id = oneDevice.getAddress();
                                    newDevice.name = oneDevice.getName();
                                    handler.obtainMessage(FIND_ONE_DEVICE, newDevice).sendToTarget();
                                }
                            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(str_action)) {// 代表整个搜索结束
                                // Unregisters this receiver and clears mAdapter before the handler
                                // resets the button.
                                onStopScanBTPos();
                                UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FINISH);
                            }
                        }
                    };
                    IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND); // 注册一个机制，用以找到设备时接收设备信息
                    filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                    registerReceiver(recvBTScan, filter); // 将机制注册
                    mAdapter.startDiscovery(); // 开始搜索设备
                } catch (Exception e) {
                    // Any exception here, including the one from a null default adapter on a
                    // device without Bluetooth, is shown as FIND_DEVICE_FAILED with code E00.
                    UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED,
                            getString(R.string.error_call_dev, ":E00"));
                }
            }

        }.start();


    }

    /**
     * Cancels a running discovery and forgets the adapter, so searchDevice fetches it again; a
     * second call does nothing because of the null check.
     */
    private void StopScanBTPos() {
        if (mAdapter != null) {
            mAdapter.cancelDiscovery();
            mAdapter = null;
        }
    }

    /**
     * Only clears the adapter reference; unlike StopScanBTPos it does not cancel discovery.
     */
    private void refreshAdapter() {
        if (mAdapter != null) {
            mAdapter = null;
        }
    }

    /**
     * Synchronized because the scan receiver, the stop thread and onDestroy can all reach it; the
     * null check and the reset make a second caller a no-op, which matters because unregistering a
     * receiver twice throws IllegalArgumentException.
     */
    private synchronized void onStopScanBTPos() {
        if (recvBTScan != null) {
            unregisterReceiver(recvBTScan);
            refreshAdapter();
            recvBTScan = null;
        }
    }

    /**
     * 停止搜索
     */
    private void stopDev() {
        // isSearching is cleared on the main thread at once, while cancelling and unregistering
        // run on a worker thread; an exception there shows error E01.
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
                        UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,
                                getString(R.string.error_call_dev, ":E01"));
                    }
                }

            }.start();
            isSearching = false;
        }
    }

    /**
     * 连接蓝牙设备
     */
    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int index, final long id) {
        // Taps are ignored while a connection attempt is flagged; the chosen device comes from the
        // adapter position, and the scan is cancelled before connecting.
        if (!isLinking) {
        	chooseDevice = bluetoothAdapter.getDevizeInfo(index);
            MeA.i("index" + index + ",click device:" + chooseDevice.name
                    + ",mac:" + chooseDevice.id);
            MeTools.showDialog(this);
            StopScanBTPos();
            startOpenDev(chooseDevice);
        }
    }

    // 打开设备
    private void startOpenDev(final MeDevizeInfo di) {
        new Thread() {
            @Override
            public void run() {
                MeDevizeInfo dd = di;
                try {
                    MeA.e("开始打开设备------->currentDevicetype--"+AppContext.getMeCurrDevizeType());
                    // isInit is reset so the terminal id result after this connection takes the
                    // SN-reading branch of onQposIdResult.
                    isInit = false;
                    isLinking = true;
                    MeA.i("dd.di------------------------>" + dd.id);
                    // openDev only starts the connection; success or failure comes later through
                    // onRequestQposConnected or onRequestNoQposDetected, and only exceptions
                    // thrown here are shown as E02.
                    openDev(dd);
                } catch (Exception e) {
                    isLinking = false;
                    UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,
                            getString(R.string.bt_conn_fail) + ":E02");
                }
            }
        }.start();

    }

    /**
     * Connects by the Bluetooth address, which the scan receiver stored in id.
     */
    private void openDev(MeDevizeInfo di) {

        // 蓝牙
        AppContext.qpos.connectBluetoothDevice(true, 25, di.id);
    }

    /**
     * 成功打开一个设备。从交易界面进入时直接返回，否则读取该设备的SN
     */
    private void onDevOpen() {
        // Request codes 200 to 205 give 0 to 5 here; for example 203 - 200 = 3 returns RESULT_OK,
        // while 206 or 904830 goes on to the SN read.
        int isComeFromTrans = requestCode - 200;
        if (isComeFromTrans == 0 || isComeFromTrans == 1
        		|| isComeFromTrans == 2 || isComeFromTrans == 3 
        		|| isComeFromTrans == 4 || isComeFromTrans == 5) {
            setResult(RESULT_OK);
            isLinking = false;
            finish();
        } else {
            // getSn only sends the request and the SN arrives in onQposIdResult; exceptions while
            // sending show E04.
            new Thread() {
                @Override
                public void run() {
                    try {
                        getSn();
                        MeA.i("getSn()-------------->" + isInit);
                    } catch (Exception e) {
                        isLinking = false;
                        UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED,
                                getString(R.string.error_call_dev, ":E04"));
                    }
                }

            }.start();
        }

    }

    /**
     * 获得sn
     */
    private void getSn(){
        // The step is set before the request so the callback treats the result as the plain SN
        // read.
        qpos_step = QPOS_STEP.QPOS_STEP_GET_QPOSID;
        AppContext.qpos.getQposId();
    }

    /**
     * 开始初始化
     */
    private void startInit(){
        MeA.i("进入初始化。。。。。。。。");
        new Thread() {

            @Override
            public void run() {
                try {
                    // A parameter update already recorded as successful skips straight to sign-in;
                    // otherwise the update runs first with the master-key flag at "1".
                    if (!AppContext.isUpdateArgsSucc()) {
                        //如果参数没有更新过
                    	needUpdateMasterKey = "1";
                        updateArgs();
                    } else {
                    	startSignIn();
                    }

                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
                            getString(R.string.error_call_dev, ":E07"));
                }

            }
        }.start();
    }



    private void updateArgs(){
        MeA.i("updateArgs进来了------------参数更新");
        MeA.e("参数更新------->currentDevicetype--"+AppContext.getMeCurrDevizeType());
        try {
            // Runs on a worker thread and blocks on the network call; every outcome, exceptions
            // included, becomes a handler message.
            RequestIshuaAPIParamInitBean paramBean = new RequestIshuaAPIParamInitBean();
            // field5 carries the device's unique id, and setData the saved SN with the master-key
            // flag.
            paramBean.field5=AppContext.getDevUniqueID();
            paramBean.setData(AppContext.getSn(), needUpdateMasterKey);
            MeA.i("AppContext.getSn()--->" + AppContext.getSn());
            MeA.i("debug-2"+paramBean.toString());
            BusinessIshuaAPIParamInitImpl businessIshuaAPIParamInitImpl = new BusinessIshuaAPIParamInitImpl();
            ResponseIshuaAPIParamInitBean backBean = businessIshuaAPIParamInitImpl
                    .send(paramBean);

            // Outer code "00" means success; encMasterMsg is stored before UPDATE_ARGS_SUCCESS is
            // posted because the next step may read it on another thread.
            if ("00".equals(backBean.responseCode)) {
                encMasterMsg = backBean.masterKeyValue;
                // 请求成功保存一些数据到本地
                AppContext.setLsyTerminalCode(LsyQPBtSearchQpos.this, backBean.terminalCode);
                AppContext.setLsyStoreCode(LsyQPBtSearchQpos.this, backBean.shopCode);
                AppContext.setMerchantName(LsyQPBtSearchQpos.this, backBean.customerName);

                AppContext.setLsyUpdateArgsSucc(LsyQPBtSearchQpos.this, true);
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_SUCCESS);

            } else if ("01".equals(backBean.responseCode)) {
                // Codes 01 to 05 map to set messages, and any other code is shown after a fixed
                // prefix; each uses -402, which leaves the link open.
                UIHelper.sendMsgToHandler(handler, -402,
                        getString(R.string.login_overdue));

            } else if ("02".equals(backBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, -402,
                        getString(R.string.error_request,
                                getString(R.string.error_phone_mac)));

            } else if ("03".equals(backBean.responseCode)) {
            	MeA.e("设备与登录的商户不匹配------->currentDevicetype--"+AppContext.getMeCurrDevizeType());
                UIHelper.sendMsgToHandler(handler, -402,
                        getString(R.string.params_update_failed_01));
            } else if ("04".equals(backBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, -402,
                        getString(R.string.params_update_failed_02));
            } else if ("05".equals(backBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, -402,
                        getString(R.string.params_update_failed_03));
            } else {
                UIHelper.sendMsgToHandler(handler, -402, "01?"
                        + backBean.responseCode);
            }

        } catch (TimeOutException e) {
            // A timeout is shown as no network connection.
            UIHelper.sendMsgToHandler(handler, -402,
                    getString(R.string.network_not_connected));
        } catch (MacCheckException e) {
            // errorType 1 selects the phone-side MAC message, any other value the ISO 8583 MAC
            // message.
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, -402,
                        getString(R.string.error_phone_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, -402,
                        getString(R.string.error_msg_8583_mac));
            }
        } catch (Exception e) {
            UIHelper.sendMsgToHandler(handler, -402, ":E071");
        }

    }

    /**
     * Master key ciphertext and check value from the last successful parameter update; only
     * injectMasterKey reads it.
     */
    private String encMasterMsg;// 主密钥的密文及校验值


    /**
     * 写入主密钥
     */
    public void injectMasterKey() {
        // keyProcess inserts 16 zero characters after the first 16; the hex form is then cut into
        // characters 0 to 31 for the key and 32 to 39 for the check value, which is padded with
        // eight zeros.
        byte[] mk = keyProcess(encMasterMsg);
        MeA.i("MK是什么呢？");
        String temp = QPOSUtil.byteArray2Hex(mk);
        MeA.i("temp是什么呢？");
        String key = temp.substring(0, 32);
        MeA.i("-----key是什么呢？");
        String checkValue = temp.substring(32, 40) + "00000000";
        MeA.i(checkValue + "-----checkValue是什么呢？");

        // The outcome arrives in onReturnSetMasterKeyResult, which goes on to sign-in.
        AppContext.qpos.setMasterKey(key,checkValue, 0, 5);
    }

    private void processUpdateArgs() {
        new Thread() {
            @Override
            public void run() {
                try {
                	// With "1" the server-side update is enough and sign-in follows at once; with
                	// "0" the new master key is written first, and sign-in follows from
                	// onReturnSetMasterKeyResult.
                	if("1".equals(needUpdateMasterKey)){
                    	MeA.i("开始签到");
                    	startSignIn();
                	}else{
                		MeA.i("更新主密钥");
                		injectMasterKey();
                	}
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
                            getString(R.string.error_call_dev, ":E08"));
                }

            }
        }.start();
    }

    private void startSignIn(){
        // 获取签到数据
        qpos_step = QPOS_STEP.QPOS_STEP_GET_BATCN_NO;
        // Sign-in begins by reading the terminal id again so its current merchantId can be parsed;
        // the GET_BATCN_NO step makes onQposIdResult take batch and trace numbers from it and then
        // call buildSigninData.
        AppContext.qpos.getQposId();
        MeA.i("正式的开始签到");
    }

    /**
     * 签到
     */
    public void buildSigninData() {
        MeA.e("启动签到线程------->currentDevicetype--"+AppContext.getMeCurrDevizeType());

        try {

            // The message is built from the trace and batch numbers that onQposIdResult just read
            // from the terminal and the terminal and store codes saved by updateArgs.
            ExtendPayBean extendPayBean = new ExtendPayBean();
            UnionPayBean unionPayBean = new UnionPayBean();
            extendPayBean.setTransType(TransType.SIGN_IN);
            //设置系统跟踪号
            unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
            unionPayBean.setCardAcceptorTerminalId(AppContext.getLsyTerminalCode());
            unionPayBean.setCardAcceptorId(AppContext.getLsyStoreCode());
            MeA.e("41域--------------》" + AppContext.getLsyTerminalCode());
            MeA.e("42域--------------》" + AppContext.getLsyStoreCode());
            // Fixed values for the sign-in message type, network management code and operator.
            unionPayBean.setMsgTypeCode("00");
            unionPayBean.setBatchNo(AppContext.batchNo);
            unionPayBean.setNetMngInfoCode("001");
            unionPayBean.setOperator("01 ");
            extendPayBean.setUnionPayBean(unionPayBean);

            // The encoded bytes are wrapped with the device id and sent through the transaction
            // service; the call blocks this worker thread.
            byte[] reqData = PosMessageEncoder.encoding(extendPayBean, null);
            LsyBusinessIshuaAPITransImpl businessIshuaAPITransImpl = new LsyBusinessIshuaAPITransImpl();

            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5=AppContext.getDevUniqueID();
            requestTransBean.setData(reqData, null, null);
            MeA.i("requestTransBean---->"+requestTransBean.toString());
            ResponseTransBean responseTransBean = businessIshuaAPITransImpl
                    .send(requestTransBean);

            // There are two levels of response code: the outer one from the service wrapper and
            // the inner one from the decoded ISO 8583 reply.
            if ("00".equals(responseTransBean.responseCode)) {
                UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(
                        responseTransBean.msg8583, null);

                MeA.i("resUnionPayBean.getResponseCode()---:"
                        + resUnionPayBean.getResponseCode());
                if ("00".equals(resUnionPayBean.getResponseCode())){

                    responseBatchNo = resUnionPayBean.getBatchNo();
                    String switchData = resUnionPayBean.getSwitchingData();
                    MeA.i("签到成功---:");
                    // 前半部分为PIN密钥，后半部分为MAC密钥
                    int lenLength = switchData.length() / 2;
                    pinKey = switchData.substring(0, lenLength).toString();
                    macKey = switchData.substring(lenLength, switchData.length());

                    UIHelper.sendMsgToHandler(handler, SIGN_IN_SUCCESS);

                } else if("97".equals(resUnionPayBean.getResponseCode())||"96".equals(resUnionPayBean.getResponseCode())){

                    MeA.i("签到失败ResponseCode---96/97");
                    // Replies 96 and 97 are taken as needing a new master key: a retry through
                    // SIGN_IN_FAILED_NEED_MK is requested unless injectMkNum has reached 3.
                    if (injectMkNum == 3){
                        UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
                                getString(R.string.bind_dev_delay10));
                    }else {
                        UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
                    }

				}else if ("03".equals(resUnionPayBean.getResponseCode())){
                    MeA.i("签到失败ResponseCode---03");
                    // Reply 03 clears the update-success flag so the next setup runs the parameter
                    // update again.
                    AppContext.setLsyUpdateArgsSucc(LsyQPBtSearchQpos.this, false);
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
                            getString(R.string.init_sign_in_err_03));
                } else {
                    MeA.i("签到失败ResponseCode---其他返回值");
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "033?"
                            + resUnionPayBean.getResponseCode());
                }

            }else if ("01".equals(responseTransBean.responseCode)){
                MeA.i("签到失败未登录或登录超时");
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
                        getString(R.string.login_overdue));

            }else{
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "04f?"
                        + responseTransBean.responseCode);

            }
        } catch (TimeOutException e) {
            MeA.e("签到失败超时");
            UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
                    getString(R.string.network_not_connected));
        } catch (MacCheckException e) {
        	MeA.e("签到失败MacCheckException", e);
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
                        getString(R.string.error_phone_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
                        getString(R.string.error_msg_8583_mac));
            }
        } catch (Exception e) {
        	MeA.e("签到失败Exception", e);
            UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "055?"
                    + e.getMessage());
        }
    }

    private void startProcessSignIn(){
        new Thread() {
            @Override
            public void run() {
                try {
                    // Writing the keys runs off the main thread; any exception shows E09.
                    processSignIn();
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
                            getString(R.string.error_call_dev, ":E09"));
                }
            }
        }.start();
    }

    /**
     * 处理签到结果：把PIN密钥和MAC密钥写入终端
     */
    protected void processSignIn() {

        // Each hex string below is cut into a 32-character key and an 8-character check value
        // padded with eight zeros, so each must be at least 40 characters long.
        byte[] mac =keyProcess(macKey);
        byte[] pin =keyProcess(pinKey);

        String str_pin = QPOSUtil.byteArray2Hex(pin);
        String str_mac = QPOSUtil.byteArray2Hex(mac);
        StringBuilder sb_pin = new StringBuilder(str_pin.substring(0, 32));
        // 校验值后补8个0
        StringBuilder sb_pin_check = new StringBuilder(str_pin.substring(32, 40) ).append("00000000");
        StringBuilder sb_mac = new StringBuilder(str_mac.substring(0, 32));
        StringBuilder sb_mac_check = new StringBuilder(str_mac.substring(32, 40)).append("00000000");

        // The MAC key is held in tck and saved to AppContext only after the terminal confirms the
        // work-key update.
        tck = sb_mac.toString();
        // The PIN key and its check value fill both of the first two argument pairs and the MAC
        // pair the third; the outcome arrives in onRequestUpdateWorkKeyResult.
        AppContext.qpos.udpateWorkKey(
                sb_pin.toString(),
                sb_pin_check.toString(),
                sb_pin.toString(),
                sb_pin_check.toString(),
                sb_mac.toString(),
                sb_mac_check.toString(),
                0 , 5);

    }

    /**
     * MAC key hex waiting for confirmation in onRequestUpdateWorkKeyResult.
     */
    String tck = "";


    /**
     * 写入流水号和批次号
     **/
    public void processBatchNo() {

        // A batch number that differs from the terminal's starts a new batch with trace 000001;
        // the same batch keeps it and advances the trace, so 000045 gives 46, which
        // MeTools.formatSystemTrackingNo formats. Either way the terminal's merchant id is
        // rewritten.
        if (!AppContext.batchNo.equals(responseBatchNo)) {
            // 写入流水号
            AppContext.systemTrackingNumber = "000001";
            //写入批次号到本地
            AppContext.batchNo = responseBatchNo;
            //把批次号写入到POS机
            writeBatchNo(responseBatchNo);
        }else {
            int systemTrackingNo = Integer.parseInt(AppContext.systemTrackingNumber)+1;
            AppContext.systemTrackingNumber = MeTools.formatSystemTrackingNo(systemTrackingNo);
            //写入流水号
            writeSystemNo(AppContext.systemTrackingNumber);
        }
    }

    private void writeBatchNo(String formatBatchNo) {
        String batchNo = formatBatchNo;
        MeA.i("context====" + AppContext.systemTrackingNumber);
        // The layout is batch number, trace number, then 000, which onQposIdResult reads back as
        // characters 0 to 5 and 6 to 11; batch 000123 with trace 000001 gives 000123000001000.
        String merchantIDStr = batchNo + AppContext.systemTrackingNumber + "000";
        // The string's bytes are hex-encoded before being sent to the terminal.
        AppContext.qpos.setMerchantID(QPOSUtil.byteArray2Hex(merchantIDStr.getBytes()),
                5);
    }

    /**
     * 更新批次流水串
     **/
    private void writeSystemNo(String systemNo) {
        // Builds the same layout from responseBatchNo and the already advanced
        // AppContext.systemTrackingNumber; in processBatchNo's else branch those hold the batch in
        // use and the new trace.
        MeA.i("context====" + AppContext.systemTrackingNumber);
        String merchantIDStr = responseBatchNo + AppContext.systemTrackingNumber + "000";
        AppContext.qpos.setMerchantID(QPOSUtil.byteArray2Hex(merchantIDStr.getBytes()),
                5);

    }

    /**
     * Receiver of the running scan, or null; searchDevice sets it and only onStopScanBTPos sets it
     * back to null.
     */
    private BroadcastReceiver recvBTScan        = null;

    /**
     * Six callbacks do work: the terminal id result, connection and no-terminal events, work-key
     * result, parameter result and master-key result; the others have empty bodies.
     */
    class MyQPOSServiceListener implements QPOSService.QPOSServiceListener {

        @Override
        public void onDoTradeResult(QPOSService.DoTradeResult result, Hashtable<String,String> decodeData){

        }

        @Override
        public void onRequestWaitingUser() {
        }

        @Override
        public void onQposIdResult(Hashtable<String, String> posIdTable) {
            String sn;

           // isInit false means this result answers getSn after a new connection, and true means
           // it answers startSignIn during setup; both halves copy isKeyboard and split merchantId
           // into batch and trace numbers.
           if(!isInit){
               MeA.i("连接蓝牙进回调方法-------》获取sn进回调方法");
                String posId = posIdTable.get("posId");
                // posId needs at least 20 characters; characters 4 to 19 form the 16-character SN.
                sn = posId.substring(4, 20);
                String merchantId=posIdTable.get("merchantId");
                AppContext.qposisKeyboard = posIdTable.get("isKeyboard");
                MeA.i("get the sn succ:" + sn);
                MeA.i(posIdTable + "--A19---qposisKeyboard++");
                MeA.i(merchantId + "--A19---merchantId++");
                 // A null or empty merchantId resets batch and trace to 000000; otherwise
                 // characters 0 to 5 are the batch and 6 to 11 the trace, so it needs at least 12
                 // characters. Example: 000123000045000 gives batch 000123 and trace 000045.
                 if(merchantId==null || "".equals(merchantId))
                 {
                     AppContext.batchNo="000000";
                     AppContext.systemTrackingNumber="000000";
                 }else
                 {
                     MeA.i("连接pos成功了 ！！");
                     String sb_pc = merchantId.substring(0, 6);
                     AppContext.batchNo=sb_pc;
                     String sb_ls = merchantId.substring(6, 12);
                     AppContext.systemTrackingNumber=sb_ls;
                 }
                 switch (qpos_step) {
                case QPOS_STEP_GET_QPOSID:

                     // Callers that only want the SN get it in the sn extra with RESULT_CODE, the
                     // SN is saved, and the screen closes.
                     if(requestCode==904830||requestCode==90483)
                     {    AppContext.setSn(LsyQPBtSearchQpos.this, sn);
             			MeA.i("A--------");
         				Intent data = getIntent();
         				data.putExtra("sn",sn);
         				setResult(RESULT_CODE, data);
         				MeA.i("InitializationLandi---->BtSearch..");
                     	isLinking = false;
                        finish();
                     }
                 else
                     {
                 		MeA.i("getSn --A19---" + AppContext.getSn()+ "SN-a19--" + sn);
                         if(!"".equals(AppContext.getSn())&&AppContext.getSn().equals(sn)){
                             needInit = true;
                         }else{
                             needInit = true;
                         }
                         
                         // The SN is saved before setup because updateArgs sends it to the server.
                         AppContext.setSn(LsyQPBtSearchQpos.this, sn);

                         if(needInit){
                         	isLinking = false;
                             // 启动初始化流程
                             MeA.i("蓝牙连接成功。。。。准备进入初始化流程。。。。isInit置为true");
                             MeA.e("蓝牙连接成功------->currentDevicetype--"+AppContext.getMeCurrDevizeType());
                             // isInit becomes true right after the setup thread is launched, so
                             // the next terminal id result takes the setup half.
                             startInit();
                             isInit=true;
                         }else{
                        	// 到这里，启动成功，直接返回
	             			UIHelper.sendMsgToHandler(handler, NEXT_STEP_SUCCESS);
	             			isLinking = false;
                         }
                     }
                    break;
                case QPOS_STEP_GET_BATCN_NO:
                    break;
                }

           }else {
             //初始化进回调方法-------》启动签到线程
               AppContext.qposisKeyboard = posIdTable.get("isKeyboard");
               String merchantId=posIdTable.get("merchantId");
               if (merchantId == null || "".equals(merchantId)) {
                   AppContext.batchNo="000000";
                   AppContext.systemTrackingNumber="000000";
               }else{
                   String sb_pc = merchantId.substring(0, 6);
                   AppContext.batchNo=sb_pc;
                   String sb_ls = merchantId.substring(6, 12);
                   AppContext.systemTrackingNumber=sb_ls;
               }
               AppContext.qposisKeyboard = posIdTable.get("isKeyboard");

             switch (qpos_step) {
           		case QPOS_STEP_GET_QPOSID:
                    break;
           		case QPOS_STEP_GET_BATCN_NO:
           			// Sign-in runs on its own thread because buildSigninData blocks on the
           			// network; it is skipped once initing has been cleared.
           			new Thread() {
                        @Override
                        public void run() {
                        	MeA.i("初始化进回调方法-------》启动签到线程");
                            if(initing){
                                buildSigninData();
                            }
                        }
                    }.start();
                    break;
           		}
             }
        }

        @Override
        public void onRequestFinalConfirm() {

        }

        @Override
        public void onRequestSetAmount(){

        }
        @Override
        public void onRequestSelectEmvApp(ArrayList<String> appList) {

        }

        @Override
        public void onRequestIsServerConnected() {

        }

        @Override
        public void onRequestSignatureResult(byte[] arg0) {
        }

        @Override
        public void onRequestTransactionResult(QPOSService.TransactionResult transactionResult) {

        }

        @Override
        public void onRequestTransactionLog(String tlv) {
        }

        @Override
        public void onRequestOnlineProcess(String tlv) {

        }

        @Override
        public void onRequestTime() {
        }

        @Override
        public void onRequestDisplay(QPOSService.Display displayMsg) {
        }

        @Override
        public void onRequestCalculateMac(String calMac) {
        }

        @Override
        public void onRequestQposDisconnected(){
        }

        @Override
        public void onRequestQposConnected() {
            MeA.i("---11111---onRequestQposConnected");
            // With the link up, the handler continues with onDevOpen on the main thread.
            UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_SUCCESS);
        }

        @Override
        public void onError(QPOSService.Error errorState) {
        }

        @Override
        public void onEmvICCExceptionData(String tlv) {

        }

        @Override
        public void onBluetoothBonded() {

        }

        @Override
        public void onBluetoothBonding() {

        }

        @Override
        public void onBluetoothBondFailed() {

        }

        @Override
        public void onBluetoothBondTimeout() {

        }

        @Override
        public void onQposInfoResult(Hashtable<String, String> posInfoData) {
        }

        @Override
        public void onGetCardNoResult(String cardNo) {
        }

        @Override
        public void onRequestSetPin() {
        }

        @Override
        public void onRequestBatchData(String tlv) {
        }

        @Override
        public void onGetPosComm(int amoung, String comminfo, String randomnum) {

        }

        @Override
        public void onPinKey_TDES_Result(String result) {
        }

        @Override
        public void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult result) {

        }

        @Override
        public void onUpdateMasterKeyResult(boolean arg0,Hashtable<String, String> data)
        {

        }

        @Override
        public void onReturnNFCApduResult(boolean arg0, String arg1, int arg2) {

        }

        @Override
        public void onReturnPowerOffNFCResult(boolean arg0) {

        }

        @Override
        public void onReturnPowerOnNFCResult(boolean arg0, String arg1,String arg2, int arg3) {

        }

        @Override
        public void onReturnApduResult(boolean arg0, String arg1, int arg2) {

        }

        @Override
        public void onReturnPowerOffIccResult(boolean arg0) {

        }

        @Override
        public void onReturnPowerOnIccResult(boolean arg0, String arg1,
                                             String arg2, int arg3) {

        }

        @Override
        public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult updateInformationResult) {

            // On success the MAC key is stored and, while setup is active, batch and trace numbers
            // are written; any other result counts as one more master-key retry.
            if(updateInformationResult == QPOSService.UpdateInformationResult.UPDATE_SUCCESS){

                AppContext.setTck(LsyQPBtSearchQpos.this,tck);
                if( initing ) processBatchNo();

            }else{// 工作密钥写入失败，重新更新参数
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
            }

        }

        @Override
        public void onReturnGetPinResult(Hashtable<String, String> result) {

        }

        @Override
        public void onReadBusinessCardResult(boolean success, String businessCard) {

        }

        @Override
        public void onWriteBusinessCardResult(boolean success) {

        }

        @Override
        public void onReturnCustomConfigResult(boolean isSuccess, String result) {

        }

        @Override
        public void onRequestNoQposDetected() {
            // No terminal answered the connection attempt; the failure view shows E03.
            UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,
                    getString(R.string.bt_conn_fail) + ":E03");

        }

        @Override
        public void onSetParamsResult(boolean isSuccess,Hashtable<String, Object> arg1) {
            // Success finishes setup and opens the card screen, while failure shows E14.
            if(isSuccess){
                UIHelper.sendMsgToHandler(handler,OPERATE_SUCCESS);
            }else{
                UIHelper.sendMsgToHandler(handler,OPERATE_FAILED,
                        getString(R.string.error_call_dev, ":E14#") + "onSetParamsResult");
            }
        }

        @Override
        public void onReturnDownloadRsaPublicKey(HashMap<String, String> arg0) {

        }

        @Override
        public void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> arg0) {

        }

        @Override
        public void onConfirmAmountResult(boolean arg0) {

        }

        @Override
        public void onReturnSetMasterKeyResult(boolean isSuccess) {
             //isSuccess 主密钥是否写入成功
            MeA.i("onReturnSetMasterKeyResult:---A19---- " + isSuccess +",initing: "+ initing);
            // Once the master key is written, sign-in starts from here while setup is active;
            // failure posts UPDATE_ARGS_FAILED, which also clears the init flags and disconnects.
            if (isSuccess) {
                if (initing){
                    startSignIn();
                }
            }else {
                UIHelper.sendMsgToHandler(handler,UPDATE_ARGS_FAILED,
                        getString(R.string.error_call_dev, ":E15#") + "12");
            }

        }

        @Override
        public void onReturnSetSleepTimeResult(boolean isSuccess) {

        }

        @Override
        public void onGetInputAmountResult(boolean arg0, String arg1) {

        }

        @Override
        public void onReturnReversalData(String tlv) {

        }

        @Override
        public void onReturniccCashBack(Hashtable<String, String> arg0){

        }

        @Override
        public void onLcdShowCustomDisplay(boolean arg0) {

        }

        @Override
        public void onCbcMacResult(String result) {

        }

    }

    private void redoUpdateArgs(){
        new Thread() {

            @Override
            public void run() {
            	// Flag "0" makes processUpdateArgs write the new master key after the update
            	// instead of going straight to sign-in.
            	needUpdateMasterKey = "0";
                updateArgs();
            }
        }.start();
    }

    /**
     * 密钥转换：在前16位之后插入16个0
     *
     * @param enMk
     * @return
     */
    private byte[] keyProcess(String enMk) {
        String keyStr = enMk;
        // Example: 0123456789ABCDEF followed by 11223344 becomes 0123456789ABCDEF, sixteen zeros,
        // then 11223344; the input needs at least 16 characters, and the result is decoded from
        // hex into bytes.
        String enKey = keyStr.substring(0, 16);
        enKey = enKey + "0000000000000000";
        enKey = enKey + keyStr.substring(16, keyStr.length());
        byte[] dataBt = MeTools.hexString2ByteArray(enKey);
        return dataBt;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = false;
        // Back stops any scan, drops a link still being set up, and for request code 904830 sets
        // RESULT_CODE with no data before closing; returning true stops the default back handling.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            stopDev();
            if (isLinking) {
                closeDev();
            }
            if(requestCode == 904830){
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
     * 关闭连接
     */
    private void closeDev() {
        new Thread() {
            @Override
            public void run() {
                // Disconnecting runs on a worker thread so the Bluetooth call does not block the
                // main thread.
                AppContext.qpos.disconnectBT();
            }

        }.start();
    }

    @Override
    protected void onPause() {
        // The progress dialog is closed whenever the screen leaves the foreground, even in the
        // middle of setup.
        MeTools.closeDialog();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The scan receiver is unregistered so it does not outlive the activity, the handler
        // reference is dropped, and the current device type is reset to NULL.
        onStopScanBTPos();
        handler = null;
        AppContext.setMeCurrDevizeType(this, MeDevizeType.NULL);
        super.onDestroy();
    }
}
