/*
 * Fetches terminal parameters for a logged-in operator. send builds an UPDATE_PARAMS message with
 * the operator code, login key, field 4 data and field 5, MACs it in login mode with req.macKey,
 * and sends it through SocketCore.send. parse checks the reply with the same key. On "00" it reads
 * three positional values into the bean: terminal code, shop code and master key value.
 */
package com.bramelin.mobile.client.business;

import com.bramelin.mobile.client.bean.request.RequestUpdateParamBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseUpdateParamBean;
import com.bramelin.mobile.client.core1.SocketCore;
import com.bramelin.mobile.client.frame.BusinessInterface;
import com.bramelin.mobile.client.message.MobileMsgPackager;
import com.bramelin.mobile.client.message.MobileMsgParser;
import com.bramelin.mobile.client.message.ParseException;
import com.bramelin.mobile.client.message.PhoneBitmap;
import com.lansavex.bramelin.mobile.client.message.PhoneMacMode;

public class BusinessUpdateParamsImpl extends BusinessInterface<ResponseUpdateParamBean, RequestUpdateParamBean> {
	@Override
	public ResponseUpdateParamBean send(RequestUpdateParamBean req) throws Exception {
		byte[] request = MobileMsgPackager.makePhoneMsg(PhoneBitmap.UPDATE_PARAMS, req.operatorCode, req.loginKey, req.generateField4Data(), req.field5, null, null,
				PhoneMacMode.MSG_MAC_TYPE_LOGIN, req.macKey, null, null);
		// The reply bytes go straight to parse, which needs the same macKey the request was signed
		// with.
		byte[] response = SocketCore.send(request);
		ResponseUpdateParamBean responseUpdateParamBean = this.parse(req.macKey, response);
		return responseUpdateParamBean;
	}

	@Override
	protected ResponseUpdateParamBean parse(String macKey, byte[] response) throws Exception {
		ResponseUpdateParamBean responseUpdateParamBean = new ResponseUpdateParamBean();
		try {
			String[] result = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN, PhoneBitmap.UPDATE_PARAMS, macKey, response);
			// A code other than "00" stores result[1] as errorMsg. On "00" the array must hold at
			// least four entries.
			if (!"00".equals(result[0])) {
				responseUpdateParamBean.responseCode = result[0];
				responseUpdateParamBean.errorMsg = result[1];
			} else {
				responseUpdateParamBean.responseCode = result[0];
				// Positions are fixed: [1] terminal code, [2] shop code, [3] master key value. A
				// success reply with fewer parts throws inside the try and surfaces as
				// ParseException.
				responseUpdateParamBean.terminalCode = result[1];
				responseUpdateParamBean.shopCode = result[2];
				responseUpdateParamBean.masterKeyValue = result[3];
			}
		} catch (Exception e) {
			throw new ParseException("parse response data error");
		}
		return responseUpdateParamBean;
	}

}
