/*
 * Sends the LefuTong login request over SocketCore and turns the reply into a
 * ResponseLefuTongLoginBean. No session key exists before login, so send builds a one-off MAC key
 * from a millisecond timestamp and packs the message in the unlogin MAC mode. It then hands that
 * same key to parse for the reply. parse splits the reply into a response code and payload: on
 * "00" it maps the JSON payload into a new bean, otherwise it keeps the code and error text.
 */
package com.bramelin.mobile.client.business;

import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.client.bean.request.RequestLefuTongLoginBean;
import com.bramelin.mobile.client.bean.response.ResponseLefuTongLoginBean;
import com.bramelin.mobile.client.core1.SocketCore;
import com.bramelin.mobile.client.frame.BusinessInterface;
import com.bramelin.mobile.client.message.JsonParser;
import com.bramelin.mobile.client.message.Md5;
import com.bramelin.mobile.client.message.MobileMsgPackager;
import com.bramelin.mobile.client.message.MobileMsgParser;
import com.bramelin.mobile.client.message.ParseException;
import com.bramelin.mobile.client.message.PhoneBitmap;
import com.lansavex.bramelin.mobile.client.message.PhoneMacMode;

public class BusinessLefuTongLoginImpl extends BusinessInterface<ResponseLefuTongLoginBean, RequestLefuTongLoginBean> {

    @Override
    public ResponseLefuTongLoginBean send(RequestLefuTongLoginBean req) throws Exception {
        // Not logged in yet: the MAC key is derived from the current time
        String time = String.valueOf(System.currentTimeMillis());
        LefuLogger.info(time + "time");
        // The timestamp is read once into a local, so the value that builds the key is the same
        // one written into the message below. Reading the clock twice could yield two different
        // milliseconds.
        String macKey = Md5.getTimeKey(time);
        // Unlike the post-login calls, operatorCode and loginKey are null here, and the last two
        // arguments carry the timestamp and the customer number.
        byte[] request = MobileMsgPackager.makePhoneMsg(PhoneBitmap.LEFU_TONG_LOGIN, null, null, req.generateField4Data(), req.field5, null,
                null, PhoneMacMode.MSG_MAC_TYPE_UNLOGIN, macKey, time, req.getCustomer_num());
        LefuLogger.info(new String(request, "UTF-8") + "--什么鬼");

        byte[] response = SocketCore.send(request);
        LefuLogger.info(response + "--response---");

        ResponseLefuTongLoginBean responseLefuTongLoginBean = parse(macKey, response);
        LefuLogger.info(responseLefuTongLoginBean.toString() + "--登录返回--");
        return responseLefuTongLoginBean;
    }

    @Override
    protected ResponseLefuTongLoginBean parse(String macKey, byte[] response) throws Exception {
        ResponseLefuTongLoginBean responseLefuTongLoginBean = new ResponseLefuTongLoginBean();
        try {
            String[] result = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_UNLOGIN, PhoneBitmap.LEFU_TONG_LOGIN, macKey, response);
            // Any code other than "00" takes this branch, where result[1] is read as plain error
            // text rather than JSON.
            if (!"00".equals(result[0])) {
                responseLefuTongLoginBean.responseCode = result[0];
                responseLefuTongLoginBean.errorMsg = result[1];
            } else {
                // The bean built by JsonParser replaces the empty one created above, so
                // responseCode has to be set after this assignment or it would be lost.
                responseLefuTongLoginBean = JsonParser.getLefuTongLogin(result[1]);
                responseLefuTongLoginBean.responseCode = result[0];

            }
        } catch (Exception e) {
            // Any failure inside, such as a short result array or bad JSON, reaches the caller as
            // a ParseException with a fixed message.
            throw new ParseException("parse response data error");
        }
        return responseLefuTongLoginBean;
    }

}
