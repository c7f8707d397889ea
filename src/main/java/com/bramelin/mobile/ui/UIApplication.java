/*
 * Shows the app's service entries and sends each tap either straight to a web or profit screen or
 * through a chain of device checks before a card-reader flow starts. Each resume asks the server
 * for the customer's devices, and mFindObserver turns the reply into the shared isHasDevice and
 * devizeInfo fields, plus device values stored in AppContext. The credit, transfer and balance
 * taps read those fields through initSuccess and then Tools.IsInitialize and Tools.IsCheck, so
 * they depend on that reply having arrived. The balance flow then picks a swipe-and-PIN screen or
 * a Bluetooth connect by the current device type.
 */
package com.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.welvimex.tech.api.dao.EventListener;

import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.activity.machines.UIDeviceList;
import com.bramelin.mobile.model.MobileExtraserverModel;
import com.bramelin.mobile.qpos.QPSwipAndPIN;
import com.bramelin.mobile.qpos.QpsTools;
import com.bramelin.mobile.ui.dralero.CenterBtTools;
import com.bramelin.mobile.ui.dralero.STSwipAndPIN;
import com.bramelin.mobile.ui.common.CCPBMain;
import com.bramelin.mobile.ui.dl.DLSwipAndPIN;
import com.bramelin.mobile.ui.dl.DongLianTools;
import com.bramelin.mobile.ui.ic.ICSwipAndPIN;
import com.bramelin.mobile.ui.ic.IcTools;
import com.bramelin.mobile.ui.landi.LDSwipAndPIN;
import com.bramelin.mobile.ui.landi.LandiTools;
import com.bramelin.mobile.ui.mf.MFSwipAndPIN;
import com.bramelin.mobile.ui.mf.MFTools;
import com.bramelin.mobile.ui.n38.N38SwipAndPIN;
import com.bramelin.mobile.ui.newland.NLSwipAndPIN;
import com.bramelin.mobile.ui.newland.NewLandTools;
import com.bramelin.mobile.ui.ty.TYSwipAndPIN;
import com.bramelin.mobile.ui.ty.TyTools;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.vo.DevizeInfo;
import com.bramelin.mobile.utils.vo.DevizeMode;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.bramelin.okhttp.responseBean.DeviceInfoListBean;
import com.bramelin.okhttp.responseBean.FindDeviceInfoBean;
import com.bramelin.okhttp.retrofit.SimpleObserver;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

/**
 * 应用界面
 */
public class UIApplication extends Activity implements View.OnClickListener {
    /**
     * Passed as the event id to Tools.dataCount on every tap, with the tapped entry's label as the
     * value.
     */
    private String event_id = "application_page";
    /**
     * Written only by mFindObserver: 1 when a device with a MAC or complete local device data is
     * found, -1 when server entries lacked a MAC, and it stays 0 until then; initSuccess reads it
     * to decide whether to open the device list.
     */
    private int isHasDevice = 0;
    /**
     * Stays null until mFindObserver builds it; the guarded taps pass it to Tools.IsInitialize and
     * Tools.IsCheck.
     */
    private DevizeInfo devizeInfo;
    private MobileExtraserverModel mExtraserverModel;
    /**
     * Holds the last non-empty device list from the server; the observer loop walks it.
     */
    private ArrayList<FindDeviceInfoBean> mDeviceList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.application_home);
        // Created in onCreate because onResume, which always runs after onCreate, uses it for the
        // device lookup.
        mExtraserverModel = new MobileExtraserverModel(this);
        initView();
    }

    private void initView() {
        findViewById(R.id.tv_header_left_btn).setVisibility(View.GONE);
        TextView title = (TextView) findViewById(R.id.tv_header_title);
        title.setText("应用");
        View headLine = findViewById(R.id.v_header_line);
        headLine.setVisibility(View.VISIBLE);
        ImageView iv_jiaotong = (ImageView) findViewById(R.id.iv_jiaotong);
        ImageView iv_credit = (ImageView) findViewById(R.id.iv_credit);
        ImageView iv_card_trans = (ImageView) findViewById(R.id.iv_card_trans);
        ImageView iv_balance = (ImageView) findViewById(R.id.iv_balance);
        ImageView iv_hqb = (ImageView) findViewById(R.id.iv_hqb);
        // All five entries share onClick, which tells them apart by view id.
        iv_jiaotong.setOnClickListener(this);
        iv_credit.setOnClickListener(this);
        iv_card_trans.setOnClickListener(this);
        iv_balance.setOnClickListener(this);
        iv_hqb.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The credit, transfer and balance branches run the device checks before acting; the web
        // card application and profit branches open their screens directly.
        switch (v.getId()) {
            //交通银行在线办卡
            case R.id.iv_jiaotong:
                Tools.dataCount(this, event_id, "application", "交通银行在线办卡");
                // Keeps its initial value if decoding throws, so the web screen is still started
                // and the extra is still set.
                String decode = "";
                try {
                    // URLDecoder.decode with a charset name declares UnsupportedEncodingException,
                    // so the call must be wrapped even though GBK is named here.
                    decode = URLDecoder.decode("https://creditcardapp.bankcomm.com/applynew/front/apply/track/record.html?trackCode=TRACK_CODE", "gbk");
                } catch (UnsupportedEncodingException e) {
                    A.e("unsupported encoding exception" + e);
                }
                A.i(decode + "--decode");
                // The decoded address travels to UIAdService under the "webcm" extra.
                Intent intent = new Intent(this, UIAdService.class);
                intent.putExtra("webcm", decode);
                startActivity(intent);
                break;
            //信用卡还款
            case R.id.iv_credit:
                Tools.dataCount(this, event_id, "application", "信用卡还款");
                // The device is set up with the current type before the checks; the && chain stops
                // at the first false, so Tools.IsInitialize runs only when initSuccess returns
                // true, and Tools.IsCheck only after both pass.
                AppContext.initDevice(this, AppContext.getCurrDevizeType());
                if (initSuccess() && Tools.IsInitialize(this, devizeInfo)) {
                    if (Tools.IsCheck(this, devizeInfo)) {
                        processXYKHK();
                    }
                }
                break;
            //卡卡转账
            case R.id.iv_card_trans:
                Tools.dataCount(this, event_id, "application", "卡卡转账");
                AppContext.initDevice(this, AppContext.getCurrDevizeType());
                // Same gate as the credit branch; once it passes, the transfer flow starts at
                // UIImportCodeActivity.
                if (initSuccess() && Tools.IsInitialize(this, devizeInfo)) {
                    if (Tools.IsCheck(this, devizeInfo)) {
                        Intent swIntent = new Intent(this, UIImportCodeActivity.class);
                        startActivity(swIntent);
                    }
                }
                break;
            //余额查询
            case R.id.iv_balance:
                Tools.dataCount(this, event_id, "application", "余额查询");
                // With no current type, only initDevice runs. It opens the device list when the
                // user has no device type or "N", and otherwise only may set the single-device
                // flag, so the tap does nothing further.
                if (AppContext.getCurrDevizeType() == DevizeType.NULL) {
                    initDevice();
                } else {
                    AppContext.initDevice(this, AppContext.getCurrDevizeType());
                    if (initSuccess() && Tools.IsInitialize(this, devizeInfo)) {
                        if (Tools.IsCheck(this, devizeInfo)) {
                            processYECX();
                        }
                    }
                }
                break;
            //利息宝
            case R.id.iv_hqb:
                Tools.dataCount(this, event_id, "application", "利息宝");
                // The profit screen gets from=true and isNotification=false.
                Intent intHqb = new Intent(this, UIHQBProfit.class);
                intHqb.putExtra("from", true);
                intHqb.putExtra("isNotification", false);
                startActivity(intHqb);
                break;
            default:
                break;
        }
    }

    /**
     * Checks network, then AppContext.isInitSuccess, then picks a flow by the current device type.
     * For each Bluetooth reader, a missing link means building that vendor's tool and calling
     * connect(true, 202); an existing link means starting its swipe-and-PIN screen with
     * businessType 41.
     */
    private void processYECX() {
        if (!Tools.isNetAvail(this)) {
            Tools.toastNoNetWork(this);
        } else if (!AppContext.isInitSuccess()) {
            Tools.toastDeviceNotInit(this);
        } else {
            // N38 sits outside the else-if chain below. With a device present it calls reqSwipe
            // and then passes through the chain, which has no N38 case; without one it shows a
            // toast and returns.
            if (AppContext.getCurrDevizeType() == DevizeType.N38) {
                if (AppContext.posExist) {
                    reqSwipe();
                } else {
                    Tools.showToast(this, getString(R.string.connect_device_tips));
                    return;
                }
            }
            if (AppContext.getCurrDevizeType() == DevizeType.M35 || AppContext.getCurrDevizeType() == DevizeType.LD18) {
                // M35 and LD18 share this branch and both test the link state recorded for M35,
                // then use the Landi tools and screen.
                if (!Tools.checkBtLink(DevizeType.M35)) {
                    LandiTools landiTools = new LandiTools(this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
                    landiTools.connect(true, 202);
                } else {
                    Intent intent = new Intent(this, LDSwipAndPIN.class);
                    intent.putExtra("businessType", 41);
                    startActivity(intent);
                }
            } else if (AppContext.getCurrDevizeType() == DevizeType.C821) {
                if (!Tools.checkBtLink(DevizeType.C821)) {
                    CenterBtTools draleroTools = new CenterBtTools(this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
                    draleroTools.connect(true, 202);
                } else {
                    Intent intent = new Intent(this, STSwipAndPIN.class);
                    intent.putExtra("businessType", 41);
                    startActivity(intent);
                }
            } else if (AppContext.getCurrDevizeType() == DevizeType.ME30) {
                if (!Tools.checkBtLink(DevizeType.ME30)) {
                    NewLandTools newLandTools = new NewLandTools(this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
                    newLandTools.connect(true, 202);
                } else {
                    Intent intent = new Intent(this, NLSwipAndPIN.class);
                    intent.putExtra("businessType", 41);
                    startActivity(intent);
                }
            } else if (AppContext.getCurrDevizeType() == DevizeType.TY) {
                if (!Tools.checkBtLink(DevizeType.TY)) {
                    TyTools tyTools = new TyTools(this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
                    tyTools.connect(true, 202);
                } else {
                    Intent intent = new Intent(this, TYSwipAndPIN.class);
                    intent.putExtra("businessType", 41);
                    startActivity(intent);
                }
            } else if (AppContext.getCurrDevizeType() == DevizeType.Qpos) {
                if (!Tools.checkBtLink(DevizeType.Qpos)) {
                    QpsTools qpsTools = new QpsTools(this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
                    qpsTools.connect(true, 202);
                } else {
                    Intent intent = new Intent(this, QPSwipAndPIN.class);
                    intent.putExtra("businessType", 41);
                    startActivity(intent);
                }
            } else if (AppContext.getCurrDevizeType() == DevizeType.IC) {
                if (!Tools.checkBtLink(DevizeType.IC)) {
                    IcTools icTools = new IcTools(this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
                    icTools.connect(true, 202);
                } else {
                    Intent intent = new Intent(this, ICSwipAndPIN.class);
                    intent.putExtra("businessType", 41);
                    startActivity(intent);
                }
            } else if (AppContext.getCurrDevizeType() == DevizeType.DL) {
                if (!Tools.checkBtLink(DevizeType.DL)) {
                    DongLianTools dongLianTools = new DongLianTools(this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
                    dongLianTools.connect(true, 202);
                } else {
                    Intent intent = new Intent(this, DLSwipAndPIN.class);
                    intent.putExtra("businessType", 41);
                    startActivity(intent);
                }
            } else if (AppContext.getCurrDevizeType() == DevizeType.MF) {
                if (!Tools.checkBtLink(DevizeType.MF)) {
                    MFTools mFTools = new MFTools(this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
                    mFTools.connect(true, 202);
                } else {
                    Intent intent = new Intent(this, MFSwipAndPIN.class);
                    intent.putExtra("businessType", 41);
                    startActivity(intent);
                }
            } else if (AppContext.getCurrDevizeType() == DevizeType.M188) {
                // M188 only gets a warning toast; a type matched by no branch, NULL included, does
                // nothing.
                Tools.showToast(this, getString(R.string.kc_warm_yecx));
            }
        }
    }

    /**
     * Asks the N38 reader for a card swipe with fixed arguments; the listener is called back later
     * with a state code or a timeout flag.
     */
    public void reqSwipe() {

        AppContext.deviceDao.reqSwipeCardListener("123456", "", "123", 2, 3, new EventListener.SwiperCardListener() {
            @Override
            public void swipeCard(int state) {
                // State 0 opens the N38 swipe-and-PIN screen with businessType 41; -2, -3 and -4
                // each show their own error toast; any other state is ignored.
                switch (state) {
                    case 0:
                        Intent intent = new Intent(UIApplication.this, N38SwipAndPIN.class);
                        intent.putExtra("businessType", 41);
                        startActivity(intent);
                        break;
                    case -3:
                        Tools.showToast(UIApplication.this, getString(R.string.error_amount_too_large));
                        break;
                    case -2:
                        Tools.showToast(UIApplication.this, getString(R.string.device_not_active));
                        break;
                    case -4:
                        Tools.showToast(UIApplication.this, getString(R.string.keys_error));
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void isTimeout(boolean timeout) {
                // A false timeout flag does nothing.
                if (timeout) {
                    Tools.showToast(UIApplication.this, getString(R.string.pos_standby));
                }

            }
        });
    }


    /**
     * After the network check, M188 gets a warning toast and every other type opens CCPBMain.
     */
    private void processXYKHK() {
        if (!Tools.isNetAvail(this)) {
            Tools.toastNoNetWork(this);
        } else {
            if (AppContext.getCurrDevizeType() == DevizeType.M188) {
                Tools.showToast(this, getString(R.string.kc_warm_xykhk));
            } else {
                Intent intent = new Intent(this, CCPBMain.class);
                startActivity(intent);
            }
        }
    }

    /**
     * Returns true only when initDevice passes and isHasDevice is 1. For any other value it opens
     * the device list and returns false. Example: the last reply had only entries without a MAC,
     * so isHasDevice is -1 and the list opens with isShow=true.
     */
    private boolean initSuccess() {

        // When initDevice() returns false it has already opened the device list itself, so this
        // returns false without opening the list a second time.
        if (!initDevice()) {
            return false;
        }
        if (isHasDevice == 1) {
            return true;
        }

        // Only 0, 1 and -1 are ever assigned, so this point is reached with -1 or 0.
        Intent intent = new Intent();
        intent.setClass(this, UIDeviceList.class);
        if (isHasDevice == -1) {
            intent.putExtra("isShow", true);
        } else if (isHasDevice == 0) {
            // With no device found, the stored bind flag is cleared before the list opens with
            // isShow=false.
            AppContext.setDeviceIsBind(this, false);
            intent.putExtra("isShow", false);
        }

        startActivity(intent);

        return false;
    }

    /**
     * Returns false and opens the device list when the user's device type is empty or "N"; any
     * other value passes.
     */
    private boolean initDevice() {
        if (TextUtils.isEmpty(AppContext.getUserDevizeType()) || "N".equals(AppContext.getUserDevizeType())) {
            Intent intent = new Intent(this, UIDeviceList.class);
            startActivity(intent);
            return false;
        } else {
            // The stored type is a comma-separated list: "X" gives one element and sets
            // isBindOneDevice to true, while "X,Y" gives two and leaves the flag as it was.
            // Nothing here ever sets the flag back to false.
            String[] deviceTypes = AppContext.getUserDevizeType().split(",");
            if (deviceTypes.length == 1) {
                A.i("only one device:" + deviceTypes[0]);
                AppContext.isBindOneDevice = true;

            }
            return true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page start and resume are paired with the page end and pause calls in onPause.
        MobclickAgent.onPageStart(getLocalClassName());
        MobclickAgent.onResume(this);
        // Runs on every resume, so the device state is refreshed after returning from the device
        // list; the reply arrives later in mFindObserver.
        mExtraserverModel.findDeviceInfo(AppContext.getCustomerNo(), mFindObserver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getLocalClassName());
        MobclickAgent.onPause(this);
    }

    /**
     * Turns the server's device list into isHasDevice and devizeInfo and stores the chosen device
     * in AppContext.
     */
    private SimpleObserver<DeviceInfoListBean> mFindObserver = new SimpleObserver<DeviceInfoListBean>() {
        @Override
        public void onNext(DeviceInfoListBean response) {
            // The dialog is closed before the error code is checked, so it also closes on a failed
            // reply.
            Tools.closeDialog();
            // Only code "00" with a non-empty list changes anything; otherwise isHasDevice and
            // devizeInfo keep their earlier values.
            if ("00".equals(response.errCode)) {
                if (response.getPosList() != null && !response.getPosList().isEmpty()) {
                    mDeviceList = response.getPosList();
                    // The server list is applied only when some local device value is missing or
                    // the type is NULL; otherwise the stored values are reused as they are.
                    if (TextUtils.isEmpty(AppContext.getSn()) || TextUtils.isEmpty(AppContext.getDevUniqueID()) || TextUtils.isEmpty(AppContext.getDevName()) || AppContext.getCurrDevizeType() == DevizeType.NULL) {
                        // Each entry overwrites the stored SN and type, and the loop stops at the
                        // first entry with a MAC after setting 1. Example: [no MAC, MAC] sets -1
                        // for the first, then 1 for the second and returns. If no entry has a MAC,
                        // the loop ends at -1 with the last entry's SN and type stored.
                        for (FindDeviceInfoBean deviceBean : mDeviceList) {
                            AppContext.setSn(UIApplication.this, deviceBean.getPosSn());
                            AppContext.setCurrDevizeType(UIApplication.this, DevizeType.getDevizeTypeFromName(deviceBean.getType()));
                            if (!TextUtils.isEmpty(deviceBean.getPosMac())) {
                                AppContext.setMachineUniqueID(UIApplication.this, deviceBean.getPosMac());
                                AppContext.setDevName(UIApplication.this, deviceBean.getPosName());
                            }
                            devizeInfo = new DevizeInfo(AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH);
                            // Name and id are read after this entry's MAC and name are stored
                            // above, so devizeInfo carries this entry's values when it has a MAC.
                            devizeInfo.setName(AppContext.getDevName());
                            devizeInfo.setId(AppContext.getMachineUniqueID());
                            // Each pass saves its devizeInfo to AppContext, so when the loop runs
                            // through the whole list, the last entry's info is the one that
                            // remains.
                            AppContext.setDeviceInfo(false, devizeInfo, UIApplication.this);
                            if (!TextUtils.isEmpty(deviceBean.getPosMac())) {
                                isHasDevice = 1;
                                return;
                            } else {
                                isHasDevice = -1;
                            }
                        }
                    } else {
                        A.e("使用本地存储的设备信息");
                        A.e("AppContext.getSn()＝＝＝＝＝＝＝" + AppContext.getSn());
                        A.e("AppContext.getMachineUniqueID()＝＝＝＝＝＝＝" + AppContext.getMachineUniqueID());
                        A.e("AppContext.getDevName()＝＝＝＝＝＝＝" + AppContext.getDevName());
                        A.e("AppContext.getCurrDevizeType()＝＝＝＝＝＝＝" + AppContext.getCurrDevizeType());
                        // Complete local data counts as a bound device without looking at the
                        // server list contents.
                        isHasDevice = 1;
                        devizeInfo = new DevizeInfo(AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH);
                        devizeInfo.setName(AppContext.getDevName());
                        devizeInfo.setId(AppContext.getMachineUniqueID());
                        AppContext.setDeviceInfo(false, devizeInfo, UIApplication.this);
                    }
                }
            }
        }
    };
}
