/*
 * Drives a card reader from a test screen: it loads IC public keys, loads AID parameters, updates
 * firmware, reads device information and checks the link. A key or parameter run starts in onClick
 * and goes through startPublicKeyTrans, which reads the batch number from the reader and then
 * starts icPKorParamsQuery. From there each step runs on a background thread or in a reader
 * callback and posts a result code to handler, and handler starts the next step on the main
 * thread: download one index, load it into the reader, repeat, then send the finish request.
 * currBusiness picks the key branch or the parameter branch in every step. The index arrays and
 * counters are shared between those threads and callbacks, and only resetData puts them back to
 * their start values.
 */
package com.lansavex.bramelin.mobile.ui.ty;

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
	 * 0 takes the public key branch in every step; any other value takes the AID parameter branch
	 * (the AID button sets 1). Background threads read it when they run, so it must not change
	 * during a run, and the isChainRunning check in onClick prevents that.
	 */
	private int currBusiness = 0;
	/**
	 * True from a start button press until the chain reports a final result.
	 */
	private boolean isChainRunning = false;
	/**
	 * Public key runs fill slots 0, 1 and 2, and any slot added after them, in order, as many as
	 * the query returned. currPKindex is the slot being fetched or added, and addPKey finishes once
	 * it passes the last filled slot.
	 */
	private String[] indexICPK = new String[3];
	/**
	 * Runs parallel to indexICPK: slot i holds the key data downloaded for index i, without the
	 * two leading characters of the switching data. processICPK converts the current slot to
	 * bytes.
	 */
	private String[] icPK = new String[3];
	private int currPKindex = 0;
	/**
	 * Because this is a TreeSet, duplicate indexes collapse and downloadICPKorParams always takes
	 * the smallest string first. The download order is therefore sorted order, not the order the
	 * query pages returned them in.
	 */
	private TreeSet<String> indexICParams = new TreeSet<String>();
	/**
	 * 0 makes the next processICParam clear the reader's AIDs before adding; after the first clear
	 * succeeds it becomes 1, so later parameters are added without clearing.
	 */
	private int currParamIndex = 0;
	/**
	 * The last downloaded parameter, stored without its two-character prefix; only processICParam
	 * reads it.
	 */
	private String icParam;
	/**
	 * Blocks the back key in onKeyDown while it is true. The remote update confirm sets it, and
	 * every KERNAL_UPDATE_ING progress message sets it again.
	 */
	private boolean isKeyAction = false;

	private TextView prgsText, resultShow;
	private ProgressBar progressBar;

	/**
	 * Transport failure codes shared by the query, download and finish threads. They are not in
	 * the handler's list of steps that continue a run, so each one ends the run and only shows a
	 * toast.
	 */
	private static final int MAC_ERROR_PHONE = -2;
	private static final int MAC_ERROR_MSG8583 = -3;
	private static final int TIME_OUT = -1;
	/**
	 * Codes 1xx drive the key and parameter chain, 2xx report firmware update progress and
	 * outcome, and 300 carries text to show in resultShow.
	 */
	private static final int IC_PK_PARAM_QUERY_SUCCESS = 100;
	private static final int IC_PK_PARAM_QUERY_FAILED = 101;
	private static final int IC_PK_PARAM_DNLOD_SUCCESS = 110;
	private static final int IC_PK_PARAM_DNLOD_FAILED = 111;
	private static final int IC_PK_PARAM_FINISH_SUCCESS = 120;
	private static final int IC_PK_PARAM_FINISH_FAILED = 121;
	private static final int IC_PK_PARAM_QUERY_CONTINUE = 199;

	private static final int KERNAL_UPDATE_ING = 200;
	private static final int KERNAL_UPDATE_SUCCESS = 201;
	private static final int KERNAL_UPDATE_FAILED = 202;

	private static final int READ_DEVICE_RESULT = 300;

	/**
	 * Created in a field initializer while the activity is built on the main thread, so the
	 * no-argument Handler binds to the main looper. Every UI change and every next step in a run
	 * happens here, whichever thread posted the message.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			// Cleared on every message so that any outcome re-enables the back key; only the
			// progress case below sets it back to true.
			isKeyAction = false;
			// Only the chain's final results end it; the success steps in between keep it running.
			if (msg.what != IC_PK_PARAM_QUERY_SUCCESS && msg.what != IC_PK_PARAM_QUERY_CONTINUE
					&& msg.what != IC_PK_PARAM_DNLOD_SUCCESS && msg.what != KERNAL_UPDATE_ING
					&& msg.what != KERNAL_UPDATE_SUCCESS && msg.what != KERNAL_UPDATE_FAILED
					&& msg.what != READ_DEVICE_RESULT) {
				isChainRunning = false;
			}
			switch (msg.what) {
			case KERNAL_UPDATE_ING:
				isKeyAction = true;
				progressBar.setProgress(msg.arg1);
				progressBar.setMax(msg.arg2);
				// Integer math with the multiply first, so current 512 of total 2048 gives 51200 /
				// 2048 = 25, shown as "25 %". It expects a nonzero total.
				int percent = msg.arg1 * 100 / msg.arg2;
				prgsText.setText(percent + " %");
				break;
			case KERNAL_UPDATE_FAILED:
				resultShow.setText("kernal update failed, code:" + (String) msg.obj);
				break;
			case KERNAL_UPDATE_SUCCESS:
				prgsText.setText("100%");
				resultShow.setText("kernal update success");
				resultShow.invalidate();
				break;
			case READ_DEVICE_RESULT:
				resultShow.setText((String) msg.obj);
				break;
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
			// A successful query starts the first download. In the key branch that is slot 0; in
			// the parameter branch it is the smallest index in the set.
			case IC_PK_PARAM_QUERY_SUCCESS:
				downloadICPKorParams();
				break;
			case IC_PK_PARAM_QUERY_FAILED:
				MeTools.showToast(KeyTestLandi.this,
						"IC_PK_QUERY_FAILED:" + (String) msg.obj);
				break;
			// The downloaded data now sits in icPK[currPKindex] or icParam, and the matching
			// process method loads it into the reader.
			case IC_PK_PARAM_DNLOD_SUCCESS:
				if (currBusiness == 0) {
					processICPK();
				} else {
					processICParam();
				}
				break;
			// Clears all collected indexes, so the next start button press begins with a fresh
			// query.
			case IC_PK_PARAM_DNLOD_FAILED:
				MeTools.showToast(KeyTestLandi.this,
						"IC_PK_DNLOD_FAILED:" + (String) msg.obj);
				resetData();
				break;
			case IC_PK_PARAM_FINISH_SUCCESS:
				resetData();
				if (currBusiness == 0) {
					MeTools.showToast(KeyTestLandi.this,
							"IC_PK_FINISH_SUCCESS");
				} else {
					MeTools.showToast(KeyTestLandi.this,
							"IC_PARAMS_FINISH_SUCCESS");
				}
				break;
			case IC_PK_PARAM_FINISH_FAILED:
				resetData();
				if (currBusiness == 0) {
					MeTools.showToast(KeyTestLandi.this,
							"IC_PK_FINISH_FAILED:" + (String) msg.obj);
				} else {
					MeTools.showToast(KeyTestLandi.this,
							"IC_PARAMS_FINISH_FAILED:" + (String) msg.obj);
				}
				break;
			// The query returned a page that says more follow. Indexes from earlier pages stay in
			// indexICParams because nothing is reset here, and the same query is sent again.
			case IC_PK_PARAM_QUERY_CONTINUE:
				icPKorParamsQuery();
				break;
			}
		}
	};

	/**
	 * Called from the finish outcomes, a download failure and the start of each run.
	 */
	private void resetData() {
		// The arrays go back to three slots, which drops any growth from an earlier
		// processICPKindex call.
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

		// When the reader is not linked, the device search screen opens on top of this one, while
		// this screen still finishes its setup.
		if (!MeTools.checkBtLink(MeDevizeType.M35)) {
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

	/**
	 * The bytes are captured before the asynchronous clear, so the callback adds the data of the
	 * slot that was current when the call was made. Only slot 0 clears the reader's keys first, so
	 * one run replaces the whole key set, and slots 1 and up are appended.
	 */
	private void processICPK() {
		final byte[] data = MeTools.toByteArray(icPK[currPKindex]);
		if (currPKindex == 0) {
			AppContext.landiMPOS
					.clearPubKey(new BasicReaderListeners.ClearPubKeysListener() {

						@Override
						public void onClearPubKeysSucc() {
							addPKey(data);
						}

						@Override
						public void onError(int errCode, String errDesc) {
							MeA.e("清除公钥失败:errCode" + errCode
									+ ",msg:" + errDesc);
							UIHelper.sendMsgToHandler(
									handler,
									IC_PK_PARAM_DNLOD_FAILED,
									getString(R.string.error_call_dev, ":E17"));
						}
					});
		} else {
			addPKey(data);
		}
	}

	/**
	 * Loops with the handler: download → IC_PK_PARAM_DNLOD_SUCCESS → processICPK → here → the next
	 * download, until the slots run out. A failure from the reader ends the run through
	 * IC_PK_PARAM_DNLOD_FAILED, which calls resetData.
	 */
	private void addPKey(byte[] data) {
		AppContext.landiMPOS.addPubKey(data,
				new BasicReaderListeners.AddPubKeyListener() {

					@Override
					public void onAddPubKeySucc() {
						// Advance only after the reader accepts the key. After the last filled
						// slot the finish request goes out instead of another download.
						currPKindex++;
						// For example, if the query returned two pairs, slots 0 and 1 are filled.
						// After slot 1 is added, currPKindex is 2 and indexICPK[2] is null, so the
						// finish request goes out. With four pairs the array has length 4, and the
						// length check stops it at 4.
						if (currPKindex < indexICPK.length && indexICPK[currPKindex] != null) {
							downloadICPKorParams();
						} else {
							finishDnlodICPKorParam();
						}
					}

					@Override
					public void onError(int errCode, String errDesc) {
						MeA.e("添加公钥失败:errCode" + errCode + ",msg:"
								+ errDesc);
						UIHelper.sendMsgToHandler(
								handler,
								IC_PK_PARAM_DNLOD_FAILED,
								getString(R.string.error_call_dev, ":E19#")
										+ errCode);
					}
				});
	}

	/**
	 * Mirrors processICPK for parameters, but it keys the clear off currParamIndex instead of a
	 * slot number. It sets that index to 1 only after a successful clear, right after starting the
	 * add.
	 */
	private void processICParam() {
		final byte[] data = MeTools.toByteArray(icParam);
		if (currParamIndex == 0) {
			AppContext.landiMPOS
					.clearAids(new BasicReaderListeners.ClearAidsListener() {

						@Override
						public void onClearAidsSucc() {
							addParam(data);
							currParamIndex = 1;
						}

						@Override
						public void onError(int errCode, String errDesc) {
							MeA.e("清除aids失败:errCode" + errCode
									+ ",msg:" + errDesc);
							UIHelper.sendMsgToHandler(
									handler,
									IC_PK_PARAM_DNLOD_FAILED,
									getString(R.string.error_call_dev, ":E18#")
											+ errCode);
						}
					});
		} else {
			addParam(data);
		}
	}

	private void addParam(byte[] data) {
		AppContext.landiMPOS.AddAid(data,
				new BasicReaderListeners.AddAidListener() {

					@Override
					public void onAddAidSucc() {
						// downloadICPKorParams already removed the index it fetched, so an empty
						// set means this was the last parameter. For example, three indexes give
						// three download and add rounds and then the finish request.
						if (!indexICParams.isEmpty()) {
							downloadICPKorParams();
						} else {
							finishDnlodICPKorParam();
						}
					}

					@Override
					public void onError(int errCode, String errDesc) {
						MeA.e("添加AID失败:errCode" + errCode + ",msg:"
								+ errDesc);
						UIHelper.sendMsgToHandler(handler, IC_PK_PARAM_DNLOD_FAILED, getString(R.string.error_call_dev, ":E19#") + errCode);
					}
				});
	}

	/**
	 * Sends the finish request: 371 closes a key run and 381 closes a parameter run. Every outcome
	 * maps to IC_PK_PARAM_FINISH_SUCCESS, IC_PK_PARAM_FINISH_FAILED or a transport code, and any
	 * of these ends the run.
	 */
	private void finishDnlodICPKorParam() {
		new Thread() {

			@Override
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
					requestTransBean.operatorCode = AppContext
							.getOperatorCode();
					requestTransBean.setData(sendData);

					BusinessTransImpl businessTransImpl = new BusinessTransImpl();
					ResponseTransBean responseTransBean = businessTransImpl
							.send(requestTransBean);
					// There are two levels of result. The transport response code must be "00"
					// before the 8583 message is decoded, and the decoded message's own response
					// code, shown as "f39" on failure, must also be "00" for success.
					if ("00".equals(responseTransBean.responseCode)) {
						UnionPayBean resUnionPayBean = PosMessageDecoder
								.decoding(responseTransBean.msg8583, null);
						if ("00".equals(resUnionPayBean.responseCode)) {
							UIHelper.sendMsgToHandler(handler,
									IC_PK_PARAM_FINISH_SUCCESS);
						} else {
							UIHelper.sendMsgToHandler(handler,
									IC_PK_PARAM_FINISH_FAILED,
									"dld,f39:" + resUnionPayBean.responseCode);
						}

					} else if ("01".equals(responseTransBean.responseCode)
							|| "02".equals(responseTransBean.responseCode)) {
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
			}
		}.start();
	}

	/**
	 * Downloads the data for one index. Keys use 370 with the current slot's index. Parameters use
	 * 380 with the smallest remaining index, which is removed from the set before the request goes
	 * out, so the set shrinks by one on each round.
	 */
	private void downloadICPKorParams() {
		new Thread() {
			@Override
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
					unionPayBean.setSwitchingData(indexICPK[currPKindex]);
				} else {
					unionPayBean.setNetMngInfoCode("380");
					// Reached when the query pages gave no usable indexes, for example when
					// processICParamIndex filtered out every entry.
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
					requestTransBean.operatorCode = AppContext
							.getOperatorCode();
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
									// Only switching data starting with "31" counts as data. The
									// prefix is cut off, so "31ABCD" stores "ABCD". Any other
									// prefix, or no switching data at all, fails the download.
									if (keyinfo.startsWith("31")) {
										icPK[currPKindex] = keyinfo.substring(
												2, keyinfo.length());
										UIHelper.sendMsgToHandler(handler,
												IC_PK_PARAM_DNLOD_SUCCESS);
									} else {
										UIHelper.sendMsgToHandler(
												handler,
												IC_PK_PARAM_DNLOD_FAILED,
												"no pk. curr index:"
														+ currPKindex);
									}
								} else {
									if (keyinfo.startsWith("31")) {
										icParam = keyinfo.substring(2,
												keyinfo.length());
										UIHelper.sendMsgToHandler(handler,
												IC_PK_PARAM_DNLOD_SUCCESS);
									} else {
										// The failure text reports currPKindex in the parameter
										// branch too; only addPKey ever changes it.
										UIHelper.sendMsgToHandler(
												handler,
												IC_PK_PARAM_DNLOD_FAILED,
												"no pk. curr index:"
														+ currPKindex);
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
							|| "02".equals(responseTransBean.responseCode)) {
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
			}
		}.start();
	}

	/**
	 * 开始公钥下载
	 */
	private void startPublicKeyTrans() {
		// Both start buttons begin here. The first six characters of the reader's user data slot 0
		// become AppContext.batchNo, which every request in the run then carries, so userData must
		// be at least six characters long or substring throws.
		AppContext.landiMPOS.getUserData(0,
				new BasicReaderListeners.GetUserDataListener() {

					@Override
					public void onGetUserDataSucc(String userData) {
						AppContext.batchNo = userData.substring(0, 6);
						// The callback only starts a thread, and icPKorParamsQuery starts its own
						// thread for the network work.
						new Thread() {
							@Override
							public void run() {
								icPKorParamsQuery();
							}
						}.start();
					}

					@Override
					public void onError(int errCode, String errDesc) {
						// Ends the run: IC_PK_PARAM_QUERY_FAILED is not in the handler's list of
						// steps that keep a run going.
						UIHelper.sendMsgToHandler(
								handler,
								IC_PK_PARAM_QUERY_FAILED,
								getString(R.string.error_call_dev, ":E20#")
										+ errCode);
					}
				}, 6000);
	}

	/**
	 * 公钥签到; 查询后轮询发起公钥下载
	 */
	private void icPKorParamsQuery() {
		// Every page sends the same request: 372 for keys or 382 for parameters, with the fixed
		// switching data "313030". Keys accept only a "31" reply. Parameters treat "31" or "33" as
		// the last page and "32" as a page with more to follow, and collect indexes from each page
		// before going on.
		new Thread() {
			@Override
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
				unionPayBean.setSwitchingData("313030");
				extendPayBean.setUnionPayBean(unionPayBean);
				try {
					byte[] sendData = PosMessageEncoder.encoding(extendPayBean,
							null);
					RequestTransBean requestTransBean = new RequestTransBean();
					requestTransBean.field5 = AppContext.getDevUniqueID();
					requestTransBean.loginKey = AppContext.getLoginKey();
					requestTransBean.macKey = AppContext.getMacKey();
					requestTransBean.operatorCode = AppContext
							.getOperatorCode();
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
										// Filling the index slots before posting the message
										// guarantees they are set when the handler starts the
										// first download.
										processICPKindex(keyinfo);
										UIHelper.sendMsgToHandler(handler,
												IC_PK_PARAM_QUERY_SUCCESS);
									} else {
										UIHelper.sendMsgToHandler(handler,
												IC_PK_PARAM_QUERY_FAILED,
												"no pk.");
									}
								} else {
									if (keyinfo.startsWith("31")
											|| keyinfo.startsWith("33")) {
										processICParamIndex(keyinfo);
										UIHelper.sendMsgToHandler(handler,
												IC_PK_PARAM_QUERY_SUCCESS);
									} else if (keyinfo.startsWith("32")) {
										// more parameter indexes follow: query again
										processICParamIndex(keyinfo);
										UIHelper.sendMsgToHandler(handler,
												IC_PK_PARAM_QUERY_CONTINUE);
									} else {
										UIHelper.sendMsgToHandler(handler,
												IC_PK_PARAM_QUERY_FAILED, "no param.");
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
							|| "02".equals(responseTransBean.responseCode)) {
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
			}
		}.start();
	}

	/**
	 * Rebuilds one index per 9F06/9F22 pair, with each 9F22 closing an entry. The fixed lengths 05
	 * and 01 fit only a 5-byte RID and a 1-byte index. For example, AABBCCDDEE with 01 gives
	 * "9F0605AABBCCDDEE9F220101". Each pair past the third grows indexICPK and icPK by one slot.
	 */
	private void processICPKindex(String keyinfo) {
		List<TlvModel> list = TlvTools.builderTlvList(keyinfo.substring(2,
				keyinfo.length()));
		// i counts finished pairs and is also the next slot to fill. A 9F06 with no 9F22 after it
		// stays in sb and is dropped when the loop ends. A 9F22 with no 9F06 before it produces an
		// entry that holds only its 9F22 part.
		int i = 0;
		StringBuilder sb = new StringBuilder();
		for (TlvModel tm : list) {
			if ("9F06".equals(tm.getTag())) {
				sb.append("9F0605").append(tm.getValue());
			}
			if ("9F22".equals(tm.getTag())) {
				sb.append("9F2201").append(tm.getValue());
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

	private void processICParamIndex(String paramInfo) {
		// Splits on the tag and adds it back to each piece. For example, "319F06AA9F06BB" becomes
		// "9F06AA9F06BB", which splits into "", "AA" and "BB", and the set gets "9F06AA" and
		// "9F06BB". The empty leading piece and any piece containing "11223344" are skipped.
		String[] values = paramInfo.substring(2, paramInfo.length()).split(
				"9F06");
		for (int i = 0; i < values.length; i++) {
			if (!"".equals(values[i]) && values[i] != null
					&& !values[i].contains("11223344")) {
				indexICParams.add("9F06" + values[i]);
			}
		}
	}

	/**
	 * Success and error both post READ_DEVICE_RESULT, so resultShow shows either the device
	 * details or an error string, and a running key or parameter chain is not affected.
	 */
	private void fetchDeviceInfos() {

		AppContext.landiMPOS
				.getDeviceInfo(new BasicReaderListeners.GetDeviceInfoListener() {

					@Override
					public void onGetDeviceInfoSucc(MPosDeviceInfo deviceInfo) {

						UIHelper.sendMsgToHandler(handler, READ_DEVICE_RESULT,
								makeDeviceInfo(deviceInfo));
					}

					@Override
					public void onError(int errCode, String errDesc) {
						MeA.e("getDeviceInfo,errorcode:"
								+ errCode + ",msg:" + errDesc);
						UIHelper.sendMsgToHandler(handler, READ_DEVICE_RESULT,
								getString(R.string.error_call_dev, ":E21#")
										+ errCode);
					}
				});
	}

	/**
	 * Writes one "name:value" entry per line with a comma before each line break. A null field
	 * appears as the text "null".
	 */
	private String makeDeviceInfo(MPosDeviceInfo deviceInfo) {
		StringBuilder sb = new StringBuilder();

		sb.append("userSoftVer:").append(deviceInfo.userSoftVer).append(",\n");
		sb.append("bootSoftVer:").append(deviceInfo.bootSoftVer).append(",\n");
		sb.append("clientSN:").append(deviceInfo.clientSN).append(",\n");
		sb.append("ctrlSoftVer:").append(deviceInfo.ctrlSoftVer).append(",\n");
		sb.append("deviceSN:").append(deviceInfo.deviceSN).append(",\n");
		sb.append("filesysSoftVer:").append(deviceInfo.filesysSoftVer)
				.append(",\n");
		sb.append("hardwareSN:").append(deviceInfo.hardwareSN).append(",\n");
		sb.append("hardwareVer:").append(deviceInfo.hardwareVer).append(",\n");
		sb.append("pinpadSN:").append(deviceInfo.pinpadSN).append(",\n");
		sb.append("productModel:").append(deviceInfo.productModel)
				.append(",\n");
		sb.append("productType:").append(deviceInfo.productType);

		return sb.toString();
	}

	/**
	 * 远程升级
	 */
	private void remoteUpdate() {
		// The firmware file is copied first, and an empty path reports failure before the reader
		// is touched. After that the reader must enter update mode before updateFirmware is given
		// the path, and each progress callback posts the current and total counts for the progress
		// bar.
		final String path = copyResToSdcard(getApplicationContext());
		if ("".equals(path)) {
			UIHelper.sendMsgToHandler(handler, KERNAL_UPDATE_FAILED, getString(R.string.error_call_dev, ":E25"));
			return;
		}
		AppContext.landiMPOS
				.enterFirmwareUpdateMode(new BasicReaderListeners.EnterFirmwareUpdateModeListener() {

					@Override
					public void onEnterFirmwareUpdateModeSucc() {
						AppContext.landiMPOS.updateFirmware(path,
								new DownloadCallback() {

									@Override
									public void onDownloadProgress(int current,
											int total) {
										UIHelper.sendMsgToHandler(handler,
												KERNAL_UPDATE_ING, current, total);
									}

									@Override
									public void onDownloadError(int errCode) {
										MeA.e("onDownloadError,errorcode:"
												+ errCode);
										UIHelper.sendMsgToHandler(
												handler,
												KERNAL_UPDATE_FAILED,
												getString(
														R.string.error_call_dev,
														":E23#")
														+ errCode);
									}

									@Override
									public void onDownloadComplete() {
										UIHelper.sendMsgToHandler(handler,
												KERNAL_UPDATE_SUCCESS);
									}
								});
					}

					@Override
					public void onError(int errCode, String errDesc) {
						MeA.e("enterFirmwareUpdateMode,errorcode:"
								+ errCode + ",msg:" + errDesc);
						UIHelper.sendMsgToHandler(handler,
								KERNAL_UPDATE_FAILED,
								getString(R.string.error_call_dev, ":E22#")
										+ errCode);
					}
				});
	}

	/**
	 * Copies the raw resource with that one name to AppConfig.SDCARD_FOLDER as "<name>.bin" and
	 * returns its path. The path stays empty when no field has that name or the copy throws.
	 */
	public static String copyResToSdcard(Context context) {
		// Scans every R.raw field by reflection, but copies only the one with the matching name.
		// Looking up the identifier for the other fields has no effect beyond that.
		Field[] raw = R.raw.class.getFields();
		String path = "";
		for (Field r : raw) {
			try {
				int id = context.getResources().getIdentifier(r.getName(),
						"raw", context.getPackageName());
				if (r.getName().equals("d010lefum35x01_071_20140725")) {
					// path is set before the copy starts, so if the copy throws, the catch below
					// still returns "" instead of a path to a partial file.
					path = AppConfig.SDCARD_FOLDER + "/" + r.getName() + ".bin"; // 文件路径

					try (BufferedOutputStream bufEcrivain = new BufferedOutputStream(new FileOutputStream(new File(path)));
							BufferedInputStream VideoReader = new BufferedInputStream(context.getResources().openRawResource(id))) {
						// Copies in 20480-byte chunks until read returns 0 or -1. The
						// try-with-resources closes both streams even when a write throws.
						byte[] buff = new byte[20480];
						int len;
						while ((len = VideoReader.read(buff)) > 0) {
							bufEcrivain.write(buff, 0, len);
						}
						bufEcrivain.flush();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// The first exception from any field, including the identifier lookup, ends the
				// scan with "".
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
			// While a run is in progress the button only shows a waiting toast, which keeps
			// currBusiness and the shared index state from changing mid-run.
			if (isChainRunning) {
				MeTools.showToast(KeyTestLandi.this, getString(R.string.waiting));
				break;
			}
			currBusiness = 0;
			// Clears whatever the previous run left behind before the new query fills the indexes
			// again.
			resetData();
			if (MeTools.isNetAvail(this)) {
				// The flag is set only when a network is available; otherwise the no-network toast
				// leaves it false, so the button still works.
				isChainRunning = true;
				// This only catches a throw from the synchronous call. Errors from the reader or
				// the network come back later as handler messages.
				try {
					startPublicKeyTrans();
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler,
							IC_PK_PARAM_QUERY_FAILED,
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
			resetData();
			if (MeTools.isNetAvail(this)) {
				isChainRunning = true;
				try {
					startPublicKeyTrans();
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(handler,
							IC_PK_PARAM_QUERY_FAILED,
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
		case R.id.remote_update_btn:
			// The update starts only when the user presses "sure"; closing the dialog any other
			// way does nothing.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Are you sure?");
			builder.setPositiveButton("sure",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								// Set before the call so the back key is blocked right away. A
								// failure posts KERNAL_UPDATE_FAILED, and the handler then clears
								// the flag.
								isKeyAction = true;
								remoteUpdate();
							} catch (Exception e) {
								isKeyAction = false;
								UIHelper.sendMsgToHandler(handler,
										KERNAL_UPDATE_FAILED,
										getString(R.string.error_call_dev,
												":E25"));
							}
						}
					});
			builder.create();
			builder.show();
			break;
		case R.id.check_bt_link_status_btn:
			try {
				// Asks the reader directly on the main thread and writes the answer without going
				// through the handler.
				boolean isLinked = checkBtLink();
				resultShow.setText("BT is linked:" + isLinked);
			} catch (Exception e) {
				UIHelper.sendMsgToHandler(handler, READ_DEVICE_RESULT,
						getString(R.string.error_call_dev, ":E261"));
			}
			break;
		case R.id.main_head_back:
			// Records the page to return to before closing, so the header back button and the
			// system back key do not leave the app in the same state.
			AppContext.mEWhichPage = MeNaviPage.MERCHANT;
			finish();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed and do nothing. Back closes the screen only while no firmware
		// update is running. All other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			// volume keys are consumed
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (isKeyAction) {
				MeTools.showToast(this, getString(R.string.waiting));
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
		// Clears the handler reference when the activity is destroyed.
		handler = null;
		super.onDestroy();
	}

}
