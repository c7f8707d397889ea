/*
 * Searches over Bluetooth for card terminals whose name starts with ME30, opens the one the user
 * picks, and then either hands the device back to the caller or runs a full terminal
 * initialization before moving on to NLSwipAndPIN. The initialization chain goes: read the serial,
 * update parameters with the server, optionally inject the master key, read the batch and trace
 * numbers from device storage, run an ISO 8583 sign-in, inject the working keys, then save the
 * advanced batch and trace numbers. The steps run on background threads and in device-controller
 * callbacks, and each outcome is posted to the handler as a message code. The handler then updates
 * the views on the main thread. Fields carry data between steps, so the order matters: updateArgs
 * fills encMasterMsg before injectMasterKey reads it, and buildSigninData fills pinKey, macKey and
 * responseBatchNo before processSignIn and processBatchNo use them.
 */
package com.bramelin.mobile.ui.newland;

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

import com.bramelin.mobile.LefuLogger;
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
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.bramelin.mobile.utils.vo.DevizeInfo;
import com.bramelin.mobile.utils.vo.DevizeMode;
import com.bramelin.mobile.utils.vo.DevizeType;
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

public class LsyBtSearchNewLand extends Activity implements AdapterView.OnItemClickListener,
        View.OnClickListener {

    /**
     * Message codes the handler switches on. Negative values report failures and positive values
     * report progress or success.
     */
    private static final int UPDATE_ARGS_FAILED = -1;
    private static final int SIGN_IN_FAILED = -2;
    private static final int SIGN_IN_FAILED_NEED_MK = -3;
    private static final int OPERATE_FAILED = -200;
    private static final int FIND_ONE_DEVICE = 100;
    private static final int FIND_DEVICE_FINISH = 200;
    private static final int NEXT_STEP_SUCCESS = 400;
    private static final int INIT_SUCC = 500;
    /**
     * Read from the "REQUEST_CODE" extra with a default of 0. After the device opens, it decides
     * whether to return at once, return the serial, or run initialization.
     */
    private int requestCode;
    /**
     * onDevOpen subtracts this base from requestCode, and offsets 0 to 6 mean the caller only
     * wants a reconnect. For example, 203 gives offset 3.
     */
    public static final int JUST_RECONN_DEV = 200;
    private static final int FIND_DEVICE_FAILED = -100;
    private static final int OPEN_DEVICE_SUCCESS = 300;
    private static final int OPEN_DEVICE_FAILED = -300;
    private static final int NEXT_STEP_FAILED = -400;
    /**
     * Result code sent back with the serial in the "sn" extra from getSn, or with a null intent
     * when Back is pressed and requestCode is 83474.
     */
    public static final int RESULT_CODE = 904363;
    private TextView toLinkBt;
    private ListView lvBluetooth;
    private ProgressBar progressBar;
    private Button startSearch;
    private ImageView waitingForLink;
    private BtAdapter bluetoothAdapter;
    /**
     * Counts parameter-update attempts, starting at 1. Each SIGN_IN_FAILED_NEED_MK adds one and
     * retries while the count is 3 or less. The sequence is 2 (redo), 3 (redo), then 4, which
     * stops with "R1". Once it equals 3, buildSigninData reports a 96/97 reply as E20 and does not
     * ask for another retry.
     */
    private int injectMkNum = 1;
    /**
     * Sent to the server in updateArgs and read by processUpdateArgs. startInit sets it to "1",
     * which goes straight to sign-in. redoUpdateArgs sets it to "0", which injects the master key
     * first.
     */
    private String needUpdateMasterKey = "1";
    private DevizeInfo chooseDevice;
    /**
     * Decides whether the search button starts or stops a scan, and makes stopDev do nothing when
     * no scan is running.
     */
    private boolean isSearching = false;
    /**
     * Set before a device is opened, and makes onItemClick ignore taps until the open or the
     * serial read settles. Back also uses it to decide whether to close the device.
     */
    private boolean isLinking = false;
    /**
     * Checked before device callbacks move on to the next initialization step: sign-in after the
     * master key, building the sign-in data, and the batch update after the working keys.
     */
    private boolean initing = true;
    /**
     * Hex text from the parameter-update response. injectMasterKey decodes it to bytes.
     */
    private String encMasterMsg;
    /**
     * First half of the sign-in switching data. processSignIn decodes it to bytes.
     */
    private String pinKey;
    /**
     * Second half of the sign-in switching data, passed to the device together with the PIN key.
     */
    private String macKey;
    /**
     * Batch number from the sign-in reply. processBatchNo compares it with the stored batch to
     * decide whether the trace number resets.
     */
    private String responseBatchNo;

    /**
     * Background threads and controller callbacks post here through UIHelper.sendMsgToHandler, so
     * the view, dialog and toast work they trigger runs on the main thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            int flag = msg.what;
            switch (flag) {
                // Reached after writeBatchNoSysNo saves the numbers. It marks initialization as
                // done, sets updateOrders, copies the launching intent's extras to NLSwipAndPIN
                // with businessType 91, money "1000" and searchflag "yes", and then finishes this
                // screen.
                case INIT_SUCC:// 成功获取到数据
                    Tools.closeDialog();// 关闭等待框
                    LefuLogger.info("终端初始化成功－－－");
                    AppContext.setLsyInitSuccess(LsyBtSearchNewLand.this, true);
                    AppContext.updateOrders = true;
                    Intent retIntent = new Intent(getIntent());
                    retIntent.setClass(LsyBtSearchNewLand.this,
                            NLSwipAndPIN.class);
                    retIntent.putExtra("businessType", 91);
                    retIntent.putExtra("money", "1000");
                    retIntent.putExtra("searchflag", "yes");
                    startActivity(retIntent);
                    finish();
                    break;
                case OPERATE_FAILED:// 初始化操作失败
                    Tools.closeDialog();// 关闭等待框
                    String rev3 = (String) msg.obj;
                    AppContext.setLsyInitSuccess(LsyBtSearchNewLand.this, false);
                    LefuLogger.info("初始化失败-----");
                    Tools.showToast(LsyBtSearchNewLand.this, rev3);
                    break;
                case SIGN_IN_FAILED:// 签到失败
                    Tools.closeDialog();// 关闭等待框
                    String rev = (String) msg.obj;
                    AppContext.setLsyInitSuccess(LsyBtSearchNewLand.this, false);
                    Tools.showToast(LsyBtSearchNewLand.this, rev);
                    break;
                // The dialog stays open here because a redo keeps the user waiting, and the
                // SIGN_IN_FAILED posted when giving up closes it.
                case SIGN_IN_FAILED_NEED_MK:
                    injectMkNum++;
                    if (injectMkNum > 3) {
                        // Drops any NEED_MK still queued, so no further redo starts after the
                        // limit is passed.
                        handler.removeMessages(SIGN_IN_FAILED_NEED_MK);
                        Message msg2 = new Message();
                        msg2.what = SIGN_IN_FAILED;
                        msg2.obj = "R1";
                        handler.sendMessage(msg2);
                    } else {
                        redoUpdateArgs();// 重新发起参数更新，超过3次则终止。
                    }
                    break;
                // Posted when master-key injection fails. It clears both the update and the init
                // flags so that the next startInit repeats the parameter update, stores an M35
                // Bluetooth device as the current device, closes the device, and reposts the text
                // as -402 to show it.
                case UPDATE_ARGS_FAILED:// 参数更新失败
                    Tools.closeDialog();// 关闭等待框
                    String revString = (String) msg.obj;
                    AppContext.setLsyUpdateArgsSucc(LsyBtSearchNewLand.this, false);
                    AppContext.setLsyInitSuccess(LsyBtSearchNewLand.this, false);
                    DevizeInfo devizeInfo = new DevizeInfo(
                            DevizeType.M35, DevizeMode.BLUETOOTH);
                    AppContext.setDeviceInfo(true, devizeInfo, LsyBtSearchNewLand.this);
                    closeDev();
                    UIHelper.sendMsgToHandler(handler, -402, revString);
                    break;
                case FIND_ONE_DEVICE: // 查找到一个设备
                    // The device arrives already built by the search callback, so the adapter
                    // receives a separate DevizeInfo for each hit.
                    bluetoothAdapter.addDevize((DevizeInfo) msg.obj);
                    break;
                // Only the search controls are reset; the list of devices found stays as it is.
                case FIND_DEVICE_FINISH: // 结束查找设备
                    isSearching = false;
                    startSearch.setText(R.string.search_bt_again);
                    progressBar.setVisibility(View.INVISIBLE);
                    break;
                case FIND_DEVICE_FAILED: // 查找设备失败
                    isSearching = false;
                    startSearch.setText(R.string.search_bt_again);
                    progressBar.setVisibility(View.INVISIBLE);
                    // A null reason becomes an empty string, so showFailed always gets a String.
                    String reason = (String) (msg.obj == null ? "" : msg.obj);
                    showFailed(reason);
                    break;
                case OPEN_DEVICE_SUCCESS: // 打开设备成功
                    // The wait dialog stays open because onDevOpen may go on to read the serial
                    // and initialize.
                    onDevOpen();
                    break;
                case OPEN_DEVICE_FAILED:
                    Tools.closeDialog();
                    String reason2 = (String) (msg.obj == null ? "" : msg.obj);
                    showFailed(reason2);
                    break;
                case NEXT_STEP_FAILED:
                    Tools.closeDialog();
                    String reason3 = (String) (msg.obj == null ? "" : msg.obj);
                    showFailed(reason3);
                    break;
                // Reached when the serial matches the stored one and init already succeeded. It
                // forwards to NLSwipAndPIN the same way as INIT_SUCC, but without the money extra.
                case NEXT_STEP_SUCCESS:
                    Tools.closeDialog();
                    Tools.showToast(LsyBtSearchNewLand.this, getString(R.string.search_conn_succ));
                    AppContext.setLsyInitSuccess(LsyBtSearchNewLand.this, true);
                    AppContext.updateOrders = true;
                    Intent intent = new Intent(getIntent());
                    intent.setClass(LsyBtSearchNewLand.this, NLSwipAndPIN.class);
                    intent.putExtra("businessType", 91);
                    intent.putExtra("searchflag", "yes");
                    startActivity(intent);
                    finish();
                    break;
                // Shows a failure text from updateArgs or UPDATE_ARGS_FAILED without changing any
                // stored flags.
                case -402:// 提示失败信息
                    Tools.closeDialog();// 关闭等待框
                    String rev2 = (String) msg.obj;
                    Tools.showToast(LsyBtSearchNewLand.this, rev2);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before setContentView, so this runs first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lsy_search_bt_conn);
        ((TextView) findViewById(R.id.main_head_title))
                .setText(R.string.tab_title_btsearch);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        toLinkBt = (TextView) findViewById(R.id.to_link_bt);
        lvBluetooth = (ListView) findViewById(R.id.choose_blue_listview);
        progressBar = (ProgressBar) findViewById(R.id.choose_blue_progress_bar);
        startSearch = (Button) findViewById(R.id.choose_blue_start);
        waitingForLink = (ImageView) findViewById(R.id.waiting_link_bt);

        // With the default 0, the offset in onDevOpen is -200, so the init path is taken.
        requestCode = getIntent().getIntExtra(
                "REQUEST_CODE", 0);
        // Preloads the stored ME30 Bluetooth device; a tap in the list replaces it.
        chooseDevice = AppContext.getDevizeInfo(this,
                DevizeType.ME30,
                DevizeMode.BLUETOOTH);

        // Initial state: the list and the search button are visible, the progress bar is hidden
        // and the waiting image is gone.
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
     * Swaps the search UI for the reason in orange. The list, progress bar and search button are
     * all gone afterwards, leaving only the header back button.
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

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The waiting image's background must be an AnimationDrawable or this cast fails. The
        // animation is started and stopped with window focus, since it cannot run before the
        // window is attached.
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
        // A single button both starts and stops the scan, depending on isSearching.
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

    private void searchDevice() {
        // The UI switches to the stop state before the thread starts, so a second tap goes to
        // stopDev.
        startSearch.setText(R.string.search_bt_stop);
        progressBar.setVisibility(View.VISIBLE);
        isSearching = true;
        new Thread() {
            public void run() {
                try {
                    // 搜索硬件设备
                    AppContext.newLandPos.searchDev(new DeviceSearchListener() {
                        @Override
                        public void discoverOneDevice(DeviceInfo oneDevice, int eventId) {
                            // eventId 0 reports one device, 1 reports the end of the scan, and any
                            // other value is an error code turned into text through msgCodeMap
                            // with CodeType.NL.
                            if (eventId == 0) {// 搜索到一个设备
                                if (oneDevice != null && !TextUtils.isEmpty(oneDevice.address)
                                        && !TextUtils.isEmpty(oneDevice.bluetoothName)) {
                                    LefuLogger.info("newland search bt:" + oneDevice.bluetoothName + "address:" + oneDevice.address);
                                    // Only hits with both an address and a name, and a name
                                    // starting with "ME30", are listed. The address becomes the
                                    // DevizeInfo id used later to open the device.
                                    if (oneDevice.bluetoothName.startsWith("ME30")) {
                                        // The FIND_ONE_DEVICE message carries its own device.
                                        DevizeInfo found = new DevizeInfo(
                                                DevizeType.ME30,
                                                DevizeMode.BLUETOOTH);
                                        found.id
                                                = oneDevice.address;
                                        found.name = oneDevice.bluetoothName;
                                        UIHelper.sendMsgToHandler(handler, FIND_ONE_DEVICE, found);
                                    }
                                }
                            } else if (eventId == 1) {// 搜索结束
                                UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FINISH);
                            } else {
                                UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED,
                                        getString(R.string.error_call_dev, ":D00") +
                                                AppContext.msgCodeMap.getByCode(eventId,
                                                        CodeType.NL));
                            }
                        }
                    }, 10000);
                } catch (Exception e) {
                    // Covers failures thrown by searchDev itself rather than those reported
                    // through the listener.
                    LefuLogger.error("searchDevice,error:", e);
                    UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED,
                            getString(R.string.error_call_dev, ":D01"));
                }
            }
        }.start();
    }

    /**
     * Does nothing unless a scan is running. isSearching is cleared even when stopSearchDev
     * throws; that failure is shown through OPEN_DEVICE_FAILED.
     */
    private void stopDev() {
        if (isSearching) {
            LefuLogger.info("停止搜索..");
            startSearch.setText(R.string.search_bt_again);
            progressBar.setVisibility(View.INVISIBLE);
            try {
                AppContext.newLandPos.stopSearchDev(0);
            } catch (Exception e) {
                LefuLogger.error("stopDev ,err:", e);
                UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,
                        getString(R.string.error_call_dev, ":D02"));
            }
            isSearching = false;
            LefuLogger.info("停止搜索888");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Taps are ignored while a link is in progress. Otherwise the dialog is shown, the scan
        // stopped, and the tapped device is opened.
        if (!isLinking) {
            chooseDevice = bluetoothAdapter.getDevizeInfo(position);
            LefuLogger.info("index" + position + ",click device:"
                    + chooseDevice.name
                    + ",mac:" + chooseDevice.id);

            Tools.showDialog(this);
            stopDev();
            startOpenDev(chooseDevice);
        }
    }

    private void startOpenDev(final DevizeInfo di) {
        LefuLogger.info("start open device..." + di.name + ",address:" + di.id);

        // Set on the main thread before the thread starts, so a second tap arriving in between is
        // already ignored.
        isLinking = true;
        new Thread() {
            public void run() {
                try {
                    openDev(di);
                } catch (Exception e) {
                    // Cleared on this failure so the user can tap another device.
                    isLinking = false;
                    LefuLogger.error("openDev ,err:", e);
                    UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,
                            getString(R.string.bt_conn_fail) + ":" + "D3");
                }
            }
        }.start();
    }

    private void openDev(DevizeInfo devInfo) {
        // The controller's DeviceInfo is built from the chosen name and its address, stored as id.
        DeviceInfo di = new DeviceInfo(devInfo.name, devInfo.id);
        AppContext.newLandPos.openDevice(di, new OpenDeviceListener() {
            @Override
            public void result(int eventId) {
                // On success isLinking stays set; onDevOpen or getSn clears it later. Code 1001
                // shows the search_bt_none text, and any other code is shown with prefix D4.
                if (eventId == 0) {// 打开设备成功
                    UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_SUCCESS);
                } else if (eventId == 1001) {
                    UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,
                            getString(R.string.search_bt_none));
                    isLinking = false;
                } else {
                    UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,
                            "D4:" + AppContext.msgCodeMap.getByCode(eventId, CodeType.NL));
                    isLinking = false;
                }
            }
        });
    }

    private void onDevOpen() {
        // Example: requestCode 205 gives offset 5, so the device is stored and RESULT_OK returned
        // without reading the serial. requestCode 0 gives -200, so getSn runs.
        int isComeFromTrans = requestCode - JUST_RECONN_DEV;
        if (isComeFromTrans == 0
                || isComeFromTrans == 1
                || isComeFromTrans == 2
                || isComeFromTrans == 3
                || isComeFromTrans == 4
                || isComeFromTrans == 5
                || isComeFromTrans == 6) {
            // This branch does not close the dialog itself; onPause closes it when the activity
            // finishes.
            AppContext.setDeviceInfo(false, chooseDevice, LsyBtSearchNewLand.this);
            setResult(RESULT_OK);
            LefuLogger.info("InitializationNewLand---->JUST_RECONN_DEV..success");
            isLinking = false;
            finish();
        } else {
            // The serial read goes to a worker thread; exceptions thrown by the call become
            // NEXT_STEP_FAILED with D05.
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

    private void getSn() {
        AppContext.newLandPos.getPosDetailInfo(new PosDetailInfoListener() {
            @Override
            public void result(POSDetailInfo pdi, int eventId) {
                if (eventId == 0) {
                    // The serial comes from the device's CSN.
                    String sn = pdi.getCSN();
                    // For these two request codes the caller only wants the serial. It is saved
                    // with the device and returned in the "sn" extra, and no initialization runs.
                    if (requestCode == 83474 || requestCode == 90483) {
                        AppContext.setSn(LsyBtSearchNewLand.this, sn);
                        AppContext.setDeviceInfo(false, chooseDevice, LsyBtSearchNewLand.this);
                        Intent retIntent = getIntent();
                        retIntent.putExtra("sn", sn);
                        setResult(RESULT_CODE, retIntent);
                        LefuLogger.info("InitializationNewLand---->BtSearch..");
                        isLinking = false;
                        finish();
                    } else {
                        // Init is needed when the stored serial is empty or different (a swapped
                        // device), or when it matches but the last init did not succeed. Example:
                        // stored "A1", read "A1", init success means NEXT_STEP_SUCCESS.
                        boolean needInit = false;
                        if (!"".equals(AppContext.getSn()) &&
                                AppContext.getSn().equals(sn)) {
                            if (!AppContext.isLsyInitSuccess()) {
                                needInit = true;
                            }
                        } else {// 替换设备
                            needInit = true;
                        }
                        // Saved before startInit because updateArgs sends AppContext.getSn() to
                        // the server.
                        AppContext.setSn(LsyBtSearchNewLand.this, sn);
                        AppContext.setDeviceInfo(false, chooseDevice, LsyBtSearchNewLand.this);
                        if (needInit) {
                            isLinking = false;
                            startInit();
                        } else {
                            UIHelper.sendMsgToHandler(handler, NEXT_STEP_SUCCESS);
                            isLinking = false;
                        }
                    }
                } else {
                    LefuLogger.info("get sn ,errCode:" + eventId);
                    UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED,
                            getString(R.string.error_call_dev, ":D06")
                                    + AppContext.msgCodeMap.getByCode(eventId, CodeType.NL));
                    // A failed serial read also marks the POS as absent in AppContext.
                    AppContext.posExist = false;
                    isLinking = false;
                }
            }
        });
    }

    /**
     * Back stops any scan, closes the device if a link is in progress, returns RESULT_CODE with a
     * null intent for request 83474, and finishes. The event is consumed; other keys go to the
     * default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            stopDev();
            if (isLinking) {
                closeDev();
            }
            if (requestCode == 83474) {
                LefuLogger.info("InitializationLandi---->BtSearch,BACK");
                setResult(RESULT_CODE, null);
            }
            finish();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /**
     * Closes the device on a worker thread; the close result is only logged.
     */
    private void closeDev() {
        new Thread() {
            @Override
            public void run() {
                AppContext.newLandPos.closeDevice(new CloseDeviceListener() {
                    @Override
                    public void result(int arg0) {
                        LefuLogger.info("newLandPos.stop()..");
                    }
                });

            }
        }.start();
    }

    /**
     * 开始初始化，查询参数是否已更新成功
     */
    private void startInit() {
        // Parameter update and sign-in do blocking network work, so they run off the main thread.
        // If a previous update succeeded, it goes straight to sign-in; otherwise it makes the
        // first attempt with the flag "1".
        new Thread() {
            public void run() {
                try {
                    if (!AppContext.isLsyUpdateArgsSucc()) {
                        needUpdateMasterKey = "1";
                        updateArgs();
                    } else {// 参数已更新成功,直接发起签到
                        startSignIn();
                    }
                } catch (Exception e) {

                    // Any exception thrown by updateArgs or startSignIn becomes OPERATE_FAILED
                    // with D08.
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
                            getString(R.string.error_call_dev, ":D08"));
                }
            }

        }.start();
    }

    /**
     * 参数更新
     */
    private void updateArgs() {
        try {
            // The request carries the device unique id in field5, plus the serial and the
            // master-key flag.
            RequestIshuaAPIParamInitBean paramBean = new RequestIshuaAPIParamInitBean();
            paramBean.field5 = AppContext.getDevUniqueID();
            paramBean.setData(AppContext.getSn(), needUpdateMasterKey);
            LefuLogger.info("debug-2" + paramBean.toString());
            BusinessIshuaAPIParamInitImpl businessIshuaAPIParamInitImpl = new BusinessIshuaAPIParamInitImpl();
            // === 发起交易
            ResponseIshuaAPIParamInitBean backBean = businessIshuaAPIParamInitImpl.send(paramBean);
            // === 响应码为成功
            if ("00".equals(backBean.responseCode)) {
                // On "00", the encrypted master key, terminal code, merchant code and merchant
                // name are stored, and the update flag is set before moving on.
                encMasterMsg = backBean.masterKeyValue;
                AppContext.setLsyTerminalCode(this, backBean.terminalCode);// 终端编号
                AppContext.setLsyStoreCode(this, backBean.shopCode);// 商户编号
                AppContext.setMerchantName(this, backBean.customerName);
                LefuLogger.info("参数更新成功----");
                AppContext.setLsyUpdateArgsSucc(this, true);
                processUpdateArgs();// 处理更新参数，是否需要下载主密钥
            } else if ("02".equals(backBean.responseCode)) {
                // Each non-success reply closes the device and posts a -402 text: "02" is a data
                // error, "03" or "04" means the device is not registered, and any other code is
                // shown with the code appended.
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
            // Timeout, MAC-check and other failures each close the device and post their own -402
            // text: E010, E011 or E012.
            LefuLogger.error("Initialization-1", e);
            closeDev();
            UIHelper.sendMsgToHandler(handler, -402, "参数更新失败E010");
        } catch (MacCheckException e) {
            LefuLogger.error("Initialization-2", e);
            closeDev();
            UIHelper.sendMsgToHandler(handler, -402, "参数更新失败E011");
        } catch (Exception e) {
            LefuLogger.error("Initialization-3", e);
            closeDev();
            UIHelper.sendMsgToHandler(handler, -402, "参数更新失败E012");
        }
    }

    /**
     * 处理更新参数，是否需要下载主密钥
     */
    private void processUpdateArgs() {
        new Thread() {
            public void run() {
                try {
                    // With "1" (the first pass from startInit) sign-in starts without injecting a
                    // key. With "0" (a redo after a NEED_MK failure) the master key from
                    // encMasterMsg is injected first.
                    if ("1".equals(needUpdateMasterKey)) {
                        startSignIn();
                    } else {
                        injectMasterKey();
                    }
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
                            "处理参数更新失败E013");
                }
                super.run();
            }

        }.start();
    }

    /**
     * 导入主密钥
     */
    public void injectMasterKey() {
        // Depends on updateArgs having stored encMasterMsg on this attempt. The decoded bytes are
        // passed to disperseTMK with index 1.
        byte[] TMKAndKCV = ISOUtils.hex2byte(encMasterMsg);

        AppContext.newLandPos.disperseTMK(TMKAndKCV, 1, new DisperseTMKListener() {
            @Override
            public void result(int errCode) {
                if (errCode == 0) {
                    if (initing) {
                        startSignIn();
                    }
                    LefuLogger.info("下载主密钥成功");

                } else {
                    // An injection failure is posted as UPDATE_ARGS_FAILED, which clears the
                    // stored update and init flags.
                    LefuLogger.info("下载主密钥失败:" + AppContext.msgCodeMap.getByCode(errCode, CodeType.NL));
                    UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
                            getString(R.string.error_call_dev, ":D14") +
                                    AppContext.msgCodeMap.getByCode(errCode, CodeType.NL));
                }
            }

        });
    }

    /**
     * 发起签到
     */
    private void startSignIn() {
        // Slot 1 of the device's user data holds the batch number followed by the trace number.
        AppContext.newLandPos.fetchUserData(1, new FetchUserDataListener() {
            @Override
            public void result(String userData, int errCode) {
                if (errCode == 0) {
                    LefuLogger.info("读取批次号流水号成功" + userData);
                    if (TextUtils.isEmpty(userData)) {
                        // A missing value is replaced by "000001000001". Its length of 12 gives a
                        // middle index of 6, so both batch and trace become "000001".
                        userData = "000001000001";
                    }
                    // The halves are split at length/2. With an odd length such as 13, the batch
                    // gets 6 characters and the trace 7.
                    int middleIndex = userData.length() / 2;
                    AppContext.batchNo = userData.substring(0, middleIndex);
                    AppContext.systemTrackingNumber = userData
                            .substring(middleIndex, userData.length());

                    // buildSigninData itself starts another thread for the network exchange, so
                    // the device callback returns right away.
                    new Thread() {
                        public void run() {
                            LefuLogger.info("debug-6");
                            if (initing) {
                                buildSigninData();
                            }
                        }
                    }.start();
                } else {
                    LefuLogger.info("读取批次号失败errCode:"
                            + AppContext.msgCodeMap.getByCode(errCode, CodeType.NL));
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
                            getString(R.string.error_call_dev, ":D15") +
                                    AppContext.msgCodeMap.getByCode(errCode, CodeType.NL));
                }
            }
        });
    }

    /**
     * 构建签到数据
     */
    public void buildSigninData() {
        new Thread() {
            public void run() {
                try {
                    // Builds an ISO 8583 sign-in request from the stored trace number, terminal
                    // code, merchant code and batch number, with message type "00", network code
                    // "001" and operator "01 " (including its trailing space).
                    ExtendPayBean extendPayBean = new ExtendPayBean();
                    UnionPayBean unionPayBean = new UnionPayBean();
                    extendPayBean.setTransType(TransType.SIGN_IN);

                    unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
                    unionPayBean.setCardAcceptorTerminalId(AppContext.getLsyTerminalCode());
                    unionPayBean.setCardAcceptorId(AppContext.getLsyStoreCode());
                    unionPayBean.setMsgTypeCode("00");
                    unionPayBean.setBatchNo(AppContext.batchNo);
                    unionPayBean.setNetMngInfoCode("001");
                    unionPayBean.setOperator("01 ");
                    extendPayBean.setUnionPayBean(unionPayBean);// 设置ISO8583请求报文
                    // The encoded bytes are wrapped with the device unique id and sent in a
                    // blocking call.
                    byte[] reqData = PosMessageEncoder.encoding(extendPayBean, null);

                    // === 实例化交易
                    LsyBusinessIshuaAPITransImpl businessIshuaAPITransImpl = new LsyBusinessIshuaAPITransImpl();
                    RequestTransBean requestTransBean = new RequestTransBean();
                    requestTransBean.field5 = AppContext
                            .getDevUniqueID();
                    requestTransBean.setData(reqData, null, null);
                    // === 发起交易
                    ResponseTransBean responseTransBean = businessIshuaAPITransImpl
                            .send(requestTransBean);

                    // === 响应码为成功
                    if ("00".equals(responseTransBean.responseCode)) {
                        byte[] resData = responseTransBean.msg8583;
                        LefuLogger.info("resData length:" + resData.length);
                        // ==== 把响应报文解成UnionPayBean对象
                        UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(resData, null);
                        if ("00".equals(resUnionPayBean.getResponseCode())) {
                            responseBatchNo = resUnionPayBean.getBatchNo();
                            // === 若签到成功则把SWITCHING_DATA拿出来处理
                            String switchData = resUnionPayBean.getSwitchingData();
                            LefuLogger.info("switchData received");
                            // The switching data is split in two equal halves. For example, 64
                            // characters give a 32-character PIN key and a 32-character MAC key.
                            int lenLength = switchData.length() / 2;
                            pinKey = switchData.substring(0, lenLength).toString();
                            macKey = switchData.substring(lenLength, switchData.length());
                            // === 业务上的签到调用
                            startProcessSignIn();
                        } else {
                            // Replies 96 and 97 lead to a redo with master-key injection. When
                            // injectMkNum has reached 3 after two redos, E20 is reported directly
                            // instead.
                            if ("97".equals(resUnionPayBean.getResponseCode())
                                    || "96".equals(resUnionPayBean.getResponseCode())) {
                                if (injectMkNum == 3) {
                                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "签到失败E20");
                                } else {
                                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
                                }
                            } else {
                                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "签到失败E5#" + resUnionPayBean.getResponseCode());
                            }
                        }
                    } else {
                        UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "签到失败E6#" + responseTransBean.responseCode);
                    }
                } catch (TimeOutException e) {
                    // The timeout case uses a sendMsgToHandler overload with an extra argument of
                    // 4.
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, 4, "签到失败,超时 E21");
                } catch (MacCheckException e) {
                    LefuLogger.error("Initialization failed-2", e);
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "签到失败E014");
                } catch (Exception e) {
                    LefuLogger.error("sign failed", e);
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "签到失败E015");
                }
            }
        }.start();
    }

    /**
     * 开启签到处理线程
     */
    private void startProcessSignIn() {
        new Thread() {
            public void run() {
                try {
                    // Exceptions, such as those from decoding the key text, become OPERATE_FAILED
                    // with D10.
                    processSignIn();
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
                            getString(R.string.error_call_dev, ":D10"));
                }
            }
        }.start();
    }

    /**
     * 处理签到
     */
    protected void processSignIn() {
        // Both keys are hex text from the sign-in switching data. The MAC key goes first and the
        // PIN key second, followed by the arguments 1, 3 and 2.
        byte[] macKeyAndKCV = ISOUtils.hex2byte(macKey);
        byte[] pinKeyAndKCV = ISOUtils.hex2byte(pinKey);
        AppContext.newLandPos.disperseWKey(macKeyAndKCV, pinKeyAndKCV, 1, 3, 2, new DisperseWKeyListener() {
            @Override
            public void result(int errCode) {
                if (errCode == 0) {
                    LefuLogger.info("导入工作密钥成功");
                    // On success the batch and trace numbers are advanced and saved, which
                    // finishes initialization.
                    if (initing) {
                        processBatchNo();
                    }

                } else {
                    LefuLogger.info("导入工作密钥失败:" + AppContext.msgCodeMap.getByCode(errCode, CodeType.NL));
                    // Codes 2001 and 2002 go into the master-key retry path rather than failing at
                    // once.
                    if (2002 == errCode || 2001 == errCode) {
                    	UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
                    } else {
                    	UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
                                getString(R.string.error_call_dev, ":D11") +
                                        AppContext.msgCodeMap.getByCode(errCode, CodeType.NL));
                    }
                }
            }
        });
    }

    /**
     * 刷新流水号
     */
    public void processBatchNo() {
        // 处理流水号，如果批次号没变，流水号累加1，如果批次号变了，流水号重置
        if (!AppContext.batchNo.equals(responseBatchNo)) {
            // A different batch from the server starts a new sequence: the trace resets to
            // "000001" and the server batch is adopted.
            AppContext.systemTrackingNumber = "000001";
            AppContext.batchNo = responseBatchNo;
        } else {
            // The same batch advances the trace by one. For example, "000041" parses to 41, and 42
            // is formatted back through Tools.formatSystemTrackingNo.
            AppContext.systemTrackingNumber = Tools.formatSystemTrackingNo(Integer
                    .parseInt(AppContext.systemTrackingNumber) + 1);
        }
        // 写入批次号流水号
        String formatBatchNoSysNo = AppContext.batchNo
                + AppContext.systemTrackingNumber;
        // Batch and trace are concatenated for slot 1. Because startSignIn splits the stored value
        // at its midpoint, the two parts must keep equal lengths for the next read to separate
        // them correctly.
        writeBatchNoSysNo(formatBatchNoSysNo);
    }

    /**
     * 写入批次号流水号
     */
    private void writeBatchNoSysNo(String formatBatchNoSysNo) {
        // Writes to the same slot 1 that startSignIn reads from. Success posts INIT_SUCC, and
        // failure posts OPERATE_FAILED with D12.
        AppContext.newLandPos.saveUserData(1, formatBatchNoSysNo, new SaveUserDataListener() {
            @Override
            public void result(int errCode) {
                if (errCode == 0) {
                    LefuLogger.info("更新批次号+流水号，成功");
                    UIHelper.sendMsgToHandler(handler, INIT_SUCC);
                } else {
                    LefuLogger.info("12保存流水号失败errCode:"
                            + AppContext.msgCodeMap.getByCode(errCode, CodeType.NL));
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
                            getString(R.string.error_call_dev, ":D12") +
                                    AppContext.msgCodeMap.getByCode(errCode, CodeType.NL));
                }
            }
        });
    }

    /**
     * Called from the handler on the main thread, so the blocking update is moved to a worker
     * thread. Setting "0" makes processUpdateArgs inject the master key before signing in again.
     */
    private void redoUpdateArgs() {
        new Thread() {
            public void run() {
                needUpdateMasterKey = "0";
                updateArgs();
            }
        }.start();
    }

    /**
     * 页面叫停时调用
     */
    @Override
    protected void onPause() {
        // Closes the wait dialog for paths that finish the activity without closing it themselves,
        // such as the reconnect and serial-return branches.
        Tools.closeDialog();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Clears the handler reference and resets the current device type to NULL when the screen
        // goes away.
        handler = null;
        AppContext.setCurrDevizeType(this, DevizeType.NULL);
        super.onDestroy();
    }

}
