/*
 * Sends an NFC_TRANS payment message in the logged-in MAC mode and maps the reply into a
 * ResponseNfcTransBean. send is the only call in these files that also passes the request's errRes
 * to the packager, in the sixth argument slot. parse reads the reply array by position. On "00" it
 * takes the retrieval reference number, settlement date and field 55 data for signing from
 * elements one to three; on any other code it keeps the code and the error text.
 */
package com.bramelin.mobile.client.business;

import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.client.bean.request.RequestNfcBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseNfcTransBean;
import com.bramelin.mobile.client.core1.SocketCore;
import com.bramelin.mobile.client.frame.BusinessInterface;
import com.bramelin.mobile.client.message.MobileMsgPackager;
import com.bramelin.mobile.client.message.MobileMsgParser;
import com.bramelin.mobile.client.message.ParseException;
import com.bramelin.mobile.client.message.PhoneBitmap;
import com.lansavex.bramelin.mobile.client.message.PhoneMacMode;

public class BusinessNfcPayImpl extends BusinessInterface<ResponseNfcTransBean, RequestNfcBean> {

    @Override
    public ResponseNfcTransBean send(RequestNfcBean request) throws Exception {
        // request.errRes goes in the slot the other calls leave null; all other arguments follow
        // the usual logged-in pattern.
        byte[] req = MobileMsgPackager.makePhoneMsg(PhoneBitmap.NFC_TRANS, request.operatorCode, request.loginKey, request
                .generateField4Data(), request.field5, request.errRes, null, PhoneMacMode.MSG_MAC_TYPE_LOGIN, request.macKey, null, null);
        byte[] res = SocketCore.send(req);
        ResponseNfcTransBean bean = parse(request.macKey, res);
        return bean;
    }

    @Override
    protected ResponseNfcTransBean parse(String macKey, byte[] response) throws Exception {
        ResponseNfcTransBean responseNfcTransBean = new ResponseNfcTransBean();
        try {
            String[] result = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN, PhoneBitmap.NFC_TRANS, macKey, response);

            // On a failure code only elements zero and one are read, so the three success fields
            // stay unset.
            if (!"00".equals(result[0])) {
                responseNfcTransBean.responseCode = result[0];
                responseNfcTransBean.errorMsg = result[1];
            } else {
                LefuLogger.info("-------------" + result.length);
                responseNfcTransBean.responseCode = result[0];
                // Indexes are fixed, so a success reply needs at least four elements. With fewer,
                // ArrayIndexOutOfBoundsException is thrown and the catch below turns it into a
                // ParseException.
                responseNfcTransBean.retrievalReferenceNumber = result[1];
                responseNfcTransBean.dateSettlement = result[2];
                responseNfcTransBean.field55ForSign = result[3];
                LefuLogger.info("json:" + result[0] + "---" + result[1] + "-----" + result[2] + "--------" + responseNfcTransBean.toString());
            }
        } catch (Exception e) {
            // Every error inside the try, from the parser or from indexing, becomes the same
            // ParseException.
            throw new ParseException("parse response data error");
        }
        return responseNfcTransBean;
    }
}
