/*
 * Binds a device to a merchant. send packs the request with PhoneBitmap.DEV_MERCHANT_BIND, sends
 * it through SocketCore.send and passes the reply with req.macKey to parse. parse keeps only the
 * response code, whatever its value.
 */
package com.bramelin.mobile.client.business;

import com.bramelin.mobile.client.bean.request.RequestDevMerchantBean;
import com.bramelin.mobile.client.bean.response.ResponseDevMerchantBean;
import com.bramelin.mobile.client.core1.SocketCore;
import com.bramelin.mobile.client.frame.BusinessInterface;
import com.bramelin.mobile.client.message.MobileMsgPackager;
import com.bramelin.mobile.client.message.MobileMsgParser;
import com.bramelin.mobile.client.message.ParseException;
import com.bramelin.mobile.client.message.PhoneBitmap;
import com.lansavex.bramelin.mobile.client.message.PhoneMacMode;

/**
	 * Device and the merchants binding
	 *
	 */
public class BusinessDevMerchantBindImpl extends BusinessInterface<ResponseDevMerchantBean,RequestDevMerchantBean>{

	@Override
	public ResponseDevMerchantBean send(RequestDevMerchantBean req) throws Exception {
		// The bitmap and MAC mode here are the same pair that parse hands to
		// MobileMsgParser.parse, so both must change together.
		byte[] request = MobileMsgPackager.makePhoneMsg(
				PhoneBitmap.DEV_MERCHANT_BIND, req.operatorCode, req.loginKey,
				req.generateField4Data(), req.field5, null, null,
				PhoneMacMode.MSG_MAC_TYPE_LOGIN, req.macKey, null, null);
		byte[] response =SocketCore.send(request);
		ResponseDevMerchantBean responseDevMerchantBean = parse(req.macKey, response);
		return responseDevMerchantBean;
	}

	@Override
	protected ResponseDevMerchantBean parse(String macKey, byte[] response)
			throws Exception {
		ResponseDevMerchantBean responseDevMerchantBean =new ResponseDevMerchantBean();
		try{
			// Only element 0 is read, so errorMsg is never set here. A failure code comes back as
			// a normal return value, and the caller must check responseCode to spot it.
			responseDevMerchantBean.responseCode=MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN, PhoneBitmap.DEV_MERCHANT_BIND, macKey,
					response)[0];
		}catch(Exception e){
			// A parser exception, or an empty result array, surfaces only as this ParseException
			// with a fixed message.
			throw new ParseException("parse response data error");
		}
		return responseDevMerchantBean;
	}

}
