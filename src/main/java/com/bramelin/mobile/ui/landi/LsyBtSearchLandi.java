/*
 * Searches for Bluetooth card readers through AppContext.landiMPOS and lists those whose names
 * start with M35 or LD18. It opens the one the user taps, then either hands control back to the
 * calling screen or reads the reader's serial and runs terminal initialisation. Initialisation is
 * a chain: a server parameter update, an optional master-key load, an ISO 8583 sign-in, MAC and
 * PIN key loads, and a batch/trace number write-back, ending in LDSwipAndPIN. Worker threads and
 * reader callbacks report each outcome by posting a message code to the handler field, whose
 * handleMessage runs the UI work and decides the next step. The steps share the key strings, the
 * batch number, the needUpdateMasterKey mode, the injectMkNum retry counter and the
 * isSearching/isLinking/isOpened flags.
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
import com.bramelin.mobile.A;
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

/**
 * Acts as its own list-item and click listener: the start button toggles the search, and tapping a
 * row opens that reader.
 */
public class LsyBtSearchLandi extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Fills only through FIND_ONE_DEVICE messages; onItemClick reads the tapped DevizeInfo back
     * from it by list position.
     */
    private BtAdapter bluetoothAdapter;

    private ListView lvBluetooth;

    private ProgressBar progressBar;

    private Button startSearch;

    /**
     * 搜索或连接失败时显示的提示文本
     */
    private TextView toLinkBt;

    /** 从其他界面跳转需要的request code */
    private int requestCode;

    /** 正在查找蓝牙设备图片 */
    private ImageView waitingForLink;

    /** 列表中点击选中的设备 */
    private DevizeInfo chooseDevice;

    /** 签到失败后重新注入主密钥的次数，超过3次则签到失败 */
    private int injectMkNum = 1;

    /**
     * Starts at "1" and is set to "1" by startInit and to "0" by redoUpdateArgs; it is sent with
     * the parameter update, and processUpdateArgs injects the master key only when it is not "1".
     */
    private String needUpdateMasterKey = "1";
    /**
     * Master-key text from a successful parameter update, which injectMasterKey widens with
     * keyProcess before loading it into the reader.
     */
    private String encMasterMsg;
    /**
     * First half of the sign-in response's switching data, loaded by injectPinkey.
     */
    private String pinKey;
    /**
     * Second half of the switching data, loaded first by processSignIn.
     */
    private String macKey;
    /**
     * Batch number from the sign-in response, which processBatchNo compares with the reader's
     * batch to choose between resetting and incrementing the trace number.
     */
    private String responseBatchNo;

    /** handler消息 */
    private static final int FIND_ONE_DEVICE = 100;
    private static final int FIND_DEVICE_FAILED = -100;
    private static final int FIND_DEVICE_FINISH = 200;
    private static final int UPDATE_ARGS_FAILED = -1;
    private static final int SIGN_IN_FAILED = -2;
    /**
     * Asks the handler to count a key failure in injectMkNum and either redo the parameter update
     * or give up.
     */
    private static final int SIGN_IN_FAILED_NEED_MK = -3;

    /** 打开设备结果 */
    private static final int OPEN_DEVICE_SUCCESS = 300;
    private static final int OPEN_DEVICE_FAILED = -300;

    /** 从其他界面过来但是重新连接成功，直接关闭 */
    public static final int JUST_RECONN_DEV = 200;

    /**
     * the sn first then enter SwipeCard
     */
    private static final int NEXT_STEP_SUCCESS = 400;

    /**
     * Shown through showFailed, like OPEN_DEVICE_FAILED.
     */
    private static final int NEXT_STEP_FAILED = -400;

    /**
     * Init failure after sign-in data arrived; shown as a toast and the init-success flag is
     * cleared.
     */
    private static final int OPERATE_FAILED = -200;

    /**
     * Posted only by writeSystemNo after the last reader write succeeds.
     */
    private static final int OPERATE_SUCCESS = 500;

    /**
     * Result code returned when the serial is handed back, or when back is pressed with request
     * code 904830.
     */
    public static final int RESULT_CODE = 904831;

    /** 连接状态 **/
    private boolean isSearching = false;
    /**
     * Set while a tapped reader is being opened or initialised, so further taps are ignored;
     * cleared on each failure and on each end of the chain.
     */
    private boolean isLinking = false;
    /**
     * Written from the reader's open callback thread and read by onKeyDown on the main thread,
     * hence volatile.
     */
    private volatile boolean isOpened = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        A.i("初始化界面！");
        setContentView(R.layout.lsy_search_bt_conn);
        TextView title = (TextView) findViewById(R.id.main_head_title);
        title.setText(R.string.tab_title_btsearch);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        toLinkBt = (TextView) findViewById(R.id.to_link_bt);
        lvBluetooth = (ListView) findViewById(R.id.choose_blue_listview);
        progressBar = (ProgressBar) findViewById(R.id.choose_blue_progress_bar);
        startSearch = (Button) findViewById(R.id.choose_blue_start);
        waitingForLink = (ImageView) findViewById(R.id.waiting_link_bt);
        // Defaults to 0 when the caller passed no code; 0 minus JUST_RECONN_DEV is -200, so
        // onDevOpen then takes the serial/init path.
        requestCode = getIntent().getIntExtra("REQUEST_CODE", 0);
        // Preloads the stored M35 Bluetooth device; onItemClick replaces it with the tapped entry
        // before any open.
        chooseDevice = AppContext.getDevizeInfo(this, DevizeType.M35, DevizeMode.BLUETOOTH);
        // The waiting image stays hidden, yet its animation is still started and stopped in
        // onWindowFocusChanged.
        waitingForLink.setVisibility(View.GONE);
        lvBluetooth.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        startSearch.setVisibility(View.VISIBLE);
        bluetoothAdapter = new BtAdapter(LsyBtSearchLandi.this);
        lvBluetooth.setAdapter(bluetoothAdapter);
        lvBluetooth.setOnItemClickListener(LsyBtSearchLandi.this);
        startSearch.setOnClickListener(LsyBtSearchLandi.this);
    }

    /**
     * Replaces the whole screen with the orange message; only onCreate makes the list and start
     * button visible, so they stay hidden afterwards.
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

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The layout must give waitingForLink an AnimationDrawable background, or this cast
        // throws; it runs on focus changes because the window must be attached before the
        // animation can play.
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
        // The same button starts a search or, while one runs, stops it; its label is swapped to
        // match.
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
     * The SDK search call runs off the main thread, and discovered devices come back through the
     * listener and are posted to the handler.
     */
    private void searchDevice() {
        startSearch.setText(R.string.search_bt_stop);
        progressBar.setVisibility(View.VISIBLE);
        isSearching = true;
        new Thread() {
            public void run() {
                try {
                    AppContext.landiMPOS.startSearchDev(new CommunicationManagerBase.DeviceSearchListener() {
                        @Override
                        public void discoverOneDevice(DeviceInfo oneDevice) {
                            if (oneDevice != null && oneDevice.getName() != null) {
                                A.i(oneDevice.getName());
                                // Readers with other names are skipped, so the list holds only
                                // M35/LD18 devices.
                                if (oneDevice.getName().startsWith("M35") || oneDevice.getName().startsWith("LD18")) {
                                 
                                    // The tag is set to "1" for every match and then overwritten
                                    // to "0" for LD18 names, so M35 ends as "1" and LD18 as "0".
                                    AppContext.setLd18tag(LsyBtSearchLandi.this,"1");
                                    DevizeInfo found = new DevizeInfo(DevizeType.M35, DevizeMode.BLUETOOTH);
                                    if(oneDevice.getName().startsWith("LD18")){
                                        AppContext.setLd18tag(LsyBtSearchLandi.this,"0");
                                    }
                                    // Each discovery gets its own object, carried in the
                                    // FIND_ONE_DEVICE message so the handler adds exactly this
                                    // device.
                                    found.id = oneDevice.getIdentifier();
                                    found.name = oneDevice.getName();
                                    // A local copy is checked because onDestroy sets handler to
                                    // null; reading the field twice could race with that.
                                    Handler h = handler;
                                    if (h != null) {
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
                    A.e("searchDevice,error:", e);
                    // A search that throws ends the searching state and shows the message with the
                    // E00 suffix.
                    UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED, getString(R.string.error_call_dev, ":E00"));
                }
            };
        }.start();

    }

    /**
     * Does nothing unless a search is running; the UI and isSearching are reset at once on the
     * calling thread, while the SDK stop runs on a worker.
     */
    private void stopDev() {
        if (isSearching) {
            A.i("停止搜索..");
            startSearch.setText(R.string.search_bt_again);  
            progressBar.setVisibility(View.INVISIBLE);
            new Thread() {
                public void run() {
                    try {
                        AppContext.landiMPOS.stopSearchDev();
                    } catch (Exception e) {
                        A.e("stopDev ,err:", e);
                        // A failed stop is reported as OPEN_DEVICE_FAILED, which replaces the
                        // screen through showFailed.
                        UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED, getString(R.string.error_call_dev, ":E01"));
                    }
                }
            }.start();
            isSearching = false;
            A.i("停止搜索888");
        }
         
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {  
            // A second tap during an open or init is ignored until a failure or completion clears
            // isLinking.
            if (!isLinking) {
                isLinking = true;
                chooseDevice = bluetoothAdapter.getDevizeInfo(position);
                A.i("index" + position + ",click device:" + chooseDevice.name + ",mac:" + chooseDevice.id);
                // The dialog stays up through the whole open/init chain; the handler closes it on
                // the failure and success messages.
                Tools.showDialog(LsyBtSearchLandi.this);
                stopDev();
                startOpenDev(chooseDevice);
            } 
        
    }

    /**
     * Rebuilds an SDK DeviceInfo from the stored id and name with the Bluetooth channel; the open
     * itself runs on a new thread.
     */
    private void startOpenDev(DevizeInfo di) {
        final DeviceInfo device = new DeviceInfo();
        device.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH);
        device.setIdentifier(di.id);
        device.setName(di.name);
        new Thread() {
            public void run() {
                try {
                    isLinking = true;
                    A.i("打开设备！");
                    openDev(device);
                } catch (Exception e) {
                    isLinking = false;
                    A.e("openDev ,err:", e);
                    UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED, getString(R.string.bt_conn_fail) + ":E02");
                }
            };
        }.start();
    }

    /**
     * The open result arrives through callbacks: success marks the reader open for onKeyDown,
     * failure clears isLinking and shows E03.
     */
    private void openDev(DeviceInfo di) {
        A.i("open device..." + di.getName());
        AppContext.landiMPOS.openDevice(di, new BasicReaderListeners.OpenDeviceListener() {
            @Override
            public void openSucc() {
                A.i("open device success");
                isOpened = true;
                UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_SUCCESS);
            }

            @Override
            public void openFail() {
                isLinking = false;
                A.i("open device failed");
                UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED, getString(R.string.bt_conn_fail) + ":E03");
            }
        });
    }

    /**
     * Runs on the main thread from OPEN_DEVICE_SUCCESS and recomputes the LD18 tag from the chosen
     * name, as discovery did.
     */
    private void onDevOpen() {
        AppContext.setLd18tag(LsyBtSearchLandi.this, chooseDevice.name.startsWith("LD18") ? "0" : "1");
    
        // Request codes 200 to 206 mean the caller only needed a reconnect: for example 203 gives
        // 3, so RESULT_OK is set and the screen closes; 904830 gives a large value and goes on to
        // read the serial.
        int isComeFromTrans = requestCode - JUST_RECONN_DEV;
        if (isComeFromTrans == 0 || isComeFromTrans == 1 || isComeFromTrans == 2 || isComeFromTrans == 3 || isComeFromTrans == 4 || isComeFromTrans == 5
                || isComeFromTrans == 6) {
            setResult(Activity.RESULT_OK);
            A.i("连接蓝牙后的处理！");
            A.i("InitializationLandi---->JUST_RECONN_DEV..success");
            isLinking = false;
            finish();
        } else {
         
            new Thread() {
                public void run() {
                    try {
                        getSn();
                    } catch (Exception e) {
                        isLinking = false;
                        UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED, getString(R.string.error_call_dev, ":E04")); 
                    }
                };
            }.start();
        }
    }

    /**
     * Reads user-data slot 1 with a 6000 value passed as the last argument; the result either goes
     * back to the caller or decides whether initialisation must run.
     */
    private void getSn() {
        AppContext.landiMPOS.getUserData(1, new BasicReaderListeners.GetUserDataListener() {
            @Override
            public void onGetUserDataSucc(String userData) {
                A.i("获取sn succ:" + userData);
                // For request codes 904830 and 90483 the serial is stored, put in the incoming
                // intent as "sn" and returned with RESULT_CODE, without any initialisation.
                if (requestCode == 904830 || requestCode == 90483) {
                    AppContext.setSn(LsyBtSearchLandi.this, userData);
                    Intent data = getIntent();
                    data.putExtra("sn", userData);
                    setResult(RESULT_CODE, data);
                    A.i("InitializationLandi---->BtSearch..");
                    isLinking = false;
                    finish();
                } else {
                    // Init runs when no serial is stored, when the reader's serial differs, or
                    // when it matches but the last init did not succeed; only a matching serial
                    // with a successful init skips straight to NEXT_STEP_SUCCESS.
                    boolean needInit = false;
                    if ("".equals(AppContext.getSn())) {
                        needInit = true;
                    } else if (AppContext.getSn().equals(userData)) {
                        needInit = !AppContext.isLsyInitSuccess();
                    } else {
                        needInit = true;
                    }
                    // The new serial is saved before startInit because updateArgs sends
                    // AppContext.getSn().
                    AppContext.setSn(LsyBtSearchLandi.this, userData);
                    if (needInit) {
                        // isLinking stays set while init runs, so back still closes the reader.
                        startInit();
                    } else {
                        UIHelper.sendMsgToHandler(handler, NEXT_STEP_SUCCESS);
                        isLinking = false;
                    }
                }
            }

            @Override
            public void onError(int errCode, String errDesc) {
                A.i("获取 sn ,errCode:" + errCode + ",:errDesc" + errDesc);
                // The SDK error code is appended after the E05# suffix.
                UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED, getString(R.string.error_call_dev, ":E05#") + errCode);
                isLinking = false;

            }
        }, 6000);
    }

    /**
     * Back stops any search, closes a reader that is open or being opened, reports RESULT_CODE
     * with no data for request code 904830, and finishes; other keys take the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = true;
        if (KeyEvent.KEYCODE_BACK == keyCode) {
       
            stopDev();
            A.i("停止搜索！");
            // A device that is being opened or initialised, or is open, is closed on back.
            if (isLinking || isOpened) {
                closeDev();
            }
            if (requestCode == 904830) {
                A.i("InitializationLandi---->BtSearch,BACK");
                setResult(RESULT_CODE, null);
            }
            finish();
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    /**
     * The close runs on a worker thread; its success callback only logs, and no failure callback
     * is given.
     */
    private void closeDev() {
         
            new Thread() {
                public void run() {
                    AppContext.landiMPOS.closeDevice(new BasicReaderListeners.CloseDeviceListener() {
                        @Override
                        public void closeSucc() {
                            A.i("close the M35 bluetooth --");
                        }
                    });
                };
            }.start();
        
    }

    /**
     * Built during construction on the main thread, so every message posted by workers and reader
     * callbacks is handled on the main thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FIND_ONE_DEVICE:
                    bluetoothAdapter.addDevize((DevizeInfo) msg.obj); 
                    break;
                case FIND_DEVICE_FINISH:
                    isSearching = false;
                    startSearch.setText(R.string.search_bt_again);
                    progressBar.setVisibility(View.INVISIBLE);
                    break;
                case FIND_DEVICE_FAILED:
                    // A failed search also closes the dialog and resets the search button before
                    // showing the message.
                    Tools.closeDialog();
                    isSearching = false;
                    startSearch.setText(R.string.search_bt_again);
                    progressBar.setVisibility(View.INVISIBLE);
                    showFailed(msg.obj == null ? "" : (String) msg.obj);
                    break;
                // Senders have already cleared isLinking; both codes replace the screen with the
                // message.
                case OPEN_DEVICE_FAILED:
                case NEXT_STEP_FAILED:
                    Tools.closeDialog();
                     
                    showFailed(msg.obj == null ? "" : (String) msg.obj);
                    break;
                case OPEN_DEVICE_SUCCESS:
                    onDevOpen();
                    break;
                // Reached when the serial matched and init had already succeeded; a copy of the
                // incoming intent keeps the caller's extras and adds business type 91, the display
                // amount and the search flag.
                case NEXT_STEP_SUCCESS:
                    Tools.closeDialog(); 
                    Tools.showToast(LsyBtSearchLandi.this,getString(R.string.search_conn_succ));
                    AppContext.setLsyInitSuccess(LsyBtSearchLandi.this, true);
                    AppContext.updateOrders = true;
                    Intent intent = new Intent(getIntent());
                 
                        intent.setClass(LsyBtSearchLandi.this, LDSwipAndPIN.class);
                        intent.putExtra("businessType", 91);
                        intent.putExtra("money", AppContext.lsyAmountForShow);
                        intent.putExtra("searchflag", "yes");
                        startActivity(intent); 
                        finish();
                   
                    break;
                // Posted when loading the master key fails; clearing both flags makes the next
                // startInit redo the full parameter update, and the reader is closed.
                case UPDATE_ARGS_FAILED: {
                    Tools.closeDialog();
                    String errMsg = (String) msg.obj;
                    AppContext.setLsyUpdateArgsSucc(LsyBtSearchLandi.this, false);
                    AppContext.setLsyInitSuccess(LsyBtSearchLandi.this, false);
                    DevizeInfo devizeInfo = new DevizeInfo(DevizeType.M35, DevizeMode.BLUETOOTH);
                    AppContext.setDeviceInfo(true, devizeInfo, LsyBtSearchLandi.this);
                    closeDev();
                    isLinking = false;
                    Tools.showToast(LsyBtSearchLandi.this, errMsg);
                }
                    break;
                // injectMkNum starts at 1, so the 2nd and 3rd messages redo the parameter update
                // and the 4th fails with "R1"; sign-in responses 96/97 stop earlier, since
                // buildSigninData fails directly once the counter is 3.
                case SIGN_IN_FAILED_NEED_MK: {
                    injectMkNum++;
                    if (injectMkNum > 3) {
                        // Drops any further queued retry messages before the final failure is
                        // posted.
                        handler.removeMessages(SIGN_IN_FAILED_NEED_MK);
                        Message m = new Message();
                        m.what = SIGN_IN_FAILED;
                        m.obj = "R1";
                        handler.sendMessage(m);
                    } else {
                        redoUpdateArgs();
                    }
                }
                    break;
                // Clearing the init flag makes the next connection of this reader run
                // initialisation again; the reader is left open.
                case SIGN_IN_FAILED: {
                    Tools.closeDialog();
                    isLinking = false;
                    String errMsg = (String) msg.obj;
                    AppContext.setLsyInitSuccess(LsyBtSearchLandi.this, false); 
                    Tools.showToast(LsyBtSearchLandi.this,errMsg); 
                }
                    break;
                // The reader stays open; only the init-success flag and the linking state are
                // reset.
                case OPERATE_FAILED: {
                    Tools.closeDialog();
                    String errMsg = (String) msg.obj; 
                    AppContext.setLsyInitSuccess(LsyBtSearchLandi.this, false);
                    isLinking = false;
                    A.i("初始化失败-----");
                    Tools.showToast(LsyBtSearchLandi.this,errMsg); 
                    break;
                }
                // Parameter update failures close the dialog and show a toast; updateArgs has
                // already closed the device.
                case -402: {
                    Tools.closeDialog();
                    isLinking = false;
                    String errMsg = (String) msg.obj;
                    Tools.showToast(LsyBtSearchLandi.this,errMsg); 
                }
                    break;
                // End of the full init chain; same hand-off to LDSwipAndPIN as NEXT_STEP_SUCCESS,
                // but without the amount extra.
                case OPERATE_SUCCESS: { 
                    Tools.closeDialog();
                    AppContext.setLsyInitSuccess(LsyBtSearchLandi.this, true);
                    A.i("终端初始化成功－－－");
                    AppContext.updateOrders = true;
                    Intent inten = new Intent(getIntent());
                    
                        inten.setClass(LsyBtSearchLandi.this, LDSwipAndPIN.class);
                        inten.putExtra("businessType", 91);
                        inten.putExtra("searchflag", "yes");
                        startActivity(inten); 
                        finish();
                   
                    break;
                }
                default:
                    break;
            }
        }

    };

    /**
     * Runs on a new thread because updateArgs and sign-in block on network calls; a parameter
     * update that already succeeded is skipped and sign-in starts directly.
     */
    private void startInit() {
        new Thread() {
            public void run() {
                try {
                    if (!AppContext.isLsyUpdateArgsSucc()) {
                        needUpdateMasterKey = "1";
                        updateArgs();
                    } else {
                        startSignIn();
                    }
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E07"));
                }
            };
        }.start();
    }

    /**
     * Sends the serial, device ID and master-key mode to the server and waits for the reply; on
     * code "00" it stores the returned codes and continues, and on any other code or exception it
     * closes the reader and posts -402.
     */
    private void updateArgs() {
        try {
            RequestIshuaAPIParamInitBean paramBean = new RequestIshuaAPIParamInitBean();
            paramBean.field5 = AppContext.getDevUniqueID();
            paramBean.setData(AppContext.getSn(), needUpdateMasterKey);
            A.i("debug-2" + paramBean.toString());
            BusinessIshuaAPIParamInitImpl businessIshuaAPIParamInitImpl = new BusinessIshuaAPIParamInitImpl();
            ResponseIshuaAPIParamInitBean backBean = businessIshuaAPIParamInitImpl.send(paramBean);
            // Codes "02", "03"/"04" and all others get distinct messages; every non-"00" path
            // closes the reader first.
            if ("00".equals(backBean.responseCode)) {
                encMasterMsg = backBean.masterKeyValue;
                AppContext.setLsyTerminalCode(LsyBtSearchLandi.this,backBean.terminalCode);
                AppContext.setLsyStoreCode(LsyBtSearchLandi.this, backBean.shopCode);
                AppContext.setMerchantName(LsyBtSearchLandi.this, backBean.customerName);
                A.i("参数更新成功----");
                // Marked before the key steps run, so a later startInit skips the update unless
                // UPDATE_ARGS_FAILED clears the flag.
                AppContext.setLsyUpdateArgsSucc(LsyBtSearchLandi.this, true);
                processUpdateArgs();
            } else if ("02".equals(backBean.responseCode)) {
                closeDev();
               UIHelper.sendMsgToHandler(handler, -402, "数据错误H22");
            } else if ("03".equals(backBean.responseCode) || "04".equals(backBean.responseCode)) {
                closeDev();
               UIHelper.sendMsgToHandler(handler, -402, "设备未注册H23");
            } else {
                closeDev();
               UIHelper.sendMsgToHandler(handler, -402, "参数更新失败E1#-"+backBean.responseCode);
            }
        } catch (TimeOutException e) {
            A.e("Initialization-1", e);
            closeDev();
            UIHelper.sendMsgToHandler(handler, -402, "参数更新失败E010");
        } catch (MacCheckException e) {
            A.e("Initialization-2", e);
            closeDev();
            UIHelper.sendMsgToHandler(handler, -402,"参数更新失败E011");
        } catch (Exception e) { 
            A.e("Initialization-3", e);
            closeDev();
            UIHelper.sendMsgToHandler(handler, -402,"参数更新失败E012");
        }
    }

    /**
     * Continues on a new thread; in mode "1" the returned master key is not loaded and sign-in
     * starts at once, otherwise the key is loaded first and sign-in follows its success.
     */
    private void processUpdateArgs() {
        new Thread() {
            @Override
            public void run() {
                try {
                    if ("1".equals(needUpdateMasterKey)) {
                        startSignIn();
                    } else {
                        injectMasterKey();
                    }
                } catch (Exception e) { 
                    // Catches exceptions thrown synchronously here, such as keyProcess failing on
                    // a missing or short master key.
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, "处理参数更新失败E013");
                }
                super.run();
            }
        }.start();
    }

    private void startSignIn() {
        // 索引0：批次号与流水号
        AppContext.landiMPOS.getUserData(0, new BasicReaderListeners.GetUserDataListener() {

            @Override
            public void onError(int errCode, String errDesc) {
                A.i("读取批次号失败errCode:" + errCode + ",errDesc:" + errDesc);
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "签到失败E4#--" + errCode);
            }

            @Override
            public void onGetUserDataSucc(String batchNoSystemNo) {
                A.i("读取批次号流水号成功" + batchNoSystemNo);
                // Splits the slot-0 text in half: "000001000123" (12 chars) gives batch "000001"
                // and trace "000123"; with an odd length the trace gets the extra character.
                int middleIndex = batchNoSystemNo.length() / 2;
                AppContext.batchNo = batchNoSystemNo.substring(0, middleIndex);
                AppContext.systemTrackingNumber = batchNoSystemNo.substring(middleIndex, batchNoSystemNo.length());
                buildSigninData();
            }
        }, 6000);
    }

    /**
     * Loads the widened master key into index 0; success leads to sign-in, and failure posts
     * UPDATE_ARGS_FAILED, which resets both init flags.
     */
    public void injectMasterKey() {
        byte[] mk = keyProcess(encMasterMsg);
        AppContext.landiMPOS.loadMasterKey((byte) 0, mk, new BasicReaderListeners.LoadMasterKeyListener() {
            @Override
            public void onError(int errCode, String errDesc) {
                A.i("下载主密钥失败:" + errCode + "," + errDesc); 
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, "下载主密钥失败E3--" + errCode);
               
            }

            @Override
            public void onLoadMasterKeySucc() {
                startSignIn();
            }

        });
    }

    /**
     * Builds a SIGN_IN 8583 message from the stored batch, trace, terminal and store codes and
     * sends it on a new thread; both the transport response code and the decoded 8583 response
     * code must be "00".
     */
    public void buildSigninData() {
        new Thread() {
            @Override
            public void run() {
               
                        try {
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
                            extendPayBean.setUnionPayBean(unionPayBean);
                            byte[] reqData = PosMessageEncoder.encoding(extendPayBean, null);
                            LsyBusinessIshuaAPITransImpl businessIshuaAPITransImpl = new LsyBusinessIshuaAPITransImpl();
                            RequestTransBean requestTransBean = new RequestTransBean();
                            requestTransBean.field5 = AppContext.getDevUniqueID();
                            requestTransBean.setData(reqData, null, null);
                            ResponseTransBean responseTransBean = businessIshuaAPITransImpl.send(requestTransBean);
                            if ("00".equals(responseTransBean.responseCode)) {
                                byte[] resData = responseTransBean.msg8583;
                                A.i("resData length:" + resData.length);
                                UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(resData, null);
                                if ("00".equals(resUnionPayBean.getResponseCode())) {
                                    responseBatchNo = resUnionPayBean.getBatchNo();
                                    String switchData = resUnionPayBean.getSwitchingData();
                                    A.i("switchData length:" + switchData.length());
                                    // The switching data is split evenly: for 80 characters, the
                                    // first 40 become the PIN key and the last 40 the MAC key.
                                    int lenLength = switchData.length() / 2;
                                    pinKey = switchData.substring(0, lenLength).toString();
                                    macKey = switchData.substring(lenLength, switchData.length());
                                    startProcessSignIn();
                                } else if ("97".equals(resUnionPayBean.getResponseCode()) || "96".equals(resUnionPayBean.getResponseCode())) { 
                                    if (injectMkNum == 3) { 
                                        UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "签到失败E20");
                                    } else {
                                        UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
                                    }
                                } else { 
                                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "签到失败E5#"+resUnionPayBean.getResponseCode()); 
                                }
                            } else {
                                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "签到失败E6#"+responseTransBean.responseCode); 
                            }
                        } catch (TimeOutException e) { 
                            UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, 4, "签到失败,超时 E21");
                        } catch (MacCheckException e) {
                            A.e("Initialization failed-2", e);
                            UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "签到失败E014");
                        } catch (Exception e) {
                            A.e("sign failed", e);
                            UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "签到失败E015");
                        }
                    }
                 
            
        }.start();
    }

    /**
     * Turns an exception thrown while preparing the key load, such as a key shorter than 16
     * characters, into OPERATE_FAILED E016.
     */
    private void startProcessSignIn() {
        try {
            processSignIn();
        } catch (Exception e) { 

            UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, "处理签到数据失败E016");
        }
    }

    /**
     * Mode "0" makes processUpdateArgs load the new master key before signing in again; it needs
     * its own thread because it is started from the handler on the main thread.
     */
    private void redoUpdateArgs() {
        new Thread() {
            @Override
            public void run() {
                needUpdateMasterKey = "0";
                updateArgs();
            }
        }.start();
    }

    /**
     * Key loading order is MAC key, then PIN key, then batch processing; each step starts only
     * from the previous one's success callback.
     */
    protected void processSignIn() {

        byte[] mac = keyProcess(macKey);
        AppContext.landiMPOS.loadMacKey((byte) 0, mac, new BasicReaderListeners.LoadMacKeyListener() {
            @Override
            public void onError(int errCode, String errDesc) {
                A.i("导入mac密钥失败:" + errCode + "," + errDesc);
                // These three SDK codes are routed to the master-key retry, and any other code
                // ends sign-in with a failure.
                if (51717 == errCode || 51714 == errCode || 36357 == errCode) {
                    A.e("导入mac密钥失败" + errDesc); 
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
                } else {
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "注入主密钥失败E2" + errCode);
                }
            }

            @Override
            public void onLoadMacKeySucc() {
                A.i("导入mac密钥成功");
                injectPinkey();
            }
        });
    }

    /**
     * Same error routing as the MAC key load; success moves on to the batch and trace numbers.
     */
    protected void injectPinkey() {
        byte[] pin = keyProcess(pinKey);
        AppContext.landiMPOS.loadPinKey((byte) 0, pin, new BasicReaderListeners.LoadPinKeyListener() {
            @Override
            public void onError(int errCode, String errDesc) {
                A.i("导入Pin密钥失败:" + errCode + "," + errDesc);
                if (51717 == errCode || 51714 == errCode || 36357 == errCode) {
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
                } else {
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "注入PIN密钥失败E7#" + errCode);
                }
            }

            @Override
            public void onLoadPinKeySucc() {
                A.i("导入Pin密钥成功");
                processBatchNo();
            }
        });
    }

    /**
     * When the host batch differs, the trace restarts at "000001" and both numbers are written;
     * otherwise the trace goes up by one, e.g. "000123" to 124, formatted by Tools, and only the
     * trace is written.
     */
    public void processBatchNo() {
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
     * Writes the batch into user-data slot 0 and, only on success, chains to writeSystemNo.
     */
    private void writeBatchNo(String formatBatchNo) {
        AppContext.landiMPOS.setUserData(0, formatBatchNo, new BasicReaderListeners.SetUserDataListener() {
            @Override
            public void onSetUserDataSucc() {
                A.i("保存批次号成功");
                writeSystemNo(AppContext.systemTrackingNumber);
            }

            @Override
            public void onError(int errCode, String errDesc) {
                A.i("保存批次号失败errCode:" + errCode + ",errDesc:" + errDesc);
                UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, "批次号更新失败E8#" + errCode);
            }
        }, 6000);
    }

    /**
     * Writes the trace into user-data slot 1; its success is the final step of initialisation.
     */
    private void writeSystemNo(String systemNo) {
        AppContext.landiMPOS.setUserData(1, systemNo, new BasicReaderListeners.SetUserDataListener() {
            @Override
            public void onSetUserDataSucc() {
                A.i("1保存流水号成功");
                UIHelper.sendMsgToHandler(handler, OPERATE_SUCCESS);
            }

            @Override
            public void onError(int errCode, String errDesc) {
                A.i("12保存流水号失败errCode:" + errCode + ",errDesc:" + errDesc);
                UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, "保存流水号失败E9#" + errCode);
            }
        }, 6000);
    }

    /** 在密钥前16位后插入16个0，再转为字节数组 */
    private byte[] keyProcess(String rawKey) {
        // A key shorter than 16 characters throws here; a 32-character key becomes 48 hex
        // characters, the first 16 unchanged, then 16 zeros, then the last 16.
        String s = rawKey.substring(0, 16) + "0000000000000000" + rawKey.substring(16, rawKey.length());
        A.i("rawKey length:" + s.length());
        return Tools.hexString2ByteArray(s);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // With handler null, the guarded post in discoverOneDevice skips late discoveries; the
        // current device type is reset before destruction.
        handler = null;
        AppContext.setCurrDevizeType(this, DevizeType.NULL);
        super.onDestroy();
    }
}
