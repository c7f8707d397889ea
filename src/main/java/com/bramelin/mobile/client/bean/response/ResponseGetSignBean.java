/*
 * Holds signature image bytes alongside the inherited response status. toString renders every byte
 * through Arrays.toString, so a large image yields very long text.
 */
package com.bramelin.mobile.client.bean.response;

import com.lansavex.bramelin.mobile.client.frame.ResponseBean;

import java.util.Arrays;

public class ResponseGetSignBean extends ResponseBean {

	// 签名图片数据
	public byte[] signpic;

	@Override
	public String toString() {
		return "ResponseGetSignBean [signpic=" + Arrays.toString(signpic)
				+ ", responseCode=" + responseCode + ", errorMsg=" + errorMsg
				+ "]";
	}

}
