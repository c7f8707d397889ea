/*
 * Lets the user scan for M188 terminals over Bluetooth, pick one from a pull-to-refresh list, bind
 * it to the customer on the server and then initialize it. Found devices arrive as DevizeInfo
 * events. Each step of the open, bind and initialize sequence reports back as an android Message
 * posted on EventBus, and onMessage dispatches it by its what code to update the status text and
 * start the next step. The chosen row's view, its view holder and the chosen DevizeInfo are kept
 * in fields so later messages can re-enable that row and stop its loading image. After a
 * successful initialization, a device info upload opens the bind list screen and closes this one.
 */
package com.bramelin.mobile.activity.machines;

import android.content.Intent;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.activity.adapter.AdptDeviceChoose;
import com.bramelin.mobile.base.BaseActivity;
import com.bramelin.mobile.base.machine.BaseBlueTools;
import com.bramelin.mobile.bbpos.BBTools;
import com.bramelin.mobile.model.MobileExtraserverModel;
import com.bramelin.mobile.service.DevStatcSrvc;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.bramelin.mobile.utils.vo.DevizeInfo;
import com.bramelin.mobile.utils.vo.DevizeMode;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.bramelin.okhttp.responseBean.BaseResponseBean;
import com.bramelin.okhttp.responseBean.DeviceBindBean;
import com.bramelin.okhttp.responseBean.FindDeviceInfoBean;
import com.bramelin.okhttp.retrofit.SimpleObserver;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements PtrHandler so that pulling down on mPtrFrame restarts the Bluetooth search.
 */
public class UIDeviceChooseForM188 extends BaseActivity implements PtrHandler{
    @BindView(R.id.tv_notice_info)
    TextView mTvNoticeInfo;
    @BindView(R.id.rv_list_view)
    RecyclerView mRcListView;
    @BindView(R.id.ptr_list_view)
    PtrClassicFrameLayout mPtrFrame;
    @BindView(R.id.tv_device_no_get_notice)
    TextView mTvNotice;

    /**
     * Holds the found devices; message 200 reads its mDataList size to choose between the success
     * and retry texts.
     */
    private AdptDeviceChoose mAdapter;
    /**
     * Only startSearch creates this, and only when the chosen device is "M188"; it handles search,
     * open, init and close.
     */
    private BaseBlueTools mBaseTools;
    /**
     * Row disabled by the previous tap, re-enabled before the next row is disabled so at most one
     * row is locked at a time.
     */
    private View mVPrevListHolder;
    private View mVListHolder;
    /**
     * Decides which fade the checkbox plays next; it starts false because initViews has already
     * faded the notice out.
     */
    private boolean isChecked;
    /**
     * Fades from transparent to opaque over 500 ms, and fillAfter keeps the final state once the
     * animation ends.
     */
    private AlphaAnimation mAaOut = new AlphaAnimation(0.0f, 1.0f);
    private AlphaAnimation mAaIn = new AlphaAnimation(1.0f, 0.0f);
    private DevizeInfo choseDevice;
    /**
     * Set from the deviceInfo intent extra.
     */
    private FindDeviceInfoBean mDeviceInfo;
    /**
     * Set from the bind response's isActivitySn and passed to UIBindList after the upload
     * succeeds.
     */
    private boolean IsVip;
    private MobileExtraserverModel mMesModel;
    /**
     * Started by message 500; message 100 and destroy cancel it and set it to null.
     */
    private CountDownTimer mTimer;
    /**
     * View holder of the tapped row; messages use it to hide and stop that row's loading image.
     */
    private AdptDeviceChoose.ViewHolder holder;
    private RotateAnimation mRaImage;

    public UIDeviceChooseForM188() {
        super();
        // One full turn about the view's centre, repeated without end at one second per turn.
        mRaImage = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        mAaOut.setDuration(500);
        mAaOut.setFillAfter(true);
        mAaIn.setDuration(500);
        mAaIn.setFillAfter(true);
        mRaImage.setDuration(1000);
        mRaImage.setRepeatCount(Animation.INFINITE);
        // Counts down 51 seconds in one-second ticks. Its callbacks touch views and mBaseTools, so
        // it must only start after initViews and startSearch have run.
        mTimer = new CountDownTimer(51000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Whole seconds left, truncated: for example, 40999 ms gives 40.
                long time = millisUntilFinished / 1000;
                A.i("秒数---" + time);
                mTvNoticeInfo.setText(getString(R.string.machines_bind_success1, time));

                // 每隔10秒重新初始化一次终端
                if (time < 42 && time % 10 == 1) {
                    mBaseTools.startInit();
                }
            }

            @Override
            public void onFinish() {
                // 如果终端初始化还未成功，提示用户重试
                if (!AppContext.isInitSuccess()) {
                    mTvNoticeInfo.setText("终端初始化失败，请点击重试");
                }
            }
        };
    }

    @Override
    @OnClick(R.id.cb_no_device)
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.cb_no_device:
                // The first click plays mAaOut and shows the notice; the next click plays mAaIn
                // and hides it again.
                if (isChecked) {
                    mTvNotice.startAnimation(mAaIn);
                } else {
                    mTvNotice.startAnimation(mAaOut);
                }
                isChecked = !isChecked;
                break;
        }
    }

    @Override
    public int layoutResId() {
        return R.layout.activity_device_choose;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop keeps the pair balanced, so messages
        // reach this screen only while it is visible.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void initViews() {
        setTitle(R.string.device_choice);
        // The cast gives null if the caller passed no such extra.
        mDeviceInfo = (FindDeviceInfoBean) getIntent().getSerializableExtra("deviceInfo");
        mMesModel = new MobileExtraserverModel(this);
        // Runs before startSearch so any old connection is dropped and the device type is set
        // before the new scan.
        prepareSearch();
        // 启动查找设备
        mTvNoticeInfo.setTextColor(Color.BLACK);
        mTvNoticeInfo.setText("正在搜索设备...");
        startSearch();
        mPtrFrame.setPtrHandler(this);
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mAdapter = new AdptDeviceChoose(this);
        mRcListView.setLayoutManager(new LinearLayoutManager(this));
        mRcListView.setAdapter(mAdapter);
        // Hides the notice at start: mAaIn fades it to transparent and fillAfter holds it there.
        mTvNotice.startAnimation(mAaIn);
    }

    /**
     * 搜索设备前准备工作
     */
    private void prepareSearch() {
        A.e("搜索设备前准备工作");
        // Disconnects only when all three hold: the current type is M188, the BBPOS connection
        // flag is set and a caller exists.
        if (AppContext.getCurrDevizeType() == DevizeType.M188
                && AppContext.btBbposConnectState
                && AppContext.bTbbposCaller != null) {
            AppContext.bTbbposCaller.disconnectBTv2();
        }
        A.i("AppContext.getCurrDevizeType()" + AppContext.getCurrDevizeType());
        A.i("chooseDev" + AppContext.choseDevice);
        // "M188" sets up that device type, the literal "NULL" passes silently, and any other value
        // shows a toast.
        if ("M188".equals(AppContext.choseDevice)) {
            AppContext.initDevice(this, DevizeType.M188);
        } else if (!"NULL".equals(AppContext.choseDevice)) {
            Tools.showToast(this, "unknown device:" + AppContext.choseDevice);
        }

    }

    private void startSearch() {
        A.e("开始搜索设备");
        if ("M188".equals(AppContext.choseDevice)) {
            mBaseTools = new BBTools(this);
            mBaseTools.startSearchBlueTooth("M188");
        }
    }

    @Override
    public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
        // Allows the pull only when the list content is already scrolled to its top.
        return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
    }

    @Override
    public void onRefreshBegin(PtrFrameLayout frame) {
        mTvNoticeInfo.setTextColor(Color.BLACK);
        mTvNoticeInfo.setText("正在搜索设备...");
        // Stops the running scan before starting a new one; message 200 later ends the refresh
        // animation.
        mBaseTools.stopSearchBlueTooth(AppContext.choseDevice);
        startSearch();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DevizeInfo devize) {
        // Runs on the main thread, so the adapter is changed on the UI thread.
        mAdapter.addDevize(devize);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(Message msg) {
        switch (msg.what) {
            // The search finished: the text depends on whether any device arrived.
            case 200:// 搜索完成
                if (mAdapter.mDataList.size() > 0) {
                    mTvNoticeInfo.setTextColor(Color.BLACK);
                    mTvNoticeInfo.setText("搜索设备完成");
                } else {
                    mTvNoticeInfo.setTextColor(Color.RED);
                    mTvNoticeInfo.setText("未发现设备，请下拉重试");
                }
                mPtrFrame.refreshComplete();
                break;
            // Only unlocks the chosen row.
            case -300:
                mVListHolder.setEnabled(true);
                break;
            // Opening the device failed: the row is unlocked so the user can tap it again, and the
            // reason from msg.obj is shown.
            case 818:// 打开设备失败
                // 恢复ListView中对应position的设备的点击事件
                mVListHolder.setEnabled(true);
                String reason = (String) msg.obj;
                Tools.showNotify(this, AppContext.choseDevice + " : " + reason);
                mTvNoticeInfo.setTextColor(Color.RED);
                mTvNoticeInfo.setText("打开设备失败，原因：" + reason);
                holder.ivLoading.setVisibility(View.GONE);
                holder.ivLoading.clearAnimation();
                break;
            case 100:// 初始化成功
                A.i("初始化成功返回");
                // 无网络 无法创建设备
                if (!Tools.isNetAvail(getApplicationContext())) {
                    Tools.showNetUnavailable(this);
                } else {
                    Tools.showDialog(this);
                    // The dialog is closed by mUploadObserver; its success leaves this screen.
                    mMesModel.updateDevice(AppContext.getSn(), AppContext.getCustomerNo(),
                            choseDevice.getId(), choseDevice.getName(), mUploadObserver);
                    mTvNoticeInfo.setTextColor(Color.BLACK);
                    mTvNoticeInfo.setText("机具初始化成功");
                    holder.ivLoading.setVisibility(View.GONE);
                    holder.ivLoading.clearAnimation();
                    // 取消计时器
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer = null;
                    }
                }
                break;
            case 1:// 更新参数成功
                AppContext.setUpdateArgsSucc(this, true);
                break;
            // Stores a fresh DevizeInfo built only from the chosen device's type and mode.
            case -1:// 更新参数失败
                mVListHolder.setEnabled(true);
                AppContext.setUpdateArgsSucc(this, false);
                DevizeInfo devizeInfo = new DevizeInfo(choseDevice.getDevizeType(), choseDevice.getDevizeMode());
                AppContext.setDeviceInfo(true, devizeInfo, this);
                break;
            case -2:// 初始化签到失败
                mVListHolder.setEnabled(true);
                AppContext.setInitSuccess(this, false);
                String s = (String) msg.obj;
                A.e("返回初签到失败原因" + s);
                // 若失败原因包含bind_dev_delay10的提示,则不更新提示信息，其他失败原因则更新提示信息
                if (s != null && !s.contains(getString(R.string.bind_dev_delay10))) {
                    mTvNoticeInfo.setTextColor(Color.RED);
                    mTvNoticeInfo.setText("设备初始化失败，原因：" + msg.obj);
                    holder.ivLoading.setVisibility(View.GONE);
                    holder.ivLoading.clearAnimation();
                }
                break;
            case -100:// 初始化失败
                // 还原ListView中对应的position的设备的点击事件
                mVListHolder.setEnabled(true);
                AppContext.setInitSuccess(this, false);
                String reason1 = (String) msg.obj;
                mTvNoticeInfo.setTextColor(Color.RED);
                mTvNoticeInfo.setText("设备初始化失败，原因：" + reason1);
                holder.ivLoading.setVisibility(View.GONE);
                holder.ivLoading.clearAnimation();
                break;
            // Closing the device clears its state in the tools, so the next tap opens it again.
            case -500:// 绑定设备失败
                // 恢复ListView中对应的position的设备的点击事件
                mVListHolder.setEnabled(true);
                String reason2 = (String) msg.obj;
                Tools.showNotify(this, AppContext.choseDevice + " : " + reason2);
                mTvNoticeInfo.setTextColor(Color.RED);
                mTvNoticeInfo.setText("绑定设备失败，原因：" + reason2);
                holder.ivLoading.setVisibility(View.GONE);
                holder.ivLoading.clearAnimation();
                // 清空工具中设备信息
                mBaseTools.closeDev();
                break;
            case 300:// 正在绑定设备
                mTvNoticeInfo.setTextColor(Color.BLACK);
                mTvNoticeInfo.setText("正在绑定设备");
                holder.ivLoading.setVisibility(View.GONE);
                holder.ivLoading.clearAnimation();
                break;
            case 500:// 设备绑定成功
                // 绑定成功后 将设备类型存入到SHP
                AppContext.setDeviceIsBind(this, true);
                AppContext.setUserDevizeType(this, AppContext.choseDevice);
                AppContext.setMachineUniqueID(this, choseDevice.getId());
                AppContext.setDevName(this, choseDevice.getName());
                startService(new Intent(this, DevStatcSrvc.class));
                mTvNoticeInfo.setTextColor(Color.BLACK);
                mTvNoticeInfo.setText(R.string.machines_bind_success);
                holder.ivLoading.setVisibility(View.GONE);
                holder.ivLoading.clearAnimation();
                // Uses mbindUploadObserver, which only logs, so the result of this upload does not
                // change the screen.
                mMesModel.updateDevice(AppContext.getSn(), AppContext.getCustomerNo(),
                        choseDevice.getId(), choseDevice.getName(), mbindUploadObserver);
                // 启动计时器
                mTimer.start();
                break;
            case 817:// 获取sn成功
                mTvNoticeInfo.setTextColor(Color.BLACK);
                // With the SN in hand, a device that is already bound goes straight to init; an
                // unbound one goes to the server bind.
                if(AppContext.isDeviceIsBind()){
                    mTvNoticeInfo.setText("正在初始化设备");
                    holder.ivLoading.setVisibility(View.GONE);
                    holder.ivLoading.clearAnimation();
                    mBaseTools.startInit();
                } else {
                    mTvNoticeInfo.setText("正在绑定设备");
                    holder.ivLoading.setVisibility(View.GONE);
                    holder.ivLoading.clearAnimation();
                    A.i("获取sn成功，去绑定机具");
                    bindDevice(AppContext.getSn(), AppContext.getCustomerNo());
                }
                break;

        }
    }

    /**
     * Called by the adapter on a row tap. It locks that row, stores its holder and either opens
     * the device for binding or initializes it directly.
     */
    public void onItemClick(int position) {
        // 结束下拉刷新
        mPtrFrame.refreshComplete();
        choseDevice = mAdapter.getDevizeInfo(position);

        // 恢复上一ListView中对应position的设备的点击事件，再关闭当前position的设备的点击事件
        if (mVPrevListHolder != null) {
            mVPrevListHolder.setEnabled(true);
        }
        // Gets the row's view from the layout manager, which needs that position to be laid out on
        // screen.
        mVListHolder = mRcListView.getLayoutManager().findViewByPosition(position);
        mVListHolder.setEnabled(false);
        holder = (AdptDeviceChoose.ViewHolder) mRcListView.getChildViewHolder(mVListHolder);

        A.e(choseDevice.getName() + "---" + choseDevice.getId() + "---" + AppContext.isDeviceIsBind());
        if (!AppContext.isDeviceIsBind()) {
            // 若设备未绑定，启动绑定操作
            A.e("去绑定");
            linkingDevice();
        } else {
            // 如果设备已经绑定，则直接初始化
            A.e("去初始化");
            mBaseTools.startInit();
        }
        // Remembered so the next tap can unlock this row.
        mVPrevListHolder = mVListHolder;
    }

    private void linkingDevice() {
        // 设置蓝牙类型
        choseDevice.setDevizeMode(DevizeMode.BLUETOOTH);
        A.e("打开" + AppContext.choseDevice);
        // Only "M188" opens a device; any other value does nothing.
        switch (AppContext.choseDevice) {
            case "M188":
                choseDevice.setDevizeType(DevizeType.M188);
                mBaseTools.startOpenDev(choseDevice);
                break;
        }
    }

    /**
     * 绑定机器
     */
    private void bindDevice(String machineNo, String customerNo) {
        // Checks network first, then that both ids are non-empty. Only then does it show a dialog,
        // which mBindObserver closes.
        if (!Tools.isNetAvail(getApplicationContext())) {
            Tools.showNetUnavailable(this);
        } else if (TextUtils.isEmpty(machineNo) || TextUtils.isEmpty(customerNo)) {
            Tools.closeDialog();
            Tools.showToast(this, "获取数据失败");
        } else {
            Tools.showDialog(this);
            mMesModel.bindDevice(machineNo, customerNo, mBindObserver);
        }
    }

    /**
     * Turns the server bind reply into message 500 or -500 for onMessage.
     */
    private SimpleObserver<DeviceBindBean> mBindObserver = new SimpleObserver<DeviceBindBean>() {
        @Override
        public void onError(Throwable e) {
            Tools.closeDialog();
            // A transport failure is reported as -500 with the generic server error text.
            EventBus.getDefault().post(UIHelper.obtainMsg(-500, getString(R.string.error_final_server)));
        }

        @Override
        public void onNext(DeviceBindBean response) {
            Tools.closeDialog();
            // The reply counts as valid only when both errCode and errMsg are empty; success must
            // then be exactly "true".
            if (TextUtils.isEmpty(response.errCode) && TextUtils.isEmpty(response.errMsg)) { // 接口返回无异常
                if (!TextUtils.isEmpty(response.success) && response.success.equals("true")) {
                    // Only "Y" marks the device as an activity device; any other value or null
                    // clears the flag.
                    IsVip = "Y".equals(response.isActivitySn);
                    if (IsVip) {
                        AppContext.setActivityDevice(UIDeviceChooseForM188.this, true);
                    } else {
                        AppContext.setActivityDevice(UIDeviceChooseForM188.this, false);
                    }
                    Tools.showToast(UIDeviceChooseForM188.this, getString(R.string.bind_device_tips_2));
                    //绑定成功持久化
                    //设置终端SP中绑定状态为真
                    AppContext.setDeviceIsBind(UIDeviceChooseForM188.this, true);
                    AppContext.setUserDevizeType(UIDeviceChooseForM188.this, AppContext.choseDevice);
                    //设置配置SP中终端类型为当前选中的
                    AppContext.initDevice(UIDeviceChooseForM188.this, AppContext.getCurrDevizeType());
                    // 设备绑定成功
                    EventBus.getDefault().post(UIHelper.obtainMsg(500));
                } else { // 绑定失败
                    // An empty reason is still posted, so the failure text ends after its colon.
                    String bindreason = "";
                    if (!TextUtils.isEmpty(response.reason)) {
                        bindreason = response.reason;
                        A.i("绑定失败原因--" + bindreason);
                    }
                    EventBus.getDefault().post(UIHelper.obtainMsg(-500, bindreason));
                }
            } else { // 接口返回异常
                // Falls back to the fixed text when errMsg is empty.
                String s = "系统异常!";
                if (!TextUtils.isEmpty(response.errMsg)) {
                    s = response.errMsg;
                }
                EventBus.getDefault().post(UIHelper.obtainMsg(-500, s));
            }
        }
    };

    /**
     * Handles the upload sent after message 100; success leaves this screen.
     */
    private SimpleObserver<BaseResponseBean> mUploadObserver =
            new SimpleObserver<BaseResponseBean>() {
                @Override
                public void onError(Throwable e) {
                    Tools.closeDialog();
                    A.e("上传设备信息失败");
                    mTvNoticeInfo.setTextColor(Color.RED);
                    mTvNoticeInfo.setText("上传设备信息失败，请点击设备重试");
                    // Unlocks the chosen row so a new tap can retry; the null check covers
                    // failures that come before any row was tapped.
                    if (mVListHolder != null) {
                        mVListHolder.setEnabled(true);
                    }

                }

                @Override
                public void onNext(BaseResponseBean baseResponseBean) {
                    A.e("上传设备信息成功");
                    Tools.closeDialog();
                    // Passes IsVip from the bind reply, then finishes so Back does not return
                    // here.
                    Intent intent = new Intent(UIDeviceChooseForM188.this, UIBindList.class);
                    intent.putExtra("IsVip", IsVip);
                    startActivity(intent);
                    finish();
                }
            };
    /**
     * Handles the upload sent after message 500; both results are only logged.
     */
    private SimpleObserver<BaseResponseBean> mbindUploadObserver =
            new SimpleObserver<BaseResponseBean>() {
                @Override
                public void onError(Throwable e) {
                    A.e("上传设备信息失败");

                }

                @Override
                public void onNext(BaseResponseBean baseResponseBean) {
                    A.e("上传设备信息成功");
                }
            };

    @Override
    public void destroy() {
        // 取消计时器
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        // 停止蓝牙搜索
        if (mBaseTools != null) {
            mBaseTools.stopSearchBlueTooth(AppContext.choseDevice);
        }
    }
}
