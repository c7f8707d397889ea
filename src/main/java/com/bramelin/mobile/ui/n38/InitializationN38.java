/*
 * Runs a terminal initialization sequence for a connected card device. It checks whether the
 * device holds a master key, asks the server for parameters and an encrypted master key, then
 * installs or verifies that key. It signs in with an ISO 8583 message, injects the returned MAC
 * and PIN keys, and writes a fresh batch and trace number back to the device. Network calls run on
 * worker threads and device calls report through listeners; each step ends by posting a code to
 * the handler, which starts the next step or shows the result screen. The initing flag is shared
 * by all steps: once it turns false, later callbacks and messages are dropped.
 */
package com.bramelin.mobile.ui.n38;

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
import android.widget.TextView;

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
import com.bramelin.mobile.iso8583.utils.ISO8583Utile;
import com.bramelin.mobile.iso8583.utils.MacCheckException;
import com.bramelin.mobile.iso8583.utils.TransType;
import com.bramelin.mobile.ui.common.CommonWebShow;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.bramelin.mobile.utils.vo.DevizeType;

public class InitializationN38 extends Activity {

	/**
	 * Positive codes tell the handler to run the next step, or for OPERATE_SUCCESS to show
	 * success; negative codes end initialization with a failure screen whose text depends on which
	 * code was posted.
	 */
	private final static int SIGN_IN_SUCCESS = 2;

	private final static int UPDATE_ARGS_SUCCESS = 1;

	private final static int OPERATE_FAILED = -100;

	private final static int SIGN_IN_FAILED = -2;

	private final static int UPDATE_ARGS_FAILED = -1;

	private final static int OPERATE_SUCCESS = 100;

	/**
	 * Set on every failure path in the handler before initResultStatus runs, so the result screen
	 * shows the underlined link only when initialization failed.
	 */
	private boolean showLink = false;

	/**
	 * Starts true and goes false once a result is shown or the back button or key is pressed;
	 * callbacks, worker threads and the handler check it, so work still in flight after that point
	 * does nothing further.
	 */
	private boolean initing = true;

	private TextView initLabel;

	private Button backBtn;

	/**
	 * Master key value from the parameter response; compared against the device's key check value
	 * in processUpdateArgs and injected as key index 1 in injectMasterKey.
	 */
	private String encMasterMsg;

	/**
	 * Batch number from a successful sign-in response, read by processBatchNo to decide whether
	 * the trace number continues or restarts.
	 */
	private String responseBatchNo;

	private String pinKey;

	private String macKey;

	/**
	 * Flag of "1" or "0" sent to the server with the device serial in updateArgs, and read again
	 * in processUpdateArgs to choose between checking the existing key and injecting a new one.
	 */
	private String needUpdateMasterKey = "0";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.initialization_layout);

		// Views must be bound before startInit, because a failure can reach initResultStatus and
		// the back button must already be able to stop the flow.
		setupViews();

		startInit();

	}

	/**
	 * Proceeds only when a device is present and has a non-empty serial number; otherwise it posts
	 * OPERATE_FAILED with the connect-device hint, which shows the failure screen, and closes the
	 * activity a second later.
	 */
	private void startInit() {
		if (AppContext.posExist) {
			if (initing) {
				if (!TextUtils.isEmpty(AppContext.getSn())) {
					initUpdateFlag();
				} else {
                    UIHelper.sendMsgToHandler(handler,OPERATE_FAILED,getString(R.string.connect_device_tips));
					closeThisDelay();
				}
			}
		} else {
            UIHelper.sendMsgToHandler(handler,OPERATE_FAILED,getString(R.string.connect_device_tips));
			closeThisDelay();
		}

	}

    /**
     * Finishes after 1000 ms so the failure text stays visible briefly; onDestroy removes this
     * pending callback if the activity is destroyed first.
     */
    private void closeThisDelay() {
        handler.postDelayed(new Runnable() {
			public void run() {
				InitializationN38.this.finish();
			}
		}, 1000);
    }

    /**
     * Asks the device whether key type 1 at index 1 exists. A report for exactly that key sets the
     * flag to "1" if present and "0" if absent; a report for any other key sets "1". The parameter
     * request then runs on a new thread because updateArgs blocks on the network.
     */
    private void initUpdateFlag() {
       AppContext.deviceDao.queryKeyStateListener(1,
            1, new EventListener.KeyStateListener() {

                @Override
                public void isTimeout(boolean isTimeout) {
                    if (isTimeout) {
                        UIHelper.sendMsgToHandler(InitializationN38.this.handler,
                                OPERATE_FAILED, getString(R.string.device_out));
                        closeThisDelay();
                    }
                }

                @Override
                public void isKeyExist(final int keyType, final int keyIndex,
                        final boolean isExist) {
                    if (keyType == 1 && keyIndex == 1) {
                    	if(isExist){
                    		needUpdateMasterKey = "1";
                    	}else{
                    		needUpdateMasterKey = "0";
                    	}
                    } else {
                    	needUpdateMasterKey = "1";
                    }

                    new Thread() {
                        
                        public void run() {
                            if (initing) updateArgs();
                        };
                    }.start();

                }
            });
    }
	
	/**
	 * Runs off the main thread and reports only by posting to the handler. On response code "00"
	 * it keeps the master key value and saves the terminal and store codes that buildSigninData
	 * later puts in the sign-in message, then posts UPDATE_ARGS_SUCCESS. Codes "01" to "05" map to
	 * specific messages; any other code is shown as "N00#" plus the code, for example "N00#99".
	 */
	private void updateArgs() {
		RequestUpdateParamBean requestBody = null;
		try {
			requestBody = new RequestUpdateParamBean();
			requestBody.field5 = AppContext.getDevUniqueID();
			requestBody.loginKey = AppContext.getLoginKey();
			requestBody.macKey = AppContext.getMacKey();
			requestBody.operatorCode = AppContext.getOperatorCode();
			requestBody.setData(AppContext.getSn(),needUpdateMasterKey);

            AppLog.i("debug-2" + requestBody.toString());
			BusinessUpdateParamsImpl requestTrans = new BusinessUpdateParamsImpl();
			ResponseUpdateParamBean responseBody = requestTrans.send(requestBody);
			if ("00".equals(responseBody.responseCode)) {
				encMasterMsg = responseBody.masterKeyValue;
				AppContext.setTerminalCode(this,responseBody.terminalCode);
				AppContext.setStoreCode(this,responseBody.shopCode);

                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_SUCCESS);
			} else if ("01".equals(responseBody.responseCode)) {// 登录过期，需重新登录
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.login_overdue));
			} else if ("02".equals(responseBody.responseCode)) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,getString(R.string.error_phone_mac));
			} else if ("03".equals(responseBody.responseCode)) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,getString(R.string.params_update_failed_01));
			} else if ("04".equals(responseBody.responseCode)) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,getString(R.string.params_update_failed_02));
			} else if ("05".equals(responseBody.responseCode)) {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,getString(R.string.params_update_failed_03));
			} else {
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,"N00#" + responseBody.responseCode);
			}
		} catch (TimeOutException e) {
            // Each failure, whether a timeout, a MAC check error or any other exception, posts
            // UPDATE_ARGS_FAILED, so every run of this method posts exactly one handler message.
            UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,getString(R.string.network_not_connected));

		} catch(MacCheckException e){
            AppLog.e("Initialization-2",e);
			// An errorType of 1 is reported with the same text as response code "02"; any other
			// type gets the 8583 MAC error text.
			if(1 == e.errorType)
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,getString(R.string.error_phone_mac));
			else
                UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,	getString(R.string.error_msg_8583_mac));

		}catch (Exception e) {
		    AppLog.e("fatal err:", e);
            UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,":N01");
		}
	}

	/**
	 * Called from the handler when parameters arrive. With flag "1" it reads the device's check
	 * value for key 1/1 and compares it, ignoring case, with the server's value: a match goes
	 * straight to sign-in, while a mismatch sets the flag to "0" and repeats the parameter
	 * request, whose success then reaches the else branch here and injects the new master key.
	 * With flag "0" it injects at once.
	 */
	private void processUpdateArgs(){
		if("1".equals(needUpdateMasterKey)){
			AppContext.deviceDao.getKeyKVCListener(1, 1, new EventListener.KVCListener(){

				@Override
				public void isTimeout(boolean isTimeout) {
					if(isTimeout){
                        UIHelper.sendMsgToHandler(InitializationN38.this.handler, OPERATE_FAILED,getString(R.string.device_out));
						closeThisDelay();
					}
				}

				@Override
				public void getKVC(String KVC) {
					// A null check value posts nothing here, so the flow waits unless the timeout
					// callback fires.
					if(KVC != null){
                        AppLog.i("debug-4" + KVC.equalsIgnoreCase(encMasterMsg));
						if(initing){
							if(!KVC.equalsIgnoreCase(encMasterMsg)){
								//需更新主密钥
								needUpdateMasterKey = "0";
                                AppLog.i("重新发送更新参数请求，更新主密钥");
								new Thread(){
									public void run() {
										updateArgs();
									};
								}.start();
							}else{
								//无需更新主密钥，直接进入签到流程
								startSignIn();
							}
						}
					}
				}

			});
		}else
			injectMasterKey();
	}

	/**
	 * Injects the MAC key half from sign-in into the device; only result 0 continues to the PIN
	 * key, results -1, -3 and -4 fail with distinct tags, and any other result posts nothing.
	 */
	protected void processSignIn() {
		AppContext.deviceDao.injectKeyListener(1, 1,
				3, 3, macKey,new EventListener.KeyListener(){

					@Override
					public void injectKeyResult(int injectKeyResult) {
						if(initing){
							Message msg = new Message();
							switch(injectKeyResult){
								case 0:
									injectPinkey();
									break;
								case -1:
                                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,":N02");
									break;
								case -3:
                                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,":N05");
									break;
								case -4:
                                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,":N03");
									break;
								default:
									break;
							}
						}
					}
					@Override
					public void isTimeout(boolean isTimeout) {
						if(isTimeout){
                            UIHelper.sendMsgToHandler(InitializationN38.this.handler, OPERATE_FAILED,getString(R.string.device_out));
							closeThisDelay();
						}
					}

				});
	}

	/**
	 * Same pattern for the PIN key half; result 0 moves on to writing the batch and trace numbers.
	 */
	protected void injectPinkey() {
		AppContext.deviceDao.injectKeyListener(1, 1,
				2, 2, pinKey,new EventListener.KeyListener(){

					@Override
					public void injectKeyResult(int injectKeyResult) {
						if(initing){
							Message msg = new Message();
							switch(injectKeyResult){
								case 0:
									processBatchNo();
									break;
								case -1:
                                    UIHelper.sendMsgToHandler(handler,SIGN_IN_FAILED,":N06");
									break;
								case -3:
                                    UIHelper.sendMsgToHandler(handler,SIGN_IN_FAILED,":N08");
									break;
								case -4:
                                    UIHelper.sendMsgToHandler(handler,SIGN_IN_FAILED,":N07");
									break;
								default:
									break;
							}
						}
					}
					@Override
					public void isTimeout(boolean isTimeout) {
						if(isTimeout){
                            UIHelper.sendMsgToHandler(InitializationN38.this.handler,OPERATE_FAILED,getString(R.string.device_out));
							closeThisDelay();
						}
					}

				});
	}

	/**
	 * Example: stored batch "000123", response batch "000123" and trace "000041" give parseInt 41
	 * plus 1, so 42 is formatted as the new trace number; a response batch of "000124" instead
	 * resets the trace to "000001" and adopts that batch.
	 */
	public void processBatchNo() {
		/** 生成流水号 */
            AppLog.i("debug-12"+responseBatchNo+","+responseBatchNo);
			if (AppContext.batchNo.equals(responseBatchNo)) {
				AppContext.systemTrackingNumber = Tools
						.formatSystemTrackingNo(Integer.parseInt(AppContext.systemTrackingNumber) + 1);
			} else {
				AppContext.systemTrackingNumber = "000001";
				AppContext.batchNo = responseBatchNo;
			}

		// Batch followed by trace number as one string, the same layout startSignIn reads back,
		// taking the first six characters as the batch.
		String newBathchNOAndId = AppContext.batchNo
				+ AppContext.systemTrackingNumber;
		AppContext.deviceDao.writeDataToTerminal(0, newBathchNOAndId,
				new EventListener.WriteDataListener() {

					@Override
					public void isTimeout(boolean isTimeout) {
						if (isTimeout) {
                            UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,getString(R.string.error_device_out));
						}
					}

					@Override
					public void writeBytes(int writeResult) {
						// Only -1 counts as a write failure; any other result completes
						// initialization. The timeout branch above posts the failure without
						// scheduling closeThisDelay.
						if (writeResult != -1) {
							AppLog
									.i(" write system tracking number and batch number to pos successfully ! ");
                            UIHelper.sendMsgToHandler(handler, OPERATE_SUCCESS);
						} else {
                            UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,getString(R.string.error_call_dev, ":N09"));
						}
					}
				});
	}

	/**
	 * Clears every key on the device first, then injects the encrypted master key from the
	 * parameter response; only an effective result for index 1 continues to sign-in. A failed
	 * clear or injection ends with UPDATE_ARGS_FAILED.
	 */
	public void injectMasterKey() {
		AppContext.deviceDao.cleanAllKeys(new EventListener.ClearAllKeysListener() {

			@Override
			public void isTimeout(boolean isTimeout) {
				if (isTimeout) {
                    UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,getString(R.string.device_out));
					closeThisDelay();
				}
			}

			@Override
			public void isCleared(boolean isCleared) {
				if (isCleared) {
					AppContext.deviceDao.injectEncryptMasterKey(
							1, encMasterMsg,
							new EventListener.MasterKeyListener() {

								@Override
								public void isTimeout(boolean isTimeout) {
									if (isTimeout) {
                                        UIHelper.sendMsgToHandler(handler,OPERATE_FAILED,getString(R.string.device_out));
										closeThisDelay();
									}
								}

								@Override
								public void injectMkResult(int index,
														   boolean isEffective) {
									if (initing) {
										if (1 == index && isEffective) {
											startSignIn();
										} else {
                                            UIHelper.sendMsgToHandler(handler,UPDATE_ARGS_FAILED,":N11");
										}
									}
								}

							});
				} else {
                    UIHelper.sendMsgToHandler(handler,UPDATE_ARGS_FAILED,":N12");
				}

			}

		});

	}

	/**
	 * Reads saved batch and trace data from the device: the first six characters become the batch,
	 * and the rest is parsed as an integer and reformatted, so "000123000045" gives batch "000123"
	 * and a trace built from 45. The data must be longer than six characters with a numeric
	 * remainder, or substring or parseInt throws. Sign-in then runs on a new thread because it
	 * blocks on the network.
	 */
	private void startSignIn() {
		// 获取终端保存的批次号和流水号，前六位为批次号
		AppContext.deviceDao.readDataFromTerminal(0, 6,
				new EventListener.ReadDataListener() {
					@Override
					public void readData(int type, String data) {
						if (type == 0 && data != null) {
							AppContext.batchNo = data.substring(0, 6);
							String systemNO = data.substring(6,data.length());
							AppContext.systemTrackingNumber = Tools
									.formatSystemTrackingNo(Integer.parseInt(systemNO));
							new Thread() {
								
								public void run() {
                                    AppLog.i("debug-6");
									if (initing) buildSigninData();
								};
							}.start();

						} else {
							UIHelper.sendMsgToHandler(handler, OPERATE_FAILED);
						}
					}

					@Override
					public void isTimeout(boolean isTimeout) {
						if (isTimeout) {
                            UIHelper.sendMsgToHandler(handler,OPERATE_FAILED,getString(R.string.device_out));
							closeThisDelay();
						}
					}
				});
	}

	/**
	 * Builds an ISO 8583 sign-in message from the current trace number, terminal and store codes
	 * and batch, wraps the encoded bytes in a request with the login credentials, and sends it.
	 * Two codes are checked: the outer one from the server wrapper and the inner one decoded from
	 * the 8583 reply.
	 */
	public void buildSigninData() {
		try {
			ExtendPayBean extend = new ExtendPayBean();
			UnionPayBean unionPayBean = new UnionPayBean();
			extend.setTransType(TransType.SIGN_IN);
			unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);// 受卡方系统跟踪号
			unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());// 受卡机终端标识码
			unionPayBean.setCardAcceptorId(AppContext.getStoreCode());// 受卡方标识码
			unionPayBean.setMsgTypeCode("00");// 消息类型
			unionPayBean.setBatchNo(AppContext.batchNo);// 批号
			unionPayBean.setNetMngInfoCode("001");// 网络管理信息代码
			unionPayBean.setOperator("01 ");// 操作员号
			extend.setUnionPayBean(unionPayBean);
			byte[] reqData = PosMessageEncoder.encoding(
					extend, null);

			BusinessTransImpl requestTrans = new BusinessTransImpl();
			RequestTransBean requestBody = new RequestTransBean();
			requestBody.field5 = AppContext.getDevUniqueID();
			requestBody.loginKey = AppContext.getLoginKey();
			requestBody.macKey = AppContext.getMacKey();
			requestBody.operatorCode = AppContext.getOperatorCode();
			requestBody.setData(reqData);

            AppLog.i("debug-7"+requestBody.toString());
			ResponseTransBean responseBody = requestTrans.send(requestBody);
            AppLog.i("debug-8"+responseBody.toString());
			if ("00".equals(responseBody.responseCode)) {
				byte[] resData = responseBody.msg8583;
				// 响应报文含密钥数据，仅记录长度
				AppLog.i("resData length:" + (resData == null ? 0 : resData.length));
				UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(
						resData, null);
                AppLog.i("debug-9,responseCode:"+resUnionPayBean.getResponseCode());
				if ("00".equals(resUnionPayBean.getResponseCode())) {
					responseBatchNo = resUnionPayBean.getBatchNo();
					String switchData = resUnionPayBean.getSwitchingData();
                    AppLog.i("switchData length:" + (switchData == null ? 0 : switchData.length()));
					// 终端密钥因子分段
					int lenLength = switchData.length() / 2;
					pinKey = switchData.substring(0, lenLength).toString();
					macKey = switchData.substring(lenLength, switchData.length());

                    UIHelper.sendMsgToHandler(handler, SIGN_IN_SUCCESS);
				} else if ("97".equals(resUnionPayBean.getResponseCode())
						|| "96".equals(resUnionPayBean.getResponseCode())) {
                    UIHelper.sendMsgToHandler(handler,SIGN_IN_FAILED,	getString(R.string.bind_dev_delay10));
				} else if ("03".equals(resUnionPayBean.getResponseCode())) {
					// Clears the stored serial number, which startInit requires to be non-empty.
					AppContext.setSn(this,"");
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,getString(R.string.init_sign_in_err_03));
				} else {
                    UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,":N13#" + resUnionPayBean.getResponseCode());
				}

			} else if ("01".equals(responseBody.responseCode)) {// 登录过期，需重新登录
                UIHelper.sendMsgToHandler(handler,SIGN_IN_FAILED, getString(R.string.login_overdue));
			} else {
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,":N14#" + responseBody.responseCode);
			}
		} catch (TimeOutException e) {
            // Failures map as in updateArgs but post SIGN_IN_FAILED, so the screen uses the
            // sign-in failure text.
            UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,getString(R.string.network_not_connected));

		} catch(MacCheckException e){
			if(1 == e.errorType)
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,getString(R.string.error_phone_mac));
			else
                UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,getString(R.string.error_msg_8583_mac));
		} catch (Exception e) {
            AppLog.e("fatal err:", e);
            UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,":N15");
		}
	}

	/**
	 * Drives the initialization steps and shows the result
	 */
	private Handler handler = new Handler() {

		// Messages arriving after initing turns false are dropped, so at most one result screen is
		// shown. Failure codes set showLink, record the failed state and stop the flow;
		// UPDATE_ARGS_SUCCESS and SIGN_IN_SUCCESS start the next device step from here.
		public void handleMessage(Message msg) {
			if (initing) {
				String errorMsg;
				switch (msg.what) {
					case UPDATE_ARGS_FAILED:
						errorMsg = (String) msg.obj;
						showLink = true;
						initResultStatus(false, getString(R.string.params_update_failed,
								errorMsg));
						AppContext.setInitSuccess(InitializationN38.this,false);
						initing = false;

						break;
					case SIGN_IN_FAILED:
						errorMsg = (String) msg.obj;
						showLink = true;
						initResultStatus(false, getString(
								R.string.init_sign_in_failed,errorMsg));
						AppContext.setInitSuccess(InitializationN38.this,false);
						initing = false;

						break;
					case OPERATE_FAILED:
						// OPERATE_FAILED can arrive without text, as from startSignIn's read
						// failure, so null becomes an empty string before formatting.
						errorMsg = (msg.obj == null ? "" : (String) msg.obj);
						initResultStatus(false, getString(
								R.string.init_sign_in_failed,errorMsg));
						AppContext.setInitSuccess(InitializationN38.this,false);
						showLink = true;
						initing = false;

						break;
					case UPDATE_ARGS_SUCCESS:
						processUpdateArgs();
						break;
					case SIGN_IN_SUCCESS:
						processSignIn();
						break;
					case OPERATE_SUCCESS:
						initResultStatus(true, getString(R.string.init_success));

						// Success also records the N38 device type and sets the order update flag
						// before the flow stops.
						AppContext.updateOrders = true;
						AppContext.setInitSuccess(InitializationN38.this,true);
						AppContext.setCurrDevizeType(InitializationN38.this, DevizeType.N38);
						initing = false;

						break;
					default:
						break;
				}
			}
		};
	};

	private void setupViews() {

		initLabel = (TextView) findViewById(R.id.initialing_label);
		backBtn = (Button) findViewById(R.id.back);

		// The back button on the progress screen clears initing before finishing, so callbacks
		// still in flight do nothing.
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				initing = false;

				finish();
			}
		});
	}

	/**
	 * Replaces the whole layout, so the views must be looked up again; the new back button only
	 * finishes, since initing is already false.
	 */
	private void initResultStatus(boolean isSuccess, String initMsg) {
		initing = false;
		setContentView(R.layout.initialization_result_layout);

		backBtn = (Button) findViewById(R.id.back);
		initLabel = (TextView) findViewById(R.id.initialing_label);
		initLabel.setText(initMsg);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The link opens CommonWebShow with type "changepwd" and appears only when showLink was
		// set, which every failure branch of the handler does.
		if (!isSuccess && showLink) {
			TextView msgLink = (TextView) findViewById(R.id.initialing_failed_link);
			msgLink.setVisibility(View.VISIBLE);
			msgLink.getPaint()
					.setFlags(Paint.UNDERLINE_TEXT_FLAG);

			msgLink.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(
							InitializationN38.this,
							CommonWebShow.class);
					intent.putExtra("type", "changepwd");
					startActivity(intent);
				}
			});

		}

	}

	/**
	 * Volume keys are consumed and do nothing; back stops the flow as the back button does; other
	 * keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rst = true;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			// 音量键不做处理
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			initing = false;
			finish();
		} else
			rst = super.onKeyDown(keyCode, event);
		return rst;
	}

	@Override
	protected void onDestroy() {
		// Removing every callback and message stops a queued step or the delayed finish from
		// running against a destroyed activity.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
