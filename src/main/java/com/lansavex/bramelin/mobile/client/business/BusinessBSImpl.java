/*
 * Runs one request-reply exchange tagged PhoneBitmap.BALANCE_SEARCH. send packs the
 * RequestTransBean into a phone message, sends it with SocketCore.send and passes the reply bytes
 * to parse with the request's macKey. parse splits the reply with MobileMsgParser under the same
 * MAC mode and bitmap, and fills a ResponseTransBean whose responseCode is result[0] in both
 * branches. On code "00" the second element is a hex string converted into msg8583 bytes; on any
 * other code it becomes errorMsg.
 */
package com.lansavex.bramelin.mobile.client.business;

import com.lansavex.bramelin.mobile.client.bean.request.RequestTransBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.lansavex.bramelin.mobile.client.core.SocketCore;
import com.lansavex.bramelin.mobile.client.frame.BusinessInterface;
import com.lansavex.bramelin.mobile.client.message.MobileMsgPackager;
import com.lansavex.bramelin.mobile.client.message.MobileMsgParser;
import com.lansavex.bramelin.mobile.client.message.ParseException;
import com.lansavex.bramelin.mobile.client.message.PhoneBitmap;
import com.lansavex.bramelin.mobile.client.message.PhoneMacMode;
import com.lansavex.bramelin.mobile.iso8583.utils.ISO8583Utile;

public class BusinessBSImpl extends BusinessInterface<ResponseTransBean, RequestTransBean> {

    @Override
    public ResponseTransBean send(RequestTransBean req) throws Exception {
        byte[] request = MobileMsgPackager.makePhoneMsg(PhoneBitmap.BALANCE_SEARCH, req.operatorCode, req.loginKey,
                req.generateField4Data(), req.field5, null, null, PhoneMacMode.MSG_MAC_TYPE_LOGIN,
                req.macKey, null, null);
        byte[] response = SocketCore.send(request);
        ResponseTransBean responseTransBean = parse(req.macKey, response);
        return responseTransBean;
    }

    @Override
    protected ResponseTransBean parse(String macKey, byte[] response) throws Exception {
        ResponseTransBean responseTransBean = new ResponseTransBean();
        try {
            String[] result = MobileMsgParser.parse(
                    PhoneMacMode.MSG_MAC_TYPE_LOGIN, PhoneBitmap.BALANCE_SEARCH, macKey, response);
            // Putting "00" first means a null code takes the error branch instead of throwing.
            if(!"00".equals(result[0])){
                responseTransBean.responseCode = result[0];
                responseTransBean.errorMsg = result[1];
            }else{
                responseTransBean.responseCode = result[0];
                responseTransBean.msg8583 = ISO8583Utile.hexStringToByte(result[1]);
            }
        }catch (Exception e){
            // Any failure in the try, including the hex conversion, is replaced by this
            // fixed-message exception, and the original exception is not passed on.
            throw new ParseException("parse response data error");
        }

        return responseTransBean;
    }
}
