/*
 * Requests a recharge amount. send packs the request with PhoneBitmap.GET_RECHARGEAMOUNT, sends it
 * through SocketCore.send and decodes the reply in parse with the same req.macKey. The reply has
 * two status levels: result[0] is the response code, and on success result[1] is a second return
 * code that decides whether an order ID and an amount follow.
 */
package com.bramelin.mobile.client.business;

import com.bramelin.mobile.AppLogger;
import com.bramelin.mobile.client.bean.request.RequestGetRecAmountBean;
import com.bramelin.mobile.client.bean.response.ResponseGetRecAmountBean;
import com.bramelin.mobile.client.core1.SocketCore;
import com.bramelin.mobile.client.frame.BusinessInterface;
import com.bramelin.mobile.client.message.MobileMsgPackager;
import com.bramelin.mobile.client.message.MobileMsgParser;
import com.bramelin.mobile.client.message.PhoneBitmap;
import com.lansavex.bramelin.mobile.client.message.PhoneMacMode;

public class BusinessGetRecAmountImpl extends BusinessInterface<ResponseGetRecAmountBean,RequestGetRecAmountBean>{

	@Override
	public ResponseGetRecAmountBean send(RequestGetRecAmountBean req) throws Exception {
		// parse decodes the reply with these same bitmap and MAC mode values.
		byte[] request = MobileMsgPackager.makePhoneMsg(
				PhoneBitmap.GET_RECHARGEAMOUNT, req.operatorCode, req.loginKey,
				req.generateField4Data(), req.field5, null, null,
				PhoneMacMode.MSG_MAC_TYPE_LOGIN, req.macKey, null, null);
		byte[] response = SocketCore.send(request);
		ResponseGetRecAmountBean responseGetRecAmountBean = parse(req.macKey, response);
		return responseGetRecAmountBean;
	}

	@Override
	protected ResponseGetRecAmountBean parse(String macKey, byte[] response)
			throws Exception {
		ResponseGetRecAmountBean responseGetRecAmountBean = new ResponseGetRecAmountBean();
		// There is no try block, so parser and array-index exceptions reach the caller unchanged.
		String[] result = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN, PhoneBitmap.GET_RECHARGEAMOUNT,
				macKey, response);
		if (!"00".equals(result[0])) {//if response-code is not 00,it is an error message
			responseGetRecAmountBean.responseCode=result[0];
			responseGetRecAmountBean.errorMsg=result[1];
		} else {
			responseGetRecAmountBean.responseCode=result[0];
			// On success result[1] holds a return code, not an error message. For example, a reply
			// of {"00","05"} leaves orderID and amount unset but still returns normally.
			responseGetRecAmountBean.returnCode=result[1];
			// Positions 2 and 3 are read only when both codes are "00", so the array needs at
			// least four elements in that case.
			if ("00".equals(result[1]))
			{
				responseGetRecAmountBean.orderID=result[2];
				// The order ID is written to the info log before the amount is read.
				AppLogger.info("orderid:"+responseGetRecAmountBean.orderID);
				responseGetRecAmountBean.amount=result[3];
			}
		}
		return responseGetRecAmountBean;
	}
}
