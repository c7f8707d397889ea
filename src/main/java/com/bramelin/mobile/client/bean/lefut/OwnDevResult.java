package com.bramelin.mobile.client.bean.lefut;

import java.util.ArrayList;

/**
 * @ClassName: OwnDevResult
 * @Description: 自营设备列表查询结果
 */
public class OwnDevResult {

	/**
	 * 设备列表
	 */
	public ArrayList<OwnDeviceVO> devList;
}
