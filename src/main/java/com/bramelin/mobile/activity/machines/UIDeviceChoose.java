/*
 * Lets the user find, bind and initialise a Bluetooth card reader of the model named in
 * AppContext.choseDevice. Opening the screen closes whatever reader is connected, picks a vendor
 * BaseBlueTools for the chosen model and starts a search, and each found DevizeInfo is added to
 * the list. Tapping a row opens that reader. Results from the tools and from the server observers
 * come back as EventBus Message codes, and onMessage moves through the steps: open (817), bind
 * (500), init (100), then upload and go to UIBindList. Events reach this screen only between
 * onStart and onStop.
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
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.landicorp.mpos.reader.BasicReaderListeners;
import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.activity.adapter.AdptDeviceChoose;
import com.bramelin.mobile.base.BaseActivity;
import com.bramelin.mobile.base.machine.BaseBlueTools;
import com.bramelin.mobile.model.MobileExtraserverModel;
import com.bramelin.mobile.qpos.QpsTools;
import com.bramelin.mobile.service.DevStatcSrvc;
import com.bramelin.mobile.ui.dralero.CenterBtTools;
import com.bramelin.mobile.ui.dl.DongLianTools;
import com.bramelin.mobile.ui.ic.IcTools;
import com.bramelin.mobile.ui.landi.LandiTools;
import com.bramelin.mobile.ui.mf.MFTools;
import com.bramelin.mobile.ui.newland.NewLandTools;
import com.bramelin.mobile.ui.ty.TyTools;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.bramelin.mobile.utils.vo.DevizeInfo;
import com.bramelin.mobile.utils.vo.DevizeMode;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.bramelin.okhttp.responseBean.BaseResponseBean;
import com.bramelin.okhttp.responseBean.DeviceBindBean;
import com.bramelin.okhttp.responseBean.FindDeviceInfoBean;
import com.bramelin.okhttp.retrofit.SimpleObserver;
import com.newland.controller.Listener.CloseDeviceListener;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * As the PtrHandler, this activity treats a pull-down on the list as a request to clear it and
 * search again.
 */
public class UIDeviceChoose extends BaseActivity implements PtrHandler {
    @BindView(R.id.ptr_list_view)
    PtrClassicFrameLayout mPtrFrame;
    @BindView(R.id.rv_list_view)
    RecyclerView mRcListView;
    private AdptDeviceChoose mAdapter;
    @BindView(R.id.tv_device_no_get_notice)
    TextView mTvNotice;
    @BindView(R.id.tv_notice_info)
    TextView mTvNoticeInfo;
    /**
     * Tracks whether the no-device notice is showing. It starts false, so the first checkbox click
     * plays mAaOut.
     */
    private boolean isChecked;
    private FindDeviceInfoBean mDeviceInfo;
    /**
     * mAaOut animates alpha from 0 to 1, so it reveals the view. mAaIn goes from 1 to 0 and hides
     * it. Both keep their end state because fillAfter is set.
     */
    private AlphaAnimation mAaOut = new AlphaAnimation(0.0f, 1.0f);
    private AlphaAnimation mAaIn = new AlphaAnimation(1.0f, 0.0f);
    /**
     * The reader from the tapped row. It is set in onItemClick and read by linkingDevice and by
     * onMessage cases -1, 500 and 100, which all expect a row to have been tapped.
     */
    private DevizeInfo choseDevice;
    /**
     * The tapped row's view. It is disabled while its request runs and re-enabled by the failure
     * cases in onMessage. mVPrevListHolder keeps the row before it, so that row is re-enabled when
     * another row is tapped.
     */
    private View mVListHolder;
    private View mVPrevListHolder;
    /**
     * The view holder of the tapped row. The onMessage cases hide and stop its loading spinner.
     */
    private AdptDeviceChoose.ViewHolder holder;
    /**
     * The vendor tools that startSearch creates for the chosen model. It is left unchanged when
     * the model is "NULL" or unknown.
     */
    private BaseBlueTools mBaseTools;
    /**
     * Started when binding succeeds (case 500). It is cancelled and set to null when init succeeds
     * (case 100) and in destroy.
     */
    private CountDownTimer mTimer;
    private MobileExtraserverModel mMesModel;
    private SimpleObserver<DeviceBindBean> mBindObserver;
    private SimpleObserver<BaseResponseBean> mUploadObserver;
    /**
     * Set from the bind response's isActivitySn, and passed to UIBindList once the upload
     * succeeds.
     */
    private boolean IsVip;
    /**
     * The observer for the upload that follows a successful bind. It only logs the result and
     * never changes the screen.
     */
    private SimpleObserver<BaseResponseBean> mbindUploadObserver;

    public UIDeviceChoose() {
        mAaOut.setDuration(500);
        mAaOut.setFillAfter(true);
        mAaIn.setDuration(500);
        mAaIn.setFillAfter(true);
        // Runs for 51 seconds and ticks once a second. Each tick shows the seconds left, and some
        // ticks retry initialisation.
        mTimer = new CountDownTimer(51 * 1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Whole seconds left, rounded down; for example, 40999 ms gives 40.
                long t = millisUntilFinished / 1000;
                A.i("秒数---" + t);
                mTvNoticeInfo.setText(getString(R.string.machines_bind_success1, t));
                // retry the initialisation every ten seconds while counting down
                if (t < 42 && t % 10 == 1) {
                    // The condition holds at the ticks where t is 41, 31, 21, 11 or 1, so the
                    // first retry comes about ten seconds after the start.
                    mBaseTools.startInit();
                }
            }

            @Override
            public void onFinish() {
                // Picks the final text from the global init flag rather than from anything this
                // timer tracks.
                if (!AppContext.isInitSuccess()) {
                    mTvNoticeInfo.setText("终端初始化失败，请点击重试");
                } else {
                    mTvNoticeInfo.setText(getString(R.string.machines_bind_success));
                }
            }
        };
        // Handles the bindDevice response. Each outcome is reposted as a -500 or 500 Message, so
        // onMessage makes every screen change on the main thread.
        mBindObserver = new SimpleObserver<DeviceBindBean>() {
            @Override
            public void onError(Throwable e) {
                Tools.closeDialog();
                EventBus.getDefault().post(UIHelper.obtainMsg(-500,
                        getString(R.string.error_final_server)));
            }

            @Override
            public void onNext(final DeviceBindBean response) {
                Tools.closeDialog();
                // Any non-empty errCode or errMsg counts as an error. errMsg is shown when
                // present; otherwise the generic text is shown.
                if (!TextUtils.isEmpty(response.errCode) || !TextUtils.isEmpty(response.errMsg)) {
                    A.e("response.errCode--" + response.errCode + "--response.errMsg--" + response.errMsg);
                    String msg = "系统异常!";
                    if (!TextUtils.isEmpty(response.errMsg)) {
                        msg = response.errMsg;
                    }
                    EventBus.getDefault().post(UIHelper.obtainMsg(-500, msg));
                } else if (!TextUtils.isEmpty(response.success) && response.success.equals("true")) {
                    // Only "Y" makes this true. Any other value, including null, makes it false.
                    IsVip = "Y".equals(response.isActivitySn) ? true : false;
                    if (IsVip) {
                        AppContext.setActivityDevice(UIDeviceChoose.this, true);
                    } else {
                        AppContext.setActivityDevice(UIDeviceChoose.this, false);
                    }
                    // Saves the bound flag and model name and initialises the device for the
                    // current type before posting 500. Case 500 then saves the bound flag and
                    // model name a second time.
                    AppContext.setDeviceIsBind(UIDeviceChoose.this, true);
                    AppContext.setUserDevizeType(UIDeviceChoose.this, AppContext.choseDevice);
                    AppContext.initDevice(UIDeviceChoose.this, AppContext.getCurrDevizeType());
                    EventBus.getDefault().post(UIHelper.obtainMsg(500));
                } else {
                    String bindreason = "";
                    if (!TextUtils.isEmpty(response.reason)) {
                        bindreason = response.reason;
                        A.i("绑定失败原因--" + bindreason);
                    }
                    EventBus.getDefault().post(UIHelper.obtainMsg(-500, bindreason));
                }
            }
        };
        // The observer for the upload sent after init succeeds. On failure it re-enables the row
        // so the user can tap again. On success it opens UIBindList with IsVip and finishes this
        // screen.
        mUploadObserver = new SimpleObserver<BaseResponseBean>() {
            @Override
            public void onError(Throwable e) {
                Tools.closeDialog();
                A.e("上传设备信息失败");
                mTvNoticeInfo.setTextColor(Color.RED);
                mTvNoticeInfo.setText("上传设备信息失败，请点击设备重试");
                if (mVListHolder != null) {
                    mVListHolder.setEnabled(true);
                }
            }

            @Override
            public void onNext(BaseResponseBean baseResponseBean) {
                A.e("上传设备信息成功");
                Tools.closeDialog();
                Intent intent = new Intent(UIDeviceChoose.this,UIBindList.class);
                intent.putExtra("IsVip", IsVip);
                startActivity(intent);
                finish();
            }
        };
        mbindUploadObserver = new SimpleObserver<BaseResponseBean>() {
            @Override
            public void onError(Throwable e) {
                A.e("上传设备信息失败");
            }

            @Override
            public void onNext(BaseResponseBean baseResponseBean) {

                A.e("上传设备信息成功");
            }
        };
    }

    @Override
    public int layoutResId() {
        return R.layout.activity_device_choose;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Subscribing here and unsubscribing in onStop means posts made while the screen is
        // stopped never reach onEvent or onMessage.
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
        mDeviceInfo = (FindDeviceInfoBean) getIntent().getSerializableExtra("deviceInfo");
        mMesModel = new MobileExtraserverModel(this);
        // Closes the current reader connection and initialises the chosen type first, so that
        // startSearch begins from a fresh connection.
        prepareSearch();
        mTvNoticeInfo.setTextColor(Color.BLACK);
        mTvNoticeInfo.setText(getString(R.string.machines_searching));
        startSearch();
        mPtrFrame.setPtrHandler(this);
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mAdapter = new AdptDeviceChoose(this);
        mRcListView.setLayoutManager(new LinearLayoutManager(this));
        mRcListView.setAdapter(mAdapter);
        // Hides the notice at start; the checkbox click toggles it after that.
        mTvNotice.startAnimation(mAaIn);
    }

    @Override
    public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
        // Allows the pull only when the list is scrolled to its top.
        return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
    }

    @Override
    public void onRefreshBegin(PtrFrameLayout frame) {
        // Clears the old rows first, so only devices found by the new search appear. Case 200 of
        // onMessage ends the refresh.
        mAdapter.clear();
        mTvNoticeInfo.setTextColor(Color.BLACK);
        mTvNoticeInfo.setText(getString(R.string.machines_searching));
        startSearch();
    }

    @Override
    @OnClick({R.id.cb_no_device})
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.cb_no_device:
                if (isChecked) {
                    mTvNotice.startAnimation(mAaIn);
                } else {
                    mTvNotice.startAnimation(mAaOut);
                }
                isChecked = !isChecked;
                break;
        }
    }

    /**
     * Stops the refresh indicator and disables the tapped row. If no reader is bound yet, the
     * reader is opened for binding; otherwise the current one is closed and the chosen one
     * reopened. onMessage case 817 then binds or initialises.
     */
    public void onItemClick(int position) {
        mPtrFrame.refreshComplete();
        choseDevice = mAdapter.getDevizeInfo(position);
        // Re-enables the row tapped before, so only the current row stays disabled.
        if (mVPrevListHolder != null) {
            mVPrevListHolder.setEnabled(true);
        }
        mVListHolder = mRcListView.getLayoutManager().findViewByPosition(position);
        mVListHolder.setEnabled(false);
        holder = (AdptDeviceChoose.ViewHolder) mRcListView.getChildViewHolder(mVListHolder);
        A.e(choseDevice.getName() + "---" + choseDevice.getId() + "---" + AppContext.isDeviceIsBind());
        if (!AppContext.isDeviceIsBind()) {
            A.e("去绑定");
            linkingDevice();
        } else {
            A.e("去初始化前打开设备---" + choseDevice.devizeType);
            mBaseTools.closeDev();
            mBaseTools.startOpenDev(choseDevice);
        }
        // Remembers this row so the next tap can re-enable it.
        mVPrevListHolder = mVListHolder;
    }

    /**
     * Forces Bluetooth mode and maps the chosen model name to a DevizeType before opening. For
     * example, "M35P" and "M35p" both give M35, and "M18" gives LD18. An unlisted name keeps the
     * type the search reported.
     */
    private void linkingDevice() {
        choseDevice.setDevizeMode(DevizeMode.BLUETOOTH);
        switch (AppContext.choseDevice) {
            case "M35":
            case "M35P":
            case "M35p":
                choseDevice.setDevizeType(DevizeType.M35);
                break;
            case "LD18":
            case "M18":
                choseDevice.setDevizeType(DevizeType.LD18);
                break;
            case "C821":
            case "C821e":
            case "C821E":
                choseDevice.setDevizeType(DevizeType.C821);
                break;
            case "I21B":
                choseDevice.setDevizeType(DevizeType.IC);
                break;
            case "P27":
                choseDevice.setDevizeType(DevizeType.DL);
                break;
            case "A19":
                choseDevice.setDevizeType(DevizeType.Qpos);
                break;
            case "MF":
            case "MF60":
                choseDevice.setDevizeType(DevizeType.MF);
                break;
            default:
        }
        A.e("打开" + AppContext.choseDevice);
        mBaseTools.startOpenDev(choseDevice);
    }

    /**
     * Checks the network first. A missing SN or merchant code shows a toast and sends no request.
     * Otherwise a dialog shows and mBindObserver handles the reply.
     */
    private void bindDevice(String sn, String merchantCode) {
        if (!Tools.isNetAvail(getApplicationContext())) {
            Tools.showNetUnavailable(this);
            return;
        }
        if(TextUtils.isEmpty(sn)||TextUtils.isEmpty(merchantCode)){
            Tools.closeDialog();
            Tools.showToast(this,"获取数据失败");
        }else{
            Tools.showDialog(this);
            mMesModel.bindDevice(sn, merchantCode, mBindObserver);
        }
        }

    /**
     * Closes at most one vendor connection, picked by the current device type, then initialises
     * the type for the chosen model name. The first test reads as current M35, or current LD18
     * with an M35 link, or an LD18 link whatever the current type is.
     */
    private void prepareSearch() {
        A.e("搜索设备前准备工作");
        if (AppContext.getCurrDevizeType() ==  DevizeType.M35 || (AppContext.getCurrDevizeType() ==  DevizeType.LD18 &&  Tools.checkBtLink( DevizeType.M35))
                || Tools.checkBtLink(DevizeType.LD18)) {
            AppContext.landiMPOS.closeDevice(new BasicReaderListeners.CloseDeviceListener() {
                @Override
                public void closeSucc() {
                    A.i("close the M35 bluetooth .");
                }
            });
        } else if (AppContext.getCurrDevizeType() ==  DevizeType.C821 && Tools.checkBtLink( DevizeType.C821)) {
            AppContext.controller.stop();
            A.i("close the C821 bluetooth .");
        } else if (AppContext.getCurrDevizeType() ==  DevizeType.ME30 && AppContext.posExist) {
            AppContext.newLandPos.closeDevice(new CloseDeviceListener() {
                @Override
                public void result(int eventId) {
                    // An eventId of 0 means the close worked. Any other code is looked up in
                    // msgCodeMap under CodeType.NL, but only for the log.
                    if (eventId == 0) {
                        A.i("close the ME30 bluetooth .");
                    } else {
                        A.i("close the ME30 bluetooth failed eventId:" + AppContext.msgCodeMap.getByCode(eventId, CodeType.NL));
                    }
                }
            });
        } else if (AppContext.getCurrDevizeType() ==  DevizeType.TY && AppContext.lfMposApi != null) {
            AppContext.lfMposApi.TYMposCloseDevice(new com.whty.lfmposlib.listener.CloseDeviceListener() {
                @Override
                public void onError(int i, String s) {

                }

                @Override
                public void closeSucc() {

                }
            });
        }else if(AppContext.getCurrDevizeType() ==  DevizeType.Qpos && AppContext.qpos != null){
            AppContext.qpos.disconnectBT();
        } else if(AppContext.getCurrDevizeType() ==  DevizeType.IC && AppContext.AcApi != null){
            AppContext.AcApi.acI21bCloseDevice(new com.dornenex.pos.listener.CloseDeviceListener() {
                @Override
                public void closeSucc() {

                }
            });
        } else if(AppContext.getCurrDevizeType() ==  DevizeType.DL && AppContext.dlController != null){
            AppContext.dlController.closeDevice(new com.zaldalia.p27.lib.lefu.CloseDeviceListener() {
                @Override
                public void closeSucc() {

                }
            });
        } else if(AppContext.getCurrDevizeType() ==  DevizeType.MF && AppContext.mfapi != null){
            // For MF the current connection is only logged, not closed.
            A.i("AppContext.getCurrDevizeType()"+AppContext.getCurrDevizeType());
        }
        A.i("chooseDev"+AppContext.choseDevice);
        // Model names map to types; for example, "C821E" gives C821 and "TY633" gives TY. "NULL"
        // initialises nothing, and any other name shows a toast.
        if ("M35".equals(AppContext.choseDevice)|| "M35p".equals(AppContext.choseDevice)) {
            AppContext.initDevice(this,  DevizeType.M35);
        } else if ("M18".equals(AppContext.choseDevice)|| "LD18".equals(AppContext.choseDevice)) {
            AppContext.initDevice(this,  DevizeType.LD18);
        } else if ("N38".equals(AppContext.choseDevice)) {
            AppContext.initDevice(this,  DevizeType.N38);
        } else if ("C821".equals(AppContext.choseDevice)|| "C821E".equals(AppContext.choseDevice)) {
            AppContext.initDevice(this,  DevizeType.C821);
        } else if ("ME30".equals(AppContext.choseDevice)) {
            AppContext.initDevice(this,  DevizeType.ME30);
        } else if ("M188".equals(AppContext.choseDevice)) {
            AppContext.initDevice(this,  DevizeType.M188);
        } else if ("TY633".equals(AppContext.choseDevice)) {
            AppContext.initDevice(this,  DevizeType.TY);
        } else if ("A19".equals(AppContext.choseDevice)) {
            AppContext.initDevice(this,  DevizeType.Qpos);
        } else if ("I21B".equals(AppContext.choseDevice)) {
            AppContext.initDevice(this,  DevizeType.IC);
        } else if ("P27".equals(AppContext.choseDevice)) {
            AppContext.initDevice(this,  DevizeType.DL);
        } else if ("MF60".equals(AppContext.choseDevice)) {
            AppContext.initDevice(this,  DevizeType.MF);
        } else if ("NULL".equals(AppContext.choseDevice)) {
            // no device chosen, nothing to initialise
        } else {
            Tools.showToast(this, "unknown device:" + AppContext.choseDevice);
        }
    }

    /**
     * Creates a new vendor tools instance each time, so a pull-to-refresh also replaces
     * mBaseTools. Each model gets its own search key; for example, "A19" uses QpsTools with
     * "MPOS", and "I21B" uses IcTools with "AC".
     */
    private void startSearch() {
        A.e("开始搜索设备");
        if ("M35".equals(AppContext.choseDevice) || "M35p".equals(AppContext.choseDevice)) {
            mBaseTools = new LandiTools(this);
            mBaseTools.startSearchBlueTooth("M35");
        } else if ("M18".equals(AppContext.choseDevice) || "LD18".equals(AppContext.choseDevice)) {
            mBaseTools = new LandiTools(this);
            mBaseTools.startSearchBlueTooth("LD18");
        } else if ("C821".equals(AppContext.choseDevice) || "C821E".equals(AppContext.choseDevice)) {
            mBaseTools = new CenterBtTools(this);
            mBaseTools.startSearchBlueTooth("C821");
        } else if ("ME30".equals(AppContext.choseDevice)) {
            mBaseTools = new NewLandTools(this);
            mBaseTools.startSearchBlueTooth("ME30");
        } else if ("TY633".equals(AppContext.choseDevice)) {
            mBaseTools = new TyTools(this);
            mBaseTools.startSearchBlueTooth("TY");
        } else if("A19".equals(AppContext.choseDevice)){
            mBaseTools = new QpsTools(this);
            mBaseTools.startSearchBlueTooth("MPOS");
        } else if("I21B".equals(AppContext.choseDevice)){
            mBaseTools = new IcTools(this);
            mBaseTools.startSearchBlueTooth("AC");
        } else if("P27".equals(AppContext.choseDevice)){
            mBaseTools = new DongLianTools(this);
            mBaseTools.startSearchBlueTooth("P27");
        } else if("MF60".equals(AppContext.choseDevice)){
            mBaseTools = new MFTools(this);
            mBaseTools.startSearchBlueTooth("MF60");
        } else if ("NULL".equals(AppContext.choseDevice)) {
            // no device chosen, nothing to search for
        } else {
            Tools.showToast(this, "unknown device:" + AppContext.choseDevice);
        }
    }

    /**
     * Adds each DevizeInfo posted during a search as a new row, on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DevizeInfo info) {
        mAdapter.addDevize(info);
    }

    /**
     * Drives the bind and init steps from Message codes on the main thread. The failure codes
     * re-enable the tapped row so it can be tried again, 200 ends a search, 817 means the reader
     * opened, 500 means it bound, and 100 means init finished.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(Message msg) {
        switch (msg.what) {
            case 818:
                mVListHolder.setEnabled(true);
                String errorMsg = (String) msg.obj;
                mTvNoticeInfo.setTextColor(Color.RED);
                mTvNoticeInfo.setText("打开设备失败，原因：" + errorMsg);
                holder.ivLoading.setVisibility(View.GONE);
                holder.ivLoading.clearAnimation();
                break;
            case 1:
                // Only records that the parameter update succeeded; the screen does not change.
                AppContext.setUpdateArgsSucc(this, true);
                break;
            case -1:
                mVListHolder.setEnabled(true);
                AppContext.setUpdateArgsSucc(this, false);
                // Saves a new DevizeInfo that holds only the chosen reader's type and mode.
                DevizeInfo devizeInfo = new DevizeInfo(choseDevice.getDevizeType(), choseDevice.getDevizeMode());
                AppContext.setDeviceInfo(true, devizeInfo, this);
                mTvNoticeInfo.setTextColor(Color.RED);
                mTvNoticeInfo.setText("设备初始化失败，原因：" + msg.obj);
                holder.ivLoading.setVisibility(View.GONE);
                holder.ivLoading.clearAnimation();
                break;
            case -100:
                mVListHolder.setEnabled(true);
                AppContext.setInitSuccess(this, false);
                String initfailereason = (String) msg.obj;
                mTvNoticeInfo.setTextColor(Color.RED);
                mTvNoticeInfo.setText("设备初始化失败，原因：" + initfailereason);
                holder.ivLoading.setVisibility(View.GONE);
                holder.ivLoading.clearAnimation();
                break;
            case -2:
                mVListHolder.setEnabled(true);
                AppContext.setInitSuccess(this, false);
                String signfailereason = (String) msg.obj;
                A.e("返回初签到失败原因" + signfailereason);
                // The failure text is shown only when the reason does not contain the
                // bind_dev_delay10 text. When it does, or when the reason is null, the row is
                // re-enabled but the text and spinner stay as they were.
                if (signfailereason != null && !signfailereason.contains(getString(R.string.bind_dev_delay10))) {
                    mTvNoticeInfo.setTextColor(Color.RED);
                    mTvNoticeInfo.setText("设备初始化失败，原因：" + msg.obj);
                    holder.ivLoading.setVisibility(View.GONE);
                    holder.ivLoading.clearAnimation();
                }
                break;
            case -300:
                mVListHolder.setEnabled(true);
                break;
            case 200:
                // Reports the result by whether any row was added, then closes the pull-to-refresh
                // header.
                if (mAdapter.mDataList.size() > 0) {
                    mTvNoticeInfo.setTextColor(Color.BLACK);
                    mTvNoticeInfo.setText("搜索设备完成");
                } else {
                    mTvNoticeInfo.setTextColor(Color.RED);
                    mTvNoticeInfo.setText("未发现设备，请下拉重试");
                }
                mPtrFrame.refreshComplete();
                break;
            case 817:
                // A bound reader goes straight to init. Otherwise it is bound with the stored SN
                // and customer number, and the reply arrives as 500 or -500.
                if (AppContext.isDeviceIsBind()) {
                    mTvNoticeInfo.setTextColor(Color.BLACK);
                    mTvNoticeInfo.setText("正在初始化设备");
                    holder.ivLoading.setVisibility(View.GONE);
                    holder.ivLoading.clearAnimation();
                    mBaseTools.startInit();
                } else {
                    mTvNoticeInfo.setTextColor(Color.BLACK);
                    mTvNoticeInfo.setText("正在绑定设备");
                    holder.ivLoading.setVisibility(View.GONE);
                    holder.ivLoading.clearAnimation();
                    A.i("获取sn成功，去绑定机具");
                    bindDevice(AppContext.getSn(), AppContext.getCustomerNo());
                }
                break;
            case -500:
                mVListHolder.setEnabled(true);
                String reason = (String) msg.obj;
                mTvNoticeInfo.setTextColor(Color.RED);
                mTvNoticeInfo.setText("绑定设备失败，原因：" + reason);
                holder.ivLoading.setVisibility(View.GONE);
                holder.ivLoading.clearAnimation();
                break;

            case 500:
                // Saves the reader's id and name with the bind state and starts DevStatcSrvc. It
                // then uploads the reader details, with the result only logged, and starts the
                // countdown that retries startInit.
                AppContext.setDeviceIsBind(this, true);
                AppContext.setUserDevizeType(this, AppContext.choseDevice);
                AppContext.setMachineUniqueID(this, choseDevice.getId());
                AppContext.setDevName(this, choseDevice.getName());
                startService(new Intent(this, DevStatcSrvc.class));
                mTvNoticeInfo.setTextColor(Color.BLACK);
                mTvNoticeInfo.setText(R.string.machines_bind_success);
                holder.ivLoading.setVisibility(View.GONE);
                holder.ivLoading.clearAnimation();
                mMesModel.updateDevice(AppContext.getSn(), AppContext.getCustomerNo(), choseDevice.getId(), choseDevice.getName(), mbindUploadObserver);
                mTimer.start();
                break;

            case 300:
                mTvNoticeInfo.setTextColor(Color.BLACK);
                mTvNoticeInfo.setText("正在绑定设备");
                holder.ivLoading.setVisibility(View.GONE);
                holder.ivLoading.clearAnimation();
                break;

            case 100:
                A.i("初始化成功返回");
                // With no network this returns early. No upload is sent and the countdown keeps
                // running.
                if (!Tools.isNetAvail(getApplicationContext())) {
                    Tools.showNetUnavailable(this);
                    return;
                }
                Tools.showDialog(this);
                // mUploadObserver opens UIBindList once this upload succeeds.
                mMesModel.updateDevice(AppContext.getSn(), AppContext.getCustomerNo(), choseDevice.getId(), choseDevice.getName(), mUploadObserver);
                mTvNoticeInfo.setTextColor(Color.BLACK);
                mTvNoticeInfo.setText("机具初始化成功");
                holder.ivLoading.setVisibility(View.GONE);
                holder.ivLoading.clearAnimation();
                // Cancelling stops the ticks from calling startInit again. Setting the field to
                // null keeps destroy from cancelling it twice.
                if (null != mTimer) {
                    mTimer.cancel();
                    mTimer = null;
                }
                break;
            default:
        }
    }

    @Override
    public void destroy() {
        // Cancelling here keeps ticks from writing to views after the screen is gone.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mBaseTools != null) {
            // Stops the Bluetooth search using the chosen model name.
            mBaseTools.stopSearchBlueTooth(AppContext.choseDevice);
        }

    }
}
