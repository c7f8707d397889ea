package com.bramelin.okhttp.responseBean;

import java.io.Serializable;
import java.util.List;

/**
 * @Class: MsgCenterGroupUnreadBean
 * @Description: 获取，消息分组，未读取消息数返回的消息实体
 */
public class MsgCenterGroupUnreadBean extends MsgCenterBaseResponseBean implements Serializable{
    private static final long serialVersionUID = 1L;

    /**
     * Static nested, so instances need no enclosing bean.
     */
    public static class MsgGroupUnread {
        public String msgGroup;
        public String num;
        public String dateTime;

    }
    public List<MsgGroupUnread> content;
}
