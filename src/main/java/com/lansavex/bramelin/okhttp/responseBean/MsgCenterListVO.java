/*
 * Holds one message center entry, with a database row id kept beside the message fields.
 */
package com.lansavex.bramelin.okhttp.responseBean;

import java.io.Serializable;

/**
 * 消息中心的列表模型
 * 
 */
public class MsgCenterListVO implements Serializable{

	/** 
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 1L;
	
	public int _id;//数据库自增id
	/**
	 * Unlike the primitive _id, this is a boxed Integer, so it can be null when absent.
	 */
	public Integer id;//消息id
	public String userNo;//接收人userNo
	public String contentTxt;//内容
	public String title;//标题
	public String summary;//概要
	public String sendTime;//发送时间
	public String msgGroup;//分类
	/**
	 * Also boxed, so it can be null when the message has no template id.
	 */
	public Integer announceId;//消息模板id
	public String createTime;//创建时间
	public String url;//连接地址
	/**
	 * Can be null because it is boxed; the comment describes only the values 0 and 1.
	 */
	public Integer userRead;//用户是否已读 0未读 1已读
	
	@Override
	public String toString() {
		// Prints userRead under the label user_read rather than its field name.
		return "MsgCenterListVO [_id=" + _id + ", id=" + id + ", userNo="
				+ userNo + ", contentTxt=" + contentTxt + ", title=" + title
				+ ", summary=" + summary + ", sendTime=" + sendTime
				+ ", msgGroup=" + msgGroup + ", announceId=" + announceId
				+ ", createTime=" + createTime + ", url=" + url
				+ ", user_read=" + userRead + "]";
	}
}
