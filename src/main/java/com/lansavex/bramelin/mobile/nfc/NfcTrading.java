/*
 * Runs one contactless card payment screen: on creation it builds a JSON request from card and
 * merchant data held in AppContext, encrypting several fields, then sends it on a worker thread
 * while a 60-second countdown shows on screen. Every result comes back as a message to one
 * main-thread Handler. The Handler either shows the failure view or, on success, rebuilds a
 * reduced EMV field from the returned TLV data and opens the signature screen. The worker thread
 * writes the response fields before posting TRADE_SUCCESS, and the Handler reads them only after
 * that. Card data is wiped from AppContext in onDestroy.
 */
package com.lansavex.bramelin.mobile.nfc;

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

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.client.bean.request.RequestNfcBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseNfcTransBean;
import com.lansavex.bramelin.mobile.client.business.BusinessNfcPayImpl;
import com.lansavex.bramelin.mobile.client.core.TimeOutException;
import com.lansavex.bramelin.mobile.iso8583.utils.ISO8583Utile;
import com.lansavex.bramelin.mobile.iso8583.utils.TlvModel;
import com.lansavex.bramelin.mobile.iso8583.utils.TlvTools;
import com.lansavex.bramelin.mobile.ui.common.NfcConsumeScreen;
import com.lansavex.bramelin.mobile.utils.DES;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Success runs as a chain of handler messages: BUID_DATE_SUCCESS leads to startBusiness,
 * TRADE_SUCCESS to makeSignIC55, and MAKE_SIGN_SUCC to beginSignProcess. TRADE_FAILED or TIME_OUT
 * ends the chain on the failure view.
 */
public class NfcTrading extends Activity implements View.OnClickListener {

    /**
     * Message codes read from msg.what by the handler switch, so each must stay distinct.
     */
    private static final int TRADE_FAILED = -100;
    private static final int TIME_OUT = -200;
    private static final int MAC_ERROR_PHONE = -600;
    private static final int BUID_DATE_SUCCESS = 4097;
    private static final int START_SIGN = 300;
    /**
     * Set on the worker thread only when the response code is "00", and read on the main thread
     * once TRADE_SUCCESS is handled, to fill the extras for the sign screen.
     */
    private String retrievalReferenceNumber;
    private String dateSettlement;
    /**
     * TLV hex string returned by the server; makeSignIC55 parses it.
     */
    private String TCvalue;
    /**
     * Reduced TLV string built by makeSignIC55; while it is null or empty, beginSignProcess falls
     * back to AppContext.field55.
     */
    private String field55ForSign;
    private static final int TRADE_SUCCESS = 100;
    private static final int MAKE_SIGN_SUCC = 4098;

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
     * JSON request built by buidInfo; if it stays empty, the handler treats BUID_DATE_SUCCESS as a
     * failure.
     */
    private String sendDate = "";
    private MyCountDown mc;
    /**
     * While true, the back key only shows a toast. The handler clears it on every message, and
     * startBusiness sets it back to true when a request starts.
     */
    private boolean sending = true;
    /**
     * Used only when the failure reason is empty, to word the message; if this is empty too, a
     * generic server error text is shown.
     */
    private String transErrCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setupView runs before buidInfo so that every view exists before any queued handler
        // message updates it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_transaction_layout);
        setupView();
        buidInfo();
    }

    /**
     * 开始交易
     *
     * @param data 交易的数据字段
     */
    private void startBusiness(final String data) {
        // With no network the failure view shows at once, and neither the timer nor the thread
        // starts.
        if (MeTools.isNetAvail(this)) {
            // 60 000 ms counting in 1 000 ms ticks; if no result arrives first, onFinish shows the
            // timeout failure.
            mc = new MyCountDown(60 * 1000, 1000);
            mc.start();
            sending = true;
            // The network call runs off the main thread and reports only through handler messages,
            // so views are touched only on the main thread.
            new Thread() {
                @Override
                public void run() {
                    try {
                        sendTradeData(data);
                    } catch (Exception e) {
                        // Any exception that escapes sendTradeData is reported with the reason
                        // ":N45".
                        UIHelper.sendMsgToHandler(handler, TRADE_FAILED, ":N45");
                    }
                }
            }.start();

        } else {
            tradeFailedStatus(getString(R.string.network_not_connected));
        }
    }

    /**
     * 交易发送消息
     *
     * @param data 交易的数据字段
     */
    private void sendTradeData(final String data) {
        // Runs on the worker thread; it fills the request with session values from AppContext and
        // sends it synchronously.
        RequestNfcBean bean = new RequestNfcBean();
        bean.field5 = AppContext.getDevUniqueID();
        bean.loginKey = AppContext.getLoginKey();
        bean.macKey = AppContext.getMacKey();
        bean.operatorCode = AppContext.getOperatorCode();
        bean.errRes = "Y";
        bean.setData(data, 0);
        BusinessNfcPayImpl businessNfcPayImpl = new BusinessNfcPayImpl();
        try {
            ResponseNfcTransBean nfcTransBean = businessNfcPayImpl.send(bean);
            // Only "00" counts as success; any other code is shown as "code:message", built from
            // responseCode and errorMsg.
            if ("00".equals(nfcTransBean.responseCode)) {
                retrievalReferenceNumber = nfcTransBean.retrievalReferenceNumber;
                dateSettlement = nfcTransBean.dateSettlement;
                TCvalue = nfcTransBean.field55ForSign;
                UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
            } else {
                UIHelper.sendMsgToHandler(handler, TRADE_FAILED, nfcTransBean.responseCode + ":" + nfcTransBean.errorMsg);
            }
        } catch (TimeOutException e) {
            UIHelper.sendMsgToHandler(handler, TIME_OUT);
        } catch (Exception e) {
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, "交易失败N06");
        }
    }

    /**
     * 构建上传信息
     */
    private void buidInfo() {
        // Customer number, card sequence, expiry, track 2, PAN and amount go through handleInfo
        // and then entryInfo (DES under the MAC key, as hex). field55, devId, pin block, location
        // and shop code go in as they are.
        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put("merchantCode", entryInfo(MeTools.handleInfo(AppContext.getCustomerNo())));
            jsonObject.put("field55", AppContext.field55);
            jsonObject.put("devId", AppContext.getDevUniqueID());
            jsonObject.put("pb", AppContext.pinBlock);

            jsonObject.put("csn", entryInfo(MeTools.handleInfo(AppContext.panSerial)));
            jsonObject.put("dateEx", entryInfo(MeTools.handleInfo(AppContext.validity)));
            jsonObject.put("loc", AppContext.getLocateData());
            jsonObject.put("track2", entryInfo(MeTools.handleInfo(AppContext.track2Data)));
            jsonObject.put("pan", entryInfo(MeTools.handleInfo(AppContext.debitCardNoField2)));

            jsonObject.put("amount", entryInfo(MeTools.handleInfo(AppContext.amount)));
            jsonObject.put("shopNo", AppContext.getStoreCode());

            sendDate = jsonObject.toString();

            // Posting the message, rather than calling startBusiness here, defers the request
            // until onCreate has returned.
            UIHelper.sendMsgToHandler(handler, BUID_DATE_SUCCESS);
        } catch (Exception e) {
            // On any failure sendDate stays empty and no BUID_DATE_SUCCESS is posted. If entryInfo
            // failed, its "N07" message is queued before this "N01" one, so "N01" is the reason
            // shown last.
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, "交易失败N01");
        }
    }

    private void beginSignProcess() {
        // updateOrders is set on both the success and the failure path.
        AppContext.updateOrders = true;
            Intent intent = new Intent(this, NFCSign.class);
            // The reduced field from makeSignIC55 is preferred; TextUtils.isEmpty treats null as
            // empty, so the field still unset after a parse error falls back to the raw field55.
            if (!TextUtils.isEmpty(field55ForSign)){
                intent.putExtra("field55ForSign", field55ForSign);
            }else {
                intent.putExtra("field55ForSign", AppContext.field55);
            }
            // The settlement date is followed directly by the reference number, with no separator.
            intent.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
            intent.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
            intent.putExtra("dateSettlement", dateSettlement);

        // The timer is cancelled before leaving so onFinish cannot show a timeout on a finished
        // screen.
        if (mc != null) {
            mc.cancel();// 交易成功，取消定时器的运行
        }
        startActivity(intent);
        // Finishing means back from the sign screen does not return to this screen.
        finish();
    }

    /**
     * 交易失败
     */
    private void tradeFailedProcess(String errorMsg) {
        // The timer is stopped so the countdown cannot later replace this reason with the timeout
        // text.
        sending = false;
        tradeFailedStatus(errorMsg);

        if (mc != null) {
            mc.cancel();
        }
    }

    /**
     * Builds a hex string of tag, length and value for a fixed tag order: 9F26, 95, 4F, 5F34, 9B,
     * 9F36, 82, 9F37, 50. A missing tag is still written, with length 00 and no value. Lengths are
     * fixed constants except for 4F and 50, which are computed.
     */
    private void makeSignIC55() {
        MeA.i("pos return TCvalue:" + TCvalue);
        String result;
        try {
            StringBuilder sb = new StringBuilder();
            Map<String, TlvModel> tlvmap = TlvTools.builderTlvMap(TCvalue);
            TlvModel tlv9F26 = tlvmap.get("9F26");
            if (tlv9F26 != null) {
                sb.append("9F2608").append(tlv9F26.getValue());
            } else {
                sb.append("9F2600");
            }
            TlvModel tlv95 = tlvmap.get("95");
            if (tlv95 != null) {
                sb.append("9505").append(tlv95.getValue());
            } else {
                sb.append("9500");
            }
            sb.append("4F");
            if (tlvmap.get("4F") != null) {
                String AID = tlvmap.get("4F").getValue();
                // The byte count is half the hex length; for example, 10 hex chars gives 5,
                // written as "05".
                int len = AID.length() / 2;
                // The hex length is left-padded to two digits; for example, 16 bytes gives "10".
                String lenStr = ISO8583Utile.StringFillLeftZero(Integer.toHexString(len).toUpperCase(), 2);
                sb.append(lenStr).append(AID);
            } else {
                sb.append("00");
            }

            TlvModel panSn = tlvmap.get("5F34");
            if (panSn != null) {
                String panId = panSn.getValue();
                // The sequence value is padded to four hex digits to match length 02; for example,
                // "01" becomes "0001".
                sb.append("5F3402").append(ISO8583Utile.StringFillLeftZero(panId, 4));
            } else {
                sb.append("5F3400");
            }

            TlvModel TSI = tlvmap.get("9B");
            if (TSI != null) {
                String tsi = tlvmap.get("9B").getValue();
                sb.append("9B02").append(tsi);
            } else {
                sb.append("9B00");
            }

            TlvModel tlv9F36 = tlvmap.get("9F36");
            if (tlv9F36 != null) {
                sb.append("9F3602").append(tlv9F36.getValue());
            } else {
                sb.append("9F3600");
            }

            TlvModel tlv82 = tlvmap.get("82");
            if (tlv82 != null) {
                sb.append("8202").append(tlv82.getValue());
            } else {
                sb.append("8200");
            }

            TlvModel tlv9F37 = tlvmap.get("9F37");
            if (tlv9F37 != null) {
                sb.append("9F3704").append(tlv9F37.getValue());
            } else {
                sb.append("9F3700");
            }

            sb.append("50");
            if (tlvmap.get("50") != null) {
                String appName = tlvmap.get("50").getValue();
                int len2 = appName.length();
                // An odd character count rounds up: 7 chars gives 4, and 8 chars also gives 4.
                if (len2 % 2 == 0)
                    len2 /= 2;
                else
                    len2 = len2 / 2 + 1;
                String len2Str = ISO8583Utile.StringFillLeftZero(Integer.toHexString(len2).toUpperCase(), 2);
                sb.append(len2Str).append(appName);
            } else {
                sb.append("00");
            }
            result = sb.toString();
            field55ForSign = result;
            UIHelper.sendMsgToHandler(handler, MAKE_SIGN_SUCC);
        } catch (Exception e) {
            // On a parse error field55ForSign is left as it was, but MAKE_SIGN_SUCC is still
            // posted, so signing goes ahead with the fallback field55.
            result = "";
            UIHelper.sendMsgToHandler(handler, MAKE_SIGN_SUCC);
            MeA.e("TC value error data:" + TCvalue);
        }
        MeA.i("field55 for sign:" + result);
    }

    /**
     * The saved time has the form "yyyy-MM-dd HH:mm:ss". If no time is saved, or it is from
     * another day, the method records now and returns true. Within the same day, it sends at most
     * once after 12:00 and once after 18:00. For example, a last send at 09:30 with now at 13:00
     * returns true and updates the time; at 11:00 it returns false.
     */
    private boolean needSendBaseStationInfo() {
        boolean needSend = true;
        String sendTime = AppContext.getLastLocateTime();

        MeA.i("field63 sendTime:" + sendTime);

        if ("".equals(sendTime)) {
            AppContext.setLastLocateTime(this);
            MeA.i("no send time saved! sending..");

            return true;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String nowDate = sdf.format(new Date());
        // The part before the space is compared as text against today's date in the same pattern.
        String sendDate = sendTime.split(" ")[0];
        if (!nowDate.equals(sendDate)) {
            AppContext.setLastLocateTime(this);
            MeA.i("no current day! sending..");
            return true;
        }

        SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss", Locale.US);
        Date sendTimed = null;
        Date nowTimed = null;
        Date timeCompare18 = null;
        Date timeCompare12 = null;
        Date timeCompare06 = null;
        try {
            sendTimed = sdf1.parse(sendTime.split(" ")[1]);
            // Formatting and then parsing now keeps only the time of day, so it is compared on the
            // same base day as the parsed constants.
            nowTimed = sdf1.parse(sdf1.format(new Date()));
            timeCompare18 = sdf1.parse("18:00:00");
            timeCompare12 = sdf1.parse("12:00:00");
            timeCompare06 = sdf1.parse("06:00:00");
        } catch (ParseException e) {
            MeA.e("Trading-6", e);
        }

        // Date.compareTo returns -1 when the constant is earlier, so each branch tests for a send
        // time strictly after that hour.
        if (timeCompare18.compareTo(sendTimed) == -1) {
            MeA.i("send time > 18:00!");
            needSend = false;
        } else if (timeCompare12.compareTo(sendTimed) == -1) {
            if (timeCompare18.compareTo(nowTimed) == -1) {
                AppContext.setLastLocateTime(this);
                MeA.i("send time 12:00 - 18:00 and now time > 18:00 sending..");
            } else {
                MeA.i("send time 12:00 - 18:00 and now time < 18:00");
                needSend = false;
            }
        } else if (timeCompare06.compareTo(sendTimed) == -1) {
            if (timeCompare12.compareTo(nowTimed) == -1) {
                AppContext.setLastLocateTime(this);
                MeA.i("send time 06:00 - 12:00 and now time > 12:00  sending..");
            } else {
                MeA.i("send time 06:00 - 12:00 and now time < 12:00");
                needSend = false;
            }
        } else {
            // A send time at or before 06:00 on the same day never triggers a send.
            needSend = false;
        }

        return needSend;
    }

    /**
     * 交易失败状态
     */
    private void tradeFailedStatus(String reason) {
        // An empty reason is replaced by transErrCode or a generic server error text.
        if (TextUtils.isEmpty(reason)) {
            if (TextUtils.isEmpty(transErrCode)) {
                reason = "交易失败 ：server err";
            } else {
                reason = "交易失败 ：" + transErrCode;
            }
        }
        AppContext.updateOrders = true;
        sending = false;
        // The countdown views are hidden, and the error image, reason and continue-swipe button
        // are shown.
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
        failReason.setText(reason);

    }

    /**
     * Runs on the main thread, so UI updates from worker results happen here.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            sending = false;
            switch (msg.what) {
                case START_SIGN:
                    beginSignProcess();
                    break;
                case MAKE_SIGN_SUCC:
                    beginSignProcess();
                    break;
                case BUID_DATE_SUCCESS:
                    if (!TextUtils.isEmpty(sendDate)) {
                        startBusiness(sendDate);
                    } else {
                        // msg.obj is normally null for this message, so the reason becomes "" and
                        // tradeFailedStatus picks the default text.
                        tradeFailedProcess(msg.obj == null ? "" : (String) msg.obj);
                    }
                    break;
                case TRADE_SUCCESS:// 交易成功
                    makeSignIC55();
                    break;
                case TRADE_FAILED:// 交易失败
                    tradeFailedProcess(msg.obj == null ? "" : (String) msg.obj);
                    break;
                case TIME_OUT://超时
                    // Shows the same text as onFinish; it calls tradeFailedStatus directly, so the
                    // timer is not cancelled here.
                    tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
                    break;
                case MAC_ERROR_PHONE:
                    tradeFailedStatus(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
                    break;

            }

        }
    };

    // 初始化控件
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

    /**
     * 倒计时等待
     */
    class MyCountDown extends CountDownTimer {

        public MyCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 59 999 ms shows as 59.
            long seco = millisUntilFinished / 1000;
            second.setText("" + seco);
        }

        @Override
        public void onFinish() {
            second.setText("0");
            // mc is this timer, which has already finished.
            if (mc != null) {
                mc.cancel();
            }
            tradeFailedStatus(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
        }

    }

    // 按键点击事件
    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.swipe_continue:// 继续刷卡
                // Returns to the consume screen for a new card read; finishing prevents a stack of
                // result screens.
                startActivity(new Intent(this, NfcConsumeScreen.class));
                finish();
                break;

            default:
                break;
        }
    }

    // 加密数据
    private String entryInfo(String rev) {
        // Encrypts the bytes of rev in the platform's default charset with DES under the MAC key,
        // and returns them as hex.
        byte[] encrypted = null;
        String pinrev = "";
        try {
            encrypted = DES.encrypt(rev.getBytes(), AppContext.getMacKey());
            pinrev = MeTools.byteArrayToHexString(encrypted);
        } catch (Exception e) {
            // Posts the failure and then throws, so buidInfo's catch stops building the request.
            UIHelper.sendMsgToHandler(handler, TRADE_FAILED, "N07交易失败");
            throw new RuntimeException(e);
        }
        return pinrev;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean last = true;
        // Volume keys are consumed and do nothing on this screen.
        if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode || KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
            return last;
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            // Back is blocked while a request is in flight; it is consumed in both cases.
            if (sending) {
                MeTools.showToast(this, getString(R.string.trading));
            } else {
                finish();
            }
            last = true;
        } else
            last = super.onKeyDown(keyCode, event);
        return last;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled, card data is wiped and pending messages are dropped, so no
        // queued step runs against the destroyed screen.
        if (mc != null)
            mc.cancel();
        clearInfo();
        handler.removeCallbacksAndMessages(null);
        handler = null;
        super.onDestroy();

    }

    private void clearInfo() {
        // Clears only the PAN, track 2 and PIN block; amount, field55 and the other card fields in
        // AppContext are left as they are.
        AppContext.debitCardNoField2 = "";
        AppContext.track2Data = "";
        AppContext.pinBlock = "";
    }

}
