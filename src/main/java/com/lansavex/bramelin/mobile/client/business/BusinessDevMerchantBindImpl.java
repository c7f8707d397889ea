/*
 * Sends the PhoneBitmap.DEV_MERCHANT_BIND request and reads back only its response code. send
 * packs the RequestDevMerchantBean with the login MAC mode and macKey and sends it with
 * SocketCore.send. parse then decodes the reply under the same mode, bitmap and key.
 */
package com.lansavex.bramelin.mobile.client.business;

import com.lansavex.bramelin.mobile.client.bean.request.RequestDevMerchantBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseDevMerchantBean;
import com.lansavex.bramelin.mobile.client.core.SocketCore;
import com.lansavex.bramelin.mobile.client.frame.BusinessInterface;
import com.lansavex.bramelin.mobile.client.message.MobileMsgPackager;
import com.lansavex.bramelin.mobile.client.message.MobileMsgParser;
import com.lansavex.bramelin.mobile.client.message.ParseException;
import com.lansavex.bramelin.mobile.client.message.PhoneBitmap;
import com.lansavex.bramelin.mobile.client.message.PhoneMacMode;

public class BusinessDevMerchantBindImpl extends BusinessInterface<ResponseDevMerchantBean, RequestDevMerchantBean> {

    @Override
    public ResponseDevMerchantBean send(RequestDevMerchantBean req) throws Exception {
        byte[] request = MobileMsgPackager.makePhoneMsg(PhoneBitmap.DEV_MERCHANT_BIND,req.operatorCode,req.loginKey,
                req.generateField4Data(),req.field5, null, null, PhoneMacMode.MSG_MAC_TYPE_LOGIN ,
                req.macKey,null,null);

        byte[] response = SocketCore.send(request);

        ResponseDevMerchantBean responseDevMerchantBean = parse(req.macKey, response);
        return responseDevMerchantBean;
    }

    @Override
    protected ResponseDevMerchantBean parse(String macKey, byte[] response) throws Exception {
        ResponseDevMerchantBean responseDevMerchantBean = new ResponseDevMerchantBean();
        try{
            String[] result = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN, PhoneBitmap.DEV_MERCHANT_BIND, macKey, response);
            // Unlike the other handlers in this package, the code is stored without checking for
            // "00". This parse never sets errorMsg and ignores any further parsed elements, so
            // success or failure is visible only in responseCode.
            responseDevMerchantBean.responseCode = result[0];
        }catch (Exception e){
            // A parser failure or an empty result array ends here as a ParseException with a fixed
            // message.
            throw new ParseException("parse response data error");
        }
        return responseDevMerchantBean;
    }
}
