/*
 * Holds a message center response that carries the unread message count as a content string.
 */
package com.lansavex.bramelin.okhttp.responseBean;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * 获取消息中心的未读消息数量对象
 * 
 */
public class MsgCenterUnReadNumBean extends MsgCenterBaseResponseBean implements Serializable{

	/** 
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 1L;
	
	public String content;

	@Override
	public String toString() {
		// Returns only content, or an empty string when content is null or empty; code and msg are
		// not shown.
		if (!TextUtils.isEmpty(content)) {
			return content;
		}
		return "";
	}
	
}
