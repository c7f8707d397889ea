package com.bramelin.mobile.client.bean.lefut;

import android.graphics.Bitmap;

/**
 * @ClassName: GetSignPicResult
 * @Description: 获取签名图片返回结果
 */
public class GetSignPicResult {

	/**
	 * 图片Bitmap
	 */
	public Bitmap bitmap = null;
	/**
	 * 错误描述
	 */
	public String errCode;
	
}
