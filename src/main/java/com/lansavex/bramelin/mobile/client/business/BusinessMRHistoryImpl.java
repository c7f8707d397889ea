/*
 * Queries the recharge history of the logged-in operator. send packs a GET_MR_HISTORY request with
 * the operator code, login key and MAC key, and parse verifies the reply with the same key. On
 * success parse builds the list through JsonParser.getMRHistoryList. parse has no try block, so
 * exceptions from the parser or the JSON step reach the caller as thrown rather than wrapped in
 * ParseException.
 */
package com.lansavex.bramelin.mobile.client.business;

import com.lansavex.bramelin.mobile.client.bean.request.RequestMRHistoryBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseMRHistoryBean;
import com.lansavex.bramelin.mobile.client.core.SocketCore;
import com.lansavex.bramelin.mobile.client.frame.BusinessInterface;
import com.lansavex.bramelin.mobile.client.message.JsonParser;
import com.lansavex.bramelin.mobile.client.message.MobileMsgPackager;
import com.lansavex.bramelin.mobile.client.message.MobileMsgParser;
import com.lansavex.bramelin.mobile.client.message.PhoneBitmap;
import com.lansavex.bramelin.mobile.client.message.PhoneMacMode;

/**
 * 充值记录查询请求
 */
public class BusinessMRHistoryImpl
        extends BusinessInterface<ResponseMRHistoryBean,
        RequestMRHistoryBean> {

    /**
     * 充值记录查询-发送
     */
    @Override
    public ResponseMRHistoryBean send(RequestMRHistoryBean req) throws Exception {

        byte[] request = MobileMsgPackager.makePhoneMsg(
                PhoneBitmap.GET_MR_HISTORY,
                req.operatorCode, req.loginKey, req.generateField4Data(), req.field5,
                null,	 null,
                PhoneMacMode.MSG_MAC_TYPE_LOGIN, req.macKey, null, null
        );

        byte[] response = SocketCore.send(request);

        // The MAC key from the request is reused so that the reply is checked under the key that
        // signed it.
        ResponseMRHistoryBean receiveData = parse(req.macKey, response);

        return receiveData;
    }

    @Override
    protected ResponseMRHistoryBean parse(String macKey, byte[] response) throws Exception{
        ResponseMRHistoryBean receiveData = new ResponseMRHistoryBean();
        // 解析返回消息
        String[] result = MobileMsgParser.parse(
                        PhoneMacMode.MSG_MAC_TYPE_LOGIN,
                        PhoneBitmap.GET_MR_HISTORY,
                macKey, response
        );

        // Any code other than "00" is treated as an error, and result[1] is taken as its message.
        if (!"00".equals(result[0])) {
            receiveData.responseCode = result[0];
            receiveData.errorMsg = result[1];
        } else {
            receiveData.responseCode = result[0];
            // The list is built only on "00". On an error code mrHistoryList keeps the default the
            // bean gives it.
            receiveData.mrHistoryList =JsonParser.getMRHistoryList(result[1]);
        }

        return receiveData;
    }
}
