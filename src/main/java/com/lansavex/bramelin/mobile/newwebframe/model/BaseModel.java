package com.lansavex.bramelin.mobile.newwebframe.model;

import java.io.Serializable;

/**
 * 全局接口返回的 bean
 */

public class BaseModel implements Serializable {

    private static final long serialVersionUID = 1111111L;
    public String code;
    public String msg;

    @Override
    public String toString() {
        return "BaseModel{" +
                "code='" + code + '\'' +
                ", msg='" + msg + '\'' +
                '}';
    }
}
