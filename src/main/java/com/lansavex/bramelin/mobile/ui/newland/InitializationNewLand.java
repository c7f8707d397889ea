/*
 * Runs power-on initialization of a Bluetooth POS device. It fetches parameters from the server,
 * optionally injects the master key, and signs in with an ISO 8583 message. It then loads the
 * returned PIN and MAC keys into the device and stores the batch and trace numbers back on it.
 * Network and device calls run on background threads or in device listener callbacks, and most
 * steps report to the handler by message code, which picks the next step. Instance fields carry
 * the master key, work keys and batch number between steps, and the initing flag stops the chain
 * once the user leaves or a result is shown.
 */
package com.lansavex.bramelin.mobile.ui.newland;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.client.bean.request.RequestTransBean;
import com.lansavex.bramelin.mobile.client.bean.request.RequestUpdateParamBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseUpdateParamBean;
import com.lansavex.bramelin.mobile.client.business.BusinessTransImpl;
import com.lansavex.bramelin.mobile.client.business.BusinessUpdateParamsImpl;
import com.lansavex.bramelin.mobile.client.core.TimeOutException;
import com.lansavex.bramelin.mobile.iso8583.ExtendPayBean;
import com.lansavex.bramelin.mobile.iso8583.PosMessageDecoder;
import com.lansavex.bramelin.mobile.iso8583.PosMessageEncoder;
import com.lansavex.bramelin.mobile.iso8583.UnionPayBean;
import com.lansavex.bramelin.mobile.iso8583.utils.MacCheckException;
import com.lansavex.bramelin.mobile.iso8583.utils.TransType;
import com.lansavex.bramelin.mobile.ui.common.CommonWebShow;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeInfo;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeMode;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.newland.controller.Listener.CloseDeviceListener;
import com.newland.controller.Listener.DisperseTMKListener;
import com.newland.controller.Listener.DisperseWKeyListener;
import com.newland.controller.Listener.FetchUserDataListener;
import com.newland.controller.Listener.SaveUserDataListener;
import com.newland.mtype.util.ISOUtils;

/**
 * The class for power on initializing.
 * 
 */
public class InitializationNewLand extends Activity {

	/**
	 * Message codes read by the handler. Positive values report a step that succeeded, negative
	 * ones end the flow with an error, except SIGN_IN_FAILED_NEED_MK, which starts a retry.
	 */
	private static final int SIGN_IN_SUCCESS = 2;

	private static final int SIGN_IN_FAILED = -2;

	private static final int OPERATE_SUCCESS = 100;

	private static final int OPERATE_FAILED = -100;

	private static final int SIGN_IN_FAILED_NEED_MK = -3;

	// 交易返回结果用
	public static final int REQUEST_CODE = 83474;

	/**
	 * Counts master-key retry rounds and starts at 1. Each SIGN_IN_FAILED_NEED_MK raises it, and a
	 * value above 3 ends with SIGN_IN_FAILED, so at most two re-downloads happen. buildSigninData
	 * also reads it: on 96 or 97 it fails at once when the value is 3.
	 */
	private int injectMkNum = 1;
	
	/**
	 * Set on handler failure paths so initResultStatus shows the help link; the failures raised in
	 * onActivityResult do not set it themselves.
	 */
	private boolean showLink = false;

	/**
	 * True while initialization may still proceed. The handler ignores every message once it is
	 * false, and device callbacks check it before starting the next step; the back button, the
	 * back key and every result display clear it.
	 */
	private boolean initing = true;

	private Button backBtn;

	private TextView initLabel;

	/**
	 * Batch number from the sign-in response, compared in processBatchNo with the stored one.
	 */
	private String responseBatchNo;

	/**
	 * Hex master key from the parameter update response, converted to bytes in injectMasterKey.
	 */
	private String encMasterMsg;

	/**
	 * Hex PIN key, the first half of the sign-in switching data.
	 */
	private String pinKey;

	/**
	 * Hex MAC key, the second half of the sign-in switching data.
	 */
	private String macKey;

	/**
	 * 更新参数成功
	 */
	private static final int UPDATE_ARGS_SUCCESS = 1;

	/**
	 * 更新参数失败
	 */
	private static final int UPDATE_ARGS_FAILED = -1;

	/**
	 * Sent in the update request and also picks the branch in processUpdateArgs. startInit sets
	 * "1", which skips master-key injection and signs in directly; redoUpdateArgs sets "0", which
	 * injects the downloaded master key before signing in.
	 */
	private String needUpdateMasterKey = "1";// 0=不需要,1=需要

	/**
	 * Created on the UI thread, so its cases may touch views; background steps only send codes
	 * here. Each case that ends the flow shows the result screen and clears initing.
	 */
	private Handler handler = new Handler() {

		@Override
		public void  handleMessage(Message msg) {
			// Messages arriving after the user left or a result was shown are dropped here, so
			// late background results cannot restart the chain.
			if (initing) {
				switch (msg.what) {
				case OPERATE_SUCCESS:

					// Final success of the chain: shows the result screen and records success and
					// the ME30 device type in AppContext.
					initResultStatus(true,
							getString(R.string.init_success));

					AppContext.updateOrders = true;
					AppContext.setInitSuccess(
							InitializationNewLand.this, true);

					// 设置设备型号
					AppContext.setMeCurrDevizeType(InitializationNewLand.this, MeDevizeType.ME30);

					initing = false;
					break;

				case OPERATE_FAILED:
					String error = (String) msg.obj;

					showLink = true;
					initResultStatus(false,
							getString(R.string.init_failed, error));
					AppContext.setInitSuccess(
							InitializationNewLand.this, false);
					initing = false;
					break;

				case UPDATE_ARGS_SUCCESS:
					AppContext.setUpdateArgsSucc(
							InitializationNewLand.this, true);
					// Device work continues on a new thread; processUpdateArgs branches on
					// needUpdateMasterKey.
					processUpdateArgs();
					break;

				case UPDATE_ARGS_FAILED:
					String errorMsg = (String) msg.obj;
					
					showLink = true;
					initResultStatus(false, getString(
							R.string.params_update_failed, errorMsg));
					AppContext.setUpdateArgsSucc(
							InitializationNewLand.this, false);
					AppContext.setInitSuccess(
							InitializationNewLand.this, false);
					initing = false;
					
					// Even on failure the ME30 Bluetooth device info is saved before the device is
					// closed.
					MeDevizeInfo devizeInfo = new MeDevizeInfo(
							MeDevizeType.ME30,
							MeDevizeMode.BLUETOOTH);
					AppContext.setMeDeviceInfo(true, devizeInfo,
							InitializationNewLand.this);
					// 关闭设备
					closeDev();
					
					break;

				case SIGN_IN_SUCCESS:
					startProcessSignIn();
					break;

				// Retry path. With injectMkNum starting at 1, the first two requests (values 2 and
				// 3) download parameters again and inject the master key; the third makes it 4 and
				// ends with SIGN_IN_FAILED tagged T1.
				case SIGN_IN_FAILED_NEED_MK:
					injectMkNum++;
					if(injectMkNum > 3){
						// Drops retry requests still queued so only the failure is handled.
						handler
								.removeMessages(InitializationNewLand.SIGN_IN_FAILED_NEED_MK);

						Message failMsg = new Message();
						failMsg.what = InitializationNewLand.SIGN_IN_FAILED;
						failMsg.obj = "T1";// 作为登录T1错误标记
						handler.sendMessage(failMsg);
					}else{
						redoUpdateArgs();
					}

					break;
					
				case SIGN_IN_FAILED:
					String signInErrorMsg = (String) msg.obj;

					showLink = true;
					initResultStatus(false, getString(
							R.string.init_sign_in_failed, signInErrorMsg));
					AppContext.setInitSuccess(
							InitializationNewLand.this, false);
					initing = false;
					break;

				default:
					break;
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_initialization_layout);

		// Sets up the in-progress screen and its back button before either branch, so the user can
		// leave while work runs.
		setupViews();
		// 1. 若蓝牙未能连接，则跳出蓝牙连接界面
		if (MeTools.checkBtLink(MeDevizeType.ME30)
				&& !"".equals(AppContext.getSn())) {// 蓝牙连接了，且从pos机上读到了sn码
			// Both are needed: a linked device and a serial number, which updateArgs sends to the
			// server.
			startInit();

		} else {

			// 跳出蓝牙连接界面
			Intent intent = new Intent(
					InitializationNewLand.this,
					BtSearchNewLand.class);

			// The same code is passed as an extra and used as the request code; onActivityResult
			// acts only on this code.
			intent.putExtra("REQUEST_CODE", REQUEST_CODE);
			startActivityForResult(intent, REQUEST_CODE);
		}
	}

	/**
	 * 启动初始化流程
	 */
	private void startInit() {
		// Network and device work runs off the UI thread; any exception escaping the step becomes
		// OPERATE_FAILED tagged D08.
		new Thread() {
			@Override
			public void run() {
				try {
					// 1.若未更新参数, 则执行网络请求更新
					if (!AppContext.isUpdateArgsSucc()) {
						needUpdateMasterKey = "1";// 需要
						updateArgs();
					}
					// 2. 更新参数已成功, 则执行签到
					else {
						startSignIn();
					}
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler,
							OPERATE_FAILED,
							getString(R.string.error_call_dev, ":D08"));
				}
			}
		}.start();
	}

	/**
	 * 重新启动更新参数/签到
	 */
	private void redoUpdateArgs() {
		// Used only by the retry path. With the flag at "0", a successful update leads to
		// injectMasterKey instead of direct sign-in.
		new Thread() {
			@Override
			public void run() {
					needUpdateMasterKey = "0";// 不需要
					updateArgs();
			}
		}.start();
	}

	/**
	 * 更新参数, 需要与服务器通讯
	 */
	private void updateArgs() {
		// Blocking server call. All outcomes, including exceptions, are reported as
		// UPDATE_ARGS_SUCCESS or UPDATE_ARGS_FAILED with a message and never thrown.
		try {
			// 1. 拼装交易报文
			RequestUpdateParamBean businessParam = new RequestUpdateParamBean();

			// 静态
			businessParam.field5 = AppContext.getDevUniqueID();
			businessParam.loginKey = AppContext.getLoginKey();
			businessParam.macKey = AppContext.getMacKey();
			businessParam.operatorCode = AppContext.getOperatorCode();

			// 动态
			businessParam.setData(AppContext.getSn(), needUpdateMasterKey);
			
			MeA.e("sn------------" + AppContext.getSn());

			// 2. 与服务器交互
			MeA.i("debug-2" + businessParam.toString());
			BusinessUpdateParamsImpl busiImpl = new BusinessUpdateParamsImpl();
			ResponseUpdateParamBean resp = busiImpl.send(businessParam);

			// 3. 处理返回报文
			if ("00".equals(resp.responseCode)) {

				// On "00" the master key, terminal code and store code are kept; buildSigninData
				// later puts the terminal and store codes into the sign-in message.
				encMasterMsg = resp.masterKeyValue;
				MeA.e("主秘钥------------received");
				AppContext.setTerminalCode(
						InitializationNewLand.this,
						resp.terminalCode);
				AppContext.setStoreCode(
						InitializationNewLand.this,
						resp.shopCode);

				UIHelper.sendMsgToHandler(handler,
						UPDATE_ARGS_SUCCESS);
			}

			// 失败
			else {
				// Codes 01 to 05 map to fixed messages; any other code is shown as "01?" followed
				// by the code, e.g. "01?99".
				if ("01".equals(resp.responseCode)) {

					UIHelper.sendMsgToHandler(handler,
							UPDATE_ARGS_FAILED,
							getString(R.string.login_overdue));

				} else if ("02".equals(resp.responseCode)) {
					UIHelper.sendMsgToHandler(handler,
							UPDATE_ARGS_FAILED,
							getString(R.string.error_request,
									getString(R.string.error_phone_mac)));
				} else if ("03".equals(resp.responseCode)) {
					UIHelper.sendMsgToHandler(handler,
							UPDATE_ARGS_FAILED,
							getString(R.string.params_update_failed_01));
				} else if ("04".equals(resp.responseCode)) {
					UIHelper.sendMsgToHandler(handler,
							UPDATE_ARGS_FAILED,
							getString(R.string.params_update_failed_02));
				} else if ("05".equals(resp.responseCode)) {
					UIHelper.sendMsgToHandler(handler,
							UPDATE_ARGS_FAILED,
							getString(R.string.params_update_failed_03));
				} else {
					// 未知返回码，用01? 定位
					UIHelper.sendMsgToHandler(handler,
							UPDATE_ARGS_FAILED, "01?"
									+ resp.responseCode);
				}
			}
		} catch (TimeOutException e) {
			MeA.e("Initialization-1", e);

			UIHelper.sendMsgToHandler(handler,
					UPDATE_ARGS_FAILED,
					getString(R.string.network_not_connected));
		} catch (MacCheckException e) {
			MeA.e("Initialization-2", e);

			// errorType 1 maps to the phone MAC error text, any other value to the 8583 MAC error
			// text.
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler,
						UPDATE_ARGS_FAILED,
						getString(R.string.error_phone_mac));
			} else {
				UIHelper.sendMsgToHandler(handler,
						UPDATE_ARGS_FAILED,
						getString(R.string.error_msg_8583_mac));
			}
		} catch (Exception e) {
			MeA.e("Initialization-3", e);
			// 未知异常，用D071 定位
			UIHelper.sendMsgToHandler(handler,
					UPDATE_ARGS_FAILED, ":D071");
		}
	}

	/**
	 * 更新参数成功后, 在新线程中进行设备操作
	 */
	private void processUpdateArgs() {

		// Runs the next device step off the UI thread; exceptions become OPERATE_FAILED tagged
		// D09.
		new Thread() {
			@Override
			public void run() {
				try {
					// 标记为1时直接签到, 否则先注入主密钥
					if ("1".equals(needUpdateMasterKey)) {
						startSignIn();
					} else {
						// 注入主秘钥
						injectMasterKey();
					}
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler,
							OPERATE_FAILED,
							getString(R.string.error_call_dev, ":D09"));
				}
			}
		}.start();
	}

	/**
	 * 启动工作密钥注入
	 */
	private void startProcessSignIn() {
		// Work-key loading runs off the UI thread; exceptions become OPERATE_FAILED tagged D10.
		new Thread() {
			@Override
			public void run() {
				try {
					processSignIn();
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler,
							OPERATE_FAILED,
							getString(R.string.error_call_dev, ":D10"));
				}
			}
		}.start();
	}

	/**
	 * 工作密钥注入
	 */
	protected void processSignIn() {

		// Both hex strings are set only by a successful buildSigninData, which must therefore have
		// run first.
		byte[] macKeyAndKCV = ISOUtils.hex2byte(this.macKey);
		byte[] pinKeyAndKCV = ISOUtils.hex2byte(this.pinKey);

		AppContext.newLandPos.disperseWKey(macKeyAndKCV, pinKeyAndKCV, 1, 3,
				2, new DisperseWKeyListener() {
					@Override
					public void result(final int eventId) {
						// 0 continues straight to processBatchNo without the handler. 2001 and
						// 2002 ask for a master-key retry, and any other code ends sign-in with
						// D11 and the mapped message.
						if (eventId == 0) {
							MeA.i("导入工作密钥成功");
							if (initing) {
								processBatchNo();
							}

						} else {
							MeA.i("导入工作密钥失败:"
									+ AppContext.mEMsgCodeMap.getByCode(
											Integer.valueOf(eventId), CodeType.NL));

							// 2001/2002 时重新更新参数并注入主密钥
							if (eventId == 2002 || eventId == 2001) {
								UIHelper.sendMsgToHandler(handler,
										SIGN_IN_FAILED_NEED_MK);
							} else {
								UIHelper.sendMsgToHandler(
										handler,
										SIGN_IN_FAILED,
										getString(
												R.string.error_call_dev,
												":D11")
												+ AppContext.mEMsgCodeMap
														.getByCode(Integer.valueOf(eventId), CodeType.NL));
							}
						}

					}
				});

	}

	/**
	 * 处理批次号与流水号, 并保存到设备
	 */
	public void processBatchNo() {
		// 如果批次号值不对，则重置流水，并保存批次号
		if (!AppContext.batchNo.equals(responseBatchNo)) {
			// A new batch from the server restarts the trace number, e.g. stored "000001" and
			// response "000002" give batch "000002" and trace "000001".
			AppContext.systemTrackingNumber = "000001";
			AppContext.batchNo = responseBatchNo;
		} else {
			// 批次号相同，流水号增1
			AppContext.systemTrackingNumber = MeTools
					.formatSystemTrackingNo(Integer
							.parseInt(AppContext.systemTrackingNumber) + 1);
		}
		// With the same batch, the trace read by startSignIn goes up by one before saving, e.g.
		// 000005 becomes 6 formatted by MeTools. The saved string is batch then trace, the layout
		// startSignIn splits in half next time.
		writeBatchNoSysNo(AppContext.batchNo
				+ AppContext.systemTrackingNumber);
	}

	/**
	 * 把批次号+流水号保存到设备上
	 * 
	 * @param formatBatchNoSysNo 批次号+流水号
	 */
	private void writeBatchNoSysNo(String formatBatchNoSysNo) {
		// Writes to the same user-data slot 1 that startSignIn reads. Success sends
		// OPERATE_SUCCESS, the last step of the chain, and failure sends OPERATE_FAILED tagged
		// D12.
		AppContext.newLandPos.saveUserData(1, formatBatchNoSysNo,
				new SaveUserDataListener() {

					@Override
					public void result(final int eventId) {
						if (eventId == 0) {
							MeA.i("更新批次号+流水号，成功");
							UIHelper.sendMsgToHandler(handler,
									OPERATE_SUCCESS);
						} else {

							MeA
									.i("12保存流水号失败errCode:"
											+ AppContext.mEMsgCodeMap
													.getByCode(Integer.valueOf(eventId),
															CodeType.NL));

							UIHelper.sendMsgToHandler(
									handler,
									OPERATE_FAILED,
									getString(
											R.string.error_call_dev,
											":D12")
											+ AppContext.mEMsgCodeMap
													.getByCode(Integer.valueOf(eventId), CodeType.NL));
						}
					}

				});
	}

	/**
	 * 注入主密钥
	 */
	public void injectMasterKey() {
		// On success the callback goes straight to startSignIn. Failure is reported as a parameter
		// update failure with D14, so the handler also closes the device.
		byte[] TMKAndKCV = ISOUtils.hex2byte(encMasterMsg);
		AppContext.newLandPos.disperseTMK(TMKAndKCV, 1,
				new DisperseTMKListener() {
					@Override
					public void result(final int eventId) {
						if (eventId == 0) {
							if (initing) {
								startSignIn();
							}
							MeA.i("下载主密钥成功");

						} else {
							MeA.i("下载主密钥失败:"
									+ AppContext.mEMsgCodeMap.getByCode(
											Integer.valueOf(eventId), CodeType.NL));
							UIHelper.sendMsgToHandler(
									handler,
									UPDATE_ARGS_FAILED,
									getString(
											R.string.error_call_dev,
											":D14")
											+ AppContext.mEMsgCodeMap
													.getByCode(Integer.valueOf(eventId), CodeType.NL));
						}

					}

				});
	}

	/**
	 * 获取批次号与流水号, 然后签到
	 */
	private void startSignIn() {
		// Reads user-data slot 1, which holds the batch number followed by the trace number as
		// written by writeBatchNoSysNo.
		AppContext.newLandPos.fetchUserData(1,
				new FetchUserDataListener() {

					@Override
					public void result(String userData, int eventId) {
						if (eventId == 0) {
							MeA.i("读取批次号流水号成功"
									+ userData);
							if (TextUtils.isEmpty(userData)) {
								// An empty slot falls back to batch 000001 and trace 000001.
								userData = "000001000001";
							}
							// The string is split at its midpoint: "000002000017" gives batch
							// "000002" and trace "000017". With an odd length the extra character
							// goes to the trace.
							AppContext.batchNo = (userData
									.substring(
									0,
									userData.length() / 2));

							AppContext.systemTrackingNumber = userData
									.substring(
											userData.length()
													/ 2,
											userData.length());

							// The network sign-in blocks, so it runs on its own thread instead of
							// inside the device callback.
							new Thread() {
								@Override
								public void run() {
									MeA.i("debug-6");
									if (initing) {
										buildSigninData();
									}
								};
							}.start();
						} else {
							MeA
									.i("读取批次号失败errCode:"
											+ AppContext.mEMsgCodeMap
													.getByCode(Integer.valueOf(eventId),
															CodeType.NL));
							UIHelper.sendMsgToHandler(
									handler,
									OPERATE_FAILED,
									getString(
											R.string.error_call_dev,
											":D15")
											+ AppContext.mEMsgCodeMap
													.getByCode(Integer.valueOf(eventId), CodeType.NL));
						}
					}
				});
	}

	/**
	 * 签到, 需要与服务器通讯
	 */
	public void buildSigninData() {
		// Blocking sign-in round trip. The 8583 message carries the current trace and batch
		// numbers plus the terminal and store codes from updateArgs, wrapped in a transport
		// request with the session keys. Every result goes to the handler instead of being thrown.
		try {
			// 1. 拼装交易报文
			// 1.1 拼装8583报文
			ExtendPayBean msg8583Bean = new ExtendPayBean();
			UnionPayBean unionpay8583 = new UnionPayBean();
			msg8583Bean.setTransType(TransType.SIGN_IN);
			unionpay8583
					.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
			unionpay8583.setCardAcceptorTerminalId(AppContext
					.getTerminalCode());
			unionpay8583.setCardAcceptorId(AppContext.getStoreCode());
			unionpay8583.setMsgTypeCode("00");
			unionpay8583.setBatchNo(AppContext.batchNo);
			unionpay8583.setNetMngInfoCode("001");
			unionpay8583.setOperator("01 ");// 操作员码
			msg8583Bean.setUnionPayBean(unionpay8583);
			// 8583编码
			byte[] reqData = PosMessageEncoder.encoding(msg8583Bean,
					null);

			// 1.2 与服务器端做交换,执行动作挂起，等待网络交互
			BusinessTransImpl accimpl = new BusinessTransImpl();
			RequestTransBean businessParam = new RequestTransBean();

			// 静态
			businessParam.field5 = AppContext.getDevUniqueID();
			businessParam.loginKey = AppContext.getLoginKey();
			businessParam.macKey = AppContext.getMacKey();
			businessParam.operatorCode = AppContext.getOperatorCode();

			// 动态
			businessParam.setData(reqData);

			// 调用网络请求
			ResponseTransBean response = accimpl.send(businessParam);

			// 2. 处理返回报文
			// 成功
			if ("00".equals(response.responseCode)) {

				// Two response codes are checked: the transport code above and the 8583 code
				// inside the decoded message.
				byte[] resData = response.msg8583;
				MeA.i("resData length:" + resData.length);

				// 2.1 8583解码
				UnionPayBean resBean = PosMessageDecoder.decoding(
						resData, null);

				// 2.2 处理返回报文
				if ("00".equals(resBean.getResponseCode())) {

					// 批次号更新
					responseBatchNo = resBean.getBatchNo();
					// The switching data holds the PIN key in its first half and the MAC key in
					// its second; e.g. 64 hex characters give 32 to each.
					String mkAndPin = resBean.getSwitchingData();
					pinKey = (mkAndPin.substring(0,
							mkAndPin.length() / 2)).toString();
					macKey = (mkAndPin.substring(mkAndPin.length() / 2,
							mkAndPin.length()));

					MeA.e("pinKey-----:received");
					MeA.e("macKey-----:received");
					UIHelper.sendMsgToHandler(handler,
							SIGN_IN_SUCCESS);
				}

				// 失败
				else {
					// 96 or 97 starts a master-key retry unless two retries already happened, when
					// injectMkNum is 3 and the delay message is shown instead.
					if ("97".equals(resBean.getResponseCode()) || "96".equals(resBean.getResponseCode())) {
						if(injectMkNum == 3){
							// 重试次数已用完，提示稍后再试
							UIHelper.sendMsgToHandler(
					    			handler,
					    			SIGN_IN_FAILED,
					    			getString(R.string.bind_dev_delay10));
						}else{
							// 重新注入主密钥
							UIHelper.sendMsgToHandler(handler,
									SIGN_IN_FAILED_NEED_MK);
						}
					} else if ("03".equals(resBean.getResponseCode())) {
						// 签到返回03时，标记参数未更新，下次重新下载参数
						AppContext.setUpdateArgsSucc(
								InitializationNewLand.this,
								false);
						UIHelper.sendMsgToHandler(handler,
								SIGN_IN_FAILED,
								getString(R.string.init_sign_in_err_03));

					} else {
						UIHelper.sendMsgToHandler(handler,
								SIGN_IN_FAILED, "033?"
										+ resBean.getResponseCode());
					}
				}
			}

			// 失败, 只做提示
			else {
				// Transport codes other than "00" and "01" show "04f?" followed by the code.
				if ("01".equals(response.responseCode)) {
					UIHelper.sendMsgToHandler(handler,
							SIGN_IN_FAILED,
							getString(R.string.login_overdue));
				} else {
					// 未知返回码，用04f 定位
					UIHelper.sendMsgToHandler(handler,
							SIGN_IN_FAILED, "04f?"
									+ response.responseCode);
				}
			}
		} catch (TimeOutException e) {
			MeA.e("Initialization failed-22", e);

			UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
					getString(R.string.network_not_connected));
		} catch (MacCheckException e) {
			MeA.e("Initialization failed-2", e);
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
						getString(R.string.error_phone_mac));
			} else {
				UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
						getString(R.string.error_msg_8583_mac));
			}
		} catch (Exception e) {
			// Other exceptions show "055?" followed by the exception message.
			MeA.e("Initialization failed-2", e);
			// 未知异常，用055 定位
			UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
					"055?" + e.getMessage());
		}
	}

	/**
	 * 初始化UI组件
	 */
	private void setupViews() {
		// The in-progress back button clears initing as well as closing the activity, so pending
		// callbacks stop.
		ImageView title = (ImageView) findViewById(R.id.title);
		title.setImageResource(R.drawable.me30_face);

		initLabel = (TextView) findViewById(R.id.initialing_label);

		backBtn = (Button) findViewById(R.id.back);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				initing = false;
				InitializationNewLand.this.finish();
			}
		});
	}

	/**
	 * 初始化结果处理方法
	 */
	private void initResultStatus(boolean isSuccess, String msg) {
		// Clearing initing here means every result display stops further handler messages.
		initing = false;

		// The layout is replaced, so the title, label and back button are looked up again; the new
		// back button only finishes the activity.
		setContentView(R.layout.me_initialization_result_layout);

		ImageView title = (ImageView) findViewById(R.id.title);
		title.setImageResource(R.drawable.me30_face);

		backBtn = (Button) findViewById(R.id.back);
		initLabel = (TextView) findViewById(R.id.initialing_label);
		initLabel.setText(msg);

		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InitializationNewLand.this.finish();
			}
		});

		// 失败时显示链接
		if (!isSuccess && showLink) {
			// Shown only on failure when showLink is set; it opens CommonWebShow with type
			// "changepwd".
			TextView msgLink = (TextView) findViewById(R.id.initialing_failed_link);
			msgLink.setVisibility(View.VISIBLE);

			// a. 设置下划线
			msgLink.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			msgLink.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(
							InitializationNewLand.this,
							CommonWebShow.class);
					intent.putExtra("type", "changepwd");
					startActivity(intent);

				}
			});

		}
	}

	/**
	 * 关闭设备
	 */
	private void closeDev() {
		// 关闭设备,释放资源
		new Thread() {
			@Override
			public void run() {
				// The close result is only logged; nonzero codes are mapped to text through
				// mEMsgCodeMap.
				AppContext.newLandPos
						.closeDevice(new CloseDeviceListener() {
							@Override
							public void result(int eventId) {
								if (eventId != 0) {
									MeA.i("newLand closeDevice err, :"
											+ AppContext.mEMsgCodeMap
													.getByCode(Integer.valueOf(eventId), CodeType.NL));
								}
							}
						});
			}
		}.start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed. Back clears initing before finishing so no further step
		// starts.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			initing = false;
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// 蓝牙搜索界面的回调
		if (requestCode == REQUEST_CODE
				&& resultCode == 904363) {
			// Only results with this request code and result code 904363 are handled; all results
			// also reach the superclass.
			MeA.i("data:" + data);
			if (data == null) {
				// data为空，为返回事件
				initing = false;
				initResultStatus(false,
						getString(R.string.conn_bt_divice_tips));

			} else {// data代表连接，继续初始化
					// 重新判断蓝牙连接
				if (!MeTools.checkBtLink(MeDevizeType.ME30)) {
					initResultStatus(false,
							getString(R.string.conn_bt_divice_tips));
				} else {
					// The sn extra is only logged; startInit and updateArgs read the serial number
					// from AppContext.
					String sn = data.getStringExtra("sn");
					MeA.i("onActivityResult...from BtSearchDralero, sn:"
							+ sn);

					startInit();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// Drops the handler reference; background steps that finish later pass this null field to
		// UIHelper.
		handler = null;
		super.onDestroy();
	}
}
