/*
 * Sends the parameter-initialisation request and turns the reply into a response bean. send takes
 * the current time in milliseconds, derives a MAC key from it with Md5.getTimeKey, and packs the
 * message with the request's field 4 data and field5. It sends the bytes over LsySocket and passes
 * the raw reply, with the same time-based key, to parse. parse splits the reply into string fields
 * and fills either the error fields or the terminal, shop, customer and master key fields,
 * depending on the response code.
 */
package com.lansavex.bramelin.mobile.client.bean.ishua;

import com.lansavex.bramelin.mobile.client.core.LsySocket;
import com.lansavex.bramelin.mobile.client.frame.BusinessInterface;
import com.lansavex.bramelin.mobile.client.message.LsyMobileMsgPackager;
import com.lansavex.bramelin.mobile.client.message.LsyMobileMsgParser;
import com.lansavex.bramelin.mobile.client.message.Md5;
import com.lansavex.bramelin.mobile.client.message.ParseException;
import com.lansavex.bramelin.mobile.client.message.PhoneBitmap;

public class BusinessIshuaAPIParamInitImpl extends
		BusinessInterface<ResponseIshuaAPIParamInitBean, RequestIshuaAPIParamInitBean> {
	@Override
	public ResponseIshuaAPIParamInitBean send(RequestIshuaAPIParamInitBean req)
			throws Exception {
		String time = String.valueOf(System.currentTimeMillis());
		// The key is reused in parse, so the reply is read with the key of this very request.
		String macKey = Md5.getTimeKey(time);
		byte[] request = LsyMobileMsgPackager.makePhoneMsg(
				PhoneBitmap.ISUHA_API_PARAM_INIT
				,
				null
				, null
				, req.generateField4Data()
				, req.field5
				, null, null, macKey, time);

		byte[] response = LsySocket.send(request);
		ResponseIshuaAPIParamInitBean responseIshuaAPIParamInitBean = parse(macKey, response);
		return responseIshuaAPIParamInitBean;
	}

	@Override
	protected ResponseIshuaAPIParamInitBean parse(String macKey, byte[] response)
			throws Exception {
		ResponseIshuaAPIParamInitBean responseIshuaAPIParamInitBean = new ResponseIshuaAPIParamInitBean();

		try {
			String[] result = LsyMobileMsgParser.parse(
					PhoneBitmap.ISUHA_API_PARAM_INIT, macKey, response);

			// A code other than "00" keeps only result[0] and result[1] as the error message. A
			// "00" reply needs at least five fields, result[0] to result[4].
			if (!"00".equals(result[0])) {
				responseIshuaAPIParamInitBean.responseCode = result[0];
				responseIshuaAPIParamInitBean.errorMsg = result[1];
			} else {
				// In the success branch errorMsg stays unset and result[1] becomes the terminal
				// code instead.
				responseIshuaAPIParamInitBean.responseCode = result[0];
				responseIshuaAPIParamInitBean.terminalCode = result[1];
				responseIshuaAPIParamInitBean.shopCode = result[2];
				responseIshuaAPIParamInitBean.customerName = result[3];
				responseIshuaAPIParamInitBean.masterKeyValue = result[4];
			}
		} catch (Exception e) {
			throw new ParseException("parse response data error");
		}
		// If parsing throws, a ParseException is raised instead of returning the bean.
		return responseIshuaAPIParamInitBean;
	}

}
