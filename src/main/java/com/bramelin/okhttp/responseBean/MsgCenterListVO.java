/*
 * Holds one message-centre entry as plain public fields and renders all of them on a single line
 * through toString.
 */
package com.bramelin.okhttp.responseBean;

import java.io.Serializable;

public class MsgCenterListVO implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * A primitive, so it reads 0 when never assigned, unlike the boxed id, announceId and
	 * userRead, which stay null until set.
	 */
	public int _id;
	public Integer id;                       //编号（标识，历史数据无此字段）
	public String userNo;
	public String contentTxt;                //内容
	public String title;                     //自定义标题
	public String summary;                   //消息摘要
	public String sendTime;                  //发送时间
	public String msgGroup;                  //消息分组号
	public Integer announceId;               //规则ID
	public String createTime;                //创建时间
	public String url;                       //跳转链接
	public Integer userRead;                 //是否已读

	/**
	 * Every field is printed, with nulls shown as "null"; userRead appears under the label
	 * user_read, so log searches must use that label rather than the field name.
	 */
	@Override
	public String toString() {
		return "MsgCenterListVO [_id=" + _id + ", id=" + id + ", userNo="
				+ userNo + ", contentTxt=" + contentTxt + ", title=" + title
				+ ", summary=" + summary + ", sendTime=" + sendTime
				+ ", msgGroup=" + msgGroup + ", announceId=" + announceId
				+ ", createTime=" + createTime + ", url=" + url
				+ ", user_read=" + userRead + "]";
	}
	
}
