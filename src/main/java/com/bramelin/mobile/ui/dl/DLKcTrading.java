/*
 * Runs one card purchase from a payment screen: it checks the network and the card reader link,
 * starts a 60-second countdown, and builds and sends an ISO 8583 purchase message on a worker
 * thread. The worker thread never touches views; it posts result codes to a main-thread Handler,
 * which stops the countdown, clears the busy flag and picks the next screen. For IC cards, the
 * host reply is passed back to the card reader before the signature screen opens, and a TLV
 * summary of the card data is built for that screen. While the message is encoded, the reader
 * computes the MAC through a callback that generateMacWithPos polls for.
 */
package com.bramelin.mobile.ui.dl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.zaldalia.p27.lib.lefu.CalcMacListener;
import com.zaldalia.p27.lib.lefu.OnlineDataProcessResult;
import com.zaldalia.p27.lib.lefu.PBOCOnlineData;
import com.zaldalia.p27.lib.lefu.PBOCOnlineDataProcessListener;
import com.zaldalia.p27.lib.util.DCCharUtils;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.AppLogger;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.request.RequestTransBean;
import com.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.bramelin.mobile.client.business.BusinessKcAccountImol;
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
import com.bramelin.mobile.ui.UIKcSuccessOrFail;
import com.bramelin.mobile.ui.common.ConsumeScreen;
import com.bramelin.mobile.ui.common.ConsumeScreenVip;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.bramelin.mobile.widget.ContactDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * 交易数据处理视图
 */
public class DLKcTrading extends Activity implements View.OnClickListener, InteractWithPos{
    /**
     * Message codes posted to the handler. The negative codes end on the failure screen,
     * TRADE_SUCCESS goes on to the IC card step and START_SIGN opens the signature screen.
     */
    private static final int TRADE_FAILED = -100;
    private static final int TRADE_AFTER_FAILED = -101; 
    private static final int TRADE_SUCCESS = 100;
    private static final int TIME_OUT = -200;
    /**
     * Posted after the IC card step, whether the reader call succeeded or not, so that a reader
     * error after host approval still leads to signing.
     */
    private static final int START_SIGN =300;
    private static final int MAC_ERROR_PHONE = -600;
    private static final int MAC_ERROR_MSG8583 = -700;
    
    
    private TextView countDown;
    /**
     * Created only once the network and reader checks pass, so every place that cancels it checks
     * for null first.
     */
    private MyCountDown mc;
    /**
     * Stays "99" until a host reply is decoded, so a failure before any reply gives the card
     * reader "99" as the authorisation response code.
     */
    private String responseCode = "99";
    private TextView second;
    
    /**
     * oldMac holds the latest value from the device callback. mac holds the value returned by
     * generateMacWithPos, which clears both before each request.
     */
    private volatile String oldMac = null;
    /**
     * Set by the reader's error callback and read by the polling loop on another thread; volatile
     * so the loop sees the change without locking.
     */
    private volatile boolean macFailed = false;
    /**
     * Written and read only inside generateMacWithPos, on the thread that encodes the message.
     */
    private String mac = null;
    /**
     * Card data the reader returns after the host reply is processed; makeSignIC55 parses it as
     * TLV.
     */
    private String TCvalue;
    /**
     * Empty when the reader gave no data or parsing failed; beginSignProcess then sends
     * AppContext.field55 to the signature screen instead.
     */
    private String field55ForSign;
    /**
     * Joined with retrievalReferenceNumber to form the uniqueSrc extra passed to the signature
     * screen.
     */
    private String dateSettlement;
    private String retrievalReferenceNumber;
    
    /**
     * IC data from the host reply, handed back to the card reader in tradeSuccessProcess.
     */
    private String ICSystemRelated;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_layout);
        setupView();
        startBusiness();
    }
    
    /**
     * A missing network or reader link goes straight to the failure screen, with no countdown and
     * no worker thread.
     */
    private void startBusiness(){
        if(Tools.isNetAvail(this)){
            if(Tools.checkBtLink( DevizeType.DL)){
                // Sixty one-second ticks; onFinish leads to the failure screen if no result has
                // arrived by then.
                mc = new MyCountDown(60 * 1000, 1 * 1000);  //交易倒计时60秒
                mc.start();
                sending = true;
                // The network call blocks, so it runs off the main thread; results come back only
                // through the handler.
                new Thread(){
                    public void run() {
                        try {
                            sendTradeData();
                        } catch (Exception e) {
                            // Any exception that escapes sendTradeData is reported as a plain
                            // failure with the ":E45" text.
                            UIHelper.sendMsgToHandler(handler, TRADE_FAILED,
                                   ":E45");
                        }
                    };
                }.start();
            }else{
                tradeFailedStatus(getString(R.string.device_out));
            }
        }else{
            tradeFailedStatus(getString(R.string.network_not_connected));
        }
    }
    
    /**
     * 核心的交易数据处理
     */
    private void sendTradeData(){
          
        // Copies card and order data from AppContext into the bean, encodes it, sends it and
        // decodes the reply. Each outcome, thrown exceptions included, ends as exactly one handler
        // message.
        ExtendPayBean extendPayBean=new ExtendPayBean();

        UnionPayBean unionPayBean = new UnionPayBean();
        extendPayBean.setTransType(TransType.PURCHASE);
        unionPayBean.setProcessCode("000000");
        unionPayBean.setAmount(AppContext.amount);
        unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
        // Magnetic stripe: the PIN and security info are set only when the PIN block is not all
        // F's; otherwise only the no-PIN entry mode code is set.
        if("MAGNETIC_CARD".equals(AppContext.cardType)){
            if("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)){
                unionPayBean.setPosEntryModeCode("022");
            }else{
                unionPayBean.setPosEntryModeCode("021");
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
        }else if("IC_CARD".equals(AppContext.cardType)){
            // IC card: same PIN rule as the magnetic branch, and the PIN capture code is also set
            // when a PIN is present. PAN, expiry, card sequence number and field 55 data are added
            // as well.
            if("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)){
                unionPayBean.setPosEntryModeCode("052");
            }else{
                unionPayBean.setPosEntryModeCode("051");
                unionPayBean.setPosPinCaptureCode("12");
                unionPayBean.setPin(AppContext.pinBlock);
                unionPayBean.setSecurityControlInfo("2000000000000000");
            }
            unionPayBean.setPan(AppContext.debitCardNoField2);
            unionPayBean.setDateExpiration(AppContext.validity);
            
            unionPayBean.setCardSequenceNumber(AppContext.panSerial);
            unionPayBean.setICSystemRelated(AppContext.field55);
            unionPayBean.setNetMngInfoCode("000");
            unionPayBean.setTerminalAbility("5");//IC卡输入
            unionPayBean.setCardConditionCode("0");//IC卡存在
        }
        unionPayBean.setPosConditionCode("00");
        unionPayBean.setTrack2(AppContext.track2Data);
        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
        unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
        unionPayBean.setCurrencyCode("156");
        //VIP标识
        
        AppLogger.i("VIP标识----"+AppContext.getVipFlag());
        // VIP flag "S" or "Y" becomes a one-tag BER-TLV under DF42 whose value is that single
        // letter byte, sent as hex in field 51. Any other flag leaves field 51 unset.
        if(TextUtils.equals("S", AppContext.getVipFlag())){
            BerTlvObject[] TLV51Array = {
                    new BerTlvObject("DF42","S".getBytes()),
            };
            byte[] byteData = new BerTlvEncoder().encode(TLV51Array);
            String field51 = ISO8583Utile.bytesToHexString(byteData);
            unionPayBean.setCardholderIDCheck(field51);
        }else if(TextUtils.equals("Y", AppContext.getVipFlag())){
            BerTlvObject[] TLV51Array = {
                    new BerTlvObject("DF42","Y".getBytes()),
            };
            byte[] byteData = new BerTlvEncoder().encode(TLV51Array);
            String field51 = ISO8583Utile.bytesToHexString(byteData);
            unionPayBean.setCardholderIDCheck(field51);
        }
        
        unionPayBean.setMsgTypeCode("22");
        unionPayBean.setBatchNo(AppContext.batchNo);
        unionPayBean.setOperator("01 ");

        // Location data read from AppContext on every request, whatever needSendBaseStationInfo
        // would return.
        unionPayBean.setCustomField632(AppContext.getLocateData());
        
        extendPayBean.setUnionPayBean(unionPayBean);
        try {
            @SuppressWarnings("static-access")
            byte[] sendData = PosMessageEncoder.encoding(extendPayBean, 
                    DLKcTrading.this);
            // Wraps the encoded bytes with device, login, MAC key and operator data for the
            // business layer.
            RequestTransBean requestTransBean = new RequestTransBean();
           
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(sendData);

            BusinessKcAccountImol businessTransImpl = new BusinessKcAccountImol();            
            // timeTrace holds the start time in milliseconds, then the elapsed time of the send
            // once it returns.
            AppContext.timeTrace = System.currentTimeMillis();
            ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);            
            AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;
            
            // This outer code is the transport result. Only "00" carries a host message to decode,
            // and the host's own answer is the response code inside it.
            if("00".equals(responseTransBean.responseCode)){                
            	//解析返回的响应报文
                UnionPayBean resBean = PosMessageDecoder.decoding(responseTransBean.msg8583, DLKcTrading.this);
                responseCode  = resBean.responseCode;
                ICSystemRelated =resBean.ICSystemRelated;
                
                if("00".equals(responseCode)){         
                    dateSettlement = resBean.getDateSettlement();
                    // A missing settlement date or reference number is replaced by a fixed value,
                    // so uniqueSrc is never built from null.
                    dateSettlement = dateSettlement == null? "1111" : dateSettlement;
                    
                    retrievalReferenceNumber = resBean.getRetrievalReferenceNumber();
                    retrievalReferenceNumber = retrievalReferenceNumber == null
                            ? "203671381757" : retrievalReferenceNumber;
                    UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS );
                }else{
                    
                    // Host refusal text is looked up from the response code in the TRANS code
                    // table.
                    String errorMsg = AppContext.msgCodeMap.getByCode(responseCode, CodeType.TRANS);

                    AppLogger.i("debug-98 errorMsg:"+errorMsg);
                    UIHelper.sendMsgToHandler(handler, TRADE_FAILED, errorMsg);
                }
            }else if("01".equals(responseTransBean.responseCode) ||
                    "02".equals(responseTransBean.responseCode)){
                // Transport codes "01" and "02" both show the phone MAC error text; any other code
                // shows the generic one.
                AppLogger.e("Trading-0");
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
            }  else{
                AppLogger.e("Trading-1");
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
            }
        }catch (TimeOutException e) { //等待服务器响应超时
            AppLogger.e("Trading-2", e);
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        }catch (MacCheckException e){
            AppLogger.e("Trading-3", e);
            // errorType 1 maps to the phone MAC message; every other type maps to the 8583 MAC
            // message.
            if(1 == e.errorType){
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_PHONE);
            }else{
                UIHelper.sendMsgToHandler(handler, MAC_ERROR_MSG8583);
            }
        }catch (Exception e){
            AppLogger.e("Trading-4", e);
            
            // Decoding errors and other failures, the IllegalStateException from
            // generateMacWithPos included, land here as a generic failure.
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
            
        }
    }
    
    /**
     * 成功处理交易数据
     */
    private void tradeSuccessProcess(){

        // Runs on the main thread from the handler. Magnetic stripe cards go straight to signing;
        // IC cards first pass the host reply to the reader.
        if("IC_CARD".equals(AppContext.cardType)){
            try {   
                // Carries the host response code and the host's IC data; if building or handing it
                // over throws, signing still starts.
                PBOCOnlineData onlineData=new PBOCOnlineData();
                onlineData.authRespCode = responseCode;  
                onlineData.onlineData = ICSystemRelated;
                
                onlineProcessSucc(onlineData   ); //主机返回55域数据，IC卡写脚本数据
            } catch (Exception e) {
                UIHelper.sendMsgToHandler(handler, START_SIGN);
            }        
        }else{                                  //磁条卡交易不需要判断
            beginSignProcess();
        }
    }
    
    /**
     * The reader answers asynchronously, so both callbacks post to the handler instead of touching
     * the UI. Only a null card data result stops signing and shows a failure.
     */
    private void onlineProcessSucc(PBOCOnlineData od) {       
        
        AppContext.dlController.onlineDataProcess(od, new PBOCOnlineDataProcessListener() {
            @Override
            public void onPBOCOnlineDataProcess(OnlineDataProcessResult result) {
                   
                    String ICData = result.getICCardData();
                    if(ICData==null){
                        UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, ":E531")
                                +getString(R.string.error_conform_order));
                    }else{
                        TCvalue = ICData;                        
                        // TCvalue must be set before makeSignIC55, which reads it.
                        field55ForSign = makeSignIC55();
                        UIHelper.sendMsgToHandler(handler, START_SIGN);
                    }    
            }
            
            @Override
            public void onError(int errCode, String errMsg) {
                 // A reader error here still moves on to signing, because the host has already
                 // approved.
                 UIHelper.sendMsgToHandler(handler, START_SIGN);
            }
        });
    }
    
    /**
     * Sets updateOrders so that order data is refreshed, then hands the result to the signature
     * screen and closes this one.
     */
    private void beginSignProcess(){
        AppContext.updateOrders = true;
        Intent i = new Intent(DLKcTrading.this, DLSign.class); //跳转到签名页面
        if("IC_CARD".equals(AppContext.cardType)){
            // An empty summary from makeSignIC55 falls back to the field 55 data that was sent to
            // the host.
            if(TextUtils.isEmpty(field55ForSign)){
                i.putExtra("field55ForSign", AppContext.field55);
            }else{
                i.putExtra("field55ForSign", field55ForSign);
            }
        }
        // Plain concatenation: with both fallbacks in use this gives "1111203671381757".
        i.putExtra("uniqueSrc",  dateSettlement  + retrievalReferenceNumber);
        i.putExtra("retrievalReferenceNumber",  retrievalReferenceNumber);
        if(null != mc){ //成功时，停止服务器交易倒计时
            mc.cancel();
        }
        i.putExtra("activity_flag", "kc");
        startActivity(i);
        finish();
    }
    
    /**
     * 交易失败时，IC卡脚本处理数据
     */
    private void tradeFailedProcess(final String errorMsg){
        // For IC cards the host response code is passed to the reader with no IC data, and a
        // result is ignored. The failure screen opens below either way.
        if("IC_CARD".equals(AppContext.cardType)){
            try {
                PBOCOnlineData onlineData=new PBOCOnlineData();
                AppLogger.e("-=-=-=-=-=-=error+++:"+responseCode);
                onlineData.authRespCode = responseCode;
                // Because this call is asynchronous, tradeFailedStatus below runs without waiting
                // for the reader.
                AppContext.dlController.onlineDataProcess(onlineData, new PBOCOnlineDataProcessListener() {
                     
                    public void onPBOCOnlineDataProcess(OnlineDataProcessResult result) {
                        
                    }
                    @Override
                    public void onError(int errCode, String errMsg) {
                        // Only logged, because the failure screen is shown below.
                        AppLogger.e("onlineDataProcess error:" + errCode + "," + errMsg);
                    }
                });
                
            } catch (Exception e) {
                AppLogger.e("onlineDataProcess error:", e);
                UIHelper.sendMsgToHandler(handler, TRADE_AFTER_FAILED, getString(R.string.error_call_dev, 
                        ":E51")+getString(R.string.error_conform_order));
            }
        }
        sending = false; //交易失败时，停止服务器交易倒计时
        tradeFailedStatus(errorMsg);
        if(null != mc){ 
            mc.cancel();
        }
    }
    /**
     * 构建签名用TLV格式字段
     * @return
     */
    private String makeSignIC55(){
        
        // Returns an empty string when there is no card data or when parsing or building throws.
        String result = "";
        try {
            StringBuilder sb = new StringBuilder();
            
            if(TCvalue == null){
                return result;
            }
            
            // Builds a hex TLV string of nine tags in a fixed order: 9F26, 95, 4F, 5F34, 9B, 9F36,
            // 82, 9F37, 50. A missing tag is still written, with length "00" and no value.
            Map<String, TlvModel> tlvmap = TlvTools.builderTlvMap(TCvalue);
            
            //9F26 - Application Cryptogram
            TlvModel tlv9F26 = tlvmap.get("9F26");
            if(null != tlv9F26){
                // Tags 9F26, 95, 9B, 9F36, 82 and 9F37 get a fixed length byte, and their value is
                // appended as it was parsed, without checking its length.
                sb.append("9F2608");
                sb.append(tlv9F26.getValue());
            }else{
                sb.append("9F2600");
            }
                        
            //95  - Terminal Verification Results
            TlvModel tlv95 = tlvmap.get("95");
            if(null != tlv95){
                sb.append("9505");
                sb.append(tlv95.getValue());
            }else{
                sb.append("9500");
            }
            
           //4F  - APPID
            TlvModel tlv4f = tlvmap.get("4F");
            if(null != tlv4f){
            	String AID=tlv4f.getValue();
            	// The length byte is counted from the value: a 16-hex-digit AID gives 8, hex "8",
            	// padded to "08", so the output is "4F08" followed by the AID.
            	int len=AID.length() / 2; 
            	String lenStr=ISO8583Utile.StringFillLeftZero(Integer.toHexString( len).toUpperCase(), 2 );
                sb.append("4F");
                sb.append(lenStr);        	
                sb.append(AID);
            }else{
                sb.append("4F00");
            }
            
          //5F34  - 卡序列号
            TlvModel tlv5F34 = tlvmap.get("5F34");
            // The card sequence number is padded on the left to four hex digits, so "1" becomes
            // "0001" after "5F3402".
            String panSn = tlv5F34 == null ? null : tlv5F34.getValue();
            if(null != panSn ){
                sb.append("5F3402");
                sb.append( ISO8583Utile.StringFillLeftZero(panSn,4));
            }else{
                sb.append("5F3400");
            }

          //9B  - TSI
            TlvModel tlv9B = tlvmap.get("9B");
            String tsi = tlv9B == null ? null : tlv9B.getValue();
            if(null != tsi ){
                sb.append("9B02");
                sb.append( tsi  );
            }else{
                sb.append("9B00");
            }
                        
            //9F36  - ATC
            TlvModel tlv9F36 = tlvmap.get("9F36");
            if(null != tlv9F36){
                sb.append("9F3602");
                sb.append(tlv9F36.getValue());
            }else{
                sb.append("9F3600");
            }
            
            //82  - AIP
            TlvModel tlv82 = tlvmap.get("82");
            if(null != tlv82){
                sb.append("8202");
                sb.append(tlv82.getValue());
            }else{
                sb.append("8200");
            }
            
            //9F37  - 随机数
            TlvModel tlv9F37 = tlvmap.get("9F37");
            if(null != tlv9F37){
                sb.append("9F3704");
                sb.append(tlv9F37.getValue());
            }else{
                sb.append("9F3700");
            }
            
          //50 - application label
            TlvModel tlvAppName = tlvmap.get("50");
            if(null != tlvAppName){
                String appName = tlvAppName.getValue();
                
                int len = appName.length();
                // Odd hex lengths round up, so a 15-digit label counts as 8 bytes and a 14-digit
                // one as 7.
                if(len % 2 == 0){
                    len = len / 2;
                }else{
                    len = (len / 2) + 1;
                }
                
                String len2Str= ISO8583Utile.StringFillLeftZero(Integer.toHexString(len).toUpperCase(), 2);
                sb.append("50");
                sb.append(len2Str);
                sb.append(appName);
            }else{
                sb.append("5000");
            }
            
            result = sb.toString();
        } catch (Exception e) {
            // Any parse failure drops the whole summary, and the cause is logged together with the
            // raw card data.
            result = "";
            AppLogger.e("TC value error data:"+TCvalue);
        }
        AppLogger.i( "field55 for sign:"+result);
        return result;
    }
    
    /**
     * 是否要需要发送基站信息
     * @return
     */
    private boolean needSendBaseStationInfo(){
        // Decides whether location data is due, and stamps the current time whenever it answers
        // true. Fields are read as "yyyy-MM-dd HH:mm:ss", split on the space.
        boolean result = true;
        

        String sendTime = AppContext.getLastLocateTime();
        AppLogger.i("field63 sendTime:"+sendTime);
        
        // No stored time counts as due; the stamp is saved now so that the next call compares
        // against it.
        if("".equals(sendTime)){
            AppContext.setLastLocateTime(this);
            result = true;
            AppLogger.i("no send time saved! sending..");
        }else{
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US); 
            String nowDate = sdf.format(new Date());
            // A stored time from an earlier day is always due, whatever the hour.
            String sendDate = sendTime.split(" ")[0];

            if(!nowDate.equals(sendDate)){  //日期不等于
                AppContext.setLastLocateTime(this);
                result = true;
                AppLogger.i("no current day! sending..");
            }else{
                Date sendTimed = null;
                Date nowTimed = null;
                
                Date timeCompare18 = null;
                Date timeCompare12 = null;
                Date timeCompare06 = null;
                SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss", Locale.US); 
                
                try {
                    sendTimed = sdf1.parse(sendTime.split(" ")[1]);
                    // Both times are parsed from clock text only, so the comparisons below are on
                    // time of day within the same date.
                    nowTimed = sdf1.parse(sdf1.format(new Date()));
                    
                    timeCompare18 = sdf1.parse("18:00:00");
                    timeCompare12 = sdf1.parse("12:00:00");
                    timeCompare06 = sdf1.parse("06:00:00");

                } catch (ParseException e) {
                    AppLogger.e("Trading-6", e);
                }
                
                // Date.compareTo gives -1 only when the first time is earlier, so each test means
                // the stored time is strictly after 18:00, 12:00 or 06:00.
                if(timeCompare18.compareTo(sendTimed) == -1){
                    AppLogger.i("send time > 18:00!");
                    result = false;
                }else if(timeCompare12.compareTo(sendTimed) == -1){
                    // Sent between 12:00 and 18:00: due again only after 18:00. For example, sent
                    // at 13:00 and now 19:00 gives true.
                    if(timeCompare18.compareTo(nowTimed) == -1){
                        AppContext.setLastLocateTime(this);
                        result = true;
                        AppLogger.i("send time 12:00 - 18:00 and now time > 18:00 sending..");
                    }else{
                        AppLogger.i("send time 12:00 - 18:00 and now time < 18:00");
                        
                        result = false;
                    }
                }else if(timeCompare06.compareTo(sendTimed) == -1){
                    // Sent between 06:00 and 12:00: due again only after 12:00. For example, sent
                    // at 09:30 and now 13:00 gives true and a new stamp.
                    if(timeCompare12.compareTo(nowTimed) == -1){
                        AppContext.setLastLocateTime(this);
                        result = true;
                        AppLogger.i("send time 06:00 - 12:00 and now time > 12:00  sending..");
                    }else{
                        AppLogger.i("send time 06:00 - 12:00 and now time < 12:00");
                        
                        result = false;
                    }
                }else{
                    // A stamp at or before 06:00 on the same day is never due again that day.
                    result = false;
                }
            }
        }
        return result;
    }
    

    /**
    * Mac calculate by the device
    * @param macXORSource
    * @return Mac
    */
    @Override
    public String generateMacWithPos(String macXORSource){
        // Clears the results of any previous MAC request so that a stale value cannot be returned
        // for this message.
        oldMac = null;
        mac = null;
        macFailed = false;
        // Eight zero bytes, as 16 hex zeros, are appended to the source before it is converted to
        // bytes for the reader.
        byte[] ss = Tools.hexString2ByteArray(macXORSource+"0000000000000000");
        // The reader answers on its own callback, so this method has to wait for oldMac or
        // macFailed to be set.
        AppContext.dlController.calculateMac(ss, new CalcMacListener() {
            @Override
            public void onCalcMacSucc(byte[] mac) {
                oldMac = DCCharUtils.showResult16Str(mac);
                AppLogger.i("get mac:"+oldMac);
            }
            @Override
            public void onError(int errCode, String errMsg) {
                macFailed = true;
                AppLogger.i("计算mac失败:"+errCode+","+errMsg);
            }
        });
        

          
        AppLogger.i("++++++++++++++++++ macXORSource MFTrading ------->  "+macXORSource+"  oldMac -----> "+ oldMac);
        
        // 获取到mac
        for (int i = 0; i <= 100; ) {
            try {
                Thread.sleep(200);
                // Checked after each 200 ms sleep; a reader error stops the wait with an exception
                // that sendTradeData reports as a generic failure.
                if (macFailed) {
                    throw new IllegalStateException("MAC calculation failed");
                }

                // Up to 101 polls of 200 ms, about 20 seconds in all, before giving up.
                if (oldMac != null) {
                    mac = oldMac;
                    break;
                }
                i++;

            } catch (InterruptedException exception) {
            }
        }

        // Null when no MAC arrived within the polling window.
        return mac;

    }
    
    
    /**
     * Opens the shared result screen in its fail state with the given reason and closes this
     * activity. It also marks orders for refresh and clears the busy flag.
     */
    private  void tradeFailedStatus(String reason){
        AppContext.updateOrders = true;      
        sending = false;
        Intent intent = new Intent(DLKcTrading.this, UIKcSuccessOrFail.class);
        intent.putExtra("state", "fail");
        intent.putExtra("errMsg", reason);
        startActivity(intent);
        finish();
    }
    
    /**
     * Created on the main thread, so each message runs there. Every message first stops the
     * countdown and clears the busy flag, since any message means the exchange is over.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            sending = false;
            if(mc != null){
                mc.cancel();
            }

            switch (msg.what) {
            case MAC_ERROR_PHONE:   
                tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                break;
            case MAC_ERROR_MSG8583:
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
                break;
            case TIME_OUT:
                tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
                break;
            case TRADE_SUCCESS:
                tradeSuccessProcess();
                break;
            case START_SIGN:
                beginSignProcess();
                break;
            case TRADE_FAILED:
                // A null message text becomes an empty reason instead of a null extra.
                tradeFailedProcess(msg.obj==null?"":(String)msg.obj);
                break;
            case TRADE_AFTER_FAILED: 
                tradeFailedStatus(msg.obj==null?"":(String)msg.obj);
                break;
            default:
                break;
            }
            
        };
    };
    
   
    /**
     * Starts true, so the back key is refused until a failure path clears it.
     */
    private boolean sending = true;  //当前任务是否正在执行
    
    
    
    /**
     * Drives the on-screen seconds; onFinish fails the trade as a network timeout unless the
     * handler or onDestroy cancelled it first.
     */
    class MyCountDown extends CountDownTimer {

        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // The last tick may show 1 instead of 0, so the display is set to 0 at the end.
            second.setText("0");
            if(null != mc){ 
                mc.cancel();
            }
            tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division rounds down, so 59,999 ms remaining shows as 59.
            long num1 = millisUntilFinished / 1000;
            
            second.setText( num1+"");
        }
    }

    private void setupView(){
        second = (TextView)findViewById(R.id.second);
    }
    
    @Override
    public void onClick(android.view.View v) {
        // "Continue" and the back key both return to the purchase screen, the VIP variant when the
        // flag is "S" or "Y"; the contact button opens a dialog.
        switch (v.getId()) {
        case R.id.swipe_continue:
            if(TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())){
                Intent vipIntent = new Intent(this,ConsumeScreenVip.class);
                vipIntent.putExtra("content", AppContext.getVipContent());//显示消费界面的内容
                startActivity(vipIntent);
            }else{
                startActivity(new Intent(DLKcTrading.this, ConsumeScreen.class));
            }
            finish();
            break;
        case R.id.contact: 
            ContactDialog  contactDialog = new ContactDialog(DLKcTrading.this, R.style.check_device_dialog);
            contactDialog.show();
            break;
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed so that they have no effect on this screen.
        if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode || KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
            return true;
        }
        if (KeyEvent.KEYCODE_BACK == keyCode) {    
            if(sending){  //cancel key will do nothing if any task is on.
                Tools.showToast(this, getString(R.string.trading));
            }else{
                // Once idle, back leaves for the purchase screen chosen by the same VIP rule as
                // onClick.
                if(TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())){
                    Intent vipIntent = new Intent(this,ConsumeScreenVip.class);
                    vipIntent.putExtra("content", AppContext.getVipContent());//显示消费界面的内容
                    startActivity(vipIntent);
                }else{
                    startActivity(new Intent(DLKcTrading.this, ConsumeScreen.class));
                }
                finish();
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;

    }

    
    @Override
    protected void onDestroy() {
        // Stops the timer so that onFinish cannot open a failure screen after this activity is
        // gone.
        if (mc != null) {
            mc.cancel();
        }
        // Handler messages posted after this point go to a null reference through
        // UIHelper.sendMsgToHandler.
        handler = null;
        super.onDestroy();
    }
    
    
}
