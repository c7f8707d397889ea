/*
 * Checks an external device through the callbacks of a DeviceImpl and reports progress in a
 * dialog. Device callbacks post message codes to one Handler, which drives the chain: plug-in
 * shows the dialog, detection registers a customer code, a match reads the SN, and then the SN is
 * either broadcast when binding, sent to the initialization screen when it differs from the stored
 * one or init is incomplete, or followed by a read of batch and tracking numbers before success is
 * shown. Most steps act only while enable is true; enable(Activity) has to come before anything
 * that uses the dialog or activity, and disable() closes and drops the dialog. Results go into
 * AppContext static fields.
 */
package com.lansavex.bramelin.mobile.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.welvimex.tech.api.dao.EventListener;
import cn.welvimex.tech.api.dao.impl.DeviceImpl;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.ui.n38.InitializationN38;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;

public class MeCheckDialog {

    // 设备已拔下
    private static final int DEVICE_PLUGOUT = -1;
    // 已插入，需要检测设备
    private static final int CHECKED_DEVICE = 1;
    // 已插入，未检测到设备
    private static final int CHECK_FAILED = -10;
    // 客户编号已匹配
    private static final int CUSTOMER_ID_MATCHED = 20;
    // 设备已插入
    private static final int DEVICE_PLUGIN = 0;
    // 检测超时
    private static final int CHECKED_TIMEOUT = -2;
    // 检测成功
    private static final int CHECK_SUCCESS = 10;
    // 需要初始化
    private static final int NEED_INIT = 30;
    // 关闭对话框
    private static final int CLOSE_DIALOG = -100;

    /**
     * Set by enable(); the SN broadcast and the launch of the initialization screen go through it.
     */
    private Activity activity;
    private MyDialog dialog;

    // 是否允许handler运行
    private boolean enable = false;


    /**
     * Replaces the shared AppContext.deviceDao, which every later device call in this class uses.
     */
    public MeCheckDialog(Context cxt) {
        AppContext.deviceDao = new DeviceImpl(cxt);
        // The handler field initializer runs before this constructor body, so handler is already
        // set when the listener is registered.
        AppContext.deviceDao.getHeadSetStateListener(new EventListener.HeadSetStateListener() {

            @Override
            public void getHeadSetState(int headsetID) {
                // States -1 and 0 are dropped while disabled, but plug-out (1) and detection (2)
                // are always forwarded, so posExist is still updated and customer-code
                // registration still runs.
                switch (headsetID) {
                    case -1:
                        if (enable) {
                            MeA.i("debug-checked_timeout");
                            handler.sendEmptyMessage(CHECKED_TIMEOUT);
                        }
                        break;
                    case 0:
                        if (enable) {
                            MeA.i("debug-device_plugin");
                            handler.sendEmptyMessage(DEVICE_PLUGIN);
                        }
                        break;
                    case 1:
                        MeA.i("debug-device_plugout");
                        handler.sendEmptyMessage(DEVICE_PLUGOUT);
                        break;
                    case 2:
                        MeA.i("debug-checked_device");
                        handler.sendEmptyMessage(CHECKED_DEVICE);
                        break;
                    default:
                        break;
                }
            }
        });
    }


    /**
     * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
     * creates this object and all dialog updates run there.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DEVICE_PLUGOUT:
                    MeA.i("debug-handle device_plugout");
                    AppContext.posExist = false;
                    if (enable)
                        dialog.closeAndInit();
                    break;
                case CHECKED_DEVICE:
                    MeA.i("debug-handle checked_device");
                    checkedDevice();
                    break;
                case CHECK_FAILED:
                    if (enable) {
                        dialog.showFailed();
                        // The failure view stays up for 1000 ms before CLOSE_DIALOG closes the
                        // dialog and restores the checking layout; the timeout and success cases
                        // use the same delay.
                        handler.sendEmptyMessageDelayed(CLOSE_DIALOG, 1000);
                    }
                    break;
                case CHECKED_TIMEOUT:
                    MeA.i("debug-handle checked_timeout");
                    // posExist is cleared even when disabled, so AppContext reflects the timeout
                    // regardless of the dialog.
                    AppContext.posExist = false;
                    if (enable) {
                        dialog.showFailed();
                        handler.sendEmptyMessageDelayed(CLOSE_DIALOG, 1000);
                    }
                    break;
                case DEVICE_PLUGIN:
                    if (enable)
                        dialog.show();
                    break;
                case CUSTOMER_ID_MATCHED:
                    MeA.i("debug-handle customer_id_matched");
                    if (enable)
                        fetchSn();
                    break;
                case CHECK_SUCCESS:
                    MeA.i("debug-handle check success!");
                    if (enable) {
                        dialog.showSuccess();
                        handler.sendEmptyMessageDelayed(CLOSE_DIALOG, 1000);
                    }
                    break;
                case CLOSE_DIALOG:
                    if (enable)
                        dialog.closeAndInit();
                    break;
                case NEED_INIT:
                    MeA.i("debug-handle init");
                    if (enable) {
                        dialog.showSuccess();
                        // 延迟让对话框保持
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!enable)
                                    return;
                                Intent i = new Intent(activity, InitializationN38.class);
                                activity.startActivity(i);
                                dialog.closeAndInit();
                            }
                        }, 1000);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private void checkedDevice() {
        // Passes a fixed customer code; the callback stores the result in posExist and, only when
        // enabled, posts CUSTOMER_ID_MATCHED on a match or CHECK_FAILED otherwise.
        AppContext.deviceDao.registerCustomerCode("0004", new EventListener.RegisterCustomerListener() {
            @Override
            public void isChecked(boolean result) {
                AppContext.posExist = result;
                MeA.i("debug-checkDialog 01 enable:" + enable);
                if (enable) {
                    if (result)
                        handler.sendEmptyMessage(CUSTOMER_ID_MATCHED);
                    else
                        handler.sendEmptyMessage(CHECK_FAILED);
                }
                // The device reset runs whether or not the dialog is enabled, but is skipped when
                // offlineConsume is set.
                if (!AppContext.offlineConsume) {
                    boolean reset = MeTools.resetDevice(MeDevizeType.N38);
                    MeA.i("check-device reset:" + reset);
                }
            }
        });
    }

    private void fetchSn() {
        AppContext.deviceDao.getSnListener(new EventListener.SnListener() {

            @Override
            public void getSnTimeout(boolean isTimeout) {
                if (isTimeout) {
                    handler.sendEmptyMessage(CHECK_FAILED);
                    MeA.e("CheckDialog-getSnTimeout");
                }
            }

            @Override
            public void getSN(String sn) {
                // In binding mode the SN is broadcast with action check_ok_action and extra key
                // g-s, and no stored-SN comparison or batch read follows.
                if (AppContext.isBinding) {
                    Intent intent = new Intent();
                    intent.putExtra("g-s", sn);
                    intent.setAction("check_ok_action");
                    activity.sendBroadcast(intent);
                    handler.sendEmptyMessage(CHECK_SUCCESS);
                    MeA.i("CheckDialog绑定检测sn:" + sn);
                } else {
                    checkSn(sn);
                }
            }
        });
    }

    /**
     * 检测sn和batchNo
     *
     * @param sn
     */
    private void checkSn(String sn) {
        boolean needInit = false;
        // An empty stored SN or one that differs from the read sn marks the device unconfigured
        // and needs init; a matching SN still needs init while isInitSuccess is false.
        if ("".equals(AppContext.getSn()) || (!"".equals(AppContext.getSn()) && !AppContext.getSn().equals(sn))) {
            // 如果本地保存的sn和读出来的不一致，则需要先初始化
            AppContext.setDeviceIsConfiged(activity, false);
            needInit = true;
        } else {
            // sn一样，则看是否初始化成功了
            if (!AppContext.isInitSuccess()) {
                needInit = true;
            }
        }
        if (needInit) {
            // The read SN is stored before NEED_INIT is posted, so the next check compares against
            // it.
            AppContext.setSn(activity, sn);
            handler.sendEmptyMessage(NEED_INIT);
        } else {
            fetchBatchNo();
        }
    }

    /**
     * 获取batchNo和流水号
     */
    private void fetchBatchNo() {
        // Called with arguments 0 and 6; the reply must be at least 12 characters long, because
        // characters 0 to 5 become batchNo and 6 to 11 are parsed as the tracking number.
        AppContext.deviceDao.readDataFromTerminal(0, 6, new EventListener.ReadDataListener() {

            @Override
            public void readData(int arg0, String data) {
                // A null reply posts nothing, so the dialog keeps showing the checking state
                // unless a timeout arrives.
                if (data != null) {
                    AppContext.batchNo = data.substring(0, 6);
                    String systemNO = data.substring(6, 12);
                    // For example, data "ABCDEF000042" gives batchNo "ABCDEF", and "000042" is
                    // parsed to 42 before formatting.
                    AppContext.systemTrackingNumber = MeTools.formatSystemTrackingNo(Integer.parseInt(systemNO));
                    handler.sendEmptyMessage(CHECK_SUCCESS);
                }
            }

            @Override
            public void isTimeout(boolean isTimeout) {
                if (isTimeout) {
                    MeA.i("debug-isTimeout");
                    handler.sendEmptyMessage(CHECK_FAILED);
                }
            }
        });
    }

    /**
     * Closes a showing dialog, then nulls it and clears enable, so queued messages and delayed
     * runnables that check enable leave the dialog alone.
     */
    public void disable() {
        if (dialog != null && dialog.isShowing())
            dialog.closeAndInit();
        dialog = null;
        enable = false;
    }

    /**
     * Each call makes a new dialog for the given activity; it must come before messages that show
     * or update the dialog.
     */
    public void enable(Activity act) {
        activity = act;
        dialog = new MyDialog(act, R.style.check_device_dialog);
        enable = true;
    }

    /**
     * Dialog with a checking layout and a result layout with icon and label; its views are looked
     * up in onCreate, which runs on the first show, so each update method acts only while the
     * dialog is showing.
     */
    private class MyDialog extends Dialog {

        private RelativeLayout checkingLayout;
        private RelativeLayout checkedResultLayout;
        private ImageView checkStatus;
        private TextView statusLabel;

        public MyDialog(Context context, int theme) {
            super(context, theme);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.me_check_device_dialog);
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // Alpha 1.0 keeps the dialog window fully opaque.
            lp.alpha = 1.0f;
            getWindow().setAttributes(lp);

            checkingLayout = (RelativeLayout) findViewById(R.id.checking_layout);
            checkedResultLayout = (RelativeLayout) findViewById(R.id.checked_result_layout);
            checkStatus = (ImageView) findViewById(R.id.checked_result_status);
            statusLabel = (TextView) findViewById(R.id.checked_result_label);
        }

        public void showSuccess() {
            if (isShowing()) {
                checkingLayout.setVisibility(View.GONE);
                checkedResultLayout.setVisibility(View.VISIBLE);
                statusLabel.setText(R.string.check_device_success);
                checkStatus.setImageResource(R.drawable.success);
            }
        }

        public void showFailed() {
            if (isShowing()) {
                checkingLayout.setVisibility(View.GONE);
                checkedResultLayout.setVisibility(View.VISIBLE);
                // Failure and timeout both show the same timeout text and wrong icon.
                statusLabel.setText(R.string.check_device_timeout);
                checkStatus.setImageResource(R.drawable.wrong);
            }
        }

        public void closeAndInit() {
            if (isShowing()) {
                // Switches back to the checking layout before cancel, so the next show starts in
                // the checking state.
                checkingLayout.setVisibility(View.VISIBLE);
                checkedResultLayout.setVisibility(View.GONE);
                cancel();
            }
        }
    }
}
