package com.bramelin.okhttp.responseBean;

/**
 * Reply with an isActivitySn flag string, exposed both as a public field and through a getter and
 * setter.
 */
public class DeviceBindBean extends BaseResponseBean {
    private static final long serialVersionUID = 1L;
    public String isActivitySn;

    public String getIsActivitySn() {
        return isActivitySn;
    }

    public void setIsActivitySn(String isActivitySn) {
        this.isActivitySn = isActivitySn;
    }
}
