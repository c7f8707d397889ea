/*
 * Loads IC public keys or AID parameters from the host into the card reader, updates the reader
 * firmware from a bundled raw resource, and shows reader info and link status. A load runs as a
 * chain: the reader's user data gives the batch number, a query message fetches the index list,
 * and one download message per index fetches its data. The reader is cleared before the first item
 * and then given each item, and a finish message closes the run. Network steps run on worker
 * threads and report to the handler, which starts the next step; reader steps report through
 * listener callbacks. currBusiness, the index arrays and set, and the per-item counters are shared
 * by all steps, and resetData clears them when a download fails or the finish step ends.
 */
package com.bramelin.mobile.qpos;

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

public class QPKeyTestQpos extends Activity implements View.OnClickListener {

	/**
	 * Codes the handler dispatches on for the key and AID load chain. QUERY_CONTINUE (199) makes
	 * the handler send the query again instead of starting downloads.
	 */
	private static final int IC_PK_PARAM_QUERY_SUCCESS = 100, IC_PK_PARAM_DNLOD_SUCCESS = 110, IC_PK_PARAM_DNLOD_FAILED = 111,
			IC_PK_PARAM_FINISH_SUCCESS = 120, IC_PK_PARAM_FINISH_FAILED = 121, IC_PK_PARAM_QUERY_CONTINUE = 199;

	/**
	 * Sent for a failed query and for a failed start from either load button. The handler only
	 * shows a toast and leaves the run's state as it is.
	 */
	private static final int IC_PK_PARAM_QUERY_FAILED = 101;

	/**
	 * Firmware update codes. For the in-progress code the handler reads arg1 and arg2 as the
	 * current and total values passed to onDownloadProgress.
	 */
	private static final int KERNAL_UPDATE_ING = 200, KERNAL_UPDATE_SUCCESS = 201, KERNAL_UPDATE_FAILED = 202;

	/**
	 * Negative, so they cannot clash with the positive codes. Every network step sends these on a
	 * timeout or a MAC check failure, and the handler shows a toast without resetting the run.
	 */
	private static final int TIME_OUT = -1, MAC_ERROR_PHONE = -2, MAC_ERROR_MSG8583 = -3;

	/**
	 * Carries either the device info text or an error text, which the handler shows unchanged in
	 * resultShow.
	 */
	private static final int READ_DEVICE_RESULT = 300;

	/**
	 * Set by the two load buttons before the chain starts. The query, download and finish threads
	 * and the handler all read it to choose net codes, prefix rules and which reader calls to
	 * make.
	 */
	private int currBusiness = 0;// 0:public key business;1:aid business;

	/**
	 * One slot per public key, three to start with. processICPKindex fills them and addPKey stops
	 * after the last filled one.
	 */
	private String[] indexICPK = new String[3];

	/**
	 * Parallel to indexICPK: slot i receives the downloaded key for the index in slot i, minus its
	 * two-character prefix, and processICPK hands it to the reader.
	 */
	private String[] icPK = new String[3];

	/**
	 * Slot of the key now being downloaded or added. addPKey advances it and resetData sets it
	 * back to 0; at 0, processICPK clears the reader's keys first.
	 */
	private int currPKindex = 0;

	/**
	 * AID indexes still to download. Because the set is sorted, each download takes the smallest
	 * and removes it, so each index is fetched once and repeats across several query replies
	 * collapse into one entry.
	 */
	private TreeSet<String> indexICParams = new TreeSet<String>();

	/**
	 * The AID parameter from the latest download. Each download overwrites it before
	 * processICParam passes it to the reader.
	 */
	private String icParam;

	/**
	 * 0 until the reader's AIDs have been cleared in this run, then 1, so the clear happens only
	 * before the first AID is added.
	 */
	private int currParamIndex = 0;

	private TextView resultShow;

	private ProgressBar progressBar;
	private TextView prgsText;

	/**
	 * True while a firmware update is starting or in progress, and onKeyDown then refuses the back
	 * key. Each handler message clears it first, and only a progress message sets it again.
	 */
	private boolean isKeyAction = false;

	/**
	 * Returns the load state to its start: three empty key slots, slot 0 and no pending AIDs. The
	 * handler calls it on download failure and at either end of the finish step, so the next
	 * button press starts from slot 0 and clears the reader again.
	 */
	private void resetData() {
		// 重置公钥
		currPKindex = 0;
		indexICPK = new String[3];
		icPK = new String[3];
		// 重置参数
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
		// Lets the multi-line device info text scroll inside the view.
		resultShow.setMovementMethod(ScrollingMovementMethod.getInstance());

		prgsText = (TextView) findViewById(R.id.dnld_prgs_text);
		progressBar = (ProgressBar) findViewById(R.id.dnld_prgsbar);
		prgsText.setText("0%");

		// If the reader is not linked, the search screen is opened on top. The setup below still
		// runs, so this screen is ready when the user returns.
		if (!Tools.checkBtLink(DevizeType.M35)) {
			Intent intent = new Intent(this, QPBtSearchQpos.class);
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
	 * Runs the chain step that follows each worker thread or reader callback, picked by message
	 * code.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			isKeyAction = false;

			switch (msg.what) {
			case IC_PK_PARAM_QUERY_SUCCESS:
				// A successful query has filled the index list, so the first item is downloaded.
				downloadICPKorParams();
				break;
			case IC_PK_PARAM_QUERY_FAILED:
				Tools.showToast(QPKeyTestQpos.this, "IC_PK_QUERY_FAILED:" + msg.obj);
				break;
			case IC_PK_PARAM_DNLOD_SUCCESS:
				// The current item's data is now stored; it is handed to the reader as a key or an
				// AID depending on currBusiness.
				if (currBusiness == 0) {
					processICPK();
				} else {
					processICParam();
				}
				break;
			case IC_PK_PARAM_DNLOD_FAILED:
				Tools.showToast(QPKeyTestQpos.this, "IC_PK_DNLOD_FAILED:" + msg.obj);
				// Drops the whole run, so the next press queries again from the beginning.
				resetData();
				break;
			case IC_PK_PARAM_FINISH_SUCCESS:
				resetData();
				if (currBusiness == 0) {
					Tools.showToast(QPKeyTestQpos.this, "IC_PK_FINISH_SUCCESS");
				} else {
					Tools.showToast(QPKeyTestQpos.this, "IC_PARAMS_FINISH_SUCCESS");
				}
				break;
			case IC_PK_PARAM_FINISH_FAILED:
				resetData();
				if (currBusiness == 0) {
					Tools.showToast(QPKeyTestQpos.this, "IC_PK_FINISH_FAILED:" + msg.obj);
				} else {
					Tools.showToast(QPKeyTestQpos.this, "IC_PARAMS_FINISH_FAILED:" + msg.obj);
				}
				break;
			case IC_PK_PARAM_QUERY_CONTINUE:
				// The query reply began with 32 and its indexes are already in the set, so the
				// same query is sent again to collect more before any download starts.
				icPKorParamsQuery();
				break;
			case KERNAL_UPDATE_ING:
				isKeyAction = true;
				progressBar.setProgress(msg.arg1);
				progressBar.setMax(msg.arg2);
				// Percent by integer division, so 512 of 2048 gives 25 and 1 of 3 gives 33.
				int prgsVal = msg.arg1 * 100 / msg.arg2;
				prgsText.setText(prgsVal + " %");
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

			case TIME_OUT:
				Tools.showToast(QPKeyTestQpos.this, getString(R.string.error_net));
				break;
			case MAC_ERROR_PHONE:
				Tools.showToast(QPKeyTestQpos.this, getString(R.string.error_phone_mac));
				break;

			case MAC_ERROR_MSG8583:
				Tools.showToast(QPKeyTestQpos.this, getString(R.string.error_msg_8583_mac));
				break;
			}
		}
	};

	/**
	 * Adds the key in the current slot to the reader. Only for slot 0 are the reader's keys
	 * cleared first, and the add then waits for the clear's success callback. A clear error ends
	 * the run as a download failure.
	 */
	private void processICPK() {

		// Converted before the branch so the clear callback uses the same bytes.
		final byte[] data = Tools.toByteArray(icPK[currPKindex]);

		if (currPKindex == 0) {
			// clean pk

			AppContext.landiMPOS.clearPubKey(new BasicReaderListeners.ClearPubKeysListener() {

				@Override
				public void onError(int errCode, String errDesc) {
					UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, getString(R.string.error_call_dev, ":E17"));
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
	 * Any reader error here ends the run through the download-failed message, which also resets
	 * the state.
	 */
	private void addPKey(byte[] data) {
		AppContext.landiMPOS.addPubKey(data, new BasicReaderListeners.AddPubKeyListener() {
			@Override
			public void onError(int errCode, String errDesc) {
				UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, getString(R.string.error_call_dev, ":E19#") + errCode);
			}

			@Override
			public void onAddPubKeySucc() {

				// One key is loaded per filled slot of the arrays. After the last filled slot, the
				// finish message reports completion to the host.
				currPKindex++;
				if (currPKindex < indexICPK.length && indexICPK[currPKindex] != null) {
					downloadICPKorParams();
				} else {
					finishDnlodICPKorParam();
				}

			}
		});
	}

	/**
	 * Same pattern as processICPK, for AIDs: the reader's AIDs are cleared once per run, before
	 * the first add.
	 */
	private void processICParam() {

		final byte[] data = Tools.toByteArray(icParam);

		if (currParamIndex == 0) {

			AppContext.landiMPOS.clearAids(new BasicReaderListeners.ClearAidsListener() {

				@Override
				public void onError(int errCode, String errDesc) {
					UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, getString(R.string.error_call_dev, ":E18#") + errCode);
				}

				@Override
				public void onClearAidsSucc() {
					addParam(data);
					// Records that the clear is done, so later items go straight to addParam.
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
				UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, getString(R.string.error_call_dev, ":E19#") + errCode);
			}

			@Override
			public void onAddAidSucc() {

				// Pending indexes mean another download round. An empty set means every queued AID
				// was added, so completion is reported to the host.
				if (!indexICParams.isEmpty()) {
					downloadICPKorParams();
				} else {
					finishDnlodICPKorParam();
				}

			}
		});
	}

	/**
	 * Reports the end of the load to the host with net code 371 for keys or 381 for AIDs. It runs
	 * on a worker thread because send returns only with the host's reply. Success and failure both
	 * reach the handler, which resets the state.
	 */
	private void finishDnlodICPKorParam() {

		new Thread() {
			public void run() {

				final ExtendPayBean extendPayBean = new ExtendPayBean();
				final UnionPayBean unionPayBean = new UnionPayBean();

				extendPayBean.setTransType(TransType.IC_PK_PARAM_FINISH);
				unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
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
					byte[] sendData = PosMessageEncoder.encoding(extendPayBean, null);

					RequestTransBean requestTransBean = new RequestTransBean();
					requestTransBean.field5 = AppContext.getDevUniqueID();
					requestTransBean.loginKey = AppContext.getLoginKey();
					requestTransBean.macKey = AppContext.getMacKey();
					requestTransBean.operatorCode = AppContext.getOperatorCode();
					requestTransBean.setData(sendData);

					BusinessTransImpl businessTransImpl = new BusinessTransImpl();
					ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);

					// Outer code 00 means the exchange worked and the 8583 reply is decoded, and
					// that reply's own code must then also be 00. Outer 01 or 02 gives the phone
					// MAC error text, and any other outer code gives the generic one.
					if ("00".equals(responseTransBean.responseCode)) {

						UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(responseTransBean.msg8583, null);

						if ("00".equals(resUnionPayBean.responseCode)) {
							UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_FINISH_SUCCESS);
						} else {
							UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_FINISH_FAILED, "dld,f39:" + resUnionPayBean.responseCode);
						}

					} else if ("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode)) {
						UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_FINISH_FAILED, getString(R.string.error_phone_mac));
					} else {
						UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_FINISH_FAILED, getString(R.string.error_other_code));
					}

				} catch (TimeOutException tOutE) {
					// A timeout or MAC failure only shows a toast. Unlike the other failures in
					// this step, it does not reset the run's state.
					UIHelper.sendMsgToHandler(handler, TIME_OUT);
				} catch (MacCheckException mace) {
					if (1 == mace.errorType) {
						UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
					} else {
						UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
					}
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_FINISH_FAILED, getString(R.string.error_other_code));
				}

			};
		}.start();

	}

	/**
	 * Fetches the data for one item, with net code 370 for keys or 380 for AIDs. Keys send the
	 * index in the current slot, and AIDs take the smallest pending index. A reply starting with
	 * 31 is stored without that prefix in icPK or icParam, and DNLOD_SUCCESS moves the chain on.
	 */
	private void downloadICPKorParams() {

		new Thread() {
			public void run() {

				final ExtendPayBean extendPayBean = new ExtendPayBean();
				final UnionPayBean unionPayBean = new UnionPayBean();

				extendPayBean.setTransType(TransType.IC_PK_PARAM_DOWNLOAD);
				unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
				unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
				unionPayBean.setMsgTypeCode("00");
				unionPayBean.setBatchNo(AppContext.batchNo);

				if (currBusiness == 0) {
					unionPayBean.setNetMngInfoCode("370");
					unionPayBean.setSwitchingData(indexICPK[currPKindex]);
				} else {
					unionPayBean.setNetMngInfoCode("380");
					// Reached when the query replies yielded no usable AID index.
					if (indexICParams.isEmpty()) {
						UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, "no aid.");
						return;
					}
					String index = indexICParams.first();
					unionPayBean.setSwitchingData(index);
					// Removed as soon as it is chosen, before the host replies, so the set shrinks
					// by one each round.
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

							String keyinfo = resUnionPayBean.getSwitchingData();
							if (keyinfo != null) {
								if (currBusiness == 0) {
									if (keyinfo.startsWith("31")) {
										// For example, a reply of "31ABCD" stores "ABCD" in the
										// current slot.
										icPK[currPKindex] = keyinfo.substring(2, keyinfo.length());
										UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_SUCCESS);
									} else {
										UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, "no pk. curr index:" + currPKindex);
									}
								} else {
									// aid参数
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
							UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, "dld,f39:" + resUnionPayBean.responseCode);
						}

					} else if ("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode)) {
						UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, getString(R.string.error_phone_mac));
					} else {
						UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, getString(R.string.error_other_code));
					}

				} catch (TimeOutException tOutE) {
					UIHelper.sendMsgToHandler(handler, TIME_OUT);
				} catch (MacCheckException mace) {
					if (1 == mace.errorType) {
						UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
					} else {
						UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
					}
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, getString(R.string.error_other_code));
				}

			};
		}.start();

	}

	/**
	 * First step of both the key load and the AID load. It reads the reader's user data, whose
	 * first six characters become the batch number sent in every later message, and then starts
	 * the query. A reader error ends the run with the query-failed toast.
	 */
	private void startPublicKeyTrans() {

		AppContext.landiMPOS.getUserData(0, new BasicReaderListeners.GetUserDataListener() {
			@Override
			public void onError(int errCode, String errDesc) {
				UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, getString(R.string.error_call_dev, ":E20#") + errCode);
			}

			@Override
			public void onGetUserDataSucc(String userData) {
				// Requires user data of at least six characters, since substring throws on shorter
				// text.
				AppContext.batchNo = userData.substring(0, 6);
				new Thread() {
					public void run() {
						icPKorParamsQuery();
					}
				}.start();
			}
		}, 6000);

	}

	/**
	 * Asks the host for the index list, using the same header fields as the other steps. For keys,
	 * a reply starting with 31 fills indexICPK. For AIDs, 31 or 33 adds indexes and starts the
	 * downloads, while 32 adds indexes and repeats this query; any other AID prefix sends no
	 * message. A missing switching data field fails with "no pk..".
	 */
	private void icPKorParamsQuery() {
		new Thread() {
			public void run() {

				final ExtendPayBean extendPayBean = new ExtendPayBean();
				final UnionPayBean unionPayBean = new UnionPayBean();

				extendPayBean.setTransType(TransType.IC_PK_PARAM_QUERY);
				unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
				unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
				unionPayBean.setMsgTypeCode("00");
				unionPayBean.setBatchNo(AppContext.batchNo);
				// 372:查询公钥, 382:查询aid参数
				if (currBusiness == 0) {
					unionPayBean.setNetMngInfoCode("372");
				} else {
					unionPayBean.setNetMngInfoCode("382");
				}
				// assign index
				unionPayBean.setSwitchingData("313030");

				extendPayBean.setUnionPayBean(unionPayBean);

				try {
					byte[] sendData = PosMessageEncoder.encoding(extendPayBean, null);
					// connect to the server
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
										UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_SUCCESS);
									} else {
										UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, "no pk.");
									}
								} else {

									if (keyinfo.startsWith("31") || keyinfo.startsWith("33")) {
										// start to download ic aid param
										processICParamIndex(keyinfo);
										UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_SUCCESS);
									} else if (keyinfo.startsWith("32")) {
										processICParamIndex(keyinfo);
										UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_CONTINUE);
									}
								}
							} else {
								UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, "no pk..");
							}
						} else {
							UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, "f39:" + resUnionPayBean.responseCode);
						}

					} else if ("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode)) {
						UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, getString(R.string.error_phone_mac));
					} else {
						UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, getString(R.string.error_other_code));
					}
				} catch (TimeOutException tOutE) {
					UIHelper.sendMsgToHandler(handler, TIME_OUT);
				} catch (MacCheckException mace) {
					if (1 == mace.errorType) {
						UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
					} else {
						UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
					}
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, getString(R.string.error_other_code));
				}

			};
		}.start();
	}

	/**
	 * Drops the two-character prefix, then builds one index entry per 9F22 tag: "9F0605" plus the
	 * pending 9F06 value, then "9F2201" plus the 9F22 value. The lengths are always written as 05
	 * and 01, so the values must be five bytes and one byte. Each 9F22 closes an entry and starts
	 * a new builder. Each entry past the third grows indexICPK and icPK by one slot.
	 */
	private void processICPKindex(String keyinfo) {

		// Drops the two prefix characters, which the caller already checked and which are not part
		// of the TLV data.
		keyinfo = keyinfo.substring(2, keyinfo.length());

		List<TlvModel> list = TlvTools.builderTlvList(keyinfo);

		// i counts the entries built. For example, tag 9F06 with value 0102030405 followed by tag
		// 9F22 with value 01 gives indexICPK[0] = "9F060501020304059F220101".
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
	 * Drops the two prefix characters, cuts the rest at every "9F06", puts "9F06" back on each
	 * kept piece and adds it to the sorted set. Pieces containing "11223344" are skipped. For
	 * example, "31" + "9F06AA9F06BB" splits into "", "AA" and "BB" and adds "9F06AA" and "9F06BB".
	 * It runs once per query reply, so indexes from repeated queries add up.
	 */
	private void processICParamIndex(String paramInfo) {

		paramInfo = paramInfo.substring(2, paramInfo.length());
		String[] values = paramInfo.split("9F06");

		for (int i = 0; i < values.length; i++) {

			// The empty piece comes from the leading "9F06", which split leaves as an empty first
			// element.
			if (!"".equals(values[i]) && values[i] != null && !values[i].contains("11223344")) {
				indexICParams.add("9F06" + values[i]);
			}

		}

	}

	/**
	 * Reads the reader's info. The formatted text or an error text reaches resultShow through
	 * READ_DEVICE_RESULT.
	 */
	private void fetchDeviceInfos() {

		AppContext.landiMPOS.getDeviceInfo(new BasicReaderListeners.GetDeviceInfoListener() {
			@Override
			public void onError(int errCode, String errDesc) {
				UIHelper.sendMsgToHandler(handler, READ_DEVICE_RESULT, getString(R.string.error_call_dev, ":E21#") + errCode);
			}

			@Override
			public void onGetDeviceInfoSucc(MPosDeviceInfo deviceInfo) {
				UIHelper.sendMsgToHandler(handler, READ_DEVICE_RESULT, makeDeviceInfo(deviceInfo));
			}
		});
	}

	/**
	 * Writes one "name:value" per field, separated by a comma and a newline, for the eleven fields
	 * read below.
	 */
	private String makeDeviceInfo(MPosDeviceInfo deviceInfo) {
		StringBuilder sb = new StringBuilder();
		sb.append("userSoftVer:").append(deviceInfo.userSoftVer);
		sb.append(",\nbootSoftVer:").append(deviceInfo.bootSoftVer);
		sb.append(",\nclientSN:").append(deviceInfo.clientSN);
		sb.append(",\nctrlSoftVer:").append(deviceInfo.ctrlSoftVer);
		sb.append(",\ndeviceSN:").append(deviceInfo.deviceSN);
		sb.append(",\nfilesysSoftVer:").append(deviceInfo.filesysSoftVer);
		sb.append(",\nhardwareSN:").append(deviceInfo.hardwareSN);
		sb.append(",\nhardwareVer:").append(deviceInfo.hardwareVer);
		sb.append(",\npinpadSN:").append(deviceInfo.pinpadSN);
		sb.append(",\nproductModel:").append(deviceInfo.productModel);
		sb.append(",\nproductType:").append(deviceInfo.productType);
		return sb.toString();
	}

	/**
	 * Copies the firmware file out first, and an empty path is reported as E25. The reader must be
	 * in update mode before updateFirmware is called, so the update starts inside that success
	 * callback. Progress, error and completion each become a handler message.
	 */
	private void remoteUpdate() {
		final String path = copyResToSdcard(getApplicationContext());
		if ("".equals(path)) {
			UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_FAILED, getString(R.string.error_call_dev, ":E25"));
			return;
		}

		AppContext.landiMPOS.enterFirmwareUpdateMode(new BasicReaderListeners.EnterFirmwareUpdateModeListener() {
			@Override
			public void onError(int errCode, String errDesc) {
				UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_FAILED, getString(R.string.error_call_dev, ":E22#") + errCode);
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
						UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_FAILED, getString(R.string.error_call_dev, ":E23#") + errCode);
					}

					@Override
					public void onDownloadComplete() {
						UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_SUCCESS);
					}
				});
			}
		});
	}

	// 获取要升级的文件的路径
	public static String copyResToSdcard(Context context) {
		// Stays "" unless the named raw resource is found. Any exception returns "" at once, and
		// remoteUpdate treats that as a failure.
		String path = "";
		// Every raw resource is looked up by name through reflection, but only the one named below
		// is copied.
		Field[] raw1 = R.raw.class.getFields();
		for (Field r : raw1) {
			try {
				int id = context.getResources().getIdentifier(r.getName(), "raw", context.getPackageName());

				if (r.getName().equals("d010lefum35x01_071_20140725")) {
					// Written into AppConfig.SDCARD_FOLDER as the resource name plus ".bin",
					// replacing any earlier file at that path.
					path = AppConfig.SDCARD_FOLDER + "/" + r.getName() + ".bin";
					// Both streams close at the end of the try block, including when a read or
					// write throws.
					try (BufferedOutputStream bufEcrivain = new BufferedOutputStream(new FileOutputStream(new File(path)));
							BufferedInputStream VideoReader = new BufferedInputStream(context.getResources().openRawResource(id))) {
						// Copies in 20480-byte chunks until read returns no more data.
						byte[] buff = new byte[20480];
						int len = 0;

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

	/**
	 * Asks the reader object directly, unlike the Tools check in onCreate.
	 */
	private boolean checkBtLink() {
		return AppContext.landiMPOS.isConnected();
	};

	@Override
	public void onClick(View v) {
		// The two load buttons differ only in currBusiness, which must be set before
		// startPublicKeyTrans because every later step reads it.
		switch (v.getId()) {
		case R.id.add_pk_btn:

			currBusiness = 0;
			if (Tools.isNetAvail(this)) {
				// Catches only errors thrown while starting; later failures arrive as handler
				// messages.
				try {
					startPublicKeyTrans();
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, getString(R.string.error_call_dev, ":E24"));
				}
			} else {
				Tools.toastNoNetWork(this);
			}

			break;
		case R.id.add_aid_btn:
			currBusiness = 1;
			if (Tools.isNetAvail(this)) {
				try {
					startPublicKeyTrans();
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_QUERY_FAILED, getString(R.string.error_call_dev, ":E24"));
				}
			} else {
				Tools.toastNoNetWork(this);
			}

			break;
		case R.id.remote_update_btn:

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Are you sure?");
			// Only a confirm button is set, so closing the dialog any other way starts nothing.
			builder.setPositiveButton("sure", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						// Set before starting so the back key is refused at once; the catch clears
						// it if the start throws.
						isKeyAction = true;
						remoteUpdate();
					} catch (Exception e) {
						isKeyAction = false;
						UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_FAILED, getString(R.string.error_call_dev, ":E25"));
					}
				}
			});

			builder.create();
			builder.show();

			break;
		case R.id.read_version_btn:

			try {
				fetchDeviceInfos();
			} catch (Exception e) {
				UIHelper.sendMsgToHandler(handler, READ_DEVICE_RESULT, getString(R.string.error_call_dev, ":E26"));
			}

			break;
		case R.id.check_bt_link_status_btn:

			try {
				boolean isLinked = checkBtLink();
				resultShow.setText("BT is linked:" + isLinked);
			} catch (Exception e) {
				UIHelper.sendMsgToHandler(handler, READ_DEVICE_RESULT, getString(R.string.error_call_dev, ":E261"));
			}

			break;

		case R.id.main_head_back:
			// Tells the app which page to show next, then closes this screen.
			AppContext.whichPage = NaviPage.MERCHANT;
			finish();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Starts true, so the volume keys are reported as handled and never reach the default
		// handling.
		boolean isDown = true;
		if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
			// 4 is KEYCODE_BACK. It is refused with a wait message while isKeyAction is set;
			// otherwise the screen closes.
			if (4 == keyCode) {
				if (isKeyAction) {
					Tools.showToast(QPKeyTestQpos.this, getString(R.string.waiting));
				} else {
					finish();
				}
			} else {
				isDown = super.onKeyDown(keyCode, event);
			}
		}
		return isDown;
	}

	@Override
	protected void onDestroy() {
		// Releases the handler, whose anonymous class holds a reference to this Activity.
		handler = null;
		super.onDestroy();
	}
}
