/*
 * Runs the PhoneBitmap.KC_ACCOUNT exchange. It sends through SocketCore.sendByPreConn, then
 * decodes the reply in parse with the same macKey. parse stores either the error text or result[1]
 * converted by hexStringToByte into msg8583.
 */
package com.bramelin.mobile.client.business;

import com.bramelin.mobile.client.bean.request.RequestTransBean;
import com.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.bramelin.mobile.client.core1.SocketCore;
import com.bramelin.mobile.client.frame.BusinessInterface;
import com.bramelin.mobile.client.message.MobileMsgPackager;
import com.bramelin.mobile.client.message.MobileMsgParser;
import com.bramelin.mobile.client.message.ParseException;
import com.bramelin.mobile.client.message.PhoneBitmap;
import com.lansavex.bramelin.mobile.client.message.PhoneMacMode;
import com.bramelin.mobile.iso8583.utils.ISO8583Utile;

public class BusinessKcAccountImol extends BusinessInterface<ResponseTransBean, RequestTransBean> {

	@Override
	public ResponseTransBean send(RequestTransBean req) throws Exception {
		// parse decodes the reply with the same KC_ACCOUNT bitmap and MSG_MAC_TYPE_LOGIN mode used
		// here, so the two must stay matched.
		byte[] request = MobileMsgPackager.makePhoneMsg(PhoneBitmap.KC_ACCOUNT,
				req.operatorCode, req.loginKey, req.generateField4Data(),
				req.field5, null, null, PhoneMacMode.MSG_MAC_TYPE_LOGIN,
				req.macKey, null, null);
		// Like the credit-card payback class, this goes through sendByPreConn rather than
		// SocketCore.send.
		byte[] response =SocketCore.sendByPreConn(request);
		ResponseTransBean responseTransBean = parse(req.macKey, response);
		return responseTransBean;
	}

	@Override
	protected ResponseTransBean parse(String macKey, byte[] response)
			throws Exception {
		ResponseTransBean responseTransBean =new ResponseTransBean();
		try{
			String[] result = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN, PhoneBitmap.KC_ACCOUNT,
					macKey, response);
			// A null code also lands here, because the literal is the receiver of equals.
			if (!"00".equals(result[0])) {//if response-code is not 00,it is an error message
				responseTransBean.responseCode=result[0];
				responseTransBean.errorMsg=result[1];
			} else {
				responseTransBean.responseCode=result[0];
				// msg8583 is filled only on the success path; after a failure it keeps its default
				// and errorMsg holds result[1].
				responseTransBean.msg8583 = ISO8583Utile.hexStringToByte(result[1]);
			}
		}catch(Exception e){
			// Exceptions from the parser, from indexing result or from hexStringToByte all reach
			// the caller as this ParseException with a fixed message.
			throw new ParseException("parse response data error");
		}
		return responseTransBean;
	}
}
