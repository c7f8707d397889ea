/*
 * Searches for Bluetooth card readers whose name starts with "TY", opens the one the user taps,
 * and then either returns to the caller or reads the device serial and, if needed, runs a terminal
 * initialization chain before opening TYSwipAndPIN. Device calls and network requests run on
 * background threads, and each step reports back by posting a message code to `handler`, which
 * updates the UI on the main thread and starts the next step. The initialization chain is: update
 * parameters from the server (with a master key injection on retries), read the batch and trace
 * numbers from the device, send an ISO 8583 sign-in, load the MAC key and then the PIN key it
 * returns, write the batch and trace numbers back, and post OPERATE_SUCCESS. Flags such as
 * isSearching, isLinking and isDevOpen, together with the key strings and the retry counter, are
 * shared between the worker threads, the device callbacks and the handler.
 */
package com.lansavex.bramelin.mobile.ui.ty;

import android.annotation.SuppressLint;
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
import com.lansavex.bramelin.mobile.iso8583.utils.ISO8583Utile;
import com.lansavex.bramelin.mobile.iso8583.utils.MacCheckException;
import com.lansavex.bramelin.mobile.iso8583.utils.TransType;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeInfo;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeMode;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.whty.lfmposlib.listener.CloseDeviceListener;
import com.whty.lfmposlib.listener.DeviceSearchListener;
import com.whty.lfmposlib.listener.GetUserDataListener;
import com.whty.lfmposlib.listener.LoadMacKeyListener;
import com.whty.lfmposlib.listener.LoadMasterKeyListener;
import com.whty.lfmposlib.listener.LoadPinKeyListener;
import com.whty.lfmposlib.listener.OpenDeviceListener;
import com.whty.lfmposlib.listener.SetUserDataListener;
import com.whty.lfmposlib.util.DeviceInfo;

/**
 * Which path runs after a device opens depends on requestCode: values 200 to 205 only save the
 * device, 904830 and 90483 return the serial, and any other value runs the serial check and
 * initialization.
 */
public class LsyBtSearchTy extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private TextView toLinkBt;
    private ListView lvBluetooth;
    private ProgressBar progressBar;
    private Button startSearch;
    private ImageView waitingForLink;
    
    /**
     * Starts as the saved TY Bluetooth device from AppContext and is replaced by the tapped list
     * item in onItemClick, so the device saved on success is always the one that was opened.
     */
    private MeDevizeInfo chooseDevice; 
    private BtAdapter bluetoothAdapter;

    /**
     * Read from the launching intent's "REQUEST_CODE" extra and defaults to 0. Because 0 is not in
     * any special range, a launch without the extra runs the full initialization path.
     */
    private int requestCode;

    /**
     * Message codes handled by `handler`. Positive values mark progress and negative values mark
     * failures. Each code must stay distinct from every other code posted to the same handler.
     */
    private static final int FIND_ONE_DEVICE = 100;
    private static final int FIND_DEVICE_FINISH = 200;
    private static final int FIND_DEVICE_FAILED = -100;
    private static final int OPEN_DEVICE_FAILED = -300;
    private static final int OPERATE_FAILED = -200;
    /**
     * Result code used when the serial is returned in onGetUserDataSucc, and when the user presses
     * back on a 904830 launch.
     */
    public static final int RESULT_CODE = 904833;
    
    

    /**
     * Not a message code. onDevOpen subtracts it from requestCode, and offsets 0 to 5 select the
     * reconnect-only path.
     */
    public static final int JUST_RECONN_DEV = 200;
    
    private static final int UPDATE_ARGS_FAILED = -1;
    private static final int SIGN_IN_FAILED = -2;
    private static final int SIGN_IN_FAILED_NEED_MK = -3;
    private static final int OPEN_DEVICE_SUCCESS = 300;
    private static final int OPERATE_SUCCESS = 500;
    private static final int NEXT_STEP_FAILED = -400;
    private static final int NEXT_STEP_SUCCESS = 400;
    
    /**
     * Counts parameter-update attempts for the master-key retry. It starts at 1 and is raised on
     * each SIGN_IN_FAILED_NEED_MK. The handler gives up once it passes 3, and buildSigninData
     * gives up when it equals 3.
     */
    private int injectMkNum = 1;

    private Handler handler2;
    /**
     * encMasterMsg holds the hex master key text from the parameter update. pinKey and macKey are
     * the two halves of the sign-in response's switching data, and each passes through keyProcess
     * before it is loaded.
     */
    private String encMasterMsg;
    private String pinKey;
    private String macKey;

    /**
     * "1" is sent on the first parameter update, after which processUpdateArgs goes straight to
     * sign-in. redoUpdateArgs sets "0", which makes processUpdateArgs inject the master key before
     * signing in.
     */
    private String needUpdateMasterKey = "1";
    /**
     * Batch number from the sign-in response. processBatchNo compares it with the device's batch
     * number to decide whether the trace number is reset or incremented.
     */
    private String responseBatchNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before any content is set, so this call
        // must stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_lsy_search_bt_conn);
        // 初始化头布局
        ((TextView) this.findViewById(R.id.main_head_title)).setText(R.string.tab_title_btsearch);

        ((ImageView) this.findViewById(R.id.main_head_back)).setVisibility(View.VISIBLE);
        ((ImageView) this.findViewById(R.id.main_head_back)).setOnClickListener(this);

        toLinkBt = (TextView) this.findViewById(R.id.to_link_bt);
        lvBluetooth = (ListView) this.findViewById(R.id.choose_blue_listview);
        progressBar = (ProgressBar) this.findViewById(R.id.choose_blue_progress_bar);
        startSearch = (Button) this.findViewById(R.id.choose_blue_start);
        waitingForLink = (ImageView) this.findViewById(R.id.waiting_link_bt);

        requestCode = getIntent().getIntExtra("REQUEST_CODE", 0);
        // Preloads the saved TY Bluetooth device so that chooseDevice is not null before the user
        // taps anything.
        chooseDevice = AppContext.getMeDevizeInfo(this, MeDevizeType.TY, MeDevizeMode.BLUETOOTH);
        // Initial state shows the list and the search button, with the progress bar hidden but
        // still taking up space.
        waitingForLink.setVisibility(View.GONE);
        lvBluetooth.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        startSearch.setVisibility(View.VISIBLE);
        // 蓝牙数据适配器
        bluetoothAdapter = new BtAdapter(this);
        lvBluetooth.setAdapter(bluetoothAdapter);
        // 蓝牙连接点击监听
        lvBluetooth.setOnItemClickListener(this);
        // 搜索按钮监听
        startSearch.setOnClickListener(this);
      
    }

    /***
     * @param reason
     */
    private void showFailed(String reason) {
        // Hides the list, progress bar, button and animation, and shows only the orange reason
        // text. After this, the screen offers no way to search again, so the user has to go back.
        toLinkBt.setVisibility(View.VISIBLE);
        toLinkBt.setTextColor(this.getResources().getColor(R.color.orange));
        toLinkBt.setText(reason);
        lvBluetooth.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        startSearch.setVisibility(View.GONE);
        waitingForLink.setVisibility(View.GONE);

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The waiting image's background must be an AnimationDrawable or this cast fails. The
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
        // The single search button toggles between starting and stopping, depending on
        // isSearching.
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
     * 搜索设备
     */
    private boolean isSearching = false;

    /**
     * The button text, progress bar and flag change on the main thread before the worker starts,
     * so a second click while the search is running calls stopDev instead of starting a second
     * search.
     */
    private void searchDevice() {
        startSearch.setText(R.string.search_bt_stop);
        progressBar.setVisibility(View.VISIBLE);
        isSearching = true;
        new Thread() {
            @Override
            public void run() {
                try {
                    AppContext.lfMposApi.TYMposStartSearchDev(new DeviceSearchListener() {
                        // 搜索到一个设备后的回调
                        @Override
                        public void discoverOneDevice(DeviceInfo deviceInfo) {
                            // Devices without a name are skipped. Named devices are logged, and
                            // only names beginning with "TY" are wrapped as MeDevizeInfo and sent
                            // to the list.
                            if (deviceInfo != null && deviceInfo.getName() != null) {
                                MeA.i(deviceInfo.getName());
                                if (deviceInfo.getName().startsWith("TY")) {
                                    MeDevizeInfo found = new MeDevizeInfo(MeDevizeType.TY, MeDevizeMode.BLUETOOTH);
                                    found.id = deviceInfo.getIdentifier();
                                    found.name = deviceInfo.getName();
                                    // This callback is not on the main thread, so the found device
                                    // travels in the message to the handler, which adds it to the
                                    // adapter.
                                    UIHelper.sendMsgToHandler(handler, FIND_ONE_DEVICE, found);
                                }
                            }
                        }

                        // 搜索结束后的回调
                        @Override
                        public void discoverComplete() {
                            // Completion is reported through the handler, which clears isSearching
                            // and resets the button and progress bar.
                            UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FINISH);
                        }
                    }, false, true, 6000);
                } catch (Exception e) {
                    MeA.e("searchDevice,error:", e);
                    // A search that throws is reported with an error string ending in ":E00". The
                    // handler resets the search state and replaces the list with that message.
                    UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED, getString(R.string.error_call_dev, ":E00"));
                }
            }
        }.start();
    }

    /***
     * 停止搜索设备
     */
    private void stopDev() {
        // Does nothing unless a search is in progress. The UI and isSearching are reset at once on
        // the calling thread, without waiting for the device stop call to finish.
        if(isSearching){
            MeA.i("停止搜索..");
            startSearch.setText(R.string.search_bt_again);
            progressBar.setVisibility(View.INVISIBLE);
            new Thread() {
                @Override
                public void run() {
                    try {
                        AppContext.lfMposApi.TYMposStopSearchDev();
                    } catch (Exception e) {
                        MeA.e("stopDev ,err:", e);
                        // A failing stop call is reported as OPEN_DEVICE_FAILED, so the list is
                        // replaced by the ":E01" message.
                        UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED, getString(R.string.error_call_dev, ":E01"));
                    }
                }
            }.start();
            isSearching = false;
            MeA.i("停止搜索888");
        }

    }

    /**
     * isLinking stays true from a tap until the open, serial or initialization step ends. While it
     * is set, onItemClick ignores further taps. Each failure path and each finishing path clears
     * it.
     */
    private boolean isLinking = false;
    /** 设备是否已打开 */
    private boolean isDevOpen = false;

    /***
     * 点击打开设备
     */
    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
        // A tap shows the progress dialog and stops any running search before opening the chosen
        // device, so searching and opening never run at the same time.
        if (!isLinking) {
            chooseDevice = bluetoothAdapter.getDevizeInfo(index);
            MeA.i("index" + index + ",click device:" + chooseDevice.name + ",mac:" + chooseDevice.id);
            MeTools.showDialog(this);
            stopDev();
            startOpenDev(chooseDevice);
        }

    }

    /***
     * 开启打开设备线程-避免主线程被阻塞
     * 
     * @param di
     */
    private void startOpenDev(MeDevizeInfo di) {
        // The list entry's id becomes the DeviceInfo identifier and its name is copied, which is
        // all the open call is given.
        final DeviceInfo device = new DeviceInfo();
        device.setIdentifier(di.id);
        device.setName(di.name);
        // Set before the worker starts, so a tap that arrives while the thread is starting is
        // already ignored.
        isLinking = true;
        new Thread() {
            @Override
            public void run() {
                try {
                    openDev(device);
                } catch (Exception e) {
                    // Covers an exception thrown by the open call itself. Errors that arrive
                    // through the listener are handled in onError below.
                    isLinking = false;
                    MeA.e("openDev ,err:", e);
                    UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED, getString(R.string.bt_conn_fail) + ":E02");
                }
            }
        }.start();

    }

    /***
     * 打开设备
     * 
     * @param di
     */
    private void openDev(DeviceInfo di) {
        MeA.i("open device..." + di.getName());
        // The result arrives asynchronously. Success marks the device open and posts
        // OPEN_DEVICE_SUCCESS, so onDevOpen runs on the main thread.
        AppContext.lfMposApi.TYMposOpenDevice(di, new OpenDeviceListener() {

            @Override
            public void openSucc() {
                MeA.i("open device success");
                isDevOpen = true;
                UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_SUCCESS);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                // Clears isLinking so that another list item can be tried after the failure text
                // is shown.
                isLinking = false;
                MeA.i("open device failed");
                MeA.i("open device failed  arg0" + errorCode);
                MeA.i("open device failed  arg1" + errorMsg);
                UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED, getString(R.string.bt_conn_fail) + ":E03");
            }
        });
    }

    /***
     * 设备打开成功的处理逻辑
     */
    private void onDevOpen() {
        // Maps requestCode onto the reconnect-only range. For example, requestCode 203 gives 3, so
        // the device is saved, RESULT_OK is set and the activity finishes without reading the
        // serial. requestCode 0 gives -200, so the else branch reads the serial.
        int isComeFromTrans = requestCode - JUST_RECONN_DEV;
        if (isComeFromTrans == 0 || isComeFromTrans == 1 || isComeFromTrans == 2 ||
                isComeFromTrans == 3 || isComeFromTrans == 4 || isComeFromTrans == 5) {
            AppContext.setMeDeviceInfo(false, chooseDevice, LsyBtSearchTy.this);
            setResult(RESULT_OK);
            MeA.i("InitializationLandi---->JUST_RECONN_DEV..success");
            isLinking = false;
            finish();
        } else {
            // 能获取到sn,代表联通完成
            new Thread() {
                @Override
                public void run() {
                    try {
                        // isLinking stays true here until getSn's callback clears it or a failure
                        // does.
                        getSn();
                    } catch (Exception e) {
                        isLinking = false;
                        UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED, getString(R.string.error_call_dev, ":E04"));
                    }
                }
            }.start();
        }
    }

    /***
     * 获取sn号
     */
    private void getSn() {
        // Reads device user data slot 1 as the serial. The result arrives in one of the two
        // callbacks below, each of which clears isLinking.
        AppContext.lfMposApi.TYMposGetUserData(1, new GetUserDataListener() {

            @Override
            public void onError(int errorCode, String errorMsg) {
                MeA.i("get sn ,errCode:" + errorCode + ",:errDesc" + errorMsg);
                UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED, getString(R.string.error_call_dev, ":E05#") + errorCode);
                isLinking = false;
            }

            @Override
            public void onGetUserDataSucc(String sn) {
                boolean needInit;
                MeA.i("get the sn succ:" + sn);
                // Serial-only launches store the serial and the device, and return the serial in
                // the "sn" extra with RESULT_CODE instead of initializing.
                if (requestCode == 904830 || requestCode == 90483) {
                    MeA.e("SN=========" + sn);
                    AppContext.setSn(LsyBtSearchTy.this, sn);
                    AppContext.setMeDeviceInfo(false, chooseDevice, LsyBtSearchTy.this);
                    Intent intent = getIntent();
                    intent.putExtra("sn", sn);
                    setResult(RESULT_CODE, intent);
                    MeA.i("InitializationLandi---->BtSearch..");
                    isLinking = false;
                    LsyBtSearchTy.this.finish();
                } else {
                    // Initialization is skipped only when the stored serial equals this one and
                    // the last initialization succeeded. For example, stored "A" and new "B" runs
                    // it, and stored "A" with new "A" runs it only if isInitSuccess is false.
                    if ("".equals(AppContext.getSn()) || !AppContext.getSn().equals(sn)) {
                        needInit = true;
                    } else {
                        if (AppContext.isInitSuccess()) {
                            needInit = false;
                        } else {
                            needInit = true;
                        }
                    }
                    // The serial and the device are saved before initialization starts, so they
                    // stay stored even if a later step fails.
                    AppContext.setSn(LsyBtSearchTy.this, sn);
                    AppContext.setMeDeviceInfo(false, chooseDevice, LsyBtSearchTy.this);
                    if (needInit) {
                        isLinking = false;
                        startInit();
                    } else {
                        // An already initialized device goes straight to TYSwipAndPIN through
                        // NEXT_STEP_SUCCESS.
                        UIHelper.sendMsgToHandler(handler, NEXT_STEP_SUCCESS);
                        isLinking = false;
                    }
                }
            }
        }, 6000);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isKeyDown;
        // Back stops any search and closes the device if it is being opened or is already open.
        // For 904830 launches it sets RESULT_CODE with no data. The event is consumed, and other
        // keys go to the default handling.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            stopDev();
            // The device is closed when a connection attempt is in progress or once it has been
            // opened.
            if (isLinking || isDevOpen) {
                closeDev();
            }
            if (requestCode == 904830) {
                MeA.i("InitializationMF---->BtSearch,BACK");
                setResult(RESULT_CODE, null);
            }
            this.finish();
            isKeyDown = true;
        } else {
            isKeyDown = super.onKeyDown(keyCode, event);
        }
        return isKeyDown;
    }

    /***
     * 关闭设备
     */
    private void closeDev() {
        // Closing runs on its own thread and does not wait. A successful close is only logged.
        new Thread() {
            @Override
            public void run() {
                AppContext.lfMposApi.TYMposCloseDevice(new CloseDeviceListener() {

                    public void closeSucc() {
                        MeA.i("close the TY bluetooth --");
                    }

                    // Close errors are dropped, so a failed close never reaches the handler or the
                    // UI.
                    public void onError(int arg0, String arg1) {
                    }
                });
            }
        }.start();
    }

    /**
     * Created as a field, so it is bound to the main thread's looper and every case below runs on
     * the main thread, even when the message comes from a worker or a device callback.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                // Posted only by injectMasterKey's error callback. It clears both the parameter
                // flag and the initialization flag, so the next run updates parameters again.
                case UPDATE_ARGS_FAILED: {
                    MeTools.closeDialog();
                    String rev = (String) msg.obj;
                    AppContext.setUpdateArgsSucc(LsyBtSearchTy.this, false);
                    AppContext.setInitSuccess(LsyBtSearchTy.this, false);
                    MeDevizeInfo devizeInfo = new MeDevizeInfo(MeDevizeType.TY, MeDevizeMode.BLUETOOTH);
                    // Saves a new, empty TY Bluetooth device info in place of the chosen one
                    // before closing the device.
                    AppContext.setMeDeviceInfo(true, devizeInfo, LsyBtSearchTy.this);
                    MeTools.showToast(LsyBtSearchTy.this, rev);
                    closeDev();
                }
                    break;
                case SIGN_IN_FAILED: {
                    MeTools.closeDialog();
                    String rev = (String) msg.obj;
                    AppContext.setInitSuccess(LsyBtSearchTy.this, false);
                    MeTools.showToast(LsyBtSearchTy.this, rev);
                }
                    break;
                // Retry trace: injectMkNum goes from 1 to 2, then from 2 to 3, and each time
                // redoUpdateArgs runs. On the third 96/97 response, buildSigninData sees 3 and
                // posts SIGN_IN_FAILED itself. Failed MAC or PIN key loads post here without that
                // check, so a fourth request raises the count to 4 and ends with SIGN_IN_FAILED.
                case SIGN_IN_FAILED_NEED_MK: {
                    injectMkNum++;
                    if (injectMkNum > 3) {
                        // Drops any retry requests still queued, so no further parameter update
                        // starts after giving up.
                        handler.removeMessages(SIGN_IN_FAILED_NEED_MK);
                        Message msg2 = new Message();
                        msg2.what = SIGN_IN_FAILED;
                        msg2.obj = "R1";
                        handler.sendMessage(msg2);
                    } else {
                        redoUpdateArgs();
                    }
                }
                    break;
                // End of the initialization chain, posted after the trace number is written. It
                // marks initialization successful, flags the order list for refresh and moves on
                // to card entry.
                case OPERATE_SUCCESS: {
                    MeTools.closeDialog();
                    AppContext.setInitSuccess(LsyBtSearchTy.this, true);
                    MeA.i("终端初始化成功－－－");
                    // 如果成功，则标记刷新列表
                    AppContext.setInitSuccess(LsyBtSearchTy.this, true);
                    AppContext.updateOrders = true;
                    // Copies the incoming intent, so the caller's extras also reach TYSwipAndPIN
                    // alongside businessType 91, the amount and "searchflag".
                    Intent intent = new Intent(LsyBtSearchTy.this.getIntent());
                    intent.setClass(LsyBtSearchTy.this, TYSwipAndPIN.class);
                    intent.putExtra("businessType", 91);
                    intent.putExtra("money", AppContext.lsyAmountForShow);
                    intent.putExtra("searchflag", "yes");
                    startActivity(intent);
                    finish();
                }
                    break;
                case OPERATE_FAILED: {
                    MeTools.closeDialog();
                    String rev = (String) msg.obj;
                    AppContext.setInitSuccess(LsyBtSearchTy.this, false);
                    MeA.i("初始化失败-----");
                    MeTools.showToast(LsyBtSearchTy.this, rev);
                }
                    break;
                // Adds each found device to the list as it arrives during the search.
                case FIND_ONE_DEVICE:
                    // The device found travels in the message itself.
                    bluetoothAdapter.addDevize((MeDevizeInfo) msg.obj);
                    break;
                // Normal end of a search. The list is kept, and the button text lets the user
                // search again.
                case FIND_DEVICE_FINISH:
                    MeTools.closeDialog();
                    isSearching = false;
                    startSearch.setText(R.string.search_bt_again);
                    progressBar.setVisibility(View.INVISIBLE);
                    break;
                // Failed search: resets the same search state as a normal finish, then replaces
                // the list with the message, or with empty text if none was sent.
                case FIND_DEVICE_FAILED:
                    MeTools.closeDialog();
                    isSearching = false;
                    startSearch.setText(R.string.search_bt_again);
                    progressBar.setVisibility(View.INVISIBLE);
                    showFailed((String) (msg.obj == null ? "" : msg.obj));
                    break;
                // Also posted when stopping a search throws.
                case OPEN_DEVICE_FAILED:
                    MeTools.closeDialog();
                    showFailed((String) (msg.obj == null ? "" : msg.obj));
                    break;
                case OPEN_DEVICE_SUCCESS:
                    onDevOpen();
                    break;
                case NEXT_STEP_FAILED:
                    MeTools.closeDialog();
                    showFailed((String) (msg.obj == null ? "" : msg.obj));
                    break;
                // Same exit as OPERATE_SUCCESS for a device that needed no initialization, except
                // that it shows a connection toast and passes no "money" extra.
                case NEXT_STEP_SUCCESS: {
                    MeTools.closeDialog();
                    MeTools.showToast(LsyBtSearchTy.this, getString(R.string.search_conn_succ));
                    AppContext.setInitSuccess(LsyBtSearchTy.this, true);
                    // 如果成功，则标记刷新列表
                    AppContext.updateOrders = true;
                    Intent intent = new Intent(LsyBtSearchTy.this.getIntent());
                    intent.setClass(LsyBtSearchTy.this, TYSwipAndPIN.class);
                    intent.putExtra("businessType", 91);
                    intent.putExtra("searchflag", "yes");
                    startActivity(intent);
                    finish();
                }
                    break;
                // Posted by updateArgs for server-side failures. It only closes the dialog and
                // shows the text, and leaves the stored flags unchanged.
                case -402: {
                    MeTools.closeDialog();
                    String rev = (String) msg.obj;
                    MeTools.showToast(LsyBtSearchTy.this, rev);
                }
                    break;
            }
        };
    };

    /**
     * Checked before each step of the chain continues, both in callbacks and in worker threads.
     */
    private boolean initing = true;

    /***
     * 进行初始化
     */
    private void startInit() {
        // Runs on a worker because updateArgs makes a blocking network call and startSignIn talks
        // to the device.
        new Thread() {
            @Override
            public void run() {
                try {
                    // If parameters were never updated, a fresh update with "1" is done first.
                    // Otherwise sign-in starts directly.
                    if (!AppContext.isUpdateArgsSucc()) {// 没有更新参数的
                        needUpdateMasterKey = "1";
                        updateArgs();
                    } else {// 更新过参数的
                        startSignIn();
                    }
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E07"));
                }
            }
        }.start();

    }

    /***
     * 更新参数
     */
    private void updateArgs() {
        // Sends a blocking request, so it must be called from a worker thread, as it is by
        // startInit and redoUpdateArgs.
        try {
            RequestIshuaAPIParamInitBean paramBean = new RequestIshuaAPIParamInitBean();
            paramBean.field5 = AppContext.getDevUniqueID();
            MeA.i("AppContext.getDevUniqueID()" + AppContext.getDevUniqueID());
            // The request carries the stored serial and needUpdateMasterKey, so the serial must
            // already be saved, as getSn does before initialization starts.
            paramBean.setData(AppContext.getSn(), needUpdateMasterKey);
            MeA.i("debug-2" + paramBean.toString());
            BusinessIshuaAPIParamInitImpl businessIshuaAPIParamInitImpl = new BusinessIshuaAPIParamInitImpl();
            ResponseIshuaAPIParamInitBean backBean = businessIshuaAPIParamInitImpl.send(paramBean);
            // "00" stores the encrypted master key text and the terminal, store and merchant
            // values before going on. Every other outcome, exceptions included, closes the device
            // and posts -402, which closes the dialog and shows the message.
            if ("00".equals(backBean.responseCode)) {
                // 获取主密钥内容
                encMasterMsg = backBean.masterKeyValue;
                // The terminal and store codes saved here are read back by buildSigninData for the
                // sign-in message.
                AppContext.setTerminalCode(this, backBean.terminalCode);
                AppContext.setStoreCode(this, backBean.shopCode);
                AppContext.setMerchantName(this, backBean.customerName);
                MeA.i("参数更新成功----");
                AppContext.setUpdateArgsSucc(this, true);
                processUpdateArgs();
            } else if ("02".equals(backBean.responseCode)) {
                closeDev();
                UIHelper.sendMsgToHandler(handler, -402, "数据错误H22");
            } else if ("03".equals(backBean.responseCode) || "04".equals(backBean.responseCode)) {
                closeDev();
                UIHelper.sendMsgToHandler(handler, -402, "设备未注册H23");
            } else {
                closeDev();
                UIHelper.sendMsgToHandler(handler, -402, "参数更新失败E1#-" + backBean.responseCode);
            }

        } catch (TimeOutException e) {
            // Each failure kind gets its own suffix, E010, E011 or E012, so the shown message
            // tells timeout, MAC check failure and other errors apart.
            MeA.e("Initialization-1", e);
            closeDev();
            UIHelper.sendMsgToHandler(handler, -402, "参数更新失败E010");
        }catch (MacCheckException e) {
            MeA.e("Initialization-2", e);
            closeDev();
            UIHelper.sendMsgToHandler(handler, -402, "参数更新失败E011");
        } catch (Exception e) {
            MeA.e("Initialization-3", e);
            closeDev();
            UIHelper.sendMsgToHandler(handler, -402, "参数更新失败E012");
        }

    }

    /***
     * 处理更新参数
     */
    private void processUpdateArgs() {
        // Runs on a new thread because it is reached from inside the parameter update's worker.
        new Thread() {
            @Override
            public void run() {
                try {
                    // On the first pass ("1"), sign-in follows at once. On a retry ("0"), the
                    // freshly returned master key is loaded first, and its success callback starts
                    // sign-in.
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

    /***
     * 签到进行
     */
    private void startSignIn() {

        // Slot 0 is read as the batch number followed by the trace number, joined into one string.
        AppContext.lfMposApi.TYMposGetUserData(0, new GetUserDataListener() {

            @Override
            public void onGetUserDataSucc(String batchNoSystemNo) {
                MeA.i("读取批次号流水号成功" + batchNoSystemNo);
                // An empty slot falls back to a default string. The half split below turns
                // "000001000001" into batch "000001" and trace "000001".
                if (TextUtils.isEmpty(batchNoSystemNo)) {
                    batchNoSystemNo = "000001000001";
                }
                // Splits at length / 2. For an odd length such as 11, position is 5, so the batch
                // gets 5 characters and the trace gets 6.
                int position = batchNoSystemNo.length() / 2;
                AppContext.batchNo = batchNoSystemNo.substring(0, position);
                AppContext.systemTrackingNumber = batchNoSystemNo.substring(position, batchNoSystemNo.length());
                // The device callback thread must not block on the network, so the sign-in runs on
                // a new thread.
                new Thread() {
                    @Override
                    public void run() {
                        MeA.i("debug-6");
                        if (initing) {
                            buildSigninData();
                        }
                    }
                }.start();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                MeA.i("读取批次号失败" + "errCode:" + errorCode + ",errDesc:" + errorMsg);
                UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E16#") + errorCode);
            }
        }, 6000);

    }

    /***
     * 构建签到数据
     */
    public void buildSigninData() {
        // Builds a SIGN_IN message from the stored trace, terminal, store and batch values,
        // encodes it with no key, sends it through the transaction API and decodes the reply.
        new Thread() {
            @Override
            public void run() {
                try {
                    ExtendPayBean extendPayBean = new ExtendPayBean();
                    UnionPayBean unionPayBean = new UnionPayBean();
                    extendPayBean.setTransType(TransType.SIGN_IN);
                    unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
                    unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
                    unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
                    // The fixed field values are sent exactly as written. The trailing space in
                    // the operator value is part of it.
                    unionPayBean.setMsgTypeCode("00");
                    unionPayBean.setBatchNo(AppContext.batchNo);
                    unionPayBean.setNetMngInfoCode("001");
                    unionPayBean.setOperator("01 ");
                    extendPayBean.setUnionPayBean(unionPayBean);

                    byte[] reqData = PosMessageEncoder.encoding(extendPayBean, null);

                    LsyBusinessIshuaAPITransImpl businessIshuaAPITransImpl = new LsyBusinessIshuaAPITransImpl();
                    RequestTransBean requestTransBean = new RequestTransBean();
                    requestTransBean.field5 = AppContext.getDevUniqueID();
                    requestTransBean.setData(reqData, null, null);

                    // Blocking call, allowed here because this runs on its own thread.
                    ResponseTransBean responseTransBean = businessIshuaAPITransImpl.send(requestTransBean);
                    // Two levels of success must both hold: the transport response code, and then
                    // the response code inside the decoded 8583 message.
                    if ("00".equals(responseTransBean.responseCode)) {
                        byte[] resData = responseTransBean.msg8583;
                        MeA.i("resData length:" + (resData == null ? 0 : resData.length));
                        UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(resData, null);
                        // Only a full success stores the batch number and the keys, and then loads
                        // them into the device.
                        if ("00".equals(resUnionPayBean.getResponseCode())) {
                            responseBatchNo = resUnionPayBean.getBatchNo();

                            // The switching data is split into halves: the first half becomes the
                            // PIN key and the second half the MAC key. For example, 64 characters
                            // give two 32-character keys.
                            String switchData = resUnionPayBean.getSwitchingData();
                            int processHalf = switchData.length() / 2;
                            pinKey = switchData.substring(0, processHalf).toString();
                            macKey = switchData.substring(processHalf, switchData.length());

                            startProcessSignIn();
                        } else if ("97".equals(resUnionPayBean.getResponseCode()) || "96".equals(resUnionPayBean.getResponseCode())) {
                            // A 96 or 97 response asks for a new master key. It is retried through
                            // SIGN_IN_FAILED_NEED_MK until injectMkNum reaches 3, and then fails
                            // with E20.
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
                    // A timeout uses a different sendMsgToHandler overload, with an extra
                    // argument.
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, 4, "签到失败,超时 E21");
                } catch (MacCheckException e) {
                    MeA.e("Initialization failed-2", e);
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "签到失败E014");
                } catch (Exception e) {
                    MeA.e("sign failed", e);
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "签到失败E015");
                }
            }
        }.start();

    }

    /***
     * 处理签到
     */
    private void startProcessSignIn() {
        new Thread() {
            @Override
            public void run() {
                try {
                    processSignIn();
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E09"));
                }
            }
        }.start();

    }

    protected void processSignIn() {
        // The MAC key is loaded first, and only its success callback moves on to the PIN key, so
        // the two loads always run in that order.
        byte[] bts = keyProcess(macKey);
        AppContext.lfMposApi.TYMposLoadMacKey((byte) 0x00, bts, new LoadMacKeyListener() {

            @Override
            public void onLoadMacKeySucc() {
                MeA.i("导入mac密钥成功");
                if (initing) {
                    injectPinkey();
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                MeA.i("导入mac密钥失败:" + errorCode + "," + errorMsg);
                // These error codes send the flow back to a master key retry. Any other code ends
                // the chain with SIGN_IN_FAILED and the code appended.
                if (51717 == errorCode || 51714 == errorCode || 36357 == errorCode) {
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
                } else {
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.error_call_dev, ":E10#") + errorCode);
                }
            }
        });

    }

    protected void injectPinkey() {
        // Same retry rules as the MAC key load. Success moves on to the batch and trace update.
        byte[] bts = keyProcess(pinKey);
        AppContext.lfMposApi.TYMposLoadPinKey((byte) 0x00, bts, new LoadPinKeyListener() {

            @Override
            public void onLoadPinKeySucc() {
                MeA.i("导入Pin密钥成功");
                if (initing) {
                    processBatchNo();
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                MeA.i("导入Pin密钥失败:" + errorCode + "," + errorMsg);
                if (51717 == errorCode || 51714 == errorCode || 36357 == errorCode) {
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
                } else {
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.error_call_dev, ":E11#") + errorCode);
                }
            }
        });

    }

    public void processBatchNo() {
        // Example: device batch "000001" and response batch "000002" reset the trace to "000001",
        // then write the batch and the trace. If both batches are "000005"-style equal, a trace of
        // "000005" parses to 5, becomes 6, is formatted and written.
        if (!AppContext.batchNo.equals(responseBatchNo)) {// 批次号不一致，则认为批次号增加，流水号归位
            AppContext.systemTrackingNumber = "000001";
            AppContext.batchNo = responseBatchNo;
            writeBatchNo(responseBatchNo);
        } else {// 批次号一致，则累加
            // parseInt requires the stored trace to be numeric. A non-numeric value throws on this
            // callback thread.
            AppContext.systemTrackingNumber = MeTools.formatSystemTrackingNo(Integer.parseInt(AppContext.systemTrackingNumber) + 1);
            writeSystemNo(AppContext.systemTrackingNumber);
        }
    }

    private void writeBatchNo(String formatBatchNo) {
        // Writes the batch number to slot 0. Only on success does it go on to write the trace
        // number, so OPERATE_SUCCESS needs both writes to succeed.
        AppContext.lfMposApi.TYMposSetUserData(0, formatBatchNo, new SetUserDataListener() {

            @Override
            public void onSetUserDataSucc() {
                MeA.i("保存批次号成功");
                writeSystemNo(AppContext.systemTrackingNumber);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                MeA.i("12保存流水号失败errCode:" + errorCode + ",errDesc:" + errorMsg);
                UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E14#") + errorCode);
            }
        }, 6000);

    }

    private void writeSystemNo(String systemNo) {
        // Writes the trace number to slot 1. Its success posts OPERATE_SUCCESS, the final step of
        // the chain.
        AppContext.lfMposApi.TYMposSetUserData(1, systemNo, new SetUserDataListener() {

            @Override
            public void onSetUserDataSucc() {
                MeA.i("1保存流水号成功");
                UIHelper.sendMsgToHandler(handler, OPERATE_SUCCESS);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                MeA.i("保存批次号失败errCode:" + errorCode + ",errDesc:" + errorMsg);
                UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E13#") + errorCode);
            }
        }, 6000);

    }

    /***
     * 注入主密钥
     */
    public void injectMasterKey() {
        // The master key from the last parameter update is padded by keyProcess and loaded.
        // Success restarts sign-in, which reads the batch and trace numbers again.
        byte[] bts = keyProcess(encMasterMsg);

        AppContext.lfMposApi.TYMposLoadMasterKey((byte) 0x00, bts, new LoadMasterKeyListener() {

            @Override
            public void onLoadMasterKeySucc() {
                // startSignIn returns at once, because its device read and the sign-in work
                // continue asynchronously.
                if (initing) {
                    startSignIn();
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                MeA.i("下载主密钥失败:" + errorCode + "," + errorMsg);
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.error_call_dev, ":E15#") + errorCode);
            }
        });

    }

    private byte[] keyProcess(String encMasterMsg2) {
        // The key text must be at least 16 characters long, or substring throws. Sixteen '0'
        // characters are inserted after the first 16, so a 32-character key becomes 48 hex
        // characters, which is 24 bytes.
        String rawKey = encMasterMsg2.substring(0, 16) + "0000000000000000" + encMasterMsg2.substring(16, encMasterMsg2.length());
        return MeTools.hexString2ByteArray(rawKey);
    }

    /***
     * 再次更新参数主密钥
     */
    private void redoUpdateArgs() {
        new Thread() {
            @Override
            public void run() {
                // Setting "0" before the update makes processUpdateArgs load the new master key
                // before signing in again.
                needUpdateMasterKey = "0";
                updateArgs();
            }
        }.start();

    }

    @Override
    protected void onPause() {
        // Closes any open progress dialog whenever the activity leaves the foreground.
        MeTools.closeDialog();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops the handler reference and resets the stored current device type to NULL when the
        // screen is destroyed.
        this.handler = null;
        AppContext.setMeCurrDevizeType(this, MeDevizeType.NULL);
        super.onDestroy();
    }

}
