/*
 * Initializes a Bluetooth card reader against the server and shows whether it worked. onCreate
 * opens the BtSearchBTbbpos screen for a result when the reader is not connected or the serial is
 * an empty string; otherwise, and again after a valid search result, startInit posts the session
 * and device identifiers from AppContext on a worker thread. Outcomes come back as handler
 * messages, and the handler swaps in the result layout. The shared initing flag is cleared by the
 * back button, the back key and the result screen, and startInit sends a request only while it is
 * still true.
 */
package com.bramelin.mobile.bbpos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramelin.mobile.A;
import com.bramelin.mobile.AppLog;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.lefut.BBPOSInitializationResult;
import com.bramelin.mobile.client.message.LefuTMsgParser;
import com.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.bramelin.mobile.ui.UILogin;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.bramelin.mobile.utils.vo.DevizeType;

import java.util.HashMap;
import java.util.Map;

/**
 * BBPOS设备初始化
 * 
 */
@Deprecated
public class InitializationBBPOS_BT extends Activity {
	/**
	 * Used as the request code and also passed as an extra to the search screen; onActivityResult
	 * acts only when this code comes back.
	 */
	public static final int REQUEST_CODE = 83474;

	/**
	 * Message codes for the handler; A.HANDLE_ERR is a fourth case, used for server errors.
	 */
	private static final int OPERATE_SUCCESS = 100;
	private static final int OPERATE_FAILED = -100;
	private static final int DEVICE_NOT_CONNCT = -200;

	private Button backBtn = null;
	private TextView initLabel = null; // 是否成功初始化显示框

	private String ksn;
	/**
	 * Starts true; startInit checks it, so once the user has left or a result is shown, no new
	 * request is sent.
	 */
	private boolean initing = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.initialization_layout);
		setupViews();
		
		// A null serial passes this check and goes to startInit, whose TextUtils.isEmpty test
		// treats null and empty alike.
		if (!AppContext.btBbposConnectState || "".equals(AppContext.getSn())) {
			// start BBPOS BT Device finding activity
			AppLog.info("! AppContext.btBbposConnectState ||.equals(AppContext.getSn()");
			Intent intent = new Intent(this, BtSearchBTbbpos.class);
			intent.putExtra("REQUEST_CODE", REQUEST_CODE);
			this.startActivityForResult(intent, REQUEST_CODE);
		} else {
			startInit();
		}
	}

	private void setupViews() {
		// 设置title
		ImageView title = (ImageView) findViewById(com.bramelin.mobile.R.id.title);
		title.setImageResource(R.drawable.dev_m188);
		initLabel = (TextView) findViewById(R.id.initialing_label);
		backBtn = (Button) findViewById(R.id.back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				initing = false;
				InitializationBBPOS_BT.this.finish();
			}
		});
	}

	/**
	 * 初始化结果
	 * 
	 * @param isSuccess
	 * @param msg
	 */
	private void initResultStatus(boolean isSuccess, final String msg) {
		// Replacing the content view drops the old view hierarchy, so the title, label and button
		// are looked up again below before use.
		initing = false;
		this.setContentView(R.layout.initialization_result_layout);

		ImageView title = (ImageView) findViewById(com.bramelin.mobile.R.id.title);
		title.setImageResource(R.drawable.dev_m188);

		backBtn = (Button) findViewById(R.id.back);
		initLabel = (TextView) findViewById(R.id.initialing_label);
		initLabel.setText(msg);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InitializationBBPOS_BT.this.finish();
			}
		});
	}

	/**
	 * 开始初始化
	 */
	private void startInit() {
		// There are three outcomes: connected with a serial starts the request, connected without
		// a serial fails, and not connected fails; both failures close the screen after a delay.
		if (AppContext.btBbposConnectState) {
			if (initing) {
				if (!TextUtils.isEmpty(AppContext.getSn())) {
					initialise();
				} else {
					UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
							getString(R.string.connect_device_tips));
					closeThisDelay();
				}
			}
		} else {
			UIHelper.sendMsgToHandler(handler, DEVICE_NOT_CONNCT,
					getString(R.string.connect_device_tips));
			closeThisDelay();
		}
	}

	private void closeThisDelay() {
		// Finishes one second later so the failure text stays visible briefly.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				InitializationBBPOS_BT.this.finish();
			}
		}, 1000l);
	}

	/**
	 * BBPOS刷卡初始化
	 */
	private void initialise() {

		// The network call runs off the main thread, and every outcome returns to the UI only
		// through handler messages.
		new Thread() {
			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					// Sends the reader serial, customer number, operator code, device unique ID
					// and login key, all read from AppContext at send time.
					params.put("s", AppContext.getSn());
					params.put("c", AppContext.getCustomerNo());
					params.put("oc", AppContext.getOperatorCode());
					params.put("pm", AppContext.getDevUniqueID());
					params.put("lk", AppContext.getLoginKey());
					String rev = Caller.doPost1(params, "",
							"https://v.mobilepay.example/mes/bb/si");
					AppLog.info("--BBpos参数更新初始化--" + rev);
					BBPOSInitializationResult result = LefuTMsgParser
							.parseBBPOSInitializationResult(rev);

					// The parsed result travels as msg.obj, and the OPERATE_SUCCESS case casts it
					// back.
					UIHelper.sendMsgToHandler(handler, OPERATE_SUCCESS, result);
				} catch (WSError err) {
					// A WSError goes out as message HANDLE_ERR with the error as obj. Any other exception
					// sends OPERATE_FAILED with no obj.
					UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, err);
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, OPERATE_FAILED);
				}

			}
		}.start();
	}

	/**
	 * 接收扫描所得到的SN号
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the search screen's RESULT_CODE is handled here. Every other result goes
		// only to super.
		if (requestCode == REQUEST_CODE
				&& resultCode == BtSearchBTbbpos.RESULT_CODE) {

			AppLog.info("data:" + data);

			// With no result data the failure screen is shown and closed after a delay; a dropped
			// connection below shows the same text but stays open.
			if (data == null) {
				initing = false;
				initResultStatus(false,
						getString(R.string.conn_bt_divice_tips));
				closeThisDelay();
			} else {
				if (!AppContext.btBbposConnectState) {
					initResultStatus(false,
							getString(R.string.conn_bt_divice_tips));
				} else {
					// The returned serial is only logged; startInit reads the serial again from
					// AppContext.
					String sn = data.getStringExtra("sn");
					AppLog.info("onActivityResult...from BtSearchDralero, sn:" + sn);
					
					startInit();
				}
			}
		}

		// Reached for every request and result code, including the one handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case OPERATE_SUCCESS:
				BBPOSInitializationResult result = (BBPOSInitializationResult) msg.obj;
				AppLog.info("-初始化成功返回resultCode--OPERATE_SUCCESS---" + result.resultCode);
				// Code "00" means success: the shop number and posCati are saved as store and
				// terminal codes, the device is marked initialized and set to DevizeType.M188, and
				// the order list is flagged for refresh.
				if ("00".equals(result.resultCode)) {
					// 保存设备编号、店铺ID
					AppContext.setStoreCode(InitializationBBPOS_BT.this,
							result.shopNo);
					AppContext.setTerminalCode(InitializationBBPOS_BT.this,
							result.posCati);

					initResultStatus(true,
							getString(R.string.init_success));
					AppContext
							.setInitSuccess(InitializationBBPOS_BT.this, true);
					// 更新首页订单
					AppContext.updateOrders = true;
					AppContext.setCurrDevizeType(
							InitializationBBPOS_BT.this,DevizeType.M188);
				} else {
					String err = result.resultMsg;

					initResultStatus(false,
							getString(R.string.init_failed, err));
					AppContext.setInitSuccess(InitializationBBPOS_BT.this,
							false);
				}
				
				initing = false;
				break;
			// initResultStatus clears initing here as well.
			case OPERATE_FAILED:
				Tools.showToast(InitializationBBPOS_BT.this, "请求失败");
				initResultStatus(false,
						getString(R.string.init_failed, "请求失败"));
				break;
			case DEVICE_NOT_CONNCT:
				// obj is the connect_device_tips text that startInit sent.
				String error = (String) msg.obj;
				initResultStatus(false,
						getString(R.string.init_failed, error));
				AppContext.setInitSuccess(InitializationBBPOS_BT.this,
						false);
				initing = false;
				break;
			case A.HANDLE_ERR:
				WSError err = (WSError) msg.obj;
				AppLog.info("bbpos初始化错误------" + err.getErrCode());
				if (err != null) {
					// Error 1106 with message "123" opens the login screen; other 1106 errors go
					// to UIHelper.commErrProcess, and any other code goes to showCommonErr, with a
					// plain toast when it returns false.
					if (err.getErrCode() == 1106) {
						if("123".equals(err.getMessage())){
							//登录时间已失效1、重新登录
							Intent intent2 = new Intent(InitializationBBPOS_BT.this, UILogin.class);
							InitializationBBPOS_BT.this.startActivity(intent2);
						}else{
							UIHelper.commErrProcess(InitializationBBPOS_BT.this, err);
						}
					} else if (!Tools.showCommonErr(
							InitializationBBPOS_BT.this, err)) {
						Tools.showToast(InitializationBBPOS_BT.this,
								err.getMessage());
					}
				} else {
					Tools.showToast(InitializationBBPOS_BT.this,
							"后台服务异常");
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Only clears the flag; the back key itself is still passed to super.
		case KeyEvent.KEYCODE_BACK:
			initing = false;
			break;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Cleared on destroy; the worker thread and closeThisDelay both use this field.
		handler = null;
		super.onDestroy();
	}

}
