/*
 * Fetches a state list without a login session. send derives a MAC key from the current
 * millisecond time and builds a FIND_STATE_LIST message in unlogin mode, carrying that key and the
 * time string. It sends the message through SocketCore.send and passes the reply to parse with the
 * same key. On "00", parse hands the payload text to JsonParser.getStateList and stores the result
 * in stateInfo. Otherwise it keeps the server's error text.
 */
package com.bramelin.mobile.client.business;

import com.bramelin.mobile.client.bean.request.RequestStateInfoBean;
import com.bramelin.mobile.client.bean.response.ResponseStateInfoBean;
import com.bramelin.mobile.client.core1.SocketCore;
import com.bramelin.mobile.client.frame.BusinessInterface;
import com.bramelin.mobile.client.message.JsonParser;
import com.bramelin.mobile.client.message.Md5;
import com.bramelin.mobile.client.message.MobileMsgPackager;
import com.bramelin.mobile.client.message.MobileMsgParser;
import com.bramelin.mobile.client.message.ParseException;
import com.bramelin.mobile.client.message.PhoneBitmap;
import com.lansavex.bramelin.mobile.client.message.PhoneMacMode;

public class BusinessStateInfoImpl extends BusinessInterface<ResponseStateInfoBean, RequestStateInfoBean> {
	@Override
	public ResponseStateInfoBean send(RequestStateInfoBean req) throws Exception {
		// The key and the time sent in the message both come from this one string, so they always
		// match.
		String time = String.valueOf(System.currentTimeMillis());
		String macKey = Md5.getTimeKey(time);
		byte[] request = MobileMsgPackager.makePhoneMsg(PhoneBitmap.FIND_STATE_LIST, null, null, req.generateField4Data(), req.field5, null, null,
				PhoneMacMode.MSG_MAC_TYPE_UNLOGIN, macKey, time, null);
		byte[] response = SocketCore.send(request);
		ResponseStateInfoBean responseStateInfoBean = this.parse(macKey, response);
		return responseStateInfoBean;
	}

	@Override
	protected ResponseStateInfoBean parse(String macKey, byte[] response) throws Exception {
		ResponseStateInfoBean responseStateInfoBean = new ResponseStateInfoBean();
		try {
			String[] result = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_UNLOGIN, PhoneBitmap.FIND_STATE_LIST, macKey, response);
			// result[0] is the response code. result[1] is error text when the code is not "00",
			// and the list payload when it is.
			if (!"00".equals(result[0])) {
				responseStateInfoBean.responseCode = result[0];
				responseStateInfoBean.errorMsg = result[1];
			} else {
				responseStateInfoBean.responseCode = result[0];
				responseStateInfoBean.stateInfo = JsonParser.getStateList(result[1]);
			}
		} catch (Exception e) {
			// A failure in the MAC check, the array access or JsonParser.getStateList all surface
			// as the same ParseException.
			throw new ParseException("parse response data error");
		}
		return responseStateInfoBean;
	}

}
