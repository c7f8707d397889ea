/*
 * Checks the login password. send packs the request with PhoneBitmap.CHECK_LOGIN_PWD, sends it
 * through SocketCore.send and decodes the reply in parse with the same req.macKey. The answer is a
 * status only: the response bean gets a code and, if that code is not "00", an error message.
 */
package com.bramelin.mobile.client.business;

import com.bramelin.mobile.client.bean.request.RequestCheckLoginPwdBean;
import com.bramelin.mobile.client.bean.response.ResponseCheckLoginPwdBean;
import com.bramelin.mobile.client.core1.SocketCore;
import com.bramelin.mobile.client.frame.BusinessInterface;
import com.bramelin.mobile.client.message.MobileMsgPackager;
import com.bramelin.mobile.client.message.MobileMsgParser;
import com.bramelin.mobile.client.message.ParseException;
import com.bramelin.mobile.client.message.PhoneBitmap;
import com.lansavex.bramelin.mobile.client.message.PhoneMacMode;

public class BusinessCheckLoginPwdImpl extends BusinessInterface<ResponseCheckLoginPwdBean,RequestCheckLoginPwdBean>{

	@Override
	public ResponseCheckLoginPwdBean send(RequestCheckLoginPwdBean req)
			throws Exception {
		// parse decodes the reply with the same bitmap and MAC mode passed here, so the two must
		// stay in step.
		byte[] request = MobileMsgPackager.makePhoneMsg(
				PhoneBitmap.CHECK_LOGIN_PWD, req.operatorCode, req.loginKey,
				req.generateField4Data(), req.field5, null, null,
				PhoneMacMode.MSG_MAC_TYPE_LOGIN, req.macKey, null, null);
		byte[] response =SocketCore.send(request);
		ResponseCheckLoginPwdBean responseCheckLoginPwdBean = parse(req.macKey, response);
		return responseCheckLoginPwdBean;
	}

	@Override
	protected ResponseCheckLoginPwdBean parse(String macKey, byte[] response)
			throws Exception {
		ResponseCheckLoginPwdBean responseCheckLoginPwdBean = new ResponseCheckLoginPwdBean();
		try{
			String[] result = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN, PhoneBitmap.CHECK_LOGIN_PWD,
					macKey, response);
			// Because the literal is the receiver of equals, a null code is also handled here as a
			// failure rather than raising an exception.
			if (!"00".equals(result[0])) {//if response-code is not 00,it is an error message
				responseCheckLoginPwdBean.responseCode =result[0] ;
				responseCheckLoginPwdBean.errorMsg = result[1];
			} else {
				// Success carries nothing beyond the code, so errorMsg keeps its default.
				responseCheckLoginPwdBean.responseCode = result[0];
			}
		}catch(Exception e){
			// Exceptions from the parser or from indexing result are both replaced by this
			// ParseException, and the original is not attached.
			throw new ParseException("parse response data error");
		}
		return responseCheckLoginPwdBean;
	}
}
