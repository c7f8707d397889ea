/*
 * Drives card reader setup in a fixed order: a server parameter update, an optional master key
 * load, a sign-in message over the package's iso8583 encoder, loading the returned PIN and MAC
 * keys, and storing the batch and trace numbers back on the reader. Each step runs on a background
 * thread or inside a reader callback and reports by posting a message code to handler, whose
 * handleMessage runs on the main thread and starts the next step or shows the result screen. The
 * steps hand data to each other through instance fields and AppContext, so each field must be set
 * by the step before the one that reads it. The initing flag stops the chain once the user leaves
 * or a result is shown.
 */
package com.bramelin.mobile.ui.landi;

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
import android.widget.ImageView;
import android.widget.TextView;

import com.landicorp.mpos.reader.BasicReaderListeners;
import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.AppContext;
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
import com.bramelin.mobile.iso8583.utils.MacCheckException;
import com.bramelin.mobile.iso8583.utils.TransType;
import com.bramelin.mobile.ui.common.CommonWebShow;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.bramelin.mobile.utils.vo.DevizeInfo;
import com.bramelin.mobile.utils.vo.DevizeMode;
import com.bramelin.mobile.utils.vo.DevizeType;

/**
 * @Description 旧版
 */
@Deprecated
public class InitializationLandi extends Activity
{
	/**
	 * Starts the pairing screen, is passed to it as an extra, and lets onActivityResult recognise
	 * that screen's answer.
	 */
	public static final int REQUEST_CODE = 904830;

	/* 签到处理结果 失败 */
	private static final int SIGN_IN_FAILED = -2;

	/* 签到处理结果 成功 */
	private static final int SIGN_IN_SUCCESS = 2;

	/* 参数更新处理已经完成 失败 */
	private static final int UPDATE_ARGS_FAILED = -1;

	/* 参数更新处理已经完成 成功 */
	private static final int UPDATE_ARGS_SUCCESS = 1;

	/**
	 * Final outcome codes: success is posted only after the trace number is written, and failure
	 * covers reader storage errors and exceptions caught in the worker threads.
	 */
	private static final int OPERATE_SUCCESS = 100;

	private static final int OPERATE_FAILED = -100;

	/*更新主密钥错误*/
	private static final int SIGN_IN_FAILED_NEED_MK = -3;
	/*更新主密钥错误的次数*/
	private int injectMkNum = 1;

	/**
	 * Set by every failure case in the handler. The help link on the result screen appears only
	 * when this is true, so failures raised in onActivityResult before any handler failure show no
	 * link.
	 */
	private boolean showLink = false;

	private TextView initLabel;
	private Button backBtn;

	/**
	 * True while setup runs and cleared by the back button, the back key and initResultStatus.
	 * Several reader callbacks check it before starting the next step, and handleMessage drops
	 * every message once it is false.
	 */
	private boolean initing = true;

	/**
	 * Batch number from a successful sign-in reply, compared in processBatchNo with the batch read
	 * from the reader.
	 */
	private String responseBatchNo;

	/**
	 * Master key value from a successful parameter update. injectMasterKey passes it through
	 * keyProcess, so it needs at least 16 characters.
	 */
	private String encMasterMsg;

	/**
	 * Sent with the parameter update and checked in processUpdateArgs: "1" goes straight to
	 * sign-in, while "0", set by redoUpdateArgs, loads the master key first.
	 */
	private String needUpdateMasterKey = "1";

	/**
	 * Halves of the sign-in reply's switching data: the first half is the PIN key and the second
	 * the MAC key. Example: 64 characters give two 32-character keys.
	 */
	private String pinKey;
	private String macKey;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.initialization_layout);

		setupViews();

		// 判断当前蓝牙是否连接可用
		if (Tools.checkBtLink(DevizeType.M35) && !"".equals(AppContext.getSn()))
		{
			// 开始初始化
			startInit();
		}
		else
		{
			// Without a usable link or a stored serial number, the pairing screen opens first, and
			// onActivityResult resumes at startInit when it answers.
			Intent next = new Intent(this, BtSearchLandi.class);
			next.putExtra("REQUEST_CODE", REQUEST_CODE);
			startActivityForResult(next, REQUEST_CODE);
		}
	}

	/**
	 * 开启一个线程进行初始化工作。
	 */
	private void startInit()
	{
		// Runs off the main thread because updateArgs waits for its response. An exception thrown
		// by the chosen step is reported as OPERATE_FAILED with code E07.
		new Thread()
		{
			public void run()
			{
				try
				{
					// A first run, or one after a failed update or a sign-in reply of 03,
					// refreshes the parameters with master key flag "1". Otherwise sign-in starts
					// from the batch number already stored on the reader.
					if (!AppContext.isUpdateArgsSucc())
					{
						// 未更新过参数表
						needUpdateMasterKey = "1";
						updateArgs();
					}
					else
					{
						// not to update the params
						startSignIn();
					}
				}
				catch (Exception e)
				{
					UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E07"));
				}
			}
		}.start();
	}

	/**
	 * 开启一个线程重新初始化参数（下载主密钥）
	 */
	private void redoUpdateArgs()
	{
		// Used after a master-key mismatch. Flag "0" makes the next UPDATE_ARGS_SUCCESS lead
		// through processUpdateArgs to injectMasterKey before signing in again.
		new Thread()
		{
			public void run()
			{
				needUpdateMasterKey = "0";
				updateArgs();
			}
		}.start();
	}

	/**
	 * Sends the device ID, login key, MAC key, operator code, serial number and master key flag,
	 * and posts one handler message. A "00" reply stores the master key value and the terminal and
	 * store codes, then posts UPDATE_ARGS_SUCCESS. Every other outcome posts UPDATE_ARGS_FAILED
	 * with a matching text. Runs only on worker threads.
	 */
	private void updateArgs()
	{
		try
		{
			RequestUpdateParamBean requestUpdateParamBean = new RequestUpdateParamBean();
			requestUpdateParamBean.field5 = AppContext.getDevUniqueID();
			requestUpdateParamBean.loginKey = AppContext.getLoginKey();
			requestUpdateParamBean.macKey = AppContext.getMacKey();
			requestUpdateParamBean.operatorCode = AppContext.getOperatorCode();// 操作员的代码
			requestUpdateParamBean.setData(AppContext.getSn(), needUpdateMasterKey);// 设备编号
			LefuLogger.i("debug-2" + requestUpdateParamBean.toString());

			BusinessUpdateParamsImpl businessUpdateParamsImpl = new BusinessUpdateParamsImpl();// 更新参数处理接口
			ResponseUpdateParamBean responseUpdateParamBean = businessUpdateParamsImpl.send(requestUpdateParamBean);// 接收返回数据
			if ("00".equals(responseUpdateParamBean.responseCode))// 成功
			{
				encMasterMsg = responseUpdateParamBean.masterKeyValue;
				AppContext.setTerminalCode(this, responseUpdateParamBean.terminalCode);// 终端号
				AppContext.setStoreCode(this, responseUpdateParamBean.shopCode);// 商户号

				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_SUCCESS);
			}
			else if ("01".equals(responseUpdateParamBean.responseCode))// 秘钥过期
			{
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.login_overdue));
			}
			else if ("02".equals(responseUpdateParamBean.responseCode))// MAC错误
			{
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED,
						getString(R.string.error_request, getString(R.string.error_phone_mac)));
			}
			else if ("03".equals(responseUpdateParamBean.responseCode))
			{
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.params_update_failed_01));
			}
			else if ("04".equals(responseUpdateParamBean.responseCode))
			{
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.params_update_failed_02));
			}
			else if ("05".equals(responseUpdateParamBean.responseCode))
			{
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.params_update_failed_03));
			}
			else
			{
				// Unlisted reply codes are shown raw after a prefix. Example: code 09 is shown as
				// "01?09".
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, "01?" + responseUpdateParamBean.responseCode);
			}
		}
		catch (TimeOutException e)
		{
			LefuLogger.e("Initialization-1", e);
			UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.network_not_connected));
		}
		catch (MacCheckException e)
		{
			LefuLogger.e("Initialization-2", e);
			// errorType 1 gets the phone MAC message; every other type gets the message MAC text.
			if (1 == e.errorType)
			{
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.error_phone_mac));
			}
			else
			{
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.error_msg_8583_mac));
			}
		}
		catch (Exception e)
		{
			LefuLogger.e("Initialization-3", e);
			UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, ":E071");
		}
	}

	/**
	 * Called from handleMessage on the main thread, so the reader work moves to a new thread.
	 */
	private void processUpdateArgs()
	{
		new Thread()
		{
			public void run()
			{
				try
				{
					if ("1".equals(needUpdateMasterKey))
					{
						// 需要签到
						startSignIn();
					}
					else
					{
						injectMasterKey();
					}
				}
				catch (Exception e)
				{
					UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E08"));
				}
			}
		}.start();
	}

	/**
	 * Starts key loading after SIGN_IN_SUCCESS. Reader errors come back through the listeners, and
	 * exceptions thrown here become OPERATE_FAILED with code E09.
	 */
	private void startProcessSignIn()
	{
		new Thread()
		{
			public void run()
			{
				try
				{
					processSignIn();
				}
				catch (Exception e)
				{
					UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E09"));
				}
			}
		}.start();
	}

	/**
	 * 注入mac密钥
	 * 
	 */
	protected void processSignIn()
	{
		// Loads the MAC key first; only its success callback loads the PIN key, and only the PIN
		// key's success handles the batch. That fixes the order: MAC key, PIN key, then batch and
		// trace numbers.
		byte[] macKeyByte = keyProcess(macKey);
		AppContext.landiMPOS.loadMacKey((byte) 0, macKeyByte, new BasicReaderListeners.LoadMacKeyListener()
		{

			@Override
			public void onLoadMacKeySucc()
			{
				LefuLogger.i("导入mac密钥成功");
				// 注入pin密钥
				if (initing)
					injectPinkey();
			}

			@Override
			public void onError(int errCode, String errDesc)
			{
				LefuLogger.i("导入mac密钥失败:" + errCode + "," + errDesc);
				// These three reader error codes start the master-key retry path. Any other code
				// ends setup with E10 and the code appended.
				if (51717 == errCode || 51714 == errCode || 36357 == errCode)
				{
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
				}
				else
				{
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.error_call_dev, ":E10#")
							+ errCode);
				}
			}
		});
	}

	/**
	 * 注入pin密钥
	 * 
	 */
	protected void injectPinkey()
	{
		byte[] pinKeyByte = keyProcess(pinKey);
		AppContext.landiMPOS.loadPinKey((byte) 0, pinKeyByte, new BasicReaderListeners.LoadPinKeyListener()
		{
			@Override
			public void onLoadPinKeySucc()
			{
				LefuLogger.i("导入Pin密钥成功");
				// 处理批次号

				if (initing)
					processBatchNo();
			}

			@Override
			public void onError(int errCode, String errDesc)
			{
				LefuLogger.i("导入Pin密钥失败:" + errCode + "," + errDesc);
				// Uses the same three codes and retry path as the MAC key load; other errors end
				// setup with E11.
				if (51717 == errCode || 51714 == errCode || 36357 == errCode)
				{
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
				}
				else
				{
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.error_call_dev, ":E11#")
							+ errCode);
				}
			}

		});

	}

	/**
	 * When the signed-in batch differs from the stored one, the trace restarts at 000001 and both
	 * batch and trace are written. Otherwise only the incremented trace is written.
	 */
	public void processBatchNo()
	{
		if (!AppContext.batchNo.equals(responseBatchNo))
		{
			AppContext.systemTrackingNumber = "000001";
			AppContext.batchNo = responseBatchNo;
			writeBatchNo(responseBatchNo);
		}
		else
		{
			// Example: the same batch with a stored trace of "000007" is parsed to 7, becomes 8,
			// and is formatted by Tools.formatSystemTrackingNo.
			AppContext.systemTrackingNumber = Tools.formatSystemTrackingNo(Integer
					.parseInt(AppContext.systemTrackingNumber) + 1);
			writeSystemNo(AppContext.systemTrackingNumber);
		}
	}

	/**
	 * Writes the batch number to user data index 0, passing 6000 as the last argument. The trace
	 * is written only after this succeeds, so a failed batch write ends setup with E13 and leaves
	 * the trace unwritten.
	 */
	private void writeBatchNo(String formatBatchNo)
	{
		AppContext.landiMPOS.setUserData(0, formatBatchNo, new BasicReaderListeners.SetUserDataListener()
		{

			@Override
			public void onError(int errCode, String errDesc)
			{
				LefuLogger.i("保存批次号失败errCode:" + errCode + ",errDesc:" + errDesc);
				UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E13#")
						+ errCode);
			}

			@Override
			public void onSetUserDataSucc()
			{
				LefuLogger.i("保存批次号成功");

				writeSystemNo(AppContext.systemTrackingNumber);
			}
		}, 6000);
	}

	/**
	 * Writes the trace to user data index 1. Its success callback is the only place
	 * OPERATE_SUCCESS is posted, so this is the last step of every successful run.
	 */
	private void writeSystemNo(String systemNo)
	{
		AppContext.landiMPOS.setUserData(1, systemNo, new BasicReaderListeners.SetUserDataListener()
		{

			@Override
			public void onError(int errCode, String errDesc)
			{
				LefuLogger.i("12保存流水号失败errCode:" + errCode + ",errDesc:" + errDesc);
				UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E14#")
						+ errCode);
			}

			@Override
			public void onSetUserDataSucc()
			{
				LefuLogger.i("1保存流水号成功");
				// 初始化成功
				UIHelper.sendMsgToHandler(handler, OPERATE_SUCCESS);
			}
		}, 6000);
	}

	/**
	 * Loads the processed master key, then signs in again. A reader error here is reported as a
	 * parameter-update failure (E15), which also closes the device.
	 */
	public void injectMasterKey()
	{
		byte[] masterKey = keyProcess(encMasterMsg);
		AppContext.landiMPOS.loadMasterKey((byte) 0, masterKey, new BasicReaderListeners.LoadMasterKeyListener()
		{
			@Override
			public void onLoadMasterKeySucc()
			{
				// 开始签到
				if (initing)
					startSignIn();
			}

			@Override
			public void onError(int errCode, String errDesc)
			{
				LefuLogger.i("下载主密钥失败:" + errCode + "," + errDesc);
				UIHelper.sendMsgToHandler(handler, UPDATE_ARGS_FAILED, getString(R.string.error_call_dev, ":E15#")
						+ errCode);
			}
		});
	}

	/**
	 * Reads user data index 0, expected to hold the batch number and trace number back to back,
	 * and splits it at the middle.
	 */
	private void startSignIn()
	{
		AppContext.landiMPOS.getUserData(0, new BasicReaderListeners.GetUserDataListener()
		{

			@Override
			public void onError(int errCode, String errDesc)
			{
				LefuLogger.i("读取批次号失败errCode:" + errCode + ",errDesc:" + errDesc);
				UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.error_call_dev, ":E16#")
						+ errCode);
			}

			@Override
			public void onGetUserDataSucc(String batchNoSystemNo)
			{
				LefuLogger.i("读取批次号流水号成功" + batchNoSystemNo);

				if (TextUtils.isEmpty(batchNoSystemNo))
				{
					// An empty read falls back to this twelve-character value, which splits at 6
					// into batch 000001 and trace 000001.
					batchNoSystemNo = "000001000001";
				}
				// Odd lengths give the extra character to the trace. Example: 11 characters split
				// at 5, giving a 5-character batch and a 6-character trace.
				int middleIndex = batchNoSystemNo.length() / 2;
				AppContext.batchNo = batchNoSystemNo.substring(0, middleIndex);
				AppContext.systemTrackingNumber = batchNoSystemNo.substring(middleIndex, batchNoSystemNo.length());

				// buildSigninData waits for its reply, so it runs on its own thread rather than in
				// the reader callback.
				new Thread()
				{
					public void run()
					{
						LefuLogger.i("debug-6");
						if (initing)
							buildSigninData();
					}
				}.start();
			}
		}, 6000);
	}

	/**
	 * Encodes a sign-in message with the current trace, terminal, store and batch numbers, sends
	 * it inside a RequestTransBean and decodes the reply. The outer response code reports the
	 * exchange; the decoded message's own code decides whether sign-in succeeded.
	 */
	public void buildSigninData()
	{
		try
		{
			ExtendPayBean extendPayBean = new ExtendPayBean();
			UnionPayBean unionPayBean = new UnionPayBean();
			extendPayBean.setTransType(TransType.SIGN_IN);// 签到
			unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);// 系统跟踪号
			unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());// 终端号
			unionPayBean.setCardAcceptorId(AppContext.getStoreCode());// 商户号
			unionPayBean.setMsgTypeCode("00");
			unionPayBean.setBatchNo(AppContext.batchNo);// 批次号
			unionPayBean.setNetMngInfoCode("001");// 网络管理信息码
			unionPayBean.setOperator("01 ");// 操作员编号
			extendPayBean.setUnionPayBean(unionPayBean);
			byte[] reqData = PosMessageEncoder.encoding(extendPayBean, null);

			BusinessTransImpl businessTransImpl = new BusinessTransImpl();
			RequestTransBean requestTransBean = new RequestTransBean();
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();// 操作员的代码
			requestTransBean.setData(reqData);
			ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);

			if ("00".equals(responseTransBean.responseCode))// 交易成功
			{
				byte[] resData = responseTransBean.msg8583;
				LefuLogger.i("resData length:" + (resData == null ? 0 : resData.length));
				UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(resData, null);
				if ("00".equals(resUnionPayBean.getResponseCode()))// 签到成功
				{
					responseBatchNo = resUnionPayBean.getBatchNo();

					String switchData = resUnionPayBean.getSwitchingData();

					// 前半部分为pin密钥，后半部分为mac密钥
					int lenLength = switchData.length() / 2;
					pinKey = switchData.substring(0, lenLength).toString();
					macKey = switchData.substring(lenLength, switchData.length());

					UIHelper.sendMsgToHandler(handler, SIGN_IN_SUCCESS);
				}
				else if ("97".equals(resUnionPayBean.getResponseCode()) || "96".equals(resUnionPayBean.getResponseCode()))// M35主密钥错误
				{
					// Codes 96 and 97 mark a master-key mismatch. injectMkNum starts at 1 and each
					// NEED_MK message raises it, so the first two mismatches retry with a new
					// master key, and a third one, seen at count 3, fails directly with the bind
					// message.
					if(injectMkNum == 3){
						UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.bind_dev_delay10));
					} else {
						UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED_NEED_MK);
					}
				}
				else if ("03".equals(resUnionPayBean.getResponseCode()))
				{
					// 未签到成功。
					AppContext.setUpdateArgsSucc(this, false);
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.init_sign_in_err_03));
				}
				else
				{
					UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "033?" + resUnionPayBean.getResponseCode());
				}

			}
			else if ("01".equals(responseTransBean.responseCode))
			{
				UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.login_overdue));
			}
			else
			{
				UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "04f?" + responseTransBean.responseCode);
			}
		}
		catch (TimeOutException e)
		{
			UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.network_not_connected));
		}
		catch (MacCheckException e)
		{
			LefuLogger.e("Initialization failed-2", e);
			if (1 == e.errorType)
			{
				UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.error_phone_mac));
			}
			else
			{
				UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, getString(R.string.error_msg_8583_mac));
			}
		}
		catch (Exception e)
		{
			LefuLogger.e("Initialization failed-2", e);
			UIHelper.sendMsgToHandler(handler, SIGN_IN_FAILED, "055?" + e.getMessage());
		}
	}

	/**
	 * Built with the activity on the main thread, so handleMessage runs there and may change
	 * views. Every step ends by posting one of the codes below.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(android.os.Message msg)
		{
			if (initing)
				switch (msg.what)
				{
				case OPERATE_SUCCESS:// landi_100
					initResultStatus(true, getString(R.string.init_success));
					AppContext.updateOrders = true;
					AppContext.setInitSuccess(InitializationLandi.this, true);
					// A tag of "0" records the LD18 type; any other value records M35.
					if (AppContext.getLd18tag(InitializationLandi.this).trim().equals("0"))
					{
						// m18
						AppContext.setCurrDevizeType(InitializationLandi.this, DevizeType.LD18);
					}
					else
					{
						// m35
						AppContext.setCurrDevizeType(InitializationLandi.this, DevizeType.M35);
					}
					initing = false;
					break;
				case OPERATE_FAILED:// landi_-100
					String errorMsg100 = (String) msg.obj;
					showLink = true;
					initResultStatus(false, getString(R.string.init_failed, errorMsg100));
					AppContext.setInitSuccess(InitializationLandi.this, false);

					initing = false;
					break;
				case UPDATE_ARGS_SUCCESS:// landi_1
					// 参数更新完成。
					AppContext.setUpdateArgsSucc(InitializationLandi.this, true);

					// Parameters are marked updated before the next step, so a later start skips
					// the update unless a failure clears the mark again.
					processUpdateArgs();
					break;
				case UPDATE_ARGS_FAILED:// landi_-1
					String errorMsg = (String) msg.obj;
					showLink = true;
					initResultStatus(false, getString(R.string.params_update_failed, errorMsg));
					AppContext.setUpdateArgsSucc(InitializationLandi.this, false);

					AppContext.setInitSuccess(InitializationLandi.this, false);
					initing = false;
					// 断开蓝牙连接。
					DevizeInfo devizeInfo = new DevizeInfo(DevizeType.M35, DevizeMode.BLUETOOTH);
					AppContext.setDeviceInfo(true, devizeInfo, InitializationLandi.this);
					closeDev();
					break;
				case SIGN_IN_SUCCESS:// landi_2
					startProcessSignIn();
					break;
				case SIGN_IN_FAILED_NEED_MK:// landi_-3
										// 更新流水号成功并下载主密钥成功后再签到
					injectMkNum++;
					// Example: a count of 1 becomes 2, then 3, and each time the master key is
					// fetched again. At 4, queued master-key messages are dropped and the run ends
					// as SIGN_IN_FAILED with "R1".
					if(injectMkNum > 3){
						handler.removeMessages(SIGN_IN_FAILED_NEED_MK);
						Message msg2 = new Message();
						msg2.what = SIGN_IN_FAILED;
						msg2.obj = "R1";
						handler.sendMessage(msg2);
					} else {
						redoUpdateArgs();
					}
					break;
				case SIGN_IN_FAILED:// landi_-2
					String errorMsg2 = (String) msg.obj;
					showLink = true;
					initResultStatus(false, getString(R.string.init_sign_in_failed, errorMsg2));
					AppContext.setInitSuccess(InitializationLandi.this, false);

					initing = false;
					break;
				default:
					break;
				}
		};
	};

	/**
	 * Chooses the reader picture: a type of "M35p" comes first, then an LD18 tag of "0", and
	 * anything else gets the M35 picture.
	 */
	private void setupViews()
	{
		if ("M35p".equals(AppContext.getLiandiType()))// 被更换成新型号M35p
		{
			// 获取更改界面图片
			((ImageView) findViewById(R.id.title)).setImageResource(R.drawable.m35_face);
		}
		else if (AppContext.getLd18tag(this).trim().equals("0"))
		{
			((ImageView) findViewById(R.id.title)).setImageResource(R.drawable.m18_face);
		}
		else
		{
			((ImageView) findViewById(R.id.title)).setImageResource(R.drawable.m35_face);
		}

		initLabel = (TextView) findViewById(R.id.initialing_label);
		backBtn = (Button) findViewById(R.id.back);
		backBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				initing = false;
				finish();
			}
		});
	}

	/**
	 * Replaces the whole layout, so the view fields are looked up again because the earlier
	 * references belong to the discarded layout. Clearing initing here stops later callbacks and
	 * messages.
	 */
	private void initResultStatus(boolean isSuccess, String msg)
	{
		initing = false;

		setContentView(R.layout.initialization_result_layout);
		if ("M35p".equals(AppContext.getLiandiType()))// 被更换成新型号M35p
		{
			// 获取更改界面图片
			((ImageView) findViewById(R.id.title)).setImageResource(R.drawable.m35_face);
		}
		else if (AppContext.getLd18tag(this).trim().equals("0"))
		{
			((ImageView) findViewById(R.id.title)).setImageResource(R.drawable.m18_face);
		}
		else
		{
			((ImageView) findViewById(R.id.title)).setImageResource(R.drawable.m35_face);
		}

		backBtn = (Button) findViewById(R.id.back);
		initLabel = (TextView) findViewById(R.id.initialing_label);
		initLabel.setText(msg);

		backBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		// The link opens a web page of type "changepwd" and is shown only on failure after a
		// handler failure set showLink.
		if (!isSuccess && showLink)
		{
			TextView msgLink = (TextView) findViewById(R.id.initialing_failed_link);
			msgLink.setVisibility(View.VISIBLE);
			/* 设置文字的这部分带有下画线效果 */
			msgLink.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			msgLink.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					Intent intent = new Intent(InitializationLandi.this, CommonWebShow.class);
					intent.putExtra("type", "changepwd");
					startActivity(intent);
				}
			});
		}

	}

	private void closeDev()
	{
		// Closing runs on its own thread; only success is logged, since the listener has no error
		// branch.
		new Thread()
		{
			@Override
			public void run()
			{
				AppContext.landiMPOS.closeDevice(new BasicReaderListeners.CloseDeviceListener()
				{
					@Override
					public void closeSucc()
					{
						LefuLogger.i("close the M35 bluetooth --");
					}
				});
			}
		}.start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The volume keys are consumed here. Back stops the flow before finishing.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
		{// 简单屏蔽音量键
			return true;
		}

		if (KeyEvent.KEYCODE_BACK == keyCode)
		{
			initing = false;
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only the pairing screen's answer with this result code is handled; every call still
		// reaches the superclass.
		if (requestCode == REQUEST_CODE && resultCode == 904831)
		{
			LefuLogger.i("data:" + data);
			if (data == null)
			{
				initing = false;
				initResultStatus(false, getString(R.string.conn_bt_divice_tips));
				closeThisDelay();
			}
			else if (!Tools.checkBtLink(DevizeType.M35))
			{
				initResultStatus(false, getString(R.string.conn_bt_divice_tips));
				closeThisDelay();
			}
			else
			{
				// The returned serial is only logged; updateArgs reads the serial through
				// AppContext.
				String sn = data.getStringExtra("sn");
				LefuLogger.i("onActivityResult...from BtSearch, sn:" + sn);
				// 获取配对成功之后继续初始化参数表 开始执行后继代码。。
				startInit();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Finishes after 1000 ms so the failure text stays on screen briefly.
	 */
	private void closeThisDelay()
	{
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				InitializationLandi.this.finish();
			}
		}, 1000);
	}

	/**
	 * Inserts sixteen "0" characters after the first 16 characters and converts the result with
	 * Tools.hexString2ByteArray. Example: a 32-character key becomes 48 characters before
	 * conversion. Inputs shorter than 16 characters make substring throw.
	 */
	private byte[] keyProcess(String strkey)
	{
		String preStr = strkey.substring(0, 16);
		String lastStr = strkey.substring(16, strkey.length());

		// 在前16位后插入16个0
		StringBuilder sb = new StringBuilder(preStr);
		sb.append("0000000000000000");
		sb.append(lastStr);

		byte[] masterKey = Tools.hexString2ByteArray(sb.toString());
		return masterKey;
	}

	@Override
	protected void onDestroy()
	{
		handler = null;
		super.onDestroy();
	}
}
