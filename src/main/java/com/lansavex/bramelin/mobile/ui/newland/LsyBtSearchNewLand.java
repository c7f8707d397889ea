/*
 * Lets the user scan for Bluetooth card terminals whose name starts with ME30, connect to one, and
 * then either return to the caller or prepare the terminal before opening the card-swipe screen.
 * Device-library calls and network requests run on worker threads and report through callbacks,
 * which post what-codes to one Handler on the UI thread; that handler updates the list, shows
 * failures and moves the flow on or ends it. After connecting, the terminal serial number (SN) is
 * read and the request code decides what follows. Initialisation runs a parameter update, an
 * optional master key injection, a batch/trace read from terminal slot 1, a network sign-in, a
 * working key injection and a write of the next batch/trace back to slot 1. The steps share the
 * isSearching and isLinking flags, the key fields, the injectMkNum retry counter and AppContext
 * statics.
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
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeInfo;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeMode;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.newland.controller.Listener.CloseDeviceListener;
import com.newland.controller.Listener.DeviceSearchListener;
import com.newland.controller.Listener.DisperseTMKListener;
import com.newland.controller.Listener.DisperseWKeyListener;
import com.newland.controller.Listener.FetchUserDataListener;
import com.newland.controller.Listener.OpenDeviceListener;
import com.newland.controller.Listener.PosDetailInfoListener;
import com.newland.controller.Listener.SaveUserDataListener;
import com.newland.controller.common.DeviceInfo;
import com.newland.controller.common.POSDetailInfo;
import com.newland.mtype.util.ISOUtils;

/**
 * 新大陆ME30蓝牙设备搜索与连接:
 * 1.先读sn,判断sn是否与之前保存的一致且已初始化成功,是则直接跳到刷卡页面;
 * 2.否则走 updateArgs()->startSignIn()->buildSigninData()->processSignIn()->processBatchNo()
 */
public class LsyBtSearchNewLand extends Activity implements
        AdapterView.OnItemClickListener, View.OnClickListener {


    /**
     * What-codes posted to the handler below; each constant here has its own case there, and the
     * handler also handles the bare code -402, which is used for toast-only failures.
     */
    private static final int FIND_DEVICE_FAILED = -100;
    private static final int FIND_ONE_DEVICE = 100;
    private static final int FIND_DEVICE_FINISH = 200;
    private static final int OPEN_DEVICE_SUCCESS = 300;
    private static final int OPEN_DEVICE_FAILED = -300;
    private static final int NEXT_STEP_FAILED = -400;
    private static final int NEXT_STEP_SUCCESS = 400;
    private static final int OPERATE_FAILED = -200;
    private static final int OPERATE_SUCCESS = 500;
    private static final int UPDATE_ARGS_FAILED = -1;
    private static final int SIGN_IN_FAILED = -2;
    private static final int SIGN_IN_FAILED_NEED_MK = -3;

    private TextView toLinkBt;
    private ListView lvBluetooth;
    private BtAdapter bluetoothAdapter;
    private ProgressBar progressBar;
    private Button startSearch;
    private ImageView waitingForLink;


    /**
     * Result code set when the screen returns an SN to its caller (from getSn), and also when Back
     * is pressed for request code 83474.
     */
    public static final int RESULT_CODE = 904363;

    /**
     * 启动本类界面的请求码
     */
    private int requestCode;
    /**
     * 记录点击的蓝牙设备
     */
    private MeDevizeInfo chooseDevice;
    private Handler handler2;
    /**
     * 是否正在搜索设备
     */
    private boolean isSearching = false;
    /**
     * 是否正在打开对应设备或已连接上设备
     */
    private boolean isLinking = false;
    /**
     * 是否是重新连接设备,直接返回
     */
    public static final int JUST_RECONN_DEV = 200;


    /**
     * Builds the title bar, list, progress bar and search button, and restores the last saved ME30
     * Bluetooth device from AppContext as the initial chooseDevice.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before setContentView, so it comes first here.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_lsy_search_bt_conn);

        TextView titleText = (TextView) findViewById(R.id.main_head_title);
        titleText.setText(R.string.tab_title_btsearch);

        ((ImageView) findViewById(R.id.main_head_back)).setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.main_head_back)).setOnClickListener(this);

        toLinkBt = (TextView) findViewById(R.id.to_link_bt);
        lvBluetooth = (ListView) findViewById(R.id.choose_blue_listview);
        progressBar = (ProgressBar) findViewById(R.id.choose_blue_progress_bar);
        startSearch = (Button) findViewById(R.id.choose_blue_start);
        waitingForLink = (ImageView) findViewById(R.id.waiting_link_bt);


        Intent intent = getIntent();
        // The request code comes from the "REQUEST_CODE" intent extra, defaulting to 0, and later
        // chooses between the reconnect, return-SN and full-initialisation branches.
        requestCode = intent.getIntExtra("REQUEST_CODE", 0);

        chooseDevice = AppContext.getMeDevizeInfo(this, MeDevizeType.ME30,
                MeDevizeMode.BLUETOOTH);
        // Starting state: device list and search button shown, progress bar hidden but still
        // taking its space, waiting animation gone.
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
     * Switches the screen to an error state: the reason is shown in orange and the list, progress
     * bar, search button and animation are all hidden, so this screen offers no new search
     * afterwards and only Back or the title-bar back button remain.
     */
    private void showFailed(String reason) {
        toLinkBt.setVisibility(View.VISIBLE);
        toLinkBt.setTextColor(getResources().getColor(R.color.orange));
        toLinkBt.setText(reason);
        lvBluetooth.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        startSearch.setVisibility(View.GONE);
        waitingForLink.setVisibility(View.GONE);
    }

    /**
     * The waiting image's background must be an AnimationDrawable or this cast throws; the
     * animation runs only while the window has focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        AnimationDrawable anim = (AnimationDrawable) waitingForLink.getBackground();
        if (hasFocus) {
            anim.start();
        } else {
            anim.stop();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * The search button toggles: it starts a scan when none is running and stops the running one
     * otherwise.
     */
    @Override
    public void onClick(View v) {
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
     * The UI is put into the searching state before the worker thread starts, so a second tap on
     * the button sees isSearching and stops the scan instead of starting another.
     */
    private void searchDevice() {
        startSearch.setText(R.string.search_bt_stop);
        progressBar.setVisibility(View.VISIBLE);
        isSearching = true;
        new Thread() {
            @Override
            public void run() {
                try {
                    // searchDev is given a listener and the argument 10000; each callback only
                    // posts to the handler, because the listener may be called off the UI thread.
                    AppContext.newLandPos
                            .searchDev(
                                    new DeviceSearchListener() {
                                        @Override
                                        public void discoverOneDevice(
                                                DeviceInfo oneDevice, int eventId) {
                                            // eventId 0 means one device was found, 1 means the
                                            // scan finished, and any other value is a failure
                                            // whose text is looked up in the NL code map.
                                            if (eventId == 0) {

                                                // Devices with no address or no Bluetooth name are
                                                // dropped, and only names beginning with "ME30"
                                                // reach the list; the address becomes the device id
                                                // used later to open it.
                                                if (oneDevice != null
                                                        && !TextUtils
                                                        .isEmpty(oneDevice.address)
                                                        && !TextUtils
                                                        .isEmpty(oneDevice.bluetoothName)) {
                                                    MeA
                                                            .i("newland search bt:"
                                                                    + oneDevice.bluetoothName + "address:" + oneDevice.address);
                                                    if (oneDevice.bluetoothName.startsWith("ME30")) {
                                                        MeDevizeInfo found = new MeDevizeInfo(
                                                                MeDevizeType.ME30,
                                                                MeDevizeMode.BLUETOOTH);
                                                        found.id = oneDevice.address;
                                                        found.name = oneDevice.bluetoothName;
                                                        // The message carries the device, so the list
                                                        // update runs on the UI thread.
                                                        UIHelper.sendMsgToHandler(handler, FIND_ONE_DEVICE, found);
                                                    }
                                                }
                                            } else if (eventId == 1) {
                                                // Finish only resets the button and progress bar;
                                                // the devices already found stay in the list.
                                                UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FINISH);
                                            } else {
                                                // Failure text is the error_call_dev string with
                                                // ":D00" followed by the mapped message, for example
                                                // the D00 prefix plus the library's text for that
                                                // eventId.
                                                UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED,
                                                        getString(R.string.error_call_dev, ":D00")
                                                                + AppContext.mEMsgCodeMap.getByCode(eventId,
                                                                CodeType.NL));
                                            }
                                        }
                                    }, 10000);
                } catch (Exception e) {
                    MeA.e("searchDevice,error:", e);
                    UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED,
                            getString(R.string.error_call_dev, ":D01"));
                }
            }
        }.start();
    }

    /**
     * Does nothing unless a scan is running, so it is safe to call from both onItemClick and Back.
     * It calls the library synchronously on the calling thread.
     */
    private void stopDev() {
        if (isSearching) {
            MeA.i("停止搜索..");
            startSearch.setText(R.string.search_bt_again);
            progressBar.setVisibility(View.INVISIBLE);
            try {
                AppContext.newLandPos.stopSearchDev(0);
            } catch (Exception e) {
                MeA.e("stopDev ,err:", e);
                // A failure to stop is reported as an open failure, which moves the screen into
                // the error state; isSearching is cleared either way.
                UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,
                        getString(R.string.error_call_dev, ":D02"));
            }

            isSearching = false;
            MeA.i("停止搜索888");
        }
    }


    /**
     * Taps are ignored while isLinking is set, so only one device can be opened at a time. The
     * chosen entry replaces the saved device in chooseDevice, which later steps store in
     * AppContext.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        if (!isLinking) {
            chooseDevice = bluetoothAdapter.getDevizeInfo(position);
            MeA.i("index" + position + ",click device:" + chooseDevice.name
                    + ",mac:" + chooseDevice.id);
            MeTools.showDialog(this);
            // The scan is stopped before the open starts, so the search callbacks cannot keep
            // adding rows while the device connects.
            stopDev();
            startOpenDev(chooseDevice);
        }
    }

    /**
     * 打开设备的方法
     */
    private void startOpenDev(final MeDevizeInfo di) {
        // Opens the given device on a worker thread; exceptions thrown by openDev itself clear
        // isLinking and show the error with ":D3" appended to the connection-failure text.
        MeA.i("start open device..." + di.name + ",address:" + di.id);
        // Set on the main thread before the worker starts. It is cleared again on every failure
        // branch below and when the open flow finishes.
        isLinking = true;
        new Thread() {
            @Override
            public void run() {
                try {
                    openDev(di);
                } catch (Exception e) {
                    isLinking = false;
                    MeA.e("openDev ,err:", e);
                    UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,
                            getString(R.string.bt_conn_fail) + ":D3");
                }
            }
        }.start();
    }


    /**
     * Builds the library's DeviceInfo from the stored name and address. Success posts
     * OPEN_DEVICE_SUCCESS and leaves isLinking set; the failure branches clear it.
     */
    private void openDev(MeDevizeInfo devInfo) {
        DeviceInfo di = new DeviceInfo(devInfo.name, devInfo.id);
        AppContext.newLandPos.openDevice(di, new OpenDeviceListener() {

            @Override
            public void result(int eventId) {
                if (eventId == 0) {
                    UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_SUCCESS);
                } else if (eventId == 1001) {
                    UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,
                            getString(R.string.search_bt_none));
                    isLinking = false;
                } else {
                    UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,
                            "D4:" + AppContext.mEMsgCodeMap.getByCode(eventId, CodeType.NL));
                    isLinking = false;
                }
            }
        });
    }


    /**
     * Runs on the UI thread from the handler after a successful open. Request codes 200 to 206
     * mean a reconnect: requestCode 203 gives 203 - 200 = 3, so the device is saved and RESULT_OK
     * returned at once. Any other code, for example 0, reads the SN on a worker thread.
     */
    private void onDevOpen() {
        int isComeFromTrans = requestCode - 200;
        if (isComeFromTrans == 0 || isComeFromTrans == 1
                || isComeFromTrans == 2 || isComeFromTrans == 3
                || isComeFromTrans == 4 || isComeFromTrans == 5
                || isComeFromTrans == 6) {//说明从交易页面转到蓝牙重连页面

            // The device is persisted before finishing, so the caller that asked for a reconnect
            // sees the newly chosen device in AppContext.
            AppContext.setMeDeviceInfo(false, chooseDevice, LsyBtSearchNewLand.this);
            LsyBtSearchNewLand.this.setResult(RESULT_OK);
            MeA.i("InitializationNewLand---->JUST_RECONN_DEV..success");
            isLinking = false;
            LsyBtSearchNewLand.this.finish();

        } else {// 单纯的连接蓝牙
            new Thread() {
                public void run() {
                    try {
                        getSn();
                    } catch (Exception e) {
                        isLinking = false;
                        UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED,
                                getString(R.string.error_call_dev, ":D05"));
                    }

                }

            }.start();
        }
    }


    /**
     * Asks the terminal for its details and takes the SN from getCSN. Request codes 83474 and
     * 90483 only save the SN and device and hand the SN back in the "sn" extra with RESULT_CODE.
     * Other codes decide whether the terminal needs initialising.
     */
    private void getSn() {
        AppContext.newLandPos.getPosDetailInfo(new PosDetailInfoListener() {
            @Override
            public void result(POSDetailInfo pdi, int eventId) {
                if (eventId == 0) {
                    String sn = pdi.getCSN();

                    if (requestCode == 83474 || requestCode == 90483) {
                        AppContext.setSn(LsyBtSearchNewLand.this, sn);
                        AppContext.setMeDeviceInfo(false, chooseDevice, LsyBtSearchNewLand.this);
                        Intent intent = LsyBtSearchNewLand.this.getIntent();
                        intent.putExtra("sn", sn);
                        LsyBtSearchNewLand.this.setResult(RESULT_CODE, intent);
                        MeA.i("InitializationNewLand---->BtSearch..");
                        isLinking = false;
                        LsyBtSearchNewLand.this.finish();
                    } else {

                        // Initialisation is skipped only when the saved SN is non-empty, equals
                        // the terminal's SN, and the init-success flag is set. A new terminal, a
                        // changed SN or an earlier failed init all give needInit = true.
                        boolean needInit = false;
                        if (!"".equals(AppContext.getSn()) && AppContext.getSn().equals(sn)) {//presn 不为空且 是相等的
                            if (AppContext.isLsyInitSuccess()) {//则判断是否已经初始化成功
                                needInit = false;
                            } else {
                                //还没初始化成功过
                                needInit = true;
                            }
                        } else {
                            //之前没有sn或sn不同,需要初始化
                            needInit = true;
                        }
                        // The new SN is saved before startInit, because updateArgs sends
                        // AppContext.getSn() to the server.
                        AppContext.setSn(LsyBtSearchNewLand.this, sn);
                        AppContext.setMeDeviceInfo(false, chooseDevice, LsyBtSearchNewLand.this);
                        if (needInit) {
                            isLinking = false;
                            startInit();
                        } else {
                            // When no init is needed, NEXT_STEP_SUCCESS goes straight to the swipe
                            // screen without any network call.
                            UIHelper.sendMsgToHandler(handler, NEXT_STEP_SUCCESS);
                            isLinking = false;
                        }
                    }

                } else {
                    MeA.i("get sn ,errCode:" + eventId);
                    UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED,
                            getString(R.string.error_call_dev, ":D06")
                                    + AppContext.mEMsgCodeMap.getByCode(eventId, CodeType.NL));
                    // A failed SN read also clears AppContext.posExist.
                    AppContext.posExist = false;
                    isLinking = false;
                }
            }
        });
    }

    /**
     * Back stops any scan, closes the device when an open is in progress or connected, and returns
     * RESULT_CODE with no data for request code 83474. The event is then consumed; other keys go
     * to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag;
        if (KeyEvent.KEYCODE_BACK == keyCode) {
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
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    /**
     * 关闭启动设备
     */
    private void closeDev() {
        // Closes the device on a worker thread; the close result is only logged, so nothing waits
        // for it.
        new Thread() {
            @Override
            public void run() {
                AppContext.newLandPos.closeDevice(new CloseDeviceListener() {

                    @Override
                    public void result(int arg0) {
                        MeA.i("newLandPos.stop()..");
                    }
                });
            }
        }.start();
    }


    /**
     * Built during activity construction on the main thread, so every message it handles runs on
     * the UI thread. Callbacks from worker threads and the library reach the UI only through here.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FIND_ONE_DEVICE:
                    bluetoothAdapter.addDevize((MeDevizeInfo) msg.obj);
                    break;
                // A scan failure resets the search controls and then shows the error screen; a
                // null text shows an empty reason.
                case FIND_DEVICE_FAILED:
                    isSearching = false;
                    startSearch.setText(R.string.search_bt_again);
                    progressBar.setVisibility(View.INVISIBLE);

                    String s = "";
                    s = (String) msg.obj;
                    showFailed(s == null ? "" : s);
                    break;
                case FIND_DEVICE_FINISH:
                    isSearching = false;
                    startSearch.setText(R.string.search_bt_again);
                    progressBar.setVisibility(View.INVISIBLE);
                    break;
                // On a successful open the next step runs from the UI thread; isLinking is still
                // true at this point.
                case OPEN_DEVICE_SUCCESS:
                    onDevOpen();
                    break;
                case OPEN_DEVICE_FAILED:
                    MeTools.closeDialog();
                    String str = (String) msg.obj;
                    showFailed(str == null ? "" : str);
                    break;
                // Reached when the saved SN was already initialised. The init flag is set again,
                // orders are marked for refresh, and the swipe screen opens with businessType 91
                // and searchflag "yes", copying the original intent's extras.
                case NEXT_STEP_SUCCESS:
                    MeTools.closeDialog();
                    MeTools.showToast(LsyBtSearchNewLand.this, getString(R.string.search_conn_succ));
                    AppContext.setLsyInitSuccess(LsyBtSearchNewLand.this, true);
                    AppContext.updateOrders = true;
                    Intent intent = new Intent(getIntent());
                    intent.setClass(LsyBtSearchNewLand.this, NLSwipAndPIN.class);
                    intent.putExtra("businessType", 91);
                    intent.putExtra("searchflag", "yes");
                    startActivity(intent);
                    finish();
                    break;
                case NEXT_STEP_FAILED:
                    MeTools.closeDialog();
                    String strf = "";
                    strf = (String) msg.obj;

                    showFailed(strf == null ? "" : strf);
                    break;
                // Reached only from a failed master key injection. Both update-args and init flags
                // are cleared so the next connection runs the whole update again. An M35 Bluetooth
                // device info is stored with the flag true, the device is closed and the text is
                // passed on to -402 for a toast.
                case UPDATE_ARGS_FAILED:
                    MeTools.closeDialog();
                    String updateArgsfailed = (String) msg.obj;
                    AppContext.setLsyUpdateArgsSucc(LsyBtSearchNewLand.this, false);
                    AppContext.setLsyInitSuccess(LsyBtSearchNewLand.this, false);
                    MeDevizeInfo devizeInfo = new MeDevizeInfo(MeDevizeType.M35,
                            MeDevizeMode.BLUETOOTH);
                    AppContext.setMeDeviceInfo(true, devizeInfo, LsyBtSearchNewLand.this);
                    closeDev();
                    UIHelper.sendMsgToHandler(LsyBtSearchNewLand.this.handler, -402, updateArgsfailed);
                    break;
                // Sign-in failures clear the init flag and show a toast but leave the screen as it
                // is, with the dialog closed.
                case SIGN_IN_FAILED:
                    MeTools.closeDialog();
                    String signInfailed = (String) msg.obj;
                    AppContext.setLsyInitSuccess(LsyBtSearchNewLand.this, false);
                    MeTools.showToast(LsyBtSearchNewLand.this, signInfailed);
                    break;
                case OPERATE_FAILED:
                    MeTools.closeDialog();
                    String rev = (String) msg.obj;
                    AppContext.setLsyInitSuccess(LsyBtSearchNewLand.this, false);
                    MeA.i("初始化失败-----");
                    MeTools.showToast(LsyBtSearchNewLand.this, rev);
                    break;
                // Last step of the init chain, posted after batch and trace are written to the
                // terminal. It opens the swipe screen like NEXT_STEP_SUCCESS but also passes money
                // "1000".
                case OPERATE_SUCCESS:
                    MeTools.closeDialog();
                    MeA.i("终端初始化成功－－－");

                    AppContext.setLsyInitSuccess(LsyBtSearchNewLand.this, true);
                    AppContext.updateOrders = true;
                    Intent intent2 = new Intent(getIntent());
                    intent2.setClass(LsyBtSearchNewLand.this, NLSwipAndPIN.class);
                    intent2.putExtra("businessType", 91);
                    intent2.putExtra("money", "1000");
                    intent2.putExtra("searchflag", "yes");
                    startActivity(intent2);
                    finish();
                    break;
                // injectMkNum starts at 1, so the first retry request makes it 2 and the second
                // makes it 3, each running redoUpdateArgs. A third request makes it 4 and becomes
                // SIGN_IN_FAILED "R1". Sign-in responses 96/97 stop earlier, because
                // buildSigninData reports E20 itself once the counter is 3.
                case SIGN_IN_FAILED_NEED_MK:
                    ++injectMkNum;//签到前先重载一次主密钥
                    if (injectMkNum > 3) {//最多重载3次
                        LsyBtSearchNewLand.this.handler.removeMessages(SIGN_IN_FAILED_NEED_MK);
                        Message signInFailedMsg = new Message();
                        signInFailedMsg.what = SIGN_IN_FAILED;
                        signInFailedMsg.obj = "R1";
                        LsyBtSearchNewLand.this.handler.sendMessage(signInFailedMsg);
                    } else {
                        // Retries go through redoUpdateArgs, which sets needUpdateMasterKey to "0"
                        // so the master key is injected again before the next sign-in.
                        redoUpdateArgs();
                    }
                    break;
                // Every updateArgs failure arrives here: the dialog is closed and its text shown as a toast.
                case -402:
                    MeTools.closeDialog();
                    String rev2 = (String) msg.obj;
                    MeTools.showToast(LsyBtSearchNewLand.this, rev2);
                default:
                    break;
            }
        }

    };
    //重复重载参数
    private int injectMkNum = 1;

    /**
     * Hex master key ciphertext, including its check value, from the last successful parameter
     * update; injectMasterKey converts it to bytes.
     */
    private String encMasterMsg;
    /**
     * Hex PIN key: the first half of the switching data in the sign-in response.
     */
    private String pinKey;
    /**
     * Hex MAC key: the second half of the same switching data.
     */
    private String macKey;
    /**
     * Batch number from the sign-in response; processBatchNo compares it with the batch read from
     * the terminal.
     */
    private String responseBatchNo;
    /**
     * Sent to the server with the SN in each parameter update, and read by processUpdateArgs: "1"
     * goes straight to sign-in, any other value injects the master key first.
     */
    private String needUpdateMasterKey = "1";
    /**
     * Checked before each step that follows a device callback (startSignIn, buildSigninData,
     * processBatchNo); when false the chain stops at that point.
     */
    private boolean initing = true;


    /**
     * Entry point of initialisation. It runs on a new thread because updateArgs blocks on a
     * network send. Any exception thrown here is reported as OPERATE_FAILED ":D08".
     */
    private void startInit() {
        new Thread() {
            @Override
            public void run() {
                try {
                    // Once a parameter update has succeeded, its flag stays set and later inits go
                    // straight to sign-in with the stored terminal and store codes.
                    // UPDATE_ARGS_FAILED clears the flag again.
                    if (!AppContext.isLsyUpdateArgsSucc()) {//之前没有更新成功过

                        // A fresh update always asks with "1", which also means processUpdateArgs
                        // will skip master key injection on this pass.
                        needUpdateMasterKey = "1";
                        updateArgs();
                    } else {
                        startSignIn();
                    }
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(LsyBtSearchNewLand.this.handler, OPERATE_FAILED,
                            getString(R.string.error_call_dev, ":D08"));
                }
            }
        }.start();
    }

    /**
     * 终端初始化
     */
    private void updateArgs() {
        // Sends the device unique id, SN and master-key flag and waits for the response. Code "00"
        // stores the master key ciphertext, terminal code, store code and merchant name, sets the
        // update-success flag and continues. Each failure branch and each exception closes the
        // device and posts -402 with its own text.
        try {
            RequestIshuaAPIParamInitBean paramBean = new RequestIshuaAPIParamInitBean();
            paramBean.field5 = AppContext.getDevUniqueID();
            paramBean.setData(AppContext.getSn(), needUpdateMasterKey);

            MeA.i("debug-2" + paramBean.toString());
            BusinessIshuaAPIParamInitImpl businessIshuaAPIParamInitImpl = new BusinessIshuaAPIParamInitImpl();
            ResponseIshuaAPIParamInitBean backBean = businessIshuaAPIParamInitImpl.send(paramBean);
            if ("00".equals(backBean.responseCode)) {
                encMasterMsg = backBean.masterKeyValue;
                AppContext.setLsyTerminalCode(this, backBean.terminalCode);
                AppContext.setLsyStoreCode(this, backBean.shopCode);
                AppContext.setMerchantName(this, backBean.customerName);

                MeA.i("参数更新成功----");
                // The success flag is set before the following steps run, so if sign-in fails
                // later a new connection skips this update.
                AppContext.setLsyUpdateArgsSucc(this, true);
                processUpdateArgs();

            } else if ("02".equals(backBean.responseCode)) {
                // Responses "02", "03"/"04" and any other code each close the device and post
                // their own text; an unknown code appears after "E1#-", for example "E1#-05".
                closeDev();
                UIHelper.sendMsgToHandler(handler, -402, "数据错误H22");
            } else if ("03".equals(backBean.responseCode)
                    || "04".equals(backBean.responseCode)) {
                closeDev();
                UIHelper.sendMsgToHandler(handler, -402, "设备未注册H23");

            } else {
                closeDev();
                UIHelper.sendMsgToHandler(handler, -402,
                        "参数更新失败E1#-" + backBean.responseCode);
            }
        } catch (TimeOutException e) {
            // Timeouts, MAC check failures and any other exception give E010, E011 and E012 in
            // that order of catch clauses; the more specific types must stay before Exception.
            MeA.e("Initialization-1", e);
            closeDev();
            UIHelper.sendMsgToHandler(handler, -402, "参数更新失败E010");
        } catch (MacCheckException e) {
            MeA.e("Initialization-2", e);
            closeDev();
            UIHelper.sendMsgToHandler(handler, -402, "参数更新失败E011");
        } catch (Exception e) {
            MeA.e("Initialization-3", e);
            closeDev();
            UIHelper.sendMsgToHandler(handler, -402, "参数更新失败E012");
        }
    }

    /**
     * 处理终端返回数据
     */
    private void processUpdateArgs() {
        // Continues on another thread after a successful update: with needUpdateMasterKey "1" it
        // signs in straight away, otherwise it injects the master key first. Exceptions are
        // reported as OPERATE_FAILED E013.
        new Thread() {
            public void run() {
                try {
                    if ("1"
                            .equals(needUpdateMasterKey)) {
                        startSignIn();
                    } else {
                        injectMasterKey();
                    }
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, "处理参数更新失败E013");
                }
                super.run();
            }
        }.start();
    }

    /**
     * 导入主密钥
     * 只需要传后台返回的主密钥密文(含校验值)到终端。
     */
    public void injectMasterKey() {
        // The hex ciphertext with its check value is turned into bytes and passed to disperseTMK
        // with index 1. Success continues to sign-in; failure posts UPDATE_ARGS_FAILED with ":D14"
        // and the mapped code.
        byte[] TMKAndKCV = ISOUtils.hex2byte(encMasterMsg);
        AppContext.newLandPos.disperseTMK(TMKAndKCV, 1, new DisperseTMKListener() {

            @Override
            public void result(int eventId) {
                if (eventId == 0) {
                    if (initing) {
                        startSignIn();
                    }
                    MeA.i("下载主密钥成功");
                } else {
                    MeA.i("下载主密钥失败:" + AppContext.mEMsgCodeMap
                            .getByCode(eventId, CodeType.NL));
                    UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
                            getString(R.string.error_call_dev, ":D14")
                                    + AppContext.mEMsgCodeMap
                                    .getByCode(eventId, CodeType.NL));
                }
            }
        });
    }

    /**
     * 签到
     * 先从终端读取批次号和流水号
     */
    private void startSignIn() {
        // Reads user data slot 1, which holds batch number and trace number joined together;
        // writeBatchNoSysNo writes the same slot at the end of the chain.
        AppContext.newLandPos.fetchUserData(1, new FetchUserDataListener() {

            @Override
            public void result(String batchNoSystemNo, int eventId) {
                if (eventId == 0) {
                    MeA.i("读取批次号流水号成功" + batchNoSystemNo);
                    // An empty slot is treated as "000001000001", so a new terminal starts at
                    // batch 000001 and trace 000001.
                    if (TextUtils.isEmpty(batchNoSystemNo)) {
                        batchNoSystemNo = "000001000001";
                    }
                    // The string is split at length / 2. For "000001000123", 12 / 2 = 6 gives
                    // batch "000001" and trace "000123"; an odd length such as 11 gives 5
                    // characters of batch and 6 of trace.
                    final int middleIndex = batchNoSystemNo.length() / 2;
                    AppContext.batchNo = batchNoSystemNo.substring(0, middleIndex);
                    AppContext.systemTrackingNumber = batchNoSystemNo
                            .substring(middleIndex, batchNoSystemNo.length());
                    // The network sign-in is started on its own thread rather than inside the
                    // library callback.
                    new Thread() {
                        public void run() {
                            MeA.i("debug-6");
                            if (initing) {
                                buildSigninData();
                            }
                        }
                    }.start();

                } else {
                    MeA.i("读取批次号失败errCode:" + AppContext.mEMsgCodeMap.getByCode(eventId,
                            CodeType.NL));
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":D15")
                            + AppContext.mEMsgCodeMap.getByCode(eventId, CodeType.NL));
                }
            }
        });
    }

    /**
     * 组装签到后台数据
     */
    public void buildSigninData() {
        // Builds an ISO 8583 sign-in message from the batch and trace just read and the terminal
        // and store codes saved by the parameter update. It sends the message wrapped with the
        // device unique id and decodes the 8583 reply. Only a "00" at both the outer and the inner
        // level continues to key injection.
        new Thread() {
            @Override
            public void run() {
                try {
                    final ExtendPayBean extendPayBean = new ExtendPayBean();
                    UnionPayBean unionPayBean = new UnionPayBean();
                    // Fixed sign-in fields: message type code "00", network management information
                    // code "001" and operator "01 ", including its trailing space.
                    extendPayBean.setTransType(TransType.SIGN_IN);
                    unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
                    unionPayBean.setCardAcceptorTerminalId(AppContext.getLsyTerminalCode());
                    unionPayBean.setCardAcceptorId(AppContext.getLsyStoreCode());
                    unionPayBean.setMsgTypeCode("00");
                    unionPayBean.setBatchNo(AppContext.batchNo);
                    unionPayBean.setNetMngInfoCode("001");
                    unionPayBean.setOperator("01 ");
                    extendPayBean.setUnionPayBean(unionPayBean);
                    // The second argument of encoding and of decoding below is null in both calls.
                    byte[] reqData = PosMessageEncoder.encoding(extendPayBean, null);


                    final LsyBusinessIshuaAPITransImpl businessIshuaAPITransImpl = new LsyBusinessIshuaAPITransImpl();
                    RequestTransBean requestTransBean = new RequestTransBean();
                    requestTransBean.field5 = AppContext.getDevUniqueID();
                    requestTransBean.setData(reqData, null, null);
                    ResponseTransBean responseTransBean = businessIshuaAPITransImpl
                            .send(requestTransBean);
                    if ("00".equals(responseTransBean
                            .responseCode)) {
                        final byte[] resData = responseTransBean.msg8583;
                        MeA.i("resData length:" + resData.length);
                        final UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(
                                resData, null);
                        // The outer code "00" only means the exchange worked; this inner code is
                        // the sign-in result from the 8583 reply.
                        if ("00".equals(resUnionPayBean
                                .getResponseCode())) {
                            responseBatchNo = resUnionPayBean.getBatchNo();
                            final String switchData = resUnionPayBean
                                    .getSwitchingData();
                            MeA.i("switchData received");
                            // The switching data is split in half: for 80 hex characters, the
                            // first 40 become pinKey and the last 40 macKey.
                            final int lenLength = switchData.length() / 2;
                            pinKey = switchData.substring(0, lenLength)
                                    .toString();
                            macKey = switchData.substring(lenLength,
                                    switchData.length());
                            startProcessSignIn();
                        } else if ("97".equals(resUnionPayBean.getResponseCode())
                                || "96".equals(resUnionPayBean.getResponseCode())) {

                            // Responses 97 and 96 ask for a master key reload until injectMkNum
                            // reaches 3; at 3 the sign-in fails with E20 instead.
                            if (injectMkNum == 3) {
                                UIHelper.sendMsgToHandler(LsyBtSearchNewLand.this.handler, SIGN_IN_FAILED, "签到失败E20");
                            } else {
                                UIHelper.sendMsgToHandler(LsyBtSearchNewLand.this.handler, SIGN_IN_FAILED_NEED_MK);
                            }
                        } else {
                            // Any other inner code fails with it appended, for example
                            // "签到失败E5#05"; an outer failure is reported as E6 with the outer code.
                            UIHelper.sendMsgToHandler(LsyBtSearchNewLand.this.handler, SIGN_IN_FAILED,
                                    "签到失败E5#" + resUnionPayBean.getResponseCode());
                        }
                    } else {
                        UIHelper.sendMsgToHandler(LsyBtSearchNewLand.this.handler, SIGN_IN_FAILED,
                                "签到失败E6#" + responseTransBean.responseCode);
                    }
                } catch (TimeOutException e) {
                    // The timeout failure passes an extra argument 4 to sendMsgToHandler, unlike
                    // the other failure posts.
                    UIHelper.sendMsgToHandler(LsyBtSearchNewLand.this.handler, SIGN_IN_FAILED, 4,
                            "签到失败,超时 E21");
                } catch (MacCheckException e) {
                    MeA.e("Initialization failed-2", e);
                    UIHelper.sendMsgToHandler(LsyBtSearchNewLand.this.handler, SIGN_IN_FAILED, "签到失败E014");
                } catch (Exception e) {
                    MeA.e("sign failed", e);
                    UIHelper.sendMsgToHandler(LsyBtSearchNewLand.this.handler, SIGN_IN_FAILED, "签到失败E015");
                }
            }
        }.start();
    }

    private void startProcessSignIn() {
        new Thread() {
            @Override
            public void run() {
                try {
                    processSignIn();
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(LsyBtSearchNewLand.this.handler, OPERATE_FAILED,
                            getString(R.string.error_call_dev, ":D10"));
                }
            }
        }.start();
    }

    /**
     * 处理签到返回,主要是写入工作密钥
     */
    protected void processSignIn() {
        // Both hex keys, each including its check value, are converted to bytes and written with
        // disperseWKey using the fixed arguments 1, 3 and 2. Success goes on to the batch update.
        final byte[] macKeyAndKCV = ISOUtils.hex2byte(macKey);
        final byte[] pinKeyAndKCV = ISOUtils.hex2byte(pinKey);
        AppContext.newLandPos.disperseWKey(macKeyAndKCV, pinKeyAndKCV, 1, 3, 2, new DisperseWKeyListener() {

            @Override
            public void result(int eventId) {
                if (eventId == 0) {
                    MeA.i("导入工作密钥成功");
                    if (initing) {
                        processBatchNo();
                    }
                } else {
                    MeA.i("导入工作密钥失败:" + AppContext.mEMsgCodeMap
                            .getByCode(eventId, CodeType.NL));
                    // Results 2001 and 2002 start a master key reload and a new sign-in through
                    // SIGN_IN_FAILED_NEED_MK; other errors fail the sign-in with ":D11".
                    if (2002 == (eventId) || (2001 == eventId)) {
                        UIHelper.sendMsgToHandler(LsyBtSearchNewLand.this.handler, SIGN_IN_FAILED_NEED_MK);
                    } else {
                        UIHelper.sendMsgToHandler(LsyBtSearchNewLand.this.handler,
                                SIGN_IN_FAILED, getString(R.string.error_call_dev, ":D11")
                                        + AppContext.mEMsgCodeMap.getByCode(eventId, CodeType.NL));
                    }
                }
            }
        });
    }

    /**
     * 处理批次号
     */
    public void processBatchNo() {
        // When the server's batch differs from the terminal's, the server batch is adopted and the
        // trace restarts at "000001". When they match, the trace is incremented: "000123" parses
        // to 123 and becomes 124, formatted by MeTools.formatSystemTrackingNo.
        if (!AppContext.batchNo.equals(this.responseBatchNo)) {
            AppContext.systemTrackingNumber = "000001";
            AppContext.batchNo = this.responseBatchNo;
        } else {
            AppContext.systemTrackingNumber = MeTools.formatSystemTrackingNo(Integer
                    .parseInt(AppContext.systemTrackingNumber) + 1);
        }
        // Batch and trace are joined back into one string, the same layout that startSignIn splits
        // in half when it reads slot 1.
        String formatBatchNoSysNo = AppContext.batchNo + AppContext.systemTrackingNumber;
        writeBatchNoSysNo(formatBatchNoSysNo);
    }

    /**
     * 写入终端存储器
     */
    private void writeBatchNoSysNo(String formatBatchNoSysNo) {
        // Writing slot 1 is the last device step. Success posts OPERATE_SUCCESS, which opens the
        // swipe screen; failure posts OPERATE_FAILED with ":D12" and the mapped code.
        AppContext.newLandPos.saveUserData(1, formatBatchNoSysNo, new SaveUserDataListener() {

            @Override
            public void result(int eventId) {
                if (eventId == 0) {
                    MeA.i("更新批次号+流水号，成功");
                    UIHelper.sendMsgToHandler(LsyBtSearchNewLand.this.handler, OPERATE_SUCCESS);
                } else {
                    MeA.i("12保存流水号失败errCode:" + AppContext.mEMsgCodeMap.getByCode(eventId,
                            CodeType.NL));
                    UIHelper.sendMsgToHandler(LsyBtSearchNewLand.this.handler,
                            OPERATE_FAILED, getString(R.string.error_call_dev, ":D12")
                                    + AppContext.mEMsgCodeMap.getByCode(eventId, CodeType.NL));
                }
            }
        });
    }

    /**
     * 因为工作密钥问题，重试
     */
    private void redoUpdateArgs() {
        // Runs the parameter update again on a new thread with needUpdateMasterKey "0", so this
        // pass injects the master key before signing in.
        new Thread() {
            @Override
            public void run() {
                needUpdateMasterKey = "0";
                updateArgs();
            }
        }.start();
    }

    @Override
    protected void onPause() {
        // Closes the progress dialog when the screen leaves the foreground, including when finish
        // or a new activity hides it.
        MeTools.closeDialog();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Clears the handler reference and resets the current device type in AppContext to NULL
        // when the screen is destroyed.
        handler = null;
        AppContext.setMeCurrDevizeType(this, MeDevizeType.NULL);
        super.onDestroy();
    }


}
