/*
 * Fetches the order list for the logged-in operator. send packs an ORDER_LIST request in the
 * logged-in MAC mode with req.macKey, sends it with SocketCore.send and passes the same key to
 * parse. parse reads the response code and, on "00", converts the JSON text in result[1] into
 * orderListBean through JsonParser.getOrderList. Any exception during parsing, including a JSON
 * conversion error, is rethrown as ParseException.
 */
package com.lansavex.bramelin.mobile.client.business;

import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.client.bean.request.RequestOrderListBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseOrderListBean;
import com.lansavex.bramelin.mobile.client.core.SocketCore;
import com.lansavex.bramelin.mobile.client.frame.BusinessInterface;
import com.lansavex.bramelin.mobile.client.message.JsonParser;
import com.lansavex.bramelin.mobile.client.message.MobileMsgPackager;
import com.lansavex.bramelin.mobile.client.message.MobileMsgParser;
import com.lansavex.bramelin.mobile.client.message.ParseException;
import com.lansavex.bramelin.mobile.client.message.PhoneBitmap;
import com.lansavex.bramelin.mobile.client.message.PhoneMacMode;

/**
 * 订单列表请求
 */
public class BusinessOrderListImpl
        extends BusinessInterface<ResponseOrderListBean,
        RequestOrderListBean> {

    /**
     * 订单列表请求-发送
     */
    @Override
    public ResponseOrderListBean send(RequestOrderListBean req) throws Exception{

        // The two null arguments are optional slots that this request does not fill. The trailing
        // nulls are the time and customer number used only by the not-logged-in login call.
        byte[] request = MobileMsgPackager.makePhoneMsg(
                PhoneBitmap.ORDER_LIST,
                req.operatorCode, req.loginKey, req.generateField4Data(), req.field5,
                null,	 null,
                PhoneMacMode.MSG_MAC_TYPE_LOGIN, req.macKey, null, null
        );

        byte[] response = SocketCore.send(request);

        // Reusing req.macKey keeps the reply check tied to the key that signed this request.
        ResponseOrderListBean receiveData = parse(req.macKey,response);

        return receiveData;
    }

    @Override
    protected ResponseOrderListBean parse(String macKey,byte[] response) throws Exception{
        ResponseOrderListBean receiveData = new ResponseOrderListBean();
        try {
            String[] result = MobileMsgParser.parse(
                    PhoneMacMode.MSG_MAC_TYPE_LOGIN,
                    PhoneBitmap.ORDER_LIST,
                    macKey, response
            );

            // Codes other than "00", including null, go to the error branch, and result[1] is read
            // as the message.
            if (!"00".equals(result[0])) {
                receiveData.responseCode = result[0];
                receiveData.errorMsg = result[1];
            } else {
                receiveData.responseCode = result[0];
                MeA.i("json:"+result[1]);
                // orderListBean is set only on success. After an error code it keeps the bean's
                // default.
                receiveData.orderListBean = JsonParser.getOrderList(result[1]);
            }
        } catch (Exception e) {
             // Replaces whatever was thrown with one ParseException carrying a fixed message.
             throw new ParseException("parse response data error");
        }

        return receiveData;
    }
}
