/*
 * Runs a terminal initialization sequence against a Bluetooth device driven through
 * AppContext.dlController, then shows the result on a result layout. Control moves as a chain. A
 * parameter request fetches an encrypted master key, which is loaded into the device. The stored
 * batch and trace numbers are then read back, and an ISO 8583 sign-in returns PIN and MAC keys,
 * which are loaded too. Finally the batch and trace numbers are written back. Network calls run on
 * worker threads and device work in listener callbacks; each step posts a what-code to handler,
 * which starts the next step or shows the outcome. The fields encMasterMsg, pinKey, macKey and
 * responseBatchNo carry data between steps, so a step may only start after the one that fills its
 * field, and clearing initing makes handler ignore messages and most callbacks stop chaining.
 */
package com.lansavex.bramelin.mobile.ui.dl;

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
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeInfo;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeMode;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;

public class InitializationDL extends Activity{
	
	/**
	 * Outcome codes for handler: OPERATE_SUCCESS is posted only by writeSystemNo after the final
	 * write, OPERATE_FAILED by device-call failures; all what-values here must stay distinct.
	 */
	private static final int OPERATE_SUCCESS = 100;
	private static final int OPERATE_FAILED = -100;
	/**
	 * Passed to BtSearchDL both as the startActivityForResult code and as an extra;
	 * onActivityResult only reacts when this code comes back.
	 */
	public static final int REQUEST_CODE = 904830;
	
	/**
	 * Filled by updateArgs on a 00 reply and consumed by injectMasterKey through keyProcess; null
	 * until then.
	 */
	private String encMasterMsg;
	/**
	 * pinKey and macKey are the two halves of the sign-in switching data, set by buildSigninData
	 * before SIGN_IN_SUCCESS is posted.
	 */
	private String pinKey;
	private String macKey;
	/**
	 * Batch number from the sign-in reply; processBatchNo compares it with AppContext.batchNo to
	 * choose between starting a new batch and advancing the trace number.
	 */
	private String responseBatchNo;
	private static final int UPDATE_ARGS_SUCCESS = 1; // 更新参数成功;
	private static final int SIGN_IN_SUCCESS = 2;  //签到成功;
	private static final int UPDATE_ARGS_FAILED = -1; // 更新参数失败;
	private static final int SIGN_IN_FAILED = -2; // 签到失败;
	private static final int SIGN_IN_FAILED_NEED_MK = -3; // 签到失败,需要重新下载密钥;
	/**
	 * Counts master-key retries starting at 1: each SIGN_IN_FAILED_NEED_MK increments it and
	 * handler gives up once it passes 3, so redoUpdateArgs runs at most twice.
	 */
	private int injectMkNum = 1;
	private Button backBtn;
	private TextView initLabel;

	private boolean showLink = false;
	/**
	 * True while initialization may continue; cleared by initResultStatus, the back button and the
	 * back key.
	 */
	private boolean initing = true;
	/**
	 * Sent with the serial number in the parameter request and tested in processUpdateArgs; only
	 * "0" is ever assigned, so processUpdateArgs takes the injectMasterKey branch.
	 */
	private String needUpdateMasterKey = "0";
	/**
	 * Logs the milliseconds elapsed since startTime.
	 */
	private void timeAnalysis(String tag,long startTime){
		long elapsed = System.currentTimeMillis()-startTime;
		MeA.i("  ============ ============  "+tag+"  "+elapsed);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_initialization_layout);
		setupViews();
		// The device search is skipped only when the link check passes and a serial number is
		// stored; otherwise BtSearchDL runs and onActivityResult resumes through startInit.
		if (MeTools.checkBtLink(MeDevizeType.DL)&&!"".equals(AppContext.getSn())) {
			startInit();
		} else {
			Intent intent = new Intent(this, BtSearchDL.class);
			intent.putExtra("REQUEST_CODE", REQUEST_CODE);
			startActivityForResult(intent, REQUEST_CODE);
		}
	}

	private void startInit(){
		try {
			// Once the persisted update flag is set, the parameter request and master-key load are
			// skipped and the flow goes straight to startSignIn; updateArgs is a blocking network
			// call, so it gets its own thread.
			if (!AppContext.isUpdateArgsSucc()) { // 调用更新参数接口;
				new Thread() {
					@Override
					public void run() {
						updateArgs();
					}
				}.start();
			}else{
				startSignIn();
			}
		}catch(Exception e){
			UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,getString(R.string.error_call_dev,":E07"));
		}
	}
	
	
	/**
	 * //签到失败&&需要下载主密钥时重试;
	 */
	private void redoUpdateArgs() {
		new Thread() {
			@Override
			public void run() {
				// The flag is reset before repeating the request, so the retry again ends in
				// injectMasterKey.
				needUpdateMasterKey = "0";
				updateArgs();
			}
		}.start();
	}
	/**
	 * 根据SN号取密钥;
	 */
	private void updateArgs() {
		long startTime = System.currentTimeMillis();
		MeA.i("  ============ ============   zhixingdao updateArgs+++++++ ");
		try {
			RequestUpdateParamBean requestUpdateParamBean = new RequestUpdateParamBean();

			// The same four session fields are set on the sign-in request in buildSigninData.
			requestUpdateParamBean.field5 = AppContext.getDevUniqueID();
			requestUpdateParamBean.loginKey = AppContext.getLoginKey();
			requestUpdateParamBean.macKey = AppContext.getMacKey();
			requestUpdateParamBean.operatorCode = AppContext.getOperatorCode();

			requestUpdateParamBean.setData(AppContext.getSn(), needUpdateMasterKey);

			MeA.i("debug-2" + requestUpdateParamBean.toString());

			BusinessUpdateParamsImpl businessUpdateParamsImpl = new BusinessUpdateParamsImpl();

			ResponseUpdateParamBean responseUpdateParamBean = businessUpdateParamsImpl.send(requestUpdateParamBean);

			// Only 00 carries a usable master key; every other code becomes UPDATE_ARGS_FAILED
			// with its own message, and an unlisted code such as 07 is reported as 01?07.
			if ("00".equals(responseUpdateParamBean.responseCode)) {
				encMasterMsg = responseUpdateParamBean.masterKeyValue;
				MeA.e("主密钥");
				// buildSigninData reads these terminal and store codes back for the sign-in
				// message, so this step must come first.
				AppContext.setTerminalCode(this, responseUpdateParamBean.terminalCode);
				AppContext.setStoreCode(this, responseUpdateParamBean.shopCode);
				timeAnalysis("updateArgs+++++++  ",startTime);
				// Posted from the worker thread; handler then persists the update flag and calls
				// processUpdateArgs.
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_SUCCESS);
			} else if ("01".equals(responseUpdateParamBean.responseCode)) {
				timeAnalysis("updateArgs error+++++++  ",startTime);
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
						getString(R.string.login_overdue));
			} else if ("02".equals(responseUpdateParamBean.responseCode)) {
				timeAnalysis("updateArgs error+++++++  ",startTime);
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
						getString(R.string.error_request,
								getString(R.string.error_phone_mac)));
			} else if ("03".equals(responseUpdateParamBean.responseCode)) {
				timeAnalysis("updateArgs error+++++++  ",startTime);
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
						getString(R.string.params_update_failed_01));
			} else if ("04".equals(responseUpdateParamBean.responseCode)) {
				timeAnalysis("updateArgs error+++++++  ",startTime);
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
						getString(R.string.params_update_failed_02));
			} else if ("05".equals(responseUpdateParamBean.responseCode)) {
				timeAnalysis("updateArgs error+++++++  ",startTime);
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
						getString(R.string.params_update_failed_03));
			} else {
				timeAnalysis("updateArgs error+++++++  ",startTime);
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,"01?"+responseUpdateParamBean.responseCode);
			}
		} catch (TimeOutException e) {
			timeAnalysis("updateArgs error+++++++  ",startTime);
			MeA.e("Initialization-1",e);
			UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
					getString(R.string.network_not_connected));
		} catch (MacCheckException e) {
			timeAnalysis("updateArgs error+++++++  ",startTime);
			MeA.e("Initialization-2",e);
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
						getString(R.string.error_phone_mac));
			} else {
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
						getString(R.string.error_msg_8583_mac));
			}
		} catch (Exception e) {
			timeAnalysis("updateArgs error+++++++  ",startTime);
			MeA.e("Initialization-3",e);
			UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,":E071");
		}
	}
	
	/**
	 * Runs on the handler thread after UPDATE_ARGS_SUCCESS; an exception thrown while starting the
	 * next device call becomes OPERATE_FAILED with E08.
	 */
	private void processUpdateArgs(){
		try {
			if("1".equals(needUpdateMasterKey)) {
				startSignIn();
			} else {
				injectMasterKey();
			}
		}catch(Exception e){
			UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,getString(R.string.error_call_dev,":E08"));
		}
	}
	
	/**
	 * Wraps processSignIn so that an exception raised synchronously, for example by keyProcess on
	 * a short key, becomes OPERATE_FAILED with E09 instead of escaping handleMessage.
	 */
	private void startProcessSignIn(){
		try{
			processSignIn();
		}catch (Exception e){
			UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,getString(R.string.error_call_dev,":E09"));
		}
	}
	
	/**
	 * 写入MAC密钥
	 */
	protected void processSignIn() {
		MeA.i("  ============ ============   zhixingdao processSignIn ");
		// The MAC key from the sign-in reply is widened by keyProcess and loaded with index
		// argument 0.
		byte[] mac = keyProcess(macKey);
		AppContext.dlController.loadMacKey((byte) 0, mac, new LoadMacKeyListener() {
			final long startTime = System.currentTimeMillis();
			@Override
			public void onLoadMacKeySucc() {
				timeAnalysis("loadMacKey    onLoadMacKeySucc ", startTime);
				MeA.i("导入mac密钥成功");
				// The chain continues to the PIN key only while initing is true.
				if (initing) {
					injectPinkey();
				}
			}
			@Override
			public void onError(int errCode, String errDesc) {
				timeAnalysis("loadMacKey    onError ", startTime);
				MeA.i("导入mac密钥失败:" + errCode + "," + errDesc);
				// These three device codes send the flow back through the master-key retry in
				// handler; any other code ends the sign-in.
				if (51717 == errCode || 51714 == errCode || 36357 == errCode) {
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
				}else{
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,getString(R.string.error_call_dev,":E10#")+ errCode);
				}
			}
		});
	}
	
	/**
	 * 写入PIN密钥
	 */
	protected void injectPinkey() {
		MeA.i("  ============ ============   zhixingdao injectPinkey ");
		byte[] pin = keyProcess(pinKey);
		AppContext.dlController.loadPinKey((byte) 0, pin,  new LoadPinKeyListener() {		
			long startTime = System.currentTimeMillis();
			@Override
			public void onLoadPinKeySucc() {
				timeAnalysis("loadPinKey onLoadPinKeySucc ", startTime);
				MeA.i("导入Pin密钥成功");
				if (initing) {
					// With both working keys loaded, the batch and trace numbers are updated and
					// stored; OPERATE_SUCCESS comes only from the end of that chain.
					processBatchNo();
				}
			}
			
			@Override
			public void onError(int errCode, String errDesc) {
				timeAnalysis("loadPinKey onError ", startTime);
				MeA.i("导入Pin密钥失败:" + errCode + "," + errDesc);
				if (51717 == errCode || 51714 == errCode || 36357 == errCode) {
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
				}else{
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,getString(R.string.error_call_dev,":E11#")+errCode);
				}
			}
		});
	}
	
	/**
	 * 处理批次号(上送成功就用于，系统追踪号累加)
	 */ 
	public void processBatchNo() {
		// With a new batch from the host, the trace number restarts at 000001 and both values are
		// written, batch first. With the same batch, the trace number read in startSignIn is
		// incremented and only it is written, e.g. 000041 becomes 42, which is passed to
		// MeTools.formatSystemTrackingNo. A non-numeric trace makes Integer.parseInt throw.
		if (!AppContext.batchNo.equals(responseBatchNo)) {
			AppContext.systemTrackingNumber = "000001";
			AppContext.batchNo = responseBatchNo;
			writeBatchNo(responseBatchNo);
		} else {
			AppContext.systemTrackingNumber = MeTools.formatSystemTrackingNo(Integer.parseInt(AppContext.systemTrackingNumber)+ 1);
			writeSystemNo(AppContext.systemTrackingNumber);
		}
	}
	
	/**
	 * 写入批次号，流水号
	 */
	private void writeBatchNo(String formatBatchNo){
		MeA.i("  ============ ============   zhixingdao writeBatchNo ");
		// Index 0 takes the batch number; the trace number is written only after this succeeds, so
		// success is posted after both writes.
		AppContext.dlController.setUserData(0, formatBatchNo, new SetUserDataListener() {//写入批次号
			long startTime = System.currentTimeMillis();
			@Override
			public void onSetUserDataSucc() {
				timeAnalysis("setUserData  onSetUserDataSucc ", startTime);
				MeA.i("保存批次号成功");
				writeSystemNo(AppContext.systemTrackingNumber);
			}
			
			@Override
			public void onError(int errCode, String errDesc) {
				timeAnalysis("setUserData  onError ", startTime);
				MeA.i("12保存流水号失败errCode:"+ errCode+ ",errDesc:"+ errDesc);
				UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,getString(R.string.error_call_dev,":E14#")+errCode);
			}
		},6000);
	} 
	private void writeSystemNo(String systemNo){
		MeA.i("  ============ ============   zhixingdao writeSystemNo ");
		// Index 1 takes the trace number; its success callback ends the whole initialization.
		AppContext.dlController.setUserData(1, systemNo, new SetUserDataListener() {//写入流水号
			long startTime = System.currentTimeMillis();
			@Override
			public void onSetUserDataSucc() {
				timeAnalysis("setUserData onSetUserDataSucc 1111 ", startTime);
				MeA.i("1保存流水号成功");
				UIHelper.sendMsgToHandler(handler, OPERATE_SUCCESS);
			}
			
			@Override
			public void onError(int errCode, String errDesc) {
				timeAnalysis("setUserData onError 1111 ", startTime);
				MeA.i("保存批次号失败errCode:"+ errCode+ ",errDesc:"+ errDesc);
				UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,getString(R.string.error_call_dev,":E13#")+errCode);
				
			}
		},6000);
	}
	/**
	 * 下载主密钥
	 */
	public void injectMasterKey() {
		MeA.i("  ============ ============   zhixingdao loadMasterKey ");
		// Converts encMasterMsg from updateArgs; a null value or one shorter than 16 characters
		// makes keyProcess throw, which processUpdateArgs reports as E08.
		byte[] mk = keyProcess(encMasterMsg);
		AppContext.dlController.loadMasterKey((byte) 0,mk,new LoadMasterKeyListener() {
			long startTime = System.currentTimeMillis();
			@Override
			public void onLoadMasterKeySucc() {
				timeAnalysis("loadMasterKey onLoadMasterKeySucc ", startTime);
				if (initing) {
					startSignIn();
				}
			}

			@Override
			public void onError(int errCode, String errDesc) {
				timeAnalysis("loadMasterKey onError ", startTime);
				MeA.i("下载主密钥失败:" + errCode + "," + errDesc);
				// A failed master-key load is reported as a parameter failure, so handler also
				// clears the update flag and closes the device.
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,getString(R.string.error_call_dev,":E15#")+ errCode);
			}
		});
	}
	
	private void startSignIn(){
		MeA.i("  ============ ============   zhixingdao startSignIn ");
		// Reads index 0 and treats the string as the batch number followed by the trace number,
		// split at half its length.
		AppContext.dlController.getUserData(0, new GetUserDataListener() {	
			long startTime = System.currentTimeMillis();
			@Override
			public void onGetUserDataSucc(String batchNoSystemNo) {
				timeAnalysis("getUserData onGetUserDataSucc ", startTime);
				MeA.i("读取批次号流水号成功" + batchNoSystemNo);
				// Empty storage falls back to 000001000001, giving batch 000001 and trace 000001;
				// an odd length puts the extra character in the trace, e.g. 13 characters split 6
				// and 7.
				if (TextUtils.isEmpty(batchNoSystemNo)) {
					batchNoSystemNo = "000001000001";
				}
				int middleIndex = batchNoSystemNo.length() / 2;
				AppContext.batchNo = batchNoSystemNo.substring(0, middleIndex);
				AppContext.systemTrackingNumber = batchNoSystemNo.substring(middleIndex, batchNoSystemNo.length());
				// buildSigninData does network work, so it runs on a new thread instead of inside
				// the device callback.
				new Thread() {
					@Override
					public void run() {
						MeA.i("debug-6");
						if (initing) {
							buildSigninData();
						}
					}
				}.start();
			}
			@Override
			public void onError(int errCode, String errDesc) {
				timeAnalysis("getUserData onError ", startTime);
				MeA.i("读取批次号失败errCode:"+ errCode+ ",errDesc:"+ errDesc);
				UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,getString(R.string.error_call_dev,":E16#")+errCode);
			}
		},6000);
	}
	
	/**
	 * 步骤4,签到.上送8583
	 */
	public void buildSigninData() {
		MeA.i("  ============ ============   zhixingdao buildSigninData+++++++ ");
		long startTime = System.currentTimeMillis();
		try {
			ExtendPayBean extendPayBean = new ExtendPayBean();
			UnionPayBean unionPayBean = new UnionPayBean();

			// The message uses the terminal and store codes saved by updateArgs and the batch and
			// trace numbers read by startSignIn.
			extendPayBean.setTransType(TransType.SIGN_IN);

			unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
			unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
			unionPayBean.setMsgTypeCode("00");

			unionPayBean.setBatchNo(AppContext.batchNo);
			unionPayBean.setNetMngInfoCode("001");
			unionPayBean.setOperator("01 ");		
			
			extendPayBean.setUnionPayBean(unionPayBean);
			
			// The encoded 8583 bytes are wrapped in a transport request carrying the same session
			// fields as updateArgs.
			byte[] reqData = PosMessageEncoder.encoding(extendPayBean, null);

			BusinessTransImpl businessTransImpl = new BusinessTransImpl();
			RequestTransBean requestTransBean = new RequestTransBean();

			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();

			requestTransBean.setData(reqData);
			ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);

			// There are two levels of result: first the transport responseCode, then the response
			// code inside the decoded 8583 message.
			if ("00".equals(responseTransBean.responseCode)) {
				byte[] resData = responseTransBean.msg8583;
				MeA.i("resData length:" + resData.length);
				UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(resData, null);

				if ("00".equals(resUnionPayBean.getResponseCode())) {
					responseBatchNo = resUnionPayBean.getBatchNo();
					String switchData = resUnionPayBean.getSwitchingData();
					MeA.i("switchData received");
					// The first half becomes the PIN key and the second the MAC key; each half
					// goes through keyProcess later, so each needs at least 16 characters.
					int lenLength = switchData.length() / 2;
					pinKey = switchData.substring(0, lenLength).toString();
					macKey = switchData.substring(lenLength,switchData.length());
					MeA.i("pinKey and macKey received");
					timeAnalysis("buildSigninData+++++++ ", startTime);
					UIHelper.sendMsgToHandler(handler, SIGN_IN_SUCCESS);
				} else if ("97".equals(resUnionPayBean.getResponseCode())|| "96".equals(resUnionPayBean.getResponseCode())) {
					timeAnalysis("buildSigninData error +++++++ ", startTime);
					if (injectMkNum == 3) {
						UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,getString(R.string.bind_dev_delay10));
					}else {
						UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
					}
				} else if ("03".equals(resUnionPayBean.getResponseCode())) {
					timeAnalysis("buildSigninData error +++++++ ", startTime);
					// Clearing the persisted flag makes the next startInit repeat the parameter
					// request rather than go straight to startSignIn.
					AppContext.setUpdateArgsSucc(this, false);
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,getString(R.string.init_sign_in_err_03));
				} else {
					timeAnalysis("buildSigninData error +++++++ ", startTime);
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,"033?"+resUnionPayBean.getResponseCode());
				}
			} else if ("01".equals(responseTransBean.responseCode)) {
				timeAnalysis("buildSigninData error +++++++ ", startTime);
				UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,getString(R.string.login_overdue));
			} else {
				timeAnalysis("buildSigninData error +++++++ ", startTime);
				UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,"04f?"+responseTransBean.responseCode);
			}
		} catch (TimeOutException e) {
			timeAnalysis("buildSigninData error +++++++ ", startTime);
			UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,getString(R.string.network_not_connected));
		} catch (MacCheckException e) {
			timeAnalysis("buildSigninData error +++++++ ", startTime);
			MeA.e("Initialization failed-2",e);
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,getString(R.string.error_phone_mac));
			} else {
				UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,getString(R.string.error_msg_8583_mac));
			}
		} catch (Exception e) {
			timeAnalysis("buildSigninData error +++++++ ", startTime);
			MeA.e("Initialization failed-2",e);
			UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,"055?"+e.getMessage());
		}
	}

	/**
	 * A no-argument Handler binds to the looper of the thread that builds the activity, so steps
	 * posted from worker threads continue there. Every message is ignored once initing is false,
	 * so the first outcome to arrive decides the screen.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (initing) {
				switch(msg.what){
				case UPDATE_ARGS_SUCCESS:
					// Persisting success here is what lets a later startInit skip updateArgs.
					AppContext.setUpdateArgsSucc(InitializationDL.this, true);
					processUpdateArgs();
					break;
				case SIGN_IN_SUCCESS:
					startProcessSignIn();
					break;
				case OPERATE_FAILED:
					String error = (String) msg.obj;
					showLink = true;
					initResultStatus(false, getString(R.string.init_failed, error));
					AppContext.setInitSuccess(InitializationDL.this, false);
					initing = false;
					break;
				case OPERATE_SUCCESS:
					initResultStatus(true, getString(R.string.init_success));
					AppContext.updateOrders = true;
					AppContext.setInitSuccess(InitializationDL.this, true);
					AppContext.setMeCurrDevizeType(InitializationDL.this, MeDevizeType.DL);
					initing = false;
					break;
				// Besides showing the error, this records the device info and closes the device
				// connection.
				case UPDATE_ARGS_FAILED:
					String errorMsg = (String) msg.obj;
					showLink = true;
					initResultStatus(false, getString(R.string.params_update_failed,errorMsg));
					AppContext.setUpdateArgsSucc(InitializationDL.this, false);
					AppContext.setInitSuccess(InitializationDL.this, false);
					initing = false;
					MeDevizeInfo devizeInfo = new MeDevizeInfo(MeDevizeType.DL, MeDevizeMode.BLUETOOTH);
					AppContext.setMeDeviceInfo(true, devizeInfo, InitializationDL.this);
					closeDev();
					break;
				case SIGN_IN_FAILED:
					String errorMsg2 = (String) msg.obj;
					showLink = true;
					initResultStatus(false, getString(R.string.init_sign_in_failed,errorMsg2));
					AppContext.setInitSuccess(InitializationDL.this, false);
					initing = false;
					break;
				// Starting from 1, the first request makes injectMkNum 2 and retries, and the
				// second makes it 3 and retries. The third makes it 4 and becomes SIGN_IN_FAILED
				// with R1, after pending duplicates are dropped so only one failure is shown.
				case SIGN_IN_FAILED_NEED_MK:
					injectMkNum ++;
					if (injectMkNum > 3) {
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
		}
	};

	private void setupViews(){
		((ImageView)findViewById(R.id.title)).setImageResource(R.drawable.p27_face);
		initLabel = (TextView)findViewById(R.id.initialing_label);
		backBtn = (Button)findViewById(R.id.back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing initing before finishing stops queued messages and pending callbacks
				// from starting further steps.
				initing = false;
				finish();
			}
		});
	}

	/**
	 * Replaces the whole layout, so backBtn and initLabel are looked up again; the new back button
	 * only finishes, since initing is already false.
	 */
	private void initResultStatus(boolean isSuccess,String msg){
		initing = false;
		setContentView(R.layout.me_initialization_result_layout);
		((ImageView)findViewById(R.id.title)).setImageResource(R.drawable.p27_face);
		backBtn = (Button)findViewById(R.id.back);
		initLabel = (TextView)findViewById(R.id.initialing_label);
		initLabel.setText(msg);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		if (!isSuccess && showLink) {
		}
	}
	
	/**
	 * Used only after a parameter failure; the success callback does nothing.
	 */
	private void closeDev(){
		AppContext.dlController.closeDevice(new CloseDeviceListener() {
			@Override
			public void closeSucc() {
			}
		});
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed without action, and back behaves like the back button.
		boolean isOk = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
			break;
		case KeyEvent.KEYCODE_BACK:
			initing = false;
			finish();
			break;
		default:
			isOk = super.onKeyDown(keyCode, event);
			break;
		}
		return isOk;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// BtSearchDL.RESULT_CODE is what the search activity returns. The sn extra is only logged,
		// and startInit uses AppContext.getSn().
		if (requestCode == REQUEST_CODE && resultCode == BtSearchDL.RESULT_CODE) {
			MeA.i("data:"+data);
			// A matching result without data counts as no device: the failure screen shows and the
			// activity closes after one second.
			if (data == null) {
				initing = false;
				initResultStatus(false, getString(R.string.conn_bt_divice_tips));
				closeThisDelay();
			} else {
				// The result alone is not enough; the link check must pass again before startInit
				// runs.
				if (MeTools.checkBtLink(MeDevizeType.DL)) {
					String sn = data.getStringExtra("sn");
					MeA.i("onActivityResult...from BtSearch, sn:" + sn);
					startInit();
				} else {
					initResultStatus(false,getString(R.string.conn_bt_divice_tips));
					closeThisDelay();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void closeThisDelay(){
		// Posted as a Runnable, so it runs even though initing is already false, because
		// handleMessage guards only messages.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				InitializationDL.this.finish();
			}
		}, 1000);
	}
	
	/**
	 * Inserts 16 zero characters after the first 16, e.g. a 32-character key becomes 48
	 * characters: first 16, then 16 zeros, then the last 16. A null key or one shorter than 16
	 * characters throws.
	 */
	private byte[] keyProcess(String rawKey) {
		String s = rawKey.substring(0, 16)+ "0000000000000000"+ rawKey.substring(16, rawKey.length());
		MeA.i("rawKey processed");
		return MeTools.hexString2ByteArray(s);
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
		// Drops queued messages and delayed runnables such as the one from closeThisDelay.
		handler.removeCallbacksAndMessages(null);
		handler = null;
		super.onDestroy();
	}
}
