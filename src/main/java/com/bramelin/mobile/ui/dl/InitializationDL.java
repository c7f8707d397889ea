/*
 * Runs the setup of a DL-type Bluetooth device. It checks the link, fetches terminal parameters
 * and an encrypted master key from the server, and loads that key into the device. It then signs
 * in with an ISO 8583 message to get PIN and MAC keys, loads those, and saves batch and trace
 * numbers in the device's user data. Network steps run on worker threads and device steps answer
 * through listener callbacks; each posts a message code to one Handler, which starts the next step
 * or shows a result screen. The shared initing flag, cleared on back or on a result, stops the
 * chain from advancing.
 */
package com.bramelin.mobile.ui.dl;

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

import com.zaldalia.p27.lib.lefu.CloseDeviceListener;
import com.zaldalia.p27.lib.lefu.GetUserDataListener;
import com.zaldalia.p27.lib.lefu.LoadMacKeyListener;
import com.zaldalia.p27.lib.lefu.LoadMasterKeyListener;
import com.zaldalia.p27.lib.lefu.LoadPinKeyListener;
import com.zaldalia.p27.lib.lefu.SetUserDataListener;
import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.request.RequestTransBean;
import com.bramelin.mobile.client.bean.request.RequestUpdateParamBean;
import com.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseUpdateParamBean;
import com.bramelin.mobile.client.business.BusinessTransImpl;
import com.bramelin.mobile.client.business.BusinessUpdateParamsImpl;
import com.bramelin.mobile.client.core1.TimeOutException;
import com.bramelin.mobile.iso8583.ExtendPayBean;
import com.bramelin.mobile.iso8583.PosMessageDecoder;
import com.bramelin.mobile.iso8583.PosMessageEncoder;
import com.bramelin.mobile.iso8583.UnionPayBean;
import com.bramelin.mobile.iso8583.utils.MacCheckException;
import com.bramelin.mobile.iso8583.utils.TransType;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.bramelin.mobile.utils.vo.DevizeInfo;
import com.bramelin.mobile.utils.vo.DevizeMode;
import com.bramelin.mobile.utils.vo.DevizeType;

/**
 * Holds the keys and batch number between steps in instance fields, so the steps must run in
 * order: updateArgs fills encMasterMsg, buildSigninData fills pinKey, macKey and responseBatchNo,
 * and the key loaders and processBatchNo read them afterwards.
 */
public class InitializationDL extends Activity {

	private TextView initLabel;
	/**
	 * Used both as the startActivityForResult request code and as an extra handed to BtSearchDL,
	 * and checked again in onActivityResult.
	 */
	public static final int REQUEST_CODE = 904830;
	private Button backBtn;

	/**
	 * Counts how often a step asked for the master key to be reloaded; it starts at 1, the Handler
	 * increments it per SIGN_IN_FAILED_NEED_MK, and buildSigninData reads it to stop retrying.
	 */
	private int injectMkNum = 1;

	/**
	 * Message codes for the Handler: negative values end or retry the flow, positive values
	 * advance it. OPERATE_* cover device-side and final steps, UPDATE_ARGS_* the parameter fetch,
	 * SIGN_IN_* the sign-in.
	 */
	private static final int OPERATE_FAILED = -100;
	private static final int UPDATE_ARGS_FAILED = -1;
	private static final int SIGN_IN_FAILED = -2;
	private static final int SIGN_IN_FAILED_NEED_MK = -3;
	private static final int OPERATE_SUCCESS = 100;
	private static final int UPDATE_ARGS_SUCCESS = 1;
	private static final int SIGN_IN_SUCCESS = 2;
	/**
	 * Set to true by every failure branch of the Handler and read only in initResultStatus.
	 */
	private boolean showLink = false;
	/**
	 * Starts true; once false, handleMessage returns early and the listener callbacks stop
	 * starting the next step.
	 */
	private boolean initing = true;
	private String pinKey, macKey, encMasterMsg,responseBatchNo;
	/**
	 * Sent with the parameter request; processUpdateArgs goes straight to sign-in when it is "1"
	 * and loads the master key otherwise.
	 */
	private String needUpdateMasterKey = "0";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.initialization_layout);
		setupViews();
		// An empty serial number counts as not linked, so the device search screen is opened first
		// and initialisation resumes from onActivityResult.
		if (!Tools.checkBtLink(DevizeType.DL) || "".equals(AppContext.getSn())) {
			Intent intent = new Intent(this, BtSearchDL.class);
			intent.putExtra("REQUEST_CODE", REQUEST_CODE);
			startActivityForResult(intent, REQUEST_CODE);
		} else {
			startInit();
		}
	}

	private void startInit() {
		try{
			// When parameters were already fetched successfully before, the server fetch and
			// master-key load are skipped and the flow starts at reading the batch and trace
			// numbers.
			if(!AppContext.isUpdateArgsSucc()){
				new Thread() {
					public void run() {
						updateArgs();
					}
				}.start();
			}else{
				startSignIn();
			}
		}catch(Exception e){
			UIHelper.sendMsgToHandler(handler,OPERATE_FAILED,getString(R.string.error_call_dev, ":E07"));
		}
	}

	/**
	 * Resets the flag before the retry so the fresh parameters lead to a new master-key load in
	 * processUpdateArgs.
	 */
	private void redoUpdateArgs() {
		new Thread() {
			public void run() {
				needUpdateMasterKey = "0";
				updateArgs();
			}
		}.start();
	}

	/**
	 * Runs on a worker thread because send blocks on the network. It maps the server's response
	 * code, or the exception thrown, to exactly one Handler message, so the UI thread learns of
	 * every outcome.
	 */
	private void updateArgs() {
		long startTime = System.currentTimeMillis();
		A.i("  ============ ============   zhixingdao updateArgs+++++++ ");
		try {
			/****拉参接口专用******/
			//传递的参数组装
			RequestUpdateParamBean requestUpdateParamBean = new RequestUpdateParamBean();
			requestUpdateParamBean.field5 = AppContext.getDevUniqueID();
			requestUpdateParamBean.loginKey = AppContext.getLoginKey();
			requestUpdateParamBean.macKey = AppContext.getMacKey();
			requestUpdateParamBean.operatorCode = AppContext.getOperatorCode();
			// Combines the device serial number with needUpdateMasterKey; both must be set before
			// the request is sent.
			requestUpdateParamBean.setData(AppContext.getSn(), needUpdateMasterKey);

			A.i("debug-2" + requestUpdateParamBean.toString());
			BusinessUpdateParamsImpl businessUpdateParamsImpl = new BusinessUpdateParamsImpl();
			//发送并返回数据
			ResponseUpdateParamBean responseUpdateParamBean = businessUpdateParamsImpl.send(requestUpdateParamBean);

			// On "00" the encrypted master key is kept for injectMasterKey, and the terminal and
			// shop codes are saved because buildSigninData reads them back through AppContext.
			if ("00".equals(responseUpdateParamBean.responseCode)) {
				encMasterMsg = responseUpdateParamBean.masterKeyValue;
				A.e("主密钥已获取");
				AppContext.setTerminalCode(this, responseUpdateParamBean.terminalCode); // 终端编号，保存配置文件
				AppContext.setStoreCode(this, responseUpdateParamBean.shopCode); // 商户编号，保存配置文件

				timeAnalysis("updateArgs+++++++  ", startTime);
				UIHelper.sendMsgToHandler(handler,UPDATE_ARGS_SUCCESS);

			} else if ("01"
					.equals(responseUpdateParamBean.responseCode)) {
				timeAnalysis("updateArgs error+++++++  ", startTime);
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,getString(R.string.login_overdue));

			}else if ("02".equals(responseUpdateParamBean.responseCode)) {
				timeAnalysis("updateArgs error+++++++  ", startTime);
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,getString(R.string.error_request,getString(R.string.error_phone_mac)));
			} else if("03".equals(responseUpdateParamBean.responseCode)){
				timeAnalysis("updateArgs error+++++++  ", startTime);
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,getString(R.string.params_update_failed_01));
			} else if("04".equals(responseUpdateParamBean.responseCode)){
				timeAnalysis("updateArgs error+++++++  ", startTime);
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,getString(R.string.params_update_failed_02));
			} else if("05".equals(responseUpdateParamBean.responseCode)){
				timeAnalysis("updateArgs error+++++++  ", startTime);
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,getString(R.string.params_update_failed_03));
			}else {
				timeAnalysis("updateArgs error+++++++  ", startTime);
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
						"01?" + responseUpdateParamBean.responseCode);
			}
		} catch (TimeOutException e) {
			// Each catch still posts UPDATE_ARGS_FAILED, so the Handler ends the flow and closes
			// the device whatever failed.
			timeAnalysis("updateArgs error+++++++  ", startTime);
			A.e("Initialization-1", e);
			UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,getString(R.string.network_not_connected));
		}catch (MacCheckException e) {
			timeAnalysis("updateArgs error+++++++  ", startTime);
			A.e("Initialization-2", e);
			// An errorType of 1 selects the phone-side MAC message; any other value selects the
			// 8583 MAC message.
			if(1 == e.errorType){
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,getString(R.string.error_phone_mac));
			} else {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,getString(R.string.error_msg_8583_mac));
			}
		} catch (Exception e) {
			timeAnalysis("updateArgs error+++++++  ", startTime);
			A.e("Initialization-3", e);
			UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, ":E071");
		}
	}

	/**
	 * Logs the milliseconds elapsed since startTime, tagged by step.
	 */
	private void timeAnalysis(String tag, long startTime) {
		long elapsed = System.currentTimeMillis() - startTime;
		A.i("  ============ ============  "   + tag + "  " + elapsed);
	}

	/**
	 * Called on the UI thread from the Handler after the parameters arrive; any exception thrown
	 * while starting the device call becomes an OPERATE_FAILED with code E08.
	 */
	private void processUpdateArgs() {
		try {
			if ("1".equals(needUpdateMasterKey)) {
				startSignIn();
			} else
				injectMasterKey();
		} catch (Exception e) {
			UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E08"));
		}
	}

	private void startProcessSignIn() {
		try {
			processSignIn();
		} catch (Exception e) {
			UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E09"));
		}
	}

	// 导入设备密钥
	protected void processSignIn() {
		// Loads the MAC key received at sign-in into key slot 0; success continues to
		// injectPinkey, so the MAC key is always loaded before the PIN key.
		A.i("  ============ ============   zhixingdao processSignIn ");
		byte[] mac = keyProcess(macKey);

		AppContext.dlController.loadMacKey((byte) 0, mac, new LoadMacKeyListener(){
			// Captured when the listener is created, so the elapsed time covers the whole device
			// call.
			final long startTime = System.currentTimeMillis();

			@Override
			public void onLoadMacKeySucc() {
				timeAnalysis("loadMacKey    onLoadMacKeySucc ", startTime);
				A.i("导入mac密钥成功");
				// Skips the next step if the user left or a result was already shown while the
				// device was working.
				if (initing) {
					injectPinkey();
				}
			}

			@Override
			public void onError(int errCode, String errDesc) {
				timeAnalysis("loadMacKey    onError ", startTime);
				A.i("导入mac密钥失败:" + errCode + "," + errDesc);
				// These three device error codes are treated as needing a new master key and go
				// through the retry counter; any other code ends the sign-in with E10 and the code
				// appended.
				if(51717 == errCode || 51714 == errCode || 36357 == errCode) {
					UIHelper.sendMsgToHandler(handler,SIGN_IN_FAILED_NEED_MK);
				} else {
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.error_call_dev, ":E10#")+errCode);
				}
			}
		});
	}

	/**
	 * Loads the PIN key into slot 0 after the MAC key; on success processBatchNo stores the
	 * numbers the sign-in produced.
	 */
	protected void injectPinkey() {
		A.i("  ============ ============   zhixingdao injectPinkey ");
		byte[] pin = keyProcess(pinKey);
		AppContext.dlController.loadPinKey((byte) 0, pin, new LoadPinKeyListener() {
			long startTime = System.currentTimeMillis();

			@Override
			public void onLoadPinKeySucc() {
				timeAnalysis("loadPinKey onLoadPinKeySucc ", startTime);
				A.i("导入Pin密钥成功");
				if (initing) {
					processBatchNo();
				}
			}

			@Override
			public void onError(int errCode, String errDesc) {
				timeAnalysis("loadPinKey onError ", startTime);
				A.i("导入Pin密钥失败:" + errCode + "," + errDesc);
				if (51717 == errCode || 51714 == errCode || 36357 == errCode) {
					UIHelper.sendMsgToHandler(handler,SIGN_IN_FAILED_NEED_MK);
				} else {
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.error_call_dev, ":E11#")+errCode);
				}
			}
		});
	}

	/**
	 * Compares the server's batch number with the one read from the device. If it changed, the
	 * trace number restarts at "000001" and both values are written; otherwise only the
	 * incremented trace number is written.
	 */
	public void processBatchNo() {
		if (!AppContext.batchNo.equals(responseBatchNo)) { // 批次号变化，需要更新流水号
			AppContext.systemTrackingNumber = "000001";
			AppContext.batchNo = responseBatchNo;
			writeBatchNo(responseBatchNo);
		} else {
			// With a stored trace of "000041", parseInt gives 41, so 42 is passed to
			// formatSystemTrackingNo and the result is saved to slot 1. A non-numeric stored trace
			// makes parseInt throw.
			AppContext.systemTrackingNumber = Tools.formatSystemTrackingNo(Integer.parseInt(AppContext.systemTrackingNumber) + 1);
			writeSystemNo(AppContext.systemTrackingNumber);
		}
	}

	/**
	 * Writes the batch number to user-data slot 0 and, only after that succeeds, the trace number
	 * to slot 1, so both writes finish before success is reported.
	 */
	private void writeBatchNo(String formatBatchNo) {
		A.i("  ============ ============   zhixingdao writeBatchNo ");
		AppContext.dlController.setUserData(0, formatBatchNo, new SetUserDataListener(){
			long startTime = System.currentTimeMillis();
			@Override
			public void onSetUserDataSucc() {
				timeAnalysis("setUserData  onSetUserDataSucc ", startTime);
				A.i("保存批次号成功");
				writeSystemNo(AppContext.systemTrackingNumber);
			}

			@Override
			public void onError(int errCode, String errDesc) {
				timeAnalysis("setUserData  onError ", startTime);
				A.i("12保存流水号失败errCode:" + errCode + ",errDesc:" + errDesc);
				UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E14#")+errCode);
			}
		},6000);
	}

	private void writeSystemNo(String systemNo) {
		A.i("  ============ ============   zhixingdao writeSystemNo ");
		// Slot 1 holds the trace number; this write's success is the last step and posts
		// OPERATE_SUCCESS.
		AppContext.dlController.setUserData(1, systemNo, new SetUserDataListener(){
			long startTime = System.currentTimeMillis();
			@Override
			public void onSetUserDataSucc() {
				timeAnalysis("setUserData onSetUserDataSucc 1111 ", startTime);
				A.i("1保存流水号成功");
				UIHelper.sendMsgToHandler(handler,OPERATE_SUCCESS);
			}

			@Override
			public void onError(int errCode, String errDesc) {
				timeAnalysis("setUserData onError 1111 ", startTime);
				A.i("保存批次号失败errCode:" + errCode + ",errDesc:" + errDesc);
				UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E13#")+errCode);
			}
		},6000);
	}

	// 导入主密钥
	public void injectMasterKey() {
		A.i("  ============ ============   zhixingdao loadMasterKey ");
		// The master key from updateArgs must be present and at least 16 characters long, or
		// keyProcess throws before the device is called.
		byte[] mk = keyProcess(encMasterMsg);
		AppContext.dlController.loadMasterKey((byte) 0, mk, new LoadMasterKeyListener(){
			long startTime = System.currentTimeMillis();
			@Override
			public void onLoadMasterKeySucc() {
				timeAnalysis("loadMasterKey onLoadMasterKeySucc ", startTime);
				// A loaded master key leads on to sign-in; a failure is reported as
				// UPDATE_ARGS_FAILED, which also closes the device.
				if (initing) {
					startSignIn();
				}
			}

			@Override
			public void onError(int errCode, String errDesc) {
				timeAnalysis("loadMasterKey onError ", startTime);
				A.i("下载主密钥失败:" + errCode + "," + errDesc);
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.error_call_dev, ":E15#")+errCode);
			}
		});
	}

	/**
	 * Reads user-data slot 0, which holds batch and trace number joined, then builds the sign-in
	 * message on a new thread.
	 */
	private void startSignIn() {
		A.i("  ============ ============   zhixingdao startSignIn ");
		AppContext.dlController.getUserData(0, new GetUserDataListener(){
			long startTime = System.currentTimeMillis();
			@Override
			public void onGetUserDataSucc(String batchNoSystemNo) {
				timeAnalysis("getUserData onGetUserDataSucc ", startTime);
				A.i("读取批次号流水号成功" + batchNoSystemNo);
				// A device with nothing stored yet is treated as batch "000001" and trace
				// "000001".
				if (TextUtils.isEmpty(batchNoSystemNo)) {
					batchNoSystemNo = "000001000001";
				}
				// The string is split in half, so "000123000045" gives batch "000123" and trace
				// "000045"; an odd length puts the extra character in the trace part.
				int middleIndex = batchNoSystemNo.length() / 2;
				AppContext.batchNo = batchNoSystemNo.substring(0,
						middleIndex);
				AppContext.systemTrackingNumber = batchNoSystemNo
						.substring(middleIndex, batchNoSystemNo.length());
				// buildSigninData sends over the network and blocks, so it runs off the thread
				// that delivered the callback.
				new Thread() {
					public void run() {
						A.i("debug-6");
						if (initing)
							buildSigninData();
					}
				}.start();
			}

			@Override
			public void onError(int errCode, String errDesc) {
				timeAnalysis("getUserData onError ", startTime);
				A.i("读取批次号失败errCode:" + errCode + ",errDesc:" + errDesc);
				UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E16#")+errCode);
			}
		},6000);
	}

	/**
	 * Builds a SIGN_IN 8583 message from the terminal code, shop code, batch and trace numbers,
	 * sends it, and checks two response codes: the transport reply and the one inside the decoded
	 * 8583 reply.
	 */
	public void buildSigninData() {
		A.i("  ============ ============   zhixingdao buildSigninData+++++++ ");
		long startTime = System.currentTimeMillis();
		try {
			ExtendPayBean extendPayBean = new ExtendPayBean();
			UnionPayBean unionPayBean = new UnionPayBean();

			extendPayBean.setTransType(TransType.SIGN_IN);

			unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
			unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
			unionPayBean.setMsgTypeCode("00");
			unionPayBean.setBatchNo(AppContext.batchNo);
			unionPayBean.setNetMngInfoCode("001");
			unionPayBean.setOperator("01 ");
			extendPayBean.setUnionPayBean(unionPayBean);
			// The second argument to the encoder is passed as null here.
			byte[] reqData = PosMessageEncoder.encoding(extendPayBean,
					null); // 组装成8583数据段

			BusinessTransImpl businessTransImpl =  new BusinessTransImpl();
			//传递的参数组装
			RequestTransBean requestTransBean = new RequestTransBean();
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			requestTransBean.setData(reqData);

			ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);
			//请求返回数据
			if ("00".equals(responseTransBean.responseCode)) {
				byte[] resData = responseTransBean.msg8583;
				A.i("resData length:" + resData.length);
				UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(resData,null);
				if ("00".equals(resUnionPayBean.getResponseCode())) { // 交易成功
					responseBatchNo = resUnionPayBean.getBatchNo();
					String switchData = resUnionPayBean.getSwitchingData();
					A.i("switchData length:" + switchData.length());
					// The switching data carries the PIN key in its first half and the MAC key in
					// its second, so a 64-character value gives two 32-character keys.
					int lenLength = switchData.length()/2;
					pinKey = switchData.substring(0, lenLength).toString();
					macKey = switchData.substring(lenLength, switchData.length());
					A.i("pinKey/macKey received");

					timeAnalysis("buildSigninData+++++++ ", startTime);
					UIHelper.sendMsgToHandler(handler, SIGN_IN_SUCCESS);
				} else if ("97".equals(resUnionPayBean.getResponseCode()) ||
						"96".equals(resUnionPayBean.getResponseCode())) {
					timeAnalysis("buildSigninData error +++++++ ", startTime);
					// injectMkNum starts at 1 and rises by one per retry, so the first two
					// "96"/"97" replies each trigger a new parameter fetch and the third ends the
					// sign-in.
					if(injectMkNum == 3) {
						UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.bind_dev_delay10));
					} else {
						UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
					}
				} else if ("03".equals(resUnionPayBean.getResponseCode())) {
					timeAnalysis("buildSigninData error +++++++ ", startTime);
					// Clears the stored success flag so the next startInit fetches the parameters
					// again instead of going straight to sign-in.
					AppContext.setUpdateArgsSucc(this, false);
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.init_sign_in_err_03));
				}else {
					timeAnalysis("buildSigninData error +++++++ ", startTime);
					UIHelper
							.sendMsgToHandler(
									handler,
									SIGN_IN_FAILED,
									"033?"
											+ resUnionPayBean.getResponseCode());
				}
			} else if ("01"
					.equals(responseTransBean.responseCode)) {
				timeAnalysis("buildSigninData error +++++++ ", startTime);
				UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,getString(R.string.login_overdue));

			}else {
				timeAnalysis("buildSigninData error +++++++ ", startTime);
				UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
						"04f?" + responseTransBean.responseCode);
			}
		} catch (TimeOutException e) {
			timeAnalysis("buildSigninData error +++++++ ", startTime);
			UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,getString(R.string.network_not_connected));
		} catch (MacCheckException e) {
			timeAnalysis("buildSigninData error +++++++ ", startTime);
			A.e("Initialization failed-2", e);
			if(1 == e.errorType){
				UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,getString(R.string.error_phone_mac));
			} else {
				UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,getString(R.string.error_msg_8583_mac));
			}
		} catch (Exception e) {
			timeAnalysis("buildSigninData error +++++++ ", startTime);
			A.e("Initialization failed-2", e);
			UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "055?"
					+ e.getMessage());
		}
	}

	private void setupViews() {
		((ImageView) findViewById(R.id.title)).setImageResource(R.drawable.img_p27);
		// These views are replaced when initResultStatus swaps the layout, so the references are
		// looked up again there.
		initLabel = (TextView) findViewById(R.id.initialing_label);
		backBtn = (Button) findViewById(R.id.back);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Clearing the flag first makes callbacks still on their way stop instead of
				// acting on a finished activity.
				initing = false;
				finish();
			}
		});
	}

	/**
	 * Shows the result layout and ends the flow; it is the final screen both for success and for
	 * failure.
	 */
	private void initResultStatus(boolean isSuccess, String msg) {
		initing = false;
		setContentView(R.layout.initialization_result_layout);
		((ImageView) findViewById(R.id.title)).setImageResource(R.drawable.img_p27);
		backBtn = (Button) findViewById(R.id.back);
		initLabel = (TextView) findViewById(R.id.initialing_label);
		initLabel.setText(msg);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		if (!isSuccess && showLink) {

		}

	}

	/**
	 * Closes the device connection; the success callback does nothing further.
	 */
	private void closeDev(){
		AppContext.dlController.closeDevice(new CloseDeviceListener() {
			@Override
			public void closeSucc() {
			}
		});
	}

	/**
	 * Volume keys are swallowed, and back ends the flow like the back button; other keys go to the
	 * default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) { // 音量键,不响应

		}
		else if (KeyEvent.KEYCODE_BACK == keyCode) {
			initing = false;
			finish();
		} else
			return super.onKeyDown(keyCode, event);
		return true;
	}

	/**
	 * Created during construction on the main thread, so every step posted here runs on the UI
	 * thread whatever thread sent it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive after a result or back navigation are dropped.
			if (!initing) { // 初始化已中止
				return;
			}
			switch (msg.what) {
			case UPDATE_ARGS_FAILED:
				String errorMsg = (String) msg.obj;
				showLink = true;
				initResultStatus(
						false,
						InitializationDL.this.getString(R.string.params_update_failed, errorMsg));
				// A failed fetch also clears the stored parameter flag, records the DL Bluetooth
				// device info and closes the device.
				AppContext.setUpdateArgsSucc(InitializationDL.this, false);
				AppContext.setInitSuccess(InitializationDL.this, false);
				initing = false;
				DevizeInfo devizeInfo = new DevizeInfo(DevizeType.DL,DevizeMode.BLUETOOTH);
				AppContext.setDeviceInfo(true, devizeInfo,InitializationDL.this);
				closeDev();
				break;
			case SIGN_IN_FAILED:
				String errorMsg2 = (String) msg.obj;
				showLink = true;
				initResultStatus(
						false,
						InitializationDL.this.getString(R.string.init_sign_in_failed, errorMsg2));
				AppContext.setInitSuccess(InitializationDL.this, false);
				initing = false;
				break;
				// Moves to the next attempt: values 2 and 3 start a new parameter fetch, and
				// reaching 4 turns this into a SIGN_IN_FAILED with "R1" after clearing any queued
				// reload messages.
				case SIGN_IN_FAILED_NEED_MK:
					injectMkNum++;
					if(injectMkNum>3){
						handler.removeMessages(SIGN_IN_FAILED_NEED_MK);
						Message msg2 = new Message();
						msg2.what = SIGN_IN_FAILED;
						msg2.obj = "R1";
						handler.sendMessage(msg2);
					} else
						redoUpdateArgs();
					break;
			case OPERATE_FAILED:
				String error = (String) msg.obj;
				showLink = true;
				initResultStatus(
						false,
						InitializationDL.this.getString(R.string.init_failed, error));
				AppContext.setInitSuccess(InitializationDL.this, false);
				initing = false;
				break;
			// Marks the setup as complete, records the device type as DL and sets the order update
			// flag in AppContext.
			case OPERATE_SUCCESS: // 初始化成功
					initResultStatus(true, getString(R.string.init_success));
					AppContext.updateOrders = true;// 置拉取订单标志为是
					AppContext.setInitSuccess(InitializationDL.this, true);
					AppContext.setCurrDevizeType(InitializationDL.this,DevizeType.DL);
					initing = false;
				break;
			case UPDATE_ARGS_SUCCESS:
				// Stores the success so a later startInit can skip the server fetch.
				AppContext.setUpdateArgsSucc(InitializationDL.this,true); // 置更新参数成功标志
					processUpdateArgs();
				break;
			case SIGN_IN_SUCCESS:
					startProcessSignIn(); // 导入设备密钥
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the search screen's own result code continues; any other result leaves the activity
		// on the initialising layout.
		if (requestCode == REQUEST_CODE && resultCode == BtSearchDL.RESULT_CODE // 从搜索蓝牙回来
		) {
			A.i("data:"+data);
			// With no data or still no link, the failure is shown and the activity finishes after
			// a delay so the message can be read.
			if(data == null){
				initing = false;
				initResultStatus(false, getString(R.string.conn_bt_divice_tips));
				closeThisDelay();
			} else if(!Tools.checkBtLink(DevizeType.DL)){
				initResultStatus(false, getString(R.string.conn_bt_divice_tips));
				closeThisDelay();
			}else{
				String sn = data.getStringExtra("sn");
				A.i("onActivityResult...from BtSearch, sn:" + sn);
				startInit();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Posted through the handler, so onDestroy's removeCallbacksAndMessages also cancels it.
	 */
	private void closeThisDelay(){
		handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						InitializationDL.this.finish();
					}
				}, 1000);
	}

	/**
	 * 在密文第16位后插入16个0并转换成byte
	 */
	private byte[] keyProcess(String tmpKey) {
		// Inserts sixteen '0' characters after the first 16 characters before hex conversion: a
		// 32-character key becomes 48 characters. The key must be non-null and at least 16
		// characters long, or substring throws.
		String sm = tmpKey.substring(0, 16);
		String mm = tmpKey.substring(16, tmpKey.length());
		String tk = sm + "0000000000000000" + mm;
		A.i("rawKey length:"+tk.length());
		return Tools.hexString2ByteArray(tk);
	}

	@Override
	protected void onPause() {
		try {
			new Thread();
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Drops pending step messages and the delayed finish so none run on a destroyed activity.
		handler.removeCallbacksAndMessages(null);
		handler = null;

		super.onDestroy();
	}

}
