/*
 * Runs a card-reader check while a dialog shows its progress and result. A headset-state listener
 * set up in the constructor, and the device callbacks, post message codes to one Handler. The
 * Handler updates the dialog and starts the next step: plug-in shows the dialog, a detected reader
 * starts the customer-code check, and a match fetches the serial. The serial is then broadcast, or
 * it leads to initialization, or the batch and trace numbers are read into AppContext. Results
 * stay visible 1000 ms before the dialog closes, and most steps act only between enable() and
 * disable().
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

import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.ui.n38.InitializationN38;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.vo.DevizeType;

/**
 * 设备状态检查对话框
 *
 */
public class CheckDialog{
	/**
	 * Negative codes are device-state and failure messages and positive ones are progress and
	 * success; each is a distinct msg.what for the handler.
	 */
	private static final int CLOSE_DIALOG = -100, // 测试失败，关闭
			CHECK_FAILED = -10, // 检测失败
			CHECKED_TIMEOUT = -2, // 获取状态超时
			DEVICE_PLUGOUT = -1, // 设备拔出
			DEVICE_PLUGIN = 0, // 设备插上
			CHECKED_DEVICE = 1, // 获取设备状态成功（已插上设备）
			CHECK_SUCCESS = 10; // 检测成功
	private static final int NEED_INIT = 30, // 机具需要重新初始化
							CUSTOMER_ID_MATCHED = 20; // 检测商户号：successfully

	/**
	 * Set by enable() and cleared by disable(). While false the handler leaves the dialog alone,
	 * which matters because disable() sets dialog to null.
	 */
	private boolean enable = false;
	private Activity activity;
	private MyDialog dialog;

	/**
	 * 检查设备状态Handler
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DEVICE_PLUGOUT:
				LefuLogger.info("debug-handle device_plugout");
				AppContext.posExist = false;
				if (enable)
					dialog.closeAndInit();
				break;
			case DEVICE_PLUGIN:
				if(enable)
					dialog.show();
				break;
			case CHECK_FAILED:
				if(enable) {
					dialog.showFailed();
					handler.sendEmptyMessageDelayed(CLOSE_DIALOG, 1000);
				}
				break;
			case CHECK_SUCCESS:
				LefuLogger.info("debug-handle check success!");
				if(enable) {
					dialog.showSuccess();
					 handler.sendEmptyMessageDelayed(CLOSE_DIALOG, 1000);
				}
				break;
			case CHECKED_DEVICE:
				LefuLogger.info("检测到刷卡器");
				// Not guarded by enable, so the customer-code check still runs and keeps
				// AppContext.posExist current; the listener decides whether to post more messages.
				checkedDevice();
				break;
			case CLOSE_DIALOG:
				if(enable)
					dialog.closeAndInit();
				break;
			case CHECKED_TIMEOUT:
				LefuLogger.info("debug-handle checked_timeout");
				AppContext.posExist = false;
				if(enable) {
					dialog.showFailed();
					handler.sendEmptyMessageDelayed(CLOSE_DIALOG, 1000);
				}
				break;
			case CUSTOMER_ID_MATCHED:
				LefuLogger.info("debug-handle customer_id_matched");
				if(enable)
					fetchSn();
				break;
			case NEED_INIT:
				LefuLogger.info("debug-handle " + "init");
				if(enable){
					dialog.showSuccess();
					// The delay lets the success mark show first. The runnable checks enable again
					// because disable() may run within that second and null the dialog.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if(!enable)
								return;
							Intent i = new Intent(activity, InitializationN38.class);
							activity.startActivity(i);
							dialog.closeAndInit();
						}
					}, 1000);
				}
				break;
			}
		}
	};
	
	/**
	 * 检查设备对话框构造函数
	 * @param cxt app上下文环境
	 */
	public CheckDialog(Context cxt){
		AppContext.deviceDao = new DeviceImpl(cxt);
		AppContext.deviceDao.getHeadSetStateListener(new EventListener.HeadSetStateListener() {
			
			@Override
			public void getHeadSetState(int state) {
				// Maps reader states to messages: 0 plug-in, 1 plug-out, 2 reader detected, -1
				// timeout; plug-out and detection are posted even when disabled.
				switch (state) {
				case 0:
					if(enable) {
						LefuLogger.info("插针插入耳机口");
						handler.sendEmptyMessage(DEVICE_PLUGIN);
					}
					break;
				case 1:
					LefuLogger.info("debug-device_plugout");
					handler.sendEmptyMessage(DEVICE_PLUGOUT);
					break;
				case 2:
					LefuLogger.info("已检测到刷卡器");
					handler.sendEmptyMessage(CHECKED_DEVICE);
					break;
				case -1:
					if(enable) {
						LefuLogger.info("debug-checked_timeout");
						handler.sendEmptyMessage(CHECKED_TIMEOUT);
					}
					break;
				}
			}
		});
	}
	
	/**
	 * 刷卡器以插入；比对商户号
	 */
	private void checkedDevice(){
		// The result always updates AppContext.posExist, but only an enabled dialog gets a
		// follow-up message.
		AppContext.deviceDao.registerCustomerCode("0004", new EventListener.RegisterCustomerListener() {
			
			@Override
			public void isChecked(boolean isChecked) {
				AppContext.posExist = isChecked;
				LefuLogger.info("debug-checkDialog 01 enable:" + enable);
				if(enable) {
					LefuLogger.info("debug-checkDialog 01 arg0:" + enable);
					if(isChecked){
						handler.sendEmptyMessage(CUSTOMER_ID_MATCHED);						
					}else{
						handler.sendEmptyMessage(CHECK_FAILED);						
					}
				}
				if(!AppContext.offlineConsume){
					boolean success = Tools.resetDevice(DevizeType.N38);
					LefuLogger.info("check-device "+ "reset:" + success);
				}
			}
		});
	}
	
	private void fetchSn(){
		AppContext.deviceDao.getSnListener(new EventListener.SnListener() {
			
			@Override
			public void getSnTimeout(boolean isTimeout) {
				if (isTimeout) {
					handler.sendEmptyMessage(CHECK_FAILED);
					LefuLogger.error("CheckDialog-getSnTimeout");
				}
			}
			
			@Override
			public void getSN(String sn) {
				LefuLogger.error("========N38机具绑定状态========="+AppContext.isBinding);
				// In binding mode the serial goes out as broadcast action "check_ok_action" with
				// extra "g-s", and the check ends as a success without storing anything.
				if (AppContext.isBinding) {
					Intent intent = new Intent();
					intent.putExtra("g-s", sn);
					intent.setAction("check_ok_action");
					activity.sendBroadcast(intent);
					handler.sendEmptyMessage(CHECK_SUCCESS);
					LefuLogger.info("CheckDialog绑定检测sn:" + sn);
				} else {
					checkSn(sn);
				}
			}
		});
	}
	
	/**
	 * Example: stored "A1", reader "A1" and init done give flag false, so batch data is read.
	 * Reader "B2" marks the device unconfigured and sets flag true, as does "A1" without
	 * successful init.
	 */
	private void checkSn(String sn){
		boolean flag = false;
		if(!"".equals(AppContext.getSn()) && AppContext.getSn().equals(sn)){
			if(AppContext.isInitSuccess())
				flag = false;
			else
				flag = true;
		} else{
			AppContext.setDeviceIsConfiged(activity, false);
			flag = true;
		}
		if(flag) {
			AppContext.setSn(activity, sn);
			handler.sendEmptyMessage(NEED_INIT);
		} else {
			fetchBatchNo();
		}
	}
	
	/**
	 * 获取批次号和系统跟踪号
	 */
	private void fetchBatchNo(){
		AppContext.deviceDao.readDataFromTerminal(0, 6, new EventListener.ReadDataListener() {
			
			@Override
			public void readData(int arg0, String data) {
				if(data != null){
					// The first 12 characters hold two 6-character fields: "000123000045" gives
					// batchNo "000123" and trace number 45, which Tools formats before storing.
					AppContext.batchNo = data.substring(0, 6);  	
					String systemNO = data.substring(6, 12);
					AppContext.systemTrackingNumber = Tools.formatSystemTrackingNo(Integer.parseInt(systemNO));
					handler.sendEmptyMessage(CHECK_SUCCESS);
				}
			}
			
			@Override
			public void isTimeout(boolean isTimeout) {
				if(isTimeout){
					LefuLogger.info("debug-" + "isTimeout");
					handler.sendEmptyMessage(CHECK_FAILED);
				}
			}
		});
	}
	
	
	/******************************************
	 * 
	 * 内部类，扫描设备对话框
	 *
	 ******************************************/
	private class MyDialog extends Dialog{
		/**
		 * Bound in onCreate, which Dialog runs on first show; the methods below test isShowing
		 * first, so they never touch these before that.
		 */
		private RelativeLayout checkingLayout,checkedResultLayout;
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
	        lp.alpha=1.0f;
	        getWindow().setAttributes(lp);
			checkingLayout = (RelativeLayout)findViewById(R.id.checking_layout);
			checkedResultLayout = (RelativeLayout)findViewById(R.id.checked_result_layout);
			checkStatus = (ImageView)findViewById(R.id.checked_result_status);
			statusLabel = (TextView)findViewById(R.id.checked_result_label);
		}
		
		public void showSuccess(){
			if(isShowing()){
				checkingLayout.setVisibility(View.GONE);
				checkedResultLayout.setVisibility(View.VISIBLE);
				statusLabel.setText(R.string.check_device_success);
				checkStatus.setImageResource(R.drawable.success);
			}
		}
		
		public void showFailed(){
			if(isShowing()){
				checkingLayout.setVisibility(View.GONE);
				checkedResultLayout.setVisibility(View.VISIBLE);
				statusLabel.setText(R.string.check_device_timeout);
				checkStatus.setImageResource(R.drawable.wrong);
			}
		}
		
		/**
		 * Restores the checking layout before cancelling, so the next show() starts in the
		 * checking state.
		 */
		public void closeAndInit(){
			if(isShowing()){
				checkingLayout.setVisibility(View.VISIBLE);
				checkedResultLayout.setVisibility(View.GONE);
				cancel();
			}
		}
	}
	
	/**
	 * Must run before anything is shown: it binds the Activity used for broadcasts and for
	 * starting initialization, and builds a fresh dialog each call.
	 */
	public void enable(Activity activity){
		this.activity = activity;
		dialog = new MyDialog(activity, R.style.check_device_dialog);
		enable = true;
	}
	
	/**
	 * Later messages are ignored once enable is false.
	 */
	public void disable(){
		if(dialog != null && dialog.isShowing())
			dialog.closeAndInit();
		dialog = null;
		enable = false;
	}
}
