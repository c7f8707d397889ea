/*
 * Sends one KC_ACCOUNT request over the socket and returns the reply as a ResponseTransBean. send
 * packs the caller's operator code, login key and field data in the logged-in MAC mode with
 * req.macKey, and parse checks the reply with that same key. A successful reply carries a hex
 * string, which is stored as raw ISO 8583 bytes in msg8583.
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

public class BusinessKcAccountImol
        extends BusinessInterface<ResponseTransBean, RequestTransBean> {
    @Override
    public ResponseTransBean send(RequestTransBean req) throws Exception {
        byte[] request = MobileMsgPackager.makePhoneMsg(
                PhoneBitmap.KC_ACCOUNT,
                req.operatorCode, req.loginKey, req.generateField4Data(), req.field5,
                null, null,
                PhoneMacMode.MSG_MAC_TYPE_LOGIN, req.macKey, null, null
        );

        // Goes through SocketCore.sendByPreConn, where most of the shown business classes call
        // SocketCore.send.
        byte[] response = SocketCore.sendByPreConn(request);
        ResponseTransBean receiveData = parse(req.macKey, response);
        return receiveData;
    }

    @Override
    protected ResponseTransBean parse(String macKey, byte[] response) throws Exception {
        ResponseTransBean receiveData = new ResponseTransBean();
        try {
            // 解析返回消息
            String[] result = MobileMsgParser.parse(
                    PhoneMacMode.MSG_MAC_TYPE_LOGIN,
                    PhoneBitmap.KC_ACCOUNT,
                    macKey, response
            );

            // result[0] is the response code, and only "00" counts as success. Any other code,
            // including null, takes this branch, with result[1] read as the error text.
            if (!"00".equals(result[0])) {
                receiveData.responseCode = result[0];
                receiveData.errorMsg = result[1];
            } else {
                receiveData.responseCode = result[0];
                // The payload arrives as hex text and is decoded before it is stored. A payload
                // "0A1B" becomes two bytes.
                receiveData.msg8583 = ISO8583Utile.hexStringToByte(result[1]);
            }
        } catch (Exception e) {
            // Any failure inside the block becomes this one ParseException. That covers the
            // parser, a result array with fewer than two elements and the hex decoding.
            throw new ParseException("parse response data error");
        }

        return receiveData;
    }
}
