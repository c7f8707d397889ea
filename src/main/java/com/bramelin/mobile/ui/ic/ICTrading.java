/*
 * Runs one card purchase screen: it builds an ISO 8583 purchase message from card data held in
 * AppContext, sends it on a worker thread, and reports each outcome to the UI thread as a Handler
 * message code. A 60-second countdown runs while a request is in flight, and the sending flag
 * blocks the back key until a result message arrives. Reply codes C1, C2 or C3 pause the sale and
 * open a cardholder-verification screen, whose answers feed a follow-up message built from
 * dataContainer. On success an IC card first passes the issuer reply to the reader through
 * AppContext.AcApi and condenses the returned card data into a field-55 string for signing; other
 * cards go straight to the signing screen. The message encoder and decoder receive this activity
 * as their InteractWithPos, and generateMacWithPos blocks its calling thread until the reader
 * delivers a new MAC.
 */
package com.bramelin.mobile.ui.ic;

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

import com.dralero.mpos.util.Log;
import com.elvotro.android.lib.Logger;
import com.dornenex.pos.OnlineDataProcessResult;
import com.dornenex.pos.PBOCOnlineData;
import com.dornenex.pos.listener.CalcMacListener;
import com.dornenex.pos.listener.PBOCOnlineDataProcessListener;
import com.dornenex.pos.listener.PBOCStopListener;
import com.bramelin.mobile.LefuLogger;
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
import com.bramelin.mobile.iso8583.utils.BerTlvEncoder;
import com.bramelin.mobile.iso8583.utils.BerTlvObject;
import com.bramelin.mobile.iso8583.utils.ISO8583Utile;
import com.bramelin.mobile.iso8583.utils.MacCheckException;
import com.bramelin.mobile.iso8583.utils.TlvModel;
import com.bramelin.mobile.iso8583.utils.TlvTools;
import com.bramelin.mobile.iso8583.utils.TransType;
import com.bramelin.mobile.ui.UIRzSwipCardOne;
import com.bramelin.mobile.ui.common.ConsumeScreen;
import com.bramelin.mobile.ui.common.ConsumeScreenVip;
import com.bramelin.mobile.ui.common.TransCardHolderVerify;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.bramelin.mobile.utils.vo.DataContainer;
import com.bramelin.mobile.utils.vo.DevizeType;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Implements InteractWithPos so that PosMessageEncoder and PosMessageDecoder, which are both
 * handed this activity, can ask the reader for a MAC.
 */
public class ICTrading extends Activity implements View.OnClickListener,InteractWithPos{

	private RelativeLayout contentRL;
	private ImageView transactionResult;
	private TextView tradeTitle;
    private TextView countDownLabel;
    private TextView second;
    private TextView secondLabel;
	private Button swipeContinue;
    private TextView failLabel;
    private TextView failReason;
    /**
     * Read from the launching intent in onCreate and passed through unchanged to ICSign; it is not
     * used for any decision here.
     */
    private String ICFlag = "";
    /**
     * Starts true and is set true again before each request; handleMessage clears it on every
     * message, and onKeyDown only lets the back key leave once it is false.
     */
    private boolean sending = true;
    /**
     * Holds the timer for the current request only; continueTrade replaces it with a fresh 60 s
     * timer, and failure, pause, signing and onDestroy each cancel it.
     */
    private MyCountDown mc ;

    // business status
    private static final int TRADE_FAILED = -100; // failed
    private static final int TIME_OUT = -200; // 超时
    private static final int MAC_ERROR_PHONE = -600; // mac手机验证错误
    private static final int MAC_ERROR_MSG8583 = -700; // mac报文验证错误
    private static final int TRADE_AFTER_FAILED = -101; // failed
    private static final int TRADE_PAUSE = 50;   // 交易进入暂停状态
    private static final int TRADE_SUCCESS = 100; // success
    private static final int START_SIGN = 300;  // 执行签名流程
	private static final int TRADE_CONTINUE = 60;   // 交易继续

    // 当前业务类型
    private int currentBusinessType;
    // ic field 55 for sign
    private String field55ForSign;

    // receipt
    private String retrievalReferenceNumber;
    private String dateSettlement;

    /**
     * Holds "99" until the first reply is decoded; then it is the latest reply's code, read by
     * startInputData to pick the verification path and by the IC online step.
     */
    private String responseCode = "99";
    /**
     * Chip data from the latest decoded reply, handed to the reader in PBOCOnlineData after a
     * successful IC purchase.
     */
    private String ICSystemRelated;
    /**
     * Hex form of the card data returned by online processing; makeSignIC55 parses it as TLV.
     */
    private String TCvalue; // TC and TSI value

    /**
     * Carries the amount, batch, trace and reference numbers plus the cardholder answers between a
     * paused reply and the follow-up verification message.
     */
    private DataContainer dataContainer = new DataContainer();

    // the value for mac trans
    private String mac = null;
    private volatile String oldMac = null;
    /**
     * Falls into the default failure text built in tradeFailedStatus when no explicit reason is
     * given.
     */
    private String transErrCode; // 返回给客户端的交易错误码

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transaction_layout);
		Logger.getInstance(ICTrading.class).setDebug(true);
		this.ICFlag = this.getIntent().getStringExtra("ICFlag");
        currentBusinessType = this.getIntent().getIntExtra("currentBusinessType", 21);

        // Views must be bound before startBusiness, because a missing network or reader makes it
        // call tradeFailedStatus at once, which writes to these views.
        setupView();
        startBusiness();

        //初始化
        dataContainer = new DataContainer();
	}

    /**
     * 准备数据开始交易
     */
    private void startBusiness() {
        LefuLogger.error("startBusiness------------");
        if (Tools.isNetAvail(this)) {
        	if(Tools.checkBtLink(DevizeType.IC)){

                // 60 000 ms total with 1 000 ms ticks, so the label counts down from about 60 to 0
                // before onFinish shows the timeout failure.
                mc = new MyCountDown(60 * 1000, 1000);
                mc.start();
                sending = true;
                // 在多线程中处理，防止阻塞主线程
                new Thread() {
                    public void run() {
                        try {
                            sendTradeData();
                        } catch (Exception e) {
                        	LefuLogger.error("startBusiness异常"+e);
                            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E45");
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
     * 发送交易信息
     */
    private void sendTradeData(){

        // get the extendPayBean
        ExtendPayBean extendPayBean = new ExtendPayBean();
        UnionPayBean unionPayBean = new UnionPayBean();
        extendPayBean.setTransType(TransType.PURCHASE);
        unionPayBean.setProcessCode("000000"); // 00 : 消费

        unionPayBean.setAmount(AppContext.amount);
        unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
        // 判断卡类型：IC or mag
        if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                unionPayBean.setPosEntryModeCode("022"); // 022 : 磁条卡不带密码
            } else {
                unionPayBean.setPosEntryModeCode("021"); // 021 : 磁条卡带密码
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
        } else if ("IC_CARD".equals(AppContext.cardType)) {
            if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
                unionPayBean.setPosEntryModeCode("052"); // 052 : 卡芯片不带密码
            } else {
                unionPayBean.setPosEntryModeCode("051"); // 051 : 卡芯片带密码
                unionPayBean.setPosPinCaptureCode("12");
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
            unionPayBean.setPan(AppContext.debitCardNoField2);
            unionPayBean.setDateExpiration(AppContext.validity);
            unionPayBean.setCardSequenceNumber(AppContext.panSerial);
            unionPayBean.setICSystemRelated(AppContext.field55);
            unionPayBean.setNetMngInfoCode("000");
            unionPayBean.setTerminalAbility("5");
            unionPayBean.setCardConditionCode("0");
        }
        unionPayBean.setPosConditionCode("00"); // 00 : 正常交易

        // Track 2 is set for every card type, not only magnetic ones.
        unionPayBean.setTrack2(AppContext.track2Data);
        //set 41,42 域
        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
        unionPayBean.setCurrencyCode("156");

        LefuLogger.info("VIP标识----"+AppContext.getVipFlag());
        byte[] byteData;
        String field51;
        // Field 51 is a BER-TLV list in hex: with VIP flag "S" or "Y" it holds DF42 carrying that
        // letter, then DF52 carrying the device id; any other flag yields DF52 alone.
        if (TextUtils.equals("S", AppContext.getVipFlag())) {
            BerTlvObject[] TLV51Array = { new BerTlvObject("DF42", "S".getBytes()),
                                         new BerTlvObject("DF52", AppContext.getDevUniqueID().getBytes()) };
            byteData = new BerTlvEncoder().encode(TLV51Array);
            field51 = ISO8583Utile.bytesToHexString(byteData);
            unionPayBean.setCardholderIDCheck(field51);
        } else if(TextUtils.equals("Y", AppContext.getVipFlag())){
            BerTlvObject[] TLV51Array = { new BerTlvObject("DF42", "Y".getBytes()),
                                         new BerTlvObject("DF52", AppContext.getDevUniqueID().getBytes()) };
            byteData = new BerTlvEncoder().encode(TLV51Array);
            field51 = ISO8583Utile.bytesToHexString(byteData);
            unionPayBean.setCardholderIDCheck(field51);
        } else {
            BerTlvObject[] TLV51Array = {
                    new BerTlvObject("DF52", AppContext.getDevUniqueID().getBytes()) };
            byteData = new BerTlvEncoder().encode(TLV51Array);
            field51 = ISO8583Utile.bytesToHexString(byteData);
            unionPayBean.setCardholderIDCheck(field51);
        }

        unionPayBean.setMsgTypeCode("22");
        unionPayBean.setBatchNo(AppContext.batchNo);

        // set the extra data
        unionPayBean.setOperator("01 "); // 操作员号码
        //获取交易定位数据
        unionPayBean.setCustomField632(AppContext.getLocateData());

        extendPayBean.setUnionPayBean(unionPayBean);

        try {
            // The encoder receives this activity so it can reach generateMacWithPos; an exception
            // from either propagates to the catch blocks below.
            byte[] sendData = PosMessageEncoder.encoding(extendPayBean,this);

            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            // set the loginKey and the macKey
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(sendData);

            BusinessTransImpl businessTransImpl = new BusinessTransImpl();

            // timeTrace first holds the start time and is then replaced by the elapsed
            // milliseconds; e.g. start 1000 and end 1850 leave 850.
            AppContext.timeTrace = System.currentTimeMillis();
            // Logged right before the send, with keys, PIN, track and card data masked.
            printLog(requestTransBean);
            ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);
            AppContext.timeTrace = System.currentTimeMillis()-AppContext.timeTrace;

            // The outer code belongs to the transport reply; only when it is "00" is the 8583
            // payload decoded and its own response code checked.
            if("00".equals(responseTransBean.responseCode)) {

                // 解析8583报文
                UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583,this);
                responseCode = resBean.responseCode;

                ICSystemRelated = resBean.ICSystemRelated;// get for ic card
                // 消费成功
                if("00".equals(responseCode)){

                	AppContext.TXisNeedrf=true;

                    dateSettlement = resBean.getDateSettlement();
                	// When the reply omits these fields, the fixed fallbacks keep the uniqueSrc
                	// extra built in beginSignProcess non-null.
                	dateSettlement = dateSettlement == null ? "1111" : dateSettlement;
                    retrievalReferenceNumber = resBean.getRetrievalReferenceNumber();
                	retrievalReferenceNumber = retrievalReferenceNumber == null ? "203671381757" : retrievalReferenceNumber;
                	UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                } else if("C1".equals(responseCode) || "C2".equals(responseCode)) {
                	UIHelper.sendMsgToHandler(handler, TRADE_PAUSE,resBean);
                } else if ("A0".equals(responseCode)) {
					Intent intent = new Intent(this,InitializationIC.class);
					startActivity(intent);
					finish();
				} else{
					// Codes accepted by goInit also restart at InitializationIC instead of showing
					// a failure.
					if(goInit(responseCode)){
						startActivity(new Intent(this,InitializationIC.class));
						finish();
					}else if(TextUtils.isEmpty(resBean.errMsg)){
						transErrCode = responseCode;
						LefuLogger.info("resBean.errMsg---NULL--"+responseCode);
						String errorMsg = AppContext.msgCodeMap
								.getByCode(responseCode, CodeType.TRANS);
						LefuLogger.info("errorMsg--"+errorMsg);
						UIHelper.sendMsgToHandler(handler,TRADE_FAILED,errorMsg);
					}else {
						transErrCode = Tools.convertHexToString(resBean.errMsg);
						String errorMsg = AppContext.transErrMsgMap
								.get(transErrCode);
						if(TextUtils.isEmpty(errorMsg)){
							errorMsg=AppContext.msgCodeMap.getByCode(responseCode, CodeType.TRANS);
						}
						LefuLogger.error("transErrCode---"+transErrCode);
						UIHelper.sendMsgToHandler(handler,TRADE_FAILED,errorMsg);
					}
				}

            } else if ("01".equals(responseTransBean.responseCode)||
                    "02".equals(responseTransBean.responseCode)) {
                LefuLogger.error("Trading-0");
                UIHelper.sendMsgToHandler(handler,
                        TRADE_FAILED, getString(R.string.error_phone_mac));
            } else if ("08".equals(responseTransBean.responseCode)) {
                Intent intent = new Intent(this,InitializationIC.class);
                startActivity(intent);
                finish();
            } else if (TextUtils.isEmpty(responseTransBean.responseCode)) {
            	Intent intent = new Intent(this,InitializationIC.class);
                startActivity(intent);
                finish();
            } else {
                if(TextUtils.isEmpty(responseTransBean.errorMsg)){
					transErrCode = responseTransBean.responseCode;
					LefuLogger.info("resBean.errMsg---NULL--"+responseTransBean.responseCode);
					String errorMsg = AppContext.msgCodeMap
							.getByCode(responseTransBean.responseCode, CodeType.TRANS);
					LefuLogger.info("errorMsg--"+errorMsg);
					UIHelper.sendMsgToHandler(handler,TRADE_FAILED,errorMsg);
				}else {
					transErrCode = Tools.convertHexToString(responseTransBean.errorMsg);
					String errorMsg = AppContext.transErrMsgMap
							.get(transErrCode);
					if(TextUtils.isEmpty(errorMsg)){
						errorMsg=AppContext.msgCodeMap.getByCode(responseTransBean.responseCode, CodeType.TRANS);
					}
					LefuLogger.error("transErrCode---"+transErrCode);
					UIHelper.sendMsgToHandler(handler,TRADE_FAILED,errorMsg);
				}
            }
        } catch (TimeOutException e) { // 超时异常
            LefuLogger.error("Trading-2", e);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) { // 校验MAC异常
            LefuLogger.error("Trading-3", e);
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception e) { //其他异常
            LefuLogger.error("Trading-4", e);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
        }
    }

    /**
     * Writes the purchase inputs from AppContext to the log as one line, with the PIN block and
     * track 2 shown as ***.
     */
    private void printExtendPayBean(ExtendPayBean extendPayBean) {
        BerTlvObject[] TLV51Array = new BerTlvObject[1];
        byte[] byteData = new BerTlvEncoder().encode(TLV51Array);
        String field51 = ISO8583Utile.bytesToHexString(byteData);
        StringBuffer sb = new StringBuffer();
        sb.append("AppContext.amount : " + AppContext.amount)
                .append("  AppContext.systemTrackingNumber :  " + AppContext.systemTrackingNumber)
                .append(" systemTrackingNumber :  " + AppContext.systemTrackingNumber)
                .append(" pinBlock :  ***")
                .append(" debitCardNoField2 :  " + AppContext.debitCardNoField2)
                .append(" validity :  " + AppContext.validity)
                .append(" panSerial :  " + AppContext.panSerial)
                .append(" field55 :  " + AppContext.field55)
                .append(" track2Data :  ***")
                .append(" AppContext.getTerminalCode() :  " + AppContext.getTerminalCode())
                .append(" AppContext.getStoreCode() :  " + AppContext.getStoreCode())
                .append(" field51 :  " + field51)
                .append("AppContext.getLocateData():" + AppContext.getLocateData())
                .append("batchNo:" + AppContext.batchNo);
        Log.i("printExtendPayBean ============ ", "============  " + sb.toString());
    }

    /**
     * Keys, track 2, PIN block, card number, ID number, field 55 and validity are masked in this
     * log.
     */
    private void printLog(RequestTransBean requestTransBean) {
        StringBuffer sb = new StringBuffer();
        sb.append("requestTransBean.operatorCode:" + requestTransBean.operatorCode)
                .append("  requestTransBean.macKey : ***")
                .append(" requestTransBean.loginKey ***")
                .append(" requestTransBean.field5 " + requestTransBean.field5)
                .append(" .idNoForCCPB ***")
                .append(" .batchNo " + AppContext.batchNo)
                .append(" .creditCardNoField48 ***")
                .append(" .getStoreCode " + AppContext.getStoreCode())
                .append(" .getTerminalCode " + AppContext.getTerminalCode())
                .append(" .track2Data ***")
                .append(" .systemTrackingNumber " + AppContext.systemTrackingNumber)
                .append(" .amount " + AppContext.amount)
                .append(" .field55 ***")
                .append(" .panSerial " + AppContext.panSerial)
                .append(" .validity ***")
                .append(" .pinBlock ***");
        Log.i("printLog ============ ", "============  " + sb.toString());
    }

    /**
     * Marks orders for refresh, stops the timer and hands over to ICSign; e.g. dateSettlement
     * "1111" and a 12-digit reference number give a 16-character uniqueSrc. field55ForSign is
     * attached only for IC cards.
     */
    private void beginSignProcess() {
        AppContext.updateOrders = true;
        Intent i = new Intent(this, ICSign.class);
        if ("IC_CARD".equals(AppContext.cardType)) {
            i.putExtra("field55ForSign", field55ForSign);
        }
        i.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
        i.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
        i.putExtra("ICFlag",ICFlag);
        i.putExtra("currentBusinessType", currentBusinessType);
        if (mc != null) {
            mc.cancel();
        }
        startActivity(i);
        finish();
    }

    /**
     * For IC cards the reader's online step runs on a worker thread and any exception there still
     * posts START_SIGN, so signing opens either way; other cards sign at once on the UI thread.
     */
    private void tradeSuccessProcess() {
        if ("IC_CARD".equals(AppContext.cardType)) {
            new Thread() {
                public void run() {
                    try {
                        PBOCOnlineData onlineData = new PBOCOnlineData(responseCode,
                                ICSystemRelated);
                        onlineProcessSucc(onlineData);
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(handler, START_SIGN);
                    }
                };
            }.start();

        } else {
            beginSignProcess();
        }

    }

    /**
     * 交易失败：停止计时并显示失败信息
     */
    private void tradeFailedProcess(String errorMsg){
        sending = false;
        tradeFailedStatus(errorMsg);
        if (mc != null) {
        	mc.cancel();
        }
    }

    /**
     * 多线程中执行的内容
     */
    private void onlineProcessSucc(PBOCOnlineData onlineData){
        AppContext.AcApi.acI21bOnlineDataProcess(onlineData, new PBOCOnlineDataProcessListener() {

                    @Override
                    public void onPBOCOnlineDataProcess(OnlineDataProcessResult result) {
                        byte[] ICData = result.getiCCardData();
                        if (ICData == null) {
                            UIHelper.sendMsgToHandler(handler, START_SIGN);
                        } else {
                            TCvalue = ISO8583Utile.bytesToHexString(ICData);
                            LefuLogger.info(
                                    "onPBOCOnlineDataProcess,TCvalue length：" +
                                    TCvalue.length());
                            field55ForSign = makeSignIC55();
                            AppContext.AcApi.acI21bPBOCStop(new PBOCStopListener() {
                                        @Override
                                        public void onPBOCStopSuccess() {
                                            LefuLogger.info("emv end..");
                                            UIHelper.sendMsgToHandler(handler,
                                                    START_SIGN);

                                        }

                                        @Override
                                        public void onError(int errCode, String errMsg) {
                                            LefuLogger.info(
                                                    "交易失败2：" + errCode + errMsg);
                                            UIHelper.sendMsgToHandler(handler,
                                                    START_SIGN);

                                        }
                                    });

                        }
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                         UIHelper.sendMsgToHandler(handler,
                                START_SIGN);
                    }
                });
    }

    /**
     * Emits hex TLV in a fixed tag order: 9F26, 95, 4F, 5F34, 9B, 9F36, 82, 9F37, 50. Most tags
     * use a fixed length byte; 4F and 50 compute theirs from the value, and any absent tag is
     * written with length 00. A parse failure returns an empty string.
     */
    private String makeSignIC55() {
        String result;
        try {
            StringBuilder sb = new StringBuilder();
            Map<String, TlvModel> tlvmap = TlvTools.builderTlvMap(TCvalue);

            TlvModel tlv9F26 = tlvmap.get("9F26");
            if (tlv9F26 != null) {
                sb.append("9F2608");
                sb.append(tlv9F26.getValue());
            } else {
                sb.append("9F2600");
            }
            TlvModel tlv95 = tlvmap.get("95");
            if (tlv95 != null) {
                sb.append("9505");
                sb.append(tlv95.getValue());
            } else {
                sb.append("9500");
            }
            TlvModel tlv4f = tlvmap.get("4F");
            if (tlv4f != null) {
                // The value is already hex, and the length written is the count of bytes. An
                // 8-character value gives length 04.
                String AID = tlv4f.getValue();
                int len = AID.length() / 2;
                String lenStr = ISO8583Utile.StringFillLeftZero(Integer.toHexString(len)
                        .toUpperCase(), 2);
                sb.append("4F");
                sb.append(lenStr);
                sb.append(AID);
            } else {
                sb.append("4F00");
            }
            // A missing 5F34 or 9B is written with length 00.
            TlvModel tlv5F34 = tlvmap.get("5F34");
            String panSn = tlv5F34 != null ? tlv5F34.getValue() : null;
            if (panSn != null) {
                sb.append("5F3402");
                // The value is left-padded to four hex characters under a fixed length of 02; e.g.
                // "1" becomes "0001", giving "5F34020001".
                sb.append(ISO8583Utile.StringFillLeftZero(panSn, 4));
            } else {
                sb.append("5F3400");
            }
            TlvModel tlv9B = tlvmap.get("9B");
            String tsi = tlv9B != null ? tlv9B.getValue() : null;
            if (tsi != null) {
                sb.append("9B02");
                sb.append(tsi);
            } else {
                sb.append("9B00");
            }
            TlvModel tlv9F36 = tlvmap.get("9F36");
            if (tlv9F36 != null) {
                sb.append("9F3602");
                sb.append(tlv9F36.getValue());
            } else {
                sb.append("9F3600");
            }
            TlvModel tlv82 = tlvmap.get("82");
            if (tlv82 != null) {
                sb.append("8202");
                sb.append(tlv82.getValue());
            } else {
                sb.append("8200");
            }
            TlvModel tlv9F37 = tlvmap.get("9F37");
            if (tlv9F37 != null) {
                sb.append("9F3704");
                sb.append(tlv9F37.getValue());
            } else {
                sb.append("9F3700");
            }
            TlvModel tlvAppName = tlvmap.get("50");
            if (tlvAppName != null) {
                String appName = tlvAppName.getValue();
                // Odd hex lengths round up to whole bytes; e.g. 9 characters give 5, written "05",
                // and 10 characters also give 5.
                int len2 = appName.length();
                if (len2 % 2 == 0) {
                    len2 = len2 / 2;
                } else {
                    len2 = len2 / 2 + 1;
                }
                String len2Str = ISO8583Utile.StringFillLeftZero(
                        Integer.toHexString(len2).toUpperCase(), 2);
                sb.append("50");
                sb.append(len2Str);
                sb.append(appName);
            } else {
                sb.append("5000");
            }
            result = sb.toString();
        } catch (Exception e) {
            result = "";
            LefuLogger.error("TC value error data");
        }
        LefuLogger.info("field55 for sign length:" + result.length());
        return result;
    }

	/** 判断是否需要发送基站数据 */
	private boolean needSendBaseStationInfo() {
        // 保存当天12点，18点，24点基站位置信息到63域
            String sendTime = AppContext.getLastLocateTime();
            LefuLogger.info("field63 sendTime:" + sendTime);
            if ("".equals(sendTime)) {
                // 第一次保存基站信息
                AppContext.setLastLocateTime(this);
                LefuLogger.info("no send time saved! sending..");
            } else {
                // 当前日期
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
                        Locale.US);
                String nowDate = sdf.format(new Date());
                // 发送基站的日期
                String sendDate = sendTime.split(" ")[0];
                // 判断日期是否为当前日期 true 是 否则 为否
                if (!nowDate.equals(sendDate)) {
                    // 保存基站位置信息到63域
                    AppContext.setLastLocateTime(this);
                    LefuLogger.info("no current day! sending..");
                } else {
                    SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss", Locale.US);

                    // 上次发送基站信息时间
                    Date sendTimed = null;
                    Date nowTimed = null;
                    Date timeCompare18 = null; // 对比时间 18点 12点 6点
                    Date timeCompare12 = null;
                    Date timeCompare06 = null;
                    try {
                        sendTimed = sdf1.parse(sendTime.split(" ")[1]);
                        nowTimed = sdf1.parse(sdf1.format(new Date()));

                        // 对比时间
                        timeCompare18 = sdf1.parse("18:00:00");
                        timeCompare12 = sdf1.parse("12:00:00");
                        timeCompare06 = sdf1.parse("06:00:00");
                    } catch (ParseException e) {
                        LefuLogger.error("Trading-6", e);
                    }

                    /**
                     * 如果发送基站信息的时间大于18点，则不再发送， 如果发送基站信息的时间在12~18之间
                     * 如果发送的时候当前系统时间在18点以后，则当前可以发送。
                     * 如果发送基站信息的时间是在6点-12点，如果发送信息的时候，当前时间大于12点可以发送，否则不允许发送
                     * 如果发送基站信息的时间是0-6点，则不发送
                     */
                    if (timeCompare18.compareTo(sendTimed) == -1) {
                        // 发送基站信息晚于18点
                        LefuLogger.info("send time > 18:00!");
                        return false;
                    } else if (timeCompare12.compareTo(sendTimed) == -1) {

                        if (timeCompare18.compareTo(nowTimed) == -1) {
                            // 当前时间晚于18点
                            AppContext.setLastLocateTime(this);
                            LefuLogger.info(
                                    "send time 12:00 - 18:00 and now time > 18:00 sending..");
                            return true;
                        } else {
                            LefuLogger.info(
                                    "send time 12:00 - 18:00 and now time < 18:00");
                            return false;
                        }
                    } else if (timeCompare06.compareTo(sendTimed) == -1) {

                        if (timeCompare12.compareTo(nowTimed) == -1) {
                            // 当前时间晚于12点
                            AppContext.setLastLocateTime(this);
                            LefuLogger.info(
                                    "send time 06:00 - 12:00 and now time > 12:00  sending..");
                            return true;
                        } else {
                            LefuLogger.info(
                                    "send time 06:00 - 12:00 and now time < 12:00");
                            return false;
                        }
                    } else {
                        return false;
                    }
                }
            }
        return true;
    }

    /**
     * 计算mac
     */
    @Override
    public String generateMacWithPos(String macXORSource) {
        // Sixteen hex zeros, eight zero bytes, are appended before conversion; e.g. a 16-character
        // source becomes 32 characters, giving 16 bytes for the reader.
        AppContext.AcApi.acI21bCalculateMac(Tools.hexString2ByteArray(macXORSource+"0000000000000000"), new CalcMacListener() {
            @Override
            public void onCalcMacSucc(byte[] macData) {
                try {
                    // The reader's bytes are taken as ASCII text, and that string is the MAC
                    // returned to the caller.
                    oldMac = new String(macData,"US-ASCII");
                } catch (UnsupportedEncodingException e) {
                }
                LefuLogger.info("get mac:" + oldMac);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                // oldMac stays unchanged here, so the wait below runs out and the method throws.
                LefuLogger.info("计算mac失败:" + errCode + "," + errMsg);
            }
        });

        // 轮询等待异步计算出的新mac，被中断的等待不计入次数
        int i = 0;
        boolean macReady = false;
        // Allows up to 101 counted sleeps of 200 ms, about 20 seconds. A value counts as new only
        // when it differs from the mac returned last time. If none arrives, an exception is
        // thrown so no earlier mac is used.
        while (i <= 100) {
            try {
                Thread.sleep(200);

                LefuLogger.info("sleep" + "oldMac" + oldMac + ",mac:" + mac);
                if (oldMac != null && !oldMac.equals(mac)) {
                    mac = oldMac;
                    macReady = true;
                    break;
                }
                i++;
            } catch (InterruptedException e) {
            }
        }
        LefuLogger.info("generate mac: " + mac);
        if (!macReady) {
            throw new IllegalStateException("mac not calculated");
        }
        return mac;
    }

    // helper functions

    /**
     * 显示交易失败内容
     *
     * @param reason
     */
    private void tradeFailedStatus(String reason) {

        if (TextUtils.isEmpty(reason)) {
            if (TextUtils.isEmpty(transErrCode)) {
                reason = "交易失败 ：server err";
            } else {
                reason = "交易失败 ："+transErrCode;
            }
        }

        // 修改updateOrders 表示需要
        AppContext.updateOrders = true;
        sending = false;

        // 修改layout
        contentRL.setBackgroundResource(R.drawable.check_blank_bg);
        countDownLabel.setVisibility(View.GONE);
        second.setVisibility(View.GONE);
        secondLabel.setVisibility(View.GONE);
        swipeContinue.setVisibility(View.VISIBLE);
        transactionResult.setVisibility(View.VISIBLE);
        tradeTitle.setText(getString(R.string.transaction_error));
        swipeContinue.setText(R.string.btn_continue_swipe);
        failLabel.setVisibility(View.VISIBLE);
        failReason.setVisibility(View.VISIBLE);

        // set the default image and message
        transactionResult.setImageResource(R.drawable.wrong);
        failReason.setText(reason);
    }

    /**
     * 暂停状态，交易退出了
     */
    private void tradePause() {
        AppContext.updateOrders = true;
        sending = false;
        second.setText("0");

        if (mc != null) {
            mc.cancel();
        }

    }

    /**
     * Binds the views of transaction_layout; the continue button is hidden until tradeFailedStatus
     * shows it.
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
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.swipe_continue:
            if (currentBusinessType == 92) { // 认证支付
                Intent intent = new Intent(this, UIRzSwipCardOne.class);
                intent.putExtra("posType", "SMALL");
                startActivity(intent);
            } else {
                if(TextUtils.equals("S", AppContext.getVipFlag())||
                        TextUtils.equals("Y", AppContext.getVipFlag())){
                    Intent vipIntent = new Intent(this,ConsumeScreenVip.class);
                    vipIntent.putExtra("content", AppContext.getVipContent());
                    startActivity(vipIntent);
                }else{
                    startActivity(new Intent(this, ConsumeScreen.class));
                }
            }
            finish();
            break;
        default:
            break;
        }
    }



    /**
     * 倒计时
     */
    class MyCountDown extends CountDownTimer{
        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            second.setText("0");
            if (mc != null) {
                mc.cancel();
            }
            // 超时异常
            tradeFailedStatus(getString(R.string.error_operator_timeout,
                    getString(R.string.error_net)));

        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Whole seconds are truncated; e.g. 45 300 ms left shows 45.
            long left = millisUntilFinished / 1000;
            second.setText(""+left);
        }
    }


    /**
     * Volume keys are consumed without effect. Back while sending shows a toast and stays;
     * otherwise it returns to the VIP or normal consume screen by the same flag test as onClick
     * and finishes. Every other key goes to the superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP){
            // 音量键不处理
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (sending) {
                Tools.showToast(ICTrading.this, getString(R.string.trading));
            } else {
                if(TextUtils.equals("S", AppContext.getVipFlag())||
                        TextUtils.equals("Y", AppContext.getVipFlag())) {
                    Intent vipIntent = new Intent(ICTrading.this,
                            ConsumeScreenVip.class);
                    vipIntent.putExtra("content", AppContext.getVipContent());
                    startActivity(vipIntent);
                }else {
                    startActivity(new Intent(ICTrading.this, ConsumeScreen.class));
                }
                finish();
            }
        }else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (144 == requestCode) {
            if (256 == resultCode) {
            	if (2 == dataContainer.pageNo) {
            		dataContainer.setCheckCode(data.getStringExtra("checkCode"));
            	} else {
            		dataContainer.setCvv2(data.getStringExtra("cvv2"));
                    dataContainer.setValidDate(data.getStringExtra("validDate"));
                    dataContainer.setIDCardNo(data.getStringExtra("IDCardNo"));
                    dataContainer.setPhoneNo(data.getStringExtra("phoneNo"));
            	}
                // continue send verify code
				// 从卡验证码界面进入消费继续
            	UIHelper.sendMsgToHandler(handler, TRADE_CONTINUE);
            } else if (1280 == resultCode) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,getString(R.string.cv_input_t6));
            } else if (1024 == resultCode) {
            	 // 重新请求卡验证码
            	 UIHelper.sendMsgToHandler(handler, TRADE_CONTINUE, 1024);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

  //8583二次验证
  	private void remeberData(UnionPayBean resBean) {
          dataContainer.amount = resBean.amount;
          dataContainer.batchNo = resBean.batchNo;
          dataContainer.retrievalReferenceNumber = resBean.retrievalReferenceNumber;
          dataContainer.systemsTraceAuditNumber = resBean.systemsTraceAuditNumber;
          dataContainer.processCode = "000909";
          if (!TextUtils.isEmpty(AppContext.validity)) {
              dataContainer.setValidDate(AppContext.validity);
          }
    }

    /**
     * Chooses the processing code for the follow-up from responseCode: C1 clears the stored
     * field-51 data and keeps 000909; C2 loads the new key data from the reply's field 51 and
     * switches to 000809 with an empty check code; C3 loads key data and keeps 000909; "00"
     * switches to 000809. Key data that fails to parse fails with ":E67" and opens no screen.
     */
    private void startInputData(UnionPayBean resBean){
    	if ("C1".equals(responseCode)) {
        //重新输入卡验证码。
            dataContainer.reset51Data();
        }
        if ("C2".equals(responseCode)) {
            // 重新验证身份 或 请求验证码
            String field51Hex = resBean.getCardholderIDCheck();
            boolean parseResult = dataContainer.pushInResetKey(field51Hex);
            if (!parseResult) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E67");
                return;
            }
            dataContainer.processCode = "000809";
            dataContainer.setCheckCode("");
        } else if ("C3".equals(responseCode)) {
        	String field51Hex = resBean.getCardholderIDCheck();
            boolean parseResult = dataContainer.pushInResetKey(field51Hex);
            if (!parseResult) {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":E67");
                return;
            }
        }else if ("00".equals(responseCode)){
            dataContainer.processCode = "000809";
            dataContainer.setCheckCode("");
        }

        Intent intent = new Intent(this, TransCardHolderVerify.class);
        intent.putExtra("dataContainer", dataContainer);
        startActivityForResult(intent, 144);
    }

 // 重新请求验证码
    private void reReqVerifyCode() {
    	dataContainer.processCode = "170809";
    	continueTrade();
    }

  //继续交易
    private void continueTrade(){
    	LefuLogger.error("continueTrade------------");
    	if (Tools.isNetAvail(this)) {
    		if(Tools.checkBtLink(DevizeType.IC)){
    			mc = new MyCountDown(60 * 1000, 1000);
                mc.start();

                sending = true;

                // 在多线程中处理，防止阻塞主线程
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

    /**
     * Builds the ID_RECOGNIZE message from dataContainer plus card number, validity and terminal
     * data; no PIN, track 2 or field 55 are sent, and the terminal ability is "6".
     */
    private void sendVerifyData() {
    	// get the extendPayBean
        ExtendPayBean extendPayBean = new ExtendPayBean();
        UnionPayBean unionPayBean = new UnionPayBean();

        extendPayBean.setTransType(TransType.ID_RECOGNIZE);

        unionPayBean.setPan(AppContext.debitCardNoField2);
        unionPayBean.setProcessCode(dataContainer.processCode);
        unionPayBean.setAmount(dataContainer.amount);
        unionPayBean.setSystemsTraceAuditNumber(dataContainer.systemsTraceAuditNumber);
        unionPayBean.setDateExpiration(AppContext.validity);
        unionPayBean.setPosConditionCode("00");
        unionPayBean.setRetrievalReferenceNumber(dataContainer.retrievalReferenceNumber);
        //set 41,42 域
        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        unionPayBean.setCardAcceptorId(AppContext.getStoreCode());

        unionPayBean.setCardholderIDCheck(dataContainer.getTLV51Array());
        unionPayBean.setMsgTypeCode("22");

        unionPayBean.setBatchNo(dataContainer.batchNo);
        unionPayBean.setTerminalAbility("6");
        unionPayBean.setCardConditionCode("0");

        unionPayBean.setOperator("01 "); // 操作员号码
        //获取定位数据
        unionPayBean.setCustomField632(AppContext.getLocateData());


        extendPayBean.setUnionPayBean(unionPayBean);

        try {
            byte[] sendData = PosMessageEncoder.encoding(extendPayBean,this);

            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(sendData);

            BusinessTransImpl businessTransImpl = new BusinessTransImpl();

            AppContext.timeTrace = System.currentTimeMillis();
            ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);
            AppContext.timeTrace = System.currentTimeMillis()-AppContext.timeTrace;

            if("00".equals(responseTransBean.responseCode)) {

                // 解析8583报文
                UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583,this);
                responseCode = resBean.responseCode;

                ICSystemRelated = resBean.ICSystemRelated;// get for ic card
                // 消费成功
                if("00".equals(responseCode)){
                    // Success after a 170809 request means only a new code was issued, so the sale
                    // pauses again for input rather than moving to signing.
                    if ("170809".equals(dataContainer.processCode)) {
                        UIHelper.sendMsgToHandler(handler, TRADE_PAUSE,resBean);
                    } else {
                        AppContext.TXisNeedrf = true;
                        dateSettlement = resBean.getDateSettlement();
                        dateSettlement = dateSettlement == null ? "1111" : dateSettlement;
                        retrievalReferenceNumber = resBean.getRetrievalReferenceNumber();
                        retrievalReferenceNumber = retrievalReferenceNumber == null ? "203671381757" : retrievalReferenceNumber;
                        UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
                    }
                } else if ("C2".equals(responseCode) || "C3".equals(responseCode)) {
                	UIHelper.sendMsgToHandler(handler, TRADE_PAUSE,resBean);
                } else{
                    String errorMsg = AppContext.msgCodeMap.getByCode(responseCode, CodeType.TRANS);
                    LefuLogger.info("debug-98 errorMsg:"+errorMsg);
                    UIHelper.sendMsgToHandler(handler,TRADE_FAILED,errorMsg);
                }

            } else if ("01".equals(responseTransBean.responseCode)||
                    "02".equals(responseTransBean.responseCode)) {
                LefuLogger.error("Trading-0");
                UIHelper.sendMsgToHandler(handler,
                        TRADE_FAILED, getString(R.string.error_phone_mac));
            } else{
                LefuLogger.error("Trading-1");
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
            }
        } catch (TimeOutException e) { // 超时异常
            LefuLogger.error("Trading-2", e);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (MacCheckException e) { // 校验MAC异常
            LefuLogger.error("Trading-3", e);
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            } else {
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        } catch (Exception e) { //其他异常
            LefuLogger.error("Trading-4", e);
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
        }
    }

    /**
     * 判断交易错误码是否需要重新初始化。
     */
    private boolean goInit(String errCode) {

        if (TextUtils.isEmpty(errCode)) {
            return false;
        }


        if ("000035".equals(errCode)
                || "000038".equals(errCode)
                || "000015".equals(errCode)
                || "000016".equals(errCode)
                || "000037".equals(errCode)
                || "000105".equals(errCode)) {

            return true;
        }
        return false;
    }


    @Override
    protected void onDestroy() {
        if (mc != null) {
            mc.cancel();
        }
        handler = null;
        super.onDestroy();
    }



    /**
     * Created with the activity, so it is bound to the UI thread's looper and every case may touch
     * views. Each message first clears sending, whatever its code.
     */
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            sending = false;
            switch (msg.what) {
                case TRADE_FAILED:
                    tradeFailedProcess((String)msg.obj);
                    break;
                case TRADE_AFTER_FAILED:
                    tradeFailedStatus((String)msg.obj);
                    break;
                case TIME_OUT:
                    // 超时异常
                    tradeFailedProcess(getString(R.string.error_operator_timeout,
                            getString(R.string.error_net)));
                    break;
                case MAC_ERROR_PHONE:
                    // mac手机验证错误
                    tradeFailedProcess(getString(R.string.error_trade,
                            getString(R.string.error_phone_mac)));
                    break;
                case MAC_ERROR_MSG8583:
                    // mac报文验证错误
                    tradeFailedProcess(getString(R.string.error_trade,
                            getString(R.string.error_msg_8583_mac)));
                    break;
                case TRADE_PAUSE:
                    // Order matters: the timer stops, remeberData resets processCode, then
                    // startInputData applies its override; e.g. C2 goes from 000909 to 000809.
                    tradePause();
                    UnionPayBean resBean = (UnionPayBean)msg.obj;
                    // 8583二次验证
                    remeberData(resBean);// local data
                    startInputData(resBean);
                    break;
                case TRADE_CONTINUE:
                    // 重新请求验证码
                    if (msg.arg1 == 1024) {
                    	reReqVerifyCode();
                 } else {
                	 // 重新验证身份
                	 continueTrade();
                }
                    break;
                case TRADE_SUCCESS:
                	// Counted once per success message, before the IC or signing step.
                	AppContext.undoCount++;
                    tradeSuccessProcess();
                    break;
                case START_SIGN:
                    // 开始签名流程
                    beginSignProcess();
                    break;
                default:
                    break;
            }
        }

    };
}
