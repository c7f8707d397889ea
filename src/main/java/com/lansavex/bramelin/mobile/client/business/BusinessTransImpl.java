/*
 * Sends a transaction message on behalf of a logged-in operator. send packs the bean under the
 * TRANS bitmap in login MAC mode and sends it with SocketCore.sendByPreConn. It then passes the
 * reply and the bean's macKey to parse. parse converts a successful hex body into the msg8583
 * bytes or keeps a failed body as errorMsg.
 */
package com.lansavex.bramelin.mobile.client.business;

import com.lansavex.bramelin.mobile.client.bean.request.RequestTransBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.lansavex.bramelin.mobile.client.core.SocketCore;
import com.lansavex.bramelin.mobile.client.frame.BusinessInterface;
import com.lansavex.bramelin.mobile.client.message.MobileMsgPackager;
import com.lansavex.bramelin.mobile.client.message.MobileMsgParser;
import com.lansavex.bramelin.mobile.client.message.ParseException;
import com.lansavex.bramelin.mobile.client.message.PhoneBitmap;
import com.lansavex.bramelin.mobile.client.message.PhoneMacMode;
import com.lansavex.bramelin.mobile.iso8583.utils.ISO8583Utile;

/**
 * 交易报文上送
 */

public class BusinessTransImpl extends BusinessInterface<ResponseTransBean, RequestTransBean> {

	/**
	 * 发送数据
	 */
	@Override
	public ResponseTransBean send(RequestTransBean req) throws Exception{
		
		// The operator code, login key and macKey come from the bean; the time and trailing
		// arguments stay null in login mode.
		byte[] requestData = MobileMsgPackager.makePhoneMsg(PhoneBitmap.TRANS, req.operatorCode, 
				req.loginKey, req.generateField4Data(), req.field5, null, null,
				PhoneMacMode.MSG_MAC_TYPE_LOGIN, req.macKey, null, null);
		// This call goes through sendByPreConn, whereas every other send method in this package
		// calls SocketCore.send.
		byte[] response =  SocketCore.sendByPreConn(requestData);
		
		ResponseTransBean p = this.parse(req.macKey, response);

		return p;
	}

	@Override
	protected ResponseTransBean parse(String macKey, byte[] response)
			throws Exception {
		
		ResponseTransBean responseTransBean = new ResponseTransBean();
		try{
			String[] result = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN, 
					PhoneBitmap.TRANS, macKey, response);
			
			// Only "00" reaches the hex conversion; a code such as "05" stores result[1] as
			// errorMsg.
			if (!"00".equals(result[0])) {
				responseTransBean.responseCode = result[0];
				responseTransBean.errorMsg = result[1];
			} else {
				responseTransBean.responseCode = result[0];
				// On success result[1] is a hex string, which ISO8583Utile.hexStringToByte
				// converts into msg8583.
				responseTransBean.msg8583 = ISO8583Utile.hexStringToByte(result[1]);
			}
		}catch(Exception ex){
			 // Any parsing or conversion failure, including a short result array, reaches the
			 // caller as a ParseException with a fixed message.
			 throw new ParseException("parse response data error");
		}
		
		return responseTransBean;
	}
}
