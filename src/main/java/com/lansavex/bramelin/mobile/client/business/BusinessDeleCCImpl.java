/*
 * Sends the PhoneBitmap.DELETE_CC request. send packs the RequestDeleCCBean with the login MAC
 * mode and macKey, sends it with SocketCore.send, and parse decodes the reply under the same mode,
 * bitmap and key. The response keeps result[0] as responseCode and, when that code is not "00",
 * result[1] as errorMsg.
 */
package com.lansavex.bramelin.mobile.client.business;

import com.lansavex.bramelin.mobile.client.bean.request.RequestDeleCCBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseDeleCCBean;
import com.lansavex.bramelin.mobile.client.core.SocketCore;
import com.lansavex.bramelin.mobile.client.frame.BusinessInterface;
import com.lansavex.bramelin.mobile.client.message.MobileMsgPackager;
import com.lansavex.bramelin.mobile.client.message.MobileMsgParser;
import com.lansavex.bramelin.mobile.client.message.PhoneBitmap;
import com.lansavex.bramelin.mobile.client.message.PhoneMacMode;

/**
 * Function:删除信用卡
 */
public class BusinessDeleCCImpl extends BusinessInterface<ResponseDeleCCBean, RequestDeleCCBean> {

    @Override
    public ResponseDeleCCBean send(RequestDeleCCBean req) throws Exception {

        byte[] request = MobileMsgPackager.makePhoneMsg(PhoneBitmap.DELETE_CC,req.operatorCode,req.loginKey,
                req.generateField4Data(),req.field5, null, null, PhoneMacMode.MSG_MAC_TYPE_LOGIN ,
                req.macKey,null,null);

        byte[] response = SocketCore.send(request);

        ResponseDeleCCBean responseDeleCCBean = parse(req.macKey, response);
        return responseDeleCCBean;
    }

    @Override
    protected ResponseDeleCCBean parse(String macKey, byte[] response) throws Exception {
        ResponseDeleCCBean responseDeleCCBean = new ResponseDeleCCBean();

        // There is no try block here, so parser exceptions reach the caller as thrown rather than
        // wrapped in ParseException.
        String[] result = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN, PhoneBitmap.DELETE_CC, macKey, response);
        if(!"00".equals(result[0])){
            responseDeleCCBean.responseCode = result[0];
            responseDeleCCBean.errorMsg = result[1];
        }else {
            responseDeleCCBean.responseCode = result[0];
        }
        return responseDeleCCBean;
    }
}
