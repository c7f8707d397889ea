/*
 * Fetches a signature image. send packs the request with PhoneBitmap.GET_SIGN and sends it through
 * SocketCore.send. parse then uses MobileMsgParser.parseExt, which returns raw bytes rather than
 * strings, because the payload is binary image data.
 */
package com.bramelin.mobile.client.business;

import com.bramelin.mobile.client.bean.request.RequestGetSignBean;
import com.bramelin.mobile.client.bean.response.ResponseGetSignBean;
import com.bramelin.mobile.client.core1.SocketCore;
import com.bramelin.mobile.client.frame.BusinessInterface;
import com.bramelin.mobile.client.message.MobileMsgPackager;
import com.bramelin.mobile.client.message.MobileMsgParser;
import com.bramelin.mobile.client.message.ParseException;
import com.bramelin.mobile.client.message.PhoneBitmap;
import com.lansavex.bramelin.mobile.client.message.PhoneMacMode;

public class BusinessGetSignImpl extends BusinessInterface<ResponseGetSignBean,RequestGetSignBean>{

	@Override
	public ResponseGetSignBean send(RequestGetSignBean req) throws Exception {
		// GET_SIGN and MSG_MAC_TYPE_LOGIN are passed again to parseExt in parse, together with the
		// same req.macKey.
		byte[] request = MobileMsgPackager.makePhoneMsg(
				PhoneBitmap.GET_SIGN, req.operatorCode, req.loginKey,
				req.generateField4Data(), req.field5, null, null,
				PhoneMacMode.MSG_MAC_TYPE_LOGIN, req.macKey, null,null);
		byte[] response = SocketCore.send(request);
		ResponseGetSignBean responseGetSignBean = parse(req.macKey, response);
		return responseGetSignBean;
	}

	@Override
	protected ResponseGetSignBean parse(String macKey, byte[] response) throws Exception {
		ResponseGetSignBean responseGetSignBean = new ResponseGetSignBean();
		try{
			byte[] result = MobileMsgParser.parseExt(PhoneMacMode.MSG_MAC_TYPE_LOGIN, PhoneBitmap.GET_SIGN,
					macKey, response);
			// The first two bytes are decoded with the platform default charset to give the code.
			// A result shorter than two bytes throws, and the catch below turns that into a
			// ParseException.
			String responseCode = new String(result,0,2);
			if (!"00".equals(responseCode)) {
				// On failure no error text is extracted; only the code is stored.
				responseGetSignBean.responseCode = responseCode;
			} else {
				responseGetSignBean.responseCode = responseCode;
				// signature picture starts after the response code and one separator byte
				byte[] signPic = new byte[result.length-3];
				System.arraycopy(result, 3, signPic, 0, result.length-3);
				responseGetSignBean.signpic = signPic;
			}
		}catch(Exception e){
			// Every failure in the try block, from parseExt, the String constructor or the array
			// copy, is reported with this single message.
			throw new ParseException("parse response data error");
		}
		return responseGetSignBean;
	}
}
