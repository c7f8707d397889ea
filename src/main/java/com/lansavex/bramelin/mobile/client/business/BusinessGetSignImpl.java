/*
 * Runs the PhoneBitmap.GET_SIGN exchange. send packs the RequestGetSignBean with the login MAC
 * mode and macKey and sends it with SocketCore.send. parse uses MobileMsgParser.parseExt, which
 * yields raw bytes rather than strings. It reads the first two bytes as the response code and, on
 * "00", copies everything from index 3 onward into signpic.
 */
package com.lansavex.bramelin.mobile.client.business;

import com.lansavex.bramelin.mobile.client.bean.request.RequestGetSignBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseGetSignBean;
import com.lansavex.bramelin.mobile.client.core.SocketCore;
import com.lansavex.bramelin.mobile.client.frame.BusinessInterface;
import com.lansavex.bramelin.mobile.client.message.MobileMsgPackager;
import com.lansavex.bramelin.mobile.client.message.MobileMsgParser;
import com.lansavex.bramelin.mobile.client.message.ParseException;
import com.lansavex.bramelin.mobile.client.message.PhoneBitmap;
import com.lansavex.bramelin.mobile.client.message.PhoneMacMode;

/**
 *下载签名
 */
public class BusinessGetSignImpl extends BusinessInterface<ResponseGetSignBean, RequestGetSignBean> {

    @Override
    public ResponseGetSignBean send(RequestGetSignBean req) throws Exception {

        byte[] request = MobileMsgPackager.makePhoneMsg(PhoneBitmap.GET_SIGN,req.operatorCode,req.loginKey,
                req.generateField4Data(),req.field5, null, null, PhoneMacMode.MSG_MAC_TYPE_LOGIN,
                req.macKey, null,null);

        byte[] response = SocketCore.send(request);

        ResponseGetSignBean responseGetSignBean = parse(req.macKey, response);
        return responseGetSignBean;
    }

    @Override
    protected ResponseGetSignBean parse(String macKey, byte[] response) throws Exception {
        ResponseGetSignBean responseGetSignBean = new ResponseGetSignBean();
        try{
            byte[] result = MobileMsgParser.parseExt(PhoneMacMode.MSG_MAC_TYPE_LOGIN, PhoneBitmap.GET_SIGN, macKey, response);
            // The two code bytes are decoded with the platform default charset. A result shorter
            // than two bytes throws here and is reported as ParseException.
            String responseCode = new String(result, 0, 2);
            if(!"00".equals(responseCode)){
                responseGetSignBean.responseCode = responseCode;
            }else {
                responseGetSignBean.responseCode = responseCode;
                // Index 2 is skipped between the code and the data. For a 10-byte result, signpic
                // gets the 7 bytes at indexes 3 to 9. A result of exactly two bytes gives length
                // -1, so the allocation throws and ends in ParseException.
                byte[] signpic = new byte[result.length-3];
                System.arraycopy(result, 3, signpic, 0, result.length-3);
                responseGetSignBean.signpic = signpic;
            }
        }catch (Exception e){
            throw new ParseException("parse response data error");
        }

        return responseGetSignBean;
    }
}
