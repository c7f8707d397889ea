package com.bramelin.okhttp.responseBean;

import java.io.Serializable;

/**
 * 通用应答：状态字段及"object"中的数据。
 */
public class JSONEntity<T> implements Serializable {
	private static final long serialVersionUID = 1L;

	public T object;
	public String code;
	public String msg;
	public String returnCode;
	public String returnMsg;
	public String errCode;
	public String errMsg;
	public String success;
	public String resultCode;

	public T getObject() {
		return object;
	}

	public String getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

	public String getReturnCode() {
		return returnCode;
	}

	public String getReturnMsg() {
		return returnMsg;
	}

	public String getErrCode() {
		return errCode;
	}

	public String getErrMsg() {
		return errMsg;
	}

	public String getResultCode() {
		return resultCode;
	}
}
