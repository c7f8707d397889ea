package com.bramelin.mobile.client.bean.extra;

import com.lansavex.bramelin.mobile.client.bean.extra.DialogListViewEntity;

/**
 * 省份选择项: code is the id and name the text that DialogListViewEntity asks for.
 */
public class AreaBean extends DialogListViewEntity {
    private static final long serialVersionUID = 1L;
    /** 省份名称 */
    private String name;
    /** 省份编码 */
    private String code;

    public AreaBean(String name, String code) {
        this.name = name;
        this.code = code;
    }

    @Override
    public String getId() {
        return code;
    }

    @Override
    public void setId(String id) {
        this.code = id;
    }

    @Override
    public String getText() {
        return name;
    }

    @Override
    public void setText(String text) {
        this.name = text;
    }
}
