/*
 * Requests a settlement order list with the ORDER_SETTLE_LIST message type in the logged-in MAC
 * mode. send packs the request's session fields and field data, sends them through
 * SocketCore.send, and passes the request's macKey to parse. On code "00" the JSON in the second
 * element is parsed by JsonParser.getOrderSettleList. Any other code keeps the code and error
 * text.
 */
package com.bramelin.mobile.client.business;

import com.bramelin.mobile.client.bean.request.RequestOrderSettleListBean;
import com.bramelin.mobile.client.bean.response.ResponseOrderSettleListBean;
import com.bramelin.mobile.client.core1.SocketCore;
import com.bramelin.mobile.client.frame.BusinessInterface;
import com.bramelin.mobile.client.message.JsonParser;
import com.bramelin.mobile.client.message.MobileMsgPackager;
import com.bramelin.mobile.client.message.MobileMsgParser;
import com.bramelin.mobile.client.message.ParseException;
import com.bramelin.mobile.client.message.PhoneBitmap;
import com.lansavex.bramelin.mobile.client.message.PhoneMacMode;

public class BusinessOrderSettleListImpl extends BusinessInterface<ResponseOrderSettleListBean, RequestOrderSettleListBean> {

    @Override
    public ResponseOrderSettleListBean send(RequestOrderSettleListBean req) throws Exception {
        // operatorCode, loginKey and macKey come from the request bean and must be set before
        // calling; the timestamp and customer-number slots stay null.
        byte[] request = MobileMsgPackager.makePhoneMsg(PhoneBitmap.ORDER_SETTLE_LIST, req.operatorCode, req.loginKey, req.generateField4Data(), req
                .field5, null, null, PhoneMacMode.MSG_MAC_TYPE_LOGIN, req.macKey, null, null);
        byte[] response = SocketCore.send(request);
        ResponseOrderSettleListBean responseOrderSettleListBean = parse(req.macKey, response);
        return responseOrderSettleListBean;
    }

    @Override
    protected ResponseOrderSettleListBean parse(String macKey, byte[] response) throws Exception {
        ResponseOrderSettleListBean responseOrderSettleListBean = new ResponseOrderSettleListBean();
        try {
            String[] result = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN, PhoneBitmap.ORDER_SETTLE_LIST, macKey, response);
            // On a non-"00" code, result[1] is stored as errorMsg and no JSON parsing is
            // attempted.
            if (!"00".equals(result[0])) {
                responseOrderSettleListBean.responseCode = result[0];
                responseOrderSettleListBean.errorMsg = result[1];
            } else {
                responseOrderSettleListBean.responseCode = result[0];
                // The settlement list is stored in a field named orderListBean, the same name the
                // order-list response uses, so code reading one response type must not assume the
                // other.
                responseOrderSettleListBean.orderListBean = JsonParser.getOrderSettleList(result[1]);
            }
        } catch (Exception e) {
            // Errors from either parser surface here as one ParseException with a fixed message.
            throw new ParseException("parse response data error");
        }
        return responseOrderSettleListBean;
    }
}
