/*
 * Drives a test screen that loads IC card public keys and AID parameters from the host into the
 * paired card reader. It also reads the reader's version data, checks its link state and pushes a
 * bundled kernel image to it. A key or AID run is a chain: a button resets the state, the reader's
 * stored data supplies the batch number, and a background thread queries the host for an index
 * list. Each index is then downloaded on its own thread and written to the reader, and a final
 * finish notice tells the host the run is over. Worker threads and reader callbacks post numbered
 * messages to the handler, which updates the screen and starts the next step, so the chain
 * advances one message at a time. currBusiness, the index arrays, the AID set and the two cursors
 * are shared by these threads and hold the whole state of a run.
 */
package com.bramelin.mobile.ui.dralero;

import android.app.Activity;
import android.app.AlertDialog;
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

import com.dralero.command.MPOSVersion;
import com.dralero.lefumpos.MPOSControllerCallback;
import com.dralero.mpos.util.HexUtil;
import com.dralero.mpos.util.StringUtil;
import com.bramelin.mobile.AppLog;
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
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.bramelin.mobile.utils.vo.NaviPage;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

public class KeyTestDralero extends Activity implements View.OnClickListener {

	/**
	 * Message codes for failures in the host exchange: a timeout and the two MAC check failures.
	 * Their handler cases end the running chain but leave its indexes as they are.
	 */
	private static final int TIME_OUT = -1;
	private static final int MAC_ERROR_PHONE = -2;
	private static final int MAC_ERROR_MSG8583 = -3;

	/**
	 * Message codes for the query, download and finish steps of a chain, each with a success and a
	 * failure code. QUERY_CONTINUE makes the handler run another AID query round.
	 */
	private static final int IC_PK_PARAM_QUERY_SUCCESS = 100;
	private static final int IC_PK_PARAM_QUERY_FAILED = 101;
	private static final int IC_PK_PARAM_DNLOD_SUCCESS = 110;
	private static final int IC_PK_PARAM_DNLOD_FAILED = 111;
	private static final int IC_PK_PARAM_FINISH_SUCCESS = 120;
	private static final int IC_PK_PARAM_FINISH_FAILED = 121;
	private static final int IC_PK_PARAM_QUERY_CONTINUE = 199;

	/**
	 * Kernel update codes. KERNAL_UPDATE_ING carries the done count in arg1 and the total in arg2.
	 */
	private static final int KERNAL_UPDATE_ING = 200;
	private static final int KERNAL_UPDATE_SUCCESS = 201;
	private static final int KERNAL_UPDATE_FAILED = 202;

	/**
	 * Carries a finished text in obj that the handler shows as is. Version reads use it, and so do
	 * several device call failures.
	 */
	private static final int READ_DEVICE_RESULT = 300;

	/**
	 * Selects the chain that every step follows. The buttons set it before the chain starts, and
	 * the worker threads read it to pick the host codes and the write path.
	 */
	private int currBusiness = 0;// 0:公钥，1：参数

	/** 存放索引索引的数组 */
	private String[] indexICPK = new String[3];
	/**
	 * Filled one slot per download, in the same order as indexICPK. currPKindex walks the filled
	 * slots, and passing the last one ends the public key chain.
	 */
	private String[] icPK = new String[3];

	/**
	 * Cursor into indexICPK and icPK for the key being downloaded and written. While it is 0,
	 * processICPK clears the reader's keys before adding.
	 */
	private int currPKindex = 0;

	/** 存放索引AID的集合 */
	private TreeSet<String> indexICParams = new TreeSet<String>();

	/**
	 * Holds the last downloaded AID record, with its two-character prefix dropped, until
	 * processICParam writes it to the reader.
	 */
	private String icParam;

	/**
	 * Stays 0 until the first AID write of a run has cleared the reader's AID store, then becomes
	 * 1 so later writes only add.
	 */
	private int currParamIndex = 0;

	private TextView resultShow;
	private ProgressBar progressBar;

	private TextView prgsText;

	/**
	 * True while a kernel update runs, and then the back key shows a wait toast instead of
	 * closing. The handler clears it on every message and sets it again only for progress
	 * messages.
	 */
	private boolean isKeyAction = false;

	/** True while a key or AID chain is running, so the buttons cannot start a second one. */
	private boolean isChainRunning = false;

	/**
	 * Returns both chains to their start, so the next run begins at index 0 and clears the device
	 * store again. The finish messages call this, and so does each start of a chain, after a
	 * query or download failure left the indexes as they were.
	 */
	private void resetData() {
		currPKindex = 0;
		indexICPK = new String[3];
		icPK = new String[3];
		indexICParams.clear();
		icParam = "";
		currParamIndex = 0;
		isChainRunning = false;
	}

	/**
	 * Worker threads and reader callbacks hand their results here through
	 * UIHelper.sendMsgToHandler. Success codes move the chain on by calling the next step, and
	 * failure codes end it with a toast.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {

			// Cleared first, so any message other than a progress update unblocks the back key.
			isKeyAction = false;

			switch (msg.what) {
			case TIME_OUT:
				isChainRunning = false;
				Tools.showToast(KeyTestDralero.this, getString(R.string.error_net));
				break;
			case MAC_ERROR_PHONE:
				isChainRunning = false;
				Tools.showToast(KeyTestDralero.this, getString(R.string.error_phone_mac));
				break;
			case MAC_ERROR_MSG8583:
				isChainRunning = false;
				Tools.showToast(KeyTestDralero.this, getString(R.string.error_msg_8583_mac));
				break;
			// Another query round for an AID list that arrives in parts. processICParamIndex keeps
			// adding to the same set across rounds, because no reset runs in between.
			case IC_PK_PARAM_QUERY_CONTINUE:
				icPKorParamsQuery();
				break;
			case IC_PK_PARAM_QUERY_SUCCESS:
				downloadICPKorParams();
				break;
			case IC_PK_PARAM_QUERY_FAILED:
				isChainRunning = false;
				Tools.showToast(KeyTestDralero.this, "IC_PK_QUERY_FAILED:" + msg.obj);
				break;
			// The downloaded record now sits in icPK or icParam, so the write to the reader can
			// begin.
			case IC_PK_PARAM_DNLOD_SUCCESS:
				if (currBusiness == 0)
					processICPK();
				else
					processICParam();
				break;
			case IC_PK_PARAM_DNLOD_FAILED:
				isChainRunning = false;
				Tools.showToast(KeyTestDralero.this, "IC_PK_DNLOD_FAILED:" + msg.obj);
				break;
			// The host accepted the finish notice, so the state returns to its start and the chain
			// buttons work again.
			case IC_PK_PARAM_FINISH_SUCCESS:
				resetData();
				if (currBusiness == 0) {
					Tools.showToast(KeyTestDralero.this, "IC_PK_FINISH_SUCCESS");
				} else {
					Tools.showToast(KeyTestDralero.this, "IC_PARAMS_FINISH_SUCCESS");
				}
				break;
			case IC_PK_PARAM_FINISH_FAILED:
				// A finish failure also resets, so a retry starts again from the query.
				resetData();
				if (currBusiness == 0) {
					Tools.showToast(KeyTestDralero.this, "IC_PK_FINISH_FAILED:" + msg.obj);
				} else {
					Tools.showToast(KeyTestDralero.this, "IC_PARAMS_FINISH_FAILED:" + msg.obj);
				}
				break;
			case KERNAL_UPDATE_ING:
				isKeyAction = true;
				progressBar.setProgress(msg.arg1);
				progressBar.setMax(msg.arg2);
				// Integer percentage, e.g. arg1 37 and arg2 100 give 37. arg2 must not be 0, and
				// the only sender, remoteUpdate, passes 100.
				int pgr = (msg.arg1 * 100) / msg.arg2;
				prgsText.setText(pgr + " %");
				break;
			case KERNAL_UPDATE_SUCCESS:
				// Forced to full here, because a callback with pro 100 or more sends this code
				// instead of a last progress message.
				progressBar.setProgress(100);
				progressBar.setMax(100);
				prgsText.setText(100 + "%");
				resultShow.setText("kernal update success");
				resultShow.invalidate();
				break;
			case KERNAL_UPDATE_FAILED:
				resultShow.setText("kernal update failed, code:" + msg.obj);
				break;
			case READ_DEVICE_RESULT:
				resultShow.setText((String) msg.obj);
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.key_test_layout);
		((TextView) findViewById(R.id.main_head_title)).setText("KEY TEST");
		resultShow = (TextView) findViewById(R.id.result_show_01);
		resultShow.setMovementMethod(ScrollingMovementMethod.getInstance());
		prgsText = (TextView) findViewById(R.id.dnld_prgs_text);
		progressBar = (ProgressBar) findViewById(R.id.dnld_prgsbar);

		prgsText.setText(0 + "%");
		// Opens the Bluetooth search screen when no link is found. This screen is not finished, so
		// it stays underneath with its buttons wired.
		if (!Tools.checkBtLink(DevizeType.C821)) {
			startActivity(new Intent(this, BtSearchDralero.class));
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
	 * Writes icPK[currPKindex] to the reader. The first key of a run clears the reader's key store
	 * and adds inside the clear callback, so the store ends up holding only this run's keys. Later
	 * keys go straight to addPKey.
	 */
	private void processICPK() {
		AppLog.i("write pk:" + icPK[currPKindex]);
		// Packs the hex text into bytes before either path runs, so the clear path and the direct
		// path write the same data.
		final byte[] data = HexUtil.toBCD(icPK[currPKindex]);
		if (currPKindex == 0) {
			// 1: clear the stored public keys
			AppContext.controller.updateCA(1, null, new MPOSControllerCallback() {

				@Override
				public void onUpCASuc() {
					AppLog.i("清除公钥成功");
					addPKey(data);
				}

				@Override
				public void onError(int errCode, String errDesc) {
					AppLog.e("清除公钥失败:errCode" + errCode + ",msg:" + errDesc);
					// A failed clear adds nothing and ends the chain as a download failure.
					UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, getString(R.string.error_call_dev,":F17") + AppContext.msgCodeMap.getByCode(errCode, CodeType.ST));
				}
			});
		} else {
			addPKey(data);
		}
	}

	/**
	 * Adds one key through the reader. The next download or the finish notice starts only from the
	 * success callback, so keys are written strictly one after another.
	 */
	private void addPKey(final byte[] data) {
		// 2: add a public key
		AppContext.controller.updateCA(2, data, new MPOSControllerCallback() {
			@Override
			public void onUpCASuc() {
				AppLog.i("添加公钥成功");
				// Advance only after the device accepted the key. The next download reads the new
				// index, and after the last key the finish notice goes to the host.
				currPKindex++;

				// Stops at the end of the array or at the first empty slot. E.g. with two parsed
				// pairs the slots are a, b and null. After the second key currPKindex is 2, that
				// slot is null, and the finish notice goes out.
				if (currPKindex < indexICPK.length && indexICPK[currPKindex] != null)
					downloadICPKorParams();
				else {
					finishDnlodICPKorParam();
				}
			}

			@Override
			public void onError(int errCode, String errDesc) {
				AppLog.e("添加公钥失败:errCode" + errCode + ",msg:" + errDesc);
				UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, getString(R.string.error_call_dev,":F19") + errCode);
			}
		});

	}

	/**
	 * Writes icParam to the reader. The first AID of a run clears the AID store first, the same
	 * way processICPK handles keys.
	 */
	private void processICParam() {
		AppLog.i("write param:" + icParam);
		final byte[] data = HexUtil.toBCD(icParam);
		if (currParamIndex == 0) {
			// 1: clear the stored AIDs
			AppContext.controller.updateAID(1, null, new MPOSControllerCallback() {
				@Override
				public void onUpAIDSuc() {
					AppLog.i("清除aids成功");
					addParam(data);
					// From here on processICParam adds without clearing, until resetData sets the
					// index back to 0.
					currParamIndex = 1;
				}

				@Override
				public void onError(int errCode, String errDesc) {
					AppLog.e("清除aids失败:errCode" + errCode + ",msg:" + errDesc);
					UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, getString(R.string.error_call_dev,":F18") + AppContext.msgCodeMap.getByCode(errCode, CodeType.ST));
				}
			});
		} else
			addParam(data);
	}

	/**
	 * Adds one AID. downloadICPKorParams removes each entry as it requests it, so the set holds
	 * only entries not yet downloaded. An empty set means this was the last one, and the finish
	 * notice follows.
	 */
	private void addParam(final byte[] data) {
		// 2: add an AID
		AppContext.controller.updateAID(2, data, new MPOSControllerCallback() {
			@Override
			public void onUpAIDSuc() {
				AppLog.i("添加AID成功");
				if (!indexICParams.isEmpty())
					downloadICPKorParams();
				else
					finishDnlodICPKorParam();
			}

			@Override
			public void onError(int errCode, String errDesc) {
				AppLog.e("添加AID失败:errCode" + errCode + ",msg:" + errDesc);
				UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, getString(R.string.error_call_dev,":F18") + AppContext.msgCodeMap.getByCode(errCode, CodeType.ST));
			}
		});

	}

	/**
	 * Tells the host the run is over, on a new thread because the network call blocks. It sends
	 * 371 for keys and 381 for AIDs. The outcome comes back to the handler as FINISH_SUCCESS,
	 * FINISH_FAILED, TIME_OUT or a MAC code.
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
				// The batch number was set by startPublicKeyTrans at the start of the chain, so
				// every message of one run carries the same value.
				unionPayBean.setBatchNo(AppContext.batchNo);
				if (currBusiness == 0)
					unionPayBean.setNetMngInfoCode("371");
				else
					unionPayBean.setNetMngInfoCode("381");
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
					AppLog.i("debug-31 keyTest,phoneMsgReturnCode:" + responseTransBean.responseCode);
					// Two levels of result: first the transport's response code, then field 39 of
					// the decoded message. Only "00" at both levels counts as success, and an
					// outer "01" or "02" is reported with the phone MAC error text.
					if ("00".equals(responseTransBean.responseCode)) {
						UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(responseTransBean.msg8583, null);
						if ("00".equals(resUnionPayBean.responseCode))
							UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_FINISH_SUCCESS);
						else {
							AppLog.i("debug-32 keyTest,field39:" + resUnionPayBean.responseCode);
							UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_FINISH_FAILED, "dld,f39:" + resUnionPayBean.responseCode);
						}
					} else if ("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode)) {
						AppLog.e("debug-33 keyTest...");
						UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_FINISH_FAILED, getString(R.string.error_phone_mac));
					} else {
						AppLog.e("debug-34 keyTest");
						UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_FINISH_FAILED, getString(R.string.error_other_code));
					}
				} catch (TimeOutException e) {
					AppLog.e("debug-35 keyTest", e);
					UIHelper.sendMsgToHandler(handler, TIME_OUT);
				} catch (MacCheckException e) {
					AppLog.e("debug-36 keyTest", e);
					// errorType 1 selects the phone MAC message, and any other type selects the
					// message MAC one.
					if (1 == e.errorType)
						UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
					else
						UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
				} catch (Exception e) {

					AppLog.e("debug-37 keyTest", e);
					UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_FINISH_FAILED, getString(R.string.error_other_code));
				}
			}
		}.start();

	}

	/**
	 * Requests one record on a new thread. For keys it sends 370 with the index at currPKindex.
	 * For AIDs it sends 380 with the smallest entry left in the sorted set. A reply whose
	 * switching data starts with "31" has that prefix dropped and is stored for the write step,
	 * and anything else is a download failure.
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
				if (currBusiness == 0) {
					unionPayBean.setNetMngInfoCode("370");
					AppLog.i("currPKindex:" + indexICPK[currPKindex]);
					unionPayBean.setSwitchingData(indexICPK[currPKindex]);
				} else {
					unionPayBean.setNetMngInfoCode("380");
					// An empty set ends the chain as a failure. This happens when every entry of
					// the query reply was filtered out by processICParamIndex.
					if (indexICParams.isEmpty()) {
						UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, "no aid.");
						return;
					}
					String currParamdIndex = indexICParams.first();
					AppLog.i("currParamdIndex:" + currParamdIndex);
					unionPayBean.setSwitchingData(currParamdIndex);
					// Removed before the send, so the set shrinks by one per request and addParam
					// can test it for the last entry.
					indexICParams.remove(currParamdIndex);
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
					AppLog.i("debug-1 keyTest,phoneMsgReturnCode:" + responseTransBean.responseCode);
					if ("00".equals(responseTransBean.responseCode)) {
						UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(responseTransBean.msg8583, null);
						if ("00".equals(resUnionPayBean.responseCode)) {
							String keyinfo = resUnionPayBean.getSwitchingData();
							if (keyinfo != null) {
								if (currBusiness == 0) {
									if (keyinfo.startsWith("31")) {
										// Stored in the slot of its own request, so processICPK
										// reads the matching key.
										icPK[currPKindex] = keyinfo.substring(2, keyinfo.length());
										UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_SUCCESS);
									} else
										UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, "no pk. curr index:" + currPKindex);
								} else {
									// 管理类参数
									if (keyinfo.startsWith("31")) {// key info
										icParam = keyinfo.substring(2, keyinfo.length());
										UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_SUCCESS);
									} else
										UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, "no pk. curr index:" + currPKindex);
								}
							} else
								UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, "no pk.. curr index:" + currPKindex);
						} else {
							AppLog.i("debug-12 keyTest,field39:" + resUnionPayBean.responseCode);
							UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, "dld,f39:" + resUnionPayBean.responseCode);
						}
					} else if ("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode)) {
						AppLog.e("debug-13 keyTest...");
						UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, getString(R.string.error_phone_mac));
					} else {
						AppLog.e("debug-14 keyTest");
						UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, getString(R.string.error_other_code));
					}
				} catch (TimeOutException e) {
					AppLog.e("debug-15 keyTest", e);
					UIHelper.sendMsgToHandler(handler, TIME_OUT);
				} catch (MacCheckException e) {
					AppLog.e("debug-16 keyTest", e);
					if (1 == e.errorType)
						UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
					else
						UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
				} catch (Exception e) {

					AppLog.e("debug-17 keyTest", e);
					UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, getString(R.string.error_other_code));
				}
			}
		}.start();
	}

	/**
	 * Starts both chains. It reads the reader's user data and takes its first six characters as
	 * the batch number for every host message of the run. It then calls the query from a new
	 * thread, and the query starts a worker thread of its own.
	 */
	private void startPublicKeyTrans() {
		AppContext.controller.getUserDefinedDataOne(new MPOSControllerCallback() {
			@Override
			public void onGetDataOneSuc(String batchNoSystemNo) {
				// The returned text needs at least six characters, e.g. the first six of a longer
				// value become the batch number.
				AppContext.batchNo = batchNoSystemNo.substring(0, 6);
				new Thread() {
					public void run() {
						icPKorParamsQuery();
					}
				}.start();
			}

			@Override
			public void onError(int errCode, String errDesc) {
				AppLog.i("流水批次获取失败：code:" + errCode + "msg" + errDesc);
				UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, getString(R.string.error_call_dev,":F20") + AppContext.msgCodeMap.getByCode(errCode, CodeType.ST));
			}
		});
	}

	/**
	 * Asks the host for the index list: 372 for keys, 382 for AIDs, always with the same fixed
	 * switching data. For keys the reply must start with "31". For AIDs, "31" or "33" starts the
	 * downloads and "32" means another query round follows. Any other AID prefix reports a query
	 * failure.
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
				if (currBusiness == 0)
					unionPayBean.setNetMngInfoCode("372");
				else
					unionPayBean.setNetMngInfoCode("382");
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
					AppLog.i("debug-1 keyTest,phoneMsgReturnCode:" + responseTransBean.responseCode);
					// Same two-level check as the other host calls: the transport code, then field
					// 39.
					if ("00".equals(responseTransBean.responseCode)) {
						UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(responseTransBean.msg8583, null);
						if ("00".equals(resUnionPayBean.responseCode)) {
							String keyinfo = resUnionPayBean.getSwitchingData();
							if (keyinfo != null) {
								if (currBusiness == 0) {
									if (keyinfo.startsWith("31")) {
										processICPKindex(keyinfo);
										UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_SUCCESS);
									} else
										UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, "no pk.");
								} else {
									// 管理类参数
									if (keyinfo.startsWith("31") || keyinfo.startsWith("33")) {
										processICParamIndex(keyinfo);
										UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_SUCCESS);
									} else if (keyinfo.startsWith("32")) {
										processICParamIndex(keyinfo);
										// 查询是否继续
										UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_CONTINUE);
									} else
										UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, "no aid.");
								}
							} else
								UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, "no pk..");
						} else {
							AppLog.i("debug-2 keyTest,field39:" + resUnionPayBean.responseCode);
							UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, "f39:" + resUnionPayBean.responseCode);
						}
					} else if ("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode)) {
						AppLog.e("debug-3 keyTest...");
						UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, getString(R.string.error_phone_mac));
					} else {
						AppLog.e("debug-4 keyTest");
						UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, getString(R.string.error_other_code));
					}
				} catch (TimeOutException e) {
					AppLog.e("debug-5 keyTest", e);
					UIHelper.sendMsgToHandler(handler, TIME_OUT);
				} catch (MacCheckException e) {
					AppLog.e("debug-6 keyTest", e);
					if (1 == e.errorType)
						UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
					else
						UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
				} catch (Exception e) {

					AppLog.e("debug-7 keyTest", e);
					UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, getString(R.string.error_other_code));
				}
			}
		}.start();
	}

	/**
	 * 处理公钥的索引<br>
	 * 
	 * @param result
	 */
	private void processICPKindex(String result) {
		// The two-character prefix is dropped before TLV parsing. Each 9F06 value followed by a
		// 9F22 value is rebuilt into one index string, and the 9F22 tag closes the entry. Lengths
		// are written as a fixed 05 and 01, so the values must be 5 and 1 bytes, e.g. "A000000001"
		// and "02" give "9F0605A0000000019F220102". indexICPK gets at least three slots and one
		// per TLV entry, so every pair has a slot.
		List<TlvModel> list = TlvTools.builderTlvList(result.substring(2, result.length()));
		indexICPK = new String[Math.max(3, list.size())];
		icPK = new String[indexICPK.length];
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
				// i counts completed pairs. A 9F06 value with no 9F22 after it stays in sb and is
				// dropped when the loop ends.
				indexICPK[i] = sb.toString();
				i++;
				sb = new StringBuilder();
			}
		}
		AppLog.i("indexICPK[]:" + Arrays.toString(indexICPK));
	}

	/**
	 * Splits the AID list on the 9F06 tag and puts the tag back on each piece, e.g. "31" +
	 * "9F06AB9F06CD" becomes the set {9F06AB, 9F06CD}. The leading split piece is empty and
	 * skipped, and pieces containing 11223344 are left out. The TreeSet drops duplicates and keeps
	 * entries sorted, and that order is the download order.
	 */
	private void processICParamIndex(String result) {
		String[] resutlArray = result.substring(2, result.length()).split("9F06");
		for (int i = 0; i < resutlArray.length; i++) {
			if (!"".equals(resutlArray[i])) {
				if (resutlArray[i] != null) {
					if (!resutlArray[i].contains("11223344"))
						indexICParams.add("9F06" + resutlArray[i]);
				}
			}
		}
		AppLog.i("indexICParams[]:" + indexICParams.toString());
	}

	/**
	 * Reads the reader's version data and posts it, or an error text, as READ_DEVICE_RESULT, so
	 * the handler shows either one in the result view.
	 */
	private void fetchDeviceInfos() {
		AppContext.controller.getMPOSVerion(new MPOSControllerCallback() {
			@Override
			public void onGetMPOSVersionSuc(MPOSVersion mVer) {
				UIHelper.sendMsgToHandler(handler, READ_DEVICE_RESULT, makeDeviceInfo(mVer));
			}

			@Override
			public void onError(int errCode, String errMsg) {
				AppLog.e("getDeviceInfo,errCode:" + errCode + ",msg:" + errMsg);
				UIHelper.sendMsgToHandler(handler, READ_DEVICE_RESULT, getString(R.string.error_call_dev,":F21") + AppContext.msgCodeMap.getByCode(errCode, CodeType.ST));
			}
		});
	}

	/**
	 * Builds one line per field, each joined to the next by a comma and newline. KSN and product
	 * id go through the hex helpers before they are appended.
	 */
	private String makeDeviceInfo(MPOSVersion mVer) {
		StringBuilder sb = new StringBuilder();
		sb.append("sn:" + mVer.getCMPOSSN());
		sb.append(",\nvendorID:" + mVer.getVendorID());
		sb.append(",\nhardwareVer:" + mVer.getHardWarever());
		sb.append(",\nsoftwareVer:" + mVer.getSoftwareVer());
		sb.append(",\nKSN:" + HexUtil.toString(mVer.getKSN()));
		sb.append(",\nMPOSModel:" + mVer.getMPOSModel());
		sb.append(",\nmodulesStatus:" + mVer.getModulesStatus());
		sb.append(",\nisInit:" + mVer.isInit());
		sb.append(",\nproductId:" + StringUtil.byte2HexStr(mVer.getProductId()));
		return sb.toString();

	}

	/**
	 * Streams the bundled kernel image to the reader. A successful callback below 100 posts
	 * progress with 100 as the total, and 100 or more posts success. A false flag or an error
	 * posts failure.
	 */
	private void remoteUpdate() {

		AppContext.controller.updateApp( getKernal(), new MPOSControllerCallback() {

			@Override
			public void onUpdateResult(int pro, boolean suc) {
				if (!suc) {
					AppLog.e("enterFirmwareUpdateMode,errorcode:333");
					UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_FAILED, getString(R.string.error_call_dev,":F23"));
				} else {
					if (pro < 100)
						UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_ING, pro, 100);
					else
						UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_SUCCESS);
				}
			}

			@Override
			public void onError(int errCode, String errMsg) {
				AppLog.e("enterFirmwareUpdateMode,errorcode:" + errCode + ",msg:" + errMsg);
				UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_FAILED, getString(R.string.error_call_dev,":F22-") + AppContext.msgCodeMap.getByCode(errCode, CodeType.ST));
			}
		});
	}

	/**
	 * Opens the kernel image from the app assets. If opening fails, the stack trace is printed and
	 * null goes to the update call.
	 */
	public InputStream getKernal() {
		InputStream in = null;

		try {
			in = this.getResources().getAssets().open("LefumPOS_C821-3_H310S102B09");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return in;
	}

	private boolean checkBtLink() {
		// state 3 means the device is connected
		if (AppContext.controller.getState() == 3)
			return true;
		else
			return false;
	}

	/**
	 * Dispatches the screen buttons. The key and AID buttons share one path and differ only in the
	 * currBusiness value they set.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.add_pk_btn:
			// Ignores the tap while a chain runs, because both chains share the same fields and a
			// second run would overwrite them.
			if (isChainRunning)
				break;
			currBusiness = 0;
			// Clears indexes left by a failed run, so the new chain starts at 0 and clears the
			// reader store. resetData also clears isChainRunning, so the flag is set only after
			// it.
			resetData();
			if (Tools.isNetAvail(this)) {
				isChainRunning = true;
				try {
					startPublicKeyTrans();
				} catch (Exception e) {
					// Only an error thrown while starting the reader call lands here. Later
					// failures arrive through the callbacks.
					UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, getString(R.string.error_call_dev,":F24"));
				}
			} else
				Tools.toastNoNetWork(this);
			break;
		case R.id.add_aid_btn:
			if (isChainRunning)
				break;
			currBusiness = 1;
			resetData();
			if (Tools.isNetAvail(this)) {
				isChainRunning = true;
				try {
					startPublicKeyTrans();
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED,getString(R.string.error_call_dev,":F24"));
				}
			} else
				Tools.toastNoNetWork(this);
			break;
		case R.id.read_version_btn:
			try {
				fetchDeviceInfos();
			} catch (Exception e) {
				AppLog.e("KeyTest ,e:", e);
				UIHelper.sendMsgToHandler(handler, READ_DEVICE_RESULT, getString(R.string.error_call_dev,":F26"));
			}
			break;
		case R.id.remote_update_btn:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Are you sure?");
			builder.setPositiveButton("sure", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						// Set before the call so the back key is blocked from the start. The
						// handler clears it with the first message that is not progress.
						isKeyAction = true;
						remoteUpdate();
					} catch (Exception e) {
						isKeyAction = false;
						UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_FAILED, getString(R.string.error_call_dev,":F25"));
					}
				}
			});
			builder.create();
			builder.show();
			break;
		case R.id.check_bt_link_status_btn:
			try {
				// Runs on the main thread, so the result goes straight to the view without the
				// handler.
				boolean isLinked = checkBtLink();
				resultShow.setText("BT is linked:" + isLinked);
				AppLog.i("BT is Linked:" + isLinked);
			} catch (Exception e) {
				UIHelper.sendMsgToHandler(handler, READ_DEVICE_RESULT,getString(R.string.error_call_dev,":F261"));
			}
			break;
		case R.id.main_head_back:
			// Records NaviPage.MERCHANT in AppContext.whichPage before closing. The back key, by
			// contrast, only finishes.
			AppContext.whichPage = NaviPage.MERCHANT;
			finish();
			break;

		default:
			break;
		}

	}

	/**
	 * Swallows both volume keys. The back key closes the screen unless a kernel update is running,
	 * and then it shows a wait toast instead.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (isKeyAction)
				Tools.showToast(KeyTestDralero.this, getString(R.string.waiting));
			else
				this.finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onDestroy() {
		handler = null;
		super.onDestroy();
	}

}
