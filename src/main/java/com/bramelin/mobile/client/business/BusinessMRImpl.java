/*
 * Sends a MOBILE_RECHARGE message in the logged-in MAC mode and returns the 8583 message carried
 * in the reply as bytes. send goes through SocketCore.sendByPreConn, then parse decodes the reply
 * with the request's macKey. On code "00" the second element is a hex string converted into
 * msg8583. Any other code keeps the code and the error text.
 */
package com.bramelin.mobile.client.business;

import com.bramelin.mobile.client.bean.request.RequestTransBean;
import com.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.bramelin.mobile.client.core1.SocketCore;
import com.bramelin.mobile.client.frame.BusinessInterface;
import com.bramelin.mobile.client.message.MobileMsgPackager;
import com.bramelin.mobile.client.message.MobileMsgParser;
import com.bramelin.mobile.client.message.ParseException;
import com.bramelin.mobile.client.message.PhoneBitmap;
import com.lansavex.bramelin.mobile.client.message.PhoneMacMode;
import com.bramelin.mobile.iso8583.utils.ISO8583Utile;

public class BusinessMRImpl extends BusinessInterface<ResponseTransBean, RequestTransBean> {

    @Override
    public ResponseTransBean send(RequestTransBean req) throws Exception {
        byte[] request = MobileMsgPackager.makePhoneMsg(PhoneBitmap.MOBILE_RECHARGE, req.operatorCode, req.loginKey, req
                .generateField4Data(), req.field5, null, null, PhoneMacMode.MSG_MAC_TYPE_LOGIN, req.macKey, null, null);

        // Uses SocketCore.sendByPreConn, where the other calls in this package use
        // SocketCore.send. The reply is then parsed the same way.
        byte[] response = SocketCore.sendByPreConn(request);
        ResponseTransBean responseTransBean = parse(req.macKey, response);
        return responseTransBean;
    }

    @Override
    protected ResponseTransBean parse(String macKey, byte[] response) throws Exception {
        ResponseTransBean responseTransBean = new ResponseTransBean();
        try {
            String[] result = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN, PhoneBitmap.MOBILE_RECHARGE, macKey, response);

            // A failure code leaves msg8583 unset, so callers should check responseCode before
            // reading it.
            if (!"00".equals(result[0])) {
                responseTransBean.responseCode = result[0];
                responseTransBean.errorMsg = result[1];
            } else {
                responseTransBean.responseCode = result[0];
                // result[1] is hex text, two characters per byte. A 20-character string, for
                // example, gives a 10-byte msg8583 for the caller to decode further.
                responseTransBean.msg8583 = ISO8583Utile.hexStringToByte(result[1]);
            }
        } catch (Exception e) {
            // A malformed hex string or a short result array ends here as a ParseException.
            throw new ParseException("parse response data error");
        }
        return responseTransBean;
    }
}
