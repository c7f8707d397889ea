/*
 * Binds a POS device to the current merchant account. On creation it registers a receiver for the
 * "check_ok_action" broadcast; the serial number carried by that broadcast is stored in receiveSN
 * and passed to the main-thread handler, which saves it, shows it and reveals the confirm button.
 * Pressing that button posts the serial and customer number to the bind service, but only for N38
 * devices that are present and only when the network is available. A "true" success flag marks the
 * device bound and initialises it, and three seconds later the screen opens the bind list and
 * closes. onPause clears the binding flags for N38 devices, and onDestroy drops the pending
 * navigation message and the receiver.
 */
package com.bramelin.mobile.ui.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.activity.machines.UIBindList;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.bramelin.mobile.utils.vo.NaviPage;
import com.bramelin.okhttp.JsonGenericsSerializator;
import com.bramelin.okhttp.OkHttpUtils;
import com.bramelin.okhttp.callback.GenericsCallback;
import com.bramelin.okhttp.responseBean.BaseResponseBean;

import okhttp3.Call;

public class BindDevice extends Activity implements View.OnClickListener {

	/**
	 * This is a message code, not a delay; the navigation it triggers is scheduled with a 3000 ms
	 * delay.
	 */
	private static final int BACK_DELAY_1000 = 100;

	private TextView bindText, bindText2;
	private Button bindBtn;
	
	private CheckDeviceNoti checkDeviceNoti;

	public static final int BT_CHOOSE_REQUEST_CODE = 90755;
	public static final int BT_SEARCH_REQUEST_CODE = 90483;
	
	private static final int READ_SN_SUCCESS = 1;
	/**
	 * Written by CheckDeviceNoti just before it sends READ_SN_SUCCESS, and read by requestBind. It
	 * stays null until a broadcast arrives, and bind then rejects it.
	 */
	private String receiveSN;
	
	private static final int BIND_SUCCESS = 0;
	private static final int BIND_FAILED = -1;

	/**
	 * With no Looper argument, the handler uses the looper of the thread that builds the activity,
	 * which is the main thread. Every message first closes the progress dialog.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Tools.closeDialog();
			switch (msg.what) {
			case BIND_FAILED:
				bindText2.setVisibility(TextView.INVISIBLE);
				// For this case msg.obj is expected to be the failure reason as a String, which is
				// formatted into the message.
				if (AppContext.isDeviceIsBind()) {
					Tools.showNotify(BindDevice.this, getString(R.string.bind_only_one_device, (String)msg.obj));
				} else {
					bindText.setText(getString(R.string.bind_device_tips_1, (String)msg.obj));
				}
				break;

			case BIND_SUCCESS:
				bindText.setText(R.string.bind_device_tips_2);
				bindText2.setVisibility(TextView.VISIBLE);
				AppContext.setDeviceIsBind(BindDevice.this, true);
				AppContext.setUserDevizeType(BindDevice.this, AppContext.getCurrDevizeType().toString());
				AppContext.initDevice(BindDevice.this, AppContext.getCurrDevizeType());
				Message messg = new Message();
				messg.what = BACK_DELAY_1000;
				// onDestroy removes this pending message, so navigation does not fire after the
				// activity is gone.
				handler.sendMessageDelayed(messg, 3000);
				break;

			case READ_SN_SUCCESS:
				AppContext.setSn(BindDevice.this, receiveSN);
				Tools.showNotify(BindDevice.this, getString(R.string.bind_device_tips_0));
				bindText.setText(receiveSN);
				// Needed when setupViews hid the button because a device was already bound.
				bindBtn.setVisibility(Button.VISIBLE);
				break;
			case BACK_DELAY_1000:
				startActivity(new Intent(BindDevice.this, UIBindList.class));
				finish();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bind_device_layout);
		setupViews();
		prepareForBind();
	}

	private void prepareForBind() {
		// Turns on the check dialog and the global isBinding flag while this screen is active;
		// onPause turns both off again, but only for N38 devices.
		AppContext.isEnableCheckDialog(true, this);
		AppContext.isBinding = true;
		IntentFilter mReceiverFilter = new IntentFilter();
		mReceiverFilter.addAction("check_ok_action");
		checkDeviceNoti = new CheckDeviceNoti();
		// From API 33 a runtime receiver must declare whether it is exported, and
		// RECEIVER_NOT_EXPORTED limits delivery to this app. Older versions instead require
		// senders to hold the CHECK_DEVICE permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(checkDeviceNoti, mReceiverFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(checkDeviceNoti, mReceiverFilter, "com.bramelin.mobile.permission.CHECK_DEVICE", null);
		}
		
	}

	@Override
	protected void onPause() {
		// 关闭提示框
		Tools.closeDialog();
		/* 如果是n38系列的机器，则关闭“搜索pos机”的覆盖对话框 */
		if (AppContext.getCurrDevizeType() == DevizeType.N38) {
			AppContext.isEnableCheckDialog(false, this);
			AppContext.isBinding = false;
		}
		super.onPause();
	}
	
	private void setupViews() {
		((TextView) findViewById(R.id.main_head_title))
				.setText(R.string.bind_device_title);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		bindBtn = (Button) findViewById(R.id.bind_sure);
		bindBtn.setOnClickListener(this);

		bindText = (TextView) findViewById(R.id.bind_feedback_tip);
		bindText2 = (TextView) findViewById(R.id.bind_feedback_tip02);
		// An account that is already bound shows a notice, and the confirm button is hidden.
		if (AppContext.isDeviceIsBind()) {
			bindText.setText(R.string.bind_device_already);
			bindBtn.setVisibility(Button.GONE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;

		// Volume keys are consumed because ret stays true, so they do nothing here. Back sets
		// whichPage to MERCHANT before finishing, like the header back button does.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			AppContext.whichPage = NaviPage.MERCHANT;
			finish();
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bind_sure:

			// For other device types, pressing the confirm button does nothing.
			if (AppContext.getCurrDevizeType() == DevizeType.N38) {
				if (AppContext.posExist) {
					requestBind();
				} else {
					Tools.showNotify(this, getString(R.string.connect_device_tips));
				}
			}

			break;
		case R.id.main_head_back:
			AppContext.whichPage = NaviPage.MERCHANT;
			finish();
			break;
		}
	}

	// 号码绑定
	private void requestBind() {
		if (Tools.isNetAvail(this)) {
			Tools.showDialog(BindDevice.this);
			// Sends the serial from the last broadcast together with the current customer number.
			bind(receiveSN, AppContext.getCustomerNo());
		} else {
			Tools.toastNoNetWork(this);
		}
	}
	
	public void bind(String sn, String merchantCode) {
        String url = "http://api.example/mes/machineBind/bindding";
        // A null or empty value on either side aborts before any request is made. The dialog that
        // requestBind opened must be closed here.
        if(TextUtils.isEmpty(sn) || TextUtils.isEmpty(merchantCode)){
            Tools.closeDialog();
            Tools.showToast(this, "获取数据失败");
            return ;
        }
        OkHttpUtils
                .post()
                .url(url)
                .addParams("sn", sn)
                .addParams("merchantCode", merchantCode)
                .build()
                .execute(new GenericsCallback<BaseResponseBean>(new JsonGenericsSerializator()) {
					@Override
					public void onError(Call call, Exception e, int id) {
						Tools.closeDialog();
						
						// On a transport failure, a bound account sees the one-device notice;
						// otherwise the tips text shows the generic server error.
						if (AppContext.isDeviceIsBind()) {
							Tools.showNotify(BindDevice.this, getString(R.string.bind_only_one_device));
						} else {
							bindText.setText(getString(R.string.bind_device_tips_1, getString(R.string.error_final_server)));
						}

					}

					@Override
					public void onResponse(BaseResponseBean response, int id) {
						Tools.closeDialog();

						// A non-empty errCode or a non-empty errMsg counts as an error and toasts
						// errMsg, or the fallback text if errMsg is empty. The success flag is
						// checked only when both are empty.
						if(!TextUtils.isEmpty(response.errCode) || !TextUtils.isEmpty(response.errMsg)){
							String msg = "系统异常!";
							if (!TextUtils.isEmpty(response.errMsg)) {
                                msg = response.errMsg;
                            }
                            Toast.makeText(BindDevice.this, msg, Toast.LENGTH_LONG).show();
						}else{

                            // Only the exact string "true" counts as success. Any other value,
                            // including null, is a failure, and reason is formatted into the
                            // message. For example, success "false" with reason null formats the
                            // tips with "".
                            if (!TextUtils.isEmpty(response.success) && response.success.equals("true")) {
                                bindText.setText(R.string.bind_device_tips_2);
								bindText2.setVisibility(TextView.VISIBLE);
								AppContext.setDeviceIsBind(BindDevice.this, true);
								AppContext.setUserDevizeType(BindDevice.this, AppContext.getCurrDevizeType().toString());
								AppContext.initDevice(BindDevice.this, AppContext.getCurrDevizeType());

                                Message messg = new Message();
                                messg.what = BACK_DELAY_1000;
                                handler.sendMessageDelayed(messg, 3000);
                            }else {
                                bindText2.setVisibility(TextView.INVISIBLE);
                                String reason = "";
                                if (!TextUtils.isEmpty(response.reason)) {
                                    reason = response.reason;
                                }
                                if (AppContext.isDeviceIsBind()) {
                                    Tools.showNotify(BindDevice.this, getString(R.string.bind_only_one_device, reason));
                                } else {
                                    bindText.setText(getString(R.string.bind_device_tips_1, reason));
                                }
                            }
                        }
                    }
                });
    }

	@Override
	protected void onDestroy() {
		// Drops the scheduled navigation so it cannot start UIBindList after the screen is
		// destroyed.
		handler.removeMessages(BACK_DELAY_1000);
		/* 关闭 接受POS回传的sn */
		try {
			// checkDeviceNoti is null if prepareForBind never ran. Errors from unregistering are
			// logged, not rethrown.
			if (checkDeviceNoti != null) {
				unregisterReceiver(checkDeviceNoti);
			}
		} catch (Exception e) {
			LefuLogger.error("unregisterReceiver ", e);
		}
		super.onDestroy();
	}
	
	/**
	 * Rather than touching views directly, it hands the serial to the handler, so all UI updates
	 * go through one place.
	 */
	public class CheckDeviceNoti extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String receiveAction = intent.getAction();
			String sn = intent.getStringExtra("g-s");
			
			LefuLogger.info("接受广播sn" + sn);
			// The "g-s" extra may be null and is stored as it is. bind later rejects it as empty.
			if (receiveAction.equals("check_ok_action")) {
				Message msg = new Message();
				msg.what = READ_SN_SUCCESS;
				receiveSN = sn;
				handler.sendMessage(msg);
			}
		}
	}
	
}
