package com.lansavex.bramelin.mobile.client.frame;

/** 业务全局使用的请求数据类型
 * @see #generateField4Data()
 */
public abstract class RequestBean {
	
	protected static final String split = "|";
	
	/**字段不是必须的，如果用到该字段会用到此方法
	 * @return 根据实际业务逻辑实现该方法
	 */
	protected abstract byte[] generateField4Data();
	
	/**字段不是必须的，如果用到该字段会用到此方法
	 * @param time 时间
	 * @return 默认返回null
	 */
	public byte[] generateField4Data(String time){
		return null;
	}
	
	public String field5;
	public String operatorCode;
	public String loginKey;
	public String macKey;

}
