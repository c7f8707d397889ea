/*
 * Fetches a repayment history list with the REPAY_HISTORY message type in the logged-in MAC mode.
 * send packs the request's session fields and field data, sends them through SocketCore.send, and
 * passes the request's macKey to parse. On code "00" the JSON in the second element becomes
 * repayHistoryBeanList. Any other code keeps the code and the error text.
 */
package com.bramelin.mobile.client.business;

import com.bramelin.mobile.client.bean.request.RequestRpHistoryBean;
import com.bramelin.mobile.client.bean.response.ResponseRpHistoryBean;
import com.bramelin.mobile.client.core1.SocketCore;
import com.bramelin.mobile.client.frame.BusinessInterface;
import com.bramelin.mobile.client.message.JsonParser;
import com.bramelin.mobile.client.message.MobileMsgPackager;
import com.bramelin.mobile.client.message.MobileMsgParser;
import com.bramelin.mobile.client.message.PhoneBitmap;
import com.lansavex.bramelin.mobile.client.message.PhoneMacMode;

public class BusinessRPHistoryImpl extends BusinessInterface<ResponseRpHistoryBean, RequestRpHistoryBean> {
    @Override
    public ResponseRpHistoryBean send(RequestRpHistoryBean req) throws Exception {
        // The request bean must carry operatorCode, loginKey and macKey; the key signs the request
        // and is reused to parse the reply.
        byte[] request = MobileMsgPackager.makePhoneMsg(PhoneBitmap.REPAY_HISTORY, req.operatorCode, req.loginKey, req
                .generateField4Data(), req.field5, null, null, PhoneMacMode.MSG_MAC_TYPE_LOGIN, req.macKey, null, null);
        byte[] response = SocketCore.send(request);
        ResponseRpHistoryBean responseRpHistoryBean = parse(req.macKey, response);
        return responseRpHistoryBean;
    }

    @Override
    protected ResponseRpHistoryBean parse(String macKey, byte[] response) throws Exception {
        ResponseRpHistoryBean responseRpHistoryBean = new ResponseRpHistoryBean();
        // There is no try/catch in this method, so exceptions from MobileMsgParser or JsonParser
        // reach the caller unchanged rather than as a ParseException.
        String result[] = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN, PhoneBitmap.REPAY_HISTORY, macKey, response);
        if (!"00".equals(result[0])) {
            responseRpHistoryBean.responseCode = result[0];
            responseRpHistoryBean.errorMsg = result[1];
        } else {
            // responseCode is set in both branches, so callers can check it first and then read
            // either errorMsg or repayHistoryBeanList.
            responseRpHistoryBean.responseCode = result[0];
            responseRpHistoryBean.repayHistoryBeanList = JsonParser.getRepayHistoryList(result[1]);
        }
        return responseRpHistoryBean;
    }

}
