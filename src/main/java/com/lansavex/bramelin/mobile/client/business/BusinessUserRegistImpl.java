/*
 * Registers a user before login. send derives a MAC key from the current millisecond time and
 * packs field 4 and field 5 into a USER_REGIST message in unlogin MAC mode, with that key and the
 * time string. It sends the message on a fresh connection through SocketCore.send and parses the
 * reply with the same key. On code "00" only the response code is set; otherwise the code and the
 * error message are copied.
 */
package com.lansavex.bramelin.mobile.client.business;

import com.lansavex.bramelin.mobile.client.bean.request.RequestUserRegistBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseUserRegistBean;
import com.lansavex.bramelin.mobile.client.core.SocketCore;
import com.lansavex.bramelin.mobile.client.frame.BusinessInterface;
import com.lansavex.bramelin.mobile.client.message.Md5;
import com.lansavex.bramelin.mobile.client.message.MobileMsgPackager;
import com.lansavex.bramelin.mobile.client.message.MobileMsgParser;
import com.lansavex.bramelin.mobile.client.message.ParseException;
import com.lansavex.bramelin.mobile.client.message.PhoneBitmap;
import com.lansavex.bramelin.mobile.client.message.PhoneMacMode;

/**
 * 用户注册 通讯实现类
 *
 */
public class BusinessUserRegistImpl extends BusinessInterface<ResponseUserRegistBean,RequestUserRegistBean> {

	@Override
	public ResponseUserRegistBean send(RequestUserRegistBean req) throws Exception {
		// One time string feeds both the key derivation and the message, so the key used to check
		// the reply belongs to the same instant as the request.
		String time = String.valueOf(System.currentTimeMillis());
		String macKey = Md5.getTimeKey(time);
		//组装报文
		byte[] request = MobileMsgPackager.makePhoneMsg(PhoneBitmap.USER_REGIST, null, null, req.generateField4Data(), req.field5, null, null, PhoneMacMode.MSG_MAC_TYPE_UNLOGIN, macKey, time, null);
		//发送
		byte[] response = SocketCore.send(request);
		//解析
		ResponseUserRegistBean responseUserRegistBean = parse(macKey, response);
		return responseUserRegistBean;
	}

	@Override
	protected ResponseUserRegistBean parse( String macKey, byte[] response)
	throws Exception {
		ResponseUserRegistBean responseUserRegistBean = new ResponseUserRegistBean();
		try {
			//解析响应报文
			String[] result = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_UNLOGIN, PhoneBitmap.USER_REGIST, macKey,response);
			//判断返回码
			if(!"00".equals(result[0])){//失败
				responseUserRegistBean.responseCode = result[0];
				responseUserRegistBean.errorMsg = result[1];
			}else {//成功
				responseUserRegistBean.responseCode = result[0];
			}
		}catch (Exception e){
			// Parser errors and a result array shorter than the branch expects both end up as this
			// ParseException.
			throw new ParseException("parse response data error");
		}
		return responseUserRegistBean;
	}

}
