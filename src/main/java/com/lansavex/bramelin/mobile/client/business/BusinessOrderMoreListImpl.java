/*
 * Fetches a further page of orders. The flow mirrors the order-list request but uses the
 * ORDER_MORE_LIST bitmap and fills orderMoreList through JsonParser.getOrderMoreList. send signs
 * the request in the logged-in MAC mode with req.macKey and passes that key to parse to check the
 * reply. Parser, index and JSON failures are all rethrown as ParseException.
 */
package com.lansavex.bramelin.mobile.client.business;

import com.lansavex.bramelin.mobile.client.bean.request.RequestOrderMoreListBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseOrderMoreListBean;
import com.lansavex.bramelin.mobile.client.core.SocketCore;
import com.lansavex.bramelin.mobile.client.frame.BusinessInterface;
import com.lansavex.bramelin.mobile.client.message.JsonParser;
import com.lansavex.bramelin.mobile.client.message.MobileMsgPackager;
import com.lansavex.bramelin.mobile.client.message.MobileMsgParser;
import com.lansavex.bramelin.mobile.client.message.ParseException;
import com.lansavex.bramelin.mobile.client.message.PhoneBitmap;
import com.lansavex.bramelin.mobile.client.message.PhoneMacMode;

/**
 * 更多订单列表查询请求
 */
public class BusinessOrderMoreListImpl
        extends BusinessInterface<ResponseOrderMoreListBean,
        RequestOrderMoreListBean> {

    /**
     * 更多订单列表查询-发送
     */
    @Override
    public ResponseOrderMoreListBean send(RequestOrderMoreListBean req) throws Exception{

        // Argument order matches the other logged-in requests: bitmap, operator code, login key,
        // field 4 data, field 5, two empty slots, MAC mode and MAC key, with the time and customer
        // number left null.
        byte[] request = MobileMsgPackager.makePhoneMsg(
        		PhoneBitmap.ORDER_MORE_LIST,
                req.operatorCode, req.loginKey, req.generateField4Data(), req.field5,
                null,	 null,
                PhoneMacMode.MSG_MAC_TYPE_LOGIN, req.macKey, null, null
        );

        byte[] response = SocketCore.send(request);

        // parse needs the same MAC key that signed the request, so it receives req.macKey.
        ResponseOrderMoreListBean receiveData = parse(req.macKey,response);

        return receiveData;
    }

    @Override
    protected ResponseOrderMoreListBean parse(String macKey,byte[] response) throws Exception{
        ResponseOrderMoreListBean receiveData = new ResponseOrderMoreListBean();
        try {
            String[] result = MobileMsgParser.parse(
                    PhoneMacMode.MSG_MAC_TYPE_LOGIN,
                    PhoneBitmap.ORDER_MORE_LIST,
                    macKey, response
            );

            // Only "00" means success. Any other code stores result[1] as errorMsg and skips the
            // JSON step.
            if (!"00".equals(result[0])) {
                receiveData.responseCode = result[0];
                receiveData.errorMsg = result[1];
            } else {
                receiveData.responseCode = result[0];
                // The JSON list is built only after a "00" code. An error reply leaves
                // orderMoreList at its default.
                receiveData.orderMoreList = JsonParser.getOrderMoreList(result[1]);
            }
        } catch (Exception e) {
            // Every failure in the block, from the parser, from result indexing or from JSON
            // conversion, ends as this ParseException.
            throw new ParseException("parse response data error");
        }

        return receiveData;
    }
}
