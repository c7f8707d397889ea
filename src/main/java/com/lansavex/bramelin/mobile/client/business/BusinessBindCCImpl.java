/*
 * Runs the PhoneBitmap.BIND_CC exchange. send packs the RequestBindCCBean with MAC mode
 * MSG_MAC_TYPE_LOGIN and the request's macKey, sends it with SocketCore.send, and parse decodes
 * the reply under the same mode, bitmap and key. A response code of "00" makes the second parsed
 * element JSON text, which JsonParser turns into creditCardBeanList. Any other code leaves the
 * list unassigned and stores that element as errorMsg.
 */
package com.lansavex.bramelin.mobile.client.business;

import com.lansavex.bramelin.mobile.client.bean.request.RequestBindCCBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseBindCCBean;
import com.lansavex.bramelin.mobile.client.core.SocketCore;
import com.lansavex.bramelin.mobile.client.frame.BusinessInterface;
import com.lansavex.bramelin.mobile.client.message.JsonParser;
import com.lansavex.bramelin.mobile.client.message.MobileMsgPackager;
import com.lansavex.bramelin.mobile.client.message.MobileMsgParser;
import com.lansavex.bramelin.mobile.client.message.ParseException;
import com.lansavex.bramelin.mobile.client.message.PhoneBitmap;
import com.lansavex.bramelin.mobile.client.message.PhoneMacMode;

public class BusinessBindCCImpl extends BusinessInterface<ResponseBindCCBean, RequestBindCCBean> {

    @Override
    public ResponseBindCCBean send(RequestBindCCBean req) throws Exception {

        byte[] request = MobileMsgPackager.makePhoneMsg(PhoneBitmap.BIND_CC,req.operatorCode,req.loginKey,
                req.generateField4Data(),req.field5,null, null, PhoneMacMode.MSG_MAC_TYPE_LOGIN ,
                req.macKey,null,null);

        byte[] response = SocketCore.send(request);

        ResponseBindCCBean responseBindCCBean = parse(req.macKey, response);
        return responseBindCCBean;
    }

    @Override
    protected ResponseBindCCBean parse(String macKey, byte[] response) throws Exception {
        ResponseBindCCBean responseBindCCBean = new ResponseBindCCBean();
        try{
            String[] result = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN, PhoneBitmap.BIND_CC, macKey, response);
            if(!"00".equals(result[0])){
                responseBindCCBean.errorMsg = result[1];
                responseBindCCBean.responseCode = result[0];
            }else {
                responseBindCCBean.responseCode = result[0];
                // Errors from JsonParser are caught below, so malformed list data is reported the
                // same way as a malformed message: a ParseException whose fixed text does not
                // carry the original exception.
                responseBindCCBean.creditCardBeanList = JsonParser.getCreditCardBeanList(result[1]);
            }
        }catch (Exception e){
            throw new ParseException("parse response data error");
        }
        return responseBindCCBean;
    }
}
