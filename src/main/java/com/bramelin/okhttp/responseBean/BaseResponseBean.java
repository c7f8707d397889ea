package com.bramelin.okhttp.responseBean;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * Common string fields of server replies: success and reason, errCode and errMsg, returnCode and
 * returnMsg. It is Serializable so beans can be passed as Serializable. toString joins every
 * non-empty field with no separator, e.g. success "true" and returnCode "0000" give "true0000".
 */
public class BaseResponseBean implements Serializable{
	private static final long serialVersionUID = 1L;
	public String success;
	public String reason;
	public String errCode;
	public String errMsg;
    public String returnCode;
    public String returnMsg;
    
    @Override
    public String toString() {
    	StringBuffer buf = new StringBuffer();
    	if (!TextUtils.isEmpty(success)) {
    		buf.append(success);
		}
    	if (!TextUtils.isEmpty(reason)) {
    		buf.append(reason);
		}
    	if (!TextUtils.isEmpty(errCode)) {
    		buf.append(errCode);
		}
    	if (!TextUtils.isEmpty(errMsg)) {
    		buf.append(errMsg);
		}
        if (!TextUtils.isEmpty(returnCode)) {
            buf.append(returnCode);
        }
        if (!TextUtils.isEmpty(returnMsg)) {
            buf.append(returnMsg);
        }
		return buf.toString();
    }
}
