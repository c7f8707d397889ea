/*
 * Sends a LefuTong logout request in the logged-in MAC mode and reports only the response code.
 * send packs the operator code, login key and field data from the request and signs with the
 * request's macKey. It passes that same key to parse for the reply. parse reads just the first
 * element of the parsed reply, so no error text or payload is copied, even on a failure code.
 */
package com.bramelin.mobile.client.business;

import com.bramelin.mobile.client.bean.request.RequestLefuTongLogoutBean;
import com.bramelin.mobile.client.bean.response.ResponseLefuTongLogoutBean;
import com.bramelin.mobile.client.core1.SocketCore;
import com.bramelin.mobile.client.frame.BusinessInterface;
import com.bramelin.mobile.client.message.MobileMsgPackager;
import com.bramelin.mobile.client.message.MobileMsgParser;
import com.bramelin.mobile.client.message.ParseException;
import com.bramelin.mobile.client.message.PhoneBitmap;
import com.lansavex.bramelin.mobile.client.message.PhoneMacMode;

public class BusinessLefuTongLogoutImpl extends BusinessInterface<ResponseLefuTongLogoutBean, RequestLefuTongLogoutBean> {

    @Override
    public ResponseLefuTongLogoutBean send(RequestLefuTongLogoutBean req) throws Exception {
        // operatorCode, loginKey and macKey all come from the request bean, so they must be set on
        // it before calling. The timestamp and customer-number slots used by login stay null here.
        byte[] request = MobileMsgPackager.makePhoneMsg(PhoneBitmap.LEFU_TONG_LOGOUT, req.operatorCode, req.loginKey, req
                .generateField4Data(), req.field5, null, null, PhoneMacMode.MSG_MAC_TYPE_LOGIN, req.macKey, null, null);
        byte[] response = SocketCore.send(request);
        ResponseLefuTongLogoutBean responseLogoutBean = parse(req.macKey, response);
        return responseLogoutBean;
    }

    @Override
    protected ResponseLefuTongLogoutBean parse(String macKey, byte[] response) throws Exception {
        ResponseLefuTongLogoutBean responseLogoutBean = new ResponseLefuTongLogoutBean();
        try {
            // Only element zero is taken, so a reply carrying an error message still leaves
            // errorMsg unset.
            responseLogoutBean.responseCode = (MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN, PhoneBitmap.LEFU_TONG_LOGOUT, macKey,
                    response))[0];
        } catch (Exception e) {
            // Any exception from MobileMsgParser is replaced by a ParseException with a fixed
            // message.
            throw new ParseException("parse response data error");
        }
        return responseLogoutBean;
    }
}
