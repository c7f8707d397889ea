/*
 * Watches device connection state through AppContext.deviceDao and walks a detected device through
 * identity check, serial fetch and then initialisation or a terminal data read, showing progress
 * through Tools dialogs. Each device callback posts a message to handler, whose handleMessage
 * starts the next step, so steps run one after another on the handler's thread. enable(activity)
 * must come before steps that use activity, most messages act only while enabled, and disable
 * closes the dialog. Results go to shared AppContext fields such as posExist, batchNo and the
 * stored serial.
 */
package com.bramelin.mobile.widget;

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
import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.R;
import com.bramelin.mobile.ui.n38.N38Tools;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.vo.DevizeType;

/**
 * init n38
 */
public class InitN38Dialog {
	
	/**
	 * Message codes posted by the callbacks below and dispatched on in handleMessage.
	 */
	private static final int DEVICE_PLUGIN = 0;
	private static final int CHECKED_DEVICE = 1;
	private static final int CUSTOMER_ID_MATCHED = 20;
	private static final int NEED_INIT = 30;
	private static final int DEVICE_PLUGOUT = -1;
	private static final int CHECKED_TIMEOUT = -2;
	private static final int CHECK_SUCCESS = 10;
	private static final int CHECK_FAILED = -10;
	private static final int CLOSE_DIALOG = -100;
	/**
	 * Gates most steps; device-detected and plug-out messages are still posted while this is
	 * false.
	 */
	private boolean enable = false;
	private Activity activity;

	public InitN38Dialog(Context cxt) {
		// Stores a new DeviceImpl in the shared AppContext.deviceDao field that every step here
		// calls.
		AppContext.deviceDao = new DeviceImpl(cxt);
		AppContext.deviceDao.getHeadSetStateListener(new EventListener.HeadSetStateListener() {

			@Override
			public void getHeadSetState(int stateFlag) {
				// States -1 and 0 are forwarded only while enabled; 1 and 2 are always forwarded,
				// leaving handleMessage to check enable.
				switch (stateFlag) {
				case -1: // 检测超时
					if (enable) {
						LefuLogger.info("debug-checked_timeout");
						handler.sendEmptyMessage(CHECKED_TIMEOUT);
					}
					break;
				case 0: // 设备插入
					if (enable) {
						LefuLogger.info("debug-device_plugin");
						handler.sendEmptyMessage(DEVICE_PLUGIN);
					}
					break;
				case 1: // 设备拔出
					LefuLogger.info("debug-device_plugout");
					handler.sendEmptyMessage(DEVICE_PLUGOUT);
					break;
				case 2: // 检测到设备
					LefuLogger.info("debug-checked_device");
					handler.sendEmptyMessage(CHECKED_DEVICE);
					break;
				}
			}
		});
	}



	/**
	 * 检测设备身份
	 */
	private void checkedDevice() {
		/** 校验客户识别码，校验设备身份 ***/
		AppContext.deviceDao.registerCustomerCode("0004",
				new EventListener.RegisterCustomerListener() {
					@Override
					public void isChecked(boolean posExist) {
						LefuLogger.error("设置的哦AppContext.posExist======="+posExist);
						// The identity result is stored before the enable check, so it is recorded
						// even while disabled; a match moves on to CUSTOMER_ID_MATCHED, a miss to
						// CHECK_FAILED.
						AppContext.posExist = posExist;
						LefuLogger.info("debug-checkDialog 01 enable:"+enable);
						if (enable) {
							if (posExist) {
								handler.sendEmptyMessage(CUSTOMER_ID_MATCHED);
							} else {
								handler.sendEmptyMessage(CHECK_FAILED);
							}
						}
						
						// The device reset runs after every identity check, enabled or not, unless
						// offline consumption is on.
						if (!AppContext.offlineConsume) {
							boolean resetRet = Tools.resetDevice(DevizeType.N38);
							LefuLogger.info("check-device reset:" + resetRet);
						}
					}
				});
	}

	/**
	 * 获取sn号 并判断是否需要初始化
	 */
	private void fetchSn() {
		AppContext.deviceDao.getSnListener(new EventListener.SnListener() {

			@Override
			public void getSnTimeout(boolean timeOUt) {
				// Only a true timeout flag reports failure; a false flag posts nothing.
				if (timeOUt) {
					handler.sendEmptyMessage(CHECK_FAILED);
					LefuLogger.error("MeCheckDialog-getSnTimeout");
				}
			}

			@Override
			public void getSN(String sn) {
				// In binding mode the serial is broadcast with action check_ok_action under extra
				// g-s and success is reported without the stored-serial check; activity must
				// already be set by enable.
				if (AppContext.isBinding) {
					//把g-s发给初始化页面
					Intent intent = new Intent();  
				    intent.putExtra("g-s", sn);  
					intent.setAction("check_ok_action");
					activity.sendBroadcast(intent);
					handler.sendEmptyMessage(CHECK_SUCCESS);
					LefuLogger.info("CheckDialog绑定检测sn:" + sn);
				}else {
					checkSn(sn);
				}
			}
		});
	}

	/**
	 * 判断终端是否需要设置
	 **/
	private void checkSn(String sn) {
		boolean needInit = false;
		// Initialisation is needed when no serial is stored, when a different serial is stored,
		// which also marks the device unconfigured, or when the same serial is stored but
		// initialisation has not succeeded.
		if(!"".equals(AppContext.getSn()) && AppContext.getSn().equals(sn)){
			if (!AppContext.isInitSuccess())
				needInit = true;
			else
				needInit = false;
		}else {
			AppContext.setDeviceIsConfiged(activity, false);
			needInit = true;
		}

		if (needInit) {
			// Saving the new serial before NEED_INIT means the next check of this device takes the
			// same-serial branch.
			AppContext.setSn(activity, sn);
			handler.sendEmptyMessage(NEED_INIT);
		} else {
			// 提取批次号和终端信息
			fetchBatchNo();
		}
	}

	/**
	 * 终端信息
	 * 
	 */
	private void fetchBatchNo() {
		AppContext.deviceDao.readDataFromTerminal(0x00, 6,
				new EventListener.ReadDataListener() {
					@Override
					public void readData(int readType, String readData) {
						// readData must hold at least 12 characters: the first 6 become batchNo
						// and the next 6 are parsed as an int, so shorter or non-numeric data
						// throws inside this callback. Null data posts no message.
						if (readData != null) {
							AppContext.batchNo = readData.substring(0, 6);
							String systemNO = readData.substring(6, 12);
							// E.g. "000123" parses to 123 before Tools.formatSystemTrackingNo
							// formats it.
							AppContext.systemTrackingNumber = Tools
									.formatSystemTrackingNo(Integer
											.parseInt(systemNO));
							handler.sendEmptyMessage(CHECK_SUCCESS);
						}
					}

					@Override
					public void isTimeout(boolean timeOut) {
						if (timeOut) {
							LefuLogger.info("debug-isTimeout");
							handler.sendEmptyMessage(CHECK_FAILED);
						}
					}
				});
	}

	/**
	 * Built as a field initializer with no Looper argument, so it binds to the Looper of the
	 * constructing thread, and it already exists when the constructor body registers the listener
	 * that posts to it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case CHECKED_DEVICE: // 检测到设备后校验设备身份
				LefuLogger.info("debug-handle checked_device");
				checkedDevice();
				break;

			case CUSTOMER_ID_MATCHED: // id识别成功需要检测sn
				LefuLogger.info("debug-handle customer_id_matched");
				if (enable) {
					fetchSn();
				}
				break;

			case CHECK_SUCCESS:
				LefuLogger.info("debug-handle check success!");
				if (enable) {
					Tools.closeBindMachinesDialog();
					Tools.showNotify(activity, "检测成功");
					handler.sendEmptyMessageDelayed(CLOSE_DIALOG, 1000);
				}
				break;

			case DEVICE_PLUGIN: // 插入设备
				if (enable) {
					// Replaces any open binding dialog with the connecting one.
					showiniting();
				}
				break;

			case DEVICE_PLUGOUT: // 拔掉设备
				LefuLogger.info("debug-handle device_plugout");
				// Plug-out clears posExist even while disabled, so it is false after any plug-out.
				AppContext.posExist = false;
				if (enable) {
					LefuLogger.error("设备拔出");
					Tools.closeBindMachinesDialog();
				}
				break;
			case NEED_INIT:
				LefuLogger.info("debug-handle init");
				if(enable){
					// N38Tools.init runs one second later if enabled at this point; calling
					// disable within that second does not cancel it.
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							N38Tools.init(activity);	
						}
					}, 1000);
				}
				break;

			case CLOSE_DIALOG:
				if (enable) {
				}
				break;

			case CHECK_FAILED:
				if (enable) {
					handler.sendEmptyMessageDelayed(CLOSE_DIALOG, 1000);
				}
				break;

			case CHECKED_TIMEOUT: // 检测超时
				LefuLogger.info("debug-handle checked_timeout");
				// A timeout also clears posExist whether or not the check is enabled.
				AppContext.posExist = false;
				if (enable) {
					showFailed("设备连接超时");
					handler.sendEmptyMessageDelayed(CLOSE_DIALOG, 1000);
				}
				break;
			}
		}
	};

	/**
	 * Must run before any step that uses activity: broadcasting, saving the serial, the dialogs
	 * and N38Tools.init.
	 */
	public void enable(Activity activity) {
		this.activity = activity;
		enable = true;
	}

	public void disable() {
		// Clearing enable stops the enable-gated steps, but device callbacks keep posting
		// messages.
		Tools.closeBindMachinesDialog();
		enable = false;
	}
	
	/**
	 * Closes the current binding dialog and opens the failure one with the stored serial and the
	 * given reason.
	 */
	private void showFailed(String failedReason){
		Tools.closeBindMachinesDialog();
		Tools.bindMachinesDialogCut(activity, AppContext.getSn(), failedReason);
	}
	
	private void showSuc(){
		Tools.closeBindMachinesDialog();
		Tools.bindMachinesDialogSuc(activity, AppContext.getSn());
	}
	
	private void showiniting(){
		Tools.closeBindMachinesDialog();
		Tools.bindMachinesDialogConnecting(activity, AppContext.getSn());
	}

	/**
	 * Switches between a checking layout and a result layout; each method does nothing unless the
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
			setContentView(R.layout.check_device_dialog);
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.alpha = 1f;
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
				statusLabel.setText(R.string.check_device_timeout);
				checkStatus.setImageResource(R.drawable.wrong);
			}
		}

		/**
		 * Restoring the checking layout before cancel means the next show starts in the checking
		 * state.
		 */
		public void closeAndInit() {
			if (isShowing()) {
				checkingLayout.setVisibility(View.VISIBLE);
				checkedResultLayout.setVisibility(View.GONE);
				cancel();
			}
		}
	}
}
