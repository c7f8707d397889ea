/*
 * Sends a user transaction. send derives a MAC key from the current millisecond time, packs field
 * 4, field 5 and the field 6 data into an ISUHA_API_TRANS message with the Lsy packager, and
 * exchanges it through LsySocket.sendByPreConn. parse checks the reply with the same key. On code
 * "00" the second result string is converted from hex into the msg8583 bytes; otherwise it is kept
 * as the error message.
 */
package com.lansavex.bramelin.mobile.client.business;

import com.lansavex.bramelin.mobile.client.bean.request.RequestTransBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.lansavex.bramelin.mobile.client.core.LsySocket;
import com.lansavex.bramelin.mobile.client.frame.BusinessInterface;
import com.lansavex.bramelin.mobile.client.message.LsyMobileMsgPackager;
import com.lansavex.bramelin.mobile.client.message.LsyMobileMsgParser;
import com.lansavex.bramelin.mobile.client.message.Md5;
import com.lansavex.bramelin.mobile.client.message.ParseException;
import com.lansavex.bramelin.mobile.client.message.PhoneBitmap;
import com.lansavex.bramelin.mobile.iso8583.utils.ISO8583Utile;

/**
 * 用户交易 通讯实现类
 *
 */
public class LsyBusinessIshuaAPITransImpl extends BusinessInterface<ResponseTransBean,RequestTransBean> {

	@Override
	public ResponseTransBean send(RequestTransBean req) throws Exception {
		//当前时间戳
		String time=String.valueOf(System.currentTimeMillis());
		String macKey=Md5.getTimeKey(time);
		//组装报文
		byte[] request = LsyMobileMsgPackager.makePhoneMsg(PhoneBitmap.ISUHA_API_TRANS, null, null,req.generateField4Data(), req.field5, req.getField6Data(),null,macKey,time);
		//发送
		byte[] response = LsySocket.sendByPreConn(request);
		//解析
		ResponseTransBean responseTransBean = parse(macKey, response);
		return responseTransBean;
	}


	@Override
	protected ResponseTransBean parse( String macKey, byte[] response)
	throws Exception {
		ResponseTransBean  responseTransBean= new ResponseTransBean ();
		try {
			//解析响应报文
			String[] result = LsyMobileMsgParser.parse(PhoneBitmap.ISUHA_API_TRANS,macKey,response);
			//判断返回码
			if(!"00".equals(result[0])){//失败
				responseTransBean.responseCode = result[0];
				responseTransBean.errorMsg = result[1];
			}else {//成功
				responseTransBean.responseCode = result[0];
				// result[1] holds the returned ISO 8583 message as a hex string, so it is
				// converted to raw bytes before being stored.
				responseTransBean.msg8583=ISO8583Utile.hexStringToByte(result[1]);
			}
		}catch (Exception e){
			// Parser failures, short result arrays and hex conversion errors all surface as this
			// ParseException.
			throw new ParseException("parse response data error");
		}
		return responseTransBean;
	}

}
