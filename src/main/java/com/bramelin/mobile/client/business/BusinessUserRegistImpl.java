/*
 * Registers a new user without a login session. send derives a MAC key from the current
 * millisecond time and builds a USER_REGIST message in unlogin mode, carrying that key and the
 * time. It sends the message through SocketCore.send and parses the reply with the same key. On
 * "00" only the response code is stored. Any other code also stores result[1] as errorMsg.
 */
package com.bramelin.mobile.client.business;

import com.bramelin.mobile.client.bean.request.RequestUserRegistBean;
import com.bramelin.mobile.client.bean.response.ResponseUserRegistBean;
import com.bramelin.mobile.client.core1.SocketCore;
import com.bramelin.mobile.client.frame.BusinessInterface;
import com.bramelin.mobile.client.message.Md5;
import com.bramelin.mobile.client.message.MobileMsgPackager;
import com.bramelin.mobile.client.message.MobileMsgParser;
import com.bramelin.mobile.client.message.ParseException;
import com.bramelin.mobile.client.message.PhoneBitmap;
import com.lansavex.bramelin.mobile.client.message.PhoneMacMode;

public class BusinessUserRegistImpl extends BusinessInterface<ResponseUserRegistBean, RequestUserRegistBean> {

	@Override
	public ResponseUserRegistBean send(RequestUserRegistBean req) throws Exception {
		// The time string feeds both the key and the message, so it is taken once for both.
		String time = String.valueOf(System.currentTimeMillis());
		String macKey = Md5.getTimeKey(time);
		byte[] request;

		// The registration details travel only in field 4 data and field 5. The operator code and
		// login key are null because no session exists yet.
		request = MobileMsgPackager.makePhoneMsg(PhoneBitmap.USER_REGIST, null, null, req.generateField4Data(), req.field5, null, null, PhoneMacMode.MSG_MAC_TYPE_UNLOGIN, macKey,
				time, null);

		byte[] response = SocketCore.send(request);
		ResponseUserRegistBean responseUserRegistBean = this.parse(macKey, response);
		return responseUserRegistBean;
	}

	@Override
	protected ResponseUserRegistBean parse(String macKey, byte[] response) throws Exception {
		ResponseUserRegistBean responseUserRegistBean = new ResponseUserRegistBean();
		try {
			String[] result = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_UNLOGIN, PhoneBitmap.USER_REGIST, macKey, response);
			if (!"00".equals(result[0])) {
				responseUserRegistBean.responseCode = result[0];
				responseUserRegistBean.errorMsg = result[1];
			} else {
				// A successful registration carries no payload that this parse reads; result[1] is
				// ignored here.
				responseUserRegistBean.responseCode = result[0];
			}
		} catch (Exception e) {
			// Any exception in the try is replaced by ParseException with a fixed message.
			throw new ParseException("parse response data error");
		}
		return responseUserRegistBean;
	}
}
