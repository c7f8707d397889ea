/*
 * Requests an SMS verification code without a login session. send derives a MAC key from the
 * current time with Md5.getTimeKey, packs the bean under the VERIFY_CODE bitmap in unlogin MAC
 * mode with that key and time, logs the request as hex and sends it. It then gives the reply to
 * parse with the same locally built key. On "00" parse stores the body as smsVerifyCode; otherwise
 * it stores it as errorMsg.
 */
package com.lansavex.bramelin.mobile.client.business;

import com.lansavex.bramelin.mobile.AppResultCodes;
import com.lansavex.bramelin.mobile.client.bean.request.RequestSMSVerifyCodeBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseSMSVerifyCodeBean;
import com.lansavex.bramelin.mobile.client.core.SocketCore;
import com.lansavex.bramelin.mobile.client.frame.BusinessInterface;
import com.lansavex.bramelin.mobile.client.message.Md5;
import com.lansavex.bramelin.mobile.client.message.MobileMsgPackager;
import com.lansavex.bramelin.mobile.client.message.MobileMsgParser;
import com.lansavex.bramelin.mobile.client.message.ParseException;
import com.lansavex.bramelin.mobile.client.message.PhoneBitmap;
import com.lansavex.bramelin.mobile.client.message.PhoneMacMode;
import com.lansavex.bramelin.mobile.iso8583.utils.ISO8583Utile;

/**
* 发送短信验证码
*/

public class BusinessSMSVerifyCodeImpl extends BusinessInterface<ResponseSMSVerifyCodeBean, RequestSMSVerifyCodeBean> {

	/**
	 * 发送数据 发送短信验证码数据
	 */
	@Override
	public ResponseSMSVerifyCodeBean send(RequestSMSVerifyCodeBean req) throws Exception{
		
		// The millisecond timestamp is turned into a string once and used twice, both to derive
		// macKey and as the time argument of makePhoneMsg, so both refer to the same instant.
		String time = String.valueOf(System.currentTimeMillis());
		String macKey = Md5.getTimeKey(time);
		
		// Operator code and login key are null because unlogin mode relies on the time-derived key
		// and the time value instead.
		byte[] requestData = MobileMsgPackager.makePhoneMsg(PhoneBitmap.VERIFY_CODE, null,
				null, req.generateField4Data(), req.field5, null, null, PhoneMacMode.MSG_MAC_TYPE_UNLOGIN, macKey, time, null);
		// The outgoing message is logged as hex before it is sent, so it shows up in the log even
		// when SocketCore.send fails.
		String respMsg ="---sms-----" + ISO8583Utile.bytesToHexString(requestData);
		AppResultCodes.logInfo(respMsg);
		byte[] response =  SocketCore.send(requestData);
		String test="sms---response---" + requestData.toString();
		AppResultCodes.logInfo(test);
		// parse needs the locally built macKey, since the bean carries none in unlogin mode.
		ResponseSMSVerifyCodeBean p = this.parse(macKey, response);

		return p;
	}

	@Override
	protected ResponseSMSVerifyCodeBean parse(String macKey, byte[] response)
			throws Exception {
		
		ResponseSMSVerifyCodeBean responseSMSVerifyCodeBean = new ResponseSMSVerifyCodeBean();
		try{
			String[] result = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_UNLOGIN,
					PhoneBitmap.VERIFY_CODE, macKey, response);
			if (!"00".equals(result[0])) {
				responseSMSVerifyCodeBean.responseCode = result[0];
				responseSMSVerifyCodeBean.errorMsg = result[1];
			} else {
				responseSMSVerifyCodeBean.responseCode = result[0];
				// On success the body is kept as-is as the verification code, with no further
				// parsing.
				responseSMSVerifyCodeBean.smsVerifyCode = result[1];
			}
		}catch(Exception ex){
			 // Any parsing failure becomes a ParseException with a fixed message.
			 throw new ParseException("parse response data error");
		}
		
		return responseSMSVerifyCodeBean;
	}
}
