/*
 * Runs the PhoneBitmap.GET_CARDINFO exchange. send packs the RequestCardInfoBean with the login
 * MAC mode and macKey, sends it with SocketCore.send, and parse decodes the reply with the same
 * mode, bitmap and key. On code "00" the parsed array must hold at least five elements, and the
 * third to fifth fill result, bankNo and bankName. Otherwise the second element becomes errorMsg.
 */
package com.lansavex.bramelin.mobile.client.business;

import com.lansavex.bramelin.mobile.client.bean.request.RequestCardInfoBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseCardInfoBean;
import com.lansavex.bramelin.mobile.client.core.SocketCore;
import com.lansavex.bramelin.mobile.client.frame.BusinessInterface;
import com.lansavex.bramelin.mobile.client.message.MobileMsgPackager;
import com.lansavex.bramelin.mobile.client.message.MobileMsgParser;
import com.lansavex.bramelin.mobile.client.message.PhoneBitmap;
import com.lansavex.bramelin.mobile.client.message.PhoneMacMode;

public class BusinessCardInfoImpl extends BusinessInterface<ResponseCardInfoBean, RequestCardInfoBean> {

    @Override
    public ResponseCardInfoBean send(RequestCardInfoBean req) throws Exception {
        byte[] request = MobileMsgPackager.makePhoneMsg(PhoneBitmap.GET_CARDINFO, req.operatorCode, req.loginKey,
                req.generateField4Data(), req.field5, null, null, PhoneMacMode.MSG_MAC_TYPE_LOGIN,
                req.macKey, null, null);
        byte[] response = SocketCore.send(request);
        ResponseCardInfoBean responseCardInfoBean = parse(req.macKey, response);
        return responseCardInfoBean;
    }

    @Override
    protected ResponseCardInfoBean parse(String macKey, byte[] response) throws Exception {
        ResponseCardInfoBean responseCardInfoBean = new ResponseCardInfoBean();

        // Unlike most handlers here, parse has no try block. Whatever MobileMsgParser.parse
        // throws, or an index error from a shorter array, reaches the caller unchanged.
        String[] result = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN, PhoneBitmap.GET_CARDINFO, macKey, response);
        if(!"00".equals(result[0])){
            responseCardInfoBean.responseCode = result[0];
            responseCardInfoBean.errorMsg = result[1];
        }else{
            responseCardInfoBean.responseCode = result[0];
            // On success result[1] is skipped; the card details start at index 2.
            responseCardInfoBean.result = result[2];
            responseCardInfoBean.bankNo = result[3];
            responseCardInfoBean.bankName = result[4];
        }
        return responseCardInfoBean;
    }
}
