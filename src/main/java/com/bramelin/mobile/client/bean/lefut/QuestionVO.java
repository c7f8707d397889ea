package com.bramelin.mobile.client.bean.lefut;

/**
 * @ClassName: QuestionVO
 * @Description: 在线客服问题
 */
public class QuestionVO {

	/**
	 * 问题Id
	 */
	public String qId;
	/**
	 * 问题
	 */
	public String question;
	/**
	 * 答案
	 */
	public String answer;
}
