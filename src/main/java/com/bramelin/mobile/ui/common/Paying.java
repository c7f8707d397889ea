/*
 * Runs a merchant settlement and then a sign-in against the payment server, loads the working keys
 * from the sign-in reply into whichever card reader AppContext reports, and writes the batch and
 * trace numbers back to that reader. Control starts in paying, moves to background threads for
 * buildPayMsg and startSignIn, then to updateWorkingKeys, which starts a device-specific callback
 * chain. Each chain ends by posting a code to handler, which shows the outcome through payedResult
 * on the UI thread. pinKey, macKey and responseBatchNo are written by sign-in and read by the
 * chains, while AppContext.batchNo and AppContext.systemTrackingNumber are updated by the batch
 * steps. As InteractWithPos, generateMacWithPos asks the current reader for a MAC and polls until
 * a callback fills oldMac.
 */
package com.bramelin.mobile.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.welvimex.tech.api.dao.EventListener;

import com.dralero.lefumpos.MPOSControllerCallback;
import com.dralero.mpos.util.StringUtil;
import com.dspread.xpos.QPOSService;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.bramelin.mobile.AppLogger;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.request.RequestTransBean;
import com.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.bramelin.mobile.client.business.BusinessTransImpl;
import com.bramelin.mobile.client.core1.TimeOutException;
import com.bramelin.mobile.iso8583.ExtendPayBean;
import com.bramelin.mobile.iso8583.InteractWithPos;
import com.bramelin.mobile.iso8583.PosMessageDecoder;
import com.bramelin.mobile.iso8583.PosMessageEncoder;
import com.bramelin.mobile.iso8583.UnionPayBean;
import com.bramelin.mobile.iso8583.utils.MacCheckException;
import com.bramelin.mobile.iso8583.utils.TransType;
import com.bramelin.mobile.qpos.QPOSUtil;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.newland.controller.Listener.DisperseWKeyListener;
import com.newland.controller.Listener.GetMACListener;
import com.newland.controller.Listener.SaveUserDataListener;
import com.newland.mtype.util.ISOUtils;
import com.whty.lfmposlib.listener.CalcMacListener;
import com.whty.lfmposlib.listener.LoadMacKeyListener;
import com.whty.lfmposlib.listener.LoadPinKeyListener;
import com.whty.lfmposlib.listener.SetUserDataListener;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

/**
 * 结算并签到界面
 * 
 */
public class Paying extends Activity implements View.OnClickListener,
		InteractWithPos {
	/**
	 * Views looked up in setupViews; payedResult hides the title, line and countdown area and
	 * reuses countDownLabel to show the final result text.
	 */
	private TextView title, countDownLabel, second;
	private RelativeLayout countArea, contentArea;
	private ImageView payingLine;
	private Button backBtn;
	/** 标志:是否在发送数据 */
	private boolean sending;
	/** 订单的信息 */
	private String domain48;
	/**
	 * Sixty-second countdown started by paying; cancelled by handler, payedResult and its own
	 * callbacks so the label stops once a result is shown.
	 */
	private MyCountDown mc;
	/**
	 * Codes posted to handler through UIHelper.sendMsgToHandler; handleMessage turns the ones it
	 * has a case for into a result text, and every message first clears sending and stops the
	 * countdown.
	 */
	private static final int TIME_OUT = -3;
	private static final int POS_STANDBY = -5;
	private static final int SIGN_IN_FAILED = -2;
	/**
	 * handleMessage has no case for this code, so posting it only clears sending and cancels the
	 * countdown; the screen keeps its progress view.
	 */
	private static final int SIGN_IN_FAILED_NEED_MK = -101;
	private static final int PAYED_FAILED = -1;
	private static final int PAYED_SUCCESS = 1;
	private static final int MAC_ERROR_PHONE = -6;
	private static final int MAC_ERROR_MSG8583 = -7;
	private static final int DEVICE_ERROR = -102;
	/**
	 * Halves of the sign-in switching data, set in startSignIn before updateWorkingKeys reads
	 * them; the key-loading methods convert them to bytes.
	 */
	private String pinKey;
	private String macKey;
	/**
	 * Batch number returned by sign-in; the batch steps compare it with AppContext.batchNo to
	 * decide between starting a new batch and advancing the trace number.
	 */
	private String responseBatchNo;
	/**
	 * Like SIGN_IN_FAILED_NEED_MK, these two codes have no case in handleMessage and only reset
	 * sending and the countdown.
	 */
	private static final int OPERATE_SUCCESS = 100;
	private static final int OPERATE_FAILED = -100;
	/**
	 * Hex MAC key part saved by processqpsoSignIn and stored through AppContext.setTck only after
	 * the Qpos work-key update reports success.
	 */
	private String tck;
	/**
	 * Registered with the shared AppContext.qpos in onResume so Qpos results reach this screen.
	 */
	private QPOSService.QPOSServiceListener listener = new MyQPOSServiceListener();
	// 为true时才继续后续的密钥导入和批次号处理
	private boolean initing = true;

	/**
	 * setupViews must run before paying: paying can call payedResult at once, which touches the
	 * views, and buildPayMsg reads domain48, which setupViews fills.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.paying_layout);
		setupViews();
		paying();
	}

	/**
	 * Chooses between an immediate error screen and starting the work. Without a network the
	 * result text is shown at once; an N38 reader that is not present gives the device_out text.
	 * Otherwise the countdown starts, sending blocks back navigation, and buildPayMsg runs on a
	 * new thread because it waits on a blocking network send.
	 */
	private void paying() {
		if (Tools.isNetAvail(this)) {
			if (AppContext.getCurrDevizeType() == DevizeType.N38
					&& !AppContext.posExist) {
				sending = false;
				payedResult(getString(R.string.device_out));
			} else {
				// pos需要计时
				mc = new MyCountDown((long) (60 * 1000), (long) 1000);
				mc.start();
				sending = true;
				new Thread() {
					public void run() {
						buildPayMsg();
					}
				}.start();
			}
		} else {
			sending = false;
			payedResult(getString(R.string.network_not_connected));
		}
	}

	/**
	 * 向网络发送结算报文
	 */
	private void buildPayMsg() {
		// Settlement request: SETTLE type, the current trace and batch numbers from AppContext,
		// terminal and store codes, and the order data in field 48 from the intent extra.
		ExtendPayBean extendPayBean = new ExtendPayBean();
		UnionPayBean unionPayBean = new UnionPayBean();
		extendPayBean.setTransType(TransType.SETTLE);
		unionPayBean
				.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
		unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
		unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
		unionPayBean.setAdditionalData48(domain48);
		unionPayBean.setCurrencyCode("156");
		unionPayBean.setMsgTypeCode("22");
		unionPayBean.setBatchNo(AppContext.batchNo);
		unionPayBean.setOperator("01 ");
		extendPayBean.setUnionPayBean(unionPayBean);
		AppLogger.info("extendPayBean--结算---"
				+ extendPayBean);
		try {
			// The encoder gets this activity as its InteractWithPos; startSignIn passes null
			// instead.
			byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);
			RequestTransBean requestTransBean = new RequestTransBean();
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			requestTransBean.setData(sendData);

			BusinessTransImpl businessTransImpl = new BusinessTransImpl();
			ResponseTransBean responseTransBean = businessTransImpl
					.send(requestTransBean);
			// "00" is the transport result of the send; only then is the 8583 reply decoded. "01"
			// and "02" map to the phone MAC error text, any other code to the generic error text.
			if ("00".equals(responseTransBean.responseCode)) {
				UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(
						responseTransBean.msg8583,
						this);
				// 取48域最后一位作为对账结果，为0或1时继续签到
				String filed48 = resUnionPayBean.getAdditionalData48();
				// The last character of field 48 is the settlement result: for a value ending in
				// "1", returnCode is "1" and sign-in follows. An empty field makes substring(-1,
				// 0) throw, and a null field throws as well; both land in the generic catch and
				// post PAYED_FAILED.
				String returnCode = filed48.substring(filed48.length() - 1, filed48.length());
				if ("0".equals(returnCode) || "1".equals(returnCode)) {
					AppLogger.info("returnCode-结算---"
							+ returnCode);
					// sending stays true because signIn continues on another thread; no result is
					// posted here on success.
					signIn();
				} else {
					// The error text comes from the decoded response code, looked up in the shared
					// message table under CodeType.TRANS.
					String errorMsg = AppContext.msgCodeMap.getByCode(
							resUnionPayBean.getResponseCode(), CodeType.TRANS);
					UIHelper.sendMsgToHandler(handler, PAYED_FAILED, errorMsg);
				}
			} else if ("01".equals(responseTransBean.responseCode)
					|| "02".equals(responseTransBean.responseCode)) {
				AppLogger.error("PayingScreen-0");
				UIHelper.sendMsgToHandler(handler, PAYED_FAILED,
						getString(R.string.error_phone_mac));
			} else {
				AppLogger.error("PayingScreen-1");
				UIHelper.sendMsgToHandler(handler, PAYED_FAILED,
						getString(R.string.error_other_code));
			}
		} catch (TimeOutException e) {
			// A send timeout becomes TIME_OUT, which handler shows as the error_code_68 text.
			AppLogger.error("PayingScreen-2", e);
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
			AppLogger.error("PayingScreen-3", e);
			// errorType 1 selects the phone-side MAC message; any other value selects the 8583 MAC
			// message.
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {
			AppLogger.error("PayingScreen-4", e);
			UIHelper.sendMsgToHandler(handler, PAYED_FAILED,
					getString(R.string.error_other_code));
		}
	}

	/**
	 * 初始化页面
	 */
	private void setupViews() {
		contentArea = (RelativeLayout) findViewById(R.id.content);
		countArea = (RelativeLayout) findViewById(R.id.count_araa);
		title = (TextView) findViewById(R.id.title);
		payingLine = (ImageView) findViewById(R.id.line);
		countDownLabel = (TextView) findViewById(R.id.count_down);
		second = (TextView) findViewById(R.id.second);
		backBtn = (Button) findViewById(R.id.back);
		backBtn.setOnClickListener(this);
		domain48 = this.getIntent().getStringExtra("domain48");
	}

	/**
	 * Runs startSignIn on a fresh thread and keeps sending true so back stays blocked while
	 * sign-in and key loading run.
	 */
	private void signIn() {
		new Thread() {
			public void run() {
				sending = true;
				startSignIn();
			}
		}.start();
	}

	/**
	 * 开始签到
	 */
	private void startSignIn() {
		// Sign-in request: SIGN_IN type with net management code "001"; unlike settlement it
		// carries no field 48 or currency.
		ExtendPayBean extendPayBean = new ExtendPayBean();
		UnionPayBean unionPayBean = new UnionPayBean();
		extendPayBean.setTransType(TransType.SIGN_IN);
		unionPayBean
				.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
		unionPayBean.setOperator("01 ");
		unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
		unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
		unionPayBean.setMsgTypeCode("00");
		unionPayBean.setBatchNo(AppContext.batchNo);
		unionPayBean.setNetMngInfoCode("001");
		extendPayBean.setUnionPayBean(unionPayBean);

		byte[] reqData;
		try {
			reqData = PosMessageEncoder.encoding(extendPayBean, null);
			BusinessTransImpl businessTransImpl = new BusinessTransImpl();
			RequestTransBean requestTransBean = new RequestTransBean();
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			requestTransBean.setData(reqData);
			ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);

			if ("00".equals(responseTransBean.responseCode)) {
				UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(
						responseTransBean.msg8583, null);
				// Both the transport code and the decoded message response code must be "00"
				// before keys are taken.
				if ("00".equals(resUnionPayBean.getResponseCode())) {
					// 保存
					responseBatchNo = resUnionPayBean.getBatchNo();
					String switchData = resUnionPayBean.getSwitchingData();

					// switchingData 前一半为PIN密钥，后一半为MAC密钥
					int lenLength = switchData.length() / 2;
					pinKey = switchData.substring(0, lenLength).toString();
					macKey = switchData.substring(lenLength, switchData.length());
					// Runs on this sign-in thread; the device result arrives later through
					// callbacks that post to handler.
					updateWorkingKeys();
				} else {
					String errorMsg = AppContext.msgCodeMap.getByCode(
							resUnionPayBean.getResponseCode(), CodeType.TRANS);
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, errorMsg);
				}
			} else if ("01".equals(responseTransBean.responseCode)
					|| "02".equals(responseTransBean.responseCode)) {
				UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
						getString(R.string.error_phone_mac));
			} else {
				UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
						getString(R.string.error_other_code));
			}
		} catch (TimeOutException e) {
			AppLogger.error("PayingScreen-5", e);
			handler.sendEmptyMessage(TIME_OUT);
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
			AppLogger.error("PayingScreen-6", e);
			if (1 == e.errorType) {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			} else {
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
		} catch (Exception e) {
			// Any other failure during sign-in is reported with PAYED_FAILED, which handler shows
			// the same way as SIGN_IN_FAILED: the text in msg.obj.
			AppLogger.error("PayingScreen-7", e);
			UIHelper.sendMsgToHandler(handler, PAYED_FAILED,
					getString(R.string.error_other_code));
		}
	}

	/**
	 * Countdown that updates the seconds label each tick, ends the screen early if an N38 reader
	 * disappears, and shows the operator-timeout text when time runs out.
	 */
	class MyCountDown extends CountDownTimer {
		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Whole seconds left, truncated: 59500 ms remaining shows "59".
			second.setText("" + millisUntilFinished / 1000);
			// Checked on every tick, so an N38 reader removed mid-run ends the screen within about
			// a second.
			if (AppContext.getCurrDevizeType() == DevizeType.N38
					&& !AppContext.posExist) {
				payedResult(getString(R.string.device_out));
				if (mc != null) {
					mc.cancel();
				}
			}
		}

		@Override
		public void onFinish() {
			if (mc != null) {
				mc.cancel();
			}
			// error_operator_timeout is formatted with the error_net text as its argument.
			payedResult(getString(R.string.error_operator_timeout,
					getString(R.string.error_net)));
		}
	}

	/**
	 * Created with the activity on the main thread, so handleMessage runs there; background
	 * threads and device callbacks report through it so that only the UI thread changes views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 将发送标记复位
			sending = false;
			// 计时器也停了
			if (mc != null) {
				mc.cancel();
			}
			switch (msg.what) {
			case PAYED_SUCCESS:
				payedResult(getString(R.string.payed_success));
				break;
			case SIGN_IN_FAILED:
				// A message without obj shows an empty result text.
				String s = msg.obj == null ? "" : (String) msg.obj;
				payedResult(s);
				break;
			case PAYED_FAILED:
				s = msg.obj == null ? "" : (String) msg.obj;
				payedResult(s);
				break;
			case TIME_OUT:
				payedResult(getString(R.string.error_code_68));
				break;
			case POS_STANDBY:
				payedResult(getString(R.string.pos_standby));
				break;
			case MAC_ERROR_MSG8583:
				payedResult(getString(R.string.error_trade,
						getString(R.string.error_msg_8583_mac)));
				break;
			case MAC_ERROR_PHONE:
				payedResult(getString(R.string.error_trade,
						getString(R.string.error_phone_mac)));
				break;
			case DEVICE_ERROR:
				// error_call_dev is formatted with an empty argument and the device code text from
				// obj is appended, such as "M35E01:9980".
				String devMsg = getString(R.string.error_call_dev, "");
				payedResult(devMsg + (msg.obj == null ? "" : (String) msg.obj));
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 显示交易结果
	 */
	private void payedResult(String msg) {
		sending = false;
		AppContext.updateOrders = true;
		contentArea.setBackgroundResource(R.drawable.traded_success_bg);
		countArea.setVisibility(View.INVISIBLE);
		title.setVisibility(View.INVISIBLE);
		payingLine.setVisibility(View.INVISIBLE);
		countDownLabel.setText(msg);
		countDownLabel.setTextColor(Color.rgb(255, 108, 0));
		countDownLabel.setPadding(0, 0, 0, 50);
		backBtn.setVisibility(View.VISIBLE);
		// 计时停了，
		if (mc != null) {
			mc.cancel();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			back();
			break;
		default:
			break;
		}
	}

	/**
	 * While sending is true, back only shows a toast; otherwise it opens OrderScreen and finishes
	 * this activity.
	 */
	private void back() {
		if (sending) {
			Tools.showToast(this, getString(R.string.trading));
		} else {
			startActivity(new Intent(this, OrderScreen.class));
			finish();
		}
	}

	/**
	 * Volume keys are consumed so they have no effect on this screen, and the back key goes
	 * through back so it is blocked during work.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			return true;
		}
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 签到后同步工作密钥
	 */
	protected void updateWorkingKeys() {
		if (AppContext.getCurrDevizeType() == DevizeType.N38) {
			// 判断设备是否存在
			if (AppContext.posExist) {
				// The MAC key is injected first; only result 0 goes on to n38injectPinkey. Results
				// -1, -3 and -4 only clear sending and leave the progress view and countdown
				// running.
				AppContext.deviceDao.injectKeyListener(1, 1, 3, 3, macKey,
						new EventListener.KeyListener() {
							@Override
							public void injectKeyResult(int err) {
								switch (err) {
								case -1:
									sending = false;
									break;
								case -3:
									sending = false;
									break;
								case -4:
									sending = false;
									break;
								case 0:
									n38injectPinkey();
									break;
								default:
									break;
								}
							}

							@Override
							public void isTimeout(boolean timeout) {
								if (timeout) {
									UIHelper.sendMsgToHandler(handler, TIME_OUT);
								}
							}
						});
			} else {
				UIHelper.sendMsgToHandler(handler, PAYED_FAILED,
						getString(R.string.device_out));
			}
		} else if (AppContext.getCurrDevizeType() == DevizeType.M35 || AppContext.getCurrDevizeType() == DevizeType.LD18) { // 兰迪密钥导入和写流水号+批次号
			new Thread() {
				public void run() {
					try {
						ldMacKeyAndPinKey();
					} catch (Exception e) {
						UIHelper.sendMsgToHandler(handler, DEVICE_ERROR);
					}
				};
			}.start();
		} else if (AppContext.getCurrDevizeType() == DevizeType.C821) {
			new Thread() {
				public void run() {
					try {
						stMacKeyAndPinKey();
					} catch (Exception e) {
						UIHelper.sendMsgToHandler(handler, DEVICE_ERROR);
					}
				}
			}.start();
		} else if (AppContext.getCurrDevizeType() == DevizeType.ME30) {
			new Thread() {
				public void run() {
					try {
						nlMacKeyAndPinKey();
					} catch (Exception e) {
						UIHelper.sendMsgToHandler(handler, DEVICE_ERROR);
					}
				}
			}.start();
		} else if (AppContext.getCurrDevizeType() == DevizeType.TY) {
			new Thread() {
				public void run() {
					try {
						processTYSignIn();
					} catch (Exception e) {
						UIHelper.sendMsgToHandler(handler, DEVICE_ERROR);
					}
				}
			}.start();
		} else if (AppContext.getCurrDevizeType() == DevizeType.MF) {
			new Thread() {
				public void run() {
					try {
						processMFSignIn();
					} catch (Exception e) {
						UIHelper.sendMsgToHandler(handler, DEVICE_ERROR);
					}
				}
			}.start();
		} else if (AppContext.getCurrDevizeType() == DevizeType.Qpos) {
			new Thread() {
				public void run() {
					try {
						processqpsoSignIn();
					} catch (Exception e) {
						UIHelper.sendMsgToHandler(handler, DEVICE_ERROR);
					}
				}
			}.start();
		} else if (AppContext.getCurrDevizeType() == DevizeType.IC) {
			new Thread() {
				public void run() {
					try {
						processICSignIn();
					} catch (Exception e) {
						UIHelper.sendMsgToHandler(handler, DEVICE_ERROR);
					}
				}
			}.start();
		} else if (AppContext.getCurrDevizeType() == DevizeType.DL) {
			new Thread() {
				public void run() {
					try {
						processDLSignIn();
					} catch (Exception e) {
						UIHelper.sendMsgToHandler(handler, DEVICE_ERROR);
					}
				}
			}.start();
		}
	}

	/**
	 * Re-registers listener on each resume so Qpos callbacks from the shared service go to this
	 * screen.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (AppContext.qpos != null && listener != null) {
			AppContext.qpos.initListener(listener);
		}
	}

	/**
	 * 操作批次号和流水号
	 */
	public void operateBatchNo() {
		// 来到底部了（密钥导完）

		// 流水号和批次号 判断前面步骤是否成功
		if (AppContext.getCurrDevizeType() == DevizeType.N38
				&& !AppContext.posExist) {
			// A missing N38 reader ends the screen here instead of writing numbers.
			payedResult(getString(R.string.device_out));
		} else {

			// 如果处理的是兰迪 M35 或者LD18的pos机 把批次号和流水号写入设备
			if (AppContext.getCurrDevizeType() == DevizeType.M35 || AppContext.getCurrDevizeType() == DevizeType.LD18) {
				// M35/LD18: a new batch writes the batch and then the trace number; the same batch
				// writes only the advanced trace number.
				if (!AppContext.batchNo.equals(responseBatchNo)) {
					AppContext.systemTrackingNumber = "000001";
					AppContext.batchNo = responseBatchNo;
					// 兰迪 设置批次号
					ldWriteBatchNo(responseBatchNo);
				} else {
					AppContext.systemTrackingNumber = Tools
							.formatSystemTrackingNo(Integer
									.parseInt(AppContext.systemTrackingNumber) + 1);
					// 兰迪 更新流水号
					ldWriteSystemNo(AppContext.systemTrackingNumber);
				}
			}

			// 如果是TY的就调用TY的接口
			if (AppContext.getCurrDevizeType() == DevizeType.TY) {
				if (!AppContext.batchNo.equals(responseBatchNo)) {
					AppContext.systemTrackingNumber = "000001";
					AppContext.batchNo = responseBatchNo;
					tywriteBatchNo(responseBatchNo);
				} else {
					AppContext.systemTrackingNumber = Tools
							.formatSystemTrackingNo(Integer
									.parseInt(AppContext.systemTrackingNumber) + 1);
					writeSystemNo(AppContext.systemTrackingNumber);
				}
			}

			// 如果是MF的就调用MF的接口
			if (AppContext.getCurrDevizeType() == DevizeType.MF) {
				if (!AppContext.batchNo.equals(responseBatchNo)) {
					AppContext.systemTrackingNumber = "000001";
					AppContext.batchNo = responseBatchNo;
					mfWriteBatchNo(responseBatchNo);
				} else {
					AppContext.systemTrackingNumber = Tools
							.formatSystemTrackingNo(Integer
									.parseInt(AppContext.systemTrackingNumber) + 1);
					mfWriteSystemNo(AppContext.systemTrackingNumber);
				}
			} else if (AppContext.getCurrDevizeType() == DevizeType.N38
					|| AppContext.getCurrDevizeType() == DevizeType.C821
					|| AppContext.getCurrDevizeType() == DevizeType.ME30) {
				// N38, C821 and ME30 store batch and trace as one concatenated string, e.g. batch
				// "000012" and trace "000042" give "000012000042".
				if (!AppContext.batchNo.equals(responseBatchNo)) {
					AppContext.systemTrackingNumber = "000001";
					AppContext.batchNo = responseBatchNo;
				} else {
					AppContext.systemTrackingNumber = Tools
							.formatSystemTrackingNo(Integer
									.parseInt(AppContext.systemTrackingNumber) + 1);
				}
				if (AppContext.getCurrDevizeType() == DevizeType.N38) {
					n38writeBatchNoSysNo(AppContext.batchNo
							+ AppContext.systemTrackingNumber);
				} else if (AppContext.getCurrDevizeType() == DevizeType.C821) {
					writeBatchNoSysNo(AppContext.batchNo
							+ AppContext.systemTrackingNumber);
				} else if (AppContext.getCurrDevizeType() == DevizeType.ME30) {
					nlWriteBatchNoSysNo(AppContext.batchNo
							+ AppContext.systemTrackingNumber);
				}
			}

			if (AppContext.getCurrDevizeType() == DevizeType.Qpos) {
				// On a new batch the trace resets and qposwriteBatchNo stores the batch with the
				// trace number as merchant data.
				if (!AppContext.batchNo.equals(responseBatchNo)) {
					AppContext.systemTrackingNumber = "000001";
					AppContext.batchNo = responseBatchNo;
					qposwriteBatchNo(responseBatchNo);
				} else {
					AppContext.systemTrackingNumber = Tools
							.formatSystemTrackingNo(Integer
									.parseInt(AppContext.systemTrackingNumber) + 1);
					qposwriteBatchNo(AppContext.systemTrackingNumber);
				}
			} else if (AppContext.getCurrDevizeType() == DevizeType.IC) {
				// The IC and DL branches hand the whole decision to their own batch methods, which
				// apply the same rule.
				icProcessBachNum();
			} else if (AppContext.getCurrDevizeType() == DevizeType.DL) {
				dlprocessBatchNo();
			}

		}
	}

	/**
	 * 通过刷卡器计算mac，轮询等待回调结果
	 */
	@Override
	public String generateMacWithPos(String msgStr) {
		mac = null;
		oldMac = null;
		if (AppContext.getCurrDevizeType() == DevizeType.N38) {
			AppContext.deviceDao.getMACValue(msgStr, 3,
					new EventListener.MacListener() {
						@Override
						public void isTimeout(boolean isTimeout) {
							if (isTimeout) {
								UIHelper.sendMsgToHandler(handler, TIME_OUT);
							}
						}

						@Override
						public void getMacValue(String mac) {
							oldMac = mac;
							AppLogger.info("call back oldMac"
									+ oldMac);
						}
					});
		} else if (AppContext.getCurrDevizeType() == DevizeType.M35 || AppContext.getCurrDevizeType() == DevizeType.LD18) {
			// M35/LD18, TY, MF, IC and DL get the message with 16 zero hex digits appended; "ABCD"
			// becomes "ABCD0000000000000000", 10 bytes. N38, C821 and ME30 use msgStr unchanged.
			AppContext.landiMPOS.calculateMac(
					Tools.hexString2ByteArray(msgStr + "0000000000000000"),
					new BasicReaderListeners.CalcMacListener() {
						@Override
						public void onError(int err, String desc) {
							AppLogger.info("计算mac失败:" + err
									+ "," + desc);
						}

						@Override
						public void onCalcMacSucc(byte[] mac) {
							try {
								// US-ASCII is a standard charset in every Java runtime, so the
								// empty catch is not reached and oldMac gets the decoded text.
								oldMac = new String(mac, "US-ASCII");
							} catch (UnsupportedEncodingException e) {

							}
							AppLogger.info("get mac:" + oldMac);
						}
					});
		} else if (AppContext.getCurrDevizeType() == DevizeType.C821) {
			byte[] maxSrc = StringUtil.hexStr2Bytes(msgStr);
			AppContext.controller.calMac(0, maxSrc, new MPOSControllerCallback() {

				@Override
				public void onCalMACSuc(byte[] mac) {
					try {
						oldMac = new String(mac, "US-ASCII");
					} catch (UnsupportedEncodingException e) {

					}
					AppLogger.info("get mac:" + oldMac);
				}

				@Override
				public void onError(int errid, String msg) {
					AppLogger.info("计算mac失败:" + errid
							+ "," + msg);
				}

			});
		} else if (AppContext.getCurrDevizeType() == DevizeType.ME30) {
			AppContext.newLandPos.getMAC(msgStr, new GetMACListener() {

				@Override
				public void result(String mac, int eventId) {
					if (eventId == 0) {
						oldMac = mac;
						AppLogger.info("get mac:" + oldMac);
					} else {
						AppLogger.info("计算mac失败:"
								+ AppContext.msgCodeMap.getByCode(eventId,
										CodeType.NL));
					}
				}
			});
		} else if (AppContext.getCurrDevizeType() == DevizeType.TY) {
			AppContext.lfMposApi.TYMposCalculateMac(
					Tools.hexString2ByteArray(msgStr + "0000000000000000"),
					new CalcMacListener() {

						@Override
						public void onError(int errId, String msg) {
							AppLogger.info("计算mac失败:" + errId
									+ "," + msg);
						}

						@Override
						public void onCalcMacSucc(byte[] mac) {
							try {
								oldMac = new String(mac, "US-ASCII");
							} catch (UnsupportedEncodingException e) {

							}
							AppLogger.info("get mac:" + oldMac);
						}

					});
		} else if (AppContext.getCurrDevizeType() == DevizeType.MF) {
			AppContext.mfapi.MfcalculateMac(
					Tools.hexString2ByteArray(msgStr + "0000000000000000"),
					new com.mf.mpos.lefu.CalcMacListener() {

						@Override
						public void onError(int errId, String msg) {
							AppLogger.info("计算mac失败:" + errId
									+ "," + msg);
						}

						@Override
						public void onCalcMacSucc(byte[] mac) {
							try {
								oldMac = new String(mac, "US-ASCII");
							} catch (UnsupportedEncodingException e) {

							}
							AppLogger.info("get mac:" + oldMac);
						}

					});
		} else if (AppContext.getCurrDevizeType() == DevizeType.Qpos) {
			byte[] calMacData = null;
			int macIndex = 5;

			byte[] temp = Tools.hexString2ByteArray(msgStr);
			AppLogger.error("generateMacWithPos: "
					+ QPOSUtil.byteArray2Hex(temp));
			// Qpos input is run through QPOSUtil.ecb and sent as hex; calcMacSingleAll takes no
			// callback here, and the reply arrives in the listener.
			calMacData = QPOSUtil.ecb(temp);
			AppLogger.error(
					"ecb: " + QPOSUtil.byteArray2Hex(calMacData));
			AppContext.qpos.calcMacSingleAll(QPOSUtil
					.byteArray2Hex((calMacData)), macIndex);

		} else if (AppContext.getCurrDevizeType() == DevizeType.IC) {
			AppContext.AcApi.acI21bCalculateMac(
					Tools.hexString2ByteArray(msgStr + "0000000000000000"),
					new com.dornenex.pos.listener.CalcMacListener() {

						@Override
						public void onError(int errId, String msg) {
							AppLogger.info(
									"计算mac失败:" + errId + "," + msg);
						}

						@Override
						public void onCalcMacSucc(byte[] mac) {
							try {
								oldMac = new String(mac, "US-ASCII");
							} catch (UnsupportedEncodingException e) {
							}
							AppLogger.info("get mac:" + oldMac);
						}
					});
		} else if (AppContext.getCurrDevizeType() == DevizeType.DL) {
			AppContext.dlController.calculateMac(
					Tools.hexString2ByteArray(msgStr + "0000000000000000"),
					new com.zaldalia.p27.lib.lefu.CalcMacListener() {

						// 计算MAC 密钥失败
						@Override
						public void onError(int errCode, String errDes) {
							AppLogger.info("计算mac失败:" + errCode + "," + errDes);
						}

						// 计算MAC 密钥成功
						@Override
						public void onCalcMacSucc(byte[] mac) {
							try {
								oldMac = new String(mac, "US-ASCII");
							} catch (UnsupportedEncodingException e) {

							}
							AppLogger.info("get mac:" + oldMac);
						}
					});
		}
		// Waits for a device callback to set the MAC. It checks up to 101 times, 200 ms apart,
		// which is about 20.2 s. Both values are cleared before the request, so a result is
		// accepted as soon as oldMac is non-null. After a timeout the method returns null.
		int wait = 0;
		while (wait <= 100) {
			try {
				Thread.sleep(200);
				AppLogger.info("sleep oldMac:----" + oldMac
						+ "-----,mac:---" + mac);
				if (oldMac == null) {
					wait++;
				} else {
					mac = oldMac;
					break;
				}
			} catch (InterruptedException e) {

			}
		}
		AppLogger.info("generate mac: " + mac);
		return mac;
	}

	/**
	 * Rebuilds a key by inserting 16 zero hex digits after its first 16 characters and converting
	 * to bytes. A 24-character key becomes 16 + 16 + 8 = 40 hex digits, or 20 bytes. A key under
	 * 16 characters makes substring throw, which the thread wrappers in updateWorkingKeys turn
	 * into DEVICE_ERROR.
	 */
	private byte[] keyProcess(String key) {
		// 在前16个字符后插入16个0
		String rawKey = key.substring(0, 16)
				+ "0000000000000000"
				+ key.substring(16, key.length());
		return Tools.hexString2ByteArray(rawKey);
	}

	/**
	 * mac holds the value returned by generateMacWithPos and is cleared when a new call starts. oldMac is
	 * written from device callbacks and read by the polling loop.
	 */
	private String mac = null;
	private String oldMac = null;

	@Override
	protected void onDestroy() {
		handler = null;
		super.onDestroy();
	}

	/**
	 * Step marker for Qpos work; onQposIdResult starts a new settlement only when qpos_step is
	 * QPOS_STEP_GET_BATCN_NO.
	 */
	enum QPOS_STEP {
		QPOS_STEP_GET_INIT, QPOS_STEP_GET_QPOSID, QPOS_STEP_GET_BATCN_NO
	};

	private int injectMkNum = 1;

	/**
	 * Starts at QPOS_STEP_GET_INIT; the shown code does not change it.
	 */
	public QPOS_STEP qpos_step = QPOS_STEP.QPOS_STEP_GET_INIT;

	/**
	 * Second N38 injection, for the PIN key after the MAC key succeeded; result 0 goes on to
	 * operateBatchNo, and the error codes only clear sending. A missing reader ends the screen at
	 * once.
	 */
	protected void n38injectPinkey() {
		if (AppContext.posExist) {
			AppContext.deviceDao.injectKeyListener(1, 1, 2, 2, pinKey,
					new EventListener.KeyListener() {

						@Override
						public void isTimeout(boolean isTimeout) {
							if (isTimeout) {
								UIHelper.sendMsgToHandler(handler, TIME_OUT);
							}
						}

						@Override
						public void injectKeyResult(int err) {
							switch (err) {
							case -3:
								sending = false;
								break;
							case -4:
								sending = false;
								break;
							case -1:
								sending = false;
								break;
							case 0:
								operateBatchNo();
								break;
							default:
								break;
							}
						}
					});
		} else {
			payedResult(getString(R.string.device_out));
		}
	}

	/**
	 * Writes the combined batch and trace string to N38 data slot 0. Any length other than -1
	 * counts as success and posts PAYED_SUCCESS; -1 posts nothing. A timeout shows the device_out
	 * text through DEVICE_ERROR.
	 */
	private void n38writeBatchNoSysNo(String format) {
		AppContext.deviceDao.writeDataToTerminal(0, format,
				new EventListener.WriteDataListener() {

					@Override
					public void writeBytes(int length) {
						if (length != -1) {
							AppLogger
									.info(" write system tracking number and batch number to pos successfully ! ");
							UIHelper.sendMsgToHandler(handler, PAYED_SUCCESS);
						}
					}

					@Override
					public void isTimeout(boolean isTimeout) {
						if (isTimeout) {
							UIHelper.sendMsgToHandler(handler, DEVICE_ERROR,
									getString(R.string.device_out));
						}
					}
				});

	}

	/**
	 * 兰迪密钥导入
	 */
	protected void ldMacKeyAndPinKey() {
		byte[] mack = keyProcess(macKey);
		AppContext.landiMPOS.loadMacKey((byte) 0, mack,
				new BasicReaderListeners.LoadMacKeyListener() {
					@Override
					public void onError(int err, String msg) {
						AppLogger.info("导入mac密钥失败:" + err
								+ "," + msg);
						UIHelper.sendMsgToHandler(handler,
								SIGN_IN_FAILED,
								"M35E01:" + getString(R.string.error_msg_8583_mac));
					}

					@Override
					public void onLoadMacKeySucc() {
						AppLogger.info("导入mac密钥成功");
						ldPinkey();
					}
				});
	}

	/**
	 * 兰迪导入pin密钥
	 */
	protected void ldPinkey() {
		byte[] pinkey = keyProcess(pinKey);
		AppContext.landiMPOS.loadPinKey((byte) 0, pinkey,
				new BasicReaderListeners.LoadPinKeyListener() {
					@Override
					public void onError(int err, String msg) {
						AppLogger.info("导入Pin密钥失败:" + err
								+ "," + msg);
						UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
								"M35E01:" + getString(R.string.error_msg_8583_mac));
					}

					@Override
					public void onLoadPinKeySucc() {
						AppLogger.info("导入Pin密钥成功");
						operateBatchNo();
					}
				});
	}

	/**
	 * Writes the batch to user-data slot 0 and, only on success, the current trace number to slot
	 * 1 through ldWriteSystemNo. Each failure posts DEVICE_ERROR with its own code text.
	 */
	private void ldWriteBatchNo(String format) {
		AppContext.landiMPOS.setUserData(0,
				format, new BasicReaderListeners.SetUserDataListener() {
					@Override
					public void onError(int err, String msg) {
						AppLogger.info("保存批次号失败" + "errCode:"
								+ err + ",errDesc:" + msg);
						UIHelper.sendMsgToHandler(handler, DEVICE_ERROR,
								"M35E01:9980");
					}

					@Override
					public void onSetUserDataSucc() {
						AppLogger.info("保存批次号成功");
						ldWriteSystemNo(AppContext.systemTrackingNumber);
					}
				}, 6000);
	}

	private void ldWriteSystemNo(String format) {
		AppContext.landiMPOS.setUserData(1, format,
				new BasicReaderListeners.SetUserDataListener() {
					@Override
					public void onError(int err, String msg) {
						AppLogger.info("22保存流水号失败"
								+ "errCode:" + err + ",errDesc:"
								+ msg);
						UIHelper.sendMsgToHandler(handler, DEVICE_ERROR,
								"M35E01:99850");
					}

					@Override
					public void onSetUserDataSucc() {
						AppLogger.info("11保存流水号成功");
						UIHelper.sendMsgToHandler(handler, PAYED_SUCCESS);
					}
				}, 6000);
	}

	/**
	 * C821 keeps batch and trace as a single user-defined string; success ends the flow with
	 * PAYED_SUCCESS, and an error posts DEVICE_ERROR with ":F143" and the error number.
	 */
	private void writeBatchNoSysNo(String formatBatchNo) {
		AppContext.controller.setUserDefinedDataOne(formatBatchNo,
				new MPOSControllerCallback() {

					@Override
					public void onSetDataOneSuc() {
						AppLogger.info("更新批次号+流水号，成功");
						UIHelper.sendMsgToHandler(handler, PAYED_SUCCESS);
					}

					@Override
					public void onError(int err, String msg) {
						AppLogger.info("121保存流水号失败" + "errCode:"
								+ err + ",errDesc:" + msg);
						UIHelper.sendMsgToHandler(handler, DEVICE_ERROR,
								":F143" + err);
					}

				});
	}

	/**
	 * C821密钥导入
	 */
	protected void stMacKeyAndPinKey() {
		byte[] mack = StringUtil.hexStr2Bytes(macKey);
		byte[] pink = StringUtil.hexStr2Bytes(pinKey);

		// 在此，我们不打入磁道密钥
		AppContext.controller.disperseWKey(0, null, mack, pink,
				new MPOSControllerCallback() {

					@Override
					public void onDisperseWKSuc() {

						AppLogger.info("导入密钥成功");

						operateBatchNo();
					}

					@Override
					public void onError(int err, String msg) {
						AppLogger.info("导入mac密钥失败:" + err + ","
								+ msg);
						UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
								"C821E01:" + getString(R.string.error_msg_8583_mac));
					}
				});
	}

	/**
	 * TY密钥导入
	 */
	protected void processTYSignIn() {
		byte[] mack = keyProcess(macKey);
		AppContext.lfMposApi.TYMposLoadMacKey((byte) 0, mack,
				new LoadMacKeyListener() {

					@Override
					public void onLoadMacKeySucc() {
						AppLogger.info("导入mac密钥成功");
						// 等待初始化操作完成，再写后面的
						if (initing) {
							TYinjectPinkey();
						}
					}

					@Override
					public void onError(int errCode, String desc) {
						AppLogger.info("导入mac密钥失败:" + errCode + ","
								+ desc);
						if (51717 == errCode || 51714 == errCode
								|| 36357 == errCode) {
							UIHelper.sendMsgToHandler(handler,
									SIGN_IN_FAILED_NEED_MK);
						} else {
							UIHelper.sendMsgToHandler(
									handler,
									SIGN_IN_FAILED,
									getString(R.string.error_call_dev, ":E10#") + errCode);
						}
					}

				});
	}

	/** 处理TY批次号和流水号 */
	public void processTYBatchNo() {
		if (!AppContext.batchNo.equals(responseBatchNo)) {
			AppContext.systemTrackingNumber = "000001";
			AppContext.batchNo = responseBatchNo;
			tywriteBatchNo(responseBatchNo);
		} else {
			AppContext.systemTrackingNumber = Tools
					.formatSystemTrackingNo(Integer
							.parseInt(AppContext.systemTrackingNumber) + 1);
			writeSystemNo(AppContext.systemTrackingNumber);
		}
	}

	/**
	 * TY batch write to slot 0; success writes the trace through writeSystemNo, failure posts
	 * OPERATE_FAILED with ":E14#" and the code.
	 */
	private void tywriteBatchNo(String format) {

		AppContext.lfMposApi.TYMposSetUserData(0, format,
				new SetUserDataListener() {

					@Override
					public void onSetUserDataSucc() {
						AppLogger.info("保存批次号成功");
						writeSystemNo(AppContext.systemTrackingNumber);
					}

					@Override
					public void onError(int err, String msg) {
						AppLogger.info("12保存流水号失败" + "errCode:"
								+ err + ",errDesc:" + msg);
						UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
								getString(R.string.error_call_dev, ":E14#") + err);
					}

				}, 6000);

	}

	/**
	 * Same slot-0 write as tywriteBatchNo, but continues with TYwriteSystemNo, which posts
	 * OPERATE_SUCCESS rather than PAYED_SUCCESS.
	 */
	private void TYwriteBatchNo(String format) {

		AppContext.lfMposApi.TYMposSetUserData(0, format,
				new SetUserDataListener() {

					@Override
					public void onSetUserDataSucc() {
						AppLogger.info("保存批次号成功");
						TYwriteSystemNo(AppContext.systemTrackingNumber);
					}

					@Override
					public void onError(int err, String msg) {
						AppLogger.info("12保存流水号失败" + "errCode:"
								+ err + ",errDesc:" + msg);
						UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
								getString(R.string.error_call_dev, ":E14#") + err);
					}

				}, 6000);

	}

	private void TYwriteSystemNo(String format) {
		AppContext.lfMposApi.TYMposSetUserData(1, format,
				new SetUserDataListener() {

					@Override
					public void onSetUserDataSucc() {
						AppLogger.info("1保存流水号成功");
						UIHelper.sendMsgToHandler(handler, OPERATE_SUCCESS);
					}

					@Override
					public void onError(int err, String msg) {
						AppLogger.info("保存批次号失败" + "errCode:"
								+ err + ",errDesc:" + msg);
						UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
								getString(R.string.error_call_dev, ":E13#") + err);
					}
				}, 6000);
	}

	/**
	 * TY导入pin密钥
	 */
	protected void TYinjectPinkey() {
		byte[] pinkey = keyProcess(pinKey);
		AppContext.lfMposApi.TYMposLoadPinKey((byte) 0, pinkey,
				new LoadPinKeyListener() {
					@Override
					public void onError(int err, String msg) {
						AppLogger.info("导入Pin密钥失败:" + err
								+ "," + msg);
						if (51717 == err || 51714 == err || 36357 == err) {
							UIHelper.sendMsgToHandler(handler,
									SIGN_IN_FAILED_NEED_MK);
						} else {
							UIHelper.sendMsgToHandler(
									handler,
									SIGN_IN_FAILED,
									getString(R.string.error_call_dev, ":E11#") + err);
						}
					}

					@Override
					public void onLoadPinKeySucc() {
						AppLogger.info("导入Pin密钥成功");
						// 等待初始化操作完成，再写后面的
						if (initing) {
							processTYBatchNo();
						}
					}
				});
	}

	/**
	 * TY trace number write to slot 1; success ends the flow with PAYED_SUCCESS, and failure posts
	 * PAYED_FAILED with ":E13#" and the code.
	 */
	private void writeSystemNo(String format) {
		AppContext.lfMposApi.TYMposSetUserData(1, format,
				new SetUserDataListener() {

					@Override
					public void onSetUserDataSucc() {
						AppLogger.info("1保存流水号成功");
						UIHelper.sendMsgToHandler(handler, PAYED_SUCCESS);
					}

					@Override
					public void onError(int err, String msg) {
						AppLogger.info("保存批次号失败" + "errCode:"
								+ err + ",errDesc:" + msg);
						UIHelper.sendMsgToHandler(handler, PAYED_FAILED,
								getString(R.string.error_call_dev, ":E13#") + err);
					}
				}, 6000);
	}

	/**
	 * DL密钥导入
	 */
	protected void processDLSignIn() {
		// 任何一步 如果不成功，都会失败
		AppLogger
				.info("  ============ ============   zhixingdao processSignIn ");
		byte[] macKey1 = keyProcess(macKey);
		AppContext.dlController.loadMacKey((byte) 0, macKey1,
				new com.zaldalia.p27.lib.lefu.LoadMacKeyListener() {

					@Override
					public void onLoadMacKeySucc() {
						AppLogger.info("导入mac密钥成功");
						// 等待初始化操作完成，再写后面的
						if (initing) {
							dlinjectPinkey();
						}
					}

					@Override
					public void onError(int errCode, String desc) {
						AppLogger.info("导入mac密钥失败:" + errCode
								+ "," + desc);
						UIHelper.sendMsgToHandler(handler,
								SIGN_IN_FAILED_NEED_MK);
					}
				});
	}

	/**
	 * DL PIN key load; an error shows the code and text in a toast and posts
	 * SIGN_IN_FAILED_NEED_MK, and success moves to the batch step.
	 */
	protected void dlinjectPinkey() {
		AppLogger
				.info("  ============ ============  injectPinkey ");
		byte[] pinKey_ = keyProcess(pinKey);
		AppContext.dlController.loadPinKey((byte) 0, pinKey_,
				new com.zaldalia.p27.lib.lefu.LoadPinKeyListener() {
					@Override
					public void onError(int errCode, String desc) {
						AppLogger.info("导入Pin密钥失败:" + errCode
								+ "," + desc);
						Toast.makeText(Paying.this, errCode + " :  " + desc,
								Toast.LENGTH_LONG).show();

						UIHelper.sendMsgToHandler(handler,
								SIGN_IN_FAILED_NEED_MK);
					}

					@Override
					public void onLoadPinKeySucc() {
						AppLogger.info("导入Pin密钥成功");

						if (initing) {
							dlprocessBatchNo();
						}
					}
				});
	}

	/** 处理DL的批次号和流水号 */
	public void dlprocessBatchNo() {
		if (!AppContext.batchNo.equals(responseBatchNo)) {
			AppContext.systemTrackingNumber = "000001";
			AppContext.batchNo = responseBatchNo;
			dlwriteBatchNo(responseBatchNo);
		} else {
			AppContext.systemTrackingNumber = Tools
					.formatSystemTrackingNo(Integer
							.parseInt(AppContext.systemTrackingNumber) + 1);
			dlwriteSystemNo(AppContext.systemTrackingNumber);
		}
	}

	/**
	 * DL slot 0 gets the batch; success writes the trace number, and failure posts OPERATE_FAILED
	 * with the code and description.
	 */
	private void dlwriteBatchNo(String format) {
		AppLogger
				.info("  ============ ============   zhixingdao writeBatchNo ");
		AppContext.dlController.setUserData(0, format,
				new com.zaldalia.p27.lib.lefu.SetUserDataListener() {
					long temp = System.currentTimeMillis();

					@Override
					public void onSetUserDataSucc() {

						AppLogger.info("保存批次号成功");
						dlwriteSystemNo(AppContext.systemTrackingNumber);
					}

					@Override
					public void onError(int errCode, String desc) {

						AppLogger.info("12保存流水号失败errCode:"
								+ errCode + ",errDesc:" + desc);
						UIHelper.sendMsgToHandler(
								handler,
								OPERATE_FAILED,
								getString(R.string.error_call_dev, ":E13#")
										+ errCode + "  :  " + desc);
					}

				}, 6000);

	}

	/**
	 * DL slot 1 gets the trace number; this is the last DL step and posts PAYED_SUCCESS on
	 * success.
	 */
	private void dlwriteSystemNo(String format) {
		AppLogger
				.info("  ============ ============   zhixingdao writeSystemNo ");
		AppContext.dlController.setUserData(1, format,
				new com.zaldalia.p27.lib.lefu.SetUserDataListener() {
					long temp = System.currentTimeMillis();

					@Override
					public void onSetUserDataSucc() {
						AppLogger.info("1保存流水号成功");
						UIHelper.sendMsgToHandler(handler, PAYED_SUCCESS);
					}

					@Override
					public void onError(int errCode, String desc) {
						AppLogger.info("保存批次号失败"
								+ "errCode:" + errCode + ",errDesc:"
								+ desc);
						UIHelper.sendMsgToHandler(
								handler,
								OPERATE_FAILED,
								getString(R.string.error_call_dev, ":E13#")
										+ errCode + "  :  " + desc);
					}
				}, 6000);
	}

	/** 处理IC批次号和流水号 */
	public void icProcessBachNum() {
		if (!AppContext.batchNo.equals(responseBatchNo)) {
			AppContext.systemTrackingNumber = "000001";
			AppContext.batchNo = responseBatchNo;
			icwriteBatchNo(responseBatchNo);
		} else {
			AppContext.systemTrackingNumber = Tools
					.formatSystemTrackingNo(Integer
							.parseInt(AppContext.systemTrackingNumber) + 1);
			icwriteSystemNo(AppContext.systemTrackingNumber);
		}
	}

	/**
	 * IC PIN key load, run after the MAC key; success moves to icProcessBachNum, and failure shows
	 * a toast and posts SIGN_IN_FAILED_NEED_MK.
	 */
	protected void icinjectPinkey() {
		byte[] pinKey_ = keyProcess(pinKey);
		AppContext.AcApi.acI21bLoadPinKey((byte) 0, pinKey_,
				new com.dornenex.pos.listener.LoadPinKeyListener() {
					@Override
					public void onError(int errCode, String desc) {
						Toast.makeText(Paying.this, errCode + " :  " + desc,
								Toast.LENGTH_LONG).show();
						UIHelper.sendMsgToHandler(handler,
								SIGN_IN_FAILED_NEED_MK);
					}

					@Override
					public void onLoadPinKeySucc() {
						AppLogger.info("导入Pin密钥成功");

						if (initing) {
							icProcessBachNum();
						}
					}
				});
	}

	/**
	 * IC chain entry: MAC key first, any error posting SIGN_IN_FAILED_NEED_MK without logging, and
	 * success going to icinjectPinkey.
	 */
	protected void processICSignIn() {
		byte[] macKey1 = keyProcess(macKey);
		AppContext.AcApi.acI21bLoadMacKey((byte) 0, macKey1,
				new com.dornenex.pos.listener.LoadMacKeyListener() {
					@Override
					public void onError(int errCode, String desc) {
						UIHelper.sendMsgToHandler(handler,
								SIGN_IN_FAILED_NEED_MK);
					}

					@Override
					public void onLoadMacKeySucc() {
						AppLogger.info("导入mac密钥成功");
						if (initing) {
							icinjectPinkey();
						}
					}
				});
	}

	/**
	 * IC slot 0 batch write; success continues with the trace write, and failure posts
	 * OPERATE_FAILED with ":E13#".
	 */
	private void icwriteBatchNo(String responseBatchNo2) {
		AppContext.AcApi.acI21bSetUserData(0, responseBatchNo2,
				new com.dornenex.pos.listener.SetUserDataListener() {
					@Override
					public void onError(int errCode, String desc) {
						AppLogger.info("保存批次号失败"
								+ "errCode:" + errCode + ",errDesc:"
								+ desc);
						UIHelper.sendMsgToHandler(
								handler,
								OPERATE_FAILED,
								getString(R.string.error_call_dev, ":E13#")
										+ errCode + "  :  " + desc);
					}

					@Override
					public void onSetUserDataSucc() {
						AppLogger.info("保存批次号成功");
						icwriteSystemNo(AppContext.systemTrackingNumber);
					}

				}, 6000);
	}

	/**
	 * IC slot 1 trace write, the last IC step; failure posts PAYED_FAILED with ":E14#".
	 */
	private void icwriteSystemNo(String systemTrackingNumber) {
		AppContext.AcApi.acI21bSetUserData(1, systemTrackingNumber,
				new com.dornenex.pos.listener.SetUserDataListener() {
					@Override
					public void onError(int errCode, String desc) {
						AppLogger.info("12保存流水号失败"
								+ "errCode:" + errCode + ",errDesc:"
								+ desc);

						UIHelper.sendMsgToHandler(
								handler,
								PAYED_FAILED,
								getString(R.string.error_call_dev, ":E14#")
										+ errCode + " : " + desc);
					}

					@Override
					public void onSetUserDataSucc() {
						AppLogger.info("1保存流水号成功");
						UIHelper.sendMsgToHandler(handler, PAYED_SUCCESS);
					}
				}, 6000);
	}

	/**
	 * ME30 stores the combined batch and trace string in user-data index 1; eventId 0 means
	 * success, any other value is logged through the NL message table and posted as DEVICE_ERROR
	 * with ":D142".
	 */
	private void nlWriteBatchNoSysNo(String formatBatchNo) {
		AppContext.newLandPos.saveUserData(1, formatBatchNo,
				new SaveUserDataListener() {
					@Override
					public void result(int eventId) {
						if (eventId == 0) {
							AppLogger.info("更新批次号+流水号，成功");
							UIHelper.sendMsgToHandler(handler, PAYED_SUCCESS);
						} else {
							AppLogger.info("121保存流水号失败"
									+ "eventId:"
									+ AppContext.msgCodeMap.getByCode(eventId,
											CodeType.NL));
							UIHelper.sendMsgToHandler(
									handler,
									DEVICE_ERROR,
									":D142" + eventId);
						}
					}
				});
	}

	/**
	 * ME30 takes both keys as plain hex bytes in one call without keyProcess padding; eventId 0
	 * continues to operateBatchNo, and other values post SIGN_IN_FAILED with an "ME30E01:" prefix.
	 */
	protected void nlMacKeyAndPinKey() {
		byte[] mackWithCheck = ISOUtils.hex2byte(macKey);
		byte[] pinkWithCheck = ISOUtils.hex2byte(pinKey);
		// 在此，我们不打入磁道密钥
		AppContext.newLandPos.disperseWKey(mackWithCheck, pinkWithCheck, 1, 3,
				2, new DisperseWKeyListener() {
					@Override
					public void result(int eventId) {
						if (eventId == 0) {
							AppLogger.info("导入密钥成功");
							operateBatchNo();
						} else {
							AppLogger.info("导入密钥失败:"
									+ AppContext.msgCodeMap.getByCode(eventId,
											CodeType.NL));
							UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED,
									"ME30E01:" + getString(R.string.error_msg_8583_mac));
						}

					}
				});
	}

	/**
	 * MF PIN key load after the MAC key; success goes to operateBatchNo, whose MF branch does the
	 * batch and trace writes.
	 */
	protected void mfinjectPinkey() {
		byte[] pinKey_ = keyProcess(pinKey);
		AppContext.mfapi.MfloadPinKey((byte) 0, pinKey_,
				new com.mf.mpos.lefu.LoadPinKeyListener() {
					@Override
					public void onError(int errCode, String desc) {
						AppLogger.info("导入Pin密钥失败:" + errCode
								+ "," + desc);
						Toast.makeText(Paying.this, errCode + " :  " + desc,
								Toast.LENGTH_LONG).show();

						UIHelper.sendMsgToHandler(handler,
								SIGN_IN_FAILED_NEED_MK);
					}

					@Override
					public void onLoadPinKeySucc() {
						AppLogger.info("导入Pin密钥成功");
						operateBatchNo();
					}
				});
	}

	/**
	 * 执行MF密钥导入
	 */
	protected void processMFSignIn() {
		byte[] macKey1 = keyProcess(macKey);
		AppContext.mfapi.MfloadMacKey((byte) 0, macKey1,
				new com.mf.mpos.lefu.LoadMacKeyListener() {
					@Override
					public void onLoadMacKeySucc() {
						AppLogger.info("导入mac密钥成功");
						// 等待初始化操作完成，再写后面的
						if (initing) {
							mfinjectPinkey();
						}
					}

					@Override
					public void onError(int errCode, String desc) {
						AppLogger.info("导入mac密钥失败:" + errCode
								+ "," + desc);
						if (51717 == errCode || 51714 == errCode
								|| 36357 == errCode) {
							UIHelper.sendMsgToHandler(handler,
									SIGN_IN_FAILED_NEED_MK);
						} else {
							UIHelper.sendMsgToHandler(
									handler,
									SIGN_IN_FAILED,
									getString(R.string.error_call_dev, ":E10#") + errCode);
						}
					}
				});
	}

	/**
	 * MF slot 0 batch write, followed on success by the slot 1 trace write.
	 */
	private void mfWriteBatchNo(String format) {
		AppContext.mfapi.MfsetUserData(0, format,
				new com.mf.mpos.lefu.SetUserDataListener() {

					@Override
					public void onSetUserDataSucc() {
						AppLogger.info("保存批次号成功");
						mfWriteSystemNo(AppContext.systemTrackingNumber);
					}

					@Override
					public void onError(int err, String msg) {
						AppLogger.info("12保存流水号失败" + "errCode:"
								+ err + ",errDesc:" + msg);
						UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
								getString(R.string.error_call_dev, ":E14#") + err);
					}

				}, 6000);

	}

	/**
	 * MF slot 1 trace write; the last MF step, ending with PAYED_SUCCESS or PAYED_FAILED.
	 */
	private void mfWriteSystemNo(String format) {
		AppContext.mfapi.MfsetUserData(1, format,
				new com.mf.mpos.lefu.SetUserDataListener() {

					@Override
					public void onSetUserDataSucc() {
						AppLogger.info("1保存流水号成功");
						UIHelper.sendMsgToHandler(handler, PAYED_SUCCESS);
					}

					@Override
					public void onError(int err, String msg) {
						AppLogger.info("保存批次号失败" + "errCode:"
								+ err + ",errDesc:" + msg);
						UIHelper.sendMsgToHandler(handler, PAYED_FAILED,
								getString(R.string.error_call_dev, ":E13#") + err);
					}
				}, 6000);

	}

	/** 处理Qpos批次号和流水号 */
	public void qposprocessBatchNo() {
		if (!AppContext.batchNo.equals(responseBatchNo)) {
			AppLogger.info("processBatchNo--1");
			AppContext.systemTrackingNumber = "000001";
			AppContext.batchNo = responseBatchNo;
			qposwriteBatchNo(responseBatchNo);
		} else {
			AppLogger.info("processBatchNo---2");
			AppContext.systemTrackingNumber = Tools
					.formatSystemTrackingNo(Integer
							.parseInt(AppContext.systemTrackingNumber) + 1);
			// QPOS 更新流水号
			qposwriteBatchNo(AppContext.batchNo);
			AppLogger.info(AppContext.systemTrackingNumber + "流水号---");
		}

	}

	/**
	 * Builds batch + trace + "000", e.g. "000012" + "000042" + "000" = "000012000042000", then
	 * sends the hex of its bytes as merchant data at index 5. onQposIdResult reads the same layout
	 * back: characters 0 to 5 as the batch and 6 to 11 as the trace.
	 */
	private void qposwriteBatchNo(String format) {
		String pc = format + AppContext.systemTrackingNumber + "000";
		AppContext.qpos.setMerchantID(QPOSUtil.byteArray2Hex(pc.getBytes()),
				5);
	}

	/**
	 * 执行密钥同步等操作
	 */
	protected void processqpsoSignIn() {
		AppLogger.info("注入mac密钥和pin密钥---结算--");
		byte[] macKey1 = keyProcess(macKey);
		byte[] pinKey1 = keyProcess(pinKey);
		String str_pin = QPOSUtil.byteArray2Hex(pinKey1);
		String str_mac = QPOSUtil.byteArray2Hex(macKey1);
		String pk = str_mac.substring(0, 32);
		String pk_check = str_mac.substring(32, 40);
		String pk_pin = str_pin.substring(0, 32);
		String pk_pin_check = str_pin.substring(32, 40);
		tck = pk;
		AppContext.qpos.udpateWorkKey(pk_pin, pk_pin_check + "00000000",
				pk_pin, pk_pin_check + "00000000", pk, pk_check + "00000000",
				0, 5);

	}

	/**
	 * Receives callbacks from the shared Qpos service. Only the ID, work-key, MAC, set-params and
	 * error callbacks act; the rest are empty.
	 */
	class MyQPOSServiceListener implements QPOSService.QPOSServiceListener {

		@Override
		public void onQposIdResult(Hashtable<String, String> posIdTable) {
			AppContext.qposisKeyboard = posIdTable.get("isKeyboard");
			String merchantId = posIdTable.get("merchantId");
			// With no stored merchant data, batch and trace both restart at "000000". Otherwise
			// the first 12 characters are split 6 and 6, and a shorter value makes substring
			// throw.
			if (merchantId == null || "".equals(merchantId)) {
				AppContext.batchNo = "000000";
				AppContext.systemTrackingNumber = "000000";
			} else {
				String pc = merchantId.substring(0, 6);
				AppContext.batchNo = pc;
				String ls = merchantId.substring(6, 12);
				AppContext.systemTrackingNumber = ls;
			}
			AppContext.qposisKeyboard = posIdTable.get("isKeyboard");
			// Starts a fresh settlement on a background thread only when the step marker asks for
			// the batch number.
			if (qpos_step == QPOS_STEP.QPOS_STEP_GET_BATCN_NO) {
				new Thread() {
					public void run() {
						if (initing) {
							buildPayMsg();
						}
					}
				}.start();
			}
		}

		@Override
		public void onRequestSetPin() {

		}

		@Override
		public void onRequestSetAmount() {
		}

		@Override
		public void onRequestWaitingUser() {

		}

		@Override
		public void onRequestTransactionResult(
				QPOSService.TransactionResult transactionResult) {
		}

		@Override
		public void onQposInfoResult(Hashtable<String, String> posInfoData) {

		}

		@Override
		public void onRequestUpdateWorkKeyResult(
				QPOSService.UpdateInformationResult updateInformationResult) {
			AppLogger.info("onRequestUpdateWorkKeyResult: "
					+ updateInformationResult);
			// On success the MAC key part is stored and the batch step runs; any other result
			// posts SIGN_IN_FAILED_NEED_MK.
			if (updateInformationResult == QPOSService.UpdateInformationResult.UPDATE_SUCCESS) {
				AppContext.setTck(Paying.this, tck);
				if (initing) {
					qposprocessBatchNo();
				}
			}else {
				UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
			}
		}

		@Override
		public void onRequestCalculateMac(String calMacString) {

			// 计算MAC
			AppLogger.info("calMac: " + calMacString + ", temp3: 计算mac进来了");
			// The converted bytes and temp3 only feed the log line.
			byte[] caculateMacData = QPOSUtil.HexStringToByteArray(calMacString);
			byte[] temp2 = QPOSUtil.bcd2asc(caculateMacData);
			String temp3 = QPOSUtil.byteArray2Hex(temp2);
			AppLogger.info("calMac: " + calMacString + ", temp3: " + temp3);
			// oldMac ends up holding the whole calMacString, which lets the polling loop in
			// generateMacWithPos return it.
			oldMac = calMacString.substring(0, 8);
			oldMac = new String(calMacString);
		}

		@Override
		public void onRequestFinalConfirm() {

		}

		@Override
		public void onRequestOnlineProcess(String tlv) {

		}

		@Override
		public void onRequestTime() {

		}

		@Override
		public void onRequestDisplay(QPOSService.Display displayMsg) {

		}

		@Override
		public void onRequestSelectEmvApp(ArrayList<String> appList) {
		}

		@Override
		public void onGetPosComm(int mod, String amount, String posid) {

		}

		@Override
		public void onPinKey_TDES_Result(String encPin) {

		}

		@Override
		public void onUpdateMasterKeyResult(boolean isSuccess,
				Hashtable<String, String> data) {

		}

		@Override
		public void onEmvICCExceptionData(String tlv) {

		}

		@Override
		public void onGetCardNoResult(String cardNo) {

		}

		@Override
		public void onRequestNoQposDetected() {

		}

		@Override
		public void onRequestTransactionLog(String transactionLog) {

		}

		@Override
		public void onBluetoothBonding() {

		}

		@Override
		public void onBluetoothBonded() {

		}

		@Override
		public void onBluetoothBondFailed() {

		}

		@Override
		public void onBluetoothBondTimeout() {

		}

		@Override
		public void onGetInputAmountResult(boolean isSuccess, String amount) {

		}

		@Override
		public void onReturnApduResult(boolean arg0, String apduResult,
				int apduResultLen) {

		}

		@Override
		public void onReturnPowerOffIccResult(boolean arg0) {

		}

		@Override
		public void onReturnPowerOnIccResult(boolean arg0, String arg1,
				String arg2, int arg3) {

		}

		@Override
		public void onReturnSetSleepTimeResult(boolean arg0) {

		}

		@Override
		public void onReturniccCashBack(Hashtable<String, String> arg0) {

		}

		@Override
		public void onLcdShowCustomDisplay(boolean arg0) {

		}

		@Override
		public void onUpdatePosFirmwareResult(
				QPOSService.UpdateInformationResult arg0) {

		}

		@Override
		public void onRequestSignatureResult(byte[] arg0) {

		}

		@Override
		public void onRequestBatchData(String arg0) {

		}

		@Override
		public void onRequestQposConnected() {

		}

		@Override
		public void onRequestQposDisconnected() {

		}

		@Override
		public void onRequestIsServerConnected() {

		}

		@Override
		public void onError(QPOSService.Error error) {
			// Qpos errors are only logged here, so the screen waits for another result or the
			// countdown.
			AppLogger.info("arg0--paying----" + error);
		}

		@Override
		public void onCbcMacResult(String arg0) {

		}

		@Override
		public void onSetParamsResult(boolean isSuccess,
				Hashtable<String, Object> arg1) {
			// Success ends the flow with PAYED_SUCCESS; failure posts OPERATE_FAILED with
			// ":E14#onSetParamsResult" as its text.
			if (isSuccess) {
				UIHelper.sendMsgToHandler(handler, PAYED_SUCCESS);
			} else {
				UIHelper.sendMsgToHandler(handler, OPERATE_FAILED,
						getString(R.string.error_call_dev, ":E14#")
								+ "onSetParamsResult");
			}
		}

		@Override
		public void onReadBusinessCardResult(boolean arg0, String arg1) {

		}

		@Override
		public void onWriteBusinessCardResult(boolean arg0) {

		}

		@Override
		public void onConfirmAmountResult(boolean arg0) {

		}

		@Override
		public void onReturnNFCApduResult(boolean arg0, String arg1, int arg2) {

		}

		@Override
		public void onReturnPowerOffNFCResult(boolean arg0) {

		}

		@Override
		public void onReturnPowerOnNFCResult(boolean arg0, String arg1,
				String arg2, int arg3) {

		}

		@Override
		public void onReturnGetPinResult(Hashtable<String, String> arg0) {

		}

		@Override
		public void onReturnCustomConfigResult(boolean arg0, String arg1) {

		}

		@Override
		public void onDoTradeResult(QPOSService.DoTradeResult arg0,
				Hashtable<String, String> arg1) {

		}

		@Override
		public void onReturnBatchSendAPDUResult(
				LinkedHashMap<Integer, String> arg0) {

		}

		@Override
		public void onReturnDownloadRsaPublicKey(HashMap<String, String> arg0) {

		}

		@Override
		public void onReturnReversalData(String tlv) {

		}

		@Override
		public void onReturnSetMasterKeyResult(boolean arg0) {

		}

	}
}
