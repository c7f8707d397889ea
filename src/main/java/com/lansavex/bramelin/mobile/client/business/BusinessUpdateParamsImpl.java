/*
 * Downloads parameters for a logged-in operator. send packs the operator code, login key, field 4
 * and field 5 into an UPDATE_PARAMS message in login MAC mode with the request's MAC key, and
 * sends it on a fresh connection through SocketCore.send. It then hands the raw reply to parse
 * with that same key. parse turns the parser's string array into a response bean and fills
 * terminal code, shop code and master key value only when the code is "00".
 */
package com.lansavex.bramelin.mobile.client.business;

import com.lansavex.bramelin.mobile.client.bean.request.RequestUpdateParamBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseUpdateParamBean;
import com.lansavex.bramelin.mobile.client.core.SocketCore;
import com.lansavex.bramelin.mobile.client.frame.BusinessInterface;
import com.lansavex.bramelin.mobile.client.message.MobileMsgPackager;
import com.lansavex.bramelin.mobile.client.message.MobileMsgParser;
import com.lansavex.bramelin.mobile.client.message.ParseException;
import com.lansavex.bramelin.mobile.client.message.PhoneBitmap;
import com.lansavex.bramelin.mobile.client.message.PhoneMacMode;

/**
 * 下载参数 的 通讯实现类
 *
 */
public class BusinessUpdateParamsImpl extends  BusinessInterface<ResponseUpdateParamBean,RequestUpdateParamBean> {

	@Override
	public ResponseUpdateParamBean send(RequestUpdateParamBean req) throws Exception {
		//组装报文
		byte[] request = MobileMsgPackager.makePhoneMsg(PhoneBitmap.UPDATE_PARAMS, req.operatorCode, req.loginKey, req.generateField4Data(), req.field5, null, null, PhoneMacMode.MSG_MAC_TYPE_LOGIN, req.macKey, null, null);
		//发送
		byte[] response = SocketCore.send(request);
		//解析
		ResponseUpdateParamBean responseUpdateParamBean = parse(req.macKey, response);
		return responseUpdateParamBean;
	}


	@Override
	protected ResponseUpdateParamBean parse( String macKey, byte[] response)
	throws Exception {
		ResponseUpdateParamBean responseUpdateParamBean = new ResponseUpdateParamBean();
		try {
			//解析响应报文
			String[] result = MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN, PhoneBitmap.UPDATE_PARAMS, macKey,response);
			// Putting the literal first makes a null code count as failure, and the failure branch
			// then reads result[1] as the error message.
			if(!"00".equals(result[0])){//失败
				responseUpdateParamBean.responseCode = result[0];
				responseUpdateParamBean.errorMsg = result[1];
			}else {//成功
				responseUpdateParamBean.responseCode = result[0];
				responseUpdateParamBean.terminalCode = result[1];
				responseUpdateParamBean.shopCode = result[2];
				responseUpdateParamBean.masterKeyValue = result[3];
			}
		}catch (Exception e){
			// Any exception inside the try, including an index error from a result array shorter
			// than expected, reaches the caller as this ParseException with a fixed message.
			throw new ParseException("parse response data error");
		}
		return responseUpdateParamBean;
	}

}
