package com.lansavex.bramelin.mobile.client.frame;

/**业务接口，最后外界调用此接口方法实现各自功能而不用关心实现过程
 * 关注与外界的交互数据{@link RequestBean}与{@link ResponseBean}
 * @param <T> 返回{@link ResponseBean}的子类
 * @param <R> 使用{@link RequestBean}的子类
 * @see BusinessInterface维持{@link BusinessInterface#send(Object)}接口与{@link BusinessInterface#parse(String, byte[])}
 * 方法 实现具体业务流程。对外暴露{@link #send(Object)}接口对外提供服务
 */
public abstract class BusinessInterface<T, R> {

	/**设置输入并且处理业务后返回结果{@link ResponseBean}
	 * 设计理念：输入参数为{@link RequestBean}封装的数据
	 * @param reqBean 应该为{@link RequestBean}或子类
	 * @return {@link ResponseBean}或子类
	 */
	public abstract T send(R reqBean) throws Exception;
	
	/**解析{@link #send(Object)}返回的Bean数据
	 * @param respType	响应类型
	 * @param respData	响应数据
	 * @return	{@link ResponseBean}或子类
	 */
	protected abstract T parse(String respType, byte[] respData) throws Exception;

}
