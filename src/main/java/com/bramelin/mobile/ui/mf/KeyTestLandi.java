/*
 * Runs a test screen that loads IC public keys or AID parameters from the payment host into a
 * connected card reader, and can also update the reader's firmware, show its device info and check
 * its Bluetooth link. A key or AID run is a chain: a button press reads the batch number from the
 * reader, then a query, one download per index and a finish notice each go out as 8583 messages on
 * background threads. The handler on the UI thread receives each result and starts the next step.
 * The steps share currBusiness (keys or AIDs), the index arrays or set, currPKindex and
 * currParamIndex. resetData clears that state at the start of each run and after the finish result
 * or a download failure. Firmware update and device info are single reader calls that report
 * through the same handler.
 */
package com.bramelin.mobile.ui.mf;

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

public class KeyTestLandi extends Activity implements View.OnClickListener {

    /**
     * Handler message codes. The negative codes carry network timeouts and MAC failures from the
     * 8583 threads. The 1xx codes are steps of the key and AID chain, the 2xx codes are firmware
     * update progress and results, and 300 carries device info or a reader error text.
     */
    private final static int TIME_OUT = -1;
	private final static int MAC_ERROR_PHONE = -2;
	private final static int MAC_ERROR_MSG8583 = -3;
	private static final int IC_PK_PARAM_QUERY_SUCCESS =  100;
	private static final int IC_PK_PARAM_QUERY_FAILED =  101;
	private static final int IC_PK_PARAM_DNLOD_SUCCESS =  110;
	private static final int IC_PK_PARAM_DNLOD_FAILED =  111;
	private static final int IC_PK_PARAM_FINISH_SUCCESS =  120;
	private static final int IC_PK_PARAM_FINISH_FAILED =  121;
	private static final int KERNAL_UPDATE_ING = 200;
	private static final int KERNAL_UPDATE_SUCCESS = 201;
	private static final int KERNAL_UPDATE_FAILED = 202;
	private static final int READ_DEVICE_RESULT = 300;
	/**
	 * Sent when an AID query answer starts with "32", so the handler runs the query again without
	 * downloading yet.
	 */
	private static final int IC_PK_PARAM_QUERY_CONTINUE = 199;

	private TextView resultShow;
	private ProgressBar progressBar;
	private TextView prgsText;

	private int currBusiness = 0; // default 0, means public key:0,AID/RID:1
	/**
	 * True from a start button press until the chain reports a final result.
	 */
	private boolean isChainRunning = false;

	// 存储公钥索引
	private String[] indexICPK = new String[3];
	// 存储从服务器获取的公钥信息
	private String[] icPK = new String[3];
	/**
	 * Shared position in indexICPK and icPK for the current public key, from 0 up to their length.
	 */
	private int currPKindex = 0;
	// 存储参数索引
	private TreeSet<String> indexICParams = new TreeSet<String>();
	// 存储Params编码数据
	private String icParam;

	/**
	 * Called after the finish notice, whether it succeeds or fails, and before each new run. The
	 * next run then starts from index 0 and clears the reader again.
	 */
	private void resetData() {
		currPKindex = 0;
		indexICPK = new String[3];
		icPK = new String[3];
		indexICParams.clear();
		icParam = "";
		currParamIndex = 0;
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.key_test_layout);
        TextView head = (TextView) findViewById(R.id.main_head_title);
        head.setText("KEY TEST");
        resultShow = (TextView) findViewById(R.id.result_show_01);
        resultShow.setMovementMethod(ScrollingMovementMethod.getInstance());
        prgsText = (TextView) findViewById(R.id.dnld_prgs_text);
        progressBar = (ProgressBar) findViewById(R.id.dnld_prgsbar);
        prgsText.setText("0%");

		// If the reader is not linked, the Bluetooth search screen opens on top of this one. The
		// buttons below are still wired, so the user can come back to this screen.
		if (!Tools.checkBtLink(DevizeType.M35)) {
			startActivity(new Intent(this,BtSearchMF.class));
		}
        
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        findViewById(R.id.add_pk_btn).setOnClickListener(this);
        findViewById(R.id.add_aid_btn).setOnClickListener(this);
        findViewById(R.id.remote_update_btn).setOnClickListener(this);
        findViewById(R.id.read_version_btn).setOnClickListener(this);
        findViewById(R.id.check_bt_link_status_btn).setOnClickListener(this);
    }
	
	/**
	 * Stays true while a firmware update is in progress so the back key cannot close the screen.
	 * Any handler message except a progress message sets it back to false.
	 */
	private boolean isKeyAction = false;
	
  private Handler handler = new Handler() {
	  
	  @Override
		public void handleMessage(Message msg) {
		  
		  // Cleared on every message. Only KERNAL_UPDATE_ING sets it back, so a firmware success
		  // or failure, or any other result, lets the back key close the screen again.
		  isKeyAction = false;
		  // Only the chain's final results end it; the success steps in between keep it running.
		  if (msg.what != IC_PK_PARAM_QUERY_SUCCESS && msg.what != IC_PK_PARAM_QUERY_CONTINUE
		  		&& msg.what != IC_PK_PARAM_DNLOD_SUCCESS && msg.what != KERNAL_UPDATE_ING
		  		&& msg.what != KERNAL_UPDATE_SUCCESS && msg.what != KERNAL_UPDATE_FAILED
		  		&& msg.what != READ_DEVICE_RESULT) {
		  	// Timeouts, MAC errors and every FAILED or FINISH code end up here, so any failure or
		  	// final result frees the start buttons. Firmware and device info codes are excluded
		  	// because they are not part of the chain and must not clear a running chain's flag.
		  	isChainRunning = false;
		  }
		  
		  switch(msg.what) {
		  
		  case IC_PK_PARAM_QUERY_SUCCESS:
			  
			  	// The query thread has already filled indexICPK or indexICParams before sending
			  	// this message, so the first download finds its index.
			  	downloadICPKorParams(); 
			  	break; 
			  	
		  case IC_PK_PARAM_QUERY_FAILED:
			  
			  	Tools.showToast(KeyTestLandi.this, "IC_PK_QUERY_FAILED:" + msg.obj);
			  	break; 
		  	
		  case IC_PK_PARAM_DNLOD_SUCCESS: 
			  
			  	// The same download-success code serves both runs. currBusiness, set by the
			  	// button, picks whether the reader gets a public key or an AID.
			  	if(currBusiness == 0) {
			  		processICPK();
			  	} else {
			  		processICParam();
			  	}
				break; 

		  case IC_PK_PARAM_DNLOD_FAILED: 
			  
			  	Tools.showToast(KeyTestLandi.this, "IC_PK_DNLOD_FAILED:" + msg.obj);
		  		// Resetting here means the next run starts again at index 0 and clears the reader
		  		// first. A TIME_OUT or MAC error code does not reset, but startPublicKeyTrans
		  		// resets at the start of every run.
		  		resetData();
		  		break; 
		  		
		  case IC_PK_PARAM_FINISH_SUCCESS: 
		  		// resetData leaves currBusiness alone, so the toast below still names the run that
		  		// just ended.
		  		resetData();
		  		if(currBusiness == 0) {
		  			Tools.showToast(KeyTestLandi.this, "IC_PK_FINISH_SUCCESS");
		  		} else {
		  			Tools.showToast(KeyTestLandi.this, "IC_PARAMS_FINISH_SUCCESS");
		  		}
		  		break; 
		  
		  case IC_PK_PARAM_FINISH_FAILED: 
			  	resetData();
			  	if(currBusiness == 0) {
				  	Tools.showToast(KeyTestLandi.this, "IC_PK_FINISH_FAILED:" + msg.obj);
		  		} else {
		  			Tools.showToast(KeyTestLandi.this, "IC_PARAMS_FINISH_FAILED:" + msg.obj);
		  		}
			  	break; 
		  	
		  case KERNAL_UPDATE_ING: 
			  
				isKeyAction = true;
               int current = msg.arg1;
               int total = msg.arg2;
               progressBar.setProgress(current);
               progressBar.setMax(total);
               // Integer percentage. For example, current 512 and total 2048 give 51200 / 2048 =
               // 25, shown as "25 %".
               int result = (current * 100) / total;
               prgsText.setText(result + " %");
               break;

           case KERNAL_UPDATE_SUCCESS: 
			  
        	  prgsText.setText("100%");
        	  resultShow.setText("kernal update success");
        	  resultShow.invalidate();
              break;

           case KERNAL_UPDATE_FAILED: 
			  
        	  resultShow.setText("kernal update failed, code:" + (String) msg.obj);
              break;
              
           case READ_DEVICE_RESULT:
        	   
               resultShow.setText((String) msg.obj);
               break;
               
           case IC_PK_PARAM_QUERY_CONTINUE:
        	   
        	   // Indexes gathered from earlier "32" answers stay in indexICParams, because nothing
        	   // resets them between queries.
        	   icPKorParamsQuery();
        	   break;
			case TIME_OUT:
				Tools.showToast(KeyTestLandi.this, getString(R.string.error_net));
				break;
			case MAC_ERROR_PHONE:
				Tools.showToast(KeyTestLandi.this, getString(R.string.error_phone_mac));
				break;
			case MAC_ERROR_MSG8583:
				Tools.showToast(KeyTestLandi.this, getString(R.string.error_msg_8583_mac));
				break;
			}
		}
	};
	
	/**
	 * Runs on the UI thread after a download succeeds. It hands the key text stored for
	 * currPKindex to the reader.
	 */
	private void processICPK() {
		// 添加公钥
		final byte[] data = Tools.toByteArray(icPK[currPKindex]);

		// The reader's public keys are cleared only before the first key of a run. Later keys
		// are added on top of key 1.
		if (currPKindex == 0) {
			AppContext.landiMPOS.clearPubKey(new BasicReaderListeners.ClearPubKeysListener() {

				@Override
				public void onError(int errCode, String errDesc) {
					AppLogger.error("\u6e05\u9664\u516c\u94a5\u5931\u8d25:errCode" + errCode + ",msg:" + errDesc);
					// A failed clear is reported as a download failure, so the handler resets the
					// run state.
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
	
	private void addPKey(byte[] data) {
		AppContext.landiMPOS.addPubKey(data, new BasicReaderListeners.AddPubKeyListener() {

			@Override
			public void onError(int errCode, String errDesc) {
				AppLogger.error("\u6dfb\u52a0\u516c\u94a5\u5931\u8d25:errCode" + errCode + ",msg:" + errDesc);
				UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, getString(R.string.error_call_dev,":E19#")+errCode);
			}

			@Override
			public void onAddPubKeySucc() {
				// The index advances only after the reader accepts the key. Every queried key is
				// fetched before the finish notice.
				currPKindex++;
				// Stops at the end of the array or at the first empty slot. For example, if the
				// query gave two keys in the three slots, adding key 1 moves currPKindex to 2,
				// indexICPK[2] is null and the finish notice goes out.
				if (currPKindex < indexICPK.length && indexICPK[currPKindex] != null) {
					// 继续下一个公钥下载
					downloadICPKorParams();
				} else {
					// 完成IC数据更新
					finishDnlodICPKorParam();
				}
			}
		});
	}
	/**
	 * 0 until the reader's AIDs have been cleared in the current run, then 1, so only the first
	 * parameter triggers clearAids. resetData sets it back to 0.
	 */
	private int currParamIndex = 0;
	/**
	 * Runs on the UI thread after an AID download succeeds. It writes icParam, which holds the
	 * last downloaded parameter, to the reader.
	 */
	private void processICParam() {
		final byte[] data = Tools.toByteArray(icParam);
		if(currParamIndex == 0) {
			// 清除aids
			AppContext.landiMPOS.clearAids(new BasicReaderListeners.ClearAidsListener() {
				
				@Override
				public void onError(int errCode, String errDesc) {
					AppLogger.error("\u6e05\u9664aids\u5931\u8d25:errCode" + errCode + ",msg:" + errDesc);
					UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, getString(R.string.error_call_dev,":E18#")+errCode);
				}
				
				@Override
				public void onClearAidsSucc() {
					addParam(data);
					// Marks the clear as done so later parameters of this run skip clearAids and
					// go straight to addParam.
					currParamIndex = 1;
				}
			});
		} else {
			addParam(data);
		}
	}
	
	private void addParam(byte[] data) {
		AppContext.landiMPOS.AddAid(data, new BasicReaderListeners.AddAidListener() {
			
			@Override
			public void onError(int errCode, String errDesc) {
				AppLogger.error("\u6dfb\u52a0AID\u5931\u8d25:errCode" + errCode + ",msg:" + errDesc);
				UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, getString(R.string.error_call_dev, ":E19#") + errCode);
			}
			
			@Override
			public void onAddAidSucc() {
				// The parameter loop ends when downloadICPKorParams has drained indexICParams. A
				// failure in onError is reported through the handler.
				if (!indexICParams.isEmpty()) {
					// 继续下一个ICParam下载
					downloadICPKorParams();
				} else {
					// 完成IC数据更新
					finishDnlodICPKorParam();
				}
			}
		});
	}
	
	/**
	 * Tells the host that the run is complete on a new thread. Management code 371 is sent for
	 * keys and 381 for AIDs. Outcomes reach the handler as FINISH_SUCCESS or FINISH_FAILED, or as
	 * TIME_OUT or a MAC code when those exceptions are thrown.
	 */
	private void finishDnlodICPKorParam() {
		
		new Thread() {
			public void run() {
				
				ExtendPayBean extendPayBean = new ExtendPayBean();
				UnionPayBean unionPayBean = new UnionPayBean();
				extendPayBean.setTransType(TransType.IC_PK_PARAM_FINISH);
				unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
				unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
				unionPayBean.setMsgTypeCode("00");
				unionPayBean.setBatchNo(AppContext.batchNo);
				if(currBusiness == 0) {
					unionPayBean.setNetMngInfoCode("371");
				} else {
					unionPayBean.setNetMngInfoCode("381");
				}
				extendPayBean.setUnionPayBean(unionPayBean);

				try {
					byte[] sendData = PosMessageEncoder.encoding(extendPayBean,
							null);

					RequestTransBean requestTransBean = new RequestTransBean();
					requestTransBean.field5 = AppContext.getDevUniqueID();
					requestTransBean.loginKey = AppContext.getLoginKey();
					requestTransBean.macKey = AppContext.getMacKey();
					requestTransBean.operatorCode = AppContext.getOperatorCode();
					requestTransBean.setData(sendData);
					BusinessTransImpl businessTransImpl = new BusinessTransImpl();
					ResponseTransBean resposeBean = businessTransImpl
							.send(requestTransBean);

					// Two levels of success. The transport response code must be "00", and then
					// the decoded 8583 response code must also be "00". A transport "01" or "02"
					// is shown with the phone MAC error text, and any other code gets the generic
					// error text.
					if ("00".equals(resposeBean.responseCode)) {
						// 8583 recieve data ok...
						UnionPayBean recieveData = PosMessageDecoder.decoding(
								resposeBean.msg8583, null);
						if ("00".equals(recieveData.responseCode)) {
							// 响应成功
							UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_FINISH_SUCCESS);
						} else {
							UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_FINISH_FAILED, "dld,f39:"
									+ recieveData.responseCode);
						}
					} else if ("01".equals(resposeBean.responseCode)
							|| "02".equals(resposeBean.responseCode)) {
						
						AppLogger.error("debug-33 keyTest...");
						UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_FINISH_FAILED,
								getString(R.string.error_phone_mac));
						// mac校验失败
					} else {
						
						AppLogger.error("debug-34 keyTest");
						// 错误提示：操作失败
						UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_FINISH_FAILED,
								getString(R.string.error_other_code));
					}
				} catch (TimeOutException e) {
					AppLogger.error("debug-35 keyTest", e);
					UIHelper.sendMsgToHandler(handler, TIME_OUT);
				} catch (MacCheckException ee) {
					AppLogger.error("debug-36 keyTest", ee);
					// errorType 1 picks the phone MAC message. Any other value picks the 8583 MAC
					// message.
					if (1 == ee.errorType) {
						UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
					} else {
						UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
					}
				} catch (Exception e) {
					AppLogger.error("debug-37 keyTest", e);
					UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_FINISH_FAILED,
							getString(R.string.error_other_code));
				}
				
			};
		}.start();
	}
	
	/**
	 * Fetches one key or AID on a new thread. For keys (code 370) it sends the index string at
	 * currPKindex. For AIDs (code 380) it sends the next index from indexICParams. On success the
	 * stripped payload goes into icPK[currPKindex] or icParam before DNLOD_SUCCESS is sent, so the
	 * handler's reader write sees it.
	 */
	private void downloadICPKorParams() {
		
		new Thread() {
			public void run() {
				
				ExtendPayBean extendPayBean = new ExtendPayBean();
				UnionPayBean unionPayBean = new UnionPayBean();
				extendPayBean.setTransType(TransType.IC_PK_PARAM_DOWNLOAD);
				unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
				unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
				unionPayBean.setMsgTypeCode("00");
				unionPayBean.setBatchNo(AppContext.batchNo);
				if(currBusiness == 0) {
					unionPayBean.setNetMngInfoCode("370");
					unionPayBean.setSwitchingData(indexICPK[currPKindex]);
				} else {
					unionPayBean.setNetMngInfoCode("380");
					// An empty set fails the run with "no aid." before anything is sent. This
					// happens when a parameter query stored no usable index.
					if (indexICParams.isEmpty()) {
						UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, "no aid.");
						return;
					}
					// TreeSet order is lexicographic, so AIDs are fetched in sorted index order.
					// The index is removed before sending, so a failed download does not put it
					// back, and addParam's emptiness check ends the loop after the last one.
					String index = indexICParams.first();
					unionPayBean.setSwitchingData(index);
					indexICParams.remove(index); // remove index
				}
				extendPayBean.setUnionPayBean(unionPayBean);

				try {
					byte[] sendData = PosMessageEncoder.encoding(extendPayBean,
							null);

					RequestTransBean requestTransBean = new RequestTransBean();
					requestTransBean.field5 = AppContext.getDevUniqueID();
					requestTransBean.loginKey = AppContext.getLoginKey();
					requestTransBean.macKey = AppContext.getMacKey();
					requestTransBean.operatorCode = AppContext.getOperatorCode();
					requestTransBean.setData(sendData);
					BusinessTransImpl businessTransImpl = new BusinessTransImpl();
					ResponseTransBean resposeBean = businessTransImpl
							.send(requestTransBean);

					if ("00".equals(resposeBean.responseCode)) {
						// 8583 recieve data ok...
						UnionPayBean recieveData = PosMessageDecoder.decoding(
								resposeBean.msg8583, null);
						if ("00".equals(recieveData.responseCode)) {
							// 响应成功
							String keyinfo = recieveData.getSwitchingData();
							if(keyinfo != null) {
								if(currBusiness == 0) {
									// Only an answer whose first two characters are "31" is
									// accepted. Those two characters are dropped, so "31ABCD"
									// stores "ABCD".
									if(keyinfo.startsWith("31")) {
										icPK[currPKindex] = keyinfo.substring(2,
												keyinfo.length());
										UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_SUCCESS);
									} else {
										UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, "no pk. curr index:"+currPKindex);
									}
								} else {
									if(keyinfo.startsWith("31")) {
										icParam = keyinfo.substring(2,
												keyinfo.length());
										UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_SUCCESS);
									} else {
										UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, "no pk. curr index:"+currPKindex);
									}
								}
							} else {
								UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, "no pk.. curr index:"+currPKindex);
							}
						} else {
							UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, "dld,f39:"
									+ recieveData.responseCode);
						}
					} else if ("01".equals(resposeBean.responseCode)
							|| "02".equals(resposeBean.responseCode)) {
						AppLogger.error("debug-13 keyTest...");
						UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED,
								getString(R.string.error_phone_mac));
						// mac校验失败
					} else {
						AppLogger.error("debug-14 keyTest");
						// 错误提示：操作失败
						UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED,
								getString(R.string.error_other_code));
					}
				} catch (TimeOutException e) {
					AppLogger.error("debug-15 keyTest", e);
					UIHelper.sendMsgToHandler(handler, TIME_OUT);
				} catch (MacCheckException ee) {
					AppLogger.error("debug-16 keyTest", ee);
					if (1 == ee.errorType) {
						UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
					} else {
						UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
					}
				} catch (Exception e) {
					AppLogger.error("debug-17 keyTest", e);
					UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED,
							getString(R.string.error_other_code));
				}
				
			};
		}.start();
	}
	

	/**
	 * Starts a key or AID run. It resets the shared state, reads user data slot 0 from the reader
	 * with 6000 as the last argument, and only on success goes on to the host query.
	 */
	private void startPublicKeyTrans() {
		resetData();
		AppContext.landiMPOS.getUserData(0, new BasicReaderListeners.GetUserDataListener() {
			
			@Override
			public void onError(int errCode, String errDesc) {
				// 获取批次号失败
				UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, 
						getString(R.string.error_call_dev,":E20#")+errCode);
			}
			
			@Override
			public void onGetUserDataSucc(String data) {
				// The batch number is the first six characters of the user data. Every later
				// message of the run carries it.
				AppContext.batchNo = data.substring(0, 6);
               // 查询可更新密钥或AID/RID并更新
               new Thread() {
                   @Override
                   public void run() {
                       // 可更新密钥查询
                   	icPKorParamsQuery();
                   }
               }.start();
			}
		}, 6000);
		
	}
	
	/**
	 * Asks the host which keys (code 372) or AIDs (code 382) can be updated, using a fixed
	 * switching-data value. A usable answer is parsed into the index store before the handler
	 * message that moves the chain on.
	 */
	private void icPKorParamsQuery() {
		
		new Thread() {
			public void run() {
				
				ExtendPayBean extendPayBean = new ExtendPayBean();
				UnionPayBean unionPayBean = new UnionPayBean();
				extendPayBean.setTransType(TransType.IC_PK_PARAM_QUERY);
				unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
				unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
				unionPayBean.setMsgTypeCode("00");
				unionPayBean.setBatchNo(AppContext.batchNo);
				if(currBusiness == 0) {
					unionPayBean.setNetMngInfoCode("372");
				} else {
					unionPayBean.setNetMngInfoCode("382");
				}
				unionPayBean
						.setSwitchingData("313030");
				extendPayBean.setUnionPayBean(unionPayBean);

				try {
					byte[] sendData = PosMessageEncoder.encoding(extendPayBean,
							null);

					RequestTransBean requestTransBean = new RequestTransBean();
					requestTransBean.field5 = AppContext.getDevUniqueID();
					requestTransBean.loginKey = AppContext.getLoginKey();
					requestTransBean.macKey = AppContext.getMacKey();
					requestTransBean.operatorCode = AppContext.getOperatorCode();
					requestTransBean.setData(sendData);
					BusinessTransImpl businessTransImpl = new BusinessTransImpl();
					ResponseTransBean resposeBean = businessTransImpl
							.send(requestTransBean);

					if ("00".equals(resposeBean.responseCode)) {
						// 8583 recieve data ok...
						UnionPayBean recieveData = PosMessageDecoder.decoding(
								resposeBean.msg8583, null);
						if ("00".equals(recieveData.responseCode)) {
							// 响应成功
							String keyinfo = recieveData.getSwitchingData();
							if(keyinfo != null) {
								if(currBusiness == 0) {
									if(keyinfo.startsWith("31")) {
										// The indexes are stored before QUERY_SUCCESS is posted,
										// because the handler's first download reads indexICPK[0]
										// right away.
										processICPKindex(keyinfo);
										UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_SUCCESS);
									} else {
										UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, "no pk.");
									}
								} else {
									// For parameters, a prefix of "31" or "33" starts the
									// downloads, while "32" stores the indexes and queries again.
									// Any other prefix fails the query.
									if(keyinfo.startsWith("31") || keyinfo.startsWith("33")) {
										// Both "31" and "33" answers add their indexes to the set
										// and start the downloads. Indexes from earlier "32"
										// answers are kept with them.
										processICParamIndex(keyinfo);
										UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_SUCCESS);
									} else {
										if(keyinfo.startsWith("32")) {
											// 记录Aid索引，继续查询。
											processICParamIndex(keyinfo);
											UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_CONTINUE);
										} else {
											UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, "no param.");
										}
									}
								}
							} else {
								UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, "no pk..");
							}
						} else {
							UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, "f39:"
									+ recieveData.responseCode);
						}
					} else if ("01".equals(resposeBean.responseCode)
							|| "02".equals(resposeBean.responseCode)) {
						AppLogger.error("debug-3 keyTest...");
						UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED,
								getString(R.string.error_phone_mac));
						// mac校验失败
					} else {
						AppLogger.error("debug-4 keyTest");
						// 错误提示：操作失败
						UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED,
								getString(R.string.error_other_code));
					}
				} catch (TimeOutException e) {
					AppLogger.error("debug-5 keyTest", e);
					UIHelper.sendMsgToHandler(handler, TIME_OUT);
				} catch (MacCheckException ee) {
					AppLogger.error("debug-6 keyTest", ee);
					if (1 == ee.errorType) {
						UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
					} else {
						UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
					}
				} catch (Exception e) {
					AppLogger.error("debug-7 keyTest", e);
					UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED,
							getString(R.string.error_other_code));
				}
			};
		}.start();
	}
	
	/**
	 * Rebuilds one index string per public key from the query TLVs. Each 9F06 value is followed by
	 * the next 9F22 value, and the length bytes 05 and 01 are written as fixed text. Example: 9F06
	 * = "A000000001" and 9F22 = "01" give "9F0605A0000000019F220101". A fourth 9F22 tag grows
	 * indexICPK and icPK by one slot.
	 */
	private void processICPKindex(String keyinfo) {
		// The two-character prefix checked by the caller is dropped before the TLV list is built.
		List<TlvModel> tlvList = TlvTools.builderTlvList(keyinfo
				.substring(2, keyinfo.length()));
		// Counts completed key entries. It is the slot the next 9F22 writes into.
		int i = 0;
		StringBuilder sBuilder = new StringBuilder();
		for (TlvModel tm : tlvList) {
			if ("9F06".equals(tm.getTag())) {
				// 暂时不处理9F06，直接构建下发
				sBuilder.append("9F0605");
				sBuilder.append(tm.getValue());
			}
			// An entry is stored only when a 9F22 arrives. A trailing 9F06 with no later 9F22 is
			// dropped, and a 9F22 with no 9F06 before it stores just its own part.
			if ("9F22".equals(tm.getTag())) {
				sBuilder.append("9F2201");
				sBuilder.append(tm.getValue());
				// 完成拼接过程，开始存储索引
				if (i >= indexICPK.length) {
					indexICPK = Arrays.copyOf(indexICPK, i + 1);
					icPK = Arrays.copyOf(icPK, i + 1);
				}
				indexICPK[i] = sBuilder.toString();
				i++;
				// 重置sbuilder
				sBuilder = new StringBuilder();
			}
		}
	}
	
	/**
	 * Adds AID indexes to indexICParams by splitting the answer, after its two-character prefix,
	 * on "9F06" and putting "9F06" back in front of each non-empty piece. Example:
	 * "329F06AA9F06BB" becomes "9F06AA9F06BB", which splits into "", "AA" and "BB", and adds
	 * "9F06AA" and "9F06BB". The TreeSet merges duplicates across repeated queries. Pieces
	 * containing the fixed marker text are skipped.
	 */
	private void processICParamIndex(String paramInfo) {
		String[] indexs = paramInfo.substring(2, paramInfo.length()).split("9F06");
		for(int i=0; i<indexs.length; i++) {
			if(!"".equals(indexs[i]) && indexs[i] != null && !indexs[i].contains("11223344")) {
				// add to treeset
				indexICParams.add("9F06"+indexs[i]);
			}
		}
	}
	
	// for Landi 
	
	private void fetchDeviceInfos() {
		// Reads the reader's device info. Both success and error post READ_DEVICE_RESULT, so the
		// text view shows either the info or the error text.
		AppContext.landiMPOS
			.getDeviceInfo(new BasicReaderListeners.GetDeviceInfoListener() {
				
				@Override
				public void onError(int errCode, String errDesc) {
					AppLogger.error("getDeviceInfo,errorcode:" + errCode + ",msg:"
							+ errDesc);
					UIHelper.sendMsgToHandler(handler, READ_DEVICE_RESULT, getString(R.string.error_call_dev,":E21#")+errCode);
				}
				
				@Override
				public void onGetDeviceInfoSucc(MPosDeviceInfo deviceInfo) {
					UIHelper.sendMsgToHandler(handler, READ_DEVICE_RESULT, 
                			makeDeviceInfo(deviceInfo));
				}
			});
    }
    
    /**
     * Builds one "name:value" line per device info field, with each line except the last ending in
     * a comma.
     */
    private String makeDeviceInfo(MPosDeviceInfo deviceInfo) { 
		
		return "userSoftVer:" + deviceInfo.userSoftVer + ",\n" + 
    			"bootSoftVer:" + deviceInfo.bootSoftVer + ",\n" + 
    			"clientSN:" + deviceInfo.clientSN + ",\n" + 
    			"ctrlSoftVer:" + deviceInfo.ctrlSoftVer + ",\n" + 
    			"deviceSN:" + deviceInfo.deviceSN + ",\n" + 
    			"filesysSoftVer:" + deviceInfo.filesysSoftVer + ",\n" + 
    			"hardwareSN:" + deviceInfo.hardwareSN + ",\n" + 
    			"hardwareVer:" + deviceInfo.hardwareVer + ",\n" + 
    			"pinpadSN:" + deviceInfo.pinpadSN + ",\n" + 
    			"productModel:" + deviceInfo.productModel + ",\n" + 
    			"productType:" + deviceInfo.productType;
	}
	
	/**
	 * Copies the firmware image out of the app resources, puts the reader in firmware update mode
	 * and, only after that succeeds, starts the update with the copied file's path. Progress,
	 * error and completion all reach the handler as KERNAL_UPDATE codes.
	 */
	private void remoteUpdate() {
        final String path = copyResToSdcard(getApplicationContext());
        // An empty path means the copy found no matching resource or failed, so the update stops
        // before the reader is touched.
        if ("".equals(path)) {
            UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_FAILED, getString(R.string.error_call_dev, ":E25"));
            return;
        }

        AppContext.landiMPOS.enterFirmwareUpdateMode(new BasicReaderListeners.EnterFirmwareUpdateModeListener() {
			
			@Override
			public void onError(int errCode, String errDesc) {
				AppLogger.error("enterFirmwareUpdateMode,errorcode:" + errCode + ",msg:"
						+ errDesc);
				UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_FAILED, getString(R.string.error_call_dev,":E22#")+errCode);
			}
			
			@Override
			public void onEnterFirmwareUpdateModeSucc() {
				AppContext.landiMPOS.updateFirmware(path, new DownloadCallback() {

					@Override
					public void onDownloadProgress(int current, int total) {
						UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_ING, current, total);
					}

					@Override
					public void onDownloadError(int errCode) {
						AppLogger.error("onDownloadError,errorcode:" + errCode);
						UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_FAILED, 
								getString(R.string.error_call_dev,":E23#")+errCode);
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
	 * Scans the fields of R.raw by reflection and copies only the resource with the exact name
	 * below to a ".bin" file in AppConfig.SDCARD_FOLDER, in 20 KB chunks. It returns that file's
	 * path, or "" if no field matches. An exception while handling any field makes it return "" at
	 * once.
	 */
	public static String copyResToSdcard(Context context) {
		String path = "";
		Field[] raw1 = R.raw.class.getFields();
		for (Field r : raw1) {
			try {
				int id = context.getResources().getIdentifier(r.getName(),
						"raw", context.getPackageName());

				if (r.getName().equals("d010lefum35x01_071_20140725")) { 
					path = AppConfig.SDCARD_FOLDER + "/" + r.getName() + ".bin";
					// try-with-resources closes both streams, even when the copy throws. The
					// exception then reaches the outer catch, which returns "".
					try (BufferedOutputStream bufEcrivain = new BufferedOutputStream(new FileOutputStream(new File(path)));
							BufferedInputStream VideoReader = new BufferedInputStream(context.getResources().openRawResource(id))) {
						byte[] buff = new byte[20 * 1024];
						int len;
						while ((len = VideoReader.read(buff)) > 0) {
							bufEcrivain.write(buff, 0, len);
						}
						bufEcrivain.flush();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
		}
		return path;
    }
	
	
	private boolean checkBtLink() {
		
		return AppContext.landiMPOS.isConnected();
	}
	
  @Override
	public void onClick(View v) {
		
	  switch(v.getId()) {
	  
		case R.id.add_pk_btn:
			
			// add PK
			if (isChainRunning) {
				Tools.showToast(KeyTestLandi.this, getString(R.string.waiting));
				break;
			}
			currBusiness = 0;
			// The flag is set only when the network is available, so a no-network toast leaves the
			// buttons free.
			if (Tools.isNetAvail(this)) {
				isChainRunning = true;

				try {
					// 先读取批次号，再查询可更新的密钥或AID/RID
					startPublicKeyTrans();
				} catch (Exception e) {
					// A synchronous failure is turned into QUERY_FAILED, and that handler message
					// clears isChainRunning again.
					UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, 
							getString(R.string.error_call_dev,":E24"));
				}
			} else {
				Tools.toastNoNetWork(this);
			}
			break;
		
		case R.id.add_aid_btn:
			
			// add AID
			if (isChainRunning) {
				Tools.showToast(KeyTestLandi.this, getString(R.string.waiting));
				break;
			}
			// Same flow as the key button. Only currBusiness differs, and it switches every later
			// step to the AID management codes and parsing.
			currBusiness = 1;
			if (Tools.isNetAvail(this)) {
				isChainRunning = true;

				try {
					// 先读取批次号，再查询可更新的密钥或AID/RID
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
			// read version
			try {
				
				fetchDeviceInfos();
			} catch(Exception e) {
				UIHelper.sendMsgToHandler(handler, READ_DEVICE_RESULT, 
						getString(R.string.error_call_dev,":E26"));
			}
			break;
		case R.id.remote_update_btn:
			// remote update
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Are you sure?");
            builder.setPositiveButton("sure", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                    	// Set before the reader calls start, so the back key is blocked until the
                    	// first firmware message arrives. The catch clears it if remoteUpdate
                    	// throws at once.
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
				
				// A direct synchronous check. An exception is shown through the READ_DEVICE_RESULT
				// path.
				boolean isLinked = checkBtLink();
				resultShow.setText("BT is linked:"+ isLinked);
			} catch (Exception e) {
				
				UIHelper.sendMsgToHandler(handler, READ_DEVICE_RESULT, 
						getString(R.string.error_call_dev,":E261"));
			}
			break;
		
		case R.id.main_head_back: 
				
				// Records the merchant page as the place to return to before this screen closes.
				AppContext.whichPage = NaviPage.MERCHANT;
        		finish();
			break;
	  }
	}
    
  /**
   * Volume keys are consumed and do nothing. Back closes the screen only when no firmware update
   * is running. Other keys get the default handling.
   */
  @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }
		if(KeyEvent.KEYCODE_BACK == keyCode) {
			if(isKeyAction) {
				Tools.showToast(KeyTestLandi.this, getString(R.string.waiting));
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
  @Override
	protected void onDestroy() {
		
		handler = null;
		super.onDestroy();
	}
}
