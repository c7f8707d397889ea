package com.lansavex.bramelin.okhttp.responseBean;

import java.io.Serializable;

/**
 * 消息中心注册推送的返回对象
 * 
 */
public class MsgCenterRegisterJPushBean extends MsgCenterBaseResponseBean implements Serializable{

	/** 
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 1L;
	
}
