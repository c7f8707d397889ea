package com.lansavex.bramelin.mobile.iso8583;

/**
 * POS交互接口
 * <p>
 * Title：InteractWithPos
 */
public interface InteractWithPos {

	/**
	 * 传入需要计算MAC的数据生产MAC串
	 * 
	 * @param data
	 *            需要计算MAC的数据
	 * @return MAC串
	 */
	public String generateMacWithPos(String data);
}
