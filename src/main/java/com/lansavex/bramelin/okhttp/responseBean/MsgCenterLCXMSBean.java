/*
 * Holds a message center response whose content is a list of MsgCenterListVO entries, with code
 * and msg inherited.
 */
package com.lansavex.bramelin.okhttp.responseBean;

import java.io.Serializable;
import java.util.List;

/**
 * 消息中心的列表数据对象
 * 
 */
public class MsgCenterLCXMSBean extends MsgCenterBaseResponseBean implements Serializable{

	/** 
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 1L;
	
	public List<MsgCenterListVO> content;

}
