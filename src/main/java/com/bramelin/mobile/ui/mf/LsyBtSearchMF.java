/*
 * Scans for Bluetooth card readers whose names start with "MF", connects to the one the user taps,
 * and then either returns to the caller or prepares the reader for payment. Worker threads call
 * the reader SDK and the network, and they report back through the main-thread handler, whose
 * message codes decide what the screen shows next. After the reader opens, the serial read from
 * user-data index 1 decides whether an initialization chain runs. The chain is: parameter update,
 * optional master-key load, batch/trace read, sign-in request, MAC key load, PIN key load, then
 * batch/trace write. Each step starts the next one from its success callback, so the order is
 * fixed. The keys, batch number and retry count move between those threads through instance
 * fields.
 */
package com.bramelin.mobile.ui.mf;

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

import com.bramelin.mobile.AppLog;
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
import com.mf.mpos.lefu.CloseDeviceListener;
import com.mf.mpos.lefu.DeviceInfo;
import com.mf.mpos.lefu.DeviceSearchListener;
import com.mf.mpos.lefu.GetUserDataListener;
import com.mf.mpos.lefu.LoadMacKeyListener;
import com.mf.mpos.lefu.LoadMasterKeyListener;
import com.mf.mpos.lefu.LoadPinKeyListener;
import com.mf.mpos.lefu.OpenDeviceListener;
import com.mf.mpos.lefu.SetUserDataListener;

/**
 * 蓝牙搜索
 */
public class LsyBtSearchMF extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Values posted as msg.what to the handler, so each must differ from the others in its switch;
     * JUST_RECONN_DEV also equals 200 but is only used as a request-code base, never posted.
     */
    private static final int FIND_ONE_DEVICE = 100;
    private static final int FIND_DEVICE_FINISH = 200;
    private static final int FIND_DEVICE_FAILED = -100;

    private static final int OPEN_DEVICE_SUCCESS = 300;
    private static final int OPEN_DEVICE_FAILED = -300;

    private static final int NEXT_STEP_SUCCESS = 400;
    private static final int NEXT_STEP_FAILED = -400;

    private static final int OPERATE_SUCCESS = 500;
    private static final int OPERATE_FAILED = -200;

    /**
     * A requestCode from 200 to 205 means the caller only wants the reader reconnected; onDevOpen
     * subtracts this base to test for it.
     */
    public static final int JUST_RECONN_DEV = 200;

    /**
     * Returned with an "sn" extra for the serial-only requests, and with no data when back is
     * pressed for request 904830.
     */
    public static final int RESULT_CODE = 904833;

    /**
     * Failure codes of the initialization chain; SIGN_IN_FAILED_NEED_MK does not show a message
     * but triggers a master-key retry.
     */
    private static final int UPDATE_ARGS_FAILED = -1;
    private static final int SIGN_IN_FAILED = -2;
    private static final int SIGN_IN_FAILED_NEED_MK = -3;

    private Button startSearch;
    private ListView lvBluetooth;
    private BtAdapter bluetoothAdapter;
    private ProgressBar progressBar;
    private TextView toLinkBt;
    private ImageView waitingForLink;

    /**
     * Read from the "REQUEST_CODE" extra (0 if absent); after connecting it selects between
     * returning the device, returning the serial, or running initialization.
     */
    private int requestCode;

    //下载的签到密钥磁道主密钥
    private String encMasterMsg;
    //批次号
    private String responseBatchNo;
    //Pin密钥
    private String pinKey;
    //Mac密钥
    private String macKey;
    //标识是否已经向终端注入过一次主密钥
    private String needUpdateMasterKey = "1";
    /**
     * Counts master-key attempts: starts at 1 and is bumped by each SIGN_IN_FAILED_NEED_MK
     * message.
     */
    private int injectMkNum = 1;
    /**
     * isSearching makes the search button act as a stop button; isLinking makes list taps and
     * back-press cleanup aware of a connection in progress.
     */
    private boolean isSearching = false;
    private boolean isLinking = false;

    /**
     * Starts as the saved MF Bluetooth device and is replaced by the tapped list item; it is saved
     * via setDeviceInfo once the reader opens.
     */
    private DevizeInfo chooseDevice;

    /**
     * Checked before each chained key-loading step continues to the next.
     */
    private boolean initing = true;

    /**
     * Created during activity construction with the no-argument constructor, so it binds to the
     * main looper; every worker thread posts here instead of touching views.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FIND_DEVICE_FINISH:
                    Tools.closeDialog();
                    isSearching = false;
                    startSearch.setText(R.string.search_bt_again);
                    progressBar.setVisibility(View.INVISIBLE);
                    break;
                case FIND_ONE_DEVICE:
                    // The device found by the discovery thread travels in msg.obj and is read
                    // here on the main thread.
                    bluetoothAdapter.addDevize((DevizeInfo) msg.obj);
                    break;
                case FIND_DEVICE_FAILED:
                    Tools.closeDialog();
                    isSearching = false;
                    startSearch.setText(R.string.search_bt_again);
                    progressBar.setVisibility(View.INVISIBLE);
                    // A missing reason becomes an empty string so showFailed never passes null to
                    // setText.
                    String reason = (String) msg.obj;
                    if (reason == null) {
                        reason = "";
                    }
                    showFailed(reason);
                    break;
                case OPEN_DEVICE_FAILED:
                    Tools.closeDialog();
                    String reason1 = (String) msg.obj;
                    if (reason1 == null) {
                        reason1 = "";
                    }
                    showFailed(reason1);
                    break;
                case NEXT_STEP_FAILED:
                    Tools.closeDialog();
                    String reason2 = (String) msg.obj;
                    if (reason2 == null) {
                        reason2 = "";
                    }
                    showFailed(reason2);
                    break;
                // End of the full initialization chain: opens MFSwipAndPIN with a copy of the
                // incoming intent plus business type 91 and the amount from AppContext, then
                // finishes so this screen is not returned to.
                case OPERATE_SUCCESS:
                    Tools.closeDialog();
                    AppContext.setInitSuccess(LsyBtSearchMF.this, true);
                    AppLog.i("终端初始化成功－－－");
                    AppContext.setInitSuccess(LsyBtSearchMF.this, true);
                    AppContext.updateOrders = true;
                    Intent intent = new Intent(getIntent());
                    intent.setClass(LsyBtSearchMF.this, MFSwipAndPIN.class);
                    intent.putExtra("businessType", 91);
                    intent.putExtra("money", AppContext.lsyAmountForShow);
                    intent.putExtra("searchflag", "yes");
                    startActivity(intent);
                    finish();
                    break;
                // Reached when the serial matches and the last initialization succeeded; same
                // hand-off as OPERATE_SUCCESS but without the amount extra.
                case NEXT_STEP_SUCCESS:
                    Tools.closeDialog();
                    Tools.showToast(LsyBtSearchMF.this, getString(R.string.search_conn_succ));
                    AppContext.setInitSuccess(LsyBtSearchMF.this, true);
                    AppContext.updateOrders = true;
                    Intent intent1 = new Intent(getIntent());
                    intent1.setClass(LsyBtSearchMF.this, MFSwipAndPIN.class);
                    intent1.putExtra("businessType", 91);
                    intent1.putExtra("searchflag", "yes");
                    startActivity(intent1);
                    finish();
                    break;
                case OPEN_DEVICE_SUCCESS:
                    onDevOpen();
                    break;
                // Master-key load failed: both flags are cleared so the next attempt starts again
                // from parameter update, a blank MF Bluetooth device replaces the chosen one, and
                // the reader is closed.
                case UPDATE_ARGS_FAILED:
                    Tools.closeDialog();
                    String rev3 = (String) msg.obj;
                    AppContext.setUpdateArgsSucc(LsyBtSearchMF.this, false);
                    AppContext.setInitSuccess(LsyBtSearchMF.this, false);
                    DevizeInfo devizeInfo = new DevizeInfo(DevizeType.MF, DevizeMode.BLUETOOTH);
                    AppContext.setDeviceInfo(true, devizeInfo, LsyBtSearchMF.this);
                    Tools.showToast(LsyBtSearchMF.this, rev3);
                    closeDev();
                    break;
                // Only the init flag is cleared; the update-args flag stays set, so the next
                // startInit goes straight to sign-in.
                case SIGN_IN_FAILED:
                    Tools.closeDialog();
                    String rev = (String) msg.obj;
                    AppContext.setInitSuccess(LsyBtSearchMF.this, false);
                    Tools.showToast(LsyBtSearchMF.this, rev);
                    break;
                case OPERATE_FAILED:
                    Tools.closeDialog();
                    String rev_mk = (String) msg.obj;
                    AppContext.setInitSuccess(LsyBtSearchMF.this, false);
                    AppLog.i("初始化失败-----");
                    Tools.showToast(LsyBtSearchMF.this, rev_mk);
                    break;
                case SIGN_IN_FAILED_NEED_MK:
                    // injectMkNum starts at 1; the first retry makes it 2 and the second makes it
                    // 3, each rerunning parameter update with needUpdateMasterKey "0" so the
                    // master key is loaded again. A further request makes it 4 and ends with
                    // SIGN_IN_FAILED "R1". buildSigninData sends E20 itself once the count is 3,
                    // so a "96"/"97" reply gets at most two retries.
                    injectMkNum++;
                    if (injectMkNum > 3) {
                        handler.removeMessages(SIGN_IN_FAILED_NEED_MK);
                        Message msg2 = new Message();
                        msg2.what = SIGN_IN_FAILED;
                        msg2.obj = "R1";
                        handler.sendMessage(msg2);
                    } else {
                        redoUpdateArgs();
                    }
                    break;
                // Posted by updateArgs on every failure. It closes the dialog and shows the text,
                // and does not change any stored flags.
                case -402:
                    Tools.closeDialog();
                    String rev1 = (String) msg.obj;
                    Tools.showToast(LsyBtSearchMF.this, rev1);
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle icicle) {
        // Window features must be requested before content is set, so this comes first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(icicle);
        setContentView(R.layout.lsy_search_bt_conn);
        TextView top = (TextView) this.findViewById(R.id.main_head_title);
        top.setText(R.string.tab_title_btsearch);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        toLinkBt = (TextView) findViewById(R.id.to_link_bt);
        lvBluetooth = (ListView) findViewById(R.id.choose_blue_listview);
        progressBar = (ProgressBar) findViewById(R.id.choose_blue_progress_bar);
        startSearch = (Button) findViewById(R.id.choose_blue_start);
        waitingForLink = (ImageView) findViewById(R.id.waiting_link_bt);
        requestCode = getIntent().getIntExtra("REQUEST_CODE", 0);

        // Preloads the saved device so chooseDevice is set even before a list item is tapped.
        chooseDevice = AppContext.getDevizeInfo(this, DevizeType.MF, DevizeMode.BLUETOOTH);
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
     * 连接失败的状态设置
     *
     * @param reason
     */
    private void showFailed(String reason) {
        // Hides every search control and shows only the reason in orange; nothing in this class
        // makes the controls visible again.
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
        // The cast requires the waiting image's background to be an AnimationDrawable; the frames
        // run only while the window has focus.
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
        // One button both starts and stops the scan, chosen by isSearching.
        if (v.getId() == R.id.choose_blue_start) {
            if (!isSearching) {
                searchDevice();
            } else {
                stopDev();
            }
        } else if (v.getId() == R.id.main_head_back) {
            finish();
        }
    }

    /**
     * 开始搜索
     */
    private void searchDevice() {
        //搜索
        startSearch.setText(R.string.search_bt_stop);
        progressBar.setVisibility(View.VISIBLE);
        isSearching = true;
        // The SDK scan runs on a worker thread, and its listener callbacks only post to the
        // handler.
        new Thread() {
            @Override
            public void run() {
                try {
                    AppContext.mfapi.MfstartSearchDev(new DeviceSearchListener() {
                        @Override
                        public void discoverOneDevice(DeviceInfo deviceInfo) {
                            if (deviceInfo != null && deviceInfo.getName() != null) {
                                AppLog.i(deviceInfo.getName());
                                // Only names beginning with "MF" are listed; other devices are
                                // logged and dropped.
                                if (deviceInfo.getName().startsWith("MF")) {
                                    DevizeInfo found = new DevizeInfo(DevizeType.MF, DevizeMode.BLUETOOTH);
                                    found.id = deviceInfo.getIdentifier();
                                    found.name = deviceInfo.getName();
                                    UIHelper.sendMsgToHandler(handler, FIND_ONE_DEVICE, found);
                                }
                            }
                        }

                        @Override
                        public void discoverComplete() {
                            UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FINISH);
                        }
                    }, false, true, 6000L);

                } catch (Exception e) {
                    AppLog.e("searchDevice,error:", e);
                    // A thrown scan error resets the button and shows the failure screen with E00.
                    UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED, getString(R.string.error_call_dev, ":E00"));
                }
            }
        }.start();
    }

    /**
     * 停止搜索
     */
    private void stopDev() {
        // Does nothing unless a scan is running; the button and flag are reset at once, before the
        // SDK stop call finishes on its thread.
        if (isSearching) {
            AppLog.i("停止搜索..");
            startSearch.setText(R.string.search_bt_again);
            progressBar.setVisibility(View.INVISIBLE);
            new Thread() {
                @Override
                public void run() {
                    try {
                        AppContext.mfapi.MfstopSearchDev();
                    } catch (Exception e) {
                        AppLog.e("stopDev ,err:", e);
                        // A stop failure reuses OPEN_DEVICE_FAILED, so it shows the failure screen
                        // with E01.
                        UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED, getString(R.string.error_call_dev, ":E01"));
                    }
                }
            }.start();
            isSearching = false;
            AppLog.i("停止搜索888");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
        // Taps are ignored while isLinking is set; the scan is stopped before opening so the two
        // SDK operations do not overlap.
        if (!isLinking) {
            chooseDevice = bluetoothAdapter.getDevizeInfo(position);
            AppLog.i("index" + position + ",click device:" + chooseDevice.name + ",mac:" + chooseDevice.id);
            Tools.showDialog(this);
            isLinking = true;
            stopDev();
            startOpenDev(chooseDevice);
        }
    }

    /**
     * 为避免anr,开启子线程来open蓝牙
     *
     * @param di
     */
    private void startOpenDev(DevizeInfo di) {
        // Copies the list entry's id and name into the SDK's DeviceInfo, which openDev passes to
        // MfopenDevice.
        final DeviceInfo ddi = new DeviceInfo();
        ddi.setIdentifier(di.id);
        ddi.setName(di.name);
        new Thread() {
            @Override
            public void run() {
                try {
                    isLinking = true;
                    // openDev only starts the SDK call; success or failure arrives in its
                    // listener, while an exception thrown by the call itself posts E02.
                    openDev(ddi);
                } catch (Exception e) {
                    isLinking = false;
                    AppLog.e("openDev ,err:", e);
                    UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED, getString(R.string.bt_conn_fail) + ":E02");
                }
            }
        }.start();
    }

    /**
     * 打开蓝牙
     *
     * @param di
     */
    private void openDev(DeviceInfo di) {
        AppLog.i("open device..." + di.getName());
        AppContext.mfapi.MfopenDevice(di,
                new OpenDeviceListener() {
                    @Override
                    public void openSucc() {
                        AppLog.i("open device success");
                        UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_SUCCESS);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        isLinking = false;
                        AppLog.i("open device failed");
                        AppLog.i("open device failed  arg0" + errorCode);
                        AppLog.i("open device failed  arg1" + errorMsg);
                        UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED, getString(R.string.bt_conn_fail) + ":E03");
                    }
                });
    }

    /**
     * 连接成功的处理方式,开启子线程
     */
    private void onDevOpen() {
        // Example: requestCode 203 gives 3, so the device is saved, RESULT_OK is returned and no
        // serial is read. The default 0 gives -200 and falls through to the serial read.
        int isComeFromTrans = requestCode - JUST_RECONN_DEV;
        if (isComeFromTrans == 0 ||
                isComeFromTrans == 1 ||
                isComeFromTrans == 2 ||
                isComeFromTrans == 3 ||
                isComeFromTrans == 4 ||
                isComeFromTrans == 5) {
            AppContext.setDeviceInfo(false, chooseDevice, LsyBtSearchMF.this);
            setResult(Activity.RESULT_OK);
            AppLog.i("InitializationLandi---->JUST_RECONN_DEV..success");
            isLinking = false;
            finish();
            return;
        }
        // The serial read runs off the main thread; an exception clears isLinking and posts E04.
        new Thread() {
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

    /**
     * 获取SN号
     */
    private void getSn() {
        // User-data index 1 is read as the reader's serial.
        AppContext.mfapi.MfgetUserData(1, new GetUserDataListener() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                AppLog.i("get sn ,errCode:" + errorCode + ",:errDesc" + errorMsg);
                UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED, getString(R.string.error_call_dev, ":E05#") + errorCode);
                isLinking = false;
            }

            @Override
            public void onGetUserDataSucc(String sn) {
                AppLog.i("get the sn succ:" + sn);
                boolean needInit;
                // Requests 904830 and 90483 only want the serial: it is saved and returned under
                // RESULT_CODE in the "sn" extra, and no initialization runs.
                switch (requestCode) {
                    case 904830:
                    case 90483:// 只需要返回sn
                        AppLog.e("SN=========" + sn);
                        AppContext.setSn(LsyBtSearchMF.this, sn);
                        AppContext.setDeviceInfo(false, chooseDevice, LsyBtSearchMF.this);
                        Intent data = getIntent();
                        data.putExtra("sn", sn);
                        LsyBtSearchMF.this.setResult(RESULT_CODE, data);
                        AppLog.i("InitializationLandi---->BtSearch..");
                        isLinking = false;
                        finish();
                        break;
                    default:
                        // 比较步骤
                        if ("".equals(AppContext.getSn()) || !(AppContext.getSn().equals(sn))) {
                            needInit = true;
                        } else {
                            if (!AppContext.isInitSuccess()) {
                                needInit = true;
                            } else {
                                needInit = false;
                            }
                        }
                        // Saved before branching because updateArgs sends AppContext.getSn() in
                        // its request.
                        AppContext.setSn(LsyBtSearchMF.this, sn);// 连接成功便存储下来
                        AppContext.setDeviceInfo(false, chooseDevice, LsyBtSearchMF.this);
                        if (needInit) {// 需要初始化
                            // isLinking is cleared before initialization starts, so a back press
                            // during it does not call closeDev.
                            isLinking = false;
                            startInit();
                        } else {// 不需要初始化
                            UIHelper.sendMsgToHandler(handler, NEXT_STEP_SUCCESS);
                            isLinking = false;
                        }
                        break;
                }
            }
        }, 6000);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        // Back stops any scan and closes the reader only mid-connection; for request 904830 it
        // reports RESULT_CODE with no data.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            stopDev();
            if (isLinking) {
                closeDev();
            }
            if (requestCode == 904830) {
                AppLog.i("InitializationMF---->BtSearch,BACK");
                setResult(RESULT_CODE, null);
            }
            finish();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * 退出时关闭蓝牙
     * 开启子线程,防止anr
     */
    private void closeDev() {
        // Closing runs off the main thread, and its errors are ignored.
        new Thread() {
            @Override
            public void run() {
                AppContext.mfapi.MfcloseDevice(new CloseDeviceListener() {

                    @Override
                    public void onError(int arg0, String arg1) {
                    }

                    @Override
                    public void closeSucc() {
                        AppLog.i("close the MF bluetooth --");
                    }
                });
            }

        }.start();
    }

    /**************************************************** 开启子线程开始初始化 ********************************************************/

    private void startInit() {
        // Runs on a worker because updateArgs blocks on a network send. When parameters were
        // already updated earlier, it goes straight to sign-in and skips the master key.
        new Thread() {
            @Override
            public void run() {
                try {
                    if (!AppContext.isUpdateArgsSucc()) {
                        // "1" makes processUpdateArgs go straight to sign-in without loading the
                        // master key.
                        needUpdateMasterKey = "1";
                        updateArgs();
                    } else {
                        startSignIn();
                    }
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E07"));
                }
            }
        }.start();
    }

    /**************************************************** 以下是updateargs ********************************************************/
    private void updateArgs() {
        // Runs synchronously on the calling worker thread (startInit or redoUpdateArgs) and sends
        // the serial with the current needUpdateMasterKey flag.
        try {
            RequestIshuaAPIParamInitBean paramBean = new RequestIshuaAPIParamInitBean();
            paramBean.field5 = AppContext.getDevUniqueID();
            AppLog.i("AppContext.getDevUniqueID()" + AppContext.getDevUniqueID());
            paramBean.setData(AppContext.getSn(), needUpdateMasterKey);
            AppLog.i("debug-2" + paramBean.toString());
            BusinessIshuaAPIParamInitImpl businessIshuaAPIParamInitImpl = new BusinessIshuaAPIParamInitImpl();
            ResponseIshuaAPIParamInitBean backBean = businessIshuaAPIParamInitImpl.send(paramBean);
            // On "00" the master key is kept in encMasterMsg for injectMasterKey, and the terminal
            // and store codes are saved for the sign-in message.
            if ("00".equals(backBean.responseCode)) {// 成功
                encMasterMsg = backBean.masterKeyValue;
                AppContext.setTerminalCode(LsyBtSearchMF.this, backBean.terminalCode);
                AppContext.setStoreCode(LsyBtSearchMF.this, backBean.shopCode);
                AppContext.setMerchantName(LsyBtSearchMF.this, backBean.customerName);
                AppLog.i("参数更新成功----");
                AppContext.setUpdateArgsSucc(LsyBtSearchMF.this, true);
                processUpdateArgs();
            } else if ("02".equals(backBean.responseCode)) {
                // Each non-success reply and each exception closes the reader and posts -402; the
                // stored flags are untouched, so a later attempt repeats the update.
                closeDev();
                UIHelper.sendMsgToHandler(handler, -402, "数据错误H22");
            } else if ("03".equals(backBean.responseCode)||"04".equals(backBean.responseCode)) {
                closeDev();
                UIHelper.sendMsgToHandler(handler, -402, "设备未注册H23");
            } else {
                closeDev();
                UIHelper.sendMsgToHandler(handler, -402, "参数更新失败E1#-" + backBean.responseCode);
            }
        } catch (TimeOutException e) {
            AppLog.e("Initialization-1", e);
            closeDev();
            UIHelper.sendMsgToHandler(handler, -402, "参数更新失败E010");
        } catch (MacCheckException e) {
            AppLog.e("Initialization-2", e);
            closeDev();
            UIHelper.sendMsgToHandler(handler, -402, "参数更新失败E011");
        } catch (Exception e) {
            AppLog.e("Initialization-3", e);
            closeDev();
            UIHelper.sendMsgToHandler(handler, -402, "参数更新失败E012");
        }
    }

    /**
     * 开启线程 签到或写入主密钥
     */

    private void processUpdateArgs() {
        new Thread() {
            @Override
            public void run() {
                try {
                    // "1" goes straight to sign-in; "0", set only by redoUpdateArgs, loads the
                    // master key first, and that load calls startSignIn on success.
                    if ("1".equals(needUpdateMasterKey)) {
                        startSignIn();
                    } else {
                        injectMasterKey();
                    }
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E08"));
                }

            }
        }.start();
    }

    /**************************************************** 以下是sign pin mac workingkey********************************************************/
    /**
     * 先读取批次号 然后 开启线程成功后进行 写密钥
     */

    private void startSignIn() {

        // User-data index 0 holds the batch number and trace number joined together.
        AppContext.mfapi.MfgetUserData(0, new GetUserDataListener() {
            @Override
            public void onGetUserDataSucc(String batchNoSystemNo) {
                AppLog.i("读取批次号流水号成功" + batchNoSystemNo);
                // An empty value falls back to batch "000001" and trace "000001".
                if (TextUtils.isEmpty(batchNoSystemNo)) {
                    batchNoSystemNo = "000001000001";
                }
                // The value is split in half: "000123000045" has length 12 and middle 6, giving
                // batch "000123" and trace "000045"; with an odd length the trace half gets the
                // extra character.
                int middleIndex = batchNoSystemNo.length() / 2;
                AppContext.batchNo = batchNoSystemNo.substring(0, middleIndex);
                AppContext.systemTrackingNumber = batchNoSystemNo.substring(middleIndex, batchNoSystemNo.length());
                // buildSigninData starts its own thread, so this thread only hands off to it.
                new Thread() {

                    @Override
                    public void run() {
                        AppLog.i("debug-6");
                        if (initing == true) {
                            buildSigninData();
                        }
                    }
                }.start();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                AppLog.i("读取批次号失败errCode:" + errorCode + ",errDesc:" + errorMsg);
                UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E16#") + errorCode);
            }
        }, 6000);
    }

    /**
     * 构造签到包并发送
     */
    public void buildSigninData() {
        new Thread() {
            @Override
            public void run() {
                try {
                    // The sign-in message uses the device's batch and trace plus the terminal and
                    // store codes saved by updateArgs.
                    ExtendPayBean extendPayBean = new ExtendPayBean();
                    UnionPayBean unionPayBean = new UnionPayBean();
                    extendPayBean.setTransType(TransType.SIGN_IN);
                    unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
                    unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
                    unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
                    unionPayBean.setMsgTypeCode("00");
                    unionPayBean.setBatchNo(AppContext.batchNo);
                    unionPayBean.setNetMngInfoCode("001");    //签到
                    unionPayBean.setOperator("01 ");
                    extendPayBean.setUnionPayBean(unionPayBean);
                    byte[] reqData = PosMessageEncoder.encoding(extendPayBean, null);
                    //组装参数
                    LsyBusinessIshuaAPITransImpl businessIshuaAPITransImpl = new LsyBusinessIshuaAPITransImpl();
                    RequestTransBean requestTransBean = new RequestTransBean();
                    requestTransBean.field5 = AppContext.getDevUniqueID();
                    requestTransBean.setData(reqData, null, null);
                    // Blocking send; both the transport code and the decoded message's response
                    // code must be "00" to continue.
                    ResponseTransBean responseTransBean = businessIshuaAPITransImpl.send(requestTransBean);
                    if ("00".equals(responseTransBean.responseCode)) {
                        byte[] resData = responseTransBean.msg8583;
                        AppLog.i("resData length:" + resData.length);
                        UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(resData, null);
                        if ("00".equals(resUnionPayBean.getResponseCode())) {
                            responseBatchNo = resUnionPayBean.getBatchNo();
                            String switchData = resUnionPayBean.getSwitchingData();
                            AppLog.i("switchData length:" + switchData.length());
                            // The switching data is halved: a 64-character value gives the first
                            // 32 characters as the PIN key and the last 32 as the MAC key.
                            int lenLength = switchData.length() / 2;
                            pinKey = switchData.substring(0, lenLength).toString();
                            macKey = switchData.substring(lenLength, switchData.length());
                            startProcessSignIn();
                        } else if ("97".equals(resUnionPayBean.getResponseCode()) || "96".equals(resUnionPayBean.getResponseCode())) {
                            // A "96" or "97" reply leads to a master-key retry unless two retries
                            // have already raised injectMkNum to 3.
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
                    // Every failure here posts SIGN_IN_FAILED, which keeps the update-args flag,
                    // so a later attempt resumes at sign-in.
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, 4, "签到失败,超时 E21");
                } catch (MacCheckException e) {
                    AppLog.e("Initialization failed-2", e);
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "签到失败E014");
                } catch (Exception e) {
                    AppLog.e("sign failed", e);
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "签到失败E015");
                }
            }
        }.start();
    }

    /**
     * 开启子线程,，处理签到结果
     */
    private void startProcessSignIn() {
        new Thread() {
            @Override
            public void run() {
                //处理mac
                try {
                    // An exception from processSignIn, such as keyProcess getting a key shorter
                    // than 16 characters, posts E09.
                    processSignIn();
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E09"));
                }
            }
        }.start();
    }

    /**
     * 签到的mac密钥的处理过程，，同一密钥，，更改格式
     */
    protected void processSignIn() {
        // The MAC key loads first and its success callback loads the PIN key. Errors 51717, 51714
        // and 36357 trigger a master-key retry; other errors post E10.
        byte[] mac = keyProcess(macKey);
        AppContext.mfapi.MfloadMacKey((byte) 0, mac, new LoadMacKeyListener() {
            @Override
            public void onLoadMacKeySucc() {
                AppLog.i("导入mac密钥成功");
                if (initing == true) {
                    injectPinkey();
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                AppLog.i("导入mac密钥失败:" + errorCode + "," + errorMsg);
                if (51717 == errorCode || 51714 == errorCode || 36357 == errorCode) {
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
                } else {
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.error_call_dev, ":E10#") + errorCode);
                }
            }
        });
    }

    /**
     * 写入Pin密钥
     */
    protected void injectPinkey() {
        // The PIN key loads second; on success the batch and trace are written back to the reader.
        byte[] pin = keyProcess(pinKey);
        AppContext.mfapi.MfloadPinKey((byte) 0, pin, new LoadPinKeyListener() {
            @Override
            public void onLoadPinKeySucc() {
                AppLog.i("导入Pin密钥成功");
                if (initing == true) {
                    //批次号流水号
                    processBatchNo();
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                AppLog.i("导入Pin密钥失败:" + errorCode + "," + errorMsg);
                if (51717 == errorCode || 51714 == errorCode || 36357 == errorCode) {
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
                } else {
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.error_call_dev, ":E11#") + errorCode);
                }
            }
        });
    }

    public void processBatchNo() {
        // Example: device batch "000123" and reply batch "000124" differ, so the trace resets to
        // "000001", the batch is adopted, and both are written. With equal batches, trace "000045"
        // is parsed to 45, and 46 is formatted and written. Integer.parseInt throws on a
        // non-numeric trace.
        if (!AppContext.batchNo.equals(responseBatchNo)) {
            AppContext.systemTrackingNumber = "000001";
            AppContext.batchNo = responseBatchNo;
            writeBatchNo(responseBatchNo);
        } else {
            AppContext.systemTrackingNumber = Tools.formatSystemTrackingNo(Integer.parseInt(AppContext.systemTrackingNumber) + 1);
            writeSystemNo(AppContext.systemTrackingNumber);
        }

    }

    /**
     * 写入批次号
     *
     * @param formatBatchNo
     */
    private void writeBatchNo(String formatBatchNo) {
        // Index 0 receives the batch; success continues with the trace write, so both are written
        // before OPERATE_SUCCESS.
        AppContext.mfapi.MfsetUserData(0, formatBatchNo, new SetUserDataListener() {
            @Override
            public void onSetUserDataSucc() {
                AppLog.i("保存批次号成功");
                writeSystemNo(AppContext.systemTrackingNumber);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                AppLog.i("12保存流水号失败errCode:" + errorCode + ",errDesc:" + errorMsg);
                UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E14#") + errorCode);
            }
        }, 6000);
    }

    /**
     * 写入流水号
     *
     * @param systemNo
     */
    private void writeSystemNo(String systemNo) {
        // Success of this last write posts OPERATE_SUCCESS, which ends the initialization chain.
        AppContext.mfapi.MfsetUserData(1, systemNo, new SetUserDataListener() {

            @Override
            public void onSetUserDataSucc() {
                AppLog.i("1保存流水号成功");
                UIHelper.sendMsgToHandler(handler, OPERATE_SUCCESS);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                AppLog.i("保存批次号失败errCode:" + errorCode + ",errDesc:" + errorMsg);
                UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E13#") + errorCode);
            }
        }, 6000);
    }

    /**************************************************** 以下是mk********************************************************/

    /**
     * 注入主密钥
     */
    public void injectMasterKey() {
        // Loads the master key fetched by updateArgs; success restarts sign-in from the batch
        // read, and failure posts UPDATE_ARGS_FAILED.
        byte[] mk = keyProcess(encMasterMsg);
        AppContext.mfapi.MfloadMasterKey((byte) 0, mk, new LoadMasterKeyListener() {
            @Override
            public void onLoadMasterKeySucc() {
                if (initing == true) {
                    startSignIn();
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                AppLog.i("下载主密钥失败:" + errorCode + "," + errorMsg);
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.error_call_dev, ":E15#") + errorCode);
            }
        });
    }

    /**
     * @param rawKey
     * @return 在前16位之后插入16个0，再转为字节数组
     */
    private byte[] keyProcess(String rawKey) {
        // Sixteen '0' characters go after the first 16, so a 32-character key becomes 48
        // characters before Tools.hexString2ByteArray converts it. A key shorter than 16
        // characters makes substring throw.
        String tmp = rawKey.substring(0, 16) + "0000000000000000" + rawKey.substring(16, rawKey.length());
        AppLog.i("rawKey length:" + tmp.length());
        return Tools.hexString2ByteArray(tmp);

    }

    //只更改主密钥状态，，再来一次
    private void redoUpdateArgs() {
        // Runs on a worker because updateArgs blocks; setting "0" makes processUpdateArgs load the
        // master key before signing in again.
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
        // The progress dialog is dismissed whenever this screen is paused.
        Tools.closeDialog();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        handler = null;
        // The current device type is reset to NULL when this screen is destroyed.
        AppContext.setCurrDevizeType(this,DevizeType.NULL);
        super.onDestroy();
    }

}
