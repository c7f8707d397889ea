/*
 * Sends a transaction request over a pre-established socket connection and turns the reply into a
 * ResponseTransBean. send derives a MAC key from the current millisecond time and packs the
 * request fields into a phone message. It then hands the same key to parse so the reply is read
 * against it.
 */
package com.bramelin.mobile.client.business;

import com.bramelin.mobile.client.bean.request.RequestTransBean;
import com.bramelin.mobile.client.bean.response.ResponseTransBean;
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
 * 基于iSuha API接口的交易
 * 
 *
 */


public class LsyBusinessIshuaAPITransImpl extends BusinessInterface<ResponseTransBean, RequestTransBean>{

	@Override
	public ResponseTransBean send(RequestTransBean req) throws Exception {
		String time = String.valueOf(System.currentTimeMillis());	//时间戳作为消息验证码
		// The key comes from the same time string that is sent in the message, and parse needs it
		// to read the reply.
		String macKey = Md5.getTimeKey(time);	
		
		byte[] requestPackageByte = null;
		byte[] responsePackageByte = null;
		
		requestPackageByte = LsyMobileMsgPackager.makePhoneMsg(
				PhoneBitmap.ISUHA_API_TRANS,
				null,
				null,
				req.generateField4Data(), 
				req.field5,
				req.getField6Data(),
				null,
				macKey,
				time);
			
		responsePackageByte = LsySocket.sendByPreConn(requestPackageByte);
		
		ResponseTransBean responseTransBean = parse(macKey, responsePackageByte);
		return responseTransBean;
	}

	@Override
	protected ResponseTransBean parse(String macKey, byte[] responseData) throws Exception {
		ResponseTransBean responseTransBean = new ResponseTransBean();
		try{
			String[] result = LsyMobileMsgParser.parse(PhoneBitmap.ISUHA_API_TRANS, macKey, responseData);
			
		    // result[0] is the response code; when it is not "00", result[1] holds error text,
		    // otherwise a hex string decoded into msg8583 bytes.
		    if(!"00".equals(result[0])){
		    	responseTransBean.responseCode = result[0];
		    	responseTransBean.errorMsg = result[1];
			}else{
				responseTransBean.responseCode = result[0];
				responseTransBean.msg8583 = ISO8583Utile.hexStringToByte(result[1]);
			}
		}catch(Exception e){
			// Any failure in parsing or hex decoding, including a result with fewer than two
			// entries, is reported as this same ParseException.
			throw new ParseException("parse response data error");
		}
		
		return responseTransBean;
	}

}
