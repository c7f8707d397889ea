/*
 * Runs chains that fetch IC public keys or AID parameters from a host as 8583-style messages and
 * write them into a card reader through AppContext.controller, and also reads the reader's
 * version, pushes a firmware image from the app assets, and checks the link state. A chain starts
 * in onClick, reads the batch number from the device, queries the list of indexes, then downloads
 * and writes one entry at a time until it sends a finish message. Network work runs on new threads
 * that post message codes to the handler, which updates the views and picks the next step, while
 * device callbacks either post codes or call the next step directly. currBusiness selects keys (0)
 * or AIDs (1) for every request, and the index arrays, the set and the current positions are
 * shared by all steps and cleared by resetData.
 */
package com.lansavex.bramelin.mobile.ui.dralero;

import android.annotation.SuppressLint;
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
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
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
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.lansavex.bramelin.mobile.utils.vo.MeNaviPage;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * Acts as its own click listener for the back control and the five buttons; isChainRunning keeps a
 * single instance running at most one key or AID chain at a time.
 */
public class KeyTestDralero extends Activity implements View.OnClickListener {

	/**
	 * The negative codes report transport timeouts and MAC failures from any of the three request
	 * stages; the handler shows a toast for them and clears isChainRunning.
	 */
	private static final int TIME_OUT = -1;

	private static final int MAC_ERROR_8583 = -3;

	private static final int MAC_ERROR_PHONE = -2;

	private ProgressBar progressBar;

	private TextView prgsText;

	private TextView resultShow;

	/**
	 * Codes 100 to 199 drive the key and AID chain: each success code starts the next stage, and
	 * each failure code ends the chain with a toast.
	 */
	private static final int IC_PK_PARAM_QUERY_SUCCESS = 100;

	private static final int IC_PK_PARAM_QUERY_FAILED = 101;

	private static final int IC_PK_PARAM_DNLOD_SUCCESS = 110;

	private static final int IC_PK_PARAM_DNLOD_FAILED = 111;

	private static final int IC_PK_PARAM_FINISH_SUCCESS = 120;

	private static final int IC_PK_PARAM_FINISH_FAILED = 121;

	/**
	 * Asks the handler to run another index query, used when an AID query answer says more indexes
	 * follow.
	 */
	private static final int IC_PK_PARAM_QUERY_CONTINUE = 199;

	/**
	 * Firmware update progress codes; for 200, arg1 holds the progress and arg2 the maximum.
	 */
	private static final int KERNAL_UPDATE_ING = 200;

	private static final int KERNAL_UPDATE_SUCCESS = 201;

	private static final int KERNAL_UPDATE_FAILED = 202;

	/**
	 * msg.obj carries the text the handler puts into resultShow, either device details or an error
	 * message.
	 */
	private static final int READ_DEVICE_RESULT = 300;

	/**
	 * 0 selects public keys and 1 selects AID parameters; onClick sets it before a chain, and
	 * every request builder and the handler read it to choose network codes, the write method and
	 * toast text.
	 */
	private int currBusiness = 0;

	/**
	 * At least three slots, sized and filled in order by processICPKindex and read through
	 * currPKindex. icPK holds the downloaded key for the same slot.
	 */
	private String[] indexICPK = new String[3];

	private String[] icPK = new String[3];

	/**
	 * Slot of indexICPK and icPK now being downloaded or written; only addPKey advances it, after
	 * a successful write.
	 */
	private int currPKindex = 0;// 0-2

	/**
	 * Sorted set of AID indexes, each beginning with "9F06"; downloads take the smallest one
	 * first, and indexes repeated across several query rounds are kept once.
	 */
	private TreeSet<String> indexICParams = new TreeSet<String>();

	/**
	 * Last downloaded AID parameter in hex with its two-character prefix removed; processICParam
	 * writes it to the device.
	 */
	private String icParam;

	/**
	 * While 0, processICParam clears the device's AID list before adding; after the first clear it
	 * is 1, so later adds append.
	 */
	private int currParamIndex = 0;

	/**
	 * Blocks the back key while a firmware update runs; the handler clears it at the start of
	 * every message and sets it again only for progress messages.
	 */
	private boolean isKeyAction = false;

	/** True while a key or AID chain is running, so the buttons cannot start a second one. */
	private boolean isChainRunning = false;

	/**
	 * Called from onClick before each chain and by the handler after a finish result; it leaves
	 * currBusiness alone, so the handler can still choose the right toast after resetting.
	 */
	private void resetData() {
		currPKindex = 0;
		indexICPK = new String[3];
		icPK = new String[3];
		indexICParams.clear();
		icParam ="";
		currParamIndex = 0;
		isChainRunning = false;
	}

	/**
	 * Built during construction with the no-argument constructor, so it uses the main thread's
	 * looper and every view update in handleMessage runs there.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Cleared for every message, so any result, including update success or failure, lets
			// the back key close the screen again.
			isKeyAction = false;
			switch (msg.what) {
			case TIME_OUT:
				isChainRunning = false;
				MeTools.showToast(KeyTestDralero.this,
						getString(R.string.error_net));
				break;
			case MAC_ERROR_PHONE:
				isChainRunning = false;
				MeTools.showToast(KeyTestDralero.this,
						getString(R.string.error_phone_mac));
				break;
			case MAC_ERROR_8583:
				isChainRunning = false;
				MeTools.showToast(KeyTestDralero.this,
						getString(R.string.error_msg_8583_mac));
				break;
			case KERNAL_UPDATE_SUCCESS:
				progressBar.setProgress(100);
				progressBar.setMax(100);
				prgsText.setText("100%");
				resultShow.setText("kernal update success");
				resultShow.invalidate();
				break;
			case KERNAL_UPDATE_ING:
				isKeyAction = true;
				progressBar.setProgress(msg.arg1);
				progressBar.setMax(msg.arg2);
				// Example: arg1 40 and arg2 100 give 40 * 100 / 100 = 40, shown as "40 %";
				// remoteUpdate always sends 100 as arg2.
				int show = msg.arg1 * 100 / msg.arg2;
				prgsText.setText(show + " %");
				break;
			case KERNAL_UPDATE_FAILED:
				resultShow.setText("kernal update failed, code:"
						+ msg.obj);
				break;
			case READ_DEVICE_RESULT:
				resultShow.setText((String) msg.obj);
				break;
			// The query has filled the index slots or set, so the first entry is downloaded next.
			case IC_PK_PARAM_QUERY_SUCCESS:
				downloadICPKorParams();
				break;
			case IC_PK_PARAM_QUERY_CONTINUE:
				icPKorParamsQuery();
				break;
			case IC_PK_PARAM_QUERY_FAILED:
				isChainRunning = false;
				MeTools.showToast(KeyTestDralero.this,
						"IC_PK_QUERY_FAILED:" + msg.obj);
				break;
			// The downloaded entry is in icPK[currPKindex] or icParam, and currBusiness picks
			// which writer runs.
			case IC_PK_PARAM_DNLOD_SUCCESS:
				if (currBusiness == 0) {
					processICPK();
				} else {
					processICParam();
				}
				break;
			case IC_PK_PARAM_DNLOD_FAILED:
				isChainRunning = false;
				MeTools.showToast(KeyTestDralero.this,
						"IC_PK_DNLOD_FAILED:" + msg.obj);
				break;
			// The chain is over whether the host accepted the finish message or not, so both
			// finish codes reset the state and free the buttons.
			case IC_PK_PARAM_FINISH_SUCCESS:
				resetData();
				if (currBusiness == 0) {
					MeTools.showToast(KeyTestDralero.this, "IC_PK_FINISH_SUCCESS");
				} else {
					MeTools.showToast(KeyTestDralero.this, "IC_PARAMS_FINISH_SUCCESS");
				}
				break;
			case IC_PK_PARAM_FINISH_FAILED:
				resetData();
				if (currBusiness == 0) {
					MeTools.showToast(KeyTestDralero.this,
							"IC_PK_FINISH_FAILED:" + msg.obj);
				} else {
					MeTools.showToast(KeyTestDralero.this,
							"IC_PARAMS_FINISH_FAILED:" + msg.obj);
				}
				break;

			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_key_test_layout);
		((TextView) findViewById(R.id.main_head_title)).setText("KEY TEST");

		// resultShow scrolls so long device details stay readable; the progress bar and its text
		// are used only by the firmware update.
		resultShow = (TextView) findViewById(R.id.result_show_01);
		resultShow.setMovementMethod(ScrollingMovementMethod.getInstance());
		prgsText = (TextView) findViewById(R.id.dnld_prgs_text);
		progressBar = (ProgressBar) findViewById(R.id.dnld_prgsbar);
		prgsText.setText("0%");

		// When the link check fails the Bluetooth search screen opens on top, and this screen
		// still finishes its setup underneath.
		if (!MeTools.checkBtLink(MeDevizeType.C821)) {
			startActivity(new Intent(KeyTestDralero.this, BtSearchDralero.class));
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
	 * Turns the current slot's hex text into BCD bytes and writes it. For slot 0 it first calls
	 * updateCA with mode 1 and no data, and adds only after that succeeds; later slots go straight
	 * to addPKey, so keys written earlier in the same chain are kept. A failed clear posts a
	 * download failure, which ends the chain.
	 */
	private void processICPK() {
		MeA.i("write pk:" + icPK[currPKindex]);
		final byte[] data = HexUtil.toBCD(icPK[currPKindex]);
		if (currPKindex == 0) {
			AppContext.controller.updateCA(1, null, new MPOSControllerCallback() {
				@Override
				public void onUpCASuc() {
					MeA.i("清除公钥成功");
					addPKey(data);
				}

				@Override
				public void onError(int errCode, String errDesc) {
					MeA.e("清除公钥失败:errCode" + errCode + ",msg:" + errDesc);
					UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, getString(R.string.error_call_dev, ":F17")+AppContext.mEMsgCodeMap.getByCode(errCode, CodeType.ST));
				}
			});
		} else {
			addPKey(data);
		}

	}

	/**
	 * Adds one key with updateCA mode 2; an error posts a download failure carrying the raw error
	 * code and ends the chain.
	 */
	private void addPKey(byte[] data) {
		AppContext.controller.updateCA(2, data, new MPOSControllerCallback() {

			@Override
			public void onUpCASuc() {
				MeA.i("添加公钥成功");
				// Every filled slot is written. After each add the next slot is downloaded, and
				// the finish notice goes out after the last filled slot.
				currPKindex++;
				// Example: with slots 0 to 2 filled, writing slot 2 makes currPKindex 3, equal to
				// the length, so the finish goes out; with only slots 0 and 1 filled, the null in
				// slot 2 ends the chain after slot 1.
				if (currPKindex < indexICPK.length && indexICPK[currPKindex] != null) {
					downloadICPKorParams();
				} else {
					finishDnlodICPKorParam();
				}
			}

			@Override
			public void onError(int errCode, String errDesc) {
				MeA.e("添加公钥失败:errCode" + errCode + ",msg:" + errDesc);
				UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, getString(R.string.error_call_dev, ":F19") + errCode);
			}
		});
	}

	/**
	 * Mirrors processICPK for AID parameters with updateAID: mode 1 clears the device list when
	 * currParamIndex is 0, then addParam writes the BCD bytes of icParam.
	 */
	private void processICParam() {
		MeA.i("write param:" + icParam);
		final byte[] data = HexUtil.toBCD(icParam);
		if (currParamIndex == 0) {
			AppContext.controller.updateAID(1, null, new MPOSControllerCallback() {

				@Override
				public void onUpAIDSuc() {
					MeA.i("清除aids成功");
					addParam(data);
					currParamIndex = 1;
				}

				@Override
				public void onError(int errCode, String errDesc) {
					MeA.e("清除aids失败:errCode" + errCode + ",msg:" + errDesc);
					UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, getString(R.string.error_call_dev, ":F18") + AppContext.mEMsgCodeMap.getByCode(errCode, CodeType.ST));
				}
			});
		} else {
			addParam(data);
		}

	}

	/**
	 * No counter is needed here, because downloadICPKorParams removes each index from the set as
	 * it uses it; an empty set means every queried AID has been written, so the finish message is
	 * sent.
	 */
	private void addParam(byte[] data) {
		AppContext.controller.updateAID(2, data, new MPOSControllerCallback() {

			@Override
			public void onUpAIDSuc() {
				MeA.i("添加AID成功");
				if (!indexICParams.isEmpty()) {
					downloadICPKorParams();
				} else {
					finishDnlodICPKorParam();
				}

			}

			@Override
			public void onError(int errCode, String errDesc) {
				MeA.e("添加AID失败:errCode" + errCode + ",msg:" + errDesc);
				UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, getString(R.string.error_call_dev, ":F18") + AppContext.mEMsgCodeMap.getByCode(errCode, CodeType.ST));
			}
		});
	}

	/**
	 * On a new thread, sends a finish message with network code 371 for keys or 381 for AIDs, and
	 * posts FINISH_SUCCESS only when both the transport result and the decoded field 39 are "00".
	 */
	private void finishDnlodICPKorParam() {
		new Thread() {

			@Override
			public void run() {
				ExtendPayBean extendPayBean = new ExtendPayBean();
				UnionPayBean unionPayBean = new UnionPayBean();

				extendPayBean.setTransType(TransType.IC_PK_PARAM_FINISH);
				// Terminal, merchant and batch values come from AppContext; batchNo was set by
				// startPublicKeyTrans at the start of this chain.
				unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());// 终端设备号
				unionPayBean.setCardAcceptorId(AppContext.getStoreCode());// 商户号
				unionPayBean.setMsgTypeCode("00");
				unionPayBean.setBatchNo(AppContext.batchNo);// 批次号
				if (currBusiness == 0) {
					unionPayBean.setNetMngInfoCode("371");// 网络管理信息码：公钥
				} else {
					unionPayBean.setNetMngInfoCode("381");// 网络管理信息码：aids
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
					MeA.i("debug-31 keyTest,phoneMsgReturnCode:" + responseTransBean.responseCode);
					// Two checks apply: responseCode of the transport bean, then field 39 of the
					// decoded message; an outer "01" or "02" is reported with the phone MAC error
					// text, and any other outer code with the generic error text.
					if ("00".equals(responseTransBean.responseCode)) {
						UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(responseTransBean.msg8583, null);
						if ("00".equals(resUnionPayBean.responseCode)) {
							UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_FINISH_SUCCESS);
						} else {
							MeA.i("debug-32 keyTest,field39:" + resUnionPayBean.responseCode);
							UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_FINISH_FAILED, "dld,f39:" + resUnionPayBean.responseCode);
						}
					} else if ("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode)) {
						MeA.e("debug-33 keyTest...");
						UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_FINISH_FAILED, getString(R.string.error_phone_mac));
					} else {
						MeA.e("debug-34 keyTest");
						UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_FINISH_FAILED, getString(R.string.error_other_code));
					}
				} catch (TimeOutException e) {
					MeA.e("debug-35 keyTest", e);
					UIHelper.sendMsgToHandler(handler, TIME_OUT);
				} catch (MacCheckException e) {
					MeA.e("debug-36 keyTest", e);
					if (1 == e.errorType) {
						UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
					} else {
						UIHelper.sendMsgToHandler(handler, MAC_ERROR_8583);
					}
				} catch (Exception e) {
					MeA.e("debug-37 keyTest", e);
					UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_FINISH_FAILED, getString(R.string.error_other_code));
				}

			}

		}.start();

	}

	/**
	 * On a new thread, asks the host for one entry with network code 370 for keys or 380 for AIDs,
	 * sending that entry's index as switching data. The answer must start with "31"; the text
	 * after those two characters goes into icPK[currPKindex] or icParam and DNLOD_SUCCESS is
	 * posted, while any other answer ends the chain with DNLOD_FAILED.
	 */
	private void downloadICPKorParams() {
		new Thread() {

			@Override
			public void run() {
				ExtendPayBean extendPayBean = new ExtendPayBean();
				UnionPayBean unionPayBean = new UnionPayBean();

				extendPayBean.setTransType(TransType.IC_PK_PARAM_DOWNLOAD);
				unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());// 终端设备号
				unionPayBean.setCardAcceptorId(AppContext.getStoreCode());// 商户号
				unionPayBean.setMsgTypeCode("00");
				unionPayBean.setBatchNo(AppContext.batchNo);// 批次号
				if (currBusiness == 0) {
					unionPayBean.setNetMngInfoCode("370");// 网络管理信息码：取公钥
					MeA.i("currPKindex:" + indexICPK[currPKindex]);
					unionPayBean.setSwitchingData(indexICPK[currPKindex]);
				} else {
					unionPayBean.setNetMngInfoCode("380");// 网络管理信息码：取aid参数
					// An empty set fails here before anything is sent.
					if (indexICParams.isEmpty()) {
						UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, "no aid.");
						return;
					}
					String currParamdIndex = indexICParams.first();
					MeA.i("currParamdIndex:" + currParamdIndex);
					unionPayBean.setSwitchingData(currParamdIndex);
					// The index leaves the set before the request goes out, so it is gone even
					// when this download fails.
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
					MeA.i("debug-1 keyTest,phoneMsgReturnCode:" + responseTransBean.responseCode);
					if ("00".equals(responseTransBean.responseCode)) {
						UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(responseTransBean.msg8583, null);
						if ("00".equals(resUnionPayBean.responseCode)) {
							String keyinfo = resUnionPayBean.getSwitchingData();
							if (keyinfo != null) {
								if (currBusiness == 0) {
									if (keyinfo.startsWith("31")) {
										// Example: switching data "31ABCD" stores "ABCD" in the
										// current slot.
										icPK[currPKindex] = keyinfo.substring(2, keyinfo.length());
										UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_SUCCESS);
									} else {
										UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, "no pk. curr index:" + currPKindex);
									}
								} else {
									if (keyinfo.startsWith("31")) {
										icParam = keyinfo.substring(2, keyinfo.length());
										UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_SUCCESS);
									} else {
										UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, "no pk. curr index:" + currPKindex);
									}
								}
							} else {
								UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, "no pk.. curr index:" + currPKindex);
							}
						} else {
							MeA.i("debug-12 keyTest,field39:" + resUnionPayBean.responseCode);
							UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, "dld,f39:" + resUnionPayBean.responseCode);
						}
					} else if ("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode)) {
						MeA.e("debug-13 keyTest...");
						UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, getString(R.string.error_phone_mac));
					} else {
						MeA.e("debug-14 keyTest");
						UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, getString(R.string.error_other_code));
					}
				} catch (TimeOutException e) {
					MeA.e("debug-15 keyTest", e);
					UIHelper.sendMsgToHandler(handler, TIME_OUT);
				} catch (MacCheckException e) {
					MeA.e("debug-16 keyTest", e);
					if (1 == e.errorType) {
						UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
					} else {
						UIHelper.sendMsgToHandler(handler, MAC_ERROR_8583);
					}
				} catch (Exception e) {
					MeA.e("debug-17 keyTest", e);
					UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, getString(R.string.error_other_code));
				}

			}

		}.start();

	}

	/**
	 * 读取批次号后查询IC公钥或参数索引
	 */
	private void startPublicKeyTrans() {

		// Reads the device's user data, keeps its first six characters as AppContext.batchNo for
		// all three request kinds, and then starts the index query.
		AppContext.controller.getUserDefinedDataOne(new MPOSControllerCallback() {

			@Override
			public void onGetDataOneSuc(String batchNoSystemNo) {
				AppContext.batchNo = batchNoSystemNo.substring(0, 6);
				new Thread() {
					@Override
					public void run() {
						// icPKorParamsQuery starts its own worker thread, so this thread only
						// launches it.
						icPKorParamsQuery();
					}
				}.start();
			}

			@Override
			public void onError(int errCode, String errDesc) {
				MeA.i("流水批次获取失败：code:" + errCode + "msg" + errDesc);
				UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, getString(R.string.error_call_dev, ":F20") + AppContext.mEMsgCodeMap.getByCode(errCode, CodeType.ST));
			}
		});

	}

	/**
	 * On a new thread, asks the host for the index list with network code 372 for keys or 382 for
	 * AIDs; the handler calls it again on QUERY_CONTINUE, sending the same request each round. A
	 * key answer must start with "31" and is parsed into slots; AID answers follow the prefix
	 * rules noted below.
	 */
	private void icPKorParamsQuery() {

		new Thread() {

			@Override
			public void run() {
				ExtendPayBean extendPayBean = new ExtendPayBean();
				UnionPayBean unionPayBean = new UnionPayBean();

				extendPayBean.setTransType(TransType.IC_PK_PARAM_QUERY);
				unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());// 终端设备号
				unionPayBean.setCardAcceptorId(AppContext.getStoreCode());// 商户号
				unionPayBean.setMsgTypeCode("00");
				unionPayBean.setBatchNo(AppContext.batchNo);// 批次号

				if (currBusiness == 0) {
					unionPayBean.setNetMngInfoCode("372");// 网络管理信息码：公钥
				} else {
					unionPayBean.setNetMngInfoCode("382");// 网络管理信息码：aids
				}
				// The same fixed switching data goes out on every query, including repeated AID
				// rounds.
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
					MeA.i("debug-1 keyTest,phoneMsgReturnCode:" + responseTransBean.responseCode);
					if ("00".equals(responseTransBean.responseCode)) {
						UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(responseTransBean.msg8583, null);
						if ("00".equals(resUnionPayBean.responseCode)) {
							String keyinfo = resUnionPayBean.getSwitchingData();
							if (keyinfo != null) {
								if (currBusiness == 0) {
									if (keyinfo.startsWith("31")) {
										// Replaces both arrays, so the slots of any earlier query
										// are dropped before the download starts.
										processICPKindex(keyinfo);
										UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_SUCCESS);
									} else {
										UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, "no pk.");
									}
								} else {
									// For AID parameters, a "31" or "33" prefix ends the query and
									// starts downloading, while "32" stores this batch of indexes
									// and queries again, adding to the same set. Any other prefix
									// reports a query failure.
									if (keyinfo.startsWith("31") || keyinfo.startsWith("33")) {
										// Indexes from every round build up in the same set,
										// because it is cleared only by resetData.
										processICParamIndex(keyinfo);
										UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_SUCCESS);
									} else if (keyinfo.startsWith("32")) {
										processICParamIndex(keyinfo);
										UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_CONTINUE);
									} else {
										UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, "no aid.");
									}
								}
							} else {
								UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, "no pk..");
							}
						} else {
							MeA.i("debug-2 keyTest,field39:" + resUnionPayBean.responseCode);
							UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, "f39:" + resUnionPayBean.responseCode);
						}
					} else if ("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode)) {
						MeA.e("debug-3 keyTest...");
						UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, getString(R.string.error_phone_mac));
					} else {
						MeA.e("debug-4 keyTest");
						UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, getString(R.string.error_other_code));
					}
				} catch (TimeOutException e) {
					MeA.e("debug-5 keyTest", e);
					UIHelper.sendMsgToHandler(handler, TIME_OUT);
				} catch (MacCheckException e) {
					MeA.e("debug-6 keyTest", e);
					if (1 == e.errorType) {
						UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
					} else {
						UIHelper.sendMsgToHandler(handler, MAC_ERROR_8583);
					}
				} catch (Exception e) {
					MeA.e("debug-7 keyTest", e);
					UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, getString(R.string.error_other_code));
				}

			}

		}.start();

	}

	private void processICPKindex(String keyinfo) {
		// The text after the two-character prefix is read as a TLV list. Each 9F06 value is
		// re-emitted with "9F0605" in front, and the next 9F22 value closes the entry with
		// "9F2201", so one slot holds "9F0605" + value + "9F2201" + value. A 9F22 with no 9F06
		// before it yields an entry with only the 9F22 part. The arrays get at least three
		// slots and one per TLV entry, so every 9F22 has a slot.
		List<TlvModel> list = TlvTools.builderTlvList(keyinfo.substring(2, keyinfo.length()));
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
				// Slots fill from 0 in the order the 9F22 tags appear; unused slots stay null,
				// which addPKey treats as the end of the list.
				indexICPK[i] = sb.toString();
				i++;
				sb = new StringBuilder();
			}
		}
		MeA.i("indexICPK[]:" + Arrays.toString(indexICPK));
	}

	/**
	 * Splits the text after the two-character prefix on "9F06" and adds each kept piece to the set
	 * with "9F06" put back. Example: "31" + "9F06AA9F06BB" splits into "", "AA" and "BB", adding
	 * "9F06AA" and "9F06BB"; the empty piece and any piece containing the fixed marker string are
	 * skipped.
	 */
	private void processICParamIndex(String paramInfo) {
		String[] values = paramInfo.substring(2, paramInfo.length()).split("9F06");
		for (int i = 0; i < values.length; i++) {
			if ("".equals(values[i]) || values[i] == null || values[i].contains("11223344")) {
				// 过滤尾巴
			} else {
				indexICParams.add("9F06" + values[i]);
			}
		}
		MeA.i("indexICParams[]:" + indexICParams.toString());
	}

	/**
	 * 读取设备信息
	 */
	private void fetchDeviceInfos() {

		// Posts either the formatted version details or an error text to READ_DEVICE_RESULT, so
		// both end up in resultShow.
		AppContext.controller.getMPOSVerion(new MPOSControllerCallback() {

			@Override
			public void onGetMPOSVersionSuc(MPOSVersion mVer) {

				UIHelper.sendMsgToHandler(handler, READ_DEVICE_RESULT, makeDeviceInfo(mVer));
			}

			@Override
			public void onError(int errCode, String errMsg) {
				MeA.e("getDeviceInfo,errCode:" + errCode + ",msg:" + errMsg);
				UIHelper.sendMsgToHandler(handler, READ_DEVICE_RESULT, getString(R.string.error_call_dev, ":F21") + AppContext.mEMsgCodeMap.getByCode(errCode, CodeType.ST));
			}
		});

	}

	/**
	 * One field per line; the KSN and product id bytes are shown as hex text.
	 */
	private String makeDeviceInfo(MPOSVersion mVer) {

		return "sn:" + mVer.getCMPOSSN() + ",\nvendorID:" + mVer.getVendorID() + ",\nhardwareVer:"
				+ mVer.getHardWarever() + ",\nsoftwareVer:" + mVer.getSoftwareVer()
				+ ",\nKSN:" + HexUtil.toString(mVer.getKSN()) + ",\nMPOSModel:"
				+ mVer.getMPOSModel() + ",\nmodulesStatus:" + mVer.getModulesStatus()
				+ ",\nisInit:" + mVer.isInit() + ",\nproductId:" + StringUtil.byte2HexStr(mVer.getProductId());

	}

	/**
	 * Passes the asset stream to updateApp. A callback with isSuc false posts a failure; otherwise
	 * progress below 100 posts KERNAL_UPDATE_ING with a maximum of 100, and 100 or more posts
	 * success.
	 */
	private void remoteUpdate() {
		AppContext.controller.updateApp(getKernal(), new MPOSControllerCallback() {

			@Override
			public void onUpdateResult(int process, boolean isSuc) {
				if (!isSuc) {
					MeA.e("enterFirmwareUpdateMode,errorcode:333");
					UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_FAILED, getString(R.string.error_call_dev, ":F23"));
				} else {
					if (process < 100) {
						UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_ING, process, 100);
					} else {
						UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_SUCCESS);
					}

				}

			}

			@Override
			public void onError(int errCode, String errMsg) {
				MeA.e("enterFirmwareUpdateMode,errorcode:" + errCode + ",msg:" + errMsg);
				UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_FAILED, getString(R.string.error_call_dev, ":F22-")+AppContext.mEMsgCodeMap.getByCode(errCode, CodeType.ST));
			}
		});
	}

	/**
	 * Opens the firmware image bundled in the app assets; on IOException it prints the trace and
	 * returns null, which remoteUpdate passes on unchanged.
	 */
	public InputStream getKernal() {
		InputStream in = null;
		try {
			in = this.getResources().getAssets().open("LefumPOS_C821-3_H310S102B09");// 这个参数代表名称

		} catch (IOException e) {
			e.printStackTrace();
		}
		return in;

	}

	/**
	 * Used only by the link-status button and reads the controller state directly, unlike the
	 * MeTools check used in onCreate.
	 */
	private boolean checkBtLink() {
		// 状态 3 表示蓝牙已连接
		return (AppContext.controller.getState() == 3);
	}

	/**
	 * Both chain buttons follow the same path and differ only in currBusiness; they do nothing
	 * while a chain runs, and isChainRunning is set only when the network is available, so a
	 * no-network toast leaves them usable.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_pk_btn:
			if (isChainRunning)
				break;
			currBusiness = 0;// 0代表公钥，1代表参数
			// resetData clears isChainRunning, so the flag is set only after it.
			resetData();
			if (MeTools.isNetAvail(this)) {
				isChainRunning = true;
				try {
					// An exception thrown before any callback posts QUERY_FAILED, which clears
					// isChainRunning.
					startPublicKeyTrans();
				} catch (Exception e1) {
					UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, getString(R.string.error_call_dev, ":F24"));
				}
			} else {
				MeTools.toastNoNetWork(this);
			}
			break;
		case R.id.add_aid_btn:
			if (isChainRunning)
				break;
			currBusiness = 1;
			resetData();
			if (MeTools.isNetAvail(this)) {
				isChainRunning = true;
				try {
					startPublicKeyTrans();
				} catch (Exception e1) {
					UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, getString(R.string.error_call_dev, ":F24"));
				}
			} else {
				MeTools.toastNoNetWork(this);
			}
			break;
		case R.id.read_version_btn:
			try {
				fetchDeviceInfos();
			} catch (Exception e1) {
				MeA.e("KeyTest ,e:", e1);
				UIHelper.sendMsgToHandler(handler, READ_DEVICE_RESULT, getString(R.string.error_call_dev, ":F26"));
			}
			break;
		case R.id.remote_update_btn:
			// The dialog has only a confirm button, so the update starts only after "sure" is
			// pressed.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Are you sure?");
			builder.setPositiveButton("sure", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						// Set before the call so the back key is blocked from the moment the
						// update starts, and cleared again if remoteUpdate throws at once.
						isKeyAction = true;
						remoteUpdate();
					} catch (Exception e) {
						isKeyAction = false;
						UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_FAILED, getString(R.string.error_call_dev, ":F25"));
					}

				}
			});
			builder.create();
			builder.show();
			break;
		case R.id.check_bt_link_status_btn:
			try {
				boolean isLinked = checkBtLink();
				resultShow.setText("BT is linked:" + isLinked);
				MeA.i("BT is Linked:" + isLinked);
			} catch (Exception e1) {
				UIHelper.sendMsgToHandler(handler, READ_DEVICE_RESULT, getString(R.string.error_call_dev, ":F261"));
			}
			break;
		case R.id.main_head_back:
			// Records the page to show before this screen closes.
			AppContext.mEWhichPage = MeNaviPage.MERCHANT;
			finish();
			break;
		}
	}

	/**
	 * Volume keys are consumed and do nothing; back closes the screen unless a firmware update is
	 * running; all other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		if ((keyCode) == KeyEvent.KEYCODE_VOLUME_UP || (keyCode) == KeyEvent.KEYCODE_VOLUME_DOWN) {
			// 什么也不做啊
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (isKeyAction) {
				MeTools.showToast(this, getString(R.string.waiting));
			} else {
				finish();
			}
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	/**
	 * Drops the handler reference when the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		handler = null;
		super.onDestroy();
	}

}
