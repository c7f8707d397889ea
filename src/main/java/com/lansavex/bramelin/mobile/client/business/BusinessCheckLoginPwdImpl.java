/*
 * Runs the PhoneBitmap.CHECK_LOGIN_PWD exchange. send packs the RequestCheckLoginPwdBean with MAC
 * mode MSG_MAC_TYPE_LOGIN and the request's macKey, sends it with SocketCore.send, and parse
 * decodes the reply with the same mode, bitmap and key. The outcome is carried by responseCode: on
 * "00" nothing else is read, and any other code also copies the second parsed element into
 * errorMsg.
 */
package com.lansavex.bramelin.mobile.client.business;

import com.lansavex.bramelin.mobile.client.bean.request.RequestCheckLoginPwdBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseCheckLoginPwdBean;
import com.lansavex.bramelin.mobile.client.core.SocketCore;
import com.lansavex.bramelin.mobile.client.frame.BusinessInterface;
import com.lansavex.bramelin.mobile.client.message.MobileMsgPackager;
import com.lansavex.bramelin.mobile.client.message.MobileMsgParser;
import com.lansavex.bramelin.mobile.client.message.ParseException;
import com.lansavex.bramelin.mobile.client.message.PhoneBitmap;
import com.lansavex.bramelin.mobile.client.message.PhoneMacMode;

/**
 *校验登录密码
 */
public class BusinessCheckLoginPwdImpl extends BusinessInterface<ResponseCheckLoginPwdBean, RequestCheckLoginPwdBean> {

    @Override
    public ResponseCheckLoginPwdBean send(RequestCheckLoginPwdBean req) throws Exception {

        byte[] request = MobileMsgPackager.makePhoneMsg(PhoneBitmap.CHECK_LOGIN_PWD,req.operatorCode,req.loginKey,
                req.generateField4Data(),req.field5, null, null, PhoneMacMode.MSG_MAC_TYPE_LOGIN ,
                req.macKey,null,null);

        byte[] response = SocketCore.send(request);

        ResponseCheckLoginPwdBean responseCheckLoginPwdBean = parse(req.macKey, response);
        return responseCheckLoginPwdBean;
    }

    @Override
    protected ResponseCheckLoginPwdBean parse(String macKey, byte[] response) throws Exception {
        ResponseCheckLoginPwdBean responseCheckLoginPwdBean = new ResponseCheckLoginPwdBean();
        try{
            String[] result = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN, PhoneBitmap.CHECK_LOGIN_PWD, macKey, response);
            if(!"00".equals(result[0])){
                responseCheckLoginPwdBean.responseCode = result[0];
                responseCheckLoginPwdBean.errorMsg = result[1];
            }else {
                responseCheckLoginPwdBean.responseCode = result[0];
            }
        }catch (Exception e){
            // Any exception in the try, such as a reply array with fewer than two elements under a
            // non-"00" code, is replaced by a ParseException with a fixed message that does not
            // carry the original exception.
            throw new ParseException("parse response data error");
        }
        return responseCheckLoginPwdBean;
    }
}
