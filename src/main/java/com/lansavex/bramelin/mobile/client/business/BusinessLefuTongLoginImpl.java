/*
 * Logs a merchant in before any session key exists. send derives a MAC key from the current time
 * and packs the request in the not-logged-in MAC mode, adding that time and the customer number as
 * the last two arguments. It then hands the same key to parse, so the reply is checked against it.
 * A "00" reply is turned into the whole response bean by JsonParser.getLefuTongLogin.
 */
package com.lansavex.bramelin.mobile.client.business;

import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.client.bean.request.RequestLefuTongLoginBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseLefuTongLoginBean;
import com.lansavex.bramelin.mobile.client.core.SocketCore;
import com.lansavex.bramelin.mobile.client.frame.BusinessInterface;
import com.lansavex.bramelin.mobile.client.message.JsonParser;
import com.lansavex.bramelin.mobile.client.message.Md5;
import com.lansavex.bramelin.mobile.client.message.MobileMsgPackager;
import com.lansavex.bramelin.mobile.client.message.MobileMsgParser;
import com.lansavex.bramelin.mobile.client.message.ParseException;
import com.lansavex.bramelin.mobile.client.message.PhoneBitmap;
import com.lansavex.bramelin.mobile.client.message.PhoneMacMode;

public class BusinessLefuTongLoginImpl
        extends BusinessInterface<ResponseLefuTongLoginBean, RequestLefuTongLoginBean> {
	
	 /**
     * 商户登录请求-发送
     */
	@Override
	public ResponseLefuTongLoginBean send(RequestLefuTongLoginBean req) throws Exception {

		// The time is the millisecond clock as decimal text. This one string feeds both the key
		// derivation and the message, so both must use it.
		String time = String.valueOf(System.currentTimeMillis()); 
		MeA.i(time+"time");
		// The key depends only on the time string, so two requests made in the same millisecond
		// get the same key.
		String macKey = Md5.getTimeKey(time);
		byte[] request = MobileMsgPackager.makePhoneMsg(
				PhoneBitmap.LEFU_TONG_LOGIN,
				null, null, req.generateField4Data(), req.field5,
				null, null,
				PhoneMacMode.MSG_MAC_TYPE_UNLOGIN, macKey, time, req.getCustomer_num());
		MeA.i(new String(request,"UTF-8")+"--什么鬼");


		byte[] response = SocketCore.send(request);

		MeA.i(response+"--response---");
		
		// parse receives the locally derived key, not a field of the request bean as in the
		// logged-in calls.
		ResponseLefuTongLoginBean receiveData = parse(macKey, response);

		MeA.i(receiveData.toString()+"--登录返回--");
		return receiveData;
	}

    @Override
    protected ResponseLefuTongLoginBean parse(String macKey, byte[] response) throws Exception {
        ResponseLefuTongLoginBean receiveData = new ResponseLefuTongLoginBean();
        try {
            // 解析返回消息
            String[] result = MobileMsgParser.parse(
                    PhoneMacMode.MSG_MAC_TYPE_UNLOGIN,
                    PhoneBitmap.LEFU_TONG_LOGIN,
                    macKey, response
            );

            // On a non-"00" code only responseCode and errorMsg are filled. The other fields keep
            // the defaults of the new bean.
            if (!"00".equals(result[0])) {
                receiveData.responseCode = result[0];
                receiveData.errorMsg = result[1];
            } else {
            	// This replaces the bean created above. responseCode is therefore set on the new
            	// object afterwards, or it would be lost.
            	receiveData = JsonParser.getLefuTongLogin(result[1]);
            	receiveData.responseCode = result[0];
            }
        } catch (Exception e) {
        	  // Parser errors, index errors and JSON errors all surface as this same
        	  // ParseException.
        	  throw new ParseException("parse response data error");
        }
        return receiveData;
    }
}
