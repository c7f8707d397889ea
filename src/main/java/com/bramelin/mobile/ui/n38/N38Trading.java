/*
 * Runs one card purchase screen: onCreate checks the network and reader, then startTrade starts a
 * 60-second countdown and a worker thread that builds a purchase request from AppContext values,
 * sends it and decodes the reply. Every outcome is posted to handler as TRADE_SUCCESS or
 * TRADE_FAILED, and handler acts only on the first one, stops the countdown and either opens
 * N38Sign or switches the layout to its failure state. While the request is encoded,
 * generateMacWithPos asks the reader for a MAC and polls the shared oldMac, mac and macTimeout
 * fields for the answer. The back key and the continue button return to the consume screen that
 * matches the VIP flag.
 */
package com.bramelin.mobile.ui.n38;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.welvimex.tech.api.dao.EventListener;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.AppLogger;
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
import com.bramelin.mobile.iso8583.utils.TransType;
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

public class N38Trading extends Activity implements View.OnClickListener,InteractWithPos {
    /**
     * Value returned by generateMacWithPos; it is copied from oldMac only once the reader callback
     * has filled oldMac.
     */
    private String mac = null;

	private String oldMac = null;
    // 读卡器获取mac超时
    private volatile boolean macTimeout;
    private ImageView contact;
    /**
     * True from startTrade until handler takes a result; while set, the back key only shows a
     * toast and startTrade does not start a second send.
     */
    private boolean isSending;
    /**
     * Several sources can post a result (worker thread, countdown tick or finish, reader timeout),
     * so this flag lets only the first one change the screen.
     */
    private boolean resultHandled;
    private ImageView transactionResult;
    private TextView failReason;
    private TextView failLabel;
    private Button swipeContinue;
    private TextView tradeTitle;
    private TextView countDownLabel;
    private TextView second;
    private TextView secondLabel;
    private RelativeLayout contentRL;
    private final static int TRADE_SUCCESS = 100;
    private final static int TRADE_FAILED = -100;
    private MyCountDown countDownTimer;
    /**
     * Written by the worker thread just before it posts TRADE_SUCCESS and read by handler when it
     * builds the N38Sign intent.
     */
    private String retrievalReferenceNumber;;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            // Later messages, for example the countdown's onFinish after a success was already
            // shown, are dropped here.
            if (resultHandled) {
                return;
            }
            resultHandled = true;
            isSending = false;
            // updateOrders is set on both success and failure.
            AppContext.updateOrders = true;
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            switch (msg.what) {
                case TRADE_SUCCESS:
                    AppContext.undoCount++;
                    Intent intent = new Intent(N38Trading.this, N38Sign.class);
                    intent.putExtra("signFlag",2);
                    // msg.obj is the settlement date followed by the reference number; with no
                    // settlement date in the reply it starts with the fixed "1111".
                    intent.putExtra("uniqueSrc", (String) msg.obj);
                    intent.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
                    startActivity(intent);
                    finish();
                    break;
                case TRADE_FAILED:
                    // A null reason is shown as an empty string.
                    tradeFailedStatus(msg.obj == null ? "" : (String) msg.obj);
                    break;
            }
        };
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_layout);
        setupView();
        trade();
    }

    /**
     * The network is checked before reader presence; on either failure no countdown or thread is
     * started and the message goes straight to the failure screen through handler.
     */
    private void trade() {
        if (Tools.isNetAvail(N38Trading.this)) {
            if (AppContext.posExist) {
                startTrade();
            } else {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.device_out));
            }
        } else {
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.network_not_connected));
        }
    }

    private void startTrade() {
        if (!isSending) {
            // 60000 ms counted in 1000 ms steps gives about 60 onTick calls before onFinish posts
            // a network failure.
            countDownTimer = new MyCountDown(60000, 1000);
            countDownTimer.start();
            isSending = true;
            new Thread() {
                public void run() {
                    try {
                        sendTradeData();
                    } catch (Exception e) {
                        // Reached only for exceptions thrown before sendTradeData's own try block,
                        // such as while building the request beans; errors inside that block are
                        // reported there.
                        UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":N29");
                    }
                };
            }.start();
        }
    }
    /**
     * trade failure
     */
    private void tradeFailedStatus(String msg) {
        // Puts the layout into its failure state: the countdown is hidden and the wrong icon,
        // reason text, contact icon and continue button are shown.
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
        transactionResult.setImageResource(R.drawable.wrong);
        contact.setVisibility(View.VISIBLE);
        failReason.setText(msg);
    }

    /** setup view */
    private void setupView() {
        contentRL = (RelativeLayout) findViewById(R.id.content);
        tradeTitle = (TextView) findViewById(R.id.title);
        transactionResult = (ImageView) findViewById(R.id.transaction_result);
        contact = (ImageView) findViewById(R.id.contact);
        countDownLabel = (TextView) findViewById(R.id.count_down);
        second = (TextView) findViewById(R.id.second);
        secondLabel = (TextView) findViewById(R.id.secondLabel);
        swipeContinue = (Button) findViewById(R.id.swipe_continue);
        failLabel = (TextView) findViewById(R.id.fail_label);
        failReason = (TextView) findViewById(R.id.fail_reason);
        contact.setOnClickListener(this);
        swipeContinue.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.swipe_continue:
                // VIP flag "S" or "Y" leads to ConsumeScreenVip with the stored VIP content; any
                // other flag, null included, leads to ConsumeScreen.
                if(TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())){
                    Intent inte = new Intent(N38Trading.this, ConsumeScreenVip.class);
                    inte.putExtra("content",AppContext.getVipContent());
                    startActivity(inte);
                }else{
                    Intent intent = new Intent(N38Trading.this, ConsumeScreen.class);
                    startActivity(intent);
                }
                finish();
                break;
            case R.id.contact:
                ContactDialog contactDialog = new ContactDialog(N38Trading.this, R.style.check_device_dialog);
                contactDialog.show();
                break;
            default:
                break;
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed so they have no effect on this screen.
        if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode || KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
            return true;
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            // While a send is running, back only shows a toast; otherwise it navigates exactly
            // like the continue button.
            if (isSending)
                Tools.showToast(N38Trading.this, getString(R.string.trading));
            else {
                if(TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())){
                    Intent inte = new Intent(N38Trading.this, ConsumeScreenVip.class);
                    inte.putExtra("content",AppContext.getVipContent());
                    startActivity(inte);
                }else{
                    Intent intent = new Intent(N38Trading.this, ConsumeScreen.class);
                    startActivity(intent);
                }
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Trade launched
     */

    private void sendTradeData() {
        // Builds the purchase request on the worker thread, sends it and turns each outcome into
        // one handler message.
        ExtendPayBean extendPayBean = new ExtendPayBean();
        UnionPayBean unionPayBean = new UnionPayBean();

        extendPayBean.setTransType(TransType.PURCHASE);

        unionPayBean.setProcessCode("000000");

        unionPayBean.setAmount(AppContext.amount);

        unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);

        // When pinBlock equals this constant, entry mode "022" is used and no PIN is set; any
        // other value is sent as the PIN with entry mode "021" and security control info.
        if("2020202020202020".equals(AppContext.pinBlock)){
            unionPayBean.setPosEntryModeCode("022");
        }else{
            unionPayBean.setPosEntryModeCode("021");
            unionPayBean.setPin(AppContext.pinBlock);
            unionPayBean.setSecurityControlInfo("2000000000000000");
        }

        unionPayBean.setPosConditionCode("00");

        unionPayBean.setTrack2(AppContext.track2Data);



        unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());

        unionPayBean.setCardAcceptorId(AppContext.getStoreCode());


        unionPayBean.setCurrencyCode("156");
        AppLogger.i("VIP标识----"+AppContext.getVipFlag());
        // Field 51 is a BER-TLV list turned into a hex string: flags "S" and "Y" add DF42 holding
        // that letter before DF52, while other flags send DF52, the device unique ID, alone.
        if(TextUtils.equals("S", AppContext.getVipFlag())){
            BerTlvObject[] TLV51Array = new BerTlvObject[]{
                    new BerTlvObject("DF42", "S".getBytes()),
                    new BerTlvObject("DF52", AppContext.getDevUniqueID().getBytes())};
            byte[] byteData = new BerTlvEncoder().encode(TLV51Array);
            String field51 = ISO8583Utile.bytesToHexString(byteData);
            unionPayBean.setCardholderIDCheck(field51);
        }else if(TextUtils.equals("Y", AppContext.getVipFlag())){
            BerTlvObject[] TLV51Array = new BerTlvObject[]{
                    new BerTlvObject("DF42", "Y".getBytes()),
                    new BerTlvObject("DF52", AppContext.getDevUniqueID().getBytes())};
            byte[] byteData = new BerTlvEncoder().encode(TLV51Array);
            String field51 = ISO8583Utile.bytesToHexString(byteData);
            unionPayBean.setCardholderIDCheck(field51);
        }else{
            BerTlvObject[] TLV51Array = new BerTlvObject[]{
                    new BerTlvObject("DF52", AppContext.getDevUniqueID().getBytes())};
            byte[] byteData = new BerTlvEncoder().encode(TLV51Array);
            String field51 = ISO8583Utile.bytesToHexString(byteData);
            unionPayBean.setCardholderIDCheck(field51);
        }




        unionPayBean.setMsgTypeCode("22");

        unionPayBean.setBatchNo(AppContext.batchNo);

        unionPayBean.setOperator("01 ");

        unionPayBean.setCustomField632(AppContext.getLocateData());


        extendPayBean.setUnionPayBean(unionPayBean);

        try {
            // The activity is handed to the encoder as its InteractWithPos, the interface whose
            // generateMacWithPos is implemented below.
            byte[] sendData = PosMessageEncoder.encoding(extendPayBean,this);
            RequestTransBean requestTransBean = new RequestTransBean();
            requestTransBean.field5 = AppContext.getDevUniqueID();
            requestTransBean.loginKey = AppContext.getLoginKey();
            requestTransBean.macKey = AppContext.getMacKey();
            requestTransBean.operatorCode = AppContext.getOperatorCode();
            requestTransBean.setData(sendData);
            BusinessTransImpl businessTransImpl = new BusinessTransImpl();
            // timeTrace first holds the start time and then, after send returns, the elapsed
            // milliseconds of the round trip.
            AppContext.timeTrace = System.currentTimeMillis();
            ResponseTransBean responseTransBean = businessTransImpl.send(requestTransBean);
            AppContext.timeTrace = System.currentTimeMillis() - AppContext.timeTrace;

            AppLogger.i("mobile response Code:" + responseTransBean.responseCode);
            // The outer responseCode comes from the transport layer; only when it is "00" is the
            // embedded 8583 reply decoded and its own response code checked.
            if ("00".equals(responseTransBean.responseCode)) {
                UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
                AppLogger.i("trade response Code:" + resUnionPayBean.responseCode);
                if ("00".equals(resUnionPayBean.getResponseCode())) {
                    String settle = resUnionPayBean.getDateSettlement();
                    // A missing settlement date or reference number is replaced by a fixed string
                    // so the success message always has both parts.
                    if(settle == null)
                        settle = "1111";
                    String refNo = resUnionPayBean.getRetrievalReferenceNumber();
                    if(refNo == null)
                        refNo = "203671381757";
                    // Stored before posting so the value is in place when handler reads it.
                    retrievalReferenceNumber = refNo;
                    UIHelper.sendMsgToHandler(handler,TRADE_SUCCESS,settle + retrievalReferenceNumber);

                } else {
                    // The reply's response code is turned into a user message through msgCodeMap
                    // with CodeType.TRANS.
                    UIHelper.sendMsgToHandler(handler,TRADE_FAILED,AppContext.msgCodeMap.getByCode(resUnionPayBean.getResponseCode(),CodeType.TRANS));
                }
            }
            else if ("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler,TRADE_FAILED,getString(R.string.error_phone_mac));
            } else {
                UIHelper.sendMsgToHandler(handler,TRADE_FAILED,getString(R.string.error_other_code));
            }
        } catch (TimeOutException e) {
            UIHelper.sendMsgToHandler(handler,TRADE_FAILED,getString(R.string.error_net));
        }catch(MacCheckException e){
            // After a reader MAC timeout its failure is already shown.
            if (macTimeout) {
                return;
            }
            // errorType 1 maps to the phone MAC message; every other type maps to the 8583 MAC
            // message.
            if(1 == e.errorType){
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,getString(R.string.error_phone_mac));
            }else{
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED,getString(R.string.error_msg_8583_mac));
            }
        }  catch (Exception e) {
            AppLogger.e("fatal err:",e);
            UIHelper.sendMsgToHandler(handler,TRADE_FAILED,":N30");
        }
    }

    /**
     * Decides whether location data should go out now, saving a new last-locate time whenever it
     * answers true. No saved time, or one from another day, means true. On the same day, a time
     * saved after 18:00 gives false; one saved after 12:00 gives true only once now is after
     * 18:00; one saved after 06:00 gives true only once now is after 12:00; anything earlier gives
     * false. Example: saved at 13:20:00 today, now 19:05:00, so it saves and returns true; at
     * 17:00:00 it returns false.
     */
    private boolean needSendBaseStationInfo(){
        boolean flag = true;
        //get sendTime
        String sendTime = AppContext.getLastLocateTime();
        AppLogger.i("field63 sendTime:"+sendTime);
        if("".equals(sendTime)){
            AppContext.setLastLocateTime(N38Trading.this);
            AppLogger.i("no send time saved! sending..");
        }else{
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd",Locale.US);
            String nowDate = dateFormat.format(new java.util.Date());
            // The saved time is split on a space: the first part is compared with today's
            // yyyy-MM-dd and the second is parsed as HH:mm:ss.
            String sendDate = sendTime.split(" ")[0];
            //now no sendDate
            if(!nowDate.equals(sendDate)){
                //save and send
                AppContext.setLastLocateTime(N38Trading.this);
                AppLogger.i("no current day! sending..");
            }else{
                //current day
                SimpleDateFormat dateFormat1 = new SimpleDateFormat("HH:mm:ss",Locale.US);
                Date sendTimed = null,nowTimed=null,timeCompare18=null,timeCompare12=null,timeCompare06=null;
                try {
                    sendTimed = dateFormat1.parse(sendTime.split(" ")[1]);
                    nowTimed = dateFormat1.parse(dateFormat1.format(new java.util.Date()));
                    timeCompare18 = dateFormat1.parse("18:00:00");
                    timeCompare12 = dateFormat1.parse("12:00:00");
                    timeCompare06 = dateFormat1.parse("06:00:00");
                } catch (ParseException e) {
                    AppLogger.e("Trading-6",e);
                }
                // compareTo returning -1 means the saved time is strictly later, so a time of
                // exactly 18:00:00 falls into the 12:00 to 18:00 window.
                if(timeCompare18.compareTo(sendTimed) == -1){
                    AppLogger.i("send time > 18:00!");
                    flag = false;
                }else if(timeCompare12.compareTo(sendTimed) == -1){
                    if(timeCompare18.compareTo(nowTimed) == -1){
                        AppContext.setLastLocateTime(N38Trading.this);
                        AppLogger.i("send time 12:00 - 18:00 and now time > 18:00 sending..");
                    }else{
                        AppLogger.i("send time 12:00 - 18:00 and now time < 18:00");
                        flag = false;
                    }
                }else if(timeCompare06.compareTo(sendTimed) == -1){
                    if(timeCompare12.compareTo(nowTimed) == -1){
                        AppContext.setLastLocateTime(N38Trading.this);
                        AppLogger.i("send time 06:00 - 12:00 and now time > 12:00  sending..");
                    }else{
                        AppLogger.i("send time 06:00 - 12:00 and now time < 12:00");
                        flag = false;
                    }
                }else{
                    flag = false;
                }
            }
        }
        return flag;
    }

	@Override
	public String generateMacWithPos(String dataWithKey) {
		// Both fields are cleared before the request so that a MAC left from an earlier call is
		// never returned.
		oldMac = null;
		mac = null;
		AppContext.deviceDao.getMACValue(dataWithKey, 3, new EventListener.MacListener() {

            @Override
			public void getMacValue(String Value) {
				oldMac = Value;
				AppLogger.i("call back oldMac" + oldMac);
			}

            @Override
			public void isTimeout(boolean bPosConect) {
				// Only a timeout reported with the device connected fails the trade, clears oldMac
				// and ends the polling loop. Otherwise the polling loop simply runs out.
				if (bPosConect) {
					macTimeout = true;
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED,getString(R.string.error_device_out));
					oldMac = null;
				}

			}

		});
		int i = 0;
		// Up to 101 checks 200 ms apart, about 20 seconds, or fewer if the reader reports a
		// connected timeout; the result is returned to the encoder on the calling thread.
		while(i <= 100 && !macTimeout){
			try {
				Thread.sleep(200);
				AppLogger.i("sleep oldMac" + oldMac + ",mac:" + mac);
				// Both fields are cleared at the start, so only this call's value counts. If
				// nothing comes, null is returned.
				if(oldMac != null){
					// mac is taken from oldMac only here, so a value arriving after the loop ends
					// is not returned.
					mac = oldMac;
					break;
				}
				i++;
			} catch (InterruptedException e) {
				// an interrupted wait is not counted as an attempt
			}
		}

        AppLogger.i("generate mac: " + mac);

		return mac;
	}
	
	@Override
    protected void onDestroy() {
		// The timer is cancelled and queued messages are removed so a late result cannot open
		// N38Sign or touch views after the activity is gone.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
	/**
     * count down with pos
     *
     */
    class MyCountDown extends CountDownTimer {

        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 59500 ms remaining shows 59.
            long seconds = millisUntilFinished / 1000;
            second.setText(seconds + "");
            // Only on N38 devices, each tick checks reader presence and posts a device-out failure
            // once it is gone.
            if(AppContext.getCurrDevizeType() == DevizeType.N38){
                if (!AppContext.posExist)
                    UIHelper.sendMsgToHandler(handler,TRADE_FAILED,getString(R.string.device_out));
            }
        }

        @Override
        public void onFinish() {
            second.setText("0");
            // Reaching zero is treated as a network failure; if a result was already handled,
            // handler drops this message.
            UIHelper.sendMsgToHandler(handler,TRADE_FAILED,getString(R.string.error_net));
        }

    }

	
	
	
}
