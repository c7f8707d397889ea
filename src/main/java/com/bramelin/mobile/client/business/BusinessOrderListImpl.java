/*
 * Requests an order list with the ORDER_LIST message type in the logged-in MAC mode. send packs
 * the request's session fields and field data, sends them through SocketCore.send, and passes the
 * request's macKey to parse. On code "00" the JSON in the second element becomes orderListBean
 * through JsonParser.getOrderList. Any other code keeps the code and error text.
 */
package com.bramelin.mobile.client.business;

import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.client.bean.request.RequestOrderListBean;
import com.bramelin.mobile.client.bean.response.ResponseOrderListBean;
import com.bramelin.mobile.client.core1.SocketCore;
import com.bramelin.mobile.client.frame.BusinessInterface;
import com.bramelin.mobile.client.message.JsonParser;
import com.bramelin.mobile.client.message.MobileMsgPackager;
import com.bramelin.mobile.client.message.MobileMsgParser;
import com.bramelin.mobile.client.message.ParseException;
import com.bramelin.mobile.client.message.PhoneBitmap;
import com.lansavex.bramelin.mobile.client.message.PhoneMacMode;

public class BusinessOrderListImpl extends BusinessInterface<ResponseOrderListBean, RequestOrderListBean> {

    @Override
    public ResponseOrderListBean send(RequestOrderListBean req) throws Exception {
        // operatorCode, loginKey and macKey must already be set on the request; the timestamp and
        // customer-number slots are null as in the other post-login calls.
        byte[] request = MobileMsgPackager.makePhoneMsg(PhoneBitmap.ORDER_LIST, req.operatorCode, req.loginKey, req.generateField4Data(), req
                .field5, null, null, PhoneMacMode.MSG_MAC_TYPE_LOGIN, req.macKey, null, null);
        byte[] response = SocketCore.send(request);
        ResponseOrderListBean responseOrderListBean = parse(req.macKey, response);
        return responseOrderListBean;
    }

    @Override
    protected ResponseOrderListBean parse(String macKey, byte[] response) throws Exception {
        ResponseOrderListBean responseOrderListBean = new ResponseOrderListBean();
        try {
            String[] result = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN, PhoneBitmap.ORDER_LIST, macKey, response);
            // A non-"00" code means result[1] is error text, so it is stored in errorMsg and not
            // handed to the JSON parser.
            if (!"00".equals(result[0])) {
                responseOrderListBean.responseCode = result[0];
                responseOrderListBean.errorMsg = result[1];
            } else {
                responseOrderListBean.responseCode = result[0];
                // The raw JSON is logged before parsing, so it still appears in the log if
                // JsonParser.getOrderList then fails.
                LefuLogger.info("json:" + result[1]);
                responseOrderListBean.orderListBean = JsonParser.getOrderList(result[1]);
            }
        } catch (Exception e) {
            // Failures from the message parser or the JSON parser both surface as this
            // ParseException with a fixed message.
            throw new ParseException("parse response data error");
        }
        return responseOrderListBean;
    }
}
