/*
 * Signs the card reader in: once a Bluetooth link and serial number exist, it updates parameters
 * from the server, may load a master key into the reader, sends an ISO 8583 sign-in, then loads
 * the returned MAC and PIN keys and saves batch and trace numbers on the reader. Network and
 * reader work runs on short-lived threads or in reader callbacks, which post each outcome to the
 * handler; the handler starts the next step or shows the result screen. The shared initing flag
 * halts the chain: once cleared by back, failure or success, the handler ignores messages and the
 * key callbacks stop. A sign-in that needs a new master key loops back through the parameter
 * update, counted by injectMkNum.
 */
package com.lansavex.bramelin.mobile.ui.landi;

import android.annotation.SuppressLint;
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

import com.landicorp.mpos.reader.BasicReaderListeners;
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
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeInfo;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeMode;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;

/**
 * 设备签到：<br>
 * 1.更新参数<br>
 * 2.导入主密钥<br>
 * 3.8583签到<br>
 */
public class InitializationLandi extends Activity {
	/**
	 * Message codes posted to the handler by worker threads and reader callbacks; every negative
	 * code is a failure, and SIGN_IN_FAILED_NEED_MK starts a retry that reloads the master key.
	 */
	private static final int UPDATE_ARGS_SUCCESS = 1;
	private static final int UPDATE_ARGS_FAILED = -1;
	private static final int SIGN_IN_SUCCESS = 2;
	private static final int SIGN_IN_FAILED = -2;
	private static final int SIGN_IN_FAILED_NEED_MK = -3;
	private static final int OPERATE_SUCCESS = 100;
	private static final int OPERATE_FAILED = -100;
	/**
	 * Passed to BtSearchLandi both as the request code and as an extra; onActivityResult acts only
	 * on this code together with result 904831.
	 */
	public static final int REQUEST_CODE = 904830;
	/**
	 * pinKey and macKey are the two halves of the sign-in reply's switching data, and encMasterMsg
	 * is the master-key value from the parameter update reply; each is a hex string run through
	 * keyProcess before it is loaded.
	 */
	private String pinKey, macKey, encMasterMsg;
	/**
	 * Batch number from the sign-in reply, compared with AppContext.batchNo in processBatchNo to
	 * decide whether the trace number restarts.
	 */
	private String responseBatchNo;
	/**密钥下载重试次数*/
	private int injectMkNum = 1;
	
	private Button backBtn;
	private TextView initLabel;
	/**
	 * initing is true from creation until back, a failure or the result screen; showLink is set
	 * only by failure branches so the result screen can offer its link.
	 */
	private boolean showLink = false, initing = true;
	/**
	 * Sent with the parameter request and read by processUpdateArgs: "1" (first run) goes straight
	 * to sign-in, "0" (retry) loads encMasterMsg into the reader first.
	 */
	private String needUpdateMasterKey = "1";//是否需要下载主密钥

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Drops every message once init has ended, so late replies from threads or the reader
			// cannot change the screen or stored flags.
			if (!initing)
				return;
			switch (msg.what) {
			case UPDATE_ARGS_SUCCESS:
				AppContext.setUpdateArgsSucc(InitializationLandi.this, true);
				// Only now, on the main thread, is the next step chosen, using
				// needUpdateMasterKey.
				processUpdateArgs();
				break;
			case UPDATE_ARGS_FAILED:
				String errorMsg = (String) msg.obj;
				showLink = true;
				initResultStatus(false, getString(R.string.params_update_failed, errorMsg));
				AppContext.setUpdateArgsSucc(InitializationLandi.this, false);
				// 初始化失败
				AppContext.setInitSuccess(InitializationLandi.this, false);
				initing = false;
				// A failed update records the M35 Bluetooth device info and then closes the reader
				// on a background thread.
				MeDevizeInfo devizeInfo = new MeDevizeInfo(MeDevizeType.M35, MeDevizeMode.BLUETOOTH);
				AppContext.setMeDeviceInfo(true, devizeInfo, InitializationLandi.this);
				// 关闭设备
				closeDev();
				break;
			case SIGN_IN_SUCCESS:
				startProcessSignIn();
				break;
			case SIGN_IN_FAILED:
				String errorMsg2 = (String) msg.obj;
				showLink = true;
				initResultStatus(false, getString(R.string.init_sign_in_failed, errorMsg2));
				AppContext.setInitSuccess(InitializationLandi.this, false);
				initing = false;
				break;
			case SIGN_IN_FAILED_NEED_MK:
				// injectMkNum starts at 1, so the first two retries raise it to 2 and 3 and rerun
				// the update; the third raises it to 4 and ends sign-in.
				injectMkNum++;
				if (injectMkNum > 3) {
					// Pending retry messages are cleared and the retry turns into an ordinary
					// sign-in failure tagged "R1".
					handler.removeMessages(SIGN_IN_FAILED_NEED_MK);
					Message msg1 = new Message();
					msg1.what = SIGN_IN_FAILED;
					msg1.obj = "R1";
					handler.sendMessage(msg1);
					return;
				}
				// Reruns the update with needUpdateMasterKey "0", which leads to injectMasterKey
				// and then a new sign-in.
				redoUpdateArgs();
				break;
			case OPERATE_SUCCESS:
				initResultStatus(true, getString(R.string.init_success));
				AppContext.updateOrders = true;
				AppContext.setInitSuccess(InitializationLandi.this, true);
				// The stored ld18 tag picks the current device type: "0" selects LD18, any other
				// value M35.
				final String m18tag = AppContext.getLd18tag(InitializationLandi.this);
				if(m18tag.trim().equals("0")){
					AppContext.setMeCurrDevizeType(InitializationLandi.this, MeDevizeType.LD18);
				}else{
					AppContext.setMeCurrDevizeType(InitializationLandi.this, MeDevizeType.M35);
				}
				initing = false;
				break;
			case OPERATE_FAILED:
				String error = (String) msg.obj;
				showLink = true;
				initResultStatus(false, getString(R.string.init_failed, error));
				AppContext.setInitSuccess(InitializationLandi.this, false);
				initing = false;
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_initialization_layout);
		setupViews();
		// Without a Bluetooth link or a serial number the search screen opens first, and init
		// resumes from onActivityResult.
		if (!MeTools.checkBtLink(MeDevizeType.M35) || "".equals(AppContext.getSn())) {//蓝牙未连接或者sn为空
			Intent intent = new Intent(this, BtSearchLandi.class);
			intent.putExtra("REQUEST_CODE", REQUEST_CODE);
			startActivityForResult(intent, REQUEST_CODE);
			return;
		}
		startInit();
	}

	private void startInit() {
		new Thread() {
			public void run() {
				try {
					// A parameter update that already succeeded is not repeated; sign-in starts
					// from the reader's stored batch data.
					if(!AppContext.isUpdateArgsSucc()){
						needUpdateMasterKey = "1";
						updateArgs();
					}else{
						startSignIn();
					}
				} catch (Exception e) {
					// Any exception escaping the first step ends init with the E07 device-call
					// message.
					UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E07"));
				}
			};
		}.start();
	}
	
	private void redoUpdateArgs(){
		new Thread() {
			public void run() {
				needUpdateMasterKey = "0";
				updateArgs();
			};
		}.start();
	}
	
	/**
	 * 更新参数
	 */
	private void updateArgs() {
		try {
			RequestUpdateParamBean request = new RequestUpdateParamBean();
			request.field5 = AppContext.getDevUniqueID();
			request.loginKey = AppContext.getLoginKey();
			request.macKey = AppContext.getMacKey();
			request.operatorCode = AppContext.getOperatorCode();
			// The serial number and the master-key flag go into the request body.
			request.setData(AppContext.getSn(), needUpdateMasterKey);

			MeA.i("debug-2" + request.toString());
			BusinessUpdateParamsImpl buf = new BusinessUpdateParamsImpl();
			ResponseUpdateParamBean response = buf.send(request);

			// "00" keeps the master-key value plus terminal and store codes for later steps; "01"
			// to "05" map to fixed messages, and any other code is shown raw after "01?".
			if ("00".equals(response.responseCode)) {
				encMasterMsg = response.masterKeyValue;
				AppContext.setTerminalCode(this, response.terminalCode);
				AppContext.setStoreCode(this, response.shopCode);
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_SUCCESS);
			} else if ("01".equals(response.responseCode)) {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.login_overdue));
			} else if ("02".equals(response.responseCode)) {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.error_request, getString(R.string.error_phone_mac)));
			} else if ("03".equals(response.responseCode)) {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.params_update_failed_01));
			} else if ("04".equals(response.responseCode)) {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.params_update_failed_02));
			} else if ("05".equals(response.responseCode)) {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.params_update_failed_03));
			} else {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, "01?" + response.responseCode);
			}

		} catch (TimeOutException e) {
			MeA.e("Initialization-1", e);
			UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.network_not_connected));
		} catch (MacCheckException e) {
			MeA.e("Initialization-2", e);
			// errorType 1 selects the phone MAC message; any other type selects the 8583 MAC
			// message.
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.error_phone_mac));
			} else {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.error_msg_8583_mac));
			}
		} catch (Exception e) {
			MeA.e("Initialization-3", e);
			UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, ":E071");
		}
	}
	
	private void processUpdateArgs() {
		new Thread() {
			public void run() {
				// Runs off the main thread because both branches call the reader, and sign-in
				// later sends over the network.
				try {
					//是否需要下载主密钥
					if("1".equals(needUpdateMasterKey)){
						startSignIn();
					}else{
						injectMasterKey();
					}
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E08"));
				}
			};
		}.start();
	}
	
	private void startProcessSignIn() {
		new Thread() {
			public void run() {
				try {
					processSignIn();
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E09"));
				}
			};
		}.start();
	}
	
	/**
	 * 导入MAC密钥
	 */
	protected void processSignIn() {
		// macKey is only set by a successful buildSigninData, so this must follow SIGN_IN_SUCCESS.
		byte[] macKey1 = keyProcess(macKey);
		AppContext.landiMPOS.loadMacKey((byte) 0, macKey1, new BasicReaderListeners.LoadMacKeyListener() {
			@Override
			public void onLoadMacKeySucc() {
				MeA.i("导入mac密钥成功");
				if (!initing)
					return;
				// mac密钥注入成功，开始注入Pin密钥
				injectPinkey();
			}

			@Override
			public void onError(int errCode, String errDesc) {
				MeA.i("导入mac密钥失败:" + errCode + "," + errDesc);
				// The three listed reader error codes route to the master-key retry; any other
				// code ends sign-in with the code appended after E10#.
				if (51717 == errCode || 51714 == errCode || 36357 == errCode) {
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
				} else {
					UIHelper.sendMsgToHandler(handler,
							SIGN_IN_FAILED, getString(R.string.error_call_dev, ":E10#") + errCode);
				}
			}
		});
	}

	/**
	 * 导入pin密钥
	 */
	protected void injectPinkey() {
		// Runs only after the MAC key loaded; same error split as the MAC load, tagged E11#.
		byte[] pinKey1 = keyProcess(pinKey);
		AppContext.landiMPOS.loadPinKey((byte) 0, pinKey1, new BasicReaderListeners.LoadPinKeyListener() {
			@Override
			public void onLoadPinKeySucc() {
				MeA.i("导入Pin密钥成功");
				if (!initing)
					return;
				// Key loading is done; the batch and trace numbers are settled and saved next.
				processBatchNo();
			}

			@Override
			public void onError(int errCode, String errDesc) {
				MeA.i("导入Pin密钥失败:" + errCode + "," + errDesc);
				if (51717 == errCode || 51714 == errCode || 36357 == errCode) {
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
				} else {
					UIHelper.sendMsgToHandler(handler,
							SIGN_IN_FAILED, getString(R.string.error_call_dev, ":E11#") + errCode);
				}
			}
		});
	}

	/**
	 * 处理批次号
	 */
	public void processBatchNo() {
		// A new batch from the host resets the trace number to "000001" and writes batch then
		// trace to the reader; the same batch only advances the trace, e.g. "000041" becomes 42
		// before formatSystemTrackingNo.
		if (!AppContext.batchNo.equals(responseBatchNo)) { // 批次号不一致，流水号清零
			AppContext.systemTrackingNumber = "000001";
			AppContext.batchNo = responseBatchNo;
			writeBatchNo(responseBatchNo);
		} else {
			int tsNo = Integer.parseInt(AppContext.systemTrackingNumber);
			tsNo++;
			AppContext.systemTrackingNumber = MeTools.formatSystemTrackingNo(tsNo);
			writeSystemNo(AppContext.systemTrackingNumber);
		}
	}

	private void writeBatchNo(String formatBatchNo) {
		// Writes the batch to reader slot 0 and only on success writes the trace to slot 1, so
		// OPERATE_SUCCESS comes after both writes.
		AppContext.landiMPOS.setUserData(0, formatBatchNo, new BasicReaderListeners.SetUserDataListener() {
			@Override
			public void onSetUserDataSucc() {
				MeA.i("保存批次号成功");
				writeSystemNo(AppContext.systemTrackingNumber);
			}

			@Override
			public void onError(int errCode, String errDesc) {
				MeA.i("保存批次号失败errCode:" + errCode + ",errDesc:" + errDesc);
				UIHelper.sendMsgToHandler(handler,
						OPERATE_FAILED, getString(R.string.error_call_dev, ":E13#") + errCode);
			}
		}, 6000);
	}

	private void writeSystemNo(String systemNo) {
		// Final write of the chain; its success posts OPERATE_SUCCESS and its failure
		// OPERATE_FAILED with E14#.
		AppContext.landiMPOS.setUserData(1, systemNo, new BasicReaderListeners.SetUserDataListener() {
			@Override
			public void onSetUserDataSucc() {
				MeA.i("1保存流水号成功");
				UIHelper.sendMsgToHandler(handler, OPERATE_SUCCESS);
			}

			@Override
			public void onError(int errCode, String errDesc) {
				MeA.i("12保存流水号失败errCode:" + errCode + ",errDesc:" + errDesc);
				UIHelper.sendMsgToHandler(handler,
						OPERATE_FAILED, getString(R.string.error_call_dev, ":E14#") + errCode);
			}
		}, 6000);
	}

	public void injectMasterKey() {
		// Loads the master key from the last parameter update; success starts sign-in unless init
		// has ended, failure is reported as a failed update with E15#.
		byte[] masterKey = keyProcess(encMasterMsg);
		AppContext.landiMPOS.loadMasterKey((byte) 0, masterKey, new BasicReaderListeners.LoadMasterKeyListener() {
			@Override
			public void onLoadMasterKeySucc() {
				if (!initing)
					return;
				startSignIn();
			}

			@Override
			public void onError(int errCode, String errDesc) {
				MeA.i("下载主密钥失败:" + errCode + "," + errDesc);
				UIHelper.sendMsgToHandler(handler,
						UPDATE_ARGS_FAILED, getString(R.string.error_call_dev, ":E15#") + errCode);
			}
		});
	}

	private void startSignIn() {
		// Reads reader slot 0 and takes the stored string as batch number then trace number, each
		// half its length.
		AppContext.landiMPOS.getUserData(0, new BasicReaderListeners.GetUserDataListener() {
			@Override
			public void onGetUserDataSucc(final String batchNoSystemNo) {
				MeA.i("读取批次号流水号成功" + batchNoSystemNo);
				String tmpBatchNo, tmpTrackingNo;
				if (TextUtils.isEmpty(batchNoSystemNo)) {
					tmpBatchNo = "000001";
					tmpTrackingNo = "000001";
				} else {
					// For example "000012000345" splits into batch "000012" and trace "000345";
					// with an odd length the second half gets the extra character, and an empty
					// read uses "000001" for both.
					int len = batchNoSystemNo.length() / 2;
					tmpBatchNo = batchNoSystemNo.substring(0, len);
					tmpTrackingNo = batchNoSystemNo.substring(len, batchNoSystemNo.length());
				}
				AppContext.batchNo = tmpBatchNo;
				AppContext.systemTrackingNumber = tmpTrackingNo;

				// buildSigninData blocks on the network send, so it runs on its own thread and
				// only while init is still running.
				new Thread() {
					public void run() {
						MeA.i("debug-6");
						if (initing) {
							buildSigninData();
						}
					};
				}.start();
			}

			@Override
			public void onError(int errCode, String errDesc) {
				MeA.i("读取批次号失败errCode:" + errCode + ",errDesc:" + errDesc);
				UIHelper.sendMsgToHandler(handler,
						OPERATE_FAILED, getString(R.string.error_call_dev, ":E16#") + errCode);
			}
		}, 6000);
	}

	public void buildSigninData() {
		try {
			ExtendPayBean exbean = new ExtendPayBean();
			UnionPayBean unionPay = new UnionPayBean();

			// The sign-in message carries the trace and batch numbers just read from the reader
			// and the terminal and store codes saved by updateArgs.
			exbean.setTransType(TransType.SIGN_IN);
			unionPay.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
			unionPay.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			unionPay.setCardAcceptorId(AppContext.getStoreCode());
			unionPay.setMsgTypeCode("00");
			unionPay.setBatchNo(AppContext.batchNo);
			unionPay.setNetMngInfoCode("001");
			unionPay.setOperator("01 ");

			exbean.setUnionPayBean(unionPay);

			byte[] reqData = PosMessageEncoder.encoding(exbean, null);

			BusinessTransImpl busTrans = new BusinessTransImpl();
			RequestTransBean request = new RequestTransBean();
			request.field5 = AppContext.getDevUniqueID();
			request.loginKey = AppContext.getLoginKey();
			request.macKey = AppContext.getMacKey();
			request.operatorCode = AppContext.getOperatorCode();
			request.setData(reqData);
			ResponseTransBean response = busTrans.send(request);
			// The outer code is the transport reply; the inner 8583 reply code is checked only
			// when the transport gives "00".
			if ("00".equals(response.responseCode)) {
				byte[] resData = response.msg8583;
				MeA.i("resData length:" + (resData == null ? 0 : resData.length));
				UnionPayBean unionPayRes = PosMessageDecoder.decoding(resData, null);
				if ("00".equals(unionPayRes.getResponseCode())) {
					responseBatchNo = unionPayRes.getBatchNo();
					String switchData = unionPayRes.getSwitchingData();
					MeA.i("switchData length:" + (switchData == null ? 0 : switchData.length()));
					// The switching data splits in half, first half the PIN key and second half
					// the MAC key, e.g. 64 hex characters give two of 32.
					int len = switchData.length() / 2;
					pinKey = switchData.substring(0, len).toString();
					macKey = switchData.substring(len, switchData.length());

					UIHelper.sendMsgToHandler(handler,
							SIGN_IN_SUCCESS);
				} else if ("97".equals(unionPayRes.getResponseCode()) || "96".equals(unionPayRes.getResponseCode())) {
					// After two retries injectMkNum is 3, so a third "96" or "97" reply fails here
					// with the delay message.
					if (injectMkNum == 3) {
						UIHelper.sendMsgToHandler(handler,
								SIGN_IN_FAILED, getString(R.string.bind_dev_delay10));
					} else {
						UIHelper.sendMsgToHandler(handler,
								SIGN_IN_FAILED_NEED_MK);
					}
				} else if ("03".equals(unionPayRes.getResponseCode())) {
					// Clearing the update flag makes the next startInit run a full parameter
					// update.
					AppContext.setUpdateArgsSucc(this, false);
					UIHelper.sendMsgToHandler(handler,
							SIGN_IN_FAILED, getString(R.string.init_sign_in_err_03));
				} else {
					UIHelper.sendMsgToHandler(handler,
							SIGN_IN_FAILED, "033?" + unionPayRes.getResponseCode());
				}
			} else if ("01".equals(response.responseCode)) {// 验登录超时
				UIHelper.sendMsgToHandler(handler,
						SIGN_IN_FAILED, getString(R.string.login_overdue));
			} else {
				UIHelper.sendMsgToHandler(handler,
						SIGN_IN_FAILED, "04f?" + response.responseCode);
			}

		} catch (TimeOutException e) {
			UIHelper.sendMsgToHandler(handler,
					SIGN_IN_FAILED, getString(R.string.network_not_connected));
		} catch (MacCheckException e) {
			MeA.e("Initialization failed-2", e);
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler,
						SIGN_IN_FAILED, getString(R.string.error_phone_mac));
			} else {
				UIHelper.sendMsgToHandler(handler,
						SIGN_IN_FAILED, getString(R.string.error_msg_8583_mac));
			}
		} catch (Exception e) {
			MeA.e("Initialization failed-2", e);
			UIHelper.sendMsgToHandler(handler,
					SIGN_IN_FAILED, "055?" + e.getMessage());
		}
	}

	private void setupViews() {
		// The header picks the M35 image for type "M35p", otherwise the ld18 tag decides between
		// the M18 and M35 images.
		if ("M35p".equals(AppContext.getLiandiType())) {
			((ImageView) findViewById(R.id.title)).setImageResource(R.drawable.m35_face);
		} else {
			final String m18tag = AppContext.getLd18tag(this);
			if(m18tag.trim().equals("0")){
				((ImageView) findViewById(R.id.title)).setImageResource(R.drawable.m18_face);
			}else{
				((ImageView) findViewById(R.id.title)).setImageResource(R.drawable.m35_face);
			}
			
		}
		initLabel = (TextView) findViewById(R.id.initialing_label);
		backBtn = (Button) findViewById(R.id.back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing initing before finishing makes running threads and reader callbacks
				// stop the chain.
				initing = false;
				finish();
			}
		});
	}

	private void initResultStatus(boolean isSuccess, String msg) {
		// Swapping layouts discards the old views, so the title, button and label are looked up
		// again in the result layout.
		initing = false;
		setContentView(R.layout.me_initialization_result_layout);
		if ("M35p".equals(AppContext.getLiandiType())) {
			((ImageView) findViewById(R.id.title)).setImageResource(R.drawable.m35_face);
		} else {
			final String m18tag = AppContext.getLd18tag(this);
			if(m18tag.trim().equals("0")){
				((ImageView) findViewById(R.id.title)).setImageResource(R.drawable.m18_face);
			}else{
				((ImageView) findViewById(R.id.title)).setImageResource(R.drawable.m35_face);
			}
		}
		backBtn = (Button) findViewById(R.id.back);
		initLabel = (TextView) findViewById(R.id.initialing_label);
		initLabel.setText(msg);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The link appears only for failures posted through the handler, as only they set
		// showLink.
		if (!isSuccess && showLink) {
			TextView msgLink = (TextView) findViewById(R.id.initialing_failed_link);
			// 下划线
			msgLink.setVisibility(View.VISIBLE);
			msgLink.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			msgLink.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the web screen with type "changepwd".
					Intent intent = new Intent(InitializationLandi.this, CommonWebShow.class);
					intent.putExtra("type", "changepwd");
					startActivity(intent);
				}
			});
		}
	}

	private void closeDev() {
		new Thread() {
			public void run() {
				// Closes the reader connection on a separate thread; only success is logged.
				AppContext.landiMPOS.closeDevice(new BasicReaderListeners.CloseDeviceListener() {
					@Override
					public void closeSucc() {
						MeA.i("close the M35 bluetooth --");
					}
				});
			};
		}.start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed and do nothing; back stops init as the back button does; other
		// keys keep default handling.
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			break;
		case KeyEvent.KEYCODE_BACK :
			initing = false;
			finish();
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result code leaves the screen waiting without starting init.
		if (requestCode == REQUEST_CODE && resultCode == 904831) {
			MeA.i("data:" + data);
			if (data == null || !MeTools.checkBtLink(MeDevizeType.M35)) {// 蓝牙连接未成功
				initing = false;
				initResultStatus(false, getString(R.string.conn_bt_divice_tips));
				// A failed link shows the result screen, then finishes the activity after one
				// second.
				closeThisDelay();
			} else {// 蓝牙连接成功
				String sn = data.getStringExtra("sn");
				MeA.i("onActivityResult...from BtSearch, sn:" + sn);
				startInit();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void closeThisDelay() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 1000);
	}

	private byte[] keyProcess(String encMasterMsg2) {
		// Sixteen '0' characters go in after the first 16 hex characters, so a 32-character key
		// grows to 48 and converts to 24 bytes; input shorter than 16 characters throws.
		String key = encMasterMsg2.substring(0, 16) + "0000000000000000"
				+ encMasterMsg2.substring(16, encMasterMsg2.length());
		MeA.i("rawKey length:" + key.length());
		return MeTools.hexString2ByteArray(key);
	}

	@Override
	protected void onDestroy() {
		// The handler field is cleared when the activity is destroyed.
		handler = null;
		super.onDestroy();
	}

}
