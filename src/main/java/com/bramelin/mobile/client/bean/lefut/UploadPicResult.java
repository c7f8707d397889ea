package com.bramelin.mobile.client.bean.lefut;

/**
 * @ClassName: UploadPicResult
 * @Description: 签名图片上传结果
 */
public class UploadPicResult {

	/**
	 * 返回描述 SUCCESS成功
	 */
	public String resultMsg;
}
