/*
 * Deletes a credit card. send packs the request with PhoneBitmap.DELETE_CC, sends it through
 * SocketCore.send and has parse decode the reply with the same req.macKey. parse has no try block,
 * so parser and indexing exceptions propagate unchanged.
 */
package com.bramelin.mobile.client.business;

import com.bramelin.mobile.client.bean.request.RequestDeleCCBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseDeleCCBean;
import com.bramelin.mobile.client.core1.SocketCore;
import com.bramelin.mobile.client.frame.BusinessInterface;
import com.bramelin.mobile.client.message.MobileMsgPackager;
import com.bramelin.mobile.client.message.MobileMsgParser;
import com.bramelin.mobile.client.message.PhoneBitmap;
import com.lansavex.bramelin.mobile.client.message.PhoneMacMode;

/**
	 * Delete credit card
	 *
	 */
public class BusinessDeleCCImpl extends BusinessInterface<ResponseDeleCCBean,RequestDeleCCBean>{

	@Override
	public ResponseDeleCCBean send(RequestDeleCCBean req) throws Exception {
		// DELETE_CC and MSG_MAC_TYPE_LOGIN must match the values given to MobileMsgParser.parse in
		// parse.
		byte[] request = MobileMsgPackager.makePhoneMsg(PhoneBitmap.DELETE_CC,
				req.operatorCode, req.loginKey, req.generateField4Data(),
				req.field5, null, null, PhoneMacMode.MSG_MAC_TYPE_LOGIN,
				req.macKey, null, null);
		byte[] response = SocketCore.send(request);
		ResponseDeleCCBean responseDeleCCBean = parse(req.macKey, response);
		return responseDeleCCBean;
	}

	@Override
	protected ResponseDeleCCBean parse(String macKey, byte[] response)
			throws Exception {
		ResponseDeleCCBean responseDeleCCBean = new ResponseDeleCCBean();
		String[] result = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN, PhoneBitmap.DELETE_CC,
				macKey, response);
		// A null code also takes this branch, and result[1] must then exist or an
		// ArrayIndexOutOfBoundsException reaches the caller.
		if (!"00".equals(result[0])) {//if response-code is not 00,it is an error message
			responseDeleCCBean.responseCode= result[0];
			responseDeleCCBean.errorMsg = result[1];
		} else {
			// Success stores only the code, so errorMsg is left at its default.
			responseDeleCCBean.responseCode= result[0];
		}
		return responseDeleCCBean;
	}
}
