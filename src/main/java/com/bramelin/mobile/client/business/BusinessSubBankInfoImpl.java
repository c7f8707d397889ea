/*
 * Looks up bank branch names for auto-completion without a login session. send builds a
 * BANK_NAME_AUTO_COMPLETE message in unlogin mode, MAC'd with a key derived from the current
 * millisecond time, and carries that time string in the message. It sends the message through
 * SocketCore.send. The same key is then used by parse, which on "00" hands the payload to
 * JsonParser.getSubBank and stores the result in subBankInfo.
 */
package com.bramelin.mobile.client.business;

import com.bramelin.mobile.client.bean.request.RequestSubBankInfoBean;
import com.bramelin.mobile.client.bean.response.ResponseSubBankInfoBean;
import com.bramelin.mobile.client.core1.SocketCore;
import com.bramelin.mobile.client.frame.BusinessInterface;
import com.bramelin.mobile.client.message.JsonParser;
import com.bramelin.mobile.client.message.Md5;
import com.bramelin.mobile.client.message.MobileMsgPackager;
import com.bramelin.mobile.client.message.MobileMsgParser;
import com.bramelin.mobile.client.message.ParseException;
import com.bramelin.mobile.client.message.PhoneBitmap;
import com.lansavex.bramelin.mobile.client.message.PhoneMacMode;

public class BusinessSubBankInfoImpl extends BusinessInterface<ResponseSubBankInfoBean, RequestSubBankInfoBean> {
	@Override
	public ResponseSubBankInfoBean send(RequestSubBankInfoBean req) throws Exception {
		// Taking the time once keeps the derived key and the transmitted time in step. parse
		// relies on that same key to read the reply.
		String time = String.valueOf(System.currentTimeMillis());
		String macKey = Md5.getTimeKey(time);
		// The search input is carried by field 4 data and field 5 of the request. There is no
		// operator code or login key because this is an unlogin call.
		byte[] request = MobileMsgPackager.makePhoneMsg(PhoneBitmap.BANK_NAME_AUTO_COMPLETE, null, null, req.generateField4Data(), req.field5, null, null,
				PhoneMacMode.MSG_MAC_TYPE_UNLOGIN, macKey, time, null);
		byte[] response = SocketCore.send(request);

		ResponseSubBankInfoBean responseSubBankInfoBean = this.parse(macKey, response);
		return responseSubBankInfoBean;
	}

	@Override
	protected ResponseSubBankInfoBean parse(String macKey, byte[] response) throws Exception {
		ResponseSubBankInfoBean responseSubBankInfoBean = new ResponseSubBankInfoBean();
		try {
			String[] result = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_UNLOGIN, PhoneBitmap.BANK_NAME_AUTO_COMPLETE, macKey, response);
			// Any code other than "00" keeps result[1] as the error message. Only on "00" is
			// result[1] treated as branch data.
			if (!"00".equals(result[0])) {
				responseSubBankInfoBean.responseCode = result[0];
				responseSubBankInfoBean.errorMsg = result[1];
			} else {
				responseSubBankInfoBean.responseCode = result[0];
				responseSubBankInfoBean.subBankInfo = JsonParser.getSubBank(result[1]);
			}
		} catch (Exception e) {
			// Any parsing or lookup failure is rethrown as ParseException with a fixed message.
			throw new ParseException("parse response data error");
		}
		return responseSubBankInfoBean;
	}

}
