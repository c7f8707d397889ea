/*
 * Runs the payment terminal's first-time setup, driven from this screen: fetch terminal
 * parameters, load keys into the card reader, sign in to the host, then store the batch and trace
 * numbers on the device. Blocking network and device calls run on short-lived background threads.
 * Each step reports to the handler with a message code, and the handler starts the next step on a
 * new thread. The initing flag is shared by all steps: once a result is shown, or the user leaves,
 * the handler drops every message and the device callbacks stop chaining. On the first pass the
 * parameter update skips key injection and signs in directly; if the host asks for a new master
 * key, the parameters are fetched again and the master key is injected before the next sign-in.
 */
package com.lansavex.bramelin.mobile.ui.dralero;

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

import com.dralero.lefumpos.MPOSControllerCallback;
import com.dralero.mpos.util.StringUtil;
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

/**
 * 系统初始化类
 * 
 */
public class InitializationDralero extends Activity {

	//示意:页面已退出或初始化结束时不再进行异步通讯、刷新界面等操作。
	private boolean initing = true;
	
	/**
	 * Handler message codes: positive values move the flow to its next step, and negative values
	 * end it or reroute it.
	 */
	private static final int UPDATE_ARGS_SUCCESS  = 1;
	private static final int UPDATE_ARGS_FAILED   = -1;
	
	private static final int SIGN_IN_SUCCESS        = 2;
	private static final int SIGN_IN_FAILED         = -2;
	/**
	 * Makes the handler refetch parameters and reinject the master key, within the limit kept by
	 * injectMkNum.
	 */
	private static final int SIGN_IN_FAILED_NEED_MK = -3;
	
	
	private static final int OPERATE_SUCCESS    = 100;
	private static final int OPERATE_FAILED     = -100;
	
	/**
	 * Counts sign-in rounds; it starts at 1 and goes up by one on each SIGN_IN_FAILED_NEED_MK, so
	 * two refetch rounds are allowed before buildSigninData or the handler gives up.
	 */
	private int injectMkNum = 1;
	
	private Button backBtn;
	
	private TextView initLabel;
	
	/**
	 * Set just before a failure result is shown, so initResultStatus reveals the extra link;
	 * failures from onActivityResult leave it false.
	 */
	private boolean showLink = false;
	
	/**
	 * Filled by buildSigninData from the sign-in reply on a worker thread, and read later by
	 * processSignIn and processBatchNo on other threads.
	 */
	private String responseBatchNo;
	private String pinKey;
	private String macKey;
	/** 返回信息 */
	private String encMasterMsg;
	/**
	 * Besides what it tells the host, it picks the branch in processUpdateArgs: "1" goes straight
	 * to sign-in, and "0" injects encMasterMsg first.
	 */
	private String needUpdateMasterKey = "1";//0: 不需要更新, 1:需要更新主密钥
	
	/**
	 * Created with no Looper while the activity is built, so messages run on the main thread;
	 * every screen change and init flag update happens here, and nothing runs once initing is
	 * false.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if(initing) {
				switch (msg.what) {
				case UPDATE_ARGS_SUCCESS:
					AppContext.setUpdateArgsSucc(InitializationDralero.this, true);
					processUpdateArgs();
					break;
				// A parameter failure also resets the stored device info and stops the controller,
				// so the next attempt starts from a fresh connection.
				case UPDATE_ARGS_FAILED:
					String errorMsg = (String)msg.obj;
					showLink = true;
					initResultStatus(false, getString(R.string.params_update_failed, errorMsg));
					AppContext.setUpdateArgsSucc(InitializationDralero.this, false);
					AppContext.setInitSuccess(InitializationDralero.this, false);
					initing = false;
					MeDevizeInfo devizeInfo = new MeDevizeInfo(MeDevizeType.C821, MeDevizeMode.BLUETOOTH);
	        		AppContext.setMeDeviceInfo(true,devizeInfo,InitializationDralero.this);
					closeDev();
					break;
				case SIGN_IN_SUCCESS:
					startProcessSignIn();
					break;
				// Trace: the first retry raises the count 1→2 and refetches, and the second raises
				// it 2→3 and refetches. A third request from processSignIn makes it 4 and becomes
				// SIGN_IN_FAILED with code T1.
				case SIGN_IN_FAILED_NEED_MK:
					injectMkNum++;
					if(injectMkNum > 3) {
						handler.removeMessages(InitializationDralero.SIGN_IN_FAILED_NEED_MK);
						Message msg2 = new Message();
						msg2.what = SIGN_IN_FAILED;
						msg2.obj = "T1";
						handler.sendMessage(msg2);
					} else {
						redoUpdateArgs();
					}
					break;
				case SIGN_IN_FAILED:
					String errorMsg2 = (String)msg.obj;
					showLink = true;
					initResultStatus(false, getString(R.string.init_sign_in_failed, errorMsg2));
					AppContext.setInitSuccess(InitializationDralero.this, false);
					initing = false;
					break;
					
					
				// The only path that marks init as successful, reached after the batch and trace
				// numbers are written to the device.
				case OPERATE_SUCCESS:
					initResultStatus(true, getString(R.string.init_success));
					AppContext.updateOrders = true;
					AppContext.setInitSuccess(InitializationDralero.this, true);
					AppContext.setMeCurrDevizeType(InitializationDralero.this, MeDevizeType.C821);
					initing = false;
					break;
				case OPERATE_FAILED:
					String error = (String)msg.obj;
					showLink = true;
					initResultStatus(false, getString(R.string.init_failed, error));
					AppContext.setInitSuccess(InitializationDralero.this, false);
					initing = false;
					break;
				}	
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_initialization_layout);
		setupViews();
		// Without a Bluetooth link or a known SN, init waits for BtSearchDralero. startInit then
		// runs from onActivityResult.
		if(!MeTools.checkBtLink(MeDevizeType.C821)) {
			Intent intent = new Intent(this, BtSearchDralero.class);
			intent.putExtra("REQUEST_CODE",REQUEST_CODE);
			startActivityForResult(intent, REQUEST_CODE);
			return;
		}
		// Even with a live link, an empty serial number sends the user to the search screen,
		// because updateArgs sends AppContext.getSn() to the host.
		if("".equals(AppContext.getSn())) {
			Intent intent = new Intent(this, BtSearchDralero.class);
			intent.putExtra("REQUEST_CODE",REQUEST_CODE);
			startActivityForResult(intent, REQUEST_CODE);
			return;
		}
		
		startInit();
	}

	/**
	 * Skips the parameter download when an earlier run already stored a success, and goes straight
	 * to reading the batch and trace numbers.
	 */
	private void startInit() {
		new Thread() {
			public void run() {
				try {
					if(!AppContext.isUpdateArgsSucc()) {
						needUpdateMasterKey = "1";
						updateArgs();
					} else {
						startSignIn();
					}
				} catch(Exception e) {
					UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":F07"));
				}
			}
		}.start();
	}
	
	/**
	 * Used only after the host or the reader asks for a new master key; the "0" flag makes
	 * processUpdateArgs inject the returned key before signing in again.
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
	 * Makes a blocking network call, so it must run on a worker thread. Its outcome goes to the
	 * handler only as UPDATE_ARGS_SUCCESS or UPDATE_ARGS_FAILED.
	 */
	private void updateArgs() {
		try {
			RequestUpdateParamBean requestUpdateParamBean = new RequestUpdateParamBean();
			requestUpdateParamBean.field5 = AppContext.getDevUniqueID();
			
			requestUpdateParamBean.loginKey = AppContext.getLoginKey();
			requestUpdateParamBean.macKey = AppContext.getMacKey();
			requestUpdateParamBean.operatorCode = AppContext.getOperatorCode();
			
			requestUpdateParamBean.setData(AppContext.getSn(), needUpdateMasterKey);
			MeA.i("debug-2-------"+requestUpdateParamBean.toString());
			MeA.i("debug-3-------"+AppContext.getSn());
			BusinessUpdateParamsImpl businessUpdateParamsImpl = new BusinessUpdateParamsImpl();
			ResponseUpdateParamBean responseUpdateParamBean = businessUpdateParamsImpl.send(requestUpdateParamBean);
			// Only "00" stores anything; "01" to "05" map to fixed messages, and any other code is
			// shown after the "01?" prefix so the raw value stays visible.
			if("00".equals(responseUpdateParamBean.responseCode)) {
				// Kept as a hex string until injectMasterKey decodes it and sends it to the
				// reader.
				encMasterMsg = responseUpdateParamBean.masterKeyValue;
				AppContext.setTerminalCode(this, responseUpdateParamBean.terminalCode);
				AppContext.setStoreCode(this, responseUpdateParamBean.shopCode);
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_SUCCESS);
			} else if("01".equals(responseUpdateParamBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.login_overdue));
			} else if("02".equals(responseUpdateParamBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.error_request, getString(R.string.error_phone_mac)));
			} else if("03".equals(responseUpdateParamBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.params_update_failed_01));
			} else if("04".equals(responseUpdateParamBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.params_update_failed_02));
			} else if("05".equals(responseUpdateParamBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.params_update_failed_03));
			} else {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, "01?" + responseUpdateParamBean.responseCode);
			}
		} catch(TimeOutException e) {
			MeA.e("Initialization-1", e);
			UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.network_not_connected));
		} catch(MacCheckException e) {
			MeA.e("Initialization-2", e);
			//1:uuid, 其他:8583
			if(1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.error_phone_mac));
			} else {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.error_msg_8583_mac));
			}
		} catch(Exception e) {
			MeA.e("Initialization-3", e);
			UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, "F071");
		}
	}
	
	/**
	 * Reached on the main thread after a parameter success, so the device work is moved to a new
	 * thread.
	 */
	private void processUpdateArgs() {
		new Thread() {
			public void run() {
				try {
					if("1".equals(needUpdateMasterKey)) {
						startSignIn();
					} else {
						injectMasterKey();
					}
				} catch(Exception e) {
					UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":F08"));
				}
			}
		}.start();
	}
	
	private void startProcessSignIn() {
		new Thread() {
			public void run() {
				try {
					processSignIn();
				} catch(Exception e) {
					UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":F09"));
				}
			}
		}.start();
	}
	/**
	 * Decodes the hex work keys from the sign-in reply and loads them into the reader. Success
	 * goes on to processBatchNo in the callback, with no handler message in between.
	 */
	protected void processSignIn() {
		byte[] mak = StringUtil.hexStr2Bytes(macKey);
		byte[] pik = StringUtil.hexStr2Bytes(pinKey);
		AppContext.controller.disperseWKey(0, null,
				mak, pik, new MPOSControllerCallback() {

					@Override
					public void onDisperseWKSuc() {
						MeA.i("导入工作密钥成功");
						if(initing) {
							processBatchNo();
						}
					}

					@Override
					public void onError(int errCode, String errDesc) {
						MeA.i("导入工作密钥失败:"+errCode+","+errDesc);
						// These reader error codes are treated as a key problem and retried
						// through the master key path; any other code ends init with the reader's
						// message text added.
						if( errCode == 1||errCode == 3||errCode == 4 ||errCode == 7) {
							UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
						} else {
							UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.error_call_dev, ":F10") + AppContext.mEMsgCodeMap.getByCode(errCode, CodeType.ST));
						}
					}
				});
	}
	/**
	 * Example: the device holds batch 000001 with trace 000005. If the host returns 000001, the
	 * trace becomes the formatted 6; if it returns 000002, the batch becomes 000002 and the trace
	 * is reset to 000001.
	 */
	public void processBatchNo() {
		if (!AppContext.batchNo.equals(responseBatchNo)) {
			AppContext.systemTrackingNumber = "000001";
			AppContext.batchNo = responseBatchNo;
		} else {
			AppContext.systemTrackingNumber = MeTools.formatSystemTrackingNo(Integer
					.parseInt(AppContext.systemTrackingNumber) + 1);
		}

		// startSignIn later splits this value at its midpoint, so the batch and trace numbers need
		// equal lengths to read back correctly.
		writeBatchNoSysNo(AppContext.batchNo + AppContext.systemTrackingNumber);
	}

	// 保存批次号与流水号至设备
	private void writeBatchNoSysNo(final String formatBatchNoSysNo) {
		// The last step: only a successful write leads to OPERATE_SUCCESS.
		AppContext.controller.setUserDefinedDataOne(formatBatchNoSysNo,
				new MPOSControllerCallback() {

					@Override
					public void onSetDataOneSuc() {
						MeA.i("更新批次号+流水号，成功");
						UIHelper.sendMsgToHandler(handler, OPERATE_SUCCESS);
					}

					@Override
					public void onError(int errCode, String errDesc) {
						MeA.i("12保存流水号失败errCode:" + errCode + ",errDesc:" + errDesc);
						UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":F14")  + AppContext.mEMsgCodeMap.getByCode(errCode, CodeType.ST));
					}
				});
	}

	/**
	 * On success it returns to startSignIn, which rereads the stored numbers and signs in again
	 * with the new master key. A failure goes to UPDATE_ARGS_FAILED, so the controller is stopped.
	 */
	public void injectMasterKey() {
		AppContext.controller.disperseTMK(0, StringUtil.hexStr2Bytes(encMasterMsg),
				new MPOSControllerCallback() {

					@Override
					public void onDisperseTMKSuc() {
						if(initing) {
							startSignIn();
						}
						MeA.i("下载主密钥成功");
					}

					@Override
					public void onError(int errCode, String errDesc) {
						MeA.i("下载主密钥失败:"+errCode+","+errDesc);
						UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.error_call_dev, ":F15") + AppContext.mEMsgCodeMap.getByCode(errCode, CodeType.ST));
					}
				});
	}
	
	/**
	 * Reads the batch and trace numbers kept on the device, so the sign-in message carries the
	 * device's current values.
	 */
	private void startSignIn() {
		AppContext.controller.getUserDefinedDataOne(new MPOSControllerCallback() {

			@Override
			public void onGetDataOneSuc(String batchNoSystemNo) {
				MeA.i("读取批次号流水号成功" + batchNoSystemNo);
				// A device with nothing stored starts at batch 000001, trace 000001.
				if (TextUtils.isEmpty(batchNoSystemNo)) {
					batchNoSystemNo = "000001000001";
				}
				// Example: "000003000120" has length 12, so middleIndex is 6, giving batch
				// "000003" and trace "000120".
				int middleIndex = batchNoSystemNo.length() / 2;// 批次号和流水号各占字符串的一半
				AppContext.batchNo = batchNoSystemNo.substring(0, middleIndex);
				AppContext.systemTrackingNumber = batchNoSystemNo.substring(middleIndex, batchNoSystemNo.length());
				// buildSigninData blocks on the network, so it runs on its own thread; the initing
				// check stops it once the user has left.
				new Thread () {
					public void run() {
						MeA.i("debug-6");
						if(initing) {
							buildSigninData();
						}
					};
				}.start();
			}

			@Override
			public void onError(int errCode, String errDesc) {
				MeA.i("读取批次号失败errCode:" + errCode + ",errDesc:" + errDesc);
				UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":F16") + AppContext.mEMsgCodeMap.getByCode(errCode, CodeType.ST));
				
			}
		});
	}

	/**
	 * Builds and sends the sign-in message. There are two levels of response code: first the
	 * transport reply, then the decoded message's own code.
	 */
	public void buildSigninData() {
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
	
			byte[] reqData = PosMessageEncoder.encoding(extendPayBean, null);
			BusinessTransImpl businessTransImpl = new BusinessTransImpl();
			RequestTransBean requestTransBean = new RequestTransBean();
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			
			requestTransBean.setData(reqData);
			ResponseTransBean	responseTransBean = businessTransImpl.send(requestTransBean);
			
			if ("00".equals(responseTransBean.responseCode)) {
				byte[] resData = responseTransBean.msg8583;
				MeA.i("resData length:" + resData.length);
				UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(resData, null);
				if ("00".equals(resUnionPayBean.getResponseCode())) {
					responseBatchNo = resUnionPayBean.getBatchNo();
					String switchData = resUnionPayBean.getSwitchingData();
					MeA.i("switchData received");
					// The switching data holds both work keys, each half of the string. For
					// example, 64 characters give a 32-character PIN key followed by a
					// 32-character MAC key.
					int lenLength = switchData.length()/2;
					pinKey = switchData.substring(0, lenLength).toString();
					macKey = switchData.substring(lenLength, switchData.length());
					UIHelper.sendMsgToHandler(handler, SIGN_IN_SUCCESS);
				} else if ("97".equals(resUnionPayBean.getResponseCode())
						|| "96".equals(resUnionPayBean.getResponseCode())) {// 签到失败，需重新注入主密钥
					// By the third round injectMkNum is 3, so a repeated 96 or 97 ends init here
					// instead of asking for yet another master key.
					if (injectMkNum == 3) {
						UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.bind_dev_delay10));
					} else {
						UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
					}
				} else if ("03".equals(resUnionPayBean.getResponseCode())) {
					// Clears the stored parameter success, so the next startInit downloads
					// parameters again instead of going straight to sign-in.
					AppContext.setUpdateArgsSucc(this, false);
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.init_sign_in_err_03));
				} else {
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "033?" + resUnionPayBean.getResponseCode());
				}
			} else if("01".equals(responseTransBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.login_overdue));
			} else {
				UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "04f?" + responseTransBean.responseCode);
			}
		} catch(TimeOutException e) {
			UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.network_not_connected));
		} catch(MacCheckException e) {
			MeA.e("Initialization failed-2", e);
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.error_phone_mac));
			} else {
				UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.error_msg_8583_mac));
			}
		} catch(Exception e) {
			MeA.e("Initialization failed-2", e);
			UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "055?" + e.getMessage());
		}
	}
	
	/**
	 * Binds the in-progress layout; initResultStatus later swaps the layout, so these references
	 * are replaced there.
	 */
	private void setupViews() {
		if("C821E".equals(AppContext.getLiandiType())) {
			((ImageView)findViewById(R.id.title)).setImageResource(R.drawable.c821_face);
		}
		((ImageView)findViewById(R.id.title)).setImageResource(R.drawable.c821_face);
		
		initLabel = (TextView)findViewById(R.id.initialing_label);
		backBtn = (Button)findViewById(R.id.back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the flag first makes pending handler messages and device callbacks do
				// nothing after the screen closes.
				initing = false;
				finish();
			}
		});
	}
	
	/**
	 * Replaces the whole layout with the result screen. This is why the back button and label are
	 * looked up again: the old references point to views that are no longer shown.
	 */
	private void initResultStatus(boolean isSuccess, String msg) {
		initing = false;
		setContentView(R.layout.me_initialization_result_layout);
		if("C821E".equals(AppContext.getLiandiType())) {
			((ImageView)findViewById(R.id.title)).setImageResource(R.drawable.c821_face);
		}
		((ImageView)findViewById(R.id.title)).setImageResource(R.drawable.c821_face);
		backBtn = (Button)findViewById(R.id.back);
		initLabel = (TextView)findViewById(R.id.initialing_label);
		initLabel.setText(msg);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The link is shown only for failures that set showLink first; it opens the web screen
		// with the "changepwd" type.
		if(!isSuccess && showLink) {
			TextView msgLink = (TextView)findViewById(R.id.initialing_failed_link);
			msgLink.setVisibility(View.VISIBLE);
			msgLink.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			msgLink.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(InitializationDralero.this, CommonWebShow.class);
					intent.putExtra("type", "changepwd");
					InitializationDralero.this.startActivity(intent);
				}
			});
		}
	}
	
	/**
	 * Volume keys are consumed with no action. Back stops the init flow like the back button does,
	 * and all other keys keep their default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
			break;
		case KeyEvent.KEYCODE_BACK:
			initing = false;
			finish();
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	/**
	 * Runs on its own thread so the controller's stop call does not block the main thread.
	 */
	private void closeDev() {
		new Thread() {
			@Override
			public void run() {
				AppContext.controller.stop();
			}
		}.start();
	}

	/**
	 * Sent both as the activity request code and as an extra, and matched against the request code
	 * in onActivityResult.
	 */
	public static final int REQUEST_CODE = 0x00014612;
	
	/**
	 * Only this request code with the one accepted result code starts init; any other result
	 * leaves the in-progress screen as it is, with no init running.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(REQUEST_CODE == requestCode && resultCode == 904352) {//连接成功
			MeA.i("data:"+data);
			// A missing result intent is shown as a connection failure, and init is not started.
			if(null == data) {
				initing = false;
				initResultStatus(false, getString(R.string.conn_bt_divice_tips));
			} else {
				//检查连接
				if(!MeTools.checkBtLink(MeDevizeType.C821)) {
					initResultStatus(false, getString(R.string.conn_bt_divice_tips));
				} else {
					String sn = data.getStringExtra("sn");
					MeA.i("onActivityResult...from BtSearchDralero, sn:"+sn);
					startInit();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Drops queued messages before the handler reference is cleared, so no step runs against a
	 * destroyed screen.
	 */
	@Override
	protected void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		handler  = null;
		super.onDestroy();
	}
	
	
}
