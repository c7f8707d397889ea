/*
 * Runs the PhoneBitmap.GET_RECHARGEAMOUNT exchange. send packs the RequestGetRecAmountBean with
 * the login MAC mode and macKey, sends it with SocketCore.send, and parse decodes the reply under
 * the same mode, bitmap and key. The reply has two levels of status. results[0] is the
 * message-level code, and only when it is "00" is results[1] read as a second code, returnCode.
 * orderID and amount are filled only when both codes are "00".
 */
package com.lansavex.bramelin.mobile.client.business;

import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.client.bean.request.RequestGetRecAmountBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseGetRecAmountBean;
import com.lansavex.bramelin.mobile.client.core.SocketCore;
import com.lansavex.bramelin.mobile.client.frame.BusinessInterface;
import com.lansavex.bramelin.mobile.client.message.MobileMsgPackager;
import com.lansavex.bramelin.mobile.client.message.MobileMsgParser;
import com.lansavex.bramelin.mobile.client.message.PhoneBitmap;
import com.lansavex.bramelin.mobile.client.message.PhoneMacMode;

public class BusinessGetRecAmountImpl extends BusinessInterface<ResponseGetRecAmountBean, RequestGetRecAmountBean> {

    @Override
    public ResponseGetRecAmountBean send(RequestGetRecAmountBean req) throws Exception {
        byte[] request = MobileMsgPackager.makePhoneMsg(PhoneBitmap.GET_RECHARGEAMOUNT, req.operatorCode, req.loginKey,
                req.generateField4Data(), req.field5, null, null, PhoneMacMode.MSG_MAC_TYPE_LOGIN,
                req.macKey, null, null);

        byte[] response = SocketCore.send(request);

        ResponseGetRecAmountBean responseGetRecAmountBean = parse(req.macKey, response);
        return responseGetRecAmountBean;
    }

    @Override
    protected ResponseGetRecAmountBean parse(String macKey, byte[] response) throws Exception {
        ResponseGetRecAmountBean responseGetRecAmountBean = new ResponseGetRecAmountBean();

        String[]   results = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN, PhoneBitmap.GET_RECHARGEAMOUNT, macKey, response);
        // Index 1 means different things depending on the first code: errorMsg when the first code
        // is not "00", returnCode when it is. No try block wraps this parsing, so exceptions
        // propagate unchanged.
        if(!"00".equals(results[0])){
            responseGetRecAmountBean.responseCode = results[0];
            responseGetRecAmountBean.errorMsg = results[1];
        }else {
            responseGetRecAmountBean.responseCode = results[0];
            responseGetRecAmountBean.returnCode = results[1];
            // For example, results {"00","05"} sets returnCode to "05" and leaves orderID and
            // amount unassigned. Results {"00","00",id,amt} fills all four fields.
            if("00".equals(results[1])){
                responseGetRecAmountBean.orderID = results[2];
                MeA.i("orderid:" + responseGetRecAmountBean.orderID);
                responseGetRecAmountBean.amount = results[3];
            }
        }

        return responseGetRecAmountBean;
    }
}
