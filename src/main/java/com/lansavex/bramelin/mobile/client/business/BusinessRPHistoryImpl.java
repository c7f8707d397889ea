/*
 * Fetches repayment history for a logged-in operator. send packs the bean under the REPAY_HISTORY
 * bitmap in login MAC mode with the bean's macKey and sends it over SocketCore. It then passes the
 * reply and the same key to parse. parse keeps the response code and either the error text or the
 * list JsonParser builds from the body.
 */
package com.lansavex.bramelin.mobile.client.business;

import com.lansavex.bramelin.mobile.client.bean.request.RequestRpHistoryBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseRpHistoryBean;
import com.lansavex.bramelin.mobile.client.core.SocketCore;
import com.lansavex.bramelin.mobile.client.frame.BusinessInterface;
import com.lansavex.bramelin.mobile.client.message.JsonParser;
import com.lansavex.bramelin.mobile.client.message.MobileMsgPackager;
import com.lansavex.bramelin.mobile.client.message.MobileMsgParser;
import com.lansavex.bramelin.mobile.client.message.PhoneBitmap;
import com.lansavex.bramelin.mobile.client.message.PhoneMacMode;

/**
* 还款历史
*/

public class BusinessRPHistoryImpl extends BusinessInterface<ResponseRpHistoryBean, RequestRpHistoryBean> {

	@Override
	public ResponseRpHistoryBean send(RequestRpHistoryBean req) throws Exception{
		
		// The time and trailing arguments stay null because login mode carries the bean's own
		// macKey and login key instead.
		byte[] requestData = MobileMsgPackager.makePhoneMsg(PhoneBitmap.REPAY_HISTORY, req.operatorCode, 
				req.loginKey, req.generateField4Data(), req.field5, null, null,
				PhoneMacMode.MSG_MAC_TYPE_LOGIN, req.macKey, null, null);
		byte[] response =  SocketCore.send(requestData);
		
		ResponseRpHistoryBean responseRpHistoryBean = this.parse(req.macKey, response);

		return responseRpHistoryBean;
	}

	@Override
	protected ResponseRpHistoryBean parse(String macKey, byte[] response)
			throws Exception {
		
		ResponseRpHistoryBean responseRpHistoryBean = new ResponseRpHistoryBean();
		// No try block surrounds this parse, so whatever MobileMsgParser or JsonParser throws
		// reaches the caller of send unchanged instead of as a ParseException.
		String[] result = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN,
				PhoneBitmap.REPAY_HISTORY, macKey, response);
		// A code such as "05" puts result[1] into errorMsg; only "00" fills repayHistoryBeanList.
		if (!"00".equals(result[0])) {
			responseRpHistoryBean.responseCode = result[0];
			responseRpHistoryBean.errorMsg = result[1];
		} else {
			responseRpHistoryBean.responseCode = result[0];
			
			responseRpHistoryBean.repayHistoryBeanList = JsonParser.getRepayHistoryList(result[1]);

		}
		
		return responseRpHistoryBean;
	}

}
