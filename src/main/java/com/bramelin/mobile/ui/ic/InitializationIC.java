/*
 * Runs terminal initialization for a Bluetooth IC card device in up to three stages: a server
 * parameter update that returns the terminal code, shop code and master key; loading that master
 * key into the device; and an ISO 8583 sign-in whose reply carries the PIN and MAC keys and batch
 * number. Work moves between background threads, which do the blocking network calls, device
 * listener callbacks, and the handler, which routes each status code to the next stage. The fields
 * macKey, pinKey, responseBatchNo, encMasterMsg and needUpdateMasterKey carry results from one
 * stage to the next. The initing flag is checked by the handler and by most callbacks, so once a
 * final result is shown or the user leaves, late results are ignored.
 */
package com.bramelin.mobile.ui.ic;

import android.annotation.SuppressLint;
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
import android.widget.Toast;

import com.elvotro.android.lib.Logger;
import com.dornenex.pos.listener.CloseDeviceListener;
import com.dornenex.pos.listener.GetUserDataListener;
import com.dornenex.pos.listener.LoadMacKeyListener;
import com.dornenex.pos.listener.LoadMasterKeyListener;
import com.dornenex.pos.listener.LoadPinKeyListener;
import com.dornenex.pos.listener.SetUserDataListener;
import com.bramelin.mobile.LefuLogger;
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
 * 艾创初始化功能，包括两个环节：
 * <ol>
 * <li>更新参数过程；</li>
 * <li>签到过程；</li>
 * </ol>
 * 如有主密钥更新，则依次执行更新参数和签到过程，否则只执行签到过程。
 * 
 */
public class InitializationIC extends Activity {

	// 重连蓝牙的Request Code
	public static final int REQUEST_CODE = 904830;

	// 操作成功状态码
	private static final int OPERATE_SUCCESS = 100;
	// 操作失败状态码
	private static final int OPERATE_FAILED = -100;
	// 更新主密钥成功
	private static final int UPDATE_ARGS_SUCCESS = 1;
	// 更新主密钥失败
	private static final int UPDATE_ARGS_FAILED = -1;
	// 签到成功
	private static final int SIGN_IN_SUCCESS = 2;
	// 签到失败
	private static final int SIGN_IN_FAILED = -2;
	// 签到失败-需重新下载主密钥
    private static final int SIGN_IN_FAILED_NEED_MK = -3;
    
    // 尝试下载主密钥次数
    private int injectMkNum = 1;
	// mac密钥
	private String macKey;
	// pin密钥
	private String pinKey;
	// 签到返回的批次号
	private String responseBatchNo;
	// 更新参数时上送的主密钥标志，为"0"时更新参数后需导入主密钥
	private String needUpdateMasterKey = "1";
	/**
	 * Master key value from a successful parameter update; injectMasterKey turns it into bytes
	 * with keyProcess and loads it into device key slot 0.
	 */
	private String encMasterMsg;

	private TextView initLabel;
	private Button backBtn;
	private boolean showLink = false;

	/**
	 * Stays true until a final outcome is shown or the user presses back; the handler returns
	 * early and the key-load callbacks stop chaining once it is false.
	 */
	private boolean initing = true;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
		    // Stops a second terminal result from replacing the one already shown, since each
		    // terminal case clears initing.
		    if (!initing)
                return;
			switch (msg.what) {
    			case OPERATE_SUCCESS:
    				initResultStatus(true, getString(R.string.init_success));
    				// These flags are stored before initResultStatus runs, because
    				// initResultStatus finishes the activity.
    				AppContext.updateOrders = true;
    				AppContext.setInitSuccess(InitializationIC.this, true);
    				AppContext.setCurrDevizeType(InitializationIC.this, DevizeType.IC);
    				LefuLogger.error("艾创初始化成功--------------");
    				initing = false;
    				initResultStatus(true, getString(R.string.init_success));
    				break;
    			case OPERATE_FAILED:
    				String error = (String) msg.obj;
    				showLink = true;
                    AppContext.setInitSuccess(InitializationIC.this, false);
                    initing = false;
    				initResultStatus(false,
    						getString(R.string.init_failed, error));
    				break;
    			case UPDATE_ARGS_SUCCESS:
    				// Recording success lets a later startInit skip the parameter update and go
    				// straight to sign-in; processUpdateArgs then chooses between loading the
    				// master key and signing in.
    				AppContext.setUpdateArgsSucc(InitializationIC.this, true);
    				processUpdateArgs();
    				break;
    			case UPDATE_ARGS_FAILED:
    				String errorMsg = (String) msg.obj;
    				showLink = true;
    				initResultStatus(false,
    						getString(R.string.params_update_failed, errorMsg));
    				AppContext.setUpdateArgsSucc(InitializationIC.this, false);
    				AppContext.setInitSuccess(InitializationIC.this, false);
    				initing = false;
    				// On parameter failure the device info is stored as IC over Bluetooth and the
    				// device connection is closed on a separate thread.
    				DevizeInfo devizeInfo = new DevizeInfo(DevizeType.IC, DevizeMode.BLUETOOTH);
    				AppContext.setDeviceInfo(true, devizeInfo, InitializationIC.this);
    				closeDev();
                    initResultStatus(false,
                            getString(R.string.params_update_failed, errorMsg));
    				break;
    			case SIGN_IN_SUCCESS:
    				startProcessSignIn();
    				break;
    			case SIGN_IN_FAILED:
    				String errorMsg2 = (String) msg.obj;
    				showLink = true;
    				initResultStatus(false,
                            getString(R.string.init_sign_in_failed, errorMsg2));
    				AppContext.setInitSuccess(InitializationIC.this, false);
    				initing = false;
    				initResultStatus(false,
    						getString(R.string.init_sign_in_failed, errorMsg2));
    				break;
    	        // injectMkNum starts at 1 and is raised on each request for a new master key. It
    	        // becomes 2 on the first request and 3 on the second, and each of those re-runs
    	        // the parameter update. On the third request it reaches 4, and the handler turns
    	        // it into a SIGN_IN_FAILED message.
    	        case SIGN_IN_FAILED_NEED_MK:
    	            injectMkNum ++;
    	            if (injectMkNum > 3) {
    	                // Drops any further queued master key requests before the failure message
    	                // is posted.
    	                handler.removeMessages(SIGN_IN_FAILED_NEED_MK);
    	                Message msg2 = new Message();
    	                msg2.what = SIGN_IN_FAILED;
    	                msg2.obj = "R1";
    	                handler.sendMessage(msg2);
    	            } else {
    	                redoUpdateArgs();
    	            }
    	            
                    break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.initialization_layout);
		setupViews();
		// 设置Logger为debug模式
		Logger.getInstance(InitializationIC.class).setDebug(true);
		// 判断是否连接了蓝牙，连接了蓝牙则直接执行初始化操作，否则重连蓝牙
		if (Tools.checkBtLink(DevizeType.IC)
				&& !"".equals(AppContext.getSn())) {
			startInit();
		} else {
			Intent intent = new Intent(this, BtSearchIC.class);
			intent.putExtra("REQUEST_CODE", REQUEST_CODE);
			startActivityForResult(intent, REQUEST_CODE);
		}

	}

	/**
	 * Runs on a background thread because updateArgs and the later sign-in make blocking network
	 * calls; the stored update flag decides whether the parameter update is repeated.
	 */
	private void startInit() {
		new Thread() {
			@Override
			public void run() {
				try {
					if (!AppContext.isUpdateArgsSucc()) {
						// With "1" the parameter update is followed straight by sign-in in
						// processUpdateArgs, without loading a master key.
						needUpdateMasterKey = "1";
						updateArgs();
					} else {
						startSignIn();
					}
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
							getString(R.string.error_call_dev, ":E07"));
				}
			}
		}.start();
	}
	
	/**
	 * Sending "0" makes processUpdateArgs load the newly returned master key before signing in
	 * again; the thread is needed because this is called from the handler.
	 */
	private void redoUpdateArgs() {
	    new Thread() {
	        @Override
	        public void run() {
	            needUpdateMasterKey = "0";
	            updateArgs();
	        }
	    }.start();
	}

	/** 更新参数 */
	private void updateArgs() {
		// Sends the device ID, login credentials, operator code, serial number and master key
		// flag, then blocks for the reply. Only response code "00" leads on; each other code,
		// timeout, MAC error or exception becomes one UPDATE_ARGS_FAILED message with a matching
		// text.
		try {
			// 第一步：从服务器下载主密钥
			RequestUpdateParamBean requestUpdateParamBean = new RequestUpdateParamBean();

			requestUpdateParamBean.field5 = AppContext.getDevUniqueID();
			requestUpdateParamBean.loginKey = AppContext.getLoginKey();
			requestUpdateParamBean.macKey = AppContext.getMacKey();
			requestUpdateParamBean.operatorCode = AppContext.getOperatorCode();
			requestUpdateParamBean.setData(AppContext.getSn(),
					needUpdateMasterKey);

			LefuLogger.info("debug-2" + requestUpdateParamBean.toString());

			BusinessUpdateParamsImpl businessUpdateParamsImpl = new BusinessUpdateParamsImpl();
			ResponseUpdateParamBean responseUpdateParamBean = businessUpdateParamsImpl
					.send(requestUpdateParamBean);

			// 解析返回码
			if ("00".equals(responseUpdateParamBean.responseCode)) {
				// 读取主密钥和终端号商户号等数据
				// 密钥，用于下载明文主密钥的数据
				encMasterMsg = responseUpdateParamBean.masterKeyValue;
				// Terminal and store codes saved here are read back by buildSigninData for the
				// sign-in message fields.
				AppContext.setTerminalCode(this,
						responseUpdateParamBean.terminalCode);
				AppContext.setStoreCode(this,
						responseUpdateParamBean.shopCode);
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_SUCCESS);

			} else if ("01".equals(responseUpdateParamBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
						getString(R.string.login_overdue));
			} else if ("02".equals(responseUpdateParamBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
						getString(R.string.error_request, getString(R.string.error_phone_mac)));
			} else if ("03".equals(responseUpdateParamBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
						getString(R.string.params_update_failed_01));
			} else if ("04".equals(responseUpdateParamBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
						getString(R.string.params_update_failed_02));
			} else if ("05".equals(responseUpdateParamBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
						getString(R.string.params_update_failed_03));
			} else {
				// Codes outside "00" to "05" are shown with the raw code appended.
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, "01?"
						+ responseUpdateParamBean.responseCode);
			}
		} catch (TimeOutException e) {
			LefuLogger.error("Initialization-1", e);
			UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
					getString(R.string.network_not_connected));
		} catch (MacCheckException e) {
			LefuLogger.error("Initialization-2", e);
			// MacCheckException errorType 1 gets its own message; every other error type shares
			// the second message.
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
						getString(R.string.error_phone_mac));
			} else {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
						getString(R.string.error_msg_8583_mac));
			}

		} catch (Exception e) {
			LefuLogger.error("Initialization-3", e);
			UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, ":E071");
		}
	}

	/**
	 * 更新参数成功，继续下一步的签到流程。
	 */
	private void processUpdateArgs() {
		// needUpdateMasterKey is only set in startInit ("1") and redoUpdateArgs ("0"), so this
		// branch follows whichever started the update.
		new Thread() {
			@Override
			public void run() {
				try {
					// 已下载主密钥，执行签到流程
					if ("1".equals(needUpdateMasterKey)) {
						startSignIn();
					}
					// 未下载过主密钥，执行下载主密钥流程
					else {
						injectMasterKey();
					}
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
							getString(R.string.error_call_dev, ":E08"));

				}
			}
		}.start();
	}

	/** 开始执行签到 */
	private void startProcessSignIn() {
		new Thread() {
			public void run() {
				try {
					processSignIn();
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
							getString(R.string.error_call_dev, ":E09"));

				}
			}
		}.start();

	}

	/**
	 * 依次导入mac密钥，pin密钥
	 */
	protected void processSignIn() {
		// First key load of sign-in; on success it chains to the PIN key only while still
		// initializing. Any load error asks the handler for a master key re-download instead of
		// failing outright.
		byte[] mac = keyProcess(macKey);
		AppContext.AcApi.acI21bLoadMacKey((byte) 0, mac,
				new LoadMacKeyListener() {
					@Override
					public void onLoadMacKeySucc() {
						LefuLogger.info("导入mac密钥成功");
						if (initing)
							injectPinkey();
					}

					@Override
					public void onError(int errCode, String errDesc) {
						UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
					}
				});
	}

	/**
	 * 导入pin密钥，成功后处理批次号和流水号并记录到设备中
	 */
	protected void injectPinkey() {
		// Second key load; its success leads to the batch number check, and an error follows the
		// same master key retry path as the MAC key.
		byte[] pin = keyProcess(pinKey);
		AppContext.AcApi.acI21bLoadPinKey((byte) 0, pin,
				new LoadPinKeyListener() {
					@Override
					public void onLoadPinKeySucc() {
						LefuLogger.info("导入Pin密钥成功");
						if (initing)
							processBatchNo();
					}

					@Override
					public void onError(int errCode, String errDesc) {
						Toast.makeText(InitializationIC.this, errCode + " :  " + errDesc,Toast.LENGTH_LONG).show();
                        UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
					}
				});
	}

	/**
	 * 新终端PinKey导入完，这里需要判断签到的批次号是否与从设备读取的批次号一致
	 */
	public void processBatchNo() {
		// Compares the device's batch number with the one from sign-in. If the device holds
		// "000005" and the reply says "000006", the trace number resets to "000001" and the batch
		// is written first. If both match, a trace of "000041" is parsed to 41, increased to 42
		// and passed to Tools.formatSystemTrackingNo.
		if (!AppContext.batchNo.equals(responseBatchNo)) {
			// 批次号不同，系统跟踪号重置为000001
			AppContext.systemTrackingNumber = "000001";
			// 更新内存中的批次号，并写入设备
			AppContext.batchNo = responseBatchNo;
			// writeBatchNo goes on to writeSystemNo, so both branches end in writeSystemNo.
			writeBatchNo(responseBatchNo);
		} else {
			// 批次号与返回批次号相同，系统跟踪号不需要归0，需要+1
			AppContext.systemTrackingNumber = Tools
					.formatSystemTrackingNo(Integer
							.parseInt(AppContext.systemTrackingNumber) + 1);
			writeSystemNo(AppContext.systemTrackingNumber);
		}
	}

	/**
	 * 将签到下载的批次号写入设备
	 * 
	 * @param formatBatchNo
	 */
	private void writeBatchNo(final String formatBatchNo) {
		// 批次号保存在用户区0
		AppContext.AcApi.acI21bSetUserData(0, formatBatchNo,
				new SetUserDataListener() {
					@Override
					public void onSetUserDataSucc() {
						LefuLogger.info("保存批次号成功");
						// The trace number is read from AppContext here, so it is the value
						// processBatchNo just set.
						writeSystemNo(AppContext.systemTrackingNumber);
					}

					@Override
					public void onError(int errCode, String errDesc) {
						LefuLogger.info("保存批次号失败" + "errCode:" + errCode
								+ ",errDesc:" + errDesc);
						UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
								getString(R.string.error_call_dev, ":E13#") + errCode
								+ "  :  " + errDesc);
					}

				}, 6000);

	}

	/**
	 * Stores the trace number in user data area 1; its success callback is the only place
	 * OPERATE_SUCCESS is sent, so initialization succeeds only after the trace number is written.
	 */
	private void writeSystemNo(final String systemNo) {
		AppContext.AcApi.acI21bSetUserData(1, systemNo,
				new SetUserDataListener() {
					@Override
					public void onSetUserDataSucc() {
						LefuLogger.info("1保存流水号成功");
						UIHelper.sendMsgToHandler(handler, OPERATE_SUCCESS);
					}

					@Override
					public void onError(int errCode, String errDesc) {
						LefuLogger.info("12保存流水号失败" + "errCode:" + errCode
								+ ",errDesc:" + errDesc);
						UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
								getString(R.string.error_call_dev, ":E14#") + errCode
								+ " : " + errDesc);
					}
				}, 6000);
	}

	/**
	 * 将主密钥导入设备，成功后进入签到流程。
	 */
	public void injectMasterKey() {
		// Loads the processed master key into slot 0. Success goes on to sign-in while initing
		// holds. Failure is reported as UPDATE_ARGS_FAILED, which also closes the device.
		byte[] mk = keyProcess(encMasterMsg);
		AppContext.AcApi.acI21bLoadMasterKey((byte) 0, mk,
				new LoadMasterKeyListener() {
					@Override
					public void onLoadMasterKeySucc() {
						if (initing)
							startSignIn();
					}

					@Override
					public void onError(int errCode, String errDesc) {
						LefuLogger.info("下载主密钥失败:" + errCode + "," + errDesc);
						UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
								getString(R.string.error_call_dev, ":E15#") + errCode + " : "
								+ errDesc);
					}
				});
	}

	/**
	 * 第一步：读取用户区数据
	 */
	private void startSignIn() {

		// Reads user data area 0 and splits it in half: the first half is the batch number and the
		// second the trace number. An empty value becomes "000001000001", so the middle index 6
		// gives batch "000001" and trace "000001".
		AppContext.AcApi.acI21bGetUserData(0, new GetUserDataListener() {
			@Override
			public void onGetUserDataSucc(final String batchNoSystemNo) {
				LefuLogger.info("读取批次号流水号成功" + batchNoSystemNo);
				String batchNoSystemNo2 = batchNoSystemNo;
				if (TextUtils.isEmpty(batchNoSystemNo))
					batchNoSystemNo2 = "000001" + "000001";
				int middleIndex = batchNoSystemNo2.length() / 2;
				AppContext.batchNo = batchNoSystemNo2.substring(0, middleIndex);
				AppContext.systemTrackingNumber = batchNoSystemNo2.substring(
						middleIndex, batchNoSystemNo2.length());

				// buildSigninData blocks on the network, so it runs on its own thread rather than
				// in the device callback.
				new Thread() {
					public void run() {
						LefuLogger.info("debug-6");
						if (initing)
							buildSigninData();
					}
				}.start();

			}

			@Override
			public void onError(int errCode, String errDesc) {
				LefuLogger.info("读取批次号失败" + "errCode:" + errCode + ",errDesc:"
						+ errDesc);
				UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
						getString(R.string.error_call_dev, ":E16#") + errCode + " : " + errDesc);
			}
		}, 6000);

	}

	/**
	 * Sign in.
	 */
	public void buildSigninData() {
		// Builds and encodes the sign-in message from the trace number, terminal and store codes
		// and batch number read earlier. It sends the message with the same credentials as the
		// parameter update and checks two codes: the outer transport code, then the ISO 8583
		// response code inside the decoded reply.
		try {
			ExtendPayBean extendPayBean = new ExtendPayBean();
			UnionPayBean unionPayBean = new UnionPayBean();

			extendPayBean.setTransType(TransType.SIGN_IN);

			unionPayBean
					.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
			unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
			unionPayBean.setMsgTypeCode("00");
			unionPayBean.setBatchNo(AppContext.batchNo);
			unionPayBean.setNetMngInfoCode("001");
			unionPayBean.setOperator("01 ");
			
			extendPayBean.setUnionPayBean(unionPayBean);

			byte[] reqData = PosMessageEncoder.encoding(extendPayBean, null);

			BusinessTransImpl businessTransImpl = new BusinessTransImpl();
			
			RequestTransBean requestTransBean = new RequestTransBean();

			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			requestTransBean.setData(reqData);

			ResponseTransBean responseTransBean = businessTransImpl
					.send(requestTransBean);

			if ("00".equals(responseTransBean.responseCode)) {
				byte[] resData = responseTransBean.msg8583;
				LefuLogger.info("resData length:" + resData.length);
				UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(resData, null);

				// 解析返回码
				if ("00".equals(resUnionPayBean.getResponseCode())) {
					responseBatchNo = resUnionPayBean.getBatchNo();

					String switchData = resUnionPayBean.getSwitchingData();

					// The switching data holds two keys of equal length: the first half becomes
					// the PIN key, the second the MAC key. A 64-character value gives 32
					// characters each; keyProcess later needs at least 16 characters in each.
					int lenLength = switchData.length() / 2;
					pinKey = switchData.substring(0, lenLength).toString();
					macKey = switchData.substring(lenLength,
							switchData.length());
					UIHelper.sendMsgToHandler(handler, SIGN_IN_SUCCESS);
				} else if ("97".equals(resUnionPayBean.getResponseCode())
						|| "96".equals(resUnionPayBean.getResponseCode())) {
				    // Codes "96" and "97" ask for a master key re-download until injectMkNum
				    // reaches 3, which matches the handler's limit of two re-downloads.
				    if (injectMkNum == 3) {
				        UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
		                        getString(R.string.bind_dev_delay10));
				    } else {
				        UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
				    }
					
				} else if ("03".equals(resUnionPayBean.getResponseCode())) {
					// Clearing the update flag makes the next startInit repeat the parameter
					// update instead of going straight to sign-in.
					AppContext.setUpdateArgsSucc(this, false);
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
							getString(R.string.init_sign_in_err_03));
				} else {
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
							"033?" + resUnionPayBean.getResponseCode());
				}
			} else if ("01".equals(responseTransBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
						getString(R.string.login_overdue));
			} else {
				UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "04f?"
						+ responseTransBean.responseCode);
			}
		} catch (TimeOutException e) {
			UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
					getString(R.string.network_not_connected));
		} catch (MacCheckException e) {
			LefuLogger.error("Initialization failed-2", e);
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
						getString(R.string.error_phone_mac));
			} else {
				UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
						getString(R.string.error_msg_8583_mac));
			}

		} catch (Exception e) {
			LefuLogger.error("Initialization failed-2", e);
			UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "055?"
					+ e.getMessage());

		}
	}

	private void setupViews() {
		((ImageView) this.findViewById(R.id.title)).setImageResource(R.drawable.i21b_face);
		// A trimmed tag value of "0" swaps the header image.
		if (AppContext.getLd18tag(this).trim().equals("0")) {
			((ImageView) this.findViewById(R.id.title)).setImageResource(R.drawable.m18_face);
		}
		this.initLabel = (TextView) this.findViewById(R.id.initialing_label);
		this.backBtn = (Button) this.findViewById(R.id.back);
		this.backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				initing = false;
				InitializationIC.this.finish();
			}
		});
	}

	/**
	 * Clears initing, shows the result layout with the message, then calls finish at the end, so
	 * the result screen closes soon after it appears.
	 */
	private void initResultStatus(boolean isSuccess, String msg) {
	    initing = false;
		this.setContentView(R.layout.initialization_result_layout);

		((ImageView) this.findViewById(R.id.title)).setImageResource(R.drawable.i21b_face);
		if (AppContext.getLd18tag(this).trim().equals("0")) {
			((ImageView) this.findViewById(R.id.title)).setImageResource(R.drawable.i21b_face);
		}
		
		backBtn = (Button) this.findViewById(R.id.back);
		initLabel = (TextView) this.findViewById(R.id.initialing_label);
		initLabel.setText(msg);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InitializationIC.this.finish();
			}
		});
		
		if (isSuccess || !showLink) {
			
		} else {
		    
		}

		this.finish();
	}


	/**
	 * Closes the device on its own thread; it is only called after a parameter update fails.
	 */
	private void closeDev() {
		new Thread() {
			public void run() {
				AppContext.AcApi.acI21bCloseDevice(new CloseDeviceListener() {
					@Override
					public void closeSucc() {
						LefuLogger.info("close the M35 bluetooth --");

					}
				});
			};
		}.start();

	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed without action; back stops further handling of results and
		// closes the screen; other keys go to the default handling.
		boolean flag = true;
		if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode
				|| KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
			// 音量键直接消费
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			initing = false;
			finish();
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE) {
			// Only BtSearchIC.RESULT_CODE is acted on. Other results leave this screen
			// as it is.
			if (resultCode == BtSearchIC.RESULT_CODE) {
				LefuLogger.info("data:" + data);
				// A null result or a Bluetooth link that is still missing ends with the connection
				// tip and a delayed close.
				if (data == null) {
				    initing = false;
                    initResultStatus(false,
                            getString(R.string.conn_bt_divice_tips));
					closeThisDelay();
				} else if (!Tools.checkBtLink(DevizeType.IC)) {
                    initResultStatus(false,
                            getString(R.string.conn_bt_divice_tips));
					closeThisDelay();
				} else {
					// The serial number extra is only logged; startInit uses the values held in
					// AppContext.
					String sn = data.getStringExtra("sn");
					LefuLogger.info("onActivityResult...from BtSearch, sn:" + sn);
					startInit();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * Posts finish one second later through the handler.
	 */
	private void closeThisDelay() {
		handler.postDelayed(new Runnable() {
			public void run() {
				InitializationIC.this.finish();
			}
		}, 1000);
	}

	/**
	 * 在密钥的前16位之后插入16个0，再转换为字节数组
	 */
	private byte[] keyProcess(String rawKey) {
		// Inserts 16 zero characters after the first 16 hex characters, then converts to bytes. A
		// 32-character key "A…A" (16) + "B…B" (16) becomes 48 characters, 24 bytes. Keys shorter
		// than 16 characters make substring throw.
		return Tools.hexString2ByteArray(rawKey.substring(0, 16) + "0000000000000000"
				+ rawKey.substring(16, rawKey.length()));
	}

	@Override
	protected void onPause() {
		// Blocks the calling thread for 1000 ms before the normal pause handling runs.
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
		// The handler reference is released when the activity is destroyed.
		handler = null;
		super.onDestroy();
	}

}
