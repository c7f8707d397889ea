/*
 * Requests a further order list with the ORDER_MORE_LIST message type in the logged-in MAC mode.
 * send packs the request's session fields and field data, sends them through SocketCore.send, and
 * hands the request's macKey to parse. On code "00" the JSON in the second element becomes
 * orderMoreList through JsonParser.getOrderMoreList. Any other code keeps the code and error text.
 */
package com.bramelin.mobile.client.business;

import com.bramelin.mobile.client.bean.request.RequestOrderMoreListBean;
import com.bramelin.mobile.client.bean.response.ResponseOrderMoreListBean;
import com.bramelin.mobile.client.core1.SocketCore;
import com.bramelin.mobile.client.frame.BusinessInterface;
import com.bramelin.mobile.client.message.JsonParser;
import com.bramelin.mobile.client.message.MobileMsgPackager;
import com.bramelin.mobile.client.message.MobileMsgParser;
import com.bramelin.mobile.client.message.ParseException;
import com.bramelin.mobile.client.message.PhoneBitmap;
import com.lansavex.bramelin.mobile.client.message.PhoneMacMode;

public class BusinessOrderMoreListImpl extends BusinessInterface<ResponseOrderMoreListBean, RequestOrderMoreListBean> {

    @Override
    public ResponseOrderMoreListBean send(RequestOrderMoreListBean req) throws Exception {
        // The request bean supplies operatorCode, loginKey and macKey, and generateField4Data
        // supplies the body. The key used to sign is also used to parse the reply.
        byte[] request = MobileMsgPackager.makePhoneMsg(PhoneBitmap.ORDER_MORE_LIST, req.operatorCode, req.loginKey, req
                .generateField4Data(), req.field5, null, null, PhoneMacMode.MSG_MAC_TYPE_LOGIN, req.macKey, null, null);
        byte[] response = SocketCore.send(request);
        ResponseOrderMoreListBean responseOrderMoreListBean = parse(req.macKey, response);
        return responseOrderMoreListBean;
    }

    @Override
    protected ResponseOrderMoreListBean parse(String macKey, byte[] response) throws Exception {
        ResponseOrderMoreListBean responseOrderMoreListBean = new ResponseOrderMoreListBean();
        try {
            String[] result = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN, PhoneBitmap.ORDER_MORE_LIST, macKey, response);
            // Any code other than "00" stores result[1] as errorMsg and leaves orderMoreList
            // unset.
            if (!"00".equals(result[0])) {
                responseOrderMoreListBean.responseCode = result[0];
                responseOrderMoreListBean.errorMsg = result[1];
            } else {
                responseOrderMoreListBean.responseCode = result[0];
                // responseCode is written before the JSON is parsed, but if parsing throws, the
                // bean is discarded because the catch below rethrows.
                responseOrderMoreListBean.orderMoreList = JsonParser.getOrderMoreList(result[1]);
            }
        } catch (Exception e) {
            // Any exception from MobileMsgParser or JsonParser reaches the caller as a
            // ParseException with a fixed message.
            throw new ParseException("parse response data error");
        }
        return responseOrderMoreListBean;
    }
}
