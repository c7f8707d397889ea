/*
 * Runs an mPOS card reader test screen that downloads IC public keys or AID parameter sets from
 * the host and writes them into the reader. It also updates reader firmware from a bundled
 * resource, reads device info and shows the Bluetooth link state. A start button reads the batch
 * number from the reader, then a background query lists what to fetch. Each item is downloaded on
 * a worker thread and posted to the handler, which writes it to the reader and then asks for the
 * next item or sends a finish notice. All chain state lives in activity fields. Worker threads
 * write them and the handler reads them after each message.
 */
package com.bramelin.mobile.ui.ty;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.landicorp.liu.comm.api.DownloadCallback;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.mpos.reader.model.MPosDeviceInfo;
import com.bramelin.mobile.AppLogger;
import com.bramelin.mobile.AppConfig;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.request.RequestTransBean;
import com.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.bramelin.mobile.client.business.BusinessTransImpl;
import com.bramelin.mobile.client.core1.TimeOutException;
import com.bramelin.mobile.iso8583.ExtendPayBean;
import com.bramelin.mobile.iso8583.PosMessageDecoder;
import com.bramelin.mobile.iso8583.PosMessageEncoder;
import com.bramelin.mobile.iso8583.UnionPayBean;
import com.bramelin.mobile.iso8583.utils.MacCheckException;
import com.bramelin.mobile.iso8583.utils.TlvModel;
import com.bramelin.mobile.iso8583.utils.TlvTools;
import com.bramelin.mobile.iso8583.utils.TransType;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.bramelin.mobile.utils.vo.NaviPage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/********************************************************************************
* 类名称：KeyTestLandi
* 类描述： KeyTest 
*
********************************************************************************/
@SuppressLint("HandlerLeak") public class KeyTestLandi extends Activity implements View.OnClickListener {
	
	/** 网络无法连接的错误 */
	private static final int TIME_OUT = -1;
	/** 本地手机计算Mac错误 */
	private static final int MAC_ERROR_PHONE = -2;
	/** 8583报文Mac错误 */
	private static final int MAC_ERROR_MSG8583 = -3;
	
	/** ic public key params query success */
	private static final int IC_PK_PARAM_QUERY_SUCCESS = 100;
	/** ic public key params query failed */
	private static final int IC_PK_PARAM_QUERY_FAILED = 101;
	/** ic public key params download success on currrent index */
	private static final int IC_PK_PARAM_DNLOD_SUCCESS = 110;
	/** ic public key params download failed on currrent index */
	private static final int IC_PK_PARAM_DNLOD_FAILED = 111;
	/** ic public key params finish success */
	private static final int IC_PK_PARAM_FINISH_SUCCESS = 120;
	/** ic public key params finish failed */
	private static final int IC_PK_PARAM_FINISH_FAILED = 121;
	
	/** continue to query */
	private static final int IC_PK_PARAM_QUERY_CONTINUE = 199;
	
	/** kernal update ing */
	private static final int KERNAL_UPDATE_ING = 200;
	/** kernal update success*/
	private static final int KERNAL_UPDATE_SUCCESS = 201;
	/** kernal update failed*/
	private static final int KERNAL_UPDATE_FAILED = 202;
	
	/** read device result */
	private static final int READ_DEVICE_RESULT = 300;
	
	
	/**
	 * Scrollable output area for device info, Bluetooth status and firmware update results.
	 */
	private TextView resultShow;
	/**
	 * Percentage label beside the firmware progress bar.
	 */
	private TextView prgsText;
	private ProgressBar progressBar;
	/**
	 * Picks the network management codes for every request and decides whether downloads fill icPK
	 * or icParam. Each start button sets it before resetData.
	 */
	private int currBusiness = 0; // 0--pk , 1---params 
	/**
	 * True from a start button press until the chain reports a final result.
	 */
	private boolean isChainRunning = false;
	/**
	 * Filled slot by slot, three entries to start with, indexed by currPKindex. Slots the query
	 * left empty stay null.
	 */
	private String[] indexICPK = new String[3];
	/**
	 * Key data returned by the host, one per slot, indexed like indexICPK. The download thread
	 * writes a slot before posting, and processICPK reads it on the handler thread.
	 */
	private String[] icPK = new String[3];
	/**
	 * Slot of the key being handled. Only a successful add advances it. While it is 0, processICPK
	 * clears the reader's keys before adding.
	 */
	private int currPKindex = 0;
	/**
	 * AID index strings, each starting with "9F06". TreeSet order means downloads run in ascending
	 * string order and duplicate entries from several query rounds collapse into one.
	 */
	private TreeSet<String> indexICParams = new TreeSet<String>();
	/**
	 * Latest downloaded AID data with the two-character prefix removed.
	 */
	private String icParam;
	/**
	 * While 0, processICParam clears the reader's AIDs before adding. It becomes 1 after the first
	 * clear succeeds.
	 */
	private int currParamIndex = 0;
	/** is onKey action */
	private boolean isKeyAction = false;
	
	/**
	 * Returns the key and AID state to the start of a chain, with both arrays back to three slots.
	 * It leaves currBusiness and isChainRunning as they are.
	 */
	private void resetData() {
		currPKindex = 0;
		indexICPK = new String[3];
		icPK = new String[3];
		indexICParams.clear();
		icParam = "";
		currParamIndex = 0;
	}
	
	/**
	 * Built with no looper argument, so it handles messages on the thread that constructs the
	 * activity. Every worker thread and reader callback reports through UIHelper.sendMsgToHandler,
	 * so the chain's next step and all view updates run here.
	 */
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			// Cleared on every message. Only KERNAL_UPDATE_ING sets it again, so the back key
			// stays blocked only while progress reports keep arriving.
			isKeyAction = false;
			// Only the chain's final results end it; the success steps in between keep it running.
			if (msg.what != IC_PK_PARAM_QUERY_SUCCESS && msg.what != IC_PK_PARAM_QUERY_CONTINUE
					&& msg.what != IC_PK_PARAM_DNLOD_SUCCESS && msg.what != KERNAL_UPDATE_ING
					&& msg.what != KERNAL_UPDATE_SUCCESS && msg.what != KERNAL_UPDATE_FAILED
					&& msg.what != READ_DEVICE_RESULT) {
				isChainRunning = false;
			}
			switch (msg.what) {
			// The query has filled the index lists, so the first download starts. For keys,
			// currPKindex is 0 at this point.
			case IC_PK_PARAM_QUERY_SUCCESS:
				// pk
				downloadICPKorParams();
				break;
			case IC_PK_PARAM_QUERY_FAILED:
				Tools.showToast(KeyTestLandi.this, 
						"IC_PK_QUERY_FAILED:" + msg.obj);
				break;
			// A downloaded item is waiting. currBusiness decides whether it goes to the reader as
			// a public key or as an AID.
			case IC_PK_PARAM_DNLOD_SUCCESS:
				if (currBusiness == 0) {
					processICPK();
				} else {
					processICParam();
				}
				
				break;
			case IC_PK_PARAM_DNLOD_FAILED:
				Tools.showToast(KeyTestLandi.this, 
						"IC_PK_DNLOD_FAILED:"+msg.obj);
				// Clears partial progress, so the next start begins again from slot 0 with a fresh
				// clear on the reader.
				resetData();
				break;
			case IC_PK_PARAM_FINISH_SUCCESS:
				resetData();
				if (currBusiness == 0) {
					Tools.showToast(KeyTestLandi.this, "IC_PK_FINISH_SUCCESS");
				} else {
					Tools.showToast(KeyTestLandi.this, "IC_PARAMS_FINISH_SUCCESS");
				}
				
				break;
			case IC_PK_PARAM_FINISH_FAILED:
				resetData();
				if (currBusiness == 0) {
					Tools.showToast(KeyTestLandi.this, 
							"IC_PK_FINISH_FAILED:"+msg.obj);
				} else {
					Tools.showToast(KeyTestLandi.this, 
							"IC_PARAMS_FINISH_FAILED:"+msg.obj);
				}
				
				break;
			// Timeouts and MAC errors also end the chain through the check above, but they leave
			// the chain data in place. The next start button calls resetData anyway.
			case TIME_OUT:
				Tools.showToast(KeyTestLandi.this, 
						getString(R.string.error_net));
				break;
			case MAC_ERROR_MSG8583:
				Tools.showToast(KeyTestLandi.this, 
					getString(R.string.error_msg_8583_mac));
				break;
			case MAC_ERROR_PHONE:
				Tools.showToast(KeyTestLandi.this, 
					getString(R.string.error_phone_mac));
				break;
			// Runs another query round without calling resetData, so AID indexes gathered in
			// earlier rounds stay in the set.
			case IC_PK_PARAM_QUERY_CONTINUE:
				icPKorParamsQuery();
				break;
			// arg1 is the bytes done and arg2 the total, and arg2 must be non-zero. Integer math
			// truncates, so 512 of 2048 shows "25 %" and 1023 of 2048 shows "49 %".
			case KERNAL_UPDATE_ING:
				isKeyAction=true;
				progressBar.setProgress(msg.arg1);
				progressBar.setMax(msg.arg2);
				int progress = msg.arg1*100/msg.arg2;
				prgsText.setText(progress+" %");
				break;
			case KERNAL_UPDATE_SUCCESS:
				// The label is forced to 100% because the last progress report may show less after
				// truncation.
				prgsText.setText("100%");
				resultShow.setText("kernal update success");
				resultShow.invalidate();
				break;
			case KERNAL_UPDATE_FAILED:
				resultShow.setText("kernal update failed, code:"+(String) msg.obj);
				break;
			case READ_DEVICE_RESULT:
				resultShow.setText((String)msg.obj);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Binds the views, opens the Bluetooth search screen when no reader link is found, and routes
	 * the five buttons to onClick.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.key_test_layout);
		TextView ttl = (TextView) findViewById(R.id.main_head_title);
		ttl.setText("KEY TEST");
		resultShow = (TextView)findViewById(R.id.result_show_01);
		resultShow.setMovementMethod(ScrollingMovementMethod.getInstance());
		prgsText = (TextView)findViewById(R.id.dnld_prgs_text);
		progressBar = (ProgressBar) findViewById(R.id.dnld_prgsbar);
		prgsText.setText("0%");
		
		// When Tools reports no link for this device type, the search screen is started on top and
		// this activity stays underneath.
		if (!Tools.checkBtLink(DevizeType.M35)) {
			startActivity(new Intent(this, BtSearchTy.class));
		}
		
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.add_pk_btn).setOnClickListener(this);
		findViewById(R.id.add_aid_btn).setOnClickListener(this);
		findViewById(R.id.remote_update_btn).setOnClickListener(this);
		findViewById(R.id.read_version_btn).setOnClickListener(this);
		findViewById(R.id.check_bt_link_status_btn).setOnClickListener(this);
	}
	
	/** 处理IC公钥(add public key) */
    private void processICPK() {
	   	 // Converts the current slot's key string to bytes once. It is final so the clear callback
	   	 // can use it.
	   	 final byte[] data = Tools.toByteArray(icPK[currPKindex]);
	   	 // Clearing only before slot 0 means the reader ends up holding exactly the keys of this
	   	 // run.
	   	 if (currPKindex == 0) {
	   		 // clear all
	   		 AppContext.landiMPOS.clearPubKey(new BasicReaderListeners.ClearPubKeysListener() {
				
				@Override
				public void onError(int errCode, String errMsg) {
					AppLogger.error("清除公钥失败:"+"errCode"+errCode+",msg:"+errMsg);
					// A failed clear is reported as a download failure, which ends the chain and
					// resets its data.
					UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, getString(R.string.error_call_dev,":E17"));
				}
				
				@Override
				public void onClearPubKeysSucc() {
					addPKey(data);
				}
			});
	   		 
	   	 } else {
	   		 addPKey(data);
	   	 }
	   	
    }
    
    /**
     * Writes one key to the reader. On success it advances the slot and chains to the next
     * download or to the finish request, so keys are added strictly one after another.
     */
    private void addPKey(byte[] data) {
    	 AppContext.landiMPOS.addPubKey(data, new BasicReaderListeners.AddPubKeyListener() {

			@Override
			public void onError(int errCode, String errMsg) {
				AppLogger.error("添加公钥失败:"+"errCode"+errCode+",msg:"+errMsg);
				UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, 
						getString(R.string.error_call_dev,":E19#")+errCode);
			}

			@Override
			public void onAddPubKeySucc() {
				// One key is added per filled slot of indexICPK and icPK. After the last, the
				// finish notice goes to the host.
				++currPKindex;
				// The length test comes first so a full array cannot be indexed past its end. With
				// three slots and two keys, currPKindex becomes 2, slot 2 is null, and the finish
				// request is sent.
				if (currPKindex < indexICPK.length && indexICPK[currPKindex] != null) {
					downloadICPKorParams();
				} else {
					finishDnlodICPKorParam();
				}
			}
		 });
    }
    
    /** 处理IC参数(add AID) */
    private void processICParam() {
    	// Same pattern as processICPK: the AID bytes are captured for the callback, and the
    	// reader's AIDs are cleared only before the first one.
    	final byte[] data = Tools.toByteArray(icParam);
    	if (currParamIndex == 0) {
    		// clear all
    		AppContext.landiMPOS.clearAids(new BasicReaderListeners.ClearAidsListener() {
				
				@Override
				public void onError(int errCode, String errMsg) {
					AppLogger.error("清除aids失败:"+"errCode"+errCode+",msg:"+errMsg);
					UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, 
							getString(R.string.error_call_dev,":E18#")+errCode);
				}
				
				@Override
				public void onClearAidsSucc() {
					addParam(data);
					// Later AIDs in this run skip clearAids. resetData sets it back to 0 for the
					// next run.
					currParamIndex = 1;
				}
			});
    	} else {
    		addParam(data);
    	}
    }
    
    private void addParam(byte[] data) {
    	 // Writes one AID to the reader. Each download has already removed its index from the set,
    	 // so an empty set here means the last AID was added. For example, with three indexes the
    	 // third add sees an empty set and sends the finish request.
    	 AppContext.landiMPOS.AddAid(data, new BasicReaderListeners.AddAidListener() {
			
			@Override
			public void onError(int errCode, String errMsg) {
				AppLogger.error("添加AID失败:"+"errCode"+errCode+",msg:"+errMsg);
				UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, getString(R.string.error_call_dev, ":E19#") + errCode);
			}
			
			@Override
			public void onAddAidSucc() {
				// continue with the next param, or finish when none is left
				if (!indexICParams.isEmpty()) {
					downloadICPKorParams();
				} else {
					finishDnlodICPKorParam();
				}
			
			}
		});
    }

   /**
    * Tells the host the download is complete, on a worker thread because BusinessTransImpl.send
    * blocks. Every outcome is posted to the handler as finish success, finish failure, timeout or
    * a MAC error.
    */
   private void finishDnlodICPKorParam() {
	   new Thread(){
	        @Override
		   public void run() {
				ExtendPayBean extendPayBean = new ExtendPayBean();
				UnionPayBean unionPayBean = new UnionPayBean();
				// pack trans bean  parameters
				extendPayBean.setTransType(TransType.IC_PK_PARAM_FINISH);
				unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());  //Terminal SN
				unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
				unionPayBean.setMsgTypeCode("00");
				unionPayBean.setBatchNo(AppContext.batchNo);
				// The finish code follows currBusiness, the same way the query and download
				// requests choose 372/382 and 370/380.
				if (currBusiness == 0) {
					unionPayBean.setNetMngInfoCode("371");
				} else {
					unionPayBean.setNetMngInfoCode("381");
				}
				extendPayBean.setUnionPayBean(unionPayBean);
				try {
					byte[] sendData = PosMessageEncoder.encoding(extendPayBean, null );
					RequestTransBean requestTransBean = new RequestTransBean();
					requestTransBean.field5 = AppContext.getDevUniqueID();
					requestTransBean.loginKey = AppContext.getLoginKey();
					requestTransBean.macKey = AppContext.getMacKey();
					requestTransBean.operatorCode = AppContext.getOperatorCode();
					requestTransBean.setData(sendData);
					BusinessTransImpl businessTransImpl = new BusinessTransImpl();
					ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);
					// Success needs "00" twice: once for the transport response and once for the
					// decoded message's response code, shown as "f39" in failure text. Transport
					// codes "01" and "02" are reported with the phone MAC error text, and any
					// other code with the generic error text.
					if ("00".equals(responseTransBean.responseCode)) {
						UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(responseTransBean.msg8583, null);
						if ("00".equals(resUnionPayBean.responseCode)) {
							// 成功
							UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_FINISH_SUCCESS);
						} else {
							// failed
							UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_FINISH_FAILED, "dld,f39:"+resUnionPayBean.responseCode);
						}
					} else if ("01".equals(responseTransBean.responseCode) 
							|| "02".equals(responseTransBean.responseCode)) {
						AppLogger.error("debug-33 keyTest...");
						UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_FINISH_FAILED,
								getString(R.string.error_phone_mac));
					} else {
						// notify failed
						AppLogger.error("debug-34 keyTest");
						UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_FINISH_FAILED,
								getString(R.string.error_other_code));
					}
				} catch (TimeOutException e) {
					AppLogger.error("debug-35 keyTest", e);
					UIHelper.sendMsgToHandler(handler, TIME_OUT);
				} catch (MacCheckException e) {
					// mac check failed
					AppLogger.error("debug-36 keyTest", e);
					// errorType 1 is shown as the phone-side MAC error, and any other value as the
					// message MAC error.
					if (1 == e.errorType) {
						UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
					} else {
						UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
					}
				} catch (Exception e) {
					AppLogger.error("debug-37 keyTest", e);
					UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_FINISH_FAILED,
							getString(R.string.error_other_code));
				}
		   }	
       }.start();
   }
    
	/**
	 * Fetches one key or AID from the host on a worker thread. For keys it sends the current
	 * slot's index string. For AIDs it takes the smallest string in the set and removes it before
	 * sending, so a failed download is not retried within the run.
	 */
	private void downloadICPKorParams() {
		new Thread() {
			@Override
			public void run() {
				ExtendPayBean extendPayBean = new ExtendPayBean();
				UnionPayBean unionPayBean = new UnionPayBean();
				// pack trans bean  parameters
				extendPayBean.setTransType(TransType.IC_PK_PARAM_DOWNLOAD);
				unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());  //Terminal SN
				unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
				
				unionPayBean.setMsgTypeCode("00");
				unionPayBean.setBatchNo(AppContext.batchNo);
				if (currBusiness == 0) {
					unionPayBean.setNetMngInfoCode("370");
					unionPayBean.setSwitchingData(indexICPK[currPKindex]);
				} else {
					unionPayBean.setNetMngInfoCode("380");
					// Reached if the query gathered no usable AIDs, for example when every entry
					// was filtered out. It fails before any network call.
					if (indexICParams.isEmpty()) {
						UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, "no aid.");
						return;
					}
					String index = indexICParams.first();
					unionPayBean.setSwitchingData(index);
					indexICParams.remove(index);
				}
				extendPayBean.setUnionPayBean(unionPayBean);
				try {
					byte[] sendData = PosMessageEncoder.encoding(extendPayBean, null);
					RequestTransBean requestTransBean = new RequestTransBean();
					requestTransBean.field5 = AppContext.getDevUniqueID();
					requestTransBean.loginKey = AppContext.getLoginKey();
					requestTransBean.macKey = AppContext.getMacKey();
					requestTransBean.operatorCode = AppContext.getOperatorCode();
					requestTransBean.setData(sendData);
					BusinessTransImpl businessTransImpl = new BusinessTransImpl();
					ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);
					if ("00".equals(responseTransBean.responseCode)) {
						UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(responseTransBean.msg8583, null);
						if ("00".equals(resUnionPayBean.responseCode)) {
							// success
							String keyinfo = resUnionPayBean.getSwitchingData();
							// The returned data must exist and start with "31". Only the part
							// after those two characters is kept for the reader.
							if (keyinfo != null) {
								if (currBusiness == 0) {
									// pk
									if (keyinfo.startsWith("31")) {
										// Stored before the message is posted, so the handler's
										// processICPK reads the new value.
										icPK[currPKindex] = keyinfo.substring(2, keyinfo.length());
										UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_SUCCESS);
									} else {
										// failed
										UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, 
												"no pk. curr index:"+currPKindex);
									}
								} else {
									// add aid
									if (keyinfo.startsWith("31")) {
										icParam = keyinfo.substring(2, keyinfo.length());
										UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_SUCCESS);
									} else {
										// failed
										UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, 
												"no pk. curr index:"+currPKindex);
									}
								}
							} else {
								// failed
								UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, 
										"no pk.. curr index:"+currPKindex);
							}
						} else {
							// failed
							UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, 
									"dld,f39:"+resUnionPayBean.responseCode);
						}
					} else if ("01".equals(responseTransBean.responseCode) 
							|| "02".equals(responseTransBean.responseCode)) {
						AppLogger.error("debug-13 keyTest...");
						UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, 
								getString(R.string.error_phone_mac));
					} else {
						// failed
						AppLogger.error("debug-14 keyTest");
						UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, 
								getString(R.string.error_other_code));
					}
				} catch (TimeOutException e) {
					// time out
					AppLogger.error("debug-15 keyTest", e);
					UIHelper.sendMsgToHandler(handler, TIME_OUT);
				} catch (MacCheckException e) {
					// mac check failed
					AppLogger.error("debug-16 keyTest", e);
					if (1 == e.errorType) {
						UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
					} else {
						UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
					}
				} catch (Exception e) {
					// failed
					AppLogger.error("debug-17 keyTest", e);
					UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, 
							getString(R.string.error_other_code));
				}
			}
		}.start();
	}
	
	
	/**
	 * Reads user data block 0 from the reader, passing 6000 as the last argument. The first six
	 * characters become AppContext.batchNo, which every later request in the chain sends.
	 */
	private void startPublicKeyTrans() {
		AppContext.landiMPOS.getUserData(0, new BasicReaderListeners.GetUserDataListener() {
			
			@Override
			public void onError(int errCode, String arg1) {
				UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, 
						getString(R.string.error_call_dev,":E20#")+errCode);
			}
			
			@Override
			public void onGetUserDataSucc(String batchNoSystemNo) {
				  // Requires at least six characters; a shorter string makes substring throw.
				  AppContext.batchNo = batchNoSystemNo.substring(0, 6);
				  // icPKorParamsQuery starts its own worker, so this thread only calls it off the
				  // reader callback.
				  new Thread() {
					  @Override
					  public void run() {
						  icPKorParamsQuery();
					  }
				  }.start();
			}
		}, 6000);
	}

	/**
	 * Asks the host which keys or AIDs are available, sending the same fixed switching data every
	 * round. Keys need a "31" prefix and then move on to downloading. For AIDs, "31" or "33" moves
	 * on to downloading, while "32" adds the indexes and triggers another query round through
	 * IC_PK_PARAM_QUERY_CONTINUE.
	 */
	private void icPKorParamsQuery() {
		new Thread() {
			@Override
			public void run() {
				ExtendPayBean extendPayBean = new ExtendPayBean();
				UnionPayBean unionPayBean = new UnionPayBean();
				// pack trans bean  parameters
				extendPayBean.setTransType(TransType.IC_PK_PARAM_QUERY);
				unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());  //Terminal SN
				unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
				
				unionPayBean.setMsgTypeCode("00");
				unionPayBean.setBatchNo(AppContext.batchNo);
				if (currBusiness == 0) {
					unionPayBean.setNetMngInfoCode("372");
				} else {
					unionPayBean.setNetMngInfoCode("382");
				}
				// The same value is sent for both businesses and in every repeated AID round.
				unionPayBean.setSwitchingData("313030");
				extendPayBean.setUnionPayBean(unionPayBean);
				try {
					byte[] sendData = PosMessageEncoder.encoding(extendPayBean, null);
					RequestTransBean requestTransBean = new RequestTransBean();
					requestTransBean.field5 = AppContext.getDevUniqueID();
					requestTransBean.loginKey = AppContext.getLoginKey();
					requestTransBean.macKey = AppContext.getMacKey();
					requestTransBean.operatorCode = AppContext.getOperatorCode();
					requestTransBean.setData(sendData);
					BusinessTransImpl businessTransImpl = new BusinessTransImpl();
					ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);
					if ("00".equals(responseTransBean.responseCode)) {
						UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(responseTransBean.msg8583, null);
						if ("00".equals(resUnionPayBean.responseCode)) {
							
							String keyinfo = resUnionPayBean.getSwitchingData();
							if (keyinfo != null) {
								if (currBusiness == 0) {
									if (keyinfo.startsWith("31")) {
										processICPKindex(keyinfo);
										// send msg to continue
										UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_SUCCESS);
									} else {
										// failed
										UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, "no pk.");
									}
								} else {
									// add aid
									if (keyinfo.startsWith("31") || keyinfo.startsWith("33")) {
										processICParamIndex(keyinfo);
										// send msg to continue
										UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_SUCCESS);
									} else if (keyinfo.startsWith("32")) {
										processICParamIndex(keyinfo);
										// notify to continue
										UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_CONTINUE);
									} else {
										// failed
										UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, "no param.");
									}
								}
							} else {
								// failed
								UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, "no pk..");
							}
						} else {
							// failed
							UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, "f39:"+resUnionPayBean.responseCode);
						}
					} else if ("01".equals(responseTransBean.responseCode) 
							|| "02".equals(responseTransBean.responseCode)) {
						AppLogger.error("debug-3 keyTest...");
						UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED,
								getString(R.string.error_phone_mac));
					} else {
						AppLogger.error("debug-4 keyTest");
						// failed
						UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED,
								getString(R.string.error_other_code));
					}
				} catch (TimeOutException e) {
					// time out
					AppLogger.error("debug-5 keyTest", e);
					UIHelper.sendMsgToHandler(handler, TIME_OUT);
				} catch (MacCheckException e) {
					// mac check failed
					AppLogger.error("debug-6 keyTest", e);
					if (1 == e.errorType) {
						UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
					} else {
						UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
					}
				} catch (Exception e) {
					// failed
					AppLogger.error("debug-7 keyTest", e);
					UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED,
							getString(R.string.error_other_code));
				}
			}
		}.start();
	}
	
	/**
	 * Parses the TLV list after the two-character prefix and rebuilds one index string per key. A
	 * 9F06 value is buffered, and the next 9F22 closes the entry with fixed lengths 05 and 01. For
	 * example, AID "A1B2C3D4E5" with index "08" gives "9F0605A1B2C3D4E59F220108". Entries fill
	 * indexICPK from slot 0, and each pair past the third grows indexICPK and icPK by one slot. A
	 * 9F22 with no 9F06 before it gives an entry holding only the index part.
	 */
	private void processICPKindex(String keyinfo) {
		 List<TlvModel> list = TlvTools.builderTlvList(keyinfo.substring(2, keyinfo.length()));
		 int i = 0;
		 StringBuilder sb = new StringBuilder();
		 for (TlvModel tm : list) {
			if ("9F06".equals(tm.getTag())) {
				sb.append("9F0605");
				sb.append(tm.getValue());
			} if ("9F22".equals(tm.getTag())) {
				sb.append("9F2201");
				sb.append(tm.getValue());
				if (i >= indexICPK.length) {
					indexICPK = Arrays.copyOf(indexICPK, i + 1);
					icPK = Arrays.copyOf(icPK, i + 1);
				}
				indexICPK[i] = sb.toString();
				++i;
				// A fresh builder keeps the next entry from carrying over the previous AID. A 9F06
				// with no 9F22 after it is dropped when the loop ends.
				sb = new StringBuilder();
			}
		 }
	}
	
	/**
	 * Drops the two-character prefix, splits the rest on "9F06" and adds the tag back to each
	 * piece. Pieces containing "11223344" are skipped. Example: "31" + "9F06AA9F06BB" splits into
	 * "", "AA" and "BB", and adds "9F06AA" and "9F06BB".
	 */
	private void processICParamIndex(String paramInfo) {
		String[] values = paramInfo.substring(2, paramInfo.length()).split("9F06");
		for (int i = 0; i < values.length;  i++) {
			// The empty piece before a leading "9F06" is skipped, so no bare "9F06" entry reaches
			// the set.
			if (!"".equals(values[i]) && values[i] != null) {
				if (!values[i].contains("11223344")) {
					indexICParams.add("9F06"+values[i]);
				}
			}
		}
	}
	
	/**
	 * Function: 读取设备信息
	 */
	private void fetchDeviceInfos(){
		// Both outcomes post READ_DEVICE_RESULT, so the output area shows either the info text or
		// the error code.
		AppContext.landiMPOS.getDeviceInfo(new BasicReaderListeners.GetDeviceInfoListener() {
			
			@Override
			public void onError(int errorcode, String msg) {
				AppLogger.error("getDeviceInfo,errorcode:"+errorcode+",msg:"+msg);
				UIHelper.sendMsgToHandler(handler, READ_DEVICE_RESULT, 
						getString(R.string.error_call_dev,":E21#")+errorcode);
			}
			
			@Override
			public void onGetDeviceInfoSucc(MPosDeviceInfo deviceInfo) {
				UIHelper.sendMsgToHandler(handler, READ_DEVICE_RESULT, 
						makeDeviceInfo(deviceInfo));
			}
		});
	}
	
	/**
	 * Builds one "name:value" pair per line, each followed by a comma except the last. Null fields
	 * appear as "null".
	 */
	private String makeDeviceInfo(MPosDeviceInfo deviceInfo) {
		StringBuilder sb = new StringBuilder();
		sb.append("userSoftVer:").append(deviceInfo.userSoftVer).append(",\n")
		.append("bootSoftVer:").append(deviceInfo.bootSoftVer).append(",\n")
		.append("clientSN:").append(deviceInfo.clientSN).append(",\n")
		.append("ctrlSoftVer:").append(deviceInfo.ctrlSoftVer).append(",\n")
		.append("deviceSN:").append(deviceInfo.deviceSN).append(",\n")
		.append("filesysSoftVer:").append(deviceInfo.filesysSoftVer).append(",\n")
		.append("hardwareSN:").append(deviceInfo.hardwareSN).append(",\n")
		.append("hardwareVer:").append(deviceInfo.hardwareVer).append(",\n")
		.append("pinpadSN:").append(deviceInfo.pinpadSN).append(",\n")
		.append("productModel:").append(deviceInfo.productModel).append(",\n")
		.append("productType:").append(deviceInfo.productType);
		
		return sb.toString();
	}
	
	/**
	 * Copies the firmware file out of resources, then enters the reader's update mode and only
	 * after that streams the file. Progress, errors and completion all reach the handler.
	 */
	private void remoteUpdate() {
		final String path = copyResToSdcard(getApplicationContext());
		// An empty path means the resource was not found or the copy threw. The reader is not
		// touched in that case.
		if ("".equals(path)) {
			UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_FAILED, getString(R.string.error_call_dev, ":E25"));
			return;
		}
			AppContext.landiMPOS.enterFirmwareUpdateMode(new BasicReaderListeners.EnterFirmwareUpdateModeListener() {
				
				@Override
				public void onError(int errorcode, String msg) {
					AppLogger.error("enterFirmwareUpdateMode,errorcode:"+errorcode+",msg:"+msg);
					UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_FAILED, 
							getString(R.string.error_call_dev,":E22#")+errorcode);
				}
				
				@Override
				public void onEnterFirmwareUpdateModeSucc() {
					// Runs only once update mode has been entered. Each progress call sends
					// current and total as arg1 and arg2.
					AppContext.landiMPOS.updateFirmware(path, new DownloadCallback() {
						
						@Override
						public void onDownloadProgress(int current, int total) {
							UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_ING, current, total);
						}
						
						@Override
						public void onDownloadError(int errorcode) {
							AppLogger.error("onDownloadError,errorcode:"+errorcode);
							UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_FAILED, 
									getString(R.string.error_call_dev,":E23#")+errorcode);
						}
						
						@Override
						public void onDownloadComplete() {
							UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_SUCCESS);
						}
					});
				}
			});
	}
    
    /**
     * Function: 从raw资源copy到sdcard里
     * Returns: 要升级到内核地址
     */
	public static String copyResToSdcard(Context context) {

		// Looks through every R.raw field by reflection and copies only the resource with this
		// exact name into the SD card folder as a .bin file. Returns "" if no such resource
		// exists or if copying throws. Exceptions are printed, never thrown.
		Field[] rawFields = R.raw.class.getFields();
		String result = "";
		for (Field r : rawFields) {
			try {
				// The id is looked up for every raw field but used only for the matching one. A
				// failure while handling any field ends the whole scan with "".
				int id = context.getResources().getIdentifier(r.getName(), "raw", context.getPackageName());
				if (r.getName().equals("d010lefum35x01_071_20140725")) {
					// Any earlier file at this path is overwritten.
					result = AppConfig.SDCARD_FOLDER + "/"+ r.getName() + ".bin";
					// try-with-resources closes both streams even when a read or write throws. The
					// outer catch then returns "".
					try (BufferedOutputStream bufEcrivain = new BufferedOutputStream(new FileOutputStream(new File(result)));
							BufferedInputStream VideoReader = new BufferedInputStream(context.getResources().openRawResource(id))) {
						byte[] buff = new byte[20 * 1024];
						int len;
						// read returns -1 at the end of the resource, which ends the loop.
						while ((len = VideoReader.read(buff)) > 0) {
							bufEcrivain.write(buff, 0, len);
						}
						bufEcrivain.flush();
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				return "";
			}
		}
		return result;
	}
	
	/**
	 * Asks the reader object directly, while onCreate goes through Tools.checkBtLink.
	 */
	private boolean checkBtLink() {
		return AppContext.landiMPOS.isConnected();
	}

	/**
	 * The two start buttons share one path. They refuse while a chain runs, set currBusiness,
	 * reset the data and need network access first. An exception thrown synchronously by
	 * startPublicKeyTrans is posted as a query failure, which clears isChainRunning again.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.add_pk_btn:
			if (isChainRunning) {
				Tools.showToast(KeyTestLandi.this, getString(R.string.waiting));
				break;
			}
			currBusiness = 0;
			resetData();
			// Without network the chain never starts, so isChainRunning stays false.
			if (Tools.isNetAvail(this)) {
				isChainRunning = true;
				try {
					startPublicKeyTrans();
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, 
							getString(R.string.error_call_dev,":E24"));
				}
			} else {
				Tools.toastNoNetWork(this);
			}
			break;
		case R.id.add_aid_btn:
			if (isChainRunning) {
				Tools.showToast(KeyTestLandi.this, getString(R.string.waiting));
				break;
			}
			currBusiness = 1;
			resetData();
			if (Tools.isNetAvail(this)) {
				isChainRunning = true;
				try {
					startPublicKeyTrans();
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, 
							getString(R.string.error_call_dev,":E24"));
				}
			} else {
				Tools.toastNoNetWork(this);
			}
			break;
		case R.id.read_version_btn:
			try {
				fetchDeviceInfos();
			} catch (Exception e) {
				UIHelper.sendMsgToHandler(handler, READ_DEVICE_RESULT, 
						getString(R.string.error_call_dev,":E26"));
			}
			break;
		case R.id.remote_update_btn:
			// The firmware update runs only after confirmation. isKeyAction blocks the back key
			// from that point, and a synchronous exception clears it again.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Are you sure?");
			builder.setPositiveButton("sure", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						isKeyAction = true;
						remoteUpdate();
					} catch (Exception e) {
						isKeyAction = false;
						UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_FAILED, 
								getString(R.string.error_call_dev,":E25"));
					}
				}
			});
			builder.create();
			builder.show();
			break;
		case R.id.check_bt_link_status_btn:
			try {
				// Shown directly because this runs on the UI thread. Only the error path goes
				// through the handler.
				boolean isLinked = checkBtLink();
				resultShow.setText("BT is linked:"+isLinked);
			} catch (Exception e) {
				UIHelper.sendMsgToHandler(handler, READ_DEVICE_RESULT, 
						getString(R.string.error_call_dev,":E261"));
			}
			
			break;
		case R.id.main_head_back:
			// Sets the page marker to MERCHANT before finishing.
			AppContext.whichPage = NaviPage.MERCHANT;
			KeyTestLandi.this.finish();
			break;
		}
	}

	/**
	 * Volume keys are swallowed. Back finishes the screen unless a firmware update is running, and
	 * every other key goes to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_VOLUME_UP == keyCode || KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) return true;
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (isKeyAction) {
				Tools.showToast(this, getString(R.string.waiting));
			} else {
				finish();
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
	
	@Override
	protected void onDestroy() {
		// Drops the activity's reference to the handler before the usual teardown.
		handler = null;
		super.onDestroy();
	}
	
}
