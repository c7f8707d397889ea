/*
 * Runs the PhoneBitmap.CREDIT_CARD_PAY_BACK exchange. Unlike send in the balance-search class, it
 * goes through SocketCore.sendByPreConn rather than SocketCore.send. parse then decodes the reply
 * with the same macKey and stores either the error text or the hex-decoded ISO 8583 bytes.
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

public class BusinessCCPBImpl extends BusinessInterface<ResponseTransBean, RequestTransBean> {

	@Override
	public ResponseTransBean send(RequestTransBean req) throws Exception {
		// The bitmap and MAC mode passed here must equal those given to MobileMsgParser.parse
		// below, because the reply is checked with the same pair and req.macKey.
		byte[] request = MobileMsgPackager.makePhoneMsg(PhoneBitmap.CREDIT_CARD_PAY_BACK,
				req.operatorCode, req.loginKey, req.generateField4Data(),
				req.field5, null, null, PhoneMacMode.MSG_MAC_TYPE_LOGIN,
				req.macKey, null, null);
		// sendByPreConn is used here where most of the other transaction classes call
		// SocketCore.send.
		byte[] response = SocketCore.sendByPreConn(request);
		ResponseTransBean rtb = parse(req.macKey, response);
		return rtb;
	}

	@Override
	protected ResponseTransBean parse(String macKey, byte[] response)
			throws Exception {
		ResponseTransBean responseTransBean = new ResponseTransBean();
		try{
			String[] result = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN, PhoneBitmap.CREDIT_CARD_PAY_BACK, macKey, response);
			// A null code also takes this branch, since "00".equals(null) is false.
			if (!"00".equals(result[0])) {//if response-code is not 00,it is an error message
				responseTransBean.responseCode = result[0];
				responseTransBean.errorMsg = result[1];
			} else {
				responseTransBean.responseCode = result[0];
				// msg8583 is filled only on success; on failure result[1] is kept as errorMsg
				// instead.
				responseTransBean.msg8583 = ISO8583Utile.hexStringToByte(result[1]);
			}
		}catch(Exception e)
		{
			// Whatever goes wrong in the try block, the caller receives only this ParseException
			// with its fixed text.
			throw new ParseException("parse response data error");
		}
		return responseTransBean;
	}

}
