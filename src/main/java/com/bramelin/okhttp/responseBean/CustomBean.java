package com.bramelin.okhttp.responseBean;

import java.io.Serializable;

/**
 * 用户名下的商户
 */
public class CustomBean implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 商户编号 */
    private String customerNo;
    /** 商户名称 */
    private String fullName;
    /** 是否选中 */
    private boolean checked;

    public String getCustomerNo() {
        return customerNo;
    }

    public String getFullName() {
        return fullName;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
