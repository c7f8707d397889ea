package com.bramelin.okhttp.responseBean;

import java.io.Serializable;
import java.util.List;

/**
 * @ClassName MsgCenterLCXMSBean
 * @Description : 消息中心列表信息 消息详情信息 查看更多时接口的返回实体
 */
public class MsgCenterLCXMSBean extends MsgCenterBaseResponseBean implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Stays null when the response has no content field.
     */
    public List<MsgCenterListVO> content;


}
