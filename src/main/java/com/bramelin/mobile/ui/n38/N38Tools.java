/*
 * Sets up a card reader through a chain of asynchronous steps. It checks for a reader serial, asks
 * the reader whether a master key exists and requests parameters from the backend. It then either
 * compares the reader's key check value or injects a new master key, reads the batch and trace
 * numbers from the reader, and sends an ISO 8583 sign-in. Finally it injects the MAC and PIN keys
 * and writes the updated batch and trace back. Blocking network calls run on new threads, device
 * steps run in reader callbacks, and every outcome is posted to the static handler, which starts
 * the next step or shows the result dialog. All state is static and shared between steps, and init
 * must run first because mContext is read by every step.
 */
package com.bramelin.mobile.ui.n38;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.welvimex.tech.api.dao.EventListener;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.AppLog;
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
import com.bramelin.mobile.utils.vo.DevizeType;

/**
 * 作用: N38机器初始化
 * 
 */
@Deprecated
public class N38Tools {

	/**
	 * Message codes posted to handler by the worker threads and device callbacks; each stage has a
	 * positive success code and a negative failure code, and handleMessage maps each one to the
	 * next stage or to a result dialog.
	 */
	private static final int UPDATE_ARGS_SUCCESS = 1;

	private static final int UPDATE_ARGS_FAILED = -1;

	private static final int SIGN_IN_SUCCESS = 2;

	private static final int SIGN_IN_FAILED = -2;

	private static final int OPERATE_SUCCESS = 100;

	private static final int OPERATE_FAILED = -100;
	
	/**
	 * Set true by startInit and cleared by the handler on the final success and on every failure;
	 * handleMessage and most callbacks and threads check it before going on, so a chain stops once
	 * a failure has been handled.
	 */
	private static boolean initing; //true为正在初始化中
	
	/**
	 * Set only by init; supplies string resources and the dialog owner for every step, so the
	 * public steps below must not run before init.
	 */
	private static Activity mContext;//正在执行显示效果的activity
	
	/**
	 * Master key value from a successful parameter update; injectMasterKey injects it, or
	 * processUpdateArgs compares it case-insensitively with the check value read from the reader.
	 */
	private static String encMasterMsg;

	private static boolean showLink=false;

	/**
	 * The first half of the sign-in switching data, injected by injectPinkey after the MAC key
	 * succeeds.
	 */
	private static String pinKey;

	/**
	 * The second half of the sign-in switching data, injected first by processSignIn.
	 */
	private static String macKey;

	/**
	 * Batch number from the sign-in response; processBatchNo compares it with the batch number
	 * read from the reader.
	 */
	private static String responseBatchNo;

	/**
	 * 是否需要更新主秘钥的标识位
	 */
	private static String needUpdateMasterKey="0";

	/**
	 * 进入初始化
	 *
	 * @param context
	 */
	public static void init(Activity context) {
		// Stored before showConnecting and startInit because both read it.
		mContext=context;
		AppLog.e("进入n38初始化界面");
		showConnecting();
		startInit();
	}

	private static void  startInit() {
		AppLog.e("AppContext.posExist============="+AppContext.posExist);
		// initing is set true even on the failure paths, because handleMessage drops every message
		// while initing is false and the failure dialog would otherwise never appear.
		if (AppContext.posExist) {
			initing = true;
			if (initing) {
				if (!TextUtils.isEmpty(AppContext.getSn())) {
					AppLog.e("开始初始化");
					initUpdateFlag();
				} else {
					UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, mContext.getString(R.string.connect_device_tips));
					closeThisDelay();
				}
			}
		} else {
			initing = true;
			UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, mContext.getString(R.string.connect_device_tips));
			closeThisDelay();
		}
	}

	/**
	 * A Handler built with no looper argument binds to the looper of the thread that first
	 * initializes this class, so all dialog and step dispatch below runs on that thread.
	 */
	private static Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Messages that arrive after initing was cleared are ignored, so only the first
			// failure of a run is shown.
			if(initing){
				switch (msg.what) {
					// UPDATE_ARGS_SUCCESS leads to the master key check or injection,
					// SIGN_IN_SUCCESS to the MAC and PIN key injection, and OPERATE_SUCCESS
					// records the finished setup and the device type.
					case UPDATE_ARGS_SUCCESS:
						processUpdateArgs();
						break;
					case UPDATE_ARGS_FAILED:
						String errorMsg1= (String) msg.obj;
						showLink=true;
						showFailed(mContext.getString(R.string.params_update_failed, errorMsg1));
						initing =false;
						break;
					case SIGN_IN_SUCCESS:
						processSignIn();
						break;
					case SIGN_IN_FAILED:
						String errorMsg2= (String) msg.obj;
						showLink=true;
						showFailed(mContext.getString(R.string.init_sign_in_failed, errorMsg2));
						initing =false;
						break;
					case OPERATE_SUCCESS:
						showSuc();
						AppContext.updateOrders=true;
						AppContext.setInitSuccess(mContext, true);
						AppContext.setCurrDevizeType(mContext,DevizeType.N38);
						initing =false;
						break;
					case OPERATE_FAILED:
						// Some senders post OPERATE_FAILED with no text (the failed batch read in
						// startSignIn), so null becomes an empty reason.
						String errorMsg3= msg.obj == null ? "" : (String) msg.obj;
						showFailed(mContext.getString(R.string.init_sign_in_failed, errorMsg3));
						showLink=true;
						initing =false;
						break;
				}
			}
		};
	};

	/**
	 * 读取主秘钥是否存在
	 */
	private static void initUpdateFlag() {
		// Queries key type 1 at index 1 and records in needUpdateMasterKey whether the reader
		// already holds it; the result then drives both the request sent by updateArgs and the
		// branch taken in processUpdateArgs.
		AppLog.e("读取刷卡器主密钥是否存在，设置更新标志 刷卡器接口是异步操作，需要同步执行");
		//读取主秘钥，判断是否存在，更新更新标志位
		//刷卡器接口是异步操作，需要同步执行
		AppContext.deviceDao.queryKeyStateListener(1, 1,
				new EventListener.KeyStateListener() {
					@Override
					public void isTimeout(boolean flag) {
						if(flag){
							UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, mContext.getString(R.string.device_out));
							closeThisDelay();
						}
					}

					@Override
					public void isKeyExist(int keyType, int keyIndex, boolean exist) {
						if( keyType == 1 && keyIndex ==1){
							//查询主密钥
							if(exist){
								//主密钥存在
								needUpdateMasterKey = "1";
							} else {
								//主密钥不存在
								needUpdateMasterKey = "0";
							}
						} else {
							// A reply for any other key type or index is treated as if the key
							// exists.
							needUpdateMasterKey = "1";
						}
						// updateArgs blocks on a network send, so it runs on its own thread and
						// reports back only through the handler.
						new Thread() {
							@Override
							public void run() {
								if(initing){
									updateArgs();
								}
							}
						}.start();
					}
				});
	}

	/**
	 * 更新操作
	 */
	private static void updateArgs() {
		// Sends the serial, login credentials and the needUpdateMasterKey flag to the backend.
		// Response code "00" stores the master key, terminal code and shop code, then posts
		// success. Codes "01" to "05" map to fixed messages. Any other code is passed as text, for
		// example "99" becomes "N00#99". Exceptions map to a network message, a MAC message or
		// ":N01".
		AppLog.e("更新操作");
		try{
			RequestUpdateParamBean requestUpdateParamBean = new RequestUpdateParamBean();
			requestUpdateParamBean.field5 = AppContext.getDevUniqueID();
			requestUpdateParamBean.loginKey = AppContext.getLoginKey();
			requestUpdateParamBean.macKey = AppContext.getMacKey();
			requestUpdateParamBean.operatorCode = AppContext.getOperatorCode();
			// The flag tells the backend whether the reader already reported a master key, "1", or
			// not, "0".
			requestUpdateParamBean.setData(AppContext.getSn(),needUpdateMasterKey);
			AppLog.i("debug-2" + requestUpdateParamBean.toString());
			BusinessUpdateParamsImpl businessUpdateParamsImpl = new BusinessUpdateParamsImpl();

			ResponseUpdateParamBean responseUpdateParamBean = businessUpdateParamsImpl.send(requestUpdateParamBean);
			if ("00".equals(responseUpdateParamBean.responseCode)) {
				//保存信息

				encMasterMsg= responseUpdateParamBean.masterKeyValue;
				//终端号和商户号保存
				AppContext.setTerminalCode(mContext,responseUpdateParamBean.terminalCode);
				AppContext.setStoreCode(mContext,responseUpdateParamBean.shopCode);
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_SUCCESS);
				return;

			} else if ("01".equals(responseUpdateParamBean.responseCode)) {

				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
						mContext.getString(R.string.login_overdue));

			} else if ("02".equals(responseUpdateParamBean.responseCode)) {

				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
						mContext.getString(R.string.error_phone_mac));

			} else if ("03".equals(responseUpdateParamBean.responseCode)) {

				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
						mContext.getString(R.string.params_update_failed_01));

			} else if ("04".equals(responseUpdateParamBean.responseCode)) {

				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
						mContext.getString(R.string.params_update_failed_02));

			} else if ("05".equals(responseUpdateParamBean.responseCode)) {

				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
						mContext.getString(R.string.params_update_failed_03));


			}else{
				// An unknown code is shown raw after the "N00#" prefix, which lets support read
				// it.
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
						"N00#"+responseUpdateParamBean.responseCode);

			}
		}catch(TimeOutException timeout){
			UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
					mContext.getString(R.string.network_not_connected));

		}catch(MacCheckException macEx){
			AppLog.e("Initialization-2", macEx);
			if(1==macEx.errorType){//是手机与后台之间的MAC校验异常
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
						mContext.getString(R.string.error_phone_mac));
			}else{//是8583协议的MAC校验异常
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
						mContext.getString(R.string.error_msg_8583_mac));
			}

		}catch (Exception ex) {
			AppLog.e("fatal err:", ex);
			// Any exception other than timeout and MAC errors, including a null response, ends
			// here.
			UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,":N01");
		}
	}

	/**
	 * 发送签到消息
	 */
	private static void processUpdateArgs() {


		// With "1" the reader already has a key, so its check value is compared with encMasterMsg.
		// A match goes straight to sign-in; a mismatch requests the parameters again so that a new
		// key can be injected. With "0" the key from the response is injected at once.
		if ("1".equals(needUpdateMasterKey)) {

			//这里需要判断当前主密钥和服务器返回的主密钥值是否匹配，不匹配重新发送更新参数请求
			AppContext.deviceDao.getKeyKVCListener(1, 1, new EventListener.KVCListener() {
				@Override
				public void isTimeout(boolean flag) {
					if(flag){
						UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, mContext.getString(R.string.device_out));
						closeThisDelay();
					}
				}

				@Override
				public void getKVC(String kvc) {
					if (kvc != null) {
						AppLog.i("debug-4" + kvc.equalsIgnoreCase(encMasterMsg));
						if(initing){
							if (!kvc.equalsIgnoreCase(encMasterMsg)) {
								//需要更新主密钥
								needUpdateMasterKey="0";
								AppLog.i("重新发送更新参数请求，更新主密钥");
								new Thread() {
									@Override
									public void run() {
										updateArgs();
									}
								}.start();
							} else {
								startSignIn();
							}
						}
					}
				}
			});

		} else {
			injectMasterKey();
		}
	}

	/**
	 * 签到的两个步骤中的准备操作
	 */
	private static void startSignIn() {

		// 读取批次号与流水号
		AppContext.deviceDao.readDataFromTerminal(0, 6,
				new EventListener.ReadDataListener() {
					@Override
					public void readData(int result, String data) {
						if (result == 0 && data != null) {
							AppContext.batchNo = data.substring(0,6);
							String systemNO = data.substring(
									6, data.length());
							AppContext.systemTrackingNumber=Tools.formatSystemTrackingNo(Integer.parseInt(systemNO));
							// The sign-in send blocks, so it runs on a new thread, and it is
							// skipped if the run has already failed.
							new Thread() {
								@Override
								public void run() {
									AppLog.i("debug-6");
									if(initing){
										buildSigninData();
									}
								}
							}.start();
						} else {
							UIHelper.sendMsgToHandler(handler, OPERATE_FAILED);
						}
					}

					@Override
					public void isTimeout(boolean flag) {
						if(flag){
							UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, mContext.getString(R.string.device_out));
							closeThisDelay();
						}
					}
				});
	}

	/**
	 * 发送签到
	 */
	public static void buildSigninData() {
		// Builds an ISO 8583 sign-in from the trace, batch, terminal and store codes saved by the
		// earlier steps. It wraps the encoded bytes with the login credentials and sends them. The
		// outer response code "00" only means the backend accepted the request; the decoded inner
		// message carries its own response code, checked next.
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
			byte[] reqData = PosMessageEncoder.encoding(extendPayBean,null);

			BusinessTransImpl businessTransImpl = new BusinessTransImpl();
			RequestTransBean requestTransBean = new RequestTransBean();

			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			requestTransBean.setData(reqData);
			AppLog.i("debug-7" + requestTransBean.toString());
			ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);
			AppLog.i("debug-8" + responseTransBean.toString());
			if ("00".equals(responseTransBean.responseCode)) {

				byte[] resData= responseTransBean.msg8583;
				AppLog.i("resData length:" + (resData == null ? 0 : resData.length));
				UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(resData,null);
				AppLog.i("debug-9,responseCode:" + resUnionPayBean.getResponseCode());
				if ("00".equals(resUnionPayBean.getResponseCode())) {

					//获取到新的批次号
					responseBatchNo=resUnionPayBean.getBatchNo();

					// The switching data is split at half its length. For example, 64 characters
					// give a 32-character PIN key and a 32-character MAC key; for odd lengths
					// integer division gives the extra character to the MAC key, so 5 gives 2 and
					// 3.
					String switchData = resUnionPayBean.getSwitchingData();
					AppLog.i("switchData received");
					int lenLength= (switchData.length() / 2);
					pinKey=switchData.substring(0, lenLength).toString();
					macKey=switchData.substring(lenLength, switchData.length());
					UIHelper.sendMsgToHandler(handler, SIGN_IN_SUCCESS);

				} else if("97".equals(resUnionPayBean.getResponseCode())||"96".equals(resUnionPayBean.getResponseCode())) {
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
							mContext.getString(R.string.bind_dev_delay10));

				}else if("03".equals(resUnionPayBean.getResponseCode())){
					// Clearing the stored serial makes the next init fail at once in startInit
					// until a device serial is set again.
					AppContext.setSn(mContext, "");
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
							mContext.getString(R.string.init_sign_in_err_03));

				}else {
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
							":N13#"+resUnionPayBean.getResponseCode());

				}

			} else if ("01".equals(responseTransBean.responseCode)) {

				UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
						mContext.getString(R.string.login_overdue));

			} else {
				UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
						":N14#"+responseTransBean.responseCode);

			}

		} catch (TimeOutException timeout) {
			UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
					mContext.getString(R.string.network_not_connected));
		}catch(MacCheckException macEx){//MAC校验出错的异常
			if(1==macEx.errorType){//是手机与后台之间的MAC校验错误异常
				UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
						mContext.getString(R.string.error_phone_mac));
			}else{//是8583协议的MAC校验错误异常
				UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
						mContext.getString(R.string.error_msg_8583_mac));
			}

		}catch (Exception ex) {
			AppLog.e("fatal err:", ex);
			UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,":N15");
		}
	}

	/**
	 * 注入主密钥的代码
	 */
	public static void injectMasterKey() {
		// 清空以前的钥匙串
		AppContext.deviceDao
				.cleanAllKeys(new EventListener.ClearAllKeysListener() {
					@Override
					public void isTimeout(boolean flag) {
						if(flag){
							UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, mContext.getString(R.string.device_out));
							closeThisDelay();
						}
					}

					@Override
					public void isCleared(boolean cleared) {
						if (cleared) {
							AppContext.deviceDao.injectEncryptMasterKey(1,encMasterMsg,
									new EventListener.MasterKeyListener() {
										@Override
										public void isTimeout(boolean flag) {
											if(flag){
												UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, mContext.getString(R.string.device_out));
												closeThisDelay();
											}
										}

										@Override
										public void injectMkResult(int keyIndex, boolean success) {
											if(initing){
												if (keyIndex == 1 && success) {
													//注入成功
													startSignIn();
												} else {
													//注入失败
													UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
															":N11");
												}
											}
										}
									});
						} else {
							UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
									":N12");
						}
					}
				});
	}

	/**
	 * Injects the MAC key first; result 0 moves on to the PIN key, and results -1, -4 and -3 fail
	 * with ":N02", ":N03" and ":N05".
	 */
	protected static void processSignIn() {
		AppContext.deviceDao.injectKeyListener(1,1,3, 3, macKey,
				new EventListener.KeyListener() {
					@SuppressWarnings("unused")
					@Override
					public void injectKeyResult(int result) {
						if(initing){
							Message message = new Message();
							switch (result) {
								case 0:
									injectPinkey();
									break;
								case -1:
									UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
											":N02");

									break;
								case -4:
									UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
											":N03");

									break;
								case -3:
									UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
											":N05");

									break;
							}
						}
					}

					@Override
					public void isTimeout(boolean flag) {
						if(flag){
							UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, mContext.getString(R.string.device_out));
							closeThisDelay();
						}
					}

				});
	}

	/**
	 * Injects the PIN key; result 0 moves on to saving the batch number, and results -1, -4 and -3
	 * fail with ":N06", ":N07" and ":N08".
	 */
	protected static void injectPinkey() {
		AppContext.deviceDao.injectKeyListener(1,1,2, 2, pinKey,
				new EventListener.KeyListener() {
					@SuppressWarnings("unused")
					@Override
					public void injectKeyResult(int result) {
						if(initing) {
							Message message = new Message();
							switch (result) {
								case 0:
									// 保存更新后的批次号到刷卡器上
									processBatchNo();
									break;
								case -1:
									UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
											":N06");
									break;
								case -4:
									UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
											":N07");
									break;
								case -3:
									UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
											":N08");
									break;
							}
						}
					}

					@Override
					public void isTimeout(boolean flag) {
						if(flag){
							UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, mContext.getString(R.string.device_out));
							closeThisDelay();
						}
					}
				});
	}



	/**
	 * 上传批次号到pos刷卡器上
	 */
	public static void processBatchNo() {
		// If the reader's batch matches the sign-in batch, the trace number advances by one, for
		// example 345 becomes 346 before formatting. Otherwise the new batch is adopted and the
		// trace restarts at "000001". The concatenated batch and trace are written with the same
		// first argument, 0, that startSignIn uses to read them.
		String newBathchNOAndId;
		AppLog.i("debug-12" + responseBatchNo
				+ "," + responseBatchNo);
		if (AppContext.batchNo.equals(responseBatchNo)) {
			//后台返回的批次号和本地已存在的批次号一致
			AppContext.systemTrackingNumber = Tools.formatSystemTrackingNo(Integer.parseInt(AppContext.systemTrackingNumber) + 1);

		} else {
			//后台返回的批次号和本地已存在的批次号不一致
			AppContext.systemTrackingNumber = "000001";	//新批次号，初始化流水号为000001
			AppContext.batchNo = responseBatchNo;
		}

		newBathchNOAndId = AppContext.batchNo + AppContext.systemTrackingNumber;

		AppContext.deviceDao.writeDataToTerminal(
				0,
				newBathchNOAndId, new EventListener.WriteDataListener() {

					@Override
					public void writeBytes(int result) {
						// Any result other than -1 counts as a successful write and completes the
						// whole setup.
						if (result != -1) {
							AppLog.i(" write system tracking number and batch number to pos successfully ! ");
							UIHelper.sendMsgToHandler(handler, OPERATE_SUCCESS);
						} else {
							UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
									mContext.getString(R.string.error_call_dev, ":N09"));
						}
					}

					@Override
					public void isTimeout(boolean flag) {
						if(flag == true){
							UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
									mContext.getString(R.string.error_device_out));
						}
					}
				});

	}

	/**
	 * 延迟一秒记录关闭设备连接的日志
	 */
	private static void closeThisDelay() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				AppLog.e("关掉设备连接");
			}
		}, 1000);
	}

	/**
	 * Any open dialog is closed first, so the failure dialog with the serial and the reason
	 * replaces the connecting dialog.
	 */
	private static void showFailed(String failedReason){
		Tools.closeBindMachinesDialog();
		Tools.bindMachinesDialogCut(mContext, AppContext.getSn(), failedReason);

	}
	private static void showSuc(){
		// Replaces the open dialog with the success dialog, named by the device name.
		Tools.closeBindMachinesDialog();
		Tools.bindMachinesDialogSuc(mContext, AppContext.getDevName());

	}

	private static void showConnecting(){
		// Posts to a handler on the calling thread's looper, so the connecting dialog appears
		// after init has returned.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				Tools.closeBindMachinesDialog();
				Tools.bindMachinesDialogConnecting(mContext,AppContext.getDevName());
			}
		});
	}
}
