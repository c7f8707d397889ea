/*
 * Discovers Bluetooth card terminals through the shared AppContext.controller and connects to the
 * one the user picks. When needed, it also runs the terminal setup chain and then opens
 * STSwipAndPIN. Work runs on background threads and in SDK callbacks, and each step posts a
 * message code to the handler, which updates the screen on the main thread and starts or ends the
 * next stage. The chain runs: discovery, connect, read serial, backend parameter update, optional
 * master key injection, ISO 8583 sign-in, working key injection, and writing the batch and trace
 * numbers back to the device. Fields such as needUpdateMasterKey, injectMkNum, pinKey, macKey and
 * responseBatchNo carry data between steps, while the AppContext update and init flags decide
 * which steps a later run can skip.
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
import com.dralero.mpos.util.StringUtil;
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
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeInfo;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeMode;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;

/**
 * Implements both listeners itself: list taps start a connection, and clicks on the search button
 * and the header back icon go to onClick.
 */
public class LsyBtSearchDralero extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {

  /**
   * 请求码:从初始化页面过来的
   */
  public final static int JUST_RECONN_DEV = 200;
  /**
   * Result code set when finishing for request codes 83474 and 90483 (with the "sn" extra), and on
   * hardware back for 83474 (with null data).
   */
  public final static int RESULT_CODE = 904352;

  /**
   * Message codes posted through UIHelper.sendMsgToHandler and dispatched in handleMessage.
   * Failures are negative and progress or success positive, and -402 is used as a literal for a
   * toast-only message.
   */
  private static final int UPDATE_ARGS_FAILED = -1;
  private static final int SIGN_IN_FAILED = -2;
  private static final int SIGN_IN_FAILED_NEED_MK = -3;// 要重新签到
  private static final int FIND_ONE_DEVICE = 100;
  private static final int FIND_DEVICE_FINISH = 200;
  private static final int FIND_DEVICE_FAILED = -100;

  private static final int OPEN_DEVICE_SUCCESS = 300;
  private static final int OPEN_DEVICE_FAILED = -300;
  /**------操作失败----**/
  private static final int OPERATE_FAILED = -200;
  /**次步骤失败----**/
  private static final int NEXT_STEP_FAILED = -400;
  private static final int NEXT_STEP_SUCCESS = 400;
  private static final int OPERATE_SUCCESS = 500;

  private Handler handler2;

  /**
   * 签到响应中的批次号
   */
  private String responseBatchNo;
  /**
   * 第一段
   */
  private String pinKey;
  /**
   * 第二段
   */
  private String macKey;
  /**
   * 加密主密钥
   */
  private String encMasterMsg;

  /**
   * Counts master key retries. Each SIGN_IN_FAILED_NEED_MK adds one, so from 1 the values 2 and 3
   * trigger redoUpdateArgs and 4 turns into SIGN_IN_FAILED "R1". Once it is 3, a 96 or 97 sign-in
   * reply fails at once with E20.
   */
  private int injectMkNum = 1;
  /**
   * Sent with the parameter update request. "1" makes processUpdateArgs go straight to sign-in,
   * while "0", set by redoUpdateArgs, injects the master key from encMasterMsg first.
   */
  private String needUpdateMasterKey = "1";

  private ListView lvBluetooth;
  private ProgressBar progressBar;
  private ImageView waitingForLink;
  private TextView toLinkBt;
  private BtAdapter bluetoothAdapter;

  private Button startSearch;

  /**
   * Starts as the device saved in AppContext and is replaced by the tapped list entry in
   * onItemClick.
   */
  private MeDevizeInfo chooseDevice;

  /**
   * Only assigned here, so processSignIn and injectMasterKey always continue the chain after a
   * successful key injection.
   */
  private boolean initing = true;

  /**
   * 是否正在搜索
   */
  private boolean isSearching = false;

  /**
   * 是否正在连接
   */
  private boolean isLinking = false;

  /**
   * Read from the "REQUEST_CODE" extra, defaulting to 0. It selects the branches in onDevOpen and
   * getSn, and the back-key result.
   */
  private int requestCode;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Window features must be requested before setContentView, so this call comes ahead of the
    // content being set.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.me_lsy_search_bt_conn);
    ((TextView) findViewById(R.id.main_head_title)).setText(R.string.tab_title_btsearch);
    ((ImageView) findViewById(R.id.main_head_back)).setVisibility(View.VISIBLE);
    ((ImageView) findViewById(R.id.main_head_back)).setOnClickListener(this);

    toLinkBt = (TextView) findViewById(R.id.to_link_bt);
    lvBluetooth = (ListView) findViewById(R.id.choose_blue_listview);
    progressBar = (ProgressBar) findViewById(R.id.choose_blue_progress_bar);
    startSearch = (Button) findViewById(R.id.choose_blue_start);
    waitingForLink = (ImageView) findViewById(R.id.waiting_link_bt);
    requestCode = getIntent().getIntExtra("REQUEST_CODE", 0);

    chooseDevice = AppContext.getMeDevizeInfo(LsyBtSearchDralero.this, MeDevizeType.C821,
        MeDevizeMode.BLUETOOTH);

    waitingForLink.setVisibility(View.GONE);
    lvBluetooth.setVisibility(View.VISIBLE);
    progressBar.setVisibility(View.INVISIBLE);
    startSearch.setVisibility(View.VISIBLE);
    // A fresh adapter means the list starts empty, and only devices found by a search are added.
    bluetoothAdapter = new BtAdapter(LsyBtSearchDralero.this);
    lvBluetooth.setAdapter(bluetoothAdapter);
    lvBluetooth.setOnItemClickListener(LsyBtSearchDralero.this);
    startSearch.setOnClickListener(LsyBtSearchDralero.this);
  }

  /**
   * Closes Bluetooth in the background and shows the reason. It then puts the screen back into
   * search mode with a new empty adapter, so earlier results are dropped and the user must search
   * again.
   */
  private void showFailed(String reason) {
    this.closeCenter();
    MeTools.showToast(LsyBtSearchDralero.this, reason);
    waitingForLink.setVisibility(View.GONE);
    lvBluetooth.setVisibility(View.VISIBLE);
    progressBar.setVisibility(View.INVISIBLE);
    startSearch.setVisibility(View.VISIBLE);
    bluetoothAdapter = new BtAdapter(LsyBtSearchDralero.this);
    lvBluetooth.setAdapter(bluetoothAdapter);
    lvBluetooth.setOnItemClickListener(LsyBtSearchDralero.this);
    startSearch.setOnClickListener(LsyBtSearchDralero.this);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    // Assumes the waiting image's background is an AnimationDrawable, otherwise the cast fails.
    // The animation runs only while the window has focus.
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
    // The search button toggles on isSearching: it starts discovery when idle and stops it while a
    // search runs.
    if (v.getId() == R.id.choose_blue_start) {
      if (!isSearching) {
        searchDevice();
      } else {
        stopDev();
      }
    } else if (v.getId() == R.id.main_head_back) {
      // Header back stops any search, closes the device if a connection is in progress, and
      // finishes without setting a result, unlike hardware back for request code 83474.
      stopDev();
      if (isLinking) {
        closeDev();
      }
      finish();
    }
  }

  /**
   * 查找设备
   */
  private void searchDevice() {
    startSearch.setText(R.string.search_bt_stop);
    progressBar.setVisibility(View.VISIBLE);

    // Set before the thread starts so that a second click on the button sees a running search and
    // stops it.
    isSearching = true;
    new Thread() {
      public void run() {
        try {
          // Discovery callbacks are not assumed to be on the main thread, so each result reaches
          // the list only through the handler.
          AppContext.controller.discovery(10, new BluetoothController.BluetoothSearchListener() {

            @Override
            public void onSearchDevice(MposDevice mdev) {
              // Entries with no device, address or name are dropped silently.
              if (mdev == null || TextUtils.isEmpty(mdev.getAddress())
                  || TextUtils.isEmpty(mdev.getName())) {
                return;
              }
              MeA.i("dralero search bt:" + mdev.getName() + "address:" + mdev.getAddress());
              // Only names beginning with "C821" are listed. The Bluetooth address becomes the
              // entry's id, and openDev later connects by that id.
              if (mdev.getName().startsWith("C821")) {
                MeDevizeInfo device = new MeDevizeInfo(MeDevizeType.C821,
                    MeDevizeMode.BLUETOOTH);

                device.id = mdev.getAddress();
                device.name = mdev.getName();
                UIHelper.sendMsgToHandler(handler, FIND_ONE_DEVICE, device);
              }
            }

            @Override
            public void onStopSearch() {
              UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FINISH);
            }
          });
        } catch (Exception e) {
          MeA.e("searchDevice,error:", e);
          // A discovery that throws ends the search through FIND_DEVICE_FAILED, which resets the
          // screen with an error suffixed ":F00".
          UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED,
              getString(R.string.error_call_dev, ":F00"));
        }
      }
    }.start();
  }

  /**
   * 停止搜索
   */
  private void stopDev() {
    // Does nothing when no search is running, so every exit path can call it without checking
    // first.
    if (isSearching) {
      MeA.i("停止搜索..");
      startSearch.setText(R.string.search_bt_again);
      progressBar.setVisibility(View.INVISIBLE);
      try {
        AppContext.controller.stopDiscovery();
      } catch (Exception e) {
        MeA.e("stopDev ,err:", e);
        // A failure to stop posts OPEN_DEVICE_FAILED, which resets the screen through showFailed,
        // and isSearching is still cleared below.
        UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,
            getString(R.string.error_call_dev, ":F01"));
      }
      isSearching = false;
      MeA.i("停止搜索888");

    }
  }

  /**
   * 点击连接
   */
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Taps are ignored while isLinking is true, so only one connection attempt runs at a time.
    if (!isLinking) {
      chooseDevice = bluetoothAdapter.getDevizeInfo(position);
      isLinking = true;
      MeA.i("index" + position + ",click device:" + chooseDevice.name + ",mac:"
          + chooseDevice.id);

      // The progress dialog stays up through the whole setup chain and is closed by the handler's
      // end states or by onPause.
      MeTools.showDialog(LsyBtSearchDralero.this);
      // Discovery is stopped before connecting so that the connection does not compete with an
      // active search.
      stopDev();
      startOpenDev(chooseDevice);
    }
  }

  /**
   * 开启设备的打开
   * 
   * @param di
   */
  private void startOpenDev(MeDevizeInfo di) {

    MeA.i("start open device..." + di.name + ",address:" + di.id);
    // The address is copied into a final local so the worker thread can use it.
    final String address = di.id;
    new Thread() {
      public void run() {
        try {
          isLinking = true;
          openDev(address);
        } catch (Exception e) {
          isLinking = false;
          MeA.e("openDev ,err:", e);
          UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED, getString(R.string.bt_conn_fail)
              + ":F02");
        }
      }
    }.start();
  }

  /**
   * sdk中打开设备
   */
  private void openDev(String address) {
    // Only states 3, 0 and 4 are acted on: 3 posts OPEN_DEVICE_SUCCESS, 0 and 4 post a failure and
    // clear isLinking, and any other state is only logged.
    AppContext.controller.connect(address, new BluetoothController.BluetoothStateListener() {

      @Override
      public void onStateChange(int state) {
        MeA.i("conn state:" + state);
        switch (state) {
          case 3:
            UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_SUCCESS);
            break;
          case 0:
            UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,
                getString(R.string.search_bt_none));
            isLinking = false;
            break;
          case 4:
            UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,
                getString(R.string.search_bt_none));
            isLinking = false;
            break;
        }
      }
    });
  }


  /**
   * 如果只是重新连接设备 那么不走流程
   */
  private void onDevOpen() {
    // 0.如果是进行交易或查询消息等发现链接失败 就返回到上一界面.
    int isComeFromTrans = requestCode - JUST_RECONN_DEV;
    // A request code from 200 to 206 means only a reconnect was wanted, so it returns RESULT_OK
    // without reading the serial. For example 203 gives 3 and finishes, while the default 0 gives
    // -200 and goes on to getSn.
    if (isComeFromTrans == 0 || isComeFromTrans == 1 || isComeFromTrans == 2 || isComeFromTrans == 3
        || isComeFromTrans == 4 || isComeFromTrans == 5 || isComeFromTrans == 6) {
      setResult(RESULT_OK);
      MeA.i("InitializationDralero---->JUST_RECONN_DEV..success");
      isLinking = false;
      finish();
    } else {
      new Thread() {
        public void run() {
          try {
            // getSn only registers a callback, so its result arrives later through
            // onGetMPOSVersionSuc or onError rather than through this try block.
            getSn();
          } catch (Exception e) {
            isLinking = false;
            UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED,
                getString(R.string.error_call_dev, ":E04"));
          }
        }
      }.start();
    }
  }

  private void getSn() {
    AppContext.controller.getMPOSVerion(new MPOSControllerCallback() {

      @Override
      public void onGetMPOSVersionSuc(MPOSVersion mVer) {
        String cmpossn = mVer.getCMPOSSN();
        MeA.i("get the cmpossn:" + cmpossn);
        String sn = "";
        try {
          // Only the first 13 characters of the device serial are used. A shorter or null value
          // throws here, and the step fails.
          sn = cmpossn.substring(0, 13);
          MeA.i("get the sn succ:" + sn);
        } catch (Exception e) {
          isLinking = false;
          UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED,
              getString(R.string.error_illegal_sn, cmpossn));
          return;
        }
        // ------判断中心pos编号是否一致,不一致-->重新初始化
        if (requestCode == 83474 || requestCode == 90483) {
          // For request codes 83474 and 90483 the serial is stored and returned to the caller as
          // the "sn" extra, and no setup chain runs.
          AppContext.setSn(LsyBtSearchDralero.this, sn);
          Intent data = getIntent();
          data.putExtra("sn", sn);
          setResult(RESULT_CODE, data);
          MeA.i("InitializationDralero---->BtSearch..");
          isLinking = false;
          finish();

        } else {
          // Setup is needed when no serial is stored, when the stored one differs, or when it
          // matches but the last setup did not succeed. For example, the same serial with the init
          // flag true skips straight to NEXT_STEP_SUCCESS.
          boolean needInit;
          // 蓝牙sn，如果和上次一致，初始化成功了，就不用初始化
          if ("".equals(AppContext.getSn()) || !AppContext.getSn().equals(sn)) {
            needInit = true;
          } else {
            if (AppContext.isLsyInitSuccess()) {
              needInit = false;
            } else {
              needInit = true;
            }
          }
          // The new serial is saved before startInit because updateArgs reads it back through
          // AppContext.getSn.
          AppContext.setSn(LsyBtSearchDralero.this, sn);
          if (needInit) {
            isLinking = false;
            startInit();// -------------->1.一支的更新参数、签到、导入工作密钥等交易
          } else {
            UIHelper.sendMsgToHandler(LsyBtSearchDralero.this.handler, NEXT_STEP_SUCCESS);
            isLinking = false;
          }

        }

      }

      @Override
      public void onError(int errCode, String errDesc) {
        MeA.i("get sn ,errCode:" + errCode + ",:errDesc" + errDesc);
        // Device error codes are turned into readable text by mEMsgCodeMap with CodeType.ST, and
        // the same lookup is used by every controller onError in this class.
        UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED,
            getString(R.string.error_call_dev, ":F05")
                + AppContext.mEMsgCodeMap.getByCode(errCode, CodeType.ST));
        isLinking = false;
      }
    });
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back is always consumed. It stops search, closes a connection in progress, and for request
    // code 83474 reports RESULT_CODE with no data.
    boolean isKeyDown = false;
    if (KeyEvent.KEYCODE_BACK == keyCode) {
      stopDev();
      if (isLinking) {
        closeDev();
      }
      if (requestCode == 83474) {
        MeA.i("InitializationLandi---->BtSearch,BACK");
        setResult(RESULT_CODE, null);
      }

      this.finish();
      isKeyDown = true;
    } else {
      isKeyDown = super.onKeyDown(keyCode, event);
    }
    return isKeyDown;
  }

  /**
   * 关闭设备
   */
  private void closeDev() {
    new Thread() {
      public void run() {
        MeA.i("controller.stop()..");
        // stop() runs on its own thread so the main thread is not held up.
        AppContext.controller.stop();
      }
    }.start();
  }

  /**
   * 开始初始化
   */
  private void startInit() {
    new Thread() {
      public void run() {
        try {
          // If an earlier parameter update succeeded, that step and master key injection are
          // skipped and the chain starts at sign-in.
          if (!AppContext.isLsyUpdateArgsSucc()) {
            needUpdateMasterKey = "1";
            updateArgs();
          } else {

            startSignIn();
          }

        } catch (Exception e) {
          UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
              getString(R.string.error_call_dev, ":F07"));
        }
      }
    }.start();
  }


  /**
   * 更新参数
   */
  private void updateArgs() {
    
    // Runs on the calling thread, which is the startInit or redoUpdateArgs worker, because send
    // makes a blocking backend call.
    try {
      RequestIshuaAPIParamInitBean paramBean = new RequestIshuaAPIParamInitBean();
      paramBean.field5 = AppContext.getDevUniqueID();
      // The request carries the device unique id, the stored serial and the needUpdateMasterKey
      // flag.
      paramBean.setData(AppContext.getSn(), needUpdateMasterKey);
      MeA.i("debug-2" + paramBean.toString());
      BusinessIshuaAPIParamInitImpl businessIshuaAPIParamInitImpl =
          new BusinessIshuaAPIParamInitImpl();
      ResponseIshuaAPIParamInitBean backBean = businessIshuaAPIParamInitImpl.send(paramBean);
      // Only "00" continues. Every other outcome closes the device and reports an overall
      // failure.
      if ("00".equals(backBean.responseCode)) {
        // 其它的不处理
        this.encMasterMsg = backBean.masterKeyValue;
        // Stores the encrypted master key for injectMasterKey and the terminal and store codes
        // that buildSigninData puts into the sign-in message. It also saves the merchant name and
        // marks the update as done so later runs skip it.
        AppContext.setLsyTerminalCode(this, backBean.terminalCode);
        AppContext.setLsyStoreCode(this, backBean.shopCode);
        AppContext.setMerchantName(this, backBean.customerName);
        MeA.i("参数更新成功----");
        AppContext.setLsyUpdateArgsSucc(this, true);
        // ---2.链接下载主密钥
        processUpdateArgs();
      } else if ("02".equals(backBean.responseCode)) {
        // Every failed branch closes the device before reporting, so the user must reconnect
        // before trying again.
        this.closeDev();
        UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, "数据错误H22");
      } else if ("03".equals(backBean.responseCode)
          || "04".equals(backBean.responseCode)) {
        this.closeDev();
        UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, "设备未注册H23");
      } else {
        this.closeDev();
        UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
            "参数更新失败E1#" + "-" + backBean.responseCode);
      }
    } catch (TimeOutException e) {
      // Timeouts, MAC check failures and other errors each get their own suffix (E010, E011, E012)
      // in the same OPERATE_FAILED path.
      MeA.e("Initialization-1", e);
      this.closeDev();
      UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, "参数更新失败E010");
    } catch (MacCheckException e) {
      MeA.e("Initialization-2", e);
      this.closeDev();
      UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, "参数更新失败E011");
    } catch (Exception e) {
      MeA.e("Initialization-3", e);
      this.closeDev();
      UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, "参数更新失败E012");
    }
  }
  
  private void processUpdateArgs() {
    new Thread() {
      public void run() {
        try {
          // With "1" sign-in starts at once. With "0" the master key is injected first, and its
          // success callback then starts sign-in.
          if ("1".equals(needUpdateMasterKey)) {// 下载主密钥时
            startSignIn();
          } else {
            injectMasterKey();
          }
        } catch (Exception e) {
          UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
              getString(R.string.error_call_dev, ":F08"));
        }
      }
    }.start();
  }

  /**
   * 开始签到工作
   */
  private void startSignIn() {
    // Reads the batch and trace string stored on the device, which writeBatchNoSysNo wrote at the
    // end of an earlier successful run.
    AppContext.controller.getUserDefinedDataOne(new MPOSControllerCallback() {

      @Override
      public void onGetDataOneSuc(String batchNoSystemNo) {
        MeA.i("读取批次号流水号成功" + batchNoSystemNo);
        if (TextUtils.isEmpty(batchNoSystemNo)) {
          // With nothing stored, a default gives batch "000001" and trace "000001".
          batchNoSystemNo = "000001000001";
        }
        // The string is split in half. For example "000003000045" has length 12, giving batch
        // "000003" and trace "000045". With an odd length the extra character goes to the trace.
        int middleIndex = batchNoSystemNo.length() / 2;
        AppContext.batchNo = batchNoSystemNo.substring(0, middleIndex);
        AppContext.systemTrackingNumber =
            batchNoSystemNo.substring(middleIndex, batchNoSystemNo.length());
        // Moves off the callback thread before building the message, and buildSigninData starts
        // yet another thread of its own.
        new Thread() {

          public void run() {
            MeA.i("debug-6");
            buildSigninData();
          }
        }.start();
      }

      @Override
      public void onError(int errCode, String errDesc) {
        MeA.i("读取批次号失败errCode:" + errCode + ",errDesc:" + errDesc);
        UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
            getString(R.string.error_call_dev, ":F16")
                + AppContext.mEMsgCodeMap.getByCode(errCode, CodeType.ST));
      }
    });
  }

  
  /**
   * 请求签到
   */
  public void buildSigninData() {
    new Thread() {
      public void run() {
        try { 
          ExtendPayBean extendPayBean = new ExtendPayBean();
          UnionPayBean unionPayBean = new UnionPayBean();
          // Builds the sign-in request from the trace and batch just read from the device and the
          // terminal and store codes saved by updateArgs.
          extendPayBean.setTransType(TransType.SIGN_IN);
          unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
          unionPayBean.setCardAcceptorTerminalId(AppContext.getLsyTerminalCode());
          unionPayBean.setCardAcceptorId(AppContext.getLsyStoreCode());
          unionPayBean.setMsgTypeCode("00");
          unionPayBean.setBatchNo(AppContext.batchNo);
          unionPayBean.setNetMngInfoCode("001");
          unionPayBean.setOperator("01 ");
          extendPayBean.setUnionPayBean(unionPayBean);

          // Encodes the bean into ISO 8583 bytes, which are sent wrapped in a RequestTransBean
          // with the device unique id.
          byte[] reqData = PosMessageEncoder.encoding(extendPayBean, null);
          LsyBusinessIshuaAPITransImpl businessIshuaAPITransImpl = new LsyBusinessIshuaAPITransImpl();
          RequestTransBean requestTransBean = new RequestTransBean();
          requestTransBean.field5 = AppContext.getDevUniqueID();
          requestTransBean.setData(reqData, null, null);
          ResponseTransBean responseTransBean = businessIshuaAPITransImpl.send(requestTransBean);
          // Two checks apply in turn: the wrapper's responseCode for the backend call, then the
          // decoded 8583 response code for the sign-in itself.
          if ("00".equals(responseTransBean.responseCode)) {
            byte[] resData = responseTransBean.msg8583;
            MeA.i("resData length:" + (resData == null ? 0 : resData.length));
            UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(resData, null);
            if ("00".equals(resUnionPayBean.getResponseCode())) {
              // Saved for processBatchNo, which compares it with the batch read from the device.
              responseBatchNo = resUnionPayBean.getBatchNo();
              String switchData = resUnionPayBean.getSwitchingData();
              MeA.i("switchData received");
              // The switching data is halved into the PIN key (first half) and the MAC key (second
              // half). For example, 64 hex characters give 32 for each.
              int lenLength = switchData.length();
              lenLength = lenLength / 2;
              pinKey = switchData.substring(0, lenLength).toString();
              macKey = switchData.substring(lenLength, switchData.length());
              startProcessSignIn();
            } else if ("97".equals(resUnionPayBean.getResponseCode())
                || "96".equals(resUnionPayBean.getResponseCode())) {
              // 96 or 97 normally asks for a master key retry. Once injectMkNum has reached 3 it
              // fails with E20 instead.
              if (injectMkNum == 3) {
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "签到失败E20");
              } else {
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
              }
            } else {
              UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
                  "签到失败E5#" + resUnionPayBean.getResponseCode());
            }
          } else {
            UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
                "签到失败E6#" + responseTransBean.responseCode);
          }
        } catch (TimeOutException e) {
          // Each exception type ends sign-in with its own message code through SIGN_IN_FAILED.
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



  /**
   * 开始处理签到信息
   */
  private void startProcessSignIn() {
    new Thread() {
      public void run() {
        try {
          // Any exception thrown while starting key injection is reported as ":F09". Failures
          // reported by the device come back through processSignIn's onError instead.
          processSignIn();
        } catch (Exception e) {
          UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
              getString(R.string.error_call_dev, ":F09"));
        }

      }
    }.start();
  }

  /**
   * 处理签到信息的逻辑
   */
  protected void processSignIn() {
    // Both keys are hex strings from the sign-in reply, converted to bytes. The MAC key goes in
    // before the PIN key in the disperseWKey arguments.
    byte[] mak = StringUtil.hexStr2Bytes(macKey);
    byte[] pik = StringUtil.hexStr2Bytes(pinKey);

    AppContext.controller.disperseWKey(0, null, mak, pik, new MPOSControllerCallback() {

      @Override
      public void onDisperseWKSuc() {
        MeA.i("导入工作密钥成功");
        if (initing) { // 初始化时签到成功继续走下一步流程
          // Continues the chain by settling the batch and trace numbers, which ends in
          // OPERATE_SUCCESS once they are written.
          processBatchNo();
        }

      }

      @Override
      public void onError(int errCode, String errDesc) {
        MeA.i("导入工作密钥失败:" + errCode + "," + errDesc);
        // Device errors 1, 3, 4 and 7 take the retry route, which re-runs the parameter update
        // with master key injection. Any other code ends the chain with ":F10".
        if (errCode == 1 || errCode == 3 || errCode == 4 || errCode == 7) {
          // 重新签到
          UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
        } else {
          UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
              getString(R.string.error_call_dev, ":F10")
                  + AppContext.mEMsgCodeMap.getByCode(errCode, CodeType.ST));
        }

      }
    });
  }

  /**
   * 与保存的本地的进行比较，处理批次号
   */
  public void processBatchNo() {

    // 判断上次流水号与服务器读取的批次号是否相同
    if (!AppContext.batchNo.equals(responseBatchNo)) {
      // ----如果不同，流水号重置
      AppContext.systemTrackingNumber = "000001";
      // The server's batch replaces the device batch, so the value written back matches what the
      // server reported.
      AppContext.batchNo = responseBatchNo;
    } else {
      // For the same batch the trace goes up by one and is reformatted. For example "000045"
      // parses to 45, becomes 46, and is formatted by MeTools.formatSystemTrackingNo.
      AppContext.systemTrackingNumber =
          MeTools.formatSystemTrackingNo((Integer.parseInt(AppContext.systemTrackingNumber)) + 1);
    }
    // Writes batch then trace as one string, the same layout that startSignIn splits in half on
    // the next run.
    writeBatchNoSysNo(AppContext.batchNo + AppContext.systemTrackingNumber);
  }

  /**
   * 向设备写入批次号
   * 
   * @param formatBatchNoSysNo 批次号
   */
  private void writeBatchNoSysNo(String formatBatchNoSysNo) {
    AppContext.controller.setUserDefinedDataOne(formatBatchNoSysNo, new MPOSControllerCallback() {

      @Override
      public void onSetDataOneSuc() {
        MeA.i("更新批次号+流水号，成功");
        // ------------交易参数处理完成，发起交易请求
        UIHelper.sendMsgToHandler(handler, OPERATE_SUCCESS);

      }

      @Override
      public void onError(int errCode, String errDesc) {
        MeA.i("12保存流水号失败errCode:" + errCode + ",errDesc:" + errDesc);
        UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
            getString(R.string.error_call_dev, ":F14")
                + AppContext.mEMsgCodeMap.getByCode(errCode, CodeType.ST));
      }
    });
  }

  /**
   * 导入主密钥
   */
  public void injectMasterKey() {
    // The encrypted master key from the parameter update is converted from hex and injected. On
    // success sign-in starts again, and on failure UPDATE_ARGS_FAILED clears the saved flags.
    AppContext.controller.disperseTMK(0, StringUtil.hexStr2Bytes(encMasterMsg),
        new MPOSControllerCallback() {

          @Override
          public void onDisperseTMKSuc() {
            if (initing) {
              startSignIn();
            }
            MeA.i("下载主密钥成功");
          }

          @Override
          public void onError(int errCode, String errDesc) {
            MeA.i("下载主密钥失败:" + errCode + "," + errDesc);
            UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
                getString(R.string.error_call_dev, ":F15")
                    + AppContext.mEMsgCodeMap.getByCode(errCode, CodeType.ST));
          }
        });
  }


  /**
   * 再次发起参数更新
   */
  private void redoUpdateArgs() {
    new Thread() {
      @Override
      public void run() {
        // Setting "0" before updateArgs makes processUpdateArgs inject the new master key before
        // signing in again.
        needUpdateMasterKey = "0";
        updateArgs();
      }
    }.start();
  }

  @Override
  protected void onPause() {
    if (this != null) {
      // Any progress dialog is closed whenever the activity pauses.
      MeTools.closeDialog();
    }
    super.onPause();
  }
  
  @Override
  protected void onDestroy() {
    // Drops queued messages so none are handled after destruction. It also resets the current
    // device type to NULL.
    handler.removeCallbacksAndMessages(null);
    handler = null;
    AppContext.setMeCurrDevizeType(LsyBtSearchDralero.this, MeDevizeType.NULL);
    super.onDestroy();
  }
  
  /**
   * Created while the activity is built on the main thread, so every branch here runs on the main
   * thread and can touch views.
   */
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(android.os.Message msg) {
      switch (msg.what) {

        // Shows a toast only. It is posted by UPDATE_ARGS_FAILED after that branch has cleared the
        // saved state.
        case -402:
          // 仅提示
          String e6 = (String) msg.obj;
          MeTools.showToast(LsyBtSearchDralero.this, e6);
          break;
        case FIND_ONE_DEVICE:
          bluetoothAdapter.addDevize((MeDevizeInfo) msg.obj);
          break;
        case FIND_DEVICE_FINISH:
          // Discovery ended normally: the button goes back to "search again" and the list keeps
          // the devices found.
          isSearching = false;
          startSearch.setText(R.string.search_bt_again);
          progressBar.setVisibility(View.INVISIBLE);
          break;
        case FIND_DEVICE_FAILED:
          isSearching = false;
          startSearch.setText(R.string.search_bt_again);
          progressBar.setVisibility(View.INVISIBLE);
          String s = (String) msg.obj;
          s = s == null ? "" : s;
          LsyBtSearchDralero.this.showFailed(s);
          break;

        case OPEN_DEVICE_SUCCESS:
          // The connection is open. onDevOpen either finishes for a reconnect request or reads the
          // serial on a worker thread.
          onDevOpen();
          break;
        case OPEN_DEVICE_FAILED:
          MeTools.closeDialog();
          String sUpFailed = (String) msg.obj;
          sUpFailed = sUpFailed == null ? "" : sUpFailed;
          LsyBtSearchDralero.this.showFailed(sUpFailed);
          break;
        
        case NEXT_STEP_SUCCESS:
          MeTools.closeDialog();
          MeTools.showToast(LsyBtSearchDralero.this, getString(R.string.search_conn_succ));
          // Setup is treated as complete. The caller's intent is copied so its extras pass on to
          // STSwipAndPIN, together with businessType 91 and the search flag.
          AppContext.setLsyInitSuccess(LsyBtSearchDralero.this, true);
          AppContext.updateOrders = true;
          Intent intent = new Intent(getIntent());
          intent.setClass(LsyBtSearchDralero.this, STSwipAndPIN.class);
          intent.putExtra("businessType", 91);
          intent.putExtra("searchflag", "yes");
          startActivity(intent);
          // 如果为工作密钥成功时删除Activity。
          LsyBtSearchDralero.this.finish();
          break;
        case OPERATE_SUCCESS:
          MeTools.closeDialog();
          
          MeA.i("终端初始化成功－－－");
          AppContext.setLsyInitSuccess(LsyBtSearchDralero.this, true);
          AppContext.updateOrders = true;
          // Same as NEXT_STEP_SUCCESS, except it also passes the amount from
          // AppContext.lsyAmountForShow as "money".
          Intent intentWithMoney = new Intent(getIntent());
          intentWithMoney.setClass(LsyBtSearchDralero.this, STSwipAndPIN.class);
          intentWithMoney.putExtra("businessType", 91);
          // 放入金额
          intentWithMoney.putExtra("money", AppContext.lsyAmountForShow);
          // 放入一个flag
          intentWithMoney.putExtra("searchflag", "yes");
          startActivity(intentWithMoney);
          // 如果为工作密钥成功时删除Activity。
          LsyBtSearchDralero.this.finish();
          break;
        case SIGN_IN_FAILED_NEED_MK:
          // Counts retries. If the count passes 3, pending retry messages are removed and the
          // attempt ends as SIGN_IN_FAILED "R1". Otherwise the parameter update runs again with
          // master key download.
          injectMkNum++;
          if (injectMkNum > 3) {
            handler.removeMessages(SIGN_IN_FAILED_NEED_MK);
            Message failMsg = new Message();
            failMsg.what = SIGN_IN_FAILED;
            failMsg.obj = "R1";
            handler.sendMessage(failMsg);
          } else {
            redoUpdateArgs();
          }
          break;
        case UPDATE_ARGS_FAILED:
          MeTools.closeDialog();
          String t = (String) msg.obj;
          // Clears both the update and init flags so the next run repeats the full chain. It also
          // saves a new C821 Bluetooth device info built from only its type and mode.
          AppContext.setLsyUpdateArgsSucc(LsyBtSearchDralero.this, false);
          AppContext.setLsyInitSuccess(LsyBtSearchDralero.this, false);
          MeDevizeInfo d;
          d = new MeDevizeInfo(MeDevizeType.C821, MeDevizeMode.BLUETOOTH);
          AppContext.setMeDeviceInfo(true, d, LsyBtSearchDralero.this);
          LsyBtSearchDralero.this.closeDev();
          // Unlike the other failures, this path does not call showFailed. It closes the device
          // and shows the reason through -402.
          UIHelper.sendMsgToHandler(handler, -402, t);
          break;
        case OPERATE_FAILED:
          MeTools.closeDialog();
          String operateFailedMsg = (String) msg.obj;
          // Clears only the init flag, so if the parameter update had succeeded the next run goes
          // straight to sign-in.
          AppContext.setLsyInitSuccess(LsyBtSearchDralero.this, false);
          MeA.i("初始化失败-----");
          LsyBtSearchDralero.this.showFailed(msg.obj == null ? "" : (String) msg.obj);
          break;

        case SIGN_IN_FAILED:
          MeTools.closeDialog();
          String signInFailedMsg = (String) msg.obj;
          AppContext.setLsyInitSuccess(LsyBtSearchDralero.this, false);
          // Clears the init flag and resets the screen. The update flag is kept, as in
          // OPERATE_FAILED.
          LsyBtSearchDralero.this.showFailed(msg.obj == null ? "" : (String) msg.obj);
          break;

        case NEXT_STEP_FAILED:
          MeTools.closeDialog();
          // Leaves both saved flags unchanged and just resets the screen with the reason.
          LsyBtSearchDralero.this.showFailed(msg.obj == null ? "" : (String) msg.obj);
          break;
      }

    };
  };
  /**
   * Closes Bluetooth on a worker thread when the controller exists. showFailed calls it, so every
   * failure that resets the screen also drops the link.
   */
  public void closeCenter() {
    new Thread()
    {
    public void run(){
      if (AppContext.controller != null) {
        AppContext.controller.closeBluetooth();
      }
    };
    }.start();
  }
}
