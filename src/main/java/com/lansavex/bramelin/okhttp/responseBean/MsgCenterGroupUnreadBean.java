/*
 * Holds a message center response listing unread counts per message group, each with a count
 * string and a date string.
 */
package com.lansavex.bramelin.okhttp.responseBean;

import java.io.Serializable;
import java.util.List;

/**
 * 每个分类未读消息
 * 
 */
public class MsgCenterGroupUnreadBean extends MsgCenterBaseResponseBean implements Serializable{

	/** 
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 1L;
	
	public List<MsgGroupUnread> content;

	/**
	 * Because this class is static nested, entries carry no reference to the enclosing bean.
	 */
	public static class MsgGroupUnread{
		public String msgGroup;
		public String num;
		public String dateTime;
	}
}
