/*
 * Asks the server for an SMS verification code without a login session. send turns the current
 * millisecond time into a one-off MAC key and builds a VERIFY_CODE message in unlogin mode,
 * carrying both that key and the time string. It logs the request as hex, sends it through
 * SocketCore.send, and parses the reply with the same key. On success the server's code is stored
 * in smsVerifyCode. On any other response code the server's text is stored in errorMsg.
 */
package com.bramelin.mobile.client.business;

import com.bramelin.mobile.AppLog;
import com.bramelin.mobile.client.bean.request.RequestSMSVerifyCodeBean;
import com.bramelin.mobile.client.bean.response.ResponseSMSVerifyCodeBean;
import com.bramelin.mobile.client.core1.SocketCore;
import com.bramelin.mobile.client.frame.BusinessInterface;
import com.bramelin.mobile.client.message.Md5;
import com.bramelin.mobile.client.message.MobileMsgPackager;
import com.bramelin.mobile.client.message.MobileMsgParser;
import com.bramelin.mobile.client.message.ParseException;
import com.bramelin.mobile.client.message.PhoneBitmap;
import com.lansavex.bramelin.mobile.client.message.PhoneMacMode;
import com.bramelin.mobile.iso8583.utils.ISO8583Utile;

public class BusinessSMSVerifyCodeImpl extends BusinessInterface<ResponseSMSVerifyCodeBean, RequestSMSVerifyCodeBean> {

	@Override
	public ResponseSMSVerifyCodeBean send(RequestSMSVerifyCodeBean req) throws Exception {
		// One time string feeds both Md5.getTimeKey and the message itself, so the key and the
		// sent time must come from this single value.
		String time = String.valueOf(System.currentTimeMillis());
		String macKey = Md5.getTimeKey(time);
		// The operator code and login key are null because unlogin mode needs no session. The time
		// string goes in the slot that login calls leave null.
		byte[] request = MobileMsgPackager.makePhoneMsg(PhoneBitmap.VERIFY_CODE, null, null, req.generateField4Data(), req.field5, null, null, PhoneMacMode.MSG_MAC_TYPE_UNLOGIN,
				macKey, time, null);

		String bytesToHexString = ISO8583Utile.bytesToHexString(request);
		AppLog.info("---sms-----" + bytesToHexString);

		byte[] response = SocketCore.send(request);

		AppLog.info("sms---response---" + request.toString());

		ResponseSMSVerifyCodeBean responseSMSVerifyCodeBean = this.parse(macKey, response);
		return responseSMSVerifyCodeBean;
	}

	@Override
	protected ResponseSMSVerifyCodeBean parse(String macKey, byte[] response) throws Exception {
		ResponseSMSVerifyCodeBean responseSMSVerifyCodeBean = new ResponseSMSVerifyCodeBean();
		try {
			// parse must repeat the unlogin mode and VERIFY_CODE bitmap used by send. result[0] is
			// the response code, and result[1] is either the error text or the verification code.
			String[] result = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_UNLOGIN, PhoneBitmap.VERIFY_CODE, macKey, response);
			if (!"00".equals(result[0])) {
				responseSMSVerifyCodeBean.responseCode = result[0];
				responseSMSVerifyCodeBean.errorMsg = result[1];
			} else {
				responseSMSVerifyCodeBean.responseCode = result[0];
				responseSMSVerifyCodeBean.smsVerifyCode = result[1];
			}
		} catch (Exception e) {
			throw new ParseException("parse response data error");
		}
		return responseSMSVerifyCodeBean;
	}

}
