/*
 * Runs one card purchase from start to result screen. It builds an ISO 8583 purchase message from
 * the card data in AppContext, sends it on a worker thread, and turns the reply into a message for
 * a UI-thread handler. The handler then does one of three things: it hands off to the signature
 * screen, it pauses for cardholder verification in TransCardHolderVerify and resumes with a
 * follow-up verification message, or it shows the failure view. For chip cards an approval is also
 * written back to the card reader, and a later reader callback posts the signing step. The reader
 * listener also answers MAC requests, passing the MAC through volatile fields to a polling worker
 * thread, while a 60-second countdown runs for each outstanding request.
 */
package com.bramelin.mobile.qpos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dspread.xpos.QPOSService;
import com.landicorp.android.mpos.reader.PBOCOnlineDataProcessListener;
import com.landicorp.android.mpos.reader.PBOCStopListener;
import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult;
import com.landicorp.android.mpos.reader.model.PBOCOnlineData;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.request.RequestTransBean;
import com.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.bramelin.mobile.client.business.BusinessKcAccountImol;
import com.bramelin.mobile.client.business.BusinessTransImpl;
import com.bramelin.mobile.client.core1.TimeOutException;
import com.bramelin.mobile.iso8583.ExtendPayBean;
import com.bramelin.mobile.iso8583.InteractWithPos;
import com.bramelin.mobile.iso8583.PosMessageDecoder;
import com.bramelin.mobile.iso8583.PosMessageEncoder;
import com.bramelin.mobile.iso8583.UnionPayBean;
import com.bramelin.mobile.iso8583.utils.ISO8583Utile;
import com.bramelin.mobile.iso8583.utils.MacCheckException;
import com.bramelin.mobile.iso8583.utils.TlvModel;
import com.bramelin.mobile.iso8583.utils.TlvTools;
import com.bramelin.mobile.iso8583.utils.TransType;
import com.bramelin.mobile.ui.common.ConsumeScreen;
import com.bramelin.mobile.ui.common.ConsumeScreenVip;
import com.bramelin.mobile.ui.common.TransCardHolderVerify;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.bramelin.mobile.utils.vo.DataContainer;
import com.bramelin.mobile.utils.vo.DevizeType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Implements InteractWithPos so the message encoder and decoder, which both receive this activity,
 * can reach generateMacWithPos, and OnClickListener for the continue button.
 */
public class QPkcTrading extends Activity implements View.OnClickListener , InteractWithPos {
	/**
	 * Message codes for the handler below. Worker threads and reader callbacks post them through
	 * UIHelper.sendMsgToHandler, and handleMessage runs the matching UI step; every negative code
	 * ends in the failure view.
	 */
	private static final int TRADE_FAILED = -100;
	private static final int TRADE_AFTER_FAILED = -101;
	/**
	 * Posted after the verification screen returns. An extra value of 1024 selects requesting a
	 * new verification code instead of resending the entered data.
	 */
	private static final int TRADE_CONTINUE = 60;
	private static final int TRADE_SUCCESS = 100;
	private static final int TRADE_PAUSE = 50;
	private static final int START_SIGN = 300;	//开始电子签名
	private static final int TIME_OUT = -200;	//交易超时
	private static final int MAC_ERROR_PHONE = -600;	//手机端MAC校验错误
	private static final int MAC_ERROR_MSG8583 = -700;	//8583MAC校验错误
	
	
	/**
	 * Response code of the latest decoded reply. startInputData reads this field rather than the
	 * reply, so each send method sets it before posting TRADE_PAUSE.
	 */
	private String responseCode = "99";
    /**
     * Settlement date and retrieval reference number of the approved reply; beginSignProcess joins
     * them into the sign screen's uniqueSrc extra.
     */
    private String dateSettlement;
    private String retrievalReferenceNumber;

    private boolean sending = true; //交易进行中时屏蔽返回键
    private RelativeLayout contentRL;
    private TextView tradeTitle;
    private ImageView transactionResult;
    private TextView countDownLabel;
    private TextView second;
    private TextView secondLabel;
    private Button swipeContinue;
    private TextView failLabel;
    private TextView failReason;
    /**
     * Current countdown. A new one is made for each send, and the success, pause and failure paths
     * cancel it so its onFinish cannot overwrite a result with the timeout view.
     */
    private MyCountDown mc;

    private String transErrCode;	//如果 75域没有带回错误信息码，可以从39域中计算得出错误码，只能显示错误码

	/**
	 * Built by makeSignIC55; when it is empty, beginSignProcess passes the field 55 that was sent
	 * online instead.
	 */
	private String field55ForSign;	//有印格式55域
	/**
	 * Field 55 data from the approved reply, appended to the online result that
	 * tradeSuccessProcess sends to the chip card reader.
	 */
	private String ICSystemRelated;
    /**
     * Verification data passed to and filled back from TransCardHolderVerify, then read by
     * sendVerifyData to build the follow-up message.
     */
    private DataContainer dataContainer = new DataContainer();

    /**
     * Handshake between generateMacWithPos, which polls on a worker thread, and the reader
     * listener. onRequestCalculateMac writes oldMac and onError sets macFailed; volatile makes
     * those writes visible to the polling loop.
     */
    private volatile String mac = null;
    private volatile String oldMac =null;
    private volatile boolean macFailed = false;
    /**
     * TLV hex parsed by makeSignIC55. The reader callbacks set it to the field 55 sent online
     * before building the sign-slip data.
     */
    private String TCvalue;//for sign
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setupView must run before startBusiness, because a failed network or reader check calls
		// tradeFailedStatus at once, and that method writes to the views.
		setContentView(R.layout.transaction_layout);
		setupView();
		startBusiness();
		dataContainer = new DataContainer();
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		// Registers this activity's listener with the reader on every resume, so reader callbacks
		// during the trade, MAC requests included, reach this instance.
		AppContext.qpos.initListener(initlistener);  //设备侦听初始化
	}
 

	/**
	 * Checks the network and then the reader's Bluetooth link. If either is missing, the failure
	 * view is shown without starting the countdown or a worker thread.
	 */
	private void startBusiness() {
		if (Tools.isNetAvail(this)) {		//有网络
			if (Tools.checkBtLink(DevizeType.Qpos)) {	//蓝牙已连接
				// The countdown lasts 60 seconds and ticks once per second.
				mc = new MyCountDown(60000, 1000);
				mc.start();
				
				sending = true;
				// The network call blocks, so it runs off the UI thread. Results come back only as
				// handler messages, and any exception escaping sendTradeData is reported as E45.
				new Thread() {
					public void run() {
						try {
							sendTradeData();
						} catch (Exception e) {
							UIHelper.sendMsgToHandler(handler, TRADE_FAILED,":E45");
						}
					}
				}.start();
				
			} else {
				tradeFailedStatus(getString(R.string.device_out));
			}
		} else {
			tradeFailedStatus(getString(R.string.network_not_connected));
		}
	}

	/**
	 * Bound to the UI thread that created it, so every view update and screen change coming from
	 * worker threads and reader callbacks goes through here.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Any result reaching the UI thread ends the in-progress state and re-enables the back
			// key, except a chip card approval, which stays in progress until the device answers.
			sending = msg.what == TRADE_SUCCESS && "IC_CARD".equals(AppContext.cardType);
			switch (msg.what) {
			case START_SIGN: //开始电子签名
				beginSignProcess();
				break;

			case TRADE_SUCCESS: //交易成功
				tradeSuccessProcess();
				break;

			case TRADE_PAUSE: //暂停交易，转到密码或验证码输入界面，不显示错误界面
				tradePause();
				// TRADE_PAUSE carries the decoded reply. remeberData must run before
				// startInputData: it resets processCode and copies the amount, trace and reference
				// numbers that the verify screen and the follow-up message reuse.
				UnionPayBean resBean2 = (UnionPayBean) msg.obj;
				remeberData(resBean2);
				startInputData(resBean2);
				break;
						
			case TRADE_CONTINUE: //密码或者验证码成功后继续交易
				// reReqVerifyCode only changes processCode and then calls continueTrade, so both
				// branches resend through sendVerifyData.
				if (msg.arg1 == 1024) { // arg1 == REREQ_VERIFY_CODE
					reReqVerifyCode();
				} else {
					continueTrade();
				}

				break;
				
			case TRADE_FAILED:// 交易失败，显示errorMsg
				// A null payload becomes an empty message, which tradeFailedStatus replaces with a
				// default text built from transErrCode.
				tradeFailedProcess((String) (msg.obj == null ? "" : msg.obj));
				break;

			case TRADE_AFTER_FAILED:	//在交易失败后，继续执行的任务，有错误信息提示
				// Used after a reader step fails. It shows the message through tradeFailedStatus
				// without the reader reset that TRADE_FAILED triggers for chip cards.
				tradeFailedStatus((String) (msg.obj == null ? "" : msg.obj));
				break;
			case TIME_OUT:	//交易超时
				tradeFailedStatus(getString(R.string.error_operator_timeout,getString(R.string.error_net)));
				break;
			case MAC_ERROR_PHONE:	//手机端MAC校验错误
				tradeFailedStatus(getString(R.string.error_trade,getString(R.string.error_phone_mac)));
				break;
			case MAC_ERROR_MSG8583:	//8583MAC校验错误
				tradeFailedStatus(getString(R.string.error_trade,getString(R.string.error_msg_8583_mac)));	
				break;
			default:
				break;
			}
		}

	};


	/**
	 * Builds and sends the purchase message, then posts one handler message for each outcome. It
	 * runs on a worker thread and touches no views.
	 */
	private void sendTradeData() {
		//构建消息类
		ExtendPayBean extendPayBean = new ExtendPayBean();
		UnionPayBean unionPayBean = new UnionPayBean();
		extendPayBean.setTransType(TransType.PURCHASE);
		//构建8583核心报文
		unionPayBean.setProcessCode("000000");
		unionPayBean.setAmount(AppContext.amount);
		unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
		// Magnetic cards get entry mode 021 plus the PIN block and security info when a PIN block
		// is present, and 022 otherwise. An all-F block counts as no PIN, the same as an empty
		// one.
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
			if (!"FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock) && !TextUtils.isEmpty(AppContext.pinBlock)) { 
				unionPayBean.setPosEntryModeCode("021");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			} else {
				unionPayBean.setPosEntryModeCode("022");
			}
		} else if ("IC_CARD".equals(AppContext.cardType)) {
			// For IC cards, too, an empty block and an all-F block both mean no PIN.
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock) || TextUtils.isEmpty(AppContext.pinBlock)) {
				unionPayBean.setPosEntryModeCode("052");
			} else {
				unionPayBean.setPosEntryModeCode("051");
				unionPayBean.setPosPinCaptureCode("12");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}
			// PAN, expiry, card sequence number, field 55 and the terminal and condition codes are
			// set only for chip cards; both card kinds send track 2 below.
			unionPayBean.setPan(AppContext.debitCardNoField2);
			unionPayBean.setDateExpiration(AppContext.validity);
			unionPayBean.setCardSequenceNumber(AppContext.panSerial);
			unionPayBean.setICSystemRelated(AppContext.field55);//填上
			unionPayBean.setNetMngInfoCode("000");
			//终端具有的能力（必填）
			unionPayBean.setTerminalAbility("5");
			//条件代码（必填）0=正常状态
			unionPayBean.setCardConditionCode("0");
		}
		unionPayBean.setPosConditionCode("00");//标准值，00=正常状态
		unionPayBean.setTrack2(AppContext.track2Data);
		//终端标识码（必填）
		unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
		//商户号（必填）
		unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
		unionPayBean.setCurrencyCode("156");//货币代码
		//消息类型
		unionPayBean.setMsgTypeCode("22");
		unionPayBean.setBatchNo(AppContext.batchNo);
		//操作员（必填）01代表刷卡
		unionPayBean.setOperator("01 ");
		//定位信息（必填）
		unionPayBean.setCustomField632(AppContext.getLocateData());
		
		//将高级的bean亚在extendPayBean中
		extendPayBean.setUnionPayBean(unionPayBean);
		try {
			// The encoder receives this activity as its InteractWithPos, through which it can
			// reach generateMacWithPos; that method waits on the reader.
			byte sendData[] = PosMessageEncoder.encoding(extendPayBean,this);
			RequestTransBean requestTransBean = new RequestTransBean();
			requestTransBean.field5 = AppContext.getDevUniqueID();
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			requestTransBean.setData(sendData);
			BusinessTransImpl businessTransImpl = new BusinessTransImpl();
			// timeTrace first holds the start time and is then replaced by the round trip in ms.
			// For example, a start of 1000 and an end of 1850 leave 850.
			AppContext.timeTrace = System.currentTimeMillis();
			ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);
			AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;
			// The outer responseCode is the transport layer's verdict. Only 00 means there is a
			// reply message to decode; 01 or 02 are shown as the phone MAC error, and anything
			// else as the generic error.
			if ("00".equals(responseTransBean.responseCode)) {
				UnionPayBean resBean = PosMessageDecoder.decoding(
						responseTransBean.msg8583,this);
				responseCode = resBean.responseCode;
                ICSystemRelated = resBean.ICSystemRelated;
				if ("00".equals(responseCode)) {
					AppContext.TXisNeedrf = true;
					dateSettlement = resBean.getDateSettlement();
					// A missing settlement date or reference number is replaced by a fixed value,
					// so the extras built in beginSignProcess are not null on this path.
					dateSettlement = dateSettlement == null ? "1111"
							: dateSettlement;
					retrievalReferenceNumber = resBean.getRetrievalReferenceNumber();
					retrievalReferenceNumber = retrievalReferenceNumber == null ? "203671381757"
							: retrievalReferenceNumber;
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                }else if("C1".equals(responseCode)||"C2".equals(responseCode)){
                    UIHelper.sendMsgToHandler(handler, TRADE_PAUSE,
                            resBean);
                } else {
				//判断错误类型
                    if (TextUtils.isEmpty(resBean.errMsg)) {
					//错误码
						transErrCode = responseCode;
                        String errorMsg = AppContext.msgCodeMap
	                                        .getByCode(responseCode,CodeType.TRANS);
                        UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
				} else {
					//有错误描述信息
						transErrCode = Tools.convertHexToString(resBean.errMsg);
                        String errorMsg = AppContext.transErrMsgMap
								.get(transErrCode);
						if (TextUtils.isEmpty(errorMsg)) {
                            errorMsg = AppContext.msgCodeMap
	                                        .getByCode(responseCode,CodeType.TRANS);
				}
                        UIHelper.sendMsgToHandler(handler, TRADE_FAILED,errorMsg);
				}
				}
			} else {
				if ("01".equals(responseTransBean.responseCode)||"02".equals(responseTransBean.responseCode)) {
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
				}else {
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
				}
			}

		} catch (TimeOutException e) {
			UIHelper.sendMsgToHandler(handler, TIME_OUT);
		} catch (MacCheckException e) {
			//type=1表示手机端校验错误
			if(1==e.errorType){
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
			}else{
				UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
			}
			
		} catch (Exception e) {
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
		}

	}



	/**
	 * Hands the approved trade to QPSign and closes this screen. It is reached from the handler's
	 * START_SIGN case, or directly for a magnetic card approval.
	 */
	private void beginSignProcess() {
        // Set on each path that ends this trade: signing, failure and pause.
        AppContext.updateOrders = true;
        Intent intent = new Intent(this, QPSign.class);
        if("IC_CARD".equals(AppContext.cardType)){
            // Chip cards pass the sign-slip field 55 when makeSignIC55 produced one. An empty
            // result, for example when a tag was missing, falls back to the field 55 sent online.
            if(TextUtils.isEmpty(field55ForSign)){
                intent.putExtra("field55ForSign", AppContext.field55);
            } else {
                intent.putExtra("field55ForSign", field55ForSign);
            }
        }
		// uniqueSrc is the settlement date followed by the reference number. With both fallback
		// values the result is 1111203671381757.
		intent.putExtra("uniqueSrc", dateSettlement+retrievalReferenceNumber);
		intent.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
		// The countdown is cancelled before leaving, so its onFinish cannot run against the
		// finishing activity.
		if (mc != null) mc.cancel();
		startActivity(intent);
		finish();
	}


	/**
	 * For a chip card the approval must also go back to the card. This method sends the online
	 * result and leaves sending true; signing starts only when a reader callback posts START_SIGN.
	 */
	private void tradeSuccessProcess() {
		if ("IC_CARD".equals(AppContext.cardType)) {
			if (mc != null) mc.cancel();
							// The reader call runs on a worker thread. The fixed prefix is
							// followed by the reply's field 55, or by nothing when the reply had
							// none.
							new Thread() {
								public void run() {
                                    // 网络返回成功后, 发送55域给设备
									try {
										AppContext.qpos
												.sendOnlineProcessResult("8A023030" + (ICSystemRelated == null ? "" : ICSystemRelated));
									} catch (Exception e) {
										UIHelper.sendMsgToHandler(
												handler,
                                                TRADE_AFTER_FAILED,
												QPkcTrading.this
                                                        .getString(R.string.error_call_dev, ":E48")
														+ QPkcTrading.this
																.getString(R.string.error_conform_order));
									}
								}
							}.start();

			} else {
				beginSignProcess();
		}
	}
	

	/**
	 * Shows a server-side failure. A chip card also gets a reader reset on a worker thread, and if
	 * that call throws, E51 is posted as TRADE_AFTER_FAILED.
	 */
	private void tradeFailedProcess(String errorMsg) {
		if ("IC_CARD".equals(AppContext.cardType)) {
							new Thread() {
								public void run() {
                                    // 网络返回失败后, 发送reset给设备
									try {
										AppContext
												.qpos
												.resetPosStatus();
									} catch (Exception e) {
										UIHelper.sendMsgToHandler(
												handler,
                                                TRADE_AFTER_FAILED,
												QPkcTrading.this
                                                        .getString(R.string.error_call_dev, ":E51")
														+ QPkcTrading.this
																.getString(R.string.error_conform_order));
									}
								}
							}.start();
		}
		sending = false;
		tradeFailedStatus(errorMsg);
		if (mc != null) mc.cancel();	
	}
 
	private void onlineProcessSucc(PBOCOnlineData data) {
		AppContext.landiMPOS.onlineDataProcess(data,
				new PBOCOnlineDataProcessListener() {

					@Override
					public void onPBOCOnlineDataProcess(
							OnlineDataProcessResult data) {
						// 网络返回成功后, 发送55域给设备,并解析出签购单所需要的数据
						byte[] dataTemp = data.getICCardData();
						if (dataTemp == null) {
							UIHelper.sendMsgToHandler(
									handler,
                                    TRADE_AFTER_FAILED,
									QPkcTrading.this
                                            .getString(R.string.error_call_dev, ":E531")
											+ QPkcTrading.this
													.getString(R.string.error_conform_order));
						} else {
							// 一般情况下为TC值
							TCvalue = ISO8583Utile.bytesToHexString(dataTemp);
							field55ForSign = makeSignIC55();
                            AppContext.landiMPOS
                                    .PBOCStop(new PBOCStopListener() {

                                        @Override
                                        public void onPBOCStopSuccess() {
                                            UIHelper.sendMsgToHandler(handler,
                                                    START_SIGN);
                                        }

                                        @Override
                                        public void onError(int errCode,
                                                            String arg1) {
                                            UIHelper.sendMsgToHandler(
                                                    handler,
                                                    TRADE_AFTER_FAILED,
                                                    QPkcTrading.this
                                                            .getString(
                                                                    R.string.error_call_dev,
                                                                    ":E53#")
                                                            + errCode
                                                            + QPkcTrading.this
                                                            .getString(R.string.error_conform_order));
                                        }
                                    });

						}
					}

					@Override
					public void onError(int errCode, String message) {
						UIHelper.sendMsgToHandler(
								handler,
                                TRADE_AFTER_FAILED,
								QPkcTrading.this
                                        .getString(R.string.error_call_dev, ":E52#")
										+ errCode
										+ QPkcTrading.this
												.getString(R.string.error_conform_order));
					}
				});
	}
	/**
	 * Builds the sign-slip field 55 as hex TLV from tags parsed out of TCvalue, plus the card
	 * sequence number. Each tag is written with a fixed length byte; for example, 9F26 with 08
	 * expects 8 bytes, that is 16 hex characters of value. Any exception, such as a missing tag
	 * leaving its TlvModel null, returns the empty result, which beginSignProcess treats as no
	 * sign data.
	 */
	private String makeSignIC55(){
		String rzt = "";
		 final String TAG_9F26 = "9F26";
		 final String TAG_9F37 = "9F37";
		 final String TAG_9F36 = "9F36";
		 final String TAG_95 = "95";
		 final String TAG_82 = "82";
	    try {
	    	//利用TLV获得对应的使用数据
	    	Map<String, TlvModel> tlvmap = TlvTools.builderTlvMap(TCvalue);
	    	TlvModel tlv9F26 = tlvmap.get(TAG_9F26);
            String s_9F26 = tlv9F26.getValue();
	    	TlvModel tlv95 = tlvmap.get(TAG_95);
	    	
	    	String s_95 = tlv95.getValue();
	    	
	    	String s_5F34 = AppContext.panSerial;
	    	//4位，强制补0
	    	s_5F34 = ISO8583Utile.StringFillLeftZero(s_5F34, 4);
	    	TlvModel tlv9F36 = tlvmap.get(TAG_9F36);
	    	String s_9F36 = tlv9F36.getValue();
	    	TlvModel tlv82 = tlvmap.get(TAG_82);
	    	String s_82 = tlv82.getValue();
	    	
	    	TlvModel tlv9F37 = tlvmap.get(TAG_9F37);
	    	String s_9F37 = tlv9F37.getValue();
	    	StringBuffer stringBuffer = new StringBuffer();
	    	// Values are appended as parsed and are not checked against the declared lengths.
	    	stringBuffer.append("9F2608").append(s_9F26);	    					   
    		stringBuffer.append("9505").append(s_95);
    		stringBuffer.append("5F3402").append(s_5F34);
    		stringBuffer.append("9F3602").append(s_9F36);	    					   
    		stringBuffer.append("8202").append(s_82);   
    		stringBuffer.append("9F3704").append(s_9F37);
    		
    		rzt = stringBuffer.toString();
	    	
		} catch (Exception e) {
		}
	   
	    return rzt;
	}
	/**
	 * 是否需要发送基站信息：不是同一天时需要发送；同一天内按 06、12、18 点分段判断。
	 */
    private boolean needSendBaseStationInfo() {
		boolean needSend = true;
		String sendTime = AppContext.getLastLocateTime();
		if ("".equals(sendTime)) {// 第一次安装时
			AppContext.setLastLocateTime(this);// 设置定位时间和日期
		} else {// 已经定位一次
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",Locale.US);//定位当前日期
			String nowDate = sdf.format(new Date());// 本次定位日期
			String sendDate = sendTime.split(" ")[0];// 上次定位的日期
			if (!nowDate.equals(sendDate)) {// 不是同一天
				AppContext.setLastLocateTime(this);// 设置定位时间和日期
			} else {// 同一天
				SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss",Locale.US);//定位当前时间
				Date sendTimed = null, nowTimed = null, timeCompare18 = null, timeCompare12 = null, timeCompare06 = null;
				try {
					sendTimed = sdf1.parse(sendTime.split(" ")[1]);//上次定位的时间
					nowTimed = sdf1.parse(sdf1.format(new Date()));//本次定位的时间
					timeCompare18 = sdf1.parse("18:00:00");
					timeCompare12 = sdf1.parse("12:00:00");
					timeCompare06 = sdf1.parse("06:00:00");
				} catch (ParseException e) {
				}
				if (timeCompare18.compareTo(sendTimed) == -1) {// -1表示前一个时间对象在后一个时间对象之前,1表示前一个时间对象在后一个时间对象之后,0表示时间相等。
					needSend = false;
				} else {
					if (timeCompare12.compareTo(sendTimed) == -1) {
						if (timeCompare18.compareTo(nowTimed) == -1) {
							AppContext.setLastLocateTime(this);// 设置定位时间和日期
						} else {
							needSend = false;
						}
					} else {
						if (timeCompare06.compareTo(sendTimed) == -1) {
							if (timeCompare12.compareTo(nowTimed) == -1) {
								AppContext.setLastLocateTime(this);// 设置定位时间和日期
							} else {
								needSend = false;
							}
						} else {
							needSend = false;
						}
					}
				}
			}
		}
		return needSend;
	}



	/**
	 * MACs a hex message for the encoder. It encrypts the data, asks the reader to compute the
	 * MAC, then blocks until onRequestCalculateMac delivers it. In this class it is reached only
	 * from the send worker threads, which matters because it can sleep for about 20 seconds.
	 */
	@Override
	public String generateMacWithPos(String hexstData) {
		byte[] datatemp1 = Tools.hexString2ByteArray(hexstData);
		// 这个就会生成 加密的post data byte数组
		byte[] databytes1 = QPOSUtil.ecb(datatemp1);
		// 这个就会生成 加密的post data HexString
		mac = null;
		oldMac = null;
		macFailed = false;
    	AppContext.qpos.calcMacSingleAll(QPOSUtil.byteArray2Hex(databytes1), 5);
    			// 等待设备回调 onRequestCalculateMac 给出新的 MAC，被中断时不计次数
    			int i = 0;
    			// Allows up to 101 counted waits of 200 ms, about 20.2 seconds; an interrupted
    			// sleep is retried without counting. A reader error ends the wait with an
    			// exception, and if no MAC arrives, null is returned.
    			while (i <= 100) {
                	try {
                		Thread.sleep(200);
                	} catch (InterruptedException e) {
                		continue;
                	}
                	if (macFailed) {
                		throw new IllegalStateException("MAC calculation failed");
                	}
                	if(oldMac!=null){
                		mac = oldMac;
                		break;
                	}
                	i++;
                }
		return mac;
	}

    /**
     * Switches the screen to its failure layout and stops the countdown. An empty message is
     * replaced by a default text; when transErrCode holds a code such as 51, that code is appended
     * to it.
     */
    private void tradeFailedStatus(String errorMsg) {
        if (TextUtils.isEmpty(errorMsg)) {
            if (TextUtils.isEmpty(transErrCode)) {
                errorMsg = "交易失败 ：server err";
            } else {
                errorMsg = "交易失败 ：" + transErrCode;
            }
        }
        AppContext.updateOrders = true;
        sending = false;
        if (mc != null) {
            mc.cancel();
        }
        contentRL.setBackgroundResource(R.drawable.check_blank_bg);
        countDownLabel.setVisibility(View.GONE);
        second.setVisibility(View.GONE);
        secondLabel.setVisibility(View.GONE);
        // The continue button becomes visible only here; its click leads back to a purchase screen
        // through onClick.
        swipeContinue.setVisibility(View.VISIBLE);
        transactionResult.setVisibility(View.VISIBLE);
        tradeTitle.setText(getString(R.string.transaction_error));
        swipeContinue.setText(R.string.btn_continue_swipe);
        failLabel.setVisibility(View.VISIBLE);
        failReason.setVisibility(View.VISIBLE);
        transactionResult.setImageResource(R.drawable.wrong);
        failReason.setText(errorMsg);
    }


	/**
	 * Stops the countdown while the verification screen is open. continueTrade starts a fresh one
	 * when the trade resumes.
	 */
	private void tradePause() {
        AppContext.updateOrders = true;
        sending = false;
        second.setText("0");
		if (mc != null) mc.cancel();
	}

    /**
     * Receives the card reader's callbacks. Most are empty; the rest answer reader prompts or pass
     * results to the UI through the handler or the MAC fields.
     */
    class MyQPOSServiceListener implements QPOSService.QPOSServiceListener {

        @Override
        public void onRequestSetAmount() {
        	// The reader gets the amount without leading zeros; for example, 000000001000 becomes
        	// 1000. It uses the same currency code as the purchase message.
        	String replaceAll_amount = AppContext.amount.replaceAll("^(0+)", "");
            AppContext.qpos.setAmount(replaceAll_amount, "", "156", QPOSService.TransactionType.GOODS);
        }

        @Override
        public void onReturnSetMasterKeyResult(boolean arg0) {
        }

        @Override
        public void onReturnSetSleepTimeResult(boolean arg0) {
        }

        @Override
        public void onReturnReversalData(String tlv) {
        	
        	// If the reversal data cannot be turned into bytes, the trade stops with E531.
        	// Otherwise the sign-slip data is built from the field 55 sent online and signing
        	// begins.
        	byte[] dataTemp = QPOSUtil.HexStringToByteArray(tlv);
			if (dataTemp == null) {
				UIHelper.sendMsgToHandler(
						handler,
                        TRADE_AFTER_FAILED,
						QPkcTrading.this
                                .getString(R.string.error_call_dev, ":E531")
										+ QPkcTrading.this
												.getString(R.string.error_conform_order));
			} else {
        		TCvalue = AppContext.field55;
				field55ForSign = makeSignIC55();
                UIHelper.sendMsgToHandler(
						handler,START_SIGN);
			}
        }

        @Override
        public void onRequestDisplay(QPOSService.Display arg0) {

        }

        @Override
        public void onQposIdResult(Hashtable<String, String> arg0) {
        }

        @Override
        public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult arg0) {
            
            
        }


		@Override
		public void onQposInfoResult(Hashtable<String, String> posInfoData) {
		}

        @Override
        public void onReturnApduResult(boolean arg0, String arg1, int arg2) {
        }

        
        @Override
        public void onReturnPowerOffIccResult(boolean arg0) {
        }

        @Override
        public void onReturnPowerOnIccResult(boolean arg0, String arg1, String arg2, int arg3) {
        }

        @Override
        public void onEmvICCExceptionData(String tlv) {
        }

        @Override
        public void onRequestFinalConfirm() {
        	//芯片插入成功后确定是否确定金额
        	AppContext.qpos.finalConfirm(true);
        }

        @Override
        public void onRequestNoQposDetected() {
           
        }

		@Override
		public void onError(QPOSService.Error errorState) {
			// Any reader error sets this flag. Only generateMacWithPos reads it, turning it into
			// an exception that ends its wait.
			macFailed = true;
		}

        @Override
        public void onRequestQposConnected() {
            
        }

        @Override
        public void onRequestQposDisconnected() {
            
        }

        @Override
        public void onRequestSetPin() {
        	//芯片插入成功后确定是否输密
        	AppContext.qpos.sendPin("000000");//传输密码
        }

        @Override
        public void onRequestTime() {
            // Answers with the phone's local time as 14 digits, from year down to seconds.
            String terminalTime = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
            AppContext.qpos.sendTime(terminalTime);
        }

        @Override
        public void onRequestTransactionLog(String tlv) {
           
        }

        @Override
        public void onRequestTransactionResult(QPOSService.TransactionResult result) {
        }


        @Override
        public void onRequestSelectEmvApp(ArrayList<String> arg0) {
        	// Selects the first application the reader offers.
        	AppContext.qpos.selectEmvApp(0);
        }

        @Override
        public void onRequestWaitingUser() {
        }
        @Override
        public void onDoTradeResult(QPOSService.DoTradeResult result,
                                    Hashtable<String, String> decodeData) {
        }

        @Override
        public void onRequestSignatureResult(byte[] arg0) {
        }
        
		@Override
		public void onReturnPowerOnNFCResult(boolean arg0, String arg1,
				String arg2, int arg3) {

		}

		@Override
		public void onReturnPowerOffNFCResult(boolean b) {

		}

		@Override
		public void onReturnNFCApduResult(boolean arg0, String arg1, int arg2) {

		}

		@Override
		public void onRequestIsServerConnected() {
			// Reports the server as connected. Network availability was checked before the message
			// was sent.
			AppContext.qpos.isServerConnected(true);
		}

		@Override
		public void onRequestOnlineProcess(String tlv) {
		}

		@Override
		public void onReturnBatchSendAPDUResult(
				LinkedHashMap<Integer, String> batchAPDUResult) {
			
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
		public void onReturnDownloadRsaPublicKey(HashMap<String, String> arg0) {
			
		}

		@Override
		public void onGetPosComm(int mod, String amount, String posid) {
		}

		@Override
		public void onPinKey_TDES_Result(String arg0) {
			
		}

		@Override
		public void onUpdateMasterKeyResult(boolean arg0,Hashtable<String, String> arg1) {
			
		}

		@Override
		public void onReturniccCashBack(Hashtable<String, String> arg0) {
			
		}

		@Override
		public void onLcdShowCustomDisplay(boolean arg0) {
			
		}

		@Override
		public void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult arg0) {
			
		}

		@Override
		public void onBluetoothBondTimeout() {
			
		}

		@Override
		public void onSetParamsResult(boolean arg0, Hashtable<String, Object> arg1) {
			
		}

		@Override
		public void onGetInputAmountResult(boolean arg0, String arg1) {
			
		}

		@Override
		public void onReturnCustomConfigResult(boolean isSuccess, String result) {
			
		}

		@Override
		public void onRequestCalculateMac(String calMac) {
			// Keeps the first 8 characters of the reader's MAC, for example 1A2B3C4D from a longer
			// hex string, in oldMac for the polling loop in generateMacWithPos.
			byte[] datatemp1 = QPOSUtil.HexStringToByteArray(calMac);
        	byte[] databytes1 = QPOSUtil.bcd2asc(datatemp1);
        	QPOSUtil.byteArray2Hex(databytes1);
    		// 取前 8 位作为 MAC，供 generateMacWithPos 轮询
    		oldMac = calMac.substring(0, 8);
			
		}

		@Override
		public void onGetCardNoResult(String cardNo) {
			
		}
		@Override
		public void onRequestBatchData(String tlv) {


			// Unlike onReturnReversalData, unparsable batch data still proceeds to signing.
			// field55ForSign is then left as it was, so beginSignProcess uses the field 55 sent
			// online unless sign data was built earlier.
			byte[] dataTemp = QPOSUtil.HexStringToByteArray(tlv);
			if (dataTemp == null) {
				UIHelper.sendMsgToHandler(
						handler,
                        START_SIGN);
			} else {
				TCvalue = AppContext.field55;
				field55ForSign = makeSignIC55();
                UIHelper.sendMsgToHandler(
						handler,
                        START_SIGN);
			}
		}

		@Override
		public void onReturnGetPinResult(Hashtable<String, String> result) {
			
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
		public void onCbcMacResult(String arg0) {
		}

    }
    
	/**
	 * Created with the activity and registered with the reader again in every onResume.
	 */
	private QPOSService.QPOSServiceListener initlistener = new QPkcTrading.MyQPOSServiceListener();

	@Override
	public void onClick(View v) {
		// The continue button opens the VIP purchase screen, carrying the VIP content, when the
		// VIP flag is S or Y, and the standard purchase screen otherwise. Either way this screen
		// then closes.
		switch (v.getId()) {
		case R.id.swipe_continue:
			if (TextUtils.equals("S", AppContext.getVipFlag())
					|| TextUtils.equals("Y", AppContext.getVipFlag())) {
				Intent intent = new Intent(QPkcTrading.this,
						ConsumeScreenVip.class);
				intent.putExtra("content", AppContext.getVipContent());
				startActivity(intent);
			} else {
				startActivity(new Intent(this, ConsumeScreen.class));
			}
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Binds the views that tradeFailedStatus, tradePause and the countdown write to; only the
	 * continue button gets a click listener.
	 */
	private void setupView() {
		contentRL = (RelativeLayout) findViewById(R.id.content);
		tradeTitle = (TextView) findViewById(R.id.title);
		transactionResult = (ImageView) findViewById(R.id.transaction_result);
		countDownLabel = (TextView) findViewById(R.id.count_down);
		second = (TextView) findViewById(R.id.second);
		secondLabel = (TextView) findViewById(R.id.secondLabel);
		swipeContinue = (Button) findViewById(R.id.swipe_continue);
		failLabel = (TextView) findViewById(R.id.fail_label);
		failReason = (TextView) findViewById(R.id.fail_reason);
		swipeContinue.setOnClickListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed so they do nothing here. The back key is blocked with a toast
		// while sending is true; otherwise it goes to the same purchase screen that the continue
		// button opens.
		if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode
				|| KeyEvent.KEYCODE_VOLUME_UP == keyCode) {

			return true;
		}
		if (KeyEvent.KEYCODE_BACK == keyCode) {// 返回键
			if (sending) {
				Tools.showToast(this, getString(R.string.trading));
				return true;
			} else {
				if (TextUtils.equals("S", AppContext.getVipFlag())
						|| TextUtils.equals("Y", AppContext.getVipFlag())) {
					Intent intent = new Intent(QPkcTrading.this,
							ConsumeScreenVip.class);
					intent.putExtra("content", AppContext.getVipContent());
					startActivity(intent);
				} else {
					startActivity(new Intent(this, ConsumeScreen.class));
				}
				finish();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Drives the seconds label. It is created on the UI thread in startBusiness and continueTrade,
	 * so its callbacks can update views directly.
	 */
	class MyCountDown extends CountDownTimer {

		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Shows whole seconds left, rounded down; for example, 59 999 ms shows 59.
			long left = millisUntilFinished / 1000;
			second.setText(left + "");
		}

		@Override
		public void onFinish() {
			second.setText("0");
			if (mc != null)
				mc.cancel();
			// Reaching zero shows the same network timeout text as a TIME_OUT message.
			tradeFailedStatus(getString(R.string.error_operator_timeout,getString(R.string.error_net)));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Handles the verification screen started with request code 144. A result of 256 stores
		// what the cardholder entered and resumes, 1280 fails the trade with the input timeout
		// text, and 1024 requests a new verification code. Any other result code posts nothing.
		if (144 == requestCode) {
			if (256 == resultCode) {
                // Page 2 of the verification screen returns only the check code; other pages
                // return CVV2, expiry, ID number and phone number.
                if (dataContainer.pageNo == 2) {
                    dataContainer.setCheckCode(data.getStringExtra("checkCode"));
                }else{
				dataContainer.setCvv2(data.getStringExtra("cvv2"));
				dataContainer.setValidDate(data.getStringExtra("validDate"));
                    dataContainer.setIDCardNo(data.getStringExtra("IDCardNo"));
                    dataContainer.setPhoneNo(data.getStringExtra("phoneNo"));
                }

				UIHelper.sendMsgToHandler(handler, TRADE_CONTINUE);

			} else if (1280 == resultCode) { // TIME_OUT
				//手动点返回时（有超时时间的检测）
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.cv_input_t6));
			} else if (1024 == resultCode) { // REREQ_VERIFY_CODE
                UIHelper.sendMsgToHandler(handler, TRADE_CONTINUE, 1024);
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

    /***
	 * 安全码界面所需参数数据 dataContainer
	 */
    private void remeberData(UnionPayBean resBean) {
        // Copies the amount, batch, reference and trace numbers from the paused reply, because
        // sendVerifyData repeats them. processCode is reset to 000909 on every pause, before
        // startInputData may change it.
        dataContainer.amount = resBean.amount;
        dataContainer.batchNo = resBean.batchNo;
        dataContainer.retrievalReferenceNumber = resBean.retrievalReferenceNumber;
        dataContainer.systemsTraceAuditNumber = resBean.systemsTraceAuditNumber;
        dataContainer.processCode = "000909";
        if (!TextUtils.isEmpty(AppContext.validity))
            dataContainer.setValidDate(AppContext.validity);
    }

    /***
	 * 启动密码或者验证界面
	 */
    private void startInputData(UnionPayBean resBean) {
        // Branches on the responseCode field. C1 clears earlier field 51 data. C2 parses field 51
        // and switches to 000809 with an empty check code. C3 parses field 51 and keeps 000909. A
        // 00 reply to a code request switches to 000809. If field 51 fails to parse, the trade
        // ends with E67 before the screen opens.
        if ("C1".equals(responseCode)) {
            dataContainer.reset51Data();
   }
        if ("C2".equals(responseCode)) {
            String field51Hex = resBean.getCardholderIDCheck();
            boolean parseResult = dataContainer.pushInResetKey(field51Hex);
            if (!parseResult) {
                //resetkey 错误
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E67");
                return;
            }
            dataContainer.processCode = "000809";//修改密码
            dataContainer.setCheckCode("");
        } else if ("C3".equals(responseCode)) {
            String field51Hex = resBean.getCardholderIDCheck();
            boolean parseResult = dataContainer.pushInResetKey(field51Hex);
            if (!parseResult) {
                //resetkey 错误
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E67");
                return;
            }
        } else if ("00".equals(responseCode)) {
            dataContainer.processCode = "000809";
            dataContainer.setCheckCode("");
        }
        Intent intent = new Intent(this, TransCardHolderVerify.class);
        intent.putExtra("dataContainer", dataContainer);
        // onActivityResult matches request code 144 when the screen returns.
        startActivityForResult(intent, 144);
    }

    /***
	 * 点击获取验证码
	 */
    private void reReqVerifyCode() {
        // When this request is answered with 00, sendVerifyData pauses again instead of approving,
        // and startInputData reopens the screen with 000809.
        dataContainer.processCode = "170809";//获取验证码
        continueTrade();
    }

    /***
	 * 获取密码或者验证码后继续交易
	 */
    private void continueTrade() {
        // Does the same checks, countdown and worker thread as startBusiness, but sends the
        // verification message; an escaping exception is reported as E68.
        if (Tools.isNetAvail(this)) {
            if (Tools.checkBtLink(DevizeType.Qpos)) {
                mc = new MyCountDown(60000, 1000);
                mc.start();
                sending = true;
                new Thread() {
                    public void run() {
                        try {
                            sendVerifyData();
                        } catch (Exception e) {
                            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E68");
                        }
                    }
                }.start();

            } else {
                tradeFailedStatus(getString(R.string.device_out));
            }
        } else {
            tradeFailedStatus(getString(R.string.network_not_connected));
        }
    }

    /***
	 * 发送验证消息
	 */
    private void sendVerifyData() {
        // Builds the verification message from dataContainer, so remeberData and onActivityResult
        // must have filled it first. It declares a different terminal ability from the purchase
        // message and goes through a different business sender.
        ExtendPayBean extendPayBean = new ExtendPayBean();
        UnionPayBean unionPayBean = new UnionPayBean();
        extendPayBean.setTransType(TransType.ID_RECOGNIZE);
        unionPayBean.setPan(AppContext.debitCardNoField2);
        unionPayBean.setProcessCode(dataContainer.processCode);//交易处理码
        unionPayBean.setAmount(dataContainer.amount);
        unionPayBean.setSystemsTraceAuditNumber(dataContainer.systemsTraceAuditNumber);
        unionPayBean.setDateExpiration(AppContext.validity);
        unionPayBean.setPosConditionCode("00");
        unionPayBean.setRetrievalReferenceNumber(dataContainer.retrievalReferenceNumber);
        //终端标识码（必填）
        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        //商户号（必填）
        unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
        unionPayBean.setCardholderIDCheck(dataContainer.getTLV51Array());
        //消息类型
        unionPayBean.setMsgTypeCode("22");
        unionPayBean.setBatchNo(dataContainer.batchNo);
        //终端具有的能力（必填）
        unionPayBean.setTerminalAbility("6");
        //条件代码（必填）0=正常状态
        unionPayBean.setCardConditionCode("0");
        //操作员（必填）01代表刷卡，可修改
        unionPayBean.setOperator("01 ");
        //定位信息（必填）
        unionPayBean.setCustomField632(AppContext.getLocateData());
        //将高级的bean亚在extendPayBean中
        extendPayBean.setUnionPayBean(unionPayBean);
        try {
            byte[] sendData = PosMessageEncoder.encoding(extendPayBean,this);
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(sendData);
            BusinessKcAccountImol businessTransImpl = new BusinessKcAccountImol();
            AppContext.timeTrace = System.currentTimeMillis();
            ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);
            AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;
            if ("00".equals(responseTransBean.responseCode)) {
                UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583,this);
                responseCode = resBean.responseCode;
                ICSystemRelated = resBean.ICSystemRelated;
                if ("00".equals(responseCode)) {
                    // A 00 reply to a code request (170809) is not an approval: it pauses so the
                    // cardholder can enter the code. Any other 00 is handled as the approved
                    // purchase.
                    if ("170809".equals(dataContainer.processCode)) {
                        UIHelper.sendMsgToHandler(handler, TRADE_PAUSE, resBean);
                    } else {
                        AppContext.TXisNeedrf = true;
                        dateSettlement = resBean.getDateSettlement();
                        dateSettlement = dateSettlement == null ? "1111"
                                : dateSettlement;
                        retrievalReferenceNumber = resBean.getRetrievalReferenceNumber();
                        retrievalReferenceNumber = retrievalReferenceNumber == null ? "203671381757"
                                : retrievalReferenceNumber;
                        UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                    }
                } else if ("C2".equals(responseCode) || "C3".equals(responseCode)) {
                    UIHelper.sendMsgToHandler(handler, TRADE_PAUSE,
                            resBean);
                } else {
                    String errorMsg = AppContext.msgCodeMap.getByCode(responseCode, CodeType.TRANS);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
                }
            } else {
                if ("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode)) {
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
                } else {
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
                }
            }

        } catch (TimeOutException e) {
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) {
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }

        } catch (Exception e) {
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
        }
	}

	@Override
	protected void onDestroy() {
		// Cancels the countdown so its ticks and onFinish stop writing to this activity's views
		// once it is destroyed.
		if (mc != null) mc.cancel();
		handler = null;
		super.onDestroy();
	}

}
