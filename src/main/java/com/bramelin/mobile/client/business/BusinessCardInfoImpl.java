/*
 * Queries card information. send packs the request with PhoneBitmap.GET_CARDINFO, sends it through
 * SocketCore.send and passes the reply with req.macKey to parse. parse has no try block, so
 * exceptions from MobileMsgParser.parse or from reading result reach the caller unchanged instead
 * of as a ParseException.
 */
package com.bramelin.mobile.client.business;

import com.bramelin.mobile.client.bean.request.RequestCardInfoBean;
import com.bramelin.mobile.client.bean.response.ResponseCardInfoBean;
import com.bramelin.mobile.client.core1.SocketCore;
import com.bramelin.mobile.client.frame.BusinessInterface;
import com.bramelin.mobile.client.message.MobileMsgPackager;
import com.bramelin.mobile.client.message.MobileMsgParser;
import com.bramelin.mobile.client.message.PhoneBitmap;
import com.lansavex.bramelin.mobile.client.message.PhoneMacMode;

public class BusinessCardInfoImpl extends BusinessInterface<ResponseCardInfoBean,RequestCardInfoBean> {

	@Override
	public ResponseCardInfoBean send(RequestCardInfoBean req) throws Exception {
		// GET_CARDINFO and MSG_MAC_TYPE_LOGIN are repeated in parse, where the reply is decoded
		// with the same values and key.
		byte[] request = MobileMsgPackager.makePhoneMsg(
				PhoneBitmap.GET_CARDINFO, req.operatorCode, req.loginKey,
				req.generateField4Data(), req.field5, null, null,
				PhoneMacMode.MSG_MAC_TYPE_LOGIN, req.macKey, null, null);
		byte[] response = SocketCore.send(request);
		ResponseCardInfoBean responseCardInfoBean = parse(req.macKey, response);
		return responseCardInfoBean;
	}

	@Override
	protected ResponseCardInfoBean parse(String macKey, byte[] response)
			throws Exception {
		ResponseCardInfoBean responseCardInfoBean = new ResponseCardInfoBean();
		String[] result = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN, PhoneBitmap.GET_CARDINFO, macKey, response);
		// A null or any non-"00" code is a failure, and then only result[0] and result[1] are
		// read.
		if (!"00".equals(result[0])) {
			responseCardInfoBean.responseCode = result[0];
			responseCardInfoBean.errorMsg = result[1];
		} else {
			responseCardInfoBean.responseCode = result[0];
			// The success path reads positions 2 to 4, so result must have at least five elements;
			// a shorter array throws ArrayIndexOutOfBoundsException straight to the caller,
			// because nothing here catches it.
			responseCardInfoBean.result = result[2];
			responseCardInfoBean.bankNo = result[3];
			responseCardInfoBean.bankName = result[4];
		}
		return responseCardInfoBean;
	}

}
