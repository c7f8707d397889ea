/*
 * A test screen for a card reader. It downloads IC public keys or IC parameters from the host into
 * the reader, reads device info, checks the Bluetooth link, and pushes a firmware image stored as
 * a raw resource. A key or parameter run is a chain of steps. The batch number is read from the
 * reader, then a query returns the indices, then each index is downloaded on a worker thread and
 * written to the reader, and a finish request closes the run. Every thread and reader callback
 * reports only by posting to the handler, which starts the next step. The steps share
 * currBusiness, the index fields and the two guard flags.
 */
package com.lansavex.bramelin.mobile.ui.mf;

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
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.AppConfig;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.client.bean.request.RequestTransBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.lansavex.bramelin.mobile.client.business.BusinessTransImpl;
import com.lansavex.bramelin.mobile.client.core.TimeOutException;
import com.lansavex.bramelin.mobile.iso8583.ExtendPayBean;
import com.lansavex.bramelin.mobile.iso8583.PosMessageDecoder;
import com.lansavex.bramelin.mobile.iso8583.PosMessageEncoder;
import com.lansavex.bramelin.mobile.iso8583.UnionPayBean;
import com.lansavex.bramelin.mobile.iso8583.utils.MacCheckException;
import com.lansavex.bramelin.mobile.iso8583.utils.TlvModel;
import com.lansavex.bramelin.mobile.iso8583.utils.TlvTools;
import com.lansavex.bramelin.mobile.iso8583.utils.TransType;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.lansavex.bramelin.mobile.utils.vo.MeNaviPage;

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
	 * The negative codes report transport and MAC failures from any of the three request kinds.
	 * They are not in the handler's continue list, so each one ends the chain.
	 */
	private static final int MAC_ERROR_MSG8583 = -3;
	private static final int MAC_ERROR_PHONE = -2;
	private static final int TIME_OUT = -1;
	/**
	 * Failure codes for the query, download and finish steps. Each is one more than the matching
	 * success code below.
	 */
	private static final int IC_PK_PARAM_QUERY_FAILED = 101;
	private static final int IC_PK_PARAM_DNLOD_FAILED = 111;
	private static final int IC_PK_PARAM_FINISH_FAILED = 121;
	
	private static final int IC_PK_PARAM_QUERY_SUCCESS = 100;
	private static final int IC_PK_PARAM_DNLOD_SUCCESS = 110;
	private static final int IC_PK_PARAM_FINISH_SUCCESS = 120;
	/**
	 * Makes the handler send another query, for a parameter reply that says more indices follow.
	 */
	private static final int IC_PK_PARAM_QUERY_CONTINUE = 199;
	/**
	 * Carries display text for resultShow. It does not end a running chain.
	 */
	private static final int READ_DEVICE_RESULT = 300;

	// for remote update
	private static final int KERNAL_UPDATE_ING = 200;
	private static final int KERNAL_UPDATE_SUCCESS = 201;
	private static final int KERNAL_UPDATE_FAILED = 202;

	/**
	 * prgsText and progressBar show firmware update progress. resultShow shows device info, link
	 * status and update results.
	 */
	private TextView prgsText;
	private ProgressBar progressBar;
	private TextView resultShow;

	/**
	 * Set by the two start buttons before a run. The worker threads read it to pick the request
	 * codes, and the handler reads it to route download results.
	 */
	private int currBusiness = 0; // 0-公钥，1-参数
	/**
	 * True from a start button press until the chain reports a final result.
	 */
	private boolean isChainRunning = false;
	
	/**
	 * Request index strings for public keys, filled by processICPKindex. It starts with three
	 * slots and grows when the query lists more. A null slot after the last entry tells addPKey
	 * the list has ended.
	 */
	private String[] indexICPK = new String[3];
	/**
	 * Downloaded key payloads, parallel to indexICPK. Both arrays are resized together, so they
	 * always have the same length.
	 */
	private String[] icPK = new String[3]; 
	/**
	 * Position in indexICPK and icPK for the key being downloaded or written.
	 */
	private int currPKindex = 0;
	// 加入set集合主要为了过滤重复，方便下载
	private TreeSet<String> indexICParams = new TreeSet<String>();
	/**
	 * Only one parameter payload is held at a time, because each one is written to the reader
	 * before the next download starts.
	 */
	private String icParam;
	/**
	 * 0 means the reader's AID list has not yet been cleared in this run.
	 */
	private int currParamIndex = 0;
	/**
	 * Blocks the back key during a firmware update. Every message clears it and only
	 * KERNAL_UPDATE_ING sets it again, so the final update result re-enables back.
	 */
	private boolean isKeyAction = false;
	/**
	 * Created without an explicit Looper, so it binds to the thread that builds the activity, the
	 * main thread. The UI updates below therefore run on that thread even when worker threads post
	 * the messages.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			isKeyAction = false;
			// Only the chain's final results end it; the success steps in between keep it running.
			if (msg.what != IC_PK_PARAM_QUERY_SUCCESS && msg.what != IC_PK_PARAM_QUERY_CONTINUE
					&& msg.what != IC_PK_PARAM_DNLOD_SUCCESS && msg.what != KERNAL_UPDATE_ING
					&& msg.what != KERNAL_UPDATE_SUCCESS && msg.what != KERNAL_UPDATE_FAILED
					&& msg.what != READ_DEVICE_RESULT) {
				isChainRunning = false;
			}
			switch (msg.what) {
			case TIME_OUT:
				MeTools.showToast(KeyTestLandi.this,
						getString(R.string.error_net));
				break;
			case MAC_ERROR_PHONE:
				MeTools.showToast(KeyTestLandi.this,
						getString(R.string.error_phone_mac));
				break;
			case MAC_ERROR_MSG8583:
				MeTools.showToast(KeyTestLandi.this,
						getString(R.string.error_msg_8583_mac));
				break;
			// No resetData here; the next start press resets all run state before anything else.
			case IC_PK_PARAM_QUERY_FAILED:
				MeTools.showToast(KeyTestLandi.this, "IC_PK_QUERY_FAILED:"+(String)msg.obj);
				break;
			case IC_PK_PARAM_DNLOD_FAILED:
				MeTools.showToast(KeyTestLandi.this, "IC_PK_DNLOD_FAILED:"+(String)msg.obj);
				resetData();
				break;
			case IC_PK_PARAM_FINISH_FAILED:
				resetData();
				if (currBusiness == 0) {
					MeTools.showToast(KeyTestLandi.this, "IC_PK_FINISH_FAILED:"+(String)msg.obj);
				} else {
					MeTools.showToast(KeyTestLandi.this, "IC_PARAMS_FINISH_FAILED:"+(String)msg.obj);
				}
				break;
			// The query has filled the index fields, so the first download begins.
			case IC_PK_PARAM_QUERY_SUCCESS:
				downloadICPKorParams();
				break;
			case IC_PK_PARAM_DNLOD_SUCCESS:
				if (currBusiness == 0) {
					processICPK();
				} else {
					processICParam();
				}
				break;
			case IC_PK_PARAM_FINISH_SUCCESS:
				resetData();
				if (currBusiness == 0) {
					MeTools.showToast(KeyTestLandi.this, "IC_PK_FINISH_SUCCESS");
				} else {
					MeTools.showToast(KeyTestLandi.this, "IC_PARAMS_FINISH_SUCCESS");
				}
				break;
			// The indices from the last reply are already in the set, and the TreeSet drops any
			// duplicates from the new reply.
			case IC_PK_PARAM_QUERY_CONTINUE:
				icPKorParamsQuery();
				break;
			case READ_DEVICE_RESULT:
				resultShow.setText((String) msg.obj);
				break;
			case KERNAL_UPDATE_ING:
				isKeyAction = true;
				progressBar.setProgress(msg.arg1);
				progressBar.setMax(msg.arg2);
				// The percentage is taken from the raw counts. For example, arg1 512 and arg2 2048
				// give 512*100/2048 = 25, shown as "25 %".
				int progress = msg.arg1 * 100 / msg.arg2;
				prgsText.setText(progress + " %");
				break;
			case KERNAL_UPDATE_SUCCESS:
				prgsText.setText("100%");
				resultShow.setText("kernal update success");
				resultShow.invalidate();
				break;
			case KERNAL_UPDATE_FAILED:
				resultShow.setText("kernal update failed, code:" + (String) msg.obj);
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * Clears all per-run download state. It is called on both finish success and finish failure,
	 * and before each new run, so a new button press never continues an old run.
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
		setContentView(R.layout.me_key_test_layout);
		((TextView) findViewById(R.id.main_head_title)).setText("KEY TEST");

		resultShow = (TextView) findViewById(R.id.result_show_01);
		resultShow.setMovementMethod(ScrollingMovementMethod.getInstance());

		prgsText = (TextView) findViewById(R.id.dnld_prgs_text);
		progressBar = (ProgressBar) findViewById(R.id.dnld_prgsbar);
		prgsText.setText("0%");

		// 连接蓝牙刷
		if (!MeTools.checkBtLink(MeDevizeType.M35)) {
			Intent intent = new Intent(KeyTestLandi.this, BtSearchMF.class);
			startActivity(intent);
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
	 * Converts the current hex payload to bytes, then writes it to the reader. For the first key
	 * of a run, all keys on the reader are cleared first, so the reader ends up holding only this
	 * run's keys.
	 */
	private void processICPK() {
		// The conversion happens before the asynchronous clear, so the callback can use the
		// captured final array.
		final byte[] data = MeTools.toByteArray(icPK[currPKindex]);
		if (currPKindex == 0) {
			AppContext.landiMPOS.clearPubKey(new BasicReaderListeners.ClearPubKeysListener() {
				@Override
				public void onError(int errCode, String errDesc) {
					MeA.e("清除公钥失败:errCode" + errCode + ",msg:" + errDesc);
					// 清除公钥错误码 111
					UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED,  getString(R.string.error_call_dev, ":E17"));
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
	 * Writes one key to the reader. On success it moves to the next index or, after the last one,
	 * to the finish request. A reader error posts a download failure, which ends the chain and
	 * resets the state.
	 */
	private void addPKey(final byte[] data) {		
		AppContext.landiMPOS.addPubKey(data, new BasicReaderListeners.AddPubKeyListener() {
			@Override
			public void onError(int errCode, String errDesc) {
				MeA.e("添加公钥失败:errCode" + errCode + ",msg:" + errDesc);
				// 添加公钥失败码 111
				UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED,
						getString(R.string.error_call_dev, ":E19#") + errCode);
			}
			@Override
			public void onAddPubKeySucc() {
				// The run handles every index stored in indexICPK. After the last one is written,
				// the finish request is sent instead of another download.
				currPKindex++;
				// Example: a query listing two indices leaves [a, b, null]. After b is written,
				// currPKindex is 2 and that slot is null, so the run finishes. With five indices
				// the arrays have length 5, and reaching index 5 finishes the run.
				if (currPKindex < indexICPK.length && indexICPK[currPKindex] != null) {
					downloadICPKorParams();
				} else {
					finishDnlodICPKorParam();
				}
			}
		});
	}

	/**
	 * Works like processICPK but for parameters. The reader's AID list is cleared once per run,
	 * and currParamIndex records that the clear has been done.
	 */
	private void processICParam() {
		final byte[] data = MeTools.toByteArray(icParam);
		if (currParamIndex == 0) {
			AppContext.landiMPOS.clearAids(new BasicReaderListeners.ClearAidsListener() {
				@Override
				public void onError(int errCode, String errDesc) {
					MeA.e("清除aids失败:errCode" + errCode + ",msg:" + errDesc);
					// 获取清除Aids错误码 111
					UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED,
							getString(R.string.error_call_dev, ":E18#") + errCode);
				}
				@Override
				public void onClearAidsSucc() {
					addParam(data);
					// Later payloads in this run see 1 and skip the clear.
					currParamIndex = 1;
				}
			});
		} else {
			addParam(data);
		}
	}

	/**
	 * Writes one parameter to the reader. Since each download removes its index from the set, an
	 * empty set after a write means every index has been sent and the finish request follows.
	 */
	private void addParam(byte[] data) {
		AppContext.landiMPOS.AddAid(data, new BasicReaderListeners.AddAidListener() {
			@Override
			public void onError(int errCode, String errDesc) {
				MeA.e("添加AID失败:errCode" + errCode + ",msg:" + errDesc);
				UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, getString(R.string.error_call_dev, ":E19#") + errCode);
			}
			@Override
			public void onAddAidSucc() {
				if (!indexICParams.isEmpty()) {
					downloadICPKorParams();
				} else {
					finishDnlodICPKorParam();
				}
			}
		});
	}
	
	/**
	 * Sends the finish request on a new thread and waits for the reply there. The request uses 371
	 * for keys and 381 for parameters. Success needs "00" at two levels: the transport response
	 * code, then the response code inside the decoded message (reported as f39).
	 */
	private void finishDnlodICPKorParam() {
		new Thread() {
			;
			public void run() {
				ExtendPayBean extendPayBean = new ExtendPayBean();
				UnionPayBean unionPayBean = new UnionPayBean();

				extendPayBean.setTransType(TransType.IC_PK_PARAM_FINISH);
				unionPayBean.setCardAcceptorTerminalId(AppContext
						.getTerminalCode());
				unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
				unionPayBean.setMsgTypeCode("00");
				unionPayBean.setBatchNo(AppContext.batchNo);
				if (currBusiness == 0) {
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
					ResponseTransBean responseTransBean = businessTransImpl
							.send(requestTransBean);
					// Only a transport "00" carries a message that can be decoded. The codes "01"
					// and "02" are reported with the phone MAC error text, and any other code with
					// the generic text.
					if ("00".equals(responseTransBean.responseCode)) {
						UnionPayBean resUnionPayBean = PosMessageDecoder
								.decoding(responseTransBean.msg8583, null);
						if ("00".equals(resUnionPayBean.responseCode)) {
							UIHelper.sendMsgToHandler(handler,
									IC_PK_PARAM_FINISH_SUCCESS);
						} else {
							UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_FINISH_FAILED, "dld,f39:" + resUnionPayBean.responseCode);
						}
					} else if ("01".equals(responseTransBean.responseCode)
							|| "02"
									.equals(responseTransBean.responseCode)) {
						MeA.e("debug-33 keyTest...");
						UIHelper.sendMsgToHandler(handler,
								IC_PK_PARAM_FINISH_FAILED,
								getString(R.string.error_phone_mac));
					} else {
						MeA.e("debug-34 keyTest");
						UIHelper.sendMsgToHandler(handler,
								IC_PK_PARAM_FINISH_FAILED,
								getString(R.string.error_other_code));
					}
				} catch (TimeOutException e) {
					MeA.e("debug-35 keyTest", e);
					UIHelper.sendMsgToHandler(handler, TIME_OUT);
					return;
				} catch (MacCheckException e) {
					MeA.e("debug-36 keyTest", e);
					if (1 == e.errorType) {
						UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
					} else {
						UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
					}
				} catch (Exception e) {
					MeA.e("debug-37 keyTest", e);
					UIHelper.sendMsgToHandler(handler,
							IC_PK_PARAM_FINISH_FAILED,
							getString(R.string.error_other_code));
				}
			};
		}.start();
	}

	/**
	 * Requests one payload on a new thread. For keys the index comes from indexICPK at
	 * currPKindex. For parameters the smallest remaining index is taken from the set and removed
	 * before sending, so it is not requested again even if this download fails. A good reply
	 * stores the payload and posts the download success code.
	 */
	private void downloadICPKorParams() {
		new Thread() {
			public void run() {
				ExtendPayBean extendPayBean = new ExtendPayBean();
				UnionPayBean unionPayBean = new UnionPayBean();

				extendPayBean.setTransType(TransType.IC_PK_PARAM_DOWNLOAD);
				unionPayBean.setCardAcceptorTerminalId(AppContext
						.getTerminalCode());
				unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
				unionPayBean.setMsgTypeCode("00");
				unionPayBean.setBatchNo(AppContext.batchNo);
				if (currBusiness == 0) {
					unionPayBean.setNetMngInfoCode("370");
					// currPKindex chooses which of the queried indices is requested. addPKey
					// advances it after each successful write.
					unionPayBean.setSwitchingData(indexICPK[currPKindex]);
				} else {
					unionPayBean.setNetMngInfoCode("380");
					// Reached when the query gave no usable parameter index, or when the set was
					// emptied before this call.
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
					byte[] sendData = PosMessageEncoder.encoding(extendPayBean,
							null);
					RequestTransBean requestTransBean = new RequestTransBean();
					requestTransBean.field5 = AppContext.getDevUniqueID();
					requestTransBean.loginKey = AppContext.getLoginKey();
					requestTransBean.macKey = AppContext.getMacKey();
					requestTransBean.operatorCode = AppContext.getOperatorCode();
					requestTransBean.setData(sendData);

					BusinessTransImpl businessTransImpl = new BusinessTransImpl();
					ResponseTransBean responseTransBean = businessTransImpl
							.send(requestTransBean);
					if ("00".equals(responseTransBean.responseCode)) {
						UnionPayBean resUnionPayBean = PosMessageDecoder
								.decoding(responseTransBean.msg8583, null);
						if ("00".equals(resUnionPayBean.responseCode)) {
							String keyinfo = resUnionPayBean.getSwitchingData();
							if (keyinfo != null) {
								if (currBusiness == 0) {
									// The reply must start with "31". Those two characters are
									// dropped and the rest is stored as hex, so "31ABCD" stores
									// "ABCD".
									if (keyinfo.startsWith("31")) {
										icPK[currPKindex] = keyinfo.substring(2, keyinfo.length());
										// 下载公钥成功码:110
										UIHelper.sendMsgToHandler(handler,
												IC_PK_PARAM_DNLOD_SUCCESS);
									} else {
										UIHelper.sendMsgToHandler(handler,
												IC_PK_PARAM_DNLOD_FAILED, "no pk. curr index:" + currPKindex);
									}
								} else { // 下载ic参数
									if (keyinfo.startsWith("31")) {
										icParam = keyinfo.substring(2, keyinfo.length());
										UIHelper.sendMsgToHandler(handler,
												IC_PK_PARAM_DNLOD_SUCCESS);
									} else {
										UIHelper.sendMsgToHandler(handler,
												IC_PK_PARAM_DNLOD_FAILED,
												"no pk. curr index:" + currPKindex);
									}
								}
							} else {
								UIHelper.sendMsgToHandler(handler,
										IC_PK_PARAM_DNLOD_FAILED,
										"no pk.. curr index:" + currPKindex);
							}
						} else {
							UIHelper.sendMsgToHandler(handler,
									IC_PK_PARAM_DNLOD_FAILED,
									"dld,f39:" + resUnionPayBean.responseCode);
						}
					} else if ("01".equals(responseTransBean.responseCode)
							|| "02"
									.equals(responseTransBean.responseCode)) {
						MeA.e("debug-13 keyTest...");
						UIHelper.sendMsgToHandler(handler,
								IC_PK_PARAM_DNLOD_FAILED,
								getString(R.string.error_phone_mac));
					} else {
						MeA.e("debug-14 keyTest");
						UIHelper.sendMsgToHandler(handler,
								IC_PK_PARAM_DNLOD_FAILED,
								getString(R.string.error_other_code));
					}
				} catch (TimeOutException e) {
					MeA.e("debug-15 keyTest", e);
					UIHelper.sendMsgToHandler(handler, TIME_OUT);
					return;
				} catch (MacCheckException e) {
					MeA.e("debug-16 keyTest", e);
					if (1 == e.errorType) {
						UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
					} else {
						UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
					}
				} catch (Exception e) {
					MeA.e("debug-17 keyTest", e);
					UIHelper.sendMsgToHandler(handler,
							IC_PK_PARAM_DNLOD_FAILED,
							getString(R.string.error_other_code));
				}
			};
		}.start();
	}

	/**
	 * Begins a key or parameter run. It clears the old run's state, reads user data slot 0 from
	 * the reader with a 6000 timeout, and keeps the first six characters as the batch number that
	 * all three request kinds send. The user data must have at least six characters; a shorter
	 * string throws inside the callback.
	 */
	private void startPublicKeyTrans() {
		resetData();
		// 获取批次号  
		// 获取签退中的批次号且更新公钥或参数
		AppContext.landiMPOS.getUserData(0, new BasicReaderListeners.GetUserDataListener() {
			@Override
			public void onError(int errCode, String errDesc) {
				UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, getString(R.string.error_call_dev, ":E20#") + errCode);
			}
			@Override
			public void onGetUserDataSucc(String userData) {
				AppContext.batchNo = userData.substring(0, 6);
				new Thread() {
					public void run() {
						// icPKorParamsQuery starts its own thread, so this thread only launches
						// it.
						icPKorParamsQuery();
					}
				}.start();
			}
		}, 6000);
	}

	/**
	 * Asks the host which indices exist, using 372 for keys or 382 for parameters and a fixed
	 * switching-data value. For keys, a reply starting with "31" is parsed. For parameters, "31"
	 * or "33" means the list is complete, and "32" means more follow, so another query is sent
	 * after the indices are stored.
	 */
	private void icPKorParamsQuery() {
		new Thread() {
			public void run() {
				ExtendPayBean extendPayBean = new ExtendPayBean();
				UnionPayBean unionPayBean = new UnionPayBean();

				extendPayBean.setTransType(TransType.IC_PK_PARAM_QUERY);
				unionPayBean.setCardAcceptorTerminalId(AppContext
						.getTerminalCode());
				unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
				unionPayBean.setMsgTypeCode("00");
				unionPayBean.setBatchNo(AppContext.batchNo);
				if (currBusiness == 0) {
					unionPayBean.setNetMngInfoCode("372");
				} else {
					unionPayBean.setNetMngInfoCode("382");
				}
				// 查询公钥或ic参数指标
				unionPayBean.setSwitchingData("313030");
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
					ResponseTransBean responseTransBean = businessTransImpl
							.send(requestTransBean);
					if ("00".equals(responseTransBean.responseCode)) {
						UnionPayBean resUnionPayBean = PosMessageDecoder
								.decoding(responseTransBean.msg8583, null);
						if ("00".equals(resUnionPayBean.responseCode)) {
							String keyinfo = resUnionPayBean.getSwitchingData();
							if (keyinfo != null) {
								if (currBusiness == 0) {
									if (keyinfo.startsWith("31")) {
										processICPKindex(keyinfo);
										// IC公钥参数查询成功:100
										UIHelper.sendMsgToHandler(handler,IC_PK_PARAM_QUERY_SUCCESS);
									} else {
										UIHelper.sendMsgToHandler(handler,
												IC_PK_PARAM_QUERY_FAILED, "no pk.");
									}
								} else {
									if (keyinfo.startsWith("31") || keyinfo.startsWith("33")) {
										processICParamIndex(keyinfo);
										UIHelper.sendMsgToHandler(handler,IC_PK_PARAM_QUERY_SUCCESS);
									} else if (keyinfo.startsWith("32")) {
										processICParamIndex(keyinfo);
										UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_CONTINUE);
									} else {
										UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, "no param.");
									}
								}
							} else {
								UIHelper.sendMsgToHandler(handler,
										IC_PK_PARAM_QUERY_FAILED, "no pk..");
							}
						} else {
							UIHelper.sendMsgToHandler(handler,
									IC_PK_PARAM_QUERY_FAILED,
									"f39:" + resUnionPayBean.responseCode);
						}
					} else if ("01".equals(responseTransBean.responseCode)
							|| "02"
									.equals(responseTransBean.responseCode)) {
						MeA.e("debug-3 keyTest...");
						UIHelper.sendMsgToHandler(handler,
								IC_PK_PARAM_QUERY_FAILED,
								getString(R.string.error_phone_mac));
					} else {
						MeA.e("debug-4 keyTest");
						UIHelper.sendMsgToHandler(handler,
								IC_PK_PARAM_QUERY_FAILED,
								getString(R.string.error_other_code));
					}
				} catch (TimeOutException e) {
					MeA.e("debug-5 keyTest", e);
					UIHelper.sendMsgToHandler(handler, TIME_OUT);
					return;
				} catch (MacCheckException e) {
					MeA.e("debug-6 keyTest", e);
					if (1 == e.errorType) {
						UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
					} else {
						UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
					}
				} catch (Exception e) {
					MeA.e("debug-7 keyTest", e);
					UIHelper.sendMsgToHandler(handler,
							IC_PK_PARAM_QUERY_FAILED,
							getString(R.string.error_other_code));
				}
			};
		}.start();
	}
	
	/**
	 * Parses the TLV list after the two-character prefix and builds one request index per 9F22
	 * entry. Each index is the preceding 9F06 value plus the 9F22 value, with the fixed length
	 * bytes 05 and 01 written whatever the value length. Other tags are ignored.
	 */
	private void processICPKindex(String keyinfo) {
		List<TlvModel> list = TlvTools.builderTlvList(keyinfo
				.substring(2, keyinfo.length()));
		int i = 0;
		StringBuilder sb = new StringBuilder();
		// Example: tags 9F06 v, 9F22 k1, 9F06 v, 9F22 k2 give "9F0605"+v+"9F2201"+k1 at slot 0 and
		// "9F0605"+v+"9F2201"+k2 at slot 1. A 9F22 with no 9F06 before it gives only "9F2201" plus
		// its value.
		for (TlvModel tm : list) {
			if ("9F06".equals(tm.getTag())) {
				sb.append("9F0605");
				sb.append(tm.getValue());
			}
			if ("9F22".equals(tm.getTag())) {
				sb.append("9F2201");
				sb.append(tm.getValue());
				// At a fourth index (i = 3) both arrays are copied to length 4. The new slots
				// start null, which keeps the end-of-list test in addPKey working.
				if (i >= indexICPK.length) {
					indexICPK = Arrays.copyOf(indexICPK, i + 1);
					icPK = Arrays.copyOf(icPK, i + 1);
				}
				indexICPK[i] = sb.toString();
				i++;
				sb = new StringBuilder();
			}
		}
	}
	
	/**
	 * Splits the rest of the reply on "9F06" and puts the prefix back on each non-empty piece.
	 * Pieces containing "11223344" are skipped. Example: "31" then "9F06AAA9F06BBB" splits into
	 * "", "AAA" and "BBB", and the set gains "9F06AAA" and "9F06BBB". Any text before the first
	 * "9F06" is also stored with the prefix.
	 */
	private void processICParamIndex(String paramInfo) {
		String[] values = paramInfo.substring(2, paramInfo.length()).split("9F06");
		// 0~n去重
		for (int i = 0; i < values.length; i++) {
			if (!"".equals(values[i]) && values[i] != null && !values[i].contains("11223344")) {
				indexICParams.add("9F06" + values[i]);
			}
		}
	}

	/**
	 * Asks the reader for its device info. Success and error both post READ_DEVICE_RESULT, so the
	 * text lands in resultShow and a running chain keeps its guard.
	 */
	private void fetchDeviceInfos() {
		AppContext.landiMPOS
				.getDeviceInfo(new com.landicorp.mpos.reader.BasicReaderListeners.GetDeviceInfoListener() {

					@Override
					public void onError(int errCode, String errDesc) {
						MeA.e("getDeviceInfo,errorcode:"
								+ errCode + ",msg:" + errDesc);
						UIHelper.sendMsgToHandler(handler, READ_DEVICE_RESULT,
								 getString(R.string.error_call_dev, ":E21#") + errCode);
					}

					@Override
					public void onGetDeviceInfoSucc(
							MPosDeviceInfo deviceInfo) {
						UIHelper.sendMsgToHandler(handler,
								READ_DEVICE_RESULT,
								makeDeviceInfo(deviceInfo));
					}

				});
	}

	/**
	 * Builds name:value lines separated by a comma and newline. StringBuilder writes a null field
	 * as the text null.
	 */
	private String makeDeviceInfo(MPosDeviceInfo deviceInfo) {
		return new StringBuilder()
				.append("userSoftVer:")
				.append(deviceInfo.userSoftVer)
				.append(",\n")
				.append("bootSoftVer:")
				.append(deviceInfo.bootSoftVer)
				.append(",\n")
				.append("clientSN:")
				.append(deviceInfo.clientSN)
				.append(",\n")
				.append("ctrlSoftVer:")
				.append(deviceInfo.ctrlSoftVer)
				.append(",\n")
				.append("deviceSN:")
				.append(deviceInfo.deviceSN)
				.append(",\n")
				.append("filesysSoftVer:")
				.append(deviceInfo.filesysSoftVer)
				.append(",\n")
				.append("hardwareSN:")
				.append(deviceInfo.hardwareSN)
				.append(",\n")
				.append("hardwareVer:")
				.append(deviceInfo.hardwareVer)
				.append(",\n")
				.append("pinpadSN:")
				.append(deviceInfo.pinpadSN)
				.append(",\n")
				.append("productModel:")
				.append(deviceInfo.productModel)
				.append(",\n")
				.append("productType:")
				.append(deviceInfo.productType)
				.toString();
	}

	/**
	 * Copies the firmware image to storage on the calling thread, the main thread when started
	 * from the dialog. It then enters update mode and starts the update from that path. Progress
	 * counts are posted as KERNAL_UPDATE_ING, and the handler reads them back as arg1 and arg2. If
	 * the copy yields "", nothing is sent to the reader.
	 */
	private void remoteUpdate() {
		final String path = copyResToSdcard(getApplicationContext());
		if ("".equals(path)) {
			UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_FAILED, getString(R.string.error_call_dev, ":E25"));
			return;
		}
		AppContext.landiMPOS
				.enterFirmwareUpdateMode(new BasicReaderListeners.EnterFirmwareUpdateModeListener() {
					@Override
					public void onError(int errCode, String errDesc) {
						MeA.e("enterFirmwareUpdateMode,errorcode:" + errCode + ",msg:" + errDesc);
						UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_FAILED,
								 getString(R.string.error_call_dev, ":E22#") + errCode);
					}
					@Override
					public void onEnterFirmwareUpdateModeSucc()
					{
						AppContext.landiMPOS.updateFirmware(path, new DownloadCallback() {
							@Override
							public void onDownloadProgress(int current, int total)
							{
								UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_ING, current, total);
							}

							@Override
							public void onDownloadError(int errCode)
							{
								MeA.e("onDownloadError,errorcode:" + errCode);
								UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_FAILED, getString(R.string.error_call_dev, ":E23#") + errCode);
							}

							@Override
							public void onDownloadComplete()
							{
								UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_SUCCESS);
							}
						});
					}
				});
	}

	/**
	 * Lists the R.raw fields by reflection and copies only the resource with the fixed name to
	 * SDCARD_FOLDER as <name>.bin, in 20 KB chunks. It returns that path, or "" when no field
	 * matches. An exception on any field, even during the id lookup, also returns "".
	 */
	public static String copyResToSdcard(Context context) {
		Field[] fields = R.raw.class.getFields();

		Field f = null;
		String path = "";
		for (int count = 0; count < fields.length; count++) {
			try {
				f = fields[count];
				int resID = context.getResources().getIdentifier(f.getName(),
						"raw", context.getPackageName());
				if (f.getName().equals("d010lefum35x01_071_20140725")) {
					// An exception during the copy is printed and "" is returned.
					path = AppConfig.SDCARD_FOLDER + "/"
						+ f.getName() + ".bin";
					// Try-with-resources closes both streams even when a read or write throws, and
					// the input stream closes before the output stream.
					try (BufferedOutputStream bufEcrivain = new BufferedOutputStream(new FileOutputStream(new File(path)));
							BufferedInputStream VideoReader = new BufferedInputStream(context.getResources().openRawResource(resID))) {
						byte[] buff = new byte[20 * 1024];
						int len;
						// read gives -1 at the end of the stream, which ends the loop.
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
		switch (v.getId()) {
		case R.id.add_pk_btn:
			if (isChainRunning) {
				MeTools.showToast(KeyTestLandi.this, getString(R.string.waiting));
				break;
			}
			currBusiness = 0;
			// Without a network the flag stays false, so the button can be pressed again.
			if (MeTools.isNetAvail(this)) {
				isChainRunning = true;
				try {
					startPublicKeyTrans();
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED,
							getString(R.string.error_call_dev, ":E24"));
				}
			} else {
				MeTools.toastNoNetWork(this);
			}
			break;
		case R.id.add_aid_btn:
			if (isChainRunning) {
				MeTools.showToast(KeyTestLandi.this, getString(R.string.waiting));
				break;
			}
			currBusiness = 1;
			if (MeTools.isNetAvail(this)) {
				isChainRunning = true;
				try {
					startPublicKeyTrans();
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED,
							getString(R.string.error_call_dev, ":E24"));
				}
			} else {
				MeTools.toastNoNetWork(this);
			}
			break;
		case R.id.read_version_btn:
			try {
				fetchDeviceInfos();
			} catch (Exception e) {
				UIHelper.sendMsgToHandler(handler, READ_DEVICE_RESULT,
						getString(R.string.error_call_dev, ":E26"));
			}
			break;
		// The update starts only after the dialog is confirmed. It does not check isChainRunning.
		case R.id.remote_update_btn:
			AlertDialog.Builder builder = new AlertDialog.Builder(KeyTestLandi.this);
			builder.setTitle("Are you sure?");
			builder.setPositiveButton("sure",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								// Set before the update starts, so back is blocked until the first
								// message arrives. The catch clears it again if starting throws.
								isKeyAction = true;
								remoteUpdate();
							} catch (Exception e) {
								isKeyAction = false;
								UIHelper.sendMsgToHandler(handler,
										KERNAL_UPDATE_FAILED,
										getString(R.string.error_call_dev, ":E25"));
							}
						}
					});
			builder.create();
			builder.show();
			break;
		case R.id.check_bt_link_status_btn:
			try {
				// Checked on the main thread, and the result is written straight to the view.
				boolean isLinked = checkBtLink();
				resultShow.setText("BT is linked:" + isLinked);
			} catch (Exception e) {
				UIHelper.sendMsgToHandler(handler, READ_DEVICE_RESULT,
						getString(R.string.error_call_dev, ":E261"));
			}
			break;
		case R.id.main_head_back:
			// Records the merchant page as the page to show next, then closes this screen.
			AppContext.mEWhichPage = MeNaviPage.MERCHANT;
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return flag;
		}
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (isKeyAction) {
				MeTools.showToast(KeyTestLandi.this,
						getString(R.string.waiting));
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
