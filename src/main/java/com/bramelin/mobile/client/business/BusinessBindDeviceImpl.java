/*
 * Runs the device-bind exchange. send packs the request with PhoneBitmap.DEVICE_BIND, logs its
 * length, sends it through SocketCore.send and decodes the reply in parse with the same
 * req.macKey. The reply carries only a status, so the response bean receives a response code and,
 * on failure, an error message.
 */
package com.bramelin.mobile.client.business;

import com.bramelin.mobile.AppLogger;
import com.bramelin.mobile.client.bean.request.RequestBindDeviceBean;
import com.bramelin.mobile.client.bean.response.ResponseBindDeviceBean;
import com.bramelin.mobile.client.core1.SocketCore;
import com.bramelin.mobile.client.frame.BusinessInterface;
import com.bramelin.mobile.client.message.MobileMsgPackager;
import com.bramelin.mobile.client.message.MobileMsgParser;
import com.bramelin.mobile.client.message.ParseException;
import com.bramelin.mobile.client.message.PhoneBitmap;
import com.lansavex.bramelin.mobile.client.message.PhoneMacMode;

public class BusinessBindDeviceImpl extends BusinessInterface<ResponseBindDeviceBean,RequestBindDeviceBean>{

	@Override
	public ResponseBindDeviceBean send(RequestBindDeviceBean req) throws Exception {
		// The DEVICE_BIND bitmap and MSG_MAC_TYPE_LOGIN mode given here are repeated in parse; the
		// reply is decoded with them, so the two calls must be changed together.
		byte[] request = MobileMsgPackager.makePhoneMsg(
				PhoneBitmap.DEVICE_BIND, req.operatorCode, req.loginKey,
				req.generateField4Data(), req.field5, null, null,
				PhoneMacMode.MSG_MAC_TYPE_LOGIN, req.macKey, null, null);
		// The length of the packed request is written to the info log before it is sent.
		AppLogger.info("request length====" + request.length);
		byte[] response = SocketCore.send(request);
		ResponseBindDeviceBean responseBindDeviceBean = parse(req.macKey, response);
		return responseBindDeviceBean;
	}

	@Override
	protected ResponseBindDeviceBean parse(String macKey, byte[] response) throws Exception {
		ResponseBindDeviceBean responseBindDeviceBean = new ResponseBindDeviceBean();
		try{
			String[] result = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN, PhoneBitmap.DEVICE_BIND,
					macKey, response);
			// Any code other than "00", including null, takes the failure path, and result[1] is
			// read as the error message.
			if (!"00".equals(result[0])) {
				responseBindDeviceBean.responseCode = result[0];
				responseBindDeviceBean.errorMsg = result[1];
			} else {
				// Success carries no payload, so only the code is stored and errorMsg keeps its
				// default.
				responseBindDeviceBean.responseCode = result[0];
			}
		}catch(Exception e){
			// Errors from the parser and from reading result are both replaced by this
			// ParseException, whose fixed message does not include the original exception.
			throw new ParseException("parse response data error");
		}
		return responseBindDeviceBean;
	}

}
