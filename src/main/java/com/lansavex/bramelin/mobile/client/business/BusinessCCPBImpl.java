/*
 * Runs the PhoneBitmap.CREDIT_CARD_PAY_BACK exchange and returns a ResponseTransBean. It packs and
 * parses the same way as the other handlers in this package, but sends through
 * SocketCore.sendByPreConn rather than SocketCore.send. parse decodes the reply under the same MAC
 * mode, bitmap and key that built the request. Code "00" turns the second element from hex into
 * msg8583 bytes; any other code stores it as errorMsg.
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

public class BusinessCCPBImpl extends BusinessInterface<ResponseTransBean, RequestTransBean> {


    @Override
    public ResponseTransBean send(RequestTransBean req) throws Exception {

        byte[] request = MobileMsgPackager.makePhoneMsg(PhoneBitmap.CREDIT_CARD_PAY_BACK,req.operatorCode,req.loginKey,
                req.generateField4Data(),req.field5, null, null, PhoneMacMode.MSG_MAC_TYPE_LOGIN,
                req.macKey, null,null);

        // Of the handlers in this package, this is the only one that sends through sendByPreConn.
        // The reply is parsed the same way regardless.
        byte[] response = SocketCore.sendByPreConn(request);

        ResponseTransBean responseTransBean = parse(req.macKey, response);
        return responseTransBean;
    }

    @Override
    protected ResponseTransBean parse(String macKey, byte[] response) throws Exception {
        ResponseTransBean responseTransBean = new ResponseTransBean();

        try {
            String[] result = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN, PhoneBitmap.CREDIT_CARD_PAY_BACK, macKey, response);

            if(!"00".equals(result[0])){
                responseTransBean.responseCode = result[0];
                responseTransBean.errorMsg = result[1];
            }else{
                responseTransBean.responseCode = result[0];

                // Any exception from the hex conversion is caught below and reported as
                // ParseException, even though the response code was "00".
                responseTransBean.msg8583 = ISO8583Utile.hexStringToByte(result[1]);

            }

        }catch (Exception e){
            throw new ParseException("parse response data error");
        }

        return responseTransBean;
    }
}
