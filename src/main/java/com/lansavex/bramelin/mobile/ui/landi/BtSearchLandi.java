/*
 * Connects a Bluetooth card reader through the shared reader in AppContext.landiMPOS. If a reader
 * is saved for the current device type, it opens that reader at once behind a waiting animation;
 * otherwise the user searches, picks a listed reader and it is opened. Every reader call runs on a
 * worker thread, and results come back as message codes to the handler, which updates the views on
 * the main thread. After a successful open, requestCode decides the next step: return straight
 * away, read the serial and hand it back, start InitializationLandi, or report success. isLinking
 * blocks a second pick while one is in progress, and isOpened tells the back key whether to close
 * the reader.
 */
package com.lansavex.bramelin.mobile.ui.landi;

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
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.adptr.ishua.BtAdapter;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeInfo;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeMode;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;

/**
 * 如果已经保存了蓝牙设备，进入就显示动画，提示用户正在连接；否则搜索蓝牙设备.
 */
public class BtSearchLandi extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Result code sent with an "sn" extra after a serial is read for request 904830 or 90483, and
     * with null data when back is pressed for 904830.
     */
    public static final int RESULT_CODE = 904831;
    /**
     * Same value as the base that onDevOpen subtracts from requestCode, so 200 itself falls in the
     * early-return range.
     */
    public final static int JUST_RECONN_DEV = 200;
    /**
     * Handler message codes; failures are the negatives of their success codes. FIND_DEVICE_FINISH
     * shares 200 with JUST_RECONN_DEV, but only the handler reads it.
     */
    private static final int FIND_ONE_DEVICE = 100;
    private static final int FIND_DEVICE_FAILED = -100;
    private static final int FIND_DEVICE_FINISH = 200;
    private static final int OPEN_DEVICE_SUCCESS = 300;
    private static final int OPEN_DEVICE_FAILED = -300;
    private static final int NEXT_STEP_SUCCESS = 400;
    private static final int NEXT_STEP_FAILED = -400;
    private BtAdapter bluetoothAdapter;
    private TextView toLinkBt;// 如果连上则显示哪个联上了
    /**
     * Chooses whether the start button searches or stops; it is cleared when a search finishes,
     * fails or is stopped.
     */
    private boolean isSearching = false;// 是否正在搜索
    private ListView lvBluetooth;// 显示所有蓝牙的list
    private ProgressBar progressBar;// 滚动条

    /**
     * Holds either the reader saved in AppContext or the tapped list entry; it is saved back to
     * AppContext only after a successful open.
     */
    private MeDevizeInfo chooseDevice;

    private Button startSearch;// 开始 or 停止 搜索

    private ImageView waitingForLink;// 稍等，正在连接，动画..
    /**
     * Read from the "REQUEST_CODE" extra; the default 0 is outside 200..206, so it takes the
     * serial-reading path.
     */
    private int requestCode;
    /**
     * Set on a list tap and cleared on every failure and finish path; while it is set, further
     * taps are ignored.
     */
    private boolean isLinking = false;
    /**
     * Written by the reader's open callback on a non-UI thread and read by the back-key handler,
     * hence volatile.
     */
    private volatile boolean isOpened = false;
    /**
     * Created as the activity is built, so messages from worker threads run on the main thread,
     * where views may be touched.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case FIND_ONE_DEVICE:
                    // The message carries the device found by the search callback.
                    bluetoothAdapter.addDevize((MeDevizeInfo) msg.obj);
                    break;
                case FIND_DEVICE_FAILED:
                    MeTools.closeDialog();
                    isSearching = false;
                    startSearch.setText(R.string.search_bt_again);
                    progressBar.setVisibility(View.GONE);
                    // A missing message becomes an empty string, so showFailed always gets
                    // non-null text.
                    String failedMsg = (String) (msg.obj == null ? "" : msg.obj);
                    showFailed(failedMsg);
                    break;
                case FIND_DEVICE_FINISH:
                    MeTools.closeDialog();
                    isSearching = false;
                    startSearch.setText(R.string.search_bt_again);
                    progressBar.setVisibility(View.GONE);
                    break;
                case OPEN_DEVICE_SUCCESS:
                    onDevOpen();
                    break;
                case OPEN_DEVICE_FAILED:
                    MeTools.closeDialog();
                    String openDevMsg = (String) (msg.obj == null ? "" : msg.obj);
                    showFailed(openDevMsg);
                    break;
                case NEXT_STEP_SUCCESS:
                    MeTools.closeDialog();
                    MeTools.showToast(BtSearchLandi.this, getString(R.string.search_conn_succ));
                    // The type is stored as M35 even when the reader's name starts with LD18.
                    AppContext.setMeCurrDevizeType(BtSearchLandi.this, MeDevizeType.M35);
                    BtSearchLandi.this.finish();
                    break;
                case NEXT_STEP_FAILED:
                    MeTools.closeDialog();
                    String nextStepMsg = (String) (msg.obj == null ? "" : msg.obj);
                    showFailed(nextStepMsg);
                    break;
                default:
                    break;
            }
        }
    };
    private TextView title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        MeA.i("初始化界面！");
        setContentView(R.layout.me_search_bt_conn);

        title = ((TextView) findViewById(R.id.title_serach_bt));
        toLinkBt = (TextView) findViewById(R.id.to_link_bt);
        lvBluetooth = (ListView) findViewById(R.id.choose_blue_listview);
        progressBar = (ProgressBar) findViewById(R.id.choose_blue_progress_bar);
        startSearch = (Button) findViewById(R.id.choose_blue_start);
        waitingForLink = (ImageView) findViewById(R.id.waiting_link_bt);
        // Drives the later branches in onDevOpen, getSn and onKeyDown.
        requestCode = getIntent().getIntExtra("REQUEST_CODE", 0);

        // 读取已保存的蓝牙设备
        if ("M35".equals(AppContext.getMeCurrDevizeType())) {
            chooseDevice = AppContext.getMeDevizeInfo(this, MeDevizeType.M35, MeDevizeMode.BLUETOOTH);
        } else if ("LD18".equals(AppContext.getMeCurrDevizeType())) {
            chooseDevice = AppContext.getMeDevizeInfo(this, MeDevizeType.LD18, MeDevizeMode.BLUETOOTH);
        }

        // A saved reader skips the search UI, so bluetoothAdapter stays null in this branch.
        if (chooseDevice != null) {// 如果有蓝牙，则显示动画来连接蓝牙.
            title.setText(R.string.search_conn_ing);
            toLinkBt.setVisibility(View.VISIBLE);
            toLinkBt.setText(chooseDevice.name);
            waitingForLink.setVisibility(View.VISIBLE);
            lvBluetooth.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            startSearch.setVisibility(View.GONE);
            // 去连接蓝牙.
            startOpenDev(chooseDevice);
        } else {// 如果没有蓝牙.
            title.setText(R.string.search_and_conn);
            waitingForLink.setVisibility(View.GONE);
            lvBluetooth.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            startSearch.setVisibility(View.VISIBLE);
            // 开始初始化这一块.
            bluetoothAdapter = new BtAdapter(this);
            lvBluetooth.setAdapter(bluetoothAdapter);
            lvBluetooth.setOnItemClickListener(this);
            startSearch.setOnClickListener(this);
        }
    }

    /**
     * 如果蓝牙找不到，或者找到蓝牙连接后，但是出现了失败
     */
    private void showFailed(String showMsg) {
        // Swaps the list and button for an orange message; with the button hidden, this screen
        // offers no retry and the user leaves with back.
        toLinkBt.setVisibility(View.VISIBLE);
        toLinkBt.setTextColor(getResources().getColor(R.color.orange));
        toLinkBt.setText(showMsg);
        lvBluetooth.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        startSearch.setVisibility(View.GONE);
        waitingForLink.setVisibility(View.GONE);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The image's background must be an AnimationDrawable; the animation runs whenever the
        // window has focus, even while the image is hidden.
        AnimationDrawable rocketAnimation = (AnimationDrawable) waitingForLink.getBackground();
        if (hasFocus) {
            rocketAnimation.start();
        } else {
            rocketAnimation.stop();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.choose_blue_start:
                // The same button starts a search or stops the running one.
                if (!isSearching) {
                    searchDevice();// 开始搜索
                } else {
                    stopDev();
                }
                break;

            default:
                break;
        }
    }

    /**
     * 搜索蓝牙设备.
     */
    private void searchDevice() {
        startSearch.setText(R.string.search_bt_stop);
        progressBar.setVisibility(View.VISIBLE);
        isSearching = true;
        // The search call runs off the main thread; found readers come back through the handler.
        new Thread() {
            @Override
            public void run() {
                try {
                    AppContext.landiMPOS.startSearchDev(new CommunicationManagerBase.DeviceSearchListener() {
                        @Override
                        public void discoverOneDevice(DeviceInfo oneDevice) {
                            if (oneDevice != null && oneDevice.getName() != null) {
                                MeA.i(oneDevice.getName());
                                // Only names starting with "M35" or "LD18" are listed; for example
                                // "LD18-01" is added, while a phone's name is logged and dropped.
                                if (oneDevice.getName().startsWith("M35") || oneDevice.getName().startsWith("LD18")) {
                                    MeDevizeInfo found = new MeDevizeInfo(MeDevizeType.M35, MeDevizeMode.BLUETOOTH);
                                    found.id = oneDevice.getIdentifier();
                                    found.name = oneDevice.getName();
                                    // 找到了一个，就把它显示到列表.
                                    Handler h = handler;
                                    if (null != h) {
                                        h.obtainMessage(FIND_ONE_DEVICE, found).sendToTarget();
                                    }
                                }
                            }
                        }

                        @Override
                        public void discoverComplete() {
                            // Marks the end of the search so the button text and progress bar are
                            // reset.
                            UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FINISH);
                        }
                    }, false, true, 10000L);
                } catch (Exception e) {
                    MeA.e("searchDevice,error:", e);
                    // A search that throws shows the failure panel with code E00.
                    UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED, getString(R.string.error_call_dev, ":E00"));
                }
            }
        }.start();
    }

    /**
     * 停止设备搜索.
     */
    private void stopDev() {
        // Does nothing unless a search is running. The UI and isSearching are reset at once,
        // without waiting for the stop thread.
        if (isSearching) {
            MeA.i("停止搜索..");
            startSearch.setText(R.string.search_bt_again);
            progressBar.setVisibility(View.GONE);
            new Thread() {
                @Override
                public void run() {
                    try {
                        AppContext.landiMPOS.stopSearchDev();
                    } catch (Exception e) {
                        MeA.e("stopDev ,err:", e);
                        // A failed stop is shown through the open-failure path with code E01.
                        UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED, getString(R.string.error_call_dev, ":E01"));
                    }
                }
            }.start();
            isSearching = false;
            MeA.i("停止搜索888");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
        // Ignores taps while a reader is being opened.
        if (!isLinking) {
            isLinking = true;
            chooseDevice = bluetoothAdapter.getDevizeInfo(index);
            // Records whether the picked reader is an LD18: "0" for names starting with "LD18",
            // "1" for all others.
            if (chooseDevice.name.startsWith("LD18")) {
                AppContext.setLd18tag(this, "0");
            } else {
                AppContext.setLd18tag(this, "1");
            }
            MeA.i("index" + index + ",click device:" + chooseDevice.name + ",mac:" + chooseDevice.id);
            // The progress dialog stays up until a handler case closes it or onPause runs.
            MeTools.showDialog(this);
            // The search is stopped before the open begins.
            stopDev();
            startOpenDev(chooseDevice);
        }
    }

    /**
     * 开始打开.
     */
    private void startOpenDev(MeDevizeInfo di) {
        // Builds the reader's connection target from the stored id and name on the Bluetooth
        // channel.
        final DeviceInfo device = new DeviceInfo();
        device.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH);
        device.setIdentifier(di.id);
        device.setName(di.name);
        new Thread() {
            @Override
            public void run() {
                try {
                    MeA.i("打开设备！");
                    openDev(device);
                } catch (Exception e) {
                    // An exception thrown by the open call clears the link flag and shows code
                    // E02.
                    isLinking = false;
                    MeA.e("openDev ,err:", e);
                    UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED, getString(R.string.bt_conn_fail) + ":E02");
                }
            }
        }.start();
    }

    /**
     * 打开设备.
     */
    private void openDev(DeviceInfo device) {
        MeA.i("open device..." + device.getName());
        // The result arrives through callbacks, so both outcomes are posted to the handler rather
        // than touching views here.
        AppContext.landiMPOS.openDevice(device, new BasicReaderListeners.OpenDeviceListener() {
            @Override
            public void openSucc() {
                MeA.i("open device success");
                isOpened = true;
                UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_SUCCESS);
            }

            @Override
            public void openFail() {
                isLinking = false;
                MeA.i("open device failed");
                UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED, getString(R.string.bt_conn_fail) + ":E03");
            }
        });
    }

    /**
     * 打开设备成功，继续流程，下一步...
     */
    private void onDevOpen() {
        // requestCode 200..206 finishes with RESULT_OK without reading the serial: for example,
        // 203 gives 3 and returns at once, while 904830 gives 904630 and reads the serial.
        int isComeFromTrans = requestCode - 200;
        if (isComeFromTrans == 0 || isComeFromTrans == 1 || isComeFromTrans == 2 || isComeFromTrans == 3 || isComeFromTrans == 4 || isComeFromTrans == 5 || isComeFromTrans == 6) {
            // The reader is saved only now that it has opened.
            AppContext.setMeDeviceInfo(false, chooseDevice, BtSearchLandi.this);
            setResult(RESULT_OK);
            MeA.i("连接蓝牙后的处理！");
            MeA.i("InitializationLandi---->JUST_RECONN_DEV..success");
            isLinking = false;
            AppContext.setMeCurrDevizeType(BtSearchLandi.this, MeDevizeType.M35);
            BtSearchLandi.this.finish();
        } else {
            // Reading the serial is a reader call, so it runs on a worker thread.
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

    /**
     * 第一步：获取设备sn号..
     */
    private void getSn() {
        AppContext.landiMPOS.getUserData(1, new BasicReaderListeners.GetUserDataListener() {
            @Override
            public void onError(int errCode, String errDesc) {
                MeA.i("获取 sn ,errCode:" + errCode + ",:errDesc" + errDesc);
                // The reader's error code is appended after "#" so the failure text shows it.
                UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED, getString(R.string.error_call_dev, ":E05#") + errCode);
                isLinking = false;
            }

            @Override
            public void onGetUserDataSucc(String sn) {
                MeA.i("获取sn succ:" + sn);
                // These callers want only the serial: it is stored, put in the launching intent
                // and returned with RESULT_CODE, and the init check below is skipped.
                if (requestCode == 904830 || requestCode == 90483) {// 把sn返回给调用方.
                    AppContext.setSn(BtSearchLandi.this, sn);
                    AppContext.setMeDeviceInfo(false, chooseDevice, BtSearchLandi.this);
                    Intent data = getIntent();
                    data.putExtra("sn", sn);
                    setResult(RESULT_CODE, data);
                    MeA.i("InitializationLandi---->BtSearch..");
                    isLinking = false;
                    BtSearchLandi.this.finish();
                    return;
                }
                boolean needInit;// 是否需要去初始化，第一次还是换了机具.
                // Init is skipped only when the stored serial is non-empty, equals the new one and
                // the earlier init succeeded. For example, stored "A1", read "A1" and init done
                // gives a success toast; reading "B2" starts InitializationLandi.
                if (!"".equals(AppContext.getSn()) && AppContext.getSn().equals(sn) && AppContext.isInitSuccess()) {
                    needInit = false;
                } else {
                    needInit = true;
                }
                // The new serial is stored only after the comparison above, which needs the old
                // value.
                AppContext.setSn(BtSearchLandi.this, sn);// 保留着这个sn号
                AppContext.setMeDeviceInfo(false, chooseDevice, BtSearchLandi.this);// 连接蓝牙成功后，保留这个设备
                if (needInit) {// 如果需要初始化
                    // The link flag is cleared and the dialog closed before moving on to the init
                    // screen.
                    isLinking = false;
                    MeTools.closeDialog();
                    startActivity(new Intent(BtSearchLandi.this, InitializationLandi.class));
                    BtSearchLandi.this.finish();
                } else {// 不用初始化，就可以去交易.
                    UIHelper.sendMsgToHandler(handler, NEXT_STEP_SUCCESS);
                    isLinking = false;
                }
            }
        }, 6000);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back stops any search and may close the reader before the activity finishes.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            stopDev();
            MeA.i("停止搜索！");
            // An open in progress or an opened reader closes the device; a reader that failed to
            // open is left alone.
            if (isLinking || isOpened) {
                closeDev();
            }
            // Only 904830 gets RESULT_CODE on back; 90483 finishes without setting a result here.
            if (requestCode == 904830) {
                MeA.i("InitializationLandi---->BtSearch,BACK");
                setResult(RESULT_CODE, null);
            }
            BtSearchLandi.this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 关闭设备.
     */
    private void closeDev() {
        // The close call runs on a worker thread, and a successful close is only logged.
        new Thread() {
            @Override
            public void run() {
                AppContext.landiMPOS.closeDevice(new BasicReaderListeners.CloseDeviceListener() {
                    @Override
                    public void closeSucc() {
                        MeA.i("close the M35 bluetooth --");
                    }
                });
            }
        }.start();
    }

    @Override
    protected void onPause() {
        // Closes the progress dialog so it does not outlive the activity's window.
        if (this != null) {
            MeTools.closeDialog();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // After this, search callbacks that check their local copy of the handler stop posting
        // messages.
        handler = null;
        super.onDestroy();
    }
}
