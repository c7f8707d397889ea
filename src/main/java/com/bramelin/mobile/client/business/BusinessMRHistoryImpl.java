/*
 * Fetches a history list for the GET_MR_HISTORY message type using the logged-in MAC mode. send
 * builds the message from the request's session fields and field data, sends it through
 * SocketCore.send, and parses the reply with the same macKey. On code "00" the second element is
 * turned into mrHistoryList by JsonParser. On any other code, the code and error text are copied
 * instead.
 */
package com.bramelin.mobile.client.business;

import com.bramelin.mobile.client.bean.request.RequestMRHistoryBean;
import com.bramelin.mobile.client.bean.response.ResponseMRHistoryBean;
import com.bramelin.mobile.client.core1.SocketCore;
import com.bramelin.mobile.client.frame.BusinessInterface;
import com.bramelin.mobile.client.message.JsonParser;
import com.bramelin.mobile.client.message.MobileMsgPackager;
import com.bramelin.mobile.client.message.MobileMsgParser;
import com.bramelin.mobile.client.message.PhoneBitmap;
import com.lansavex.bramelin.mobile.client.message.PhoneMacMode;

public class BusinessMRHistoryImpl extends BusinessInterface<ResponseMRHistoryBean, RequestMRHistoryBean> {

    @Override
    public ResponseMRHistoryBean send(RequestMRHistoryBean req) throws Exception {
        // The session values and macKey come from the request bean. The key used to sign here is
        // the one parse uses for the reply.
        byte[] request = MobileMsgPackager.makePhoneMsg(PhoneBitmap.GET_MR_HISTORY, req.operatorCode, req.loginKey, req
                .generateField4Data(), req.field5, null, null, PhoneMacMode.MSG_MAC_TYPE_LOGIN, req.macKey, null, null);
        byte[] response = SocketCore.send(request);
        ResponseMRHistoryBean responseMRHistoryBean = parse(req.macKey, response);
        return responseMRHistoryBean;
    }

    @Override
    protected ResponseMRHistoryBean parse(String macKey, byte[] response) throws Exception {
        ResponseMRHistoryBean responseMRHistoryBean = new ResponseMRHistoryBean();
        // There is no try/catch in this method, so an exception from MobileMsgParser or JsonParser
        // reaches the caller as thrown, not wrapped in a ParseException.
        String result[] = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN, PhoneBitmap.GET_MR_HISTORY, macKey, response);
        if (!"00".equals(result[0])) {
            responseMRHistoryBean.responseCode = result[0];
            responseMRHistoryBean.errorMsg = result[1];
        } else {
            // responseCode is set in both branches, so a caller can test it first whenever parse
            // returns. It then reads either errorMsg or mrHistoryList.
            responseMRHistoryBean.responseCode = result[0];
            responseMRHistoryBean.mrHistoryList = JsonParser.getMRHistoryList(result[1]);
        }
        return responseMRHistoryBean;
    }
}
