/*
 * Uploads a signature through the Lsy message format under the ISUHA_API_SIGN bitmap. send derives
 * a MAC key from the current millisecond time. It packs field 4 data, field 5 and the request's
 * extra data with LsyMobileMsgPackager, which takes no MAC mode argument, and sends the result
 * through LsySocket.sendByPreConn. parse then reads the reply with LsyMobileMsgParser and the same
 * key. On "00" it decodes the hex payload into msg8583 bytes.
 */
package com.bramelin.mobile.client.business;

import com.bramelin.mobile.client.bean.request.RequestSignPicBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseSignPicBean;
import com.bramelin.mobile.client.core1.LsySocket;
import com.bramelin.mobile.client.frame.BusinessInterface;
import com.bramelin.mobile.client.message.LsyMobileMsgPackager;
import com.bramelin.mobile.client.message.LsyMobileMsgParser;
import com.bramelin.mobile.client.message.Md5;
import com.bramelin.mobile.client.message.ParseException;
import com.bramelin.mobile.client.message.PhoneBitmap;
import com.bramelin.mobile.iso8583.utils.ISO8583Utile;

/**
 * 
 * Ishua 签名
 */
public class LsyBusinessIshuaAPISignPicImpl extends BusinessInterface<ResponseSignPicBean, RequestSignPicBean> {

	@Override
	public ResponseSignPicBean send(RequestSignPicBean req) throws Exception {
		// Even though this is a signature upload, the key comes from the clock rather than the
		// request's macKey. The same time string goes into the message.
		String time = String.valueOf(System.currentTimeMillis());
		String macKey = Md5.getTimeKey(time);
		// req.getExtData() fills the slot that the SocketCore signature uploads give to the
		// purchase time.
		byte[] request = LsyMobileMsgPackager.makePhoneMsg(PhoneBitmap.ISUHA_API_SIGN, null, null, req.generateField4Data(), req.field5, req.getExtData(), null, macKey, time);
		byte[] response = LsySocket.sendByPreConn(request);
		ResponseSignPicBean responseSignPicBean = this.parse(macKey, response);
		return responseSignPicBean;
	}

	@Override
	protected ResponseSignPicBean parse(String macKey, byte[] response) throws Exception {
		ResponseSignPicBean responseSignPicBean = new ResponseSignPicBean();
		try {
			String[] result = LsyMobileMsgParser.parse(PhoneBitmap.ISUHA_API_SIGN, macKey, response);
			// A code other than "00" keeps result[1] as the error text. On "00", result[1] is hex,
			// so "0210" becomes bytes 0x02 and 0x10.
			if (!"00".equals(result[0])) {
				responseSignPicBean.responseCode = result[0];
				responseSignPicBean.errorMsg = result[1];
			} else {
				responseSignPicBean.responseCode = result[0];
				responseSignPicBean.msg8583 = ISO8583Utile.hexStringToByte(result[1]);
			}
		} catch (Exception e) {
			// Any parse or decode failure is rethrown as ParseException with a fixed message.
			throw new ParseException("parse response data error");
		}
		return responseSignPicBean;
	}
}
