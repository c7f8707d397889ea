/*
 * Lets the user pick and open a Bluetooth card reader, either by reopening the reader saved for
 * the current device type or by scanning for readers whose names begin with M35 or LD18. Scanning,
 * opening and reading run on worker threads and SDK callbacks, which report back through a Handler
 * that updates the list, progress bar and failure text on the UI thread. Once the reader opens,
 * onDevOpen either finishes at once or reads the serial number from user data and saves it with
 * the device. It then returns the serial to the caller, starts InitializationLandi, or finishes
 * with a success toast. The flags isSearching, isLinking and isOpened are shared across these
 * threads and decide what stopping and the back key must undo.
 */
package com.bramelin.mobile.ui.landi;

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

import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;
import com.bramelin.mobile.AppLog;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.adptr.ishua.BtAdapter;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.bramelin.mobile.utils.vo.DevizeInfo;
import com.bramelin.mobile.utils.vo.DevizeMode;
import com.bramelin.mobile.utils.vo.DevizeType;

@Deprecated
public class BtSearchLandi extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Handler message codes: FIND_* come from the scan, OPEN_DEVICE_* from opening the reader and
     * NEXT_STEP_* from reading the serial; handleMessage switches on them.
     */
    private static final int FIND_DEVICE_FINISH = 200;
    private static final int FIND_DEVICE_FAILED = -100;
    private static final int FIND_ONE_DEVICE = 100;
    /**
     * Has the same value as FIND_DEVICE_FINISH; as a request code, 200 gives an offset of 0 in
     * onDevOpen, so the activity finishes right after opening without reading the serial.
     */
    public static final int JUST_RECONN_DEV = 200;
    private ProgressBar progressBar;
    private Button startSearch;
    private ListView lvBluetooth;
    private BtAdapter bluetoothAdapter;
    private DevizeInfo chooseDevice; //用户选择的设备
    private boolean isSearching = false;
    private boolean isLinking = false;
    /**
     * Written from the SDK's open callback and read by onKeyDown on the UI thread to decide
     * whether the reader must be closed.
     */
    private volatile boolean isOpened = false;
    /**
     * Defaults to 0 when the caller passes no REQUEST_CODE extra; onDevOpen, getSn and onKeyDown
     * all branch on it.
     */
    private int requestCode; //请求的activityCode
    private TextView toLinkBt; //点击列表后，列表消失，显示需要连接的蓝牙
    private ImageView waitingForLink; //连接设备时显示

    private static final int OPEN_DEVICE_SUCCESS = 300;
    private static final int OPEN_DEVICE_FAILED = -300;

    private static final int NEXT_STEP_SUCCESS = 400;    //操作下一步
    private static final int NEXT_STEP_FAILED = -400;

    /**
     * Result code set when the serial is handed back to the caller in getSn, and on back press for
     * request code 904830.
     */
    public static final int RESULT_CODE = 904831;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, which is why it precedes super.onCreate and the layout
        // setup.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        //1.初始化界面
        AppLog.info("初始化界面！");
        setContentView(R.layout.search_bt_conn);
        TextView title = (TextView) findViewById(R.id.title_serach_bt);
        toLinkBt = (TextView) findViewById(R.id.to_link_bt);
        lvBluetooth = (ListView) findViewById(R.id.choose_blue_listview);
        progressBar = (ProgressBar) findViewById(R.id.choose_blue_progress_bar);
        startSearch = (Button) findViewById(R.id.choose_blue_start);
        waitingForLink = (ImageView) findViewById(R.id.waiting_link_bt);

        requestCode = getIntent().getIntExtra("REQUEST_CODE", 0); //获取从哪个Activity过来

        // Only the M35 and LD18 types look up a saved reader; any other current type leaves
        // chooseDevice null and falls through to the search screen.
        if ("M35".equals(AppContext.getCurrDevizeType())) {
            chooseDevice = AppContext.getDevizeInfo(this, DevizeType.M35, DevizeMode.BLUETOOTH);
        } else if ("LD18".equals(AppContext.getCurrDevizeType())) {
            chooseDevice = AppContext.getDevizeInfo(this, DevizeType.LD18, DevizeMode.BLUETOOTH);
        }
        // With a saved reader, the list, progress bar and search button are hidden and no
        // BtAdapter is created, so the list click and handler paths that use bluetoothAdapter are
        // never reached on this path.
        if (null != chooseDevice) {//说明已经连接过设备！直接通讯
            title.setText(R.string.search_conn_ing); //正在连接...xx设备!
            toLinkBt.setVisibility(View.VISIBLE);
            toLinkBt.setText(chooseDevice.name);
            waitingForLink.setVisibility(View.VISIBLE); //显示正在连接的图片
            lvBluetooth.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            startSearch.setVisibility(View.GONE);
            startOpenDev(chooseDevice);
        } else {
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

    /**
     * Shows msg in orange in place of the reader name and hides every other control, including the
     * search button, so no retry is offered from this screen.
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

    /**
     * Created on the UI thread, so messages sent from the worker threads and SDK callbacks are
     * handled there and may touch views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FIND_ONE_DEVICE:
                    //添加一个设备
                    bluetoothAdapter.addDevize((DevizeInfo) msg.obj);
                    break;
                case FIND_DEVICE_FINISH:
                    Tools.closeDialog();
                    isSearching = false;
                    startSearch.setText(R.string.search_bt_again);
                    progressBar.setVisibility(View.GONE);
                    break;
                case FIND_DEVICE_FAILED:  //失败搜索到对应设备
                    //结束搜索
                    Tools.closeDialog();
                    isSearching = false;
                    startSearch.setText(R.string.search_bt_again);
                    progressBar.setVisibility(View.GONE);
                    // Failure messages carry their text in msg.obj; a null obj is shown as an
                    // empty string.
                    showFailed(msg.obj == null ? "" : (String) msg.obj);
                    break;
                case OPEN_DEVICE_SUCCESS:
                    onDevOpen();
                    break;
                case OPEN_DEVICE_FAILED:
                    //连接失败
                    Tools.closeDialog();
                    showFailed(msg.obj == null ? "" : (String) msg.obj);
                    break;
                case NEXT_STEP_SUCCESS:
                    Tools.closeDialog();
                    Tools.showToast(BtSearchLandi.this, getString(R.string.search_conn_succ));
                    // Every reader found by the scan is recorded as DevizeType.M35, so the current
                    // type is set to M35 even for an LD18 reader.
                    AppContext.setCurrDevizeType(BtSearchLandi.this, DevizeType.M35);
                    finish();
                    break;
                case NEXT_STEP_FAILED:
                    Tools.closeDialog();
                    showFailed(msg.obj == null ? "" : (String) msg.obj);
                    break;

            }
        }
    };

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The waiting image's background is an AnimationDrawable; starting it on focus and
        // stopping it on focus loss ties the animation to the window being shown.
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
        // The single button toggles: it starts a scan when idle and stops the running one
        // otherwise.
        if (v.getId() == R.id.choose_blue_start) {
            if (!isSearching) {
                searchDevice();
            } /** 2.点击开始按钮事件 **/
            else {
                stopDev();
            }
        }
    }

    /**
     * <p>
     * 搜索设备
     * </p>
     */
    private void searchDevice() {
        // The UI switches to its searching state before the thread starts, so a second tap in the
        // meantime goes to stopDev.
        startSearch.setText(R.string.search_bt_stop);
        progressBar.setVisibility(View.VISIBLE);
        isSearching = true;
        new Thread() {
            @Override
            public void run() {
                try {
                    AppContext.landiMPOS.startSearchDev(new CommunicationManagerBase.DeviceSearchListener() {
                        @Override
                        public void discoverOneDevice(DeviceInfo oneDevice) {
                            //找到设备
                            if (null != oneDevice && null != oneDevice.getName()) {
                                AppLog.info(oneDevice.getName());
                                // Names outside the M35 and LD18 prefixes are dropped; both kept
                                // kinds become M35 Bluetooth DevizeInfo entries holding the SDK
                                // identifier and name.
                                if (oneDevice.getName().startsWith("M35") || oneDevice.getName().startsWith("LD18")) { //有些会搜出其他的设备，过滤掉
                                    DevizeInfo found = new DevizeInfo(DevizeType.M35, DevizeMode.BLUETOOTH);
                                    found.id = oneDevice.getIdentifier();
                                    found.name = oneDevice.getName();
                                    // Copies the field once, because onDestroy sets handler to
                                    // null; after that, late discoveries are dropped instead of
                                    // posted.
                                    Handler h = handler;
                                    if (null != h) {
                                        h.obtainMessage(FIND_ONE_DEVICE, found).sendToTarget();
                                    }
                                }
                            }
                        }

                        @Override
                        public void discoverComplete() {
                            UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FINISH);
                        }
                    }, false, true, 10000L);
                } catch (Exception e) {
                    AppLog.error("searchDevice,error:", e);
                    // An exception from starting the scan ends the search state and shows error
                    // E00 through showFailed.
                    UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED, getString(R.string.error_call_dev, ":E00"));
                }

            }
        }.start();
    }

    /**
     * <p>
     * 停止搜索设备
     * </p>
     */
    private void stopDev() {
        // Does nothing unless a scan is running, so onItemClick and onKeyDown can call it
        // unconditionally.
        if (isSearching) {
            AppLog.info("停止搜索..");
            startSearch.setText(R.string.search_bt_again);
            progressBar.setVisibility(View.GONE);
            new Thread() {
                @Override
                public void run() {
                    try {
                        AppContext.landiMPOS.stopSearchDev();
                    } catch (Exception e) {
                        AppLog.error("stopDev ,err:", e);
                        // A failure to stop is reported as OPEN_DEVICE_FAILED with code E01, which
                        // shows the failure text like a failed open.
                        UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED, getString(R.string.error_call_dev, ":E01"));
                    }
                }
            }.start();

            // Cleared right away on the UI thread, without waiting for the SDK to confirm that the
            // scan has stopped.
            isSearching = false;
            AppLog.info("停止搜索888");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
        // isLinking blocks repeat taps from opening a second reader while one open is in progress;
        // every failure path clears it again.
        if (!isLinking) {
            isLinking = true;
            //点击那个，返回哪个设备信息
            chooseDevice = bluetoothAdapter.getDevizeInfo(index);

            // Records whether the chosen reader is LD18 ("0") or not ("1"), because both kinds
            // share the M35 device type.
            if (chooseDevice.name.startsWith("LD18")) {
                AppContext.setLd18tag(this, "0");
            } else {
                AppContext.setLd18tag(this, "1");
            }

            AppLog.info("index" + index + ",click device:" + chooseDevice.name + ",mac:" + chooseDevice.id);
            Tools.showDialog(this);
            /** 2.点击设备事件 **/
            stopDev(); //结束搜索，进行通讯
            startOpenDev(chooseDevice); //打开设备
        }
    }

    /**
     * <p>
     * 创建蓝牙Socket通道
     * </p>
     */
    private void startOpenDev(DevizeInfo di) {
        //点击之后
        DeviceInfo device = new DeviceInfo();
        // Builds the SDK DeviceInfo from the saved or chosen reader's id and name on the Bluetooth
        // channel and opens it off the UI thread.
        device.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH);
        device.setIdentifier(di.id);
        device.setName(di.name);
        new Thread() {
            @Override
            public void run() {
                try {
                    isLinking = true;
                    AppLog.info("打开设备！");
                    openDev(device);
                } catch (Exception e) {
                    // A synchronous exception from openDevice is reported as E02; a failure
                    // reported by the SDK callback arrives as E03 instead.
                    isLinking = false;
                    AppLog.error("openDev ,err:", e);
                    UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED, getString(R.string.bt_conn_fail) + ":E02");
                }
            }
        }.start();
    }

    private void openDev(DeviceInfo di) {
        AppLog.info("open device..." + di.getName());

        AppContext.landiMPOS.openDevice(di, new BasicReaderListeners.OpenDeviceListener() {

            @Override
            public void openSucc() {
                AppLog.info("open device success");
                // isOpened is set before the message is posted, so a back press after this point
                // closes the reader.
                isOpened = true;
                UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_SUCCESS);
            }

            @Override
            public void openFail() {
                isLinking = false;
                //连接设备失败
                AppLog.info("open device failed");
                UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED, getString(R.string.bt_conn_fail) + ":E03");
            }
        });
    }

    /**
     * <p>
     * 验证该设备对应的sn，并且该sn是否存在异常
     * </p>
     */
    private void onDevOpen() {
        // Request codes 200 to 206 give offsets 0 to 6: for example 203 gives 3, so the reader is
        // saved and RESULT_OK returned at once. The default 0 gives -200 and goes on to read the
        // serial.
        int isComeFromTrans = requestCode - 200;
        if (0 == isComeFromTrans ||
                1 == isComeFromTrans ||
                2 == isComeFromTrans ||
                3 == isComeFromTrans ||
                4 == isComeFromTrans ||
                5 == isComeFromTrans ||
                6 == isComeFromTrans) {
            // Saves the reader even on this short path, so the next launch of onCreate reopens it
            // directly.
            AppContext.setDeviceInfo(false, chooseDevice, this); //选择完设备，保存设备
            setResult(RESULT_OK);
            AppLog.info("连接蓝牙后的处理！");
            AppLog.info("InitializationLandi---->JUST_RECONN_DEV..success");
            isLinking = false;
            AppContext.setCurrDevizeType(this, DevizeType.M35);
            finish();
        } else {
            new Thread() {
                @Override
                public void run() {
                    try {
                        getSn();
                    } catch (Exception e) {
                        isLinking = false;
                        UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED, getString(R.string.error_call_dev, ":E04"));

                    }
                }
            }.start();
        }
    }

    private void getSn() {
        // Reads user data slot 1 as the reader's serial number, with the 6000 value passed to the
        // SDK call; errors come back as E05 followed by the error code.
        AppContext.landiMPOS.getUserData(1, new BasicReaderListeners.GetUserDataListener() {
            @Override
            public void onError(int errCode, String errDesc) {
                AppLog.info("获取 sn ,errCode:" + errCode + ",:errDesc" + errDesc);
                UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED, getString(R.string.error_call_dev, ":E05#") + errCode);
                isLinking = false;
            }

            @Override
            public void onGetUserDataSucc(String userdata) {
                AppLog.info("获取sn succ:" + userdata);
                // For request codes 904830 and 90483 the serial is stored, put on the launching
                // intent as "sn" and returned with RESULT_CODE, skipping the initialization check.
                if (requestCode == 904830 || requestCode == 90483) { //满足条件直接结束
                    AppContext.setSn(BtSearchLandi.this, userdata);
                    AppContext.setDeviceInfo(false, chooseDevice, BtSearchLandi.this); //选择完设备，保存设备
                    Intent data = getIntent();
                    data.putExtra("sn", userdata); //特殊处理,回传sn
                    setResult(RESULT_CODE, data);
                    AppLog.info("InitializationLandi---->BtSearch..");
                    isLinking = false;
                    finish();
                } else {
                    //不是特殊的类型，则进行初始化
                    //判断 sn设备是否成功
                    boolean next = true; //进行下一步
                    // Initialization is skipped only when a stored serial exists, equals the one
                    // just read, and isInitSuccess is true; a new or different serial always leads
                    // to InitializationLandi.
                    if (!"".equals(AppContext.getSn()) && AppContext.getSn().equals(userdata)) { //本地配置文件中有签到成功标记
                        if (AppContext.isInitSuccess()) {
                            next = false;
                        }
                    }
                    // The serial and reader are saved before either branch, so the initialization
                    // screen and the success path both see the new values.
                    AppContext.setSn(BtSearchLandi.this, userdata);
                    AppContext.setDeviceInfo(false, chooseDevice, BtSearchLandi.this); //选择完设备，保存设备
                    if (next) {
                        isLinking = false;
                        Tools.closeDialog();
                        startActivity(new Intent(BtSearchLandi.this, InitializationLandi.class));
                        finish();
                    } else {
                        // An already initialized reader finishes through the handler, which shows
                        // the success toast and sets the device type.
                        UIHelper.sendMsgToHandler(handler, NEXT_STEP_SUCCESS);
                        isLinking = false;
                    }
                }
            }
        }, 6000);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean rb = false;
        if (KeyEvent.KEYCODE_BACK == keyCode) /** 4.按back键,退出设备搜索页面 **/
        {
            //1.结束搜索蓝牙
            stopDev();
            AppLog.info("停止搜索！");
            // The reader is closed if an open was started or has succeeded; closeDev runs on its
            // own thread, so finish does not wait for it.
            if (isLinking || isOpened) {
                closeDev();
            }
            //2.调用完设备返回
            if (requestCode == 904830) { //回传主动性
                AppLog.info("InitializationLandi---->BtSearch,BACK");
                // For 904830 the caller receives RESULT_CODE with no data, so it can tell a back
                // press from a returned serial, which carries the "sn" extra.
                setResult(RESULT_CODE, null);
            }
            finish();
            // Returning true consumes the back key so the default handling does not run as well.
            rb = true;
        } else {
            rb = super.onKeyDown(keyCode, event);
        }
        return rb;
    }

    /**
     * Only success is logged; the close listener shown handles no failure case.
     */
    private void closeDev() {
        new Thread() {
            @Override
            public void run() {
                AppContext.landiMPOS.closeDevice(new BasicReaderListeners.CloseDeviceListener() {
                    @Override
                    public void closeSucc() {
                        AppLog.info("close the M35 bluetooth --");
                    }
                });
            }
        }.start();
    }

    @Override
    protected void onPause() {
        if (null != this) {
            // Closes any progress dialog opened by onItemClick or getSn so it is not left on
            // screen once the activity leaves the foreground.
            Tools.closeDialog();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Clearing the handler lets the scan callback's null check drop results that arrive after
        // the activity is destroyed.
        handler = null;
        super.onDestroy();
    }
}
