/*
 * Drives a Bluetooth card terminal from discovery to a signed-in, ready state. The user starts a
 * scan, picks a listed device, and the activity opens it and reads its serial number. It then
 * either returns at once (reconnect-only and serial-lookup request codes) or runs initialization:
 * parameter update, optional master-key load, sign-in with the server, loading of the MAC and PIN
 * keys, and storing the batch and trace numbers. Terminal SDK callbacks and network calls run on
 * worker threads, and every UI change is routed back through the handler as a message code.
 * Progress is shared through AppContext fields and the key strings held in this activity.
 */
package com.lansavex.bramelin.mobile.ui.mf;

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
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeInfo;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeMode;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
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
 * 蓝牙连接
 * 
 */
public class LsyBtSearchMF extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

  /**
   * List adapter that collects discovered devices; the handler fills it on FIND_ONE_DEVICE and
   * onItemClick reads the tapped index back from it.
   */
  private BtAdapter bluetoothAdapter;

  /**
   * Normally hidden; showFailed turns it into the orange error line that replaces the list.
   */
  private TextView toLinkBt;
  private ListView lvBluetooth;

  private ProgressBar progressBar;
  private Button startSearch;


  /**
   * Its background is cast to AnimationDrawable in onWindowFocusChanged, so the layout must give
   * it an animation-list background.
   */
  private ImageView waitingForLink;

  //当前已经连接好的设备
  private MeDevizeInfo chooseDevice;
  //进入页面,当前用户选择的请求操作
  private int requestCode;

  //重新下载主密钥次数
  private int injectMkNum = 1;

  /**
   * Master key value from a successful parameter update; injectMasterKey passes it through
   * keyProcess before loading it.
   */
  private String encMasterMsg;
  /**
   * Set by buildSigninData to the first half of the sign-in switching data, then loaded by
   * injectPinkey.
   */
  private String pinKey;
  /**
   * Set by buildSigninData to the second half of the switching data, then loaded by processSignIn.
   */
  private String macKey;
  /**
   * "1" makes processUpdateArgs go straight to sign-in; "0", set by redoUpdateArgs, makes it load
   * a new master key first. The value is also sent to the server in updateArgs.
   */
  private String needUpdateMasterKey = "1";


  /**
   * 返回给调用方的结果码
   */
  public static final int RESULT_CODE = 904833;
  /**
   * onDevOpen treats request codes 200 to 205 (this value plus 0 to 5) as reconnect-only: the
   * device is saved and RESULT_OK is returned without any initialization.
   */
  public static final int JUST_RECONN_DEV = 200;

  /**
   * 是不是在搜索
   */
  private boolean isSearching = false;
  /**
   * Guards onItemClick so a second tap is ignored while a device is opening; every failure and
   * finish path resets it to false.
   */
  private boolean isLinking = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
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
    // Decides the flow after the device opens: 200 to 205 reconnect only, 904830 or 90483 return
    // the serial number, anything else (default 0) runs full initialization.
    requestCode = getIntent().getIntExtra("REQUEST_CODE", 0);
    // Starts from the last saved MF Bluetooth device; it is replaced once the user taps a list
    // entry.
    chooseDevice = AppContext.getMeDevizeInfo(this, MeDevizeType.MF, MeDevizeMode.BLUETOOTH);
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
   * Negative codes are failures and positive codes are progress; the handler switch is the only
   * consumer of these values.
   */
  private static final int UPDATE_ARGS_FAILED = -1;//更新参数失败
  private static final int SIGN_IN_FAILED = -2;//签到失败
  private static final int SIGN_IN_FAILED_NEED_MK = -3;//签到失败，需要重新下载主密钥

  private static final int FIND_ONE_DEVICE = 100;
  private static final int FIND_DEVICE_FAILED = -100;
  private static final int FIND_DEVICE_FINISH = 200;

  private static final int OPERATE_FAILED = -200;
  private static final int OPEN_DEVICE_SUCCESS = 300;
  private static final int OPEN_DEVICE_FAILED = -300;

  private static final int NEXT_STEP_SUCCESS = 400;

  /**
   * 获取设备sn失败
   */
  private static final int NEXT_STEP_FAILED = -400;
  /**
   * 初始化成功
   */
  private static final int OPERATE_SUCCESS = 500;

  /**
   * 弹出提示
   */
  private static final int SHOW_TOAST = -402;

  /**
   * Handler() with no looper binds to the thread that builds the activity, so worker threads post
   * here and all view and toast work runs on the UI thread.
   */
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        // Sent by getSn when the serial matches the stored one and the device is already
        // initialized, so it skips initialization and goes straight to the swipe screen.
        case NEXT_STEP_SUCCESS:
          MeTools.closeDialog();
          MeTools.showToast(LsyBtSearchMF.this, getString(R.string.search_conn_succ));
          //蓝牙连接成功后标识设备已经初始化
          AppContext.setInitSuccess(LsyBtSearchMF.this, true);
          //更新流水号批次号信息
          AppContext.updateOrders = true;
          // Copying getIntent() passes the caller's extras on to MFSwipAndPIN, along with
          // businessType 91 and the search flag.
          Intent intent = new Intent(getIntent());
          intent.setClass(LsyBtSearchMF.this, MFSwipAndPIN.class);
          intent.putExtra("businessType", 91);
          intent.putExtra("searchflag", "yes");
          startActivity(intent);
          finish();
          break;
        // msg.obj is the MeDevizeInfo built in discoverOneDevice; each report appends one row.
        case FIND_ONE_DEVICE:
          bluetoothAdapter.addDevize((MeDevizeInfo) msg.obj);
          break;
        // End of scan without error: the search button reverts to search again and the spinner
        // hides, but the list stays visible for picking.
        case FIND_DEVICE_FINISH:
          MeTools.closeDialog();
          isSearching = false;
          //按钮上的字变为“再次搜索”
          startSearch.setText(R.string.search_bt_again);
          //搜索结束后，隐藏圆形进度条。
          progressBar.setVisibility(View.INVISIBLE);
          break;
        // A null error text is turned into "" before showFailed, so the error line is cleared
        // rather than passed a null.
        case FIND_DEVICE_FAILED:
          MeTools.closeDialog();
          isSearching = false;
          //按钮上的字变为“再次搜索”
          startSearch.setText(R.string.search_bt_again);
          //搜索结束后，隐藏圆形进度条。
          progressBar.setVisibility(View.INVISIBLE);
          String errDesc = (String) msg.obj;
          errDesc = errDesc == null ? "" : errDesc;
          showFailed(errDesc);
          break;
        // The device is open; onDevOpen now chooses between a plain reconnect and serial read plus
        // initialization.
        case OPEN_DEVICE_SUCCESS:
          onDevOpen();
          break;
        case OPEN_DEVICE_FAILED:
          MeTools.closeDialog();
          errDesc = (String) msg.obj;
          errDesc = errDesc == null ? "" : errDesc;
          showFailed(errDesc);
          break;
        case NEXT_STEP_FAILED:
          MeTools.closeDialog();
          errDesc = (String) msg.obj;
          errDesc = errDesc == null ? "" : errDesc;
          showFailed(errDesc);
          break;
        // Marks the device as not initialized, so the next connection from getSn runs
        // initialization again.
        case OPERATE_FAILED://初始化失败
          MeTools.closeDialog();
          errDesc = (String) msg.obj;
          AppContext.setInitSuccess(LsyBtSearchMF.this, false);//设置初始化状态为失败
          MeA.i("初始化失败-----");
          MeTools.showToast(LsyBtSearchMF.this, errDesc);
          break;
        // Final step of a full initialization, sent by writeSystemNo after the trace number is
        // stored; it also forwards the display amount to MFSwipAndPIN.
        case OPERATE_SUCCESS:
          MeTools.closeDialog();
          AppContext.setInitSuccess(LsyBtSearchMF.this, true);
          MeA.i("终端初始化成功－－－");
          AppContext.setInitSuccess(LsyBtSearchMF.this, true);//设置初始化状态为成功
          //更新流水号批次号信息
          AppContext.updateOrders = true;
          Intent intent2 = new Intent(getIntent());
          intent2.setClass(LsyBtSearchMF.this,MFSwipAndPIN.class);
          intent2.putExtra("businessType", 91);
          intent2.putExtra("money", AppContext.lsyAmountForShow);
          intent2.putExtra("searchflag", "yes");
          startActivity(intent2);
          finish();
          break;
        // A master-key load failed. The update and init flags are cleared, a blank MF Bluetooth
        // device record is saved, and the device is closed, so the next attempt starts from a full
        // parameter update.
        case UPDATE_ARGS_FAILED:
          MeTools.closeDialog();
          errDesc = (String) msg.obj;
          AppContext.setUpdateArgsSucc(LsyBtSearchMF.this, false);
          AppContext.setInitSuccess(LsyBtSearchMF.this, false);
          final MeDevizeInfo devizeInfo = new MeDevizeInfo(MeDevizeType.MF, MeDevizeMode.BLUETOOTH);
          AppContext.setMeDeviceInfo(true, devizeInfo,LsyBtSearchMF.this);
          MeTools.showToast(LsyBtSearchMF.this, errDesc);
          closeDev();
          break;
        case SIGN_IN_FAILED:
          MeTools.closeDialog();
          errDesc = (String) msg.obj;
          AppContext.setInitSuccess(LsyBtSearchMF.this, false);
          MeTools.showToast(LsyBtSearchMF.this, errDesc);
          break;
        // injectMkNum starts at 1. Each retry raises it: at 2 and 3 redoUpdateArgs runs, and at 4
        // sign-in fails with R1. Trace: the first 96/97 reply gives 2 and a retry, the second
        // gives 3 and a retry, and a third reply is caught in buildSigninData (injectMkNum == 3)
        // and reported as E20.
        case SIGN_IN_FAILED_NEED_MK:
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
        // Used by updateArgs for server-side failures; the text is shown as a toast and the init
        // flags are left as they are.
        case SHOW_TOAST:
          MeTools.closeDialog();
          errDesc = (String) msg.obj;
          MeTools.showToast(LsyBtSearchMF.this, errDesc);
          break;
        default:
          break;
      }

    }
  };

  /**
   * Replaces the whole picker with the error text. The search button is hidden too, so the only
   * way out is back or leaving the screen.
   */
  private void showFailed(String errDesc) {
    toLinkBt.setVisibility(View.VISIBLE);
    toLinkBt.setTextColor(getResources().getColor(R.color.orange));
    toLinkBt.setText(errDesc);
    lvBluetooth.setVisibility(View.GONE);
    progressBar.setVisibility(View.GONE);
    startSearch.setVisibility(View.GONE);
    waitingForLink.setVisibility(View.GONE);
  }


  /**
   * Runs the waiting animation only while the window has focus and stops it when focus is lost.
   */
  @Override
  public void onWindowFocusChanged(boolean hasFocus)
  {
    AnimationDrawable anim = (AnimationDrawable)waitingForLink.getBackground();
    if(!hasFocus) {
      anim.stop();
    } else {
      anim.start();
    }
    super.onWindowFocusChanged(hasFocus);
  }

  @Override
  public void onClick(View view) {
    // The same button toggles: it starts a scan when idle and stops the running scan otherwise.
    if (view.getId() == R.id.choose_blue_start) {// 开始搜索 或 再次搜索
      if (!isSearching) {
        searchDevice();
      } else {
        stopDev();
      }
    } else if (view.getId() == R.id.main_head_back) {
      finish();
    }

  }

  /**
   * 搜索我方设备
   */
  private void searchDevice() {
    startSearch.setText(R.string.search_bt_stop);
    progressBar.setVisibility(View.VISIBLE);
    isSearching = true;

    // The SDK scan is started on a worker thread. Results arrive through the listener, which posts
    // them to the handler rather than touching views.
    new Thread() {
      @Override
      public void run() {
        try {
          AppContext.mfapi.MfstartSearchDev(new DeviceSearchListener() {

            @Override
            public void discoverOneDevice(DeviceInfo oneDevice) {
              // Only devices whose name starts with "MF" are listed, and results without a name
              // are dropped. The device found travels to the handler in msg.obj for
              // FIND_ONE_DEVICE.
              if (oneDevice != null && oneDevice.getName() != null) {

                MeA.i(oneDevice.getName());
                if (oneDevice.getName().startsWith("MF")) {
                  MeDevizeInfo found = new MeDevizeInfo(MeDevizeType.MF, MeDevizeMode.BLUETOOTH);
                  found.id = oneDevice.getIdentifier();
                  found.name = oneDevice.getName();
                  UIHelper.sendMsgToHandler(handler, FIND_ONE_DEVICE, found);

                }
              }

            }

            // Posted once the SDK reports the scan over; the handler then resets isSearching and
            // the button text.
            @Override
            public void discoverComplete() {

              UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FINISH);

            }
          }, false, true, 6000L);
        } catch (Exception e) {
          MeA.e("searchDevice,error:", e);
          UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED, getString(R.string.error_call_dev, ":E00"));
        }
      }
    }.start();
  }

  /**
   * 停止搜索
   */
  private void stopDev() {
    // A no-op when no scan is running, so onItemClick and onKeyDown can call it without checking
    // first.
    if (isSearching) {
      MeA.i("停止搜索..");
      startSearch.setText(R.string.search_bt_again);
      progressBar.setVisibility(View.INVISIBLE);

      // The SDK stop runs off the UI thread; a failure is reported through the open-failure path
      // with code E01.
      new Thread() {
        public void run() {
          try {
            AppContext.mfapi.MfstopSearchDev();
          } catch (Exception e) {
            MeA.e("stopDev ,err:", e);
            UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED, getString(R.string.error_call_dev, ":E01"));
          }
        }
      }.start();
      // Cleared right away, without waiting for the worker thread, so a tap on the button right
      // after starts a new scan.
      isSearching = false;
      MeA.i("停止搜索888");
    }
  }

  /**
   * 连接点击的设备
   */
  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
    // Ignores taps while a device is opening; isLinking is set before stopDev so a second tap in
    // between is also dropped.
    if (!isLinking) {
      // Keeps the tapped device in chooseDevice, which onDevOpen and getSn later save through
      // AppContext.setMeDeviceInfo.
      chooseDevice = bluetoothAdapter.getDevizeInfo(index);
      MeA.i("index" + index + ",click device:" + chooseDevice.name + ",mac:" + chooseDevice.id);
      MeTools.showDialog(this);
      isLinking = true;
      stopDev();
      startOpenDev(chooseDevice);
    }
  }

  /**
   * 一个新的线程打开蓝牙设备(同步)
   * 
   * @param di
   * 
   */
  private void startOpenDev(MeDevizeInfo di) {
    // Copies the chosen identifier and name into the SDK's DeviceInfo type that MfopenDevice
    // expects.
    final DeviceInfo deviceInfo = new DeviceInfo();
    deviceInfo.setIdentifier(di.id);
    deviceInfo.setName(di.name);

    new Thread() {
      public void run() {
        try {
          // Exceptions thrown while starting the open are caught here and reported as E02;
          // SDK-reported failures instead arrive in onError as E03.
          isLinking = true;
          openDev(deviceInfo);
        } catch (Exception e) {
          isLinking = false;
          MeA.e("openDev ,err:", e);
          UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED, getString(R.string.bt_conn_fail)
              + ":E02");
        }
      }
    }.start();
  }

  /**
   * 打开蓝牙设备
   * 
   * @param di
   */
  private void openDev(DeviceInfo di) {
    MeA.i("open device..." + di.getName());
    // Success or failure comes back through the listener, not the return value; each outcome
    // becomes a handler message.
    AppContext.mfapi.MfopenDevice(di, new OpenDeviceListener() {

      @Override
      public void openSucc() {
        MeA.i("open device success");
        UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_SUCCESS);
      }

      @Override
      public void onError(int errCode, String errDesc) {
        isLinking = false;
        MeA.i("open device failed");
        MeA.i("open device failed  arg0" + errCode);
        MeA.i("open device failed  arg1" + errDesc);
        UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED, getString(R.string.bt_conn_fail) + ":E03");
      }
    });

  }

  /**
   * 打开蓝牙设备成功
   */
  private void onDevOpen() {
    // 请求码为JUST_RECONN_DEV到JUST_RECONN_DEV+5时，只是重新连接设备
    int isComeFromTrans = requestCode - JUST_RECONN_DEV;
    // requestCode minus 200 between 0 and 5 means reconnect-only. For example 203 gives 3 and
    // returns RESULT_OK at once, while 0 gives -200 and runs the serial read.
    if (isComeFromTrans == 0 || isComeFromTrans == 1 || isComeFromTrans == 2 || isComeFromTrans == 3 || isComeFromTrans == 4 || isComeFromTrans == 5) {// 从某个交易过来，重新连蓝牙的设备；此时为从交易进来，不需要更新参数等

      AppContext.setMeDeviceInfo(false, chooseDevice,this);//通过设备连接获取的sn值判断是否初始化，这里保存当前设备为上一次设备
      setResult(Activity.RESULT_OK);
      MeA.i("InitializationLandi---->JUST_RECONN_DEV..success");
      isLinking = false;
      finish();
    } else {
      // Reading the serial number talks to the device, so it runs off the UI thread; an exception
      // here is reported as E04.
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
  }

  /**
   * 读取设备号
   */
  private void getSn() {
    // Reads user-data slot 1 with a 6000 timeout and treats the returned string as the serial
    // number.
    AppContext.mfapi.MfgetUserData(1, new GetUserDataListener() {

      @Override
      public void onError(int errCode, String errDesc) {

        MeA.i("get sn ,errCode:" + errCode + ",:errDesc" + errDesc);
        UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED,
            getString(R.string.error_call_dev, ":E05#") + errCode);
        isLinking = false;
      }

      @Override
      public void onGetUserDataSucc(String sn) {
        MeA.i("get the sn succ:" + sn);

        // For these two request codes the serial is stored and returned to the caller in the "sn"
        // extra with RESULT_CODE, and no initialization is done.
        if (requestCode == 904830 || requestCode == 90483) {
          MeA.e("SN=========" + sn);
          AppContext.setSn(LsyBtSearchMF.this, sn);
          AppContext.setMeDeviceInfo(false, chooseDevice,LsyBtSearchMF.this);//通过设备连接获取的sn值判断是否初始化，这里保存当前设备为上一次设备
          Intent ddt = getIntent();
          ddt.putExtra("sn", sn);
          setResult(RESULT_CODE, ddt);
          MeA.i("InitializationLandi---->BtSearch..");
          isLinking = false;
          finish();
          return;
        }

        // Despite its name, true here means initialization is needed: the stored serial is empty,
        // differs from this device, or the device never finished initializing.
        boolean isInited = false;
        /**
         * 判断是否已经初始化，是否更换设备，更换设备变为未初始化
         */
        if ("".equals(AppContext.getSn()) || !AppContext.getSn().equals(sn)) {
          // 第一次初始化
          isInited = true;
        } else {
          //判断是否已经初始化
          if (!AppContext.isInitSuccess()) {
            isInited = true;
          }
        }
        // The new serial is saved only after the comparison above, so a device swap is still
        // detected on this pass.
        AppContext.setSn(LsyBtSearchMF.this, sn);
        // 保存当前设备
        AppContext.setMeDeviceInfo(false, chooseDevice,LsyBtSearchMF.this);//通过设备连接获取的sn值判断是否初始化，这里保存当前设备为上一次设备
        /**
         * 已经初始化，则直接进入刷卡界面;还没初始化，则走初始化流程
         */
        if (isInited) {
          // Initialization runs when the flag is true; otherwise NEXT_STEP_SUCCESS moves straight
          // on to the swipe screen.
          isLinking = false;
          startInit();
        } else {
          UIHelper.sendMsgToHandler(handler, NEXT_STEP_SUCCESS);
          isLinking = false;
        }

      }
    }, 6000);
  }

  /**
   *单击后退
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back always stops a scan, closes a device that is still opening, and finishes; other keys go
    // to the default handling.
    boolean used = false;
    if (KeyEvent.KEYCODE_BACK == keyCode) {
      stopDev();
      if (isLinking) {
        closeDev();
      }
      // Only request code 904830 returns RESULT_CODE on back, with no data, so that caller can
      // tell a cancel from a serial-number result.
      if (requestCode == 904830) {
        MeA.i("InitializationMF---->BtSearch,BACK");
        setResult(RESULT_CODE,null);
      }
      finish();
      used = true;
    } else {
      used = super.onKeyDown(keyCode, event);
    }

    return used;
  }

  /**
   * 关闭当前蓝牙连接对象
   */
  private void closeDev() {

    // Close runs on its own thread and both callbacks only log, so finish() never waits on it and
    // close errors are ignored.
    new Thread() {
      public void run() {
        AppContext.mfapi.MfcloseDevice(new CloseDeviceListener() {

          @Override
          public void onError(int errCode, String errDesc) {
          }

          @Override
          public void closeSucc() {
            MeA.i("close the MF bluetooth --");
          }
        });
      };

    }.start();

  }

  // #################### signIn ,InitView ########################

  private void startInit() {// 初始化
    // Starts initialization off the UI thread; any exception becomes OPERATE_FAILED with code E07.
    new Thread() {
      public void run() {
          try {
            // Once parameters have been updated successfully, later connections skip straight to
            // sign-in; needUpdateMasterKey is reset to "1" for a fresh update.
            if (!AppContext.isUpdateArgsSucc()) {
              needUpdateMasterKey = "1";
              updateArgs();
            } else {
              startSignIn();
            }
          } catch(Exception e){
            UIHelper.sendMsgToHandler(handler,OPERATE_FAILED, getString(R.string.error_call_dev, ":E07"));
          }
      };

    }.start();

  }

  /**
   * 更新参数 
   */
  private void updateArgs() {
    // Blocking server call, so it must run on a worker thread; startInit and redoUpdateArgs both
    // call it from one.
    try {
      RequestIshuaAPIParamInitBean req = new RequestIshuaAPIParamInitBean();
      req.field5 = AppContext.getDevUniqueID();
      MeA.i("AppContext.getDevUniqueID()" + AppContext.getDevUniqueID());
      // Sends the stored serial number and the current needUpdateMasterKey flag to the server.
      req.setData(AppContext.getSn(),needUpdateMasterKey);
      MeA.i("debug-2"+req.toString());
      BusinessIshuaAPIParamInitImpl businessIshuaAPIParamInitImpl = new BusinessIshuaAPIParamInitImpl();
      ResponseIshuaAPIParamInitBean back = businessIshuaAPIParamInitImpl.send(req);
      // 根据返回码处理
      if ("00".equals(back.responseCode)) {
        // On "00" the master key, terminal code, shop code and merchant name are stored, and the
        // update is marked done before the next step.
        encMasterMsg = back.masterKeyValue;
        AppContext.setTerminalCode(this, back.terminalCode);
        AppContext.setStoreCode(this, back.shopCode);
        AppContext.setMerchantName(this, back.customerName);
        MeA.i("参数更新成功----");
        AppContext.setUpdateArgsSucc(this, true);
        processUpdateArgs();
      } else if ("02".equals(back.responseCode)) {
        // Every non-"00" outcome closes the device and shows a toast. "02" is data error H22, "03"
        // or "04" is device not registered H23, and any other code is shown after E1#.
        closeDev();
        UIHelper.sendMsgToHandler(handler, SHOW_TOAST, "数据错误H22");
      } else if ("03".equals(back.responseCode) || "04".equals(back.responseCode)) {
        closeDev();
        UIHelper.sendMsgToHandler(handler, SHOW_TOAST, "设备未注册H23");
      } else {
        closeDev();
        UIHelper.sendMsgToHandler(handler, SHOW_TOAST, "参数更新失败E1#-" + back.responseCode);
      }
    } catch (TimeOutException e) {
      MeA.e("Initialization-1", e);
      closeDev();
      UIHelper.sendMsgToHandler(handler, SHOW_TOAST, "参数更新失败E010");
    } catch (MacCheckException e) {
      MeA.e("Initialization-2", e);
      closeDev();
      UIHelper.sendMsgToHandler(handler, SHOW_TOAST, "参数更新失败E011");
    } catch (Exception e) {
      MeA.e("Initialization-3", e);
      closeDev();
      UIHelper.sendMsgToHandler(handler, SHOW_TOAST, "参数更新失败E012");
    }
  }

  /**
   * 处理参数更新
   */
  private void processUpdateArgs() {

    // needUpdateMasterKey is read here on a new thread: "1" signs in directly, while "0" first
    // loads the master key from encMasterMsg.
    new Thread() {
      public void run() {
          try {
            // needUpdateMasterKey为"1"时直接签到，否则先下载主密钥
            if ("1".equals(needUpdateMasterKey)) {
              startSignIn();
            } else {
              injectMasterKey();
            }
          } catch(Exception e){
            UIHelper.sendMsgToHandler(handler,OPERATE_FAILED, getString(R.string.error_call_dev, ":E08"));
          }
      }
    }.start();

  }

  /**
   * 初始化--签到，开始下载pin 和mac两个密钥，
   */
  private void startSignIn() {
    // Reads user-data slot 0 with a 6000 timeout, which holds the batch number and trace number
    // joined in one string.
    AppContext.mfapi.MfgetUserData(0, new GetUserDataListener() {
      public void onGetUserDataSucc(String batchNoSystemNo) {
        MeA.i("读取批次号流水号成功" + batchNoSystemNo);
        // An empty read falls back to the value 000001000001.
        if (TextUtils.isEmpty(batchNoSystemNo)) {
          batchNoSystemNo = "000001000001";
        }
        // The string is split in half: the first half is the batch number and the rest the trace
        // number. With the 12-character default, len is 6, giving batch 000001 and trace 000001;
        // an odd length puts the extra character in the trace half.
        int len = batchNoSystemNo.length() / 2;
        AppContext.batchNo = batchNoSystemNo.substring(0, len);
        AppContext.systemTrackingNumber = batchNoSystemNo.substring(len, batchNoSystemNo.length());
        // Sign-in is built on a new thread because this listener callback may run where blocking
        // network work is not wanted.
        new Thread() {
          public void run() {
            MeA.i("debug-6");
            // initing is set to true and never changed in this class, so this check always passes.
            if (initing) {
              buildSigninData();
            }
          }

        }.start();
      }

      @Override
      public void onError(int errCode, String errDesc) {
        MeA.i("读取批次号失败errCode:" + errCode + ",errDesc:" + errDesc);
        UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E16#") + errCode);
      }
    }, 6000);
  }

  /**
   * 构造签到包
   */
  public void buildSigninData() {

    // Builds and sends the sign-in request off the calling thread. Its outcome, through further
    // threads and SDK callbacks, ends in OPERATE_SUCCESS or a failure message.
    new Thread() {
      @Override
      public void run() {
        try {
          ExtendPayBean extendPayBean = new ExtendPayBean();
          UnionPayBean unionPayBean = new UnionPayBean();
          // The request carries the trace and batch numbers read from the device and the terminal
          // and shop codes stored by updateArgs, so updateArgs must have succeeded first.
          extendPayBean.setTransType(TransType.SIGN_IN);
          unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
          unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
          unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
          unionPayBean.setMsgTypeCode("00");
          unionPayBean.setBatchNo(AppContext.batchNo);
          unionPayBean.setNetMngInfoCode("001");
          unionPayBean.setOperator("01 ");
          extendPayBean.setUnionPayBean(unionPayBean);
          // The encoded message bytes are wrapped in RequestTransBean together with the device's
          // unique ID.
          byte[] reqData = PosMessageEncoder.encoding(extendPayBean, null);
          LsyBusinessIshuaAPITransImpl businessIshuaAPITransImpl = new LsyBusinessIshuaAPITransImpl();
          RequestTransBean req = new RequestTransBean();
          req.field5 = AppContext.getDevUniqueID();
          req.setData(reqData, null,null);
          ResponseTransBean back = businessIshuaAPITransImpl.send(req);
          if ("00".equals(back.responseCode)) {
            byte[] resData = back.msg8583;
            // 响应中含有工作密钥，只记录长度
            MeA.i("resData length:" + (resData == null ? 0 : resData.length));
            // Two response codes apply: back.responseCode is the transport result, and the decoded
            // message carries its own response code checked below.
            UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(resData, null);
            if ("00".equals(resUnionPayBean.getResponseCode())) {
              // Kept in a field so processBatchNo can compare it with the local batch number after
              // both keys load.
              responseBatchNo = resUnionPayBean.getBatchNo();
              String switchData = resUnionPayBean.getSwitchingData();
              MeA.i("switchData length:" + switchData.length());
              // The switching data is split in half: the first half becomes the PIN key and the
              // second the MAC key. A 64-character value gives two 32-character keys.
              int len = (switchData.length() / 2);
              pinKey = switchData.substring(0, len).toString();
              macKey = switchData.substring(len, switchData.length()).toString();
              startProcessSignIn();

            } else if ("97".equals(resUnionPayBean.getResponseCode()) || "96".equals(resUnionPayBean.getResponseCode())) {
              // Replies 96 and 97 request a master-key retry. Once injectMkNum reaches 3, retries
              // stop and sign-in fails with E20.
              if (injectMkNum == 3) {// 重新下载主密钥次数已满
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "签到失败E20");
              } else {
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
              }

            } else {
              UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "签到失败E5#" + resUnionPayBean.getResponseCode());
            }
          } else {
            UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "签到失败E6#" + back.responseCode);
          }
        } catch (TimeOutException e) {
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
   * Key loading runs on a new thread; an exception here becomes OPERATE_FAILED with code E09.
   */
  private void startProcessSignIn() {
    new Thread() {
      public void run() {
          try {
            processSignIn();
          } catch(Exception e){
            UIHelper.sendMsgToHandler(handler,OPERATE_FAILED, getString(R.string.error_call_dev, ":E09"));
          }
      }
    }.start();

  }

  /**
   * 处理签到
   */
  protected void processSignIn() {
    // Loads the MAC key first. Its success callback chains to the PIN key, then batch and trace
    // handling, so the order is fixed.
    final byte[] data = keyProcess(macKey);
    // 下载mac密钥
    AppContext.mfapi.MfloadMacKey((byte) 0, data, new LoadMacKeyListener() {

      @Override
      public void onLoadMacKeySucc() {
        MeA.i("导入mac密钥成功");
        if (initing) {
          injectPinkey();
        }
      }

      @Override
      public void onError(int errCode, String errDesc) {
        MeA.i("导入mac密钥失败:" + errCode + "," + errDesc);
        // Only the three listed device error codes start a master-key retry through
        // SIGN_IN_FAILED_NEED_MK; any other code fails sign-in with E10 and the code.
        if (0xCA05 != errCode && 0xCA02 != errCode && 0x8E05 != errCode) {
          UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.error_call_dev, ":E10#") + errCode);
        } else {
          UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
        }
      }
    });

  }

  /**
   * 下载pin密钥
   */
  protected void injectPinkey() {

    // Same padding and retry rules as the MAC key. On success, batch and trace handling follows.
    final byte[] data = keyProcess(pinKey);
    AppContext.mfapi.MfloadPinKey((byte) 0, data, new LoadPinKeyListener() {

      @Override
      public void onLoadPinKeySucc() {
        MeA.i("导入Pin密钥成功");
        if (initing) {
          processBatchNo();
        }
      }

      @Override
      public void onError(int errCode, String errDesc) {
        MeA.i("导入Pin密钥失败:" + errCode + "," + errDesc);
        if (0xCA05 != errCode && 0xCA02 != errCode && 0x8E05 != errCode) {
          UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.error_call_dev, ":E11#") + errCode);
        } else {
          UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
        }
      }
    });

  }
  /**
   * Batch number from the sign-in reply; it is only valid after buildSigninData has decoded a "00"
   * response.
   */
  private String responseBatchNo;
  /**
   * 处理批次号
   */
  public void processBatchNo() {
    // 如果拿回来的批次号和本地的批次号不一样，要刷新流水号
    if (!AppContext.batchNo.equals(responseBatchNo)) {
      // A new batch from the server resets the trace to 000001 and writes the batch first.
      // writeBatchNo then writes the trace, so both end in OPERATE_SUCCESS.
      AppContext.systemTrackingNumber = "000001";
      AppContext.batchNo = responseBatchNo;
      writeBatchNo(responseBatchNo);// 重新写批次号流水号
    } else {// 流水号加1
      // Same batch: the trace is bumped by one, so "000041" parses to 41 and 42 is passed to
      // formatSystemTrackingNo before only the trace is written.
      int i = Integer.parseInt(AppContext.systemTrackingNumber);
      AppContext.systemTrackingNumber = MeTools.formatSystemTrackingNo(i + 1);
      writeSystemNo(AppContext.systemTrackingNumber);// 写流水号
    }
  }

  /**
   * Writes the batch to user-data slot 0, and only on success writes the trace, so a failed batch
   * write stops the chain with E14.
   */
  private void writeBatchNo(String temp) {
    AppContext.mfapi.MfsetUserData(0, temp, new SetUserDataListener() {
      @Override
      public void onSetUserDataSucc() {
        MeA.i("保存批次号成功");
        writeSystemNo(AppContext.systemTrackingNumber);// 写流水号
      }

      @Override
      public void onError(int errCode, String errDesc) {
        MeA.i("12保存流水号失败errCode:" + errCode + ",errDesc:" + errDesc);
        UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E14#") + errCode);
      }
    }, 6000);
  }

  /**
   * Writes the trace number to user-data slot 1; its success is the point where initialization is
   * reported done.
   */
  private void writeSystemNo(String temp) {

    AppContext.mfapi.MfsetUserData(1, temp, new SetUserDataListener() {
      @Override
      public void onSetUserDataSucc() {
        MeA.i("1保存流水号成功");
        UIHelper.sendMsgToHandler(handler, OPERATE_SUCCESS);
      }

      @Override
      public void onError(int errCode, String errDesc) {
        MeA.i("保存批次号失败errCode:" + errCode + ",errDesc:" + errDesc);
        UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E13#") + errCode);
      }
    }, 6000);
  }

  /**
   * 下载主密钥
   */
  public void injectMasterKey() {

    // Only reached when needUpdateMasterKey is "0". A successful load goes back to startSignIn,
    // and a failure sends UPDATE_ARGS_FAILED, which resets the init state.
    final byte[] data = keyProcess(encMasterMsg);
    AppContext.mfapi.MfloadMasterKey((byte) 0, data, new LoadMasterKeyListener() {

      @Override
      public void onLoadMasterKeySucc() {
        if (initing) {// 主密钥下载成功后签到
          startSignIn();
        }
      }

      @Override
      public void onError(int errCode, String errDesc) {
        MeA.i("下载主密钥失败:" + errCode + "," + errDesc);
        UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.error_call_dev, ":E15#") + errCode);
      }
    });
  }

  /**
   * Checked before each chained step (sign-in build, PIN key load, batch handling, sign-in after
   * master key), but only ever assigned true here.
   */
  private boolean initing = true;

  /**
   * 对密钥数据进行处理
   */
  private byte[] keyProcess(String data) {
    // Puts 16 zero hex digits after the first 16 hex digits and keeps the rest. A 32-character key
    // becomes 48 characters, which is 24 bytes; a key shorter than 16 characters throws
    // StringIndexOutOfBoundsException.
    String str = data.substring(0, 16);
    String str2 = "0000000000000000";
    String str3 = data.substring(16, data.length());
    String str4 = str + str2 + str3;
    // 密钥内容不写入日志
    MeA.i("rawKey length:" + str4.length());
    return MeTools.hexString2ByteArray(str4);
  }

  /**
   * 重做参数更新
   */
  private void redoUpdateArgs() {
    // Retry path of SIGN_IN_FAILED_NEED_MK. It sets the flag to "0" before updating, so
    // processUpdateArgs loads a fresh master key before signing in again.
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
    // Closes any progress dialog so it does not outlive the visible screen, for example when
    // moving on to MFSwipAndPIN.
    MeTools.closeDialog();
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    // The handler reference is dropped and the current device type is reset to NULL as the screen
    // is destroyed.
    handler = null;
    AppContext.setMeCurrDevizeType(this, MeDevizeType.NULL);
    super.onDestroy();
  }
}
