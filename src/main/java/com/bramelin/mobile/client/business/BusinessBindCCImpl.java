/*
 * Runs the credit-card bind exchange. send packs the request with PhoneBitmap.BIND_CC, sends it
 * through SocketCore.send and passes the reply and req.macKey to parse. parse either keeps the
 * error text or turns result[1] into a list of card beans through JsonParser.
 */
package com.bramelin.mobile.client.business;

import com.bramelin.mobile.client.bean.request.RequestBindCCBean;
import com.bramelin.mobile.client.bean.response.ResponseBindCCBean;
import com.bramelin.mobile.client.core1.SocketCore;
import com.bramelin.mobile.client.frame.BusinessInterface;
import com.bramelin.mobile.client.message.JsonParser;
import com.bramelin.mobile.client.message.MobileMsgPackager;
import com.bramelin.mobile.client.message.MobileMsgParser;
import com.bramelin.mobile.client.message.ParseException;
import com.bramelin.mobile.client.message.PhoneBitmap;
import com.lansavex.bramelin.mobile.client.message.PhoneMacMode;

/**
     * Bind credit card
     *
     */
public class BusinessBindCCImpl extends BusinessInterface<ResponseBindCCBean,RequestBindCCBean>{

	@Override
	public ResponseBindCCBean send(RequestBindCCBean req) throws Exception {
		// parse must decode the reply with the same bitmap and MAC mode used here, so BIND_CC and
		// MSG_MAC_TYPE_LOGIN appear on both sides.
		byte[] request = MobileMsgPackager.makePhoneMsg(
				PhoneBitmap.BIND_CC, req.operatorCode, req.loginKey,
				req.generateField4Data(), req.field5, null, null,
				PhoneMacMode.MSG_MAC_TYPE_LOGIN, req.macKey, null, null);
		byte[] response = SocketCore.send(request);
		ResponseBindCCBean responseBindCCBean = parse(req.macKey, response);
		return responseBindCCBean;
	}

	@Override
	protected ResponseBindCCBean parse(String macKey, byte[] response) throws Exception {
		ResponseBindCCBean responseBindCCBean = new ResponseBindCCBean();
		try{
			String[] result = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN, PhoneBitmap.BIND_CC,
					macKey, response);
			// A null or any non-"00" code is treated as a failure, and result[1] is then taken as
			// error text rather than card data.
			if (!"00".equals(result[0])) {
				responseBindCCBean.errorMsg = result[1];
				responseBindCCBean.responseCode = result[0];
			} else {
				responseBindCCBean.responseCode = result[0];
				// creditCardBeanList is set only on success; after a failure it keeps the bean's
				// default, so callers should test responseCode before reading the list.
				responseBindCCBean.creditCardBeanList = JsonParser.getCreditCardBeanList(result[1]);
			}
		}catch(Exception e){
			// The JsonParser call sits inside the try, so a malformed card list is reported the
			// same way as a failed parse: as a ParseException with this fixed text.
			throw new ParseException("parse response data error");
		}
		return responseBindCCBean;
	}
}
