/*
 * Drives a test screen that loads IC card public keys or IC parameters from the payment host into
 * the connected card reader. It also reads the reader's device info, checks the Bluetooth link and
 * flashes reader firmware from a bundled raw resource. A key or parameter load is a chain of
 * steps: read the batch number from the reader, query the host for the list of entries, download
 * each entry with its own ISO 8583 request on a worker thread, write it into the reader, then send
 * a finish request. Each step posts a message code to the handler, and the handler starts the next
 * step, so the chain advances one message at a time. currBusiness, the index stores, the
 * downloaded data and the counters are shared by these threads and callbacks, and resetData clears
 * them before each run.
 */
package com.bramelin.mobile.ui.landi;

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
import com.bramelin.mobile.A;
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

/**
 * 【测试界面】
 * 
 * 密钥下载测试
 */
public class KeyTestLandi extends Activity implements View.OnClickListener {

	/**
	 * Codes 200 to 202 and 300 carry firmware-update and device-info results to the handler. Like
	 * the chain's intermediate codes, they leave isChainRunning as it is.
	 */
	private static final int KERNAL_UPDATE_SUCCESS = 201;

	private static final int KERNAL_UPDATE_FAILED = 202;

	private static final int KERNAL_UPDATE_ING = 200;

	private static final int READ_DEVICE_RESULT = 300;
	
	/**
	 * The negative codes report MAC and network errors from the worker threads. Receiving any of
	 * them ends a running chain.
	 */
	private static final int MAC_ERROR_PHONE = -2;

	private static final int MAC_ERROR_MSG8583 = -3;

	/**
	 * Three entries to start with. processICPKindex adds a slot here and in icPK for each further
	 * key; slots the query left empty stay null.
	 */
	private String[] indexICPK = new String[3]; // IC公钥上送索引

	/**
	 * Downloaded key data, as hex text with its two-character reply prefix removed. Each key is
	 * stored at the same index as its request entry in indexICPK.
	 */
	private String[] icPK = new String[3]; // IC公钥

	/**
	 * Slot of indexICPK now being downloaded or written. addPKey advances it after each successful
	 * write, and while it is zero processICPK first clears the reader's keys.
	 */
	private int currPKindex = 0;

	/**
	 * A sorted set, so first() hands out entries in string order and an entry returned by several
	 * repeated queries is kept once. downloadICPKorParams removes each entry as it sends it.
	 */
	private TreeSet<String> indexICParams = new TreeSet<String>(); // IC参数上送索引

	/**
	 * Parameter data from the latest download, without its two-character prefix. Only one set is
	 * held at a time, because each is written to the reader before the next download starts.
	 */
	private String icParam; // IC参数

	/**
	 * Zero until the first parameter write of a run has cleared the reader's AID list.
	 * processICParam clears only while it is zero.
	 */
	private int currParamIndex = 0;

	private static final int TIME_OUT = -1;

	/**
	 * 0 runs the public-key chain and 1 the parameter chain. The start buttons set it, and every
	 * later step reads it to pick the network management code, the index store and the finish
	 * toast.
	 */
	private int currBusiness = 0;
	/**
	 * True from a start button press until the chain reports a final result.
	 */
	private boolean isChainRunning = false;

	private static final int IC_PK_PARAM_DNLOD_SUCCESS = 110;

	private static final int IC_PK_PARAM_DNLOD_FAILED = 111;

	/**
	 * Chain step codes: query 100, 101 and 199, download 110 and 111, finish 120 and 121. The
	 * success codes and 199 make the handler start the next step instead of ending the chain.
	 */
	private static final int IC_PK_PARAM_QUERY_SUCCESS = 100;

	private static final int IC_PK_PARAM_QUERY_FAILED = 101;

	private static final int IC_PK_PARAM_QUERY_CONTINUE = 199;

	private static final int IC_PK_PARAM_FINISH_SUCCESS = 120;

	private static final int IC_PK_PARAM_FINISH_FAILED = 121;

	private TextView resultShow;
	
	private TextView prgsText;
	
	private ProgressBar progressBar;

	/**
	 * True while a firmware update is in progress, and onKeyDown refuses the back key while it is
	 * set. The handler clears it on every message and sets it again for each progress message.
	 */
	private boolean isKeyAction = false;

	
	/**
	 * Created on the UI thread while the activity is built. Worker threads and reader callbacks
	 * post their results here, so all view updates and next-step calls run on that one thread.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
		    // Cleared first, so any message other than firmware progress lets the back key work
		    // again. That includes successes, failures and device-info results.
		    isKeyAction = false;
		    // Only the chain's final results end it; the success steps in between keep it running.
		    if (msg.what != IC_PK_PARAM_QUERY_SUCCESS && msg.what != IC_PK_PARAM_QUERY_CONTINUE
		            && msg.what != IC_PK_PARAM_DNLOD_SUCCESS && msg.what != KERNAL_UPDATE_ING
		            && msg.what != KERNAL_UPDATE_SUCCESS && msg.what != KERNAL_UPDATE_FAILED
		            && msg.what != READ_DEVICE_RESULT) {
		        isChainRunning = false;
		    }
			switch (msg.what) {
			// IC_PK_PARAM_QUERY
			case IC_PK_PARAM_QUERY_SUCCESS:
				// The query found entries, so downloading of the first one begins.
				downloadICPKorParams();
				break;
			case IC_PK_PARAM_QUERY_FAILED:
				Tools.showToast(KeyTestLandi.this, "IC_PK_QUERY_FAILED:"
						+ msg.obj);
				break;
			case IC_PK_PARAM_QUERY_CONTINUE:
				// The host signalled that more parameter entries follow, so the query is sent
				// again. New entries add to the set already collected.
				icPKorParamsQuery();
				break;
			case IC_PK_PARAM_DNLOD_FAILED:
				Tools.showToast(KeyTestLandi.this, "IC_PK_DNLOD_FAILED:"
						+ msg.obj);
				// A failed download or reader write drops all collected indexes and data. The next
				// start button press then begins from scratch.
				resetData();
				break;
			case IC_PK_PARAM_DNLOD_SUCCESS:
				// The downloaded entry now goes to the reader: a public key when currBusiness is
				// 0, otherwise a parameter set.
				if (currBusiness == 0) {
					processICPK();
				} else {
					processICParam();
				}
				break;
			case IC_PK_PARAM_FINISH_SUCCESS:
				// resetData runs before the toast so the stored keys and indexes do not outlive
				// the finished chain. currBusiness is kept, so it still picks the right message.
				resetData();
				if (currBusiness == 0) {
					Tools.showToast(KeyTestLandi.this,
							"IC_PK_FINISH_SUCCESS");
				} else {
					Tools.showToast(KeyTestLandi.this,
							"IC_PARAMS_FINISH_SUCCESS");
				}

				break;
			case IC_PK_PARAM_FINISH_FAILED:
				resetData();
				if (currBusiness == 0) {
					Tools.showToast(KeyTestLandi.this,
							"IC_PK_FINISH_FAILED:"
									+ msg.obj);
				} else {
					Tools.showToast(KeyTestLandi.this,
							"IC_PARAMS_FINISH_FAILED:"
									+ msg.obj);
				}
				break;
			case MAC_ERROR_PHONE:
				Tools.showToast(KeyTestLandi.this,
						getString(R.string.error_phone_mac));
				break;
			case MAC_ERROR_MSG8583:
				Tools.showToast(KeyTestLandi.this,
						getString(R.string.error_msg_8583_mac));
				break;
			// Network timeouts from any of the three request threads arrive here. They end the
			// chain but leave the collected data in place until the next start resets it.
			case TIME_OUT:
				Tools.showToast(KeyTestLandi.this, getString(R.string.error_net));
				break;
			case KERNAL_UPDATE_ING:
				// Set again for each progress message, because the handler cleared it at the top.
				isKeyAction = true;
				progressBar.setProgress(msg.arg1);
				progressBar.setMax(msg.arg2);
				
				// Integer percent from the current and total counts passed by the update callback.
				// For example, 512 of 2048 gives 51200 / 2048 = 25 %.
				int progress =  msg.arg1 * 100/msg.arg2;
				prgsText.setText(progress+" %"); //计算进度
				break;
			case KERNAL_UPDATE_SUCCESS: 
				// The label is set to 100% here on completion rather than taken from the last
				// progress message.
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

			}
		}

	};

	/**
	 * 重置公钥、AID等变量。
	 */
	private void resetData() {
		currPKindex = 0;
		// Back to three empty slots. processICPKindex grows both arrays together if a query lists
		// more keys.
		indexICPK = new String[3];
		icPK = new String[3];
		// icParam becomes empty and currParamIndex zero, so the next parameter run clears the
		// reader's AID list before its first write.
		indexICParams.clear();
		icParam = "";
		currParamIndex = 0;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.key_test_layout);
		((TextView) findViewById(R.id.main_head_title)).setText("KEY TEST");

		resultShow = (TextView) findViewById(R.id.result_show_01);
		resultShow.setMovementMethod(ScrollingMovementMethod.getInstance());
		
		prgsText = (TextView) findViewById(R.id.dnld_prgs_text);
		progressBar = (ProgressBar) findViewById(R.id.dnld_prgsbar);
		
		prgsText.setText("0%");
		
		// 检查连接状态
		boolean isAvail = Tools.checkBtLink(DevizeType.M35);

		// If the M35 reader link is not available, the Bluetooth search screen opens on top of
		// this one. This screen still completes its setup underneath.
		if (!isAvail) {
			Intent intent = new Intent(KeyTestLandi.this,
					BtSearchLandi.class);
			startActivity(intent);
		}

		// 设置头部返回
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		// Every button routes to onClick, which switches on the view id.
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.add_pk_btn).setOnClickListener(this);
		findViewById(R.id.add_aid_btn).setOnClickListener(this);
		findViewById(R.id.remote_update_btn).setOnClickListener(this);
		findViewById(R.id.read_version_btn).setOnClickListener(this);
		findViewById(R.id.check_bt_link_status_btn).setOnClickListener(this);
	}

	private void processICPK() {

		//写入IC公钥值
		A.i("write pk:" + icPK[currPKindex]);
		// The stored key is hex text and is turned into raw bytes for the reader.
		final byte[] data = Tools.toByteArray(icPK[currPKindex]);
		
		// Only the first key of a run clears the reader's existing public keys, and the write then
		// starts inside the clear callback, so it waits for the clear to succeed. Later keys are
		// added directly.
		if (currPKindex == 0)
			AppContext.landiMPOS.clearPubKey(new BasicReaderListeners.ClearPubKeysListener() {
				
				@Override
				public void onError(int errCode, String errDesc) {
					 A.e("清除公钥失败:errCode" + errCode + ",msg:" + errDesc);
		             // A failed clear ends the chain as a download failure, which also resets the
		             // collected data.
		             UIHelper.sendMsgToHandler(handler,IC_PK_PARAM_DNLOD_FAILED, getString(R.string.error_call_dev, ":E17"));
				}
				
				@Override
				public void onClearPubKeysSucc() {
					A.i("清除公钥成功");
					addPKey(data);
				}
			});
		else 
			addPKey(data);
	}
	
	
	/**
	 * Writes one key into the reader. The success callback decides whether the chain downloads
	 * another key or sends the finish request.
	 */
	private void addPKey(final byte[] data) {
		AppContext.landiMPOS.addPubKey(data, new BasicReaderListeners.AddPubKeyListener() {
			
			@Override
			public void onError(int errCode, String errDesc) {
				A.e("添加公钥失败:errCode" + errCode + ",msg:" + errDesc);
	            UIHelper.sendMsgToHandler(handler,IC_PK_PARAM_DNLOD_FAILED, getString(R.string.error_call_dev, ":E19#") + errCode);
			}
			
			@Override
			public void onAddPubKeySucc() {
				A.i("添加公钥成功");
				// Example: with three filled slots, writes at index 0, 1 and 2 raise the index to
				// 1, 2 and 3. At 3 the length check fails and the finish request follows.
				currPKindex++;
				// One key is written per filled slot of indexICPK. Each success advances the index
				// and fetches the next key, and the last one triggers the finish message.
				if (currPKindex < indexICPK.length && indexICPK[currPKindex] != null)
					downloadICPKorParams();
				else
					// 完成公钥数据下载
					finishDnlodICPKorParam();
			}
		});
	}

	/**
	 * Writes the single downloaded parameter set held in icParam. The first write of a run clears
	 * the reader's AID list before adding.
	 */
	private void processICParam() {

		A.i("write param:" + icParam);
		// Converted from hex now and captured as a final local for use inside the callback.
		final byte[] data = Tools.toByteArray(icParam);
		
		if (currParamIndex == 0)
			AppContext.landiMPOS.clearAids(new BasicReaderListeners.ClearAidsListener() {
				
				@Override
				public void onError(int errCode, String errDesc) {
					A.e("清除aids失败:errCode" + errCode + ",msg:" + errDesc);
		            UIHelper.sendMsgToHandler(handler,IC_PK_PARAM_DNLOD_FAILED, getString(R.string.error_call_dev, ":E18#") + errCode);
				}
				
				@Override
				public void onClearAidsSucc() {
					A.i("清除aids成功");
					addParam(data);
					// After the first clear succeeds, this makes later parameter writes in the run
					// skip the clear.
					currParamIndex = 1;
				}
			});
		else
			addParam(data);
		
	}
	
	private void addParam(final byte[] data) {
		AppContext.landiMPOS.AddAid(data, new BasicReaderListeners.AddAidListener() {
			
			@Override
			public void onError(int errCode, String errDesc) {
				A.e("添加AID失败:errCode" + errCode + ",msg:" + errDesc);
				UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, getString(R.string.error_call_dev, ":E19#") + errCode);
			}
			
			@Override
			public void onAddAidSucc() {
				A.i("添加AID成功");
				
				// Entries still in the set mean more downloads are needed. Once
				// downloadICPKorParams has removed the last entry, the run finishes.
				if (!indexICParams.isEmpty()) {
					downloadICPKorParams();
				} else {
					// 完成参数数据下载
					finishDnlodICPKorParam();
				}
			}
		});
	}
	
	/**
	 * Reports completion to the host on a worker thread, because the request waits on the network.
	 * It differs from the other requests only in its network management code and in carrying no
	 * switching data.
	 */
	private void finishDnlodICPKorParam() {
		new Thread() {

			public void run() {
				// Same header fields as the query and download requests: terminal, merchant,
				// message type code and the batch number read from the reader.
				ExtendPayBean eb = new ExtendPayBean();
				UnionPayBean ub = new UnionPayBean();
				eb.setTransType(TransType.IC_PK_PARAM_FINISH);
				ub.setCardAcceptorTerminalId(AppContext.getTerminalCode());
				ub.setCardAcceptorId(AppContext.getStoreCode());
				ub.setMsgTypeCode("00");
				ub.setBatchNo(AppContext.batchNo);

				if (currBusiness == 0) {
					// 371 closes a public-key run and 381 closes a parameter run.
					ub.setNetMngInfoCode("371");
				} else {
					ub.setNetMngInfoCode("381");
				}

				eb.setUnionPayBean(ub);

				try {
					// Encodes the message to ISO 8583 bytes and wraps them with the device id,
					// login key, MAC key and operator code. BusinessTransImpl.send then returns
					// the reply or throws.
					byte[] sendData = PosMessageEncoder.encoding(eb, null);
					RequestTransBean reqTransBean = new RequestTransBean();
					reqTransBean.field5 = AppContext.getDevUniqueID();
					reqTransBean.loginKey = AppContext.getLoginKey();
					reqTransBean.macKey = AppContext.getMacKey();
					reqTransBean.operatorCode = AppContext.getOperatorCode();
					reqTransBean.setData(sendData);
					BusinessTransImpl dataTrans = new BusinessTransImpl();
					ResponseTransBean phoneReturnBean = dataTrans
							.send(reqTransBean);

					A.i("debug-31 keyTest,phoneMsgReturnCode:"
							+ phoneReturnBean.responseCode);

					// Two codes are checked. The first is the outer code of the transport reply.
					// If it is 00, the ISO 8583 body is decoded and the host's own response code,
					// shown as f39 in failure text, must also be 00. An outer 01 or 02 gets the
					// MAC error text, and any other outer code gets the generic text.
					if ("00".equals(phoneReturnBean.responseCode)) {
						// 解密
						UnionPayBean retUb = PosMessageDecoder.decoding(
								phoneReturnBean.msg8583, null);

						if ("00".equals(retUb.responseCode)) {// 成功
							
							UIHelper.sendMsgToHandler(handler,IC_PK_PARAM_FINISH_SUCCESS);
						} else {

							A.i("debug-32 keyTest,field39:"
									+ retUb.responseCode);
							UIHelper.sendMsgToHandler(handler,
									IC_PK_PARAM_FINISH_FAILED,
									"dld,f39:"
											+ retUb.responseCode);
						}
					} else if ("01".equals(phoneReturnBean.responseCode)
							|| "02".equals(phoneReturnBean.responseCode)) {
						A.e("debug-33 keyTest...");
						UIHelper.sendMsgToHandler(handler,
								IC_PK_PARAM_FINISH_FAILED, getString(R.string.error_phone_mac));
					} else {
						A.e("debug-34 keyTest");
						UIHelper.sendMsgToHandler(handler,
								IC_PK_PARAM_FINISH_FAILED, getString(R.string.error_other_code));
					}

				} catch (TimeOutException e) {
					// Timeouts and MAC failures post their own codes, which end the chain without
					// resetting data. Any other exception counts as a finish failure.
					A.e("debug-35 keyTest", e);
					UIHelper.sendMsgToHandler(handler,TIME_OUT);
				} catch (MacCheckException e) {
					A.e("debug-36 keyTest", e);
					// errorType 1 maps to the phone-side MAC message, and any other type to the
					// 8583 MAC message.
					if (1 == e.errorType) {
						UIHelper.sendMsgToHandler(handler,MAC_ERROR_PHONE);
					} else {
						UIHelper.sendMsgToHandler(handler,MAC_ERROR_MSG8583);
					}
				} catch (Exception e) {
					A.e("debug-37 keyTest", e);
					UIHelper.sendMsgToHandler(handler,
							IC_PK_PARAM_FINISH_FAILED,
							getString(R.string.error_other_code));
				}
			}
		}.start();
	}

	/**
	 * 下载公钥数据
	 */
	private void downloadICPKorParams() {

		// Each download runs on its own thread. The request carries one index entry as switching
		// data, and the reply's data becomes the next item to write to the reader.
		new Thread() {

			public void run() {
				ExtendPayBean eb = new ExtendPayBean();
				UnionPayBean ub = new UnionPayBean();
				eb.setTransType(TransType.IC_PK_PARAM_DOWNLOAD);
				ub.setCardAcceptorTerminalId(AppContext.getTerminalCode());
				ub.setCardAcceptorId(AppContext.getStoreCode());
				ub.setMsgTypeCode("00");
				ub.setBatchNo(AppContext.batchNo);

				if (currBusiness == 0) {
					ub.setNetMngInfoCode("370");
					// 获取切换数据
					A.i("currPKindex:" + indexICPK[currPKindex]);
					ub.setSwitchingData(indexICPK[currPKindex]);

				} else {
					ub.setNetMngInfoCode("380");


					// 获取切换数据
					if (indexICParams.isEmpty()) {
						UIHelper.sendMsgToHandler(handler,IC_PK_PARAM_DNLOD_FAILED,"no param.");
						return;
					}
					// The smallest remaining entry is sent and removed from the set before the
					// request goes out, so addParam sees an empty set after the last one. An empty
					// set at this point fails the chain with the text "no param.".
					String currParamdIndex = indexICParams.first();
					A.i("currParamdIndex:" + currParamdIndex);
					ub.setSwitchingData(currParamdIndex);
					indexICParams.remove(currParamdIndex);
				}

				eb.setUnionPayBean(ub);

				try {
					byte[] sendData = PosMessageEncoder.encoding(eb, null);
					RequestTransBean reqTransBean = new RequestTransBean();
					reqTransBean.field5 = AppContext.getDevUniqueID();
					reqTransBean.loginKey = AppContext.getLoginKey();
					reqTransBean.macKey = AppContext.getMacKey();
					reqTransBean.operatorCode = AppContext.getOperatorCode();
					reqTransBean.setData(sendData);
					BusinessTransImpl dataTrans = new BusinessTransImpl();
					ResponseTransBean phoneReturnBean = dataTrans
							.send(reqTransBean);

					A.i("debug-1 keyTest,phoneMsgReturnCode:"
							+ phoneReturnBean.responseCode);

					// Same two-level response check as the finish request, with failures reported
					// as download failures.
					if ("00".equals(phoneReturnBean.responseCode)) {
						// 解密
						UnionPayBean retUb = PosMessageDecoder.decoding(
								phoneReturnBean.msg8583, null);

						if ("00".equals(retUb.responseCode)) {// 成功
							// 获取公钥数据并切分串数据

							String keyinfo = retUb.getSwitchingData();
							if (keyinfo != null) {
								if (currBusiness == 0) {
									// Only reply data starting with "31" is accepted. The two
									// prefix characters are dropped and the rest is stored in the
									// current key slot.
									if (keyinfo.startsWith("31")) {
										icPK[currPKindex] = keyinfo.substring(
												2, keyinfo.length());
										UIHelper.sendMsgToHandler(handler,IC_PK_PARAM_DNLOD_SUCCESS);
									} else {
										UIHelper.sendMsgToHandler(handler,
												IC_PK_PARAM_DNLOD_FAILED,
												"no pk. curr index:"
														+ currPKindex);
									}
								} else {
									if (keyinfo.startsWith("31")) {
										// Same prefix check for parameters. The result replaces
										// icParam, which holds only one set at a time.
										icParam = keyinfo.substring(2,
												keyinfo.length());
										UIHelper.sendMsgToHandler(handler,IC_PK_PARAM_DNLOD_SUCCESS);
									} else {
										UIHelper.sendMsgToHandler(handler,
												IC_PK_PARAM_DNLOD_FAILED,
												"no pk. curr index:"
														+ currPKindex);
									}
								}
							} else {
								UIHelper.sendMsgToHandler(handler,IC_PK_PARAM_DNLOD_FAILED,"no pk.. curr index:"
												+ currPKindex);
							}
						} else {

							A.i("debug-12 keyTest,field39:"
									+ retUb.responseCode);
							UIHelper.sendMsgToHandler(handler,IC_PK_PARAM_DNLOD_FAILED,"dld,f39:"
											+ retUb.responseCode);
						}
					} else if ("01".equals(phoneReturnBean.responseCode)
							|| "02".equals(phoneReturnBean.responseCode)) {
						A.e("debug-13 keyTest...");
						UIHelper.sendMsgToHandler(handler,IC_PK_PARAM_DNLOD_FAILED,getString(R.string.error_phone_mac));
					} else {
						A.e("debug-14 keyTest");
						UIHelper.sendMsgToHandler(handler,IC_PK_PARAM_DNLOD_FAILED,getString(R.string.error_other_code));
					}

				} catch (TimeOutException e) {
					A.e("debug-15 keyTest", e);
					UIHelper.sendMsgToHandler(handler,TIME_OUT);
				} catch (MacCheckException e) {
					A.e("debug-16 keyTest", e);
					if (1 == e.errorType) {
						UIHelper.sendMsgToHandler(handler,MAC_ERROR_PHONE);
					} else {
						UIHelper.sendMsgToHandler(handler,MAC_ERROR_MSG8583);
					}
				} catch (Exception e) {
					A.e("debug-17 keyTest", e);
					UIHelper.sendMsgToHandler(handler,IC_PK_PARAM_DNLOD_FAILED,getString(R.string.error_other_code));
				}
			}
		}.start();
	}

	/**
	 * 开始公钥数据交易
	 */
	private void startPublicKeyTrans() {
		
		// Both start buttons enter here. The chain first reads user data from the reader, and only
		// a successful read goes on to the query.
		AppContext.landiMPOS.getUserData(0, new BasicReaderListeners.GetUserDataListener() {

			@Override
			public void onError(int errCode, String errDesc) {
				A.i("流水批次获取失败：code:" + errCode + "msg" + errDesc);
				UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, getString(R.string.error_call_dev, ":E20#") + errCode);
			}

			@Override
			public void onGetUserDataSucc(String userData) {
				// The first six characters become AppContext.batchNo, which every later request of
				// this run carries.
				AppContext.batchNo = userData.substring(0, 6);
				// The query is started off the callback thread, and icPKorParamsQuery starts its
				// own worker thread as well.
				new Thread() {

					public void run() {
						icPKorParamsQuery();
					}
				}.start();
			}
		}, 60 * 100);
		
	}

	/**
	 * 发送公钥交易信息
	 */
	private void icPKorParamsQuery() {

		// Asks the host which entries exist, using network management code 372 for keys or 382 for
		// parameters, with the same fixed switching data each time. The prefix of the reply's data
		// chooses the next step.
		new Thread() {

			public void run() {
				ExtendPayBean eb = new ExtendPayBean();
				UnionPayBean ub = new UnionPayBean();
				eb.setTransType(TransType.IC_PK_PARAM_QUERY);
				ub.setCardAcceptorTerminalId(AppContext.getTerminalCode());
				ub.setCardAcceptorId(AppContext.getStoreCode());
				ub.setMsgTypeCode("00");
				ub.setBatchNo(AppContext.batchNo);

				if (currBusiness == 0) {
					ub.setNetMngInfoCode("372");
				} else {
					ub.setNetMngInfoCode("382");
				}

				ub.setSwitchingData("313030");
				eb.setUnionPayBean(ub);


				try {
					byte[] sendData = PosMessageEncoder.encoding(eb, null);
					RequestTransBean reqTransBean = new RequestTransBean();
					reqTransBean.field5 = AppContext.getDevUniqueID();
					reqTransBean.loginKey = AppContext.getLoginKey();
					reqTransBean.macKey = AppContext.getMacKey();
					reqTransBean.operatorCode = AppContext.getOperatorCode();
					reqTransBean.setData(sendData);
					BusinessTransImpl dataTrans = new BusinessTransImpl();
					ResponseTransBean phoneReturnBean = dataTrans
							.send(reqTransBean);

					A.i("debug-1 keyTest,phoneMsgReturnCode:"
							+ phoneReturnBean.responseCode);

					if ("00".equals(phoneReturnBean.responseCode)) {
						// 解密
						UnionPayBean retUb = PosMessageDecoder.decoding(
								phoneReturnBean.msg8583, null);

						if ("00".equals(retUb.responseCode)) {// 成功

							String keyinfo = retUb.getSwitchingData();
							if (keyinfo != null) {
								if (currBusiness == 0) {
									// Keys: a "31" prefix means the list is complete. Its entries
									// fill indexICPK from slot 0, and the download starts.
									if (keyinfo.startsWith("31")) {

										processICPKindex(keyinfo);

										UIHelper.sendMsgToHandler(handler,IC_PK_PARAM_QUERY_SUCCESS);
									} else {
										// no ic.
										UIHelper.sendMsgToHandler(handler,IC_PK_PARAM_QUERY_FAILED,"no pk.");
									}
								} else {
									// Parameters: "31" or "33" means collect the entries and start
									// downloading. "32" means collect them and query again. Both
									// add to the same set, so a list split over several replies
									// builds up across queries.
									if (keyinfo.startsWith("31")
											|| keyinfo.startsWith("33")) {

										processICParamIndex(keyinfo);

										// 通知下载公钥数据
										UIHelper.sendMsgToHandler(handler,IC_PK_PARAM_QUERY_SUCCESS);
									} else if (keyinfo.startsWith("32")) {

										processICParamIndex(keyinfo);
										// 重复查询
										UIHelper.sendMsgToHandler(handler,IC_PK_PARAM_QUERY_CONTINUE);
									} else {
										UIHelper.sendMsgToHandler(handler,IC_PK_PARAM_QUERY_FAILED,"no param.");
									}
								}
							} else {
								// no ic..
								UIHelper.sendMsgToHandler(handler,IC_PK_PARAM_QUERY_FAILED,"no pk..");
							}
						} else {

							A.i("debug-2 keyTest,field39:"
									+ retUb.responseCode);
							// The failure text carries the host response code from the decoded
							// body.
							UIHelper.sendMsgToHandler(handler,IC_PK_PARAM_QUERY_FAILED,"f39:"
											+ retUb.responseCode);
						}
					} else if ("01".equals(phoneReturnBean.responseCode)
							|| "02".equals(phoneReturnBean.responseCode)) {
						A.e("debug-3 keyTest...");
						UIHelper.sendMsgToHandler(handler,IC_PK_PARAM_QUERY_FAILED,getString(R.string.error_phone_mac));
					} else {
						A.e("debug-4 keyTest");
						UIHelper.sendMsgToHandler(handler,IC_PK_PARAM_QUERY_FAILED,getString(R.string.error_other_code));
					}

				} catch (TimeOutException e) {
					A.e("debug-5 keyTest", e);
                    UIHelper.sendMsgToHandler(handler,TIME_OUT);
				} catch (MacCheckException e) {
					A.e("debug-6 keyTest", e);
					if (1 == e.errorType) {
						UIHelper.sendMsgToHandler(handler,MAC_ERROR_PHONE);
					} else {
						UIHelper.sendMsgToHandler(handler,MAC_ERROR_MSG8583);
					}
				} catch (Exception e) {
					A.e("debug-7 keyTest", e);
					UIHelper.sendMsgToHandler(handler,IC_PK_PARAM_QUERY_FAILED,getString(R.string.error_other_code));
				}
			}
		}.start();
	}

	/**
	 * Rebuilds one request entry per key from the TLV list that follows the two-character prefix.
	 * Each 9F06 item is written back with its tag and a fixed length field, then each 9F22 item
	 * the same way, and the 9F22 item closes the entry. For example, items 9F06=A, 9F22=B, 9F06=C,
	 * 9F22=D give slot 0 "9F0605A9F2201B" and slot 1 "9F0605C9F2201D".
	 */
	private void processICPKindex(String keyinfo) {
		List<TlvModel> list = TlvTools.builderTlvList(keyinfo.substring(2, keyinfo.length()));
		
		int i = 0;
		StringBuilder sb = new StringBuilder();
		for (TlvModel tm : list) {
			if ("9F06".equals(tm.getTag())) {
				sb.append("9F0605");
				sb.append(tm.getValue());
			}

			if ("9F22".equals(tm.getTag())) {
				sb.append("9F2201");
				sb.append(tm.getValue());
				// A fourth key (i = 3) grows both arrays to length 4, so icPK keeps a slot for
				// every index entry. The arrays only grow here and shrink only through resetData.
				if (i >= indexICPK.length) {
					indexICPK = Arrays.copyOf(indexICPK, i + 1);
					icPK = Arrays.copyOf(icPK, i + 1);
				}
				indexICPK[i] = sb.toString();
				i++;
				sb = new StringBuilder();
			}
		}
		
		A.i("indexICPK[]:" + Arrays.toString(indexICPK));
	}

	/**
	 * Splits the data after its two-character prefix on the 9F06 tag and adds each piece back,
	 * with the tag in front, as one parameter entry. For example, two prefix characters followed
	 * by "9F06X9F06Y" split into "", "X" and "Y", which adds "9F06X" and "9F06Y". A piece
	 * containing 11223344 is skipped.
	 */
	private void processICParamIndex(String paramInfo) {

		String[] values = paramInfo.substring(2, paramInfo.length()).split("9F06");

		for (int i = 0; i < values.length; i++) {

			// Drops the leading empty piece that split produces when the data starts with 9F06.
			if (!"".equals(values[i]) && values[i] != null) {
				if (!values[i].contains("11223344")) {
					indexICParams.add("9F06" + values[i]);
				}
			}
		}
		
		A.i("indexICParams[]:" + indexICParams.toString());
	}

	/**
	 * Reads device info from the reader. Success and failure both reach the handler as
	 * READ_DEVICE_RESULT text for resultShow, which does not end a running chain.
	 */
	private void fetchDeviceInfos() {

		AppContext.landiMPOS.getDeviceInfo(new BasicReaderListeners.GetDeviceInfoListener() {

			@Override
			public void onError(int errCode, String errDesc) {
				// 错误
				A.e("getDeviceInfo,errorcode:" + errCode
						+ ",msg:" + errDesc);
				UIHelper.sendMsgToHandler(handler,READ_DEVICE_RESULT, getString(R.string.error_call_dev, ":E21#") + errCode);
			}

			@Override
			public void onGetDeviceInfoSucc(MPosDeviceInfo deviceInfo) {
				// 成功
				UIHelper.sendMsgToHandler(handler,READ_DEVICE_RESULT, makeDeviceInfo(deviceInfo));
			}
		});

	}

	/**
	 * Joins the device info fields as name:value pairs, one per line, with no separator after the
	 * last pair.
	 */
	private String makeDeviceInfo(MPosDeviceInfo deviceInfo) {

		StringBuffer sb = new StringBuffer();

		sb.append("userSoftVer:").append(deviceInfo.userSoftVer).append(",\n");
		sb.append("bootSoftVer:").append(deviceInfo.bootSoftVer).append(",\n");
		sb.append("clientSN:").append(deviceInfo.clientSN).append(",\n");
		sb.append("ctrlSoftVer:").append(deviceInfo.ctrlSoftVer).append(",\n");
		sb.append("deviceSN:").append(deviceInfo.deviceSN).append(",\n");
		sb.append("filesysSoftVer:").append(deviceInfo.filesysSoftVer).append(",\n");
		sb.append("hardwareSN:").append(deviceInfo.hardwareSN).append(",\n");
		sb.append("hardwareVer:").append(deviceInfo.hardwareVer).append(",\n");
		sb.append("pinpadSN:").append(deviceInfo.pinpadSN).append(",\n");
		sb.append("productModel:").append(deviceInfo.productModel).append(",\n");
		sb.append("productType:").append(deviceInfo.productType);

		return sb.toString();
	}

	/**
	 * Runs three steps, each started from the previous step's success: copy the firmware resource
	 * to a file, switch the reader into firmware update mode, then send the file with
	 * updateFirmware. Any failure posts KERNAL_UPDATE_FAILED with its own error code text.
	 */
	private void remoteUpdate() {
		final String path = copyResToSdcard(getApplicationContext());
		// An empty path means the resource was not found or the copy threw, so the reader is not
		// touched.
		if ("".equals(path)) {
			UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_FAILED, getString(R.string.error_call_dev, ":E25"));
			return;
		}
		AppContext.landiMPOS.enterFirmwareUpdateMode(new BasicReaderListeners.EnterFirmwareUpdateModeListener() {
			
			@Override
			public void onError(int errCode, String errDesc) {
				// 错误
				A.e("enterFirmwareUpdateMode,errorcode:" + errCode
						+ ",msg:" + errDesc);
				UIHelper.sendMsgToHandler(handler,KERNAL_UPDATE_FAILED,getString(R.string.error_call_dev, ":E22#") + errCode);
			}
			
			@Override
			public void onEnterFirmwareUpdateModeSucc() {
				// 成功
				AppContext.landiMPOS.updateFirmware(path,
						new DownloadCallback() {

							@Override
							public void onDownloadError(int code) {
								// 出错
								A.e("onDownloadError,errorcode:"
										+ code);
								UIHelper.sendMsgToHandler(handler,KERNAL_UPDATE_FAILED,getString(R.string.error_call_dev, ":E23#") + code);

							}

							@Override
							public void onDownloadComplete() {
								// 下载完成
								A.i("onDownloadComplete...");
								UIHelper.sendMsgToHandler(handler,KERNAL_UPDATE_SUCCESS);
							}

							// Each progress callback posts current and total, which the handler
							// reads as arg1 and arg2.
							@Override
							public void onDownloadProgress(int current, int total) {
								// 下载进度
								UIHelper.sendMsgToHandler(handler,KERNAL_UPDATE_ING, current, total);
							}
						});
			}
		});
	}

	/**
	 * Finds the raw resource with the fixed firmware name by reflection over R.raw and copies it
	 * into SDCARD_FOLDER as that name plus ".bin", in 20480-byte chunks. It returns the file path,
	 * or "" when no field has that name or any step throws. Try-with-resources closes both
	 * streams.
	 */
	public static String copyResToSdcard(Context context) {
		
		Field[] rawFields = R.raw.class.getFields();
		String path = "";
		for (Field f : rawFields) {
			try {
				// The identifier is looked up for every field, but only the field with the
				// matching name is opened and copied.
				int id = context.getResources().getIdentifier(f.getName(),
						"raw", context.getPackageName());
				if (f.getName().equals("d010lefum35x01_071_20140725")) {
					path = AppConfig.SDCARD_FOLDER + "/" + f.getName() + ".bin";
					try (BufferedOutputStream bufEcrivain = new BufferedOutputStream(new FileOutputStream(new File(path)));
							BufferedInputStream VideoReader = new BufferedInputStream(context.getResources().openRawResource(id))) {
						int lenght = 0;
						byte[] buff = new byte[20480];
						// read returns -1 at the end of the stream, and the loop stops on any
						// result that is not above zero.
						while ((lenght = VideoReader.read(buff)) > 0) {
							bufEcrivain.write(buff, 0, lenght);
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

	/**
	 * Asks the reader object for its live state, which is a different check from the one onCreate
	 * makes.
	 */
	private boolean checkBtLink() {

		return AppContext.landiMPOS.isConnected();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_pk_btn:
			// Pressing either start button during a run only shows a waiting toast, so the shared
			// fields are not reset under a running chain.
			if (isChainRunning) {
				Tools.showToast(KeyTestLandi.this, getString(R.string.waiting));
				break;
			}
			currBusiness = 0;
			// currBusiness is set before resetData and before any thread starts, because every
			// later step reads it.
			resetData();

			if (Tools.isNetAvail(KeyTestLandi.this)) {
				// Set only when a request can go out. With no network, the toast shows and the
				// flag stays false.
				isChainRunning = true;
				try {
					
					startPublicKeyTrans();

				} catch (Exception e) {
					// An exception thrown while starting is posted as a query failure, which
					// clears isChainRunning.
					UIHelper.sendMsgToHandler(handler,IC_PK_PARAM_QUERY_FAILED, getString(R.string.error_call_dev, ":E24"));
				}
			} else {
				Tools.toastNoNetWork(KeyTestLandi.this);
			}

			break;
		case R.id.add_aid_btn:
			if (isChainRunning) {
				Tools.showToast(KeyTestLandi.this, getString(R.string.waiting));
				break;
			}
			currBusiness = 1;
			resetData();

			if (Tools.isNetAvail(KeyTestLandi.this)) {
				isChainRunning = true;
				try {
					startPublicKeyTrans();
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler,IC_PK_PARAM_QUERY_FAILED, getString(R.string.error_call_dev, ":E24"));
				}
			} else {
				Tools.toastNoNetWork(KeyTestLandi.this);
			}

			break;
		case R.id.read_version_btn:
			try {
				fetchDeviceInfos();
			} catch (Exception e) {
				UIHelper.sendMsgToHandler(handler,READ_DEVICE_RESULT, getString(R.string.error_call_dev, ":E26"));
			}

			break;
		case R.id.remote_update_btn:

			// The firmware update starts only after confirmation in a dialog that has a single
			// positive button.
			AlertDialog.Builder builder = new AlertDialog.Builder(
					KeyTestLandi.this);
			builder.setTitle("Are you sure?");
			builder.setPositiveButton("sure",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							try {
								// Set before starting so the back key is blocked as soon as the
								// update begins. It is reset if the start throws.
								isKeyAction = true;
								remoteUpdate();
							} catch (Exception e) {
								isKeyAction = false;
								UIHelper.sendMsgToHandler(handler,KERNAL_UPDATE_FAILED, getString(R.string.error_call_dev, ":E25"));

							}
						}
					});
			builder.create();
			builder.show();

			break;
		case R.id.check_bt_link_status_btn:
			try {
				// Updates resultShow directly, without going through the handler, because onClick
				// already runs on the UI thread.
				boolean isLinked = checkBtLink();
				resultShow.setText("BT is linked:" + isLinked);

				A.i("BT is Linked:" + isLinked);
			} catch (Exception e) {
				UIHelper.sendMsgToHandler(handler,READ_DEVICE_RESULT, getString(R.string.error_call_dev, ":E261"));
			}

			break;
		case R.id.main_head_back:

			// Records the merchant page as the one to show before leaving this screen.
			AppContext.whichPage = NaviPage.MERCHANT;
			finish();

			break;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed and ignored. Back finishes the screen unless a firmware update
		// has set isKeyAction. Other keys get the default handling.
		boolean flag = true;

		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {// 返回
           
		    if(isKeyAction) {
		        Tools.showToast(KeyTestLandi.this, getString(R.string.waiting));
		    } else {
              finish();
		    }
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;

	}
	@Override
	protected void onDestroy() {
		
		handler = null;

		super.onDestroy();
		
	}

}
