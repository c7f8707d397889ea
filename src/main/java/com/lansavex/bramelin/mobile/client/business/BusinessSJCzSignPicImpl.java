/*
 * Uploads the signature picture for a recharge transaction. send packs the bean under the
 * KC_SJCZ_SING bitmap in login MAC mode, adding the purchase time, and sends it through
 * SocketCore. parse then reads the reply with the same macKey. On success parse turns the hex body
 * into bytes in msg8583; on failure it keeps the body as errorMsg.
 */
package com.lansavex.bramelin.mobile.client.business;

import com.lansavex.bramelin.mobile.client.bean.request.RequestSignPicBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseSignPicBean;
import com.lansavex.bramelin.mobile.client.core.SocketCore;
import com.lansavex.bramelin.mobile.client.frame.BusinessInterface;
import com.lansavex.bramelin.mobile.client.message.MobileMsgPackager;
import com.lansavex.bramelin.mobile.client.message.MobileMsgParser;
import com.lansavex.bramelin.mobile.client.message.ParseException;
import com.lansavex.bramelin.mobile.client.message.PhoneBitmap;
import com.lansavex.bramelin.mobile.client.message.PhoneMacMode;
import com.lansavex.bramelin.mobile.iso8583.utils.ISO8583Utile;

/**
 * 充值签字图片上送交易
 */

public class BusinessSJCzSignPicImpl extends BusinessInterface<ResponseSignPicBean, RequestSignPicBean> {

	/**
	 * 发送数据 上送图片数据 提交充值签字图片数据
	 */
	@Override
	public ResponseSignPicBean send(RequestSignPicBean req) throws Exception{
		
		// getPurchaseTime() fills the sixth argument, which the list queries here leave null. The
		// picture data travels inside generateField4Data and field5 together with the operator and
		// login keys.
		byte[] requestData = MobileMsgPackager.makePhoneMsg(PhoneBitmap.KC_SJCZ_SING, req.operatorCode, 
				req.loginKey, req.generateField4Data(), req.field5, req.getPurchaseTime(), null,
				PhoneMacMode.MSG_MAC_TYPE_LOGIN, req.macKey, null, null);
		byte[] response =  SocketCore.send(requestData);
		
		// The reply is parsed with req.macKey, the key that packed the request.
		ResponseSignPicBean p = this.parse(req.macKey, response);

		return p;
	}

	@Override
	protected ResponseSignPicBean parse(String macKey, byte[] response)
			throws Exception {
		
		ResponseSignPicBean responseSignPicBean = new ResponseSignPicBean();
		try{
			String[] result = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN, 
					PhoneBitmap.KC_SJCZ_SING, macKey, response);
			
			// Only "00" leads to the byte conversion; any other code, e.g. "05", stores result[1]
			// as errorMsg.
			if (!"00".equals(result[0])) {
				responseSignPicBean.responseCode = result[0];
				responseSignPicBean.errorMsg = result[1];
			} else {
				responseSignPicBean.responseCode = result[0];
				// On success result[1] is a hex string, which ISO8583Utile.hexStringToByte
				// converts into the msg8583 byte array.
				responseSignPicBean.msg8583 = ISO8583Utile.hexStringToByte(result[1]);
			}
		}catch(Exception ex){
			 // Conversion or parsing failures, including a short result array, all surface as one
			 // ParseException with a fixed message.
			 throw new ParseException("parse response data error");
		}
		
		return responseSignPicBean;
	}
}
