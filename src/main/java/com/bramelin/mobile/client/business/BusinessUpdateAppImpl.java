/*
 * Checks for an app update for a logged-in operator. send builds an UPDATE_APP message with the
 * operator code, login key, field 4 data and field 5, MACs it in login mode with req.macKey, and
 * sends it through SocketCore.send. parse reads the reply with the same key. On "00" it hands the
 * payload to the response bean's own parse method.
 */
package com.bramelin.mobile.client.business;

import com.bramelin.mobile.client.bean.request.RequestUpdateAppBean;
import com.bramelin.mobile.client.bean.response.ResponseUpdateAppBean;
import com.bramelin.mobile.client.core1.SocketCore;
import com.bramelin.mobile.client.frame.BusinessInterface;
import com.bramelin.mobile.client.message.MobileMsgPackager;
import com.bramelin.mobile.client.message.MobileMsgParser;
import com.bramelin.mobile.client.message.ParseException;
import com.bramelin.mobile.client.message.PhoneBitmap;
import com.lansavex.bramelin.mobile.client.message.PhoneMacMode;

public class BusinessUpdateAppImpl extends BusinessInterface<ResponseUpdateAppBean, RequestUpdateAppBean> {
	@Override
	public ResponseUpdateAppBean send(RequestUpdateAppBean req) throws Exception {
		// No purchase time or clock value is passed; the session macKey from the request signs the
		// message.
		byte[] request = MobileMsgPackager.makePhoneMsg(PhoneBitmap.UPDATE_APP, req.operatorCode, req.loginKey, req.generateField4Data(), req.field5, null, null,
				PhoneMacMode.MSG_MAC_TYPE_LOGIN, req.macKey, null, null);
		byte[] response = SocketCore.send(request);
		ResponseUpdateAppBean responseUpdateAppBean = this.parse(req.macKey, response);
		return responseUpdateAppBean;
	}

	@Override
	protected ResponseUpdateAppBean parse(String macKey, byte[] response) throws Exception {
		ResponseUpdateAppBean responseUpdateAppBean = new ResponseUpdateAppBean();
		try {
			String[] result = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN, PhoneBitmap.UPDATE_APP, macKey, response);
			// Only responseCode is set for a code other than "00"; result[1] is not read on this
			// path.
			if (!"00".equals(result[0])) {
				responseUpdateAppBean.responseCode = result[0];
			} else {
				responseUpdateAppBean.responseCode = result[0];
				// On success, ResponseUpdateAppBean.parse fills the bean's own fields from the
				// payload string.
				responseUpdateAppBean.parse(result[1]);
			}
		} catch (Exception e) {
			// Any failure here, including one thrown by the bean's own parse, becomes
			// ParseException.
			throw new ParseException("parse response data error");
		}
		return responseUpdateAppBean;
	}

}
