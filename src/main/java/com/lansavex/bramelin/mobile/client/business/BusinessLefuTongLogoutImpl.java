/*
 * Sends a LEFU_TONG_LOGOUT request in the logged-in MAC mode with the caller's MAC key, and
 * reports back only the response code. Unlike the sibling parse methods, parse reads nothing but
 * result[0] and makes no "00" check. A failed logout therefore leaves errorMsg unset, and callers
 * must judge the outcome from responseCode alone. Any exception while parsing is rethrown as
 * ParseException.
 */
package com.lansavex.bramelin.mobile.client.business;

import com.lansavex.bramelin.mobile.client.bean.request.RequestLefuTongLogoutBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseLefuTongLogoutBean;
import com.lansavex.bramelin.mobile.client.core.SocketCore;
import com.lansavex.bramelin.mobile.client.frame.BusinessInterface;
import com.lansavex.bramelin.mobile.client.message.MobileMsgPackager;
import com.lansavex.bramelin.mobile.client.message.MobileMsgParser;
import com.lansavex.bramelin.mobile.client.message.ParseException;
import com.lansavex.bramelin.mobile.client.message.PhoneBitmap;
import com.lansavex.bramelin.mobile.client.message.PhoneMacMode;

public class BusinessLefuTongLogoutImpl
        extends BusinessInterface<ResponseLefuTongLogoutBean,RequestLefuTongLogoutBean> {

    /**
     * 商户登出请求-发送
     */
    @Override
    public ResponseLefuTongLogoutBean send(RequestLefuTongLogoutBean req) throws Exception{
        // The sixth and seventh arguments stay null, and the last two are left null because they
        // are only filled by the not-logged-in login call.
        byte[] request = MobileMsgPackager.makePhoneMsg(
                PhoneBitmap.LEFU_TONG_LOGOUT,
                req.operatorCode, req.loginKey, req.generateField4Data(), req.field5,
                null, null,
        		PhoneMacMode.MSG_MAC_TYPE_LOGIN, req.macKey, null, null
        );

        byte[] response = SocketCore.send(request);

        // The reply must be checked with the same MAC key that signed the request, so req.macKey
        // is passed on.
        ResponseLefuTongLogoutBean receiveData = parse(req.macKey, response);

        return receiveData;
    }

    @Override
    protected ResponseLefuTongLogoutBean parse(String macKey, byte[] response) throws Exception{
        ResponseLefuTongLogoutBean receiveData = new ResponseLefuTongLogoutBean();
        try{
        // 解析返回消息
        receiveData.responseCode = MobileMsgParser.parse(
                PhoneMacMode.MSG_MAC_TYPE_LOGIN,
                PhoneBitmap.LEFU_TONG_LOGOUT,
                macKey, response
        )[0];

        } catch (Exception e) {
            throw new ParseException("parse response data error");
        }

        return receiveData;
    }
}
