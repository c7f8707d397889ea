/*
 * Runs the balance-search exchange. send packs the request bean with PhoneBitmap.BALANCE_SEARCH,
 * sends it through SocketCore.send and hands the reply bytes to parse with the same req.macKey.
 * parse fills a ResponseTransBean with either the error text or the ISO 8583 payload as bytes.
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

public class BusinessBSImpl extends BusinessInterface<ResponseTransBean, RequestTransBean> {

	@Override
	public ResponseTransBean send(RequestTransBean req) throws Exception {
		// The bitmap constant and MSG_MAC_TYPE_LOGIN used here are the same pair that parse hands
		// to MobileMsgParser.parse, so a change to one side must be made on the other as well.
		byte[] request = MobileMsgPackager.makePhoneMsg(
				PhoneBitmap.BALANCE_SEARCH, req.operatorCode, req.loginKey,
				req.generateField4Data(), req.field5, null, null,
				PhoneMacMode.MSG_MAC_TYPE_LOGIN, req.macKey, null, null);
		byte[] response =SocketCore.send(request);
		ResponseTransBean responseTransBean = parse(req.macKey, response);
		return responseTransBean;
	}

	@Override
	protected ResponseTransBean parse(String macKey, byte[] response)
			throws Exception {
		ResponseTransBean responseTransBean = new ResponseTransBean();
		try{
			String[] result = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN, PhoneBitmap.BALANCE_SEARCH,
					macKey, response);
			// A null code also lands in this branch, because the literal "00" is the receiver of
			// equals and returns false rather than throwing.
			if (!"00".equals(result[0])) {//if response-code is not 00,it is an error message
				responseTransBean.responseCode = result[0];
				responseTransBean.errorMsg = result[1];
			} else {
				responseTransBean.responseCode = result[0];
				// Only this branch fills msg8583, so after a failure code it keeps the bean's
				// default and errorMsg carries result[1] instead.
				responseTransBean.msg8583 = ISO8583Utile.hexStringToByte(result[1]);
			}
		}catch(Exception e){
			// Any exception raised in the try block, whether from the parser, from indexing
			// result, or from hexStringToByte, reaches the caller only as this ParseException with
			// a fixed message.
			throw new ParseException("parse response data error");
		}
		return responseTransBean;
	}

}
