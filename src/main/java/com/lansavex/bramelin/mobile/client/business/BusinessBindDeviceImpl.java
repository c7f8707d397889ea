/*
 * Runs the device-binding exchange under PhoneBitmap.DEVICE_BIND. send packs the
 * RequestBindDeviceBean with MAC mode MSG_MAC_TYPE_LOGIN and the request's macKey, passes the
 * request length to MeA.i, sends the bytes with SocketCore.send, and has parse decode the reply
 * with the same mode, bitmap and key. The result keeps only the response code, plus the second
 * parsed element as errorMsg when that code is not "00".
 */
package com.lansavex.bramelin.mobile.client.business;

import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.client.bean.request.RequestBindDeviceBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseBindDeviceBean;
import com.lansavex.bramelin.mobile.client.core.SocketCore;
import com.lansavex.bramelin.mobile.client.frame.BusinessInterface;
import com.lansavex.bramelin.mobile.client.message.MobileMsgPackager;
import com.lansavex.bramelin.mobile.client.message.MobileMsgParser;
import com.lansavex.bramelin.mobile.client.message.ParseException;
import com.lansavex.bramelin.mobile.client.message.PhoneBitmap;
import com.lansavex.bramelin.mobile.client.message.PhoneMacMode;

/**
 * Function:设备绑定
 */
public class BusinessBindDeviceImpl extends BusinessInterface<ResponseBindDeviceBean, RequestBindDeviceBean> {

    /**
     * Device binding. The length of the packed request is logged before it is sent, and the
     * reply is parsed with the same MAC key.
     */
    @Override
    public ResponseBindDeviceBean send(RequestBindDeviceBean req) throws Exception {

        byte[] request = MobileMsgPackager.makePhoneMsg(PhoneBitmap.DEVICE_BIND,req.operatorCode,req.loginKey,
                req.generateField4Data(),req.field5, null, null, PhoneMacMode.MSG_MAC_TYPE_LOGIN,
                req.macKey, null,null);
        MeA.i("request length====" + request.length);
        byte[] response = SocketCore.send(request);

        ResponseBindDeviceBean responseBindDeviceBean = parse(req.macKey, response);
        return responseBindDeviceBean;
    }

    @Override
    protected ResponseBindDeviceBean parse(String macKey, byte[] response) throws Exception {
        ResponseBindDeviceBean responseBindDeviceBean = new ResponseBindDeviceBean();
        try{
            String[] result = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN, PhoneBitmap.DEVICE_BIND, macKey, response);
            if(!"00".equals(result[0])){
                responseBindDeviceBean.responseCode = result[0];
                responseBindDeviceBean.errorMsg = result[1];
            }else{
                // A "00" reply carries nothing beyond the code into the bean, and this branch does
                // not assign errorMsg.
                responseBindDeviceBean.responseCode = result[0];
            }
        }catch (Exception e){
            // A reply array with no second element on the error branch also ends here, as a
            // ParseException with a fixed message.
            throw new ParseException("parse response data error");
        }
        return responseBindDeviceBean;
    }
}
