/*
 * Sends the parameter-initialization request and turns the reply into a response bean. send
 * derives a MAC key from the current millisecond time and packs field 4 from the request bean,
 * plus field 5, under the ISUHA_API_PARAM_INIT code. It sends the bytes through LsySocket, then
 * passes the same key to parse, so the reply is read with the key that built the request.
 */
package com.bramelin.mobile.client.bean.ishua;

import com.bramelin.mobile.client.core1.LsySocket;
import com.bramelin.mobile.client.frame.BusinessInterface;
import com.bramelin.mobile.client.message.LsyMobileMsgPackager;
import com.bramelin.mobile.client.message.LsyMobileMsgParser;
import com.bramelin.mobile.client.message.Md5;
import com.bramelin.mobile.client.message.ParseException;
import com.bramelin.mobile.client.message.PhoneBitmap;

/**
 * @ClassName: BusinessIshuaAPIParamInitImpl
 * @Description: 爱刷宝API参数初始化通讯实现类
 */
public class BusinessIshuaAPIParamInitImpl extends
		BusinessInterface<ResponseIshuaAPIParamInitBean, RequestIshuaAPIParamInitBean> {

	/**
	 * send方法发送报文体
	 * 
	 * @param req
	 * @return
	 * @throws Exception
	 */
	@Override
	public ResponseIshuaAPIParamInitBean send(RequestIshuaAPIParamInitBean req) throws Exception {

		String time = String.valueOf(System.currentTimeMillis()); // get
																	// timestamp
		String macKey = Md5.getTimeKey(time); // 计算一次deskey
		byte[] request = LsyMobileMsgPackager.makePhoneMsg( PhoneBitmap.ISUHA_API_PARAM_INIT, null, null, req.generateField4Data(), req.field5, null, null, macKey, time);
		byte[] response = LsySocket.send(request);
		ResponseIshuaAPIParamInitBean responseIshuaAPIParamInitBean = parse(macKey, response);
		return responseIshuaAPIParamInitBean;
	}

	/**
	 * 解析返回数据包
	 * 
	 * @param macKey
	 * @param response
	 * @throws Exception
	 */
	@Override
	protected ResponseIshuaAPIParamInitBean parse(String macKey, byte[] response) throws Exception {
		ResponseIshuaAPIParamInitBean responseIshuaAPIParamInitBean = new ResponseIshuaAPIParamInitBean();
		try {
			String[] result = LsyMobileMsgParser.parse(PhoneBitmap.ISUHA_API_PARAM_INIT, macKey,
					response);
			// Only "00" fills the data fields; any other code, such as 01, stores index 1 as the
			// error text and sets only responseCode and errorMsg.
			if (!"00".equals(result[0])) {
				responseIshuaAPIParamInitBean.responseCode = result[0];
				responseIshuaAPIParamInitBean.errorMsg = result[1];
			} else {
				// On "00", indexes 1 to 4 give terminal code, shop code, customer name and master
				// key, in that order.
				responseIshuaAPIParamInitBean.responseCode = result[0];
				responseIshuaAPIParamInitBean.terminalCode = result[1];
				responseIshuaAPIParamInitBean.shopCode = result[2];
				responseIshuaAPIParamInitBean.customerName = result[3];
				responseIshuaAPIParamInitBean.masterKeyValue = result[4];
			}
		} catch (Exception e) {
			// Any failure, including a result array shorter than expected, ends here, and the
			// original exception is dropped.
			throw new ParseException("parse response data error");
		}
		// If parsing throws, a ParseException is raised instead of returning the bean.
		return responseIshuaAPIParamInitBean;
	}
}
