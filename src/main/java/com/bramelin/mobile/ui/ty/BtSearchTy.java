/*
 * Finds and connects to a Bluetooth card device through AppContext.lfMposApi. If a device was
 * saved earlier, onCreate opens it at once. Otherwise the user starts a search, each found device
 * whose name begins with "TY" is added to the list, and tapping a row stops the search and opens
 * that device. Library calls run on worker threads, and their listener callbacks post codes to
 * handler, which updates the screen on the main thread. Once the device is open, onDevOpen either
 * just saves the device and returns, or reads the SN to hand back to the caller or to decide
 * whether InitializationTy must run. The flags isSearching, isLinking and isDevOpen are shared
 * between those threads and the back key.
 */
package com.bramelin.mobile.ui.ty;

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

import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.adptr.ishua.BtAdapter;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.bramelin.mobile.utils.vo.DevizeInfo;
import com.bramelin.mobile.utils.vo.DevizeMode;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.whty.lfmposlib.listener.CloseDeviceListener;
import com.whty.lfmposlib.listener.DeviceSearchListener;
import com.whty.lfmposlib.listener.GetUserDataListener;
import com.whty.lfmposlib.listener.OpenDeviceListener;
import com.whty.lfmposlib.util.DeviceInfo;

/**
 * 搜索蓝牙界面（天喻设备）
 */
@Deprecated
public class BtSearchTy extends Activity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Created only when no saved device exists; handler appends each found device and onItemClick
     * reads the tapped row from it.
     */
    private BtAdapter bluetoothAdapter;// 蓝牙适配器

    private ListView lvBluetooth;// 蓝牙列表
    private ProgressBar progressBar;// 进度条
    private Button startSearch;// 开始搜索
    /**
     * Decides whether the start button searches or stops; set by searchDevice and cleared by
     * stopDev or by the handler on finish or failure.
     */
    private boolean isSearching = false;// 是否正在搜索
    /**
     * Blocks a second connect from onItemClick while one is in flight.
     */
    private boolean isLinking = false;// 是否在连接
    /**
     * Set only by openSucc; together with isLinking it decides whether the back key closes the
     * device.
     */
    private boolean isDevOpen = false;// 设备是否已打开
    /**
     * Either the saved device loaded in onCreate or the tapped row; it is stored as the last used
     * device after a successful connect.
     */
    private DevizeInfo chooseDevice;// 选中的蓝牙设备
    private TextView toLinkBt;
    private ImageView waitingForLink;
    /**
     * 查询到蓝牙
     */
    private static final int FIND_ONE_DEVICE = 100;
    /**
     * 查询到所有蓝牙完成
     */
    private static final int FIND_DEVICE_FINISH = 200;
    /**
     * 查询设备失败
     */
    private static final int FIND_DEVICE_FAILED = -100;
    /**
     * 打开设备成功
     */
    private static final int OPEN_DEVICE_SUCCESS = 300;
    /**
     * 打开设备失败
     */
    private static final int OPEN_DEVICE_FAILED = -300;

    /**
     * 进入下一步操作成功
     */
    private static final int NEXT_STEP_SUCCESS = 400;
    /**
     * 进入下一步操作失败
     */
    private static final int NEXT_STEP_FAILED = -400;

    /**
     * Its value 200 is the low end of the 200 to 205 range that onDevOpen treats as reconnect
     * only.
     */
    public static final int JUST_RECONN_DEV = 200;
    /**
     * Result code used when the SN is returned, and on back for request 904830.
     */
    public static final int RESULT_CODE = 904833;
    /**
     * 请求码
     */
    private int requestCode;// 请求码

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Must come before setContentView, because window features cannot be requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_bt_conn);


        LefuLogger.i("currDevizeTYpe---天喻蓝牙连接 -----" + AppContext.getCurrDevizeType());
        TextView title = (TextView) findViewById(R.id.title_serach_bt);// 标题
        toLinkBt = (TextView) findViewById(R.id.to_link_bt);
        lvBluetooth = (ListView) findViewById(R.id.choose_blue_listview);
        progressBar = (ProgressBar) findViewById(R.id.choose_blue_progress_bar);
        startSearch = (Button) findViewById(R.id.choose_blue_start);
        waitingForLink = (ImageView) findViewById(R.id.waiting_link_bt);

        // A missing extra gives 0, which falls outside 200 to 205, so onDevOpen goes on to read
        // the SN.
        requestCode = getIntent().getIntExtra("REQUEST_CODE", 0);// 请求码

        //查询已保存的天喻蓝牙设备
        chooseDevice = AppContext.getDevizeInfo(this, DevizeType.TY,
                DevizeMode.BLUETOOTH);

        // Saved device path: show its name and the waiting animation, hide the list and search
        // controls, and connect straight away without searching.
        if (chooseDevice != null) {
            title.setText(R.string.search_conn_ing);// 设置为正在连接标题
            toLinkBt.setVisibility(View.VISIBLE);
            toLinkBt.setText(chooseDevice.name);

            waitingForLink.setVisibility(View.VISIBLE);
            lvBluetooth.setVisibility(View.GONE);

            progressBar.setVisibility(View.GONE);
            startSearch.setVisibility(View.GONE);// 隐藏进度条和开始搜索
            //连接
            startOpenDev(chooseDevice);
        } else {
            // No saved device: show the empty list and the start button, and wire the adapter and
            // listeners the search path needs.
            title.setText(R.string.search_and_conn);// 设置为搜索标题

            waitingForLink.setVisibility(View.GONE);
            lvBluetooth.setVisibility(View.VISIBLE);

            // INVISIBLE rather than GONE keeps the bar's space, so the layout does not shift when
            // a search makes it visible.
            progressBar.setVisibility(View.INVISIBLE);
            startSearch.setVisibility(View.VISIBLE);// 显示进度条和开始搜索

            bluetoothAdapter = new BtAdapter(this);// 蓝牙适配器
            lvBluetooth.setAdapter(bluetoothAdapter);// 设置适配器
            lvBluetooth.setOnItemClickListener(this);// 设置点击监听
            startSearch.setOnClickListener(this);// 设置按钮监听
        }


    }


    /**
     * 连接失败
     * @param reason 失败原因
     */
    private void showFailed(String reason) {
        // Shows the reason in orange and hides the list, progress bar, button and animation.
        toLinkBt.setVisibility(View.VISIBLE);
        toLinkBt.setTextColor(getResources().getColor(R.color.orange));
        toLinkBt.setText(reason);

        lvBluetooth.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        startSearch.setVisibility(View.GONE);
        waitingForLink.setVisibility(View.GONE);
    }

    /**
     * 等待连接动画
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The view's background must be an AnimationDrawable, and it is started on focus because
        // starting it before the window is shown has no effect.
        AnimationDrawable anim = (AnimationDrawable) waitingForLink
                .getBackground();
        if (hasFocus) {
            anim.start();
        } else {
            anim.stop();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * 点击事件
     */
    public void onClick(View v) {
        // Only the start button has this listener, so other ids are ignored.
        if (v.getId() == R.id.choose_blue_start) {
            if (!isSearching) {// 不在搜索，则搜索
                searchDevice();// 搜索
            } else {// 正在搜索，停止搜索
                stopDev();
            }
        }

    }

    /**
     * 搜索当前蓝牙
     */
    private void searchDevice() {
        // Relabels the button as stop, so the next tap reaches stopDev through onClick.
        startSearch.setText(R.string.search_bt_stop);
        progressBar.setVisibility(View.VISIBLE);
        isSearching = true;

        // The search call runs off the main thread; its callbacks reach the screen only through
        // handler messages.
        new Thread() {
            public void run() {
                try {

                    AppContext.lfMposApi.TYMposStartSearchDev(
                            new DeviceSearchListener() {
                                @Override
                                public void discoverOneDevice(DeviceInfo deviceInfo) {
                                    // Devices with no name are skipped; the identifier is stored
                                    // as DevizeInfo.id and later passed back to open the device.
                                    if (deviceInfo != null && deviceInfo.getName() != null) {
                                        LefuLogger.i(deviceInfo.getName());
                                        if (deviceInfo.getName().startsWith("TY")) {
                                            DevizeInfo found = new DevizeInfo(
                                                    DevizeType.TY,
                                                    DevizeMode.BLUETOOTH);
                                            found.id = deviceInfo.getIdentifier();
                                            found.name = deviceInfo.getName();
                                            UIHelper.sendMsgToHandler(handler,FIND_ONE_DEVICE,found);
                                        }
                                    }
                                }

                                @Override
                                public void discoverComplete() {
                                    //完成
                                    UIHelper.sendMsgToHandler(handler,FIND_DEVICE_FINISH);
                                }
                            }, false, true, 6000);
                } catch (Exception e) {
                    LefuLogger.e("searchDevice,error:",e);
                    // An exception thrown by the start call becomes FIND_DEVICE_FAILED with suffix
                    // E00, which resets the search state and shows the failure text.
                    UIHelper.sendMsgToHandler(handler,FIND_DEVICE_FAILED,getString(R.string.error_call_dev,":E00"));
                }
            }
        }.start();
    }

    /**
     * 停止搜索
     */
    private void stopDev() {
        // Does nothing when no search runs, so onItemClick and the back key can call it every
        // time.
        if (isSearching) {// 正在搜索
            LefuLogger.i("停止搜索..");
            startSearch.setText(R.string.search_bt_again);
            progressBar.setVisibility(View.GONE);

            new Thread() {
                public void run() {
                    try {
                        AppContext.lfMposApi.TYMposStopSearchDev();
                    } catch (Exception e) {
                        LefuLogger.e("stopDev ,err:",e);
                        UIHelper.sendMsgToHandler(handler,OPEN_DEVICE_FAILED,getString(R.string.error_call_dev,":E01"));
                    }
                }
            }.start();

            // Cleared right away on the calling thread, without waiting for the stop call on the
            // worker thread.
            isSearching = false;
            LefuLogger.i("停止搜索888");
        }

    }

    /**
     * 点击蓝牙设备
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Taps are ignored while a connect is in flight.
        if (!isLinking) {// 不在连接中
            // Position indexes the adapter's list; a long press or header row is not involved
            // because only item clicks arrive here.
            chooseDevice = bluetoothAdapter.getDevizeInfo(position);// 选中的设备
            LefuLogger.i("index" + position + ",click device:"
                    + chooseDevice.name + ",mac:" + chooseDevice.id);

            // The loading dialog is closed later by the handler on failure or success, by onPause,
            // or by getSn before it opens InitializationTy.
            Tools.showDialog(this);///loading 动画
            stopDev();//停止搜索
            startOpenDev(chooseDevice);//执行连接
        }
    }

    /**
     * 以异步线程的方式执行连接蓝牙
     * @param di 选中的设备信息
     */
    private void startOpenDev(DevizeInfo di) {
        // Copies the app's id and name into the library's DeviceInfo type that TYMposOpenDevice
        // expects.
        final DeviceInfo device = new DeviceInfo();
        device.setIdentifier(di.id);
        device.setName(di.name);
        // This is set on the calling thread before the worker starts. Every failure path of the
        // connect and SN steps clears it again.
        isLinking = true;
        new Thread() {
            public void run() {
                try {
                    openDev(device);//连接设备
                } catch (Exception e) {
                    isLinking = false;//连接抛异常
                    LefuLogger.e("openDev ,err:",e);
                    UIHelper.sendMsgToHandler(handler,OPEN_DEVICE_FAILED,getString(R.string.bt_conn_fail)+":E02");
                }
            }
        }.start();

    }

    /**
     * 连接蓝牙
     * @param di 蓝牙设备信息
     */
    private void openDev(DeviceInfo di) {
        LefuLogger.i("open device..." + di.getName());
        AppContext.lfMposApi.TYMposOpenDevice(di, new OpenDeviceListener() {
            // isLinking stays true after a successful open; onDevOpen or the SN steps clear it.
            @Override
            public void openSucc() {
                LefuLogger.i("open device success");
                isDevOpen = true;
                UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_SUCCESS);
            }

            @Override
            public void onError(int code,String errDesc) {//连接失败

                isLinking = false;
                LefuLogger.i("open device failed");
                LefuLogger.i("open device failed  arg0" + code);
                LefuLogger.i("open device failed  arg1" + errDesc);
                UIHelper.sendMsgToHandler(handler, OPEN_DEVICE_FAILED,getString(R.string.bt_conn_fail)+":E03");
            }
        });
    }

    /**
     * 设备打开成功
     */
    private void onDevOpen() {
        // Request codes 200 to 205 give 0 to 5 here; for example 203 gives 3 and only reconnects,
        // while 904830 gives 904630 and goes on to read the SN.
        int isComeFromTrans = requestCode - 200;
        if (isComeFromTrans == 0 || isComeFromTrans == 1
                || isComeFromTrans == 2 || isComeFromTrans == 3
                || isComeFromTrans == 4 || isComeFromTrans == 5
        ) {//请求码为200~205时只需重连设备
            // Reconnect only: save the device, return RESULT_OK and mark the current type as TY
            // without reading the SN; onPause closes the dialog as the activity finishes.
            AppContext.setDeviceInfo(false, chooseDevice, this);// 保存为最近一次的设备
            setResult(RESULT_OK);
            LefuLogger.i("InitializationLandi---->JUST_RECONN_DEV..success");
            isLinking = false;
            AppContext.setCurrDevizeType(this, DevizeType.TY);
            finish();
        } else {
            //获取设备SN
            new Thread(){
                public void run(){
                    try {
                        getSn();
                    }catch(Exception e){
                        isLinking = false;
                        UIHelper.sendMsgToHandler(handler,NEXT_STEP_FAILED,getString(R.string.error_call_dev,":E04"));
                    }
                }

            }.start();
        }
    }

    /**
     * 获取设备SN
     * <p>
     *     连接设备成功后获取SN，判断是否需要初始化
     * </p>
     */
    private void getSn() {
        AppContext.lfMposApi.TYMposGetUserData(1, new GetUserDataListener() {
            @Override
            public void onGetUserDataSucc(String csn) {//成功获取SN
                LefuLogger.i("get the sn succ:" + csn);
                // For 904830 or 90483 the SN is stored and put as the "sn" extra on the launching
                // intent, which goes back with RESULT_CODE.
                if(requestCode == 904830
                        || requestCode == 90483){//将SN返回给调用方
                    LefuLogger.e("SN========="+csn);
                    AppContext.setSn(BtSearchTy.this,csn);//更新当前机器的SN
                    AppContext.setDeviceInfo(// 保存为最近一次的设备
                            false, chooseDevice, BtSearchTy.this);
                    Intent data = getIntent();
                    data.putExtra("sn",csn);
                    setResult(RESULT_CODE,data);
                    LefuLogger.i("InitializationLandi---->BtSearch..");
                    isLinking = false;
                    finish();
                }else{
                    boolean isMustBeInit;//标记是否需要初始化
                    // The SN stored earlier must be compared before setSn below replaces it, or
                    // the two would always match. Example: stored "" or a different SN means
                    // initialization; the same SN with isInitSuccess false means initialization
                    // too; only the same SN with isInitSuccess true skips it.
                    if("".equals(AppContext.getSn())//没有保存的SN
                            || !AppContext.getSn().equals(csn)){//切换了当前天喻机器
                        isMustBeInit = true;
                    }else{
                        if(!AppContext.isInitSuccess()){
                            isMustBeInit = true;
                        }else{
                            isMustBeInit = false;
                        }
                    }

                    AppContext.setSn(BtSearchTy.this,csn);//更新当前机器的SN
                    AppContext.setDeviceInfo(// 保存为最近一次的设备
                                false, chooseDevice, BtSearchTy.this);
                    // Initialization path closes the dialog itself and replaces this screen with
                    // InitializationTy.
                    if(isMustBeInit) {//需要初始化
                        isLinking = false;
                        Tools.closeDialog();
                        startActivity(new Intent(BtSearchTy.this, InitializationTy.class));//进入初始化界面
                        finish();
                    }else{//无需初始化
                        // The no-initialization path goes through handler, so the toast and finish
                        // run on the main thread.
                        UIHelper.sendMsgToHandler(handler,NEXT_STEP_SUCCESS);
                        isLinking = false;
                    }

                }
            }

            @Override
            public void onError(int code,String errDesc) {//获取SN失败
                LefuLogger.i("get sn ,errCode:" + code + ",:errDesc" + errDesc);
                // The failure text ends with E05# followed by the library's numeric error code.
                UIHelper.sendMsgToHandler(handler,NEXT_STEP_FAILED,getString(R.string.error_call_dev,":E05#")+code);
                isLinking = false;
            }
        }, 6000);
    }


    /**
     * 处理搜索、连接和获取SN的结果
     */
    private Handler handler = new Handler() {
        // The handler was built on the main thread during construction, so every case here may
        // touch views.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FIND_ONE_DEVICE:// 找到一个设备
                    bluetoothAdapter.addDevize((DevizeInfo) msg.obj);
                    break;
                // Failure and normal completion share the reset of the search controls; only
                // failure replaces the screen with the reason.
                case FIND_DEVICE_FAILED:
                case FIND_DEVICE_FINISH:// 搜索完毕
                    Tools.closeDialog();// 取消Loading动画
                    isSearching = false;
                    startSearch.setText(R.string.search_bt_again);
                    progressBar.setVisibility(View.GONE);
                    if(msg.what == FIND_DEVICE_FAILED){
                        // A message with no text shows an empty reason.
                        showFailed(msg.obj==null?"":(String)msg.obj);
                    }
                    break;
                case OPEN_DEVICE_SUCCESS:// 设备打开成功
                    onDevOpen();
                    break;
                // Open and SN failures leave the screen open with the reason shown; leaving then
                // needs the back key.
                case OPEN_DEVICE_FAILED:// 设备打开失败
                case NEXT_STEP_FAILED:
                    Tools.closeDialog();// 取消Loading动画
                    showFailed(msg.obj==null?"":(String)msg.obj);
                    break;
                case NEXT_STEP_SUCCESS:
                    Tools.closeDialog();// 取消Loading动画
                    Tools.showToast(BtSearchTy.this,getString(R.string.search_conn_succ));
                    AppContext.setCurrDevizeType(BtSearchTy.this, DevizeType.TY);// 设置当前设备类型为TY
                    finish();
                    break;
            }
        }
    };

    /**
     * 返回键停止搜索并断开连接
     * @param keyCode 功能码
     * @param event 事件
     * @return 是否已处理
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isBackProsess = false;
        // Back stops any search, and closes the device while a connection is in progress or once
        // it has been opened.
        // Only request code 904830 gets RESULT_CODE with no data, while a successful SN request
        // gets the "sn" extra.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            isBackProsess = true;
            stopDev();// 停止搜索
            // Closing is needed both during a connect and after an open, since either may leave a
            // link the library still holds.
            if(isLinking || isDevOpen){
                closeDev();// 断开蓝牙
            }
            if(requestCode == 904830){
                LefuLogger.i("InitializationMF---->BtSearch,BACK");
                setResult(RESULT_CODE, null);
            }
            // Back always finishes, whatever the search or connect state.
            finish();

        } else {
            isBackProsess = super.onKeyDown(keyCode, event);//其他使用默认处理方案
        }
        return isBackProsess;
    }

    /**
     * Closes the device on a worker thread; success is only logged and errors are ignored.
     */
    private void closeDev(){
        new Thread(){
            @Override
            public void run() {
                AppContext.lfMposApi.TYMposCloseDevice(new CloseDeviceListener() {
                    @Override
                    public void closeSucc() {
                        LefuLogger.i("close the TY bluetooth --");
                    }

                    @Override
                    public void onError(int arg0, String arg1) {

                    }
                });
            }
        }.start();
    }

    @Override
    protected void onPause() {
        // Closing the dialog here keeps it from outliving the screen when the activity pauses or
        // finishes, as in the reconnect-only path of onDevOpen.
        Tools.closeDialog();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Clears the handler field when the screen is destroyed; worker callbacks read this field
        // each time they post.
        handler = null;
        super.onDestroy();
    }




}
