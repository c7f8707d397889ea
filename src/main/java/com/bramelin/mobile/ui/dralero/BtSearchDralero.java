/*
 * Finds and connects a Bluetooth card terminal whose name starts with "C821". It either reconnects
 * straight to a saved device or scans and lets the user tap one in a list. Worker threads run
 * discovery, connection and the serial-number read through AppContext.controller, and their
 * callbacks post messages to the handler, which updates the views on the main thread. Once
 * connected, onDevOpen branches on the request code: return at once, hand the SN back to the
 * caller, open InitializationDralero, or finish with a success toast. The flags isSearching and
 * isLinking are shared by the UI and worker threads and keep a second search or connection from
 * starting.
 */
package com.bramelin.mobile.ui.dralero;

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
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.R;
import com.bramelin.mobile.adptr.ishua.BtAdapter;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.bramelin.mobile.utils.vo.DevizeInfo;
import com.bramelin.mobile.utils.vo.DevizeMode;
import com.bramelin.mobile.utils.vo.DevizeType;

/**
 * C821蓝牙搜索
 *
 */
public class BtSearchDralero extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {

  /**
   * 直接重连设备
   */
  public static final int JUST_RECONN_DEV = 200;

  /**
   * Result code set when the terminal SN is handed back to the caller, and when Back is pressed
   * with request code 83474.
   */
  public static final int RESULT_CODE = 904352;

  private BtAdapter blueAdapter;

  private ListView lvBluetooth;

  private TextView toLinkBt;

  private Button startSearch;

  private ProgressBar progressBar;

  private ImageView waitingForLink;

  /**
   * True from searchDevice until discovery finishes, fails or stopDev runs, so the start button
   * toggles between starting and stopping a search.
   */
  private boolean isSearching = false;

  /**
   * Set when a connection starts and cleared on each failure or finishing path; onItemClick
   * ignores taps while it is set, and Back closes the controller only while it is set.
   */
  private boolean isLinking = false;

  /**
   * Device being connected, either the saved one found in onCreate or the tapped list entry; it is
   * stored through setDeviceInfo once the connection succeeds.
   */
  private DevizeInfo chooseDevice;

  /**
   * Taken from the launching intent's "REQUEST_CODE" extra, 0 when absent; onDevOpen, getSn and
   * onKeyDown all branch on it.
   */
  private int requestCode;


  /**
   * Message codes posted to the handler from worker threads; each failure code is the negative of
   * its success code, and FIND_DEVICE_FINISH has no failure partner.
   */
  private static final int FIND_ONE_DEVICE = 100;

  private static final int FIND_DEVICE_FAILED = -100;

  private static final int FIND_DEVICE_FINISH = 200;

  private static final int NEXT_STEP_FAILED = -400;

  private static final int NEXT_STEP_SUCCESS = 400;

  private static final int OPEN_DEVICE_FAILED = -300;

  private static final int OPEN_DEVICE_SUCCESS = 300;


  /**
   * Created on the main thread, so messages from the search, connect and SN threads are handled
   * there and views are touched only on that thread; a null msg.obj is shown as empty text.
   */
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case OPEN_DEVICE_FAILED:
          Tools.closeDialog();
          showFailed((String) (msg.obj == null ? "" : msg.obj));
          break;
        case FIND_DEVICE_FAILED:
          isSearching = false;
          startSearch.setText(R.string.search_bt_again);
          progressBar.setVisibility(View.GONE);
          showFailed((String) (msg.obj == null ? "" : msg.obj));
          break;
        case FIND_ONE_DEVICE:
          // Each matching terminal is appended to the list as soon as discovery reports it, not at
          // the end of the scan.
          blueAdapter.addDevize((DevizeInfo) msg.obj);
          break;
        case FIND_DEVICE_FINISH:
          isSearching = false;
          startSearch.setText(R.string.search_bt_again);
          progressBar.setVisibility(View.GONE);
          break;
        case OPEN_DEVICE_SUCCESS:
          onDevOpen();
          break;
        case NEXT_STEP_FAILED:
          Tools.closeDialog();
          showFailed((String) (msg.obj == null ? "" : msg.obj));
          break;
        case NEXT_STEP_SUCCESS:
          Tools.closeDialog();
          Tools.showToast(BtSearchDralero.this, BtSearchDralero.this.getString(R.string.search_conn_succ));
          // Reached only when the SN read matches a stored, initialized terminal, so C821 is
          // recorded as the current device type before closing.
          AppContext.setCurrDevizeType(BtSearchDralero.this, DevizeType.C821);
          finish();
          break;
      }
    }
  };


  @Override
  protected void onCreate(Bundle savedInstanceState) {

    // requestWindowFeature has to run before setContentView, so it comes first, ahead of
    // super.onCreate too.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.search_bt_conn);

    TextView title = (TextView) findViewById(R.id.title_serach_bt);
    toLinkBt = (TextView) findViewById(R.id.to_link_bt);
    lvBluetooth = (ListView) findViewById(R.id.choose_blue_listview);
    progressBar = (ProgressBar) findViewById(R.id.choose_blue_progress_bar);
    startSearch = (Button) findViewById(R.id.choose_blue_start);
    waitingForLink = (ImageView) findViewById(R.id.waiting_link_bt);
    requestCode = getIntent().getIntExtra("REQUEST_CODE", 0);
    chooseDevice = AppContext.getDevizeInfo(this, DevizeType.C821, DevizeMode.BLUETOOTH);
    if (null != chooseDevice) { // 已保存过设备，直接连接
      title.setText(R.string.search_conn_ing);
      toLinkBt.setVisibility(View.VISIBLE);
      toLinkBt.setText(chooseDevice.name);
      waitingForLink.setVisibility(View.VISIBLE);

      lvBluetooth.setVisibility(View.GONE);
      progressBar.setVisibility(View.GONE);
      startSearch.setVisibility(View.GONE);
      // The saved device is connected without scanning; blueAdapter stays null on this path, and
      // the list and button are hidden and never get listeners.
      startOpenDev(chooseDevice);
    } else {
      title.setText(R.string.search_and_conn);
      waitingForLink.setVisibility(View.GONE);

      lvBluetooth.setVisibility(View.VISIBLE);
      progressBar.setVisibility(View.INVISIBLE);
      startSearch.setVisibility(View.VISIBLE);

      // 创建Adapter，绑定数据，显示
      blueAdapter = new BtAdapter(this);
      lvBluetooth.setAdapter(blueAdapter);
      lvBluetooth.setOnItemClickListener(this);

      startSearch.setOnClickListener(this);
    }


  }

  /**
   * Replaces the screen with the error text in orange and hides the list, progress bar, button and
   * animation, so after any failure the user can only leave with Back.
   */
  private void showFailed(String errMsg) {
    toLinkBt.setVisibility(View.VISIBLE);
    toLinkBt.setTextColor(getResources().getColor(R.color.orange));
    toLinkBt.setText(errMsg);

    lvBluetooth.setVisibility(View.GONE);
    progressBar.setVisibility(View.GONE);
    startSearch.setVisibility(View.GONE);
    waitingForLink.setVisibility(View.GONE);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    // The waiting image's background must be an AnimationDrawable; the animation runs only while
    // the window has focus and stops when focus is lost.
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
    // Only the start button is handled: it begins a search when idle and stops the running one
    // otherwise.
    switch (v.getId()) {
      case R.id.choose_blue_start:
        if (!isSearching) {
          searchDevice();
        } else {
          stopDev();
        }
        break;

      default:
        break;
    }
  }

  /**
   * 开始搜索
   */
  private void searchDevice() {

    // The UI is switched to the searching state before the worker thread starts.
    startSearch.setText(R.string.search_bt_stop);
    progressBar.setVisibility(View.VISIBLE);
    isSearching = true;

    new Thread() {
      @Override
      public void run() {
        try {
          // Discovery runs off the main thread; the listener callbacks never touch views and only
          // post messages to the handler.
          AppContext.controller.discovery(6, new BluetoothController.BluetoothSearchListener() {

            @Override
            public void onSearchDevice(MposDevice mdev) {
              // Devices without a name or address are dropped, and only names beginning with
              // "C821" reach the list.
              if (null == mdev || TextUtils.isEmpty(mdev.getAddress()) || TextUtils.isEmpty(mdev.getName())) {
                return;
              }
              LefuLogger.info("dralero search bt:" + mdev.getName() + "address:" + mdev.getAddress());
              if (mdev.getName().startsWith("C821")) {
                DevizeInfo device = new DevizeInfo(DevizeType.C821, DevizeMode.BLUETOOTH);
                device.id = mdev.getAddress();
                device.name = mdev.getName();
                // The handler field is copied to a local so that onDestroy nulling it between the
                // check and the post cannot cause a null dereference.
                Handler h = handler;
                if (h != null) {
                  h.obtainMessage(FIND_ONE_DEVICE, device).sendToTarget();
                }
              }
            }

            @Override
            public void onStopSearch() {
              // End of discovery resets the button text and hides the progress bar through
              // FIND_DEVICE_FINISH.
              UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FINISH);
            }
          });
        } catch (Exception e) {
          LefuLogger.error("searchDevice,error:", e);
          UIHelper.sendMsgToHandler(handler, FIND_DEVICE_FAILED,
              getString(R.string.error_call_dev, ":F00"));
        }
      }

    }.start();
  }

  private void stopDev() {

    // Does nothing when no search is running, so onItemClick and Back call it without checking; if
    // stopDiscovery throws, the F01 failure is shown but isSearching is still cleared.
    if (isSearching) {
      LefuLogger.info("停止搜索..");
      startSearch.setText(R.string.search_bt_again);
      progressBar.setVisibility(View.GONE);
      try {
        AppContext.controller.stopDiscovery();
      } catch (Exception e) {
        LefuLogger.error("stopDev ,err:", e);
        UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,
            getString(R.string.error_call_dev, ":F01"));
      }
      isSearching = false;
      LefuLogger.info("停止搜索888");
    }
  }

  /*
   * 选中并连接列表中的蓝牙
   */
  @Override
  public void onItemClick(AdapterView<?> arg0, View view, int position,
                          long id) {

    // Taps are ignored while a connection is in progress; otherwise the tapped device is chosen,
    // the dialog shown and the scan stopped before connecting.
    if (isLinking == false) {
      chooseDevice = blueAdapter.getDevizeInfo(position);
      isLinking = true;
      LefuLogger.info("index" + position + ",click device:" + chooseDevice.name + ",mac:" + chooseDevice.id);
      Tools.showDialog(this);
      stopDev();
      startOpenDev(chooseDevice);
    }
  }

  private void startOpenDev(DevizeInfo startOpenDev) {

    LefuLogger.info("start open device..." + startOpenDev.name + ",address:" + startOpenDev.id);
    // Only the device address (its id) is handed to the worker thread.
    final String address = startOpenDev.id;
    new Thread() {

      @Override
      public void run() {

        try {
          // Set here as well because the saved-device path from onCreate reaches this method
          // without going through onItemClick.
          isLinking = true;
          openDev(address);

        } catch (Exception e) {
          isLinking = false;
          LefuLogger.error("openDev ,err:", e);
          UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,
              getString(R.string.bt_conn_fail) + ":F02");
        }
      }

    }.start();
  }

  /**
   * 打开设备
   *
   * @param address
   */
  private void openDev(String address) {

    // Connection progress arrives through onStateChange: state 3 counts as success, 0 and 4 as
    // failure with search_bt_none, and any other value is only logged.
    AppContext.controller.connect(address, new BluetoothController.BluetoothStateListener() {

      @Override
      public void onStateChange(int state) {
        LefuLogger.info("conn state:" + state);
        switch (state) {
          case 3:
            UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_SUCCESS);
            break;
          case 0:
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
   * 设备连接成功后的分支处理
   */
  private void onDevOpen() {

    // Request codes 200 through 206 reconnect only: for example JUST_RECONN_DEV 200 gives 0,
    // stores the device and returns RESULT_OK without reading the SN. Other codes, such as 0 or
    // 83474, read the SN on a worker thread.
    int isComeFromTrans = requestCode - 200;

    if (isComeFromTrans == 0
        || isComeFromTrans == 1
        || isComeFromTrans == 2
        || isComeFromTrans == 3
        || isComeFromTrans == 4
        || isComeFromTrans == 5
        || isComeFromTrans == 6
        ) {
      AppContext.setDeviceInfo(false, chooseDevice, BtSearchDralero.this);
      setResult(RESULT_OK);
      LefuLogger.info("InitializationDralero---->JUST_RECONN_DEV..success");
      isLinking = false;
      AppContext.setCurrDevizeType(this, DevizeType.C821);
      finish();
    } else {
      new Thread() {
        public void run() {
          try {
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

  /**
   * 连接并打开设备后，获取终端SN
   */
  private void getSn() {

    AppContext.controller.getMPOSVerion(new MPOSControllerCallback() {

      @Override
      public void onGetMPOSVersionSuc(MPOSVersion mVer) {
        String sn;
        String cmpossn = mVer.getCMPOSSN();
        LefuLogger.info("get the cmpossn:" + cmpossn);
        sn = "";
        try {
          // The SN is the first 13 characters of the CMPOSSN, or the first 16 when those 13 start
          // with "22". If the CMPOSSN is shorter than 13 characters, or shorter than 16 with a
          // "22" prefix, substring throws, the toast is shown and the step fails.
          sn = cmpossn.substring(0, 13);
          String signature = sn.substring(0, 2);
          if ("22".equals(signature)) {
            sn = cmpossn.substring(0, 16);
          }
          LefuLogger.info("get the sn succ:" + sn);
        } catch (Exception e1) {
          Tools.showToast(BtSearchDralero.this, getString(R.string.error_illegal_sn, cmpossn));
          isLinking = false;
          UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED,
              getString(R.string.error_illegal_sn, cmpossn));
          return;
        }
        // For request codes 83474 and 90483 the SN and device are stored, the SN goes back in the
        // "sn" extra with RESULT_CODE, and the initialization check is skipped; onPause closes the
        // dialog.
        if (requestCode == 83474 || requestCode == 90483) {
          AppContext.setSn(BtSearchDralero.this, sn);
          AppContext.setDeviceInfo(false, chooseDevice, BtSearchDralero.this);
          Intent intent = BtSearchDralero.this.getIntent();
          intent.putExtra("sn", sn);
          setResult(RESULT_CODE, intent);
          LefuLogger.info("InitializationDralero---->BtSearch..");
          isLinking = false;
          finish();
          return;
        }

        // Initialization is skipped only when a stored SN exists, equals the one just read, and
        // the last initialization succeeded. A new or different terminal always goes to
        // InitializationDralero.
        boolean needInit = true;
        if (!"".equals(AppContext.getSn()) && AppContext.getSn().equals(sn)) {
          if (AppContext.isInitSuccess()) {
            needInit = false;
          } // 从未初始化过
        } // 不同的机具，需要初始化
        // The SN and device are saved before the branch, so both the initialization path and the
        // success path leave them stored.
        AppContext.setSn(BtSearchDralero.this, sn);
        AppContext.setDeviceInfo(false, chooseDevice, BtSearchDralero.this);
        if (needInit) {
          isLinking = false;
          Tools.closeDialog();
          // The dialog is closed here because this path does not go through the handler; the
          // activity finishes after launching initialization.
          startActivity(new Intent(BtSearchDralero.this, InitializationDralero.class));
          finish();
        } else {
          UIHelper.sendMsgToHandler(handler, NEXT_STEP_SUCCESS);
          isLinking = false;
        }
      }

      @Override
      public void onError(int errCode, String errDesc) {
        LefuLogger.info("get sn ,errCode:" + errCode + ",:errDesc" + errDesc);
        // The failure text is error_call_dev with code F05, followed by the message that
        // msgCodeMap maps to errCode under CodeType.ST.
        UIHelper.sendMsgToHandler(handler, NEXT_STEP_FAILED,
            getString(R.string.error_call_dev, ":F05") + AppContext.msgCodeMap.getByCode(errCode, CodeType.ST));
        isLinking = false;
      }

    });
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {

    // Back stops any scan, closes the controller if a connection is in progress and, for request
    // code 83474, sets RESULT_CODE with no data. Returning true skips the default Back handling.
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
      return true;
    }

    return super.onKeyDown(keyCode, event);
  }

  /**
   * 关闭设备
   */
  private void closeDev() {
    // controller.stop runs on its own thread rather than on the main thread.
    new Thread() {
      @Override
      public void run() {
        LefuLogger.info("controller.stop()..");
        AppContext.controller.stop();
      }
    }.start();
  }

  @Override
  protected void onDestroy() {
    // Clearing the handler lets the discovery callback's null check skip posting once the activity
    // is destroyed.
    handler = null;
    super.onDestroy();

  }

  @Override
  protected void onPause() {
    // The progress dialog is closed on every pause, which also covers finishing paths that never
    // close it themselves, such as returning the SN to the caller.
    Tools.closeDialog();
    super.onPause();
  }

}
