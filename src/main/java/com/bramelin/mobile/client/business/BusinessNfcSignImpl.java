/*
 * Sends an NFC_SIGN message in the logged-in MAC mode and reports whether the server accepted it.
 * send packs the session fields and field data from the request and parses the reply with the
 * request's macKey. parse keeps only the response code on "00", and the code plus the error text
 * otherwise. No payload is read on success.
 */
package com.bramelin.mobile.client.business;

import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.client.bean.request.RequestNfcSignBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseNfcSignBean;
import com.bramelin.mobile.client.core1.SocketCore;
import com.bramelin.mobile.client.frame.BusinessInterface;
import com.lansavex.bramelin.mobile.client.frame.ResponseBean;
import com.bramelin.mobile.client.message.MobileMsgPackager;
import com.bramelin.mobile.client.message.MobileMsgParser;
import com.bramelin.mobile.client.message.ParseException;
import com.bramelin.mobile.client.message.PhoneBitmap;
import com.lansavex.bramelin.mobile.client.message.PhoneMacMode;

/**
 * The class is typed on the base ResponseBean, while send and parse declare the narrower
 * ResponseNfcSignBean. Java accepts this as a covariant return, as long as ResponseNfcSignBean is
 * a ResponseBean subtype.
 */
public class BusinessNfcSignImpl extends BusinessInterface<ResponseBean, RequestNfcSignBean> {
    @Override
    public ResponseNfcSignBean send(RequestNfcSignBean request) throws Exception {
        byte[] req = MobileMsgPackager.makePhoneMsg(PhoneBitmap.NFC_SIGN, request.operatorCode, request.loginKey, request.generateField4Data(),
                request.field5, null, null, PhoneMacMode.MSG_MAC_TYPE_LOGIN, request.macKey, null, null);
        byte[] res = SocketCore.send(req);
        ResponseNfcSignBean responseBean = parse(request.macKey, res);
        return responseBean;
    }

    @Override
    protected ResponseNfcSignBean parse(String macKey, byte[] response) throws Exception {
        ResponseNfcSignBean responseNfcSignBean = new ResponseNfcSignBean();
        try {
            String[] result = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN, PhoneBitmap.NFC_SIGN, macKey, response);
            // On a failure code result[1] is taken as the error text; on "00" it is not read at
            // all.
            if (!"00".equals(result[0])) {
                responseNfcSignBean.responseCode = result[0];
                responseNfcSignBean.errorMsg = result[1];
            } else {
                responseNfcSignBean.responseCode = result[0];
                LefuLogger.info("json:" + result[0]);
            }
            // The return sits inside the try, so any exception from the parser skips it and ends
            // in the catch below as a ParseException.
            return responseNfcSignBean;
        } catch (Exception e) {
            throw (new ParseException("parse response data error"));
        }

    }
}
